/*
 * Gives this fighter a ground move 14 that launches effects, a jumping attack 15 under gravity,
 * and a stock-costing power-up pause 16 that ends by entering move 14 with powered set.
 * updateState picks among them from the stage's motion matches for a 5 or 12 command in state 0.
 * Move 14 and the power-up also need stage.findFreeSlot(0) to return 0. Each overridden method
 * catches Throwable: updateState discards the error, and the others print it. currentFrame falls
 * back to its own state mapping when the base call fails. setState also gives states 2 and 12
 * their own settings.
 */
package kof;

class SwipeFighter
  extends Fighter
{
  SwipeFighter(Stage stage)
  {
    super(stage);
    this.charIndex = 1;
    this.superState = 16;
    this.special1State = 14;
    this.special2State = 15;
    this.frames = new int[][] { { -6, -50, 12, 14, 17, 35, -1, -1, -1, -1 }, { 0, -50, 12, 17, 18, 32, 36, 25, 12, 10 }, { -6, -50, 10, 20, 23, 29, -1, -1, -1, -1 }, { 0, -50, 6, 11, 14, 20, -1, -1, -1, -1 }, { -9, -50, 14, 4, 19, 37, -1, -1, -1, -1 }, { -9, -50, 14, 4, 19, 37, -1, -1, -1, -1 }, { -9, -50, 14, 4, 19, 37, -1, -1, -1, -1 }, { -9, -50, 7, 20, 27, 27, 27, 40, 21, 9 }, { -8, -50, 16, 10, 17, 39, -1, -1, -1, -1 }, { 0, -50, 8, 8, 10, 20, -1, -1, -1, -1 }, { -6, -50, 7, 14, 14, 17, -1, -1, -1, -1 }, { 0, -50, 6, 11, 14, 20, -1, -1, -1, -1 }, { 0, -50, 2, 20, 26, 10, -1, -1, -1, -1 }, { -5, -50, 5, 6, 28, 39, 25, 31, 23, 14 }, { -5, -50, 15, 9, 22, 38, 3, 9, 26, 22 }, { -5, -50, 13, 6, 19, 40, 26, 0, 15, 22 }, { -5, -50, 6, 9, 14, 22, -1, -1, -1, -1 } };
  }
  
  final void updateState()
  {
    // A Throwable from the motion checks or from super.updateState is caught with no output,
    // leaving whatever state was already set.
    try
    {
      switch(this.attackCommand)
      {
      default: 
        break;
      case 5: 
      case 12: 
        if (this.state == 0) {
          if (this.facing == 1)
          {
            // the power-up special costs one stock
            if ((this.stocks > 0) && (this.stage.matchesDownRightTwice()) && (this.stage.findFreeSlot(0) == 0))
            {
              this.stage.flashUntil = (System.currentTimeMillis() + 1000L);
              this.stocks -= 1;
              setState(16);
              this.attackCommand = 0;
              this.powered = true;
              return;
            }
            if ((this.stage.matchesDownRight()) && (this.stage.findFreeSlot(0) == 0))
            {
              // The same single motion gives move 14 when facing is 1 and move 15 otherwise. Move
              // 14, like the power-up, checks for a free slot; move 15 does not.
              setState(14);
              this.attackCommand = 0;
              return;
            }
            if (this.stage.matchesDownLeft())
            {
              setState(15);
              this.attackCommand = 0;
              return;
            }
          }
          else
          {
            if ((this.stocks > 0) && (this.stage.matchesDownLeftTwice()) && (this.stage.findFreeSlot(0) == 0))
            {
              this.stage.flashUntil = (System.currentTimeMillis() + 1000L);
              this.stocks -= 1;
              setState(16);
              this.attackCommand = 0;
              this.powered = true;
              return;
            }
            if ((this.stage.matchesDownLeft()) && (this.stage.findFreeSlot(0) == 0))
            {
              setState(14);
              this.attackCommand = 0;
              return;
            }
            if (this.stage.matchesDownRight())
            {
              setState(15);
              this.attackCommand = 0;
              return;
            }
          }
        }
        break;
      }
      super.updateState();
    }
    catch (Throwable e) {}
  }
  
  final void setState(int state)
  {
    try
    {
      if (this.state == state) {
        return;
      }
      this.returnState = state;
      this.state = state;
      this.phase = 0;
      this.stateTimer = 0;
      this.attacking = false;
      this.velX = 0;
      this.velY = 0;
      switch (this.state)
      {
      default: 
        break;
      case 2: 
        // Entering state 2 stores fixed knockback and hitCount values each time, overwriting
        // earlier ones.
        this.knockback = 51;
        this.hitCount = 46;
        break;
      case 12: 
        // State 12 moves at 3 against the facing; for example, velX = -3 when facing is 1.
        this.velX = (this.facing * -3);
        break;
      // Move 14 has no case, so it starts with zero velocity and attacking false, and relies on
      // updateAnimation to launch its effects.
      case 15: 
        this.velX = (2 * this.facing);
        this.velY = -13;
        this.attacking = true;
        break;
      case 4: 
        this.velY = -13;
        this.jumpSteerUntil = (this.stage.getElapsedTime() + 500L);
        break;
      case 5: 
        this.velX = 5;
        this.velY = -13;
        break;
      case 6: 
        this.velX = -5;
        this.velY = -13;
        break;
      case 1: 
      case 7: 
      case 13: 
        this.attacking = true;
        break;
      case 16: 
        Kof.playMusic("kof.mid.powerup", 0);
        break;
      case 0: 
        this.canHit = true;
        this.blockMode = 0;
        // Unlike the other fighters, idle also clears attackCommand, so a pending command is
        // dropped on any return to state 0.
        this.attackCommand = 0;
        this.powered = false;
      }
    }
    catch (Throwable e)
    {
      System.out.println("Athena Set state: " + e);
    }
  }
  
  final boolean isHighAttack()
  {
    if (this.state == 15) {
      return true;
    }
    return super.isHighAttack();
  }
  
  final void updateAnimation()
  {
    try
    {
      if (this.state == 14)
      {
        // Phase advances every second call. Effects fire at phase 1 on the second call, and the
        // move ends at phase 2 on the fourth.
        this.stateTimer += 1;
        if (this.stateTimer > 1)
        {
          this.phase += 1;
          if (this.phase >= 2) {
            setState(0);
          }
          if (this.phase == 1)
          {
            // Kind 2 effect at x + frameOffsetX() + bodyWidth() / 2. When powered, three more are
            // added at x offsets -2, -4 and -6 on the same y.
            this.stage.spawnEffect(this.powered, this.aiControlled, 2, this.facing, this.x + frameOffsetX() + bodyWidth() / 2, this.y + frameOffsetY());
            // the powered version fires extra effects
            if (this.powered)
            {
              this.stage.spawnEffect(this.powered, this.aiControlled, 2, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 2, this.y + frameOffsetY());
              this.stage.spawnEffect(this.powered, this.aiControlled, 2, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 4, this.y + frameOffsetY());
              this.stage.spawnEffect(this.powered, this.aiControlled, 2, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 6, this.y + frameOffsetY());
              this.powered = false;
            }
          }
          this.stateTimer = 0;
        }
      }
      else if (this.state == 15)
      {
        this.stateTimer += 1;
        // The jump attack steps phase every third call and holds it at 1 until update sees the
        // landing.
        if (this.stateTimer > 2)
        {
          this.phase += 1;
          if (this.phase >= 2) {
            this.phase = 1;
          }
          this.stateTimer = 0;
        }
      }
      else if (this.state == 16)
      {
        this.phase += 1;
        if (this.phase >= 2) {
          this.phase = 0;
        }
        this.stateTimer = 0;
      }
      else
      {
        super.updateAnimation();
      }
    }
    catch (Throwable e)
    {
      System.out.println("Ahtena Update animation " + e);
    }
  }
  
  final boolean isPoweringUp()
  {
    if (this.state == 16) {
      return true;
    }
    return false;
  }
  
  final void update()
  {
    try
    {
      if ((this.aiControlled) && (Stage.state == 7)) {
        updateAi();
      }
      if (this.state == 15)
      {
        this.velY += this.gravity;
        if (this.y + this.velY > this.stage.groundY)
        {
          this.y = this.stage.groundY;
          if (this.state != 12) {
            setState(0);
          }
          this.velY = 0;
        }
      }
      else if ((this.state == 16) && 
        (this.stage.flashUntil < System.currentTimeMillis() + 100L))
      {
        this.stage.flashUntil = 0L;
        // The pause ends in move 14 with powered still true, so it launches four effects.
        setState(14);
        this.stage.needsRedraw = true;
      }
    }
    catch (Throwable e)
    {
      System.out.println("Arthena Exception e: " + e);
    }
    // super.update() sits outside the try, so errors from Fighter's update are not caught here.
    super.update();
  }
  
  final int currentFrame()
  {
    int index = 0;
    try
    {
      // If super.currentFrame throws, index stays 0 and the special-state mapping below is used.
      index = super.currentFrame();
    }
    catch (Throwable e)
    {
      System.out.println("getSQuare: " + e);
    }
    if (index != 0) {
      return index;
    }
    // Move 14 maps to 18 or 19, move 15 to 16 or 17 and the pause to 12 or 13; both facing paths
    // give the same result.
    if (this.state == 14)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 18 + this.phase;
      }
      return index + 18 + this.phase;
    }
    if (this.state == 15)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 16 + this.phase;
      }
      return index + 16 + this.phase;
    }
    if (this.state == 16)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 12 + this.phase;
      }
      return index + 12 + this.phase;
    }
    return index;
  }
}

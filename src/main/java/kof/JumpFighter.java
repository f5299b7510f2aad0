/*
 * Gives this fighter an effect-launching move 15, an arcing jump attack 14 and a stock-costing
 * power-up pause 16. updateState chooses among them from the stage's motion matches when a 5 or 12
 * command arrives in state 0. Move 15 and the power-up also need stage.findFreeSlot(0) to return
 * 0. When the pause times out, update enters move 15 with powered still true, so updateAnimation
 * emits three effects instead of one. setState sets starting velocities, update applies gravity to
 * move 14, and currentFrame maps state and phase to a frame index.
 */
package kof;

class JumpFighter
  extends Fighter
{
  JumpFighter(Stage stage)
  {
    super(stage);
    this.charIndex = 3;
    this.superState = 16;
    this.special1State = 15;
    this.special2State = 14;
    this.frames = new int[][] { { -6, -50, 11, 12, 21, 37, -1, -1, -1, -1 }, { -3, -50, 6, 12, 21, 37, 34, 23, 15, 12 }, { 0, -50, 14, 17, 22, 32, -1, -1, -1, -1 }, { 0, -50, 2, 7, 15, 24, -1, -1, -1, -1 }, { -9, -50, 13, 0, 17, 44, -1, -1, -1, -1 }, { -9, -50, 13, 0, 17, 44, -1, -1, -1, -1 }, { -9, -50, 13, 0, 17, 44, -1, -1, -1, -1 }, { -9, -50, 6, 20, 24, 29, 27, 27, 22, 8 }, { -8, -50, 15, 8, 17, 41, -1, -1, -1, -1 }, { 0, -50, 3, 7, 14, 24, -1, -1, -1, -1 }, { 0, -50, 8, 9, 15, 22, -1, -1, -1, -1 }, { 0, -50, 2, 7, 15, 24, -1, -1, -1, -1 }, { 0, -50, 0, 20, 26, 11, -1, -1, -1, -1 }, { -5, -50, 2, 8, 25, 30, 32, 28, 13, 13 }, { -5, -50, 13, 11, 22, 38, 32, 6, 15, 29 }, { -5, -50, 13, 4, 21, 45, 22, 11, 5, 10 }, { -5, -50, 4, 7, 12, 24, -1, -1, -1, -1 } };
  }
  
  final void updateState()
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
            // flashUntil is set one second ahead; update ends the pause once the clock is within
            // 100 ms of it.
            this.stage.flashUntil = (System.currentTimeMillis() + 1000L);
            this.stocks -= 1;
            setState(16);
            this.attackCommand = 0;
            this.powered = true;
            return;
          }
          // The same single motion gives move 15 when facing is 1 and move 14 otherwise. Move 15,
          // like the power-up, checks for a free slot; move 14 does not.
          if ((this.stage.matchesDownRight()) && (this.stage.findFreeSlot(0) == 0))
          {
            setState(15);
            this.attackCommand = 0;
            return;
          }
          if (this.stage.matchesDownLeft())
          {
            setState(14);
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
            setState(15);
            this.attackCommand = 0;
            return;
          }
          if (this.stage.matchesDownRight())
          {
            setState(14);
            this.attackCommand = 0;
            return;
          }
        }
      }
      break;
    }
    super.updateState();
  }
  
  final void setState(int state)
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
    case 14: 
      // Arcing attack at 5 × facing forward and -9 upward, against -13 for a plain jump. State 15
      // has no case here, so it starts still and not attacking.
      this.velX = (5 * this.facing);
      this.velY = -9;
      this.attacking = true;
      break;
    case 16: 
      Kof.playMusic("kof.mid.powerup", 0);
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
    case 0: 
      this.canHit = true;
      this.blockMode = 0;
      this.powered = false;
    }
  }
  
  final boolean isHighAttack()
  {
    if (this.state == 14) {
      return true;
    }
    return super.isHighAttack();
  }
  
  final void update()
  {
    if ((this.aiControlled) && (Stage.state == 7)) {
      updateAi();
    }
    if (this.state == 14)
    {
      this.velY += this.gravity;
      // Gravity is added before the landing test; once y + velY would pass groundY, y snaps to
      // groundY and the fighter idles.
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
      // Move 15 is entered here with powered still true, since setState clears it only for state
      // 0.
      setState(15);
      this.stage.needsRedraw = true;
    }
    super.update();
  }
  
  final boolean isPoweringUp()
  {
    if (this.state == 16) {
      return true;
    }
    return false;
  }
  
  final void updateAnimation()
  {
    // Phase advances every fourth call and holds at 2 until update lands the jump.
    if (this.state == 14)
    {
      this.stateTimer += 1;
      if (this.stateTimer > 3)
      {
        this.phase += 1;
        if (this.phase >= 3) {
          this.phase = 2;
        }
        this.stateTimer = 0;
      }
    }
    else if (this.state == 15)
    {
      // Phase advances every second call. On the second advance the effects fire and the move
      // ends, so move 15 lasts four calls.
      this.stateTimer += 1;
      if (this.stateTimer > 1)
      {
        this.phase += 1;
        if (this.phase >= 2)
        {
          // Effects start at x + frameOffsetX() + bodyWidth() / 2 and y + frameOffsetY(). The
          // third argument is 0 here, where the other fighters pass 1 and 2.
          this.stage.spawnEffect(this.powered, this.aiControlled, 0, this.facing, this.x + frameOffsetX() + bodyWidth() / 2, this.y + frameOffsetY());
          // the powered version fires extra effects
          if (this.powered)
          {
            // The two extra effects sit at x offsets -5 and -10 from the first, on the same y.
            this.stage.spawnEffect(this.powered, this.aiControlled, 0, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 5, this.y + frameOffsetY());
            this.stage.spawnEffect(this.powered, this.aiControlled, 0, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 10, this.y + frameOffsetY());
            this.powered = false;
          }
          setState(0);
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
  
  final int currentFrame()
  {
    // A non-zero Fighter index wins. Otherwise move 14 uses 15 + phase (15 to 17), move 15 uses 18
    // + phase and the pause uses 12 + phase, with both facing paths giving the same value.
    int index = 0;
    index = super.currentFrame();
    if (index != 0) {
      return index;
    }
    if (this.state == 14)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 15 + this.phase;
      }
      return index + 15 + this.phase;
    }
    if (this.state == 15)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 18 + this.phase;
      }
      return index + 18 + this.phase;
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

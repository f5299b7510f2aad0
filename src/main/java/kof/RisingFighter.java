/*
 * Gives this fighter a ground move 15 that launches effects, an air-only move 14 and a
 * stock-costing power-up pause 16. updateState picks move 15 or the power-up in state 0 when the
 * stage's motion matches and stage.findFreeSlot(0) returns 0. It picks move 14 from jump states 4,
 * 5 or 6 when stage.inputHistory[1] is 15 or 2. Move 14 is driven jointly: updateAnimation sets
 * its horizontal speed and phase, while update adds to velY only during phase 1 and ends the move
 * on landing. Jumps here start at -15, stronger than the -13 the other fighters use.
 */
package kof;

class RisingFighter
  extends Fighter
{
  RisingFighter(Stage stage)
  {
    super(stage);
    this.charIndex = 2;
    this.special1State = 15;
    this.special2State = 14;
    this.superState = 16;
    // frames is assigned after super(stage) returns, so the Fighter constructor runs before this
    // table is set.
    this.frames = new int[][] { { -5, -50, 4, 12, 22, 37, -1, -1, -1, -1 }, { -3, -50, 3, 13, 25, 36, 36, 12, 11, 27 }, { 0, -50, 8, 20, 30, 29, -1, -1, -1, -1 }, { 0, -50, 8, 8, 20, 26, -1, -1, -1, -1 }, { -9, -50, 17, 1, 15, 47, -1, -1, -1, -1 }, { -9, -50, 17, 1, 15, 47, -1, -1, -1, -1 }, { -9, -50, 17, 1, 15, 46, -1, -1, -1 }, { -9, -50, 10, 10, 15, 39, 28, 35, 21, 7 }, { -8, -50, 7, 10, 10, 18, -1, -1, -1, -1 }, { 0, -50, 9, 6, 14, 25, -1, -1, -1, -1 }, { 0, -50, 9, 12, 15, 19, -1, -1, -1, -1 }, { 0, -50, 4, 4, 18, 27, -1, -1, -1, -1 }, { 0, -50, 0, 19, 24, 12, -1, -1, -1, -1 }, { -5, -50, 16, 8, 22, 27, 32, 27, 15, 15 }, { -5, -50, 5, 13, 30, 22, 23, 22, 22, 20 }, { -5, -50, 12, 13, 22, 36, 21, 20, 27, 12 }, { -5, -50, 5, 7, 15, 24, -1, -1, -1, -1 } };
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
    // Move 14 only sets attacking. Because of the reset above, it starts with zero velocity, even
    // when entered mid-jump.
    case 14: 
    case 1: 
    case 7: 
    case 13: 
      this.attacking = true;
      break;
    case 16: 
      Kof.playMusic("kof.mid.powerup", 0);
      break;
    case 4: 
      this.velY = -15;
      this.jumpSteerUntil = (this.stage.getElapsedTime() + 500L);
      break;
    case 5: 
      this.velX = 5;
      this.velY = -15;
      break;
    case 6: 
      this.velX = -5;
      this.velY = -15;
      break;
    case 0: 
      this.canHit = true;
      this.blockMode = 0;
      this.powered = false;
    }
  }
  
  final void updateState()
  {
    switch(this.attackCommand)
    {
    default: 
      break;
    case 5: 
    case 12: 
      if (this.state == 0)
      {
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
            setState(15);
            this.attackCommand = 0;
            return;
          }
        }
      }
      else if ((this.state == 4) || (this.state == 5) || (this.state == 6)) {
        // Both facing branches run the same inputHistory[1] test, so facing does not change how
        // move 14 is entered from the air.
        if (this.facing == 1)
        {
          if ((this.stage.inputHistory[1] == 15) || (this.stage.inputHistory[1] == 2))
          {
            setState(14);
            this.attackCommand = 0;
            return;
          }
        }
        else if ((this.stage.inputHistory[1] == 15) || (this.stage.inputHistory[1] == 2))
        {
          setState(14);
          this.attackCommand = 0;
          return;
        }
      }
      break;
    }
    super.updateState();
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
    // Only phase 1 falls, and velY grows by 1 per call rather than by gravity. From rest it reads
    // 1, 2, 3 on successive calls until the landing test snaps y to groundY.
    if ((this.state == 14) && (this.phase == 1))
    {
      this.velY += 1;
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
      // The pause ends in move 15 with powered still true, which gives the four-effect version.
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
    // Phase advances every second call. The effects fire when it reaches 2 on the fourth call, and
    // the move ends at 3 on the sixth. setState(0) resets phase to 0, so the phase == 2 test after
    // it is false.
    if (this.state == 15)
    {
      this.stateTimer += 1;
      if (this.stateTimer > 1)
      {
        this.phase += 1;
        if (this.phase >= 3) {
          setState(0);
        }
        if (this.phase == 2)
        {
          // Effect kind 1, placed 3 units lower than y + frameOffsetY(). The powered extras sit at
          // offsets (-5, +5), (-5, -2) and (-3, 0) from x + frameOffsetX() + bodyWidth() / 2 and y
          // + frameOffsetY().
          this.stage.spawnEffect(this.powered, this.aiControlled, 1, this.facing, this.x + frameOffsetX() + bodyWidth() / 2, this.y + frameOffsetY() + 3);
          // the powered version fires extra effects
          if (this.powered)
          {
            this.stage.spawnEffect(this.powered, this.aiControlled, 1, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 5, this.y + frameOffsetY() + 5);
            this.stage.spawnEffect(this.powered, this.aiControlled, 1, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 5, this.y + frameOffsetY() - 2);
            this.stage.spawnEffect(this.powered, this.aiControlled, 1, this.facing, this.x + frameOffsetX() + bodyWidth() / 2 - 3, this.y + frameOffsetY());
            this.powered = false;
          }
        }
        this.stateTimer = 0;
      }
    }
    else if (this.state == 14)
    {
      // Phase 0 lasts two calls with no velocity. Each later advance past 1 resets phase to 1 and
      // sets velX to 10 × facing, so from the fourth call the move keeps that speed until landing.
      this.stateTimer += 1;
      if (this.stateTimer > 1)
      {
        this.phase += 1;
        if (this.phase >= 2)
        {
          this.velX = (10 * this.facing);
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
  
  final int currentFrame()
  {
    // A non-zero Fighter index wins. Otherwise move 15 maps to 17 through 19, move 14 to 15 or 16
    // and the pause to 12 or 13, the same for both facings.
    int index = super.currentFrame();
    if (index != 0) {
      return index;
    }
    if (this.state == 15)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 17 + this.phase;
      }
      return index + 17 + this.phase;
    }
    if (this.state == 14)
    {
      index = 0;
      if (this.facing == 1) {
        return index + 15 + this.phase;
      }
      return index + 15 + this.phase;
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

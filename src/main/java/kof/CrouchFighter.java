/*
 * Gives this fighter its three special moves by overriding Fighter's hooks. updateState reads a 5
 * or 12 command in state 0 and picks a move from the stage's motion matches. setState sets each
 * new state's velocities and attacking flag, update runs the jump's gravity and ends the power-up
 * pause, and updateAnimation paces each move's phases. currentFrame maps state and phase to a
 * frame index. The power-up uses the shared stage.flashUntil as its timer, and setState clears
 * powered only on entering state 0.
 */
package kof;

/**
 * Special move 14 is a ground dash and 15 a jump, both attacks. State 16 is the
 * power-up pause, which ends by launching move 14.
 */
class CrouchFighter
  extends Fighter
{
  /**
   * charIndex, the special-state numbers and the frame table are all assigned after super(stage)
   * returns, so the Fighter constructor runs before any of them hold these values.
   */
  CrouchFighter(Stage stage)
  {
    super(stage);
    this.charIndex = 0;
    this.superState = 16;
    this.special1State = 14;
    this.special2State = 15;
    this.frames = new int[][] { { -6, -50, 16, 12, 18, 37, -1, -1, -1, -1 }, { 0, -50, 15, 11, 15, 38, 35, 20, 14, 9 }, { 0, -50, 13, 19, 15, 30, -1, -1, -1, -1 }, { 0, -50, 5, 7, 17, 24, -1, -1, -1, -1 }, { -9, -50, 19, 9, 15, 27, -1, -1, -1, -1 }, { -9, -50, 19, 9, 15, 27, -1, -1, -1, -1 }, { -9, -50, 19, 9, 15, 27, -1, -1, -1, -1 }, { 0, -50, 3, 21, 15, 28, 29, 34, 19, 9 }, { -8, -50, 16, 9, 16, 40, -1, -1, -1, -1 }, { 0, -50, 3, 8, 15, 23, -1, -1, -1, -1 }, { 0, -50, 7, 10, 13, 21, -1, -1, -1, -1 }, { 0, -50, 5, 7, 17, 24, -1, -1, -1, -1 }, { 0, -50, 1, 21, 25, 10, -1, -1, -1, -1 }, { -5, -50, 17, 9, 18, 23, 26, 26, 13, 9 }, { -5, -50, 13, 16, 19, 33, 35, 23, 13, 20 }, { -5, -50, 13, 2, 17, 35, 19, 5, 27, 35 }, { -5, -50, 6, 3, 9, 18, -1, -1, -1, -1 } };
  }
  
  final void updateState()
  {
    // Within each facing, the double motion is tested before the single ones, so with stocks left
    // a match there wins. The same single motion gives move 14 when facing is 1 and move 15
    // otherwise.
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
            if ((this.stocks > 0) && (this.stage.matchesDownRightTwice()))
            {
              // Example: set at time T, flashUntil is T + 1000, and update ends the pause once the
              // clock passes T + 900.
              this.stage.flashUntil = (System.currentTimeMillis() + 1000L);
              this.stocks -= 1;
              setState(16);
              // Returning here skips super.updateState for this tick, after the command has been
              // cleared.
              this.attackCommand = 0;
              this.powered = true;
              return;
            }
            if (this.stage.matchesDownRight())
            {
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
            if ((this.stocks > 0) && (this.stage.matchesDownLeftTwice()))
            {
              this.stage.flashUntil = (System.currentTimeMillis() + 1000L);
              this.stocks -= 1;
              setState(16);
              this.attackCommand = 0;
              this.powered = true;
              return;
            }
            if (this.stage.matchesDownLeft())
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
  
  final void setState(int state)
  {
    // Re-entering the current state does nothing, so a move's phase, timer and velocity are not
    // reset mid-move.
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
      this.velX = (7 * this.facing);
      this.attacking = true;
      break;
    case 15: 
      this.velX = (2 * this.facing);
      // Starts upward at -13 with a forward drift of 2 × facing; update then adds gravity each
      // tick until landing.
      this.velY = -13;
      this.attacking = true;
      break;
    case 4: 
      this.velY = -13;
      // The steering window uses stage elapsed time, not the wall clock that flashUntil uses.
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
      this.powered = false;
    }
  }
  
  final boolean isHighAttack()
  {
    if ((this.state == 14) || (this.state == 15)) {
      return true;
    }
    return super.isHighAttack();
  }
  
  final void update()
  {
    if ((this.aiControlled) && (Stage.state == 7)) {
      updateAi();
    }
    if (this.state != 14) {
      if (this.state == 15)
      {
        this.velY += this.gravity;
        // If the next step would pass groundY, y snaps to it and the fighter idles. For example, y
        // = groundY - 5 with velY = 8 lands at groundY rather than 3 past it.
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
        // power-up flash is over: launch the dash
        this.stage.flashUntil = 0L;
        setState(14);
        // Must follow setState(14), which sets velX to 7 × facing; the powered dash then moves at
        // 14 × facing.
        this.velX = (14 * this.facing);
        this.stage.needsRedraw = true;
      }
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
    // Phase advances every third call, and the dash returns to state 0 when phase reaches 2, six
    // calls after it began.
    if (this.state == 14)
    {
      this.stateTimer += 1;
      if (this.stateTimer > 2)
      {
        this.phase += 1;
        if (this.phase >= 2) {
          setState(0);
        }
        if (this.phase >= 2) {
          this.velX = 0;
        }
        this.stateTimer = 0;
      }
    }
    else if (this.state == 15)
    {
      // Phase steps every second call and holds at 3, so the last pose stays until update sees the
      // landing.
      this.stateTimer += 1;
      if (this.stateTimer > 1)
      {
        this.phase += 1;
        if (this.phase >= 4) {
          this.phase = 3;
        }
        this.stateTimer = 0;
      }
    }
    else if (this.state == 16)
    {
      // Phase toggles between 0 and 1 on every call while update waits for the flash to end.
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
    // Fighter's index wins when it is non-zero. Otherwise each special returns a fixed base plus
    // phase, the same on both facing paths; for example, the dash at phase 1 gives 16.
    int index = super.currentFrame();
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
        return index + 17 + this.phase;
      }
      return index + 17 + this.phase;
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

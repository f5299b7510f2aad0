/*
 * Runs one fighter on a two-fighter stage. Input or updateAi sets attackCommand, updateState turns
 * it into a state change, and update runs each tick. Each tick resolves melee hits, projectile
 * hits from the stage's effect slots, gravity, pushback, body collision and screen clamping, then
 * finishes with updateAnimation. The per-state frames table gives draw offsets, a body box and an
 * attack box for each state. The two fighters share the Stage and reach each other through
 * opponent(), and during a hit each writes into the other's health, state, blockMode and
 * pushDistance.
 */
package kof;

import javax.microedition.lcdui.Graphics;

class Fighter {

    Stage stage;

    int x;
    int y;
    int prevX;
    int prevY;
    int velX;
    int velY;
    int knockback;
    int hitCount;
    int phase;
    int stateTimer;
    int attackCommand;
    int state;
    /**
     * The state that state 13 returns to in updateAnimation, with velocity carried over.
     */
    int returnState;
    /**
     * Gates the whole hit-checking block of update. A landed high attack or state 7 hit clears it,
     * and a projectile hit on this fighter sets it true again.
     */
    boolean canHit;
    int health;

    int gravity;
    /**
     * The code treats 1 and -1 as the two directions. With 1, boxes and sprites are used as given;
     * with -1, they are mirrored inside the 50-pixel frame.
     */
    int facing;
    /**
     * 0 means no guard. 1 and 2 both count as blocking in isBlocking, but only 2 also stops state
     * 7 through isBlockingLow.
     */
    int blockMode;
    boolean attacking;
    boolean aiControlled;
    boolean powered;
    int moveSpeed;
    /**
     * Meter filled by hits. addGauge turns each full 100 into one of at most 3 stocks, and
     * updateAi spends a stock on superState.
     */
    int gauge;
    int stocks;
    /**
     * Deadlines in stage elapsed time. updateState acts on them only while they are later than
     * getElapsedTime, so reset sets both to the current time to close the windows.
     */
    long jumpSteerUntil;
    long kickWindowUntil;
    /**
     * Remaining push in pixels, signed by direction. update spends it 2 pixels per tick while
     * ramping velX.
     */
    int pushDistance;
    /**
     * Per-state rows read by index. Columns 0 and 1 are draw offsets, 2 to 5 the body box (x, y,
     * width, height), and 6 to 9 the attack box.
     */
    int[][] frames;
    int charIndex;
    int superState;
    int special1State;
    int special2State;
    /**
     * First sprite frame for each of states 0 to 13; currentFrame adds phase to it.
     */
    int[] frameBase;
    /**
     * Counted only in cheat mode, by updateAi, to time the repeating power move.
     */
    int aiTicks = 0;

    /**
     * stage must be assigned before reset, which reads the elapsed time from it.
     */
    Fighter(Stage stage) {
        this.gravity = 2;
        this.moveSpeed = 6;
        this.frameBase = new int[]{1, 0, 9, 6, 5, 5, 5, 11, 3, 8, 10, 6, 7, 14};
        this.stage = stage;
        this.aiControlled = false;
        this.superState = 0;
        this.special1State = 0;
        this.special2State = 0;
        reset();
    }

    final void setAiControlled(boolean aiControlled) {
        this.aiControlled = aiControlled;
    }

    /**
     * Returns the fighter to a fresh-round state: full health, no gauge, stocks or push, position
     * 0,0 and closed kick and steer windows. It then passes state 0 through setState.
     */
    final void reset() {
        state = 0;
        canHit = true;
        gauge = 0;
        stocks = 0;
        pushDistance = 0;
        jumpSteerUntil = stage.getElapsedTime();
        kickWindowUntil = stage.getElapsedTime();
        x = 0;
        y = 0;
        prevX = 0;
        prevY = 0;
        velX = 0;
        velY = 0;
        attackCommand = 0;
        health = Stage.maxHealth;
        powered = false;
        blockMode = 0;
        attacking = false;
        setState(0);
    }

    /**
     * Horizontal draw offset for the current state, mirrored for a left-facing fighter and shifted
     * back by the 50-pixel frame width. Example: a column 0 value of 10 gives 10 facing right and
     * -10 - 50 = -60 facing left.
     */
    final int frameOffsetX() {
        int offset = 0;
        if (facing == -1) {
            offset = 50;
        }
        return frames[state][0] * facing - offset;
    }

    /**
     * Adds a fixed 40 to column 1 of the state's row.
     */
    final int frameOffsetY() {
        return frames[state][1] + 40;
    }

    /**
     * Sprite frame index for states below 14: frameBase plus the 0 or 1 phase. Both facing
     * branches give the same index, because mirroring happens in paint. Any other state draws
     * frame 0.
     */
    int currentFrame() {
        if (state < 14) {
            if (facing == 1) {
                return frameBase[state] + phase;
            }
            return frameBase[state] + phase + 0;
        }
        return 0;
    }

    private final int bodyOffsetX() {
        return frames[state][2];
    }

    private final int bodyOffsetY() {
        return frames[state][3];
    }

    final int bodyWidth() {
        return frames[state][4];
    }

    private final int bodyHeight() {
        return frames[state][5];
    }

    private final int attackOffsetX() {
        return frames[state][6];
    }

    private final int attackOffsetY() {
        return frames[state][7];
    }

    private final int attackWidth() {
        return frames[state][8];
    }

    private final int attackHeight() {
        return frames[state][9];
    }

    /**
     * Has no body in this class. reset, setAttackCommand, updateState, updateAi, update and
     * updateAnimation all route state changes through it.
     */
    void setState(int newState) {
    }

    /**
     * A cleared command (0) drops out of states 2 and 9, so those last only while the input is
     * held. It also resets blockMode for a player but keeps an AI's guard.
     */
    final void setAttackCommand(int command) {
        attackCommand = command;
        if (attackCommand == 0 && (state == 2
                || state == 9)) {
            setState(0);
            if (!aiControlled) {
                blockMode = 0;
            }
        }
    }

    /**
     * Commands come in pairs that act alike: 1 and 9, 2 and 15, 3 and 11, 4 and 13, 5 and 12.
     * One-shot commands are cleared once they act. The directional ones stay set from state 0, so
     * state 8 lasts until the command is cleared.
     */
    void updateState() {
        if (state == 3
                || state == 11) {
            return;
        }
        // A cleared command ends state 8 and stops all motion. An AI fighter keeps blockMode.
        if (attackCommand == 0) {
            if (!aiControlled) {
                blockMode = 0;
            }
            if (state == 8) {
                setState(0);
                velX = 0;
                velY = 0;
            }
            return;
        }
        // While a command is still set, state 8 continues and its velX is left as is.
        if (state == 8) {
            return;
        }
        switch (attackCommand) {
            case 1:
            case 9:
                // Only from state 0, entering state 4, which update then moves under gravity.
                if (state == 0) {
                    setState(4);
                    attackCommand = 0;
                }
                break;
            case 2:
            case 15:
                // The kick window is measured in stage elapsed time, but flashUntil uses
                // System.currentTimeMillis. Do not compare values from the two clocks.
                if (state == 0
                        && kickWindowUntil > stage.getElapsedTime()) {
                    setState(7);
                    attackCommand = 0;
                    break;
                }
                // The first press enters state 2 with the low guard (blockMode 2) and opens the
                // 500 ms window.
                if (state == 0) {
                    blockMode = 2;
                    kickWindowUntil = stage.getElapsedTime() + 500L;
                    setState(2);
                    attackCommand = 0;
                }
                break;
            case 3:
            case 11:
                // From state 0, moves at -moveSpeed in state 8, and a right-facing fighter moving
                // left also raises blockMode 1. The command stays set, so the movement continues.
                if (state == 0) {
                    if (facing == 1) {
                        blockMode = 1;
                    }
                    setState(8);
                    velX = -moveSpeed;
                    break;
                }
                // During state 4, a press before jumpSteerUntil turns the jump into state 6.
                if (state == 4
                        && jumpSteerUntil > stage.getElapsedTime()) {
                    attackCommand = 0;
                    setState(6);
                }
                break;
            case 4:
            case 13:
                // Mirror of the case above: +moveSpeed, a guard only when facing left, and state 5
                // from state 4.
                if (state == 0) {
                    if (facing == -1) {
                        blockMode = 1;
                    }
                    setState(8);
                    velX = moveSpeed;
                    break;
                }
                if (state == 4
                        && jumpSteerUntil > stage.getElapsedTime()) {
                    attackCommand = 0;
                    setState(5);
                }
                break;
            case 5:
            case 12:
                // From state 0 this starts the high attack, state 1.
                if (state == 0) {
                    setState(1);
                    attackCommand = 0;
                    break;
                }
                // In states 4, 5 and 6 it starts state 13 instead. Velocity is saved around
                // setState so the fighter keeps its arc.
                if (state == 4
                        || state == 6
                        || state == 5) {
                    int savedVelX = velX;
                    int savedVelY = velY;
                    setState(13);
                    velX = savedVelX;
                    velY = savedVelY;
                    attackCommand = 0;
                }
                break;
            case 8:
                if (state == 0) {
                    setState(6);
                    attackCommand = 0;
                }
                break;
            case 10:
                if (state == 0) {
                    setState(5);
                    attackCommand = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks by identity, so any fighter that is not player1 gets player1.
     */
    private final Fighter opponent() {
        if (this == stage.player1) {
            return stage.player2;
        }
        return stage.player1;
    }

    /**
     * Floors health at 0 and flags the HUD for redraw.
     */
    private final void applyDamage(int damage) {
        health -= damage;
        if (health < 0) {
            health = 0;
        }
        stage.hudDirty = true;
    }

    /**
     * Example: gauge 95 plus 10 gives 105, which becomes gauge 0 and one more stock, so the 5 over
     * 100 is dropped. With 3 stocks the gauge just stays at 100.
     */
    private final void addGauge(int amount) {
        gauge += amount;
        if (gauge >= 100) {
            if (stocks < 3) {
                gauge = 0;
                stocks++;
            } else {
                gauge = 100;
            }
        }
        stage.hudDirty = true;
    }

    private final boolean isBlockingLow() {
        if (blockMode == 2) {
            return true;
        }
        return false;
    }

    private final boolean isBlocking() {
        return blockMode == 1 || blockMode == 2;
    }

    /**
     * Facing left, the body box is mirrored inside the 50-pixel frame. Example: with bodyOffsetX 5
     * and bodyWidth 20, the box starts at x + frameOffsetX + 5 facing right and at x +
     * frameOffsetX + 25 facing left.
     */
    private final boolean overlapsBox(int otherX, int otherY, int otherWidth, int otherHeight) {
        int hitX;
        int hitY;
        int hitWidth;
        int hitHeight;
        if (facing == 1) {
            hitX = x + bodyOffsetX() + frameOffsetX();
            hitY = y + bodyOffsetY() + frameOffsetY();
            hitWidth = bodyWidth();
            hitHeight = bodyHeight();
        } else {
            hitX = x - bodyOffsetX() + frameOffsetX() + 50 - bodyWidth();
            hitY = y + bodyOffsetY() + frameOffsetY();
            hitWidth = bodyWidth();
            hitHeight = bodyHeight();
        }
        if (Stage.overlapsRangeCopy(hitX, hitWidth, otherX, otherWidth)
                && Stage.overlapsRange(hitY, hitHeight, otherY, otherHeight)) {
            return true;
        }
        return false;
    }

    /**
     * The opponent's box is chosen from body or attack columns by the same rule, so an attack box
     * can meet a body box or another attack box.
     */
    private final boolean hitboxesOverlap() {
        int hitX;
        int hitY;
        int hitWidth;
        int hitHeight;
        Fighter other = opponent();

        // Fighters outside a high attack and state 7 use table columns 2 to 5. High attacks and
        // state 7 use columns 6 to 9. Only the first, right-facing branch adds velX and velY, so
        // that box is tested one step ahead.
        if (!isHighAttack() && state != 7) {
            if (facing == 1) {
                hitX = x + velX + bodyOffsetX() + frameOffsetX();
                hitY = y + velY + bodyOffsetY() + frameOffsetY();
                hitWidth = bodyWidth();
                hitHeight = bodyHeight();
            } else {
                hitX = x - bodyOffsetX() + frameOffsetX() + 50 - bodyWidth();
                hitY = y + bodyOffsetY() + frameOffsetY();
                hitWidth = bodyWidth();
                hitHeight = bodyHeight();
            }
        } else if (facing == 1) {
            hitX = x + attackOffsetX() + frameOffsetX();
            hitY = y + attackOffsetY() + frameOffsetY();
            hitWidth = attackWidth();
            hitHeight = attackHeight();
        } else {
            hitX = x - attackOffsetX() + frameOffsetX() + 50 - attackWidth();
            hitY = y + attackOffsetY() + frameOffsetY();
            hitWidth = attackWidth();
            hitHeight = attackHeight();
        }

        int otherHitX;
        int otherHitY;
        int otherHitWidth;
        int otherHitHeight;
        if (!other.isHighAttack() && other.state != 7) {
            if (other.facing == 1) {
                otherHitX = other.x + other.bodyOffsetX() + other.frameOffsetX();
                otherHitY = other.y + other.bodyOffsetY() + other.frameOffsetY();
                otherHitWidth = other.bodyWidth();
                otherHitHeight = other.bodyHeight();
            } else {
                otherHitX = other.x - other.bodyOffsetX() + other.frameOffsetX() + other.velX + 50 - other.bodyWidth();
                otherHitY = other.y + other.bodyOffsetY() + other.frameOffsetY();
                otherHitWidth = other.bodyWidth();
                otherHitHeight = other.bodyHeight();
            }
        } else if (other.facing == 1) {
            otherHitX = other.x + other.attackOffsetX() + other.frameOffsetX();
            otherHitY = other.y + other.attackOffsetY() + other.frameOffsetY();
            otherHitWidth = other.attackWidth();
            otherHitHeight = other.attackHeight();
        } else {
            otherHitX = other.x - other.attackOffsetX() + other.frameOffsetX() + 50 - other.attackWidth();
            otherHitY = other.y + other.attackOffsetY() + other.frameOffsetY();
            otherHitWidth = other.attackWidth();
            otherHitHeight = other.attackHeight();
        }

        if (Stage.overlapsRangeCopy(hitX, hitWidth, otherHitX, otherHitWidth)
                && Stage.overlapsRange(hitY, hitHeight, otherHitY, otherHitHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false here. update uses it to keep a fighter animating during the flash, and
     * updateAi uses it to hold back the super.
     */
    boolean isPoweringUp() {
        return false;
    }

    /**
     * Chooses an action from one random roll between -999 and 999, divided by difficulty plus 4
     * and made positive. Example: difficulty 1 and roll -123 give 123 / 5 = 24, which falls in the
     * below-30 band and sets command 12.
     */
    final void updateAi() {
        int roll = Stage.random.nextInt() % 1000;
        int threat = Math.abs(roll / (Kof.difficulty + 1 + 3));

        // In this mode the power move fires every 150 ticks
        if (Kof.cheatMode) {
            aiTicks++;
            if (aiTicks % 150 == 0) {
                stage.flashUntil = System.currentTimeMillis() + 1000L;
                stocks--;
                setState(superState);
                attackCommand = 0;
                powered = true;
            }
            return;
        }

        // The bands are tested in order, so a lower threat picks an earlier action. The last two
        // bands widen by 2 per difficulty level, and anything above them returns to state 0 with
        // no command.
        if (state == 0) {
            if (threat < 5 && attackCommand == 0) {
                attackCommand = 9;
            } else if (threat < 10 && attackCommand == 0) {
                attackCommand = 4;
            } else if (threat < 20 && attackCommand == 0) {
                attackCommand = 3;
            } else if (threat < 30 && attackCommand == 0) {
                attackCommand = 12;
            } else if (threat < 40 && attackCommand == 0) {
                attackCommand = 8;
            } else if (threat < 50 && attackCommand == 0) {
                attackCommand = 10;
            } else if (threat < 60 && attackCommand == 0) {
                setState(special2State);
            } else if (threat < 70 && attackCommand == 0) {
                setState(7);
            } else if (threat < (80 + Kof.difficulty * 2)
                    && attackCommand == 0
                    && stage.findFreeSlot(1) == 0) {
                setState(special1State);
            } else if (threat < (85 + Kof.difficulty * 2)
                    && attackCommand == 0
                    && stocks > 0
                    && !opponent().isPoweringUp()) {
                // Starts the flash that update uses to freeze fighters, spends a stock and marks
                // later hits as powered.
                stage.flashUntil = System.currentTimeMillis() + 1000L;
                stocks--;
                setState(superState);
                attackCommand = 0;
                powered = true;
            } else {
                setState(0);
                attackCommand = 0;
            }
        } else if (state == 8) {
            // Leaves state 8 on about one call in ten.
            if (Stage.random.nextInt() % 10 == 0) {
                attackCommand = 0;
                setState(0);
            }
        } else if ((state == 4
                || state == 6
                || state == 5)
                && threat < 5) {
            // In the air states, a low roll orders command 5, which updateState turns into state
            // 13.
            attackCommand = 5;
        }
    }

    void update() {
        // A non-zero flashUntil still in the future freezes this fighter completely. Only a
        // fighter whose isPoweringUp returns true keeps animating.
        if (stage.flashUntil != 0L && stage.flashUntil > System.currentTimeMillis()) {
            if (isPoweringUp()) {
                updateAnimation();
            }
            return;
        }

        Fighter other = opponent();

        // Spends the push 2 pixels per tick while adding 2 to velX in its direction, so the
        // fighter speeds up. Example: pushDistance 10 from rest gives velX 2, 4, 6, 8 over four
        // ticks, and the fifth tick empties the push and zeroes velX. A push that would leave the
        // screen is dropped, and that tick ends without movement or animation.
        if (pushDistance != 0) {
            if (x + pushDistance < 0) {
                pushDistance = 0;
                velX = 0;
                return;
            } else if (x + pushDistance > Stage.screenWidth) {
                pushDistance = 0;
                velX = 0;
                return;
            }
            if (pushDistance < 0) {
                velX -= 2;
                pushDistance += 2;
            } else {
                velX += 2;
                pushDistance -= 2;
            }
            if (pushDistance == 0) {
                velX = 0;
            }
        }

        // Applies the current command before the hit checks, so they see this tick's state.
        updateState();

        int attackLaunched = 0;

        if (canHit) {
            if (attacking
                    && other.state != 3
                    && other.state != 11) {

                // An AI opponent idle in state 0 guards one time in three: high against a high
                // attack, low against state 7.
                if (other.aiControlled) {
                    int blockRoll = Math.abs(Stage.random.nextInt() % 3);
                    if (other.state == 0 && blockRoll == 1) {
                        if (isHighAttack()) {
                            other.blockMode = 1;
                            other.setState(9);
                        } else if (state == 7) {
                            other.blockMode = 2;
                            other.setState(10);
                        }
                    }
                }
                // A guard becomes a block state only when the fighters stand within 60 pixels.
                if (other.blockMode == 1) {
                    if (Math.abs(x - other.x) < 60) {
                        other.setState(9);
                    }
                } else if (other.blockMode == 2) {
                    if (Math.abs(x - other.x) < 60) {
                        other.setState(10);
                    }
                }
            }

            // Check attacker hitbox vs defender hurtbox
            if (hitboxesOverlap()) {
                // A high attack (state 1 or 13) damages only an opponent that is not blocking, and
                // a powered fighter deals three times poweredDamage. An opponent above groundY
                // goes to state 11, and a grounded one to state 3.
                if (isHighAttack()) {
                    Kof.playMusic("kof.mid.attack", 0);
                    Kof.playSound(Stage.attackSound, 1);
                    // Once canHit is false, the whole hit section is skipped on later ticks until
                    // canHit is set true again.
                    canHit = false;
                    // A blocking opponent (blockMode 1 or 2) takes no damage and this fighter
                    // gains no gauge, but the push below still applies.
                    if (!other.isBlocking()) {
                        addGauge(Stage.hitGauge);
                        if (powered) {
                            other.applyDamage(Stage.poweredDamage * 3);
                        } else {
                            other.applyDamage(Stage.strikeDamage);
                        }
                        if (other.y < stage.groundY) {
                            other.setState(11);
                        } else {
                            other.setState(3);
                        }
                    }
                    attackLaunched = 1;
                } else if (state == 7) {
                    Kof.playMusic("kof.mid.attack", 0);
                    Kof.playSound(Stage.attackSound, 1);
                    if (!other.isBlockingLow()) {
                        addGauge(Stage.hitGauge);
                        other.applyDamage(Stage.kickDamage);
                        canHit = false;
                        if (other.y < stage.groundY) {
                            other.setState(11);
                        } else {
                            other.setState(12);
                        }
                    }
                    attackLaunched = 1;
                }

                // Pushes the opponent 10 pixels against its facing, or pushes this fighter back if
                // that would put the opponent's frame off screen. Example: an opponent facing -1
                // at x 5 would move to 15, which fits, so its pushDistance becomes 10.
                if (attackLaunched != 0) {
                    int hitPushX = other.x + other.facing * 10 * -1;
                    if (hitPushX < 0 || hitPushX + 50 > Stage.screenWidth) {
                        pushDistance = other.facing * 10;
                    } else {
                        other.pushDistance = other.facing * 10 * -1;
                    }
                }
            }

            // Check defender body box vs attacker's projectiles
            int slotStart;
            // An AI fighter picks effect slots 0 to 4, and the player slots 5 to 9. Each slot
            // Vector must hold exactly two elements, the int[] data at index 0 and the Long timer
            // at index 1. Both lastElement and setElementAt(…, 1) rely on that.
            if (aiControlled) {
                slotStart = 0;
            } else {
                slotStart = 5;
            }
            // Scans five slots for a live effect, one whose timer is 0, whose 50-by-50 box
            // overlaps this fighter's body. That box is shifted by -5 times effectData[4] and 2
            // pixels down.
            for (int slot = slotStart; slot < slotStart + 5; slot++) {
                if (stage.effects[slot] == null) {
                    continue;
                }
                long effectTimer = (Long) stage.effects[slot].lastElement();
                int[] effectData = (int[]) stage.effects[slot].firstElement();

                if (effectTimer == 0L && overlapsBox(
                        effectData[0] + -5 * effectData[4],
                        effectData[1] + 2, 50, 50)) {

                    Kof.playMusic("kof.mid.attack", 0);
                    Kof.playSound(Stage.attackSound, 1);

                    // An idle AI defender may still raise a high guard, one time in three, before
                    // the outcome is chosen.
                    if (aiControlled) {
                        int counterRoll = Math.abs(Stage.random.nextInt() % 3);
                        if (state == 0 && counterRoll == 1) {
                            blockMode = 1;
                            setState(9);
                        }
                    }

                    long resumeTime;
                    // blockMode 0 takes damage and a hit reaction for 200 ms. Any other mode only
                    // enters state 9 or 10 for 100 ms with no damage.
                    if (blockMode == 0) {
                        if (y < stage.groundY) {
                            setState(11);
                            resumeTime = System.currentTimeMillis() + 200L;
                        } else {
                            setState(3);
                            resumeTime = System.currentTimeMillis() + 200L;
                        }
                        // An effectData[6] of 1 deals poweredDamage and gives no gauge. Otherwise
                        // the hit deals projectileDamage and gives projectileGauge to the
                        // opponent.
                        if (effectData[6] == 1) {
                            applyDamage(Stage.poweredDamage);
                        } else {
                            applyDamage(Stage.projectileDamage);
                            other.addGauge(Stage.projectileGauge);
                        }
                        canHit = true;
                    } else {
                        if (blockMode == 1) {
                            setState(9);
                        } else if (blockMode == 2) {
                            setState(10);
                        }
                        resumeTime = System.currentTimeMillis() + 100L;
                    }
                    // The resume time makes the timer non-zero, so later scans skip this effect
                    // while it stays non-zero.
                    stage.effects[slot].setElementAt(new Long(resumeTime), 1);
                    stage.effects[slot].setElementAt(effectData, 0);

                    // The reverse of the melee push: normally this fighter is pushed, and the
                    // opponent only when that would leave the screen.
                    int hitPushX = other.x + other.facing * 10 * -1;
                    if (hitPushX < 0 || hitPushX + 50 > Stage.screenWidth) {
                        other.pushDistance = other.facing * 10 * -1;
                    } else {
                        pushDistance = other.facing * 10;
                    }
                }
            }
        }

        if (state == 4
                || state == 5
                || state == 6
                || state == 12
                || state == 13) {
            // Gravity adds 2 per tick only in states 4, 5, 6, 12 and 13. The top clamp keeps y -
            // 50 below tileHeight. For example, tileHeight 20 clamps y to 70.
            velY += gravity;
            if (y - 50 + velY <= stage.tileHeight) {
                y = stage.tileHeight + 50;
                velY = 0;
            }
            // Landing snaps y to groundY and returns to state 0. State 12 is the exception and
            // stays down for updateAnimation.
            if (y + velY > stage.groundY) {
                y = stage.groundY;
                if (state != 12) {
                    setState(0);
                }
                velY = 0;
            }
        }

        // On the ground and outside hit states, forward speed is cut while this body box meets a
        // 50-by-50 box at the opponent's next position, so the fighters cannot walk through each
        // other. Moving away is still allowed, and the y term uses half of the opponent's
        // frameOffsetY.
        if (pushDistance == 0
                && overlapsBox(
                        other.x + other.velX + other.frameOffsetX(),
                        other.y + other.velY + other.frameOffsetY() / 2,
                        50, 50)
                && state != 12
                && state != 3
                && state != 11
                && state != 4
                && state != 5
                && state != 6) {
            if (facing == 1 && velX > 0) {
                velX = 0;
            } else if (facing == -1 && velX < 0) {
                velX = 0;
            }
        }

        // Velocities are applied only here, after every earlier step has adjusted them.
        prevX = x;
        prevY = y;
        x += velX;
        y += velY;

        // Keeps the 50-pixel frame inside 0 to screenWidth by adjusting x.
        if (x + frameOffsetX() < 0) {
            x = -frameOffsetX();
        } else if (x + frameOffsetX() + 50 > Stage.screenWidth) {
            x = Stage.screenWidth - frameOffsetX() - 50;
        }

        updateAnimation();
    }

    boolean isHighAttack() {
        return state == 1 || state == 13;
    }

    /**
     * Steps per-state timers, where stateTimer > 2 means three calls. States 0 and 8 toggle phase
     * every three calls. States 1 and 7 return to 0 after three calls when phase is 0.
     */
    void updateAnimation() {
        if (state == 0
                || state == 8) {
            stateTimer++;
            if (stateTimer > 2) {
                if (phase == 0) {
                    phase = 1;
                } else {
                    phase = 0;
                }
                stateTimer = 0;
            }
        } else if (state == 1
                || state == 7) {
            stateTimer++;
            if (stateTimer > 2) {
                if (phase == 0) {
                    setState(0);
                }
                stateTimer = 0;
            }
        } else if (state == 13) {
            stateTimer++;
            if (stateTimer > 2) {
                if (phase == 0) {
                    int savedVelX = velX;
                    int savedVelY = velY;
                    setState(returnState);
                    velX = savedVelX;
                    velY = savedVelY;
                }
                stateTimer = 0;
            }
        } else if (state == 3) {
            stateTimer++;
            if (stateTimer > 4) {
                if (health <= 0) {
                    setState(12);
                } else {
                    setState(0);
                }
                stateTimer = 0;
            }
        } else if (state == 12) {
            // Waits three calls in phase 0, then moves to phase 1 only if health remains, so a
            // defeated fighter stays in phase 0. In phase 1, while y + velY does not pass groundY,
            // it waits six calls before returning to state 0.
            if (phase == 0) {
                stateTimer++;
                if (stateTimer > 2) {
                    if (health > 0) {
                        phase = 1;
                    } else {
                        phase = 0;
                    }
                    stateTimer = 0;
                }
            } else if (y + velY <= stage.groundY) {
                stateTimer++;
                if (stateTimer > 5 && health > 0) {
                    setState(0);
                    stateTimer = 0;
                }
            }
        } else if (state == 11) {
            // After three calls, goes to state 12 if health is gone. Otherwise it goes to air
            // state 6 facing right or 5 facing left, and gravity brings it down.
            stateTimer++;
            if (stateTimer > 2) {
                if (health <= 0) {
                    setState(12);
                } else if (facing == 1) {
                    setState(6);
                } else {
                    setState(5);
                }
                stateTimer = 0;
            }
        } else if (state == 9) {
            // Block states 9 and 10 return to 0 after six and three calls.
            stateTimer++;
            if (stateTimer > 5) {
                setState(0);
            }
        } else if (state == 10) {
            stateTimer++;
            if (stateTimer > 2) {
                setState(0);
            }
        }
    }

    /**
     * Draws one 50-by-50 cell from image 0 of the character's sheet, seven cells per row. Facing
     * left, the column is mirrored: frame 9 is row 1, column 2 facing right (source 100, 50) but
     * column 4 facing left (source 200, 50). A null image only records debug text, and drawing
     * still goes ahead.
     */
    final void paint(Graphics graphics) {
        synchronized (graphics) {
            int cols = 7;
            int flip = 0;
            int imageIndex = 0;
            if (facing == -1) {
                flip = 8192;
            }

            int frame = currentFrame();
            if (facing == -1) {
                if (Stage.sprites[charIndex][imageIndex] == null) {
                    Stage.debugStatus = "Player image null";
                    Stage.lastError = new StringBuffer().append("c: ").append(charIndex).append("F:").append(imageIndex).toString();
                    Stage.debugInfo = "charImage" + Stage.sprites.length;
                }
                Stage.drawSprite(graphics, Stage.sprites[charIndex][imageIndex], 50, 50, (cols - 1 - frame % cols) * 50, (frame / cols) * 50, x + frameOffsetX(), y + frameOffsetY(), flip);
            } else {
                if (Stage.sprites[charIndex][imageIndex] == null) {
                    Stage.debugStatus = "Player2 image null";
                }
                Stage.drawSprite(graphics, Stage.sprites[charIndex][imageIndex], 50, 50, (frame % cols) * 50, (frame / cols) * 50, x + frameOffsetX(), y + frameOffsetY(), flip);
            }
        }
    }
}

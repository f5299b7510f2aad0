/*
 * Checks the fight's rules by calling Stage and Fighter methods, private ones through Host.call,
 * on a real first-round match paused with '0'. With the fight loop waiting, the fields each check
 * sets stay put. The checks share the static stage and an offscreen Graphics, and they restore the
 * effects, fighters, roundsIndex and teamMode they change. knockout drives the knock-out screen's
 * paint to show which state a round result leads to.
 */
package kof;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static kof.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the fight, checked on a real match that the game holds paused. */
public class RulesTest {
    static Stage stage;
    static Graphics g;

    @BeforeClass
    public static void pausedMatch() throws Exception {
        Host.start();
        stage = normalMatch(0);
        stage.keyPressed('0');
        // The loop thread must actually block, or a tick still running could overwrite the fields
        // the checks set.
        waitFor("the paused loop", () -> stage.thread.getState() == Thread.State.WAITING, 2000);
        g = Image.createImage(stage.getWidth(), stage.getHeight()).getGraphics();
    }

    @Test
    public void gaugeTurnsIntoUpToThreeStocksAndHealthStopsAtZero() throws Exception {
        Fighter fighter = stage.player1;
        // 95 + 10 reaches 100, which gives one stock and resets the gauge to 0 with no carry, so
        // the next +10 gives 10; at three stocks the gauge stops at 100 and no stock is added.
        fighter.gauge = 95;
        fighter.stocks = 0;
        stage.hudDirty = false;
        call(fighter, "addGauge", 10);
        assertEquals(0, fighter.gauge);
        assertEquals(1, fighter.stocks);
        assertTrue(stage.hudDirty);
        call(fighter, "addGauge", 10);
        assertEquals(10, fighter.gauge);

        fighter.gauge = 95;
        fighter.stocks = 3;
        call(fighter, "addGauge", 10);
        assertEquals(100, fighter.gauge);
        assertEquals(3, fighter.stocks);

        fighter.health = 10;
        // Health clamps at 0 rather than going negative; a kick from 50 leaves 35.
        call(fighter, "applyDamage", Stage.poweredDamage);
        assertEquals(0, fighter.health);
        fighter.health = 50;
        call(fighter, "applyDamage", Stage.kickDamage);
        assertEquals(35, fighter.health);
    }

    @Test
    public void eachSideHasFiveEffectSlotsAndOpposingEffectsClash() {
        Arrays.fill(stage.effects, null);
        // Side 0 has slots 0 to 4, so the sixth spawn is dropped: slot 4 keeps x 40, not 50, and
        // findFreeSlot(0) returns -1.
        for (int i = 0; i < 6; i++) {
            stage.spawnEffect(false, false, 0, 1, 10 * i, 60);
        }
        assertEquals(-1, stage.findFreeSlot(0));
        assertEquals(40, ((int[]) stage.effects[4].firstElement())[0]);
        assertEquals(5, stage.findFreeSlot(1));
        // As the checks show, the first flag sets the powered value at index 6 and the second puts
        // the effect on side 1, whose first slot is 5.
        stage.spawnEffect(true, true, 1, -1, 150, 60);
        assertEquals(1, ((int[]) stage.effects[5].firstElement())[6]);
        assertEquals(6, stage.findFreeSlot(1));

        Arrays.fill(stage.effects, null);
        stage.spawnEffect(false, false, 0, 1, 80, 60);
        stage.spawnEffect(false, false, 0, 1, 84, 60);
        stage.spawnEffect(false, true, 2, -1, 20, 60);
        // One update moves a side-0 effect 7 to the right, 80 to 87, and a side-1 effect 7 to the
        // left, 20 to 13; being far apart, none clash.
        stage.updateEffects(g);
        assertNotNull(stage.effects[0]);
        assertNotNull(stage.effects[1]);
        assertEquals(87, ((int[]) stage.effects[0].firstElement())[0]);
        assertEquals(13, ((int[]) stage.effects[5].firstElement())[0]);

        // A side-1 effect at 90 meets the one at 87, and both slot 0 and slot 6 are emptied.
        stage.spawnEffect(false, true, 2, -1, 90, 60);
        stage.updateEffects(g);
        assertNull(stage.effects[0]);
        assertNull(stage.effects[6]);
        Arrays.fill(stage.effects, null);
    }

    @Test
    public void groundedFightersFacingEachOtherHitByTheDefendersOwnMirroredBox() throws Exception {
        Fighter player1 = stage.player1, player2 = stage.player2;
        // Player 2 faces left, so its box is mirrored: at x 80 the boxes meet, at 115 they do not.
        // The real fighters are put back afterwards.
        stage.player1 = new CrouchFighter(stage);
        stage.player2 = new SwipeFighter(stage);
        stage.player1.facing = 1;
        stage.player2.facing = -1;
        stage.player1.x = 60;
        stage.player1.y = stage.player2.y = stage.groundY;
        stage.player2.x = 80;
        assertTrue((Boolean) call(stage.player1, "hitboxesOverlap"));
        stage.player2.x = 115;
        assertFalse((Boolean) call(stage.player1, "hitboxesOverlap"));
        stage.player1 = player1;
        stage.player2 = player2;
    }

    @Test
    public void keysMapToCommandsAndTheHistoryMatchesTheMovePatterns() throws Exception {
        int[] keys = {UP, DOWN, LEFT, RIGHT, SELECT, '0', '#', '*', '1', '3', '9', 'a'};
        // mapKey gives the arrows 1 to 4 and select 5, '0' 17, '#' 6, '*' 7, '1' 8, '3' 10, '9'
        // 16, and any other key 0.
        int[] commands = {1, 2, 3, 4, 5, 17, 6, 7, 8, 10, 16, 0};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + keys[i], commands[i], call(stage, "mapKey", keys[i]));
        }

        int[][] histories = {
                {5, 13, 15}, {5, 3, 2}, {5, 11, 15}, {5, 2, 4},
                {5, 13, 15, 13, 15}, {5, 3, 2, 3, 2}, {5, 11, 15, 11, 15}, {5, 4, 2, 4, 4}};
        boolean[][] matches = { // 2A, 2B, 4A, 4B
                {true, false, false, false},
                {false, true, false, false}, {false, true, false, false},
                {false, false, false, false},
                {true, false, true, false},
                {false, true, false, true}, {false, true, false, true},
                {true, false, false, false}};
        // Each history is copied to the start of inputHistory with the rest zeroed; {5, 2, 4}
        // matches no pattern, and {5, 4, 2, 4, 4} matches only the once-only 2A.
        for (int i = 0; i < histories.length; i++) {
            Arrays.fill(stage.inputHistory, 0);
            System.arraycopy(histories[i], 0, stage.inputHistory, 0, histories[i].length);
            boolean[] found = {stage.matchesDownRight(), stage.matchesDownLeft(), stage.matchesDownRightTwice(), stage.matchesDownLeftTwice()};
            assertArrayEquals("history " + i, matches[i], found);
        }
    }

    @Test
    public void aRoundEndsOnAKnockOutOnEitherSideOrOnTimeByHealth() throws Exception {
        // {player 1 health, player 2 health, timer, player 1 rounds, player 2 rounds}
        int[][] cases = {{50, 0, 30, 1, 0}, {0, 50, 30, 0, 1}, {0, 0, 30, 1, 1},
                {60, 30, 0, 1, 0}, {30, 60, 0, 0, 1}, {40, 40, 0, 1, 1}};
        for (int[] c : cases) {
            // With timerNext at Long.MAX_VALUE the clock cannot tick; a knock-out or time-out goes
            // to state 10, where a double knock-out or a time-out with equal health gives each
            // side a round.
            Stage.state = 7;
            stage.p1Rounds = 0;
            stage.p2Rounds = 0;
            stage.player1.health = c[0];
            stage.player2.health = c[1];
            stage.timer = c[2];
            stage.timerNext = Long.MAX_VALUE;
            call(stage, "updateFight");
            assertEquals(10, Stage.state);
            assertEquals(c[3], stage.p1Rounds);
            assertEquals(c[4], stage.p2Rounds);
        }

        Stage.state = 7;
        stage.player1.health = 50;
        stage.player2.health = 50;
        stage.timer = 99;
        // timerNext 0 makes a tick due: the clock stays at 99 and the fight goes on, but 30 drops
        // to 29.
        stage.timerNext = 0;
        call(stage, "updateFight");
        assertEquals(99, stage.timer);
        assertEquals(7, Stage.state);
        stage.timer = 30;
        stage.timerNext = 0;
        call(stage, "updateFight");
        assertEquals(29, stage.timer);
    }

    @Test
    public void aMatchEndsOnTheRoundsAsaltAsksFor() throws Exception {
        // Level 0 ends on one round won, level 1 on two, level 2 on three; 12 is the won match, 13
        // the lost one and 6 the next round, and at 3 all the match goes to player 2.
        Stage.teamMode = false;
        // {ASALT. level, player 1 rounds, player 2 rounds, the state that follows}
        int[][] cases = {{0, 1, 0, 12}, {0, 0, 1, 13}, {1, 1, 0, 6}, {1, 1, 1, 6}, {1, 2, 0, 12}, {1, 1, 2, 13},
                {2, 2, 2, 6}, {2, 3, 2, 12}, {2, 2, 3, 13}, {2, 3, 3, 13}};
        int roundsIndex = Kof.roundsIndex;
        for (int[] c : cases) {
            Kof.roundsIndex = c[0];
            knockout(c[1], c[2]);
            assertEquals("case " + Arrays.toString(c), c[3], Stage.state);
        }
        Kof.roundsIndex = roundsIndex;
    }

    @Test
    public void teamBoutsCarryTheWinnersHealthAndEndOnTheTeamsResult() throws Exception {
        // Round 1 won by player 1 stays at 1 and ends in 16, round 3 ends in 16 or 13, and round 0
        // moves to 2; when a bout goes on, the winner keeps its health and the other side comes
        // back at maxHealth.
        Stage.teamMode = true;
        Stage.p1Char = 0;
        Stage.p2Char = 1;
        stage.p1Index = 2;
        stage.p2Index = 3;
        // {team round, player 1 rounds, player 2 rounds, the next team round, the state that follows}
        int[][] cases = {{0, 0, 1, 2, 6}, {0, 1, 1, 2, 6}, {1, 1, 0, 1, 16}, {1, 0, 1, 3, 6},
                {2, 1, 0, 3, 6}, {2, 0, 1, 2, 13}, {3, 1, 0, 3, 16}, {3, 0, 1, 3, 13}};
        for (int[] c : cases) {
            stage.teamRound = c[0];
            stage.player1.health = 40;
            stage.player2.health = 30;
            knockout(c[1], c[2]);
            String name = "case " + Arrays.toString(c);
            assertEquals(name, c[3], stage.teamRound);
            assertEquals(name, c[4], Stage.state);
            if (c[4] == 6) {
                boolean won = c[1] > c[2];
                assertEquals(name, won ? 40 : Stage.maxHealth, stage.player1.health);
                assertEquals(name, won ? Stage.maxHealth : 30, stage.player2.health);
            }
        }
        Stage.teamMode = false;
    }

    /** Ends the knock-out screen of a round with these counts, through its own paint. */
    static void knockout(int p1Rounds, int p2Rounds) throws Exception {
        Stage.state = 10;
        stage.p1Rounds = p1Rounds;
        stage.p2Rounds = p2Rounds;
        // introStep 1 with messageTime 0 means the knock-out message's wait is over, so one paint
        // must move on from that step.
        stage.introStep = 1;
        stage.messageTime = 0;
        call(stage, "drawKnockoutScreen", g);
        assertFalse(stage.introStep == 1);
    }
}

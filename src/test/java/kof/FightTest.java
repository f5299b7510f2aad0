/*
 * Plays real matches through the fight canvas's own key handlers while the opponent's AI runs in
 * its own loop. Host drives the menu into a match and polls the static Stage.state; move and tap
 * press and release keys and wait on the player's fighter state, and play retries a key sequence
 * that a hit cut short. Every test starts from the main menu, and each one ends by losing the
 * match or quitting it through the pause keys, so the next test finds the menu again.
 */
package kof;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static kof.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FightTest {
    /**
     * Rows of the hero menu, which are also the number of DOWN presses normalMatch makes.
     */
    static final int KYO = 0, ATHENA = 1, TERRY = 3;

    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
        // A win for every hero keeps all hero rows open, as MenuTest shows wins do, and rounds
        // level 0 ends a match on one round, as RulesTest shows.
        Kof.maiWins = Kof.athenaWins = Kof.terryWins = Kof.kyoWins = 1;
        Kof.roundsIndex = 0;
    }

    @Before
    public void atTheMainMenu() {
        mainMenu();
    }

    @Test
    public void aLostMatchReturnsToTheMainMenuAndASecondMatchFights() throws Exception {
        Stage stage = normalMatch(ATHENA);
        assertEquals(KYO, stage.p1Index);
        // State 7 is the fight itself; zeroing player 1's health leads to 13, the lost-match state
        // in RulesTest.
        waitForState(7, 20000);
        stage.player1.health = 0;
        waitForState(13, 10000);
        waitFor("the main menu", () -> MenuCanvas.screenState == -1 && menu.isShown(), 10000);
        // The old fight loop must be gone before the next normalMatch, or two loops would share
        // the static state.
        waitFor("the fight loop to end", () -> !Stage.running, 1000);

        normalMatch(TERRY);
        // stage still names the first match's canvas, so these checks on it hold only while the
        // game reuses that canvas for the new match.
        assertEquals(KYO, stage.p1Index);
        waitForState(7, 20000);
        long timer = stage.timer;
        // The round timer counting down shows the second match really runs.
        waitFor("the clock", () -> stage.timer < timer, 3000);
        move(stage, SELECT, 1);
        stage.player1.health = 0;
        waitForState(13, 10000);
        waitFor("the main menu", () -> MenuCanvas.screenState == -1, 10000);
    }

    @Test
    public void aWonLadderRecordsTheWinAndShowsTheVictory() throws Exception {
        int before = Kof.terryWins;
        Stage stage = normalMatch(TERRY);
        // Each knock-out of player 2 wins the round (state 12) and brings the next opponent, with
        // p1Index counting 0, 1 and 2.
        for (int opponent = 0; opponent < 3; opponent++) {
            waitForState(7, 20000);
            assertEquals(opponent, stage.p1Index);
            stage.player2.health = 0;
            waitForState(12, 10000);
            assertEquals(1, stage.p1Rounds);
            waitFor("the next round", () -> Stage.state != 12, 5000);
        }
        waitFor("the victory screen", () -> MenuCanvas.screenState == 51 && menu.isShown() && !Stage.running, 5000);
        // The victory must have been saved as well, with the count one higher in record 3.
        assertEquals(before + 1, record(3));
        keys(SELECT);
        assertEquals(-1, MenuCanvas.screenState);
    }

    @Test
    public void eachMoveKindReachesItsState() throws Exception {
        Stage stage = normalMatch(TERRY);
        waitForState(7, 20000);
        Fighter terry = stage.player1;
        // Each move holds a key until player 1 reaches its state: RIGHT 8, UP 4, '1' 6, '3' 5.
        move(stage, RIGHT, 8);
        move(stage, UP, 4);
        move(stage, '1', 6);
        move(stage, '3', 5);
        // UP gives the straight jump, state 4; RIGHT held while it is airborne turns it into state
        // 5.
        play(stage, () -> {
            stage.keyPressed(UP);
            waitFor("a jump", () -> terry.state == 4, 1000);
            stage.keyReleased(UP);
            stage.keyPressed(RIGHT);
            waitFor("a jump to the right", () -> terry.state == 5, 1000);
            stage.keyReleased(RIGHT);
        });
        move(stage, SELECT, 1);
        move(stage, DOWN, 2);
        move(stage, DOWN, 7);

        play(stage, () -> {
            // The kick window must be over and the first slot free before the special starts, so
            // the new projectile can take slot 0.
            waitFor("the end of the kick window", () -> terry.kickWindowUntil < stage.getElapsedTime(), 1000);
            waitFor("a free slot", () -> stage.findFreeSlot(0) == 0, 5000);
            int forward = terry.facing == 1 ? RIGHT : LEFT;
            tap(stage, DOWN);
            tap(stage, forward);
            stage.keyPressed(SELECT);
            waitFor("the special", () -> terry.state == 15, 1000);
            stage.keyReleased(SELECT);
            waitFor("a plain projectile", () -> projectiles(stage, 0) == 1, 1000);
        });

        play(stage, () -> {
            waitFor("the projectile to go", () -> stage.findFreeSlot(0) == 0, 5000);
            // The power-up costs a stock: it goes from 1 to 0 and three projectiles come out with
            // the powered flag set to 1.
            terry.stocks = 1;
            int forward = terry.facing == 1 ? RIGHT : LEFT;
            tap(stage, DOWN);
            tap(stage, forward);
            tap(stage, DOWN);
            tap(stage, forward);
            stage.keyPressed(SELECT);
            waitFor("the power-up", () -> terry.state == 16, 1000);
            assertEquals(0, terry.stocks);
            waitFor("three powered projectiles", () -> projectiles(stage, 1) == 3, 3000);
        });
        // '0' pauses and the left soft key then quits to the main menu, which leaves the menu
        // ready for the next test.
        stage.keyPressed('0');
        stage.keyPressed(LEFT_SOFT);
    }

    @Test
    public void zeroPausesTheClockContinuarResumesAndSalirQuits() throws Exception {
        Stage stage = normalMatch(ATHENA);
        waitForState(7, 20000);
        stage.keyPressed('0');
        assertTrue(stage.paused);
        long clock = stage.getElapsedTime();
        long timer = stage.timer;
        // Over 1.2 s of pause neither the stage clock nor the round timer may move.
        Thread.sleep(1200);
        assertEquals(clock, stage.getElapsedTime());
        assertEquals(timer, stage.timer);

        stage.keyPressed(RIGHT_SOFT);
        assertFalse(stage.paused);
        waitFor("the clock", () -> stage.timer < timer, 2000);

        stage.keyPressed('0');
        stage.keyPressed(LEFT_SOFT);
        assertEquals(-1, MenuCanvas.screenState);
        assertFalse(Stage.running);

        normalMatch(ATHENA);
        // pauseApp must pause the fight, and startApp must bring back the menu without resuming
        // it.
        Kof.instance.pauseApp();
        assertTrue(stage.paused);
        Kof.instance.startApp();
        waitFor("the menu", () -> menu.isShown(), 2000);
        assertTrue(stage.paused);
        Thread loop = stage.thread;
        waitFor("the paused loop to wait", () -> loop.getState() == Thread.State.WAITING, 2000);
        // As startRound does, with its new loop not started yet: the waiting loop must end
        // without a tick, so the new match's state 18 is left to the new loop.
        stage.thread = new Thread(stage);
        Stage.state = 18;
        stage.setPaused(false);
        // Clearing pause lets the old loop wake up, see its thread replaced and end within a
        // second.
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertEquals(18, Stage.state);
        mainMenu();
        normalMatch(ATHENA);
        waitForState(7, 20000);
        stage.keyPressed('0');
        stage.keyPressed(LEFT_SOFT);
        waitFor("the fight loop to end", () -> !Stage.running, 1000);
    }

    interface Keys {
        void press() throws Exception;
    }

    /**
     * Plays a key sequence to its end. A hit from the opponent's AI can cut a try short, so a
     * failed try is played again, up to three times, once the player stands.
     */
    static void play(Stage stage, Keys keys) throws Exception {
        // The fighter must be standing, state 0, before each try begins.
        for (int tries = 1; ; tries++) {
            waitFor("state 0", () -> stage.player1.state == 0, 5000);
            try {
                keys.press();
                return;
            } catch (AssertionError failed) {
                // A release with code 0 is sent before the next try; the third failure is
                // rethrown.
                stage.keyReleased(0);
                if (tries == 3) {
                    throw failed;
                }
            }
        }
    }

    /** Presses a key until the player's fighter reaches the state, then releases it. */
    static void move(Stage stage, int key, int state) throws Exception {
        play(stage, () -> {
            stage.keyPressed(key);
            waitFor("state " + state, () -> stage.player1.state == state, 1000);
            stage.keyReleased(key);
        });
    }

    static void tap(Stage stage, int key) throws InterruptedException {
        stage.keyPressed(key);
        // Waiting for a move and then for the return to state 0 makes each tap a separate input.
        waitFor("a move", () -> stage.player1.state != 0, 1000);
        stage.keyReleased(key);
        waitFor("state 0", () -> stage.player1.state == 0, 3000);
    }

    /** Counts the player's projectiles in flight with the powered flag given. */
    static int projectiles(Stage stage, int powered) {
        int count = 0;
        // Slots 0 to 4 belong to player 1's side; RulesTest shows side 1 starting at slot 5.
        for (int slot = 0; slot < 5; slot++) {
            Vector effect = stage.effects[slot];
            // The first element is an int array whose index 6 holds the powered flag, 1 for a
            // powered projectile.
            if (effect != null && ((int[]) effect.firstElement())[6] == powered) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Drives the menus with simulated key presses through Host, then plays a two-bout team match by
 * forcing health values and polling the static state on Stage and MenuCanvas. The steps depend on
 * the order of the presses and on the one game that startGame starts.
 */
package kof;

import org.junit.BeforeClass;
import org.junit.Test;

import static kof.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TeamTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    @Test
    public void modoDobleOpensOnceTerryHasAWinAndTwoDifferentHeroesWinAsATeam() throws Exception {
        Kof.terryWins = 0;
        // With no Terry win, SELECT then DOWN stops the cursor at index 2; after one win the same
        // keys reach index 3.
        keys(SELECT, DOWN);
        assertEquals(2, MenuCanvas.menuIndex);
        keys(RIGHT_SOFT);
        Kof.terryWins = 1;
        keys(SELECT, DOWN);
        assertEquals(3, MenuCanvas.menuIndex);

        keys(SELECT);
        assertEquals(50, MenuCanvas.screenState);
        assertTrue(Stage.teamMode);
        keys(SELECT);
        assertEquals(52, MenuCanvas.screenState);
        // These are kept so the checks after the next SELECT show that going back to the menu left
        // the stage untouched.
        int state = Stage.state, p2Char = Stage.p2Char;
        keys(SELECT);
        assertTrue(menu.isShown());
        assertEquals(state, Stage.state);
        assertEquals(p2Char, Stage.p2Char);
        keys(DOWN, SELECT);

        Stage stage = Kof.gameCanvas;
        waitFor("the first bout", () -> Stage.state == 6 && Stage.p1Char == 0 && Stage.p2Char == 1, 5000);
        for (int bout = 0; bout < 2; bout++) {
            waitForState(7, 20000);
            assertEquals(bout, stage.teamRound);
            // Dropping player 2 to 0 ends the bout; the next bout must keep player 1 at 60 and
            // bring in player 2 at full Stage.maxHealth.
            stage.player1.health = 60;
            stage.player2.health = 0;
            if (bout == 0) {
                waitFor("the second bout", () -> stage.teamRound == 1 && Stage.state == 6, 10000);
                assertEquals(60, stage.player1.health);
                assertEquals(Stage.maxHealth, stage.player2.health);
            }
        }
        waitFor("the victory screen", () -> MenuCanvas.screenState == 51 && menu.isShown() && !Stage.running, 10000);
    }
}

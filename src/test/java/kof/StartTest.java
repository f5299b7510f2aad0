/*
 * Starts the game once through Host, then checks the start-up screens and that records written by
 * Kof.saveRecords are loaded back into Kof's static fields when startApp runs again.
 */
package kof;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    @Test
    public void startShowsTheLogosThenTheMainMenu() throws Exception {
        assertTrue(Host.logosShown);
        assertTrue(Host.menu.isShown());
    }

    @Test
    public void savedRecordsAreReadBackByTheNextStart() throws Exception {
        // 258 is above 255, so this checks that a win count too large for one unsigned byte
        // survives the store.
        Kof.maiWins = 258;
        Kof.athenaWins = 2;
        Kof.terryWins = 3;
        Kof.kyoWins = 4;
        Kof.difficulty = 1;
        Kof.timeIndex = 3;
        Kof.roundsIndex = 2;
        Kof.soundDisabled = true;
        Kof.unlocked = 1;
        // The first save adds the records to the new store, the second rewrites them.
        Kof.saveRecords();
        // Changing unlocked between the two saves means the expected 2 can only come from the
        // rewrite.
        Kof.unlocked = 2;
        Kof.saveRecords();
        // Everything is zeroed so each value asserted below must have come from the store.
        Kof.maiWins = Kof.athenaWins = Kof.terryWins = Kof.kyoWins = Kof.difficulty = Kof.timeIndex = Kof.roundsIndex = Kof.unlocked = 0;
        Kof.soundDisabled = false;

        // With firstStart set, startApp runs as on a fresh launch, which the assertions expect to
        // reload the records.
        Kof.instance.firstStart = true;
        Kof.instance.startApp();
        assertEquals(258, Kof.maiWins);
        assertEquals(2, Kof.athenaWins);
        assertEquals(3, Kof.terryWins);
        assertEquals(4, Kof.kyoWins);
        assertEquals(1, Kof.difficulty);
        assertEquals(3, Kof.timeIndex);
        assertEquals(2, Kof.roundsIndex);
        assertEquals(2, Kof.unlocked);
        assertTrue(Kof.soundDisabled);
    }
}

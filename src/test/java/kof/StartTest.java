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
        Kof.wins = 258;
        Kof.losses = 2;
        Kof.draws = 3;
        Kof.credits = 4;
        Kof.difficulty = 1;
        Kof.soundVolume = 3;
        Kof.level = 2;
        Kof.soundDisabled = true;
        Kof.unlocked = 1;
        // The first save adds the records to the new store, the second rewrites them.
        Kof.saveRecords();
        Kof.unlocked = 2;
        Kof.saveRecords();
        Kof.wins = Kof.losses = Kof.draws = Kof.credits = Kof.difficulty = Kof.soundVolume = Kof.level = Kof.unlocked = 0;
        Kof.soundDisabled = false;

        Kof.instance.firstStart = true;
        Kof.instance.startApp();
        assertEquals(258, Kof.wins);
        assertEquals(2, Kof.losses);
        assertEquals(3, Kof.draws);
        assertEquals(4, Kof.credits);
        assertEquals(1, Kof.difficulty);
        assertEquals(3, Kof.soundVolume);
        assertEquals(2, Kof.level);
        assertEquals(2, Kof.unlocked);
        assertTrue(Kof.soundDisabled);
    }
}

/*
 * Exercises the main menu and its screens through the menu canvas's key handler, checking the
 * static screenState and menuIndex after each press. Rows 0 to 5 open screens 0 to 5 and row 6
 * opens confirm screen 54, and the right soft key always goes back. The config screen saves its
 * four settings to records 5 to 8, and the records screen's reset saves zeros to records 1 to 4.
 * textPixels compares drawn text to show that scrolling changed what is on screen.
 */
package kof;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static kof.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    @Before
    public void atTheMainMenu() {
        mainMenu();
    }

    @Test
    public void mainMenuCursorStaysWithinTheRowsAndEachRowOpensItsScreen() {
        // The cursor clamps, staying at 0 on UP here and at 6 after seven DOWN presses, rather
        // than wrapping.
        keys(UP);
        assertEquals(0, MenuCanvas.menuIndex);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(6, MenuCanvas.menuIndex);
        // The loop starts each row from 0, which holds because back resets menuIndex to 0.
        keys(UP, UP, UP, UP, UP, UP);

        // Row 6, Salir, opens confirm screen 54 instead of a screen 6.
        int[] screens = {0, 1, 2, 3, 4, 5, 54};
        for (int row = 0; row < screens.length; row++) {
            for (int i = 0; i < row; i++) {
                keys(DOWN);
            }
            keys(SELECT);
            assertEquals("row " + row, screens[row], MenuCanvas.screenState);
            keys(RIGHT_SOFT);
            assertEquals(-1, MenuCanvas.screenState);
            assertEquals(0, MenuCanvas.menuIndex);
        }
    }

    @Test
    public void configRowsCycleAndWrapAndBackSavesThem() throws Exception {
        Kof.difficulty = 0;
        Kof.timeIndex = 2;
        Kof.roundsIndex = 1;
        Kof.soundDisabled = false;
        keys(DOWN, SELECT);
        assertEquals(1, MenuCanvas.screenState);

        // Difficulty has two values and goes 0, 1, 0; time runs 2, 3, 0, rounds 1, 2, 0, and the
        // sound row toggles.
        keys(SELECT);
        assertEquals(1, Kof.difficulty);
        keys(SELECT);
        assertEquals(0, Kof.difficulty);
        keys(DOWN, SELECT);
        assertEquals(3, Kof.timeIndex);
        keys(SELECT);
        assertEquals(0, Kof.timeIndex);
        keys(DOWN, SELECT);
        assertEquals(2, Kof.roundsIndex);
        keys(SELECT);
        assertEquals(0, Kof.roundsIndex);
        keys(DOWN, SELECT);
        assertTrue(Kof.soundDisabled);
        // The cursor stays on the last row, 3.
        keys(DOWN);
        assertEquals(3, MenuCanvas.menuIndex);

        keys(RIGHT_SOFT);
        assertEquals(-1, MenuCanvas.screenState);
        // Back saves the settings: difficulty 0, time 0, rounds 0, and sound off as 1.
        assertEquals(0, record(5));
        assertEquals(0, record(6));
        assertEquals(0, record(7));
        assertEquals(1, record(8));
    }

    @Test
    public void recordsResetAsksThenYesClearsAndSavesAndNoKeeps() throws Exception {
        Kof.maiWins = 1;
        Kof.athenaWins = 2;
        Kof.terryWins = 3;
        Kof.kyoWins = 4;
        keys(DOWN, DOWN, SELECT);
        assertEquals(2, MenuCanvas.screenState);
        // The records screen opens with the cursor on row 6, its reset row.
        assertEquals(6, MenuCanvas.menuIndex);

        keys(SELECT);
        // Reset asks first on screen 53; the right soft key answers no and keeps the counts, while
        // select then the left soft key answers yes and clears them.
        assertEquals(53, MenuCanvas.screenState);
        keys(RIGHT_SOFT);
        assertEquals(2, MenuCanvas.screenState);
        assertEquals(1, Kof.maiWins);
        assertEquals(4, Kof.kyoWins);

        keys(SELECT, LEFT_SOFT);
        assertEquals(2, MenuCanvas.screenState);
        assertEquals(0, Kof.maiWins + Kof.athenaWins + Kof.terryWins + Kof.kyoWins);
        for (int id = 1; id <= 4; id++) {
            assertEquals(0, record(id));
        }
    }

    @Test
    public void helpAndAboutScrollAsFarAsTheirTextAndCreditsDoNot() {
        // Each {row, pages} pair: help at row 3 scrolls five pages, credits at row 4 none, about
        // at row 5 one; a page is the height less 30, so a 208-high canvas scrolls 178 per DOWN
        // and help stops at -890.
        int page = menu.getHeight() - 30;
        int[][] rowsAndSteps = {{3, 5}, {4, 0}, {5, 1}};
        for (int[] screen : rowsAndSteps) {
            for (int i = 0; i < screen[0]; i++) {
                keys(DOWN);
            }
            keys(SELECT);
            assertEquals(screen[0], MenuCanvas.screenState);
            int top = textPixels(menu);
            assertTrue(top > 0);
            // One DOWN more than the page count checks that the offset stops at the end of the
            // text.
            for (int i = 0; i <= screen[1]; i++) {
                keys(DOWN);
            }
            assertEquals(-page * screen[1], menu.scrollOffset);
            if (screen[1] > 0) {
                assertTrue(textPixels(menu) != top);
                keys(UP);
                assertEquals(-page * (screen[1] - 1), menu.scrollOffset);
            }
            keys(RIGHT_SOFT);
            assertEquals(-1, MenuCanvas.screenState);
            // Back also resets the scroll offset to 0.
            assertEquals(0, menu.scrollOffset);
        }
    }

    @Test
    public void heroMenuUnlocksMaiAndTerryByWins() throws Exception {
        Kof.maiWins = 0;
        Kof.athenaWins = 0;
        Kof.terryWins = 0;
        Kof.kyoWins = 0;
        // Jugar, Modo normal, then three DOWN presses; with no wins the cursor stops at row 3.
        keys(SELECT, SELECT, DOWN, DOWN, DOWN);
        assertEquals(50, MenuCanvas.screenState);
        assertEquals(3, MenuCanvas.menuIndex);

        // A Kyo win alone opens nothing, an Athena win opens row 4 and a Mai win row 5; key 0
        // first refreshes the screen for the new counts.
        Kof.kyoWins = 1;
        keys(0, DOWN);
        assertEquals(3, MenuCanvas.menuIndex);
        Kof.athenaWins = 1;
        keys(0, DOWN, DOWN);
        assertEquals(4, MenuCanvas.menuIndex);
        Kof.maiWins = 1;
        keys(0, DOWN);
        assertEquals(5, MenuCanvas.menuIndex);

        keys(RIGHT_SOFT);
        assertEquals(0, MenuCanvas.screenState);
        // Backing out must also let the hero screen's worker thread end.
        Thread portraits = menu.worker;
        waitFor("the portrait thread to end", () -> !portraits.isAlive(), 3000);
    }

    @Test
    public void drawLineWrapsAtSpacesAndReturnsTheYOneBlankLineBelow() {
        BitmapFont font = Kof.bigFont;
        int perLine = Stage.screenWidth / font.charWidth;
        // Each word is perLine / 2 - 1 letters: with 22 cells, 10 letters, so word plus " a" plus
        // word is 22 and fits one line, while three words need 32 and take two.
        String word = new String(new char[perLine / 2 - 1]).replace('\0', 'a');
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Stage.screenWidth, 100);
        int[] pixel = new int[1];

        assertEquals(10 + 2 * font.lineHeight, font.drawLine(image.getGraphics(), word + " a" + word, 10));
        assertEquals(10 + font.lineHeight, font.drawLine(image.getGraphics(), "", 10));
        assertEquals(10 + 3 * font.lineHeight, font.drawLine(image.getGraphics(), word + " " + word + " " + word, 10));
        // On the second drawing's first line the cell after the first word is the space, still
        // white; the second line's first cell shows the glyph color.
        image.getRGB(pixel, 0, 1, word.length() * font.charWidth + 1, 10, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 1, 10 + font.lineHeight, 1, 1);
        assertEquals(0xDCDCDC, pixel[0] & 0xFFFFFF);
    }
}

/*
 * Drives the Salir row twice: first its confirm screen, state 54, is left with the right soft key,
 * then select confirms, and the check is that the emulator's current MIDlet changes and
 * Kof.gameCanvas is cleared.
 */
package kof;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static kof.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ExitTest {
    @Test
    public void salirAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception {
        Host.start();
        // Six DOWN presses reach row 6, the last of the seven main menu rows.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(54, MenuCanvas.screenState);
        keys(RIGHT_SOFT);
        assertEquals(-1, MenuCanvas.screenState);

        Kof game = Kof.instance;
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        // The last key's repaint waits on a screen that is gone, so it is pressed aside.
        Thread yes = new Thread(() -> keys(SELECT));
        yes.setDaemon(true);
        yes.start();
        // Polling the emulator's current MIDlet shows the exit took effect, even though the daemon
        // thread's key call may never return.
        waitFor("the MIDlet to end", () -> game != MIDletBridge.getCurrentMIDlet(), 10000);
        assertNull(Kof.gameCanvas);
    }
}

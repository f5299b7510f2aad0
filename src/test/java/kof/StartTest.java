package kof;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void startShowsTheLogosThenTheMainMenu() throws Exception {
        Host.start();
        MenuCanvas menu = Kof.instance.menuCanvas;
        assertTrue(menu.isShown());
        Host.waitFor("the menu to paint", () -> menu.itemCount == 7, 2000);
        assertEquals(-1, MenuCanvas.screenState);
        assertEquals(0, MenuCanvas.menuIndex);
    }
}

/*
 * Exercises the menus reached from the main menu with simulated key presses. The first test checks
 * cursor wrap, the sound label toggle and the exit prompt that ends the MIDlet. The second opens
 * the high scores from menu 10, and the third walks the four help texts, scrolling the long one,
 * then backs out to the main menu. Labels and scroll positions are read from the canvas's menu and
 * screen fields through Game's reflective getters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meantime.j2me.Game;
import com.meantime.j2me.MIDletController;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * Reads one item's label from the menu object the canvas currently holds.
     */
    private static String label(int item) {
        return ((String[]) Game.get(Game.get(Game.canvas, "menu"), "itemLabels"))[item];
    }

    @Test
    public void mainMenuMovesWithWrapFlipsSoundAndExitsThroughItsPrompt() throws Exception {
        Game.launch();
        Game.toMainMenu();
        // UP from the first item wraps to item 3, and DOWN from there wraps back to item 0.
        Game.press(Game.action(Canvas.UP));
        assertEquals(3, Game.selected());
        Game.press(Game.action(Canvas.DOWN));
        assertEquals(0, Game.selected());
        Game.press(Game.action(Canvas.DOWN));
        assertEquals("SOUND: ON", label(1));
        Game.press(Game.action(Canvas.FIRE));
        assertEquals("SOUND: OFF", label(1));
        Game.press(Game.action(Canvas.FIRE));
        assertEquals("SOUND: ON", label(1));

        // RIGHT_SOFT opens menu 3, and a second RIGHT_SOFT returns to menu 1.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, Game.menu());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.menu());
        Game.press(Game.RIGHT_SOFT);
        MIDletController midlet = MIDletController.getInstance();
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        // After the third RIGHT_SOFT the MIDlet is still current; LEFT_SOFT on the prompt replaces
        // it.
        Game.press(Game.LEFT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void gameEndMenuOpensTheHighScores() throws Exception {
        Game.launch();
        Game.toMainMenu();
        // showMenu(10) puts that menu up directly. FIRE on its first item clears the menu and
        // enters mode 10.
        Game.canvas.showMenu(10);
        Game.press(Game.action(Canvas.FIRE));
        assertEquals(-1, Game.menu());
        assertEquals(10, Game.mode());
    }

    @Test
    public void helpOpensItsFourTextsScrollsAndGoesBack() throws Exception {
        Game.launch();
        Game.toMainMenu();
        // UP wraps to the last main-menu item, which opens help menu 6.
        Game.press(Game.action(Canvas.UP));
        Game.press(Game.action(Canvas.FIRE));
        assertEquals(6, Game.menu());
        String[] titles = {"HOW TO PLAY", "CONTROLS", "SCORING", "ABOUT"};
        for (int item = 0; item < 4; item++) {
            // Help item n is reached with n DOWN presses, because each return to menu 6 puts the
            // cursor back at the top.
            for (int down = 0; down < item; down++) {
                Game.press(Game.action(Canvas.DOWN));
            }
            Game.press(Game.action(Canvas.FIRE));
            MainScreen main = (MainScreen) Game.screen(0);
            assertEquals(-1, Game.menu());
            // Help items open modes 4 to 7 in order. A frame is drawn before the title is checked.
            assertEquals(4 + item, Game.mode());
            Game.frame();
            assertEquals(titles[item], main.titleText);
            if (item == 0) {
                // Only the first text is long enough to scroll: two DOWNs bring scrollIndex to 2
                // and one UP brings it back to 1.
                assertTrue(((String[]) Game.get(main, "lines")).length > 8);
                Game.press(Game.action(Canvas.DOWN));
                Game.press(Game.action(Canvas.DOWN));
                assertEquals(2, Game.getInt(main, "scrollIndex"));
                Game.press(Game.action(Canvas.UP));
                assertEquals(1, Game.getInt(main, "scrollIndex"));
            }
            Game.press(Game.RIGHT_SOFT);
            assertEquals(6, Game.menu());
        }
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.menu());
    }
}

/*
 * Plays the game's opening frame by frame through Game's launch, frame and key helpers, reading
 * MainScreen fields by name to check the sound prompt, sliding title, blinking text and the way
 * into menu 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meantime.j2me.Game;

import org.junit.Test;

public class StartTest {

    @Test
    public void startImageSoundPromptIntroAndSplashLeadToTheMainMenu() throws Exception {
        Game.launch();
        MainScreen main = (MainScreen) Game.screen(0);
        assertEquals(0, Game.mode());
        Game.frameUntil(() -> Game.menu() == 0);
        // On sound prompt menu 0, the left soft key enables sound and sets mode 1.
        Game.press(Game.LEFT_SOFT);
        assertTrue(GameResources.isSoundEnabled());
        assertEquals(1, Game.mode());

        int titleX = Game.getInt(main, "titleX");
        Game.frame();
        // One frame moves the title by three.
        assertEquals(titleX + 3, Game.getInt(main, "titleX"));
        Game.frameUntil(() -> (Boolean) Game.get(main, "showBanner"));
        assertEquals(0, Game.getInt(main, "titleX"));
        Game.frameUntil(() -> Game.mode() == 2);

        boolean blink = (Boolean) Game.get(main, "blinkText");
        Game.frames(5);
        // Five frames on, the blink flag must have changed.
        assertTrue(blink != (Boolean) Game.get(main, "blinkText"));

        Game.press(Game.key(7));
        assertEquals(3, Game.mode());
        assertTrue(main.running);
        Game.frameUntil(() -> Game.menu() == 1);
    }

    @Test
    public void noOnTheSoundPromptTurnsSoundOff() throws Exception {
        Game.launch();
        Game.frameUntil(() -> Game.menu() == 0);
        // The right soft key instead disables sound, still reaching mode 1.
        Game.press(Game.RIGHT_SOFT);
        assertFalse(GameResources.isSoundEnabled());
        assertEquals(1, Game.mode());
    }
}

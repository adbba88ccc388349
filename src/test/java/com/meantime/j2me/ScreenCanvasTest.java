/*
 * Checks ScreenCanvas key handling and state navigation in a launched game. Each key press becomes
 * a bit value that readKeys reports for one step and then drops. A held key shows up only when
 * readKeys is asked for held keys, and clearEvents discards queued presses along with the exit
 * request. The second test follows enterState, changeState, goBack and the menu load and release
 * calls, and reads the resulting mode and menu through Game.
 */
package com.meantime.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.MainScreen;

public class ScreenCanvasTest {

    @Test
    public void keysBecomeBitsThatLastTheirFrameAndHeldKeysAreReadApart() throws Exception {
        Game.launch();
        ScreenCanvas canvas = Game.canvas;
        // Each row pairs a key code with the bit value readKeys must return for that key alone.
        // Press and release both happen before the step, so the bit comes from a key that is no
        // longer down.
        int[][] keys = {{Canvas.KEY_NUM0, 0x8000}, {Canvas.KEY_NUM1, 0x10000}, {Canvas.KEY_NUM9, 0x1000000},
            {Game.LEFT_SOFT, 0x4000}, {Game.RIGHT_SOFT, 0x1000}, {Game.action(Canvas.UP), 2},
            {Game.action(Canvas.LEFT), 4}, {Game.action(Canvas.RIGHT), 32}, {Game.action(Canvas.DOWN), 64},
            {Game.action(Canvas.FIRE), 256}};
        for (int[] key : keys) {
            canvas.keyPressed(key[0]);
            canvas.keyReleased(key[0]);
            // The step turns the queued press into this frame's bits. Reading twice shows that
            // readKeys does not consume them, and the next step clears them.
            canvas.step();
            assertEquals(key[1], canvas.readKeys(false));
            assertEquals(key[1], canvas.readKeys(false));
            canvas.step();
            assertEquals(0, canvas.readKeys(false));
        }

        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.step();
        canvas.step();
        // The key is held, but no fresh press came in this frame, so it shows up only when
        // readKeys is asked for held keys.
        assertEquals(0, canvas.readKeys(false));
        assertEquals(0x80000, canvas.readKeys(true));
        canvas.keyReleased(Canvas.KEY_NUM4);
        canvas.step();
        assertEquals(0, canvas.readKeys(true));

        canvas.keyPressed(Canvas.KEY_NUM6);
        canvas.keyReleased(Canvas.KEY_NUM6);
        // clearEvents must drop both the queued press and the exit flag, so nothing reaches the
        // following step.
        canvas.exitRequested = true;
        canvas.clearEvents();
        canvas.step();
        assertEquals(0, canvas.readKeys(false));
        assertFalse(canvas.exitRequested);
    }

    @Test
    public void enterStateUnloadsWhenAskedAndGoBackReturnsToTheStateItEntered() throws Exception {
        Game.launch();
        Game.toMainMenu();
        ScreenCanvas canvas = Game.canvas;
        assertFalse(canvas.menuReleased);
        // With the fourth argument false the menu stays loaded; with true, enterState releases it
        // and Game.menu reports -1.
        canvas.enterState(0, 10, 17, false, false);
        assertFalse(canvas.menuReleased);
        canvas.enterState(0, 12, 17, true, false);
        assertTrue(canvas.menuReleased);
        assertEquals(-1, Game.menu());

        // goBack returns to mode 12, the state last entered through enterState, not to the mode
        // changeState left. That enterState's third argument, 17, shows up as MainScreen's
        // lastCommand.
        canvas.changeState(0, 16, -5);
        assertEquals(16, Game.mode());
        canvas.goBack();
        assertEquals(12, Game.mode());
        assertEquals(17, Game.getInt(MainScreen.class, "lastCommand"));

        canvas.loadMenu();
        assertFalse(canvas.menuReleased);
        // A second release in a row still leaves the flag set, so releasing a menu that is already
        // released is accepted.
        canvas.releaseMenu();
        canvas.releaseMenu();
        assertTrue(canvas.menuReleased);
    }
}

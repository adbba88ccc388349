/*
 * Drives the high-score screens with simulated key presses against a stub ScoreServer. Helpers
 * move the main-menu cursor to High scores, type digit keys and run the registration on the entry
 * screen. The tests then read modes, entered fields and score tables through Game's reflective
 * getters. They cover typing and deleting on the entry screen, its option list, registering and
 * signing back in, and the status texts for empty fields, wrong codes, server replies and a
 * stopped server. They also cover sending a finished level's score to the table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meantime.j2me.Game;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import stubs.ScoreServer;

public class HighScoreTest {

    /**
     * Presses one game action the given number of times, one Game.press each.
     */
    private static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            Game.press(Game.action(gameAction));
        }
    }

    /**
     * Presses number keys in the given order, one Game.press per digit.
     */
    private static void type(int... keys) {
        for (int key : keys) {
            Game.press(Game.key(key));
        }
    }

    /** Main menu, High scores. */
    private static void openHighScores() {
        // Two steps down from the first main-menu item reach High scores.
        press(Canvas.DOWN, 2);
        press(Canvas.FIRE, 1);
    }

    /** On the entry screen: the new-player bar, then a name and a code, accepted. */
    private static void register(int[] name, int[] code) throws InterruptedException {
        // Four steps down land on the new-player bar. The soft key there must open mode 13 before
        // any typing starts.
        press(Canvas.DOWN, 4);
        Game.press(Game.LEFT_SOFT);
        assertEquals(13, Game.mode());
        type(name);
        press(Canvas.DOWN, 1);
        type(code);
        Game.press(Game.LEFT_SOFT);
        // Frames run until the screen reaches mode 15 before the last soft-key press, so that
        // press is not spent on an earlier screen.
        Game.frameUntil(() -> Game.at(15));
        Game.press(Game.LEFT_SOFT);
    }

    private static String[] lines() {
        // Reads the wrapped status lines from the first screen, so they can be compared with
        // TextScreen.wrapText output.
        return (String[]) Game.get(Game.screen(0), "lines");
    }

    @Test
    public void entryScreenTypesMovesAndOpensItsOptions() throws Exception {
        Game.launch();
        Game.toMainMenu();
        openHighScores();
        assertEquals(10, Game.mode());
        Game.press(Game.LEFT_SOFT);
        assertEquals(12, Game.mode());
        // The digits 2, 3, 3 yield the name "AE", and LEFT then removes its last letter, leaving
        // "A".
        type(2, 3, 3);
        assertEquals("AE", MainScreen.getEnteredName());
        Game.press(Game.action(Canvas.LEFT));
        assertEquals("A", MainScreen.getEnteredName());
        press(Canvas.DOWN, 1);
        type(4, 0, 7);
        assertEquals("407", MainScreen.getEnteredCode());
        // Once the code holds six digits (407123), leaving the field, coming back and typing 9
        // gives 407129. The last digit is replaced rather than a seventh added.
        type(1, 2, 3);
        press(Canvas.UP, 1);
        press(Canvas.DOWN, 1);
        type(9);
        assertEquals("407129", MainScreen.getEnteredCode());

        press(Canvas.UP, 1);
        // Each row holds the number of DOWN presses from the top field and the mode its option
        // opens. Mode 13 is closed with the right soft key and the others with the left; each
        // returns to mode 12.
        int[][] options = {{2, 11}, {3, 18}, {4, 13}};
        for (int[] option : options) {
            press(Canvas.DOWN, option[0]);
            Game.press(Game.LEFT_SOFT);
            assertEquals(option[1], Game.mode());
            Game.press(option[1] == 13 ? Game.RIGHT_SOFT : Game.LEFT_SOFT);
            assertEquals(12, Game.mode());
        }
        // The right soft key leaves the entry screen, and frames run until menu 1 shows again.
        Game.press(Game.RIGHT_SOFT);
        Game.frameUntil(() -> Game.menu() == 1);
    }

    @Test
    public void aNewPlayerRegistersAndAKnownPlayerSeesTheTable() throws Exception {
        Game.launch();
        Game.toMainMenu();
        openHighScores();
        Game.press(Game.LEFT_SOFT);
        // The name typed with keys 7, 9, 2 is stored as "PWA", both as the first table name and as
        // the player name.
        register(new int[]{7, 9, 2}, new int[]{1, 2, 3, 4, 5, 6});
        assertEquals(17, Game.mode());
        assertEquals("PWA", ((String[][]) Game.get(MainScreen.class, "scoreNames"))[0][0]);
        assertEquals("PWA", GameResources.getPlayerName());
        Game.press(Game.RIGHT_SOFT);
        Game.frameUntil(() -> Game.menu() == 1);

        openHighScores();
        // On the second visit the stored name is already filled in and the screen opens straight
        // at mode 12, so only the code is typed.
        assertEquals(12, Game.mode());
        assertEquals("PWA", MainScreen.getEnteredName());
        type(1, 2, 3, 4, 5, 6);
        Game.press(Game.LEFT_SOFT);
        Game.frameUntil(() -> Game.at(17));
        String[][] names = (String[][]) Game.get(MainScreen.class, "scoreNames");
        assertArrayEquals(new String[]{"PWA"}, names[0]);
        // The table lists only this player, with "0000001" as the single entry in the second row.
        assertArrayEquals(new String[]{"0000001"}, names[1]);
    }

    @Test
    public void emptyFieldsWrongCodesServerMessagesAndNoServerShowTheStatus() throws Exception {
        Game.launch();
        Game.toMainMenu();
        openHighScores();
        Game.press(Game.LEFT_SOFT);
        // Registers with code 999999, so that later attempts can try wrong and right codes.
        register(new int[]{6, 2}, new int[]{9, 9, 9, 9, 9, 9});
        Game.press(Game.RIGHT_SOFT);
        Game.frameUntil(() -> Game.menu() == 1);
        openHighScores();

        // Accepting with an empty code shows texts[82] in mode 16, matched against wrapText with
        // the same arguments.
        Game.press(Game.LEFT_SOFT);
        assertEquals(16, Game.mode());
        assertArrayEquals(TextScreen.wrapText(1, GameResources.texts[82], 120), lines());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(12, Game.mode());

        // A wrong six-digit code gives the same text as the empty field.
        type(9, 9, 9, 9, 9, 8);
        Game.press(Game.LEFT_SOFT);
        Game.frameUntil(() -> Game.at(16));
        assertArrayEquals(TextScreen.wrapText(1, GameResources.texts[82], 120), lines());
        Game.press(Game.RIGHT_SOFT);

        // A three-digit code produces the server's reply as the status text, prefixed with
        // SERVER:.
        type(9, 9, 9);
        Game.press(Game.LEFT_SOFT);
        Game.frameUntil(() -> Game.at(16));
        assertEquals("SERVER: THE CODE MUST HAVE SIX DIGITS. ", String.join("", lines()));
        Game.press(Game.RIGHT_SOFT);

        // With the server stopped, the status is texts[74]. The finally block starts a new
        // ScoreServer on the same port so later tests still find one.
        int port = Game.server.port();
        Game.server.stop();
        try {
            type(9, 9, 9, 9, 9, 9);
            Game.press(Game.LEFT_SOFT);
            Game.frameUntil(() -> Game.at(16));
            assertArrayEquals(TextScreen.wrapText(1, GameResources.texts[74], 120), lines());
        } finally {
            Game.server = new ScoreServer(port);
        }
    }

    @Test
    public void submittingALevelScoreSendsItToTheTable() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Racer.startFromList(0);
        // A perfect run of level 0 ends on menu 9, whose first item opens the high scores in mode
        // 10.
        Racer.finish(true);
        int score = Game.getInt(Racer.race(), "scoreValue");
        assertEquals(9, Game.menu());
        press(Canvas.FIRE, 1);
        assertEquals(10, Game.mode());
        Game.press(Game.LEFT_SOFT);
        // Registering from a finished level stops at mode 19 rather than 17.
        register(new int[]{2, 8}, new int[]{5, 5, 5, 1, 1, 1});
        assertEquals(19, Game.mode());
        Game.press(Game.LEFT_SOFT);
        Game.frameUntil(() -> Game.menu() == 1);

        openHighScores();
        type(5, 5, 5, 1, 1, 1);
        Game.press(Game.LEFT_SOFT);
        Game.frameUntil(() -> Game.at(17));
        // The first value in the table equals the score recorded for that race.
        assertEquals(score, ((int[]) Game.get(MainScreen.class, "scoreValues"))[0]);
    }
}

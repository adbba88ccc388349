/*
 * Plays races through the level list with Racer and Game and checks the flow between screens. The
 * tests cover browsing and locked levels in the level list, and a perfect run through every race
 * phase. They also cover keeping finished levels and best times across a restart, the pause menu,
 * the level-end menu, next level after the last level, and pausing when the canvas is hidden.
 * Phase and menu numbers are read from the race screen and the canvas. Race state such as
 * progress, streak and the flash flags is read reflectively.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.meantime.j2me.Game;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {

    /**
     * Short names for the Canvas game actions these tests press most.
     */
    private static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN;

    private static void press(int gameAction) {
        Game.press(Game.action(gameAction));
    }

    @Test
    public void levelListBrowsesWithWrapAndStartsOnlyUnlockedLevels() throws Exception {
        Game.launch();
        Game.toMainMenu();
        press(FIRE);
        assertEquals(5, Game.menu());
        // LEFT from level 0 wraps to the last level, 11, and two RIGHTs come back to level 1.
        press(Canvas.LEFT);
        assertEquals(11, Game.selected());
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        Object menu = Game.get(Game.canvas, "menu");
        assertEquals("HARBOUR", Game.get(menu, "levelName"));
        // Level 1's score text is its goal, formatted as a time.
        assertEquals(GameResources.formatNumber(GameResources.getGoal(1)), Game.get(menu, "levelScoreText"));

        // Level 1 is still locked, so FIRE only starts a blink that toggles every frame. The list
        // stays on menu 5, with screen 0 still current.
        press(FIRE);
        assertTrue((Boolean) Game.get(menu, "blinking"));
        boolean visible = (Boolean) Game.get(menu, "blinkVisible");
        Game.frame();
        assertNotEquals(visible, Game.get(menu, "blinkVisible"));
        assertEquals(5, Game.menu());
        assertEquals(0, Game.current());

        press(Canvas.LEFT);
        press(FIRE);
        assertEquals(1, Game.current());
        assertEquals(0, Racer.race().getLevelId());
    }

    @Test
    public void aPerfectRaceGoesThroughEveryPhaseToTheLevelEndMenu() throws Exception {
        Game.launch();
        Game.toMainMenu();
        long start = System.currentTimeMillis();
        Racer.startFromList(0);
        // Loading takes at least three seconds of wall time before the race is ready.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        RhythmScreen race = Racer.race();

        // Phase 0 waits for a key, and key 1 moves the race to phase 6.
        Game.frames(3);
        assertEquals(0, race.phase);
        Game.press(Game.key(1));
        assertEquals(6, race.phase);
        // From phase 2, perfect play runs through straights and curves until phase 6. The flags
        // gathered on the way are checked afterwards.
        Racer.playUntil(() -> race.phase == 2, true);
        boolean[] seen = new boolean[4];
        Racer.playUntil(() -> {
            seen[0] |= (Boolean) Game.get(race, "perfectFlash");
            seen[1] |= (Boolean) Game.get(race, "perfectHit");
            seen[2] |= race.phase == 1;
            // seen[3] records a curve frame where streak exceeds bestStreak. It must stay false,
            // because during a curve the best streak keeps up with the streak.
            seen[3] |= race.phase == 1 && Game.getInt(race, "streak") > Game.getInt(race, "bestStreak");
            return race.phase == 6;
        }, true);
        assertTrue("perfect hits on straights", seen[0]);
        assertTrue("a curve, held in the middle", seen[1] && seen[2]);
        assertFalse("a curve's best streak counts its perfect frames", seen[3]);
        assertTrue(Game.getInt(race, "progress") > 0);

        // After phase 6 comes phase 7, which carries the finish message, and then phase 4 with a
        // positive score. There, key 5 opens menu 9.
        Racer.playUntil(() -> race.phase != 6, true);
        assertEquals(7, race.phase);
        assertEquals(LevelData.getFinishMessage(), Game.get(race, "message"));
        Racer.playUntil(() -> race.phase == 4, true);
        assertTrue(Game.getInt(race, "scoreValue") > 0);
        Game.press(Game.key(5));
        assertEquals(9, Game.menu());
    }

    @Test
    public void finishedLevelsAndBestTimesAreKeptAcrossARestart() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Racer.startFromList(0);
        // A perfect run beats the goal, so level 0's best time is stored below it and level 1
        // unlocks, but level 2 does not.
        Racer.finish(true);
        int best = GameResources.getBestScore(0);
        assertTrue(best < GameResources.getGoal(0));
        assertTrue(GameResources.isLevelUnlocked(1));
        assertFalse(GameResources.isLevelUnlocked(2));

        // The restart must read both values back from storage.
        Game.restart();
        Game.toMainMenu();
        assertEquals(best, GameResources.getBestScore(0));
        assertTrue(GameResources.isLevelUnlocked(1));
        assertFalse((Boolean) Game.get(Game.get(Game.canvas, "menu"), "allLevelsComplete"));

        // Storing a time under the goal for all 12 levels and flushing makes the menu report
        // allLevelsComplete after another restart.
        for (int level = 0; level < 12; level++) {
            GameResources.saveBestScore(level, GameResources.getGoal(level) - 1);
        }
        GameResources.flushData();
        Game.restart();
        Game.toMainMenu();
        assertTrue((Boolean) Game.get(Game.get(Game.canvas, "menu"), "allLevelsComplete"));
    }

    @Test
    public void pauseMenuResumesRestartsFlipsSoundAndQuits() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Racer.startFromList(0);
        RhythmScreen race = Racer.race();
        // Reaches phase 2 without pressing any keys; LEFT_SOFT then opens pause menu 2.
        Racer.playUntil(() -> race.phase == 2, false);
        Game.press(Game.LEFT_SOFT);
        assertEquals(2, Game.menu());
        // While paused, five frames leave progress unchanged. FIRE resumes, and the next frame
        // advances it.
        int progress = Game.getInt(race, "progress");
        Game.frames(5);
        assertEquals(progress, Game.getInt(race, "progress"));
        press(FIRE);
        assertEquals(-1, Game.menu());
        Game.frame();
        assertEquals(2, race.phase);
        assertTrue(Game.getInt(race, "progress") > progress);

        // RIGHT_SOFT, DOWN and FIRE from the running race reach menu 8, and that menu's second
        // item returns to pause menu 2.
        Game.press(Game.RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(8, Game.menu());
        press(DOWN);
        press(FIRE);
        assertEquals(2, Game.menu());

        // Two more items down is the sound toggle, which flips the stored setting.
        press(DOWN);
        press(DOWN);
        boolean sound = GameResources.isSoundEnabled();
        press(FIRE);
        assertEquals(!sound, GameResources.isSoundEnabled());

        // Menu 7 and menu 8 are each left through their second item, back to menu 2. FIRE on menu
        // 8's first item restarts the level with progress back at 0.
        press(DOWN);
        press(FIRE);
        assertEquals(7, Game.menu());
        press(DOWN);
        press(FIRE);
        assertEquals(2, Game.menu());
        press(DOWN);
        press(FIRE);
        assertEquals(8, Game.menu());
        press(FIRE);
        Racer.waitForLoading();
        assertEquals(0, Game.getInt(race, "progress"));

        Racer.playUntil(() -> race.phase == 2, false);
        // RIGHT_SOFT, UP and FIRE reach menu 7. Its first item quits to menu 1, with screen 0
        // current.
        Game.press(Game.RIGHT_SOFT);
        press(UP);
        press(FIRE);
        assertEquals(7, Game.menu());
        press(FIRE);
        Game.frameUntil(() -> Game.menu() == 1);
        assertEquals(0, Game.current());
    }

    @Test
    public void levelEndMenuGoesToTheNextLevelTheLevelListOrTheMainMenu() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Racer.startFromList(0);
        // Menu 9's second item loads the next level.
        Racer.finish(false);
        press(DOWN);
        press(FIRE);
        Racer.waitForLoading();
        assertEquals(1, Racer.race().getLevelId());

        Racer.finish(false);
        // The third item of menu 9 opens the level list with level 1 selected.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Game.frameUntil(() -> Game.menu() == 5);
        assertEquals(1, Game.selected());
        press(FIRE);
        Racer.waitForLoading();
        Racer.finish(false);
        // UP and FIRE on menu 9 leave for menu 1.
        press(UP);
        press(FIRE);
        Game.frameUntil(() -> Game.menu() == 1);
        assertEquals(0, Game.current());
    }

    @Test
    public void nextLevelAfterTheLastLevelStaysOnTheLastLevel() throws Exception {
        Game.launch();
        // Marking levels 0 to 10 done unlocks level 11 without playing the earlier levels.
        for (int level = 0; level < 11; level++) {
            GameData.markDone(level);
        }
        Game.toMainMenu();
        Racer.startFromList(11);
        Racer.finish(true);
        press(DOWN);
        press(FIRE);
        Racer.waitForLoading();
        // Choosing next level after the last level reloads level 11.
        assertEquals(11, Racer.race().getLevelId());
    }

    @Test
    public void hidingTheCanvasPausesTheRaceAndShowingItOpensThePauseMenu() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Racer.startFromList(0);
        RhythmScreen race = Racer.race();
        Racer.playUntil(() -> race.phase == 2, false);
        // Hiding the canvas puts the race into phase 5 and keeps it there across frames. Showing
        // it again opens pause menu 2 instead of resuming.
        Game.hide(true);
        assertEquals(5, race.phase);
        Game.frames(3);
        assertEquals(5, race.phase);
        Game.hide(false);
        assertEquals(2, Game.menu());
        press(FIRE);
        Game.frame();
        assertEquals(2, race.phase);
    }
}

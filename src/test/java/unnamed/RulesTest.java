/*
 * Checks the race rules in RhythmScreen, GameResources, LevelData and TextScreen. Grading tests
 * wait with Racer.playUntil until a mark stands at a chosen position, then press a key. Curve
 * tests compare hit counts and grade flags with steering and without it. Further tests cover the
 * score floor, level unlocking, best-time storage, time formatting, the shape of every course and
 * whether the fonts draw every text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meantime.j2me.Game;

import org.junit.Test;

public class RulesTest {

    /**
     * Launches, starts level 0 and plays without keys until phase 2, where marks come in.
     */
    private static RhythmScreen startLevelZero() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Racer.startFromList(0);
        RhythmScreen race = Racer.race();
        Racer.playUntil(() -> race.phase == 2, false);
        return race;
    }

    private static boolean flag(String name) {
        return (Boolean) Game.get(Racer.race(), name);
    }

    /** Waits for mark `beat` to stand at `position`, then presses `key`. */
    private static void hit(int beat, int position, int key) {
        // The condition is checked before each frame, so the key goes in the first frame in which
        // the mark stands at the position.
        RhythmScreen race = Racer.race();
        Racer.playUntil(() -> Game.getInt(race, "nextBeat") == beat
            && ((int[]) Game.get(race, "beatPositions"))[beat] == position, false);
        Game.press(Game.key(key));
    }

    @Test
    public void marksAreGradedByWhereTheyStandWhenTheirKeyComes() throws Exception {
        RhythmScreen race = startLevelZero();
        assertEquals(1, ((int[]) Game.get(race, "keyTargets"))[0]);
        // At 97 the mark is too far out: mark 0 stays next after the press.
        hit(0, 97, 1);
        assertEquals(0, Game.getInt(race, "nextBeat"));
        // 55 grades good; 73 grades ok and drains the gauge.
        hit(0, 55, 1);
        assertTrue(flag("goodFlash"));
        int gauge = Game.getInt(race, "gauge");
        hit(1, 73, 3);
        assertTrue(flag("okFlash"));
        assertTrue(Game.getInt(race, "gauge") < gauge);
        // Key 6 does not take mark 2, so nextBeat stays 2 and the next frame flags a miss. Key 6
        // on mark 3 at 49 is then perfect.
        hit(2, 49, 6);
        assertEquals(2, Game.getInt(race, "nextBeat"));
        Game.frame();
        assertTrue(flag("missFlash"));
        hit(3, 49, 6);
        assertTrue(flag("perfectFlash"));
    }

    @Test
    public void aCurveHeldInTheMiddleCountsAHitAndALooseOneDriftsToAMiss() throws Exception {
        RhythmScreen race = startLevelZero();
        // A curve steered by Racer's perfect play adds to hitCount without any ok or miss grade.
        Racer.playUntil(() -> race.phase == 1, false);
        int hits = Game.getInt(race, "hitCount");
        Racer.playUntil(() -> {
            assertFalse(flag("missHit") || flag("okHit"));
            return race.phase != 1;
        }, true);
        hits = Game.getInt(race, "hitCount") - hits;
        assertTrue(hits > 0);
        hits = Game.getInt(race, "hitCount");

        // The next curve, left alone, shows every grade from perfect to miss as the pointer
        // drifts, yet adds no hits.
        Racer.playUntil(() -> race.phase == 1, false);
        boolean[] seen = new boolean[4];
        Racer.playUntil(() -> {
            seen[0] |= flag("perfectHit");
            seen[1] |= flag("goodHit");
            seen[2] |= flag("okHit");
            seen[3] |= flag("missHit");
            return race.phase != 1;
        }, false);
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        assertEquals(hits, Game.getInt(race, "hitCount"));
    }

    @Test
    public void theScoreNeverGoesBelowZero() throws Exception {
        RhythmScreen race = startLevelZero();
        Racer.playUntil(() -> race.phase == 6, false);
        // Progress is forced reflectively to ten times level 0's beat count. Even then the final
        // score must be 0, not negative.
        java.lang.reflect.Field progress = RhythmScreen.class.getDeclaredField("progress");
        progress.setAccessible(true);
        progress.setInt(race, LevelData.getBeatCount(0) * 10);
        Racer.playUntil(() -> race.phase == 4, false);
        assertEquals(0, Game.getInt(race, "scoreValue"));
    }

    @Test
    public void levelsUnlockInTurnAndTheBestTimeIsTheLowest() throws Exception {
        Game.launch();
        assertTrue(GameResources.isLevelUnlocked(0));
        assertFalse(GameResources.isLevelUnlocked(1));
        // Marking level 0 done unlocks only the level after it.
        GameData.markDone(0);
        assertTrue(GameResources.isLevelUnlocked(1));
        assertFalse(GameResources.isLevelUnlocked(2));

        int goal = GameResources.getGoal(0);
        // With no record, the best time equals the goal. Of two saved times, the lower one is
        // kept.
        assertEquals(goal, GameResources.getBestScore(0));
        GameResources.saveBestScore(0, goal - 10);
        GameResources.saveBestScore(0, goal - 5);
        assertEquals(goal - 10, GameResources.getBestScore(0));
    }

    @Test
    public void timesShowAsMinutesSecondsAndHundredthsSignedAgainstTheGoal() {
        // 99 * 61 shows as 01:01.00 and 98 as 00:00.98, so 99 units make one second here.
        assertEquals("01:01.00", GameResources.formatNumber(99 * 61));
        assertEquals("00:00.98", GameResources.formatNumber(98));
        LevelData level = new LevelData(0);
        int goal = GameResources.getGoal(0);
        // getScoreText signs the difference from the goal: 99 under shows -00:01.00, and 198 over
        // shows 00:02.00.
        assertEquals("-00:01.00", level.getScoreText(0, goal - 99));
        assertEquals("00:02.00", level.getScoreText(0, goal + 198));
    }

    @Test
    public void everyCourseStartsWithAStraightOfLaneKeysAndHasCurvesThatCanBeSteered() {
        for (int id = 0; id < 12; id++) {
            LevelData level = new LevelData(id);
            level.reset();
            // The walk counts the first segment as one and starts it as value 126, which the loop
            // treats as a straight. Each nextBeatValue begins another segment.
            int segments = 1;
            int value = 126;
            while (true) {
                if (value == 126) {
                    int[] keys = level.getKeyTargets();
                    assertTrue(keys.length > 0);
                    for (int key : keys) {
                        // Straights may only ask for keys 1, 3, 4 and 6. Other segments need side
                        // 0 or 1 and a positive offset and total.
                        assertTrue(key == 1 || key == 3 || key == 4 || key == 6);
                    }
                } else {
                    assertTrue(level.getSide() == 0 || level.getSide() == 1);
                    assertTrue(level.getOffset() > 0 && level.getTotal() > 0);
                }
                if (!level.hasMoreBeats()) {
                    break;
                }
                value = level.nextBeatValue();
                segments++;
            }
            // The segment count must divide evenly by the number getLevelNumber gives for the
            // level.
            assertEquals(0, segments % Integer.parseInt(LevelData.getLevelNumber(id)));
        }
    }

    @Test
    public void everyTextDrawsWithTheGameFonts() {
        // Both fonts are loaded before hasChar is asked. Every character of the texts, level names
        // and titles, apart from spaces, must exist in both.
        TextScreen.loadFont(0, false);
        TextScreen.loadFont(1, false);
        StringBuilder all = new StringBuilder();
        for (String text : GameResources.texts) {
            all.append(text);
        }
        for (int id = 0; id < 12; id++) {
            all.append(LevelData.getLevelName(id)).append(LevelData.getLevelTitle(id));
        }
        for (char c : all.toString().toCharArray()) {
            assertTrue("character " + c, c == ' ' || (TextScreen.hasChar(0, c) && TextScreen.hasChar(1, c)));
        }
    }
}

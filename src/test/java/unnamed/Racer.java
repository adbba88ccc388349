package unnamed;

import com.meantime.j2me.Game;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/** Starts races from the level list and plays them the way a player at the keys would. */
final class Racer {

    private Racer() {
    }

    static RhythmScreen race() {
        return (RhythmScreen) Game.screen(1);
    }

    /** From the main menu: Start, browse right to the level and FIRE; returns once it has loaded. */
    static void startFromList(int level) throws InterruptedException {
        Game.press(Game.action(Canvas.FIRE));
        while (Game.selected() != level) {
            Game.press(Game.action(Canvas.RIGHT));
        }
        Game.press(Game.action(Canvas.FIRE));
        waitForLoading();
    }

    static void waitForLoading() throws InterruptedException {
        Game.frameUntil(() -> Game.current() == 1 && !race().running && race().phase == 0);
    }

    /**
     * One frame. A perfect player hits each mark's key when the mark is on the line and, on a
     * curve, holds the curve's key whenever the pointer is off the middle on the drift side.
     */
    static void play(boolean perfect) {
        RhythmScreen race = race();
        if (perfect && race.phase == 2) {
            int next = Game.getInt(race, "nextBeat");
            int[] positions = (int[]) Game.get(race, "beatPositions");
            int[] keys = (int[]) Game.get(race, "keyTargets");
            if (next >= 0 && next < keys.length && positions[next] == 49) {
                Game.hold(Game.key(keys[next]), true);
                Game.hold(Game.key(keys[next]), false);
            }
        }
        if (race.phase == 1) {
            int pointer = Game.getInt(race, "pointer");
            int middle = Game.getInt(race, "pointerMax") / 2;
            boolean left = Game.getInt(race, "side") == 0;
            Game.hold(Game.key(left ? 4 : 6), perfect && (left ? pointer > middle : pointer < middle));
        }
        Game.frame();
    }

    static void playUntil(BooleanSupplier condition, boolean perfect) {
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            if (frame > 5000) {
                throw new AssertionError("the race did not get there");
            }
            play(perfect);
        }
    }

    /** Plays a loaded level to its summary and presses a key there, which opens the level-end menu. */
    static void finish(boolean perfect) {
        playUntil(() -> race().phase == 4, perfect);
        Game.press(Game.key(5));
    }
}

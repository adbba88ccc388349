package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The 12 levels: names, laps, goal times and courses.
 *
 * A course is a run of segments, played once a lap. A straight is '~' and the lanes of its keys
 * in order (1, 3, 4 or 6); a curve is 'L' or 'R', its pointer offset, a comma and its length.
 */
public final class LevelData {

    private static final String[] NAMES = {"CITY LOOP", "HARBOUR", "OLD TOWN", "DESERT", "CANYON",
        "FOREST", "COAST ROAD", "MOUNTAIN", "SNOW PASS", "VOLCANO", "NIGHT CITY", "GRAND FINAL"};
    private static final int[] LAPS = {1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5};
    // the record time of each level before any play, in the clock's units (99 a second)
    static final int[] GOAL_TIMES = {1560, 2590, 2930, 3570, 4460, 4490, 4920, 4960, 6230,
        6790, 6890, 9230};
    private static final String[] COURSES = {
        "~1346 L12,90 ~6431 R12,90 ~1463",
        "~13461 R12,100 ~64316 L12,100",
        "~314613 L11,110 ~463146 R11,110",
        "~1436 L10,100 ~6341 R10,100 ~1346 L10,100",
        "~134613 R10,120 ~461341 L10,120",
        "~613461 L9,120 ~134631 R9,120",
        "~3164136 R9,130 ~6143164 L9,130",
        "~1364136 L8,130 ~4613461 R8,130",
        "~136431 R8,140 ~643136 L8,140",
        "~6134613 L7,140 ~3146134 R7,140",
        "~1463146 R7,150 ~6314361 L7,150",
        "~13461346 L6,150 ~64316431 R6,150",
    };

    public int levelId;
    private final String[] segments;
    // the current segment, counted over all laps
    private int segment;

    public LevelData(int levelId) {
        this.levelId = levelId;
        segments = GameResources.split(COURSES[levelId], ' ');
    }

    public void reset() {
        segment = 0;
    }

    private String current() {
        return segments[segment % segments.length];
    }

    public boolean hasMoreBeats() {
        return segment + 1 < segments.length * LAPS[levelId];
    }

    /**
     * Moves on to the next segment: 126 for a straight, else the curve's letter.
     */
    public int nextBeatValue() {
        segment++;
        return current().charAt(0);
    }

    public int[] getKeyTargets() {
        String s = current();
        int[] keys = new int[s.length() - 1];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = s.charAt(i + 1) - '0';
        }
        return keys;
    }

    public int getSide() {
        return current().charAt(0) == 'L' ? 0 : 1;
    }

    public int getOffset() {
        String s = current();
        return Integer.parseInt(s.substring(1, s.indexOf(',')));
    }

    public int getTotal() {
        String s = current();
        return Integer.parseInt(s.substring(s.indexOf(',') + 1));
    }

    /**
     * The sign of the current segment: image 17 a straight, 18 a left and 19 a right curve.
     */
    public Image getHeaderImage() {
        char kind = current().charAt(0);
        return GameResources.loadImage(kind == '~' ? 17 : kind == 'L' ? 18 : 19);
    }

    public static String getLevelName(int level) {
        return NAMES[level];
    }

    public static String getLevelTitle(int level) {
        return "LEVEL " + (level + 1);
    }

    /**
     * The level's laps, as text.
     */
    public static String getLevelNumber(int level) {
        return String.valueOf(LAPS[level]);
    }

    public static Image getLevelIcon(int level) {
        return GameResources.loadImage(23 + level);
    }

    public static Image getScrollImage(int level) {
        return GameResources.loadImage(20 + level % 3);
    }

    /**
     * Where the level's 14 x 10 icon starts in image 3.
     */
    public static int getIconX(int level) {
        return level * 14;
    }

    /**
     * The time budget of the level; each unit left of it at the finish scores 2.
     */
    public static int getBeatCount(int level) {
        return GOAL_TIMES[level] * 2;
    }

    public static String getFinishMessage() {
        return GameResources.texts[GameResources.TXT_FINISH];
    }

    /**
     * The time against the level's goal in formatNumber form, with '-' when under it.
     */
    public String getScoreText(int level, int time) {
        int difference = time - GameResources.getGoal(level);
        return (difference < 0 ? "-" : "") + GameResources.formatNumber(Math.abs(difference));
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The texts, the images of the archive a.dat, the saved data and the drawing helpers that the
 * screens share.
 *
 * The texts come from /texts.txt, one text a line in UTF-8; a text's index is its line number.
 * The archive a.dat holds a 2-byte image count, then each image as a 4-byte length and that many
 * bytes of PNG; an image's id is its place in the archive.
 */
public final class GameResources {

    public static final int TEXT_START = 1, TEXT_SOUND = 2, TEXT_HIGH_SCORES = 3, TEXT_HELP = 4,
        TEXT_RESUME = 5, TEXT_RESTART = 6, TEXT_QUIT_TO_MENU = 7, TEXT_HOW_TO_PLAY = 8,
        TEXT_CONTROLS = 9, TEXT_SCORING = 10, TEXT_ABOUT = 11, TEXT_YES = 12, TEXT_NO = 13,
        TEXT_SUBMIT_SCORE = 14, TEXT_NEXT_LEVEL = 15, TEXT_SELECT_LEVEL = 16, TEXT_MAIN_MENU = 17,
        TEXT_ON = 18, TEXT_OFF = 19, TEXT_SOUND_PROMPT = 20, TEXT_EXIT_PROMPT = 21,
        TEXT_QUIT_PROMPT = 22, TEXT_RESTART_PROMPT = 23, TEXT_SELECT = 24, TEXT_EXIT = 25,
        TEXT_BACK = 26, TEXT_MESSAGE1_TITLE = 27, TEXT_MESSAGE2_TITLE = 28,
        TEXT_MESSAGE3_TITLE = 29, TEXT_MESSAGE_LINES_TITLE = 30, TEXT_SPLASH_PROMPT = 31,
        TEXT_HEADER = 32, TEXT_FOOTER = 33, TEXT_NAME_ENTRY_TITLE = 34, TEXT_NAME_LABEL = 35,
        TEXT_CODE_LABEL = 36, TEXT_STATUS_TITLE = 37, TEXT_HIGH_SCORES_TITLE = 38,
        TEXT_SUBMIT_MESSAGE = 39, TEXT_STATUS_PREFIX = 40, TXT_COUNT_PREFIX = 41,
        TXT_COUNT_SINGULAR = 42, TXT_COUNT_PLURAL = 43, TXT_INTRO = 44, TXT_NEW_RECORD = 45,
        TXT_RECORD_SUFFIX = 46, TXT_RESULT = 47, TXT_TIME = 48, TXT_GOAL = 49, TXT_SCORE = 50,
        TXT_PERFECT = 51, TXT_GOOD = 52, TXT_OK = 53, TXT_BAD = 54, TXT_MISS = 55;
    // the help texts and the finish message
    static final int HELP_HOW_TO_PLAY = 56, HELP_CONTROLS = 57, HELP_SCORING = 58,
        HELP_ABOUT = 59, HELP_ABOUT_LINES = 4, TXT_FINISH = 63;

    public static String[] texts = readTexts();
    public static int language = 0;

    private static final int IMAGE_COUNT = 54;
    private static final Image[] images = new Image[IMAGE_COUNT];
    private static byte[] archive;

    private static final String STORE_NAME = "save";
    private static final int[] bestTimes = new int[12];
    static final boolean[] levelDone = new boolean[12];
    private static String playerName = "";
    private static boolean soundEnabled = true;

    private GameResources() {
    }

    private static byte[] readResource(String name) {
        try {
            return readAll(GameResources.class.getResourceAsStream(name));
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + name);
        }
    }

    /**
     * Everything left in the stream, which is then closed.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String[] readTexts() {
        try {
            return split(new String(readResource("/texts.txt"), "UTF-8"), '\n');
        } catch (IOException e) {
            throw new RuntimeException("no UTF-8");
        }
    }

    /**
     * The pieces of text between the separators; "a,,b," gives "a", "", "b" and "".
     */
    static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            pieces.addElement(text.substring(start, end));
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    // ---------- images ----------

    /**
     * Keeps the archive in memory until closeData, so that a run of loadImage calls reads it once.
     */
    public static synchronized void openData(String name) {
        archive = readResource("/" + name);
    }

    public static synchronized void closeData() {
        archive = null;
    }

    /**
     * The image with this id, read once and then served from the cache. Outside openData and
     * closeData the archive is read for this one image.
     */
    public static synchronized Image loadImage(int id) {
        if (images[id] == null) {
            byte[] data = archive != null ? archive : readResource("/a.dat");
            int pos = 2;
            for (int i = 0; i < id; i++) {
                pos += 4 + readInt(data, pos);
            }
            images[id] = Image.createImage(data, pos + 4, readInt(data, pos));
        }
        return images[id];
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
            | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }

    /**
     * Drops the cached images; an image still held by a screen stays usable.
     */
    public static synchronized void unloadAll() {
        for (int i = 0; i < IMAGE_COUNT; i++) {
            images[i] = null;
        }
    }

    // ---------- drawing ----------

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h,
                                  int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void drawLeftSoftkey(Graphics g, String label) {
        TextScreen.drawText(1, label, 2, 174, Graphics.BOTTOM | Graphics.LEFT, g);
    }

    public static void drawRightSoftkey(Graphics g, String label) {
        TextScreen.drawText(1, label, 130, 174, Graphics.BOTTOM | Graphics.RIGHT, g);
    }

    // ---------- texts ----------

    public static String[] getMessage1() {
        return new String[]{texts[HELP_HOW_TO_PLAY]};
    }

    public static String[] getMessage2() {
        return new String[]{texts[HELP_CONTROLS]};
    }

    public static String[] getMessage3() {
        return new String[]{texts[HELP_SCORING]};
    }

    public static String[] getMessageLines() {
        String[] lines = new String[HELP_ABOUT_LINES];
        System.arraycopy(texts, HELP_ABOUT, lines, 0, HELP_ABOUT_LINES);
        return lines;
    }

    /**
     * A time in the clock's units, 99 to a second, as minutes, seconds and hundredths: 6039 is
     * "01:01.00".
     */
    public static String formatNumber(int time) {
        return twoDigits(time / 99 / 60) + ":" + twoDigits(time / 99 % 60) + "." + twoDigits(time % 99);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    // ---------- saved data ----------

    /**
     * The level's record time before any play; its best time starts there.
     */
    public static int getGoal(int level) {
        return LevelData.GOAL_TIMES[level];
    }

    public static int getBestScore(int level) {
        return bestTimes[level];
    }

    /**
     * Keeps the lower of the saved and the new time.
     */
    public static void saveBestScore(int level, int time) {
        if (time < bestTimes[level]) {
            bestTimes[level] = time;
        }
    }

    public static boolean isLevelUnlocked(int level) {
        return level == 0 || levelDone[level - 1];
    }

    public static String getPlayerName() {
        return playerName;
    }

    static void setPlayerName(String name) {
        playerName = name;
        flushData();
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Reads the saved best times, done levels, player name and sound setting; with nothing saved,
     * every best time is the level's goal.
     */
    public static void readSavedData() {
        for (int i = 0; i < 12; i++) {
            bestTimes[i] = getGoal(i);
            levelDone[i] = false;
        }
        playerName = "";
        soundEnabled = true;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 12; i++) {
                    bestTimes[i] = in.readInt();
                    levelDone[i] = in.readBoolean();
                }
                playerName = in.readUTF();
                soundEnabled = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing saved that can be read: play on with the defaults
        }
    }

    public static synchronized void flushData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 12; i++) {
                out.writeInt(bestTimes[i]);
                out.writeBoolean(levelDone[i]);
            }
            out.writeUTF(playerName);
            out.writeBoolean(soundEnabled);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the store is full or gone: the data stays in memory for this run
        }
    }
}

package unnamed;

import com.meantime.j2me.MIDletController;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online high-score table, kept by the score server at the JAD attribute Score-URL.
 *
 * A request is a GET of Score-URL?name=N&code=C&new=0|1, with &score=S when a score is sent. The
 * answer is text lines: "OK" and then one line a table row, "score TAB flag TAB name TAB second
 * name"; "REFUSED" for a wrong name or code; or "MESSAGE " and a text from the server.
 */
public final class GameData implements Runnable {

    private static GameData instance;
    // 0 asks only for the table, 1 sends the score too
    private static int mode;
    private static int score;
    /**
     * The table in groups of four: Integer score, Byte flag, String name, String second name; or
     * the server's message alone.
     */
    public Vector records = new Vector();
    private boolean existing;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Keeps the finished level's score; the next entry sends it.
     */
    public static void saveScore(int levelScore) {
        score = levelScore;
        mode = 1;
    }

    public static void markDone(int level) {
        GameResources.levelDone[level] = true;
    }

    /**
     * Sends the name and code typed in MainScreen on a thread of its own; existing is false for a
     * new player.
     */
    public void saveEntry(boolean existing) {
        this.existing = existing;
        new Thread(this).start();
    }

    public void run() {
        String name = MainScreen.getEnteredName();
        String url = MIDletController.getInstance().getAppProperty("Score-URL")
            + "?name=" + encode(name) + "&code=" + encode(MainScreen.getEnteredCode())
            + "&new=" + (existing ? 0 : 1) + (mode == 1 ? "&score=" + score : "");
        String answer;
        try {
            answer = fetch(url);
        } catch (Exception e) {
            MIDletController.getInstance().canvas.changeState(0, 16, -1);
            return;
        }
        String[] lines = GameResources.split(answer, '\n');
        String status = lines[0];
        if (status.equals("OK")) {
            Vector table = new Vector();
            for (int i = 1; i < lines.length; i++) {
                String[] row = GameResources.split(lines[i], '\t');
                if (row.length == 4) {
                    table.addElement(Integer.valueOf(row[0]));
                    table.addElement(Byte.valueOf(row[1]));
                    table.addElement(row[2]);
                    table.addElement(row[3]);
                }
            }
            records = table;
            GameResources.setPlayerName(name);
            MainScreen.entryAccepted(!existing);
        } else if (status.startsWith("MESSAGE ")) {
            records = new Vector();
            records.addElement(status.substring(8));
            MIDletController.getInstance().canvas.changeState(0, 16, -6);
        } else {
            MIDletController.getInstance().canvas.changeState(0, 16, -7);
        }
    }

    private static String fetch(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return new String(GameResources.readAll(connection.openInputStream()), "UTF-8");
        } finally {
            connection.close();
        }
    }

    // letters and digits go as they are, anything else as %XX
    private static String encode(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else {
                out.append('%').append(Integer.toHexString(0x100 | (c & 0xff)).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }
}

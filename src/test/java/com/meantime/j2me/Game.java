package com.meantime.j2me;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.TextScreen;

import stubs.ScoreServer;

/**
 * Runs the MIDlet once a test JVM in MicroEmulator's headless mode, with a score-server stand-in
 * on a free loopback port, and steps its frames from the test: the canvas's own frame loop is
 * stopped, so each frame runs when a test asks for it.
 */
public final class Game {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    public static ScoreServer server;
    public static ScreenCanvas canvas;
    private static Graphics screen;

    private Game() {
    }

    /** Starts the MIDlet as on a phone where it never ran, with nothing saved and an empty score table. */
    public static synchronized void launch() throws Exception {
        if (canvas != null) {
            for (String store : RecordStore.listRecordStores()) {
                RecordStore.deleteRecordStore(store);
            }
            int port = server.port();
            server.stop();
            server = new ScoreServer(port);
            restart();
            return;
        }
        server = new ScoreServer(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Game,,com.meantime.j2me.MIDletController\n"
                + "MIDlet-Name: Game\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
                + "Score-URL: http://localhost:" + server.port() + "/scores\n");
        }
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(),
            "com.meantime.j2me.MIDletController"});
        takeOver(null);
    }

    /** Stops the frame loop of the running MIDlet's canvas, so that the test steps its frames. */
    private static void takeOver(MIDletController previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (MIDletController.getInstance() == previous || MIDletController.getInstance().canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        ScreenCanvas started = MIDletController.getInstance().canvas;
        Thread loop = (Thread) get(started, "loop");
        started.stop();
        loop.join();
        screen = Image.createImage(132, 176).getGraphics();
        canvas = started;
    }

    /** Ends the MIDlet and starts it again in the same emulator, with the same record stores. */
    public static void restart() throws Exception {
        MIDletController previous = MIDletController.getInstance();
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        takeOver(previous);
    }

    /** From the start image through the sound prompt (answered yes), the intro and the splash to the main menu. */
    public static void toMainMenu() throws InterruptedException {
        frameUntil(() -> menu() == 0);
        press(LEFT_SOFT);
        frameUntil(() -> mode() == 2);
        press(FIRE);
        frameUntil(() -> menu() == 1);
    }

    /**
     * One frame: update and paint, as the frame loop does. The current screen's loading thread
     * ends first, as it does in the 1/12 s between the loop's frames, so no key goes to the
     * loading bar of a screen that has already switched.
     */
    public static void frame() {
        Thread loading = ((TextScreen) screen(current())).thread;
        if (loading != null) {
            try {
                loading.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        canvas.step();
        canvas.paint(screen);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Steps frames until the condition holds; a thread the game starts, such as the score client's, gets time to run. */
    public static void frameUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; screen " + current() + " mode " + mode() + " menu " + menu());
            }
            frame();
            Thread.sleep(1);
        }
    }

    /** Presses and releases a key, then runs the frame that reads it. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frame();
    }

    public static void hold(int keyCode, boolean down) {
        if (down) {
            canvas.keyPressed(keyCode);
        } else {
            canvas.keyReleased(keyCode);
        }
    }

    /** Hides the canvas, or shows it again, as the phone does when something else takes the screen. */
    public static void hide(boolean hidden) {
        if (hidden) {
            canvas.hideNotify();
        } else {
            canvas.showNotify();
        }
    }

    public static int key(int digit) {
        return Canvas.KEY_NUM0 + digit;
    }

    /** The key code of a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    public static int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) {
                        throw new IllegalArgumentException(name);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(Object target, String name) {
        return (Integer) get(target, name);
    }

    public static Object screen(int index) {
        return ((Object[]) get(canvas, "screens"))[index];
    }

    public static int current() {
        return getInt(canvas, "current");
    }

    /** The shown menu's state, or -1 when no menu is shown. */
    public static int menu() {
        return (Boolean) get(canvas, "menuShown") ? getInt(get(canvas, "menu"), "state") : -1;
    }

    /** The current screen's mode. */
    public static int mode() {
        return getInt(screen(current()), "mode");
    }

    /** True once the current screen is in this mode and done entering it (a thread may switch it). */
    public static boolean at(int mode) {
        return mode() == mode && !((TextScreen) screen(current())).active;
    }

    public static int selected() {
        return getInt(get(canvas, "menu"), "selectedIndex");
    }
}

package com.meantime.j2me;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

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

    public static synchronized void start() throws Exception {
        if (canvas != null) {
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
        long end = System.currentTimeMillis() + 10000;
        while (MIDletController.getInstance() == null || MIDletController.getInstance().canvas == null) {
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

    /** One frame: update and paint. */
    public static void frame() {
        canvas.step();
        canvas.paint(screen);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Steps frames until the condition holds; a screen's loading thread gets the time it needs. */
    public static void frameUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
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

    public static int key(int digit) {
        return Canvas.KEY_NUM0 + digit;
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

    public static int selected() {
        return getInt(get(canvas, "menu"), "selectedIndex");
    }
}

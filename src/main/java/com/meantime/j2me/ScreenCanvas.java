package com.meantime.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.MainScreen;
import unnamed.MenuScreen;
import unnamed.RhythmScreen;
import unnamed.TextScreen;

/**
 * The full-screen canvas: runs the frame loop, turns key codes into key bits and switches between
 * MainScreen (screen 0), RhythmScreen (screen 1) and the menus drawn over them.
 */
public class ScreenCanvas extends Canvas implements Runnable {

    // 12 frames a second
    private static final int FRAME_MILLIS = 1000 / 12;

    private final TextScreen[] screens;
    private final MenuScreen menu;
    private int current;
    private boolean menuShown;
    private boolean loading;
    private int backScreen, backMode, backParam;
    public boolean exitRequested;
    public boolean menuReleased = true;
    private int pendingKeys, pressedKeys, heldKeys;
    private Thread loop;

    public ScreenCanvas() {
        setFullScreenMode(true);
        screens = new TextScreen[]{new MainScreen(), new RhythmScreen()};
        menu = new MenuScreen();
    }

    public void start() {
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long frameStart = System.currentTimeMillis();
            step();
            // after exit() the display is gone and a repaint would wait for ever
            if (loop == Thread.currentThread()) {
                repaint();
                serviceRepaints();
            }
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * One frame's update: the keys pressed since the last frame become this frame's keys, and the
     * shown menu or screen is updated.
     */
    void step() {
        synchronized (this) {
            pressedKeys = pendingKeys;
            pendingKeys = 0;
        }
        TextScreen screen = screens[current];
        if (screen.running && !screen.thread.isAlive()) {
            screen.running = false;
            screen.onLoaded();
        }
        if (menuShown) {
            menu.update();
        } else if (screen.running) {
            screen.dotCount = (screen.dotCount + 1) % 4;
        } else {
            screen.update();
        }
    }

    protected void paint(Graphics g) {
        TextScreen screen = screens[current];
        if (menuShown) {
            menu.paint(g);
        } else if (screen.running) {
            if (loading) {
                screen.paintLoading(g);
            }
        } else {
            screen.render(g);
        }
    }

    public void showMenu(int menuId) {
        menu.setMenu(menuId);
        menuShown = true;
    }

    public void changeState(int screen, int mode, int param) {
        current = screen;
        menuShown = false;
        screens[screen].enterMode(mode, param);
    }

    public void enterState(int screen, int mode, int param, boolean unload, boolean loading) {
        if (unload) {
            screens[current].unload(screen);
        }
        backScreen = screen;
        backMode = mode;
        backParam = param;
        this.loading = loading;
        changeState(screen, mode, param);
    }

    public void goBack() {
        changeState(backScreen, backMode, backParam);
    }

    public void loadMenu() {
        menu.loadResources();
        menu.loadMenuImages();
        menuReleased = false;
    }

    public void releaseMenu() {
        if (!menuReleased) {
            menu.releaseResources();
        }
        menuReleased = true;
    }

    /**
     * The keys pressed since the last frame; with held, also the keys still held down.
     */
    public synchronized int readKeys(boolean held) {
        return held ? pressedKeys | heldKeys : pressedKeys;
    }

    public synchronized void clearEvents() {
        pendingKeys = 0;
        pressedKeys = 0;
        exitRequested = false;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pendingKeys |= bit;
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /**
     * Number key n gives 1 << (15 + n), the left soft key 0x4000, the right soft key 0x1000 and
     * any other key 1 << its game action.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (15 + keyCode - KEY_NUM0);
        }
        if (keyCode == -6) {
            return 0x4000;
        }
        if (keyCode == -7) {
            return 0x1000;
        }
        try {
            int action = getGameAction(keyCode);
            return action == 0 ? 0 : 1 << action;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void hideNotify() {
        screens[current].pause();
    }

    protected void showNotify() {
        screens[current].resume();
    }
}

package com.meantime.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameResources;

/**
 * The MIDlet: creates the sound player and the canvas on the first start and ends the game.
 */
public class MIDletController extends MIDlet {

    private static MIDletController instance;
    private static SoundPlayer soundPlayer;
    public ScreenCanvas canvas;

    public MIDletController() {
        instance = this;
    }

    public static MIDletController getInstance() {
        return instance;
    }

    public static SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    protected void startApp() {
        if (canvas == null) {
            GameResources.readSavedData();
            soundPlayer = new SoundPlayer();
            canvas = new ScreenCanvas();
            canvas.changeState(0, 0, -1);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            // back from pauseApp: the canvas is still current, so resume its screen here
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.exitRequested = true;
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
            soundPlayer.stop();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

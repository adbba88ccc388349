package com.meantime.j2me;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.GameResources;

/**
 * Plays the game's sounds: 0 title music, 1 record, 2 off the line, 3 hit, 4 round end. The
 * sound files are silent placeholders. A sound that cannot be played is skipped, so a missing or
 * failing audio device never stops the game.
 */
public class SoundPlayer {

    private static final String[] FILES = {"title.wav", "record.wav", "off_line.wav", "hit.wav", "round_end.wav"};
    private Player player;

    public void playSfx(int id) {
        if (id < 0 || !GameResources.isSoundEnabled()) {
            return;
        }
        stop();
        try {
            InputStream in = getClass().getResourceAsStream("/" + FILES[id]);
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                // a broken device leaves nothing to stop
            }
            player = null;
        }
    }
}

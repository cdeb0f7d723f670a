package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music track at a time on an MMAPI Player. release closes the track but keeps the closed
 * Player, so its state can still be read.
 */
public final class SoundPlayer {
    public Player player;
    public int playerState;

    /**
     * Loads a MIDI resource in place of the current track, without starting it.
     */
    public void play(String path, int unused) {
        release();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.prefetch();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the loaded track, looping forever when loop is set, else once.
     */
    public void start(boolean loop) {
        try {
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(loop ? -1 : 1);
            }
            player.start();
        } catch (Exception ex) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    public void release() {
        if (player != null) {
            player.close();
        }
    }
}

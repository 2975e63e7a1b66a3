/*
 * Plays looping MIDI tracks loaded from the MIDlet's resources, keeping the current track in the
 * player field. getInstance hands out one shared instance, and its GameCanvas's midlet class is
 * used to find the resources. play with 1, 2 or 3 stops and closes the current player, then
 * builds, prepares and starts a new one for that track. play(-1) starts the existing player again,
 * and stop pauses it without releasing it. Exceptions are swallowed after closing the resource
 * stream.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
    GameCanvas game;
    Player player;
    static MusicPlayer instance = null;
    /**
     * The game argument matters only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static MusicPlayer getInstance(GameCanvas game) {
        if (instance == null) instance = new MusicPlayer(game);
        return instance;
    }

    /**
     * Returns the given player untouched when it is non-null; otherwise loads the resource as
     * MIDI, and if that throws before a player exists, null comes back.
     */
    Player createPlayer(Player player, String resource) {
        if (player == null) {
            InputStream is = null;
            try {
                is = game.midlet.getClass().getResourceAsStream(resource);
                player = Manager.createPlayer(is, "audio/midi");
                is.close();
            } catch (Exception e) {
                closeQuietly(is);
            }
        }
        return player;
    }

    public MusicPlayer(GameCanvas game) {
        this.player = null;
        this.game = game;
    }

    public void play(byte index) {
        InputStream is = null;
        try {
            if (index != -1) {
                if (this.player != null) {
                    this.player.stop();
                    this.player.close();
                    // A closed player cannot be restarted, so a failed load below leaves none.
                    this.player = null;
                }
                String name = "";
                switch (index) {
                    case 1: name = "/sound/player.mid"; break;
                    case 2: name = "/sound/enemy.mid"; break;
                    case 3: name = "/sound/battle.mid"; break;
                }
                is = game.midlet.getClass().getResourceAsStream(name);
                this.player = Manager.createPlayer(is, "audio/midi");
                if (this.player != null) {
                    // A loop count of -1 repeats the track indefinitely; realize and prefetch
                    // acquire its resources before start is called.
                    this.player.setLoopCount(-1);
                    this.player.realize();
                    this.player.prefetch();
                }
                is.close();
                this.player.start();
            } else {
                // Index -1 loads nothing and restarts the current player, which after stop resumes
                // from where it paused.
                this.player.start();
            }
        } catch (Exception e) {
            closeQuietly(is);
        }
    }

    // The resource stream of a load that failed part way is closed too.
    private static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {}
    }

    /**
     * Only pauses, so a later play(-1) can resume the same player.
     */
    public void stop(byte index) {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {}
        }
    }
}

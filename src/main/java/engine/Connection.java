package engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI resource played in a loop. Command 0 starts it, 1 stops it and keeps
 * the player, 2 stops it and releases the player. Without a sound device the game stays silent.
 */
public final class Connection {

    private String resource;
    private Player player;

    public Connection(String resource) {
        this.resource = resource;
    }

    /**
     * The player is made at the first start, so a Connection that is never started holds no device.
     */
    public final void control(byte command) {
        try {
            if (command == 0) {
                if (player == null) {
                    InputStream is = getClass().getResourceAsStream(resource);
                    player = Manager.createPlayer(is, "audio/midi");
                    player.realize();
                    player.prefetch();
                    player.setLoopCount(-1);
                }
                player.start();
            } else if (player != null) {
                player.stop();
                if (command == 2) {
                    player.close();
                    player = null;
                }
            }
        } catch (Exception e) {
            // No device, no resource or a MediaException: drop the player and stay silent.
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }
}

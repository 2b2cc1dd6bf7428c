/*
 * Plays one sound through a MIDP media Player, reading it from the data byte array when that is
 * set and otherwise from a named resource. play() calls prepare() to build the Player or
 * re-prefetch it, then starts it; when start fails it releases the Player, pauses and retries.
 * setVolume() and applyVolume() keep the Player's level matched to the volume field. release() and
 * run() both stop, deallocate and close the Player and drop it, so the next play() builds a new
 * one.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer extends ChainedTask implements PlayerListener {
    /**
     * Indexed by mediaType to build the MIME type, so mediaType must be 0 to 5; for example 1
     * gives audio/x-wav.
     */
    private static final String[] SUBTYPES = {"midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"};
    private int mediaType;
    private byte[] data;
    private String resourceName;
    private Player player;
    private int volume;
    /**
     * Set to 1 only after start() succeeds, and back to 0 on every release() or run().
     */
    private int started;
    private int loopCount;

    public AudioPlayer(int mediaType, String resourceName) {
        volume = 40;
        this.mediaType = mediaType;
        this.resourceName = resourceName;
        ChainedTask.push(this);
    }

    public void setLoopCount(int i) {
        loopCount = i;
    }

    /**
     * A changed level reaches a live Player at once; with no Player it is applied by the next
     * prepare().
     */
    public void setVolume(int i) {
        if (volume != i) {
            volume = i;
            if (player != null) {
                applyVolume();
            }
        }
    }

    public void play() {
        boolean flag;
        int i;

        i = 0;
        // At most three attempts: each failed start() releases the Player and waits 2000 ms before
        // retrying, while a prepare() that leaves no Player ends play() at once with no retry.
        do {
            prepare();
            if (player == null) {
                return;
            }
            flag = false;
            try {
                player.start();
            } catch (Exception exception) {
                flag = true;
            }
            if (flag) {
                i++;
                release();
                Platform.sleep(2000);
            }
        } while (flag && i < 3);
        if (flag) {
            return;
        }
        started = 1;
    }

    /**
     * An existing Player is only re-prefetched; a failure there releases it.
     */
    private void prepare() {
        if (player != null) {
            try {
                player.prefetch();
                applyVolume();
            } catch (Exception exception) {
                release();
            }
            return;
        }
        // A new Player is created, realized and prefetched from a stream that the finally block
        // always closes; on any failure a partly built Player is closed and left null.
        InputStream inputstream;
        if (data != null) {
            inputstream = new ByteArrayInputStream(data, 0, data.length);
        } else {
            inputstream = GameCanvas.openResource(getClass(), resourceName);
        }
        try {
            player = Manager.createPlayer(inputstream, (new StringBuffer()).append("audio/").append(SUBTYPES[mediaType]).toString());
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            applyVolume();
        } catch (Exception exception) {
            if (player != null) {
                try {
                    player.close();
                } catch (Exception exception1) {
                }
                player = null;
            }
        } finally {
            try {
                inputstream.close();
            } catch (Exception exception2) {
            }
        }
    }

    public void release() {
        started = 0;
        if (player == null) {
            return;
        }
        // Each teardown step has its own catch, so a failing stop() still lets deallocate() and
        // close() run.
        try {
            player.stop();
        } catch (Exception exception) {
        }
        try {
            player.deallocate();
        } catch (Exception exception1) {
        }
        try {
            player.close();
        } catch (Exception exception2) {
        }
        player = null;
    }

    public void run() {
        started = 0;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception exception) {
        }
        try {
            player.deallocate();
        } catch (Exception exception1) {
        }
        try {
            player.close();
        } catch (Exception exception2) {
        }
        player = null;
    }

    public void playerUpdate(Player player1, String s, Object obj) {
    }

    private void applyVolume() {
        VolumeControl control;
        // getControl returns null when the Player has no volume control, and then no level is set.
        control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }
}

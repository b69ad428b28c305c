/*
 * Plays game sounds through MIDP media players driven by a background thread. load realizes
 * players for indices 5 to 26 and keeps a two-byte level entry per sound; play decides whether a
 * request may cut into the sound already playing, creates a player when needed and then only
 * records the index in pending. run, looping until reset clears running, stops the old player,
 * takes pending under the class lock, and prefetches and starts the new one. queue and playQueued
 * remember an interrupted sound below index 5 and request it again.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    /**
     * Volatile so the run loop sees reset called from another thread.
     */
    public static volatile boolean running = false;

    /**
     * Two bytes per sound: the low nibble of byte 2i picks the MIME type in load, and byte 2i+1 is
     * the level play compares.
     */
    public static byte[] levels;

    public static byte[][] soundData;

    /**
     * Index waiting for run, or -1 when there is none.
     */
    public static volatile int pending = -1;

    public static long lastPlayTime = 0L;

    public static int current = -1;

    public static int loopIndex = -1;

    public static Player[] players;

    public static String[] mimeTypes = new String[]{"", "audio/midi", "audio/x-wav"};

    private static boolean isCurrentPlaying() {
        if (current == -1) {
            return false;
        }
        if (players[current] == null) {
            return false;
        }
        if (players[current].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * A request is refused only while the current sound plays with a lower level than sound i,
     * unless the current one is 1 or 2 and started at least 7000 ms ago. With sound 2 started 3000
     * ms ago, a higher-level request returns here.
     */
    public final void play(int i) {
        byte byte1 = levels[(i << 1) + 1];
        if (isCurrentPlaying()) {
            if (byte1 > levels[(current << 1) + 1]) {
                if (current != 1 && current != 2) {
                    return;
                }
                if (System.currentTimeMillis() - lastPlayTime < 7000L) {
                    return;
                }
            }
        }
        try {
            // byte1 is sound i's level. A missing player is made here, always as MIDI, only when
            // byte1 is 1 for indices below 5 or 0 from 5 up.
            if (byte1 == (byte)(i >= 5 ? 0 : 1) && players[i] == null) {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]),
                        mimeTypes[1]);
                players[i].realize();
            }
        } catch (Exception exception2) {
            players[i] = null;
        }
        if (players[i] == null) {
            return;
        }
        synchronized (SoundPlayer.class) {
            pending = i;
        }
    }

    /**
     * Walks every slot, the 27 that load creates or the one of loadResource.
     */
    public static void release() {
        // Callers must have created players; the source arrays are dropped as well.
        pending = -1;
        current = -1;
        soundData = null;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /**
     * Only indices 5 to 26 are prepared, and each source array is dropped after realize to free
     * memory. A sound that fails is left unset; the later ones still load.
     */
    public final void load(byte[][] abyte0, byte[] abyte1) {
        // soundData is the same array as abyte0, so each slot nulled below is gone from soundData
        // too.
        int i = 0;
        System.gc();
        levels = abyte1;
        soundData = abyte0;
        players = new Player[27];
        for (i = 5; i < 27; i++) {
            try {
                if (abyte0[i] == null) {
                    players[i] = null;
                } else {
                    // With byte0 1 the sound loads as MIDI, and with 2 as WAV.
                    byte byte0 = abyte1[(i << 1) + 0];
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0[i]);
                    players[i] = Manager.createPlayer(bytearrayinputstream,
                            mimeTypes[byte0 & 0xf]);
                    players[i].realize();
                    abyte0[i] = null;
                    System.gc();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Stops the current sound; only indices below 5 are also closed, so preloaded players stay
     * ready.
     */
    public final void stopCurrent() {
        try {
            if (current != -1 && players[current] != null) {
                stopPlayer(current);

                closePlayer(current);
                current = -1;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The state is read again after stop, so a player just stopped to PREFETCHED is deallocated as
     * well.
     */
    private static void stopPlayer(int i) {
        try {
            if (Player.STARTED == players[i].getState()) {
                players[i].stop();
            }
            if (Player.PREFETCHED == players[i].getState()) {
                players[i].deallocate();
            }
        } catch (Exception exception) {
            return;
        }
    }

    public static void reset() {
        running = false;
    }

    /**
     * Closes the player at current, not at i; every caller passes current, so the two match.
     */
    private static void closePlayer(int i) {
        try {
            if (i < 5) {
                players[current].close();
                players[current] = null;
            }
        } catch (Exception exception) {
        }
    }

    public final void queue() {
        // Remembers a playing sound below index 5 so playQueued can request it again.
        if (current < 5 && isCurrentPlaying()) {
            loopIndex = current;
        }
    }

    public final void playQueued() {
        if (loopIndex != -1) {
            play(loopIndex);
            loopIndex = -1;
        }
    }

    /**
     * Releases the players there are and replaces them with one slot. getResourceAsStream on
     * String's class resolves relative names against java.lang, so s needs a leading slash.
     */
    public final void loadResource(String s) {
        try {
            if (players != null) {
                release();
            }
            players = new Player[1];
            for (int i = 0; i < 1; i++) {
                if (s.equals("")) {
                    players[i] = null;
                } else {
                    InputStream inputstream = s.getClass().getResourceAsStream(s);
                    players[i] = Manager.createPlayer(inputstream, mimeTypes[1]);
                    players[i].realize();
                    System.gc();
                }
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    @Override
    public final void run() {
        running = true;
        while (running) {
            // When pending equals the current index, the player is stopped but kept, then started
            // again.
            if (pending != -1) {
                try {
                    if (current != -1 && players[current] != null) {
                        stopPlayer(current);
                        if (current != pending) {
                            closePlayer(current);
                        }
                    }
                    // Taken under the lock that play sets it under, so no request is lost.
                    synchronized (SoundPlayer.class) {
                        current = pending;
                        pending = -1;
                    }
                    Player player1;
                    if ((player1 = players[current]) != null) {
                        player1.prefetch();
                        lastPlayTime = System.currentTimeMillis();
                        VolumeControl volume = (VolumeControl)player1.getControl("VolumeControl");
                        if (volume != null) {
                            volume.setLevel(100);
                        }
                        player1.start();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                continue;
            }
            // Nothing pending: give up the processor and poll again.
            Thread.yield();
        }
    }
}

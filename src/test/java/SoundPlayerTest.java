/*
 * Drives a SoundPlayer made in the game's own loader through reflection. load builds players from
 * byte arrays, and play, queue, playQueued and stopCurrent switch between sounds while its
 * Runnable runs on a thread. reset ends that thread, then release frees the players and data, and
 * loadResource builds a single player from a resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest
{
    /**
     * length bytes of /s.bin from offset: the menu music's MIDI at 0, the WAVs at 5647 and 12763.
     */
    static byte[] sound(int offset, int length) throws Exception
    {
        // The stream is read from its start, so offset plus length bytes are read, and readFully
        // fails if the resource is shorter; only the last length bytes are kept.
        byte[] bytes = new byte[offset + length];
        new DataInputStream(SoundPlayerTest.class.getResourceAsStream("/s.bin")).readFully(bytes);
        return java.util.Arrays.copyOfRange(bytes, offset, offset + length);
    }

    private static Player[] players()
    {
        // The fields are read through reflection because the class comes from the game's loader.
        return (Player[]) Emulator.field("SoundPlayer", "players");
    }

    private static int current()
    {
        return (Integer) Emulator.field("SoundPlayer", "current");
    }

    private static void playing(int index)
    {
        Emulator.waitFor("sound " + index + " playing", () -> current() == index && players()[index].getState() == Player.STARTED);
    }

    @Test
    public void loadPlayReplayStopReleaseAndLoadAResource() throws Exception
    {
        Emulator.bootInOwnLoader();
        Emulator.waitFor("the sound question", () -> Emulator.get("appState") == 5);
        Object sound = Emulator.gameClass("SoundPlayer").newInstance();
        // 27 sound slots, with two level bytes per slot, so slot 1 uses entries 2 and 3, slot 5
        // uses 10 and 11, and slot 6 uses 12.
        byte[][] sounds = new byte[27][];
        sounds[1] = sound(0, 5647);
        sounds[5] = sound(0, 5647);
        sounds[6] = sound(12763, 2942);
        byte[] levels = new byte[54];
        levels[2] = 1;
        levels[3] = 1;
        levels[10] = 1;
        levels[11] = 1;
        levels[12] = 2;
        Emulator.invoke(sound, "load", sounds, levels);
        // load realizes slot 5, makes a WAV player for slot 6, leaves an empty slot null and
        // clears the array it took over.
        assertEquals(Player.REALIZED, players()[5].getState());
        assertEquals("audio/x-wav", players()[6].getContentType());
        assertNull(players()[7]);
        assertNull(sounds[5]);

        // SoundPlayer is a Runnable; its thread keeps running until reset, and join waits up to 60
        // s for it to end.
        Thread thread = new Thread((Runnable) sound);
        thread.start();
        Emulator.invoke(sound, "play", 5);
        playing(5);
        Emulator.invoke(sound, "play", 1);
        playing(1);
        // Switching to sound 1 keeps sound 5's player, stopped but REALIZED.
        assertEquals(Player.REALIZED, players()[5].getState());
        // After queue, playing 5 frees slot 1's player, and playQueued brings sound 1 back.
        Emulator.invoke(sound, "queue");
        Emulator.invoke(sound, "play", 5);
        playing(5);
        assertNull(players()[1]);
        Emulator.invoke(sound, "playQueued");
        playing(1);
        Emulator.invoke(sound, "stopCurrent");
        // stopCurrent leaves no current sound (-1) and frees slot 1.
        assertEquals(-1, current());
        assertNull(players()[1]);
        Emulator.invoke(sound, "play", 1);
        playing(1);
        Emulator.invoke(sound, "reset");
        thread.join(60000);
        Emulator.invoke(sound, "release");
        assertNull(players()[5]);
        // release also drops the sound data, so the slots need loading again.
        assertNull(Emulator.field("SoundPlayer", "soundData"));

        Emulator.invoke(sound, "loadResource", "/s.bin");
        // A resource yields a single player in slot 0.
        assertEquals(1, players().length);
        assertEquals(Player.REALIZED, players()[0].getState());
        Emulator.invoke(sound, "release");
        assertNull(players()[0]);
    }
}

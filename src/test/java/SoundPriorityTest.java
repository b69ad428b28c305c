/*
 * Sets SoundPlayer's statics by hand and calls play to check its rules: a sound of higher level is
 * dropped while another plays, sounds 1 and 2 give way after seven seconds, and a slot with data
 * but no player gets one only in the cases shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundPriorityTest
{
    /**
     * The tests call play on this instance but set up only the shared statics.
     */
    private final SoundPlayer sound = new SoundPlayer();

    @Before
    public void quiet()
    {
        // Surefire runs this class in one JVM, so the statics are reset before each test to keep
        // one test's players out of the next.
        SoundPlayer.players = new Player[27];
        SoundPlayer.soundData = new byte[27][];
        SoundPlayer.levels = new byte[54];
        SoundPlayer.current = -1;
        SoundPlayer.pending = -1;
    }

    /**
     * Starts a MIDI player in slot index at the given level, as the current sound.
     */
    private static void playing(int index, int level) throws Exception
    {
        // The second level byte of slot index is at index * 2 + 1, for example 11 for slot 5.
        SoundPlayer.levels[index * 2 + 1] = (byte) level;
        SoundPlayer.players[index] = Manager.createPlayer(new ByteArrayInputStream(SoundPlayerTest.sound(0, 5647)), "audio/midi");
        SoundPlayer.players[index].start();
        SoundPlayer.current = index;
        // The seven-second rule counts from this time.
        SoundPlayer.lastPlayTime = System.currentTimeMillis();
    }

    @Test
    public void higherLevelIsDroppedWhileAnotherPlays() throws Exception
    {
        playing(5, 1);
        // Slot 6 reuses slot 5's player, so only its level, byte 13, decides.
        SoundPlayer.players[6] = SoundPlayer.players[5];
        SoundPlayer.levels[13] = 2;
        // Level 2 against a level 1 sound playing: dropped, nothing pending.
        sound.play(6);
        assertEquals(-1, SoundPlayer.pending);
        SoundPlayer.levels[13] = 1;
        // At the same level, 1, it is queued as pending.
        sound.play(6);
        assertEquals(6, SoundPlayer.pending);
    }

    @Test
    public void soundsOneAndTwoGiveWayAfterSevenSeconds() throws Exception
    {
        playing(2, 1);
        SoundPlayer.players[5] = SoundPlayer.players[2];
        // Slot 5 at level 2 against sound 2 at level 1.
        SoundPlayer.levels[11] = 2;
        sound.play(5);
        assertEquals(-1, SoundPlayer.pending);
        // Moving the last play seven seconds back lets slot 5 queue.
        SoundPlayer.lastPlayTime -= 7000;
        sound.play(5);
        assertEquals(5, SoundPlayer.pending);
    }

    @Test
    public void missingPlayerIsMadeOnlyByTheLevelRule() throws Exception
    {
        SoundPlayer.soundData[3] = SoundPlayerTest.sound(0, 5647);
        SoundPlayer.soundData[7] = SoundPlayer.soundData[3];
        // With all levels 0 and nothing playing, slot 3 gets no player, while slot 7 gets one.
        sound.play(3);
        assertNull(SoundPlayer.players[3]);
        sound.play(7);
        assertNotNull(SoundPlayer.players[7]);
        playing(5, 1);
        // Byte 7 is slot 3's level; at 1, the same as the playing sound 5, play builds slot 3's
        // player to REALIZED and queues it.
        SoundPlayer.levels[7] = 1;
        sound.play(3);
        assertEquals(Player.REALIZED, SoundPlayer.players[3].getState());
        assertEquals(3, SoundPlayer.pending);
    }
}

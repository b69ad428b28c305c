/*
 * Boots the game in its own class loader with sound on and follows the three players that
 * MainCanvas holds. Player 0 is the MIDI menu music, which the new game's fire press stops.
 * Players 1 and 2 are WAV sounds, and each is heard through an endOfMedia event while the man acts
 * in the modes picked by '3' and fire. Game state is read by name through Emulator.field and
 * reflection. Each listener goes on its player before the presses that trigger it, so an early end
 * of playback is still caught.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
    static Player player(int index)
    {
        return ((Player[]) Emulator.field("MainCanvas", "players"))[index];
    }

    private static AtomicBoolean whenEnded(Player player)
    {
        AtomicBoolean ended = new AtomicBoolean();
        // compareAndSet only acts while the flag is false, so once an endOfMedia event sets it to
        // true, no later event can clear it.
        player.addPlayerListener((p, event, data) -> ended.compareAndSet(false, "endOfMedia".equals(event)));
        return ended;
    }

    private static int manState()
    {
        // Row 0, column 0 of levelObjects is taken as the man, and his public state field is read
        // by reflection rather than through a typed reference, as the players are.
        Object man = ((Object[][]) Emulator.field("Level", "levelObjects"))[0][0];

        try
        {
            return man.getClass().getField("state").getInt(man);
        }
        catch (ReflectiveOperationException e)
        {
            // A missing or inaccessible state field fails the test instead of giving a value.
            throw new AssertionError(e);
        }
    }

    @Test
    public void menuMusicThenTheManSoundsFromTheFile()
    {
        Emulator.bootInOwnLoader();
        Emulator.toMainMenu(true);
        Emulator.waitFor("the menu music", () -> player(0).getState() == Player.STARTED);
        assertEquals("audio/midi", player(0).getContentType());
        assertEquals("audio/x-wav", player(1).getContentType());
        assertEquals("audio/x-wav", player(2).getContentType());
        Emulator.press(Emulator.FIRE);
        // In MMAPI, stopping a started player leaves it PREFETCHED, so this state shows the music
        // was stopped rather than closed.
        Emulator.waitFor("the music stopped by the new game", () -> player(0).getState() == Player.PREFETCHED);
        Emulator.waitFor("the story", () -> Emulator.get("appState") == 7 && Emulator.get("stateSubStep") > 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Both listeners are registered before the presses below, so a sound that ends quickly
        // still flips its flag.
        AtomicBoolean action = whenEnded(player(2));
        AtomicBoolean attack = whenEnded(player(1));
        Emulator.press('3');
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("mode 1", () -> Emulator.get("activeMode") == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound 2 played by the action", action::get);
        Emulator.waitFor("stance 14", () -> manState() == 14);
        Emulator.press('3');
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("mode 2", () -> Emulator.get("activeMode") == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound 1 played by the attack", attack::get);
    }
}

/*
 * Tests, in method-name order, the sound code of GameCanvas on an emulated phone booted once to
 * its menu. It checks that decodeAdpcm turns one IMA ADPCM block into 8-bit PCM, that playSound
 * chooses between players and lets them end, and that the sound setting and a hidden screen
 * silence them. All tests share that one phone, so c starts on the screen b reached with FIRE.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(true);
    }

    static int current() {
        return Phone.num("GameCanvas", "currentSound");
    }

    /** The state of player n (5: the tune), -1 where there is none. */
    static int playerState(int n) {
        Player player = (Player) ((Object[]) Phone.get("GameCanvas", "players"))[n];
        return player == null ? -1 : player.getState();
    }

    /** An IMA ADPCM wave of one block: header 1000 at step index 0, then nibbles 7 (up) twice, then 15 (down). */
    static byte[] wave() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(4 + 28 + 12 + 8 + 256));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(20));
        out.write(new byte[20]);
        out.writeBytes("fact");
        out.writeInt(Integer.reverseBytes(4));
        // 505 samples are the block header's own sample plus two per byte for the 252 bytes after
        // the 4-byte block header.
        out.writeInt(Integer.reverseBytes(505));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(256));
        // Block header: predictor 0x03E8 = 1000 read little-endian, step index 0, then a reserved
        // zero; the zeros written next fill the block out to 256 bytes.
        out.write(new byte[] {(byte) 0xE8, 0x03, 0, 0, 0x77, (byte) 0xF0});
        out.write(new byte[250]);
        return bytes.toByteArray();
    }

    @Test
    public void a_decodesAdpcmIntoAnEightBitWave() throws Exception {
        byte[] wav = (byte[]) Phone.call("GameCanvas", "decodeAdpcm", (Object) wave());
        assertEquals(44 + 505, wav.length);
        // Offsets follow the 44-byte PCM header: fmt size at 16, format 1 (PCM) at 20, channels at
        // 22, rate at 24, bits at 34, data size at 40.
        assertEquals("RIFFWAVEfmt ", new String(wav, 0, 4) + new String(wav, 8, 8));
        assertEquals(16, wav[16]);
        assertEquals(1, wav[20]);
        assertEquals(1, wav[22]);
        assertEquals(8000, (wav[24] & 255) | (wav[25] & 255) << 8);
        assertEquals(8, wav[34]);
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(505, (wav[40] & 255) | (wav[41] & 255) << 8);
        // Step index 0 gives step 7, so nibble 7 adds 7+3+1 = 11 and moves the index 8 on to step
        // 16. The next 7 adds 16+8+4+2 = 30 and reaches step 34, and 15 subtracts 34+17+8+4 = 63.
        int[] expected = {1000, 1000 + 11, 1000 + 11 + 30, 1000 + 11 + 30 - 63};
        for (int i = 0; i < expected.length; i++) {
            // Each 16-bit sample keeps its high byte with the sign bit flipped: 1000 >> 8 = 3
            // gives 131, 1041 gives 132 and 978 gives 131.
            assertEquals("sample " + i, (expected[i] >> 8) ^ 0x80, wav[44 + i] & 255);
        }
    }

    @Test
    public void b_yesPlaysTheTunesAndWavesEachToItsEnd() throws Exception {
        for (int i = 0; i < 5; i++) {
            // 200 is Player.REALIZED and 400 Player.STARTED, so each wave player is ready after
            // boot without playing.
            assertEquals("wave " + i + " realized", 200, playerState(i));
        }
        Phone.waitFor(() -> current() == 8, 10000);
        assertEquals("the title tune plays on the menu", 400, playerState(5));
        Phone.set("GameCanvas", "menuSelection", (byte) 1);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.state());
        Phone.waitFor(() -> current() == -1, 5000);
        assertEquals("the click ended by itself and its player is closed", -1, playerState(5));
        // Two rounds show that a wave which ended by itself is back at REALIZED and can start
        // again.
        for (int round = 0; round < 2; round++) {
            Phone.call("GameCanvas", "playSound", 2);
            assertEquals(2, current());
            assertEquals(400, playerState(2));
            Phone.waitFor(() -> current() == -1, 5000);
            assertEquals("ready to play again", 200, playerState(2));
        }
        // Sound 3 keeps playing when 1 is asked for, but gives way to 4, which stops its player
        // back to REALIZED.
        Phone.call("GameCanvas", "playSound", 3);
        Phone.call("GameCanvas", "playSound", 1);
        assertEquals("a lower number waits", 3, current());
        Phone.call("GameCanvas", "playSound", 4);
        assertEquals("a higher number wins", 4, current());
        assertEquals(200, playerState(3));
        Phone.waitFor(() -> current() == -1, 5000);
    }

    @Test
    public void c_musicOffSilencesEverySoundAndHidingStopsTheMusic() throws Exception {
        Phone.call("GameCanvas", "playSound", 8);
        Phone.set("GameCanvas", "soundSelection", (byte) 0);
        Phone.press(Phone.FIRE);
        // Choosing sound option 0 with FIRE turns sound off: the tune stops and its slot is
        // emptied.
        assertEquals(-1, current());
        assertEquals("what played stops", -1, playerState(5));
        // With sound off, requests are dropped, so nothing becomes current and player 4 stays
        // unstarted.
        Phone.call("GameCanvas", "playSound", 9);
        Phone.call("GameCanvas", "playSound", 4);
        assertEquals(-1, current());
        assertEquals(200, playerState(4));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> current() == -1, 5000);
        Phone.call("GameCanvas", "playSound", 3);
        assertEquals("music on plays again", 3, current());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> current() == 8, 10000);
        // Making another screen current hides the game, which must stop the tune; the game screen
        // is put back at the end.
        Displayable game = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("Call"));
        Phone.waitFor(() -> current() == -1, 5000);
        assertEquals(-1, playerState(5));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(game);
    }
}

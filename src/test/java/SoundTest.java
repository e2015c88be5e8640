import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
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
        out.writeInt(Integer.reverseBytes(505));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(256));
        out.write(new byte[] {(byte) 0xE8, 0x03, 0, 0, 0x77, (byte) 0xF0});
        out.write(new byte[250]);
        return bytes.toByteArray();
    }

    @Test
    public void decodesAdpcmIntoAnEightBitWave() throws Exception {
        byte[] wav = (byte[]) Phone.call("GameCanvas", "decodeAdpcm", (Object) wave());
        assertEquals(44 + 505, wav.length);
        assertEquals("RIFFWAVEfmt ", new String(wav, 0, 4) + new String(wav, 8, 8));
        assertEquals(16, wav[16]);
        assertEquals(1, wav[20]);
        assertEquals(1, wav[22]);
        assertEquals(8000, (wav[24] & 255) | (wav[25] & 255) << 8);
        assertEquals(8, wav[34]);
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(505, (wav[40] & 255) | (wav[41] & 255) << 8);
        int[] expected = {1000, 1000 + 11, 1000 + 11 + 30, 1000 + 11 + 30 - 63};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("sample " + i, (expected[i] >> 8) ^ 0x80, wav[44 + i] & 255);
        }
    }
}

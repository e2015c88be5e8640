/*
 * Drives the game's main menu by key presses and checks each screen by reading static fields of
 * GameCanvas through Phone. One emulator is booted for the whole class, and the tests run in name
 * order, each starting from the screen the previous one left. So the letter prefixes fix the
 * order, and every test but the last has to end back on the main menu (screen 3). The last test
 * quits the MIDlet, so nothing can run after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING runs a_ through g_ in that order, which the shared screen state depends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(false);
    }

    /** From the first menu item, steps to the right, then select. */
    static void openMenuItem(int steps) throws Exception {
        Phone.waitFor(() -> Phone.state() == 3, 5000);
        // Writing the selection directly, instead of counting presses, keeps the result
        // independent of where an earlier test left the cursor.
        Phone.set("GameCanvas", "menuSelection", (byte) 0);
        for (int i = 0; i < steps; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_startAnswersTheSoundQuestion() throws Exception {
        assertEquals(3, Phone.state());
        assertFalse("no turns music off", (Boolean) Phone.get("GameCanvas", "musicOn"));
        assertEquals("the strings are loaded", "New game", ((String[]) Phone.get("GameCanvas", "strings"))[32]);
    }

    @Test
    public void b_mainMenuScrollsAndLeavesContinueOut() throws Exception {
        assertEquals(0, Phone.num("GameCanvas", "menuSelection"));
        Phone.press(Phone.LEFT);
        // From item 0, LEFT wraps round to the last item, so index 5 means there are six items.
        assertEquals("six items without a saved mission", 5, Phone.num("GameCanvas", "menuSelection"));
        // The two RIGHT presses go from 5 to 0 by wrapping, then to 1.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("GameCanvas", "menuSelection"));
        Phone.press(Phone.FIRE);
        assertEquals("the second item is Sound, not Continue", 5, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        // LEFT moves the cursor from 1 back to 0.
        Phone.press(Phone.LEFT);
    }

    @Test
    public void c_soundOptionsToggleAndReturn() throws Exception {
        openMenuItem(1);
        assertEquals(5, Phone.state());
        // Each FIRE toggles the highlighted option, so two presses restore it; the test ends with
        // music off and messages on, as it began.
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GameCanvas", "musicOn"));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvas", "musicOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvas", "messagesOn"));
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GameCanvas", "messagesOn"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.state());
    }

    @Test
    public void d_helpShowsTheVersionAndPages() throws Exception {
        openMenuItem(4);
        assertEquals(6, Phone.state());
        String help = ((String[]) Phone.get("GameCanvas", "strings"))[28];
        assertTrue(help.contains("Version 1.0.0") && !help.contains("|"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("more turns the page", Phone.num("GameCanvas", "textOffset") > 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.state());
        // Leaving help sets the page offset back to 0.
        assertEquals(0, Phone.num("GameCanvas", "textOffset"));
    }

    @Test
    public void e_aboutHasTwoPages() throws Exception {
        openMenuItem(3);
        assertEquals(7, Phone.state());
        assertEquals(0, Phone.num("GameCanvas", "stateCounter"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.num("GameCanvas", "stateCounter"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.state());
    }

    @Test
    public void f_highScoresHoldTheDefaultsInRms() throws Exception {
        openMenuItem(2);
        assertEquals(8, Phone.state());
        // The table is cloned so that the write below cannot change the copy being checked.
        byte[] table = ((byte[]) Phone.get("GameCanvas", "scoreRecords")).clone();
        assertEquals("Ace", new String(table, 4, 3));
        // Records are 10 bytes long with the name from byte 4, so "Gator" at byte 64 is the name
        // of record 6, the last of the seven checked.
        assertEquals("Gator", new String(table, 64, 5));
        for (int i = 1; i < 7; i++) {
            assertTrue("sorted", score(table, i - 1) > score(table, i));
        }
        ((byte[]) Phone.get("GameCanvas", "scoreRecords"))[4] = 'X';
        // With false, the call is expected to put the stored table back over the changed byte,
        // turning 'X' back into "Ace".
        Phone.call("GameCanvas", "saveScores", false);
        assertEquals("read back from the record store", "Ace", new String((byte[]) Phone.get("GameCanvas", "scoreRecords"), 4, 3));
        Phone.press(Phone.LEFT_SOFT);
        Phone.frames(3);
        assertEquals(3, Phone.state());
    }

    static int score(byte[] t, int i) {
        // Reads a big-endian 32-bit score from the first four bytes of record i; & 255 stops
        // negative bytes from sign-extending, so the bytes 0, 0, 0x13, 0x88 give 5000.
        return (t[i * 10] & 255) << 24 | (t[i * 10 + 1] & 255) << 16 | (t[i * 10 + 2] & 255) << 8 | (t[i * 10 + 3] & 255);
    }

    @Test
    public void g_exitAsksFirst() throws Exception {
        openMenuItem(5);
        assertEquals(21, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.state());
        // The cursor is still on the exit item, so FIRE opens the question again.
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.state());
        // The key goes straight to the emulator because Phone.press waits for frames afterwards,
        // and once the game has quit the frame counter may stop changing, so that wait would time
        // out.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.get("GameCanvas", "midlet") == null, 5000);
        assertFalse((Boolean) Phone.get("GameCanvas", "running"));
    }
}

/*
 * Runs scripted parts of several missions reached through level select. These are portrait
 * messages that pause play, a trigger that starts a cutscene, a message waiting for one key, the
 * objective arrow, a storm effect, the last boss, and the ending and credits. It then calls the
 * message queue and the high-score insertion directly. One emulator is booted for the class and
 * the tests run in name order, each starting where the last one left off. So each test that starts
 * a mission relies on the one before it having returned to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(false);
    }

    /**
     * levelSelect leaves mission n's map open, and FIRE there starts loading, which gets up to 20
     * seconds to reach play (screen 4).
     */
    static void startMission(int n) throws Exception {
        Phone.levelSelect(n);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 20000);
    }

    /**
     * Holds a key until the condition is true rather than for a fixed number of frames, so the
     * walk stops where the test needs it.
     */
    static void walkUntil(int key, java.util.function.BooleanSupplier done) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            Phone.waitFor(done, 20000);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        Phone.frames(2);
    }

    static int hero(String name) {
        return Phone.of(Phone.get("GameObject", "hero"), name);
    }

    static int head() {
        // The type of the message at the head of the queue.
        return ((byte[]) Phone.get("GameCanvas", "messageTypes"))[Phone.num("GameCanvas", "messageHead")];
    }

    @Test
    public void a_portraitMessageHoldsPlayUntilFive() throws Exception {
        startMission(2);
        Phone.waitFor(() -> Phone.num("GameCanvas", "messageCount") > 0, 10000);
        Phone.frames(2);
        // The head message is expected to be type 16 with portrait sprite 5, and play stays paused
        // until FIRE.
        assertEquals(16, head());
        assertEquals("the portrait's sprite", 5, Phone.num("GameCanvas", "messageSprite"));
        assertTrue((Boolean) Phone.get("GameCanvas", "paused"));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvas", "paused"));
        assertNotNull("the door is shut", Phone.get("GameCanvas", "doorRect"));
    }

    @Test
    public void b_triggerStartsASkippableCutscene() throws Exception {
        // Walks right to x 68, then down until a trigger hands control to a script object
        // (focusObject).
        walkUntil(Phone.RIGHT, () -> hero("posX") >= 68 << 8);
        walkUntil(Phone.DOWN, () -> Phone.get("GameCanvas", "focusObject") != null);
        assertFalse((Boolean) Phone.get("GameCanvas", "canMove"));
        // By transition step 5, the script is expected to have moved the hero to y 40 and made it
        // say strings[3].
        Phone.waitFor(() -> Phone.num("GameCanvas", "transitionStep") == 5, 5000);
        assertEquals("moved by the script", 40 << 8, hero("posY"));
        Object hero = Phone.get("GameObject", "hero");
        assertEquals("and speaks", ((String[]) Phone.get("GameCanvas", "strings"))[3], Phone.field(hero, "speech").get(hero));
        // FIRE skips the rest of the cutscene: the script object is cleared, the door is gone, and
        // the tile at (68, 92) becomes walkable.
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertNull(Phone.get("GameCanvas", "focusObject"));
        assertNull("the door opened", Phone.get("GameCanvas", "doorRect"));
        assertTrue((Boolean) Phone.call("GameCanvas", "isWalkable", 68, 92, false));
    }

    @Test
    public void c_keyMessageWaitsForItsKey() throws Exception {
        Phone.waitFor(() -> Phone.num("GameCanvas", "messageCode") != 0, 5000);
        assertEquals(0x4000, Phone.num("GameCanvas", "messageCode"));
        // The message that follows holds play until '7' is pressed; FIRE, which the assertion text
        // calls 5, does not end it.
        Phone.press(Phone.FIRE);
        assertTrue("5 does not end it", Phone.num("GameCanvas", "messageCode") != 0);
        Phone.press('7');
        assertEquals(0, Phone.num("GameCanvas", "messageCode"));
        assertTrue((Boolean) Phone.get("GameCanvas", "canMove"));
    }

    @Test
    public void d_arrowPointsToTheObjectiveUntilReached() throws Exception {
        // Slot 3 of the objects is what the arrow tracks, the same slot checked as the goal below.
        assertEquals(3, Phone.num("GameObject", "trackedIndex"));
        boolean seen = false;
        // The pixel is sampled for up to 12 frames, stopping at the first frame that shows the
        // arrow's colour.
        for (int i = 0; i < 12 && !seen; i++) {
            Phone.frames(1);
            seen = Phone.pixel(106, 132) == 0x183058;
        }
        assertTrue("the arrow at the screen's edge", seen);
        walkUntil(Phone.DOWN, () -> hero("posY") >= 120 << 8);
        // Walking right ends when the mission is won (screen 13), and the goal is then expected to
        // be marked as arrived.
        walkUntil(Phone.RIGHT, () -> Phone.state() == 13);
        Object goal = ((Object[]) Phone.get("GameCanvas", "objects"))[3];
        assertEquals(1, Phone.of(goal, "arrived"));
        Phone.waitFor(() -> Phone.state() == 14, 20000);
        // These presses leave the results screen (14) and must end on the main menu, because the
        // next test's levelSelect waits only five seconds for screen 3.
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void e_lightningShowsInTheStorm() throws Exception {
        startMission(6);
        // The test only waits for mission 6's effect to turn on, then leaves the mission.
        Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "effectActive"), 10000);
        Phone.press(Phone.RIGHT_SOFT);
        // Pause item 4 is chosen directly and the right soft key then answers, which has to bring
        // back the main menu for the next mission start.
        Phone.set("GameCanvas", "pauseSelection", (byte) 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void f_beatingTheBossWinsTheLastMission() throws Exception {
        startMission(8);
        Phone.waitFor(() -> Phone.num("GameCanvas", "messageCount") > 0, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.get("GameObject", "boss") != null, 5000);
        Phone.frames(2);
        assertEquals("the HUD shows its charges", 3, Phone.num("GameCanvas", "lastHudValue"));
        Object boss = Phone.get("GameObject", "boss");
        // A boss hp of 0 while charges are left costs one charge and refills hp to 100; once
        // charges are 0, a second hp of 0 ends the mission (screen 13).
        Phone.put(boss, "hp", 0);
        Phone.frames(2);
        assertEquals(2, Phone.num("GameObject", "charges"));
        assertEquals(100, Phone.of(boss, "hp"));
        Phone.set("GameObject", "charges", 0);
        Phone.put(boss, "hp", 0);
        Phone.waitFor(() -> Phone.state() == 13, 5000);
    }

    @Test
    public void g_endOfTheGame() throws Exception {
        Phone.waitFor(() -> Phone.state() == 14, 20000);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // The score is set before the results close, so 50000 tops the table and lands in slot 0
        // under the name "Aaa" that the assertion expects.
        Phone.set("GameObject", "score", 50000);
        Phone.press(Phone.FIRE);
        assertEquals("the ending", 20, Phone.state());
        int slot = Phone.num("GameCanvas", "highScoreSlot");
        byte[] table = (byte[]) Phone.get("GameCanvas", "scoreRecords");
        assertEquals("Aaa", new String(table, slot * 10 + 4, 3));
        assertEquals(0, slot);
        assertEquals(50000, FrontEndTest.score(table, slot));
        Phone.frames(25);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 20000);
        // After the ending, level 9 runs as the credits, driven by a script object, and its scroll
        // cursor goes negative as the text moves.
        assertEquals(9, Phone.num("GameCanvas", "levelIndex"));
        Phone.frames(2);
        assertNotNull("the credits run a script", Phone.get("GameCanvas", "focusObject"));
        Phone.frames(60);
        assertTrue("the text scrolls", Phone.num("GameCanvas", "scrollCursor") < 0);
        // The credits end on the high-score screen with the new entry blinking, and back on the
        // main menu, New game opens name entry again.
        Phone.waitFor(() -> Phone.state() == 8, 60000);
        assertTrue("the new entry blinks", (Boolean) Phone.get("GameCanvas", "showingHighScores"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 3, 5000);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals("a new game starts afresh", 16, Phone.state());
    }

    @Test
    public void h_messageQueue() throws Exception {
        // Kind 2 with no text clears the queue, so the test starts empty.
        Phone.call("GameCanvas", "queueMessage", 2, null, 0);
        String[] texts = {"one", "two", "three", "four"};
        // Three texts fit, and the fourth is refused with false.
        for (int i = 0; i < 3; i++) {
            assertTrue((Boolean) Phone.call("GameCanvas", "queueMessage", 0, texts[i], 0));
        }
        assertFalse("full", (Boolean) Phone.call("GameCanvas", "queueMessage", 0, texts[3], 0));
        // Kind 1 with no text, followed by "three" again, is expected to return true yet leave two
        // messages, which is the repeated case in the assertion.
        Phone.call("GameCanvas", "queueMessage", 1, null, 0);
        assertTrue((Boolean) Phone.call("GameCanvas", "queueMessage", 0, texts[2], 0));
        assertEquals("repeated", 2, Phone.num("GameCanvas", "messageCount"));
        Phone.call("GameCanvas", "queueMessage", 2, null, 0);
        assertEquals("cleared", 0, Phone.num("GameCanvas", "messageCount"));
        Phone.set("GameCanvas", "messagesOn", false);
        // With messages off, a text whose last argument is 0 is refused, while one with 20 is
        // still taken.
        assertFalse("messages off", (Boolean) Phone.call("GameCanvas", "queueMessage", 0, texts[0], 0));
        assertTrue((Boolean) Phone.call("GameCanvas", "queueMessage", 0, texts[0], 20));
        Phone.set("GameCanvas", "messagesOn", true);
        // Messages are turned back on and the queue is cleared, so nothing is left over.
        Phone.call("GameCanvas", "queueMessage", 2, null, 0);
    }

    @Test
    public void i_highScoreInsertionOrder() throws Exception {
        byte[] table = (byte[]) Phone.get("GameCanvas", "scoreRecords");
        for (int i = 0; i < 7; i++) {
            // Builds seven records with scores falling from 7000 to 1000, written as two 16-bit
            // halves with the high half 0, so score() reads 5000 for record 2. Each name is a
            // single letter, from 'a' to 'g'.
            Phone.call("GameCanvas", "writeU16", table, i * 10 + 2, 7000 - i * 1000);
            Phone.call("GameCanvas", "writeU16", table, i * 10, 0);
            table[i * 10 + 4] = (byte) ('a' + i);
        }
        Phone.set("GameCanvas", "playerNameChars", new char[] {'Z', 'o', 'e', 0, 0});
        // Slot 7 is one past the last of the seven records.
        Phone.set("GameCanvas", "highScoreSlot", (byte) 7);
        Phone.set("GameObject", "score", 4500);
        // With true the score is inserted: 4500 falls between 5000 and 4000, so it takes slot 3,
        // 'd' with 4000 moves to slot 4, and 'g' drops off, leaving 'f' last at bytes 60 to 69.
        Phone.call("GameCanvas", "saveScores", true);
        assertEquals(3, Phone.num("GameCanvas", "highScoreSlot"));
        assertEquals(4500, FrontEndTest.score(table, 3));
        assertEquals('Z', table[34]);
        assertEquals("lower ones move down", 'd', table[44]);
        assertEquals(4000, FrontEndTest.score(table, 4));
        assertEquals("the last drops out", 'f', table[64]);
    }
}

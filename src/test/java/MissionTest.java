/*
 * Plays into the first mission by key presses: name entry with multi-tap letters, the mission map,
 * loading, walking and the pause menu. It then calls GameCanvas and GameObject directly to check
 * walkability, object slots and camera limits. The tests share one booted emulator and run in name
 * order, each continuing from where the last one stopped, so a test that ends on an unexpected
 * screen breaks the tests after it. Object fields are read through Phone.of, and positions are
 * fixed-point with 8 fractional bits.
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

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(false);
    }

    /**
     * The hero is read from the static field on every call, so a replaced hero object is seen.
     */
    static Object hero() {
        return Phone.get("GameObject", "hero");
    }

    static int heroNum(String name) {
        return Phone.of(hero(), name);
    }

    @Test
    public void a_nameEntryTakesMultiTapLetters() throws Exception {
        // On the main menu with the cursor at item 0, FIRE opens name entry (screen 16).
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.state());
        for (int i = 0; i < 3; i++) {
            Phone.press('*');
        }
        // After the three '*' presses the name is still empty, and the next assertion expects the
        // right soft key to refuse it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("an empty name is not taken", 16, Phone.state());
        // Multi-tap: two presses of '2' give that key's second letter, and '3' starts a new
        // letter, giving "Bd" as asserted below.
        Phone.press('2');
        Phone.press('2');
        Phone.press('3');
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, Phone.state());
        assertEquals("Bd", ((String) Phone.get("GameCanvas", "playerName")).trim());
        // Byte 6 of the level record is expected to hold the first letter of the entered name.
        assertEquals("saved with the name", 'B', ((byte[]) Phone.get("GameCanvas", "levelRecord"))[6]);
    }

    @Test
    public void b_missionMapAsksBeforeTheMenu() throws Exception {
        Phone.frames(3);
        assertNotNull(Phone.get("GameCanvas", "backgroundImage"));
        // The left soft key opens the question (screen 21), and a second left soft press answers
        // no, which stays on the map.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(21, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(18, Phone.state());
    }

    @Test
    public void c_loadingStartsTheMission() throws Exception {
        Phone.press(Phone.FIRE);
        String tip = (String) Phone.get("GameCanvas", "messageText");
        assertTrue("a loading tip", tip.startsWith("Tip"));
        // Loading can take a while, hence the 20-second limit before play (screen 4).
        Phone.waitFor(() -> Phone.state() == 4, 20000);
        assertTrue("the start effect opens the screen", (Boolean) Phone.get("GameCanvas", "fadingOut"));
        assertEquals(7, Phone.num("GameCanvas", "fixedObjectCount") + 2);
        assertNotNull(Phone.get("GameObject", "companion"));
        Phone.frames(30);
        assertFalse((Boolean) Phone.get("GameCanvas", "fadingOut"));
    }

    @Test
    public void d_heroWalksScrollsAndIsFollowed() throws Exception {
        int x = heroNum("posX");
        Phone.hold(Phone.DOWN, 30);
        // 24 << 8 is 24 whole units in the 8-bit fixed-point position.
        assertTrue(heroNum("posY") > 24 << 8);
        assertTrue("the map scrolls", Phone.num("GameObject", "cameraY") > 0);
        // After '4' has been held for 30 frames, the hero is expected at x 12 whole units, where a
        // wall stops it.
        Phone.hold('4', 30);
        assertEquals("the wall stops the hero", 12, heroNum("posX") >> 8);
        Object companion = Phone.get("GameObject", "companion");
        Phone.frames(40);
        int dx = Math.abs(Phone.of(companion, "posX") - heroNum("posX"));
        int dy = Math.abs(Phone.of(companion, "posY") - heroNum("posY"));
        // The hero and the companion must be within 32 units of each other, counting the x and y
        // distances together.
        assertTrue("the companion follows", dx + dy <= 32 << 8);
        assertEquals("HUD rounds and clips", 30 + (3 << 9), Phone.num("GameCanvas", "lastHudValue"));
        assertEquals("HUD lives", 2, Phone.num("GameCanvas", "lastLives"));
        // This checks the starting x that was read before the walk.
        assertTrue(x > 0);
    }

    @Test
    public void e_pauseMenuStopsTheClock() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.state());
        // The clock mark must stay the same over ten paused frames.
        int mark = Phone.num("GameObject", "timeMark");
        Phone.frames(10);
        assertEquals(mark, Phone.num("GameObject", "timeMark"));
        // The pause cursor stays where it was left, so each DOWN here reaches the next item:
        // sound, then about, then the mission map.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("sound", 5, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("about", 7, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("mission map asks first", 21, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, Phone.state());
        // Setting the selection directly to the first item makes FIRE resume play.
        Phone.set("GameCanvas", "pauseSelection", (byte) 0);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        Object canvas = Phone.get("BIA", "canvas");
        // hideNotify and then showNotify imitate the phone hiding and showing the canvas; the game
        // is expected to come back in the pause menu rather than in play.
        call(canvas, "hideNotify");
        call(canvas, "showNotify");
        Phone.frames(2);
        assertEquals("shown again in the pause menu", 11, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.state());
    }

    static void call(Object obj, String name) throws Exception {
        // getDeclaredMethod finds protected and private methods too, but only those declared on
        // the object's own class, not inherited ones.
        java.lang.reflect.Method m = obj.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(obj);
    }

    @Test
    public void f_walkability() throws Exception {
        assertFalse("wall", (Boolean) Phone.call("GameCanvas", "isWalkable", 4, 4, false));
        assertTrue("ground", (Boolean) Phone.call("GameCanvas", "isWalkable", 12, 12, false));
        assertFalse("low wall blocks walking", (Boolean) Phone.call("GameCanvas", "isWalkable", 124, 20, false));
        // A third argument of true asks about a shot's path, which crosses the low wall that
        // blocks walking at the same spot.
        assertTrue("shots pass low walls", (Boolean) Phone.call("GameCanvas", "isWalkable", 124, 20, true));
        assertFalse("water", (Boolean) Phone.call("GameCanvas", "isWalkable", 120, 110, true));
        // Coordinates here are whole units, matching the hero's x of 12 from the walk; -1 lies off
        // the map.
        assertFalse("off the map", (Boolean) Phone.call("GameCanvas", "isWalkable", -1, 12, true));
    }

    @Test
    public void g_releasedObjectsComeBackAsTheyWere() throws Exception {
        Object[] objects = (Object[]) Phone.get("GameCanvas", "objects");
        Object goal = Phone.call("GameCanvas", "spawnObject", 3);
        // The position is set before storeState, so the saved state holds x 100.
        Phone.put(goal, "posX", 100 << 8);
        goal.getClass().getMethod("storeState").invoke(goal);
        goal.getClass().getMethod("release").invoke(goal);
        // The array is read live, so the release clearing slot 3 shows up here.
        assertNull(objects[3]);
        Object again = Phone.call("GameCanvas", "spawnObject", 3);
        // The second spawn builds a new object but restores the stored x.
        assertTrue(again != goal);
        assertEquals(100 << 8, Phone.of(again, "posX"));
    }

    @Test
    public void h_cameraStopsAtTheMapEdges() throws Exception {
        // Moving is turned off before the hero is placed by hand.
        Phone.set("GameCanvas", "canMove", false);
        Phone.put(hero(), "posX", 2 << 8);
        Phone.put(hero(), "posY", 2 << 8);
        // reset(true) recomputes the camera from the hero's position; at (2, 2) it is clamped to
        // the top-left corner, 0 and 0.
        Phone.call("GameObject", "reset", true);
        assertEquals(0, Phone.num("GameObject", "cameraX"));
        assertEquals(0, Phone.num("GameObject", "cameraY"));
        Phone.put(hero(), "posX", 159 << 8);
        Phone.put(hero(), "posY", 143 << 8);
        Phone.call("GameObject", "reset", true);
        // Near the far corner the camera is clamped so its view ends at the edge: 160 - 128 = 32
        // units across and 144 - 120 = 24 down, and viewRight is 32 + 128 = 160 units.
        assertEquals((160 - 128) << 8, Phone.num("GameObject", "cameraX"));
        assertEquals((144 - 120) << 8, Phone.num("GameObject", "cameraY"));
        assertEquals((160 << 8), Phone.num("GameObject", "viewRight"));
    }
}

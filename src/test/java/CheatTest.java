/*
 * Checks the typed cheat codes in one running game, starting from a mission picked through the
 * level-select code. The tests run in name order, and each builds on the state the previous one
 * left.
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
public class CheatTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(false);
    }

    /**
     * Two frames after the last key let the game act on the sequence.
     */
    static void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            Phone.press(key);
        }
        Phone.frames(2);
    }

    static Object hero() {
        return Phone.get("GameObject", "hero");
    }

    @Test
    public void a_levelSelectStartsTheChosenMission() throws Exception {
        type("#3131");
        assertEquals(15, Phone.state());
        Phone.press(Phone.UP);
        assertEquals("nine missions", 8, Phone.num("GameCanvas", "levelSelection"));
        // UP is expected to land on 8, so four DOWN presses wrap to (8 + 4) mod 9 = 3, the mission
        // checked below.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.state());
        assertEquals(3, Phone.num("GameCanvas", "levelIndex"));
        assertEquals("Aaa", ((String) Phone.get("GameCanvas", "playerName")).trim());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 20000);
        Phone.frames(30);
    }

    @Test
    public void b_refillCheatTogglesOnAndOff() throws Exception {
        type("#1919");
        assertTrue(((boolean[]) Phone.get("GameCanvas", "cheatToggles"))[0]);
        Object hero = hero();
        // Drains every stat the refill cheat restores; two frames later each must be back at its
        // starting value.
        Phone.put(hero, "hp", 1);
        Phone.put(hero, "reloadTimer", 0);
        Phone.put(hero, "ammo", 0);
        Phone.put(hero, "lives", 0);
        Phone.frames(2);
        assertEquals(Phone.of(hero, "maxHp"), Phone.of(hero, "hp"));
        assertEquals(30, Phone.of(hero, "reloadTimer"));
        assertEquals(Phone.num("GameObject", "charges"), Phone.of(hero, "ammo"));
        assertEquals(Phone.num("GameObject", "savedLives"), Phone.of(hero, "lives"));
        assertEquals(Phone.num("GameObject", "savedAmmoA"), Phone.num("GameObject", "ammoA"));
        type("#1919");
        assertFalse(((boolean[]) Phone.get("GameCanvas", "cheatToggles"))[0]);
        // With the cheat off, a changed hp must stay as it was set.
        Phone.put(hero, "hp", 5);
        Phone.frames(2);
        assertEquals(5, Phone.of(hero, "hp"));
    }

    @Test
    public void c_clearEffectsAndScoreCheatsRunOnce() throws Exception {
        Phone.press(Phone.FIRE);
        Object[] objects = (Object[]) Phone.get("GameCanvas", "objects");
        // The shot is expected in the first slot after the fixed objects, the slot the clear cheat
        // must empty.
        int fixed = Phone.num("GameCanvas", "fixedObjectCount");
        assertNotNull("a shot", objects[fixed]);
        Phone.set("GameCanvas", "effectActive", true);
        type("#7373");
        assertNull("effects cleared", objects[fixed]);
        assertFalse((Boolean) Phone.get("GameCanvas", "effectActive"));
        // This toggle is already false after one use, unlike the refill cheat, which stays on.
        assertFalse("once", ((boolean[]) Phone.get("GameCanvas", "cheatToggles"))[1]);
        int level = Phone.num("Hero", "level");
        type("#9797");
        assertFalse(((boolean[]) Phone.get("GameCanvas", "cheatToggles"))[2]);
        assertEquals("the next promotion", level + 1, Phone.num("Hero", "level"));
        // The promotion cheat must lift score to at least the old level's target times 800.
        assertTrue(Phone.num("GameObject", "score") >= ((int[]) Phone.get("Hero", "levelTargets"))[level] * 800);
    }

    @Test
    public void d_aWrongKeyEndsTheSequence() throws Exception {
        // The third key breaks every known code, so typing the rest of a valid code afterwards
        // must trigger nothing and leave play running.
        type("#11");
        assertFalse((Boolean) Phone.get("GameCanvas", "cheatActive"));
        type("919");
        boolean[] toggles = (boolean[]) Phone.get("GameCanvas", "cheatToggles");
        assertFalse(toggles[0] || toggles[1] || toggles[2]);
        assertEquals(4, Phone.state());
    }
}

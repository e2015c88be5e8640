/*
 * Plays through missions with simulated key presses and checks combat, saving, continuing and game
 * over. The tests run in name order and share one game, so each starts where the previous one
 * ended, and e_ runs fifth although it is written last. Positions are fixed point with 8 fraction
 * bits, so targets are given in whole units and values are written with << 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Starts a new game from the menu and waits for state 4, which every test treats as play.
        Phone.toMenu(false);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 20000);
    }

    static Object hero() {
        return Phone.get("GameObject", "hero");
    }

    /**
     * Holds a key down through the display until the hero's coordinate in whole units reaches
     * target; RIGHT and DOWN wait for it to grow, and other keys wait for it to shrink.
     */
    static void walk(int key, String axis, int target) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            Phone.waitFor(() -> (key == Phone.RIGHT || key == Phone.DOWN) ? Phone.of(hero(), axis) >> 8 >= target : Phone.of(hero(), axis) >> 8 <= target, 20000);
        } finally {
            // Released in finally, so a timeout does not leave the key held for later tests.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        Phone.frames(2);
    }

    static void face(int key) throws Exception {
        Phone.press(key);
    }

    @Test
    public void a_winningTheFirstMissionSavesProgress() throws Exception {
        walk(Phone.RIGHT, "posX", 72);
        walk(Phone.DOWN, "posY", 120);
        Phone.waitFor(() -> Phone.state() == 13, 5000);
        Phone.waitFor(() -> Phone.state() == 14, 20000);
        Phone.frames(20);
        int bonus = Phone.num("GameObject", "missionBonus");
        int score = Phone.num("GameObject", "score");
        assertTrue(bonus >= 500);
        Phone.press(Phone.FIRE);
        assertEquals("the bonus is counted into the score", score + bonus, Phone.num("GameObject", "score"));
        assertEquals(0, Phone.num("GameObject", "missionBonus"));
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.state());
        assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
        byte[] record = (byte[]) Phone.get("GameCanvas", "levelRecord");
        assertEquals("the next mission is saved", 1, record[0]);
        // The score is saved big-endian in bytes 4 and 5; for example 3 and 32 read as 3 << 8 | 32
        // = 800.
        assertEquals(score + bonus, (record[4] & 255) << 8 | (record[5] & 255));
    }

    @Test
    public void b_continueAfterANewStartResumesTheNextMission() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state() == 3, 5000);
        byte[] record = (byte[]) Phone.get("GameCanvas", "levelRecord");
        int saved = (record[4] & 255) << 8 | (record[5] & 255);
        // Wipes the index, name and score so the assertion below can pass only if
        // saveProgress(false, true) reads them back from the record.
        Phone.set("GameCanvas", "levelIndex", (byte) 0);
        Phone.set("GameCanvas", "playerNameChars", new char[5]);
        Phone.set("GameObject", "score", 0);
        Phone.call("GameCanvas", "saveProgress", false, true);
        assertEquals("read back at start", 1, Phone.num("GameCanvas", "levelIndex"));
        Phone.set("GameCanvas", "menuSelection", (byte) 0);
        Phone.frames(2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("Continue", 18, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 20000);
        assertEquals(saved, Phone.num("GameObject", "score"));
        assertEquals(1, Phone.num("GameCanvas", "fixedObjectCount") - 8);
    }

    @Test
    public void c_rifleCountsRoundsAndLoadsClips() throws Exception {
        // A message waiting at mission start must pause play until FIRE dismisses it.
        Phone.waitFor(() -> Phone.num("GameCanvas", "messageCount") > 0, 10000);
        Phone.frames(2);
        assertTrue("a stopping message holds play", (Boolean) Phone.get("GameCanvas", "paused"));
        Phone.press(Phone.FIRE);
        assertFalse("until 5", (Boolean) Phone.get("GameCanvas", "paused"));
        Object hero = hero();
        face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // A fresh clip holds 30 rounds, so one shot leaves 29.
        assertEquals(29, Phone.of(hero, "reloadTimer"));
        Object shot = Phone.objectOfType(5);
        assertNotNull("a shot flies", shot);
        assertTrue("the way the hero faces", Phone.of(shot, "velX") > 0);
        Phone.put(hero, "reloadTimer", 1);
        Phone.press(Phone.FIRE);
        assertEquals("a new clip", 30, Phone.of(hero, "reloadTimer"));
        // Level 0 starts with 2 clips; taking one for the refill leaves 1.
        assertEquals(1, Phone.of(hero, "ammo"));
        Phone.put(hero, "reloadTimer", 0);
        Phone.put(hero, "ammo", 0);
        // With no clip and no rounds left, the assertion expects 6 rounds back after 50 frames.
        Phone.frames(50);
        assertEquals("rounds come back after a while", 6, Phone.of(hero, "reloadTimer"));
    }

    @Test
    public void d_grenadesAndTheSecondWeapon() throws Exception {
        Object hero = hero();
        // ammoA at -1 means grenades are not carried; the weapon key must then leave the rifle,
        // weapon 0, selected.
        assertEquals("not carried yet", -1, Phone.num("GameObject", "ammoA"));
        Phone.press('0');
        assertEquals("nothing to switch to", 0, Phone.num("GameObject", "weapon"));
        // Walks to two pickups in turn: the first must add grenades, and the second must add ammo
        // for weapon 2.
        walk(Phone.RIGHT, "posX", 40);
        walk(Phone.DOWN, "posY", 40);
        Phone.frames(2);
        int grenades = Phone.num("GameObject", "ammoA");
        assertTrue("picked up", grenades > 0);
        walk(Phone.LEFT, "posX", 24);
        walk(Phone.DOWN, "posY", 60);
        assertTrue(Phone.num("GameObject", "ammoB") > 0);
        Phone.press('0');
        assertEquals(1, Phone.num("GameObject", "weapon"));
        assertNotNull(Phone.field(hero, "weaponEffect").get(hero));
        Phone.press(Phone.FIRE);
        assertEquals(grenades - 1, Phone.num("GameObject", "ammoA"));
        // Type 9 is what Hero.fire spawns for weapon 1; a positive depthOffset shows it has left
        // the ground.
        Object grenade = Phone.objectOfType(9);
        assertNotNull(grenade);
        assertTrue("in the air", Phone.of(grenade, "depthOffset") > 0);
        Phone.waitFor(() -> Phone.objectOfType(11) != null, 5000);
        Phone.press('0');
        assertEquals(2, Phone.num("GameObject", "weapon"));
        // With one round left, firing empties weapon 2, and three frames later the selection must
        // be back on 0.
        Phone.set("GameObject", "ammoB", 1);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals("an empty weapon falls back to the rifle", 0, Phone.num("GameObject", "weapon"));
    }

    @Test
    public void f_enemiesNoticeShootAndDie() throws Exception {
        Object hero = hero();
        Object enemy = Phone.call("GameCanvas", "spawnObject", 2);
        // Places hero and enemy 60 units apart on the same row.
        Phone.put(hero, "posX", 70 << 8);
        Phone.put(hero, "posY", 40 << 8);
        Phone.put(enemy, "posX", 130 << 8);
        Phone.put(enemy, "posY", 40 << 8);
        Phone.frames(3);
        assertEquals("noticed", 1, Phone.of(enemy, "state"));
        Phone.frames(5);
        assertTrue("closes in", Phone.of(enemy, "posX") < 130 << 8);
        int hp = Phone.of(hero, "hp") + 10 * Phone.of(hero, "lives");
        Phone.waitFor(() -> Phone.of(hero, "hurtTimer") > 0, 10000);
        assertTrue("shot", Phone.of(hero, "hp") < hp);
        assertTrue("the HUD flashes", Phone.num("GameCanvas", "flashTimer") > 0 || Phone.num("GameCanvas", "borderFlash") > 0);
        // One point under 2 * 800 must not promote; exactly 1600 must, and maxHp then becomes 24 +
        // 4 * 1 = 28.
        Phone.set("GameObject", "score", 2 * 800 - 1);
        Phone.frames(2);
        assertEquals(0, Phone.num("Hero", "level"));
        Phone.set("GameObject", "score", 2 * 800);
        Phone.frames(2);
        assertEquals("promoted at the threshold", 1, Phone.num("Hero", "level"));
        assertEquals(28, Phone.of(hero, "maxHp"));
        int score = Phone.num("GameObject", "score");
        // Stamps the last kill as this frame with a chain of 3, so the kill below should extend
        // the chain to 4.
        Phone.set("GameObject", "killChain", 3);
        Phone.set("GameObject", "lastKillFrame", Phone.num("GameCanvas", "frameCounter"));
        face(Phone.RIGHT);
        // Fires at most six times, six frames apart, and stops once the enemy's state is 2.
        for (int i = 0; i < 6 && Phone.of(enemy, "state") != 2; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(6);
        }
        assertEquals("killed", 2, Phone.of(enemy, "state"));
        assertEquals(1, Phone.num("Enemy", "enemyKills"));
        assertEquals("the kill chain goes on", 4, Phone.num("GameObject", "killChain"));
        assertTrue(Phone.num("GameObject", "score") > score);
        Phone.frames(2);
        assertEquals("with its effect", 1, Phone.of(Phone.get("GameCanvas", "effectObject"), "animId"));
    }

    @Test
    public void g_explosivesBurstAndShake() throws Exception {
        Object hero = hero();
        // A type 7 object is shot from the left; its state turning 1 starts the burst, which is
        // checked through the screen shake one frame on.
        Object barrel = Phone.call("GameCanvas", "spawnObject", 7);
        Object enemy = Phone.call("GameCanvas", "spawnObject", 3);
        Phone.put(hero, "posX", 60 << 8);
        Phone.put(hero, "posY", 60 << 8);
        Phone.put(enemy, "posX", 108 << 8);
        Phone.put(enemy, "posY", 62 << 8);
        face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.of(barrel, "state") == 1, 5000);
        Phone.frames(1);
        assertTrue("the screen shakes", Phone.num("GameCanvas", "shakeY") > 0);
        Phone.waitFor(() -> Phone.of(barrel, "active") == 0, 5000);
        // The enemy at (108, 62) must have lost hp or died by the time the barrel is gone.
        assertTrue("hurts what stands near", Phone.of(enemy, "hp") < Phone.of(enemy, "maxHp") || Phone.of(enemy, "state") == 2);
        Phone.waitFor(() -> Phone.state() == 13, 5000);
    }

    /**
     * Kills the hero with no lives left and retries, then fails a second time while alive and
     * returns through the main menu to a fresh game for f_.
     */
    @Test
    public void e_losingAndRetryRestoresTheStart() throws Exception {
        Object hero = hero();
        // The score stored at offset 2 of the saved start state, kept to compare with after the
        // retry.
        int startScore = ((Number) Phone.call("GameCanvas", "readU16", (byte[]) Phone.get("GameCanvas", "savedState"), 2)).intValue();
        Phone.set("GameObject", "trackedIndex", 2);
        // With no lives left, zero hp makes Hero.update mark the hero dead and set gameOver.
        Phone.put(hero, "lives", 0);
        Phone.put(hero, "hp", 0);
        Phone.waitFor(() -> Phone.num("GameCanvas", "gameOver") == 1, 5000);
        Phone.waitFor(() -> Phone.state() == 10, 20000);
        Phone.waitFor(() -> Phone.num("GameCanvas", "stateCounter") == 40, 10000);
        assertEquals("killed in action", 0, Phone.of(hero, "hp"));
        Phone.press(Phone.FIRE);
        // The first game over skips the continue offer, so stateCounter goes from 40 to 80.
        assertEquals("the menu, no continue offer the first time", 80, Phone.num("GameCanvas", "stateCounter"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        // Retry builds a new hero object and resets score, grenades, objective and level to the
        // mission start.
        Object again = hero();
        assertTrue(again != hero);
        assertEquals(startScore, Phone.num("GameObject", "score"));
        assertEquals(-1, Phone.num("GameObject", "ammoA"));
        assertEquals("no objective at the start", -1, Phone.num("GameObject", "trackedIndex"));
        assertEquals(0, Phone.num("Hero", "level"));
        assertEquals(24 << 8, Phone.of(again, "posX"));
        byte[] scene = (byte[]) Phone.get("GameCanvas", "sceneData");
        int offset = ((int[]) Phone.get("GameCanvas", "objectOffsets"))[2];
        assertTrue("the enemy is back", (scene[offset + 3] & 8) != 0);
        assertEquals(120, ((Number) Phone.call("GameCanvas", "readU16", scene, offset + 5)).intValue());
        // Forcing gameOver while the hero lives counts as a failed mission, and this time one
        // continue is offered (50).
        Phone.set("GameCanvas", "gameOver", true);
        Phone.waitFor(() -> Phone.state() == 10 && Phone.num("GameCanvas", "stateCounter") == 40, 20000);
        assertTrue("alive: the mission failed", Phone.of(hero(), "hp") > 0);
        Phone.press(Phone.FIRE);
        assertEquals("one offer to continue", 50, Phone.num("GameCanvas", "stateCounter"));
        // Declining moves to the menu at 80; two DOWN presses then pick the main-menu entry, which
        // asks for confirmation in state 21.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(80, Phone.num("GameCanvas", "stateCounter"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("main menu asks first", 21, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state() == 3, 5000);
        assertFalse((Boolean) Phone.get("GameCanvas", "gameOver"));
        // Starts a new game from the second menu entry and dismisses its opening message so that
        // f_ begins in open play.
        Phone.set("GameCanvas", "menuSelection", (byte) 1);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 20000);
        Phone.waitFor(() -> Phone.num("GameCanvas", "messageCount") > 0, 10000);
        Phone.press(Phone.FIRE);
    }
}

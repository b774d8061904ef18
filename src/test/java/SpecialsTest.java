/*
 * Starts a quick fight with the enemy frozen and the player's level set directly, then presses
 * move keys at set gaps and reads the results. It reads the enemy's health, the player's action
 * and projectile fields, and the score and combo name held on the BattleCanvas class. quickFight
 * sets up the fight, attack places the fighters and strikes, and health reads what the strike did.
 * Score and comboName are class-level, so they build up across moves within a test; the
 * combo-order test clears comboName between chains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Special moves by level, projectiles and combos, in a quick fight with the enemy's AI off. */
public class SpecialsTest extends GameHarness {

    @Before
    public void mainMenu() throws Exception {
        toMainMenu();
    }

    /**
     * The level is set once the fight has started, so it decides from the first key press which
     * specials are allowed.
     */
    private static void quickFight(int side, int level) throws Exception {
        startQuickFight(side);
        freezeEnemy();
        set(player(), "level", level);
    }

    /** Presses a key at the given gap and waits for the move it starts to be over. */
    private static void attack(int gap, int key) throws Exception {
        placeFighters(gap);
        strike(key);
    }

    private static int health() throws Exception {
        return getInt(enemy(), "health");
    }

    @Test
    public void eachSpecialKeyWaitsForItsLevel() throws Exception {
        quickFight(0, 0);
        // Each row holds a key, the lowest level that allows it and the action code it starts.
        int[][] keyLevelAction = { { 57, 1, 6 }, { 51, 2, 16 }, { 49, 3, 12 }, { 35, 4, 13 } };
        for (int[] special : keyLevelAction) {
            set(player(), "level", special[1] - 1);
            // One level below, the key leaves the player at action 0; at the level, it starts the
            // row's action.
            placeFighters(100);
            press(special[0]);
            pause(200);
            assertEquals("below its level", 0, action(player()));
            set(player(), "level", special[1]);
            press(special[0]);
            waitFor("the special on " + (char) special[0], () -> action(player()) == special[2], 500);
            // Waiting until the move ends on the ground at posY 196 keeps one special from
            // overlapping the next row.
            waitFor("its end", () -> action(player()) == 0 && getInt(player(), "posY") == 196, 3000);
        }
    }

    @Test
    public void specialsHitHarderThroughABlockAndScore() throws Exception {
        quickFight(0, 4);
        Class<?> battle = gameClass("BattleCanvas");
        // The enemy's key 42 is held for the low whip and the flying kick and released before the
        // 360 whip.
        call(enemy(), "handleKeyPress", 42);
        // From 100, the low whip takes 8 and scores 20, the 360 whip takes 10 and adds 40 to reach
        // 60, and the flying kick takes 12 and adds 70 to reach 130.
        attack(20, 57);
        assertEquals("the low tail-whip, unblockable", 92, health());
        assertEquals(20, getInt(battle, "score"));
        call(enemy(), "handleKeyRelease", 42);
        attack(10, 49);
        assertEquals("the 360 tail-whip", 82, health());
        assertEquals(60, getInt(battle, "score"));
        call(enemy(), "handleKeyPress", 42);
        attack(30, 35);
        assertEquals("the flying kick, unblockable", 70, health());
        assertEquals(130, getInt(battle, "score"));
    }

    @Test
    public void projectilesFlyHitAndShowTheirImpactOrLeaveTheArena() throws Exception {
        // Level 3 allows both projectile keys used here, 51 and 49.
        quickFight(1, 3);
        Object p = player();
        placeFighters(110);
        press(51);
        // projectileType 2 marks a projectile in flight and 3 its impact; a positive speed sends
        // it toward the enemy.
        waitFor("the disc in flight", () -> (Boolean) get(p, "projectileActive") && getInt(p, "projectileType") == 2, 1000);
        assertTrue("flying toward the enemy", getInt(p, "projectileSpeed") > 0);
        waitFor("the throw's end", () -> action(p) == 0, 1000);
        assertEquals("still in flight", 2, getInt(p, "projectileType"));
        // A second throw while the disc still flies is refused, leaving the player at action 0.
        press(51);
        assertEquals("one at a time", 0, action(p));
        waitFor("the impact", () -> getInt(p, "projectileType") == 3, 2000);
        // The disc takes 12, from 100 to 88; the cannon then takes 16, from 88 to 72.
        assertEquals(88, health());
        waitFor("gone", () -> !(Boolean) get(p, "projectileActive"), 1000);
        placeFighters(60);
        press(49);
        waitFor("the cannon's impact", () -> getInt(p, "projectileType") == 3, 2000);
        assertEquals("the cannon deals 16", 72, health());
        // A projectile that meets nobody leaves the arena.
        waitFor("gone", () -> !(Boolean) get(p, "projectileActive"), 1000);
        placeFighters(60);
        set(enemy(), "active", false);
        // With the enemy inactive, the disc meets nobody, so health stays at 72 after it is gone.
        press(51);
        waitFor("in flight", () -> getInt(p, "projectileType") == 2, 1000);
        waitFor("past the arena's edge", () -> !(Boolean) get(p, "projectileActive"), 5000);
        assertEquals(72, health());
    }

    @Test
    public void aComboDealsItsDamageAndShowsItsName() throws Exception {
        quickFight(0, 0);
        Class<?> battle = gameClass("BattleCanvas");
        // Punch then kick at gap 5 take 8 in all; the third hit, a punch, is doubled and takes 8
        // more, to 84.
        attack(5, 53);
        attack(5, 55);
        assertEquals(92, health());
        attack(5, 53);
        assertEquals("double damage on the third hit", 84, health());
        assertEquals(Boolean.TRUE, get(current(), "showComboText"));
        assertEquals("Double damage", get(battle, "comboName"));
        assertEquals("the combo's score in place of the punch's", 40, getInt(battle, "score"));
    }

    @Test
    public void eachComboOrderIsDetectedAndABrokenChainIsNot() throws Exception {
        quickFight(0, 0);
        Class<?> battle = gameClass("BattleCanvas");
        int[][] orders = { { 53, 55, 53 }, { 53, 53, 53, 55 }, { 53, 55, 55, 53, 53, 55 } };
        String[] names = { "Double damage", "Triple damage", "Quad damage" };
        // hitCount, health and comboName are reset before each order, so each chain is judged
        // alone; the chains of 3, 4 and 6 hits give double, triple and quad damage.
        for (int i = 0; i < orders.length; i++) {
            set(enemy(), "hitCount", 0);
            set(enemy(), "health", 100);
            set(battle, "comboName", null);
            for (int key : orders[i]) {
                attack(5, key);
            }
            assertEquals(names[i], get(battle, "comboName"));
        }
        set(battle, "comboName", null);
        // Punch and kick land, then a punch from 60 apart misses, so the punch after it completes
        // no combo.
        attack(5, 53);
        attack(5, 55);
        attack(60, 53);
        attack(5, 53);
        assertNull("a miss breaks the chain", get(battle, "comboName"));
        // Kick, then a 3.1 s pause, then a punch: the gap of over 3 seconds restarts the chain.
        attack(5, 55);
        pause(3100);
        attack(5, 53);
        assertNull("so does a pause over 3 seconds", get(battle, "comboName"));
    }
}

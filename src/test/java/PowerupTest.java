/*
 * Stages each powerup directly over a fighter in a running quick fight, reading and writing game
 * fields by name through the shared harness, then checks what collecting it did to health, the
 * battle's powerup type or the fighters' action codes. Each test starts from quickFight, which
 * freezes the enemy and keeps the fighters 100 apart. jumpInto then plants the powerup and makes
 * the chosen fighter collect it. Fights run in real time, so every check after an input is a timed
 * wait or pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Powerups collected by a jump, and the scorpion's hold. The enemy's AI is off. */
public class PowerupTest extends GameHarness {

    /**
     * godMode is set on the class, so it outlives a test, and the last test here turns it on;
     * clearing it before each test keeps the fighters damageable.
     */
    @Before
    public void mainMenu() throws Exception {
        toMainMenu();
        set(gameClass("BattleCanvas"), "godMode", false);
    }

    private static void quickFight(int side) throws Exception {
        startQuickFight(side);
        freezeEnemy();
        placeFighters(100);
    }

    /** A powerup waiting at y 78 over the fighter, which jumps into it. */
    private static void jumpInto(Object fighter, int index) throws Exception {
        // The powerup sits 8 right of the body box's left edge, and its landing time is now, so it
        // neither blinks nor expires during the jump.
        Object battle = current();
        set(battle, "powerupX", ((int[]) get(fighter, "bodyBox"))[0] + 8);
        set(battle, "powerupY", 78);
        set(battle, "powerupVisible", true);
        set(battle, "powerupLandTime", System.currentTimeMillis());
        set(battle, "powerupIndex", index);
        pause(300);
        // Checking after 300 ms proves a grounded fighter cannot collect it, since the index would
        // already be -1.
        assertEquals("out of reach on the ground", index, getInt(battle, "powerupIndex"));
        // Going through the fighter's own key handler lets the same helper work for the player or
        // the enemy.
        call(fighter, "handleKeyPress", 50);
        waitFor("the powerup collected", () -> getInt(battle, "powerupIndex") == -1, 2000);
        // Waiting for posY 196, where fighters stand, lets the caller act from the ground again.
        waitFor("landed", () -> getInt(fighter, "posY") == 196, 2000);
    }

    @Test
    public void aPowerupAppearsFallsBlinksAndExpires() throws Exception {
        quickFight(0);
        Object battle = current();
        // Setting the round timer delay ticks from the last spawn makes the next spawn due at
        // once, whatever delay from 10 to 29 was drawn.
        int delay = getInt(battle, "powerupSpawnDelay");
        assertTrue(delay >= 10 && delay < 30);
        set(battle, "roundTimer", getInt(battle, "lastPowerupSpawn") - delay);
        waitFor("a powerup", () -> getInt(battle, "powerupIndex") != -1, 2000);
        waitFor("fallen to 78", () -> getInt(battle, "powerupY") == 78, 1000);
        pause(300);
        // Still visible 300 ms after landing means no blinking yet; backdating the landing 7.6 s
        // starts the blink, seen as visibility flipping, and 10.1 s removes the powerup.
        assertEquals(Boolean.TRUE, get(battle, "powerupVisible"));
        set(battle, "powerupLandTime", System.currentTimeMillis() - 7600);
        boolean seen = (Boolean) get(battle, "powerupVisible");
        waitFor("blinking", () -> (Boolean) get(battle, "powerupVisible") != seen, 1000);
        set(battle, "powerupLandTime", System.currentTimeMillis() - 10100);
        waitFor("gone", () -> getInt(battle, "powerupIndex") == -1, 1000);
    }

    @Test
    public void healthRefillsToFullFromHalfOrTo66Percent() throws Exception {
        quickFight(0);
        set(player(), "health", 40);
        // Health 40, under half, rises to 66; health 60 is at least half, so it refills to 100.
        jumpInto(player(), 0);
        assertEquals(66, getInt(player(), "health"));
        set(player(), "health", 60);
        jumpInto(player(), 0);
        assertEquals(100, getInt(player(), "health"));
    }

    @Test
    public void doubleDamageShowsItsIconAndDoublesHits() throws Exception {
        quickFight(0);
        jumpInto(player(), 1);
        assertEquals(1, getInt(current(), "playerPowerupType"));
        placeFighters(5);
        strike(53);
        // The punch at gap 5 takes the enemy from 100 to 92.
        assertEquals(92, getInt(enemy(), "health"));
    }

    @Test
    public void theScorpionHoldsAndBitesTheEnemyUntilAHitFreesIt() throws Exception {
        quickFight(0);
        Object e = enemy();
        jumpInto(player(), 2);
        assertEquals(Boolean.TRUE, get(current(), "scorpionActive"));
        // The hold can take up to 6 s to start; action 17 is what a held fighter shows.
        waitFor("the enemy held", () -> action(e) == 17, 6000);
        set(e, "lastDecisionTime", 0L);
        set(e, "aiEnabled", true);
        // With the AI switched on and its last decision time zeroed, the time still reading 0
        // after 500 ms shows the hold skips AI decisions.
        pause(500);
        assertEquals("no AI decision while held", 0L, get(e, "lastDecisionTime"));
        set(e, "aiEnabled", false);
        int x = getInt(e, "posX");
        // A key sent to the enemy's own handler must leave posX unchanged while the bite drains at
        // least 4 health.
        call(e, "handleKeyPress", 52);
        waitFor("bitten", () -> getInt(e, "health") <= 96, 2000);
        assertEquals("it cannot walk away", x, getInt(e, "posX"));
        // A punch at gap 5 ends the scorpion, returns the enemy to action 0 and clears the
        // player's powerup type to -1.
        placeFighters(5);
        strike(53);
        assertFalse("a hit frees it", (Boolean) get(current(), "scorpionActive"));
        waitFor("standing free", () -> action(e) == 0, 1000);
        assertEquals(-1, getInt(current(), "playerPowerupType"));
    }

    @Test
    public void heldByTheScorpionThePlayerStillJumpsCrouchesPunchesAndKicks() throws Exception {
        // On side 1 the enemy collects the scorpion, so the player is the one held, with control
        // hints shown.
        quickFight(1);
        Object p = player();
        jumpInto(enemy(), 2);
        waitFor("the player held", () -> action(p) == 17, 6000);
        assertEquals(Boolean.TRUE, get(current(), "showControlHints"));
        int x = getInt(p, "posX");
        // Holding right for 400 ms leaves posX unchanged, yet crouch and punch still play and fall
        // back to the hold.
        hold(RIGHT);
        pause(400);
        release(RIGHT);
        assertEquals("no walking away", x, getInt(p, "posX"));
        hold(DOWN);
        waitFor("crouching", () -> action(p) == 8, 1000);
        release(DOWN);
        waitFor("held again", () -> action(p) == 17, 1000);
        hold(53);
        waitFor("the punch", () -> action(p) == 3, 1000);
        release(53);
        waitFor("held again after the punch", () -> action(p) == 17, 1000);
        set(gameClass("BattleCanvas"), "godMode", true);
        // Turning god mode on mid-hold frees the player and hides the hints.
        waitFor("freed by god mode", () -> action(p) == 0, 1000);
        assertFalse((Boolean) get(current(), "showControlHints"));
    }

    @Test
    public void aPredatorEnemyIsKeptFromActingUntilHit() throws Exception {
        quickFight(0);
        Object e = enemy();
        // The enemy itself collects index 2, which clears enemyCanAct; even with its AI on it
        // keeps its posX for 800 ms, and a player punch at gap 5 sets the flag back.
        jumpInto(e, 2);
        assertEquals(Boolean.FALSE, get(current(), "enemyCanAct"));
        set(e, "aiEnabled", true);
        int x = getInt(e, "posX");
        pause(800);
        assertEquals("standing still", x, getInt(e, "posX"));
        placeFighters(5);
        strike(53);
        assertEquals(Boolean.TRUE, get(current(), "enemyCanAct"));
    }

    @Test
    public void halveHealthHalvesTheCollectorsHealth() throws Exception {
        quickFight(0);
        set(player(), "health", 80);
        // Health 80 becomes 40.
        jumpInto(player(), 3);
        assertEquals(40, getInt(player(), "health"));
    }

    @Test
    public void theShieldTakesNoDamage() throws Exception {
        quickFight(0);
        Object p = player();
        jumpInto(p, 4);
        placeFighters(5);
        // Once the enemy's punch at gap 5 ends, the player still has 100 health and powerup type
        // 4, so the hit does not use up the shield.
        call(enemy(), "handleKeyPress", 53);
        waitFor("the enemy's punch", () -> action(enemy()) == 0, 1000);
        assertEquals(100, getInt(p, "health"));
        assertEquals(4, getInt(current(), "playerPowerupType"));
    }
}

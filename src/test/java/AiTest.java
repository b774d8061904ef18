/*
 * Checks the enemy's AI in quick fights started from the main menu. Each test reads and sets
 * Fighter fields by name, such as posX, aiDelay, lastDecisionTime and the action id from action(),
 * and compares them with the action ids Fighter uses. Keys are pressed by code: 53 is
 * Canvas.KEY_NUM5, the punch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The enemy's AI in a quick fight. */
public class AiTest extends GameHarness {

    @Before
    public void mainMenu() throws Exception {
        toMainMenu();
        Class<?> battle = gameClass("BattleCanvas");
        set(battle, "godMode", false);
        // Every opponent is offered; the strongest, level 5, is the default.
        set(battle, "alienBestLevel", 10);
        set(battle, "predBestLevel", 10);
    }

    @Test
    public void theEnemyWalksInAttacksBlocksJumpsAndUsesItsSpecials() throws Exception {
        startQuickFight(1);
        Object e = enemy();
        assertEquals(5, getInt(e, "level"));
        set(gameClass("BattleCanvas"), "godMode", true);
        int start = getInt(e, "posX");
        boolean walked = false, attacked = false, blocked = false, jumped = false, special = false;
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && !(walked && attacked && blocked && jumped && special)) {
            int a = action(e);
            // The enemy walks toward the player with KEY_NUM4 when the player's body lies to its
            // left, so walking in shows as posX falling. Thirty pixels is one body width, five
            // walk frames of 6 px.
            walked |= getInt(e, "posX") < start - 30;
            attacked |= a == 3 || a == 4 || a == 18 || a == 19;
            blocked |= a == 1 || a == 10;
            jumped |= a == 7;
            // Specials are 6 from KEY_NUM9, 12 the tail-whip KEY_NUM1 gives type 0, 13 from
            // KEY_POUND, and 16 the throw of KEY_NUM3 or KEY_NUM1.
            special |= a == 6 || a == 12 || a == 13 || a == 16;
            // An idle player keeps punching. A punch has an attackTick of 1, so think counts the
            // enemy as threatened and answers with KEY_STAR on a roll below 35, which gives the
            // block this loop looks for.
            if (inBattle(1) && action(player()) == 0) {
                press(53);
            }
            // Polling every 20 ms, faster than the 100 ms frame, catches short actions such as the
            // 3-frame punch before settle ends them.
            pause(20);
        }
        assertTrue("walked in", walked);
        assertTrue("attacked", attacked);
        assertTrue("blocked", blocked);
        assertTrue("jumped", jumped);
        assertTrue("used a special", special);
    }

    @Test
    public void aLevelFiveEnemyKnocksOutAPlayerLeftAlone() throws Exception {
        startQuickFight(0);
        waitFor("the round's end", () -> inBattle(4), 40000);
        assertEquals(0, getInt(player(), "health"));
        assertTrue("well inside the round", getInt(gameClass("BattleCanvas"), "totalTime") < 40);
        assertEquals("the enemy's win pose", 14, action(enemy()));
    }

    @Test
    public void aPlayerWhoFightsBackBeatsALevelZeroEnemy() throws Exception {
        set(gameClass("BattleCanvas"), "alienBestLevel", 0);
        chooseQuickFight(0, 1);
        skipToFight();
        assertEquals(0, getInt(enemy(), "level"));
        // Punch when in reach, else walk to the enemy.
        for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && !isMenu(RESULTS); pause(30)) {
            if (inBattle(1)) {
                int[] p = (int[]) get(player(), "bodyBox"), e = (int[]) get(enemy(), "bodyBox");
                // Left edges at most 42 px apart leave at most 12 px between the 30 px bodies,
                // inside the punch's 16 px reach.
                if (Math.abs(e[0] - p[0]) <= 42) {
                    if (action(player()) == 0) {
                        press(53);
                    }
                } else {
                    int key = e[0] > p[0] ? RIGHT : LEFT;
                    hold(key);
                    pause(100);
                    release(key);
                }
            }
        }
        assertEquals(Boolean.TRUE, get(gameClass("BattleCanvas"), "playerWonMatch"));
    }

    @Test
    public void higherLevelsDecideFasterAndAHitSpeedsTheEnemyUpForAWhile() throws Exception {
        startQuickFight(0);
        set(gameClass("BattleCanvas"), "godMode", true);
        Object e = enemy();
        int[] delays = (int[]) get(e.getClass(), "aiDelays");
        for (int level = 1; level < delays.length; level++) {
            assertTrue(delays[level] < delays[level - 1]);
        }
        // Decisions come no closer than the level's delay.
        set(e, "level", 0);
        set(e, "aiDelay", delays[0]);
        long last = (Long) get(e, "lastDecisionTime");
        long seen = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; pause(10)) {
            long decision = (Long) get(e, "lastDecisionTime");
            if (decision != last) {
                assertTrue(decision - last >= delays[0]);
                seen++;
                last = decision;
            }
        }
        assertTrue(seen >= 2);
        freezeEnemy();
        placeFighters(5);
        strike(53);
        assertEquals("a tenth after a hit", delays[0] / 10, getInt(e, "aiDelay"));
        set(e, "aiEnabled", true);
        waitFor("the level's delay again", () -> getInt(e, "aiDelay") == delays[0], 4000);
    }

    @Test
    public void theEnemyDoesNothingWhileInactiveKeptFromActingOrPaused() throws Exception {
        chooseQuickFight(0, 0);
        waitFor("the countdown", () -> inBattle(2), 20000);
        Object e = enemy();
        int x = getInt(e, "posX");
        pause(1500);
        assertEquals("no decision in the countdown", 0L, get(e, "lastDecisionTime"));
        assertEquals(x, getInt(e, "posX"));
        set(current(), "enemyCanAct", false);
        waitFor("the fight", () -> inBattle(1), 10000);
        pause(1500);
        assertEquals("kept from acting", 0L, get(e, "lastDecisionTime"));
        assertEquals(x, getInt(e, "posX"));
        press(LEFT_SOFT);
        set(current(), "enemyCanAct", true);
        pause(1500);
        assertEquals("paused", 0L, get(e, "lastDecisionTime"));
        press(LEFT_SOFT);
        waitFor("a decision once resumed", () -> (Long) get(e, "lastDecisionTime") != 0L, 2000);
    }
}

/*
 * Plays quick fights and checks walking, jumping, hit boxes, blocking, damage and score, round and
 * match results, the high score entry, the pause menu and interrupts. Each test starts from the
 * main menu with godMode off. Most tests then switch the enemy's AI off, so only the test's key
 * presses and direct calls move either fighter. All state is read and written by reflection: the
 * action code from actionState[0], positions, health and the battle canvas's static fields. The
 * waits treat posY 196 as standing on the ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A quick fight with the plain moves, played to its result. The enemy's AI is switched off. */
public class FightTest extends GameHarness {

    /**
     * Runs before every test, because the MIDlet lives for the whole class and a test may end on
     * any screen or with godMode on.
     */
    @Before
    public void mainMenu() throws Exception {
        toMainMenu();
        set(gameClass("BattleCanvas"), "godMode", false);
    }

    /**
     * Side 0 against the strongest opponent offered, then the enemy is frozen so that it stands
     * still.
     */
    private static void quickFight() throws Exception {
        startQuickFight(0);
        freezeEnemy();
    }

    /**
     * A copy, so a later read compares against this moment's values; index 0 is used as the left
     * edge, and index 3 drops to 36 when crouching.
     */
    private static int[] box(Object fighter) throws Exception {
        return ((int[]) get(fighter, "bodyBox")).clone();
    }

    @Test
    public void versusScreenShowsBothPortraitsAndAKeySkipsIt() throws Exception {
        chooseQuickFight(0, 0);
        // The fight passes through gameState 5 while loading, then 3 for the versus screen.
        waitFor("the loading bar", () -> inBattle(5), 3000);
        waitFor("the versus screen", () -> inBattle(3), 15000);
        // The canvas paints into an off-screen image, and single pixels in the two portrait boxes
        // are then sampled.
        Image screen = MenuTest.paint(current());
        // The player's portrait box at the bottom left, the enemy's at the top right.
        assertEquals("alien portrait", 0x484848, MenuTest.pixel(screen, 20, 170));
        assertNotEquals("predator portrait", 0, MenuTest.pixel(screen, 160, 80));
        // One key press leaves the versus screen for the countdown, gameState 2.
        press(53);
        waitFor("the countdown", () -> inBattle(2), 2000);
    }

    @Test
    public void countdownFillsBothBarsThenTheFightStarts() throws Exception {
        chooseQuickFight(0, 0);
        waitFor("the countdown", () -> inBattle(2), 20000);
        // The bars are still filling when the countdown starts, so health is first below 100.
        assertTrue(getInt(player(), "health") < 100);
        waitFor("full bars", () -> getInt(player(), "health") == 100 && getInt(enemy(), "health") == 100, 4000);
        // roundTimer shows 4 while "Round 1" is up and counts to 1, and the fight resets it to 99.
        assertEquals("Round 1", 4, getInt(current(), "roundTimer"));
        waitFor("3, 2, 1, FIGHT", () -> getInt(current(), "roundTimer") == 1, 4000);
        waitFor("the fight", () -> inBattle(1), 3000);
        assertEquals(99, getInt(current(), "roundTimer"));
        assertEquals(Boolean.TRUE, get(player(), "active"));
    }

    @Test
    public void theKeysWalkJumpCrouchBlockAndAttack() throws Exception {
        quickFight();
        Object p = player();
        // With a gap of 100 the enemy stands at 360, so walking 18 pixels right from 200 cannot
        // reach it.
        placeFighters(100);
        int x = getInt(p, "posX");
        hold(RIGHT);
        waitFor("walking right", () -> getInt(p, "posX") >= x + 18, 2000);
        release(RIGHT);
        waitFor("standing", () -> action(p) == 0, 1000);
        // Left walking is measured from where the player stopped, not from the start.
        int stopped = getInt(p, "posX");
        hold(52);
        waitFor("walking left", () -> getInt(p, "posX") <= stopped - 12, 2000);
        release(52);
        press(UP);
        // posY below 150 is at least 46 pixels above the ground, and the airborne flag must agree.
        waitFor("in the air", () -> getInt(p, "posY") < 150 && (Boolean) get(p, "airborne"), 1000);
        waitFor("landed", () -> getInt(p, "posY") == 196 && action(p) == 0, 3000);
        hold(DOWN);
        // Crouching is action 8, and the body box's index 3 must shrink to 36 with it.
        waitFor("crouching with a lower body", () -> action(p) == 8 && box(p)[3] == 36, 1000);
        press(53);
        // Crouching attacks are actions 18 and 19, and each returns to the crouch while DOWN is
        // still held.
        waitFor("the crouching punch", () -> action(p) == 18, 1000);
        waitFor("crouching again", () -> action(p) == 8, 1000);
        press(55);
        waitFor("the crouching kick", () -> action(p) == 19, 1000);
        waitFor("crouching again", () -> action(p) == 8, 1000);
        release(DOWN);
        waitFor("standing", () -> action(p) == 0, 1000);
        hold(42);
        // Holding this key blocks (action 1), and releasing it returns to standing.
        waitFor("blocking", () -> action(p) == 1, 1000);
        release(42);
        waitFor("standing", () -> action(p) == 0, 1000);
        press(53);
        waitFor("the punch", () -> action(p) == 3, 1000);
        waitFor("standing", () -> action(p) == 0, 1000);
        press(55);
        waitFor("the kick", () -> action(p) == 4, 1000);
        // The camera keeps both in view, and the arena's edge stops the walk.
        int camera = getInt(gameClass("BattleCanvas"), "cameraX");
        // The camera centres on the midpoint, less 88, which is half the 176-pixel screen: posX
        // 218 and 360 give 289 - 88 = 201.
        assertEquals((getInt(p, "posX") + getInt(enemy(), "posX")) / 2 - 88, camera);
        // Asking for x = -50 must clamp the body's left edge to 0.
        call(p, "setPosX", -50);
        assertEquals(0, box(p)[0]);
    }

    @Test
    public void theForwardJumpGoesOverTheOpponentWhoIsThenFaced() throws Exception {
        quickFight();
        Object p = player();
        // A gap of 10 puts the enemy at 270, near enough for the jump to carry the player past.
        placeFighters(10);
        press(54, 54, 50);
        waitFor("in the air", () -> getInt(p, "posY") < 196, 1000);
        waitFor("landed", () -> getInt(p, "posY") == 196 && action(p) == 0, 3000);
        // Once they have swapped sides the player's facingRight must be true and the enemy's
        // false.
        waitFor("turned round", () -> (Boolean) get(p, "facingRight"), 1000);
        assertTrue("on the other side", box(p)[0] > box(enemy())[0]);
        assertEquals(Boolean.FALSE, get(enemy(), "facingRight"));
        // Standing on the ground they cannot walk through each other.
        hold(LEFT);
        // Holding LEFT for 1.5 s must not move the player's left edge back past the enemy's.
        pause(1500);
        release(LEFT);
        assertTrue(box(p)[0] > box(enemy())[0]);
    }

    @Test
    public void hitsLandByBoxesAndBlocksStopThem() throws Exception {
        quickFight();
        Object e = enemy();
        Class<?> battle = gameClass("BattleCanvas");
        // A gap of 40 is beyond the punch's reach, so neither health nor score changes.
        placeFighters(40);
        strike(53);
        assertEquals("a miss", 100, getInt(e, "health"));
        assertEquals(0, getInt(battle, "score"));
        // At a gap of 5 a punch costs 4 health and scores 10.
        placeFighters(5);
        strike(53);
        assertEquals("a punch lands", 96, getInt(e, "health"));
        assertEquals(10, getInt(battle, "score"));
        placeFighters(5);
        // With the AI off, the enemy's key handler is called directly to hold the block while the
        // kick comes in.
        call(e, "handleKeyPress", 42);
        strike(55);
        assertEquals("blocked", 96, getInt(e, "health"));
        call(e, "handleKeyRelease", 42);
        // The fourth punch in a row knocks down.
        set(e, "hitCount", 0);
        for (int i = 0; i < 4; i++) {
            placeFighters(5);
            strike(53);
        }
        assertEquals(80, getInt(e, "health"));
        waitFor("knocked down", () -> action(e) == 20, 500);
    }

    @Test
    public void theBlockedHitStunsTheBlocker() throws Exception {
        quickFight();
        Object e = enemy();
        placeFighters(5);
        call(e, "handleKeyPress", 42);
        press(53);
        // A blocked punch puts the blocker into action 10, then back to blocking while its key
        // stays held.
        waitFor("the block-stun", () -> action(e) == 10, 1000);
        waitFor("blocking again", () -> action(e) == 1, 1000);
    }

    @Test
    public void godModeTakesNoDamage() throws Exception {
        quickFight();
        Object p = player();
        // The left soft key opens the pause menu, where the four-key code turns godMode on; the
        // right soft key then resumes.
        press(LEFT_SOFT, 50, 56, 49, 49);
        assertEquals(Boolean.TRUE, get(gameClass("BattleCanvas"), "godMode"));
        press(RIGHT_SOFT);
        waitFor("the fight", () -> inBattle(1), 1000);
        placeFighters(5);
        call(enemy(), "handleKeyPress", 53);
        // Once the enemy's punch is over (action 0), god mode must have left the player's health
        // at 100.
        waitFor("the enemy's punch", () -> action(enemy()) == 0, 1000);
        assertEquals(100, getInt(p, "health"));
        set(gameClass("BattleCanvas"), "godMode", false);
        placeFighters(5);
        call(enemy(), "handleKeyPress", 53);
        waitFor("the enemy's punch to land", () -> getInt(p, "health") < 100, 1000);
    }

    @Test
    public void roundsEndByKnockOutOrTimeUntilTwoAreWon() throws Exception {
        quickFight();
        Class<?> battle = gameClass("BattleCanvas");
        set(enemy(), "health", 1);
        placeFighters(5);
        press(53);
        waitFor("the round's end", () -> inBattle(4), 2000);
        assertEquals("win pose", 14, action(player()));
        assertEquals("lose pose", 15, action(enemy()));
        assertTrue(countText(0x00ffff) > 30);
        assertEquals(1, getInt(battle, "playerWins"));
        // Round 2's countdown starts by itself within six seconds.
        waitFor("round 2's countdown", () -> inBattle(2), 6000);
        assertEquals(2, getInt(current(), "roundNumber"));
        waitFor("the fight", () -> inBattle(1), 10000);
        freezeEnemy();
        // On time, the one with more health wins.
        set(player(), "health", 50);
        set(enemy(), "health", 60);
        set(current(), "roundTimer", 0);
        waitFor("the round's end", () -> inBattle(4), 2000);
        assertEquals(14, action(enemy()));
        assertEquals(1, getInt(battle, "playerLosses"));
        waitFor("round 3's fight", () -> inBattle(1), 16000);
        // At one round each, winning round 3 by knockout ends the match as won after three rounds.
        freezeEnemy();
        set(enemy(), "health", 1);
        placeFighters(5);
        press(53);
        waitFor("the results", () -> isMenu(RESULTS), 8000);
        assertEquals(Boolean.TRUE, get(battle, "playerWonMatch"));
        assertEquals(3, getInt(battle, "roundsPlayed"));
    }

    private static int countText(int colour) throws Exception {
        // Paints the shown canvas and counts the pixels that exactly match the given colour.
        return MenuTest.countColour(MenuTest.paint(current()), colour);
    }

    @Test
    public void aHighScoreIsNamedAndEnteredInTheTable() throws Exception {
        quickFight();
        set(enemy(), "health", 1);
        placeFighters(5);
        press(53);
        waitFor("round 2", () -> inBattle(1), 16000);
        Class<?> battle = gameClass("BattleCanvas");
        set(battle, "score", 7000);
        freezeEnemy();
        set(enemy(), "health", 1);
        placeFighters(5);
        press(53);
        waitFor("the results", () -> isMenu(RESULTS), 8000);
        int score = getInt(battle, "score");
        press(RIGHT_SOFT);
        waitFor("the name entry", () -> isMenu(NAME_ENTRY), 1000);
        // Hidden by a call and shown again, the entry still closes a letter a second after its key.
        Object entry = current();
        // A Form covering the entry stands in for an incoming call, and the entry is then shown
        // again.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        pause(500);
        display.setCurrent((Displayable) entry);
        waitFor("shown again", () -> current() == entry, 2000);
        // Four presses of one key inside the one-second window all go to a single letter.
        press(50, 50, 50, 50);
        // The window closes on the first blink (every 300 ms) a second after the key.
        pause(1400);
        press(50, 48, 51, 52, 53);
        // The right soft key ends the entry, and the left soft key then moves on to the table.
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        waitFor("the table", () -> isMenu(HIGHSCORES), 1000);
        // The new entry takes index 2 and pushes the former third entry down to index 3.
        assertEquals("2a0d", ((String[]) get(battle, "highScoreNames"))[2]);
        assertEquals(score, ((int[]) get(battle, "highScores"))[2]);
        assertEquals("Ivy", ((String[]) get(battle, "highScoreNames"))[3]);
    }

    @Test
    public void aLowScoreGoesBackToTheMainMenu() throws Exception {
        quickFight();
        set(current(), "roundLosses", 1);
        set(player(), "health", 10);
        set(current(), "roundTimer", 0);
        waitFor("the results", () -> isMenu(RESULTS), 8000);
        assertEquals(Boolean.FALSE, get(gameClass("BattleCanvas"), "playerWonMatch"));
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> isMenu(MAIN_MENU), 1000);
    }

    @Test
    public void thePauseMenuResumesRestartsAndExits() throws Exception {
        quickFight();
        Class<?> battle = gameClass("BattleCanvas");
        int timer = getInt(current(), "roundTimer");
        press(LEFT_SOFT);
        assertTrue(inBattle(0));
        pause(1200);
        // The pause menu is gameState 0, and the timer may move by at most 1 while paused.
        assertEquals("the timer stops", timer, getInt(current(), "roundTimer"), 1);
        press(LEFT_SOFT);
        waitFor("resumed", () -> inBattle(1), 1000);
        // The pause menu stays open after the code, so entering it again turns debugOverlay back
        // off.
        press(LEFT_SOFT, 50, 56, 49, 50);
        assertEquals(Boolean.TRUE, get(battle, "debugOverlay"));
        press(50, 56, 49, 50);
        assertEquals(Boolean.FALSE, get(battle, "debugOverlay"));
        set(current(), "roundWins", 1);
        press(DOWN, LEFT_SOFT);
        waitFor("the versus screen of round 1", () -> inBattle(3), 3000);
        assertEquals(1, getInt(current(), "roundNumber"));
        assertEquals(0, getInt(current(), "roundWins"));
        skipToFight();
        // Two steps down in the pause menu lead to the main menu.
        press(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
        waitFor("the main menu", () -> isMenu(MAIN_MENU), 2000);
    }

    @Test
    public void hidingTheCanvasPausesTheFightOrMarksTheInterrupt() throws Exception {
        chooseQuickFight(0, 0);
        waitFor("the versus screen", () -> inBattle(3), 15000);
        Object battle = current();
        Class<?> battleClass = gameClass("BattleCanvas");
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        // Hiding the canvas during the versus screen sets pausedByInterrupt, and the screen still
        // waits 3.5 s later.
        waitFor("the interrupt", () -> (Boolean) get(battleClass, "pausedByInterrupt"), 2000);
        pause(3500);
        display.setCurrent((javax.microedition.lcdui.Displayable) battle);
        waitFor("shown again", () -> current() == battle, 2000);
        assertTrue("the versus screen waits", inBattle(3));
        // After the interrupt the first key only clears the flag and stays on the versus screen;
        // skipToFight then presses again to leave it.
        press(53);
        assertFalse((Boolean) get(battleClass, "pausedByInterrupt"));
        assertTrue(inBattle(3));
        skipToFight();
        display.setCurrent(new Form("call"));
        // Hiding the canvas during the fight opens the pause menu, and the left soft key resumes
        // once the canvas is shown again.
        waitFor("the pause menu", () -> getInt(battle, "gameState") == 0, 2000);
        display.setCurrent((javax.microedition.lcdui.Displayable) battle);
        waitFor("shown again", () -> current() == battle, 2000);
        press(LEFT_SOFT);
        waitFor("the fight goes on", () -> inBattle(1), 1000);
    }
}

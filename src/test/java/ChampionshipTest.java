/*
 * Plays the alien side of championship mode and checks what carries over between fights: the saved
 * current level, the rank and moves each second win unlocks, the final screen, and the record
 * store behind saveRecords and loadRecords. championship() walks the menus. winRound() wins a
 * round with one punch against a frozen enemy left at 1 health. winMatchResumedAt() resumes a
 * saved level and wins two rounds, a match. BattleCanvas fields are set and read by name, both
 * static ones on the class and ones of the current screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The championship: progress, ranks, the final screen, and the records that keep them. */
public class ChampionshipTest extends GameHarness {
    /**
     * The BattleCanvas class, looked up for each test, whose static fields hold the records.
     */
    private Class<?> battle;

    @Before
    public void mainMenu() throws Exception {
        toMainMenu();
        battle = gameClass("BattleCanvas");
    }

    /** Main menu to the championship on the alien side. */
    private static void championship() throws Exception {
        // Each press waits for the menu it is meant for before the next one.
        press(LEFT_SOFT);
        waitFor("the story", () -> isMenu(15), 2000);
        press(53);
        waitFor("the game mode menu", () -> isMenu(3), 2000);
        press(DOWN, LEFT_SOFT);
        waitFor("the side menu", () -> isMenu(2), 2000);
        press(LEFT_SOFT);
    }

    /**
     * The enemy can't act and has 1 health left, so the first punch that lands ends the round.
     */
    private static void winRound() throws Exception {
        skipToFight();
        freezeEnemy();
        set(enemy(), "health", 1);
        placeFighters(5);
        press(53);
        waitFor("the round won", () -> !inBattle(1), 3000);
    }

    /** Resumes the alien championship at a saved level and wins its match. */
    private void winMatchResumedAt(int level) throws Exception {
        set(battle, "alienCurrentLevel", level);
        championship();
        waitFor("Resume or New game", () -> isMenu(10), 2000);
        press(LEFT_SOFT);
        winRound();
        winRound();
    }

    @Test
    public void withoutProgressTheFightStartsAtOnceAndEachMatchWonGoesOn() throws Exception {
        set(battle, "alienCurrentLevel", 0);
        championship();
        waitFor("the fight", () -> current().getClass().getName().equals("BattleCanvas"), 2000);
        winRound();
        assertEquals("the first opponent", 0, getInt(enemy(), "level"));
        winRound();
        waitFor("the next opponent's versus screen", () -> inBattle(3), 20000);
        assertEquals(1, getInt(current(), "fightNumber"));
        assertEquals(1, getInt(enemy(), "level"));
        set(battle, "alienCurrentLevel", 0);
        call(battle, "loadRecords");
        assertEquals("saved", 1, getInt(battle, "alienCurrentLevel"));
        // Two rounds lost end the championship in the results.
        skipToFight();
        set(current(), "roundLosses", 1);
        set(player(), "health", 10);
        set(current(), "roundTimer", 0);
        waitFor("the results", () -> isMenu(RESULTS), 8000);
        assertEquals(Boolean.FALSE, get(battle, "playerWonMatch"));
    }

    @Test
    public void progressOffersResumeOrNewGame() throws Exception {
        set(battle, "alienCurrentLevel", 3);
        championship();
        waitFor("Resume or New game", () -> isMenu(10), 2000);
        press(LEFT_SOFT);
        waitFor("the fight", () -> current().getClass().getName().equals("BattleCanvas"), 2000);
        assertEquals("resumed at the saved level", 3, getInt(current(), "fightNumber"));
        skipToFight();
        toMainMenu();
        championship();
        waitFor("Resume or New game", () -> isMenu(10), 2000);
        // DOWN moves to New game. Reloading below shows that choosing it also saved the level as
        // 0.
        press(DOWN, LEFT_SOFT);
        waitFor("the fight", () -> current().getClass().getName().equals("BattleCanvas"), 2000);
        assertEquals("from the start", 0, getInt(current(), "fightNumber"));
        set(battle, "alienCurrentLevel", 5);
        call(battle, "loadRecords");
        assertEquals("saved", 0, getInt(battle, "alienCurrentLevel"));
    }

    @Test
    public void everySecondFightWonRaisesTheRankAndItsPowers() throws Exception {
        winMatchResumedAt(1);
        waitFor("the new powers", () -> inBattle(6), 5000);
        assertEquals(1, getInt(battle, "rank"));
        assertEquals("Soldier", get(battle, "currentFighterName"));
        assertTrue(hintText() > 50);
        long shown = System.currentTimeMillis();
        waitFor("the next fight", () -> inBattle(3), 15000);
        // The rank screen lasts 6 s. The check allows 1 s of slack for polling.
        assertTrue("for 6 seconds", System.currentTimeMillis() - shown > 5000);
        assertEquals("the player has the rank's level", 1, getInt(player(), "level"));
        skipToFight();
        freezeEnemy();
        placeFighters(100);
        // 57 is Canvas.KEY_NUM9. At level 1 or more, handleKeyPress turns it into action 6.
        press(57);
        waitFor("the low tail-whip it unlocked", () -> action(player()) == 6, 1000);
    }

    private static int hintText() throws Exception {
        return MenuTest.countColour(MenuTest.paint(current()), 0x00ffff);
    }

    @Test
    public void theEleventhFightWonShowsTheFinalScreenThenTheResults() throws Exception {
        // fightNumber counts from 0, so level 10 makes this the eleventh fight.
        winMatchResumedAt(10);
        waitFor("the final screen", () -> inBattle(7), 5000);
        // The point 88, 104 is the middle of the 176 by 208 screen.
        assertEquals(0x1e3c1e, MenuTest.pixel(MenuTest.paint(current()), 88, 104));
        pause(1000);
        assertTrue("still shown", inBattle(7));
        press(53);
        waitFor("the results", () -> isMenu(RESULTS), 2000);
        assertEquals(Boolean.TRUE, get(battle, "playerWonMatch"));
    }

    @Test
    public void recordsSurviveARestartAndABadStoreGivesTheDefaults() throws Exception {
        set(battle, "predCurrentLevel", 4);
        set(battle, "alienBestLevel", 7);
        ((int[]) get(battle, "highScores"))[0] = 12345;
        call(battle, "saveRecords");
        set(battle, "predCurrentLevel", 0);
        set(battle, "alienBestLevel", 0);
        ((int[]) get(battle, "highScores"))[0] = 0;
        call(battle, "loadRecords");
        assertEquals(4, getInt(battle, "predCurrentLevel"));
        assertEquals(7, getInt(battle, "alienBestLevel"));
        assertEquals(12345, ((int[]) get(battle, "highScores"))[0]);
        // With no store left, loadRecords falls back to the defaults checked next.
        RecordStore.deleteRecordStore("avprms");
        call(battle, "loadRecords");
        assertEquals(0, getInt(battle, "predCurrentLevel"));
        assertEquals(10000, ((int[]) get(battle, "highScores"))[0]);
        // A short record that loadRecords can't read as saved records.
        RecordStore store = RecordStore.openRecordStore("avprms", true);
        store.addRecord(new byte[] { 0, 0, 0, 9, 1 }, 0, 5);
        store.closeRecordStore();
        set(battle, "soundEnabled", false);
        call(battle, "loadRecords");
        assertEquals("an unreadable store", 0, getInt(battle, "alienBestLevel"));
        assertEquals(Boolean.TRUE, get(battle, "soundEnabled"));
        assertArrayEquals(new String[] { "Rex", "Nova", "Ivy", "Zed", "Kai" }, (String[]) get(battle, "highScoreNames"));
        // The failed read leaves the store closed, so the next save replaces the bad record.
        call(battle, "saveRecords");
        store = RecordStore.openRecordStore("avprms", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}

/*
 * Checks that leaving from the main menu shows the exit screen, writes the best level to the
 * record store, and ends the MIDlet no sooner than five seconds after the key press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: the exit screen, the records saved, the MIDlet ended 5 seconds on. */
public class ExitTest extends GameHarness {

    @Test
    public void exitSavesTheRecordsAndEndsAfterFiveSeconds() throws Exception {
        Class<?> battle = gameClass("BattleCanvas");
        set(battle, "alienBestLevel", 3);
        long pressed = System.currentTimeMillis();
        press(RIGHT_SOFT);
        waitFor("the exit screen", () -> isMenu(8), 2000);
        assertTrue(((String[]) get(current(), "lines")).length > 0);
        set(battle, "alienBestLevel", 0);
        call(battle, "loadRecords");
        assertEquals("saved on exit", 3, getInt(battle, "alienBestLevel"));
        // Three seconds in, the MIDlet must still be running; the wait then allows five seconds
        // more.
        pause(3000);
        assertEquals("still running before 5 seconds", "AVPMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
        waitFor("the MIDlet to end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AVPMidlet"), 5000);
        assertTrue(System.currentTimeMillis() - pressed >= 5000);
    }
}

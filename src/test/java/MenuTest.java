/*
 * Drives the menus from the main menu and checks their items, their painted pixels, the music
 * player and the item that the back key returns to. paint runs the canvas's own paint into an
 * off-screen image of the 176 × 208 device size the harness starts the emulator with. pixel and
 * countColour read that image back; FightTest uses them too. Stored settings are checked by
 * changing a static field, calling loadRecords and seeing the stored value come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus: start, options, help, credits, high scores, about and the way into a fight. */
public class MenuTest extends GameHarness {

    @Before
    public void mainMenu() throws Exception {
        // Every test starts on the main menu with the first item selected.
        toMainMenu();
    }

    static Image paint(Object canvas) throws Exception {
        Image image = Image.createImage(176, 208);
        call(canvas, "paint", image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare with plain RGB values such as 0x484848.
        return rgb[0] & 0xffffff;
    }

    static int countColour(Image image, int colour) {
        // Reads the whole image with a row stride of 176, 36,608 pixels, and counts exact RGB
        // matches.
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }

    static Player music() throws Exception {
        // Read again on each call, because a resume replaces the MIDlet's player.
        return (Player) get(MIDletBridge.getCurrentMIDlet(), "midiPlayer");
    }

    @Test
    public void startShowsTheMainMenuWithBothLogosAndMusic() throws Exception {
        assertArrayEquals(new String[] { "New Game", "Options", "Help", "Highscores", "About", "Credits" }, (String[]) get(current(), "items"));
        Image screen = paint(current());
        assertEquals("top left logo", 0x5a2828, pixel(screen, 10, 10));
        assertEquals("bottom right logo", 0x28285a, pixel(screen, 150, 183));
        waitFor("the music", () -> music().getState() == Player.STARTED, 3000);
        // The static instance field must hold the running MIDlet.
        assertSame(MIDletBridge.getCurrentMIDlet(), get(gameClass("AVPMidlet"), "instance"));
    }

    @Test
    public void aResumeClosesThePlayersThatItReplaces() throws Exception {
        Player music = music();
        Player sound = ((Player[]) get(gameClass("BattleCanvas"), "soundPlayers"))[0];
        // A pause followed by a start must close the old music player and the first sound player,
        // and then start new music.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(Player.CLOSED, sound.getState());
        waitFor("the new music", () -> music().getState() == Player.STARTED, 3000);
    }

    @Test
    public void soundOptionCyclesAndIsStored() throws Exception {
        // DOWN and then the left soft key open Options, item 1.
        press(DOWN, LEFT_SOFT);
        waitFor("the options", () -> isMenu(OPTIONS), 2000);
        Class<?> battle = gameClass("BattleCanvas");
        // The array is read once, and each press is expected to change its first entry in place.
        String[] items = (String[]) get(current(), "items");
        assertEquals("Sound: All on", items[0]);
        // The sound option cycles All on, Music only, All off, All on; Music only clears
        // soundEnabled but keeps the music playing.
        press(LEFT_SOFT);
        assertEquals("Sound: Music only", items[0]);
        assertEquals(Boolean.FALSE, get(battle, "soundEnabled"));
        waitFor("the music", () -> music().getState() == Player.STARTED, 3000);
        press(LEFT_SOFT);
        assertEquals("Sound: All off", items[0]);
        waitFor("the music to stop", () -> music().getState() != Player.STARTED, 3000);
        // The choice is in the record store: a reload after changing the flags brings it back.
        set(battle, "musicEnabled", true);
        call(battle, "loadRecords");
        assertEquals(Boolean.FALSE, get(battle, "musicEnabled"));
        press(LEFT_SOFT);
        assertEquals("Sound: All on", items[0]);
        waitFor("the music again", () -> music().getState() == Player.STARTED, 3000);
        press(RIGHT_SOFT);
        waitFor("the main menu on Options", () -> isMenu(MAIN_MENU) && getInt(current(), "selected") == 1, 2000);
    }

    @Test
    public void helpScrollsAndBackReturnsToItsItem() throws Exception {
        press(DOWN, DOWN, LEFT_SOFT);
        waitFor("the help", () -> isMenu(HELP), 2000);
        // maxScroll above 0 means the help text is longer than the screen.
        int maxScroll = getInt(current(), "maxScroll");
        assertTrue(maxScroll > 0);
        Image top = paint(current());
        // The up arrow's pixel at (88, 33) is black at the top and white once scrolled.
        assertEquals("no up arrow at the top", 0, pixel(top, 88, 33));
        hold(DOWN);
        waitFor("scrolling down", () -> getInt(current(), "scrollY") >= 20, 3000);
        release(DOWN);
        assertEquals("up arrow once scrolled", 0xffffff, pixel(paint(current()), 88, 33));
        int stopped = getInt(current(), "scrollY");
        pause(300);
        // Within 300 ms of the release, scrollY may move at most 2 more.
        assertTrue("stops on release", getInt(current(), "scrollY") <= stopped + 2);
        hold(UP);
        waitFor("scrolling back to the top", () -> getInt(current(), "scrollY") == 0, 5000);
        release(UP);
        press(RIGHT_SOFT);
        waitFor("the main menu on Help", () -> isMenu(MAIN_MENU) && getInt(current(), "selected") == 2, 2000);
    }

    @Test
    public void creditsShowTheirTextAndBackReturnsToItsItem() throws Exception {
        // UP from the first item reaches the last item, Credits, which is index 5 on return.
        press(UP, LEFT_SOFT);
        waitFor("the credits", () -> isMenu(12), 2000);
        String[] lines = (String[]) get(current(), "lines");
        assertTrue(lines.length >= 4);
        // More than 100 yellow pixels show that the credits text is drawn.
        assertTrue(countColour(paint(current()), 0xffff00) > 100);
        press(RIGHT_SOFT);
        waitFor("the main menu on Credits", () -> isMenu(MAIN_MENU) && getInt(current(), "selected") == 5, 2000);
    }

    @Test
    public void highscoresShowFiveNamesAndScores() throws Exception {
        press(DOWN, DOWN, DOWN, LEFT_SOFT);
        waitFor("the high scores", () -> isMenu(HIGHSCORES), 2000);
        assertArrayEquals(new String[] { "Rex", "Nova", "Ivy", "Zed", "Kai" }, (String[]) get(gameClass("BattleCanvas"), "highScoreNames"));
        Image screen = paint(current());
        // Names are drawn in yellow and scores in red, each with more than 10 pixels.
        assertTrue("names", countColour(screen, 0xffff00) > 10);
        assertTrue("scores", countColour(screen, 0xff0000) > 10);
        press(RIGHT_SOFT);
        waitFor("the main menu on Highscores", () -> isMenu(MAIN_MENU) && getInt(current(), "selected") == 3, 2000);
    }

    @Test
    public void aboutShowsTheTextAndNotice() throws Exception {
        // Two steps up from the first item reach About, index 4, on screen 6.
        press(UP, UP, LEFT_SOFT);
        waitFor("about", () -> isMenu(6), 2000);
        assertTrue(((String[]) get(current(), "lines")).length > 3);
        assertTrue(countColour(paint(current()), 0xffffff) > 200);
        press(RIGHT_SOFT);
        waitFor("the main menu on About", () -> isMenu(MAIN_MENU) && getInt(current(), "selected") == 4, 2000);
    }

    @Test
    public void newGameLeadsThroughTheChoicesToTheLoadingScreen() throws Exception {
        set(gameClass("BattleCanvas"), "predBestLevel", 4);
        press(LEFT_SOFT);
        waitFor("the story", () -> isMenu(15), 2000);
        // The story screen moves on by itself, so no key is pressed here.
        waitFor("the game mode menu after 5 seconds", () -> isMenu(3), 7000);
        assertArrayEquals(new String[] { "Quick fight", "Championship" }, (String[]) get(current(), "items"));
        press(LEFT_SOFT);
        waitFor("the side menu", () -> isMenu(2), 2000);
        // DOWN picks the second side before confirming.
        press(DOWN, LEFT_SOFT);
        waitFor("the fighter menu", () -> isMenu(9), 2000);
        assertEquals("level 4 offers three predators", 3, getInt(current(), "itemCount"));
        press(LEFT_SOFT);
        waitFor("the opponent menu", () -> isMenu(5), 2000);
        assertEquals("Warrior", get(gameClass("BattleCanvas"), "currentFighterName"));
        assertEquals("and four aliens", 4, getInt(current(), "itemCount"));
        press(LEFT_SOFT);
        waitFor("the fight's loading screen", () -> current().getClass().getName().equals("BattleCanvas"), 2000);
        waitFor("the versus screen", () -> inBattle(3), 15000);
        // The player's type is 1 at level 2, and the enemy is at level 3 with facingRight true.
        assertEquals(1, getInt(player(), "type"));
        assertEquals(2, getInt(player(), "level"));
        assertEquals(3, getInt(enemy(), "level"));
        assertEquals(Boolean.TRUE, get(enemy(), "facingRight"));
    }
}

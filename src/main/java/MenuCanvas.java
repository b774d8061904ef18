/*
 * Runs the game's menu and information screens on one full-screen canvas. These include menus, the
 * sound option, side, mode, fighter and opponent choice, scrolling help and credits, about,
 * results, high scores, name entry, and the timed story and exit screens. setScreen stores the
 * screen id, resets the selection and per-screen state, and for some screens starts a thread on
 * this Runnable; paint, keyPressed and run all branch on that id. Going back passes an index
 * through savedSelection so the highlight returns to the item that was left. Settings, records and
 * images are shared through static fields of BattleCanvas, and starting a fight hands the display
 * to a new BattleCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends FullCanvas implements Runnable
{
	/**
	 * Static flag set true by showNotify and false by hideNotify, so it holds the visibility
	 * reported by the latest notify call on any instance.
	 */
	public static boolean shown = false;
    private long introStart;
    /**
     * When true, drawScroll centres each line on x 88 instead of left-aligning it at x 5. Only the
     * story screen sets it, and setScreen clears it on every switch.
     */
    private boolean centered;
	private String[] lines;
	/**
	 * Pixel offset of the scrolled text, kept between 0 and maxScroll by run. The story screen
	 * sets it to -10, which pushes its text 10 pixels down because drawScroll subtracts it.
	 */
	private int scrollY;
	private int maxScroll;
	/**
	 * Height of the clip region in which drawScroll shows the text.
	 */
	private int viewHeight;
	private boolean scrollUp;
	/**
	 * The only thread allowed to scroll. run's loop stops as soon as this no longer refers to it,
	 * which keyReleased, a newer key press or reaching either end all cause.
	 */
	private Thread scrollThread;
    /**
     * Id of the current screen, compared against the MENU_ constants below in paint, keyPressed
     * and run.
     */
    private int screen;
    private AVPMidlet midlet;
    private static String planetText = "It's our planet.\nIt's their war.\nWhoever wins...\nWe lose.\n\nSee it in cinemas\nmovie-site.example";
    private static String dvdText = "Alien vs. Predator DVD coming soon.\nVisit www.dvd-site.example to learn more.";
    private static String creditsText = "(TM) & (c) 2004 Example Pictures. All Rights Reserved.\nGame Developed by Example Games Co.\nSample Code Corp.\n(P) 2004 Demo Publishing plc";
    private static String helpText = "AIM OF THE GAME\nDefeat two opponents, twice to gain extra powers and face more demanding opponents.\n\nHOW TO PLAY\nD-pad Left or Keypad 4 to move Left.\nD-pad Right or Keypad 6 to move Right.\nD-pad Up or Keypad 2 to Jump.\nD-pad Down or Keypad 8 to Crouch.\nKeypad 5 to Punch / Bite.\nKeypad 7 to Kick.\nKeypad * to Block.\nSpecial Weapons / Moves :\nKeypad 9 - spear attack / low tail-whip\nKeypad 3 - throw disc / acid spit\nKeypad 1 - shoulder cannon / 360 tail-whip\nKeypad # - flying kick\nJump forwards (right) over the opponent:\nDouble click 6 and then 2.\nJump forwards (left) over the opponent:\nDouble click 4 and then 2.\n3-Hit Combination Moves (e.g. Punch, Kick, Punch): Extra Damage.\nCollect Power-ups.\nThe left soft key invokes the pause menu while in-game.";
    private static String storyText = "Alien...Predator...\nWhich one is stronger, smarter, faster?\nYou choose a side and your gameplay decides...";

    public static final String[] mainMenu = {
            "New Game", "Options", "Help", "Highscores", "About",
            "Credits"};
    public static final String[] soundLabel = {
            "Sound: "};
    public static final String[] soundOptions = {
            "All on", "Music only", "All off"};
    public static final String[] sideOptions = {
            "Alien", "Predator"};
    public static final String[] modeOptions = {
            "Quick fight", "Championship"};
    public static final String[] continueOptions = {
            "Resume", "New game"};

    /**
     * Values of side. They match the indexes of sideOptions, which is how the side menu's
     * selection becomes a side.
     */
    private static final byte ALIEN = 0;
    private static final byte PREDATOR = 1;
    /**
     * Screen ids; each must stay distinct, since screen is compared against all of them.
     */
    private static final byte MENU_HIGHSCORE_TABLE = 13;
    private static final byte MENU_ENTER_NAME = 14;
    private static final byte MENU_SELECT_SIDE = 2;
    private static final byte MENU_GAME_MODE = 3;
    private static final byte MENU_SELECT_ENEMY = 5;
    private static final byte MENU_SELECT_FIGHTER = 9;
    private static final byte MENU_CONTINUE_QUITTING = 10;
    private static final byte MENU_RESULTS = 4;
    private static final byte MAIN_MENU = 0;
    private static final byte MENU_ABOUT = 6;
    private static final byte MENU_OPTIONS = 1;
    private static final byte MENU_EXIT = 8;

    private static final byte MENU_CREDITS = 12;
    private static final byte MENU_HELP = 11;
    private static final byte MENU_STORY = 15;    
    private byte side;
    /**
     * Index into soundOptions for the options screen, refreshed from the BattleCanvas flags by
     * getSoundIndex whenever that screen opens.
     */
    private int soundMode;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static and set by each constructor from smallFont; all line spacing in this class derives
     * from it.
     */
    public static int lineHeight;
    private int centerX;
    private int centerY;
    private int selected;
    /**
     * Selection to restore on the next setScreen. -1 means none, so selection starts at 0; -2
     * tells the fighter screen to keep the value just restored instead of jumping to its last
     * entry.
     */
    private int savedSelection;
    private int itemCount;
    /**
     * Y of the first menu item, set by setItems.
     */
    private int itemsY;
    private String[] items;

    /**
     * High-score slot, 0 to 4, that the current score earns, or 5 when it earns none. It is set
     * when leaving the results screen and used by handleNameKey.
     */
    private int rank;
    /**
     * System time at which the story screen moves on; keyPressed sets it to now so the player can
     * skip ahead.
     */
    long deadline;
    private boolean cursorOn;
    /**
     * Keeps the blinkCursor loop running; OK and hideNotify clear it.
     */
    private boolean blinking;
    /**
     * True while the last letter can still be cycled by pressing its key again.
     */
    private boolean keyRecent;
    private StringBuffer nameBuffer;
    /**
     * Number of characters in nameBuffer, kept equal to its length.
     */
    private int nameLength;
    private long lastKeyTime;
    private int lastKey;
    /**
     * Holds "!" between key presses; handleNameKey uses it as a placeholder to uppercase the first
     * letter of the name.
     */
    private String nameCaption;
    private static final int MAX_NAME_LENGTH = 5;
    private static final int NAME_LABEL_OFFSET = 10;
    private static final int CAPTION_Y = 4;
    private static final int OK_Y = 4;
    private static final int ERASE_X = 4;
    private static final int CURSOR_DELAY = 300;
    private static final int INPUT_DELAY = 1000;
    private static final String NAME_LABEL = "Name: ";


    // Splits the text into lines no wider than MAX_WIDTH pixels in smallFont.
    public static final String[] wrapText(String text) {
        final int MAX_WIDTH = 166;
        // Completed lines, copied into an array at the end.
        Vector lines = new Vector();
        // Pixel width of the current line plus the pending word.
        int x = 0;
        StringBuffer line = new StringBuffer();
        // Collects the word being read until a space, newline or width break moves it onto the
        // line.
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean forceLine = false;
            boolean wordChar = false;
            // A newline flushes the pending word and the line even when both are empty, so blank
            // lines in the text survive as empty strings.
            if (c == '\n') {
                line.append(word.toString());
                lines.addElement(line.toString());
                line = new StringBuffer();
                word = new StringBuffer();
                x = 0;
                forceLine = true;
            } else if (c == ' ') {
                // A space moves the pending word onto the line; the space itself is added further
                // down only if it fits.
                line.append(word.toString());
                word = new StringBuffer();
            } else {
                word.append("" + c);
                wordChar = true;
            }
            // The overflow check runs for every character, spaces and newlines included. With a
            // constant 6-pixel character width, x is 162 before the 28th character, and 162 + 6 =
            // 168 reaches 166, so no pushed line gets a 28th character.
            if (x + smallFont.charWidth(c) >= MAX_WIDTH) {
                // With more than one character on the line, the line is pushed and the pending
                // word carries to the next line. Otherwise the word alone is too wide, so it is
                // pushed as its own line, cut after this character.
                if (line.length() > 1) {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                }
				else {
                    lines.addElement(word.toString());
                    word = new StringBuffer();
                }    
                if (!forceLine && !wordChar && (c != ' ')) {
                    word.append(c);
                }
                // The new line starts with whatever is left in word, so x restarts at that word's
                // width, or 0 when the word was just pushed.
                x = smallFont.stringWidth(word.toString());
            } else {
            
                if (forceLine || wordChar) {
                    x += smallFont.charWidth(c);
                } 
				else {
                    // Spaces are dropped at the start of a line, so wrapped lines never begin with
                    // a space.
                    if (line.length() > 0 || c != ' ') {
                        line.append(c);
                        x += smallFont.charWidth(c);
                    }
                    word = new StringBuffer();
                }
            }
            
        }
        // Flushes the last word and line, since no trailing newline pushed them. An empty text
        // yields an empty array.
        if (word.length() > 0) {
            line.append(word.toString());
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        Enumeration e = lines.elements();
        String output[] = new String[lines.size()];
        int n = 0;
        while (e.hasMoreElements()) {
            output[n] = (String) e.nextElement();
            n++;
        }
        return output;
    }

    String[] getIntroLines() {
        // Picks dvdText while the system clock reads below this fixed millisecond value, and
        // planetText from then on. The chosen text is wrapped for the about and exit screens.
        return wrapText(System.currentTimeMillis() < 328028672L ? dvdText : planetText);
    }

    public MenuCanvas(AVPMidlet midlet, int scr) {
     
        // Music restarts only when BattleCanvas.musicEnabled is set, and any failure from the
        // player is ignored so the menu still opens.
        try 
		{
			if (BattleCanvas.musicEnabled)
			{
				midlet.restartMusic();
			}
        }
        catch (Exception e) {}

        this.midlet = midlet;
        // Must be set before setScreen, which uses it for layout and scroll limits.
        lineHeight = smallFont.getHeight();
        this.centerX = this.getWidth() / 2;
        this.centerY = this.getHeight() / 2;
        // With no saved selection, the first screen starts on item 0.
        savedSelection = -1;
        setScreen(scr);
    
    }

    /**
     * Maps the two flags to soundOptions: both set gives "All on", only musicEnabled gives
     * "Music only", and neither gives "All off".
     */
    private int getSoundIndex() {
        if (BattleCanvas.musicEnabled) {
            if (BattleCanvas.soundEnabled)
			{
                return 0;
            }
			else 
			{
                return 1;
            }
        } else {
            return 2;
        }
    }

    /**
     * Screens that lay themselves out return early and skip setItems, leaving items null.
     */
    public synchronized void setScreen(int scr) 
	{
        screen = scr;
        items = null;
        lines = null;
        centered = false;
        // Going back from the opponent screen sets savedSelection to BattleCanvas.rank, say 2.
        // Here selected becomes 2 and savedSelection -2; the fighter case below sees -2, resets it
        // to -1 and keeps 2 rather than jumping to the last fighter.
        if (savedSelection != -1) 
		{
            selected = savedSelection;
            if (scr == MENU_SELECT_FIGHTER) {
                savedSelection = -2;
            } 
			else 
			{
                savedSelection = -1;
            }
        }
		else 
		{
            selected = 0;
        }
        switch (scr) {
            case MAIN_MENU:
            
                items = mainMenu;                
                break;
            case MENU_OPTIONS:
                // The options screen has one entry, the label plus the current mode, e.g. "Sound:
                // Music only" when only music is on.
                items = new String[soundLabel.length];
                soundMode = getSoundIndex();
                items[0] = soundLabel[0] + soundOptions[soundMode];
                break;
            case MENU_SELECT_SIDE:
                items = sideOptions;
                break;
            case MENU_GAME_MODE:
                items = modeOptions;
                break;
            case MENU_SELECT_ENEMY:
                // The number of opponents grows with the best level the chosen side has reached.
                // Levels 2 and 3 give 3 and levels 8 to 10 give 6, while any value outside 2 to 10
                // gives 2. The highlight starts on the last one.
                switch (side == ALIEN ? BattleCanvas.alienBestLevel : BattleCanvas.predBestLevel) {
                    case 2:
                    case 3:
                        itemCount = 3;
                        break;
                    case 4:
                    case 5:
                        itemCount = 4;
                        break;
                    case 6:
                    case 7:
                        itemCount = 5;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        itemCount = 6;
                        break;
                    default:
                        itemCount = 2;
                        break;
                }
                // items stays null here; drawSelect takes the entry's name from BattleCanvas
                // arrays instead.
                selected = itemCount - 1;
                repaint();
                return;
            case MENU_ABOUT:
                lines = getIntroLines();
                break;
            case MENU_EXIT:
                // Records are saved before the thread that quits after five seconds is started.
                BattleCanvas.saveRecords();
                lines = getIntroLines();
                new Thread(this).start();
                break;
            case MENU_CREDITS:
            case MENU_HELP:
                lines = scr == MENU_CREDITS ? wrapText(creditsText) : wrapText(helpText);
                scrollY = 0;
                // Lines are drawn lineHeight + 1 apart, so the block is all lines plus one pixel
                // per gap: 20 lines of 13 pixels give 260 + 19 = 279.
                int allLinesHeight = lineHeight * lines.length + 1 * (lines.length - 1);
                // Visible height is the space between the logos, whose bottom one ends at y 191,
                // minus 6. With logos 30 and 20 high this is 135, and 279 pixels of text give a
                // maxScroll of 144.
                viewHeight = 191 - BattleCanvas.publisherLogo.getHeight() - BattleCanvas.avpLogo.getHeight() - 6;
                maxScroll = (allLinesHeight > viewHeight) ? (allLinesHeight - viewHeight) : 0;
                if (maxScroll > 0) {
                    // When scrolling is needed, 20 pixels go to the arrows drawScroll adds and
                    // maxScroll is recomputed: 135 becomes 115 and maxScroll becomes 164.
                    viewHeight -= 20;
                    maxScroll = (allLinesHeight > viewHeight) ? (allLinesHeight - viewHeight) : 0;
                }
                repaint();
                return;
            case MENU_SELECT_FIGHTER:
                // Fighters follow the same best level but number one fewer than opponents at each
                // step, from 1 up to 5. The exception is level 10, where both lists have 6.
                switch (side == ALIEN ? BattleCanvas.alienBestLevel : BattleCanvas.predBestLevel) {
                    case 2:
                    case 3:
                        itemCount = 2;
                        break;
                    case 4:
                    case 5:
                        itemCount = 3;
                        break;
                    case 6:
                    case 7:
                        itemCount = 4;
                        break;
                    case 8:
                    case 9:
                        itemCount = 5;
                        break;
                    case 10:
                        itemCount = 6;
                        break;
                    default:
                        itemCount = 1;
                        break;
                }
                // -2 means setScreen has just restored a selection for this screen; otherwise the
                // highlight starts on the last fighter.
                if (savedSelection == -2) {
                    savedSelection = -1;
                } else {
                    selected = itemCount - 1;
                }
                repaint();
                return;
            case MENU_CONTINUE_QUITTING:
                items = continueOptions;
                break;
			case MENU_STORY:
				maxScroll = 0;
				// maxScroll 0 keeps the arrows off, and viewHeight 208 lets the clip cover the
				// whole layout height.
				scrollY = -10;
				viewHeight = 208;
				centered = true;
				introStart = System.currentTimeMillis();
				lines = wrapText(storyText);
				// The story ends five seconds from now unless a key brings deadline forward; the
				// thread started next polls it.
				deadline = System.currentTimeMillis() + 5000;
				repaint();
				 new Thread(this).start();
				return;
            case MENU_HIGHSCORE_TABLE:
                repaint();
                return;
            case MENU_ENTER_NAME:
                // Name entry starts empty with the cursor shown. The thread runs blinkCursor until
                // OK or hideNotify clears blinking.
                cursorOn = true;
                blinking = true;
                keyRecent = false;
                lastKeyTime = System.currentTimeMillis();
                nameCaption = "!";
                nameLength = 0;
                lastKey = 0;
                nameBuffer = new StringBuffer(MAX_NAME_LENGTH);
                new Thread(this).start();
                return;

        
        }
        setItems(items);
        repaint();
    }

    private void setItems(String[] items) {
        this.items = items;
        if (items != null) {
            itemCount = items.length;
        } else {
            itemCount = 0;
        }
        // Centres the block around centerY, with each item taking lineHeight + 3. Two items with
        // 13-pixel lines on a 208-pixel screen give 104 - 32 / 2 = 88.
        itemsY = centerY - (itemCount * (lineHeight + 3)) / 2;
        if (screen == MAIN_MENU) {
            // The main menu instead starts 5 pixels below the top logo.
            itemsY = BattleCanvas.avpLogo.getHeight() + 5;
        }
    }

    private void openMenuItem() {
        // Maps main menu indexes to screens in mainMenu order; "New Game" opens the story, which
        // then leads to the game mode choice.
        switch (selected) {
            case 0:
                setScreen(MENU_STORY);
                break;
            case 1:
                setScreen(MENU_OPTIONS);
                break;
            case 2:
                setScreen(MENU_HELP);
                break;
            case 3:
                setScreen(MENU_HIGHSCORE_TABLE);
                break;
            case 4:
                setScreen(MENU_ABOUT);
                break;
            case 5:
                setScreen(MENU_CREDITS);
                break;
            case 6:
                setScreen(MENU_EXIT);
                break;
        }
    }

    private void toggleSound() {
	System.out.println(3000);
        // The options screen has only item 0. Each press advances soundMode 0, 1, 2, 0 and sets
        // both BattleCanvas flags to match, then rebuilds the label from the flags.
        switch (selected) {
            case 0:
                soundMode++;
                soundMode %= 3;
                if (soundMode == 0) {
                    BattleCanvas.soundEnabled = true;
                    BattleCanvas.musicEnabled = true;
                } else if (soundMode == 1) {
                    BattleCanvas.soundEnabled = false;
                    BattleCanvas.musicEnabled = true;
                } else {
                 BattleCanvas.soundEnabled = false;
                    BattleCanvas.musicEnabled = false;
                }
                // Music follows musicEnabled. Mode 2 is the only mode that stops the player.
                if (BattleCanvas.musicEnabled)
				{
					try {
                     midlet.restartMusic();
					
					} catch (Exception e) 
					{e.printStackTrace();}
				}
                else
				try {
                midlet.midiPlayer.stop(); } catch (Exception e) {e.printStackTrace();}
                break;
        }
        items[0] = soundLabel[0] + soundOptions[getSoundIndex()];
        repaint();
    }

    protected void keyPressed(int keyCode) 
	{
		System.out.println(3001);
        int gameAction;
        // Order matters here. The story and name entry take every key first. Next, -7, labelled
        // Back or Exit at the bottom right, goes back. Text screens then take scroll keys. Only
        // after that do fire or -6, labelled Select at the bottom left, confirm, and do arrows
        // move the highlight.
        if (screen == MENU_STORY)
        {
            // Any key ends the story at once; run sees the passed deadline within about 100 ms and
            // opens the game mode screen.
            deadline = System.currentTimeMillis();
            return;    
        }        
		gameAction = getGameAction(keyCode);
        if (screen == MENU_ENTER_NAME) {
            handleNameKey(keyCode);
            return;
        }
        // screen 7 and the exit screen ignore keys
        if (screen == 7 || screen == MENU_EXIT) {
            return;
        }
        // Each screen returns to the one before it, and savedSelection puts the highlight back on
        // the item that led there. For example, leaving Options highlights index 1, "Options", in
        // the main menu.
        if (keyCode == -7) 
		{
            switch (screen) {
                case MAIN_MENU:
                    setScreen(MENU_EXIT);
                    break;
                case MENU_OPTIONS:
                    BattleCanvas.saveRecords();
                    savedSelection = 1;
                    setScreen(MAIN_MENU);
                    break;
                case MENU_ABOUT:
                    savedSelection = 4;
                    setScreen(MAIN_MENU);
                    break;
                case MENU_SELECT_ENEMY:
                    // BattleCanvas.rank holds the fighter chosen on the previous screen, so going
                    // back highlights it again.
                    savedSelection = BattleCanvas.rank;
                    setScreen(MENU_SELECT_FIGHTER);
                    break;
                case MENU_SELECT_FIGHTER:
                    // In championship mode, gameMode 1, with a level already reached for this
                    // side, Back returns to the resume-or-restart choice. Otherwise it returns to
                    // the side choice with the current side highlighted.
                    if (BattleCanvas.gameMode == 1
                            && ((side == ALIEN && BattleCanvas.alienCurrentLevel > 0)
                            || (side == PREDATOR && BattleCanvas.predCurrentLevel > 0)))
                    {
                        setScreen(MENU_CONTINUE_QUITTING);
                    }
                    else
                    {
                        if (side == ALIEN)
                        {
                            savedSelection = 0;
                        }
                        else
                        {
                            savedSelection = 1;
                        }
                        setScreen(MENU_SELECT_SIDE);
                    }
                    break;
                case MENU_CONTINUE_QUITTING:
                    if (side == ALIEN) {
                        savedSelection = 0;
                    } else {
                        savedSelection = 1;
                    }
                    setScreen(MENU_SELECT_SIDE);
                    break;
                case MENU_SELECT_SIDE:
                    // Highlights the mode held in BattleCanvas.gameMode; 0 is quick fight,
                    // matching the order of modeOptions.
                    if (BattleCanvas.gameMode == 0)
					{
                        savedSelection = 0;
                    }
					else 
					{
                        savedSelection = 1;
                    }
                    setScreen(MENU_GAME_MODE);
                    break;
                case MENU_CREDITS:
                    savedSelection = 5;
                    setScreen(MAIN_MENU);
                    break;
                case MENU_HIGHSCORE_TABLE:
                    savedSelection = 3;
                    setScreen(MAIN_MENU);
                    break;
                case MENU_HELP:
                    savedSelection = 2;
                    setScreen(MAIN_MENU);
                    break;
                case MENU_RESULTS:
                    // Finds the first slot whose score is not above the player's, so ties place
                    // the new entry above the old one. With 500, 400, 300, 200, 100 and a score of
                    // 300, rank is 2; any score under 100 gives 5 and skips name entry.
                    for (rank = 0;
                         rank < 5 && BattleCanvas.score < BattleCanvas.highScores[rank]; rank++) ;
                    if (rank < 5) {
                        setScreen(MENU_ENTER_NAME);
                    } else {
                        setScreen(MAIN_MENU);
                    }
                    break;
                default:
                    setScreen(MAIN_MENU);
                    break;
            }
            return;
        } 
		else if (screen == MENU_ABOUT || screen == MENU_HIGHSCORE_TABLE) 
		{
            return;
        } 
		else if (screen == MENU_HELP || screen == MENU_CREDITS) 
		{
            // Each press starts a new thread and stores it in scrollThread, which makes any older
            // scroll loop stop; keyReleased stops this one.
            if (gameAction == UP) {
                scrollUp = true;
                scrollThread = new Thread(this);
                scrollThread.start();
            }
            if (gameAction == DOWN) {
                scrollUp = false;
                scrollThread = new Thread(this);
                scrollThread.start();
            }
            return;
        } 
		else if (gameAction == FIRE || keyCode == -6) 
		{
            switch (screen) {
                case MAIN_MENU:
                    openMenuItem();
                    break;
                case MENU_OPTIONS:
                    toggleSound();
                    BattleCanvas.saveRecords();
                    break;
                case MENU_SELECT_SIDE:
                    side = (selected == 0) ? ALIEN : PREDATOR;
                    
					// Championship with progress for this side asks whether to resume. Without
					// progress, a championship fight starts at once; quick fight goes on to
					// fighter choice.
					if (BattleCanvas.gameMode == 1) {
                        
						if ((side == ALIEN && BattleCanvas.alienCurrentLevel > 0) || 
                            (side == PREDATOR && BattleCanvas.predCurrentLevel > 0))
                        {
                            setScreen(MENU_CONTINUE_QUITTING);
                        }
						else {
							BattleCanvas.updateRank(side);
                            BattleCanvas battle  = new BattleCanvas(midlet, side, 1);
                            Display.getDisplay(midlet).setCurrent(battle);
                            battle.startGameThread();
                        }
                    }
					else {
                        setScreen(MENU_SELECT_FIGHTER);
                    }
                    break;
                case MENU_GAME_MODE:
                    BattleCanvas.gameMode = (selected == 0) ? 0 : 1;
                    setScreen(MENU_SELECT_SIDE);                    
                    break;
                case MENU_SELECT_FIGHTER:                
                    // The chosen index becomes BattleCanvas.rank. Alien players take the name from
                    // fighterNames and predator players from rankNames, the same arrays drawSelect
                    // shows on this screen.
                    BattleCanvas.rank = selected;
                    if (side == ALIEN) 
					{
                        BattleCanvas.currentFighterName = BattleCanvas.fighterNames[selected];
                    } 
					else 
					{
                        BattleCanvas.currentFighterName = BattleCanvas.rankNames[selected];
                    }
                    setScreen(MENU_SELECT_ENEMY);
                    break;                
                case MENU_SELECT_ENEMY:
				    // Adds 6 to the index when the player is on the Alien side, and nothing for
				    // Predator.
				    BattleCanvas.initialFighterIndex = selected + (side == PREDATOR ? 0 : 6);
                    BattleCanvas battle  = new BattleCanvas(midlet, side, 0);
                    Display.getDisplay(midlet).setCurrent(battle);
                    battle.startGameThread();
					break;
                case MENU_CONTINUE_QUITTING:
                    // Any entry other than "Resume" clears this side's current level and saves
                    // records before the championship fight starts.
                    if (selected != 0) {
                        if (side == ALIEN) {
                            BattleCanvas.alienCurrentLevel = 0;
                        } else {
                            BattleCanvas.predCurrentLevel = 0;
                        }
                        BattleCanvas.saveRecords();
                    }
                    BattleCanvas.updateRank(side);
                    battle  = new BattleCanvas(midlet, side, 1);
                    Display.getDisplay(midlet).setCurrent(battle);
                    battle.startGameThread();
                    break;
            }
            return;
        } 
		else if (screen == MENU_SELECT_FIGHTER || screen == MENU_SELECT_ENEMY) 
		{
            // Left and right step through the entries and wrap at both ends.
            if (gameAction == LEFT) {
                selected--;
                if (selected < 0) {
                    selected = itemCount - 1;
                }
            }
            if (gameAction == RIGHT) {
                selected++;
                if (selected >= itemCount) {
                    selected = 0;
                }
            }
            repaint();
            return;
        } 
		else if (screen == MENU_RESULTS) 
		{
            return;
        }
        switch (gameAction) {
            case UP:
                selected--;
                if (selected < 0) {
                    selected = itemCount - 1;
                }
                repaint();
                return;
            case DOWN:
                selected++;
                // The check avoids dividing by zero when a screen has no items.
                if (itemCount != 0) {
                    selected %= itemCount;
                }
                repaint();
                return;
        }
    }

    protected void keyReleased(int keyCode) {
        // Clearing scrollThread ends the loop in run, so text scrolls only while a key is held.
        scrollThread = null;
    }

    private void drawScroll(Graphics g) {
        int startY;

        g.drawImage(BattleCanvas.avpLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(BattleCanvas.publisherLogo, 174, 191,
                Graphics.BOTTOM | Graphics.RIGHT);
        // Text starts 3 pixels below the top logo and moves up as scrollY grows.
        startY = BattleCanvas.avpLogo.getHeight() + 3 - scrollY;
        if (maxScroll != 0) {
			// Each arrow is white while there is more text in its direction and black, unseen on
			// the black background, at that end. It is drawn as seven lines fanned from a tip at x
			// 88 to x 85 through 91, 7 pixels tall.
			if (scrollY != 0) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x000000);
            }
            for (int i = 0; i < 7; i++) {
                g.drawLine(88, BattleCanvas.avpLogo.getHeight() + 3, 85 + i, BattleCanvas.avpLogo.getHeight() + 7 + 3);
            }
            if (scrollY != maxScroll) {                
				g.setColor(0xffffff);
            } else {
                g.setColor(0x000000);
            }
            for (int i = 0; i < 7; i++) {
                g.drawLine(85 + i, 191 - BattleCanvas.publisherLogo.getHeight() - 7 - 3, 88, 191 - BattleCanvas.publisherLogo.getHeight() - 3);
            }
            // With arrows shown, the text and its clip move down to clear the top arrow.
            startY += 10;
            g.setClip(0, BattleCanvas.avpLogo.getHeight() + 6 + 7, 176, viewHeight);
        } else {
            g.setClip(0, BattleCanvas.avpLogo.getHeight() + 3, 176, viewHeight);
        }
        g.setColor(0xffff00);
        // Rows are lineHeight + 1 apart, the same spacing setScreen used for maxScroll; the clip
        // hides rows outside the view.
        for (int i = 0; i < lines.length; i++) {
            if (centered) {
                g.drawString(lines[i], 88, startY + (lineHeight + 1) * i, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(lines[i], 5, startY + (lineHeight + 1) * i, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void drawAbout(Graphics g) {
        g.setColor(0xffffff);
        // Centres the text near y 104: 7 lines of 13 pixels start at 104 - (3 + 2) * 13 = 39. Long
        // texts are clamped to start at 0.
        int y = 104 - (lines.length / 2 + 2) * lineHeight;
        if (y < 0) {
            y = 0;
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 88, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString("(TM) & (c) 2004 Example Pictures.", this.getWidth() / 2, this.getHeight() - lineHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void drawHighscores(Graphics g) {
        int i;
        g.setColor(0x00ff00);
        g.drawString("Highscores", 88, 0, Graphics.HCENTER | Graphics.TOP);
        // Centres five rows of lineHeight + 2 in 208 pixels: with 13-pixel lines, (208 - 75) / 2 =
        // 66.
        i = (208 - (lineHeight + 2) * 5) / 2;
        for (int ii = 0; ii < 5; ii++) {
            g.setColor(0xffff00);
            // Names are left-aligned at x 10 and scores right-aligned at x 166 on the same row.
            g.drawString(BattleCanvas.highScoreNames[ii], 10, i + ii * (lineHeight + 2), Graphics.LEFT | Graphics.TOP);
            g.setColor(0xff0000);
            g.drawString(Integer.toString(BattleCanvas.highScores[ii]), 166, i + ii * (lineHeight + 2), Graphics.RIGHT | Graphics.TOP);
        }
    }

    private void drawResults(Graphics g) {
        g.setColor(0xa0bb0a);
        g.drawImage(BattleCanvas.avpLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int y = BattleCanvas.avpLogo.getHeight() + 10;
        g.drawString(BattleCanvas.playerWonMatch ? "You Won!" : "You Lost!", 88, y, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xff0fff);
        y = y + g.getFont().getHeight() + 10;
        g.drawString("Number of rounds:", 0, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(Integer.toString(BattleCanvas.roundsPlayed), 176, y, Graphics.RIGHT | Graphics.TOP);
        y = y + g.getFont().getHeight() + 3;
        g.drawString("Player won rounds:", 0, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(Integer.toString(BattleCanvas.playerWins), 176, y, Graphics.RIGHT | Graphics.TOP);
        y = y + g.getFont().getHeight() + 3;
        g.drawString("Player lost rounds:", 0, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(Integer.toString(BattleCanvas.playerLosses), 176, y, Graphics.RIGHT | Graphics.TOP);
        y = y + g.getFont().getHeight() + 3;
        g.drawString("Total time:", 0, y, Graphics.LEFT | Graphics.TOP);
        // Shows totalTime as minutes and two-digit seconds: 125 gives "2:05".
        g.drawString(((BattleCanvas.totalTime / 60) + ":" + ((BattleCanvas.totalTime % 60) < 10 ? "0" : "") + (BattleCanvas.totalTime % 60)), 176, y, Graphics.RIGHT | Graphics.TOP);
        y = y + g.getFont().getHeight() + 3;
        g.drawString("Your score:", 0, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(Integer.toString(BattleCanvas.score), 176, y, Graphics.RIGHT | Graphics.TOP);
    }

    private void drawTitle(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int fontHeight = g.getFont().getHeight();
        int y = 1;
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xffffff);
        g.drawString("Alien vs. Predator", 88, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("In cinemas worldwide", 88, y + fontHeight + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("August 2004", 88, y + 2 * fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
        // The exit screen's intro lines start 50 pixels below the header, one font height apart.
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 88, 50 + y + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString("(TM) & (c) 2004 Example Pictures.", this.getWidth() / 2, this.getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void drawSelect(Graphics g) {
        g.setColor(0x00ffff);
        String s;
        // The opponent name comes from the array opposite to the player's own. On the opponent
        // screen a predator player sees fighterNames, while on the fighter screen a predator
        // player sees rankNames.
        if (screen == MENU_SELECT_ENEMY) {
            g.drawString("Select opponent", centerX, BattleCanvas.avpLogo.getHeight() + 3, Graphics.HCENTER | Graphics.TOP);
            if (side == PREDATOR) {
                s = BattleCanvas.fighterNames[selected];
            } else {
                s = BattleCanvas.rankNames[selected];
            }
        } else {
            g.drawString("Select character", centerX, BattleCanvas.avpLogo.getHeight() + 3, Graphics.HCENTER | Graphics.TOP);
            if (side == PREDATOR) {
                s = BattleCanvas.rankNames[selected];
            } else {
                s = BattleCanvas.fighterNames[selected];
            }
        }
        // centerY is used as the baseline, so the name sits just above the vertical centre.
        g.drawString(s, centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void paint(Graphics g) {
        String s;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Lines and items are wrapped and placed by smallFont's metrics, so they are drawn in it.
        g.setFont(smallFont);
        // The story is checked first, so it shows even while splashImage is set.
        if (screen == MENU_STORY) {
            drawScroll(g);
            return;
        }
        // While BattleCanvas.splashImage is set, every screen except the story shows that image
        // and the notice instead.
        if (BattleCanvas.splashImage != null) 
		{
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(BattleCanvas.splashImage, this.getWidth() / 2 - BattleCanvas.splashImage.getWidth() / 2,
                    this.getHeight() / 2 - 10, Graphics.VCENTER | Graphics.LEFT);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("(TM) & (c) 2004 Example Pictures.", this.getWidth() / 2, this.getHeight() - g.getFont().getHeight() - 3, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("All Rights Reserved.", this.getWidth() / 2, this.getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }            
        if (screen == MENU_ENTER_NAME) {
            drawNameEntry(g);
            return;
        }
        
        // The main menu shows Exit and Select. Other screens show Back, plus Select only where
        // fire confirms something; the exit screen shows no labels.
        if (screen == MAIN_MENU) {
            s = "Exit";
            g.setColor(5623551);
            g.drawString(s, this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString("Select", 0, this.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        } else if (screen != MENU_EXIT) {
            s = "Back";
            g.setColor(5623551);
            g.drawString(s, this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            if (screen != MENU_RESULTS && screen != MENU_ABOUT && screen != MENU_CREDITS && screen != MENU_HELP && screen != MENU_HIGHSCORE_TABLE) {
                s = "Select";
                g.setColor(5623551);
                g.drawString(s, 0, this.getHeight(), Graphics.LEFT | Graphics.BOTTOM); 
            }
        }
        if (screen == MENU_HIGHSCORE_TABLE) {
            drawHighscores(g);
            return;
        }
        if (screen == MENU_HELP || screen == MENU_CREDITS) 
		{
            drawScroll(g);
            return;
        } 
		else if (screen == MENU_ABOUT) 
		{
            drawAbout(g);
            return;
        }
		else if (screen == MENU_EXIT) 
		{
            drawTitle(g);
            return;
        }
		else if (screen == MENU_RESULTS) 
		{
            drawResults(g);
            return;
        }
        if (screen == MENU_SELECT_ENEMY || screen == MENU_SELECT_FIGHTER) 
		{
            drawSelect(g);
            g.drawImage(BattleCanvas.avpLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }        
		g.setColor(5623551);
        g.drawImage(BattleCanvas.avpLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(BattleCanvas.publisherLogo, 174, 191,
                Graphics.BOTTOM | Graphics.RIGHT);
        int anchor = Graphics.HCENTER | Graphics.TOP;
        int itemX = centerX;
        int logoX = 172 - BattleCanvas.publisherLogo.getWidth();
        int logoY = 191;
        // Right edge of the last item if centred on the 176-pixel width. The menu moves only when
        // this edge passes the logo's left edge, logoX, and the menu's bottom passes y 191.
        int lastItemRight = (176 + smallFont.stringWidth(items[items.length - 1])) / 2;
        // Shift the main menu left when its last item would overlap the corner logo
        if (screen == MAIN_MENU && lastItemRight > logoX && (itemsY + (itemCount * (lineHeight + 3))) > logoY) {
            // All items become left-aligned at one x, so the last item's right edge meets logoX.
            itemX = logoX - smallFont.stringWidth(items[items.length - 1]);
            anchor = Graphics.LEFT | Graphics.TOP;
        }
        for (int i = 0; i < itemCount; i++) {
            if (selected == i) {
                // The highlighted item is drawn white, then the colour is set back for the
                // remaining items.
                g.setColor(0xFFFFFF);
                g.drawString(items[i], itemX, itemsY + i * (lineHeight + 3), anchor);
                g.setColor(5623551);
            } else {
                g.drawString(items[i], itemX, itemsY + i * (lineHeight + 3), anchor);
            }
        }
    }

    public void run() 
	{
        System.out.println("running");
        
		// Each thread's job is chosen by the screen showing when it starts.
		switch (screen) 
		{
            case MENU_HELP:
            case MENU_CREDITS:
                // Moves 2 pixels per roughly 100 ms wait, clamping at 0 and maxScroll and stopping
                // there.
                while (scrollThread == Thread.currentThread()) 
				{
                    if (scrollUp)
					{
                        scrollY -= 2;
                        if (scrollY < 0) 
						{
                            scrollY = 0;
                            scrollThread = null;
                        }
                    } 
					else {
                        scrollY += 2;
                        if (scrollY > maxScroll) 
						{
                            scrollY = maxScroll;
                            scrollThread = null;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    synchronized (this) {
                        try {
                            this.wait(100);
                        } catch (InterruptedException e) {}
                    }
                }
                return;
            case MENU_ENTER_NAME:
                blinkCursor();
                return;
			case MENU_STORY : 
				// Repaints about every 100 ms until the deadline passes or another screen is set.
				// Only if the story is still showing does it move on to the game mode choice.
				while (screen == MENU_STORY&& deadline > System.currentTimeMillis()) 
				{
					synchronized (this)
					{
						try {
							repaint();
							serviceRepaints();
							wait(100);
						} catch (InterruptedException e) {}
					}
				}
				if (screen == MENU_STORY)
					setScreen(MENU_GAME_MODE);
				break;
            default:
			// Reached by the thread the exit screen starts: the screen stays up to five seconds,
			// then the music stops and the MIDlet ends.
			synchronized (this) {
                try {
                    wait(5000);
                } catch (InterruptedException e) {}
            }
			try {
                midlet.midiPlayer.stop();}catch (Exception e) {}
            midlet.notifyDestroyed();
        }
        
    }
    protected void handleNameKey(int keyCode) 
	{
        // -6, labelled OK, saves the name and shows the table; -7, labelled Erase, deletes; other
        // keys type in multi-tap style.
        if (keyCode == -6) 
		{
            blinking = false;
            String name = nameBuffer.toString();
            // A blank name is stored as "Player".
            if (name == null || name.trim().length() == 0) 
			{
                name = "Player";
            }
			// Entries from rank down move one slot, dropping the fifth, before the new one is
			// written. With 500, 400, 300, 200, 100 and 300 at rank 2, the table becomes 500, 400,
			// 300, 300, 200.
			for (int i = 4; i > rank; i--) 
			{
                BattleCanvas.highScoreNames[i] = BattleCanvas.highScoreNames[i - 1];
                BattleCanvas.highScores[i] = BattleCanvas.highScores[i - 1];
            }
			BattleCanvas.highScores[rank] = BattleCanvas.score;
            BattleCanvas.highScoreNames[rank] = name;            
			setScreen(MENU_HIGHSCORE_TABLE);            
			return;
        }
		
		if (keyCode == -7) 
		{
            if (nameLength > 0)
			{
                // Erase removes the last character and ends cycling, so the next key appends.
                nameLength--;
                nameBuffer.deleteCharAt(nameLength);
                keyRecent = false;
                repaint();
            }
            
			return;
        }
		// Pressing the same key again soon cycles the last character through the key's letters and digit
		if (nameLength > 0 && keyRecent
                && lastKey == keyCode && keyCode != KEY_NUM0 && keyCode != KEY_NUM1) {
            char c = nameBuffer.charAt(nameLength - 1);
            char oldC = c;
            switch (keyCode) {
                case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
                    // Each key runs through its letters, then its digit, then back to the first
                    // letter: key 2 gives a, b, c, 2, a. The uppercase checks matter because the
                    // first letter is stored uppercase. Any other character steps to the next one.
                    if (c == '2')
					{
                        c = 'a';
                    } 
					else if (c == 'c' || c == 'C') 
					{
                        c = '2';
                    } 
					else if (c == '3') 
					{
                        c = 'd';
                    } 
					else if (c == 'f' || c == 'F') 
					{
                        c = '3';
                    } 
					else if (c == '4') 
					{
                        c = 'g';
                    } 
					else if (c == 'i' || c == 'I') 
					{
                        c = '4';
                    } 
					else if (c == '5') 
					{
                        c = 'j';
                    } 
					else if (c == 'l' || c == 'L') 
					{
                        c = '5';
                    } 
					else if (c == '6') 
					{
                        c = 'm';
                    } 
					else if (c == 'o' || c == 'O') 
					{
                        c = '6';
                    } 
					else if (c == '7') 
					{
                        c = 'p';
                    } 
					else if (c == 's' || c == 'S') 
					{
                        c = '7';
                    } 
					else if (c == '8') 
					{
                        c = 't';
                    } 
					else if (c == 'v' || c == 'V')
					{
                        c = '8';
                    } 
					else if (c == '9') 
					{
                        c = 'w';
                    } 
					else if (c == 'z' || c == 'Z') 
					{
                        c = '9';
                    } 
					else 
					{
                        c++;
                    }
                    break;
            }
            if (oldC != c) {
                nameBuffer.setCharAt(nameLength - 1, c);
            }
            // Restarts the INPUT_DELAY window in which the same key keeps cycling.
            lastKeyTime = System.currentTimeMillis();
        } 
		else if (nameLength < MAX_NAME_LENGTH) {
            // keyRecent is set first and cleared in default, so unsupported keys add nothing and
            // cannot start cycling.
            keyRecent = true;
            switch (keyCode) {
                case KEY_NUM2: nameBuffer.append('a');break;
                case KEY_NUM3:nameBuffer.append('d');break;
                case KEY_NUM4:nameBuffer.append('g');break;
                case KEY_NUM5:nameBuffer.append('j');break;
                case KEY_NUM6:nameBuffer.append('m');break;
                case KEY_NUM7:nameBuffer.append('p');break;
                case KEY_NUM8:nameBuffer.append('t');break;
                case KEY_NUM9:nameBuffer.append('w');break;
                case KEY_NUM0:nameBuffer.append('0');break;
                case KEY_NUM1:nameBuffer.append('1');break;
                // Cancels the increment below, leaving the length unchanged.
                default: nameLength--;
                    keyRecent = false;
                    break;
            }
            nameLength++;
            lastKeyTime = System.currentTimeMillis();
        }
        // Uppercases the first letter: "!" becomes that letter, uppercased, the letter is written
        // back, and nameCaption returns to "!". This runs after every key while the name has one
        // character, so cycled first letters stay uppercase too.
        if (nameLength == 1) {
            char c = nameBuffer.charAt(0);
            nameCaption = nameCaption.replace('!', c).toUpperCase();
            char c2 = nameCaption.charAt(0);
            nameCaption = nameCaption.replace(c2, '!');
            nameBuffer.setCharAt(0, c2);
        }
        // Lets the next press tell whether it repeats this key.
        lastKey = keyCode;
        repaint();
    }

	protected void hideNotify() 
	{
        // Music stops whenever the canvas is hidden; failures are printed and otherwise ignored.
        shown = false;
        try{
midlet.midiPlayer.stop();}
catch (Exception e)
{
e.printStackTrace();
}
        // Ends the blinkCursor loop. showNotify starts it again.
        blinking = false;
    }
    protected void drawNameEntry(Graphics g) {
        String nameInput = NAME_LABEL + nameBuffer.toString();
        g.setColor(0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xf0f0f0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int nameInputWidth = g.getFont().stringWidth(nameInput);
        if (cursorOn) 
		{
            Font cursorFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
            g.drawString(nameInput, NAME_LABEL_OFFSET, this.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            g.setFont(cursorFont);
            // While the last letter can still change, it is redrawn underlined over itself,
            // stepping back from the end by its width in the underlined font. Otherwise an
            // underlined space after the text acts as the cursor. Either one appears only while
            // cursorOn is true.
            if (keyRecent)
			{
                // The last typed character sits at NAME_LABEL.length() + nameLength - 1 within
                // nameInput.
                char lastChar = nameInput.charAt(NAME_LABEL.length() + nameLength - 1);
                g.drawChar(lastChar, NAME_LABEL_OFFSET + nameInputWidth - cursorFont.charWidth(lastChar),
                        this.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            } else 
			{
                g.drawString(" ", NAME_LABEL_OFFSET + nameInputWidth, this.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
            }
        } 
		else 
		{
            g.drawString(nameInput, NAME_LABEL_OFFSET, this.getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));        
		g.drawString("Enter your name:", this.getWidth() / 2, CAPTION_Y, Graphics.HCENTER | Graphics.TOP);
        // OK sits on the left and Erase on the right, matching -6 and -7 in handleNameKey.
        g.drawString("OK", ERASE_X, this.getHeight() - OK_Y, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("Erase", this.getWidth() - ERASE_X, this.getHeight() - OK_Y, Graphics.RIGHT | Graphics.BOTTOM);
    }
    public void blinkCursor() {
        while (blinking) {
            // Once INPUT_DELAY has passed since the last key, cycling ends and the next press
            // appends. At MAX_NAME_LENGTH this timeout is skipped, so the same key keeps changing
            // the last letter.
            if (keyRecent && nameLength < MAX_NAME_LENGTH) {
                if (Math.abs(System.currentTimeMillis() - lastKeyTime) >= INPUT_DELAY) {
                    keyRecent = false;
                }
            }
            // Flips every CURSOR_DELAY, so the cursor shows for 300 ms and hides for 300 ms.
            cursorOn = !cursorOn;
            repaint();
            try {
                Thread.sleep(CURSOR_DELAY);
            } catch (InterruptedException e) {}
        }
    }
    protected void showNotify() {
			shown = true;
			// Returning to name entry restarts the blink thread that hideNotify stopped; the check
			// on blinking keeps a second loop from starting.
			if (screen == MENU_ENTER_NAME && !blinking) {
				blinking = true;
				new Thread(this).start();
			}
	}
}

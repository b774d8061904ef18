/*
 * Runs one fighting match on a 176×208 full-screen canvas: a game thread in run advances a
 * per-state timer, updates both fighters, drops and applies powerups, drives the scorpion grab and
 * resolves hits, then repaints through paint, which draws the screen chosen by gameState. Control
 * moves between states by starting a fresh thread: startGameThread leads to startRound, and
 * endRound chooses the versus screen, startFight's countdown, startBattle's 99-second round and
 * the result screen in turn. Each old thread leaves run once gameThread no longer points at it.
 * Much of the state is static and shared with other screens, such as score, levels, rank, sound
 * flags and the high-score table that loadRecords and saveRecords keep in a record store. Static
 * helpers also rebuild palette-swapped PNG images in memory by rewriting the PLTE chunk and its
 * CRC.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores each new canvas in the static instance field, so that field holds the
 * most recently built one.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * Fight counter for the campaign: in gameMode 1 it starts from the saved level of the player's
     * side and rises by one per match won, and 11 or more ends the campaign with the final screen.
     * halfUp of it gives the enemy index.
     */
    public int fightNumber;
    /**
     * Round shown as "Round n" during the countdown; endRound raises it before each new round and
     * sets it to 1 after a won match.
     */
    public int roundNumber;
    int startValue = 1;
    int counter = 0;
    int spareCounter = 0;
    /**
     * Set by showNotify and cleared by hideNotify. showVersusScreen and startFight start a new
     * game thread only while it is true; otherwise showNotify starts one when the canvas returns.
     */
    private static boolean canvasVisible = false;
    private int unusedFrame = 0;
    public static final Font boldFont;
    public static String[] highScoreNames;
    public static int[] highScores;
    public static final int[] defaultHighScores;
    public static final String[] defaultHighScoreNames;
    private static Image scorpionImage;
    /**
     * x offsets of the frames in scorp.png; frame n spans offset n to offset n+1, and
     * scorpionState picks the frame that drawScorpion shows.
     */
    private static final int[] scorpionFrameOffsets;
    private static int scorpionHeight;
    private boolean scorpionFlipped;
    private boolean scorpionActive;
    private Fighter scorpionTarget;
    /**
     * Frames counted in the current scorpion state; updateScorpion resets it on each state change
     * and adds one at the end of every call.
     */
    private int scorpionTimer;
    private int scorpionX;
    private int scorpionY;
    /**
     * 0 waits where the powerup was, 1 crawls toward the target, 2 grips it; see updateScorpion.
     */
    private int scorpionState;
    private boolean firstRound;
    Random random;
    /**
     * Rank 0 to 5 derived by updateRank from the current level of the player's side. It indexes
     * rankNames, fighterNames and the hint arrays, and becomes the level of a newly built player
     * Fighter.
     */
    public static int rank;
    /**
     * Per-side campaign levels kept within 0 to 10 and stored by saveRecords; the current level is
     * where a campaign starts and the best level only ever rises.
     */
    public static int predCurrentLevel;
    public static int alienCurrentLevel;
    public static int predBestLevel;
    public static int alienBestLevel;
    /**
     * Stage number 0 to 2; loadStage reads the tile map resource named "/stage" followed by it.
     */
    private int stageIndex;
    public static Image splashImage;
    public static Image publisherLogo;
    public static Image avpLogo;
    public static Image alienFinalImage;
    public static Image predFinalImage;
    public static Image predMapImage;
    public static Image alienMapImage;
    public static Image arenaImage;
    public static PixelData predPaletteData;
    public static PixelData alienPaletteData;
    private static int alienPaletteIndex;
    private static int predPaletteIndex;
    /**
     * Palettes are flat RGB byte triples, 24 bytes (eight colours) for pred and 15 bytes (five
     * colours) for alien; loadPaletteImage copies them into the PLTE chunk in its own triple
     * order.
     */
    public static final byte[] predPaletteDefault;
    public static final byte[] predPaletteA;
    public static final byte[] predPaletteB;
    public static final byte[] predPaletteC;
    public static final byte[] predPaletteD;
    public static final byte[] predPaletteE;
    /**
     * Index 0 holds null; setPalette and loadPaletteImage use the default palette for it. A
     * fighter's level modulo the array length of 6 selects the entry.
     */
    public static final byte[][] predPalettes;
    public static final byte[] alienPaletteDefault;
    public static final byte[] alienPaletteA;
    public static final byte[] alienPaletteB;
    public static final byte[] alienPaletteC;
    public static final byte[] alienPaletteD;
    public static final byte[] alienPaletteE;
    public static final byte[][] alienPalettes;
    /**
     * soundNames, soundLengths and soundPlayers run in parallel, and the sound constants below are
     * indices into all three.
     */
    public static String[] soundNames;
    public static int[] soundLengths;
    public static Player[] soundPlayers;
    /**
     * Indices passed to playSound; soundTaunt and soundMenu are also the two players that
     * playSound will not interrupt.
     */
    public static int soundIdle;
    public static int soundRoundStart;
    public static int soundHit;
    public static int soundGo;
    public static int soundCountdown3;
    public static int soundCountdown5;
    public static int soundSpecial;
    public static int soundKnockdown;
    public static int soundBlock;
    public static int soundTaunt;
    public static int soundPowerup;
    public static int soundVictory;
    public static int soundMenu;
    /**
     * Loading bar value 0 to 100: loadStage fills 0 to loadingSpan tile by tile, setupFighters
     * then jumps to loadingSpan plus half of loadingRemainder and finally to 100.
     */
    public static int loadProgress;
    private static int loadingSpan;
    private static int loadingRemainder;
    /**
     * Counters over a whole run of matches, reset by startRound and by a pause-menu restart.
     */
    public static int playerWins;
    public static int playerLosses;
    private int matchWins;
    private int matchLosses;
    public static int roundsPlayed;
    public static int initialFighterIndex;
    /**
     * Seconds used across rounds: each finished round adds 99 minus the seconds left on its timer.
     */
    public static int totalTime;
    /**
     * Set when a match or campaign ends, just before control passes to MenuCanvas with mode 4.
     */
    public static int lastRoundReached;
    public static boolean playerWonMatch;
    /**
     * Limits for cameraX, 0 and 352 from the static block. With a 176 px wide view the fighting
     * area spans 0 to 528, which is also the range outside which resolveHit drops projectiles.
     */
    public static int arenaMinX;
    public static int arenaMaxX;
    public static int cameraX;
    /**
     * 0 is a single match from initialFighterIndex that ends after two round wins or two round
     * losses; 1 is the campaign, which carries fightNumber and the saved levels across matches and
     * hides pause-menu restart.
     */
    public static int gameMode;
    /**
     * Name of the player's current rank, set by updateRank from fighterNames for side 0 and from
     * rankNames for side 1.
     */
    public static String currentFighterName;
    public static final String[] rankNames;
    public static final String[] fighterNames;
    public static final String[] predHints;
    public static final String[] alienHints;
    /**
     * Enemy index: below fighterNames.length (6) it gives a type 0 enemy named from fighterNames
     * with that level; from 6 up a type 1 enemy named from rankNames at index minus 6, with level
     * index minus 6.
     */
    private int fighterIndex;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    private int menuCursor;
    private static final String[] pauseMenuItems;
    /**
     * States used here: -1 just built, -2 start requested, 0 pause menu, 1 fighting, 2 round
     * countdown, 3 versus screen, 4 round result, 5 loading, 6 rank-up hint, 7 final picture.
     */
    private int gameState;
    /**
     * run loops only while the running thread equals this field, so assigning a new thread or null
     * ends the old loop at its next check.
     */
    private Thread gameThread;
    /**
     * Holds the stage tiles drawn by loadStage; drawBattle draws it twice side by side so the
     * background wraps as the camera moves.
     */
    private static Image backBuffer;
    private AVPMidlet midlet;
    private static Image predIcon;
    private static Image alienIcon;
    /**
     * HUD layout values set in startRound, with the health bars placed just below the portrait
     * icons.
     */
    private int healthBarX;
    private int healthBarWidth;
    private int healthBarY;
    private int healthBarHeight;
    private int timerY;
    private int timerTextY;
    /**
     * frameStartTime and lastFrameTime bracket each pass of run and decide how long it sleeps.
     */
    public static long lastFrameTime;
    private static long sleepTime;
    private static long frameStartTime;
    public static int score;
    /**
     * Time a combo message was raised; drawHud hides it again 3000 ms later.
     */
    long comboTextTime;
    long enemyComboTextTime;
    boolean showComboText;
    boolean showEnemyComboText;
    boolean showControlHints;
    /**
     * When set, every landing hit and projectile deals cheatDamageToAi to the enemy or
     * cheatDamageToPlayer to the player instead of the computed damage.
     */
    public static boolean cheatMode;
    static int cheatDamageToAi;
    static int cheatDamageToPlayer;
    public static int startingScore;
    /**
     * While set, the player takes no damage from hits, projectiles or the scorpion grip, and the
     * health-halving powerup leaves the player alone.
     */
    public static boolean godMode;
    public static boolean debugOverlay;
    /**
     * Combo message lines shared by both sides; checkAttackHitRange fills name and notation from
     * the arrays indexed by combo type.
     */
    private static String comboLabel;
    private static String comboName;
    private static String comboNotation;
    private static final String[] comboBonusNames;
    private static final String[] comboNotations;
    Fighter playerFighter;
    Fighter enemyFighter;
    /**
     * Both set to 100 by setupFighters before each fighter is built or reset.
     */
    int playerMaxHealth;
    int enemyMaxHealth;
    boolean initialFlipped;
    /**
     * Cleared only for a type 1 enemy that picks up powerup kind 2; a landed hit or projectile on
     * that fighter sets it back. drawBattle draws a fighter's shadow only while its flag is true.
     */
    public boolean playerCanAct;
    public boolean enemyCanAct;
    /**
     * While true, that side takes no damage from hits, projectiles or the scorpion, and powerup
     * kind 3 cannot halve its health.
     */
    public boolean playerSuperActive;
    public boolean enemySuperActive;
    /**
     * Powerup kind shown as a HUD icon for each side, or -1 for none.
     */
    private int playerPowerupType;
    private int enemyPowerupType;
    /**
     * 1 normally and 2 while the double-damage powerup lasts; it multiplies base damage for hits
     * and projectiles.
     */
    int playerDamageMult;
    int enemyDamageMult;
    /**
     * Round results within the current match; two wins or two losses end it in endRound.
     */
    int roundWins;
    int roundLosses;
    /**
     * Player's fighter type: 0 plays a type 0 fighter with the alien icon, alien levels and type 1
     * enemies, 1 the reverse.
     */
    byte side;
    /**
     * roundTimer counts whole seconds: run adds wall time since lastTickTime to elapsedMs and
     * takes one second off roundTimer per full 1000 ms, keeping the remainder.
     */
    private long lastTickTime;
    private long elapsedMs;
    private int roundTimer;
    /**
     * Timer value when the next drop was scheduled and the delay in seconds; run drops a powerup
     * once the timer falls below their difference.
     */
    private int lastPowerupSpawn;
    private int powerupSpawnDelay;
    private int roundTimerMark;
    public static BattleCanvas instance;
    /**
     * Millisecond time the falling powerup reached the floor, used by run to blink it and later
     * remove it.
     */
    private long powerupLandTime;
    /**
     * Kind 0 to 4 of the powerup on the field, or -1 when none is there.
     */
    int powerupIndex;
    /**
     * Kind dropped last, so spawnPowerup never repeats it; loadStage sets -1 so any kind may come
     * first on a new stage.
     */
    int lastPowerupIndex;
    static int powerupHeight;
    /**
     * x offsets of the powerup frames in powerup.png; powerupWidth takes the difference of
     * neighbouring entries.
     */
    public static final int[] powerupOffsets;
    private static Image powerupImage;
    /**
     * World x of the powerup's left edge and screen y of its bottom edge.
     */
    int powerupX;
    int powerupY;
    private boolean powerupVisible;
    /**
     * Timer value at which each side's timed powerup ends, or 0 when none is pending.
     */
    int playerEffectEnd;
    int enemyEffectEnd;
    /**
     * Taunts repeat every tauntInterval seconds counted from lastTauntTime on the round timer.
     */
    private int tauntInterval;
    private int lastTauntTime;
    /**
     * Last keys pressed on the pause menu, one byte per key; see handleMenuKey.
     */
    int keyBuffer;
    long lastKeyTime;
    /**
     * Set when the canvas is hidden outside the fight and menu; run then skips all updates,
     * playSound stays silent and paint draws a pause box, until a key clears it.
     */
    static boolean pausedByInterrupt;
    /**
     * Up to three blood effects, each {age in frames, world x, y, 0 facing right or 1, type};
     * addEffect fills at most two of the slots.
     */
    public short[][] effects;
    public int effectCount;
    /**
     * For each effect age 0 to 6 a list of parts {sprite frame, x offset, y offset}; an effect is
     * dropped once its age reaches the length of this table.
     */
    public static final int[][][] bloodFrames;
    private static Image bloodImage;
    private static FrameSprite predBloodSprite;
    private static FrameSprite alienBloodSprite;
    /**
     * Work buffers for PNG rewriting: a whole image must fit in 5000 bytes for loadPngWithPalette
     * and in 14000 bytes for loadPaletteImage.
     */
    private static int chunkBufferSize;
    private static byte[] chunkBuffer;
    private static byte[] imageBuffer;
    /**
     * CRC-32 lookup table, built just before each CRC and dropped after; crcValue carries the
     * running CRC inside computeCrc.
     */
    private static int[] crcTable;
    private static int crcValue;
    /**
     * Player started last by playSound; stopSound stops it before any other sound starts.
     */
    static Player currentPlayer;
    /**
     * Latest grab point of the scorpion's target, refreshed each frame while it crawls or grips.
     */
    int[] scorpionTargetPos;

    /**
     * Stores settings only; gameState -1 keeps showNotify from starting a thread until
     * startGameThread sets -2.
     */
    public BattleCanvas(AVPMidlet midlet, byte side, int gameMode) {
        this.keyBuffer = 0;
        // Three slots of five shorts, the layout described on the effects field.
        this.effects = new short[3][5];
        this.effectCount = 0;
        this.gameMode = gameMode;
        this.side = side;
        this.midlet = midlet;
        BattleCanvas.instance = this;
        // Seeded from the clock; it picks stages, powerup kinds, drop delays and taunt intervals.
        this.random = new Random(System.currentTimeMillis());
        this.gameState = -1;
    }

    /**
     * State -2 makes run call startRound on the new thread, so stage and fighter loading happen on
     * the game thread.
     */
    public void startGameThread() {
        this.setState(-2);
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Rounds up on halving: 0 gives 0, 3 gives 2, 4 gives 2 and 10 gives 5. It maps fightNumber to
     * the enemy index.
     */
    private int halfUp(int value) {
        return (value + 1) / 2;
    }

    /**
     * Resets match counters and HUD layout, picks the first enemy and stage from gameMode, shows
     * the loading screen while loadStage and setupFighters run, then calls endRound, which with no
     * round won or lost starts round 1.
     */
    public void startRound() {
        score = startingScore;
        roundNumber = 0;
        matchLosses = 0;
        matchWins = 0;
        playerWins = 0;
        playerLosses = 0;
        totalTime = 0;
        lastRoundReached = 0;
        roundsPlayed = 0;
        roundLosses = 0;
        roundWins = 0;
        menuCursor = 0;
        timerY = 5;
        healthBarX = 2;
        // Bars sit 6 px below the top plus the icon height, right under the portrait icons.
        healthBarY = 6 + predIcon.getHeight();
        healthBarWidth = 75;
        healthBarHeight = 8;
        timerTextY = healthBarY - 1;
        switch (gameMode) {
            case 0: {
                fightNumber = 0;
                fighterIndex = initialFighterIndex;
                // A single match uses the chosen enemy and a random stage 0 to 2.
                stageIndex = Math.abs(this.random.nextInt()) % 3;
                break;
            }
            case 1: {
                if (side == 0) {
                    // Campaign: the enemy follows the saved level of the player's side. Side 0 at
                    // level 5 gives halfUp(5)+6 = 9, a type 1 enemy named rankNames[3]; side 1 at
                    // level 5 gives 3, a type 0 enemy named fighterNames[3].
                    fightNumber = alienCurrentLevel;
                    fighterIndex = this.halfUp(fightNumber) + 6;
                } else {
                    fightNumber = predCurrentLevel;
                    fighterIndex = this.halfUp(fightNumber);
                }
                // Campaign stage follows the fight number and is reduced modulo 3 below, so level
                // 4 plays stage 1.
                stageIndex = fightNumber;
                break;
            }
        }
        synchronized (this) {
            try {
                // Pauses this thread for up to 100 ms before loading starts.
                this.wait(100L);
            } catch (InterruptedException ex) {
            }
        }
        BattleCanvas.loadProgress = 0;
        // State 5 makes each repaint during loading draw the progress bar.
        this.gameState = 5;
        stageIndex %= 3;
        firstRound = true;
        this.loadStage(stageIndex);
        // Enemy type follows fighterIndex: 0 below fighterNames.length, otherwise 1.
        setupFighters(side, fighterIndex < fighterNames.length ? (byte) 0 : (byte) 1, true);
        // With roundWins and roundLosses at 0, endRound takes its next-round branch: round 1,
        // fighters reset, and the versus screen because firstRound is set.
        endRound();
    }

    /**
     * Records the current timer and picks a delay: 10 to 14 seconds when the player's level is
     * below the enemy's, else 20 to 29. run drops the powerup when the timer falls below
     * lastPowerupSpawn minus the delay, so at 99 with delay 12 it drops at 86.
     */
    private void scheduleNextPowerup() {
        lastPowerupSpawn = roundTimer;
        if (playerFighter.level < enemyFighter.level) {
            powerupSpawnDelay = 10 + Math.abs(random.nextInt()) % 5;
        } else {
            powerupSpawnDelay = 20 + Math.abs(random.nextInt()) % 10;
        }
        // When fewer than 20 seconds would be left at the drop, 20 more are added, which puts the
        // drop past the end of the round: at 30 with delay 25 the limit becomes -15, never
        // reached.
        if (roundTimer - powerupSpawnDelay < 20) {
            powerupSpawnDelay += 20;
        }
    }

    /**
     * Clears one side's powerup state, 0 the player and 1 the enemy. A scorpion aimed at the
     * opposite fighter was raised by this side, so it is released as well.
     */
    private void resetSideEffects(int side) {
        switch (side) {
            case 0: {
                playerDamageMult = 1;
                playerEffectEnd = 0;
                playerCanAct = true;
                playerSuperActive = false;
                if (scorpionTarget == enemyFighter) {
                    releaseScorpionTarget();
                }
                playerPowerupType = -1;
                break;
            }
            case 1: {
                enemyDamageMult = 1;
                enemyEffectEnd = 0;
                enemyCanAct = true;
                enemySuperActive = false;
                if (scorpionTarget == playerFighter) {
                    releaseScorpionTarget();
                }
                enemyPowerupType = -1;
                break;
            }
        }
    }

    /**
     * Used when a round ends or starts so no powerup effect carries over.
     */
    private void resetAllEffects() {
        resetSideEffects(0);
        resetSideEffects(1);
    }

    /**
     * Width of a powerup frame from consecutive offsets: index 2 gives 44 - 30 = 14 px. index must
     * be 0 to 4 to stay inside the offset table.
     */
    public static int powerupWidth(int index) {
        return powerupOffsets[index + 1] - powerupOffsets[index];
    }

    /**
     * Picks a random kind 0 to 4 other than the last one and places it centred in the current view
     * at y 48; run then lets it fall 10 px per frame until it rests at 78.
     */
    private void spawnPowerup() {
        do {
            powerupIndex = Math.abs(this.random.nextInt()) % 5;
        } while (lastPowerupIndex == powerupIndex);
        lastPowerupIndex = powerupIndex;
        powerupVisible = true;
        // With cameraX 176 and kind 0, 16 px wide, x is 176 + (176 - 16) / 2 = 256.
        powerupX = cameraX + (176 - powerupWidth(powerupIndex)) / 2;
        powerupY = 48;
    }

    /**
     * Decides what follows a finished round: the end of the match, the next campaign fight or the
     * next round of the same match. It clears effects and the powerup first so nothing carries
     * over.
     */
    public void endRound() {
        try {
            this.effectCount = 0;
            this.resetAllEffects();
            this.powerupIndex = -1;
            // && binds tighter than ||, so two losses end any match while two wins end it only in
            // gameMode 0; in the campaign two wins fall through to the next fight.
            if (this.roundLosses >= 2 || this.roundWins >= 2 && this.gameMode == 0) {
                lastRoundReached = this.fightNumber;
                if (this.roundWins >= 2) {
                    playerWonMatch = true;
                } else {
                    playerWonMatch = false;
                }
                // Clearing gameThread ends the loop in run, and MenuCanvas with mode 4 takes over
                // the display.
                this.gameThread = null;
                Display.getDisplay(this.midlet).setCurrent(new MenuCanvas(this.midlet, 4));
                if (musicEnabled) {
                    this.midlet.restartMusic();
                }
                return;
            }
            // Campaign match won: round counts reset, fightNumber rises and the saved level of the
            // player's side is raised, capped at 10, copied to the best level when higher and
            // written by saveRecords.
            if (this.roundWins >= 2) {
                this.roundLosses = 0;
                this.roundWins = 0;
                this.roundNumber = 1;
                ++this.fightNumber;
                if (this.side == 1) {
                    if (this.fightNumber > predCurrentLevel) {
                        predCurrentLevel = this.fightNumber;
                    }
                    if (predCurrentLevel >= 11) {
                        predCurrentLevel = 10;
                    }
                    if (predCurrentLevel > predBestLevel) {
                        predBestLevel = predCurrentLevel;
                    }
                    saveRecords();
                } else {
                    if (this.fightNumber > alienCurrentLevel) {
                        alienCurrentLevel = this.fightNumber;
                    }
                    if (alienCurrentLevel >= 11) {
                        alienCurrentLevel = 10;
                    }
                    if (alienCurrentLevel > alienBestLevel) {
                        alienBestLevel = alienCurrentLevel;
                    }
                    saveRecords();
                }
                // After fight 10 is won the campaign ends: the final picture for the player's side
                // is loaded and state 7 shows it.
                if (this.fightNumber >= 11) {
                    BattleCanvas.playerWonMatch = true;
                    BattleCanvas.lastRoundReached = this.fightNumber;
                    try {
                        // The two palette map images are dropped and a collection requested before
                        // the final picture is loaded.
                        predMapImage = null;
                        alienMapImage = null;
                        System.gc();
                        if (this.side == 0) {
                            predFinalImage = Image.createImage("/afinal.png");
                        } else {
                            alienFinalImage = Image.createImage("/final_screen.png");
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    // setState(7) sets a 15-second timer and starts its own thread; run returns to
                    // the menu when it runs out or a key is pressed.
                    this.setState(7);
                    return;
                }
                // Dropping both fighters makes setupFighters build a new player, which takes the
                // possibly new rank as its level.
                this.enemyFighter = null;
                this.playerFighter = null;
                // When the rank changed, state 6 shows the new rank's hint for 6 seconds on this
                // thread before loading goes on.
                int previousRank = rank;
                this.matchLosses = 0;
                this.matchWins = 0;
                BattleCanvas.updateRank(this.side);
                if (previousRank != BattleCanvas.rank) {
                    this.gameState = 6;
                    this.repaint();
                    this.serviceRepaints();
                    synchronized (this) {
                        try {
                            this.wait(6000L);
                        } catch (InterruptedException ex2) {
                        }
                    }
                }
                this.gameState = 5;
                BattleCanvas.loadProgress = 0;
                // Stages rotate 0, 1, 2, 0 from one fight to the next.
                ++this.stageIndex;
                this.stageIndex %= 3;
                this.loadStage(this.stageIndex);
                // Side 1 meets type 0 enemies at halfUp(fightNumber); side 0 meets type 1 enemies
                // 6 higher. Fight 3 for side 0 gives 2 + 6 = 8, named rankNames[2] with level 2.
                this.fighterIndex = this.halfUp(this.fightNumber) + ((this.side == 1) ? 0 : 6);
                setupFighters(this.side, (byte) ((this.fighterIndex < fighterNames.length) ? 0 : 1), true);
                this.showVersusScreen();
            } else {
                // Next round of the same match: fighters are reset in place without reloading.
                // Only the first round after a (re)start shows the versus screen; later ones go
                // straight to the countdown.
                ++this.roundNumber;
                setupFighters(this.side, (byte) ((this.fighterIndex < fighterNames.length) ? 0 : 1), false);
                if (this.firstRound) {
                    this.firstRound = false;
                    this.showVersusScreen();
                } else {
                    this.startFight();
                }
            }
        } catch (Exception exc2) {
            exc2.printStackTrace();
        }
    }

    /**
     * Shows the versus screen for 3 seconds; when the timer drops below 0, run calls startFight,
     * and any key skips ahead. With the canvas hidden no thread starts here and showNotify starts
     * one later.
     */
    public void showVersusScreen() {
        playSound(soundRoundStart);
        this.setState(3);
        this.roundTimer = 3;
        this.elapsedMs = 0L;
        this.lastTickTime = System.currentTimeMillis();
        if (BattleCanvas.canvasVisible) {
            (this.gameThread = new Thread(this)).start();
        }
    }

    /**
     * Starts a 5-second countdown: the HUD shows "Round n" at 5 and 4, then 3, 2, 1 and "FIGHT!!!"
     * at 0. During the 4 step run holds the timer and refills both health bars.
     */
    public void startFight() {
        this.setState(2);
        this.roundTimer = 5;
        this.elapsedMs = 0L;
        this.lastTickTime = System.currentTimeMillis();
        if (BattleCanvas.canvasVisible) {
            (this.gameThread = new Thread(this)).start();
        }
    }

    /**
     * Starts the 99-second fight, activates both fighters and schedules the first powerup drop and
     * taunt from the full timer.
     */
    public void startBattle() {
        this.setState(1);
        this.roundTimer = 99;
        this.elapsedMs = 0L;
        this.lastTickTime = System.currentTimeMillis();
        // Music is restarted here only when music is on and sound effects are off.
        if (BattleCanvas.musicEnabled && !BattleCanvas.soundEnabled) {
            try {
                this.midlet.restartMusic();
            }
            catch (Exception ex) {}
        }
        (this.gameThread = new Thread(this)).start();
        this.playerFighter.active = this.enemyFighter.active = true;
        this.playerFighter.started = this.enemyFighter.started = true;
        scheduleNextPowerup();
        scheduleTaunt();
    }

    /**
     * Rebuilds pred_map.png when paletteType is 1 and alien_map.png for other values, with the
     * palette for index; index 0 selects the default palette because the palette arrays hold null
     * there.
     */
    private void setPalette(int paletteType, int index) {
        try {
            if (paletteType == 1) {
                System.out.println("setPalette pred: " + index);
                if (index == 0) {
                    BattleCanvas.predMapImage = loadPaletteImage("/pred_map.png", BattleCanvas.predPaletteDefault);
                }
                else {
                    BattleCanvas.predMapImage = loadPaletteImage("/pred_map.png", BattleCanvas.predPalettes[index]);
                }
            }
            else {
                System.out.println("setPalette alien: " + index);
                if (index == 0) {
                    BattleCanvas.alienMapImage = loadPaletteImage("/alien_map.png", BattleCanvas.alienPaletteDefault);
                }
                else {
                    BattleCanvas.alienMapImage = loadPaletteImage("/alien_map.png", BattleCanvas.alienPalettes[index]);
                }
            }
            if (paletteType == 0) {
                BattleCanvas.predPaletteIndex = index;
            }
            else {
                BattleCanvas.alienPaletteIndex = index;
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Places the player at startingX and the enemy one screen width to the right, both at y 196
     * and facing opposite ways. With freshStart the enemy is rebuilt, the player is built only
     * when missing (taking rank as level) or else reset, and both map images are recoloured by
     * level; otherwise both fighters are reset in place. Health ends at 0 either way because run
     * fills the bars during the countdown.
     */
    public void setupFighters(byte playerType, byte enemyType, boolean freshStart) {
        try {
            this.enemyCanAct = true;
            this.playerCanAct = true;
            this.playerDamageMult = 1;
            this.enemyDamageMult = 1;
            this.playerMaxHealth = 100;
            this.enemyMaxHealth = 100;
            this.initialFlipped = false;
            final int screenWidth = 176;
            // With limits 0 and 352 this is (352 + 176 - 0 - 176) / 2 = 176, so the player starts
            // at 176, the enemy at 352 and the camera at 176.
            int startingX = (BattleCanvas.arenaMaxX + screenWidth - BattleCanvas.arenaMinX - screenWidth) / 2;
            this.powerupX = startingX + 20;
            if (freshStart) {
                this.enemyFighter = null;
                if (this.playerFighter == null) {
                    this.playerFighter = new Fighter(startingX, 196, playerType, this.initialFlipped, this.playerMaxHealth, this);
                    this.playerFighter.level = BattleCanvas.rank;
                }
                else {
                    this.playerFighter.reset(startingX, 196, this.initialFlipped, this.playerMaxHealth, this);
                }
                // Bar at 70 + 30 / 2 = 85 while the enemy is built; the repaint shows it before
                // that work starts.
                BattleCanvas.loadProgress = BattleCanvas.loadingSpan + BattleCanvas.loadingRemainder / 2;
                this.repaint();
                this.serviceRepaints();
                this.enemyFighter = new Fighter(startingX + screenWidth, 196, enemyType, !this.initialFlipped, this.enemyMaxHealth, null);
                // Enemy level is fighterIndex for type 0 and fighterIndex minus 6 for type 1, the
                // same value that names it.
                if (this.fighterIndex < BattleCanvas.fighterNames.length) {
                    this.enemyFighter.level = this.fighterIndex;
                }
                else {
                    this.enemyFighter.level = this.fighterIndex - 6;
                }
                BattleCanvas.loadProgress = 100;
                // Each fighter's palette is its level modulo 6, so levels 0 and 6 share a palette.
                if (this.playerFighter.type == 1) {
                    this.setPalette(1, this.playerFighter.level % BattleCanvas.predPalettes.length);
                }
                else {
                    this.setPalette(0, this.playerFighter.level % BattleCanvas.alienPalettes.length);
                }
                if (this.enemyFighter.type == 1) {
                    this.setPalette(1, this.enemyFighter.level % BattleCanvas.predPalettes.length);
                }
                else {
                    this.setPalette(0, this.enemyFighter.level % BattleCanvas.alienPalettes.length);
                }
                this.repaint();
                this.serviceRepaints();
                // Holds the full bar on screen for up to 300 ms.
                synchronized (this) {
                    try {
                        this.wait(300L);
                    }
                    catch (InterruptedException ex) {}
                }
            }
            else {
                this.playerFighter.reset(startingX, 196, this.initialFlipped, this.playerMaxHealth, this);
                this.enemyFighter.reset(startingX + screenWidth, 196, !this.initialFlipped, this.enemyMaxHealth, null);
            }
            this.playerFighter.health = 0;
            this.enemyFighter.health = 0;
            // Camera set so the midpoint of both fighters sits at screen centre: 176 + 88 - 88 =
            // 176.
            BattleCanvas.cameraX = startingX + screenWidth / 2 - 88;
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Centres the 176 px view on the midpoint of the fighters and clamps it to the arena limits:
     * fighters at 100 and 200 give 150 - 88 = 62, while 40 and 60 give -38, clamped to 0.
     */
    public void centerCamera(int param) {
        BattleCanvas.cameraX = (this.playerFighter.posX + this.enemyFighter.posX) / 2 - 88;
        if (BattleCanvas.cameraX < BattleCanvas.arenaMinX) {
            BattleCanvas.cameraX = BattleCanvas.arenaMinX;
        }
        else if (BattleCanvas.cameraX > BattleCanvas.arenaMaxX) {
            BattleCanvas.cameraX = BattleCanvas.arenaMaxX;
        }
    }

    /**
     * Draws stage stageIndex into backBuffer: the resource holds 10 rows of 11 tile bytes, each
     * tile a 16×16 cell of arena.png, giving a 176×160 picture. The bar is repainted after every
     * tile.
     */
    public void loadStage(int stageIndex) {
        try {
            this.lastPowerupIndex = -1;
            final Image blocks = BattleCanvas.arenaImage;
            final int blocksAcross = blocks.getWidth() / 16;
            final Graphics bg = BattleCanvas.backBuffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, 176, 208);
            // Row by row, 11 bytes per row and 10 rows, read exactly by readFully.
            final byte[][] map = new byte[10][11];
            final DataInputStream stream = new DataInputStream(this.midlet.getClass().getResourceAsStream("/stage" + stageIndex));
            for (int row = 0; row < 10; ++row) {
                stream.readFully(map[row], 0, 11);
            }
            for (int row2 = 0; row2 < 10; ++row2) {
                for (int col = 0; col < 11; ++col) {
                    // Tiles are numbered row by row across the sheet: with a 128 px wide sheet
                    // there are 8 per row, so tile 19 is column 3, row 2.
                    final int srcCol = map[row2][col] % blocksAcross;
                    final int srcRow = map[row2][col] / blocksAcross;
                    // The clip limits drawing to one cell, and the whole sheet is drawn shifted so
                    // only the chosen tile falls inside it.
                    bg.setClip(col * 16, row2 * 16, 16, 16);
                    bg.clipRect(col * 16, row2 * 16, 16, 16);
                    bg.drawImage(blocks, col * 16 - srcCol * 16, row2 * 16 - srcRow * 16, Graphics.TOP | Graphics.LEFT);
                    // Reaches loadingSpan at the last tile: (9 * 11 + 10 + 1) * 70 / 11 / 10 = 70.
                    BattleCanvas.loadProgress = (row2 * 11 + col + 1) * BattleCanvas.loadingSpan / 11 / 10;
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            stream.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Pause-menu keys: key code -7 resumes, key code -6 or FIRE activates the highlighted item,
     * and any other key feeds the key sequence buffer and moves the cursor.
     */
    private void handleMenuKey(int keyCode) {
        // Resumes the fight without touching the cursor.
        if (keyCode == -7) {
            this.setState(1);
            this.repaint();
            return;
        }
        if (keyCode != -6 && this.getGameAction(keyCode) != FIRE) {
            if (Math.abs(lastKeyTime - System.currentTimeMillis()) > 500L) {
                keyBuffer = 0;
            }
            lastKeyTime = System.currentTimeMillis();
            // Each key shifts in one byte: 1, 2 and 8 add their digit, and other keys add 0. A gap
            // of more than 500 ms starts over, so 2-8-1-1 typed quickly gives 0x02080101 =
            // 34078977.
            keyBuffer <<= 8;
            if (keyCode == KEY_NUM1) {
                ++keyBuffer;
            }
            else if (keyCode == KEY_NUM2) {
                keyBuffer += 2;
            }
            else if (keyCode == KEY_NUM8) {
                keyBuffer += 8;
            }
            // key sequences 2-8-1-1 and 2-8-1-2 toggle the cheats
            if (keyBuffer == 34078977) {
                BattleCanvas.godMode = !BattleCanvas.godMode;
                keyBuffer = 0;
                this.repaint();
            }
            if (keyBuffer == 34078978) {
                BattleCanvas.debugOverlay = !BattleCanvas.debugOverlay;
                keyBuffer = 0;
                this.repaint();
            }
            // UP and DOWN move the cursor and wrap at both ends of the three items.
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = BattleCanvas.pauseMenuItems.length - 1;
                    }
                    this.repaint();
                    return;
                }
                case DOWN: {
                    ++this.menuCursor;
                    this.menuCursor %= BattleCanvas.pauseMenuItems.length;
                    this.repaint();
                    return;
                }
            }
            return;
        }
        // Resume: returns to the fight; music restarts here when music is on and sound effects are
        // off.
        if (this.menuCursor == 0) {
            if (BattleCanvas.musicEnabled && !BattleCanvas.soundEnabled) {
                this.midlet.restartMusic();
            }
            this.setState(1);
            this.repaint();
        }
        else if (this.menuCursor == 1) {
            // Restart does nothing in the campaign, where drawPauseMenu greys it out.
            if (BattleCanvas.gameMode == 1) {
                return;
            }
            // Restart clears every match counter and sets firstRound, so endRound starts round 1
            // with the versus screen on the same stage and enemy.
            BattleCanvas.score = BattleCanvas.startingScore;
            BattleCanvas.totalTime = 0;
            roundLosses = 0;
            roundWins = 0;
            roundsPlayed = 0;
            roundNumber = 0;
            BattleCanvas.playerLosses = 0;
            BattleCanvas.playerWins = 0;
            matchLosses = 0;
            matchWins = 0;
            firstRound = true;
            this.endRound();
        }
        else {
            // Exit hands the display to MenuCanvas with mode 0.
            Display.getDisplay(this.midlet).setCurrent(new MenuCanvas(this.midlet, 0));
            if (BattleCanvas.musicEnabled) {
                this.midlet.restartMusic();
            }
        }
    }

    /**
     * Routes a key by state: pause menu, fight (where key code -6 opens the menu), versus screen
     * skip and leaving the final picture.
     */
    protected void keyPressed(int keyCode) {
        System.out.println(keyCode);
        // A key clears the interrupt pause everywhere except the versus screen, where the check
        // below needs the flag.
        if (this.gameState != 3) {
            BattleCanvas.pausedByInterrupt = false;
        }
        switch (this.gameState) {
            case 0: {
                this.handleMenuKey(keyCode);
                break;
            }
            case 1: {
                if (keyCode == -6) {
                    this.setState(0);
                    this.repaint();
                    break;
                }
                if (this.playerFighter != null) {
                    this.playerFighter.handleKeyPress(keyCode);
                    break;
                }
                break;
            }
            case 3: {
                // After an interrupt the first key only unpauses and restarts timing, so the
                // versus screen is not skipped by it.
                if (BattleCanvas.pausedByInterrupt) {
                    BattleCanvas.pausedByInterrupt = false;
                    this.lastTickTime = System.currentTimeMillis();
                    break;
                }
                this.startFight();
                break;
            }
            // Any key leaves the final picture for MenuCanvas with mode 4.
            case 7: {
                this.gameThread = null;
                Display.getDisplay(this.midlet).setCurrent(new MenuCanvas(this.midlet, 4));
                if (BattleCanvas.musicEnabled) {
                    this.midlet.restartMusic();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Releases reach the player's fighter only while fighting.
     */
    protected void keyReleased(int keyCode) {
        if (this.gameState == 1 && this.playerFighter != null) {
            this.playerFighter.handleKeyRelease(keyCode);
        }
    }

    /**
     * Restarts the game thread when the canvas returns, unless one is running or the canvas was
     * never started.
     */
    protected void showNotify() {
        BattleCanvas.canvasVisible = true;
        if (this.gameThread == null && this.gameState != -1) {
            // setState re-runs the entry work of the current state: in state 1 it restarts
            // lastTickTime, in state 0 it releases the held key and resets the cursor.
            this.setState(this.gameState);
            if (this.gameState == 0 && BattleCanvas.musicEnabled && !BattleCanvas.soundEnabled) {
                this.midlet.restartMusic();
            }
            this.gameThread = new Thread(this);
            this.gameThread.start();
            this.repaint();
        }
    }

    /**
     * Pauses on hide: stops the music unless MenuCanvas.shown is set, turns a fight into the pause
     * menu, and for other screens keeps the time spent so far and sets the interrupt flag.
     */
    protected void hideNotify() {
        if (!MenuCanvas.shown) {
            try {
                this.midlet.midiPlayer.stop();
            }
            catch (Exception ex) {}
        }
        BattleCanvas.canvasVisible = false;
        if (this.gameState == 1) {
            this.setState(0);
        }
        else if (this.gameState != 0) {
            if (!MenuCanvas.shown) {
                BattleCanvas.pausedByInterrupt = true;
            }
            // Time since the last tick is kept in elapsedMs, so the timer resumes where it
            // stopped.
            this.elapsedMs += System.currentTimeMillis() - this.lastTickTime;
        }
        // Ends the loop in run; showNotify starts a new thread later.
        this.gameThread = null;
    }

    /**
     * Draws powerup frame index from the sheet with a clip the size of that frame; with the RIGHT
     * anchor x is the right edge.
     */
    private void drawPowerup(final Graphics g, int x, final int y, final int index, final int anchor) {
        final int width = powerupWidth(index);
        if (anchor == Graphics.RIGHT) {
            x -= width;
        }
        g.setClip(x, y, width, BattleCanvas.powerupHeight);
        g.clipRect(x, y, width, BattleCanvas.powerupHeight);
        g.drawImage(BattleCanvas.powerupImage, x - BattleCanvas.powerupOffsets[index], y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a shadow outline one pixel wider and taller, the main outline over it, and a highlight
     * along the inner top and left edges.
     */
    private static final void drawFrame(final Graphics g, final int x, final int y, final int width, final int height, final int brightColor, final int shadowColor, final int highlightColor) {
        g.setColor(shadowColor);
        g.drawRect(x, y, width + 1, height + 1);
        g.setColor(brightColor);
        g.drawRect(x, y, width, height);
        g.setColor(highlightColor);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
    }

    /**
     * Draws the text at four one-pixel offsets in mainColor, then in textColor on top, giving an
     * outline.
     */
    void drawOutlinedString(final Graphics g, final String string, final int x, final int y, final int anchor, final int textColor, final int mainColor) {
        g.setColor(mainColor);
        g.drawString(string, x + 1, y, anchor);
        g.drawString(string, x - 1, y, anchor);
        g.drawString(string, x, y + 1, anchor);
        g.drawString(string, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(string, x, y, anchor);
    }

    /**
     * Draws the top 48 px strip: score, health bars, portraits, powerup icons, names, timer or
     * countdown text, combo messages, the round result and the flag squares.
     */
    private void drawHud(final Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.clipRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, 176, 48);
        g.setColor(16776960);
        g.drawString(Integer.toString(BattleCanvas.score), 88, this.timerY, Graphics.HCENTER | Graphics.TOP);
        // Bar length scales to 75 px: health 40 of 100 gives 75 * 40 / 100 = 30 px.
        final int playerBarWidth = this.healthBarWidth * this.playerFighter.health / this.playerMaxHealth;
        // Green above 30% of the maximum, so above 30 for 100, and always green during the
        // countdown while the bars refill; red otherwise.
        g.setColor((this.playerFighter.health > this.playerMaxHealth * 3 / 10 || this.gameState == 2) ? 65280 : 16711680);
        g.fillRect(this.healthBarX, this.healthBarY, playerBarWidth, this.healthBarHeight);
        drawFrame(g, 0, this.healthBarY - 2, this.healthBarWidth + 2, this.healthBarHeight + 2, 6062847, 4607593, 4607593);
        final int enemyBarWidth = this.healthBarWidth * this.enemyFighter.health / this.playerMaxHealth;
        g.setColor((this.enemyFighter.health > this.enemyMaxHealth * 3 / 10 || this.gameState == 2) ? 65280 : 16711680);
        // The enemy bar grows leftward from the right edge: with 30 px its left end is at 176 - 2
        // - 30 = 144.
        g.fillRect(176 - this.healthBarX - enemyBarWidth, this.healthBarY, enemyBarWidth, this.healthBarHeight);
        drawFrame(g, 176 - this.healthBarX - this.healthBarWidth - 2, this.healthBarY - 2, this.healthBarWidth + 2, this.healthBarHeight + 2, 6062847, 4607593, 4607593);
        g.setColor(16777215);
        g.setFont(MenuCanvas.smallFont);
        // The seconds left show while fighting and behind the pause menu.
        if (this.gameState == 1 || this.gameState == 0) {
            g.drawString(Integer.toString(this.roundTimer), 88, this.timerTextY, Graphics.HCENTER | Graphics.TOP);
        }
        else if (this.gameState == 2) {
            // Countdown text: "Round n" at 5 and 4, the digit at 3 to 1 and "FIGHT!!!" at 0.
            g.setFont(BattleCanvas.boldFont);
            String roundText = "FIGHT!!!";
            if (this.roundTimer > 0) {
                if (this.roundTimer >= 4) {
                    roundText = new StringBuffer().append("Round  ").append(this.roundNumber).toString();
                }
                else {
                    roundText = Integer.toString(this.roundTimer);
                }
            }
            drawOutlinedString(g, roundText, 88, 104, Graphics.HCENTER | Graphics.BASELINE, 16777215, 5605631);
        }
        final Image playerIcon = (this.playerFighter.type == 0) ? BattleCanvas.alienIcon : BattleCanvas.predIcon;
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // While a fighter blinks during the fight its portrait is shown on every other paint.
        if (this.playerFighter.blinking && this.gameState == 1) {
            this.playerFighter.blinkVisible = !this.playerFighter.blinkVisible;
        }
        if (!this.playerFighter.blinking || this.playerFighter.blinkVisible) {
            g.setColor(89, 109, 143);
            g.fillRect(1, 1, 24, 18);
            g.drawImage(playerIcon, 1 + ((this.playerFighter.type == 0) ? 0 : 2), 1, Graphics.TOP | Graphics.LEFT);
            drawFrame(g, 0, 0, playerIcon.getWidth() + 1, playerIcon.getHeight() + 1, 5427199, 4607593, 2765385);
        }
        // Each side's active powerup icon sits next to its portrait, the enemy's right-aligned.
        if (this.playerPowerupType != -1) {
            this.drawPowerup(g, playerIcon.getWidth() + 1 + 4, 2, this.playerPowerupType, Graphics.LEFT);
        }
        if (this.enemyPowerupType != -1) {
            this.drawPowerup(g, 176 - playerIcon.getWidth() - 1 - 4, 2, this.enemyPowerupType, Graphics.RIGHT);
        }
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        g.setFont(MenuCanvas.smallFont);
        if (this.playerFighter.type == 0) {
            g.setColor(92, 130, 255);
        }
        else {
            g.setColor(85, 206, 255);
        }
        g.drawString(BattleCanvas.currentFighterName, 0, 48, Graphics.BOTTOM | Graphics.LEFT);
        final Image enemyIcon = (this.enemyFighter.type == 0) ? BattleCanvas.alienIcon : BattleCanvas.predIcon;
        if (this.enemyFighter.blinking && this.gameState == 1) {
            this.enemyFighter.blinkVisible = !this.enemyFighter.blinkVisible;
        }
        if (!this.enemyFighter.blinking || this.enemyFighter.blinkVisible) {
            g.setColor(89, 109, 143);
            g.fillRect(151, 1, 24, 18);
            dg.drawImage(enemyIcon, 174 - ((this.enemyFighter.type == 0) ? -1 : 1), 1, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
            drawFrame(g, 176 - enemyIcon.getWidth() - 3, 0, enemyIcon.getWidth() + 1, enemyIcon.getHeight() + 1, 5427199, 4607593, 2765385);
        }
        g.setColor(65280);
        if (this.enemyFighter.type == 0) {
            g.setColor(92, 130, 255);
        }
        else {
            g.setColor(85, 206, 255);
        }
        // Enemy name from fighterNames for indices below 6 and rankNames for the rest.
        if (this.fighterIndex < BattleCanvas.fighterNames.length) {
            g.drawString(BattleCanvas.fighterNames[this.fighterIndex], 176, 48, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else {
            g.drawString(BattleCanvas.rankNames[this.fighterIndex - BattleCanvas.fighterNames.length], 176, 48, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (this.playerFighter.airborne) {
            g.setColor(0, 0, 0);
        }
        else {
            g.setColor(255, 255, 255);
        }
        // This square shows playerFighter.airborne. The red and green squares below mark god
        // mode and the debug overlay.
        g.fillRect(1, 197, 10, 10);
        final long now = System.currentTimeMillis();
        g.setColor(16777215);
        g.setFont(BattleCanvas.boldFont);
        final int y = 53;
        final int lineHeight = g.getFont().getHeight();
        // Combo messages disappear 3000 ms after being raised.
        if (Math.abs(now - this.comboTextTime) >= 3000L) {
            this.showComboText = false;
        }
        if (Math.abs(now - this.enemyComboTextTime) >= 3000L) {
            this.showEnemyComboText = false;
        }
        // These control hints show while the scorpion grips the player.
        if (this.showControlHints) {
            g.drawString("UP", 0, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("DOWN", 0, y + lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString("PUNCH", 0, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString("KICK", 0, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showComboText) {
            g.drawString(BattleCanvas.comboNotation, 0, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(BattleCanvas.comboLabel, 0, y + lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString(BattleCanvas.comboName, 0, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showEnemyComboText) {
            g.drawString(BattleCanvas.comboNotation, 176, y, Graphics.TOP | Graphics.RIGHT);
            g.drawString(BattleCanvas.comboLabel, 176, y + lineHeight, Graphics.TOP | Graphics.RIGHT);
            g.drawString(BattleCanvas.comboName, 176, y + 2 * lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
        // Result text compares final health: higher player health is a win, lower a loss, equal a
        // draw.
        if (this.gameState == 4) {
            String notificationText = null;
            if (this.playerFighter.health < this.enemyFighter.health) {
                notificationText = "You Lost!";
            }
            else if (this.playerFighter.health > this.enemyFighter.health) {
                notificationText = "You Won!";
            }
            else {
                notificationText = "Draw";
            }
            g.setColor(65535);
            drawOutlinedString(g, notificationText, 88, 104, Graphics.HCENTER | Graphics.BASELINE, 65535, 5605631);
        }
        g.setFont(MenuCanvas.smallFont);
        if (BattleCanvas.godMode) {
            g.setColor(16711680);
            g.fillRect(0, 0, 10, 10);
        }
        if (BattleCanvas.debugOverlay) {
            g.setColor(65280);
            g.fillRect(0, 10, 10, 10);
        }
    }

    /**
     * Draws the fight in layers: wrapped background, both back layers, shadows, bodies, front
     * layers, the powerup, the scorpion, then blood effects and the HUD over everything.
     */
    private void drawBattle(final Graphics g) {
        if (BattleCanvas.backBuffer != null) {
            // The background repeats every 176 px: cameraX 200 gives offset 24, so copies are
            // drawn at -24 and 152.
            final int offset = BattleCanvas.cameraX % 176;
            g.drawImage(BattleCanvas.backBuffer, 176 - offset, 48, Graphics.TOP | Graphics.LEFT);
            g.drawImage(BattleCanvas.backBuffer, -offset, 48, Graphics.TOP | Graphics.LEFT);
        }
        this.playerFighter.drawBackLayer(g);
        this.enemyFighter.drawBackLayer(g);
        if (this.playerCanAct) {
            this.playerFighter.drawShadow(g);
        }
        if (this.enemyCanAct) {
            this.enemyFighter.drawShadow(g);
        }
        // Body order decides overlap: when the player's action state is 3 the player is drawn over
        // the enemy, otherwise under it.
        if (this.playerFighter.actionState[0] == 3) {
            this.enemyFighter.drawBody(g);
            this.playerFighter.drawBody(g);
        }
        else {
            this.playerFighter.drawBody(g);
            this.enemyFighter.drawBody(g);
        }
        this.playerFighter.drawFrontLayer(g);
        this.enemyFighter.drawFrontLayer(g);
        // The powerup is drawn only while present and in the visible phase of its blinking,
        // bottom-anchored at powerupY.
        if (this.powerupIndex != -1 && this.powerupVisible) {
            final int poX = this.powerupX - BattleCanvas.cameraX;
            final int width = powerupWidth(this.powerupIndex);
            g.setClip(poX, this.powerupY - BattleCanvas.powerupHeight, width, BattleCanvas.powerupHeight);
            g.clipRect(poX, this.powerupY - BattleCanvas.powerupHeight, width, BattleCanvas.powerupHeight);
            g.drawImage(BattleCanvas.powerupImage, poX - BattleCanvas.powerupOffsets[this.powerupIndex], this.powerupY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.scorpionActive) {
            this.drawScorpion(g);
        }
        // The full-screen clip is restored so effects and the HUD are not cut to the last sprite
        // clip.
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        this.drawEffects(g);
        this.drawHud(g);
    }

    /**
     * Adds a blood effect only while fewer than two are live, so at most two of the three slots
     * are used and extra hits add none. right true is stored as 0.
     */
    public void addEffect(int x, int y, boolean right, int type) {
        if (this.effectCount < this.effects.length - 1) {
            this.effects[this.effectCount] = new short[] { 0, (short)x, (short)y, (short)(right ? 0 : 1), (short)type };
            ++this.effectCount;
        }
    }

    /**
     * Ages every effect by one frame and drops those whose age reached the frame table length of
     * 7.
     */
    public void updateEffects() {
        for (int i = 0; i < this.effectCount; ++i) {
            ++this.effects[i][0];
        }
        // finished effects are dropped from the front of the list
        while (this.effectCount > 0 && this.effects[0][0] >= BattleCanvas.bloodFrames.length) {
            int k = 1;
            while (k < this.effectCount) {
                this.effects[k - 1] = this.effects[k];
                ++k;
            }
            --this.effectCount;
        }
    }

    /**
     * Draws every part listed for each effect's age at its world position minus cameraX; type 0
     * uses the plain blood sprite and other types the recoloured one.
     */
    public void drawEffects(final Graphics g) {
        for (int i = 0; i < this.effectCount; ++i) {
            final short age = this.effects[i][0];
            final int x = this.effects[i][1] - BattleCanvas.cameraX;
            final boolean flipped = this.effects[i][3] == 1;
            for (int part = 0; part < BattleCanvas.bloodFrames[age].length; ++part) {
                final int y = this.effects[i][2] + BattleCanvas.bloodFrames[age][part][2];
                final int frameIndex = BattleCanvas.bloodFrames[age][part][0];
                if (this.effects[i][4] == 0) {
                    BattleCanvas.predBloodSprite.drawFrameWithOffset(g, x, -BattleCanvas.bloodFrames[age][part][1], y, frameIndex, flipped);
                }
                else {
                    BattleCanvas.alienBloodSprite.drawFrameWithOffset(g, x, -BattleCanvas.bloodFrames[age][part][1], y, frameIndex, flipped);
                }
            }
        }
    }

    /**
     * Pause box drawn over any screen while pausedByInterrupt is set; it holds one line showing
     * the first menu item, and menuCursor is reset to 0.
     */
    void drawPauseOverlay(final Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        final int centerX = this.getWidth() / 2;
        final int centerY = this.getHeight() / 2;
        // Box width fits the widest of the three labels plus 16 px.
        final int menuW = Math.max(Math.max(g.getFont().stringWidth(BattleCanvas.pauseMenuItems[0]), g.getFont().stringWidth(BattleCanvas.pauseMenuItems[1])), g.getFont().stringWidth(BattleCanvas.pauseMenuItems[2])) + 16;
        final int menuH = 1 * MenuCanvas.lineHeight + 10;
        final int itemsY = centerY - 1 * MenuCanvas.lineHeight / 2;
        g.setColor(0);
        // Two black rounded boxes, the second offset by 2 px, form the shadow under the panel.
        g.fillRoundRect(centerX - menuW / 2, centerY - menuH / 2, menuW, menuH, 6, 6);
        g.fillRoundRect(centerX - menuW / 2 + 2, centerY - menuH / 2 + 2, menuW, menuH, 6, 6);
        final int innerW = menuW - 2;
        final int innerH = menuH - 2;
        g.setColor(2899547);
        g.fillRoundRect(centerX - innerW / 2, centerY - innerH / 2, innerW, innerH, 3, 3);
        final int borderW = innerW - 2;
        g.setColor(5860751);
        g.drawRoundRect(centerX - borderW / 2, centerY - (innerH - 2) / 2, borderW - 1, innerH - 2 - 1, 3, 3);
        g.setColor(5623551);
        this.menuCursor = 0;
        for (int i = 0; i < 1; ++i) {
            if (i == this.menuCursor) {
                if (i == 1 && BattleCanvas.gameMode == 1) {
                    g.setColor(8421504);
                }
                else {
                    g.setColor(16777215);
                }
                g.drawString(BattleCanvas.pauseMenuItems[i], centerX, itemsY + MenuCanvas.lineHeight * i, Graphics.HCENTER | Graphics.TOP);
                g.setColor(5623551);
            }
            else {
                if (i == 1 && BattleCanvas.gameMode == 1) {
                    g.setColor(0);
                }
                else {
                    g.setColor(5623551);
                }
                g.drawString(BattleCanvas.pauseMenuItems[i], centerX, itemsY + MenuCanvas.lineHeight * i, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(65280);
    }

    /**
     * Draws the HUD and a centred box with all pause items; the cursor item is highlighted, and
     * Restart is greyed in the campaign where it does nothing.
     */
    private void drawPauseMenu(final Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.clipRect(0, 0, this.getWidth(), this.getHeight());
        this.drawHud(g);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.clipRect(0, 0, this.getWidth(), this.getHeight());
        final int centerX = this.getWidth() / 2;
        final int centerY = this.getHeight() / 2;
        final int menuW = Math.max(Math.max(g.getFont().stringWidth(BattleCanvas.pauseMenuItems[0]), g.getFont().stringWidth(BattleCanvas.pauseMenuItems[1])), g.getFont().stringWidth(BattleCanvas.pauseMenuItems[2])) + 16;
        // Height fits every item plus 10 px; with a line height of 12 the box is 3 * 12 + 10 = 46
        // px and the items start 18 px above centre.
        final int menuH = BattleCanvas.pauseMenuItems.length * MenuCanvas.lineHeight + 10;
        final int itemsY = centerY - BattleCanvas.pauseMenuItems.length * MenuCanvas.lineHeight / 2;
        g.setColor(0);
        g.fillRoundRect(centerX - menuW / 2, centerY - menuH / 2, menuW, menuH, 6, 6);
        g.fillRoundRect(centerX - menuW / 2 + 2, centerY - menuH / 2 + 2, menuW, menuH, 6, 6);
        final int innerW = menuW - 2;
        final int innerH = menuH - 2;
        g.setColor(2899547);
        g.fillRoundRect(centerX - innerW / 2, centerY - innerH / 2, innerW, innerH, 3, 3);
        final int borderW = innerW - 2;
        g.setColor(5860751);
        g.drawRoundRect(centerX - borderW / 2, centerY - (innerH - 2) / 2, borderW - 1, innerH - 2 - 1, 3, 3);
        g.setColor(5623551);
        for (int i = 0; i < BattleCanvas.pauseMenuItems.length; ++i) {
            if (i == this.menuCursor) {
                if (i == 1 && BattleCanvas.gameMode == 1) {
                    g.setColor(8421504);
                }
                else {
                    g.setColor(16777215);
                }
                g.drawString(BattleCanvas.pauseMenuItems[i], centerX, itemsY + MenuCanvas.lineHeight * i, Graphics.HCENTER | Graphics.TOP);
                g.setColor(5623551);
            }
            else {
                if (i == 1 && BattleCanvas.gameMode == 1) {
                    g.setColor(0);
                }
                else {
                    g.setColor(5623551);
                }
                g.drawString(BattleCanvas.pauseMenuItems[i], centerX, itemsY + MenuCanvas.lineHeight * i, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(65280);
    }

    /**
     * Draws the logo, "Versus" below it, the player in a framed box below left and the enemy in
     * one above right, each with its name, using frame 0 of animation 11 of each type.
     */
    private void drawVersusScreen(final Graphics g) {
        g.drawImage(BattleCanvas.avpLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(92, 130, 255);
        final int textY = 104 + BattleCanvas.avpLogo.getHeight() / 2;
        g.drawString("Versus", 88, textY, Graphics.HCENTER | Graphics.BASELINE);
        // Both boxes use the larger width and height of the two frames, with height stretched by
        // 5/4.
        final int spriteW = Math.max(this.playerFighter.frameWidth(Fighter.animations[this.playerFighter.type][11], 0), this.enemyFighter.frameWidth(Fighter.animations[this.enemyFighter.type][11], 0));
        final int spriteH = Math.max(this.playerFighter.frameHeight(Fighter.animations[this.playerFighter.type][11], 0), this.enemyFighter.frameHeight(Fighter.animations[this.enemyFighter.type][11], 0));
        g.setColor(85, 206, 255);
        final Font f = g.getFont();
        // The player's name is centred under its box unless half its width would cross the left
        // edge: a 40 px frame gives a centre of 24, so a 60 px name is left-aligned at 0.
        if (3 + (spriteW + 3) / 2 - f.stringWidth(BattleCanvas.currentFighterName) / 2 < 0) {
            g.drawString(BattleCanvas.currentFighterName, 0, textY + spriteH * 5 / 4 + 7, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawString(BattleCanvas.currentFighterName, 3 + (spriteW + 3) / 2, textY + spriteH * 5 / 4 + 7, Graphics.HCENTER | Graphics.TOP);
        }
        final String enemyName = (this.enemyFighter.type == 1) ? BattleCanvas.rankNames[this.fighterIndex - BattleCanvas.fighterNames.length] : BattleCanvas.fighterNames[this.fighterIndex];
        // The enemy name is centred over its box unless it would cross the right edge, in which
        // case it is right-aligned at 176.
        if (0 < f.stringWidth(enemyName) / 2 - 3 - (spriteW + 3) / 2) {
            g.drawString(enemyName, 176, textY - spriteH * 5 / 4 - 7, Graphics.RIGHT | Graphics.BASELINE);
        }
        else {
            g.drawString(enemyName, 173 - (spriteW + 3) / 2, textY - spriteH * 5 / 4 - 7, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (this.playerFighter.type == 0) {
            g.setColor(44, 62, 91);
        }
        else {
            g.setColor(89, 109, 143);
        }
        g.fillRect(4, textY + 1, spriteW + 1, spriteH * 5 / 4 + 1);
        g.fillRect(176 - spriteW - 5, textY - spriteH * 5 / 4 - 2, spriteW + 1, spriteH * 5 / 4 + 1);
        g.setColor(85, 206, 255);
        g.drawRect(3, textY, spriteW + 3, spriteH * 5 / 4 + 3);
        g.drawRect(176 - spriteW - 6, textY - spriteH * 5 / 4 - 3, spriteW + 3, spriteH * 5 / 4 + 3);
        // cameraX is zeroed for these two draws and restored after, so the battle view keeps its
        // position.
        final int savedCamX = BattleCanvas.cameraX;
        BattleCanvas.cameraX = 0;
        this.enemyFighter.drawFrame(g, Fighter.animations[this.enemyFighter.type][11], 172, textY - spriteH * 5 / 4 - 2 + spriteH / 10, 0);
        this.playerFighter.drawFrame(g, Fighter.animations[this.playerFighter.type][11], 4, textY + 2 + spriteH / 10, 0);
        BattleCanvas.cameraX = savedCamX;
    }

    /**
     * The bar is loadProgress pixels wide and fades from red to green: at 70 the colour is (77,
     * 178, 0).
     */
    private void drawLoading(final Graphics g) {
        g.setColor(16776960);
        g.drawString("Loading...", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
        g.setColor(255 - BattleCanvas.loadProgress * 255 / 100, BattleCanvas.loadProgress * 255 / 100, 0);
        g.fillRect(38, 198, BattleCanvas.loadProgress, 10);
    }

    /**
     * Clears the screen except in state 0, then draws the screen for the current state and, while
     * pausedByInterrupt is set, the pause box on top.
     */
    protected void paint(final Graphics g) {
        if (this.gameState != 0) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }
        switch (this.gameState) {
            case 0: {
                this.drawPauseMenu(g);
                break;
            }
            case 1:
            case 2:
            case 4: {
                this.drawBattle(g);
                break;
            }
            case 3: {
                this.drawVersusScreen(g);
                break;
            }
            case 5: {
                this.drawLoading(g);
                break;
            }
            case 6: {
                // Hints exist for ranks 1 to 4; for ranks 0 and 5 the entry is null and only the
                // two heading lines are drawn.
                final String text = (this.side == 1) ? BattleCanvas.predHints[BattleCanvas.rank] : BattleCanvas.alienHints[BattleCanvas.rank];
                final String[] hintLines = (text != null) ? MenuCanvas.wrapText(text) : null;
                final int hintLineCount = (hintLines == null) ? 0 : hintLines.length;
                g.setColor(65535);
                g.setFont(MenuCanvas.smallFont);
                // Centres the block of two heading lines plus the hint lines around y 104, half
                // the screen height.
                final int startY = 104 - (2 + hintLineCount) * MenuCanvas.lineHeight / 2;
                g.drawString("Try out your new powers", 88, startY, Graphics.HCENTER | Graphics.TOP);
                g.drawString(BattleCanvas.currentFighterName, 88, startY + MenuCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                for (int li = 0; li < hintLineCount; ++li) {
                    g.drawString(hintLines[li], 88, startY + (2 + li) * MenuCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case 7: {
                // Side 0 shows predFinalImage and side 1 alienFinalImage, matching what endRound
                // loaded.
                g.drawImage((this.side == 0) ? BattleCanvas.predFinalImage : BattleCanvas.alienFinalImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
        if (BattleCanvas.pausedByInterrupt) {
            this.drawPauseOverlay(g);
        }
    }

    /**
     * Tests whether fighter touches the powerup and, if so, applies its kind: 0 restores health, 1
     * doubles damage, 2 freezes or sends a scorpion, 3 halves the picker's own health, 4 makes the
     * picker immune. Timed kinds last 15 seconds of round time.
     */
    private boolean checkPowerupPickup(final Fighter fighter) {
        boolean pickedUp = false;
        final int width = BattleCanvas.powerupOffsets[this.powerupIndex + 1] - BattleCanvas.powerupOffsets[this.powerupIndex];
        // Above y 196 the powerup's rectangle is tested against the body box; otherwise the
        // fighter's feet must be within the powerup's height and either powerup edge inside the
        // body's x range.
        if (this.powerupY < 196) {
            pickedUp = rectsIntersect(new int[] { this.powerupX, this.powerupY - BattleCanvas.powerupHeight, width, BattleCanvas.powerupHeight }, fighter.bodyBox);
        }
        else {
            pickedUp = (fighter.posY <= this.powerupY && fighter.posY >= this.powerupY - BattleCanvas.powerupHeight && ((this.powerupX >= fighter.bodyBox[0] && this.powerupX <= fighter.bodyBox[0] + fighter.bodyBox[2]) || (this.powerupX + width >= fighter.bodyBox[0] && this.powerupX + width <= fighter.bodyBox[0] + fighter.bodyBox[2])));
        }
        if (pickedUp) {
            // The picker's previous effect ends first, so each side holds at most one powerup
            // effect.
            this.resetSideEffects((fighter == this.playerFighter) ? 0 : 1);
            switch (this.powerupIndex) {
                case 0: {
                    if (fighter == this.playerFighter) {
                        // At half health or more the bar is filled; below it is set to 66%: 40 of
                        // 100 becomes 66.
                        if (fighter.health >= this.playerMaxHealth / 2) {
                            fighter.health = this.playerMaxHealth;
                            break;
                        }
                        fighter.health = this.playerMaxHealth * 66 / 100;
                        break;
                    }
                    else {
                        if (fighter.health >= this.enemyMaxHealth / 2) {
                            fighter.health = this.enemyMaxHealth;
                            break;
                        }
                        fighter.health = this.enemyMaxHealth * 66 / 100;
                        break;
                    }
                }
                case 1: {
                    if (fighter == this.playerFighter) {
                        // Picked at 70 seconds, the end is 55 and run clears the effect when the
                        // timer reaches 55. Picked at 10, the end is -5 and it lasts to the end of
                        // the round.
                        this.playerDamageMult = 2;
                        this.playerEffectEnd = this.roundTimer - 15;
                        this.playerPowerupType = this.powerupIndex;
                        break;
                    }
                    this.enemyDamageMult = 2;
                    this.enemyEffectEnd = this.roundTimer - 15;
                    this.enemyPowerupType = this.powerupIndex;
                    break;
                }
                case 2: {
                    // Kind 2 for a type 1 picker: the player gets no effect, while an enemy picker
                    // has enemyCanAct cleared for 15 seconds. Other types release a scorpion at
                    // the opponent.
                    if (fighter.type == 1) {
                        if (fighter == this.playerFighter) {
                            break;
                        }
                        this.enemyEffectEnd = this.roundTimer - 15;
                        this.enemyCanAct = false;
                        this.enemyPowerupType = this.powerupIndex;
                        break;
                    }
                    else {
                        this.scorpionState = 0;
                        this.scorpionY = 196;
                        // The scorpion starts on the floor at the middle of the powerup, whose
                        // frame is 14 px wide, facing opposite to the picker.
                        this.scorpionX = this.powerupX + (BattleCanvas.powerupOffsets[3] - BattleCanvas.powerupOffsets[2]) / 2;
                        this.scorpionTarget = ((fighter == this.playerFighter) ? this.enemyFighter : this.playerFighter);
                        this.scorpionActive = true;
                        this.scorpionFlipped = !fighter.facingRight;
                        this.scorpionTimer = 0;
                        if (fighter == this.playerFighter) {
                            this.playerPowerupType = this.powerupIndex;
                            break;
                        }
                        this.enemyPowerupType = this.powerupIndex;
                        break;
                    }
                }
                case 3: {
                    // Kind 3 halves the picker's own health unless it is immune, never taking 1
                    // below 1: 30 becomes 15.
                    if ((fighter == this.playerFighter && !this.playerSuperActive && !BattleCanvas.godMode) || (fighter == this.enemyFighter && !this.enemySuperActive)) {
                        if (fighter == this.playerFighter) {
                            if (this.playerFighter.health > 1) {
                                this.playerFighter.health /= 2;
                            }
                            break;
                        }
                        if (this.enemyFighter.health > 1) {
                            this.enemyFighter.health /= 2;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    // Kind 4 sets the picker's super flag, which blocks all damage to it until the
                    // effect ends.
                    if (fighter == this.playerFighter) {
                        this.playerEffectEnd = this.roundTimer - 15;
                        this.playerSuperActive = true;
                        this.playerPowerupType = this.powerupIndex;
                        break;
                    }
                    this.enemyEffectEnd = this.roundTimer - 15;
                    this.enemySuperActive = true;
                    this.enemyPowerupType = this.powerupIndex;
                    break;
                }
            }
        }
        return pickedUp;
    }

    /**
     * Both fighters are tested, so on one frame both can collect the same powerup; after any
     * pickup the field is cleared and the next drop scheduled.
     */
    private void checkPowerupCollisions() {
        boolean picked = false;
        if (this.powerupIndex == -1) {
            return;
        }
        picked |= this.checkPowerupPickup(this.playerFighter);
        picked |= this.checkPowerupPickup(this.enemyFighter);
        if (picked) {
            this.powerupIndex = -1;
            this.scheduleNextPowerup();
        }
    }

    /**
     * Game loop, about 10 frames a second: updates the state, ticks the timer, plays tick sounds
     * and repaints, then sleeps. A state that runs out calls the next step and returns, because
     * that step starts its own thread.
     */
    public void run() {
        lastFrameTime = (frameStartTime = System.currentTimeMillis());
        // The loop stops once another thread or null replaces gameThread.
        while (Thread.currentThread() == this.gameThread) {
            final long now = System.currentTimeMillis();
            // While paused by interrupt or on the pause menu nothing updates, but the loop keeps
            // sleeping and checking.
            if (!BattleCanvas.pausedByInterrupt && this.gameState != 0) {
                // State -2 comes from startGameThread; loading runs on this thread, which then
                // ends since the next state starts a new one.
                if (this.gameState == -2) {
                    this.startRound();
                    return;
                }
                // On the versus screen effects and fighters are frozen.
                if (this.gameState != 3) {
                    this.updateEffects();
                    this.playerFighter.update();
                    this.enemyFighter.update();
                }
                if (this.gameState == 1) {
                    // The powerup falls 10 px per frame from 48 and stops at 78, three frames
                    // later, noting when it landed.
                    if (this.powerupIndex != -1 && this.powerupY < 78) {
                        this.powerupY += 10;
                        if (this.powerupY >= 78) {
                            this.powerupY = 78;
                            this.powerupLandTime = now;
                        }
                    }
                    // After 7.5 seconds on the floor the powerup blinks each frame, and after 10
                    // seconds it disappears and a new drop is scheduled.
                    if (this.powerupIndex != -1 && this.powerupY == 78 && Math.abs(this.powerupLandTime - now) > 7500L) {
                        if (Math.abs(this.powerupLandTime - now) > 10000L) {
                            this.powerupIndex = -1;
                            this.scheduleNextPowerup();
                        }
                        else {
                            this.powerupVisible = !this.powerupVisible;
                        }
                    }
                    // Taunt once the timer falls below lastTauntTime minus the interval, then
                    // schedule the next.
                    if (this.lastTauntTime - this.tauntInterval > this.roundTimer) {
                        this.scheduleTaunt();
                        playSound(BattleCanvas.soundTaunt);
                    }
                    // Zeroing lastPowerupSpawn keeps this test false until scheduleNextPowerup
                    // runs after a pickup or expiry.
                    if (this.lastPowerupSpawn - this.powerupSpawnDelay > this.roundTimer) {
                        this.lastPowerupSpawn = 0;
                        this.spawnPowerup();
                    }
                    // Timed effects end when the timer falls to their stored end; an end of 0 only
                    // matches a timer of 0.
                    if (this.playerEffectEnd >= this.roundTimer) {
                        this.playerDamageMult = 1;
                        this.playerEffectEnd = 0;
                        this.playerCanAct = true;
                        this.playerPowerupType = -1;
                        this.playerSuperActive = false;
                    }
                    if (this.enemyEffectEnd >= this.roundTimer) {
                        this.enemyDamageMult = 1;
                        this.enemyEffectEnd = 0;
                        this.enemyCanAct = true;
                        this.enemyPowerupType = -1;
                        this.enemySuperActive = false;
                    }
                    if (this.scorpionActive) {
                        this.updateScorpion();
                    }
                    // Order each frame: pickups, then each side's projectile against the other,
                    // then the round-end test.
                    this.checkPowerupCollisions();
                    this.resolveHit(this.playerFighter, this.enemyFighter);
                    this.resolveHit(this.enemyFighter, this.playerFighter);
                    // The round ends on time out or when either health reaches 0 or less.
                    if (this.roundTimer <= 0 || this.playerFighter.health <= 0 || this.enemyFighter.health <= 0) {
                        // A part second already running counts as used, so the bonus covers only
                        // whole seconds left.
                        if (this.elapsedMs > 0L) {
                            --this.roundTimer;
                        }
                        if (this.roundTimer < 0) {
                            this.roundTimer = 0;
                        }
                        // Time bonus: 5 points per remaining second go to score, and the used
                        // seconds go to totalTime. A KO with 40 shown and some milliseconds
                        // elapsed counts 39 left: score +195, totalTime +60.
                        final int timeUsed = 99 - this.roundTimer;
                        BattleCanvas.totalTime += timeUsed;
                        BattleCanvas.score += 5 * this.roundTimer;
                        this.playerFighter.active = this.enemyFighter.active = false;
                        this.playerFighter.projectileActive = false;
                        this.enemyFighter.projectileActive = false;
                        this.playerFighter.aiEnabled = this.enemyFighter.aiEnabled = false;
                        ++BattleCanvas.roundsPlayed;
                        if (this.playerFighter.health < 0) {
                            this.playerFighter.health = 0;
                        }
                        if (this.enemyFighter.health < 0) {
                            this.enemyFighter.health = 0;
                        }
                        // Higher health wins the round; the winner gets pose 14 and the loser 15,
                        // and a draw gives both pose 2 with no round counted.
                        if (this.playerFighter.health > this.enemyFighter.health) {
                            ++this.roundWins;
                            ++BattleCanvas.playerWins;
                            ++this.matchWins;
                            this.playerFighter.setRoundEndPose((byte)14);
                            this.enemyFighter.setRoundEndPose((byte)15);
                        }
                        else if (this.enemyFighter.health > this.playerFighter.health) {
                            ++this.roundLosses;
                            ++BattleCanvas.playerLosses;
                            ++this.matchLosses;
                            this.playerFighter.setRoundEndPose((byte)15);
                            this.enemyFighter.setRoundEndPose((byte)14);
                        }
                        else {
                            this.playerFighter.setRoundEndPose((byte)2);
                            this.enemyFighter.setRoundEndPose((byte)2);
                        }
                        this.resetAllEffects();
                        // State 4 shows the result for 3 seconds before endRound runs.
                        this.setState(4);
                    }
                    // Overlapping push boxes move both fighters apart in equal steps. overlapX is
                    // twice the overlap: widths 20 and 20 at x 100 and 110 give 40 - 20 = 20,
                    // halfW = 10, halved to 5, and each moves 5 px along its facing direction.
                    if (rectsIntersect(this.playerFighter.pushBox, this.enemyFighter.pushBox)) {
                        final int overlapX = this.playerFighter.pushBox[2] + this.enemyFighter.pushBox[2] - Math.abs(2 * this.enemyFighter.pushBox[0] + this.enemyFighter.pushBox[2] - (2 * this.playerFighter.pushBox[0] + this.playerFighter.pushBox[2]));
                        int halfW = overlapX / 2;
                        if (halfW < 2) {
                            halfW = 1;
                        }
                        else {
                            halfW /= 2;
                        }
                        this.playerFighter.velocityX = 0;
                        this.enemyFighter.velocityX = 0;
                        this.playerFighter.setPosX(this.playerFighter.posX + (this.playerFighter.facingRight ? halfW : (-halfW)));
                        this.enemyFighter.setPosX(this.enemyFighter.posX + (this.enemyFighter.facingRight ? halfW : (-halfW)));
                    }
                    // Fighter.updatePair runs last, after push-apart, with both fighters'
                    // positions final for the frame.
                    Fighter.updatePair(this.playerFighter, this.enemyFighter);
                }
                else if (this.roundTimer < 0) {
                    switch (this.gameState) {
                        case 2: {
                            this.startBattle();
                            return;
                        }
                        case 3: {
                            this.startFight();
                            return;
                        }
                        case 4: {
                            this.endRound();
                            return;
                        }
                        case 7: {
                            this.gameThread = null;
                            Display.getDisplay(this.midlet).setCurrent(new MenuCanvas(this.midlet, 4));
                            if (BattleCanvas.musicEnabled) {
                                this.midlet.restartMusic();
                                return;
                            }
                            return;
                        }
                    }
                }
                // Wall time since the last pass is added even when the frame was long, so the
                // timer follows real time.
                this.elapsedMs += now - this.lastTickTime;
                this.lastTickTime = now;
                // During the countdown step 4 the timer is held by setting elapsedMs to 900 while
                // either bar is below its maximum, and each frame adds a twentieth: with a maximum
                // of 100 that is 5 a frame and 20 frames to fill.
                if (this.gameState == 2 && this.roundTimer == 4 && (this.playerFighter.health != this.playerFighter.maxHealth || this.enemyFighter.health != this.enemyFighter.maxHealth)) {
                    this.elapsedMs = 900L;
                    this.playerFighter.health += this.playerFighter.maxHealth / 20;
                    if (this.playerFighter.health > this.playerFighter.maxHealth) {
                        this.playerFighter.health = this.playerFighter.maxHealth;
                    }
                    this.enemyFighter.health += this.enemyFighter.maxHealth / 20;
                    if (this.enemyFighter.health > this.enemyFighter.maxHealth) {
                        this.enemyFighter.health = this.enemyFighter.maxHealth;
                    }
                }
                // Whole seconds are taken off the timer and the rest kept: elapsedMs 2350 takes 2
                // off and leaves 350.
                boolean tick = false;
                if (this.elapsedMs >= 1000L) {
                    tick = true;
                }
                this.roundTimer -= (int)(this.elapsedMs / 1000L);
                this.elapsedMs %= 1000L;
                // Tick sounds: a warning for each of the last 5 seconds of a fight, and during the
                // countdown one for 3 to 1 and another at 0.
                if (tick) {
                    if (this.gameState == 1) {
                        if (this.roundTimer <= 5 && this.roundTimer > 0) {
                            playSound(BattleCanvas.soundCountdown5);
                        }
                    }
                    else if (this.gameState == 2) {
                        if (this.roundTimer > 0 && this.roundTimer < 4) {
                            playSound(BattleCanvas.soundCountdown3);
                        }
                        else if (this.roundTimer == 0) {
                            playSound(BattleCanvas.soundGo);
                        }
                    }
                }
                this.repaint();
                this.serviceRepaints();
            }
            BattleCanvas.lastFrameTime = System.currentTimeMillis();
            // Each pass aims at 100 ms: 35 ms of work leaves 65 ms of sleep, and anything over 80
            // ms still sleeps 20 ms.
            sleepTime = 100L - (BattleCanvas.lastFrameTime - frameStartTime);
            if (sleepTime <= 20L) {
                sleepTime = 20L;
            }
            if (sleepTime > 0L) {
                try {
                    synchronized (this) {
                        this.wait(sleepTime);
                    }
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            frameStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs the entry work of a state, then stores it. Leaving state 1 keeps the time since the
     * last tick, so a paused fight resumes with the same part second.
     */
    private void setState(final int gameState) {
        if (this.gameState == 1 && gameState != 1) {
            this.elapsedMs += System.currentTimeMillis() - this.lastTickTime;
        }
        switch (gameState) {
            case 0: {
                // Releases whatever key the player fighter holds, so its held action ends when the
                // menu opens; this needs playerFighter to exist.
                this.playerFighter.handleKeyRelease(this.playerFighter.heldKey);
                this.menuCursor = 0;
                // The key sequence buffer starts empty each time the menu opens.
                this.keyBuffer = 0;
                this.lastKeyTime = System.currentTimeMillis();
                break;
            }
            case 1: {
                try {
                    this.playerFighter.active = this.enemyFighter.active = true;
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
                this.lastTickTime = System.currentTimeMillis();
                break;
            }
            case 2: {
                this.playerFighter.active = this.enemyFighter.active = false;
                this.lastTickTime = System.currentTimeMillis();
                break;
            }
            // The result screen runs for 3 seconds with both fighters inactive.
            case 4: {
                this.playerFighter.active = this.enemyFighter.active = false;
                this.roundTimer = 3;
                this.elapsedMs = 0L;
                this.lastTickTime = System.currentTimeMillis();
                break;
            }
            // The final picture runs 15 seconds on a thread of its own, started here.
            case 7: {
                this.roundTimer = 15;
                this.elapsedMs = 0L;
                this.lastTickTime = System.currentTimeMillis();
                (this.gameThread = new Thread(this)).start();
                this.repaint();
                break;
            }
        }
        // Stored last, so the time-keeping check at the top still sees the old state.
        this.gameState = gameState;
    }

    /**
     * Advances attacker's projectile one frame: only type 2 moves, any projectile leaving 0 to 528
     * ends, type 3 ends after projectileDuration frames, and a type 2 projectile touching an
     * active defender deals damage unless the defender is immune.
     */
    public void resolveHit(final Fighter attacker, final Fighter defender) {
        if (attacker.projectileActive) {
            ++attacker.projectileTicks;
            if (attacker.projectileType == 2) {
                attacker.projectileX += attacker.projectileSpeed;
            }
            if (attacker.projectileX <= BattleCanvas.arenaMinX || attacker.projectileX >= BattleCanvas.arenaMaxX + 176) {
                attacker.projectileActive = false;
                attacker.projectileType = 0;
            }
            if (attacker.projectileType == 3 && attacker.projectileTicks >= attacker.projectileDuration) {
                attacker.projectileActive = false;
                attacker.projectileType = 0;
            }
            else {
                if (!defender.active) {
                    return;
                }
                if (attacker.projectileActive && attacker.projectileType == 2 && rectsIntersect(attacker.getProjectileBox(), defender.bodyBox)) {
                    if (defender == this.enemyFighter) {
                        // Any projectile hit restores the defender's ability to act.
                        this.enemyCanAct = true;
                    }
                    else {
                        this.playerCanAct = true;
                    }
                    attacker.onProjectileHit();
                    // Damage is 12, or 16 for projectileKind 1, times the attacker's multiplier.
                    final int sideMult = (attacker == this.playerFighter) ? this.playerDamageMult : this.enemyDamageMult;
                    if ((defender == this.playerFighter && !this.playerSuperActive && !BattleCanvas.godMode) || (defender == this.enemyFighter && !this.enemySuperActive)) {
                        int rawDamage = 0;
                        if (attacker.projectileKind != 1) {
                            rawDamage = sideMult * 12;
                        }
                        else {
                            rawDamage = sideMult * 16;
                        }
                        int scaledDamage;
                        if (defender == this.enemyFighter) {
                            // The enemy's damage shrinks by level: 24 at enemy level 6 becomes 24
                            // / (6 / 5 + 1) = 12, never below 1.
                            scaledDamage = rawDamage / (defender.level / 5 + 1);
                            if (scaledDamage <= 0) {
                                scaledDamage = 1;
                            }
                        }
                        else {
                            // The player's damage scales by the attacker's level over the
                            // player's: 12 * (4 + 1) / (2 + 1) = 20.
                            scaledDamage = rawDamage * (attacker.level + 1) / (defender.level + 1);
                        }
                        if (BattleCanvas.cheatMode) {
                            if (defender == this.enemyFighter) {
                                scaledDamage = BattleCanvas.cheatDamageToAi;
                            }
                            else {
                                scaledDamage = BattleCanvas.cheatDamageToPlayer;
                            }
                        }
                        defender.health -= scaledDamage;
                        // A gripped fighter that takes a hit is released from the scorpion.
                        if (this.scorpionTarget == defender && this.scorpionState == 2) {
                            this.releaseScorpionTarget();
                        }
                        defender.onHit();
                        // Projectile hits set the defender's reaction values before entering hit
                        // state 9.
                        defender.hitReaction = 4;
                        defender.lowHitReaction = 2;
                        defender.heavyHitReaction = 6;
                        defender.setHitState((byte)9);
                    }
                }
            }
        }
    }

    /**
     * Same test with a base damage of 4.
     */
    public boolean checkAttackHit(final Fighter attacker, final int[] hitbox) {
        return this.checkAttackHitRange(attacker, hitbox, 4);
    }

    /**
     * Tests a melee hitbox against the opponent's body and applies the hit: combo tracking within
     * 3 seconds, blocking, reaction choice, combo damage, level-scaled damage, blood effects and
     * score. Returns whether the boxes overlapped, blocked or not; an inactive opponent returns
     * false at once.
     */
    public boolean checkAttackHitRange(final Fighter attacker, final int[] hitbox, int baseDamage) {
        boolean hitResult = false;
        Fighter targetFighter = null;
        if (attacker == this.playerFighter) {
            targetFighter = this.enemyFighter;
            // The side's multiplier applies to base damage only; a detected combo replaces the
            // value with its own damage.
            baseDamage *= this.playerDamageMult;
        }
        if (attacker == this.enemyFighter) {
            targetFighter = this.playerFighter;
            baseDamage *= this.enemyDamageMult;
        }
        if (!targetFighter.active) {
            return false;
        }
        final long now = System.currentTimeMillis();
        // Attacks more than 3 seconds apart start a new combo; faster ones raise attackCount.
        if (Math.abs(now - attacker.lastAttackTime) >= 3000L) {
            attacker.resetCombo();
            attacker.attackCount = 0;
        }
        else {
            ++attacker.attackCount;
        }
        attacker.lastAttackTime = now;
        if (targetFighter != null) {
            if (rectsIntersect(hitbox, targetFighter.bodyBox)) {
                hitResult = true;
                // The target blocks while in action state 1 or 10, except against attacker states
                // 6 and 13, which always land.
                if (attacker.actionState[0] == 6 || attacker.actionState[0] == 13 || (targetFighter.actionState[0] != 1 && targetFighter.actionState[0] != 10)) {
                    // A target whose aiDelay is still its level's base value has it cut to a
                    // tenth, starting now.
                    if (targetFighter.aiDelay == Fighter.aiDelays[targetFighter.level]) {
                        targetFighter.aiDelay = Fighter.aiDelays[targetFighter.level] / 10;
                        targetFighter.aiDelayTime = now;
                    }
                    // A hit frees a target held by kind 2, ending that side's effect and icon.
                    if (targetFighter == this.enemyFighter && !this.enemyCanAct) {
                        this.enemyCanAct = true;
                        this.enemyEffectEnd = 0;
                        this.enemyPowerupType = -1;
                    }
                    else if (targetFighter == this.playerFighter && !this.playerCanAct) {
                        this.playerCanAct = true;
                        this.playerEffectEnd = 0;
                        this.playerPowerupType = -1;
                    }
                    if (this.scorpionTarget == targetFighter && this.scorpionState == 2) {
                        this.releaseScorpionTarget();
                    }
                    attacker.handleKeyPress(attacker.actionState[0]);
                    // Reaction: low for attacker states 3 and 4, normal otherwise, heavy when
                    // attackStrength exceeds 1, and normal again when a combo lands.
                    if (attacker.actionState[0] == 3 || attacker.actionState[0] == 4) {
                        targetFighter.pendingReaction = targetFighter.lowHitReaction;
                    }
                    else {
                        targetFighter.pendingReaction = targetFighter.hitReaction;
                    }
                    if (attacker.attackStrength > 1) {
                        targetFighter.pendingReaction = targetFighter.heavyHitReaction;
                    }
                    final int comboType = attacker.detectCombo();
                    if (comboType != -1) {
                        targetFighter.pendingReaction = targetFighter.hitReaction;
                        baseDamage = Fighter.comboDamage[comboType];
                        BattleCanvas.comboName = BattleCanvas.comboBonusNames[comboType];
                        BattleCanvas.comboNotation = BattleCanvas.comboNotations[comboType];
                        attacker.resetCombo();
                        if (attacker == this.playerFighter) {
                            this.showComboText = true;
                            this.comboTextTime = now;
                        }
                        else {
                            this.showEnemyComboText = true;
                            this.enemyComboTextTime = now;
                        }
                    }
                    if ((targetFighter == this.playerFighter && !this.playerSuperActive && !BattleCanvas.godMode) || (targetFighter == this.enemyFighter && !this.enemySuperActive)) {
                        int finalDamage;
                        if (targetFighter == this.enemyFighter) {
                            // Base 4 doubled to 8: enemy level 7 takes 8 / (7 / 5 + 1) = 4, level
                            // 2 takes 8. A player at level 1 hit by level 3 takes 4 * (3 + 1) / (1
                            // + 1) = 8.
                            finalDamage = baseDamage / (targetFighter.level / 5 + 1);
                            if (finalDamage <= 0) {
                                finalDamage = 1;
                            }
                        }
                        else {
                            finalDamage = baseDamage * (attacker.level + 1) / (targetFighter.level + 1);
                        }
                        if (BattleCanvas.cheatMode) {
                            if (targetFighter == this.enemyFighter) {
                                finalDamage = BattleCanvas.cheatDamageToAi;
                            }
                            else {
                                finalDamage = BattleCanvas.cheatDamageToPlayer;
                            }
                        }
                        targetFighter.health -= finalDamage;
                        targetFighter.onHit();
                        // State 4 attacks give hit state 11 with the normal reaction and 9
                        // otherwise, and add no blood.
                        if (attacker.actionState[0] == 4) {
                            if (targetFighter.pendingReaction == targetFighter.hitReaction) {
                                targetFighter.setHitState((byte)11);
                            }
                            else {
                                targetFighter.setHitState((byte)9);
                            }
                        }
                        else {
                            if (attacker.actionState[0] == 3) {
                                // Every fourth hit from attacker state 3 gives hit state 20 and
                                // restarts the count; the others give 9.
                                ++targetFighter.hitCount;
                                if (targetFighter.hitCount >= 4) {
                                    targetFighter.hitCount = 0;
                                    targetFighter.setHitState((byte)20);
                                }
                                else {
                                    targetFighter.setHitState((byte)9);
                                }
                            }
                            else {
                                targetFighter.setHitState((byte)9);
                            }
                            // Blood appears 20 px (type 1 target) or 15 px (other types) in from
                            // the body's edge, at the bottom of the hitbox; the effect type
                            // follows the target type.
                            if (targetFighter.type == 1) {
                                this.addEffect(targetFighter.bodyBox[0] + (targetFighter.facingRight ? 20 : (targetFighter.bodyBox[2] - 20)), hitbox[1] + hitbox[3], targetFighter.facingRight, 1);
                            }
                            else {
                                this.addEffect(targetFighter.bodyBox[0] + (targetFighter.facingRight ? 15 : (targetFighter.bodyBox[2] - 15)), hitbox[1] + hitbox[3] + 5, targetFighter.facingRight, 0);
                            }
                        }
                    }
                    // Player score per landed, unblocked or not: 10 for states 3, 4, 18 and 19, 20
                    // for 6, 40 for 12, 70 for 13, or 20, 50 or 100 for combos 0 to 2.
                    if (attacker == this.playerFighter) {
                        if (comboType == -1) {
                            switch (attacker.actionState[0]) {
                                case 3:
                                case 4:
                                case 18:
                                case 19: {
                                    BattleCanvas.score += 10;
                                    break;
                                }
                                case 6: {
                                    BattleCanvas.score += 20;
                                    break;
                                }
                                case 12: {
                                    BattleCanvas.score += 40;
                                    break;
                                }
                                case 13: {
                                    BattleCanvas.score += 70;
                                    break;
                                }
                            }
                        }
                        else {
                            switch (comboType) {
                                case 0: {
                                    BattleCanvas.score += 20;
                                    break;
                                }
                                case 1: {
                                    BattleCanvas.score += 50;
                                    break;
                                }
                                case 2: {
                                    BattleCanvas.score += 100;
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // the target blocked the attack
                    attacker.resetCombo();
                    playSound(BattleCanvas.soundHit);
                    targetFighter.setHitState((byte)10);
                }
            }
            else {
                // A miss also restarts the combo.
                attacker.resetCombo();
            }
        }
        return hitResult;
    }

    /**
     * Tests two boxes given as left, right, top and bottom, with ranges inclusive at both ends.
     */
    public static boolean boxesOverlap(final int left1, final int right1, final int top1, final int bottom1, final int left2, final int right2, final int top2, final int bottom2) {
        boolean xOverlap = false;
        boolean yOverlap = false;
        // Ranges are inclusive at both ends, so boxes that only share an edge count as
        // overlapping. Testing each end of one range against the other also covers one range lying
        // inside the other.
        if (left1 <= left2 && right1 >= left2) {
            xOverlap = true;
        }
        if (left1 <= right2 && right1 >= right2) {
            xOverlap = true;
        }
        if (left2 <= left1 && right2 >= left1) {
            xOverlap = true;
        }
        if (left2 <= right1 && right2 >= right1) {
            xOverlap = true;
        }
        if (top1 <= top2 && bottom1 >= top2) {
            yOverlap = true;
        }
        if (top1 <= bottom2 && bottom1 >= bottom2) {
            yOverlap = true;
        }
        if (top2 <= top1 && bottom2 >= top1) {
            yOverlap = true;
        }
        if (top2 <= bottom1 && bottom2 >= bottom1) {
            yOverlap = true;
        }
        return yOverlap && xOverlap;
    }

    /**
     * Rectangles are {x, y, width, height}; null or any other length gives false. Right and bottom
     * are x + width and y + height, inclusive, so [0,0,10,10] and [10,5,4,4] touch at x 10 and
     * count as overlapping.
     */
    public static boolean rectsIntersect(final int[] r1, final int[] r2) {
        if (r1 == null || r2 == null) {
            return false;
        }
        if (r1.length != 4 || r2.length != 4) {
            return false;
        }
        return boxesOverlap(r1[0], r1[0] + r1[2], r1[1], r1[1] + r1[3], r2[0], r2[0] + r2[2], r2[1], r2[1] + r2[3]);
    }

    /**
     * Grows r1 by margin/2 on each side and r2 by the rounded-up half: margin 5 grows them by 2
     * and 3, so boxes up to 5 px apart on an axis count as touching.
     */
    public static boolean rectsIntersectExpanded(final int[] r1, final int[] r2, final int margin) {
        final int ml = margin / 2;
        final int mr = margin / 2 + margin % 2;
        return rectsIntersect(new int[] { r1[0] - ml, r1[1] - ml, r1[2] + ml * 2, r1[3] + ml * 2 }, new int[] { r2[0] - mr, r2[1] - mr, r2[2] + mr * 2, r2[3] + mr * 2 });
    }

    /**
     * Loads the shared images and palette data. It must run before startRound, which reads
     * predIcon's height, and before loadStage, which reads arenaImage. The blood sprites are built
     * only once.
     */
    public static void loadImages() {
        try {
            BattleCanvas.publisherLogo = Image.createImage("/elitelogo.png");
            BattleCanvas.avpLogo = Image.createImage("/AVP_logo.png");
            BattleCanvas.predIcon = Image.createImage("/icon_pred.png");
            BattleCanvas.alienIcon = Image.createImage("/icon_alien.png");
            if (BattleCanvas.bloodImage == null) {
                BattleCanvas.bloodImage = Image.createImage("/blood.png");
            }
            if (BattleCanvas.predBloodSprite == null) {
                // Both blood sprites use the same frame offsets; the second recolours blood.png
                // with the 12-byte palette resource, four RGB entries.
                BattleCanvas.predBloodSprite = new FrameSprite(BattleCanvas.bloodImage, new int[] { 0, 11, 23, 39, 62, 78, 85, 94, 106, 111 }, 2);
            }
            if (BattleCanvas.alienBloodSprite == null) {
                BattleCanvas.alienBloodSprite = new FrameSprite(loadPngWithPalette("/blood.png", "/blood_pred", 12), new int[] { 0, 11, 23, 39, 62, 78, 85, 94, 106, 111 }, 2);
            }
        }
        catch (IOException exc) {
            exc.printStackTrace();
        }
        // Map images start with the default palettes; setPalette swaps them per fighter level
        // later.
        BattleCanvas.predMapImage = loadPaletteImage("/pred_map.png", BattleCanvas.predPaletteDefault);
        BattleCanvas.alienMapImage = loadPaletteImage("/alien_map.png", BattleCanvas.alienPaletteDefault);
        BattleCanvas.predPaletteIndex = (BattleCanvas.alienPaletteIndex = 0);
        try {
            BattleCanvas.powerupImage = Image.createImage("/powerup.png");
            BattleCanvas.scorpionImage = Image.createImage("/scorp.png");
            BattleCanvas.arenaImage = Image.createImage("/arena.png");
        }
        catch (IOException ex) {}
        BattleCanvas.powerupHeight = BattleCanvas.powerupImage.getHeight();
        BattleCanvas.scorpionHeight = BattleCanvas.scorpionImage.getHeight();
        BattleCanvas.powerupHeight = BattleCanvas.powerupImage.getHeight();
        BattleCanvas.predPaletteData = new PixelData("/pred_map_out");
        BattleCanvas.predPaletteData.findPaletteIndex((byte)(-1), (byte)(-1), (byte)(-1));
        BattleCanvas.alienPaletteData = new PixelData("/alien_map_out");
        BattleCanvas.alienPaletteData.findPaletteIndex((byte)(-1), (byte)(-1), (byte)(-1));
    }
    
    /**
     * Loads mapName whole into imageBuffer, writes palette into its PLTE entries in the order the
     * image expects, recomputes that chunk's CRC and decodes the bytes. A null palette uses the
     * default for that map; a missing resource or any failure returns null.
     */
    public static Image loadPaletteImage(final String mapName, final byte[] palette) {
        DataInputStream is = null;
        InputStream jarStream = null;
        Image image = null;
        try {
            // A missing resource returns null straight away.
            jarStream = mapName.getClass().getResourceAsStream(mapName);
            if (jarStream == null) {
                return null;
            }
            is = new DataInputStream(jarStream);
            int totalRead = 0;
            int bytesRead = 0;
            do {
                // read may return fewer bytes than asked, so reading continues until end of stream
                // or a full buffer.
                bytesRead = is.read(BattleCanvas.imageBuffer, totalRead, BattleCanvas.imageBuffer.length - totalRead);
                totalRead += bytesRead;
            } while (bytesRead != -1 && totalRead < BattleCanvas.imageBuffer.length);
            is.close();
            is = null;
            // the PLTE entries start at byte 44 of these PNG files
            if (mapName.compareTo("/pred_map.png") == 0) {
                byte[] pal = (palette == null) ? BattleCanvas.predPaletteDefault : palette;
                BattleCanvas.imageBuffer[44] = pal[0];
                BattleCanvas.imageBuffer[45] = pal[1];
                BattleCanvas.imageBuffer[46] = pal[2];
                BattleCanvas.imageBuffer[47] = pal[6];
                BattleCanvas.imageBuffer[48] = pal[7];
                BattleCanvas.imageBuffer[49] = pal[8];
                BattleCanvas.imageBuffer[50] = pal[3];
                BattleCanvas.imageBuffer[51] = pal[4];
                BattleCanvas.imageBuffer[52] = pal[5];
                BattleCanvas.imageBuffer[53] = pal[12];
                BattleCanvas.imageBuffer[54] = pal[13];
                BattleCanvas.imageBuffer[55] = pal[14];
                BattleCanvas.imageBuffer[56] = pal[15];
                BattleCanvas.imageBuffer[57] = pal[16];
                BattleCanvas.imageBuffer[58] = pal[17];
                BattleCanvas.imageBuffer[59] = pal[9];
                BattleCanvas.imageBuffer[60] = pal[10];
                BattleCanvas.imageBuffer[61] = pal[11];
                BattleCanvas.imageBuffer[62] = pal[18];
                BattleCanvas.imageBuffer[63] = pal[19];
                BattleCanvas.imageBuffer[64] = pal[20];
                BattleCanvas.imageBuffer[65] = pal[21];
                BattleCanvas.imageBuffer[66] = pal[22];
                BattleCanvas.imageBuffer[67] = pal[23];
            }
            else if (mapName.compareTo("/alien_map.png") == 0) {
                byte[] pal2 = (palette == null) ? BattleCanvas.alienPaletteDefault : palette;
                BattleCanvas.imageBuffer[44] = pal2[0];
                BattleCanvas.imageBuffer[45] = pal2[1];
                BattleCanvas.imageBuffer[46] = pal2[2];
                BattleCanvas.imageBuffer[47] = pal2[6];
                BattleCanvas.imageBuffer[48] = pal2[7];
                BattleCanvas.imageBuffer[49] = pal2[8];
                BattleCanvas.imageBuffer[50] = pal2[9];
                BattleCanvas.imageBuffer[51] = pal2[10];
                BattleCanvas.imageBuffer[52] = pal2[11];
                BattleCanvas.imageBuffer[53] = pal2[12];
                BattleCanvas.imageBuffer[54] = pal2[13];
                BattleCanvas.imageBuffer[55] = pal2[14];
                BattleCanvas.imageBuffer[56] = pal2[3];
                BattleCanvas.imageBuffer[57] = pal2[4];
                BattleCanvas.imageBuffer[58] = pal2[5];
            }
            // The PLTE chunk's CRC (type and data, the length at byte 33) must match its new bytes.
            final byte[] crcInput = new byte[4 + ((BattleCanvas.imageBuffer[35] & 0xFF) << 8 | (BattleCanvas.imageBuffer[36] & 0xFF))];
            System.arraycopy(BattleCanvas.imageBuffer, 37, crcInput, 0, crcInput.length);
            buildCrcTable();
            writeInt32(BattleCanvas.imageBuffer, 37 + crcInput.length, ~computeCrc(crcInput));
            // The table is dropped after each use; buildCrcTable must run again before the next
            // computeCrc.
            crcTable = null;
            // The whole buffer is handed to createImage, not only the bytes read.
            image = Image.createImage(BattleCanvas.imageBuffer, 0, BattleCanvas.imageBuffer.length);
        } catch (Exception ex) { ex.printStackTrace(); }
        jarStream = null;
        is = null;
        return image;
    }

    /**
     * Copies a PNG chunk by chunk into chunkBuffer, replaces the PLTE data with expectedLength
     * bytes from paletteResource (bytes past that are set to 0xFF), rewrites the PLTE CRC, and
     * decodes the copy. A missing image returns null, and any failure is rethrown as IOException.
     */
    public static Image loadPngWithPalette(final String imageResource, final String paletteResource, final int expectedLength) throws IOException {
        InputStream jarStream = null;
        DataInputStream is = null;
        DataInputStream paletteStream = null;
        Image image = null;
        try {
            boolean foundPlte = false;
            boolean foundIend = false;
            int plteOffset = 0;
            int plteLength = 0;
            jarStream = imageResource.getClass().getResourceAsStream(imageResource);
            if (null == jarStream) {
                return null;
            }
            is = new DataInputStream(jarStream);
            int offset = 0;
            // The 8-byte PNG signature is copied as is.
            is.readFully(BattleCanvas.chunkBuffer, offset, 8);
            offset += 8;
            // copy chunks up to and including "PLTE"
            while (!foundPlte) {
                // Each chunk is copied as length, type, data and CRC; plteOffset keeps pointing at
                // the type of the chunk just read, so it marks PLTE when the loop stops.
                final int length = is.readInt();
                writeInt32(BattleCanvas.chunkBuffer, offset, length);
                offset += 4;
                plteOffset = offset;
                is.readFully(BattleCanvas.chunkBuffer, offset, 4 + length + 4);
                if (BattleCanvas.chunkBuffer[offset] == 80 && BattleCanvas.chunkBuffer[offset + 1] == 76 && BattleCanvas.chunkBuffer[offset + 2] == 84 && BattleCanvas.chunkBuffer[offset + 3] == 69) {
                    foundPlte = true;
                }
                offset += 4;
                offset += length;
                offset += 4;
                plteLength = length;
            }
            // replace the palette data and recompute the chunk CRC
            if (paletteResource != null) {
                // CRC input is the type "PLTE" followed by the new data, as PNG requires.
                byte[] crcInput = new byte[plteLength + 4];
                crcInput[0] = 80;
                crcInput[1] = 76;
                crcInput[2] = 84;
                crcInput[3] = 69;
                byte[] paletteBytes = new byte[expectedLength];
                paletteStream = new DataInputStream(imageResource.getClass().getResourceAsStream(paletteResource));
                paletteStream.readFully(paletteBytes, 0, expectedLength);
                // A 12-byte palette in a PLTE of 18 bytes fills the last 6 with 0xFF.
                for (int i = 0; i < plteLength; ++i) {
                    if (i < paletteBytes.length) {
                        BattleCanvas.chunkBuffer[plteOffset + 4 + i] = paletteBytes[i];
                        crcInput[4 + i] = paletteBytes[i];
                    }
                    else {
                        BattleCanvas.chunkBuffer[plteOffset + 4 + i] = -1;
                        crcInput[4 + i] = -1;
                    }
                }
                buildCrcTable();
                int crc = ~computeCrc(crcInput);
                crcTable = null;
                writeInt32(BattleCanvas.chunkBuffer, plteOffset + 4 + plteLength, crc);
            }
            // copy the remaining chunks up to "IEND"
            while (!foundIend) {
                final int length = is.readInt();
                writeInt32(BattleCanvas.chunkBuffer, offset, length);
                offset += 4;
                is.readFully(BattleCanvas.chunkBuffer, offset, 4 + length + 4);
                if (BattleCanvas.chunkBuffer[offset] == 73 && BattleCanvas.chunkBuffer[offset + 1] == 69 && BattleCanvas.chunkBuffer[offset + 2] == 78 && BattleCanvas.chunkBuffer[offset + 3] == 68) {
                    foundIend = true;
                }
                offset += 4;
                offset += length;
                offset += 4;
            }
            image = Image.createImage(BattleCanvas.chunkBuffer, 0, offset);
        }
        catch (Exception exc) {
            // Every failure, including a chunk too large for the buffer, reaches the caller as
            // IOException.
            throw new IOException(exc.toString());
        }
        finally {
            if (null != is) {
                try {
                    is.close();
                }
                catch (IOException ex) {}
                is = null;
            }
            if (null != jarStream) {
                try {
                    System.out.println("4012DEBUG: in Image CreateImage found on emulator when start up midlet");
                }
                catch (Exception exc2) {
                    exc2.printStackTrace();
                }
                jarStream = null;
            }
            if (null != paletteStream) {
                try {
                    paletteStream.close();
                }
                catch (IOException ex2) {}
                paletteStream = null;
            }
        }
        return image;
    }
    
    /**
     * Writes v big-endian at p[o..o+3]: 300 becomes 00 00 01 2C.
     */
    protected static void writeInt32(final byte[] p, final int o, final int v) {
        p[o] = (byte)(v >> 24 & 0xFF);
        p[o + 1] = (byte)(v >> 16 & 0xFF);
        p[o + 2] = (byte)(v >> 8 & 0xFF);
        p[o + 3] = (byte)(v & 0xFF);
    }
    
    /**
     * Fills the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320 that PNG chunks
     * use.
     */
    private static void buildCrcTable() {
        BattleCanvas.crcTable = new int[256];
        for (int n = 0; n <= 255; ++n) {
            int c = n;
            for (int k = 8; k > 0; --k) {
                if ((c & 0x1) == 0x1) {
                    c = (0xEDB88320 ^ c >>> 1);
                }
                else {
                    c >>>= 1;
                }
            }
            BattleCanvas.crcTable[n] = c;
        }
    }
    
    /**
     * Runs the table-driven CRC from an all-ones start; callers invert the result to get the PNG
     * chunk CRC. buildCrcTable must have run first.
     */
    protected static int computeCrc(final byte[] buf) {
        int len = buf.length;
        int n = 0;
        BattleCanvas.crcValue = -1;
        while (len-- != 0) {
            BattleCanvas.crcValue = BattleCanvas.crcValue >>> 8 ^ BattleCanvas.crcTable[(BattleCanvas.crcValue ^ buf[n++]) & 0xFF];
        }
        return BattleCanvas.crcValue;
    }

    /**
     * Marks the current second and picks an interval of 10 to 20 seconds: at 99 with 14 the next
     * taunt comes at 84.
     */
    private void scheduleTaunt() {
        this.lastTauntTime = this.roundTimer;
        this.tauntInterval = 10 + Math.abs(this.random.nextInt() % 11);
    }

    /**
     * Plays one sound unless sound is off or paused by interrupt. A taunt or menu sound still
     * playing is never cut off; otherwise the current sound stops before the new one starts.
     * Errors are ignored.
     */
    public static void playSound(final int sound) {
        if (!BattleCanvas.soundEnabled || BattleCanvas.pausedByInterrupt) {
            return;
        }
        try {
            if (BattleCanvas.soundPlayers[BattleCanvas.soundTaunt].getState() == Player.STARTED || BattleCanvas.soundPlayers[BattleCanvas.soundMenu].getState() == Player.STARTED) {
                return;
            }
            stopSound();
            BattleCanvas.currentPlayer = BattleCanvas.soundPlayers[sound];
            BattleCanvas.currentPlayer.start();
        }
        catch (Exception ex) {}
    }

    /**
     * Stops the last started sound, ignoring any error.
     */
    public static void stopSound() {
        try {
            if (BattleCanvas.currentPlayer != null) {
                BattleCanvas.currentPlayer.stop();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Keeps a stored level within 0 to 10: 12 becomes 10 and -3 becomes 0.
     */
    private static int clampLevel(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level >= 11) {
            level = 10;
        }
        return level;
    }

    /**
     * Restores levels, high scores and sound flags from the record store "avprms".
     */
    public static final void loadRecords() {
        RecordStore rms = null;
        try {
            // A missing store or any read failure falls back to defaults in the catch: levels 0,
            // sound and music on, and the default high scores.
            rms = RecordStore.openRecordStore("avprms", false);
            final RecordEnumeration rEnum = rms.enumerateRecords(null, null, false);
            // Only the first record is read; saveRecords keeps exactly one.
            final ByteArrayInputStream bais = new ByteArrayInputStream(rEnum.nextRecord());
            DataInputStream dis = null;
            dis = new DataInputStream(bais);
            // Record layout, in the same order as saveRecords: four level ints, five pairs of
            // score int and UTF name, then the sound and music flags.
            BattleCanvas.predCurrentLevel = clampLevel(dis.readInt());
            BattleCanvas.alienCurrentLevel = clampLevel(dis.readInt());
            BattleCanvas.predBestLevel = clampLevel(dis.readInt());
            BattleCanvas.alienBestLevel = clampLevel(dis.readInt());
            for (int i = 0; i < 5; ++i) {
                BattleCanvas.highScores[i] = dis.readInt();
                BattleCanvas.highScoreNames[i] = dis.readUTF();
            }
            BattleCanvas.soundEnabled = dis.readBoolean();
            BattleCanvas.musicEnabled = dis.readBoolean();
            rms.closeRecordStore();
            rms = null;
        }
        catch (Exception exc) {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                }
                catch (Exception ex) {}
            }
            rms = null;
            BattleCanvas.alienCurrentLevel = 0;
            BattleCanvas.predCurrentLevel = 0;
            BattleCanvas.alienBestLevel = 0;
            BattleCanvas.predBestLevel = 0;
            BattleCanvas.soundEnabled = true;
            BattleCanvas.musicEnabled = true;
            for (int i = 0; i < 5; ++i) {
                BattleCanvas.highScores[i] = BattleCanvas.defaultHighScores[i];
                BattleCanvas.highScoreNames[i] = BattleCanvas.defaultHighScoreNames[i];
            }
        }
    }

    /**
     * Deletes the store and writes it again with one record in the layout loadRecords reads. A
     * failure prints its trace and saves nothing.
     */
    public static final void saveRecords() {
        RecordStore rms = null;
        try {
            RecordStore.deleteRecordStore("avprms");
        }
        catch (Exception ex) {}
        try {
            rms = RecordStore.openRecordStore("avprms", true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(BattleCanvas.predCurrentLevel);
            dos.writeInt(BattleCanvas.alienCurrentLevel);
            dos.writeInt(BattleCanvas.predBestLevel);
            dos.writeInt(BattleCanvas.alienBestLevel);
            for (int i = 0; i < 5; ++i) {
                dos.writeInt(BattleCanvas.highScores[i]);
                dos.writeUTF(BattleCanvas.highScoreNames[i]);
            }
            dos.writeBoolean(BattleCanvas.soundEnabled);
            dos.writeBoolean(BattleCanvas.musicEnabled);
            final byte[] record = baos.toByteArray();
            final int recordbytes = record.length;
            rms.addRecord(record, 0, recordbytes);
            rms.closeRecordStore();
            rms = null;
        }
        catch (Exception exc) {
            rms = null;
            exc.printStackTrace();
        }
    }

    /**
     * Maps the side's current level to rank: 0-1 gives 0, 2-3 gives 1, 4-5 gives 2, 6-7 gives 3,
     * 8-9 gives 4 and 10 gives 5, then sets the player's name for that rank.
     */
    public static void updateRank(final byte side) {
        final int level = (side == 0) ? BattleCanvas.alienCurrentLevel : BattleCanvas.predCurrentLevel;
        switch (level) {
            case 2:
            case 3: {
                BattleCanvas.rank = 1;
                break;
            }
            case 4:
            case 5: {
                BattleCanvas.rank = 2;
                break;
            }
            case 6:
            case 7: {
                BattleCanvas.rank = 3;
                break;
            }
            case 8:
            case 9: {
                BattleCanvas.rank = 4;
                break;
            }
            case 10: {
                BattleCanvas.rank = 5;
                break;
            }
            default: {
                BattleCanvas.rank = 0;
                break;
            }
        }
        if (side == 0) {
            BattleCanvas.currentFighterName = BattleCanvas.fighterNames[BattleCanvas.rank];
        }
        else {
            BattleCanvas.currentFighterName = BattleCanvas.rankNames[BattleCanvas.rank];
        }
    }

    /**
     * Ends the scorpion: the target leaves state 17, the owner's powerup icon clears, the control
     * hints hide and nothing more is drawn.
     */
    public void releaseScorpionTarget() {
        if (this.scorpionTarget != null) {
            this.scorpionTarget.leaveState((byte)17);
            // A scorpion on the enemy was raised by the player, so the player's icon clears, and
            // the reverse.
            if (this.scorpionTarget == this.enemyFighter) {
                this.playerPowerupType = -1;
            }
            else {
                this.enemyPowerupType = -1;
            }
            this.scorpionTarget = null;
        }
        this.showControlHints = false;
        this.scorpionActive = false;
    }

    /**
     * Draws the frame for scorpionState centred on scorpionX and standing on scorpionY; when
     * flipped the frame is taken from the mirrored side of the sheet and drawn flipped.
     */
    private void drawScorpion(final Graphics g) {
        final int frameWidth = BattleCanvas.scorpionFrameOffsets[this.scorpionState + 1] - BattleCanvas.scorpionFrameOffsets[this.scorpionState];
        final int srcX = this.scorpionFlipped ? (BattleCanvas.scorpionImage.getWidth() - BattleCanvas.scorpionFrameOffsets[this.scorpionState + 1]) : BattleCanvas.scorpionFrameOffsets[this.scorpionState];
        g.setClip(this.scorpionX - frameWidth / 2 - BattleCanvas.cameraX, this.scorpionY - BattleCanvas.scorpionHeight, frameWidth, BattleCanvas.scorpionHeight);
        g.clipRect(this.scorpionX - frameWidth / 2 - BattleCanvas.cameraX, this.scorpionY - BattleCanvas.scorpionHeight, frameWidth, BattleCanvas.scorpionHeight);
        DirectUtils.getDirectGraphics(g).drawImage(BattleCanvas.scorpionImage, this.scorpionX - srcX - BattleCanvas.cameraX - frameWidth / 2, this.scorpionY, Graphics.BOTTOM | Graphics.LEFT, this.scorpionFlipped ? DirectGraphics.FLIP_HORIZONTAL : 0);
    }

    /**
     * Moves the scorpion one frame: waits 15 frames, crawls toward the target's grab point, then
     * grips it for up to 100 frames, taking 2 health every 6 frames unless the target is immune.
     */
    private void updateScorpion() {
        switch (this.scorpionState) {
            case 0: {
                if (this.scorpionTimer >= 15) {
                    this.scorpionTimer = 0;
                    ++this.scorpionState;
                    break;
                }
                break;
            }
            case 1: {
                // The tip is 10 px from the centre in the facing direction and 8 px up; distance
                // is measured from it.
                final int tipX = this.scorpionX + (this.scorpionFlipped ? 10 : -10);
                final int tipY = this.scorpionY - 8;
                this.scorpionTargetPos = this.scorpionTarget.getGrabPoint();
                int dx = this.scorpionTargetPos[0] - tipX;
                int dy = this.scorpionTargetPos[1] - tipY;
                final int dist = isqrt(dx * dx + dy * dy);
                // Within 8 px the scorpion latches: the target stops, enters state 17 and, for the
                // player, the control hints show.
                if (dist < 8) {
                    this.scorpionTimer = 0;
                    ++this.scorpionState;
                    if (this.scorpionTarget == this.playerFighter) {
                        this.showControlHints = true;
                    }
                    this.scorpionTarget.stopMovement();
                    this.scorpionTarget.enterState((byte)17);
                    this.scorpionX = this.scorpionTargetPos[0];
                    this.scorpionY = this.scorpionTargetPos[1];
                    this.scorpionFlipped = this.scorpionTarget.facingRight;
                    break;
                }
                // Steps are capped at 10 px: dx 30, dy -40 is 50 away and becomes 6, -8. Closer
                // than 10 it jumps the whole way.
                if (dist >= 10) {
                    dx = dx * 10 / dist;
                    dy = dy * 10 / dist;
                }
                this.scorpionX += dx;
                this.scorpionY += dy;
                // When the target is on the other side the scorpion turns and its centre moves so
                // the tip stays in place.
                final boolean faceRight = tipX < this.scorpionTargetPos[0];
                if (faceRight != this.scorpionFlipped) {
                    this.scorpionFlipped = faceRight;
                    this.scorpionX = tipX + (faceRight ? -10 : 10);
                }
                break;
            }
            case 2: {
                // 100 frames is about 10 seconds at the loop's 100 ms pace; the timer runs 1 to 99
                // here, so up to 16 hits of 2 health, 32 in all.
                if (this.scorpionTimer >= 100) {
                    this.releaseScorpionTarget();
                    return;
                }
                // An immune target breaks the grip at once.
                if ((this.scorpionTarget == this.playerFighter && !this.playerSuperActive && !BattleCanvas.godMode) || (this.scorpionTarget == this.enemyFighter && !this.enemySuperActive)) {
                    if (this.scorpionTimer % 6 == 0) {
                        this.scorpionTarget.health -= 2;
                    }
                    this.scorpionFlipped = this.scorpionTarget.facingRight;
                    this.scorpionTargetPos = this.scorpionTarget.getGrabPoint();
                    this.scorpionX = this.scorpionTargetPos[0];
                    this.scorpionY = this.scorpionTargetPos[1];
                    break;
                }
                this.releaseScorpionTarget();
                break;
            }
        }
        ++this.scorpionTimer;
    }

    /**
     * Integer square root by Newton's method from a seed chosen by magnitude, with a final
     * correction: 50 seeds 7, iterates to 7 and returns 7; 42 reaches 7 but 42 / 7 = 6 with no
     * remainder, so 6 is returned. 0 or less gives 0.
     */
    public static final int isqrt(final long b) {
        int r = (int)b;
        if (b <= 0L) {
            return 0;
        }
        long a;
        // The seed follows which bytes of b are set, so few iterations are needed for small
        // values.
        if ((b & 0xFFFF0000L) != 0x0L) {
            if ((b & 0xFF000000L) != 0x0L) {
                a = 16383L;
            }
            else {
                a = 1023L;
            }
        }
        else if ((b & 0xFF00L) != 0x0L) {
            a = 63L;
        }
        else if (b > 4L) {
            a = 7L;
        }
        else {
            a = b;
        }
        // Each step averages a and b / a, rounding up, and stops when the estimate no longer
        // falls.
        while (true) {
            final long x = b / a + a;
            a = (x >> 1) + (x & 0x1L);
            if (r <= a) {
                break;
            }
            r = (int)a;
        }
        if (b / r == r - 1 && b % r == 0L) {
            --r;
        }
        return r;
    }
    
    static {
        // Fixed damages used only while cheatMode is set: 40 to the enemy and 10 to the player per
        // hit.
        BattleCanvas.cheatMode = false;
        BattleCanvas.cheatDamageToAi = 40;
        BattleCanvas.cheatDamageToPlayer = 10;
        BattleCanvas.startingScore = 0;
        BattleCanvas.godMode = false;
        BattleCanvas.debugOverlay = false;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        BattleCanvas.highScoreNames = new String[5];
        BattleCanvas.highScores = new int[5];
        defaultHighScores = new int[] { 10000, 8000, 6000, 4000, 2000 };
        defaultHighScoreNames = new String[] { "Rex", "Nova", "Ivy", "Zed", "Kai" };
        // Frames of 48, 45 and 19 px for scorpion states 0 to 2.
        scorpionFrameOffsets = new int[] { 0, 48, 93, 112 };
        BattleCanvas.alienPaletteIndex = 0;
        BattleCanvas.predPaletteIndex = 0;
        // Default and per-level palettes as RGB triples; see loadPaletteImage for the order they
        // take in the image.
        predPaletteDefault = new byte[] { 0, 0, 0, 120, 120, 120, -50, -50, -50, -1, -1, -1, 111, 68, 16, -81, 122, 55, -15, -49, -92, 105, 82, 54 };
        predPaletteA = new byte[] { 0, 0, 0, 103, 127, -61, -79, -65, -25, -19, -18, -14, 118, 40, 4, -74, 85, 39, -15, -77, -107, 101, 50, 26 };
        predPaletteB = new byte[] { 0, 0, 0, 92, 119, 126, -75, -64, -61, -21, -21, -21, 0, 89, 116, 0, -109, -64, 15, -58, -1, 24, 77, 92 };
        predPaletteC = new byte[] { 0, 0, 0, -109, 114, 91, -51, -77, -97, -6, -15, -22, 106, 21, 45, -89, 60, 88, -19, -88, -69, 105, 54, 68 };
        predPaletteD = new byte[] { 0, 0, 0, -110, 92, -122, -1, -69, -39, -7, -20, -10, 51, 28, 98, 99, 69, -98, -63, -82, -27, 67, 54, 100 };
        predPaletteE = new byte[] { 0, 0, 0, 126, -123, -96, -72, -66, -47, -13, -11, -6, 44, 81, 25, 99, -112, 76, -63, -35, -76, 78, 95, 70 };
        predPalettes = new byte[][] { null, BattleCanvas.predPaletteA, BattleCanvas.predPaletteB, BattleCanvas.predPaletteC, BattleCanvas.predPaletteD, BattleCanvas.predPaletteE };
        alienPaletteDefault = new byte[] { 0, 0, 0, 72, 72, 72, 126, 126, 126, -61, -61, -61, -1, -1, -1 };
        alienPaletteA = new byte[] { 0, 0, 0, 28, 71, 24, 59, -119, 49, 117, -43, 122, -60, -1, -60 };
        alienPaletteB = new byte[] { 0, 0, 0, 0, 46, 78, 19, 104, -97, 83, -101, -57, -49, -21, -4 };
        alienPaletteC = new byte[] { 0, 0, 0, 118, 46, 47, -109, 94, 96, -40, -77, -77, -11, -28, -28 };
        alienPaletteD = new byte[] { 0, 0, 0, 120, 67, 10, -71, 126, 65, -33, -62, -90, -9, -22, -34 };
        alienPaletteE = new byte[] { 0, 0, 0, 92, 42, 102, -82, 90, -64, -45, -86, -36, -22, -43, -17 };
        alienPalettes = new byte[][] { null, BattleCanvas.alienPaletteA, BattleCanvas.alienPaletteB, BattleCanvas.alienPaletteC, BattleCanvas.alienPaletteD, BattleCanvas.alienPaletteE };
        // Sound names line up with the sound index constants below.
        BattleCanvas.soundNames = new String[] { "a", "bf", "bl1", "cdh", "cdl", "l5", "mc", "ms", "sa", "sc", "aa", "oo", "cc" };
        BattleCanvas.soundLengths = new int[] { 18, 36, 18, 12, 12, 12, 13, 16, 24, 24, 31, 27, 15 };
        BattleCanvas.soundPlayers = new Player[BattleCanvas.soundNames.length];
        BattleCanvas.soundIdle = 0;
        BattleCanvas.soundRoundStart = 1;
        BattleCanvas.soundHit = 2;
        BattleCanvas.soundGo = 3;
        BattleCanvas.soundCountdown3 = 4;
        BattleCanvas.soundCountdown5 = 5;
        BattleCanvas.soundSpecial = 6;
        BattleCanvas.soundKnockdown = 7;
        BattleCanvas.soundBlock = 8;
        BattleCanvas.soundTaunt = 9;
        BattleCanvas.soundPowerup = 10;
        BattleCanvas.soundVictory = 11;
        BattleCanvas.soundMenu = 12;
        BattleCanvas.loadProgress = 0;
        // The tile loading takes 70% of the bar and fighter setup the other 30%.
        BattleCanvas.loadingSpan = 70;
        BattleCanvas.loadingRemainder = 100 - BattleCanvas.loadingSpan;
        BattleCanvas.playerWins = 0;
        BattleCanvas.playerLosses = 0;
        BattleCanvas.roundsPlayed = 0;
        BattleCanvas.totalTime = 0;
        BattleCanvas.lastRoundReached = 0;
        // Camera range 0 to 352 over a 528 px wide fighting area.
        BattleCanvas.arenaMinX = 0;
        BattleCanvas.arenaMaxX = 352;
        rankNames = new String[] { "Trainee", "Hunter", "Warrior", "Squad leader", "General", "Chieftain" };
        fighterNames = new String[] { "Drone", "Soldier", "Warrior", "Guard", "Body Guard", "Queen" };
        // Rank hints by rank index, null for ranks 0 and 5, which paint skips.
        predHints = new String[] { null, "use spear by pressing 9", "throw disk by pressing 3", "use plasma gun by pressing 1", "perform a flying kick by pressing #", null };
        alienHints = new String[] { null, "perform low tail-whip by pressing 9", "perform acid spit by pressing 3", "perform a 360 tail-whip by pressing 1", "perform a flying kick by pressing #", null };
        BattleCanvas.soundEnabled = true;
        BattleCanvas.musicEnabled = true;
        pauseMenuItems = new String[] { "Resume", "Restart", "Exit" };
        // Backbuffer covers the full screen size though stages fill the top 160 px; loadStage
        // clears all of it first.
        backBuffer = Image.createImage(176, 208);
        comboLabel = "Great Combo Move";
        comboBonusNames = new String[] { "Double damage", "Triple damage", "Quad damage" };
        // Notations match comboBonusNames by combo type 0 to 2.
        comboNotations = new String[] { "'5', '7', '5' -", "'5', '5', '5', '7' -", "'5', '7', '7', '5', '5', '7' -" };
        BattleCanvas.pausedByInterrupt = false;
        // Five powerup frames 16, 14, 14, 15 and 15 px wide.
        powerupOffsets = new int[] { 0, 16, 30, 44, 59, 74 };
        // Seven ages, so an effect lives seven frames before updateEffects drops it.
        bloodFrames = new int[][][] { { { 0, 0, 4 } }, { { 5, 3, -1 }, { 5, 6, 3 }, { 1, 11, 3 } }, { { 6, 8, -10 }, { 6, 19, -6 }, { 2, 19, 2 } }, { { 3, 24, 7 }, { 6, 29, -7 }, { 7, 18, -11 } }, { { 7, 36, -7 }, { 8, 28, -7 }, { 4, 36, 14 } }, { { 8, 33, 0 }, { 8, 50, 27 } }, { { 8, 57, 36 } } };
        // Fixed buffers reused by every PNG rewrite; images larger than them fail to load.
        BattleCanvas.chunkBufferSize = 5000;
        BattleCanvas.chunkBuffer = new byte[BattleCanvas.chunkBufferSize];
        BattleCanvas.imageBuffer = new byte[14000];
        BattleCanvas.crcTable = null;
    }
}

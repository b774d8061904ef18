import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as a user does (one MIDlet a JVM: Surefire forks each test
 * class), presses its keys and reads its state back. The game's classes come from MicroEmulator's
 * MIDlet class loader, so they are reached by reflection only.
 */
public abstract class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int MAIN_MENU = 0, OPTIONS = 1, RESULTS = 4, HELP = 11, HIGHSCORES = 13, NAME_ENTRY = 14;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread midlet = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "176", "208", "AVPMidlet" }));
        midlet.setDaemon(true);
        midlet.start();
        waitFor("the main menu", () -> isMenu(MAIN_MENU) && get(gameClass("BattleCanvas"), "splashImage") == null, 30000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : display();
        return display == null ? null : display.getCurrent();
    }

    static Class<?> gameClass(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Presses and releases each key in turn. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            pause(80);
            display().keyReleased(key);
            pause(80);
        }
    }

    static void hold(int key) throws Exception {
        display().keyPressed(key);
    }

    static void release(int key) throws Exception {
        display().keyReleased(key);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            pause(40);
        }
        fail("timed out waiting for " + what);
    }

    static boolean isMenu(int screen) throws Exception {
        Object c = current();
        return c != null && c.getClass().getName().equals("MenuCanvas") && getInt(c, "screen") == screen;
    }

    static boolean inBattle(int state) throws Exception {
        Object c = current();
        return c != null && c.getClass().getName().equals("BattleCanvas") && getInt(c, "gameState") == state;
    }

    static Object player() throws Exception {
        return get(current(), "playerFighter");
    }

    static Object enemy() throws Exception {
        return get(current(), "enemyFighter");
    }

    /**
     * From the main menu through the story, Quick fight, the side, the default fighter and
     * opponent (the strongest offered, less the given steps left) into the fight's loading.
     */
    static void chooseQuickFight(int side, int stepsLeft) throws Exception {
        press(LEFT_SOFT);
        waitFor("the story", () -> isMenu(15), 3000);
        press(53);
        waitFor("the game mode menu", () -> isMenu(3), 3000);
        press(LEFT_SOFT);
        waitFor("the side menu", () -> isMenu(2), 3000);
        if (side == 1) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        waitFor("the fighter menu", () -> isMenu(9), 3000);
        press(LEFT_SOFT);
        waitFor("the opponent menu", () -> isMenu(5), 3000);
        for (int i = 0; i < stepsLeft; i++) {
            press(LEFT);
        }
        press(LEFT_SOFT);
    }

    /** A quick fight's first round, started. */
    static void startQuickFight(int side) throws Exception {
        chooseQuickFight(side, 0);
        skipToFight();
    }

    /** Skips the versus screen, if shown, by a key and shortens the countdown once both bars are full. */
    static void skipToFight() throws Exception {
        waitFor("the versus screen or the countdown", () -> inBattle(3) || inBattle(2), 20000);
        if (inBattle(3)) {
            press(53);
        }
        waitFor("the countdown", () -> inBattle(2), 3000);
        waitFor("full health bars", () -> getInt(player(), "health") == 100 && getInt(enemy(), "health") == 100, 5000);
        set(current(), "roundTimer", 0);
        waitFor("the fight", () -> inBattle(1), 3000);
    }

    /** Leaves whatever screen is shown for the main menu, with its first item selected. */
    static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!isMenu(MAIN_MENU) && System.currentTimeMillis() < end) {
            Object c = current();
            if (c.getClass().getName().equals("BattleCanvas")) {
                int state = getInt(c, "gameState");
                if (state == 1 || state == 3) {
                    press(state == 1 ? LEFT_SOFT : 53);
                } else if (state == 0) {
                    set(c, "menuCursor", 2);
                    press(LEFT_SOFT);
                }
            } else {
                press(isMenu(NAME_ENTRY) ? LEFT_SOFT : RIGHT_SOFT);
            }
            pause(200);
        }
        waitFor("the main menu", () -> isMenu(MAIN_MENU), 1000);
        set(current(), "selected", 0);
    }

    static int action(Object fighter) throws Exception {
        return ((int[]) get(fighter, "actionState"))[0];
    }

    /** Presses a key of the player's and waits for the move it starts to be over. */
    static void strike(int key) throws Exception {
        hold(key);
        waitFor("the move to start", () -> action(player()) != 0, 1000);
        release(key);
        waitFor("the move to end", () -> action(player()) == 0 && getInt(player(), "posY") == 196, 3000);
    }

    /** Switches the enemy's AI off and waits for it to stand still. */
    static void freezeEnemy() throws Exception {
        Object e = enemy();
        set(e, "aiEnabled", false);
        call(e, "handleKeyRelease", get(e, "heldKey"));
        waitFor("the enemy standing", () -> action(e) == 0 && getInt(e, "posY") == 196, 3000);
    }

    /** Stands the two fighters a given distance apart (body edges), the player on the left. */
    static void placeFighters(int gap) throws Exception {
        Object p = player(), e = enemy();
        call(p, "setPosX", 200);
        call(e, "setPosX", 200 + 30 + gap + 30);
    }
}

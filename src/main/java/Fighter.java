import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One of the two fighters. The player's takes its keys from the canvas it was built with; the
 * enemy's, built without one, is driven by the AI through the same key paths. posX is the back
 * edge of the body: the left edge when facingRight is false, just past the right edge when it is
 * true (facingRight means drawn mirrored, so such a fighter looks to the left). posY is the feet.
 */
public class Fighter {
    /**
     * Frames of each animation, by action id, in the sprite maps: x, y, width and height in the
     * map for each frame. 21 and 22 are the projectile in flight and its impact. Both maps share
     * one layout.
     */
    public static final int[][][] animations;
    /** Full AI decision delay in ms for levels 0-5. */
    public static final int[] aiDelays = { 700, 600, 500, 400, 300, 200 };
    /** Damage of combos 0-2, in place of the move's damage. */
    public static final int[] comboDamage = { 8, 12, 16 };
    /** The landed moves of comboNotations: '5' punch, '7' kick. */
    private static final String[] comboSequences = { "575", "5557", "577557" };
    /** Frames a one-shot action lasts, by action id; 0 for actions held by a key or a state. */
    private static final int[] actionLength = { 0, 0, 0, 3, 4, 0, 5, 0, 0, 3, 2, 5, 5, 0, 0, 0, 4, 0, 3, 4, 16 };
    /** Frame of an attack at which it hits or throws; -1 for actions that do neither. */
    private static final int[] attackTick = { -1, -1, -1, 1, 2, -1, 2, -1, -1, -1, -1, -1, 2, 2, -1, -1, 2, -1, 1, 2, -1 };
    private static final int GROUND = 196;
    private static final int BODY_WIDTH = 30;
    private static final int WALK_SPEED = 6;
    private static final int JUMP_SPEED = 24;
    private static final int GRAVITY = 3;
    private static final Random random = new Random();

    public byte type;
    public int level;
    public int posX;
    public int posY;
    public boolean facingRight;
    public int health;
    public int maxHealth;
    public int[] bodyBox = new int[4];
    public int[] pushBox = new int[4];
    public int velocityX;
    /** [0] action id, [1] frames spent in it. */
    public int[] actionState = new int[2];
    public boolean active;
    public boolean started;
    public boolean aiEnabled;
    public int heldKey;
    public int aiDelay;
    public long aiDelayTime;
    public int hitReaction;
    public int lowHitReaction;
    public int heavyHitReaction;
    public int pendingReaction;
    public int hitCount;
    public int attackStrength;
    public int attackCount;
    public long lastAttackTime;
    public boolean projectileActive;
    public int projectileType;
    public int projectileKind;
    public int projectileX;
    public int projectileSpeed;
    public int projectileTicks;
    public int projectileDuration = 3;
    public boolean blinking;
    public boolean blinkVisible;
    public boolean airborne;

    private BattleCanvas canvas;
    private int velocityY;
    private int jumpSpeedX;
    private int projectileY;
    private boolean attackDone;
    private boolean held;
    private int walkDirection;
    private long lastDecisionTime;
    private StringBuffer landedMoves = new StringBuffer();
    private int[] lastKeys = new int[2];
    private long[] lastKeyTimes = new long[2];

    public Fighter(int posX, int posY, byte type, boolean flipped, int maxHealth, BattleCanvas canvas) {
        this.type = type;
        reset(posX, posY, flipped, maxHealth, canvas);
    }

    /**
     * Starts a round: same type and level, everything of the last round cleared.
     */
    public void reset(int posX, int posY, boolean flipped, int maxHealth, BattleCanvas canvas) {
        this.canvas = canvas;
        this.posX = posX;
        this.posY = posY;
        this.facingRight = flipped;
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        aiEnabled = canvas == null;
        aiDelay = aiDelays[level];
        active = false;
        started = false;
        held = false;
        heldKey = 0;
        velocityX = 0;
        velocityY = 0;
        jumpSpeedX = 0;
        hitReaction = 4;
        lowHitReaction = 2;
        heavyHitReaction = 6;
        pendingReaction = 0;
        hitCount = 0;
        attackStrength = 1;
        attackCount = 0;
        projectileActive = false;
        projectileType = 0;
        blinking = false;
        blinkVisible = true;
        resetCombo();
        startAction(0);
    }

    private boolean onGround() {
        return posY >= GROUND && velocityY == 0;
    }

    /** Actions a fighter rests in between moves: idle, block, walk, crouch and held. */
    private static boolean isBase(int action) {
        return action == 0 || action == 1 || action == 5 || action == 8 || action == 17;
    }

    private boolean canAct() {
        return canvas != null ? BattleCanvas.instance.playerCanAct : BattleCanvas.instance.enemyCanAct;
    }

    /** +1 when the fighter looks to the right on screen, -1 when it looks to the left. */
    private int forward() {
        return facingRight ? -1 : 1;
    }

    private void startAction(int action) {
        actionState[0] = action;
        actionState[1] = 0;
        attackDone = false;
        attackStrength = (action == 6 || action == 12 || action == 13) ? 2 : 1;
        updateBoxes();
    }

    /** Back to the resting action that the fighter's state and held key call for. */
    private void settle() {
        if (!onGround()) {
            startAction(7);
        } else if (held) {
            startAction(17);
        } else if (walkDirection != 0) {
            startAction(5);
        } else if (heldKey == Canvas.KEY_NUM8 || (heldKey != 0 && gameAction(heldKey) == Canvas.DOWN)) {
            startAction(8);
        } else if (heldKey == Canvas.KEY_STAR) {
            startAction(1);
        } else {
            startAction(0);
        }
    }

    private int gameAction(int keyCode) {
        return canvas == null ? 0 : canvas.getGameAction(keyCode);
    }

    public void handleKeyPress(int keyCode) {
        // Codes below 32 are action ids, never key codes: a landed move kept for detectCombo.
        if (keyCode > 0 && keyCode < 32) {
            landedMoves.append(keyCode == 3 || keyCode == 18 ? '5' : keyCode == 4 || keyCode == 19 ? '7' : 'x');
            return;
        }
        if (!active || !canAct()) {
            return;
        }
        int action = gameAction(keyCode);
        long now = System.currentTimeMillis();
        boolean left = keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT;
        boolean right = keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT;
        boolean up = keyCode == Canvas.KEY_NUM2 || action == Canvas.UP;
        boolean down = keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN;
        // 6 6 2 (or 4 4 2) within 800 ms jumps forward over the opponent.
        boolean jumpOver = up && lastKeys[0] == lastKeys[1] && Math.abs(now - lastKeyTimes[1]) < 800L
                && (lastKeys[0] == Canvas.KEY_NUM6 || lastKeys[0] == Canvas.KEY_NUM4
                    || gameAction(lastKeys[0]) == Canvas.LEFT || gameAction(lastKeys[0]) == Canvas.RIGHT);
        int overDirection = (lastKeys[0] == Canvas.KEY_NUM6 || gameAction(lastKeys[0]) == Canvas.RIGHT) ? 1 : -1;
        lastKeys[1] = lastKeys[0];
        lastKeyTimes[1] = lastKeyTimes[0];
        lastKeys[0] = keyCode;
        lastKeyTimes[0] = now;
        int current = actionState[0];
        if (!isBase(current) || !onGround()) {
            return;
        }
        // Held by the scorpion, the fighter still jumps, crouches, punches and kicks.
        if (held && !(up || down || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM7)) {
            return;
        }
        if (left || right) {
            heldKey = keyCode;
            walkDirection = left ? -1 : 1;
            startAction(5);
        } else if (up) {
            walkDirection = 0;
            velocityY = -JUMP_SPEED;
            jumpSpeedX = (jumpOver && !held) ? overDirection * 9 : 0;
            startAction(7);
        } else if (down || keyCode == Canvas.KEY_STAR) {
            // This key takes over from a held walk, whose release then no longer matches heldKey.
            walkDirection = 0;
            heldKey = keyCode;
            startAction(down ? 8 : 1);
        } else if (keyCode == Canvas.KEY_NUM5) {
            startAttack(current == 8 ? 18 : 3);
        } else if (keyCode == Canvas.KEY_NUM7) {
            startAttack(current == 8 ? 19 : 4);
        } else if (keyCode == Canvas.KEY_NUM9 && level >= 1) {
            startSpecial(6);
        } else if (keyCode == Canvas.KEY_NUM3 && level >= 2 && !projectileActive) {
            projectileKind = 0;
            startSpecial(16);
        } else if (keyCode == Canvas.KEY_NUM1 && level >= 3 && type == 0) {
            startSpecial(12);
        } else if (keyCode == Canvas.KEY_NUM1 && level >= 3 && !projectileActive) {
            projectileKind = 1;
            startSpecial(16);
        } else if (keyCode == Canvas.KEY_POUND && level >= 4) {
            velocityY = -12;
            jumpSpeedX = forward() * 10;
            startSpecial(13);
        }
    }

    private void startAttack(int action) {
        walkDirection = 0;
        velocityX = 0;
        hitCount = 0;
        startAction(action);
    }

    private void startSpecial(int action) {
        startAttack(action);
        BattleCanvas.playSound(BattleCanvas.soundSpecial);
    }

    public void handleKeyRelease(int keyCode) {
        if (keyCode == 0 || keyCode != heldKey) {
            return;
        }
        heldKey = 0;
        walkDirection = 0;
        velocityX = 0;
        if (isBase(actionState[0])) {
            settle();
        }
    }

    /**
     * One 100 ms frame: animation, movement, and the hit or throw of an attack.
     */
    public void update() {
        int action = actionState[0];
        actionState[1]++;
        if (active && !canAct() && action == 5) {
            walkDirection = 0;
            startAction(0);
            action = 0;
        }
        if (action == 5) {
            velocityX = walkDirection * WALK_SPEED;
            // A walk stops where it would push into the opponent.
            Fighter other = this == BattleCanvas.instance.playerFighter ? BattleCanvas.instance.enemyFighter : BattleCanvas.instance.playerFighter;
            if ((other.pushBox[0] - pushBox[0]) * walkDirection > 0
                    && BattleCanvas.rectsIntersect(new int[] { pushBox[0] + velocityX, pushBox[1], pushBox[2], pushBox[3] }, other.pushBox)) {
                velocityX = 0;
            }
        } else if (velocityX != 0) {
            velocityX -= velocityX > 0 ? 1 : -1;
        }
        if (!onGround()) {
            velocityY += GRAVITY;
            posY += velocityY;
            if (posY >= GROUND) {
                posY = GROUND;
                velocityY = 0;
                jumpSpeedX = 0;
                if (action == 7 || action == 13) {
                    settle();
                }
            }
        }
        if (velocityX != 0 || jumpSpeedX != 0) {
            setPosX(posX + velocityX + jumpSpeedX);
        }
        if (action < attackTick.length && actionState[1] == attackTick[action] && !attackDone && active) {
            attackDone = true;
            attack(action);
        }
        if (action < actionLength.length && actionLength[action] > 0 && actionState[1] >= actionLength[action]) {
            settle();
        }
        airborne = !onGround();
        blinking = health <= maxHealth * 3 / 10;
        updateBoxes();
    }

    private void attack(int action) {
        int front = facingRight ? bodyBox[0] : bodyBox[0] + bodyBox[2];
        int top = bodyBox[1];
        int[] hitbox;
        switch (action) {
            case 16:
                // The thrown disc, the acid spit or the cannon's shot leaves from the front.
                projectileActive = true;
                projectileType = 2;
                projectileTicks = 0;
                projectileX = front;
                projectileY = posY - 38;
                projectileSpeed = forward() * 12;
                return;
            case 12:
                // The 360 tail-whip reaches both sides.
                BattleCanvas.instance.checkAttackHitRange(this, new int[] { bodyBox[0] - 26, posY - 24, bodyBox[2] + 52, 14 }, 10);
                return;
            case 6:
                hitbox = reach(front, 34, top + 26, 10);
                BattleCanvas.instance.checkAttackHitRange(this, hitbox, 8);
                return;
            case 13:
                hitbox = reach(front, 26, top + 10, 20);
                BattleCanvas.instance.checkAttackHitRange(this, hitbox, 12);
                return;
            case 3:
                hitbox = reach(front, 16, top + 12, 10);
                break;
            case 4:
                hitbox = reach(front, 22, top + 28, 12);
                break;
            case 18:
                hitbox = reach(front, 16, top + 6, 10);
                break;
            default:
                hitbox = reach(front, 26, posY - 12, 10);
                break;
        }
        BattleCanvas.instance.checkAttackHit(this, hitbox);
    }

    /** A box of the given reach in front of the body. */
    private int[] reach(int front, int length, int y, int height) {
        return new int[] { facingRight ? front - length : front, y, length, height };
    }

    private void updateBoxes() {
        int[] anim = animations[type][actionState[0]];
        int height = frameHeight(anim, frameIndex(anim));
        bodyBox[0] = facingRight ? posX - BODY_WIDTH : posX;
        bodyBox[1] = posY - height;
        bodyBox[2] = BODY_WIDTH;
        bodyBox[3] = height;
        pushBox[0] = bodyBox[0] + 4;
        pushBox[1] = posY - 16;
        pushBox[2] = BODY_WIDTH - 8;
        pushBox[3] = 16;
    }

    /** Moves the back edge to x, keeping the body inside the arena. */
    public void setPosX(int x) {
        int left = facingRight ? x - BODY_WIDTH : x;
        if (left < BattleCanvas.arenaMinX) {
            x += BattleCanvas.arenaMinX - left;
        } else if (left + BODY_WIDTH > BattleCanvas.arenaMaxX + 176) {
            x -= left + BODY_WIDTH - BattleCanvas.arenaMaxX - 176;
        }
        posX = x;
        updateBoxes();
    }

    /**
     * Called at the end of each fight frame: the two face each other, stay within one screen,
     * the AI decides, and the camera follows.
     */
    public static void updatePair(Fighter player, Fighter enemy) {
        player.face(enemy);
        enemy.face(player);
        Fighter left = player.bodyBox[0] <= enemy.bodyBox[0] ? player : enemy;
        Fighter right = left == player ? enemy : player;
        int excess = right.bodyBox[0] + BODY_WIDTH - left.bodyBox[0] - 176;
        if (excess > 0) {
            if (left.velocityX + left.jumpSpeedX < 0) {
                left.setPosX(left.posX + excess);
            } else {
                right.setPosX(right.posX - excess);
            }
        }
        if (player.aiEnabled) {
            player.think(enemy);
        }
        if (enemy.aiEnabled) {
            enemy.think(player);
        }
        BattleCanvas.instance.centerCamera(0);
    }

    /** Turns toward the opponent while resting on the ground; the body stays where it stands. */
    private void face(Fighter opponent) {
        boolean mirrored = bodyBox[0] > opponent.bodyBox[0];
        if (mirrored != facingRight && onGround() && isBase(actionState[0])) {
            facingRight = mirrored;
            posX += facingRight ? BODY_WIDTH : -BODY_WIDTH;
            updateBoxes();
        }
    }

    /**
     * The AI: every aiDelay ms it walks in, attacks in reach, blocks, jumps or uses its
     * specials, pressing and releasing keys as the player does.
     */
    private void think(Fighter opponent) {
        if (!active || !started || held || !canAct()) {
            return;
        }
        long now = System.currentTimeMillis();
        // A hit cut the delay to a tenth; two seconds later it returns to the level's value.
        if (aiDelay != aiDelays[level] && Math.abs(now - aiDelayTime) > 2000L) {
            aiDelay = aiDelays[level];
        }
        if (Math.abs(now - lastDecisionTime) < aiDelay || !isBase(actionState[0])) {
            return;
        }
        lastDecisionTime = now;
        int chance = random.nextInt(100);
        boolean inReach = BattleCanvas.rectsIntersectExpanded(bodyBox, opponent.bodyBox, 20);
        int opponentAction = opponent.actionState[0];
        boolean threatened = attackTick[opponentAction < attackTick.length ? opponentAction : 0] >= 0 || opponent.projectileActive;
        int key;
        if (threatened && chance < 35) {
            key = Canvas.KEY_STAR;
        } else if (inReach) {
            if (chance < 45) {
                key = Canvas.KEY_NUM5;
            } else if (chance < 70) {
                key = Canvas.KEY_NUM7;
            } else if (chance < 80 && level >= 4) {
                key = Canvas.KEY_POUND;
            } else if (chance < 90 && level >= 3 && type == 0) {
                key = Canvas.KEY_NUM1;
            } else if (level >= 1) {
                key = Canvas.KEY_NUM9;
            } else {
                key = Canvas.KEY_NUM8;
            }
        } else if (chance < 10) {
            key = Canvas.KEY_NUM2;
        } else if (chance < 25 && level >= 2 && !projectileActive) {
            key = Canvas.KEY_NUM3;
        } else if (chance < 35 && level >= 3 && type == 1 && !projectileActive) {
            key = Canvas.KEY_NUM1;
        } else {
            key = opponent.bodyBox[0] > bodyBox[0] ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
        }
        if (heldKey != key) {
            handleKeyRelease(heldKey);
            handleKeyPress(key);
        }
    }

    public void onHit() {
        // A hit interrupts the fighter's own move; a throw not yet made is lost.
        walkDirection = 0;
        attackDone = true;
    }

    public void setHitState(byte state) {
        if (state == 10) {
            velocityX = -forward() * 2;
        } else {
            velocityX = -forward() * (state == 20 ? 8 : pendingReaction);
        }
        if (state == 20) {
            BattleCanvas.playSound(BattleCanvas.soundKnockdown);
        }
        startAction(state);
    }

    public void setRoundEndPose(byte pose) {
        if (pose == 14) {
            BattleCanvas.playSound(BattleCanvas.soundVictory);
        }
        walkDirection = 0;
        heldKey = 0;
        velocityX = 0;
        startAction(pose);
    }

    public void enterState(byte state) {
        held = true;
        if (isBase(actionState[0])) {
            startAction(state);
        }
    }

    public void leaveState(byte state) {
        held = false;
        if (actionState[0] == state) {
            settle();
        }
    }

    public void stopMovement() {
        walkDirection = 0;
        velocityX = 0;
        jumpSpeedX = 0;
        if (actionState[0] == 5) {
            startAction(0);
        }
    }

    /** The point the scorpion holds: the middle of the body. */
    public int[] getGrabPoint() {
        return new int[] { bodyBox[0] + bodyBox[2] / 2, bodyBox[1] + bodyBox[3] / 2 };
    }

    public void resetCombo() {
        landedMoves.setLength(0);
    }

    /**
     * Which combo the landed moves end with, or -1.
     */
    public int detectCombo() {
        String moves = landedMoves.toString();
        for (int i = comboSequences.length - 1; i >= 0; i--) {
            if (moves.endsWith(comboSequences[i])) {
                return i;
            }
        }
        return -1;
    }

    public int[] getProjectileBox() {
        int[] anim = animations[type][projectileType == 3 ? 22 : 21];
        int width = frameWidth(anim, 0);
        int height = frameHeight(anim, 0);
        return new int[] { projectileX - width / 2, projectileY - height / 2, width, height };
    }

    public void onProjectileHit() {
        projectileType = 3;
        projectileTicks = 0;
    }

    public int frameWidth(int[] anim, int index) {
        return anim[index * 4 + 2];
    }

    public int frameHeight(int[] anim, int index) {
        return anim[index * 4 + 3];
    }

    private int frameIndex(int[] anim) {
        int frames = anim.length / 4;
        int action = actionState[0];
        if (action < actionLength.length && actionLength[action] > 0) {
            return Math.min(actionState[1] * frames / actionLength[action], frames - 1);
        }
        if (action == 0 || action == 5) {
            return (actionState[1] / 2) % frames;
        }
        return Math.min(actionState[1], frames - 1);
    }

    /**
     * Draws frame index of anim with its top at y and its back edge at world x, mirrored when
     * facingRight.
     */
    public void drawFrame(Graphics g, int[] anim, int x, int y, int index) {
        Image map = type == 0 ? BattleCanvas.alienMapImage : BattleCanvas.predMapImage;
        int width = frameWidth(anim, index);
        int left = x - BattleCanvas.cameraX - (facingRight ? width : 0);
        g.setClip(left, y, width, frameHeight(anim, index));
        int mapX = facingRight ? left + width - map.getWidth() + anim[index * 4] : left - anim[index * 4];
        DirectUtils.getDirectGraphics(g).drawImage(map, mapX, y - anim[index * 4 + 1], Graphics.TOP | Graphics.LEFT,
                facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0);
    }

    public void drawShadow(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x202020);
        g.fillArc(bodyBox[0] - BattleCanvas.cameraX, GROUND - 3, BODY_WIDTH, 6, 0, 360);
    }

    public void drawBody(Graphics g) {
        int[] anim = animations[type][actionState[0]];
        int index = frameIndex(anim);
        drawFrame(g, anim, posX, posY - frameHeight(anim, index), index);
    }

    public void drawBackLayer(Graphics g) {
        if (projectileActive && projectileType == 2) {
            drawProjectile(g, 21);
        }
    }

    public void drawFrontLayer(Graphics g) {
        if (projectileActive && projectileType == 3) {
            drawProjectile(g, 22);
        }
    }

    private void drawProjectile(Graphics g, int animation) {
        int[] box = getProjectileBox();
        drawFrame(g, animations[type][animation], facingRight ? box[0] + box[2] : box[0], box[1], 0);
    }

    static {
        int[][] frames = new int[][] {
            { 0, 0, 30, 56, 31, 0, 30, 55 },
            { 62, 0, 30, 56 },
            { 93, 0, 30, 56 },
            { 124, 0, 36, 56, 161, 0, 46, 56 },
            { 208, 0, 40, 56, 0, 57, 52, 56 },
            { 53, 57, 30, 56, 84, 57, 32, 56 },
            { 117, 57, 40, 56, 158, 57, 64, 56 },
            { 223, 57, 30, 44 },
            { 0, 114, 32, 36 },
            { 33, 114, 30, 54 },
            { 64, 114, 30, 56 },
            { 95, 114, 34, 52 },
            { 130, 114, 50, 50, 0, 171, 82, 50 },
            { 83, 171, 56, 40 },
            { 140, 171, 30, 60 },
            { 171, 171, 30, 50 },
            { 202, 171, 36, 56, 0, 232, 42, 56 },
            { 43, 232, 30, 52 },
            { 74, 232, 46, 36 },
            { 121, 232, 56, 30 },
            { 178, 232, 40, 40, 0, 289, 56, 16 },
            { 57, 289, 12, 8 },
            { 70, 289, 16, 16 } };
        animations = new int[][][] { frames, frames };
    }
}

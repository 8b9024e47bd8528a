import javax.microedition.lcdui.Graphics;

/**
 * Everything that acts in a level: the player, enemies, pickups, checkpoints, triggers, scenery,
 * and the actors of cutscene scripts. Positions are world units << 8 (16 units to a tile), y is
 * the feet. Behaviour is keyed on type.
 */
public final class Actor
{
    // Types the level data spawns (the canvas's spawnEntities).
    static final int PLAYER = 262145;
    static final int ENEMY = 458754;
    static final int FRONT = 131079;
    static final int PICKUP = 6;
    static final int BONUS = 131080;
    static final int CHECKPOINT = 9;
    static final int HAZARD = 10;
    static final int TRIGGER = 524306;
    static final int SWITCH = 19;
    static final int FLYER = 196621;
    static final int SIGN = 15;

    // States. 1 is normal play, 9 dead; USED marks a one-shot actor that has fired.
    static final int NORMAL = 1;
    static final int ATTACK = 2;
    static final int HURT = 3;
    static final int USED = 4;
    static final int HIDDEN = 5;
    static final int DEAD = 9;

    // Animation n shows frames 2n and 2n+1 (mod 16) of the sprite, ANIM_TICKS ticks each. It is
    // done after both; n with bit 4 clear (idle, walk, jump, fall) then loops, the others hold
    // their last frame.
    static final int ANIM_TICKS = 4;
    static final int ANIM_LENGTH = 2 * ANIM_TICKS;
    static final int A_IDLE = 0;
    static final int A_WALK = 1;
    static final int A_JUMP = 2;
    static final int A_FALL = 3;
    static final int A_ATTACK = 4;
    static final int A_HURT = 5;
    static final int A_DIE = 6;

    // Key bits (the canvas's mapKeyCode). Only the latest key is held, so '1' and '3' (also the
    // touch pad beside the player) walk, and hit an enemy standing on that side.
    static final int K_LEFT = 0x1010 | 0x2;
    static final int K_RIGHT = 0x2040 | 0x8;
    static final int K_JUMP = 0x404 | 0x80000;
    static final int K_FIRE = 0x4020;
    static final int K_POWER = 0x1;
    static final int K_PAD = 0x2 | 0x8;

    // Flags a cutscene sets: 0x20000000 on the player from its start, 0x800000 on the player and
    // enemies once the bars are in.
    static final int HELD = 0x20000000 | 0x800000;

    // Speeds in units << 8 per tick, gravity per tick squared.
    static final int WALK = 4 << 8;
    static final int RUN = 7 << 8;
    static final int JUMP = 14 << 8;
    static final int JUMP2 = 10 << 8;
    static final int GRAVITY = 2 << 8;
    static final int MAX_FALL = 14 << 8;
    static final int FOE_WALK = 2 << 8;
    static final int FLY = 2 << 8;
    static final int KNOCK = 3 << 8;

    // Reach of a blow in units in front of the body's centre, and the damage of each.
    static final int REACH = 20;
    static final int PLAYER_DAMAGE = 34;
    static final int ENEMY_DAMAGE = 10;
    static final int FLYER_DAMAGE = 5;
    static final int HAZARD_DAMAGE = 20;

    public static short[] sineTable;
    public static Actor camera;
    public static Actor player;
    public static Actor ledgeA;
    public static Actor ledgeB;
    public static int unlocked = 1;
    public static boolean frozen;
    public static boolean dying;
    public static boolean powerMode;
    public static int[] items = new int[3];
    public static int itemCount = -1;
    // The player's screen position (feet); the canvas's touch pad is a band beside it.
    public static int touchPadX;
    public static int touchPadY;

    public int x;
    public int y;
    public int vx;
    public int vy;
    public int flags;
    public int type;
    public int layer;
    public int group;
    public int serial = -1;
    public int health = 100;
    public int[] params;
    public int state = NORMAL;
    public int anim;
    public int nextAnim = -1;
    public int animFrame;
    public int action;

    private int sprite = -1;
    // Half width and height of the body in units.
    private int halfWidth = 8;
    private int height = 16;
    private int homeX;
    private int cooldown;
    private int invulnerable;
    private boolean onGround;
    private boolean running;
    private boolean doubleJumped;
    private boolean scripted;
    private boolean hintShown;
    private int screenX;
    private int screenY;

    public Actor()
    {
    }

    /** A level actor; x and y in whole units. Registers itself, except the player. */
    public Actor(int type, int spriteIndex, int x, int y, int[] params)
    {
        this.type = type;
        this.x = x << 8;
        this.y = y << 8;
        this.params = new int[14];
        if (params != null)
        {
            System.arraycopy(params, 0, this.params, 0, Math.min(params.length, 14));
        }
        sprite = (spriteIndex >= 0 && spriteIndex < 18) ? spriteIndex : 12;
        layer = (spriteIndex == -1 || spriteIndex == 3) ? spriteIndex : (type == PLAYER ? 2 : 1);
        switch (type)
        {
        case PLAYER:
            halfWidth = 5;
            height = 28;
            return;
        case ENEMY:
            halfWidth = 6;
            height = 28;
            break;
        case FLYER:
            halfWidth = 6;
            height = 10;
            health = 1;
            break;
        case PICKUP:
        case BONUS:
            halfWidth = 6;
            height = 12;
            break;
        case CHECKPOINT:
            height = 32;
            break;
        case HAZARD:
            homeX = this.x;
            break;
        case TRIGGER:
            halfWidth = Math.max(1, this.params[1]) * 8;
            height = (this.params[2] > 0 ? this.params[2] : 2) * 16;
            break;
        case SWITCH:
            anim = 6;
            break;
        case SIGN:
            // Tall enough that a jump in front of it keeps the hint up.
            halfWidth = 16;
            height = 64;
            break;
        case FRONT:
            if (this.params[0] >= 100 && this.params[0] <= 199)
            {
                group = this.params[0];
            }
            anim = this.params[1];
            break;
        default:
            anim = this.params[1];
        }
        GameScreen.addActor(this);
    }

    /** A cutscene actor: spriteIndex is its sprite, facing != 0 faces it left. x and y in whole units. */
    public Actor(int type, int spriteIndex, int x, int y, int facing)
    {
        this.type = type;
        this.x = x << 8;
        this.y = y << 8;
        params = new int[14];
        sprite = spriteIndex < 18 ? spriteIndex : -1;
        flags = facing != 0 ? 1 : 0;
        scripted = true;
    }

    public static int sin(int deg)
    {
        deg %= 360;
        if (deg < 0)
        {
            deg += 360;
        }
        return deg <= 180 ? sineTable[deg] : -sineTable[deg - 180];
    }

    public static int cos(int deg)
    {
        return sin(deg + 90);
    }

    /** Starts animation n from its first frame. */
    public void setAnim(int n)
    {
        anim = n;
        nextAnim = -1;
        animFrame = 0;
    }

    public boolean isAnimDone()
    {
        return animFrame >= ANIM_LENGTH && nextAnim < 0;
    }

    /** Halts the actor's own motion and restarts its animation. */
    public void stop()
    {
        action = 0;
        vx = 0;
        vy = 0;
        animFrame = 0;
    }

    /** The player at (fx, fy) (units << 8), alive and idle; facing true looks left. */
    public void placeAt(int fx, int fy, boolean facing)
    {
        x = fx;
        y = fy;
        vx = 0;
        vy = 0;
        flags = facing ? 1 : 0;
        state = NORMAL;
        health = 100;
        params[5] = 0;
        invulnerable = 0;
        running = false;
        setAnim(A_IDLE);
        frozen = false;
        dying = false;
        powerMode = false;
        itemCount = -1;
        updateScreenPos();
    }

    /** A group code (100..199) reached this actor: front scenery goes away for good. */
    public void trigger(int value)
    {
        if (type == FRONT)
        {
            state = HIDDEN;
        }
    }

    public int[] saveState()
    {
        return new int[] { serial, state, x, y, health };
    }

    public void restoreState(int[] saved)
    {
        state = saved[1];
        x = saved[2];
        y = saved[3];
        health = saved[4];
    }

    public void updateScreenPos()
    {
        screenX = ((x + camera.x) >> 8) * 5 >> 2;
        screenY = 18 + (((y + camera.y) >> 8) * 5 >> 2);
        if (this == player)
        {
            touchPadX = screenX;
            touchPadY = screenY;
        }
    }

    /** Whether the body is within 240 / n pixels of the play area. */
    public boolean isInRange(int n)
    {
        updateScreenPos();
        int margin = 240 / n;
        int w = halfWidth * 5 >> 2;
        return screenX + w > -margin && screenX - w < 240 + margin
                && screenY > 18 - margin && screenY - (height * 5 >> 2) < 302 + margin;
    }

    public void draw(Graphics g)
    {
        updateScreenPos();
        if (sprite < 0 || type == TRIGGER || state == HIDDEN
                || (this == player && (flags & 0x20000000) != 0 && GameScreen.scriptObjects != null
                        && GameScreen.scriptObjects[0] != null)
                || (invulnerable & 2) != 0)
        {
            return;
        }
        int step = animFrame < 0 ? 0 : animFrame / ANIM_TICKS;
        if (step > 1)
        {
            step = (anim & 4) == 0 ? step & 1 : 1;
        }
        Sprite s = GameScreen.sprites[sprite];
        // Sprite 0 is the player's; enemies wear its shaded palette 1.
        if (sprite == 0)
        {
            s.palette = (type & 0xFFFF) == 2 ? 1 : 0;
        }
        s.drawFrame(g, ((anim << 1) + step) & 15, screenX, screenY, 0, 0, 0);
    }

    /** Decisions of the frame: the player's keys, enemy moves, and what touches the player. */
    public void think()
    {
        Actor p = player;
        switch (type)
        {
        case PLAYER:
            control();
            return;
        case ENEMY:
            if (!frozen && (flags & HELD) == 0)
            {
                chase();
            }
            return;
        case FLYER:
            if (!frozen)
            {
                hover();
            }
            return;
        case HAZARD:
            if (!frozen && touches(p))
            {
                p.hurt(HAZARD_DAMAGE, x);
            }
            return;
        case PICKUP:
            if (touches(p))
            {
                GameScreen.collectItem(params[0]);
                GameScreen.removeActor(this);
            }
            return;
        case BONUS:
            if (touches(p))
            {
                GameScreen.bonusCount++;
                p.health = Math.min(100, p.health + 25);
                GameScreen.removeActor(this);
            }
            return;
        case CHECKPOINT:
            if (state != USED && touches(p))
            {
                // Marked first, so the saved state already has it.
                state = USED;
                GameScreen.setCheckpoint(x >> 8, y >> 8, (p.flags & 1) != 0, params[0]);
            }
            return;
        case TRIGGER:
            if (state != USED && touches(p))
            {
                state = USED;
                GameScreen.handleEvent(params[0], params[3]);
            }
            return;
        case SWITCH:
            if (state != USED && (GameScreen.keyJustPressed & K_FIRE) != 0 && touches(p))
            {
                state = USED;
                GameScreen.handleEvent(params[0], params[1]);
            }
            return;
        case SIGN:
            boolean near = touches(p);
            if (near && !hintShown && GameScreen.hintsOn)
            {
                GameScreen.showHint(params[0]);
                hintShown = true;
            } else if (!near && hintShown)
            {
                GameScreen.clearHint();
                hintShown = false;
            }
            return;
        }
    }

    /** Animation and motion of the frame. */
    public void update()
    {
        animFrame++;
        if (animFrame >= ANIM_LENGTH && nextAnim >= 0)
        {
            anim = nextAnim;
            nextAnim = -1;
            animFrame = 0;
        }
        if (scripted)
        {
            // action is the script's walking speed, a quarter unit per tick per step.
            if (action != 0)
            {
                vx = (flags & 1) != 0 ? -action << 6 : action << 6;
            }
            x += vx;
            y += vy;
            return;
        }
        switch (type)
        {
        case PLAYER:
            updatePlayer();
            return;
        case ENEMY:
        case FLYER:
            updateFoe();
            return;
        case HAZARD:
            // Back and forth over params[0] tiles: params[2] is the offset in units, params[3]
            // the direction (1 = back).
            int range = params[0] << 4;
            if (range > 0)
            {
                params[2] += params[3] == 0 ? 1 : -1;
                if (params[2] >= range)
                {
                    params[3] = 1;
                } else if (params[2] <= 0)
                {
                    params[3] = 0;
                }
            }
            x = homeX + (params[2] << 8);
            return;
        case CHECKPOINT:
            play(state == USED ? 1 : 0);
            return;
        case SWITCH:
            play(state == USED ? 7 : 6);
            return;
        case FRONT:
            if (state == HIDDEN)
            {
                GameScreen.removeActor(this);
            }
            return;
        }
    }

    private void control()
    {
        if (state == DEAD || (flags & HELD) != 0)
        {
            return;
        }
        int held = GameScreen.keyHeld;
        int pressed = GameScreen.keyJustPressed;
        // Time power: with the bar full, '0' stops everyone else until the power runs out.
        if ((pressed & K_POWER) != 0 && powerMode)
        {
            frozen = true;
            powerMode = false;
        }
        if (state == HURT)
        {
            return;
        }
        int tap = GameScreen.tapState;
        // A double tap of left or right runs until the direction is let go.
        if (tap == 4 || tap == 6)
        {
            running = true;
            GameScreen.tapState = 0;
        }
        int dir = (held & K_LEFT) != 0 ? -1 : ((held & K_RIGHT) != 0 ? 1 : 0);
        if (dir == 0)
        {
            running = false;
        }
        if (state == ATTACK)
        {
            if (onGround)
            {
                vx = 0;
            }
            return;
        }
        if (dir != 0)
        {
            face(dir);
        }
        if ((pressed & K_FIRE) != 0 || ((pressed & K_PAD) != 0 && strike(dir, 0)))
        {
            state = ATTACK;
            setAnim(A_ATTACK);
            if (onGround)
            {
                vx = 0;
            }
            return;
        }
        boolean jump = (pressed & K_JUMP) != 0;
        // A new key replaces the held one, so with no direction a jump and the air keep the pace.
        if (dir != 0 || (onGround && !jump))
        {
            vx = dir * (running ? RUN : WALK);
        }
        if (jump)
        {
            if (onGround)
            {
                vy = -JUMP;
            } else if (tap == 2 && !doubleJumped)
            {
                // A double tap of up jumps again in the air.
                vy = -JUMP2;
                doubleJumped = true;
            }
        }
        if (tap == 2)
        {
            GameScreen.tapState = 0;
        }
    }

    private void updatePlayer()
    {
        if ((flags & HELD) != 0)
        {
            vx = 0;
            vy = 0;
            frozen = false;
            return;
        }
        if (frozen && --params[5] <= 0)
        {
            params[5] = 0;
            frozen = false;
        }
        if (invulnerable > 0)
        {
            invulnerable--;
        }
        if (state != DEAD && health <= 0)
        {
            die();
        }
        if (state == ATTACK)
        {
            if (animFrame == 2)
            {
                strike(side(), PLAYER_DAMAGE);
            }
            if (isAnimDone())
            {
                state = NORMAL;
            }
        } else if (state == HURT && isAnimDone())
        {
            state = NORMAL;
        }
        fall();
        if (state != ATTACK && state != HURT && state != DEAD)
        {
            // Also ends state 27, which a cutscene may leave.
            state = NORMAL;
            play(onGround ? (vx != 0 ? A_WALK : A_IDLE) : (vy < 0 ? A_JUMP : A_FALL));
        }
        powerMode = !frozen && params[5] >= 100;
    }

    private void chase()
    {
        vx = 0;
        if (state != NORMAL)
        {
            return;
        }
        Actor p = player;
        int dx = (p.x - x) >> 8;
        if (p.state == DEAD || Math.abs(dx) > 128 || Math.abs((p.y - y) >> 8) > 48)
        {
            return;
        }
        face(dx);
        if (Math.abs(dx) > REACH - 2)
        {
            vx = dx < 0 ? -FOE_WALK : FOE_WALK;
        } else if (cooldown == 0)
        {
            state = ATTACK;
            setAnim(A_ATTACK);
        }
    }

    private void hover()
    {
        vx = 0;
        vy = 0;
        if (state != NORMAL)
        {
            return;
        }
        Actor p = player;
        // Aims its underside 8 units above the player's feet.
        int dx = (p.x - x) >> 8;
        int dy = (p.y - (8 << 8) - y) >> 8;
        if (p.state == DEAD || Math.abs(dx) > 160)
        {
            return;
        }
        face(dx);
        vx = dx > 2 ? FLY : (dx < -2 ? -FLY : 0);
        vy = dy > 2 ? FLY >> 1 : (dy < -2 ? -FLY >> 1 : 0);
        if (cooldown == 0 && touches(p))
        {
            p.hurt(FLYER_DAMAGE, x);
            cooldown = 14;
        }
    }

    private void updateFoe()
    {
        if ((flags & 0x800000) != 0)
        {
            return;
        }
        if (state == DEAD)
        {
            if (isAnimDone())
            {
                GameScreen.removeActor(this);
                return;
            }
        } else if (state == ATTACK)
        {
            if (animFrame == 6 && strike(side(), 0))
            {
                player.hurt(ENEMY_DAMAGE, x);
            }
            if (isAnimDone())
            {
                state = NORMAL;
                cooldown = 10;
            }
        } else if (state == HURT && isAnimDone())
        {
            state = NORMAL;
        }
        if (cooldown > 0)
        {
            cooldown--;
        }
        if (type == FLYER)
        {
            x += vx;
            y += vy;
        } else
        {
            fall();
        }
        if (state == NORMAL)
        {
            play(vx != 0 ? A_WALK : A_IDLE);
        }
    }

    /** Takes a blow from the actor at fromX. */
    private void hurt(int damage, int fromX)
    {
        if (state == DEAD || invulnerable > 0 || (flags & HELD) != 0)
        {
            return;
        }
        health -= damage;
        if (this == player)
        {
            invulnerable = 16;
            GameScreen.setShakeTicks(4);
            GameScreen.playSound(-1);
        } else
        {
            player.params[5] = Math.min(100, player.params[5] + 10);
        }
        if (health <= 0)
        {
            health = 0;
            die();
            return;
        }
        state = HURT;
        setAnim(A_HURT);
        vx = x < fromX ? -KNOCK : KNOCK;
    }

    private void die()
    {
        state = DEAD;
        setAnim(A_DIE);
        vx = 0;
        if (this == player)
        {
            frozen = false;
            dying = true;
        }
    }

    /**
     * For the player: hits every living enemy within reach on side (-1 left, 1 right) with damage.
     * For an enemy: whether the player is within reach. Either way true when someone was there.
     */
    private boolean strike(int side, int damage)
    {
        if (side == 0)
        {
            return false;
        }
        if (this != player)
        {
            return inReach(player, side);
        }
        boolean found = false;
        for (int i = 0; i < GameScreen.actorCount; i++)
        {
            Actor a = GameScreen.actors[i];
            if ((a.type == ENEMY || a.type == FLYER) && a.state != DEAD && inReach(a, side))
            {
                found = true;
                if (damage > 0)
                {
                    a.hurt(damage, x);
                }
            }
        }
        return found;
    }

    private boolean inReach(Actor a, int side)
    {
        int ahead = ((a.x - x) >> 8) * side;
        return a.state != DEAD && ahead > -a.halfWidth && ahead < REACH + a.halfWidth
                && a.y - (a.height << 8) < y && y - (height << 8) < a.y;
    }

    /** Whether the living, free player's body overlaps this one. */
    private boolean touches(Actor p)
    {
        return p.state != DEAD && (p.flags & HELD) == 0
                && Math.abs((p.x - x) >> 8) < p.halfWidth + halfWidth
                && p.y - (p.height << 8) < y && y - (height << 8) < p.y;
    }

    private void face(int dir)
    {
        if (dir < 0)
        {
            flags |= 1;
        } else
        {
            flags &= ~1;
        }
    }

    private int side()
    {
        return (flags & 1) != 0 ? -1 : 1;
    }

    private void play(int n)
    {
        if (anim != n)
        {
            setAnim(n);
        }
    }

    /** Gravity, then motion against the map, one axis at a time. */
    private void fall()
    {
        vy = Math.min(vy + GRAVITY, MAX_FALL);
        if (vx != 0 && !move(vx, 0))
        {
            vx = 0;
        }
        onGround = false;
        if (!move(0, vy))
        {
            if (vy > 0)
            {
                onGround = true;
                doubleJumped = false;
                y &= ~0xFF;
            }
            vy = 0;
        }
    }

    /** Moves by (dx, dy), or up to the wall in the way; false when a wall stopped it. */
    private boolean move(int dx, int dy)
    {
        if (!blocked(x + dx, y + dy))
        {
            x += dx;
            y += dy;
            return true;
        }
        int sx = dx > 0 ? 256 : (dx < 0 ? -256 : 0);
        int sy = dy > 0 ? 256 : (dy < 0 ? -256 : 0);
        for (int n = Math.abs(dx + dy) >> 8; n > 0 && !blocked(x + sx, y + sy); n--)
        {
            x += sx;
            y += sy;
        }
        return false;
    }

    /** Whether the body at (px, py) overlaps a solid tile; outside the map is solid. */
    private boolean blocked(int px, int py)
    {
        int left = (px >> 8) - halfWidth;
        int bottom = py >> 8;
        for (int row = (bottom - height) >> 4; row <= (bottom - 1) >> 4; row++)
        {
            for (int col = left >> 4; col <= (left + 2 * halfWidth - 1) >> 4; col++)
            {
                if (GameScreen.getTileFlags(col, row) != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
}

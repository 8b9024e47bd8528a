/*
 * Plays level 0 of the story through key presses, taps and direct calls on the live game, then
 * checks the game's statics and the player's Actor. Positions are fixed point with 8 fraction
 * bits, so world x 40 is stored as 40 << 8. Progress carries from test to test: t06 opens level 1,
 * which t07 needs, and t99 destroys the MIDlet, so it must stay last. Because of the name order,
 * t15 runs after t14 even though it sits earlier in the file. Most tests call Play.startStory(0)
 * to return to the level's start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story as a player plays it, then the rules play rests on. One game
 * runs for the whole class, in name order; each test gets to its level itself (Play). Level 0 (data/levels/l00.txt):
 * start x 40, sign 88, checkpoints 120 and 520, pickup 168, wall 224..240, enemies 296 and 472,
 * platform 320..416 at y 176..192, finish zone 616; the floor is at y 240 (world units).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    /**
     * Actor type codes, used with Play.find and compared against Actor.type.
     */
    static final int ENEMY = 458754;
    static final int PICKUP = 6;
    static final int CHECKPOINT = 9;
    /**
     * The floor's y in the same fixed point; a player standing on the floor has exactly this y.
     */
    static final int FLOOR = 240 << 8;

    /**
     * Reads Actor.player anew on each call rather than keeping a reference.
     */
    static Actor player()
    {
        return Actor.player;
    }

    /** A new game on a fresh record loads level 0, its intro can be skipped. */
    @Test
    public void t01_newGameLoadsFirstLevelAndSkipsIntro()
    {
        Play.toMenu();
        Phone.select(1);
        Phone.press(-5);
        assertTrue("story menu", Play.in(6, 1));
        assertEquals("continue is disabled on a fresh record: cursor on new game", 2, GameScreen.menuPos);
        Phone.press(-5);
        Play.enterLoadedLevel(0);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals("level 0 map width", 40, GameScreen.mapWidth);
        assertEquals("player at the start", 40 << 8, player().x);
        assertEquals(FLOOR, player().y);
        Phone.waitUntil("the intro caption (table-3 text 0)", () -> GameScreen.cutscene && GameScreen.hintText == 0);
        Play.skipIntro();
        assertEquals(-1, GameScreen.hintText);
        assertEquals("player free after the skip", 0, player().flags & 0x20000000);
        // playTime rising over three frames shows that state 16 is actually running, not just
        // entered.
        int ticks = GameScreen.playTime;
        Phone.frames(3);
        assertEquals(16, GameScreen.gameState);
        assertTrue("play runs", GameScreen.playTime > ticks);
    }

    /** Walk both ways, jump and land on the floor. */
    @Test
    public void t02_moveAndJump()
    {
        Play.startStory(0);
        int x = player().x;
        Play.hold(-4, 6);
        // Six frames of holding right must cover at least 16 world units. Bit 0 of flags is the
        // facing: 0 right, 1 left.
        assertTrue("right moves right", player().x >= x + (16 << 8));
        assertEquals("faces right", 0, player().flags & 1);
        x = player().x;
        Play.hold(-3, 3);
        assertTrue("left moves left", player().x < x);
        assertEquals("faces left", 1, player().flags & 1);
        Phone.press(-1);
        // One press of up already lifts the player more than 16 units above the floor. Landing is
        // when y is back at FLOOR and vy is 0.
        assertTrue("up jumps", player().y < FLOOR - (16 << 8));
        Phone.waitUntil("landing", () -> player().y == FLOOR && player().vy == 0);
    }

    /** Walking right passes the hint sign, the checkpoint and the pickup. */
    @Test
    public void t03_hintCheckpointAndPickup()
    {
        Play.startStory(0);
        Actor checkpoint = Play.find(CHECKPOINT);
        Actor pickup = Play.find(PICKUP);
        int pickups = GameScreen.pickupCount;
        // keyPressed is called directly so right stays held across the waits. The player passes
        // the sign at 88, the checkpoint at 120 and the pickup at 168 in that order, so once the
        // pickup is gone the hint has come and gone and the checkpoint is used.
        cMIDlet.gameScreen.keyPressed(-4);
        Phone.waitUntil("the sign's hint (table-3 text 2)", () -> GameScreen.panelHintId == 2);
        Phone.waitUntil("the pickup taken", () -> !Play.has(pickup));
        cMIDlet.gameScreen.keyReleased(-4);
        // 87 is the HUD message the pickup shows. State 4 marks a used checkpoint, and respawnX
        // takes its x.
        assertEquals("pickup message", 87, GameScreen.hudMessageId);
        assertEquals("pickup counted", pickups + 1, GameScreen.pickupCount);
        assertEquals("hint gone once past the sign", -1, GameScreen.panelHintId);
        assertEquals("checkpoint used", 4, checkpoint.state);
        assertEquals("respawn point at the checkpoint", checkpoint.x, GameScreen.respawnX);
    }

    /** Three blows kill an enemy; it dies, is removed and fills the power bar. */
    @Test
    public void t04_fightEnemy()
    {
        Play.startStory(0);
        Actor enemy = Play.find(ENEMY);
        int enemies = GameScreen.enemyCount;
        // Standing 20 units left of the enemy, each '5' lands a blow. Each round waits for the
        // health drop and for the player to return to state 1, so the next press starts a fresh
        // attack. Power rises 10 per hit, giving 30 after three.
        player().x = enemy.x - (20 << 8);
        for (int i = 0; i < 3; i++)
        {
            int health = enemy.health;
            Phone.press('5');
            Phone.waitUntil("the blow", () -> enemy.health < health);
            Phone.waitUntil("the attack over", () -> player().state == 1);
        }
        assertEquals("dead", 9, enemy.state);
        Phone.waitUntil("the body removed", () -> !Play.has(enemy));
        assertEquals(enemies - 1, GameScreen.enemyCount);
        assertEquals("power from three hits", 30, player().params[5]);
    }

    /** Killed by an enemy, continue at the checkpoint; killed again, quit to the menu. */
    @Test
    public void t05_deathContinueAndQuit()
    {
        Play.startStory(0);
        Actor checkpoint = Play.find(CHECKPOINT);
        // Walking right until the first checkpoint is used makes it the respawn point.
        Play.holdUntil(-4, "the checkpoint", () -> checkpoint.state == 4);
        Actor enemy = Play.find(ENEMY);
        // A player would need ten blows to get here.
        player().health = 10;
        // A blow takes 10 (see t14), so with health 10 one blow kills. At 24 units from the enemy
        // the player waits and is struck.
        player().x = enemy.x - (24 << 8);
        Phone.waitUntil("the enemy's blow kills", () -> player().state == 9);
        Phone.waitUntil("the death panel", () -> GameScreen.roundOver == 1);
        // On the death panel -7 continues at the checkpoint with full health and counts one retry.
        // -6 instead asks to quit (state 17, menu 9), where row 1 confirms.
        Phone.press(-7);
        assertEquals("playing again", 0, GameScreen.roundOver);
        assertEquals("one retry counted", 1, GameScreen.deathCount);
        assertEquals("back at the checkpoint", checkpoint.x, player().x);
        assertEquals(100, player().health);
        assertEquals(1, player().state);
        player().health = 0;
        Phone.waitUntil("the death panel", () -> GameScreen.roundOver == 1);
        Phone.press(-6);
        assertTrue("quit confirmation", Play.in(17, 9));
        Phone.select(1);
        Phone.press(-5);
        Phone.waitUntil("the main menu", () -> Play.in(6, 0));
    }

    /**
     * The finish zone ends level 0: ending pages, score screen with rank and record, the next
     * level opened and saved, its scene unlocked, then level 1 loads.
     */
    @Test
    public void t06_levelEndScoreAndNextLevel() throws Exception
    {
        Play.startStory(0);
        // From x 590 the finish zone at 616 is a short walk right. Reaching it gives state 18,
        // four ending pages each closed with -5.
        player().x = 590 << 8;
        Play.holdUntil(-4, "the level's end", () -> GameScreen.gameState == 18);
        for (int page = 0; page < 4; page++)
        {
            assertEquals("ending page " + page, 18, GameScreen.gameState);
            Phone.press(-5);
        }
        Phone.waitUntil("the score screen", () -> GameScreen.gameState == 19 && GameScreen.stateTimer >= 0);
        int score = GameScreen.levelScore;
        assertTrue(score > 0);
        assertEquals("record", score, GameScreen.highScores[0]);
        assertEquals("level 1 opened", 2, GameScreen.levelsUnlocked);
        // The expected rank text is 107 below midRankScores[0], 108 below topRankScores[0], and
        // 109 otherwise. For example, 1500 against thresholds of 1000 and 2000 expects text 108.
        int rank = score < GameScreen.midRankScores[0] ? 107 : score < GameScreen.topRankScores[0] ? 108 : 109;
        assertTrue("rank shown", Phone.drawn.contains(TextTable.get(1, rank)));
        assertTrue("new record shown", Phone.drawn.contains(TextTable.get(1, 54)));
        Phone.press(-5);
        // Record bytes checked: 23 holds the levels opened, 25..28 level 0's best score read
        // little-endian, bit 1 of byte 6 marks level 0 cleared, and byte 24 holds the current
        // level once level 1 loads.
        byte[] record = Phone.record();
        assertEquals("saved: level 1 opened", 2, record[23]);
        assertEquals("saved: level 0's best score", score, readInt(record, 25));
        assertEquals("saved: level 0 cleared once", 2, record[6] & 2);
        // After the score screen comes the unlocked scene, state 8, with bit 1 of Actor.unlocked
        // set. -7 leaves it, and level 1 loads.
        assertEquals("the unlocked scene", 8, GameScreen.gameState);
        assertEquals(2, Actor.unlocked & 2);
        Phone.press(-7);
        Play.enterLoadedLevel(1);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals("saved: current level", 1, Phone.record()[24]);
    }

    /** Continue loads the saved level; new game goes through the group and level lists. */
    @Test
    public void t07_continueAndLevelSelect()
    {
        // Relies on t06 having opened level 1; run alone, this test stops here.
        assertTrue("needs level 1 opened by t06", GameScreen.levelsUnlocked >= 2);
        Play.toMenu();
        Phone.select(1);
        Phone.press(-5);
        // Continue, row 1, is now enabled, so the cursor starts on it, and it loads the saved
        // level 1.
        assertEquals("continue enabled", 1, GameScreen.menuPos);
        Phone.press(-5);
        Play.enterLoadedLevel(1);
        Play.toMenu();
        Phone.select(1);
        Phone.press(-5);
        // New game, row 2, goes to the group list (state 11) and then the level list (state 12)
        // with the saved level selected; up moves to level 0.
        Phone.select(2);
        Phone.press(-5);
        assertEquals("group list", 11, GameScreen.gameState);
        Phone.press(-5);
        assertEquals("level list", 12, GameScreen.gameState);
        assertEquals("the saved level preselected", 1, GameScreen.currentLevel);
        Phone.press(-1);
        assertEquals(0, GameScreen.currentLevel);
        Phone.press(-5);
        Play.enterLoadedLevel(0);
    }

    /** Pause menu: resume, options, help, restart and quit each with its confirmation, exit declined. */
    @Test
    public void t08_pauseMenu()
    {
        Play.startStory(0);
        Phone.press(-7);
        // Pause menu rows as used here: 1 resume, 2 options, 3 help, 4 restart, 5 quit, 6 exit. In
        // each confirmation, row 2 declines and returns to the pause menu, and row 1 accepts.
        assertTrue("pause menu", Play.in(17, 5));
        Phone.press(-5);
        assertEquals("resumed", 16, GameScreen.gameState);
        Play.hold(-4, 6);
        Phone.press(-7);
        Phone.select(2);
        Phone.press(-5);
        assertTrue("options", Play.in(17, 3));
        Phone.press(-7);
        assertTrue(Play.in(17, 5));
        Phone.select(3);
        Phone.press(-5);
        assertEquals("help pages", 9, GameScreen.gameState);
        Phone.press(-7);
        assertTrue(Play.in(17, 5));
        Phone.select(4);
        Phone.press(-5);
        assertTrue("restart asks", Play.in(17, 8));
        assertEquals("no preselected", 2, GameScreen.menuPos);
        Phone.press(-5);
        assertTrue(Play.in(17, 5));
        // The player walked right before pausing, so x past 40 shows that the declined restart
        // kept the run. The accepted restart puts him back at 40.
        assertTrue(player().x > 40 << 8);
        Phone.select(4);
        Phone.press(-5);
        Phone.select(1);
        Phone.press(-5);
        assertEquals("restarted", 16, GameScreen.gameState);
        assertEquals("back at the start", 40 << 8, player().x);
        Play.skipIntro();
        Phone.press(-7);
        Phone.select(6);
        Phone.press(-5);
        assertTrue("exit asks", Play.in(17, 6));
        Phone.select(2);
        Phone.press(-5);
        assertTrue(Play.in(17, 5));
        Phone.select(5);
        Phone.press(-5);
        assertTrue("quit asks", Play.in(17, 9));
        Phone.select(2);
        Phone.press(-5);
        assertTrue(Play.in(17, 5));
        Phone.select(5);
        Phone.press(-5);
        Phone.select(1);
        Phone.press(-5);
        Phone.waitUntil("the main menu", () -> Play.in(6, 0));
    }

    /** Hidden during play the game stops and opens the pause menu; shown again, it resumes from there. */
    @Test
    public void t09_hideAndShow()
    {
        Play.startStory(0);
        // hideNotify is called directly. 400 ms later the frame count must not have moved and the
        // pause menu must already be open. showNotify keeps the pause with the cursor on resume,
        // and play goes on only after -5.
        cMIDlet.gameScreen.hideNotify();
        Phone.sleep(100);
        int frames = Phone.frames;
        Phone.sleep(400);
        assertTrue("pause menu", Play.in(17, 5));
        assertEquals("no frames while hidden", frames, Phone.frames);
        cMIDlet.gameScreen.showNotify();
        Phone.frames(3);
        assertTrue("still paused", Play.in(17, 5));
        assertEquals("on resume", 1, GameScreen.menuPos);
        Phone.press(-5);
        assertEquals("playing", 16, GameScreen.gameState);
        int x = player().x;
        Play.hold(-4, 3);
        assertTrue(player().x > x);
    }

    /** The six clips are loaded; sound and vibration follow their options. */
    @Test
    public void t10_soundMusicAndVibration() throws Exception
    {
        // Each clip stream must start with the MIDI file header "MThd". reset puts the stream back
        // so the game's own reads start from the header again.
        for (int i = 0; i < 6; i++)
        {
            byte[] head = new byte[4];
            GameScreen.soundStreams[i].read(head);
            GameScreen.soundStreams[i].reset();
            assertEquals("clip " + i + " is MIDI", "MThd", new String(head, "ISO-8859-1"));
        }
        int[] vibrations = new int[1];
        org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        // A Proxy over the Device interface counts vibrate calls and forwards every call, vibrate
        // included, to the real device. The finally block puts the real device back.
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
            device.getClass().getClassLoader(), new Class<?>[] {org.microemu.device.Device.class}, (proxy, m, args) -> {
                if (m.getName().equals("vibrate"))
                {
                    vibrations[0]++;
                }
                return m.invoke(device, args);
            }));
        try
        {
            Play.startStory(0);
            // Sound is off from the no answered at the sound prompt. Options row 1 turns it on,
            // plays confirm clip 5 and saves byte 0 as 1; row 3 turns vibration off.
            assertFalse("sound off (answered no)", GameScreen.soundOn);
            assertNull("no player without sound", GameScreen.soundPlayer);
            Phone.press(-7);
            Phone.select(2);
            Phone.press(-5);
            Phone.press(-5);
            assertTrue("sound on", GameScreen.soundOn);
            assertNotNull("confirm clip plays", GameScreen.soundPlayer);
            assertEquals(5, GameScreen.currentSound);
            assertEquals("sound saved", 1, Phone.record()[0]);
            Phone.select(3);
            Phone.press(-5);
            assertFalse("vibration off", GameScreen.vibrationOn);
            Phone.press(-7);
            // Restart, row 4 then yes, starts level 0's tune, sound 1.
            Phone.select(4);
            Phone.press(-5);
            Phone.select(1);
            Phone.press(-5);
            assertEquals("level 0 tune", 1, GameScreen.currentSound);
            assertNotNull(GameScreen.soundPlayer);
            Play.skipIntro();
            Actor enemy = Play.find(ENEMY);
            player().x = enemy.x - (24 << 8);
            Phone.waitUntil("a blow", () -> player().health < 100);
            // With vibration off a blow must not vibrate. Turning the option back on vibrates once
            // to show it.
            assertEquals("no vibration with the option off", 0, vibrations[0]);
            Phone.press(-7);
            Phone.select(2);
            Phone.press(-5);
            Phone.select(3);
            Phone.press(-5);
            assertTrue("vibration on", GameScreen.vibrationOn);
            assertEquals("vibrates to show it", 1, vibrations[0]);
            Phone.press(-7);
            Phone.select(1);
            Phone.press(-5);
            // Past the 500 ms the game leaves between two vibrations.
            Phone.sleep(600);
            int health = player().health;
            int before = vibrations[0];
            Phone.waitUntil("another blow", () -> player().health < health);
            assertEquals("a blow vibrates", before + 1, vibrations[0]);
        }
        finally
        {
            org.microemu.device.DeviceFactory.setDevice(device);
        }
    }

    /** The touch pad beside the player walks and hits, the bottom band jumps, the soft key pauses. */
    @Test
    public void t11_touchControls()
    {
        Play.startStory(0);
        int x = player().x;
        // The pad point is 20 right of and 30 above Actor.touchPadX and touchPadY. A press held
        // there for five frames walks right, and once released x stays put over two frames.
        int padX = Actor.touchPadX + 20;
        int padY = Actor.touchPadY - 30;
        cMIDlet.gameScreen.pointerPressed(padX, padY);
        Phone.frames(5);
        cMIDlet.gameScreen.pointerReleased(padX, padY);
        Phone.frames(2);
        assertTrue("walked right", player().x > x);
        x = player().x;
        Phone.frames(2);
        assertEquals("stops when let go", x, player().x);
        for (int jump = 1; jump <= 2; jump++)
        {
            // A tap at (120, 310) in the bottom band jumps. The second round shows a new tap works
            // again after landing.
            Phone.tap(120, 310);
            Phone.frames(2);
            assertTrue("tap " + jump + " jumps", player().y < FLOOR);
            Phone.waitUntil("landing", () -> player().y == FLOOR && player().vy == 0);
        }
        Actor enemy = Play.find(ENEMY);
        player().x = enemy.x - (20 << 8);
        Phone.frames(1);
        int health = enemy.health;
        // A quick tap on the same pad point, now next to the enemy, hits it.
        Phone.tap(Actor.touchPadX + 20, Actor.touchPadY - 30);
        Phone.waitUntil("the enemy hit", () -> enemy.health < health);
        // A tap at (230, 310) pauses. A tap 10 below menuTop, the field Phone.get reads, lands on
        // row 1, resume.
        Phone.tap(230, 310);
        assertTrue("paused", Play.in(17, 5));
        Phone.tap(120, (Integer) Phone.get("menuTop") + 10);
        assertEquals("resumed by tapping its row", 16, GameScreen.gameState);
    }

    /** Script commands (GameScreen.handleEvent; 255 is in t06 and t14): health and power clamps, groups, scripts. */
    @Test
    public void t15_scriptCommands()
    {
        Play.startStory(0);
        // -7 opens the pause menu first, so the event checks run while paused. The -5 further down
        // resumes play on row 1.
        Phone.press(-7);
        Actor p = player();
        // Each step lists the event, its amount and the expected value. 241 takes 30 from 100 to
        // leave 70, and 100 more stops at 0. 242 adds 30 to give 30, and 100 more stops at 100.
        // The second loop repeats the same steps with 243 and 244 on power, params[5], starting
        // from 100.
        int[][] steps = {{241, 30, 70}, {241, 100, 0}, {242, 30, 30}, {242, 100, 100}};
        for (int[] step : steps)
        {
            GameScreen.handleEvent(step[0], step[1]);
            assertEquals("health after " + step[0] + " " + step[1], step[2], p.health);
        }
        p.params[5] = 100;
        for (int[] step : steps)
        {
            GameScreen.handleEvent(step[0] + 2, step[1]);
            assertEquals("power after " + (step[0] + 2) + " " + step[1], step[2], p.params[5]);
        }
        Actor front101 = new Actor(131079, 3, 80, 200, new int[] {101});
        Actor front102 = new Actor(131079, 3, 90, 200, new int[] {102});
        int fronts = GameScreen.frontCount;
        // Event 101 with 1 is expected to act only on the actor with parameter 101: it goes to
        // state 5 and frontCount drops by one, while the actor with 102 stays in state 1.
        GameScreen.handleEvent(101, 1);
        Phone.press(-5);
        Phone.waitUntil("group 101 gone", () -> GameScreen.frontCount == fronts - 1);
        assertEquals("group 102 untouched", 1, front102.state);
        assertEquals(5, front101.state);
        // Play.onFrame runs the call within a frame. Event 400 starts script 0, a cutscene, which
        // skipIntro then ends.
        Play.onFrame(() -> GameScreen.handleEvent(400, 0));
        assertTrue("400 starts script 0", GameScreen.cutscene);
        Play.skipIntro();
    }

    /** Checkpoint save and restore: removed actors stay removed, later ones come back, the player respawns there. */
    @Test
    public void t12_checkpointSaveAndRestore()
    {
        Play.startStory(0);
        Actor pickup = Play.find(PICKUP);
        Actor enemy = Play.find(ENEMY);
        Actor bonus = Play.find(131080);
        Actor checkpoint = null;
        // The loop keeps the last checkpoint in actor order, not the first.
        for (int i = 0; i < GameScreen.actorCount; i++)
        {
            if (GameScreen.actors[i].type == CHECKPOINT)
            {
                checkpoint = GameScreen.actors[i];
            }
        }
        Actor last = checkpoint;
        // Order matters: the pickup and the enemy are removed before the checkpoint is triggered
        // from 10 units to its left, and the bonus is taken after. Death then shows which removals
        // the checkpoint saved.
        player().x = pickup.x;
        Phone.waitUntil("the pickup taken", () -> !Play.has(pickup));
        Play.kill(enemy);
        player().x = last.x - (10 << 8);
        Phone.waitUntil("the last checkpoint", () -> last.state == 4);
        player().x = bonus.x;
        player().y = bonus.y;
        Phone.waitUntil("the bonus taken", () -> !Play.has(bonus));
        player().health = 0;
        Phone.waitUntil("the death panel", () -> GameScreen.roundOver == 1);
        Phone.press(-7);
        assertEquals("respawn at the checkpoint", last.x, player().x);
        assertEquals(last.y, player().y);
        // After the respawn the actors are looked up by serial: only those removed before the
        // checkpoint may stay gone.
        assertNull("pickup taken before it stays gone", serial(pickup.serial));
        assertNull("enemy killed before it stays gone", serial(enemy.serial));
        assertNotNull("bonus taken after it is back", serial(bonus.serial));
        assertEquals("the checkpoint stays used", 4, serial(last.serial).state);
        // A fresh start of level 0 drops the checkpoint, so the player is back at 40 and the
        // pickup has returned.
        Play.startStory(0);
        assertEquals("a restart forgets the checkpoint", 40 << 8, player().x);
        assertNotNull(serial(pickup.serial));
    }

    /**
     * Linear search over the first actorCount slots. It returns null when no actor has the serial,
     * which is how a removed actor shows.
     */
    static Actor serial(int serial)
    {
        for (int i = 0; i < GameScreen.actorCount; i++)
        {
            if (GameScreen.actors[i].serial == serial)
            {
                return GameScreen.actors[i];
            }
        }
        return null;
    }

    /** Collision against tile attributes: floor, wall, ceiling, and outside the map. */
    @Test
    public void t13_collision()
    {
        Play.startStory(0);
        // getTileFlags(column, row) gives 1 for solid, 0 for passable and -1 off the map on any
        // side; column 40 is one past mapWidth 40.
        assertEquals("floor tile solid", 1, GameScreen.getTileFlags(3, 15));
        assertEquals("air passable", 0, GameScreen.getTileFlags(3, 14));
        for (int[] cell : new int[][] {{-1, 14}, {40, 14}, {3, -1}, {3, 17}})
        {
            assertEquals("outside the map", -1, GameScreen.getTileFlags(cell[0], cell[1]));
        }
        assertEquals("stands on the floor", FLOOR, player().y);
        // From x 200, ten frames of holding right end at 219, 5 units short of the wall's edge at
        // 224.
        player().x = 200 << 8;
        Play.hold(-4, 10);
        assertEquals("the wall at x 224 stops him", 224 - 5, player().x >> 8);
        player().x = 368 << 8;
        // top is a one-element array because the lambda may only capture effectively final locals.
        // It keeps the smallest y seen, and the wait ends on landing after a rise.
        int[] top = {FLOOR};
        Play.holdUntil(-1, "a jump under the platform", () -> {
            top[0] = Math.min(top[0], player().y);
            return player().y == FLOOR && player().vy == 0 && top[0] < FLOOR;
        });
        // At x 368 the platform, y 176..192, is overhead. The jump's highest y is 220, which is 28
        // below the platform's underside at 192.
        assertEquals("the platform above stops his head", 192 + 28, top[0] >> 8);
    }

    /** Damage and death: a blow takes 10, health ends at 0, death waits for its animation, then the panel. */
    @Test
    public void t14_damageAndDeath()
    {
        Play.startStory(0);
        Actor enemy = Play.find(ENEMY);
        player().x = enemy.x - (24 << 8);
        Phone.waitUntil("a blow", () -> player().health < 100);
        assertEquals(90, player().health);
        // From health 5 the next blow of 10 leaves 0, not -5.
        player().health = 5;
        Phone.waitUntil("death", () -> player().state == 9);
        assertEquals(0, player().health);
        assertFalse(player().isAnimDone());
        assertEquals("no panel before the animation ends", 0, GameScreen.roundOver);
        // Event 255 sent during the death animation must not finish the level, so the state stays
        // 16. The panel comes only once isAnimDone.
        Play.onFrame(() -> GameScreen.handleEvent(255, 0));
        assertEquals("a dead player does not finish", 16, GameScreen.gameState);
        Phone.waitUntil("the panel", () -> GameScreen.roundOver == 1);
        assertTrue(player().isAnimDone());
    }

    /** Exit from the pause menu, confirmed, ends the game and destroys the MIDlet (last: nothing runs after it). */
    @Test
    public void t99_exitFromPauseMenu()
    {
        Play.startStory(0);
        Phone.press(-7);
        Phone.select(6);
        Phone.press(-5);
        // Row 6 is exit and row 1 confirms it. The key goes in through keyPressed, after which the
        // game loop ends in state 0 and the MIDlet context becomes null.
        Phone.select(1);
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(cMIDlet.instance));
        cMIDlet.gameScreen.keyPressed(-5);
        Phone.waitUntil("the game loop ended", () -> GameScreen.gameState == 0);
        Phone.waitUntil("the MIDlet destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(cMIDlet.instance) == null);
    }

    /**
     * Reads a little-endian 32-bit value at at. The top byte needs no mask because shifting it
     * left 24 moves its sign-extended bits out of the int: byte 0x80 gives 0x80000000.
     */
    static int readInt(byte[] b, int at)
    {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;

/** Play-side moves on top of Phone: held keys, back to the main menu, start a story level. */
final class Play
{
    private static boolean started;

    private static boolean hooked;

    private static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Runs task on the painting thread right after a frame (the game's logic runs inside paint), so
     * it never races the game, and waits for it.
     */
    static void onFrame(Runnable task)
    {
        if (!hooked)
        {
            DisplayComponent display = (DisplayComponent) Phone.get(Phone.class, null, "display");
            // The display keeps one listener: Phone's goes on first.
            DisplayRepaintListener phone = (DisplayRepaintListener) Phone.get(display.getClass(), display,
                "displayRepaintListener");
            display.addDisplayRepaintListener(image -> {
                phone.repaintInvoked(image);
                for (Runnable r; (r = tasks.poll()) != null;)
                {
                    r.run();
                }
            });
            hooked = true;
        }
        AtomicReference<Object> done = new AtomicReference<Object>();
        tasks.add(() -> {
            try
            {
                task.run();
                done.set(Boolean.TRUE);
            }
            catch (RuntimeException e)
            {
                done.set(e);
            }
        });
        Phone.waitUntil("a frame", () -> done.get() != null);
        if (done.get() instanceof RuntimeException)
        {
            throw (RuntimeException) done.get();
        }
    }

    /** Holds key down until cond holds (fails after 10 s), then lets it go. */
    static void holdUntil(int key, String what, BooleanSupplier cond)
    {
        Phone.waitUntil("input unlocked", () -> GameScreen.keyDelay == 0);
        cMIDlet.gameScreen.keyPressed(key);
        try
        {
            Phone.waitUntil(what, cond);
        }
        finally
        {
            cMIDlet.gameScreen.keyReleased(key);
        }
        Phone.frames(1);
    }

    static void hold(int key, int frames)
    {
        int end = Phone.frames + frames;
        holdUntil(key, frames + " frames", () -> Phone.frames >= end);
    }

    /** The first actor of type in the canvas's actor list, or null. */
    static Actor find(int type)
    {
        for (int i = 0; i < GameScreen.actorCount; i++)
        {
            if (GameScreen.actors[i].type == type)
            {
                return GameScreen.actors[i];
            }
        }
        return null;
    }

    /** Puts the player just left of foe, facing it, and strikes until it is dead and gone. */
    static void kill(Actor foe)
    {
        Actor.player.x = foe.x - (20 << 8);
        Actor.player.flags &= ~1;
        for (int i = 0; i < 8 && foe.state != 9; i++)
        {
            Phone.waitUntil("ready to strike", () -> Actor.player.state == 1);
            Phone.press('5');
        }
        Phone.waitUntil("the body removed", () -> !has(foe));
    }

    static boolean has(Actor a)
    {
        for (int i = 0; i < GameScreen.actorCount; i++)
        {
            if (GameScreen.actors[i] == a)
            {
                return true;
            }
        }
        return false;
    }

    static boolean in(int state, int menu)
    {
        return GameScreen.gameState == state && GameScreen.menuIndex == menu;
    }

    /** Starts the game on the first call and answers the sound prompt. */
    static void boot()
    {
        if (!started)
        {
            Phone.toMainMenu();
            started = true;
        }
    }

    /** Back to the main menu the way a player gets there: skip, pause, quit, confirm, back. */
    static void toMenu()
    {
        boot();
        for (int i = 0; i < 20 && !in(6, 0); i++)
        {
            int state = GameScreen.gameState;
            if (state == 16 && GameScreen.challengeMode && GameScreen.phase == 0)
            {
                Phone.press('5');
            } else if (state == 16)
            {
                Phone.press(GameScreen.roundOver != 0 ? -6 : -7);
            } else if (state == 17 && GameScreen.menuIndex == 5)
            {
                Phone.select(5);
                Phone.press(-5);
            } else if (state == 17 && GameScreen.menuIndex == 9)
            {
                Phone.select(1);
                Phone.press(-5);
            } else if (state == 14 || state == 15)
            {
                Phone.waitUntil("the level loaded", () -> GameScreen.stateTimer > 2);
                Phone.press(-5);
            } else if (state == 20)
            {
                // A key ends a message after its first second; '0' does nothing on the menu after it.
                Phone.sleep(1100);
                if (GameScreen.gameState == 20)
                {
                    Phone.press('0');
                }
            } else if (state == 18 || state == 19 || state == 21)
            {
                Phone.press(-5);
            } else
            {
                Phone.press(-7);
            }
        }
        Phone.waitUntil("the main menu", () -> in(6, 0) && GameScreen.keyDelay == 0);
    }

    /** Waits for the loading screen, then presses a key: play starts. */
    static void enterLoadedLevel(int level)
    {
        Phone.waitUntil("level " + level + " loaded", () -> GameScreen.gameState == 15 && GameScreen.stateTimer > 2);
        assertEquals("level loaded", level, GameScreen.levelIndex);
        Phone.press('5');
        Phone.waitUntil("play", () -> GameScreen.gameState == 16);
    }

    /** Lets the level's opening cutscene reach its stand-in actor, then skips it with the right soft key. */
    static void skipIntro()
    {
        Phone.waitUntil("the intro cutscene", () -> GameScreen.cutscene && GameScreen.scriptObjects != null
            && GameScreen.scriptObjects[0] != null);
        Phone.press(-7);
        Phone.waitUntil("the intro skipped", () -> !GameScreen.cutscene && GameScreen.keyDelay == 0);
        // The skip leaves the player 8 units up: let him land.
        Phone.frames(4);
    }

    /** Story, new game, the level from the group and level lists, intro skipped: the player is free. */
    static void startStory(int level)
    {
        boot();
        if (GameScreen.gameState == 15 && GameScreen.currentLevel == level && !GameScreen.challengeMode)
        {
            enterLoadedLevel(level);
            skipIntro();
            return;
        }
        if (GameScreen.gameState == 16 && !GameScreen.challengeMode && GameScreen.currentLevel == level)
        {
            // Already in it: continue after a death, skip a cutscene, then restart from the pause
            // menu (the shorter way to a fresh level).
            if (GameScreen.roundOver != 0)
            {
                Phone.press(-7);
            }
            if (GameScreen.cutscene)
            {
                skipIntro();
            }
            Phone.press(-7);
            Phone.select(4);
            Phone.press(-5);
            Phone.select(1);
            Phone.press(-5);
            skipIntro();
            return;
        }
        toMenu();
        Phone.select(1);
        Phone.press(-5);
        Phone.select(2);
        Phone.press(-5);
        if (GameScreen.gameState == 11)
        {
            for (int i = 0; i < 4 && GameScreen.selectedWorld != level / 3; i++)
            {
                Phone.press(-2);
            }
            Phone.press(-5);
        }
        if (GameScreen.gameState == 12)
        {
            for (int i = 0; i < 4 && GameScreen.currentLevel != level; i++)
            {
                Phone.press(-2);
            }
            Phone.press(-5);
        }
        if (GameScreen.currentLevel != level)
        {
            fail("level " + level + " is not open (levels open: " + GameScreen.levelsUnlocked + ")");
        }
        enterLoadedLevel(level);
        skipIntro();
    }
}

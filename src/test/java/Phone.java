import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game started once per JVM in MicroEmulator, in-process and without a display, and driven as
 * a player drives it: key presses, taps, and what the game shows and keeps.
 */
final class Phone
{
    /** gameState after each painted frame, one entry per change. */
    static final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());

    /** Lines of text the game drew into its back buffer since the last clear(). */
    static final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());

    /** The top y at which each of those lines was drawn last. */
    static final Map<String, Integer> drawnAt = new ConcurrentHashMap<String, Integer>();

    /** Frames painted so far. */
    static volatile int frames;

    private static DisplayComponent display;

    /** Starts cMIDlet once per JVM, notes each frame, and notes the text drawn into the back buffer. */
    static synchronized void start()
    {
        if (display != null)
        {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
            "320", "cMIDlet"});
        EmulatorContext context = (EmulatorContext) get(Common.class, MIDletBridge.getMicroEmulator(), "emulatorContext");
        display = context.getDisplayComponent();
        display.addDisplayRepaintListener(image -> {
            int state = GameScreen.gameState;
            if (states.isEmpty() || states.get(states.size() - 1) != state)
            {
                states.add(state);
            }
            frames++;
        });
        waitUntil("the game canvas", () -> cMIDlet.gameScreen != null && GameScreen.offGraphics != null);
        // The back buffer as it was, but noting the text drawn into it.
        J2SEMutableImage image = (J2SEMutableImage) GameScreen.offImage;
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        GameScreen.offGraphics = new J2SEDisplayGraphics(g, image)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                drawn.add(s);
                drawnAt.put(s, y);
                super.drawString(s, x, y, anchor);
            }
        };
    }

    /** Starts the game if need be and gets to the main menu: "no" to the sound prompt, back out of the rest. */
    static void toMainMenu()
    {
        start();
        waitUntil("the menus", () -> GameScreen.gameState >= 5 && GameScreen.gameState <= 10);
        for (int i = 0; i < 5 && (GameScreen.gameState != 6 || GameScreen.menuIndex != 0); i++)
        {
            if (GameScreen.gameState == 6 && GameScreen.menuIndex == 7)
            {
                select(2);
                press(-5);
            }
            else
            {
                press(GameScreen.gameState == 5 ? '5' : -7);
            }
        }
        waitUntil("the main menu", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 0);
    }

    /** Polls cond every 10 ms for up to 10 s; fails naming what it waited for. */
    static void waitUntil(String what, BooleanSupplier cond)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (gameState " + GameScreen.gameState + ", menu "
                    + GameScreen.menuIndex + ", item " + GameScreen.menuPos + ", states " + states + ")");
            }
            sleep(10);
        }
    }

    static void frames(int n)
    {
        int target = frames + n;
        waitUntil(n + " frames", () -> frames >= target);
    }

    /** A key pressed and let go a frame later, once the game takes keys again. */
    static void press(int key)
    {
        waitUntil("input unlocked", () -> GameScreen.keyDelay == 0);
        cMIDlet.gameScreen.keyPressed(key);
        frames(2);
        cMIDlet.gameScreen.keyReleased(key);
        frames(1);
    }

    static void tap(int x, int y)
    {
        waitUntil("input unlocked", () -> GameScreen.keyDelay == 0);
        cMIDlet.gameScreen.pointerPressed(x, y);
        frames(2);
        cMIDlet.gameScreen.pointerReleased(x, y);
        frames(1);
    }

    /** Moves the menu cursor with up and down until it is on item. */
    static void select(int item)
    {
        for (int i = 0; i < 10 && GameScreen.menuPos != item; i++)
        {
            press(-2);
        }
        if (GameScreen.menuPos != item)
        {
            fail("the cursor never reached item " + item + " of menu " + GameScreen.menuIndex);
        }
    }

    /** Taps the middle of the line of text the game drew last as label. */
    static void tapText(String label)
    {
        Integer y = drawnAt.get(label);
        if (y == null)
        {
            fail("\"" + label + "\" is not on the screen");
        }
        tap(120, y + 6);
    }

    static void clear()
    {
        drawn.clear();
        drawnAt.clear();
        states.clear();
    }

    /** How many pixels of the rectangle the display shows in colour rgb. */
    static int count(int x, int y, int w, int h, int rgb)
    {
        int n = 0;
        for (int i = x; i < x + w; i++)
        {
            for (int j = y; j < y + h; j++)
            {
                if (pixel(i, j) == rgb)
                {
                    n++;
                }
            }
        }
        return n;
    }

    /** RGB of a pixel of what the phone's display shows. */
    static int pixel(int x, int y)
    {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** The game's saved record: the first record of its store, or null. */
    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("POPWW", false);
        try
        {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            return records.hasNextElement() ? records.nextRecord() : null;
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Calls one of GameScreen's private static methods. */
    static Object call(String name, Object... args) throws Throwable
    {
        return call(GameScreen.class, name, args);
    }

    /** Calls one of a class's private static methods. */
    static Object call(Class<?> type, String name, Object... args) throws Throwable
    {
        for (Method m : type.getDeclaredMethods())
        {
            if (m.getName().equals(name))
            {
                try
                {
                    return open(m).invoke(null, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A private static field of GameScreen. */
    static Object get(String name)
    {
        return get(GameScreen.class, null, name);
    }

    static Object get(Class<?> type, Object owner, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            return open(f).get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static <T extends AccessibleObject> T open(T member)
    {
        member.setAccessible(true);
        return member;
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}

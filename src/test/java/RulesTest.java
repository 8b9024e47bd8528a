/*
 * Drives the running game through the Phone harness to check low-level rules: menu cursor
 * skipping, the resource pack's index, run-length decoding, the saved record, the key-to-bit
 * mapping with double taps, and touch taps. Several tests change shared static state, such as a
 * menu's flag array, the record store and a system property, and put it back in finally blocks so
 * later tests find the game as it was. Game methods are reached by name through Phone.call. One
 * test also loads a second copy of GameScreen whose resource streams return at most 7 bytes per
 * read or skip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the menus, packs, saves and keys rest on, called in the running game. */
public class RulesTest
{
    @Test
    public void menuCursorSkipsDisabledAndHiddenItems()
    {
        Phone.toMainMenu();
        // On a fresh game Story's "continue" is disabled.
        Phone.select(1);
        Phone.press(-5);
        assertEquals(1, GameScreen.menuIndex);
        assertEquals("entering skips the disabled item", 2, GameScreen.menuPos);
        Phone.press(-1);
        assertEquals(2, GameScreen.menuPos);
        Phone.press(-2);
        assertEquals(2, GameScreen.menuPos);
        // Back out to the main menu before the Options flags are changed below.
        Phone.press(-7);

        // menus[3] is the array the game itself navigates, so flag changes made here take effect
        // at once; the clone keeps the original words for the finally block.
        int[] options = GameScreen.menus[3];
        int[] saved = options.clone();
        // The assertions below expect 0x10000 on row 1 to make it disabled (skipped but still
        // drawn) and 0x20000 on row 3 to make it hidden (skipped and not drawn).
        options[1] |= 0x10000;
        options[3] |= 0x20000;
        try
        {
            Phone.select(3);
            Phone.clear();
            Phone.press(-5);
            // Two frames let the menu draw, so Phone.drawn holds its texts after the clear.
            Phone.frames(2);
            assertEquals("entering skips the disabled item", 2, GameScreen.menuPos);
            assertTrue("disabled items are drawn", Phone.drawn.contains(GameScreen.getMenuText(14)));
            assertFalse("hidden items are not", Phone.drawn.contains(GameScreen.getMenuText(16)));
            // Path with row 1 disabled and row 3 hidden: down from 2 skips 3 to 4, down from 4
            // wraps past 1 to 2, up from 2 wraps past 1 to 4, and up from 4 skips 3 back to 2.
            Phone.press(-2);
            assertEquals("down skips the hidden item", 4, GameScreen.menuPos);
            Phone.press(-2);
            assertEquals("and wraps past the disabled one", 2, GameScreen.menuPos);
            Phone.press(-1);
            assertEquals("up wraps past the disabled one", 4, GameScreen.menuPos);
            Phone.press(-1);
            assertEquals("and skips the hidden one", 2, GameScreen.menuPos);
        }
        finally
        {
            // The saved words are copied back into the same array rather than replacing it, so
            // every reference to menus[3] sees the restored flags; -7 then leaves the menu.
            System.arraycopy(saved, 0, options, 0, saved.length);
            Phone.press(-7);
        }
    }

    @Test
    public void packReadsEntriesUpToTheLastAndRefusesTheRest() throws Throwable
    {
        Phone.toMainMenu();
        // The pack opens with a little-endian 16-bit entry count n, then n little-endian 32-bit
        // offsets, then the data. Each offset is relative to the data start at 2 + 4n, so with n =
        // 3 the data starts at byte 14.
        DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/d2"));
        byte[] pack = new byte[in.available()];
        in.readFully(pack);
        int n = (pack[0] & 0xff) | (pack[1] & 0xff) << 8;
        int data = 2 + 4 * n;
        // Entry i spans offset(i) to offset(i + 1), so the last offset only closes entry n - 2.
        // Index n - 1 has no entry of its own, and readSegment must refuse it, as it refuses -1.
        byte[] first = Arrays.copyOfRange(pack, data + offset(pack, 0), data + offset(pack, 1));
        byte[] last = Arrays.copyOfRange(pack, data + offset(pack, n - 2), data + offset(pack, n - 1));
        // A phone's JAR stream may hand over fewer bytes than asked for in one read or skip.
        Class<?> shortReads = new ShortReads().loadClass("GameScreen");
        // Each check runs with preload both true and false, once on the game's class and once on
        // the short-read copy.
        for (boolean preload : new boolean[] {true, false})
        {
            assertTrue((Boolean) Phone.call("loadResource", "/d2", preload));
            assertEquals(n, GameScreen.resourceCount);
            assertArrayEquals(first, (byte[]) Phone.call("readSegment", 0, true));
            assertArrayEquals("last entry", last, (byte[]) Phone.call("readSegment", n - 2, false));
            assertNull("entry N-1", Phone.call("readSegment", n - 1, false));
            assertNull(Phone.call("readSegment", -1, false));
            // The copy is a separate class with its own statics, so it loads the pack into its own
            // state; its last entry must still match byte for byte.
            assertTrue((Boolean) Phone.call(shortReads, "loadResource", "/d2", preload));
            assertArrayEquals("a few bytes a read", last, (byte[]) Phone.call(shortReads, "readSegment", n - 2, false));
        }
        // "/d9" is expected to be absent. loadResource reports false, and a following readSegment
        // returns null rather than serving the earlier pack.
        assertFalse("missing pack", (Boolean) Phone.call("loadResource", "/d9", true));
        assertNull(Phone.call("readSegment", 0, false));
    }

    /** Loads GameScreen anew, apart from the running game, and hands it its packs 7 bytes a read or skip. */
    private static final class ShortReads extends ClassLoader
    {
        /**
         * The test's own loader is the parent, so every class except GameScreen resolves to the
         * one the running game uses.
         */
        ShortReads()
        {
            super(RulesTest.class.getClassLoader());
        }

        /**
         * Only the first request for GameScreen is defined here. A later request finds it through
         * findLoadedClass in super.loadClass, since defining one name twice in the same loader
         * throws a LinkageError. Every other name goes to the parent.
         */
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            if (!name.equals("GameScreen") || findLoadedClass(name) != null)
            {
                return super.loadClass(name, resolve);
            }
            // The class bytes come from the parent, so the copy is built from the same
            // GameScreen.class file as the game's class.
            try (DataInputStream in = new DataInputStream(getParent().getResourceAsStream("GameScreen.class")))
            {
                byte[] code = new byte[in.available()];
                in.readFully(code);
                return defineClass(name, code, 0, code.length);
            }
            catch (IOException e)
            {
                throw new ClassNotFoundException(name, e);
            }
        }

        /**
         * Class.getResourceAsStream on a class defined by this loader ends up here, so the copy's
         * packs arrive wrapped in the capped stream.
         */
        public InputStream getResourceAsStream(String name)
        {
            return new FilterInputStream(getParent().getResourceAsStream(name))
            {
                // FilterInputStream.read(byte[]) routes through this overload, so array reads of
                // either form get at most 7 bytes and the caller has to loop for the rest.
                public int read(byte[] b, int off, int len) throws IOException
                {
                    return super.read(b, off, Math.min(len, 7));
                }

                // Skips are capped the same way: asking to skip 100 bytes moves 7, and the caller
                // must skip again for the remaining 93.
                public long skip(long n) throws IOException
                {
                    return super.skip(Math.min(n, 7));
                }
            };
        }
    }

    /**
     * Reads the little-endian 32-bit offset of entry i from the index that follows the 2-byte
     * count. For example, the bytes 0x10 0x01 0x00 0x00 give 0x110 = 272.
     */
    private static int offset(byte[] pack, int i)
    {
        int at = 2 + 4 * i;
        return (pack[at] & 0xff) | (pack[at + 1] & 0xff) << 8 | (pack[at + 2] & 0xff) << 16 | (pack[at + 3] & 0xff) << 24;
    }

    @Test
    public void runLengthDecodingCopiesLiteralsAndRepeatsRuns() throws Throwable
    {
        // Phone.start gives a running game for Phone.call to use; decodeRle itself is only handed
        // the arrays.
        Phone.start();
        // Decoding trace: 0x83 has its high bit set, so its low 7 bits (3) copy the literals 1, 2
        // and 0x90, and 0x90 is copied as data, not read as a control byte. Next, 4 repeats 0xc8
        // four times, 0x81 copies the one literal 5, and 0x7f repeats 7 127 times, filling indexes
        // 8..134. That makes 135 bytes, so the last three of the 138 asked for stay 0.
        byte[] coded = {(byte) 0x83, 1, 2, (byte) 0x90, 4, (byte) 0xc8, (byte) 0x81, 5, 0x7f, 7};
        byte[] expected = new byte[138];
        byte[] head = {1, 2, (byte) 0x90, (byte) 0xc8, (byte) 0xc8, (byte) 0xc8, (byte) 0xc8, 5};
        System.arraycopy(head, 0, expected, 0, head.length);
        Arrays.fill(expected, 8, 135, (byte) 7);
        assertArrayEquals("three left at 0", expected, (byte[]) Phone.call("decodeRle", coded, 138));
    }

    @Test
    public void savedRecordRoundTripsOptionsLanguageAndProgress() throws Throwable
    {
        Phone.toMainMenu();
        // The record as it stands is kept so that the finally block can write it back.
        byte[] before = Phone.record();
        try
        {
            set(true, 0x1ff, 300, 7, 12, 9, 8, 98765);
            // Every saved field is first set to a distinct value and written with
            // syncRecords(true). The reset to other values below then proves that the reads which
            // follow come from the record.
            Phone.call("syncRecords", true);
            byte[] record = Phone.record();
            // The record is 65 bytes, and byte 1 holds the language: 1 here for the English set
            // above.
            assertEquals(65, record.length);
            assertEquals("language", 1, record[1]);
            set(false, 1, 0, 0, 1, 1, 0, 0);
            // Reading back must restore every field, including all ten high scores; slot 9 was
            // 98765 + 9.
            Phone.call("syncRecords", false);
            assertTrue(GameScreen.soundOn && GameScreen.english && !GameScreen.hintsOn && !GameScreen.vibrationOn);
            assertEquals(0x1ff, Actor.unlocked);
            assertEquals(300, GameScreen.unlockBits);
            assertEquals(7, GameScreen.round);
            assertEquals(12, GameScreen.maxRound);
            assertEquals(9, GameScreen.levelsUnlocked);
            assertEquals(8, GameScreen.currentLevel);
            assertEquals(98765, GameScreen.bestScore);
            assertEquals(98765 + 9, GameScreen.highScores[9]);

            // Progress out of range in a record is brought back in range.
            record[9] = 40;
            // Byte 9 written as 40 is expected to come back as a maxRound of 15, and byte 23
            // written as 0 as one level unlocked.
            record[23] = 0;
            write(record);
            Phone.call("syncRecords", false);
            assertEquals(15, GameScreen.maxRound);
            assertEquals(1, GameScreen.levelsUnlocked);

            // No record yet: the language follows the phone's locale.
            RecordStore.deleteRecordStore("POPWW");
            System.setProperty("microedition.locale", "en");
            GameScreen.english = false;
            // With the store deleted there is no record to read. english is cleared first, so a
            // true result can only come from the "en" locale.
            Phone.call("syncRecords", false);
            assertTrue(GameScreen.english);
            System.setProperty("microedition.locale", "ru");
            Phone.call("syncRecords", false);
            assertFalse(GameScreen.english);
        }
        finally
        {
            // The property is cleared, and the original bytes are written back even if the store
            // was deleted, then read again so the game's statics match them.
            System.clearProperty("microedition.locale");
            write(before);
            Phone.call("syncRecords", false);
        }
    }

    /**
     * Fills the saved fields with a known pattern. When on is true, sound and English are on and
     * hints and vibration are off. highScores[i] gets high + i, so each slot can be told apart
     * after a round trip.
     */
    private static void set(boolean on, int unlocked, int count, int fade, int blink, int scenes, int level, int high)
    {
        GameScreen.soundOn = on;
        GameScreen.english = on;
        GameScreen.hintsOn = !on;
        GameScreen.vibrationOn = !on;
        Actor.unlocked = unlocked;
        GameScreen.unlockBits = count;
        GameScreen.round = fade;
        GameScreen.maxRound = blink;
        GameScreen.levelsUnlocked = scenes;
        GameScreen.currentLevel = level;
        GameScreen.bestScore = high;
        for (int i = 0; i < 10; i++)
        {
            GameScreen.highScores[i] = high + i;
        }
    }

    private static void write(byte[] record) throws Exception
    {
        // Opening with create set to true brings back a store deleted above. An empty store gets a
        // new record; otherwise the first id the enumeration returns is overwritten, so the record
        // is replaced rather than added beside it.
        RecordStore store = RecordStore.openRecordStore("POPWW", true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(record, 0, record.length);
        }
        else
        {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0, record.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void keysMapToOneBitEachAndDoubleTapsPairUp() throws Throwable
    {
        Phone.toMainMenu();
        // Codes and bits pair up by index, and each key gets one bit of its own. The digit keys
        // checked next take bits 0..9.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, '*', '#'};
        int[] bits = {0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x40000, 0x80000};
        for (int i = 0; i < codes.length; i++)
        {
            assertEquals(bits[i], Phone.call("mapKeyCode", codes[i]));
        }
        for (int d = 0; d <= 9; d++)
        {
            assertEquals(1 << d, Phone.call("mapKeyCode", '0' + d));
        }
        // A key outside the map gives 0.
        assertEquals(0, Phone.call("mapKeyCode", 'a'));
        // The keypad's 8 and 2 move the cursor like down and up.
        Phone.select(1);
        Phone.press('8');
        assertEquals(2, GameScreen.menuPos);
        Phone.press('2');
        assertEquals(1, GameScreen.menuPos);

        GameScreen screen = cMIDlet.gameScreen;
        // Sleeping 600 ms lets earlier presses fall out of the double-tap window, so the first
        // press here starts a new pair.
        Phone.sleep(600);
        screen.keyPressed(-1);
        // '2' pairs with up, so up then '2' gives tapState 2, and a third up starts over at 1. In
        // the same way '4' pairs with left to give 4.
        screen.keyPressed('2');
        assertEquals("up twice is a double tap", 2, GameScreen.tapState);
        screen.keyPressed(-1);
        assertEquals("a third press starts a new pair", 1, GameScreen.tapState);
        screen.keyPressed('4');
        screen.keyPressed(-3);
        assertEquals(4, GameScreen.tapState);
        screen.keyPressed(-4);
        // The right press and the '6' are 600 ms apart, too far to pair, so '6' counts on its own
        // and gives 5.
        Phone.sleep(600);
        screen.keyPressed('6');
        assertEquals("too slow for a double tap", 5, GameScreen.tapState);
        // Releasing the key and running two frames settles the input before the menu row is
        // selected again.
        screen.keyReleased('6');
        Phone.frames(2);
        Phone.select(1);
    }

    @Test
    public void tapsOnRowsSoftKeysAndPageArrowsBecomeTheirKeys()
    {
        Phone.toMainMenu();
        Phone.select(1);
        Phone.clear();
        Phone.press(-5);
        Phone.frames(2);
        // On a fresh game's Story menu, text 9 is the disabled row. Tapping it must leave the game
        // in state 6 with menu 1 still open.
        Phone.tapText(GameScreen.getMenuText(9));
        assertEquals("a disabled row does nothing", 6, GameScreen.gameState);
        assertEquals(1, GameScreen.menuIndex);
        // (230, 315) is the right soft key's label; tapping it acts like -7.
        Phone.tap(230, 315);
        assertEquals("right soft key: back", 0, GameScreen.menuIndex);

        Phone.select(3);
        Phone.clear();
        Phone.press(-5);
        Phone.frames(2);
        boolean hints = GameScreen.hintsOn;
        Phone.tapText(GameScreen.getMenuText(3));
        assertEquals("the title does nothing", hints, GameScreen.hintsOn);
        // A tap on a row both moves the cursor there (row 4 for text 18) and acts on it, here
        // flipping hintsOn. The tap on the title just before changes nothing.
        Phone.tapText(GameScreen.getMenuText(18));
        assertEquals(4, GameScreen.menuPos);
        assertEquals("the row tapped is acted on", !hints, GameScreen.hintsOn);
        Phone.press(-7);

        // Row 5 of the main menu leads to the help menu, and row 3 there leads to the info pages,
        // state 9.
        Phone.select(5);
        Phone.press(-5);
        Phone.select(3);
        Phone.press(-5);
        Phone.waitUntil("the info pages", () -> GameScreen.gameState == 9);
        // The page arrows sit near y 311, right at x 140 and left at x 100, and each tap turns one
        // page.
        Phone.tap(140, 311);
        assertEquals("right arrow", 1, GameScreen.sceneIndex);
        Phone.tap(100, 311);
        assertEquals("left arrow", 0, GameScreen.sceneIndex);
        // A tap delivers both press and release, so one frame later keyHeld must be 0.
        Phone.frames(1);
        assertEquals("no key stays held after a tap", 0, GameScreen.keyHeld);
        // Each right soft key tap steps back one level: from the pages to the help menu, then to
        // the main menu.
        Phone.tap(230, 315);
        Phone.waitUntil("the help menu", () -> GameScreen.gameState == 6);
        Phone.tap(230, 315);
        Phone.waitUntil("the main menu", () -> GameScreen.menuIndex == 0);
    }
}

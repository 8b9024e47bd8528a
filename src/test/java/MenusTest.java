/*
 * Opens each main menu entry from the main menu with Phone's key presses, then checks GameScreen's
 * static fields, the saved record and the lines of text drawn into the back buffer. Most tests go
 * in through open and come out through back, so each one starts and ends on the main menu of the
 * one game shared by the class. The tests run in name order, and t5 comes last because it destroys
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each opened from the main menu: options, high scores, help, about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    /** Opens main menu item and checks it brought up state. */
    private static void open(int item, int state)
    {
        Phone.toMainMenu();
        Phone.select(item);
        // Clearing here means drawn holds only text painted after the key that opens the entry.
        Phone.clear();
        Phone.press(-5);
        Phone.waitUntil("state " + state, () -> GameScreen.gameState == state);
        // Two more frames make sure the new screen has been painted before a caller reads
        // Phone.drawn.
        Phone.frames(2);
    }

    /** Right soft key back to the main menu, the cursor where it was. */
    private static void back(int item)
    {
        Phone.press(-7);
        Phone.waitUntil("the main menu", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 0);
        // The cursor must come back on the item that was opened: open(3, 6) is followed by
        // back(3).
        assertEquals(item, GameScreen.menuPos);
    }

    private static String line(int table, int id)
    {
        // Only the first line of a text is compared, because drawn gets one entry per drawString
        // call.
        return GameScreen.lookupText(table, id).split("\n")[0];
    }

    @Test
    public void t1_optionsToggleSoundLanguageVibrationHints() throws Exception
    {
        open(3, 6);
        assertEquals(3, GameScreen.menuIndex);

        Phone.select(1);
        Phone.press(-5);
        assertTrue(GameScreen.soundOn);
        // Byte 0 of the record holds sound, 1 the language, 2 hints and 3 vibration, one flag per
        // byte.
        assertEquals("sound saved", 1, Phone.record()[0]);
        assertTrue(Phone.drawn.contains(GameScreen.lookupText(0, 14)));
        Phone.press(-5);
        assertEquals(0, Phone.record()[0]);

        Phone.select(2);
        String title = GameScreen.lookupText(0, 3);
        boolean english = GameScreen.english;
        // Cleared so that the contains check below sees only text drawn after the language switch.
        Phone.clear();
        Phone.press(-5);
        Phone.frames(2);
        assertNotEquals(english, GameScreen.english);
        // Text 0/3 read before the switch must differ afterwards, which shows that the tables were
        // reloaded.
        assertNotEquals("texts reloaded", title, GameScreen.lookupText(0, 3));
        assertTrue("menu redrawn in the new language", Phone.drawn.contains(GameScreen.lookupText(0, 3)));
        assertEquals("language saved", GameScreen.english ? 1 : 0, Phone.record()[1]);

        Phone.select(3);
        Phone.press(-5);
        assertFalse(GameScreen.vibrationOn);
        assertEquals("vibration saved", 0, Phone.record()[3]);
        // Taken just before the key, so a lastVibrateTime at or after it shows the vibration came
        // from this toggle.
        long before = System.currentTimeMillis();
        Phone.press(-5);
        assertTrue(GameScreen.vibrationOn);
        assertTrue("vibrates when turned on", GameScreen.lastVibrateTime >= before);

        Phone.select(4);
        Phone.clear();
        Phone.press(-5);
        Phone.frames(2);
        assertFalse(GameScreen.hintsOn);
        assertEquals("hints saved", 0, Phone.record()[2]);
        assertTrue(Phone.drawn.contains(GameScreen.lookupText(0, 19)));
        back(3);
    }

    @Test
    public void t2_highScoresListRanksAndChallengeRecord()
    {
        Phone.toMainMenu();
        // Seeds levels 2 and 3 with a mid and a top score, so rows 2 and 3 show rank texts 108 and
        // 109, while level 1 keeps 0 and text 107.
        GameScreen.highScores[1] = GameScreen.midRankScores[1];
        GameScreen.highScores[2] = GameScreen.topRankScores[2];
        GameScreen.bestScore = 777;
        open(4, 7);
        List<String> drawn = Phone.drawn;
        // Entry 0 is the title, and each row after it takes five entries.
        assertEquals(GameScreen.lookupText(0, 4), drawn.get(0));
        // Each row: group, ".", level, score, rank.
        assertEquals(drawn.subList(1, 6).toString(), "[1, ., 1, 0, " + GameScreen.lookupText(1, 107) + "]");
        assertEquals(drawn.subList(6, 11).toString(),
            "[1, ., 2, " + GameScreen.midRankScores[1] + ", " + GameScreen.lookupText(1, 108) + "]");
        assertEquals(drawn.subList(11, 16).toString(),
            "[1, ., 3, " + GameScreen.topRankScores[2] + ", " + GameScreen.lookupText(1, 109) + "]");
        // Row 10 starts at 1 + 9 * 5 = 46, and it is group 4, level 1, so the list runs three
        // levels to a group.
        assertEquals("ten rows", "[4, ., 1, 0, " + GameScreen.lookupText(1, 107) + "]", drawn.subList(46, 51).toString());
        // The challenge record is drawn as text 1/55 followed by the best score, here 777.
        assertTrue(drawn.contains(GameScreen.lookupText(1, 55) + 777));
        back(4);
    }

    @Test
    public void t3_helpScenesStayLockedAndInfoPagesTurn() throws Throwable
    {
        open(5, 6);
        assertEquals(4, GameScreen.menuIndex);
        Phone.select(2);
        Phone.clear();
        Phone.press(-5);
        Phone.waitUntil("the scene viewer", () -> GameScreen.gameState == 8);
        Phone.frames(2);
        assertEquals(7, GameScreen.sceneIndex);
        assertTrue("scene 1 is open", Phone.drawn.contains(line(1, 96)));
        Phone.clear();
        Phone.press(-4);
        Phone.frames(2);
        assertEquals(8, GameScreen.sceneIndex);
        assertTrue("scene 2 says locked", Phone.drawn.contains(line(1, 105)));
        assertFalse(Phone.drawn.contains(line(1, 97)));
        // sceneUnlocked is a private GameScreen field, read through reflection.
        assertEquals("and is not played", false, Phone.get("sceneUnlocked"));
        Phone.press(-7);
        Phone.waitUntil("the help menu", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 4);

        Phone.select(3);
        Phone.clear();
        Phone.press(-5);
        Phone.waitUntil("the info pages", () -> GameScreen.gameState == 9);
        Phone.frames(2);
        assertTrue(Phone.drawn.contains(line(1, 77)));
        Phone.clear();
        Phone.press(-4);
        Phone.frames(2);
        assertTrue(Phone.drawn.contains(line(1, 78)));
        Phone.clear();
        // Pressing left twice from page 2 goes back to page 1 and then wraps to the last page,
        // whose first line is text 1/79.
        Phone.press(-3);
        Phone.press(-3);
        Phone.frames(2);
        assertTrue("left from the first page wraps", Phone.drawn.contains(line(1, 79)));
        Phone.press(-7);
        Phone.waitUntil("the help menu", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 4);
        back(5);
    }

    @Test
    public void t4_aboutScrollsTheCreditsWithTheVersion()
    {
        // The version comes from the MIDlet's application properties, and About must show the same
        // string.
        String version = cMIDlet.instance.getAppProperty("MIDlet-Version");
        open(6, 10);
        assertEquals(version, GameScreen.version);
        assertTrue(Phone.drawn.contains(GameScreen.lookupText(1, 111)));
        assertTrue("version line", Phone.drawn.contains(GameScreen.lookupText(1, 113) + version));
        int at = GameScreen.scrollY;
        Phone.frames(5);
        // Five frames at 2 each give 10, and the range up to 14 allows for a frame or two painted
        // while waiting.
        assertTrue("scrolls 2 a frame", GameScreen.scrollY - at >= 10 && GameScreen.scrollY - at <= 14);
        // Calling keyPressed directly keeps '0' held across frames, which Phone.press would let go
        // of.
        cMIDlet.gameScreen.keyPressed('0');
        Phone.frames(1);
        at = GameScreen.scrollY;
        Phone.frames(5);
        cMIDlet.gameScreen.keyReleased('0');
        // At least 30 over five frames means at least 6 per frame while the key is held.
        assertTrue("a held key scrolls faster", GameScreen.scrollY - at >= 30);
        back(6);
    }

    @Test
    public void t5_exitAsksThenSavesAndDestroysTheMidlet() throws Exception
    {
        open(7, 6);
        assertEquals(6, GameScreen.menuIndex);
        assertEquals("cursor on \"no\"", 2, GameScreen.menuPos);
        // Confirming "no" goes back to the main menu, where the cursor still sits on Exit, so the
        // next press reopens the question.
        Phone.press(-5);
        Phone.waitUntil("the main menu", () -> GameScreen.menuIndex == 0);
        Phone.press(-5);
        Phone.select(1);
        // A score that only the exit save can have written to the record.
        GameScreen.bestScore = 4321;
        // The last key: no frames follow it.
        cMIDlet.gameScreen.keyPressed(-5);
        MIDlet midlet = cMIDlet.instance;
        // This polls the private destroyed flag of MicroEmulator's MIDlet class.
        Phone.waitUntil("notifyDestroyed", () -> (Boolean) Phone.get(MIDlet.class, midlet, "destroyed"));
        byte[] record = Phone.record();
        // Bytes 18 and 19 hold the best score low byte first: 4321 is 0x10E1, stored as 0xE1 then
        // 0x10.
        assertEquals("saved on exit", 4321, (record[18] & 0xff) | (record[19] & 0xff) << 8);
    }
}

/*
 * Runs the game from a fresh start to the main menu and checks each stage. It covers the intro and
 * splash, credits, loading bar, sound prompt and press-any-key screen, then moves on the menu by
 * keys, soft keys and taps, and the cheat key sequence. Tests run in name order, t1 to t3, and
 * each brings the game to its own starting point through Phone.start or Phone.toMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start up to the main menu, the menu itself, the cheat sequence. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @Test
    public void t1_startRunsIntroCreditsLoadingThenSoundPrompt()
    {
        Phone.start();
        // The wait also accepts any later state, so a start that has already left the splash does
        // not time out. The pixel checks then run only while state 1 is still showing.
        Phone.waitUntil("the splash", () -> GameScreen.gameState > 1 || GameScreen.gameState == 1 && GameScreen.introStep > 19);
        if (GameScreen.gameState == 1)
        {
            // The bars have made way for the splash logo.
            assertEquals("the splash logo", 0x7a1010, Phone.pixel(70, 140));
            assertEquals(0xe8c060, Phone.pixel(120, 160));
        }
        // The state check below reads Phone.states from the first 1, so entries recorded before
        // the intro are ignored.
        Phone.waitUntil("the first menu", () -> GameScreen.gameState == 6);
        Phone.frames(2);
        // 1 intro bars and splash, 2 the credits pages, 4 the loading bar, 6 a menu.
        assertEquals(Arrays.asList(1, 2, 4, 6), Phone.states.subList(Phone.states.indexOf(1), Phone.states.size()));
        assertEquals("credits pages shown", 2, GameScreen.sceneIndex);
        assertTrue("loading bar filled", GameScreen.lastProgressBar >= 30);
        assertEquals("the sound prompt", 7, GameScreen.menuIndex);
        assertEquals("cursor on \"no\" while sound is off", 2, GameScreen.menuPos);
        assertTrue(Phone.drawn.containsAll(Arrays.asList(GameScreen.lookupText(0, 37), GameScreen.lookupText(0, 38),
            GameScreen.lookupText(0, 39))));
    }

    @Test
    public void t2_pressAnyKeyThenMainMenuByKeysSoftKeysAndTaps()
    {
        Phone.start();
        Phone.waitUntil("the sound prompt", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 7);
        // Row 2 of the sound prompt answers no. The game then stops on state 5 until any key is
        // pressed, here '9'.
        Phone.select(2);
        Phone.press(-5);
        Phone.waitUntil("the press-any-key screen", () -> GameScreen.gameState == 5);
        Phone.frames(5);
        assertEquals("waits for a key", 5, GameScreen.gameState);
        Phone.press('9');
        Phone.waitUntil("the main menu", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 0);
        assertEquals(1, GameScreen.menuPos);

        Phone.press(-2);
        assertEquals(2, GameScreen.menuPos);
        // From row 2, up twice goes to row 1 and then wraps to 7, the main menu's last row; down
        // from 7 wraps back to 1.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals("up from the first item wraps", 7, GameScreen.menuPos);
        Phone.press(-2);
        assertEquals(1, GameScreen.menuPos);

        Phone.press(-5);
        assertEquals("Story", 1, GameScreen.menuIndex);
        Phone.frames(2);
        Phone.clear();
        // Going back leaves the cursor on the row that was entered: 1 for Story here, 3 for
        // Options below.
        Phone.press(-7);
        assertEquals("right soft key goes back", 0, GameScreen.menuIndex);
        assertEquals(1, GameScreen.menuPos);

        Phone.frames(2);
        Phone.tapText(GameScreen.lookupText(0, 3));
        assertEquals("tapping Options opens it", 3, GameScreen.menuIndex);
        assertSame(GameScreen.menus[3], GameScreen.currentMenu);
        Phone.frames(2);
        Phone.tap(230, 315);
        assertEquals("tapping the right soft key label goes back", 0, GameScreen.menuIndex);
        assertEquals(3, GameScreen.menuPos);
    }

    @Test
    public void t3_cheatSequenceOnTheMenuOpensEverything() throws Exception
    {
        Phone.toMainMenu();
        // The sequence is broken twice: '0' is not part of it, and the single down is followed by
        // left. So it never completes and nothing unlocks.
        int[] wrong = {'0', -1, -1, -2, -3, -3, -4, -4};
        for (int key : wrong)
        {
            Phone.press(key);
        }
        assertEquals("a wrong key restarts the sequence", 6, GameScreen.gameState);
        assertEquals(1, Actor.unlocked);

        int[] cheat = {-1, -1, -2, -2, -3, -3, -4, -4};
        for (int key : cheat)
        {
            Phone.press(key);
        }
        // The full sequence shows the message, state 20, sets unlocked to 0xffff and all 10
        // levels, and saves both: byte 4 as 0xff and byte 23 as 10.
        Phone.waitUntil("the message", () -> GameScreen.gameState == 20);
        Phone.frames(2);
        assertEquals(0xffff, Actor.unlocked);
        assertEquals(10, GameScreen.levelsUnlocked);
        byte[] record = Phone.record();
        assertEquals("scenes saved", (byte) 0xff, record[4]);
        assertEquals("levels saved", 10, record[23]);
        // Over 4000 of the 9600 pixels in the 240 by 40 band at y 140 are expected to be the
        // message's red.
        assertTrue("the message band", Phone.count(0, 140, 240, 40, 0xff1111) > 4000);
        Phone.waitUntil("the menu after the message", () -> GameScreen.gameState == 6);
        assertEquals(0, GameScreen.menuIndex);

        // Entering the same sequence again switches the cheat off, back to unlocked 1 and one
        // level.
        for (int key : cheat)
        {
            Phone.press(key);
        }
        Phone.waitUntil("the message", () -> GameScreen.gameState == 20);
        assertEquals("the sequence again turns it off", 1, Actor.unlocked);
        assertEquals(1, GameScreen.levelsUnlocked);
    }
}

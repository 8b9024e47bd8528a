/*
 * Covers the game's two message paths. The first is the screen shown when saving fails because the
 * phone's record storage has no room. The second is MessageScreen.showMessage, which paints once
 * and then blocks for about two seconds. The first test swaps MicroEmulator's record store manager
 * and puts the old one back in finally, so later tests can save again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The save failure message and MessageScreen.showMessage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest
{
    @Test
    public void t1_fullStorageShowsTheSaveFailureMessage()
    {
        Phone.start();
        // Menu 7 is the sound prompt, and answering it writes the settings record, which is the
        // save that fails here.
        Phone.waitUntil("the sound prompt", () -> GameScreen.gameState == 6 && GameScreen.menuIndex == 7);
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager store = phone.getRecordStoreManager();
        // The phone's storage is full: every write is refused.
        phone.setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public int getSizeAvailable(RecordStoreImpl recordStore)
            {
                // Reporting zero free bytes for every store makes every record write fail.
                return 0;
            }
        });
        try
        {
            Phone.select(2);
            Phone.press(-5);
            Phone.waitUntil("the save failure message", () -> GameScreen.gameState == 23);
            // Ten more frames with no key show that state 23 stays until a key is pressed.
            Phone.frames(10);
            assertEquals("waits for a key", 23, GameScreen.gameState);
            // Colour 0 is black: the whole 240 by 130 top area must be black.
            assertTrue("black screen", Phone.count(0, 0, 240, 130, 0) == 240 * 130);
            // At least 100 pixels that are not black in the text box show that the message was
            // drawn.
            assertTrue("the message text", Phone.count(20, 140, 200, 50, 0) < 200 * 50 - 100);
            Phone.press(-5);
            Phone.waitUntil("the menus after the message", () -> GameScreen.gameState == 5 || GameScreen.gameState == 6);
        }
        finally
        {
            phone.setRecordStoreManager(store);
        }
    }

    @Test
    public void t2_showMessageDrawsFlushesAndHoldsTwoSeconds()
    {
        Phone.toMainMenu();
        // Hold the game loop (one frame every 7 s) so that only the message's flush paints.
        GameScreen.frameDelayFactor = 100;
        Phone.sleep(300);
        int frames = Phone.frames;
        long start = System.currentTimeMillis();
        int flushed;
        try
        {
            MessageScreen.showMessage("Hello");
            // Counted before the loop runs at full speed again.
            flushed = Phone.frames - frames;
        }
        finally
        {
            GameScreen.frameDelayFactor = 1;
        }
        long took = System.currentTimeMillis() - start;
        // The call blocks for about two seconds, and up to 4000 ms is allowed for slow painting.
        assertTrue("held " + took + " ms", took >= 2000 && took < 4000);
        assertEquals("flushed once", 1, flushed);
        // GameCanvas's private offscreenBuffer holds what showMessage painted, because the held
        // loop has not drawn over it.
        J2SEMutableImage buffer = (J2SEMutableImage) Phone.get(GameCanvas.class, cMIDlet.gameScreen, "offscreenBuffer");
        BufferedImage image = (BufferedImage) buffer.getImage();
        assertEquals("red top band", 0xff0000, image.getRGB(120, 2) & 0xffffff);
        assertEquals("white page", 0xffffff, image.getRGB(120, 250) & 0xffffff);
        int red = 0;
        // Counts red pixels in a 60 by 25 box around the screen centre, where the message text is
        // expected.
        for (int x = 90; x < 150; x++)
        {
            for (int y = 140; y < 165; y++)
            {
                if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
                {
                    red++;
                }
            }
        }
        assertTrue("the message in the middle", red > 20);
    }
}

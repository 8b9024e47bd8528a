/*
 * Paints a message over the shared game graphics and shows it for a fixed pause: white 240x320
 * background, a red bar one font line tall at the top, the text centred, then a flush and a
 * blocking wait.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageScreen {

    public static final void showMessage(String message) {
        GameScreen.graphics.setColor(0xffffff);
        GameScreen.graphics.fillRect(0, 0, 240, 320);
        GameScreen.graphics.setClip(0, 0, 240, 320);
        GameScreen.graphics.setColor(0xff0000);
        GameScreen.graphics.fillRect(0, 0, 240, GameScreen.graphics.getFont().getHeight());
        // The text is drawn in the red still set for the bar, with its baseline at the screen's
        // vertical middle.
        GameScreen.graphics.drawString(message,
                (cMIDlet.gameScreen.getWidth() / 2), (cMIDlet.gameScreen.getHeight() / 2),
                Graphics.BASELINE | Graphics.HCENTER);

        cMIDlet.gameScreen.flushGraphics();

        // Keep the message on screen for two seconds.
        long ms;
        // The loop holds the calling thread; yielding only lets other threads run meanwhile.
        for (ms = System.currentTimeMillis(); (System.currentTimeMillis() - ms < 2000l);) {
            Thread.yield();
        }
    }
}

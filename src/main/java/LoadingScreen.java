/*
 * Blanks the 240x320 screen, paints a top bar one font line tall, draws the message centred and
 * flushes it, then stalls the calling thread for two seconds.
 */
import javax.microedition.lcdui.Graphics;
public final class LoadingScreen {

  public static final void showLoadingMessage(String s) {
    GameMain.screenGraphics.setColor(16777215);
    GameMain.screenGraphics.fillRect(0, 0, 240, 320);
    GameMain.screenGraphics.setClip(0, 0, 240, 320);
    GameMain.screenGraphics.setColor(16711680);
    GameMain.screenGraphics.fillRect(0, 0, 240, GameMain.screenGraphics.getFont().getHeight());
    GameMain.screenGraphics.drawString(s, GameMain.instance.getWidth() / 2, GameMain.instance.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
    GameMain.instance.flushGraphics();
    // Each pass of the wait loop yields, so other threads keep running during the pause.
    long time = System.currentTimeMillis();
    while (System.currentTimeMillis() - time < 2000L) Thread.yield();
  }


}

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {

    public static final void showMessage(String message) {
        Screen.graphics.setColor(0xffffff);
        Screen.graphics.fillRect(0, 0, 240, 320);
        Screen.graphics.setClip(0, 0, 240, 320);
        Screen.graphics.setColor(0xff0000);
        Screen.graphics.fillRect(0, 0, 240, Screen.graphics.getFont().getHeight());
        Screen.graphics.drawString(message,
                (Screen.canvas.getWidth() / 2), (Screen.canvas.getHeight() / 2),
                Graphics.BASELINE | Graphics.HCENTER);

        // Nothing drawn above appears until this flush, so without it the two-second wait would
        // keep the old screen up.
        Screen.canvas.flushGraphics();

        // Keep the message on screen for two seconds.
        long ms;
        // This blocks the calling thread; yielding lets other threads run meanwhile.
        for (ms = System.currentTimeMillis(); (System.currentTimeMillis() - ms < 2000l);) {
            Thread.yield();
        }
    }
}

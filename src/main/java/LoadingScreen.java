import com.hellomoto.fullscreen.FullCn;
import com.hellomoto.fullscreen.game.GAMECANVAS;

public final class LoadingScreen {

  /**
   * Draws white over the 240x320 area, a red bar one font line high, and text centred horizontally
   * above the middle, then blocks the caller for two seconds.
   */
  public static final void showLoadingMessage(String s) {
    Game.graphics.setColor(16777215);
    Game.graphics.fillRect(0, 0, 240, 320);
    Game.graphics.setClip(0, 0, 240, 320);
    Game.graphics.setColor(16711680);
    Game.graphics.fillRect(0, 0, 240, Game.graphics.getFont().getHeight());
    Game.graphics.drawString(s, ((FullCn)Game.canvas).getWidth() / 2, ((FullCn)Game.canvas).getHeight() / 2, 65);
    ((GAMECANVAS)Game.canvas).flushGraphics();
    long time = System.currentTimeMillis();
    while (System.currentTimeMillis() - time < 2000L) Thread.yield();
  }


}

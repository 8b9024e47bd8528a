// Stands in for the Motorola phone's fullscreen API (com.hellomoto.fullscreen), which no registry
// serves, so that the game's Motorola version (GameMain, LoadingScreen) builds.
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GAMECANVAS extends FullCn {

  // Drawn by getGraphics() callers, shown by flushGraphics().
  private final Image buffer;

  public GAMECANVAS(boolean suppressKeyEvents) {
    buffer = Image.createImage(getWidth(), getHeight());
  }

  public Graphics getGraphics() {
    return buffer.getGraphics();
  }

  public void flushGraphics() {
    repaint();
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode) {
    KEYPRESSED(keyCode);
  }

  protected void keyRepeated(int keyCode) {
    KEYREPEATED(keyCode);
  }

  protected void keyReleased(int keyCode) {
    KEYRELEASED(keyCode);
  }

  public void KEYPRESSED(int keyCode) {
  }

  public void KEYREPEATED(int keyCode) {
  }

  public void KEYRELEASED(int keyCode) {
  }
}

// Stands in for the Motorola phone's fullscreen API (com.hellomoto.fullscreen), which no registry
// serves, so that the game's Motorola version (GameMain, LoadingScreen) builds.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

  // The phone's canvas covers the whole screen.
  protected FullCn() {
    setFullScreenMode(true);
  }
}

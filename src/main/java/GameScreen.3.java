import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  public static String versionText = "x.x.x";
  private static String appCode = "POPWW";
  public static int gameState;
  public static int tickCount = 0;
  public static boolean returnPending = false;
  public static boolean stateFlag = false;
  public static Sprite font;
  public static Sprite[] sprites;
  public static Sprite[] icons;
  public static Sprite activeSprite;
  public static Actor camera;
  public static Actor helpActor;
  private static int[] sizeTable = {1024, 1024, 2048, 2048, 4096, 4096, 8192, 8192};
  private static boolean initialized = false;
  public static boolean musicEnabled = true;
  public static int redrawState = -1;
  public static boolean suspended = false;
  public static int auxCounter;
  public static int[] auxTable;
  public static boolean soundEnabled = false;
  public static boolean effectsEnabled = true;
  public static boolean altVariant;
  public static Player musicPlayer;
  public static boolean initDone;
  public static boolean loadDone;
  public static Graphics screenGraphics;
  public static int selectedIndex = -1;
  public static int[] lineBuffer = new int[320];
  public static int[] stateStack = new int[8];
  public static int[] stateArgStack = new int[8];
  public static int[] stateExtraStack = new int[8];
  public static int stackTop = -1;
  public static int stackDepth;
  public static int menuStyle;
  public static int[] softKeyIds;
  public static int blinkCounter = 0;
  public static boolean showNotice;
  public static int firstPage = 0;
  public static int lastPage = 1;
  public static int currentPage;
  private static boolean pageUnlocked;
  public static int[] creditOffsets;
  public static int creditScroll;
  public static String[] creditLines = new String[53];
  public static Image creditsImage;
  public static Graphics creditsGraphics;
  public static int levelsUnlocked;
  public static int currentLevel;
  public static int lastWorld;
  public static int selectedWorld;
  public static int levelCount;
  public static int[] bestScores = new int[10];
  public static short[] goldLevels = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
  public static short[] hpLevels = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
  public static boolean inGameMenu;
  public static int extraUnlocks;
  public static int progressLevel;
  public static int scoreBonus;
  public static int highScore;
  public static int activeOption;
  public static int unlockMask;
  public static int loadStep;
  public static int subState;
  public static int effectTimer;
  public static int mapWidth;
  public static int mapHeight;
  public static int loadedMapId;
  public static int offsetX;
  public static int offsetY;
  public static byte[] eventTable;
  public static boolean demoActive;
  public static int demoFrame;
  public static int demoTicks;
  public static int auxValue;
  public static int startX;
  public static int startY;
  public static int statusValue;
  public static Image background;
  public static Graphics backBuffer;
  public static int hintTimer;
  public static int bonusTimer;
  public static int scrollBoost;
  public static int keyState;
  public static int lastKeys;

  // Bit 0x10000 in a command id marks a disabled menu entry.
  private static final void executeCommand(int id) {
    if ((id & 0x10000) != 0) {
      return;
    }
    int command;
    switch (command = id & 0xffff) {
      case 0:
      case 45:
        enterMenu(0);
        return;
      case 1:
        updateMenuAvailability();
        enterMenu(1);
        return;
      case 2:
        updateMenuAvailability();
        enterMenu(2);
        return;
      case 3:
        enterMenu(3);
        return;
      case 4:
        pushState();
        gameState = 7;
        return;
      case 5:
        enterMenu(4);
        return;
      case 6:
        pushState();
        initCredits();
        return;
      case 7:
        enterMenu(6);
        menuStyle = 2;
        return;
      case 8:
        pushState();
        inGameMenu = false;
        gameState = 11;
        return;
      case 9:
        pushState();
        inGameMenu = false;
        gameState = 15;
        return;
      case 10:
        pushState();
        inGameMenu = true;
        applyStartFlags(1);
        gameState = 14;
        return;
      case 11:
        pushState();
        inGameMenu = true;
        gameState = 14;
        return;
      case 12:
        {
          tickCount = 0;
          altVariant = !altVariant;
          redrawState = 1;
          persistRecords(true);
          if (altVariant) {
            loadResource("/s0e", true);
          } else {
            loadResource("/s0", true);
          }
          for (int part = 0; part < 4; part++) {
            if (part != 3) {
              if (part == 0) {
                sprites[part].load(readSegment(part, false), 0);
                clearSegment(part);
                sprites[0].sequences[1] = Sprite.getSequence(4, sprites[0].sequences[0]);
                sprites[0].state = 2;
                redrawState = -1;
              }
              clearResources();
            }
          }
          if (altVariant) {
            loadResource("/s0e", true);
          } else {
            loadResource("/s0", true);
          }
          if (altVariant) {
            loadResource("/d2e", true);
          } else {
            loadResource("/d2", true);
          }
          Loader.load(0, readSegment(1, false), readSegment(2, false));
          clearSegment(1);
          clearSegment(2);
          Loader.load(1, readSegment(3, false), readSegment(4, false));
          clearSegment(3);
          clearSegment(4);
          creditsImage = Image.createImage(260, 400);
          creditsGraphics = creditsImage.getGraphics();
          creditsGraphics.setColor(0);
          creditsGraphics.fillRect(0, 0, 260, 400);
          creditOffsets = new int[53];
          int y = 0;
          for (int line = 0; line < 53; line++) {
            creditOffsets[line] = -1;
            String text;
            if ((text = lookupText(1, 111 + line)).length() == 0) {
              y += 12;
            } else if (text.charAt(0) == '*') {
              y += 20;
            } else if (text.charAt(0) == '-') {
              y += 4;
            } else {
              creditOffsets[line] = y;
              y += 12;
            }
            creditLines[line] = text;
          }
          for (int line = 24; line < 53; line++) {
            if (creditOffsets[line] != -1) {
              String text = creditLines[line];
              if (line == 2) {
                text = text + versionText;
              }
              font.paletteIndex = 0;
              font.drawText(creditsGraphics, text, 130, creditOffsets[line] - 340, 17);
            }
          }
          clearResources();
          if (stateStack[stackTop] == 17) {
            if (altVariant) {
              loadResource("/l0be", true);
            } else {
              loadResource("/l0b", true);
            }
            Loader.load(3, readSegment(24 + currentLevel, false), readSegment(36 + currentLevel, false));
            clearResources();
            return;
          }
          break;
        }
      case 14:
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
          playSound(5);
        }
        persistRecords(true);
        tickCount = 0;
        return;
      case 16:
        effectsEnabled = !effectsEnabled;
        if (effectsEnabled) {
          playSound(-1);
        }
        persistRecords(true);
        tickCount = 0;
        return;
      case 18:
        musicEnabled = !musicEnabled;
        persistRecords(true);
        tickCount = 0;
        if (!musicEnabled) {
          stopMusic();
          return;
        }
        break;
      case 20:
        pushState();
        openHelp(0, -1);
        return;
      case 21:
        pushState();
        openHelp(1, -1);
        return;
      case 22:
        pushState();
        gameState = 9;
        firstPage = 0;
        lastPage = 2;
        currentPage = 0;
        return;
      case 24:
        redrawState = -1;
        activeOption = -1;
        popState();
        try {
          musicPlayer.start();
          return;
        } catch (Exception e1) {
          return;
        }
      case 25:
        enterMenu(8);
        menuStyle = 2;
        return;
      case 27:
        pauseFor(10);
        popState();
        popState();
        if (inGameMenu) {
          applyStartFlags(255);
          return;
        }
        applyGameFlags(255);
        return;
      case 28:
        popState();
        return;
      case 29:
        enterMenu(9);
        menuStyle = 2;
        return;
      case 30:
        returnPending = true;
        gameState = 17;
        stackDepth = 5;
        menuStyle = 5;
        activeOption = -1;
        redrawState = -1;
        prepareScreen();
        setClipScreen(0, 0, 240, 320);
        screenGraphics.setColor(0);
        // Diagonal hatching over the whole screen
        for (int x = -320; x < 240; x += 2) {
          screenGraphics.drawLine(x, 0, x + 320, 320);
        }
        drawSoftKeys(screenGraphics, 47, 40);
        enterMenu(9);
        menuStyle = 2;
        return;
      case 32:
        if (returnPending) {
          returnPending = false;
        }
        pauseFor(20);
        resetLevelState();
        updateMenuAvailability();
        popState();
        if (gameState == 17) {
          popState();
        }
        while (gameState == 16) {
          popState();
        }
        if (gameState == 12) {
          popState();
        }
        if (gameState == 11) {
          popState();
        }
        if (gameState == 6) {
          popState();
        }
        setMessage(lookupText(1, 75), 1000L, gameState);
        return;
      case 33:
        if (returnPending) {
          returnPending = false;
          stateStack[stackTop] = 16;
          stateArgStack[stackTop] = 1;
          stateExtraStack[stackTop] = 1;
        }
        popState();
        return;
      case 35:
        gameState = 0;
        return;
      case 36:
      case 40:
        if (returnPending) {
          returnPending = false;
          stateStack[stackTop] = 16;
          stateArgStack[stackTop] = 1;
          stateExtraStack[stackTop] = 1;
        }
        popState();
        return;
      case 38:
        soundEnabled = true;
        playSound(0);
        persistRecords(true);
        gameState = 6;
        selectMenuItem(0, 1);
        tickCount = 0;
        redrawState = -1;
        pauseFor(10);
        if (showNotice) {
          pushState();
          gameState = 23;
          return;
        }
        break;
      case 39:
        soundEnabled = false;
        persistRecords(true);
        gameState = 6;
        selectMenuItem(0, 1);
        tickCount = 0;
        redrawState = -1;
        pauseFor(10);
        if (showNotice) {
          pushState();
          gameState = 23;
        }
        break;
      default:
        break;
    }
  }

  private static final void updateMenuAvailability() {
    if (progressLevel <= 1) {
      menuItems[2][1] |= 0x10000;
    } else {
      menuItems[2][1] &= ~0x10000;
    }
    if (levelsUnlocked <= 1) {
      menuItems[1][1] |= 0x10000;
      return;
    }
    menuItems[1][1] &= ~0x10000;
  }

  private static final void drawWorld(Graphics g) {
    setGraphicsClip(g, 0, 0, 240, 320);
    if (loadedMapId != 11) {
      resetLevelState();
      loadMap(11);
    }
    if (loadedMapId == 11) {
      for (int row = 1; row < mapHeight; row++) {
        int tile = row * mapWidth;
        int y = row * 20;
        for (int col = 0; col < mapWidth; col++) {
          drawTile(g, tile, col * 20, y);
          tile++;
        }
      }
    }
    g.setColor(0);
    g.fillRect(0, 0, 240, 70);
    g.fillRect(0, 280, 240, 40);
    if (sprites != null && sprites[0] != null) {
      sprites[0].paint(g, 0, 120, 4, 0, 0, 0);
    }
  }

  private static final void drawIntroFrame() {
    tickCount++;
    if (tickCount == 1) {
      System.gc();
      drawWorld(backBuffer);
      drawBorder(backBuffer, 155);
      setClipBuffer(0, 0, 240, 320);
      drawSoftKeys(backBuffer, softKeyIds[softKeyIds.length - 2], softKeyIds[softKeyIds.length - 1]);
    }
    setClipScreen(0, 0, 240, 320);
    screenGraphics.drawImage(background, 0, 0, 20);
    drawMenuItems(screenGraphics, 155);
    handleInput();
  }

  private static final void handlePause() {
    if (initialized) {
      initialized = false;
      Actor.flags = 1;
      unlockMask = 0;
      levelsUnlocked = 1;
      extraUnlocks = 1;
      applyStartFlags(1);
    } else {
      initialized = true;
      Actor.flags = 65535;
      unlockMask = 65535;
      levelsUnlocked = 10;
      if (0 + levelsUnlocked >= 12) {
        levelsUnlocked = 11;
      }
      extraUnlocks = 15;
    }
    persistRecords(true);
  }

  private static final void showHighScores() {
    tickCount++;
    if ((keyState & 0x10000) != 0) {
      playSound(5);
      popState();
      redrawState = -1;
      return;
    }
    if (tickCount == 1) {
      setClipBuffer(0, 0, 240, 320);
      backBuffer.setColor(-16777216);
      backBuffer.fillRect(0, 0, 240, 320);
      sprites[2].paint(backBuffer, 0, 120, 0, 0, 0, 0);
      drawGradient(backBuffer, 80);
      font.paletteIndex = 1;
      font.drawText(backBuffer, lookupText(0, 4), 120, 52, 17);
      font.paletteIndex = 0;
      for (int j = 0; j < 10; j++) {
        font.drawText(backBuffer, "" + (j / 3 + 1), 25, 80 + j * 18, 17);
        font.drawText(backBuffer, ".", 35, 80 + j * 18, 17);
        font.drawText(backBuffer, "" + (j % 3 + 1), 43, 80 + j * 18, 17);
        font.drawText(backBuffer, "" + bestScores[j], 115, 80 + j * 18, 24);
        int k;
        if (bestScores[j] < goldLevels[j]) {
          k = 107;
        } else if (bestScores[j] < hpLevels[j]) {
          k = 108;
        } else {
          k = 109;
        }
        font.drawText(backBuffer, lookupText(1, k), 176, 80 + j * 18, 17);
      }
      drawGradient(backBuffer, 262);
      font.drawText(backBuffer, lookupText(1, 55) + highScore, 120, 270, 17);
      drawSoftKeys(backBuffer, 47, 40);
    }
    screenGraphics.drawImage(background, 0, 0, 20);
  }

  private static final void openHelp(int section, int page) {
    if (loadedMapId != 11) {
      resetLevelState();
      if (altVariant) {
        loadResource("/l0be", false);
      } else {
        loadResource("/l0b", false);
      }
      eventTable = readSegment(23, false);
      clearResources();
    }
    startX = 0;
    startY = -3686;
    camera.posX = startX;
    camera.posY = startY;
    if (section == 0) {
      firstPage = 0;
      lastPage = 6;
    } else {
      firstPage = 7;
      lastPage = 15;
    }
    if (page != -1) {
      firstPage = page;
      lastPage = page;
      playSound(4);
    }
    currentPage = firstPage;
    gameState = 8;
    tickCount = 0;
    loadHelpPage(currentPage);
  }

  private static final void updateHelpScreen() {
    tickCount++;
    if (!demoActive) {
      loadHelpPage(currentPage);
    }
    if (firstPage == lastPage) {
      if ((keyState & 0x10000) != 0) {
        playSound(5);
        stopDemo();
        if (firstPage == 15) {
          resetLevelState();
          while (stackDepth != 0) {
            popState();
          }
        } else {
          currentLevel++;
          gameState = 15;
          tickCount = 0;
        }
        return;
      }
    } else {
      if ((keyState & 0x10000) != 0) {
        playSound(5);
        stopDemo();
        popState();
        return;
      }
      if ((keyState & 0x1010) != 0) {
        playSound(-2);
        stopDemo();
        currentPage--;
        if (currentPage < firstPage) {
          currentPage = lastPage;
        }
        loadHelpPage(currentPage);
        tickCount = 1;
      } else if ((keyState & 0x2040) != 0) {
        playSound(-2);
        stopDemo();
        currentPage++;
        if (currentPage > lastPage) {
          currentPage = firstPage;
        }
        loadHelpPage(currentPage);
        tickCount = 1;
      }
    }
    if (demoActive) {
      demoFrame = 0;
      updateDemo();
    }
    if (tickCount == 1) {
      pageUnlocked = true;
      setClipBuffer(0, 0, 240, 320);
      backBuffer.setColor(-16777216);
      backBuffer.fillRect(0, 0, 240, 320);
      if (loadedMapId == 11) {
        for (int row = 4; row < mapHeight; row++) {
          int tile = row * mapWidth;
          int y = row * 20;
          for (int col = 0; col < mapWidth; col++) {
            drawTile(backBuffer, tile, col * 20, y);
            tile++;
          }
        }
      }
      sprites[2].paint(backBuffer, 0, 120, 0, 0, 0, 0);
      drawGradient(backBuffer, 74);
      drawGradient(backBuffer, 292);
      if (currentPage >= 0 && currentPage < 7) {
        font.paletteIndex = 0;
        font.drawWrappedText(backBuffer, lookupText(1, 80 + currentPage), 120, 40, 3);
      } else if (currentPage >= 7 && currentPage <= 15) {
        // Unlock bit of the help page
        int mask = 0;
        switch (currentPage) {
          case 7:
            mask = 1;
            break;
          case 8:
            mask = 2;
            break;
          case 9:
            mask = 4;
            break;
          case 10:
            mask = 8;
            break;
          case 11:
            mask = 16;
            break;
          case 12:
            mask = 32;
            break;
          case 13:
            mask = 64;
            break;
          case 14:
            mask = 128;
            break;
          case 15:
            mask = 256;
            break;
          default:
            break;
        }
        if ((Actor.flags & mask) == 0) {
          pageUnlocked = false;
        } else {
          font.paletteIndex = 0;
          font.paletteIndex = 0;
          font.drawWrappedText(backBuffer, lookupText(1, 96 + currentPage - 7), 120, 40, 3);
          if (!altVariant) {
            font.paletteIndex = 12;
            System.out.println("_help_page:" + currentPage);
            switch (currentPage) {
              case 7:
                font.drawText(backBuffer, "\u0002\u00a1", 105, 40, 3);
                break;
              case 8:
                font.drawText(backBuffer, "\u0002\u00a3", 105, 40, 3);
                break;
              case 10:
                font.drawText(backBuffer, "\u0002\u00a1", 105, 40, 3);
                font.drawText(backBuffer, "\u0002\u00a1", 140, 40, 3);
                break;
              case 14:
                font.drawText(backBuffer, "\u0002\u00a2", 105, 40, 3);
                break;
              case 15:
                font.drawText(backBuffer, "\u0002\u00a5", 105, 40, 3);
                break;
              default:
                break;
            }
          }
        }
      }
      if (!pageUnlocked) {
        font.paletteIndex = 2;
        font.drawWrappedText(backBuffer, lookupText(1, 105), 120, 40, 3);
      }
      if (firstPage == lastPage) {
        font.paletteIndex = 2;
        font.drawText(backBuffer, lookupText(1, 106), 120, 80, 17);
        drawSoftKeys(backBuffer, 47, 43);
      } else {
        drawPageIndicator();
      }
    }
    screenGraphics.drawImage(background, 0, 0, 20);
    if (demoActive && pageUnlocked) {
      setClipScreen(0, 65, 240, 243);
      drawActors();
      if (currentPage == 12 && demoTicks > 30) {
        helpActor.posX = 31488;
        helpActor.posY = 53760;
        drawHelpActor();
      }
      setClipScreen(0, 0, 240, 320);
    }
  }

  private static final void updateInfoPages() {
    tickCount++;
    if ((keyState & 0x10000) != 0) {
      playSound(5);
      popState();
      redrawState = -1;
      return;
    }
    if ((keyState & 0x1010) != 0) {
      playSound(-2);
      currentPage--;
      if (currentPage < firstPage) {
        currentPage = lastPage;
      }
      tickCount = 1;
    } else if ((keyState & 0x2040) != 0) {
      playSound(-2);
      currentPage++;
      if (currentPage > lastPage) {
        currentPage = firstPage;
      }
      tickCount = 1;
    }
    if (tickCount == 1) {
      setClipBuffer(0, 0, 240, 320);
      backBuffer.setColor(-16777216);
      backBuffer.fillRect(0, 0, 240, 320);
      sprites[2].paint(backBuffer, 0, 120, 0, 0, 0, 0);
      font.drawWrappedText(backBuffer, lookupText(1, 77 + currentPage), 120, 53, 17);
      drawPageIndicator();
    }
    screenGraphics.drawImage(background, 0, 0, 20);
  }

  private static final void drawPageIndicator() {
    icons[9].paint(backBuffer, 4, 100, 311, 0, 0, 0);
    icons[9].paint(backBuffer, 0, 140, 311, 0, 0, 0);
    backBuffer.setColor(-16777216);
    backBuffer.fillRect(100, 308, 42, 12);
    font.paletteIndex = 0;
    font.drawText(backBuffer, "" + (currentPage - firstPage + 1) + " / " + (lastPage - firstPage + 1), 120,
        318, 33);
    drawSoftKeys(backBuffer, 47, 40);
  }

  public static final void initCredits() {
    creditOffsets = new int[53];
    int y = 0;
    for (int line = 0; line < 53; line++) {
      creditOffsets[line] = -1;
      String text;
      if ((text = lookupText(1, 111 + line)).length() == 0) {
        y += 12;
      } else if (text.charAt(0) == '*') {
        y += 20;
      } else if (text.charAt(0) == '-') {
        y += 4;
      } else {
        creditOffsets[line] = y;
        y += 12;
      }
      creditLines[line] = text;
    }
    creditScroll = 0;
    tickCount = 0;
    redrawState = -1;
    gameState = 10;
    setClipBuffer(0, 0, 260, 340);
    backBuffer.setColor(-16777216);
    backBuffer.fillRect(0, 0, 260, 340);
    // The first 24 lines go to the back buffer, the rest to the credits image below it
    for (int line = 0; line < 24; line++) {
      if (creditOffsets[line] != -1) {
        String text = creditLines[line];
        if (line == 2) {
          text = text + versionText;
        }
        font.paletteIndex = 0;
        font.drawText(backBuffer, text, 130, creditOffsets[line], 17);
      }
    }
    for (int line = 24; line < 53; line++) {
      if (creditOffsets[line] != -1) {
        String text = creditLines[line];
        if (line == 2) {
          text = text + versionText;
        }
        font.paletteIndex = 0;
        font.drawText(creditsGraphics, text, 130, creditOffsets[line] - 340, 17);
      }
    }
    creditOffsets = new int[53];
  }

  private static final void updateCreditsScroll() {
    tickCount++;
    if ((keyState & 0x10000) != 0) {
      creditOffsets = null;
      playSound(5);
      popState();
      return;
    }
    if (scrollBoost == 0) {
      creditScroll += 2;
    } else {
      creditScroll += 6;
    }
    if (creditScroll >= 925) {
      creditScroll = 0;
    }
    if (redrawState != 0) {
      redrawState = 0;
      setClipScreen(0, 0, 240, 320);
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 240, 320);
      drawGradient(screenGraphics, 24);
      drawGradient(screenGraphics, 295);
      drawSoftKeys(screenGraphics, 47, 40);
    }
    setClipScreen(0, 25, 240, 270);
    screenGraphics.setColor(-16777216);
    screenGraphics.fillRect(0, 25, 240, 270);
    screenGraphics.drawImage(background, -10, 270 - creditScroll + 20, 20);
    screenGraphics.drawImage(creditsImage, -10, 270 - creditScroll + 20 + 340, 20);
  }

  private static final void updateWorldSelect() {
    if (tickCount == 0) {
      lastWorld = (levelsUnlocked - 1) / 3;
      selectedWorld = currentLevel / 3;
    }
    if (levelsUnlocked < 2) {
      gameState = 12;
      beginLevel();
      return;
    }
    if ((keyState & 0x4020) != 0) {
      playSound(5);
      pushState();
      gameState = 12;
      return;
    }
    if ((keyState & 0x10000) != 0) {
      playSound(5);
      popState();
      return;
    }
    if ((keyState & 0x404) != 0) {
      playSound(-2);
      selectedWorld--;
      if (selectedWorld < 0) {
        selectedWorld = lastWorld;
      }
    }
    if ((keyState & 0x900) != 0) {
      playSound(-2);
      selectedWorld++;
      if (selectedWorld > lastWorld) {
        selectedWorld = 0;
      }
    }
    tickCount++;
    if (tickCount == 1) {
      drawWorld(backBuffer);
      font.paletteIndex = 6;
      font.drawText(backBuffer, lookupText(1, 0), 120, 86, 17);
      drawGradient(backBuffer, 103);
      for (int world = 0; world < 4; world++) {
        drawWorldLabel(backBuffer, 113 + 40 * world, world, world > lastWorld ? 7 : 8);
      }
    }
    screenGraphics.drawImage(background, 0, 0, 20);
    drawWorldLabel(screenGraphics, 113 + 40 * selectedWorld, selectedWorld, 9);
    blinkCounter++;
    drawSoftKeys(screenGraphics, 41, 40);
  }

  private static final void drawWorldLabel(Graphics g, int y, int world, int palette) {
    font.paletteIndex = palette;
    font.drawText(g, lookupText(1, 1 + world), 120, y, 17);
    font.drawText(g, lookupText(1, 5 + world), 120, y + 12, 17);
  }
}

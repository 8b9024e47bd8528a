import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields. The update methods below count their own frames in
 * frameTick or phaseTick and do one-time setup on a fixed tick.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   private static String tag = "POPWW";
   public static int gameState;
   public static int frameTick = 0;
   public static boolean paused2 = false;
   public static boolean paused3 = false;
   public static boolean paused = false;
   public static Sprite font;
   public static Sprite[] sprites;
   public static Actor player;
   private static int[] bufferSizes = new int[]{1024, 1024, 2048, 2048, 4096, 4096, 8192, 8192};
   private static boolean initialized = false;
   public static int endState = 0;
   public static boolean musicOn = true;
   public static int redrawFlags = -1;
   public static boolean frozen = false;
   public static boolean needsRedraw;
   public static int[] levelScores;
   public static boolean altVariant;
   public static Player musicPlayer;
   public static boolean dirty;
   public static long startTime;
   public static Graphics screenGraphics;
   public static int[] holdTimes = new int[8];
   public static int chapter;
   public static int[] currentMenu;
   public static int comboCount2 = 0;
   public static int itemCount;
   public static int currentLevel;
   public static int lives;
   public static int page;
   public static int aliveTicks;
   public static int bonusValue;
   public static int hits;
   public static int comboCount;
   public static boolean inMenu;
   public static int levelBlink;
   public static int fadeStep;
   public static int fadeTarget;
   public static int phaseTick;
   public static int controlMode;
   public static int dialogIndex;
   public static int dialogTimer;
   public static int cameraX;
   public static int cameraY;
   public static int cameraDelta;
   public static int highScore;
   public static int bonusCount;
   public static int menuOffset;
   public static int bonusScore;
   public static boolean loadingFlag;
   public static int levelIndex;
   public static int levelTick;
   public static final int[] levelTextIds;
   public static final int[] levelLimits;
   public static final int[] levelSprites;
   public static int dirtyFlags;
   public static int countI;
   public static int cooldown;
   public static int countAl;
   public static int countS;
   public static Actor[] bullets2;
   public static int bullets2Count;
   public static Actor[] enemies;
   public static int actorCount;
   public static Actor[] bullets;
   public static int bulletCount;
   public static int countAm;
   public static int pauseTimer;
   public static int mapHeight;
   public static int[] keyMap;
   public static int animState;
   public static int countU;
   public static int keyState;
   public static boolean cutscene;
   public static int eventStart;
   public static int eventParam;
   public static boolean dirty2;
   public static Image background;
   public static Graphics backBuffer;
   public static int animTick;
   public static int animFrame;
   public static int offsetY;
   public static int bossTimer;
   public static int bossHealth;
   public static int lastEventId;

   private static final void updateLevelSelect() {
      inMenu = false;
      // Each page holds three entries, so page 1 covers 3..5. The end is cut to itemCount - 1, so
      // with itemCount 4, page 1 holds only entry 3.
      int minPage = page * 3;
      int maxPage;
      if((maxPage = (page + 1) * 3 - 1) > itemCount - 1) {
         maxPage = itemCount - 1;
      }

      // The clamp runs only on the first frame, pulling a carried-over currentLevel into this
      // page.
      if(frameTick == 0) {
         if(currentLevel < minPage) {
            currentLevel = minPage;
         }

         if(currentLevel > maxPage) {
            currentLevel = maxPage;
         }
      }

      // On page 3, or with fewer than two entries, the list is skipped and the current selection
      // is loaded directly.
      if(page != 3 && itemCount >= 2) {
         if((bossHealth & 16416) != 0) {
            playSound(5);
            pushState();
            animState = -1;
            gameState = 15;
         } else {
            if((bossHealth & 65536) != 0) {
               playSound(5);
               popState();
               return;
            }

            if((bossHealth & 1028) != 0) {
               playSound(-2);
               // Stepping back from the first row of the page wraps to its last row, and stepping
               // forward from the last row wraps to the first, so the selection never leaves the
               // page.
               --currentLevel;
               if(currentLevel < minPage) {
                  currentLevel = maxPage;
               }
            }

            if((bossHealth & 2304) != 0) {
               playSound(-2);
               ++currentLevel;
               if(currentLevel > maxPage) {
                  currentLevel = minPage;
               }
            }

            ++frameTick;
            // The static page is drawn only on the first counted frame. Later frames copy
            // background and redraw just the highlighted row.
            if(frameTick == 1) {
               drawBackdrop(backBuffer);
               drawPageBar(backBuffer, 99, page, 6);
               font.activeFrame = 6;
               font.drawText(backBuffer, lookupText(1, 9), 120, 146, 17);
               drawGradient(backBuffer, 163);

               for(int i = 0; i < 3; ++i) {
                  // Row slots past maxPage still print their text, with frame 7 instead of 8.
                  font.activeFrame = i + minPage > maxPage?7:8;
                  font.drawText(backBuffer, lookupText(1, 10 + i + minPage), 120, 170 + 20 * i, 17);
               }
            }

            screenGraphics.drawImage(background, 0, 0, 20);
            // row stays in 0..2 because currentLevel stays in minPage..maxPage. The y position is
            // 170 + 20 * row, e.g. 210 for row 2.
            int row = currentLevel - minPage;
            font.activeFrame = 9;
            font.drawText(screenGraphics, lookupText(1, 10 + currentLevel), 120, 170 + 20 * row, 17);
            ++comboCount2;
            drawSoftKeys(screenGraphics, 41, 40);
         }
      } else {
         animState = -1;
         gameState = 15;
         updateLoadScreen();
      }
   }

   private static final void updateLoadingScreen() {
      // While frozen the tick does not advance, so the tick-2 load waits and the prompt stops
      // blinking.
      if(!frozen) {
         ++frameTick;
      }

      if(frameTick == 1) {
         resetLevelState();
         System.gc();
      }

      if(frameTick == 1 || redrawFlags != 0) {
         setClipScreen(0, 0, 240, 320);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 320);
         font.activeFrame = 0;
         font.drawText(screenGraphics, lookupText(1, 68), 235, 315, 40);
         font.activeFrame = 8;
         font.drawText(screenGraphics, lookupText(1, 44), 120, 160, 17);
      }

      // The level loads on the tick after the screen was painted, so the loading text is already
      // up.
      if(frameTick == 2) {
         startTime = System.currentTimeMillis();
         loadLevel(10);
         persistRecords(true);
         lockInput(10);
      }

      if(frameTick > 2) {
         // -16777216 is 0xFF000000. setColor keeps only the low 24 bits, so this is black.
         screenGraphics.setColor(-16777216);
         screenGraphics.fillRect(0, 296, 240, 24);
         // The prompt shows when frameTick % 8 is 5, 6 or 7: three ticks on, five off.
         if(frameTick % 8 > 4) {
            font.activeFrame = 0;
            font.drawText(screenGraphics, lookupText(1, 110), 120, 313, 33);
         }

         if(bossTimer != 0) {
            applyStartFlags(2);
         }
      }

   }

   // bit 1: reset the saved run values, bit 2: enter the play state
   private static final void applyStartFlags(int flags) {
      // These are the values updateIntroPhase copies into the player and camera. dialogTimer 600
      // becomes cameraY 600, shown there as 1:00.
      if((flags & 1) != 0) {
         fadeStep = 1;
         controlMode = 100;
         dialogIndex = 100;
         dialogTimer = 600;
         cameraX = 0;
      }

      // applyStartFlags(255) sets both bits, resetting the run and entering play at once.
      if((flags & 2) != 0) {
         lockInput(10);
         dirty2 = true;
         loadingFlag = true;
         gameState = 16;
         fadeTarget = 0;
         phaseTick = 0;
         playSound(3);
      }

   }

   private static final void updateLoadScreen() {
      ++frameTick;
      if(frameTick == 1) {
         resetLevelState();
         System.gc();
      }

      if(frameTick == 1 || redrawFlags != 0) {
         setClipScreen(0, 0, 240, 320);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 320);
         font.activeFrame = 0;
         font.drawText(screenGraphics, lookupText(1, 68), 235, 315, 40);
         // page is recomputed from the level, e.g. level 7 gives page 2, so the bar matches
         // however this screen was reached.
         page = currentLevel / 3;
         drawPageBar(screenGraphics, 56, page, 8);
         font.activeFrame = 8;
         font.drawText(screenGraphics, lookupText(1, 10 + currentLevel), 120, 172, 17);
      }

      if(frameTick == 2) {
         startTime = System.currentTimeMillis();
         loadLevel(0 + currentLevel);
         // The counters are zeroed and the script reloaded only after loadLevel has run.
         applyFlags(2);
         persistRecords(true);
         lockInput(10);
      }

      if(frameTick > 2) {
         screenGraphics.setColor(-16777216);
         screenGraphics.fillRect(0, 296, 240, 24);
         if(frameTick % 8 > 4) {
            font.activeFrame = 0;
            font.drawText(screenGraphics, lookupText(1, 110), 120, 313, 33);
         }

         if(bossTimer != 0) {
            applyFlags(4);
         }
      }

   }

   // bit 1: clear the actors, bit 2: reset the level counters, bit 4: enter the play state
   private static final void applyFlags(int flags) {
      if((flags & 1) != 0) {
         resetMapState();
         clearActorLists();
      }

      if((flags & 2) != 0) {
         loadScript();
         comboCount = 0;
         bonusValue = 0;
         hits = 0;
         aliveTicks = 0;
      }

      if((flags & 4) != 0) {
         lockInput(10);
         dirty2 = true;
         loadingFlag = true;
         gameState = 16;
         // Levels 0 and 1 use sound 1, levels 4 and 7 use sound 2, and every other level uses
         // sound 3.
         switch(currentLevel) {
         case 0:
         case 1:
            playSound(1);
            return;
         case 2:
         case 3:
         case 5:
         case 6:
         default:
            playSound(3);
            return;
         case 4:
         case 7:
            playSound(2);
         }
      }

   }

   private static final void updatePhase() {
      switch(fadeTarget) {
      case 0:
         updateIntroPhase();
         return;
      case 1:
         updateMissionPhase();
         return;
      case 2:
         updateResultPhase();
         return;
      case 3:
         updateTitlePhase();
         return;
      default:
      }
   }

   private static final void updateIntroPhase() {
      ++phaseTick;
      if(phaseTick == 1) {
         resetMapState();
         clearActorLists();
         // The script is loaded once with fadeStep 0 and once with the real value. fadeStep is
         // restored between the two calls.
         int savedFade = fadeStep;
         fadeStep = 0;
         loadScript();
         fadeStep = savedFade;
         loadScript();
         // A controlMode of 0 or below is raised to 1 before it becomes player.weapon.
         if(controlMode <= 0) {
            controlMode = 1;
         }

         player.weapon = controlMode;
         player.stats[5] = dialogIndex;
         cameraY = dialogTimer;
         cameraDelta = cameraX;
         persistRecords(true);
      }

      updateCamera2();
      updateCamera();
      drawHud();
      // There are two timed screens: ticks 1-19 show the stage and time, and ticks 20-29 show the
      // second message. The 16416 bits skip ahead by jumping the tick to the next boundary.
      if(phaseTick < 20) {
         if((bossHealth & 16416) != 0) {
            phaseTick = 20;
         }

         font.activeFrame = 0;
         font.drawText(screenGraphics, lookupText(1, 44), 120, 135, 17);
         font.drawText(screenGraphics, (new StringBuffer()).append(lookupText(1, 45)).append(" ").append(fadeStep).append("/").append(15).toString(), 120, 152, 17);
         // cameraY drops by one per mission tick and is shown as cameraY / 10 seconds. For
         // example, 725 shows 1:12, and seconds are printed as two digits, as in 1:05.
         int minutes = cameraY / 10 / 60;
         int seconds = cameraY / 10 % 60;
         font.drawText(screenGraphics, (new StringBuffer()).append(lookupText(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 120, 169, 17);
      } else if(phaseTick < 30) {
         if((bossHealth & 16416) != 0) {
            phaseTick = 30;
         }

         font.activeFrame = 0;
         font.drawText(screenGraphics, lookupText(1, 62), 120, 150, 17);
      } else {
         // The mission phase starts with the per-stage counters and endState cleared.
         fadeTarget = 1;
         bonusCount = 0;
         menuOffset = 0;
         bonusScore = 0;
         endState = 0;
         phaseTick = 0;
      }

   }

   private static final void updateMissionPhase() {
      // Pause opens only while play is running: no cutscene and endState still 0.
      if(!cutscene && endState == 0 && (bossHealth & 65536) != 0) {
         playSound(5);
         pushState();
         gameState = 17;
         setMenu(5, 1);
         redrawFlags = -1;
      } else {
         ++menuOffset;
         // cameraY is the stage timer. It stops at 0, and reaching 0 ends the stage with endState
         // 2.
         if(cameraY > 0) {
            --cameraY;
         }

         updateGame();
         updateCamera2();
         updateCamera();
         drawHud();
         updateEntities();
         if(endState == 0) {
            if(player.state == 9 && player.isDone()) {
               endState = 1;
               playSound(-2);
            }

            if(cameraY == 0) {
               endState = 2;
               playSound(-2);
            }
         }

         if(endState != 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 262, 240, 58);
            screenGraphics.setColor(7829367);
            screenGraphics.drawLine(0, 261, 240, 261);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 260, 240, 260);
            font.activeFrame = 0;
            // endState 1 shows text 63 and endState 2 shows text 64.
            font.drawTextAnchored(screenGraphics, lookupText(1, 63 + endState - 1), 120, 287, 3);
            drawSoftKeys(screenGraphics, 30, 46);
            // After an end, the 32768 bit resets the run values and starts transition 30. The
            // 65536 bit resets them and re-enters play directly.
            if((bossHealth & 32768) != 0) {
               applyStartFlags(1);
               playSound(5);
               startTransition(30);
            } else if((bossHealth & 65536) != 0) {
               applyStartFlags(255);
            }

         } else {
            // The stage clears when countAm and pauseTimer both reach 0, or through the 131072 bit
            // when initialized. phaseTick then counts 10 banner frames before the result phase.
            if(phaseTick == 0 && (countAm == 0 && pauseTimer == 0 || initialized && (bossHealth & 131072) != 0)) {
               phaseTick = 10;
            }

            if(phaseTick > 0) {
               font.activeFrame = 0;
               font.drawText(screenGraphics, (new StringBuffer()).append(lookupText(1, 57)).append(fadeStep).append(lookupText(1, 58)).toString(), 120, 150, 17);
               --phaseTick;
               if(phaseTick == 0) {
                  fadeTarget = 2;
                  lockInput(10);
               }
            }

         }
      }
   }

   private static final void updateResultPhase() {
      if(phaseTick == 0) {
         phaseTick = 1;
         // The time bonus uses the timer before the 400 extra ticks are added. Example: fadeStep
         // 3, cameraY 250 and bonusCount 4 give 3000 + 2500 + 400 = 5900.
         menuOffset = cameraY / 10;
         bonusScore = 1000 * fadeStep + 100 * menuOffset + 100 * bonusCount;
         // 400 ticks are the 40 seconds printed further down.
         cameraY += 400;
         cameraDelta += bonusScore;
         if(highScore < cameraDelta) {
            highScore = cameraDelta;
            persistRecords(true);
         }

         // These are copied back into the saved run values so the next intro restores them.
         controlMode = player.weapon;
         dialogIndex = player.stats[5];
         dialogTimer = cameraY;
         cameraX = cameraDelta;
         setClipBuffer(0, 0, 240, 320);
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 240, 320);
         sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
         sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
         font.activeFrame = 12;
         font.drawText(backBuffer, (new StringBuffer()).append(lookupText(1, 57)).append(fadeStep).append(lookupText(1, 58)).toString(), 120, 70, 17);
         font.activeFrame = 0;
         drawScoreRow(backBuffer, 95, lookupText(1, 59), 1000 * fadeStep);
         drawScoreRow(backBuffer, 112, (new StringBuffer()).append(lookupText(1, 49)).append(bonusCount).toString(), 100 * bonusCount);
         drawScoreRow(backBuffer, 129, (new StringBuffer()).append(lookupText(1, 60)).append(menuOffset).append(lookupText(1, 51)).toString(), 100 * menuOffset);
         drawGradient(backBuffer, 149);
         drawScoreRow(backBuffer, 151, lookupText(1, 53), bonusScore);
         font.drawText(backBuffer, (new StringBuffer()).append(lookupText(1, 61)).append(40).append(lookupText(1, 51)).toString(), 120, 176, 17);
         font.drawText(backBuffer, (new StringBuffer()).append(lookupText(1, 56)).append(": ").append(cameraDelta).toString(), 120, 200, 17);
         if(highScore == cameraDelta) {
            font.activeFrame = 12;
            font.drawText(backBuffer, lookupText(1, 54), 120, 217, 17);
         }

         drawSoftKeys(backBuffer, 47, 43);
         redrawFlags = -1;
      }

      if(redrawFlags != 0) {
         redrawFlags = 0;
         screenGraphics.drawImage(background, 0, 0, 20);
      }

      if((bossHealth & 81952) != 0) {
         lockInput(10);
         // After stage 15, the total shown in the intro as "/15", the title phase follows.
         // Reaching levelBlink ends the run at the root with a message. Otherwise the next stage
         // starts from the intro.
         if(fadeStep == 15) {
            applyStartFlags(1);
            phaseTick = 0;
            fadeTarget = 3;
         } else if(fadeStep >= levelBlink) {
            applyStartFlags(1);
            animState = -1;
            resetLevelState();

            while(chapter != 0) {
               popState();
            }

            setMessage(lookupText(1, 69), 5000L, gameState);
         } else {
            ++fadeStep;
            fadeTarget = 0;
            phaseTick = 0;
            dirtyFlags = -1;
         }
      }

   }

   private static final void updateTitlePhase() {
      if(phaseTick == 0) {
         phaseTick = 1;
         setClipBuffer(0, 0, 240, 320);
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 240, 320);
         if(altVariant) {
            loadResource("/s0e", false);
         } else {
            loadResource("/s0", false);
         }

         // This sprite is loaded, drawn once into backBuffer, and dropped before gc, so it holds
         // memory only during this frame.
         byte[] bytes = readSegment(3, false);
         clearResources();
         sprites[3] = new Sprite();
         sprites[3].load(bytes, 0);
         sprites[3].drawFrame(backBuffer, 0, 120, 160, 0, 0, 0);
         sprites[3] = null;
         System.gc();
         sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
         sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
         font.activeFrame = 0;
         font.drawTextAnchored(backBuffer, lookupText(1, 72), 120, 296, 33);
         drawSoftKeys(backBuffer, 47, 43);
         redrawFlags = -1;
      }

      if(redrawFlags != 0) {
         redrawFlags = 0;
         screenGraphics.drawImage(background, 0, 0, 20);
      }

      if((bossHealth & 81952) != 0) {
         playSound(5);
         Actor.unlocks |= 256;
         // Bit 256 of countI records that this screen was passed once. The first time leads to
         // enterScreen(1, 15), and later times return to the root with a message.
         if((countI & 256) == 0) {
            countI |= 256;
            persistRecords(true);
            enterScreen(1, 15);
         } else {
            persistRecords(true);
            resetLevelState();

            while(chapter != 0) {
               popState();
            }

            setMessage(lookupText(1, 75), 0L, gameState);
         }

         lockInput(10);
         redrawFlags = -1;
      }

   }

   private static final void updateGameplay() {
      // The 262144 bit sets weapon and stats[5] to 100 only while initialized and while play is
      // still running.
      if(initialized && endState == 0 && (bossHealth & 262144) != 0) {
         player.weapon = 100;
         player.stats[5] = 100;
         Actor.refresh = true;
      }

      if(inMenu) {
         updatePhase();
      } else {
         if(cutscene || endState != 0 || (bossHealth & 65536) == 0) {
            updateGame();
            // updateGame may switch state, so this returns early to avoid drawing play over the
            // new state.
            if(gameState != 16) {
               return;
            }

            updateCamera2();
            updateCamera();
            if(cutscene && endState == 0) {
               drawHud2();
            } else {
               drawHud();
               // aliveTicks counts only frames of normal play before an end.
               if(endState == 0) {
                  ++aliveTicks;
               }
            }

            updateEntities();
            // The first frame in the play state clears the screen and marks everything dirty.
            if(loadingFlag) {
               loadingFlag = false;
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 240, 320);
               dirtyFlags = -1;
            }

            if(endState == 0 && player.state == 9 && player.isDone()) {
               endState = 1;
               playSound(-2);
            }

            if(endState == 1) {
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 262, 240, 58);
               screenGraphics.setColor(7829367);
               screenGraphics.drawLine(0, 261, 240, 261);
               screenGraphics.setColor(16777215);
               screenGraphics.drawLine(0, 260, 240, 260);
               font.activeFrame = 0;
               font.drawTextAnchored(screenGraphics, lookupText(1, 76), 120, 287, 3);
               drawSoftKeys(screenGraphics, 30, 46);
               if((bossHealth & 32768) != 0) {
                  playSound(5);
                  startTransition(30);
               } else if((bossHealth & 65536) != 0) {
                  // On retry, comboCount grows, actors are cleared, the script is reloaded and
                  // play is re-entered.
                  ++comboCount;
                  clearActorLists();
                  loadScript();
                  applyFlags(4);
                  if(currentLevel == 9 && comboCount == 2) {
                     startEvent(1);
                  }
               }

               return;
            }

            if(initialized && (bossHealth & 131072) != 0) {
               finishLevel(0);
            }

            return;
         }

         playSound(5);
         pushState();
         gameState = 17;
         setMenu(5, 1);
         redrawFlags = -1;
      }

   }

   private static final void updateEntities() {
      // While allPaused is set, only the player is updated.
      if(Actor.allPaused) {
         player.update();
      } else {
         for(int index = 0; index < bullets2Count; ++index) {
            if(bullets2[index].checkFlag(1)) {
               bullets2[index].update();
            }
         }

         for(int index = 0; index < actorCount; ++index) {
            // Enemies with bit 30 (1073741824) set are updated even without flag 1.
            if((enemies[index].flags & 1073741824) != 0 || enemies[index].checkFlag(1)) {
               enemies[index].update();
            }
         }

         for(int index = 0; index < bulletCount; ++index) {
            if(bullets[index].checkFlag(1)) {
               bullets[index].update();
            }
         }

      }
   }

   private static final void updateTransition() {
      ++frameTick;
      if(frameTick == 1 || redrawFlags != 0) {
         System.gc();
         if(redrawFlags != 0) {
            updateCamera();
            if(cutscene) {
               drawHud2();
            } else {
               drawHud();
            }

            setClipScreen(0, 0, 240, 320);
            screenGraphics.setColor(0);
            // Black lines of slope 1, spaced 2 pixels apart, hatch the game view behind the panel.
            // They start at x = -320 so the lower-left corner is covered too.
            int offset = -320;

            while(offset < 240) {
               screenGraphics.drawLine(offset, 0, offset + 320, 320);
               offset += 2;
            }

            sprites[2].drawFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
            // The last two entries of currentMenu are the soft key ids.
            drawSoftKeys(screenGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
            redrawFlags = 0;
         }

         // Panel content is built once into backBuffer. Every frame only the 144x130 panel area is
         // clipped, copied from background, and given the selector.
         backBuffer.setColor(2826511);
         backBuffer.fillRect(48, 95, 144, 130);
         drawMenu(backBuffer, 160);
         backBuffer.setColor(4207126);
         // drawRect covers width + 1 by height + 1 pixels, so 143x129 outlines the 144x130 fill
         // exactly.
         backBuffer.drawRect(48, 95, 143, 129);
         sprites[2].drawFrame(backBuffer, 3, 120, 160, 0, 0, 0);
         dirty2 = true;
         dirtyFlags = -1;
      }

      setClipScreen(48, 95, 144, 130);
      screenGraphics.drawImage(background, 0, 0, 20);
      drawSelector(screenGraphics, 160);
      handleInput();
   }

   private static final void finishLevel(int reason) {
      if(cutscene) {
         endEvent();
      }

      int mask = 0;
      // Levels 0..6 set bit 1 << (level + 1), e.g. level 3 sets 16. Higher levels add no unlock
      // bit.
      switch(currentLevel) {
      case 0:
         mask = 2;
         break;
      case 1:
         mask = 4;
         break;
      case 2:
         mask = 8;
         break;
      case 3:
         mask = 16;
         break;
      case 4:
         mask = 32;
         break;
      case 5:
         mask = 64;
         break;
      case 6:
         mask = 128;
      }

      Actor.unlocks |= mask;
      persistRecords(true);
      gameState = 18;
      // The value -1 makes the next state's ++frameTick land on 0, which updateLevelIntro uses as
      // its setup tick.
      frameTick = -1;
   }

   private static final void updateLevelIntro() {
      ++frameTick;
      System.gc();
      if(frameTick == 0) {
         levelIndex = -1;
         levelTick = 0;
         // Only levels 0, 1, 2, 4, 5, 8 and 9 have an intro. They map in that order to entries
         // 0..6 of levelSprites, levelLimits and levelTextIds.
         if(currentLevel == 0) {
            levelIndex = 0;
         }

         if(currentLevel == 1) {
            levelIndex = 1;
         }

         if(currentLevel == 2) {
            levelIndex = 2;
         }

         if(currentLevel == 4) {
            levelIndex = 3;
         }

         if(currentLevel == 5) {
            levelIndex = 4;
         }

         if(currentLevel == 8) {
            levelIndex = 5;
         }

         if(currentLevel == 9) {
            levelIndex = 6;
         }

         // levels without an intro go straight on
         if(levelIndex < 0) {
            gameState = 19;
            frameTick = -1;
            return;
         }

         setClipBuffer(0, 0, 240, 320);
         backBuffer.setColor(-16777216);
         backBuffer.fillRect(0, 0, 240, 320);
         resetLevelState();
         if(altVariant) {
            loadResource("/s0e", false);
         } else {
            loadResource("/s0", false);
         }

         byte[] bytes = readSegment(3, false);
         clearResources();
         sprites[3] = new Sprite();
         sprites[3].load(bytes, 0);
         sprites[3].drawFrame(backBuffer, levelSprites[levelIndex], 120, 144, 0, 0, 0);
         sprites[3] = null;
         System.gc();
         sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
         sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
      }

      if(frameTick == 1) {
         playSound(0);
      }

      // Any set bit advances one page of text, and after levelLimits[levelIndex] pages play moves
      // on to state 19. Setting frameTick to 1 forces the page to redraw.
      if(bossHealth != 0) {
         ++levelTick;
         if(levelTick >= levelLimits[levelIndex]) {
            gameState = 19;
            frameTick = -1;
            return;
         }

         frameTick = 1;
      }

      if(frameTick == 1 || redrawFlags != 0) {
         screenGraphics.drawImage(background, 0, 0, 20);
         font.activeFrame = 8;
         // The text id is the level's levelTextIds entry plus the current page number.
         font.drawTextAnchored(screenGraphics, lookupText(1, levelTextIds[levelIndex] + levelTick), 120, 286, 33);
         drawSoftKeys(screenGraphics, 47, 43);
      }

   }

   private static final void drawScoreRow(Graphics graphics, int y, String label, int value) {
      font.drawText(graphics, label, 10, y, 20);
      // Appending to "" turns the int into text for drawText.
      font.drawText(graphics, (new StringBuffer()).append("").append(value).toString(), 230, y, 24);
   }

}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas whose state is all static and shared between screens; screen methods redraw only
 * what redrawFlags or dirtyFlags mark and react to pressedKeys.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static String messageText;
    public static int[] bestScores = new int[10];
    public static boolean newHighScore;
    public static int levelScore;


    private static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store used by persistRecords.
     */
    private static String tag = "POPWW";
    public static int gameState;
    public static int menuState;
    public static int frameTick = 0;
    public static boolean paused = false;
    public static Sprite font;
    public static Sprite[] sprites;
    public static Sprite[] animations;
    public static Sprite activeFrame;
    public static Actor player;
    public static boolean musicOn = true;
    /**
     * -1 sets every bit, asking for a full redraw.
     */
    public static int redrawFlags = -1;
    public static boolean optionFlag = false;
    public static boolean soundReady = false;
    public static boolean running = true;
    public static boolean altVariant;
    public static Player musicPlayer;
    public static int animTick2;
    public static Graphics screenGraphics;
    public static int frameCounter = -1;
    public static int chapter;
    public static boolean inputLocked;
    public static int itemCount;
    public static int currentLevel;
    public static int page;
    public static int aliveTicks;
    public static int bonusValue;
    public static int hits;
    public static int comboCount;
    /**
     * Per-level score cutoffs for the results rating; a score below this entry gets the lowest
     * rating text.
     */
    public static short[] healthThresholds = new short[]{110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    /**
     * Second per-level cutoff; a score at or above it gets the highest rating text.
     */
    public static short[] hpLevelsAlt = new short[]{610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    public static boolean inMenu;
    public static int levelBlink;
    public static int fadeStep;
    public static int controlMode;
    public static int dialogIndex;
    public static int dialogTimer;
    public static int cameraX;
    public static int cameraY;
    public static int highScore;
    public static int bonusCount;
    private static long messageDuration;
    private static long messageStart;
    public static int dirtyFlags;
    public static int[] cachedIcons;
    public static int countI;
    public static int hintId;
    public static int lastHintId;
    public static int eventDelay;
    public static int cooldown;
    public static int countAl;
    public static int gameOverFlag;
    public static int healthTarget;
    public static int countS;
    public static int energyFlashTimer;
    public static int energyFlashOffset;
    public static int dropTimer;
    public static boolean hintShown;
    public static int frozenTicks;
    public static int hintTimer;
    public static int currentEvent;
    public static int charCodeA;
    public static int charCodeB;
    public static int[] keyMap;
    public static boolean flagV;
    public static int keyState;
    public static int countJ;
    public static Image background;
    public static Graphics backBuffer;
    public static int pressedKeys;
    private static int hudLeft;
    private static int hudRight;
    private static boolean hudVisible;
    public static int hintScrollY;

    /**
     * Results screen for the finished level. The page is built only on the frame where frameTick
     * reaches 0, so it must be entered with frameTick at -1; later frames just re-blit it and wait
     * for a key in mask 0x14020.
     */
    private static final void showLevelResults() {
        frameTick++;
        if (frameTick == 0) {
            // Example: currentLevel 2, bonusValue 3, hits 4, aliveTicks 1234, comboCount 1 gives
            // 3000 + 150 + 400 - 123 - 500 = 2927. The rows drawn below repeat these same terms,
            // so the two must change together.
            levelScore = 1000 * (currentLevel + 1) + 50 * bonusValue + 100 * hits - aliveTicks / 10 - 500 * comboCount;
            if (levelScore < 0) {
                levelScore = 0;
            }
            newHighScore = false;
            // currentLevel indexes bestScores, healthThresholds and hpLevelsAlt, all ten long, so
            // it has to stay in 0-9.
            if (levelScore > bestScores[currentLevel]) {
                bestScores[currentLevel] = levelScore;
                newHighScore = true;
                GameScreen.persistRecords(true);
            }
            // Opens the next level: itemCount becomes at least currentLevel + 2, capped at 10.
            if (itemCount <= currentLevel + 1) {
                itemCount = currentLevel + 2;
            }
            if (itemCount > 10) {
                itemCount = 10;
            }
            GameScreen.setClipBuffer(0, 0, 240, 320);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
            sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawString(backBuffer, GameScreen.lookupText(1, 46), 120, 55, 17);
            font.palette = 0;
            GameScreen.drawScoreRow(backBuffer, 80, GameScreen.lookupText(1, 47), 1000 * (currentLevel + 1));
            GameScreen.drawScoreRow(backBuffer, 97, new StringBuffer().append(GameScreen.lookupText(1, 48)).append(bonusValue).toString(), 50 * bonusValue);
            GameScreen.drawScoreRow(backBuffer, 114, new StringBuffer().append(GameScreen.lookupText(1, 49)).append(hits).toString(), 100 * hits);
            int n = aliveTicks / 10;
            GameScreen.drawScoreRow(backBuffer, 131, new StringBuffer().append(GameScreen.lookupText(1, 50)).append(n).append(GameScreen.lookupText(1, 51)).toString(), -n);
            GameScreen.drawScoreRow(backBuffer, 148, new StringBuffer().append(GameScreen.lookupText(1, 52)).append(comboCount).toString(), -500 * comboCount);
            drawGradient(backBuffer, 180);
            GameScreen.drawScoreRow(backBuffer, 180, GameScreen.lookupText(1, 53), levelScore);
            font.palette = 12;
            int n2 = 0;
            if (newHighScore) {
                font.drawString(backBuffer, GameScreen.lookupText(1, 54), 120, 205, 17);
            }
            int n3;
            // A score below the first table's entry gets text 107, below the second table's entry
            // text 108, otherwise text 109.
            if (levelScore < healthThresholds[currentLevel]) {
                n3 = 107;
            } else if (levelScore < hpLevelsAlt[currentLevel]) {
                n3 = 108;
            } else {
                n3 = 109;
            }
            font.drawString(backBuffer, GameScreen.lookupText(1, n3), 120, 222, 17);
            drawSoftKeys(backBuffer, 47, 43);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(background, 0, 0, 20);
        }
        if ((pressedKeys & 0x14020) != 0) {
            int n4 = 0;
            int n5 = 0;
            // Levels 0-6 each own one bit of countI (2 up to 128) and a menu item 8-14; later
            // levels keep bit 0 and skip the menu step.
            switch (currentLevel) {
                case 0: {
                    n4 = 2;
                    n5 = 8;
                    break;
                }
                case 1: {
                    n4 = 4;
                    n5 = 9;
                    break;
                }
                case 2: {
                    n4 = 8;
                    n5 = 10;
                    break;
                }
                case 3: {
                    n4 = 16;
                    n5 = 11;
                    break;
                }
                case 4: {
                    n4 = 32;
                    n5 = 12;
                    break;
                }
                case 5: {
                    n4 = 64;
                    n5 = 13;
                    break;
                }
                case 6: {
                    n4 = 128;
                    n5 = 14;
                    break;
                }
            }
            // Only the first clear of a level sets its bit and opens its menu item; a repeat clear
            // goes straight on to the next level.
            if ((countI & n4) != 0) {
                n4 = 0;
            }
            countI |= n4;
            // Saved on every confirm, even when no bit changed.
            GameScreen.persistRecords(true);
            if (n4 != 0) {
                GameScreen.enterMenuItem(1, n5);
                return;
            }
            // After level 9, states are popped until chapter is 0, then a message waits for a key
            // before going to state 22.
            if (currentLevel == 9) {
                while (chapter != 0) {
                    GameScreen.popState();
                }
                frameTick = -1;
                GameScreen.setMessage(GameScreen.lookupText(1, 71), -1L, 22);
                return;
            }
            currentLevel++;
            gameState = 15;
            frameTick = 0;
        }
    }

    /**
     * A negative duration gives a screen that waits for a key (state 21) with a full redraw;
     * otherwise a timed band (state 20) that redraws only bit 1. Either way menuState is the state
     * returned to. messageStart -1 makes the clock start on the first update, not at this call.
     */
    private static final void setMessage(String messageText, long duration, int menuState) {
        GameScreen.messageText = messageText;
        messageDuration = duration;
        messageStart = -1L;
        GameScreen.menuState = menuState;
        if (duration < 0L) {
            gameState = 21;
            redrawFlags = -1;
        } else {
            gameState = 20;
            redrawFlags = 1;
        }
    }

    /**
     * Fills rows n to n2 directly on screen, with a line at each edge.
     */
    private static final void drawBand(int n, int n2) {
        screenGraphics.setColor(-61167);
        screenGraphics.fillRect(0, n, 240, n2 - n);
        screenGraphics.setColor(-16777216);
        screenGraphics.drawLine(0, n, 240, n);
        screenGraphics.drawLine(0, n2, 240, n2);
    }

    /**
     * Any pending redraw bit blanks the screen; bit 1 then draws the band and the text over it.
     */
    private static final void updateMessage() {
        if ((redrawFlags & 2) != 0 || redrawFlags != 0) {
            redrawFlags &= 0xFFFFFFFD;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= 0xFFFFFFFE;
            drawBand(128, 192);
            font.palette = 0;
            font.drawText(screenGraphics, messageText, 120, 160, 3);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = currentTimeMillis;
        }
        // A key ends the message only once 1000 ms have passed; without a key it ends after
        // messageDuration.
        if ((pressedKeys != 0 && currentTimeMillis - messageStart >= 1000L) || currentTimeMillis - messageStart >= messageDuration) {
            gameState = menuState;
            redrawFlags = -1;
        }
    }

    /**
     * Builds the page only when a redraw is pending, then copies background to the screen and
     * clears the flags; any key in mask 0x14020 returns to menuState.
     */
    private static final void updateMessageWait() {
        if (redrawFlags != 0) {
            GameScreen.setClipBuffer(0, 0, 240, 320);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 0, 240, 320);
            sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
            sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawText(backBuffer, messageText, 120, 160, 3);
            drawSoftKeys(backBuffer, 47, 43);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(background, 0, 0, 20);
        }
        if ((pressedKeys & 0x14020) != 0) {
            GameScreen.playSound(5);
            gameState = menuState;
            redrawFlags = -1;
        }
    }

    /**
     * Counts into bonusCount while inMenu and into hits otherwise, then shows the hint for 30 HUD
     * frames.
     */
    public static final void registerKill(int hint) {
        if (inMenu) {
            ++bonusCount;
        } else {
            ++hits;
        }
        GameScreen.playSound(-2);
        setHint(hint, 30);
    }

    public static final void setHint(int hintId, int eventDelay) {
        GameScreen.hintId = hintId;
        GameScreen.eventDelay = eventDelay;
    }

    /**
     * Setting all 16 high dirty bits repaints the whole bottom panel (bits 0x10000-0x80000) on the
     * next drawHud.
     */
    public static final void setHintIndex(int currentEvent) {
        GameScreen.currentEvent = currentEvent;
        dirtyFlags |= 0xFFFF0000;
    }

    public static final void clearHint() {
        currentEvent = -1;
        dirtyFlags |= 0xFFFF0000;
    }

    /**
     * Repaints HUD parts only where dirtyFlags asks: 0x1 the whole top bar, 0x2 the hint text,
     * 0x10000 the bottom panel, 0x20000 health, 0x40000 energy, 0x80000 the special indicator. All
     * flags are cleared at the end, after every bit has been read.
     */
    private static final void drawHud() {
        // hintId stays up while eventDelay counts down, then drops to -1.
        if (eventDelay > 0) {
            --eventDelay;
        } else {
            hintId = -1;
        }
        if (lastHintId != hintId) {
            dirtyFlags |= 0x3;
        }

        // Bars are 151 px wide; health 50 gives 50 * 151 / 100 = 75 px, clamped to 0-151.
        int healthWidth = player.health * 151 / 100;
        if (healthWidth < 0) healthWidth = 0;
        if (healthWidth > 151) healthWidth = 151;
        // cooldown holds the last drawn width; a negative one forces the redraw without starting a
        // flash.
        if (cooldown != healthWidth) {
            dirtyFlags |= 0x20000;
            if (cooldown >= 0) {
                // Picking 5 or 6 by the current parity keeps the blink alternating frame by frame
                // when a flash restarts part-way; the flash shows on odd counts.
                if ((countAl & 1) != 0) {
                    countAl = 5;
                } else {
                    countAl = 6;
                }
                gameOverFlag = 0;
                healthTarget = healthWidth;
            }
        }
        if (countAl > 0) {
            --countAl;
            dirtyFlags |= 0x20000;
        }
        int energyWidth = player.stats[5] * 151 / 100;
        if (energyWidth < 0) energyWidth = 0;
        if (energyWidth > 151) energyWidth = 151;
        if (countS != energyWidth) {
            dirtyFlags |= 0x40000;
            // Energy flashes only for a change of more than 4 px, so small changes redraw without
            // a flash.
            if (countS >= 0 && Math.abs(countS - energyWidth) > 4) {
                if ((energyFlashTimer & 1) != 0) {
                    energyFlashTimer = 5;
                } else {
                    energyFlashTimer = 6;
                }
                energyFlashOffset = 0;
                dropTimer = energyWidth;
            }
        }
        if (energyFlashTimer > 0) {
            --energyFlashTimer;
            dirtyFlags |= 0x40000;
        }
        if (hintShown != Actor.specialActive) {
            dirtyFlags |= 0x80000;
        }
        GameScreen.setClipScreen(0, 0, 240, 320);
        // hintTimer 1 grows frozenTicks to 4 and then holds at 2; 3 shrinks it to 0, then goes
        // back to 0 and repaints the bottom panel.
        if (hintTimer != 0) {
            if (hintTimer == 1) {
                ++frozenTicks;
                if (frozenTicks >= 4) {
                    hintTimer = 2;
                }
            }
            if (hintTimer == 3) {
                --frozenTicks;
                if (frozenTicks <= 0) {
                    hintTimer = 0;
                    dirtyFlags |= 0xFFFF0000;
                }
            }
            if (frozenTicks > 0) {
                // Each tick adds 8 px: frozenTicks 4 gives a top band at y 18-50 and a bottom band
                // from y 270 to 302. With a hint panel up, the bottom height is 256 - 270 = -14,
                // so no bottom band is drawn.
                int n = frozenTicks * 8;
                int n2 = 302 - n;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 18, 240, n);
                if (currentEvent >= 0) {
                    n = 256 - n2;
                }
                if (n > 0) {
                    screenGraphics.fillRect(0, n2, 240, n);
                }
            }
        }
        Sprite sprite = sprites[1];
        if ((dirtyFlags & 0x1) != 0) {
            sprite.drawFrame(screenGraphics, 1, 118, 0, 0, 0, 0);
        }
        for (int i = 0; i < 3; ++i) {
            int n5 = 0;
            // Slots past Actor.lastSlot show as empty (0).
            if (Actor.lastSlot >= i) {
                n5 = Actor.slotItems[i];
            }
            if ((dirtyFlags & 0x1) != 0) {
                cachedIcons[i] = -1;
            }
            if (n5 != cachedIcons[i]) {
                sprite.drawPart(screenGraphics, 1, 5 + i * 20, 0, 0);
                Sprite sprite2 = animations[9];
                switch (n5) {
                    case 1: {
                        // With -1 cached the value never matches, so this icon repaints every
                        // frame.
                        n5 = -1;
                        int n10;
                        // Maps animTick2 % 4 values 0,1,2,3 to frames 0,1,2,1, cycling back and
                        // forth.
                        if ((n10 = animTick2 % 4) > 2) {
                            n10 = 4 - n10;
                        }
                        animations[15].drawFrame(screenGraphics, n10, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        sprite2.drawFrame(screenGraphics, 2, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 4: {
                        sprite2.drawFrame(screenGraphics, 4, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 5: {
                        sprite2.drawFrame(screenGraphics, 8, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 6: {
                        sprite2.drawFrame(screenGraphics, 0, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 8: {
                        sprite2.drawFrame(screenGraphics, 6, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 9: {
                        sprite2.drawFrame(screenGraphics, 3, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 10: {
                        sprite2.drawFrame(screenGraphics, 1, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                }
                cachedIcons[i] = n5;
            }
        }
        if ((dirtyFlags & 0x2) != 0) {
            // On a full top redraw the bar frame has already covered this area, so the fill is
            // needed only otherwise.
            if ((dirtyFlags & 0x1) == 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(66, 0, 102, 11);
            }
            if (hintId >= 0) {
                font.palette = 13;
                font.drawString(screenGraphics, lookupText(1, hintId), 150, altVariant ? 1 : 2, 17);
            }
            lastHintId = hintId;
        }
        sprite.drawFrame(screenGraphics, 0, 118, 0, 0, 0, 0);
        if (inMenu) {
            screenGraphics.setFont(Font.getFont(0, 1, 8));
            screenGraphics.setColor(16777215);
            // cameraY / 10 is shown as m:ss; cameraY 1234 gives 123, shown as "2:03".
            int n11 = cameraY / 10 / 60;
            int n12 = cameraY / 10 % 60;
            screenGraphics.drawString(new StringBuffer().append("").append(n11).append(":").append(n12 / 10).append(n12 % 10).toString(), 236, 20, 24);
        }
        if (currentEvent >= 0) {
            if ((dirtyFlags & 0x10000) != 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 256, 240, 64);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 257, 240, 257);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 256, 240, 256);
                font.palette = 0;
                System.out.println(new StringBuffer().append("_nHintString:").append(currentEvent).toString());
                font.drawText(screenGraphics, lookupText(3, currentEvent), 120, 288, 3);
                sprite.drawPart(screenGraphics, 18, 232, 314, 0);
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0) {
                sprite.drawFrame(screenGraphics, 3, 118, 320, 0, 0, 0);
                hintScrollY = 220;
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (healthWidth > 0) {
                    screenGraphics.setColor(12255232);
                    screenGraphics.drawLine(48, 308, 48 + healthWidth, 308);
                    screenGraphics.drawLine(48, 310, 48 + healthWidth, 310);
                    screenGraphics.setColor(16056320);
                    screenGraphics.drawLine(48, 309, 48 + healthWidth, 309);
                }
                screenGraphics.setColor(5177344);
                screenGraphics.drawLine(48 + healthWidth, 308, 201, 308);
                screenGraphics.drawLine(48 + healthWidth, 310, 201, 310);
                screenGraphics.setColor(8781824);
                screenGraphics.drawLine(48 + healthWidth, 309, 201, 309);
                if (countAl % 2 == 1) {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(48 + gameOverFlag, 308, 48 + healthTarget + 2, 308);
                    screenGraphics.drawLine(48 + gameOverFlag, 310, 48 + healthTarget + 2, 310);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(48 + gameOverFlag, 309, 48 + healthTarget + 2, 309);
                }
                if (healthWidth > 0) {
                    sprite.drawFrame(screenGraphics, 5, 48 + healthWidth, 308, 0, 0, 0);
                }
                cooldown = healthWidth;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (energyWidth > 0) {
                    screenGraphics.setColor(47093);
                    screenGraphics.drawLine(48, 313, 48 + energyWidth, 313);
                    screenGraphics.drawLine(48, 315, 48 + energyWidth, 315);
                    screenGraphics.setColor(36027);
                    screenGraphics.drawLine(48, 314, 48 + energyWidth, 314);
                }
                screenGraphics.setColor(18822);
                screenGraphics.drawLine(48 + energyWidth, 313, 201, 313);
                screenGraphics.drawLine(48 + energyWidth, 315, 201, 315);
                screenGraphics.setColor(11087);
                screenGraphics.drawLine(48 + energyWidth, 314, 201, 314);
                if (energyFlashTimer % 2 == 1) {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(48 + energyFlashOffset, 313, 48 + dropTimer + 2, 313);
                    screenGraphics.drawLine(48 + energyFlashOffset, 315, 48 + dropTimer + 2, 315);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(48 + energyFlashOffset, 314, 48 + dropTimer + 2, 314);
                }
                if (energyWidth > 0) {
                    sprite.drawFrame(screenGraphics, 7, 48 + energyWidth, 313, 0, 0, 0);
                }
                countS = energyWidth;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                sprite.drawFrame(screenGraphics, Actor.specialActive ? 8 : 9, 118, 320, 0, 0, 0);
                hintShown = Actor.specialActive;
            }
            sprite.drawFrame(screenGraphics, 2, 118, 320, 0, 0, 0);
        }
        dirtyFlags = 0;
        if (hudVisible) {
            activeFrame.drawFrame(screenGraphics, 0, hudLeft, hudRight, 0, 0, 0);
        }
    }

    /**
     * Writes the low byte first and returns the offset just past the two bytes, so calls can be
     * chained.
     */
    private static final int writeShort(byte[] array, int n, short n2) {
        array[n++] = (byte) (n2 & 0xFF);
        array[n++] = (byte) (n2 >>> 8 & 0xFF);
        return n;
    }

    /**
     * Same low-byte-first order as writeShort; returns the offset plus 4.
     */
    private static final int writeInt(byte[] array, int n, int n2) {
        array[n++] = (byte) (n2 & 0xFF);
        array[n++] = (byte) (n2 >>> 8 & 0xFF);
        array[n++] = (byte) (n2 >>> 16 & 0xFF);
        array[n++] = (byte) (n2 >>> 24 & 0xFF);
        return n;
    }

    /**
     * Sign-extends: bytes 0xFF 0xFF read back as -1, not 65535.
     */
    private static final short readShort(byte[] array, int n) {
        return (short) ((array[n++] & 0xFF) | ((array[n] & 0xFF) << 8));
    }

    private static final int readInt(byte[] array, int n) {
        return (array[n++] & 0xFF) | ((array[n++] & 0xFF) << 8) | ((array[n++] & 0xFF) << 16) | ((array[n] & 0xFF) << 24);
    }

    public static final void showSaveError() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 240, 320);
        // altVariant true picks the English text, matching the "en" locale mapping in
        // persistRecords.
        if (altVariant) {
            font.drawText(screenGraphics, "Not enough space to save.\nPlease free more memory\nand try again.", 120, 140, 17);
        } else {
            font.drawText(screenGraphics, "Недостаточно свободного\nпространства для сохранения.\nОсвободи память и\nповтори попытку.", 120, 140, 17);
        }
    }

    public static final boolean equalsNormalized(String a, String b) {
        a = a.toLowerCase();
        a = a.trim();
        b = b.toLowerCase();
        b = b.trim();
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); ++i) {
            // Only the low 8 bits of each char are compared, so two chars that differ only above
            // 0xFF count as equal.
            charCodeA = a.charAt(i) & 0xFF;
            charCodeB = b.charAt(i) & 0xFF;
            if (charCodeA != charCodeB) return false;
        }
        return true;
    }

    // Saves (save == true) or loads the 65-byte settings/progress record; with no record yet, picks the language from the locale.
    private static final void persistRecords(boolean save) {
        RecordStore recordStore = null;
        try {
            RecordEnumeration recordEnumeration = (recordStore = RecordStore.openRecordStore(tag, true)).enumerateRecords(null, null, false);
            if (save) {
                // Record layout, little-endian, 65 bytes: four flag bytes (0-3), progress and
                // countI as shorts (4-7), four single bytes (8-11), dialogTimer as a short
                // (12-13), cameraX and highScore as ints (14-21), page, itemCount and currentLevel
                // (22-24), then the ten best scores as ints (25-64). The load branch must read the
                // same offsets in the same order.
                byte[] array = new byte[65];
                int n = 0;
                array[n++] = soundReady ? (byte) 1 : 0;
                array[n++] = altVariant ? (byte) 1 : 0;
                array[n++] = musicOn ? (byte) 1 : 0;
                array[n++] = running ? (byte) 1 : 0;
                // The short casts keep only the low 16 bits, and readShort sign-extends on load,
                // so a saved 40000 comes back as -25536.
                int n2 = writeShort(array, n, (short) Actor.progress);
                int n3 = writeShort(array, n2, (short) countI);
                // Single-byte fields keep the low 8 bits and load back as 0-255, so negative
                // values or values above 255 do not round-trip.
                array[n3++] = (byte) fadeStep;
                array[n3++] = (byte) levelBlink;
                array[n3++] = (byte) controlMode;
                array[n3++] = (byte) dialogIndex;
                n3 = writeShort(array, n3, (short) dialogTimer);
                n3 = writeInt(array, n3, cameraX);
                int n4 = writeInt(array, n3, highScore);
                array[n4++] = (byte) page;
                array[n4++] = (byte) itemCount;
                array[n4++] = (byte) currentLevel;
                for (int i = 0; i < 10; ++i) {
                    n4 = writeInt(array, n4, bestScores[i]);
                }
                // Only the first record in the store is ever written or read; when one exists it
                // is overwritten in place.
                if (recordEnumeration.hasNextElement()) {
                    int nextRecordId = recordEnumeration.nextRecordId();
                    try {
                        recordStore.setRecord(nextRecordId, array, 0, array.length);
                    } catch (RecordStoreException ex) {
                        // A failed write sets inputLocked and returns at once, before any of the
                        // code below the try block.
                        inputLocked = true;
                        return;
                    }
                } else {
                    try {
                        recordStore.addRecord(array, 0, array.length);
                    } catch (RecordStoreException ex2) {
                        inputLocked = true;
                        return;
                    }
                }
            } else if (recordEnumeration.hasNextElement()) {
                // A record shorter than 65 bytes throws out of this read; the catch below keeps
                // whatever fields were already loaded.
                byte[] record = recordStore.getRecord(recordEnumeration.nextRecordId());
                int n5 = 0;
                soundReady = record[n5++] != 0;
                altVariant = record[n5++] != 0;
                musicOn = record[n5++] != 0;
                running = record[n5++] != 0;
                Actor.progress = readShort(record, n5);
                n5 += 2;
                countI = readShort(record, n5);
                n5 += 2;
                fadeStep = record[n5++] & 0xFF;
                levelBlink = record[n5++] & 0xFF;
                controlMode = record[n5++] & 0xFF;
                dialogIndex = record[n5++] & 0xFF;
                dialogTimer = readShort(record, n5);
                n5 += 2;
                cameraX = readInt(record, n5);
                n5 += 4;
                highScore = readInt(record, n5);
                n5 += 4;
                page = record[n5++] & 0xFF;
                itemCount = record[n5++] & 0xFF;
                currentLevel = record[n5++] & 0xFF;
                for (int j = 0; j < 10; ++j) {
                    bestScores[j] = readInt(record, n5);
                    n5 += 4;
                }
            } else {

                String locale = System.getProperty("microedition.locale");
                locale = locale.substring(0);
                locale.toLowerCase();
                locale.trim();
                // equalsNormalized needs an exact match after trimming and lower-casing, so only
                // "en" or "ru" match; any other locale, one with a region part included, leaves
                // altVariant unchanged.
                if (equalsNormalized(locale, "en")) {
                    altVariant = true;
                } else if (equalsNormalized(locale, "ru")) {
                    altVariant = false;
                }
            }
            recordEnumeration.destroy();
        } catch (Exception ex3) {
        }
        // Runs after a save, a load, the no-record case and any swallowed exception alike, so
        // levelBlink ends up in 1-15 and itemCount in 1-10 whatever the record held.
        if (levelBlink < 1) levelBlink = 1;
        if (levelBlink > 15) levelBlink = 15;
        if (itemCount < 1) itemCount = 1;
        if (itemCount > 10) itemCount = 10;
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex5) {
        }
        System.gc();
    }

}

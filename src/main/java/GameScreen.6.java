import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static String tag = "POPWW";
    public static int gameState;
    public static boolean paused = false;

    public static Sprite font;
    public static Sprite[] frames;

    public static Actor player;
    private static boolean initialized = false;
    public static Actor focus = null;

    public static int redrawFlags = -1;
    public static boolean running = true;
    public static Player musicPlayer;
    public static int animTick2;
    public static Graphics screenGraphics;
    public static int[] holdTimes = new int[8];
    public static int[] menuIndexStack = new int[8];
    public static int currentLevel;
    public static int currentEvent;
    public static Actor[] enemies;
    public static int actorCount;
    public static Actor[] bullets;
    public static int bulletCount;
    public static Actor[] doorActors;
    public static int doorActorCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] keyMap;
    public static int colorMode;
    public static byte[] eventTable;
    public static boolean cutscene;
    public static int enemyCount;
    public static int enemyTimer;
    public static int eventEnd;
    public static int eventStart;
    public static int eventSkip;
    public static int eventParam;
    public static int anchorX;
    public static int attackTimer;
    public static int anchorY;
    public static int camTargetY;
    public static int camSlideFrames;
    public static Actor[] eventActors; // spawned actors
    public static int[] eventVars;
    public static int markerX;
    public static int dashTimer;
    public static int messageId;
    public static boolean freeCamera;

    public static int doorIndex;
    public static int doorState;
    public static int pressLeftTime;

    public static int pressRightTime;
    public static int platformIndex;
    public static int platformState;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraLock;
    public static int cameraTarget;

    public static int fogLevel;
    public static int viewTileY;

    public static int ambientLevel;
    public static int ambientTimer;
    public static boolean dirty2;
    public static Image background;
    public static Graphics backBuffer;
    public static int[][] levelTable;
    public static int offsetY;

    public static int bossTimer;
    public static int lastEventId;

    public static final void updateScript() {
        if (enemyCount == 9) {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for (int i = 0; i < doorActorCount; i++)
                doorActors[i].flags |= 0x800000;
            for (int i = 0; i < actorCount; i++) {
                if (enemies[i].type == 10) {
                    enemies[i].stats[2] = 0;
                    enemies[i].stats[3] = 0;
                }
            }
        }

        // At enemyCount 9 and above the script is held. The block above runs only at exactly 9.
        if (enemyCount >= 9)
            return;

        if (enemyCount == 0 && dashTimer > 0) {
            dashTimer--;
            if (dashTimer == 0) {
                messageId = -1;
                redrawFlags |= 2;
            }
        }

        // The event ends when the script is used up with no wait pending, or when a bossTimer bit
        // in 0x10020 is set while slot 0 is occupied.
        if ((eventStart == eventEnd && eventParam == 0) || ((bossTimer & 0x10020) != 0 && eventActors[0] != null)) {
            endEvent();
            if ((currentLevel == 1 && enemyTimer == 0) || (currentLevel == 3 && enemyTimer == 0)
                    || (currentLevel == 4 && enemyTimer == 2) || (currentLevel == 9 && enemyTimer == 0)) {
                if (colorMode != 11) {
                    handleEvent(255, 0);
                }
            }
            return;
        }

        if (camSlideFrames > 0) {
            // Each frame moves 1/camSlideFrames of the remaining distance. From 0 toward 400 over
            // 4 frames this gives 100, 200, 300, then exactly 400, because the last frame divides
            // by 1.
            anchorX = ((camSlideFrames - 1) * anchorX + attackTimer) / camSlideFrames;
            anchorY = ((camSlideFrames - 1) * anchorY + camTargetY) / camSlideFrames;
            camSlideFrames--;
        }

        // eventActors has 16 slots. Slots that are empty or carry flag 0x20000000 are not updated.
        for (int i = 0; i < 16; i++) {
            Actor a = eventActors[i];
            if (a == null || (a.flags & 0x20000000) != 0)
                continue;
            // Slots with flag 0x8000000 loop: a finished animation restarts with its phase
            // counters cleared.
            if ((a.flags & 134217728) != 0 && a.isDone()) {
                a.restart();
                a.phaseTime = 0;
                a.phaseCount = 0;
            }
            a.update();
        }

        // run script opcodes until a wait or the end of the script
        while (true) {
            // eventParam is a frame wait set by opcode 42: each call uses up one frame and runs no
            // opcodes, so "42 n" pauses the script for n calls.
            if (eventParam > 0) {
                eventParam--;
                break;
            }
            if (eventStart >= eventEnd)
                break;
            // Start offset of this opcode, kept so a wait can rewind to it.
            int j = eventStart;
            byte handler = eventTable[eventStart++];
            eventSkip++;

            switch (handler) {
            case 11: {
                int i = eventTable[eventStart++] & 0xff;
                int width = i + ((eventTable[eventStart++] & 0xff) << 8);
                // Script coordinates are scaled by 4/5 (500 becomes 400), then shifted left 8 to
                // match actor positions, and negated into a camera offset.
                int n = (width << 2) / 5;
                int i2 = eventTable[eventStart++] & 0xff;
                int height = i2 + ((eventTable[eventStart++] & 0xff) << 8);
                int i5 = (height << 2) / 5;
                int tmp = eventTable[eventStart++] & 0xff;
                attackTimer = -(n << 8);
                camTargetY = -(i5 << 8);
                // A slide length of 0 snaps the anchor at once.
                if (tmp == 0) {
                    anchorX = attackTimer;
                    anchorY = camTargetY;
                }
                camSlideFrames = tmp;
                break;
            }

            case 43: {
                // Java evaluates arguments left to right, so the first byte is the code and the
                // second the option. Both are single bytes, so codes above 255 never come from the
                // script.
                handleEvent(eventTable[eventStart++] & 0xff, eventTable[eventStart++] & 0xff);
                break;
            }
            case 42: {
                int i = eventTable[eventStart++];
                int i1 = i & 0xff;
                eventParam = i1;
                break;
            }
            case 46: {
                int j1 = eventTable[eventStart++] & 0xff;
                int i3 = eventTable[eventStart++] & 0xff;
                eventVars[j1] = i3;
                break;
            }
            case 27: { // EVENT_SP_SET_FRAME_VAR
                int a = eventTable[eventStart++] & 0xff;
                int b = eventTable[eventStart++] & 0xff;
                int c = eventTable[eventStart++] & 0xff;
                eventActors[a].setFrame(b + eventVars[c]);
                break;
            }
            case 21: { // EVENT_SP_SPAWN
                int spawnIdx = eventTable[eventStart++] & 0xff;
                int type = eventTable[eventStart++] & 0xff;
                int anim = eventTable[eventStart++] & 0xff;
                int x = eventTable[eventStart++] & 0xff;
                // 16-bit values are stored low byte first.
                int cx = x + ((eventTable[eventStart++] & 0xff) << 8);
                int cx2 = (cx << 2) / 5;
                int y = eventTable[eventStart++] & 0xff;
                int cy = y + ((eventTable[eventStart++] & 0xff) << 8);
                int cy2 = (cy << 2) / 5;
                int dir = eventTable[eventStart++] & 0xff;
                eventActors[spawnIdx] = new Actor(type, anim, cx2, cy2, dir);
                // Spawning with animation 0 also sets flag 0x4000000.
                if (anim == 0)
                    eventActors[spawnIdx].flags |= 0x4000000;
                break;
            }
            case 22: { // EVENT_SP_DELETE
                int slot = eventTable[eventStart++] & 0xff;
                eventActors[slot] = null;
                break;
            }
            case 23: { // EVENT_SP_ADD_FLAGS
                int slot = eventTable[eventStart++] & 0xff;
                int lo = eventTable[eventStart++] & 0xff;
                int b1 = eventTable[eventStart++] & 0xff;
                int b2 = eventTable[eventStart++] & 0xff;
                int b3 = eventTable[eventStart++] & 0xff;
                // Flag word is four bytes, low byte first. A top byte of 0x80 or more gives a
                // negative int, which is still the right bit pattern for OR and AND-NOT.
                int val = lo + (b1 << 8) + (b2 << 16) + (b3 << 24);
                eventActors[slot].flags |= val;
                break;
            }
            case 24: { // EVENT_SP_REMOVE_FLAGS
                int slot = eventTable[eventStart++] & 0xff;
                int lo = eventTable[eventStart++] & 0xff;
                int b1 = eventTable[eventStart++] & 0xff;
                int b2 = eventTable[eventStart++] & 0xff;
                int b3 = eventTable[eventStart++] & 0xff;
                int val = lo + (b1 << 8) + (b2 << 16) + (b3 << 24);
                eventActors[slot].flags &= ~val;
                break;
            }
            case 33: { // EVENT_SP_SET_SPEED
                int slot = eventTable[eventStart++] & 0xff;
                int speed = eventTable[eventStart++] & 0xff;
                eventActors[slot].speed = speed;
                break;
            }
            case 26: { // EVENT_SP_SET_FRAME
                int slot = eventTable[eventStart++] & 0xff;
                int frame = eventTable[eventStart++] & 0xff;
                eventActors[slot].setFrame(frame);
                break;
            }
            case 30: { // EVENT_SP_SET_POSITION
                int slot = eventTable[eventStart++] & 0xff;
                int posX = eventTable[eventStart++] & 0xff;
                int posXH = eventTable[eventStart++] & 0xff;
                posX += posXH << 8;
                posX = (posX << 2) / 5;
                int posY = eventTable[eventStart++] & 0xff;
                int posYH = eventTable[eventStart++] & 0xff;
                posY += posYH << 8;
                posY = (posY << 2) / 5;
                eventActors[slot].posX = posX << 8;
                eventActors[slot].posY = posY << 8;
                break;
            }
            case 29: { // EVENT_SP_RESTART
                int slot = eventTable[eventStart++] & 0xff;
                eventActors[slot].restart();
                break;
            }
            case 41: { // EVENT_SP_ISDONE_ANIM
                int slot = eventTable[eventStart++] & 0xff;
                // Wait opcode: while the slot's animation runs, eventStart is rewound to this
                // opcode and the eventSkip increment is undone, so the same opcode runs again next
                // frame and eventSkip counts it only once.
                if (!eventActors[slot].isDone()) {
                    eventStart = j;
                    eventSkip--;
                    return;
                }
                break;
            }
            case 25: { // EVENT_SP_SET_RANGE
                int slot = eventTable[eventStart++] & 0xff;
                int rMin = eventTable[eventStart++] & 0xff;
                // 255 stands for -1. When both bounds are -1 the range is switched off and the old
                // bounds are kept.
                if (rMin == 255)
                    rMin = -1;
                int rMax = eventTable[eventStart++] & 0xff;
                if (rMax == 255)
                    rMax = -1;
                if (rMin < 0 && rMax < 0) {
                    eventActors[slot].rangeEnabled = 0;
                } else {
                    eventActors[slot].rangeMin = rMin;
                    eventActors[slot].rangeMax = rMax;
                    eventActors[slot].rangeEnabled = -1;
                }
                break;
            }
            }

            // The loop stops at the exact end of the script as well as at a wait.
            if (eventStart == eventEnd)
                break;
        }
    }

    public static final void drawSprites() {
        if (enemyCount >= 9)
            return;

        try {
            // Slots are drawn from 15 down to 0, so slot 0 is on top. Any exception ends the pass
            // for the remaining slots this frame.
            for (int i = 15; i >= 0; i--) {
                if (eventActors[i] != null) {
                    eventActors[i].draw(screenGraphics);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static final void drawHud2() {
        setClipScreen(0, 0, 240, 320);
        int offset1 = 16;
        int offset2 = 56;

        if (enemyCount > 0) {
            // The bars animate 2 steps per call. From 18 down to 9 they grow ((20-n)*8: 16 up to
            // 88). Below 9 they shrink toward the resting 16 and 56 px.
            enemyCount -= 2;
            if (enemyCount < 0)
                enemyCount = 0;
            int ec;
            if (enemyCount >= 9)
                ec = (20 - enemyCount);
            else
                ec = enemyCount + 2;
            ec = ec * 8;
            if (enemyCount >= 9) {
                offset2 = ec;
                offset1 = ec;
            } else {
                if (ec > offset1) {
                    offset1 = ec;
                }
                if (ec > offset2) {
                    offset2 = ec;
                }
            }
            // While animating, both bars are redrawn every frame. Bit 1 of redrawFlags is the top
            // bar and bit 2 the bottom bar.
            redrawFlags |= 1;
            redrawFlags |= 2;
        }

        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 18 + offset1);
            screenGraphics.setColor(0xCC0000);
            screenGraphics.drawLine(0, offset1 + 17, 240, offset1 + 17);
            screenGraphics.setColor(0x770000);
            screenGraphics.fillRect(0, offset1 + 15, 240, 2);
        }

        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            screenGraphics.setColor(0x000000);
            // The bottom bar runs from 302-offset2 to the screen bottom at 320; at rest that is
            // 246..320.
            screenGraphics.fillRect(0, 302 - offset2, 240, (offset2 + 18));
            screenGraphics.setColor(0xCC0000);
            screenGraphics.drawLine(0, 302 - offset2, 240, 302 - offset2);
            screenGraphics.setColor(0x770000);
            screenGraphics.fillRect(0, 303 - offset2, 240, 2);

            if (messageId != -1) {
                font.activeFrame = 0;
                // A negative markerX hides the caret.
                if (markerX >= 0) {
                    font.drawText(screenGraphics, "^", markerX, 249, 17);

                }
                font.activeFrame = 2;
                String text = lookupText(3, messageId);
                font.drawCentered(screenGraphics, text, 120, 282, 3);
            }
        }

        // Soft keys are drawn only while event slot 0 is occupied.
        if (eventActors == null || eventActors[0] == null)
            return;
        drawSoftKeys(screenGraphics, 47, 44);
    }

    public static final void handleEvent(int code, int option) {
        if (code == 1) {
            markerX = option;
            redrawFlags |= 2;
        } else if (code == 2) {
            dashTimer = option;
        } else if (code == 3) {
            messageId = option;
            redrawFlags |= 2;
        }

        else if (code >= 100 && code <= 199) {
            for (int i = 0; i < actorCount; i++) {
                if (enemies[i].eventId == code) {
                    enemies[i].setValue(option);
                }
            }
            for (int i = 0; i < bulletCount; i++) {
                if (bullets[i].eventId == code) {
                    bullets[i].setValue(option);
                }
            }
        }

        else if (code == 241) {
            player.health -= option;
            if (player.health < 0)
                player.health = 0;
        } else if (code == 242) {
            player.health += option;
            if (player.health > 100) {
                player.health = 100;
            }
        } else if (code == 243) {
            player.stats[5] -= option;
            if (player.stats[5] < 0)
                player.stats[5] = 0;
        } else if (code == 244) {
            player.stats[5] += option;
            if (player.stats[5] > 100) {
                player.stats[5] = 100;
            }
        } else if (code == 250) {
            playSound(option);
        } else if (code == 251) {
            startEvent(option);
        } else if (code == 255) {
            // Player state 9 blocks finishing the level.
            if (player.state != 9) {
                finishLevel(option);
            }
        }

        else if (code == 254) {
            freeCamera = (option == 1);
        }

        // This is outside the else-if chain. Codes 400..450 start event code-400.
        if (code >= 400 && code <= 450) {
            startEvent(code - 400);
        }
        if (code == 500) {
            finishLevel(0);
        }
    }

    private static final void updateGame() {
        try {
            // animTick2 does not advance while the actor clock is stopped.
            if (!Actor.clockStopped) {
                animTick2++;
            }

            // In a cutscene only the script runs, and the actor updates below are skipped.
            if (cutscene) {
                updateScript();
                return;
            }

            // Per-frame flags are cleared before enemies update, so enemies see values set this
            // frame only.
            player.flags &= 0xffefffff;
            player.stats[0] = 0;
            for (int i = 0; i < doorActorCount; i++) {
                doorActors[i].stats[0] = 0;
            }
            for (int i = 0; i < actorCount; i++) {
                // Only enemies with flag 0x40000000 or in state 1 are updated.
                if ((enemies[i].flags & 0x40000000) != 0 || enemies[i].checkState(1))
                    enemies[i].updateBehavior();
            }
        } catch (Exception ignored) {
        }
    }

    public static final void updateCamera2() {
        if (freeCamera) {
            // Free camera moves toward (-doorIndex, -doorState) by 1024 (4 px) per call and snaps
            // once it is within that step.
            if (Math.abs(cameraX2 + doorIndex) > 1024) {
                if (cameraX2 < -doorIndex) {
                    cameraX2 += 1024;
                } else {
                    cameraX2 -= 1024;
                }
            } else {
                cameraX2 = -doorIndex;
            }

            if (Math.abs((cameraY2 + doorState)) > 1024) {
                if (cameraY2 < -doorState) {
                    cameraY2 += 1024;
                } else {
                    cameraY2 -= 1024;
                }
            } else {
                cameraY2 = -doorState;
            }
            return;
        }

        Actor f = player;
        if (focus != null)
            f = focus;

        // && binds tighter than ||, so a focus actor always gets the centred offset. The player
        // gets it only with flag 0x80000 and both locked targets set.
        if (focus != null || (f.flags & 0x80000) != 0 && Actor.lockedTarget != null && Actor.lockedTarget2 != null)
            cameraX2 = -f.posX + 24576;
        else
            cameraX2 = -f.posX + ((f.flags & 0x1) == 0 ? 0x4000 : 0x8000);

        cameraY2 = (-f.posY + 38656);

        if (focus == null && (f.flags & 0x20000) != 0)
            cameraY2 -= 8192;

        if (!freeCamera && player.health <= 0) {
            cameraX2 = -f.posX + 24576;
            cameraY2 -= 12288;
        }

        int shiftX = 0;
        int shiftY = 0;
        // Each counter counts consecutive frames with its bossTimer bits set, and resets to 0 on
        // the first frame without them.
        if ((bossTimer & 0x1010) != 0)
            pressLeftTime++;
        else
            pressLeftTime = 0;

        if ((bossTimer & 0x2040) != 0)
            pressRightTime++;
        else
            pressRightTime = 0;

        if ((bossTimer & 0x404) != 0)
            platformIndex++;
        else
            platformIndex = 0;

        if ((bossTimer & 0x900) != 0)
            platformState++;
        else
            platformState = 0;

        // Held directions ramp over 6 frames up to 12288 (48 px). At 3 frames the shift is
        // 12288*3/6 = 6144. The downward ramp tops out at a third of that, 4096.
        cameraX2 += (pressLeftTime < 6 ? 12288 * pressLeftTime / 6 : 12288);
        cameraX2 -= (pressRightTime < 6 ? 12288 * pressRightTime / 6 : 12288);

        cameraY2 += (platformIndex < 6 ? 12288 / 3 * platformIndex / 6 : 12288 / 3);
        cameraY2 -= (platformState < 6 ? 12288 * platformState / 6 : 12288);
    }

    /**
     * The back buffer is a ring of 13x17 tiles. ambientLevel and ambientTimer give the ring
     * position of the window's first column and row, so scrolling redraws only the newly exposed
     * strip.
     */
    public static final void updateViewport(int cx, int cy) {
        boolean flag = dirty2;

        if (!flag) {
            int dX = cx - (fogLevel * 16);
            if (dX < 0) {
                // Rounds up to whole tiles: a 5 px overshoot gives (5+15)/16 = 1 column.
                dX = (-dX + 15) / 16;
                if (dX >= 13) {
                    flag = true;
                } else {
                    fogLevel -= dX;
                    ambientLevel -= dX;
                    if (ambientLevel < 0)
                        ambientLevel += 13;

                    drawTiles(fogLevel, viewTileY, dX, 17);
                }
            } else if (dX > 16) {
                // 16 px of slack before scrolling right. A gap of 40 px gives (40-1)/16 = 2
                // columns.
                dX = (dX - 1) / 16;
                if (dX >= 13) {
                    flag = true;
                } else {
                    fogLevel += dX;
                    ambientLevel += dX;
                    if (ambientLevel >= 13)
                        ambientLevel -= 13;

                    drawTiles(fogLevel + 13 - dX, viewTileY, dX, 17);
                }
            }
        }

        if (!flag) {
            int dY = cy - (viewTileY * 16);
            if (dY < 0) {
                dY = (-dY + 15) / 16;
                if (dY >= 17) {
                    flag = true;
                } else {
                    viewTileY -= dY;
                    ambientTimer -= dY;
                    if (ambientTimer < 0)
                        ambientTimer += 17;

                    drawTiles(fogLevel, viewTileY, 13, dY);
                }
            } else if (dY > 45) {
                // Vertical slack is 45 px. A gap of 60 px gives (60-17)/16 = 2 rows.
                dY = (dY - 17) / 16;
                if (dY >= 17) {
                    flag = true;
                } else {
                    viewTileY += dY;
                    ambientTimer += dY;
                    if (ambientTimer >= 17)
                        ambientTimer -= 17;

                    drawTiles(fogLevel, viewTileY + 17 - dY, 13, dY);
                }
            }
        }

        // A shift of a whole ring width or height, or a dirty2 request, redraws everything.
        // Clamping to the map edge moves the excess into the ring offset.
        if (flag) {
            fogLevel = (cx / 16);
            viewTileY = (cy / 16);
            ambientLevel = (0);
            ambientTimer = (0);
            if (fogLevel > mapWidth - 13) {
                ambientLevel = (fogLevel - (mapWidth - 13));
                fogLevel = (mapWidth - 13);
            }
            if (viewTileY > mapHeight - 17) {
                ambientTimer = (viewTileY - (mapHeight - 17));
                viewTileY = (mapHeight - 17);
            }
            drawTiles(fogLevel, viewTileY, 13, 17);
        }

        dirty2 = false;
        cameraLock = cx;
        cameraTarget = cy;
    }

    public static final void drawTiles(final int startX, final int startY, int width, int height) {
        final int endX = startX + width;
        final int endY = startY + height;
        // Requests are clipped to the current window, so tiles outside it are never drawn.
        final int startX2 = ((startX < fogLevel) ? fogLevel : startX);
        final int endX2 = ((endX > fogLevel + 13) ? (fogLevel + 13) : endX);
        final int startY2 = ((startY < viewTileY) ? viewTileY : startY);
        final int endY2 = ((endY > viewTileY + 17) ? (viewTileY + 17) : endY);
        if (startX2 >= endX2 || startY2 >= endY2) {
            return;
        }
        setClipBuffer(0, 0, 260, 340);
        int mapCellIndex = startY2 * mapWidth;
        // Map tile to ring position: with fogLevel 10, ambientLevel 3 and column 12, (12+3-10)%13
        // = 5, so x = 100. Tiles are 20 px on screen, the 16-unit map tile scaled by 5/4.
        int screenX = (startX2 + (ambientLevel - fogLevel)) % 13 * 20;
        int screenY = (startY2 + (ambientTimer - viewTileY)) % 17 * 20;
        if (width == 1) {
            int iScreenY = screenY;
            for (int iMapY = startY2; iMapY < endY2; ++iMapY, mapCellIndex += mapWidth, iScreenY += 20) {
                // Wraps at the buffer size, 260x340, i.e. 13x17 tiles of 20 px.
                if (iScreenY >= 340) {
                    iScreenY -= 340;
                }
                drawTile(backBuffer, startX2 + mapCellIndex, screenX, iScreenY);
            }
        } else if (height == 1) {
            int iScreenX = screenX;
            for (int mapX = startX2; mapX < endX2; ++mapX, iScreenX += 20) {
                if (iScreenX >= 260) {
                    iScreenX -= 260;
                }
                drawTile(backBuffer, mapX + mapCellIndex, iScreenX, screenY);
            }
        } else {
            int iScreenX = screenX;
            for (int mapX = startX2; mapX < endX2; ++mapX, iScreenX += 20) {
                if (iScreenX >= 260) {
                    iScreenX -= 260;
                }
                int mapY = mapCellIndex;
                int iScreenY = screenY;
                for (int iMapY = startY2; iMapY < endY2; ++iMapY, mapY += mapWidth, iScreenY += 20) {
                    if (iScreenY >= 340) {
                        iScreenY -= 340;
                    }
                    drawTile(backBuffer, mapX + mapY, iScreenX, iScreenY);
                }
            }
        }
    }

    public static final void drawBackground() {
        int countList = ambientLevel * 20;
        int clip = ambientTimer * 20;
        // Buffer x of the view's left edge: the ring origin plus the scroll inside the window,
        // scaled by 5/4.
        int viewX = ambientLevel * 20 + ((cameraLock - fogLevel * 16) * 5 >> 2);
        int viewY = ambientTimer * 20 + ((cameraTarget - viewTileY * 16) * 5 >> 2);
        if (viewX > 260) {
            viewX -= 260;
        }
        if (viewY > 340) {
            viewY -= 340;
        }

        // The 240x284 view below the 18 px top bar may cross the buffer's right or bottom edge. It
        // is then split into 2 or 4 blits, with linesI columns or rows before the wrap.
        final int wrapLouverRatio = ((viewX >= countList && viewX > 20) ? 0 : 1);
        final int wrapLouverDuration = ((viewY >= clip && viewY > 56) ? 0 : 1);
        if (wrapLouverRatio != 0) {
            if (wrapLouverDuration != 0) {
                drawImageRegion(0, 18, 240, 284, 0 - viewX, 18 - viewY);
            } else {
                final int linesI = 340 - viewY;
                drawImageRegion(0, 18, 240, linesI, 0 - viewX, 18 - viewY);
                drawImageRegion(0, 18 + linesI, 240, 284 - linesI, 0 - viewX, 18 + linesI);
            }
        } else if (wrapLouverDuration != 0) {
            int linesI = 260 - viewX;
            drawImageRegion(0, 18, linesI, 284, 0 - viewX, 18 - viewY);
            drawImageRegion(0 + linesI, 18, 240 - linesI, 284, 0 + linesI, 18 - viewY);
        } else {
            int linesI = 260 - viewX;
            int lineS = 340 - viewY;
            drawImageRegion(0, 18, linesI, lineS, 0 - viewX, 18 - viewY);
            drawImageRegion(0 + linesI, 18, 240 - linesI, lineS, 0 + linesI, 18 - viewY);
            drawImageRegion(0, 18 + lineS, linesI, 284 - lineS, 0 - viewX, 18 + lineS);
            drawImageRegion(0 + linesI, 18 + lineS, 240 - linesI, 284 - lineS, 0 + linesI, 18 + lineS);
        }
    }

    public static final void drawImageRegion(final int x, int y, final int width, int height, final int x2, int y2) {
        // With a cutscene and the bars closed, drawing is kept to screen rows 34..246, between the
        // widened bars.
        if (cutscene && enemyCount == 0) {
            if (y + height < 16 + 18) {
                return;
            }
            if (y < 16 + 18) {
                height -= 16 + 18 - y;
                y = 16 + 18;
            }
            if (y > 246) {
                return;
            }
            if (y + height > 246) {
                height = 246 - y;
            }
        }

        // While an event is active, nothing is drawn below row 256.
        if (currentEvent >= 0) {
            if (y > 256) {
                return;
            }
            if (y + height > 256) {
                height = 256 - y;
            }
        }

        setClipScreen(x, y, width, height);
        screenGraphics.drawImage(background, x2, y2, 0);
    }

    // colour-dodge blend of one 8-bit channel
    private static final int blend(int FG, int BG) {
        // Guards the division by zero at BG 255. FG 64 over BG 127 gives 16384/128 = 128. FG 100
        // over BG 155 gives 256, which is clamped to 255.
        if (BG == 255)
            return 255;

        int a = (FG << 8) / (255 - BG);
        if (a > 255)
            return 255;

        return a;
    }

    /**
     * Built once and kept. There is one row per pixel of frames[2]'s first row and one column per
     * pixel of frames[1]'s. Alpha comes from the frames[1] pixel.
     */
    private static final void buildTintCache() {
        if (levelTable != null)
            return;

        int[] FG = frames[1].pixels[0];
        int[] BG = frames[2].pixels[0];
        int wFG = FG.length;
        int hBG = BG.length;
        levelTable = new int[hBG][];
        for (int r = 0; r < hBG; r++)
            levelTable[r] = new int[wFG];

        for (int r = 0; r < hBG; r++) {
            for (int c = 0; c < wFG; c++) {
                int A = (FG[c] & 0xff000000);
                int R = blend(((FG[c] & 0x00ff0000) >> 16), ((BG[r] & 0x00ff0000) >> 16)) << 16;
                int G = blend(((FG[c] & 0x0000ff00) >> 8), ((BG[r] & 0x0000ff00) >> 8)) << 8;
                int B = blend((FG[c] & 0x000000ff), (BG[r] & 0x000000ff));
                levelTable[r][c] = A | R | G | B;
            }
        }
    }

}

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

	public static Random random  = new Random();

	private static String tag = "POPWW";
	
	public static int gameState;

	public static boolean paused = false;

	public static Sprite activeMenu;

	public static Sprite[] frames;

	public static Actor camera;
	public static Actor player;

	
	private static int[] bufferSizes = { 1024, 1024, 2048, 2048, 4096, 4096, 8192, 8192 };

	public static int endState = 0;

	public static boolean frozen = false;

	public static byte[][] imageBytes;

	public static boolean running = true;

	
	public static ByteArrayInputStream[] soundStreams;

	public static Player musicPlayer;

	public static boolean dirty;
	public static boolean exitRequested;
	public static Graphics screenGraphics;

	public static int chapter;
	public static int menuSelection;
	public static int itemCount;

	public static int currentLevel;
	public static int lives;
	public static int page;

	public static boolean inMenu;

	public static int bonusCount;
	public static int currentEvent;

	public static Actor[] itemsA;
	public static int neutralCount;

	public static Actor[] bullets2;
	public static int bullets2Count;

	public static Actor[] enemies;
	public static int actorCount;

	public static Actor[] bullets;
	public static int bulletCount;

	public static int mapWidth;
	public static int mapHeight;
	public static int blockLength;

	public static byte[] byteTableA;

	public static short[] shortTableD;

	public static Image[] spriteImages;
	public static Image[] cellImages;
	public static int colorMode;

	public static int animState;
	public static int bonus;

	public static boolean cutscene;
	public static int enemyCount;

	public static int anchorX;
	public static int anchorY;
	public static int doorIndex;
	public static int cameraX2;
	public static int cameraY2;

	public static Graphics backBuffer;

	public static int[][] levelTable;

	public static byte[] indexBuffer;
	public static int[] levelShorts;
	public static int animTick;
	public static int animFrame;
	public static int lastTileY;
	public static boolean cameraMoved;

	
	public static int[] particleX;
   
	public static int[] particleY;
	public static int particleCount;
	public static int[] particleLife;
    
	public static int[] particleVelX;
	public static int[] particleVelY;
	public static int offsetY;

	public static int[] enemyHealth;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int bossState;
	public static int bossTimer;
	public static int bossHealth;
	public static int bossPhase;


	public static int inputPending;
	public static int cooldown2;

	public static int lastEventId;
	public static long elapsedTime;
	public static int[][] comboTable;


	private static int hudTop;
	
	public static int listIndex;


	public static int menuChoice;

	
	public static int menuWidth;



	public static int leftBound;

	public static int hintScrollY;

	
	private static final Image loadIcon(int index, int lutIndex) {
	    try {
	        // 我们想要的索引 index 需要在 frames[1].offsets[index] 中查找偏移
	        byte[] src1 = frames[1].data;
	        int srcPtr1 = frames[1].offsets[index];

	        int buffer2 = 0;
	        // Run-length decode of one 20x20 index image. A code above 127 repeats the next byte
	        // (code - 128) times, and any other code is a literal index. A run that crosses 400
	        // writes past it, and any exception leaves the buffer partly filled.
	        for (; buffer2 < 400; )
	        {
	            int code = src1[srcPtr1++] & 255;
	            if (code > 127)
	            {
	                byte value = src1[srcPtr1++];
	                for (int i = code - 128; i > 0; i--)
	                    indexBuffer[buffer2++] = value;
	            }
	            else
	            {
	                indexBuffer[buffer2++] = (byte)code;
	            }
	        }
	    } catch (Exception e) {
	    }

	    try {
	        // 我们想要的 LUT index 需要在 frames[2].offsets[lutIndex] 中查找偏移
	        byte[] src2 = frames[2].data;
	        int srcPtr2 = frames[2].offsets[lutIndex];

	        // Each source byte selects palette rows for two pixels: the high nibble for pixel i
	        // and the low nibble for pixel i + 1.
	        for (int i = 0; i < 400; i += 2)
	        {
	            levelShorts[i] = levelTable[(src2[srcPtr2] >> 4) & 15][indexBuffer[i] & 255];
	            levelShorts[i + 1] = levelTable[src2[srcPtr2] & 15][indexBuffer[i + 1] & 255];
	            srcPtr2++;
	        }
	        if (colorMode == 11)
	        {
	            // Grayscale mode keeps alpha and writes the integer mean of R, G and B into bits
	            // 16 to 23. For example, 90, 60 and 30 give 60.
	            for (int i = 0; i < 400; i++)
	            {
	                int px = levelShorts[i] & 0xFF0000;
	                int py = levelShorts[i] & 65280;
	                int pz = levelShorts[i] & 255;
	                int average = (px >> 16) + (py >> 8) + pz;
	                average /= 3;
	                levelShorts[i] &= -16777216;
	                levelShorts[i] |= average << 16;
	            }
	        }
	    } catch (Exception e) {
	    }

	    boolean hasAlpha = false;
	    for (int i = 0; i < 400; i++)
	    {
	        // Any pixel whose alpha byte is not 0xFF makes the image use processed alpha.
	        if ((levelShorts[i] & -16777216) != -16777216)
	        {
	            hasAlpha = true;
	            break;
	        }
	    }
	    return Image.createRGBImage(levelShorts, 20, 20, hasAlpha);
	}

	
	private static final void drawTile(Graphics g, int index, int worldX, int worldY) {
	    // index equal to blockLength is still drawn. A null byteTableA skips the background layer,
	    // and a negative shortTableD entry means no foreground.
	    if (index < 0 || index > blockLength) {
	        return;
	    }
	    
	    // 地图背景层
	    Image bgImg;
	    if (byteTableA != null && (bgImg = cellImages[byteTableA[index] & 0xFF]) != null) {
	        g.drawImage(bgImg, worldX, worldY, Graphics.TOP | Graphics.LEFT);
	    }
	    
	    // 地图前景层  
	    short fgIndex;
	    if ((fgIndex = shortTableD[index]) >= 0 && spriteImages[fgIndex] != null) {
	        g.drawImage(spriteImages[fgIndex], worldX, worldY, Graphics.TOP | Graphics.LEFT);
	    }
	}


	/**
	 * Sets how many ticks of vertical shake updateCamera applies.
	 */
	public static final void setShakeTicks(int lockInput_cdTicks) {
		animTick = lockInput_cdTicks;
	}

	private static final void updateCamera() {
		// Camera offsets are negative 8.8 fixed point, and the 4/5 factor undoes the 5/4 screen
		// scale used below. For mapWidth 20: (400 - 240) << 8 = 40960, times 4/5 is 32768, so the
		// camera x can go down to -128 pixels.
		int lockRight = -(mapWidth * 20 - 240 << 8) * 4 / 5;
		int lockDown = -(mapHeight * 20 - 284 << 8) * 4 / 5;
		if (cutscene) 
		{
			camera.x = anchorX;
			camera.y = anchorY;
		} 
		else 
		{
			if (cameraX2 > 0)
				cameraX2 = 0;
			if (cameraX2 < lockRight)
				cameraX2 = lockRight;
			if (cameraY2 > 0)
				cameraY2 = 0;
			if (cameraY2 < lockDown)
				cameraY2 = lockDown;
			// Each tick the camera moves a quarter of the way toward the clamped target.
			camera.x = (3 * camera.x + cameraX2) >> 2;
			camera.y = (3 * camera.y + cameraY2) >> 2;
			if (animTick > 0) {
				// Shake alternates sign and shrinks. For animTick 4 the offsets are +2, -1.5, +1
				// and -0.5 pixels, in 8.8 units.
				camera.y += animTick % 2 == 0 ? (animTick << 7) : -(animTick << 7);
				animTick--;
			}
		}
		// Scaling by 5/4, clearing the low 8 bits and scaling back snaps the camera so its scaled
		// position lands on a whole screen pixel. For x = -1000: -1250, then -1280, then -1024.
		camera.x = (camera.x * 5) >> 2;
		camera.x &= ~0xff;
		camera.x = (camera.x << 2) / 5;
		camera.y = (camera.y * 5) >> 2;
		camera.y &= ~0xff;
		camera.y = (camera.y << 2) / 5;
		// Clamp again, because shake and snapping can push the camera past the map edges that were
		// checked on the target.
		if (camera.x > 0)
			camera.x = 0;
		if (camera.x < lockRight)
			camera.x = lockRight;
		if (camera.y > 0)
			camera.y = 0;
		if (camera.y < lockDown)
			camera.y = lockDown;
		// animFrame and lastTileY hold the last whole-pixel camera position. Items and bullets are
		// repositioned only when it changes, but enemies are repositioned every tick.
		cameraMoved = (camera.x >> 8 != animFrame) || (camera.y >> 8 != lastTileY);
		if (cameraMoved) {
			animFrame = camera.x >> 8;
			lastTileY = camera.y >> 8;
		}
		
		int iCacheItemsA_MapY;
		// Each stage swallows its own exceptions, so a failure while repositioning still lets the
		// background and the actors draw.
		try {
			if (cameraMoved)
				for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < neutralCount; iCacheItemsA_MapY++)
					itemsA[iCacheItemsA_MapY].updatePosition();
			if (cameraMoved)
				for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < bullets2Count; iCacheItemsA_MapY++)
					bullets2[iCacheItemsA_MapY].updatePosition();
			for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < actorCount; iCacheItemsA_MapY++)
				enemies[iCacheItemsA_MapY].updatePosition();
			if (cameraMoved)
				for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < bulletCount; iCacheItemsA_MapY++)
					bullets[iCacheItemsA_MapY].updatePosition();
		} catch (Exception exception) {
		}
		
		try {
			updateViewport(-(camera.x >> 8), -(camera.y >> 8));
			drawBackground();
		} catch (Exception exception) {
		}

		try {
			// Render map items & actors
			iCacheItemsA_MapY = 0;
			int bossScreenY = 18;
			int clippedHeight = 284;

			if (cutscene && enemyCount == 0)
			{
				bossScreenY = 34;
				clippedHeight = 212;
			}

			// While currentEvent is non-negative the play area ends at y 256. For example, 18 +
			// 284 = 302 is cut to a height of 238.
			if (currentEvent >= 0 && bossScreenY + clippedHeight > 256)
				clippedHeight = 256 - bossScreenY;
			setClipScreen(iCacheItemsA_MapY, bossScreenY, 240, clippedHeight);
			for (int index = 0; index < neutralCount; index++) {
				if (itemsA[index].isOnScreen(4))
					itemsA[index].draw(screenGraphics);
			}
			for (int index = 0; index < bullets2Count; index++) {
				// Bit 31 of flags forces drawing even when the actor is off screen.
				if (((bullets2[index].flags & (1 << 31)) != 0)
						|| bullets2[index].isOnScreen(4))
					bullets2[index].draw(screenGraphics);
			}

			// Draw actors layer by layer.
			for (int aLayer = 1; aLayer <= 2; aLayer++) {
				for (int index = 0; index < actorCount; index++) {
					if ((enemies[index].layer == aLayer)
							&& (((enemies[index].flags & (1 << 31)) != 0)
									|| enemies[index].isOnScreen(4))) { // Can be
																						// rendered
																						// on
																						// screen.
						enemies[index].draw(screenGraphics);
					}
				}
			}
			if (cutscene)
				drawSprites();
			for (int index = 0; index < bulletCount; index++) {
				if (((bullets[index].flags & (1 << 31)) != 0)
						|| bullets[index].isOnScreen(4))
					bullets[index].draw(screenGraphics);
			}
			if (!inMenu && currentLevel == 1)
				drawSnow();
			if (Actor.stunned)
				drawStars();
			if (!inMenu
					&& (currentLevel == 4 || currentLevel == 7))
				drawSparks();
		} catch (Exception exception) {
		}
	}

	private static final void drawSnow() {
		int count = 32;
		int nMaxY = 20;
		int nMaxX = 10;
		// particleCount serves only as a first-use flag. x spans 480 so that particles drifting
		// left still cover the 240 px screen.
		if (particleCount == 0) {
			particleCount = 1;
			for (int index = 0; index < count; index++) {
				particleX[index] = 0
						+ (Math.abs(random.nextInt()) % 480);
				particleY[index] = 18
						+ (Math.abs(random.nextInt()) % 284);
			}
		}
		screenGraphics.setColor(0x333377);
		// The first half are short near streaks and the second half are longer far streaks, each
		// drawn as colored segments.
		for (int index = 0; index < count / 2; index++) {
			screenGraphics.drawLine(particleX[index], particleY[index],
					particleX[index] - 2, particleY[index] + 4);
		}
		screenGraphics.setColor(0x555599);
		for (int index = 0; index < count / 2; index++) {
			screenGraphics.drawLine(particleX[index] - 2, particleY[index] + 4,
					particleX[index] - 4, particleY[index] + 8);
		}
		screenGraphics.setColor(0x222266);
		for (int index = count / 2; index < count; index++) {
			screenGraphics.drawLine(particleX[index], particleY[index],
					particleX[index] - 6, particleY[index] + 12);
		}
		screenGraphics.setColor(0x444488);
		for (int index = count / 2; index < count; index++) {
			screenGraphics.drawLine(particleX[index] - 6, particleY[index] + 12,
					particleX[index] - 8, particleY[index] + 16);
		}
		screenGraphics.setColor(0x6666AA);
		for (int index = count / 2; index < count; index++) {
			screenGraphics.drawLine(particleX[index] - 8, particleY[index] + 16,
					particleX[index] - 10, particleY[index] + 20);
		}
		// Snow freezes while Actor.stunned.
		if (!Actor.stunned) {
			for (int index = 0; index < count; index++) {
				particleX[index] -= nMaxX;
				particleY[index] += nMaxY;
				if ((particleX[index] < 0)
						|| (particleY[index] > 302)) {
					particleX[index] = 0
							+ (Math.abs(random.nextInt()) % 480);
					// Respawned snow starts at y 2 to 17, just above the play area, which starts
					// at 18.
					particleY[index] = 18
							+ (Math.abs(random.nextInt()) % 16) - 16;
				}
			}
		}
	}

	private static final void drawStars() {
		int mazX = ((camera.x + player.x) >> 8);
		int mazY = ((camera.y + player.y) >> 8);
		int iWidth = 10;
		mazY -= 16;
		// Player screen position 16 px above its origin, in 5/4 screen scale and offset to the
		// play area top at 18.
		mazX = (mazX * 5 >> 2) + 0;
		mazY = (mazY * 5 >> 2) + 18;
		int count = 40;
		// offsetY is only a first-use flag. Lifetimes count down every call, but the stars are
		// drawn only while stunned.
		if (offsetY == 0) {
			offsetY = 1;
			for (int index = 0; index < count; index++) {
				int angle = Math.abs(random.nextInt()) % 360;
				particleVelX[index] = iWidth * Actor.cos(angle);
				particleVelY[index] = iWidth * Actor.sin(angle);
				particleLife[index] = Math.abs(random.nextInt()) % 200;
			}
		}
		for (int index = 0; index < count; index++) {
			particleLife[index]--;
			if (particleLife[index] <= 0) {
				int angle = Math.abs(random.nextInt()) % 360;
				particleVelX[index] = iWidth * Actor.cos(angle);
				particleVelY[index] = iWidth * Actor.sin(angle);
				particleLife[index] = 200;
			}
		}
		int iStartPosX;
		int iStartPosY;
		int iEndPosX;
		int iEndPosY;
		screenGraphics.setColor(0x000000);
		for (int index = 0; index < count; index++) {
			iStartPosX = particleVelX[index]
					+ particleLife[index] * Actor.cos((particleLife[index] * iWidth)) >> 9;
			iStartPosY = particleVelY[index]
					+ particleLife[index] * Actor.sin((particleLife[index] * iWidth)) >> 9;
			iEndPosX = particleVelX[index]
					+ (particleLife[index] + 1)
					* Actor.cos((particleLife[index] + 1) * iWidth)
					>> 9;
			iEndPosY = particleVelY[index]
					+ (particleLife[index] + 1)
					* Actor.sin((particleLife[index] + 1) * iWidth)
					>> 9;
			screenGraphics.drawLine(mazX + iStartPosX, mazY + iStartPosY, mazX
					+ iEndPosX, mazY + iEndPosY);
		}
	}

	private static final void drawSparks() {
		int mazX = 0;
		int mazY = 0;
		if (currentLevel == 4) {
			mazX = 800;
			mazY = 110;
		}
		if (currentLevel == 7) {
			mazX = 36;
			mazY = 1154;
		}
		mazX = (mazX + (camera.x >> 8)) * 5 >> 2;
		mazY = (mazY + (camera.y >> 8)) * 5 >> 2;
		mazX += 0;
		mazY += 18;
		// Skip when the fixed emitter point is well outside the screen.
		if (((mazX < -240) || (mazX > 480))
				|| ((mazY < -266) || (mazY > 586)))
			return;
		int len = 20;
		int count = 40;
		// bossState is only a first-use flag, and the enemyX, enemyY and enemyHealth arrays hold
		// the spark particles, which needs at least 40 entries.
		if (bossState == 0) {
			bossState = 1;
			for (int index = 0; index < count; index++) {
				int angle = Math.abs(random.nextInt()) % 360;
				enemyX[index] = 2 * Actor.cos(angle);
				enemyY[index] = 2 * Actor.sin(angle);
				enemyHealth[index] = Math.abs(random.nextInt()) % len;
			}
		}
		if (!Actor.stunned) {
			for (int index = 0; index < count; index++) {
				enemyHealth[index]--;
				if (enemyHealth[index] <= 0) {
					int angle = Math.abs(random.nextInt()) % 360;
					enemyX[index] = 2 * Actor.cos(angle);
					enemyY[index] = 2 * Actor.sin(angle);
					enemyHealth[index] = len;
				}
			}
		}
		int px;
		int py;
		int ax;
		int ay;
		int half = count / 4;
		screenGraphics.setColor(0x000000);
		// The first two quarters move toward the emitter as life falls. The last two use len -
		// life and move outward.
		for (int index = 0; index < half; index++) {
			px = enemyHealth[index] * enemyX[index] >> 8;
			py = enemyHealth[index] * enemyY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			screenGraphics.drawLine(mazX + px + 0, mazY + py, mazX + px + ax, mazY
					+ py + ay);
		}
		screenGraphics.setColor(0x000033);
		for (int index = half; index < half * 2; index++) {
			px = enemyHealth[index] * enemyX[index] >> 8;
			py = enemyHealth[index] * enemyY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			screenGraphics.drawLine(mazX + px + 0, mazY + py, mazX + px + ax, mazY
					+ py + ay);
		}
		screenGraphics.setColor(0xCCCCFF);
		for (int index = half * 2; index < half * 3; index++) {
			px = (len - enemyHealth[index]) * enemyX[index] >> 8;
			py = (len - enemyHealth[index]) * enemyY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			screenGraphics.drawLine(mazX + px + 0, mazY + py, mazX + px + ax, mazY
					+ py + ay);
		}
		screenGraphics.setColor(0xffFFff);
		for (int index = half * 3; index < count; index++) {
			px = (len - enemyHealth[index]) * enemyX[index] >> 8;
			py = (len - enemyHealth[index]) * enemyY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			screenGraphics.drawLine(mazX + px + 0, mazY + py, mazX + px + ax, mazY
					+ py + ay);
		}
	}

	/**
	 * 限制玩家输入的函数，在一定时间内，无法触发输入事件
	 * 
	 * @param lockTicks
	 *            停止检测的游戏循环数
	 */
	public static final void lockInput(int lockTicks) {
		// Clears the held, released and mask bits so that no key carries over the lock.
		cooldown2 = lockTicks;
		bossTimer = 0;
		bossHealth = 0;
		bossPhase = 0;
	}

	public final void keyPressed(int key) {
		System.out.println(key);
		if (cooldown2 > 0)
			return;
		// The held set is replaced, not ORed, so only the latest key counts. An unmapped key gives
		// 0 and clears it.
		bossPhase = mapKeyCode(key);
		// Two presses of the same direction within 500 ms count as a double tap.
		if ((bossPhase & (0x0400 | 0x0004)) != 0) { // UP/2.
			long now = System.currentTimeMillis();
			// After a double tap, elapsedTime is 0 and the state moves to 2, 4 or 6, so a third
			// press starts a new pair instead of scoring a second double tap.
			if ((lastEventId == 1) && (now - elapsedTime < 500)) {
				lastEventId = 2;
				elapsedTime = 0;
			} else {
				lastEventId = 1;
				elapsedTime = now;
			}
		}
		if ((bossPhase & (0x1000 | 0x0010)) != 0) { // LEFT/4.
			long now = System.currentTimeMillis();
			if ((lastEventId == 3) && (now - elapsedTime < 500)) {
				lastEventId = 4;
				elapsedTime = 0;
			} else {
				lastEventId = 3;
				elapsedTime = now;
			}
		}
		if ((bossPhase & (0x2000 | 0x0040)) != 0) { // RIGHT/6.
			long now = System.currentTimeMillis();
			if ((lastEventId == 5) && (now - elapsedTime < 500)) {
				lastEventId = 6;
				elapsedTime = 0;
			} else {
				lastEventId = 5;
				elapsedTime = now;
			}
		}
	}

	public final void handleTouch(int iX, int iY, boolean bDown) {
		System.out.println("cccccccccccccccccccccc");
		System.out.println("pointerX " + iX);
		if (iX < 20 && iY < 20) {
			keyPressed(-10);
		}
		if (iX > 220 && iY < 20) {
			keyPressed(Canvas.KEY_STAR);
		}
		if (iX > leftBound && iX < hintScrollY && iY > 304) {
			keyPressed(Canvas.KEY_POUND);
		}
		// The bottom-left zone sends both press and release, and only while endState is 0.
		if (iX < 40 && iY > 285
				&& endState == 0) {
			if (bDown) {
				keyPressed(Canvas.KEY_NUM0);
			} else {
				keyReleased(Canvas.KEY_NUM0);
			}
		}
		// The touch pad is a 60 px band above touchPadY, with 40 px zones on each side of
		// touchPadX. A tap exactly on touchPadX hits neither.
		if (iY > Actor.touchPadY - 60 && iY < Actor.touchPadY) {
			if (iX > Actor.touchPadX && iX < Actor.touchPadX + 40) {
				if (bDown) {
					keyPressed(Canvas.KEY_NUM3);
				} else {
					keyReleased(Canvas.KEY_NUM3);
				}
			}
			if (iX < Actor.touchPadX && iX > Actor.touchPadX - 40) {
				if (bDown) {
					keyPressed(Canvas.KEY_NUM1);
				} else {
					keyReleased(Canvas.KEY_NUM1);
				}
			}
		}
	}

	public final void dispatchTap(int tapX, int tapY) {
		System.out.println("_nGameState =" + gameState);
		System.out.println("_iXL =" + leftBound);
		System.out.println("_iXR =" + hintScrollY);
		if (tapX < leftBound && tapY > 304) {
			keyPressed(-6);
		}
		if (tapX > hintScrollY && tapY > 304) {
			keyPressed(-7);
		}
		switch (gameState) {
		case 5:
			keyPressed(Canvas.KEY_NUM1);
			break;
		case 6:
		case 17:
			// Rows are 20 px high from hudTop. Division truncates toward zero, so taps up to 19 px
			// above hudTop also give 0, which is why tapY >= hudTop is checked too. Entries with
			// any of the 0x30000 bits set are ignored.
			listIndex = (tapY - hudTop) / 20;
			int viewIdx;
			if (listIndex >= 0
					&& listIndex < comboTable[chapter].length
					&& tapY >= hudTop
					&& ((viewIdx = levelLinks[chapter][listIndex + 1]) & 0x30000) == 0) {
				menuSelection = listIndex + 1;
				playSound(5);
				applyEntry(viewIdx);
			}
			break;
		case 11:
			// Rows are 40 px high from y 113. Choices 0 through lives inclusive are accepted.
			menuChoice = (tapY - 113) / 40;
			if (menuChoice >= 0 && menuChoice <= lives) {
				page = menuChoice;
				keyPressed(-5);
			}
			break;
		case 12:
			// Three levels per page in 20 px rows from y 170. For page 2, row 1 the level is 7.
			menuWidth = (tapY - 170) / 20;
			if (menuWidth >= 0
					&& menuWidth <= 2
					&& (page * 3 + menuWidth < itemCount)) {
				currentLevel = page * 3 + menuWidth;
				if (currentLevel < itemCount) {
					playSound(5);
					pushState();
					animState = -1;
					gameState = 15;
					return;
				}
			}
			break;
		case 14:
		case 15:
			keyPressed(Canvas.KEY_NUM0);
			break;
		case 16:
			handleTouch(tapX, tapY, true);
			break;
		case 8:
		case 9:
			if (tapY > 300) {
				if (tapX > 90 && tapX < 110) {
					keyPressed(Canvas.KEY_NUM4);
					return;
				} else if (tapX > 130 && tapX < 150) {
					keyPressed(Canvas.KEY_NUM6);
				}
			}
			return;
		}
	}

	public final void pointerPressed(int x, int y) {
		// Taps are ignored during the input cooldown.
		if (cooldown2 > 0)
			return;
		System.out.println("X=" + x + "    Y=" + y);
		dispatchTap(x, y);

	}

	/**
	 * Releases are not blocked by cooldown2, so keys pressed before a lock are not left held. The
	 * soft-key release zones use fixed bounds, not leftBound and hintScrollY.
	 */
	public final void pointerReleased(int x, int y) {
		handleTouch(x, y, false);
		if ((gameState == 8 || gameState == 9)
				&& y > 300) {
			if (x > 90 && x < 110) {
				keyReleased(Canvas.KEY_NUM4);
			} else if (x > 130 && x < 150) {
				keyReleased(Canvas.KEY_NUM6);
			}
		}
		if (x < 40 && y > 300) {
			keyReleased(-6);
		}
		if (x > 200 && y > 300) {
			keyReleased(-7);
		}
	}

	public final void keyRepeated(int key) {
		if (cooldown2 > 0)
			return;
		bossPhase = mapKeyCode(key);
	}

	public final void keyReleased(int key) {
		int value = mapKeyCode(key);
		// Keys whose bit is in bossTimer are cleared from the held set on release. Other releases
		// are queued in inputPending.
		if ((bossTimer & value) != 0) {
			bossPhase &= ~value;
		} else {
			inputPending |= value;
		}
	}

	/**
	 * One bit per key so masks can combine. Unknown codes map to 0.
	 */
	private static final int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 0x0001;
		case Canvas.KEY_NUM1:
			return 0x0002;
		case Canvas.KEY_NUM2:
			return 0x0004;
		case Canvas.KEY_NUM3:
			return 0x0008;
		case Canvas.KEY_NUM4:
			return 0x0010;
		case Canvas.KEY_NUM5:
			return 0x0020;
		case Canvas.KEY_NUM6:
			return 0x0040;
		case Canvas.KEY_NUM7:
			return 0x0080;
		case Canvas.KEY_NUM8:
			return 0x0100;
		case Canvas.KEY_NUM9:
			return 0x0200;
		case -6:
			return 0x8000;
		case -7:
			return 0x10000;
		case -10:
			return 0x20000;
		case Canvas.KEY_STAR:
			return 0x40000;
		case Canvas.KEY_POUND:
			return 0x80000;
		case 10:
			return 0x100000;
		case 11:
			return 0x200000;
		case -1:
			return 0x0400;
		case -3:
			return 0x1000;
		case -4:
			return 0x2000;
		case -2:
			return 0x0800;
		case -5:
			return 0x4000;
		}
		return 0;
	}

	public static final String lookupText(int nGroup, int nItem) {
		return TextTable.getText(nGroup, nItem);
	}
	private static final void clipGraphics(Graphics g, int x, int y, int width,
			int height) {
		g.setClip(x, y, width, height);
	}

	private static final void setClipScreen(int x, int y, int width, int height) {
		screenGraphics.setClip(x, y, width, height);
	}

	private static final void setClipBuffer(int x, int y, int width, int height) {
		backBuffer.setClip(x, y, width, height);
	}

}

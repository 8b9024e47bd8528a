import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public static Random random = new Random();
    public static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static String tag = "POPWW";
    public static int state;
    public static int nextState;
    public static int stateFrame = 0;

    // flags
    public static boolean paused = false;
    public static boolean painting = false;

    public static Sprite logoSprite;
    public static Sprite introSprite;
    public static Sprite font;
    public static Sprite[] spriteBkgs;
    public static Sprite[] spriteActors;

    public static Actor scrollPoint;
    public static Actor m_Player;

    // key sequence that toggles the cheat on the main menus
    private static int[] cheatKeys = {1024, 1024, 2048, 2048, 4096, 4096, 8192, 8192};
    private static int cheatIndex = 0;
    private static long cheatTime = 0L;
    private static boolean cheatEnabled = false;
    public static int frameDelayFactor = 1;
    public static boolean toggle18 = true;
    public static int redrawFlags = -1;
    public static boolean skipLoadingRedraw = false;
    public static boolean musicPending;
    public static String messageText;
    public static int[] intTable;
    public static byte[][] packEntries;
    public static boolean toggle14 = false;
    public static boolean toggle16 = true;
    public static boolean altLanguage;
    public static Player musicPlayer;
    public static int soundState;
    public static int tickCounter;
    public static long startTime;
    public static boolean scanInput;
    public static Graphics screen;
    public static int logoStep = -1;
    public static int[] barColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    public static int[] bars = new int[320];
    public static int loadProgress = -1;
    public static int loadBarDrawn = 0;
    public static int[] stateStack = new int[8];
    public static int[] menuStack = new int[8];
    public static int[] menuPosStack = new int[8];
    public static int stackTop = -1;
    public static int menuId;
    public static int menuPos;
    public static int[] menuItems;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static int highlightTimer = 0;
    public static int introPage;
    public static int selectedCharacter;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int cameraX;
    public static int quitStep;
    public static int cameraY;
    public static int levelIndex;
    public static final int[] levelOffsets;
    public static int score;
    public static int lives;
    public static int health;
    public static int maxHealth;
    public static Actor[] primaryActors;
    public static Actor[] secondaryActors;
    public static int actorCount;
    public static Actor[] sortedActors;
    public static Actor[] drawActors;
    public static Actor[] updateActors;
    public static int sortedCount;
    public static Actor[] spareActors;
    public static byte[] eventData;
    public static int eventIndex;
    public static boolean bossActive;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int timer;
    public static Graphics sceneGraphics;
    public static int combo;
    public static int energy;
    public static int keysPrevious;
    public static int keysPressed;
    public static int keysDown;
    public static int keyResetFlag;
    public static int countdown;
    private static int shakeCounter;
    private static int menuTop;
    public static int leftSoftkeyWidth;
    public static int rightSoftkeyWidth;

    private final void loadResources()
    {
        updateSettings(false);
        version = cMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        loadProgress = 0;
        try
        {
            if (altLanguage)
			{
				openPack("/s0e", true);
			} else
			{
				openPack("/s0", true);
			}

            spriteBkgs = new Sprite[4];
            for (int i = 0; i < 4; i++)
            {
                // Slot 3 is never loaded and stays null.
                if (i == 3)
				{
					continue;
				}
                spriteBkgs[i] = new Sprite();
                spriteBkgs[i].load(readPackEntry(i, false), 0);
                freePackEntry(i);
                if (i == 0)
                {
                    // Palette 1 is derived from palette 0. paintLoading uses it to draw background
                    // 0 before its reveal.
                    spriteBkgs[0].palettes[1] = Sprite.createPalette(4, spriteBkgs[0].palettes[0]);
                    spriteBkgs[0].paletteCount = 2;
                    // Forces a full loading-screen redraw now that this art exists.
                    redrawFlags = -1;
                }
                if (i == 2)
				{
					redrawFlags = -1;
				}
                loadingStep();
            }

            closePack();
        }
        catch (Exception _ex)
        {
        }
        bufferImage = Image.createImage(260, 400);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 260, 400);
        loadingStep();
        spriteBkgs[1].buildImages(0, 0, 12, 0xffffffff);
        System.gc();
        try
        {
            openPack("/s2", true);
            // Pack entries 0..17 are actor sprites and 18..25 are palette data for sprite 0.
            spriteActors = new Sprite[18];
            for (int i = 0; i < 18; i++)
            {
                spriteActors[i] = new Sprite();
                spriteActors[i].load(readPackEntry(i, false), 0);
                freePackEntry(i);
                loadingStep();
            }

            byte paletteData[][] = new byte[8][];
            for (int j = 0; j < 8; j++)
			{
				paletteData[j] = readPackEntry(18 + j, false);
			}

            closePack();
            Sprite sprite;
            (sprite = spriteActors[0]).paletteCount = 9;
            int k = 1;
            do
			{
				if (k > 8)
				{
					break;
				}
				sprite.palettes[k] = Sprite.createPalette(4, sprite.palettes[0]);
				k++;
			} while (true);
            sprite.buildImages(0, 0, 0xffffffff, 0xffffffff);
            k = 0;
            do
			{
				if (k >= 8)
				{
					break;
				}
				sprite.buildImages(k + 1, 0, 0xffffffff, 0);
				sprite.buildImagesWithData(k + 1, 0, paletteData[k]);
				k++;
			} while (true);
            // Raw data is dropped once images are built, so the following gc can reclaim it.
            sprite.imageData = null;
            sprite.moduleData = null;
            sprite.palettes = null;
            System.gc();
            loadingStep();
            k = 1;
            do
			{
				if (k >= 18)
				{
					break;
				}
				spriteActors[k].buildImages(0, 0, 0xffffffff, 0xffffffff);
				spriteActors[k].imageData = null;
				spriteActors[k].moduleData = null;
				spriteActors[k].palettes = null;
				System.gc();
				loadingStep();
				k++;
			} while (true);
        }
        catch (Exception _ex)
        {
        }
        if (altLanguage)
		{
			openPack("/d2e", true);
		} else
		{
			openPack("/d2", true);
		}
        loadingStep();
        // Pack entries: 0 is the sine table, 1..2 and 3..4 are the two textures, and 5 is the
        // event data.
        Actor.sinTable = new short[181];
        byte sinData[] = readPackEntry(0, false);
        for (int l = 0; l <= 180; l++)
		{
			// Each sine entry is a little-endian 16-bit value, low byte first, so the 181 entries
			// need 362 bytes. For example, bytes 0x34, 0x12 give 0x1234.
			Actor.sinTable[l] = (short)(((sinData[(l << 1) + 1] & 0xff) << 8) | (sinData[l << 1] & 0xff));
		}

        loadingStep();
        Texture.load(0, readPackEntry(1, false), readPackEntry(2, false));
        freePackEntry(1);
        freePackEntry(2);
        loadingStep();
        Texture.load(1, readPackEntry(3, false), readPackEntry(4, false));
        freePackEntry(3);
        freePackEntry(4);
        loadingStep();
        eventData = readPackEntry(5, false);
        initTables();
        loadingStep();
        closePack();
        primaryActors = new Actor[48];
        secondaryActors = new Actor[48];
        sortedActors = new Actor[128];
        drawActors = new Actor[128];
        updateActors = new Actor[128];
        spareActors = new Actor[128];
        scrollPoint = new Actor();
        // The static links are set before initActors and initScene run.
        Actor.scrollActor = scrollPoint;
        m_Player = new Actor(0x40001, 0, 0, 0, null);
        Actor.player = m_Player;
        initActors();
        loadingStep();
        initScene(sceneGraphics);
        loadingStep();
        // When not paused, -1 turns later loadingStep calls into no-ops. When paused, the count is
        // kept.
        if (!paused)
		{
			loadProgress = -1;
		}
        startTime = System.currentTimeMillis();
        System.gc();
        waitFor(400L);
    }

    private static final void waitFor(long delay)
    {
        // The delay is counted from startTime, which the caller sets just before, not from the
        // moment of the call.
        while (System.currentTimeMillis() - startTime < delay)
        {
            Thread.yield();
        }
    }

    public final void run()
    {
        Thread.yield();
        init();
        tickCounter = 0;
        do
        {
            // Setting state to 0 ends the loop, saves settings and destroys the MIDlet. While
            // paused the loop does no frame work.
            if (state == 0)
			{
				break;
			}
            if (!paused)
            {
                Thread.yield();
                // Decremented once per frame, never below 0.
                if (countdown > 0)
				{
					countdown--;
				}
                long l = System.currentTimeMillis();
                if (scanInput)
                {
                    int i = 0;
                    scanInput = false;
                }
                startTime = l;
                repaintFrame();
                // Frame period is frameDelayFactor*1000/14 ms with integer division: 71 ms for a
                // factor of 1, 142 ms for a factor of 2.
                for (; System.currentTimeMillis() - l < frameDelayFactor * 1000 / 14; Thread.yield())
				{
				}
            }
        } while (true);
        updateSettings(true);
        cMIDlet.instance.destroyApp(true);
    }

    private final void repaintFrame()
    {
        System.gc();
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // This guards against re-entry. Every exit path must clear painting again.
        if (painting)
		{
			return;
        }
        painting = true;
        // keys that went down since the previous frame
        keysPressed = ~keysPrevious & keysDown;
        // Saved before the pause check, so key edges that happen while paused are consumed rather
        // than delivered later.
        keysPrevious = keysDown;
        if (paused)
        {
            painting = false;
			return;
		}
        screen = g;
        setClip(0, 0, 240, 320);
        // Starting music is deferred to the paint thread, and only while the player is not CLOSED.
        if (musicPending && soundState == 0 && musicPlayer.getState() != 0)
        {
            System.out.println((new StringBuffer()).append("_player.getState()=   ").append(musicPlayer.getState()).toString());
            try
            {
                musicPlayer.start();
            }
            catch (Exception _ex)
            {
            }
            musicPending = false;
        }
        switch (state)
        {
            case 1:
                paintLogo();
                break;
            case 2:
                intro();
                break;
            case 4:
                paintLoading();
                break;
            case 5:
                showSplash();
                break;
            case 6:
                showMainMenu();
                break;
            case 7:
                showAbout();
                break;
            case 8:
                selectCharacter();
                break;
            case 9:
                showLevel();
                break;
            case 10:
                showmenu();
                break;
            case 11:
                showPauseMenu();
                break;
            case 12:
                showNewCharStory();
                break;
            case 14:
                hideGameScreen();
                break;
            case 15:
                showLevelResult();
                break;
            case 16:
                endCinema();
                break;
            case 17:
                transition();
                break;
            case 18:
                showBoss();
                break;
            case 19:
                showGameOver();
                break;
            case 20:
                showEnding();
                break;
            case 21:
                showCredits();
                break;
            case 22:
                // On the first entry the confirmation text is shown. On the next entry the game
                // returns to the main menu.
                if (quitStep < 15)
                {
                    stateFrame = 0;
                    quitStep = 15;
                    showMessage(getText(1, 70), -1L, 22);
                } else
                {
                    stateFrame = 0;
                    state = 6;
                    pushState();
                    startMenuMusic();
                }
                break;
			case 23:
				showInfo();
				// Key bit 0x4000 leaves the info screen for the state saved on the stack.
				if ((keysPressed & 0x4000) != 0)
				{
					popState();
				}
				break;
            default:
                break;
		}
        // A nonzero keyResetFlag drops all held keys after this frame.
        if (keyResetFlag != 0)
		{
			keysDown = 0;
		}
        keyResetFlag = 0;
        screen = null;
        painting = false;
        return;
    }

    private static final void initBars()
    {
        int k = 0;
        for (int l = 0; l < 8; l++)
        {
            for (int i1 = 0; i1 < 20; i1++)
            {
                int j1;
                if ((j1 = i1 - 10) < 0)
				{
					j1 = -j1;
				}
                j1 *= j1;
                // There are 8 bands of 20 rows with a left and a right value each, which fills all
                // 320 entries. Each value is a random 0..49 plus 20 per band plus (row-10)^2. For
                // example, band 2, row 0 gives r + 40 + 100.
                bars[k++] = Math.abs(random.nextInt() % 50) + l * 20 + j1;
                bars[k++] = Math.abs(random.nextInt() % 50) + l * 20 + j1;
            }
        }
    }

    private static final void drawBars(int count, int spread)
    {
        int l = 0;
        for (int i1 = 0; i1 < count; i1++)
        {
            screen.setColor(barColors[i1]);
            for (int j1 = 0; j1 < 20; j1++)
            {
                // A larger spread widens each line. A row whose ends cross is not drawn.
                int k1 = bars[l++] - spread * 10;
                int i2 = 240 - bars[l++] + spread * 10;
                if (k1 < i2)
				{
					screen.drawLine(k1, 150 + j1, i2, 150 + j1);
				}
            }
        }
    }

    private static final void paintLogo()
    {
        if (logoStep == 10)
        {
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
        }
        if (logoStep == 10)
		{
			initBars();
		}
        if (logoStep >= 11 && logoStep <= 19)
        {
            screen.setColor(0);
            screen.fillRect(0, 140, 240, 40);
        }
        if (logoStep >= 11 && logoStep <= 14)
		{
			int rows;
			// Steps 11..14 draw 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2. The band count
			// indexes barColors, so it must stay at 8 or below.
			drawBars(rows = (logoStep - 10) << 1, 2 * (9 - rows));
		}
        if (logoStep >= 15 && logoStep <= 18)
		{
			int rows;
			// Steps 15..18 draw 2, 4, 6 and 8 bands with a spread equal to the band count.
			drawBars(rows = (logoStep - 14) << 1, rows);
		}
        if (logoStep == 19)
		{
			logoSprite.paintFrame(screen, 0, 120, 160, 0, 0, 0);
		}
    }

    private static final void intro()
    {
        try
        {
            screen.setColor(0xff000000);
            screen.fillRect(0, 0, 240, 320);
            font.currentPalette = 3;
            if (introPage == 2)
            {
                introSprite.paintFrame(screen, 0, 120, 180, 0, 0, 0);
                font.drawText(screen, altLanguage ? introTextsAlt[introPage] : introTexts[introPage], 120, 192, 17);
            }
            else
            {
                font.drawText(screen, altLanguage ? introTextsAlt[introPage] : introTexts[introPage], 120, 160, 3);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void loadingStep()
    {
        // This is a no-op outside loading (progress below 0) or when redraws are skipped.
        // Otherwise it repaints synchronously.
        if (loadProgress < 0 || skipLoadingRedraw)
		{
			return;
		}
        loadProgress++;
        repaintFrame();
    }

    private final void paintLoading()
    {
        if (paused)
		{
			return;
        }
        int i;
        // Progress is scaled to 31 cells over 48 steps and clamped to 0..31. For example, a
        // progress of 24 gives 31*24/48 = 15 cells. Adding or removing loadingStep calls changes
        // how full the bar gets.
        if ((i = 31 * loadProgress / 48) < 0)
		{
			i = 0;
        }
        if (i > 31)
		{
			i = 31;
        }
        // Bit 2 asks only for the new cells to be added. Bit 1, which is also set by -1, repaints
        // the whole screen and redraws every cell empty.
        if (loadBarDrawn != i)
		{
			redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0)
        {
            setClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            if (spriteBkgs != null)
            {
                if (spriteBkgs[0] != null)
                {
                    spriteBkgs[0].currentPalette = 1;
                    spriteBkgs[0].paintFrame(screen, 0, 120, 140, 0, 0, 0);
                    spriteBkgs[0].currentPalette = 0;
                }
                if (spriteBkgs[2] != null)
                {
                    spriteBkgs[2].paintFrame(screen, 0, 120, 0, 0, 0, 0);
                    spriteBkgs[2].paintFrame(screen, 1, 120, 320, 0, 0, 0);
                }
            }
            screen.setColor(0x770000);
            screen.drawRect(41, 279, 157, 7);
            screen.setColor(3342336);
            for (int j = 0; j < 31; j++)
			{
				// Cell k sits at x = 43 + 5k: 4 pixels wide with a 1-pixel gap. The last cell, k =
				// 30, spans 193..196, inside the frame drawn at 41..198.
				screen.fillRect(43 + (j << 2) + j, 281, 4, 4);
			}

            loadBarDrawn = 0;
        }
        if ((redrawFlags & 2) != 0)
        {
            if (spriteBkgs != null && spriteBkgs[0] != null)
            {
                // The revealed band of background 0 grows with progress, up to 20 pixels at step
                // 48.
                setClip(0, 140, 240, 20 * loadProgress / 48);
                spriteBkgs[0].paintFrame(screen, 0, 120, 140, 0, 0, 0);
                setClip(0, 0, 240, 320);
            }
            screen.setColor(0xcc0000);
            for (int k = loadBarDrawn; k < i; k++)
			{
				screen.fillRect(43 + (k << 2) + k, 281, 4, 4);
			}
            loadBarDrawn = i;
        }
        redrawFlags = 0;
    }

    private static final void showSplash()
    {
        if (redrawFlags != 0)
        {
            redrawFlags = 0;
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            spriteBkgs[0].paintFrame(screen, 0, 120, 140, 0, 0, 0);
            spriteBkgs[2].paintFrame(screen, 0, 120, 0, 0, 0, 0);
            spriteBkgs[2].paintFrame(screen, 1, 120, 320, 0, 0, 0);
        }
        font.currentPalette = 0;
        font.drawString(screen, getText(1, 110), 120, 288, 33);
        // Any held key leaves the splash for main menu 0 at item 1.
        if (keysPrevious != 0)
        {
            state = 6;
			setMenu(0, 1);
            stateFrame = 0;
            redrawFlags = -1;
            setInputDelay(10);
        }
    }

	private static final void drawSoftkeys(Graphics g, int i, int j)
    {
        // 47 means an empty softkey slot. A label's width is recorded only for the listed texts,
        // per language.
        if (i != 47)
        {
            switch (i)
            {
                case 30: // '\036'
                    leftSoftkeyWidth = altLanguage ? 68 : 115;
                    break;
                default:
                    break;
            }
            font.currentPalette = 0;
            font.drawString(g, getText(0, i), 2, 317, 36);
        }
        if (j != 47)
        {
            switch (j)
            {
                case 40: // '('
                    rightSoftkeyWidth = altLanguage ? 204 : 190;
                    break;
                case 43: // '+'
                    rightSoftkeyWidth = altLanguage ? 204 : 187;
                    break;
                case 44: // ','
                    rightSoftkeyWidth = altLanguage ? 204 : 146;
                    break;
                case 46: // '.'
                    rightSoftkeyWidth = altLanguage ? 170 : 155;
                    break;
                default:
                    break;
            }
            font.currentPalette = 0;
            font.drawString(g, getText(0, j), 238, 317, 40);
        }
    }

    public static final void pushState()
    {
        // The stacks hold 8 entries and stackTop starts at -1, so at most 8 nested pushes are
        // allowed.
        stackTop++;
        stateStack[stackTop] = state;
        menuStack[stackTop] = menuId;
        menuPosStack[stackTop] = menuPos;
        menuPos = 1;
        stateFrame = 0;
        System.out.println((new StringBuffer()).append("in pushstate is").append(stackTop).toString());
    }

    public static final void popState()
    {
        // Requires a prior pushState (stackTop >= 0).
        state = stateStack[stackTop];
		setMenu(menuStack[stackTop], menuPosStack[stackTop]);
        stackTop--;
        stateFrame = 0;
        System.out.println((new StringBuffer()).append("in popstate is").append(stackTop).toString());
        System.out.println((new StringBuffer()).append("_menu_pos is").append(menuPos).toString());
    }

    private static final void enterMenu(int i)
    {
        pushState();
		setMenu(i, 1);
    }

    private static final void setMenu(int i, int j)
    {
        menuId = i;
        menuPos = j;
        // Layout: [0] is the title (low 16 bits, 47 means none), [1..length-3] are the items, and
        // the last two are the left and right softkey actions. Bit 0x20000 hides an item and bit
        // 0x10000 disables it.
        menuItems = menuDefinitions[i];
        visibleItemCount = 0;
        selectableItemCount = 0;
        for (int k = 1; k <= menuItems.length - 3; k++)
        {
            if ((menuItems[k] & 0x20000) != 0)
			{
				continue;
            }
            visibleItemCount++;
            if ((menuItems[k] & 0x10000) == 0)
			{
				selectableItemCount++;
			}
        }

        if (selectableItemCount > 0)
		{
			// skip hidden and disabled items
			while ((menuItems[menuPos] & 0x30000) != 0)
			{
				menuPos++;
				if (menuPos > menuItems.length - 3)
				{
					menuPos = 1;
				}
			}

		}
    }

    /**
     * Ids 12, 14, 16 and 18 have paired texts. The flag picks id or id+1.
     */
    public static final String getMenuText(int i)
    {
        if (i == 14)
        {
			return getText(0, toggle14 ? i : i + 1);
        }
        if (i == 12)
        {
			return getText(0, altLanguage ? i : i + 1);
        }
        if (i == 16)
        {
			return getText(0, toggle16 ? i : i + 1);
        }
        if (i == 18)
        {
			return getText(0, toggle18 ? i : i + 1);
		} else
        {
			return getText(0, i);
        }
    }

    private static final void drawSeparator(Graphics g, int i)
    {
        for (int j = 0; j < 16; j++)
        {
            int shade = 15 + (j << 4);
            g.setColor(shade, shade, shade);
            int k;
            // The half-width shrinks toward the middle while the grey brightens, so the line ends
            // up bright in the centre and dark at the ends. For j = 0 the half-width is 120 at
            // shade 15; for j = 15 it is 120 - 112 = 8 at shade 255.
            g.drawLine(120 - (k = 120 - ((j << 3) * 15 >> 4)), i, (120 + k) - 1, i);
        }
    }

    private static final void drawMenu(Graphics g, int i)
    {
        clipGraphics(g, 0, 0, 240, 320);
        // Rows are 20 pixels apart, centred on y. A title moves the block down 6.
        int j = i - ((visibleItemCount * 20) / 2);
        if ((menuItems[0] & 0xffff) != 47)
        {
            j += 6;
            font.currentPalette = 6;
            font.drawString(g, getMenuText(menuItems[0] & 0xffff), 120, j - 12 - 13, 17);
            drawSeparator(g, j - 4);
        }
        j -= 17;
        font.currentPalette = 8;
        int l = 1;
        for (int k = 1; k <= menuItems.length - 3; k++)
        {
            if (l == 1)
			{
				menuTop = j + 20 - 4;
			}
            int i1;
            // Hidden items are skipped without using a row.
            if (((i1 = menuItems[k]) & 0x20000) != 0)
			{
				continue;
			}
            if ((i1 & 0x10000) != 0)
			{
				font.currentPalette = 7;
			}
            font.drawString(g, getMenuText(i1 & 0xffff), 120, j + l * 20, 17);
            if ((i1 & 0x10000) != 0)
			{
				font.currentPalette = 8;
			}
            l++;
        }

        font.drawString(g, "\u00a9 2004 Northwind Games", 120, 287, 17);
    }

    private static final void drawMenuSelection(Graphics g, int i)
    {
        if (selectableItemCount <= 0)
		{
			return;
		}
        int j = i - ((visibleItemCount * 20) / 2) - 17;
        if ((menuItems[0] & 0xffff) != 47)
		{
			j += 6;
		}
        int l = menuPos;
        // Hidden items take no row, so the row number is menuPos minus the hidden items before it.
        // This must match the row counting and offsets in drawMenu.
        for (int k = 1; k < menuPos; k++)
		{
			if ((menuItems[k] & 0x20000) != 0)
			{
				l--;
			}
		}

        font.currentPalette = 9;
        font.drawString(g, getMenuText(menuItems[menuPos] & 0xffff), 120, j + l * 20, 17);
        highlightTimer++;
        clipGraphics(g, 0, 0, 240, 320);
    }

    private static final void onInput()
    {
        if (selectableItemCount > 0)
        {
            // Moves up with wrap-around, skipping hidden and disabled items. The loop ends because
            // a selectable item exists.
            if ((keysPressed & 0x404) != 0)
            {
                playSound(-2);
                do
                {
                    if (--menuPos <= 0)
                    {
                        menuPos = menuItems.length - 3;
                    }
					if ((menuItems[menuPos] & 0x30000) == 0)
					{
						break;
					}
                } while (true);
                highlightTimer = 0;
            } else
            if ((keysPressed & 0x900) != 0)
            {
                playSound(-2);
                do
                {
                    if (++menuPos > menuItems.length - 3)
					{
						menuPos = 1;
					}
					if ((menuItems[menuPos] & 0x30000) == 0)
					{
						break;
					}
                } while (true);
                highlightTimer = 0;
            }
        }
        if ((keysPressed & 0x8000) != 0)
        {
            // A softkey action of 47 or 41 is ignored.
            if (menuItems[menuItems.length - 2] != 47 && menuItems[menuItems.length - 2] != 41)
            {
                playSound(5);
                chooseItem(menuItems[menuItems.length - 2]);
            }
        } else
        if ((keysPressed & 0x10000) != 0)
        {
            if (menuItems[menuItems.length - 1] != 47 && menuItems[menuItems.length - 1] != 41)
            {
                playSound(5);
                chooseItem(menuItems[menuItems.length - 1]);
            }
        } else
        if ((keysPressed & 0x4020) != 0 && selectableItemCount > 0)
        {
            playSound(5);
            chooseItem(menuItems[menuPos]);
        }
        // The key sequence is only tracked on menus 0 and 5.
        if (menuId != 0 && menuId != 5) return;
        long l;
        // A gap of more than 2 seconds between keys restarts the sequence.
        if ((l = System.currentTimeMillis()) - cheatTime > 2000L)
        {
            cheatTime = l;
            cheatIndex = 0;
        }
        if (keysPressed != 0)
        {
            if ((keysPressed & cheatKeys[cheatIndex]) != 0)
            {
                cheatTime = l;
                cheatIndex++;
                // Wrapping to 0 keeps cheatIndex inside cheatKeys.
                if (cheatIndex == cheatKeys.length)
                {
                    cheatIndex = 0;
                    toggleCheat();
                    if (cheatEnabled)
                    {
                        showMessage(getText(1, 73), 3000L, state);
                    } else
                    {
                        showMessage(getText(1, 74), 3000L, state);
                    }
                    // The menu is rebuilt from item 1 after the toggle.
                    setMenu(menuId, 1);
                    stateFrame = 0;
                    return;
                }
            } else
            {
                // Any wrong key restarts the sequence.
                cheatTime = l;
                cheatIndex = 0;
                return;
            }
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Started from the constructor, so the game thread runs with this canvas already set as the
 * current displayable.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public static Random random = new Random();

    public static String appVersion = "x.x.x";

    private static String versionKey = "MIDlet-Version";
    private static String tag = "POPWW";

    private static String[] copyrightTextEn = {"© 2004 Northwind Games.\nAll Rights Reserved.\nNorthwind Games\nand the Northwind Games logo\nare trademarks of Northwind Games\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Bluefield Media\nin the US\nand/or other countries.", "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.", "www.product.example"};

    private static String[] copyrightTextRu = {"© 2004 Northwind Games.\nВсе права защищены.\nNorthwind Games\nи логотип Northwind Games\nявляются товарными знаками\nNorthwind Games в США\nи (или) других странах.\nPOPWW является\nзарегистрированным\nтоварным знаком Bluefield Media\nв США и (или)\n других странах.", "Prince Of Persia\nИстинный воин\n\nТакже доступен на\nПК,\nPS2,\nXbox\nи\nGameCube.", "www.product.example"};

    public static int gameState;

    public static int menuState;

    public static int frameCount = 0;

    public static boolean paused2 = false;

    public static volatile boolean paused3 = false;

    public static boolean paused = false;

    public static Sprite introLayer;

    public static Sprite activeMenu;

    public static Sprite font;

    public static Sprite[] sprites;

    public static Sprite[] frames;

    public static Sprite[] animations;

    public static Sprite activeFrame;

    public static Actor camera;

    public static Actor player;

    // 1024, 1024, 2048, 2048, 4096, 4096, 8192, 8192
    private static int[] bufferSizes = {0x400, 0x400, 0x800, 0x800, 0x1000, 0x1000, 0x2000, 0x2000};

    private static int keyIndex = 0;

    private static long lastKeyTime = 0L;

    private static boolean initialized = false;

    public static int endState = 0;

    public static int difficulty = 1;

    public static Actor focus = null;

    public static boolean musicOn = true;

    public static int hintIndex = -1;

    public static int[][] levelLinks = {{47, 1, 2, 3, 4, 5, 6, 7, 47, 41},
            {1, 9, 8, 41, 40},
            {2, 11, 10, 41, 40},
            {3, 14, 12, 16, 18, 41, 40},
            {5, 20, 21, 22, 41, 40},
            {47, 24, 3, 22, 25, 29, 7, 41, 40},
            {34, 35, 36, 41, 40},
            {37, 38, 39, 47, 41},
            {26, 27, 28, 41, 40},
            {31, 32, 33, 41, 40}};

    public static boolean frozen = false;

    // Set when the music was playing at the moment the screen got hidden.
    public static boolean needsRedraw;

    // Path of the currently opened data pack inside the JAR.
    public static String resourcePath;
    public static int segmentCount;
    // Start offset of each segment within the data pack.
    public static int[] levelScores;
    public static byte[][] imageBytes;

    public static boolean soundReady = false;

    public static boolean running = true;

    public static boolean altVariant;

    public static ByteArrayInputStream[] soundStreams;
    public static Player musicPlayer;
    public static long lastVibrateTime = 0L;

    // MIME types for the music subsystem:
    // [0] = audio/x-tone-seq
    // [1] = audio/x-wav
    // [2] = audio/midi
    public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    public static int currentSound;

    // When set, the player is only stopped instead of being closed.
    public static boolean dirty;

    public static int animTick2;

    public static long startTime;

    public static boolean exitRequested;

    public static long hideTime = 0L;

    public static Graphics screenGraphics;
    // the off-screen graphics that flushGraphics shows (MessageScreen)
    public static Graphics graphics;

    public static int introStep = -1;

    public static int[] colors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

    public static int[] barHeights = new int[320];

    public static int frameCounter = -1;

    public static int progressShown = 0;

    public static int[] holdTimes = new int[8];

    public static int[] menuPosStack = new int[8];

    public static int[] menuIndexStack = new int[8];

    public static int cursorIndex = -1;

    public static int chapter;

    public static int menuSelection;

    public static int[] currentMenu;

    public static int charCount;

    public static int hitCount;

    public static int comboCount2 = 0;

    public static boolean inputLocked;

    public static int pageIndex = 0;

    public static int animationPhase = 1;

    public static int introPhase;

    private static boolean resumePending;

    public static int[] positionX;

    public static int focusIndex;

    public static String[] textLines = new String[53];

    public static Image screenImage;

    public static Graphics screenCanvasGraphics;

    public static int sceneIndex = 1;

    public static int currentLevel = 0;

    public static int lives;

    public static int page;

    public static int aliveTicks;

    public static int bonusValue;

    public static int hits;

    public static int comboCount;

    public static int levelScore;

    public static int[] bestScores = new int[10];

    /**
     * Each entry is 500 below the matching entry in hpLevelsAlt; 0x6e is 110.
     */
    public static short[] goldThresholds = {0x6e, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};

    public static short[] hpLevelsAlt = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};

    public static boolean inMenu = false;

    public static int levelBlink = 1;

    public static int fadeStep = 0;

    public static int fadeTarget = 0;

    public static int phaseTick = 0;

    public static int controlMode = 0;

    public static int dialogIndex = 0;

    public static int dialogTimer = 0;

    public static int cameraX = 0;

    public static int cameraY = 0;

    public static int cameraDelta = 0;

    public static int highScore = 0;

    public static int bonusCount = 0;

    public static int menuOffset = 0;

    public static int bonusScore = 0;

    public static boolean loadingFlag = false;

    public static int levelIndex = 0;

    public static int levelTick = 0;

    /**
     * These three tables are indexed together and all hold seven entries.
     */
    public static final int[] levelTextIds = {22, 26, 28, 30, 32, 36, 40};

    public static final int[] levelLimits = {4, 2, 2, 2, 4, 4, 3};

    public static final int[] levelSprites = {0, 1, 3, 0, 1, 2, 0};

    public static boolean stateFlag;

    private static String pendingText;

    private static long periodStart;

    private static long periodEnd;

    public static int menuState_1 = -1;

    public static int[] cachedIcons = new int[]{0, 0, 0};

    public static int countI = 0;

    public static int hintId = -1;

    public static int lastHintId = -1;

    public static int eventDelay = 0;

    public static int cooldown = -1;

    public static int countAl = 0;

    public static int healthTarget;

    public static int energyFlashTimer;

    public static int countS = -1;

    public static int frozenTicks = 0;

    public static int hintTimer;

    public static int charCodeA;

    public static boolean hintShown = false;

    public static int charCodeB = 0;

    public static int spawnTimer = 0;

    public static int selectedItem = -1;

    public static int scrollX;

    public static int scrollY;

    public static Actor[] itemsA;

    public static int neutralCount;

    public static Actor[] bullets2;

    public static int spawnIndex;

    public static Actor[] enemies;

    public static int actorCount;

    public static Actor[] bullets;

    public static int bulletCount;

    public static Actor[] doorActors;

    public static int countAm;

    public static int gameOverFlag;

    public static Actor[] itemsF;

    public static int pauseTimer;

    public static byte[] compressedData = null;

    public static int mapWidth = 0;

    public static int mapHeight = 0;

    public static int blockLength = 0;

    public static short[] imageRefs = null;

    public static byte[] byteTableA = null;
    public static short[] shortTableB = null;
    public static byte[] byteTableB = null;
    public static short[] shortTableC = null;
    public static byte[] byteTableC = null;
    public static short[] shortTableD = null;
    public static byte[] byteTableD = null;

    public static int paletteSize;

    public static int[] keyMap;

    public static Image[] spriteImages;

    public static Image[] cellImages;

    public static int colorMode = -1;

    public static int[][] animFrames;

    public static int animIndex;

    public static int animState = -1;

    public static int animSpeed;

    public static int bonus = -1;

    public static int viewY = -1;

    public static boolean viewFlag = false;

    public static int countU = 0;

    public static boolean flagV;

    public static int eventIndex;

    public static int eventTimer;

    /**
     * EventIds and eventParams are parallel arrays, so at most 128 events can be stored.
     */
    public static int[] eventIds = new int[128];

    public static int eventCount;

    public static int[] eventParams = new int[128];

    public static int keyState = 0;

    public static byte[] objectData = null;

    public static byte[] eventTable;

    public static boolean cutscene = false;

    public static int enemyCount;

    public static int enemyTimer;

    public static int enemyState;

    public static int countQ;

    public static int eventStart;

    public static int eventSkip;

    public static int eventParam;

    public static int anchorX;
    public static int anchorY;

    public static int attackTimer;

    public static int camTargetY;

    public static int camSlideFrames;

    public static Actor[] eventActors;

    public static int[] eventVars;

    public static int countJ;

    public static int dashTimer;

    public static int messageId;

    public static boolean freeCamera = false;

    public static int doorIndex;

    public static int doorState;

    public static int pressLeftTime = 0;

    public static int pressRightTime = 0;

    public static int platformIndex = 0;

    public static int platformState = 0;

    public static int cameraX2;

    public static int cameraY2;

    public static int cameraLock = 0;

    public static int cameraTarget = 0;

    public static int fogLevel = 0;

    public static int viewTileY = 0;

    public static int ambientLevel = 0;

    public static int ambientTimer = 0;

    public static boolean dirty2 = false;

    // Off-screen buffer image and its graphics context.
    public static Image background = Image.createImage(260, 340);

    public static Graphics backBuffer = background.getGraphics();

    public static int[][] levelTable;

    /**
     * IndexBuffer and levelShorts are parallel arrays of 528 entries.
     */
    public static byte[] indexBuffer = new byte[528];

    public static int[] levelShorts = new int[528];

    public static int animTick = 0;

    public static int animFrame = -1;

    public static int lastTileY = -1;

    public static boolean cameraMoved = true;

    public static int[] particleX = new int[32];

    public static int[] particleY = new int[32];

    public static int particleCount = 0;

    public static int[] particleLife = new int[40];

    public static int[] particleVelX = new int[40];

    public static int[] particleVelY = new int[40];

    public static int offsetY = 0;

    public static int[] enemyHealth = new int[40];

    public static int[] enemyX = new int[40];

    public static int[] enemyY = new int[40];

    public static int bossState = 0;

    public static int heldKeys = 0;

    public static int pressedKeys = 0;

    public static int releasedKeys = 0;

    public static int inputPending = 0;

    public static int cooldown2 = 0;

    public static int lastEventId = 0;

    public static long elapsedTime = 0L;

    private static int flagZ = 23;

    /**
     * With flagZ 23: 120 - 69 / 2 = 120 - 34 = 86, using integer division.
     */
    private static int hudLeft = 120 - flagZ * 3 / 2;

    /**
     * With flagZ 23: 320 - 69 - 12 = 239.
     */
    private static int hudRight = 320 - flagZ * 3 - 12;

    private static boolean hudVisible = false;

    public static int[][] comboTable = {{1, 2, 3, 4, 5, 6, 7}, {9, 8}, {11, 10}, {14, 12, 16, 18}, {20, 21, 22},
            {24, 3, 22, 25, 29, 7}, {35, 36}, {38, 39}, {27, 28}, {32, 33}};

    private static int hudTop;

    public static int listIndex;

    public static int menuChoice;

    public static int menuWidth;

    public static int leftBound = 0;

    public static int hintScrollY = 0;

    /**
     * Makes this canvas the current displayable and starts the game thread.
     */
    public GameScreen()
    {
        // With key event suppression off, keyPressed and keyReleased still reach this canvas
        // alongside getKeyStates.
        super( false );

        Display.getDisplay( cMIDlet.instance ).setCurrent( this );

        // The thread is started only after setCurrent, so the first frame is drawn onto a shown
        // canvas.
        new Thread( this ).start();
    }

    public final void requestRepaint()
    {
        super.repaint();
    }

    /**
     * Stops the music and releases the display.
     */
    public final void shutdown()
    {
        stopSound();
        Display.getDisplay( cMIDlet.instance ).setCurrent( null );
    }

    /**
     * Handle pause events.
     */
    public final void hideNotify()
    {
        // The time the screen was hidden, checked against the 4 s limit in showNotify.
        hideTime = System.currentTimeMillis();

        // Remember whether the music was playing, so it can be resumed later.
        if ( currentSound >= 0 && currentSound <= 3 && musicPlayer != null && musicPlayer.getState() != Player.CLOSED )
        {
            needsRedraw = true;
        }

        // Frozen keeps the intro counters from advancing while hidden.
        frozen = true;

        System.gc();

        paused3 = true;

        // Only stop the player instead of closing it:
        dirty = true;

        stopSound();

        hintIndex = -1;

        menuState_1 = -1;

        switch ( gameState )
        {
            // State 4 is set while runIntro loads the menu assets; nothing else is changed then.
            case 4:
                return;

            case 10:
                // Keys held when the screen was hidden would otherwise stay set.
                heldKeys = 0;
                pressedKeys = 0;
                releasedKeys = 0;
                break;

            case 16:
                // Only switches to state 17 with menu 5 when no end state is set and no menu fade
                // toward another target is running.
                if ( endState != 0 )
                {
                    return;
                }

                if ( inMenu && fadeTarget != 1 )
                {
                    return;
                }

                pushState();

                gameState = 17;
                setMenu( 5, 1 );
                return;

            default:
                break;
        }
    }

    /**
     * Handle re-entry events.
     */
    public final void showNotify()
    {
        // A hide older than 4 s is forgotten; hideTime 0 means no recent hide.
        if ( System.currentTimeMillis() - hideTime > 4000L && hideTime != 0L )
        {
            hideTime = 0L;
        }

        if ( gameState == 6 && chapter == 6 ||
                gameState == 6 && chapter == 7 ||
                gameState == 17 && chapter == 6 || gameState == 17 && chapter == 8 ||
                gameState == 17 && chapter == 9 )
        {
            menuSelection = 2;
        }

        System.gc();

        paused3 = false;

        // Key state from before the hide is discarded so it cannot trigger actions.
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;

        frozen = false;
    }

    /**
     * Synchronized because player events arrive on the media system's thread, not the game thread.
     */
    public final synchronized void playerUpdate( Player player, String event, Object eventData )
    {
        if ( event.equals( "deviceUnavailable" ) )
        {
            try
            {
                player.prefetch();
            }
            catch ( Exception ex0_1 )
            {
            }
        }
        else if ( event.equals( "deviceAvailable" ) )
        {
            // The player is not restarted in states 16 and 17, nor while hidden.
            if ( gameState != 16 )
            {
                if ( gameState == 17 )
                {
                    return;
                }

                // Restart the player only while the screen is shown:
                if ( !paused3 )
                {
                    try
                    {
                        player.start();
                    }
                    catch ( Exception ex1 )
                    {
                    }
                }
            }
        }
        else if ( event.equals( "endOfMedia" ) )
        {
            // After closing, musicPlayer still points at the closed player until stopSound or
            // playSound replaces it. isPlayerStarted then returns false.
            player.close();
        }
    }

    /**
     * Opens a data pack: a 16-bit little-endian segment count followed by
     * 32-bit little-endian segment offsets. With loadData set, all segments are read into memory.
     */
    private static final boolean loadResource( String path, boolean loadData )
    {
        // Drops the previous pack first, so segments from two packs are never mixed.
        clearResources();

        resourcePath = path;

        try
        {
            System.gc();
            DataInputStream in = new DataInputStream( GameScreen.class.getResourceAsStream( path ) );
            System.gc();

            // For example, bytes 0x0E 0x00 give 14 segments.
            segmentCount = in.read() & 0xff;
            segmentCount += (in.read() & 0xff) << 8;

            levelScores = new int[segmentCount];

            for ( int idx = 0; idx < segmentCount; idx++ )
            {
                levelScores[idx] = in.read() & 0xff;
                levelScores[idx] += ( in.read() & 0xff ) << 8;
                levelScores[idx] += ( in.read() & 0xff ) << 16;
                levelScores[idx] += ( in.read() & 0xff ) << 24;
            }

            if ( loadData )
            {
                imageBytes = new byte[segmentCount][];

                // Only count - 1 segments are read, because the last offset has no following
                // offset to size it.
                for ( int dataIndex = 0 ; dataIndex < segmentCount - 1; dataIndex++ )
                {
                    int iSize;

                    // Segments of zero size keep a null entry.
                    if ( ( iSize = levelScores[dataIndex + 1] - levelScores[dataIndex] ) > 0 )
                    {
                        imageBytes[dataIndex] = new byte[iSize];
                        // The data is read in order right after the offset table, so segments must
                        // be stored back to back.
                        in.readFully( imageBytes[dataIndex] );
                    }
                }
            }

            in.close();

            System.gc();

        }
        catch ( Exception ex )
        {
            // Any failure, such as a missing resource, returns false. Fields already assigned keep
            // their values.
            return false;
        }

        return true;
    }

    /**
     * Only the references are dropped; arrays already returned by readSegment stay alive while
     * their holders keep them.
     */
    private static final void clearResources()
    {
        resourcePath = null;
        levelScores = null;
        imageBytes = (byte[][]) null;
        segmentCount = 0;

        System.gc();
    }

    /**
     * Valid indices run from 0 to segmentCount - 2, the same as readSegment. Out-of-range indices
     * are ignored.
     */
    private static final void clearSegment(int index)
    {
        if ( index >= 0 && index < segmentCount - 1 )
        {
            if ( imageBytes == null)
            {
                return;
            }

            imageBytes[index] = null;
        }
    }

    /**
     * Returns a segment of the open data pack, either from memory or read from the resource on demand.
     */
    private static final byte[] readSegment( int index, boolean copy )
    {
        if ( index >= 0 && index < segmentCount - 1 )
        {
            int iRemaining;

            // An empty segment returns null rather than an empty array.
            if ( ( iRemaining = levelScores[index + 1] - levelScores[index] ) == 0)
            {
                return null;
            }

            if ( imageBytes != null )
            {
                if (copy)
                {
                    byte[] data = new byte[iRemaining];
                    System.arraycopy( imageBytes[index], 0, data, 0, iRemaining );

                    return data;
                }

                return imageBytes[index];
            }

            byte[] data = null;

            try
            {
                DataInputStream in = null;
                in = new DataInputStream( GameScreen.class.getResourceAsStream( resourcePath ) );
                // Skips the header of 2 + 4 * count bytes plus the segment offset. For example, 14
                // segments and offset 500 skip 558 bytes.
                in.skipBytes( 2 + ( segmentCount * 4 ) + levelScores[index] );
                data = new byte[iRemaining];
                in.readFully( data );
                in.close();
            }
            catch ( Exception ex )
            {
            }

            System.gc();

            return data;
        }

        // Indices at or past segmentCount - 1, and negative ones, return null.
        return null;
    }

    /**
     * Six streams are built from segments 6 to 11 of the open pack, so a pack must be open when
     * this is called.
     */
    public static final void loadSoundStreams()
    {
        soundStreams = new ByteArrayInputStream[6];

        for ( int index = 0; index < 6 ; index++ )
        {
            try
            {
                // Sound data starts at segment 6:
                byte[] originDown = readSegment( 6 + index, false );
                // A null segment makes the constructor throw. The catch leaves that slot null and
                // moves on to the next one.
                soundStreams[index] = new ByteArrayInputStream( originDown );
            }
            catch ( Exception ex )
            {
            }

            System.gc();
        }
    }

    public static final boolean isPlayerStarted()
    {
        if ( musicPlayer == null )
        {
            return false;
        }

        // Any exception from getState counts as not started.
        try
        {
            if (musicPlayer.getState() != Player.STARTED )
            {
                return false;
            }

            return true;
        }
        catch ( Exception ex )
        {
        }

        return false;
    }

    /**
     * Plays the given sound; -1 vibrates instead.
     */
    public static final void playSound( int iSoundId )
    {
        // Recorded even when nothing plays; hideNotify only treats ids 0 to 3 as music.
        currentSound = iSoundId;

        if (iSoundId == -1)
        {
            // Vibration runs only while running is set, and at most once every 500 ms.
            if (running && System.currentTimeMillis() - lastVibrateTime > 500L)
            {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }

            return;
        }

        if ( ( !soundReady ) || ( iSoundId < 0 ) )
        {
            return;
        }

        // Cleared so that stopSound closes and releases the previous player instead of only
        // stopping it.
        dirty = false;

        stopSound();

        try
        {
            // Rewinds the shared stream to its mark, the start for a fresh stream, so the same
            // sound can play again.
            soundStreams[iSoundId].reset();

            // Every sound is played as audio/midi, whatever its index.
            musicPlayer = Manager.createPlayer( soundStreams[iSoundId], soundMimeTypes[2] );
            musicPlayer.realize();

            musicPlayer.prefetch();

            // The listener closes the player at endOfMedia, so a sound plays once and does not
            // loop.
            musicPlayer.addPlayerListener( cMIDlet.gameScreen );

            VolumeControl control = (VolumeControl) (( Controllable ) musicPlayer).getControl( "VolumeControl" );
            // The volume level runs from 0 to 100.
            control.setLevel(60);

            musicPlayer.start();
        }
        catch ( Exception exception )
        {
        }
    }

    /**
     * Stops the music player, or closes and drops it unless only a stop was requested.
     */
    public static final void stopSound()
    {
        if ( musicPlayer == null )
        {
            return;
        }

        try
        {
            if (dirty)
            {
                if (musicPlayer.getState() == Player.STARTED )
                {
                    musicPlayer.stop();
                }
            }
            else
            {
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch ( Exception ex )
        {
        }
    }

    private static final void loadInitialAssets()
    {
        try
        {
            Sprite.flags[0] = 0;
            Actor.player = null;

            System.gc();

            // The return value is ignored.
            Display.getDisplay( cMIDlet.instance ).numAlphaLevels();

            loadResource( "/d1", true );

            System.gc();

            // The sprites below keep the shared segment arrays, so they outlive clearResources.
            Sprite.sharedData = readSegment( 0, false );

            System.gc();

            introLayer = new Sprite();
            introLayer.load( readSegment( 1, false ), 0 );

            activeMenu = new Sprite();
            activeMenu.load( readSegment( 2, false ), 0 );

            System.gc();
            font = new Sprite();
            font.load( readSegment( 3, false ), 0 );
            font.init();
            font.cacheFrames( 0, 0, 100, -1 );
            font.cacheFrames( 8, 32, 58, -1 );
            font.cacheFrames( 9, 32, 58, -1 );

            System.gc();

            // Frees the pack after segments 0 to 3 have been taken. An exception before this point
            // skips it along with the remaining loads.
            clearResources();

        }
        catch ( Exception ex )
        {
        }
    }

    /**
     * Runs the intro sequence, then enters the main menu.
     */
    public final void runIntro()
    {
        setFullScreenMode( true );
        graphics = getGraphics();

        loadInitialAssets();

        long refTimeStart;

        refTimeStart = System.currentTimeMillis();
        gameState = 1;

        // IntroStep starts at -1, so 39 frames are drawn while not frozen. A frozen frame is
        // repainted without advancing.
        while ( introStep < 38 )
        {
            repaintFrame();

            if ( !frozen )
            {
                introStep++;
            }

            // Each frame waits at least 20 ms, counted from the end of the previous wait.
            long refTimeYield = 20L;

            do
            {
                Thread.yield();
            }
            while ( System.currentTimeMillis() - refTimeStart < refTimeYield );

            refTimeStart = System.currentTimeMillis();
        }

        introLayer = null;

        System.gc();

        persistRecords( false );

        gameState = 2;

        refTimeStart = System.currentTimeMillis();

        // Three logo phases, 28 frames each:
        for ( introPhase = 0; ; introPhase++ )
        {
            for ( introStep = 0; introStep < 28; )
            {
                repaintFrame();

                if ( !frozen )
                {
                    introStep++;
                }

                // Each logo frame waits at least 5 ms, so a full phase of 28 frames takes at least
                // 140 ms.
                long refTimeYield = 5L;

                do
                {
                    Thread.yield();
                }
                while ( System.currentTimeMillis() - refTimeStart < refTimeYield );

                refTimeStart = System.currentTimeMillis();
            }

            if ( introPhase == 2 )
            {
                break;
            }
        }

        System.currentTimeMillis();

        gameState = 4;

        loadResources();

        gameState = 6;

        // The menu argument records whether sound was ready: 1 if it was, 2 if not. The flag is
        // then cleared.
        int iSoundId = soundReady ? 1 : 2;

        soundReady = false;

        setMenu( 7, iSoundId );

        // Input stays locked for 10 units after the menu opens.
        lockInput( 10 );
    }

    private final void loadResources()
    {
        persistRecords(false);
        appVersion = cMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        frameCounter = 0;
        try
        {
            if (altVariant)
			{
				loadResource("/s0e", true);
			} else
			{
				loadResource("/s0", true);
			}

            sprites = new Sprite[4];
            for (int i = 0; i < 4; i++)
            {
                // Slot 3 is never loaded and stays null.
                if (i == 3)
				{
					continue;
				}
                sprites[i] = new Sprite();
                sprites[i].load(readSegment(i, false), 0);
                clearSegment(i);
                if (i == 0)
                {
                    // Palette 1 is derived from palette 0. paintLoading uses it to draw background
                    // 0 before its reveal.
                    sprites[0].palettes[1] = Sprite.shadePalette(4, sprites[0].palettes[0]);
                    sprites[0].paletteCount = 2;
                    // Forces a full loading-screen redraw now that this art exists.
                    hintIndex = -1;
                }
                if (i == 2)
				{
					hintIndex = -1;
				}
                loadingStep();
            }

            clearResources();
        }
        catch (Exception _ex)
        {
        }
        screenImage = Image.createImage(260, 400);
        screenCanvasGraphics = screenImage.getGraphics();
        screenCanvasGraphics.setColor(0);
        screenCanvasGraphics.fillRect(0, 0, 260, 400);
        loadingStep();
        sprites[1].cacheFrames(0, 0, 12, 0xffffffff);
        System.gc();
        try
        {
            loadResource("/s2", true);
            // Pack entries 0..17 are actor sprites and 18..25 are palette data for sprite 0.
            animations = new Sprite[18];
            for (int i = 0; i < 18; i++)
            {
                animations[i] = new Sprite();
                animations[i].load(readSegment(i, false), 0);
                clearSegment(i);
                loadingStep();
            }

            byte paletteData[][] = new byte[8][];
            for (int j = 0; j < 8; j++)
			{
				paletteData[j] = readSegment(18 + j, false);
			}

            clearResources();
            Sprite sprite;
            (sprite = animations[0]).paletteCount = 9;
            int k = 1;
            do
			{
				if (k > 8)
				{
					break;
				}
				sprite.palettes[k] = Sprite.shadePalette(4, sprite.palettes[0]);
				k++;
			} while (true);
            sprite.cacheFrames(0, 0, 0xffffffff, 0xffffffff);
            k = 0;
            do
			{
				if (k >= 8)
				{
					break;
				}
				sprite.cacheFrames(k + 1, 0, 0xffffffff, 0);
				sprite.applyPatch(k + 1, 0, paletteData[k]);
				k++;
			} while (true);
            // Raw data is dropped once images are built, so the following gc can reclaim it.
            sprite.imageData = null;
            sprite.frameOffsets = null;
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
				animations[k].cacheFrames(0, 0, 0xffffffff, 0xffffffff);
				animations[k].imageData = null;
				animations[k].frameOffsets = null;
				animations[k].palettes = null;
				System.gc();
				loadingStep();
				k++;
			} while (true);
        }
        catch (Exception _ex)
        {
        }
        if (altVariant)
		{
			loadResource("/d2e", true);
		} else
		{
			loadResource("/d2", true);
		}
        loadingStep();
        // Pack entries: 0 is the sine table, 1..2 and 3..4 are the two textures, and 5 is the
        // event data.
        Actor.tileShapes = new short[181];
        byte sinData[] = readSegment(0, false);
        for (int l = 0; l <= 180; l++)
		{
			// Each sine entry is a little-endian 16-bit value, low byte first, so the 181 entries
			// need 362 bytes. For example, bytes 0x34, 0x12 give 0x1234.
			Actor.tileShapes[l] = (short)(((sinData[(l << 1) + 1] & 0xff) << 8) | (sinData[l << 1] & 0xff));
		}

        loadingStep();
        TextTable.load(0, readSegment(1, false), readSegment(2, false));
        clearSegment(1);
        clearSegment(2);
        loadingStep();
        TextTable.load(1, readSegment(3, false), readSegment(4, false));
        clearSegment(3);
        clearSegment(4);
        loadingStep();
        compressedData = readSegment(5, false);
        loadSoundStreams();
        loadingStep();
        clearResources();
        itemsA = new Actor[48];
        bullets2 = new Actor[48];
        enemies = new Actor[128];
        bullets = new Actor[128];
        doorActors = new Actor[128];
        itemsF = new Actor[128];
        camera = new Actor();
        // The static links are set before initActors and initScene run.
        Actor.camera = camera;
        player = new Actor(0x40001, 0, 0, 0, null);
        Actor.player = player;
        resetLevelState();
        loadingStep();
        drawWorld(backBuffer);
        loadingStep();
        // When not paused, -1 turns later loadingStep calls into no-ops. When paused, the count is
        // kept.
        if (!paused3)
		{
			frameCounter = -1;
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
        runIntro();
        animTick2 = 0;
        do
        {
            // Setting state to 0 ends the loop, saves settings and destroys the MIDlet. While
            // paused the loop does no frame work.
            if (gameState == 0)
			{
				break;
			}
            if (!paused3)
            {
                Thread.yield();
                // Decremented once per frame, never below 0.
                if (cooldown2 > 0)
				{
					cooldown2--;
				}
                long l = System.currentTimeMillis();
                if (exitRequested)
                {
                    int i = 0;
                    exitRequested = false;
                }
                startTime = l;
                repaintFrame();
                // Frame period is frameDelayFactor*1000/14 ms with integer division: 71 ms for a
                // factor of 1, 142 ms for a factor of 2.
                for (; System.currentTimeMillis() - l < difficulty * 1000 / 14; Thread.yield())
				{
				}
            }
        } while (true);
        persistRecords(true);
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
        if (paused)
		{
			return;
        }
        paused = true;
        // keys that went down since the previous frame
        pressedKeys = ~heldKeys & releasedKeys;
        // Saved before the pause check, so key edges that happen while paused are consumed rather
        // than delivered later.
        heldKeys = releasedKeys;
        if (paused3)
        {
            paused = false;
			return;
		}
        screenGraphics = g;
        setClipScreen(0, 0, 240, 320);
        // Starting music is deferred to the paint thread, and only while the player is not CLOSED.
        if (needsRedraw && currentSound == 0 && musicPlayer.getState() != 0)
        {
            System.out.println((new StringBuffer()).append("_player.getState()=   ").append(musicPlayer.getState()).toString());
            try
            {
                musicPlayer.start();
            }
            catch (Exception _ex)
            {
            }
            needsRedraw = false;
        }
        switch (gameState)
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
                drawIntroFrame();
                break;
            case 7:
                showHighScores();
                break;
            case 8:
                updateHelpScreen();
                break;
            case 9:
                updateInfoPages();
                break;
            case 10:
                updateCreditsScroll();
                break;
            case 11:
                updateWorldSelect();
                break;
            case 12:
                updateLevelSelect();
                break;
            case 14:
                updateLoadingScreen();
                break;
            case 15:
                updateLoadScreen();
                break;
            case 16:
                updateGameplay();
                break;
            case 17:
                updateTransition();
                break;
            case 18:
                updateLevelIntro();
                break;
            case 19:
                showLevelResults();
                break;
            case 20:
                updateMessage();
                break;
            case 21:
                updateMessageWait();
                break;
            case 22:
                // On the first entry the confirmation text is shown. On the next entry the game
                // returns to the main menu.
                if (levelBlink < 15)
                {
                    frameCount = 0;
                    levelBlink = 15;
                    setMessage(lookupText(1, 70), -1L, 22);
                } else
                {
                    frameCount = 0;
                    gameState = 6;
                    pushState();
                    initCredits();
                }
                break;
			case 23:
				showSaveError();
				// Key bit 0x4000 leaves the info screen for the state saved on the stack.
				if ((pressedKeys & 0x4000) != 0)
				{
					popState();
				}
				break;
            default:
                break;
		}
        // A nonzero keyResetFlag drops all held keys after this frame.
        if (inputPending != 0)
		{
			releasedKeys = 0;
		}
        inputPending = 0;
        screenGraphics = null;
        paused = false;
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
                barHeights[k++] = Math.abs(random.nextInt() % 50) + l * 20 + j1;
                barHeights[k++] = Math.abs(random.nextInt() % 50) + l * 20 + j1;
            }
        }
    }

    private static final void drawBars(int count, int spread)
    {
        int l = 0;
        for (int i1 = 0; i1 < count; i1++)
        {
            screenGraphics.setColor(colors[i1]);
            for (int j1 = 0; j1 < 20; j1++)
            {
                // A larger spread widens each line. A row whose ends cross is not drawn.
                int k1 = barHeights[l++] - spread * 10;
                int i2 = 240 - barHeights[l++] + spread * 10;
                if (k1 < i2)
				{
					screenGraphics.drawLine(k1, 150 + j1, i2, 150 + j1);
				}
            }
        }
    }

    private static final void paintLogo()
    {
        if (introStep == 10)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
        if (introStep == 10)
		{
			initBars();
		}
        if (introStep >= 11 && introStep <= 19)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 140, 240, 40);
        }
        if (introStep >= 11 && introStep <= 14)
		{
			int rows;
			// Steps 11..14 draw 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2. The band count
			// indexes barColors, so it must stay at 8 or below.
			drawBars(rows = (introStep - 10) << 1, 2 * (9 - rows));
		}
        if (introStep >= 15 && introStep <= 18)
		{
			int rows;
			// Steps 15..18 draw 2, 4, 6 and 8 bands with a spread equal to the band count.
			drawBars(rows = (introStep - 14) << 1, rows);
		}
        if (introStep == 19)
		{
			introLayer.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
		}
    }

    private static final void intro()
    {
        try
        {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 240, 320);
            font.palette = 3;
            if (introPhase == 2)
            {
                activeMenu.drawFrame(screenGraphics, 0, 120, 180, 0, 0, 0);
                font.drawText(screenGraphics, altVariant ? copyrightTextEn[introPhase] : copyrightTextRu[introPhase], 120, 192, 17);
            }
            else
            {
                font.drawText(screenGraphics, altVariant ? copyrightTextEn[introPhase] : copyrightTextRu[introPhase], 120, 160, 3);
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
        if (frameCounter < 0 || frozen)
		{
			return;
		}
        frameCounter++;
        repaintFrame();
    }

    private final void paintLoading()
    {
        if (paused3)
		{
			return;
        }
        int i;
        // Progress is scaled to 31 cells over 48 steps and clamped to 0..31. For example, a
        // progress of 24 gives 31*24/48 = 15 cells. Adding or removing loadingStep calls changes
        // how full the bar gets.
        if ((i = 31 * frameCounter / 48) < 0)
		{
			i = 0;
        }
        if (i > 31)
		{
			i = 31;
        }
        // Bit 2 asks only for the new cells to be added. Bit 1, which is also set by -1, repaints
        // the whole screen and redraws every cell empty.
        if (progressShown != i)
		{
			hintIndex |= 2;
        }
        if ((hintIndex & 1) != 0)
        {
            setClipScreen(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            if (sprites != null)
            {
                if (sprites[0] != null)
                {
                    sprites[0].palette = 1;
                    sprites[0].drawFrame(screenGraphics, 0, 120, 140, 0, 0, 0);
                    sprites[0].palette = 0;
                }
                if (sprites[2] != null)
                {
                    sprites[2].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
                    sprites[2].drawFrame(screenGraphics, 1, 120, 320, 0, 0, 0);
                }
            }
            screenGraphics.setColor(0x770000);
            screenGraphics.drawRect(41, 279, 157, 7);
            screenGraphics.setColor(3342336);
            for (int j = 0; j < 31; j++)
			{
				// Cell k sits at x = 43 + 5k: 4 pixels wide with a 1-pixel gap. The last cell, k =
				// 30, spans 193..196, inside the frame drawn at 41..198.
				screenGraphics.fillRect(43 + (j << 2) + j, 281, 4, 4);
			}

            progressShown = 0;
        }
        if ((hintIndex & 2) != 0)
        {
            if (sprites != null && sprites[0] != null)
            {
                // The revealed band of background 0 grows with progress, up to 20 pixels at step
                // 48.
                setClipScreen(0, 140, 240, 20 * frameCounter / 48);
                sprites[0].drawFrame(screenGraphics, 0, 120, 140, 0, 0, 0);
                setClipScreen(0, 0, 240, 320);
            }
            screenGraphics.setColor(0xcc0000);
            for (int k = progressShown; k < i; k++)
			{
				screenGraphics.fillRect(43 + (k << 2) + k, 281, 4, 4);
			}
            progressShown = i;
        }
        hintIndex = 0;
    }

    private static final void showSplash()
    {
        if (hintIndex != 0)
        {
            hintIndex = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            sprites[0].drawFrame(screenGraphics, 0, 120, 140, 0, 0, 0);
            sprites[2].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
            sprites[2].drawFrame(screenGraphics, 1, 120, 320, 0, 0, 0);
        }
        font.palette = 0;
        font.drawString(screenGraphics, lookupText(1, 110), 120, 288, 33);
        // Any held key leaves the splash for main menu 0 at item 1.
        if (heldKeys != 0)
        {
            gameState = 6;
			setMenu(0, 1);
            frameCount = 0;
            hintIndex = -1;
            lockInput(10);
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
                    leftBound = altVariant ? 68 : 115;
                    break;
                default:
                    break;
            }
            font.palette = 0;
            font.drawString(g, lookupText(0, i), 2, 317, 36);
        }
        if (j != 47)
        {
            switch (j)
            {
                case 40: // '('
                    hintScrollY = altVariant ? 204 : 190;
                    break;
                case 43: // '+'
                    hintScrollY = altVariant ? 204 : 187;
                    break;
                case 44: // ','
                    hintScrollY = altVariant ? 204 : 146;
                    break;
                case 46: // '.'
                    hintScrollY = altVariant ? 170 : 155;
                    break;
                default:
                    break;
            }
            font.palette = 0;
            font.drawString(g, lookupText(0, j), 238, 317, 40);
        }
    }

    public static final void pushState()
    {
        // The stacks hold 8 entries and stackTop starts at -1, so at most 8 nested pushes are
        // allowed.
        cursorIndex++;
        holdTimes[cursorIndex] = gameState;
        menuPosStack[cursorIndex] = chapter;
        menuIndexStack[cursorIndex] = menuSelection;
        menuSelection = 1;
        frameCount = 0;
        System.out.println((new StringBuffer()).append("in pushstate is").append(cursorIndex).toString());
    }

    public static final void popState()
    {
        // Requires a prior pushState (stackTop >= 0).
        gameState = holdTimes[cursorIndex];
		setMenu(menuPosStack[cursorIndex], menuIndexStack[cursorIndex]);
        cursorIndex--;
        frameCount = 0;
        System.out.println((new StringBuffer()).append("in popstate is").append(cursorIndex).toString());
        System.out.println((new StringBuffer()).append("_menu_pos is").append(menuSelection).toString());
    }

    private static final void enterMenu(int i)
    {
        pushState();
		setMenu(i, 1);
    }

    private static final void setMenu(int i, int j)
    {
        chapter = i;
        menuSelection = j;
        // Layout: [0] is the title (low 16 bits, 47 means none), [1..length-3] are the items, and
        // the last two are the left and right softkey actions. Bit 0x20000 hides an item and bit
        // 0x10000 disables it.
        currentMenu = levelLinks[i];
        charCount = 0;
        hitCount = 0;
        for (int k = 1; k <= currentMenu.length - 3; k++)
        {
            if ((currentMenu[k] & 0x20000) != 0)
			{
				continue;
            }
            charCount++;
            if ((currentMenu[k] & 0x10000) == 0)
			{
				hitCount++;
			}
        }

        if (hitCount > 0)
		{
			// skip hidden and disabled items
			while ((currentMenu[menuSelection] & 0x30000) != 0)
			{
				menuSelection++;
				if (menuSelection > currentMenu.length - 3)
				{
					menuSelection = 1;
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
			return lookupText(0, soundReady ? i : i + 1);
        }
        if (i == 12)
        {
			return lookupText(0, altVariant ? i : i + 1);
        }
        if (i == 16)
        {
			return lookupText(0, running ? i : i + 1);
        }
        if (i == 18)
        {
			return lookupText(0, musicOn ? i : i + 1);
		} else
        {
			return lookupText(0, i);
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
        int j = i - ((charCount * 20) / 2);
        if ((currentMenu[0] & 0xffff) != 47)
        {
            j += 6;
            font.palette = 6;
            font.drawString(g, getMenuText(currentMenu[0] & 0xffff), 120, j - 12 - 13, 17);
            drawSeparator(g, j - 4);
        }
        j -= 17;
        font.palette = 8;
        int l = 1;
        for (int k = 1; k <= currentMenu.length - 3; k++)
        {
            if (l == 1)
			{
				hudTop = j + 20 - 4;
			}
            int i1;
            // Hidden items are skipped without using a row.
            if (((i1 = currentMenu[k]) & 0x20000) != 0)
			{
				continue;
			}
            if ((i1 & 0x10000) != 0)
			{
				font.palette = 7;
			}
            font.drawString(g, getMenuText(i1 & 0xffff), 120, j + l * 20, 17);
            if ((i1 & 0x10000) != 0)
			{
				font.palette = 8;
			}
            l++;
        }

        font.drawString(g, "\u00a9 2004 Northwind Games", 120, 287, 17);
    }

    private static final void drawMenuSelection(Graphics g, int i)
    {
        if (hitCount <= 0)
		{
			return;
		}
        int j = i - ((charCount * 20) / 2) - 17;
        if ((currentMenu[0] & 0xffff) != 47)
		{
			j += 6;
		}
        int l = menuSelection;
        // Hidden items take no row, so the row number is menuPos minus the hidden items before it.
        // This must match the row counting and offsets in drawMenu.
        for (int k = 1; k < menuSelection; k++)
		{
			if ((currentMenu[k] & 0x20000) != 0)
			{
				l--;
			}
		}

        font.palette = 9;
        font.drawString(g, getMenuText(currentMenu[menuSelection] & 0xffff), 120, j + l * 20, 17);
        comboCount2++;
        clipGraphics(g, 0, 0, 240, 320);
    }

    private static final void onInput()
    {
        if (hitCount > 0)
        {
            // Moves up with wrap-around, skipping hidden and disabled items. The loop ends because
            // a selectable item exists.
            if ((pressedKeys & 0x404) != 0)
            {
                playSound(-2);
                do
                {
                    if (--menuSelection <= 0)
                    {
                        menuSelection = currentMenu.length - 3;
                    }
					if ((currentMenu[menuSelection] & 0x30000) == 0)
					{
						break;
					}
                } while (true);
                comboCount2 = 0;
            } else
            if ((pressedKeys & 0x900) != 0)
            {
                playSound(-2);
                do
                {
                    if (++menuSelection > currentMenu.length - 3)
					{
						menuSelection = 1;
					}
					if ((currentMenu[menuSelection] & 0x30000) == 0)
					{
						break;
					}
                } while (true);
                comboCount2 = 0;
            }
        }
        if ((pressedKeys & 0x8000) != 0)
        {
            // A softkey action of 47 or 41 is ignored.
            if (currentMenu[currentMenu.length - 2] != 47 && currentMenu[currentMenu.length - 2] != 41)
            {
                playSound(5);
                executeCommand(currentMenu[currentMenu.length - 2]);
            }
        } else
        if ((pressedKeys & 0x10000) != 0)
        {
            if (currentMenu[currentMenu.length - 1] != 47 && currentMenu[currentMenu.length - 1] != 41)
            {
                playSound(5);
                executeCommand(currentMenu[currentMenu.length - 1]);
            }
        } else
        if ((pressedKeys & 0x4020) != 0 && hitCount > 0)
        {
            playSound(5);
            executeCommand(currentMenu[menuSelection]);
        }
        // The key sequence is only tracked on menus 0 and 5.
        if (chapter != 0 && chapter != 5) return;
        long l;
        // A gap of more than 2 seconds between keys restarts the sequence.
        if ((l = System.currentTimeMillis()) - lastKeyTime > 2000L)
        {
            lastKeyTime = l;
            keyIndex = 0;
        }
        if (pressedKeys != 0)
        {
            if ((pressedKeys & bufferSizes[keyIndex]) != 0)
            {
                lastKeyTime = l;
                keyIndex++;
                // Wrapping to 0 keeps cheatIndex inside cheatKeys.
                if (keyIndex == bufferSizes.length)
                {
                    keyIndex = 0;
                    handlePause();
                    if (initialized)
                    {
                        setMessage(lookupText(1, 73), 3000L, gameState);
                    } else
                    {
                        setMessage(lookupText(1, 74), 3000L, gameState);
                    }
                    // The menu is rebuilt from item 1 after the toggle.
                    setMenu(chapter, 1);
                    frameCount = 0;
                    return;
                }
            } else
            {
                // Any wrong key restarts the sequence.
                lastKeyTime = l;
                keyIndex = 0;
                return;
            }
        }
    }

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
        menuSelection = 2;
        return;
      case 8:
        pushState();
        inMenu = false;
        gameState = 11;
        return;
      case 9:
        pushState();
        inMenu = false;
        gameState = 15;
        return;
      case 10:
        pushState();
        inMenu = true;
        applyStartFlags(1);
        gameState = 14;
        return;
      case 11:
        pushState();
        inMenu = true;
        gameState = 14;
        return;
      case 12:
        {
          frameCount = 0;
          altVariant = !altVariant;
          hintIndex = 1;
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
                sprites[0].palettes[1] = Sprite.shadePalette(4, sprites[0].palettes[0]);
                sprites[0].paletteCount = 2;
                hintIndex = -1;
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
          TextTable.load(0, readSegment(1, false), readSegment(2, false));
          clearSegment(1);
          clearSegment(2);
          TextTable.load(1, readSegment(3, false), readSegment(4, false));
          clearSegment(3);
          clearSegment(4);
          screenImage = Image.createImage(260, 400);
          screenCanvasGraphics = screenImage.getGraphics();
          screenCanvasGraphics.setColor(0);
          screenCanvasGraphics.fillRect(0, 0, 260, 400);
          positionX = new int[53];
          int y = 0;
          for (int line = 0; line < 53; line++) {
            positionX[line] = -1;
            String text;
            if ((text = lookupText(1, 111 + line)).length() == 0) {
              y += 12;
            } else if (text.charAt(0) == '*') {
              y += 20;
            } else if (text.charAt(0) == '-') {
              y += 4;
            } else {
              positionX[line] = y;
              y += 12;
            }
            textLines[line] = text;
          }
          for (int line = 24; line < 53; line++) {
            if (positionX[line] != -1) {
              String text = textLines[line];
              if (line == 2) {
                text = text + appVersion;
              }
              font.palette = 0;
              font.drawString(screenCanvasGraphics, text, 130, positionX[line] - 340, 17);
            }
          }
          clearResources();
          if (holdTimes[cursorIndex] == 17) {
            if (altVariant) {
              loadResource("/l0be", true);
            } else {
              loadResource("/l0b", true);
            }
            TextTable.load(3, readSegment(24 + currentLevel, false), readSegment(36 + currentLevel, false));
            clearResources();
            return;
          }
          break;
        }
      case 14:
        soundReady = !soundReady;
        if (soundReady) {
          playSound(5);
        }
        persistRecords(true);
        frameCount = 0;
        return;
      case 16:
        running = !running;
        if (running) {
          playSound(-1);
        }
        persistRecords(true);
        frameCount = 0;
        return;
      case 18:
        musicOn = !musicOn;
        persistRecords(true);
        frameCount = 0;
        if (!musicOn) {
          clearHint();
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
        pageIndex = 0;
        animationPhase = 2;
        introPhase = 0;
        return;
      case 24:
        hintIndex = -1;
        menuState_1 = -1;
        popState();
        try {
          musicPlayer.start();
          return;
        } catch (Exception e1) {
          return;
        }
      case 25:
        enterMenu(8);
        menuSelection = 2;
        return;
      case 27:
        lockInput(10);
        popState();
        popState();
        if (inMenu) {
          applyStartFlags(255);
          return;
        }
        applyFlags(255);
        return;
      case 28:
        popState();
        return;
      case 29:
        enterMenu(9);
        menuSelection = 2;
        return;
      case 30:
        paused2 = true;
        gameState = 17;
        chapter = 5;
        menuSelection = 5;
        menuState_1 = -1;
        hintIndex = -1;
        updateCamera();
        setClipScreen(0, 0, 240, 320);
        screenGraphics.setColor(0);
        // Diagonal hatching over the whole screen
        for (int x = -320; x < 240; x += 2) {
          screenGraphics.drawLine(x, 0, x + 320, 320);
        }
        drawSoftkeys(screenGraphics, 47, 40);
        enterMenu(9);
        menuSelection = 2;
        return;
      case 32:
        if (paused2) {
          paused2 = false;
        }
        lockInput(20);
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
        if (paused2) {
          paused2 = false;
          holdTimes[cursorIndex] = 16;
          menuPosStack[cursorIndex] = 1;
          menuIndexStack[cursorIndex] = 1;
        }
        popState();
        return;
      case 35:
        gameState = 0;
        return;
      case 36:
      case 40:
        if (paused2) {
          paused2 = false;
          holdTimes[cursorIndex] = 16;
          menuPosStack[cursorIndex] = 1;
          menuIndexStack[cursorIndex] = 1;
        }
        popState();
        return;
      case 38:
        soundReady = true;
        playSound(0);
        persistRecords(true);
        gameState = 5;
        frameCount = 0;
        hintIndex = -1;
        lockInput(10);
        if (inputLocked) {
          pushState();
          gameState = 23;
          return;
        }
        break;
      case 39:
        soundReady = false;
        persistRecords(true);
        gameState = 5;
        frameCount = 0;
        hintIndex = -1;
        lockInput(10);
        if (inputLocked) {
          pushState();
          gameState = 23;
        }
        break;
      default:
        break;
    }
  }

  private static final void updateMenuAvailability() {
    if (fadeStep <= 1) {
      levelLinks[2][1] |= 0x10000;
    } else {
      levelLinks[2][1] &= ~0x10000;
    }
    if (sceneIndex <= 1) {
      levelLinks[1][1] |= 0x10000;
      return;
    }
    levelLinks[1][1] &= ~0x10000;
  }

  private static final void drawWorld(Graphics g) {
    clipGraphics(g, 0, 0, 240, 320);
    if (colorMode != 11) {
      resetLevelState();
      loadLevel(11);
    }
    if (colorMode == 11) {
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
      sprites[0].drawFrame(g, 0, 120, 4, 0, 0, 0);
    }
  }

  private static final void drawIntroFrame() {
    frameCount++;
    if (frameCount == 1) {
      System.gc();
      drawWorld(backBuffer);
      drawMenu(backBuffer, 155);
      setClipBuffer(0, 0, 240, 320);
      drawSoftkeys(backBuffer, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
    }
    setClipScreen(0, 0, 240, 320);
    screenGraphics.drawImage(background, 0, 0, 20);
    drawMenuSelection(screenGraphics, 155);
    onInput();
  }

  private static final void handlePause() {
    if (initialized) {
      initialized = false;
      Actor.unlocked = 1;
      countI = 0;
      sceneIndex = 1;
      levelBlink = 1;
      applyStartFlags(1);
    } else {
      initialized = true;
      Actor.unlocked = 65535;
      countI = 65535;
      sceneIndex = 10;
      if (0 + sceneIndex >= 12) {
        sceneIndex = 11;
      }
      levelBlink = 15;
    }
    persistRecords(true);
  }

  private static final void showHighScores() {
    frameCount++;
    if ((pressedKeys & 0x10000) != 0) {
      playSound(5);
      popState();
      hintIndex = -1;
      return;
    }
    if (frameCount == 1) {
      setClipBuffer(0, 0, 240, 320);
      backBuffer.setColor(-16777216);
      backBuffer.fillRect(0, 0, 240, 320);
      sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
      drawSeparator(backBuffer, 80);
      font.palette = 1;
      font.drawString(backBuffer, lookupText(0, 4), 120, 52, 17);
      font.palette = 0;
      for (int j = 0; j < 10; j++) {
        font.drawString(backBuffer, "" + (j / 3 + 1), 25, 80 + j * 18, 17);
        font.drawString(backBuffer, ".", 35, 80 + j * 18, 17);
        font.drawString(backBuffer, "" + (j % 3 + 1), 43, 80 + j * 18, 17);
        font.drawString(backBuffer, "" + bestScores[j], 115, 80 + j * 18, 24);
        int k;
        if (bestScores[j] < goldThresholds[j]) {
          k = 107;
        } else if (bestScores[j] < hpLevelsAlt[j]) {
          k = 108;
        } else {
          k = 109;
        }
        font.drawString(backBuffer, lookupText(1, k), 176, 80 + j * 18, 17);
      }
      drawSeparator(backBuffer, 262);
      font.drawString(backBuffer, lookupText(1, 55) + highScore, 120, 270, 17);
      drawSoftkeys(backBuffer, 47, 40);
    }
    screenGraphics.drawImage(background, 0, 0, 20);
  }

  private static final void openHelp(int section, int page) {
    if (colorMode != 11) {
      resetLevelState();
      if (altVariant) {
        loadResource("/l0be", false);
      } else {
        loadResource("/l0b", false);
      }
      eventTable = readSegment(23, false);
      clearResources();
    }
    cameraX2 = 0;
    cameraY2 = -3686;
    camera.x = cameraX2;
    camera.y = cameraY2;
    if (section == 0) {
      pageIndex = 0;
      animationPhase = 6;
    } else {
      pageIndex = 7;
      animationPhase = 15;
    }
    if (page != -1) {
      pageIndex = page;
      animationPhase = page;
      playSound(4);
    }
    introPhase = pageIndex;
    gameState = 8;
    frameCount = 0;
    startScript(introPhase);
  }

  private static final void updateHelpScreen() {
    frameCount++;
    if (!cutscene) {
      startScript(introPhase);
    }
    if (pageIndex == animationPhase) {
      if ((pressedKeys & 0x10000) != 0) {
        playSound(5);
        endScript();
        if (pageIndex == 15) {
          resetLevelState();
          while (chapter != 0) {
            popState();
          }
        } else {
          currentLevel++;
          gameState = 15;
          frameCount = 0;
        }
        return;
      }
    } else {
      if ((pressedKeys & 0x10000) != 0) {
        playSound(5);
        endScript();
        popState();
        return;
      }
      if ((pressedKeys & 0x1010) != 0) {
        playSound(-2);
        endScript();
        introPhase--;
        if (introPhase < pageIndex) {
          introPhase = animationPhase;
        }
        startScript(introPhase);
        frameCount = 1;
      } else if ((pressedKeys & 0x2040) != 0) {
        playSound(-2);
        endScript();
        introPhase++;
        if (introPhase > animationPhase) {
          introPhase = pageIndex;
        }
        startScript(introPhase);
        frameCount = 1;
      }
    }
    if (cutscene) {
      enemyCount = 0;
      updateScript();
    }
    if (frameCount == 1) {
      resumePending = true;
      setClipBuffer(0, 0, 240, 320);
      backBuffer.setColor(-16777216);
      backBuffer.fillRect(0, 0, 240, 320);
      if (colorMode == 11) {
        for (int row = 4; row < mapHeight; row++) {
          int tile = row * mapWidth;
          int y = row * 20;
          for (int col = 0; col < mapWidth; col++) {
            drawTile(backBuffer, tile, col * 20, y);
            tile++;
          }
        }
      }
      sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
      drawSeparator(backBuffer, 74);
      drawSeparator(backBuffer, 292);
      if (introPhase >= 0 && introPhase < 7) {
        font.palette = 0;
        font.drawText(backBuffer, lookupText(1, 80 + introPhase), 120, 40, 3);
      } else if (introPhase >= 7 && introPhase <= 15) {
        // Unlock bit of the help page
        int mask = 0;
        switch (introPhase) {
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
        if ((Actor.unlocked & mask) == 0) {
          resumePending = false;
        } else {
          font.palette = 0;
          font.palette = 0;
          font.drawText(backBuffer, lookupText(1, 96 + introPhase - 7), 120, 40, 3);
          if (!altVariant) {
            font.palette = 12;
            System.out.println("_help_page:" + introPhase);
            switch (introPhase) {
              case 7:
                font.drawString(backBuffer, "\u0002\u00a1", 105, 40, 3);
                break;
              case 8:
                font.drawString(backBuffer, "\u0002\u00a3", 105, 40, 3);
                break;
              case 10:
                font.drawString(backBuffer, "\u0002\u00a1", 105, 40, 3);
                font.drawString(backBuffer, "\u0002\u00a1", 140, 40, 3);
                break;
              case 14:
                font.drawString(backBuffer, "\u0002\u00a2", 105, 40, 3);
                break;
              case 15:
                font.drawString(backBuffer, "\u0002\u00a5", 105, 40, 3);
                break;
              default:
                break;
            }
          }
        }
      }
      if (!resumePending) {
        font.palette = 2;
        font.drawText(backBuffer, lookupText(1, 105), 120, 40, 3);
      }
      if (pageIndex == animationPhase) {
        font.palette = 2;
        font.drawString(backBuffer, lookupText(1, 106), 120, 80, 17);
        drawSoftkeys(backBuffer, 47, 43);
      } else {
        drawPageIndicator();
      }
    }
    screenGraphics.drawImage(background, 0, 0, 20);
    if (cutscene && resumePending) {
      setClipScreen(0, 65, 240, 243);
      drawSprites();
      if (introPhase == 12 && eventSkip > 30) {
        player.x = 31488;
        player.y = 53760;
        drawStars();
      }
      setClipScreen(0, 0, 240, 320);
    }
  }

  private static final void updateInfoPages() {
    frameCount++;
    if ((pressedKeys & 0x10000) != 0) {
      playSound(5);
      popState();
      hintIndex = -1;
      return;
    }
    if ((pressedKeys & 0x1010) != 0) {
      playSound(-2);
      introPhase--;
      if (introPhase < pageIndex) {
        introPhase = animationPhase;
      }
      frameCount = 1;
    } else if ((pressedKeys & 0x2040) != 0) {
      playSound(-2);
      introPhase++;
      if (introPhase > animationPhase) {
        introPhase = pageIndex;
      }
      frameCount = 1;
    }
    if (frameCount == 1) {
      setClipBuffer(0, 0, 240, 320);
      backBuffer.setColor(-16777216);
      backBuffer.fillRect(0, 0, 240, 320);
      sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
      font.drawText(backBuffer, lookupText(1, 77 + introPhase), 120, 53, 17);
      drawPageIndicator();
    }
    screenGraphics.drawImage(background, 0, 0, 20);
  }

  private static final void drawPageIndicator() {
    animations[9].drawFrame(backBuffer, 4, 100, 311, 0, 0, 0);
    animations[9].drawFrame(backBuffer, 0, 140, 311, 0, 0, 0);
    backBuffer.setColor(-16777216);
    backBuffer.fillRect(100, 308, 42, 12);
    font.palette = 0;
    font.drawString(backBuffer, "" + (introPhase - pageIndex + 1) + " / " + (animationPhase - pageIndex + 1), 120,
        318, 33);
    drawSoftkeys(backBuffer, 47, 40);
  }

  public static final void initCredits() {
    positionX = new int[53];
    int y = 0;
    for (int line = 0; line < 53; line++) {
      positionX[line] = -1;
      String text;
      if ((text = lookupText(1, 111 + line)).length() == 0) {
        y += 12;
      } else if (text.charAt(0) == '*') {
        y += 20;
      } else if (text.charAt(0) == '-') {
        y += 4;
      } else {
        positionX[line] = y;
        y += 12;
      }
      textLines[line] = text;
    }
    focusIndex = 0;
    frameCount = 0;
    hintIndex = -1;
    gameState = 10;
    setClipBuffer(0, 0, 260, 340);
    backBuffer.setColor(-16777216);
    backBuffer.fillRect(0, 0, 260, 340);
    // The first 24 lines go to the back buffer, the rest to the credits image below it
    for (int line = 0; line < 24; line++) {
      if (positionX[line] != -1) {
        String text = textLines[line];
        if (line == 2) {
          text = text + appVersion;
        }
        font.palette = 0;
        font.drawString(backBuffer, text, 130, positionX[line], 17);
      }
    }
    for (int line = 24; line < 53; line++) {
      if (positionX[line] != -1) {
        String text = textLines[line];
        if (line == 2) {
          text = text + appVersion;
        }
        font.palette = 0;
        font.drawString(screenCanvasGraphics, text, 130, positionX[line] - 340, 17);
      }
    }
    positionX = new int[53];
  }

  private static final void updateCreditsScroll() {
    frameCount++;
    if ((pressedKeys & 0x10000) != 0) {
      positionX = null;
      playSound(5);
      popState();
      return;
    }
    if (heldKeys == 0) {
      focusIndex += 2;
    } else {
      focusIndex += 6;
    }
    if (focusIndex >= 925) {
      focusIndex = 0;
    }
    if (hintIndex != 0) {
      hintIndex = 0;
      setClipScreen(0, 0, 240, 320);
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 240, 320);
      drawSeparator(screenGraphics, 24);
      drawSeparator(screenGraphics, 295);
      drawSoftkeys(screenGraphics, 47, 40);
    }
    setClipScreen(0, 25, 240, 270);
    screenGraphics.setColor(-16777216);
    screenGraphics.fillRect(0, 25, 240, 270);
    screenGraphics.drawImage(background, -10, 270 - focusIndex + 20, 20);
    screenGraphics.drawImage(screenImage, -10, 270 - focusIndex + 20 + 340, 20);
  }

  private static final void updateWorldSelect() {
    if (frameCount == 0) {
      lives = (sceneIndex - 1) / 3;
      page = currentLevel / 3;
    }
    if (sceneIndex < 2) {
      gameState = 12;
      updateLevelSelect();
      return;
    }
    if ((pressedKeys & 0x4020) != 0) {
      playSound(5);
      pushState();
      gameState = 12;
      return;
    }
    if ((pressedKeys & 0x10000) != 0) {
      playSound(5);
      popState();
      return;
    }
    if ((pressedKeys & 0x404) != 0) {
      playSound(-2);
      page--;
      if (page < 0) {
        page = lives;
      }
    }
    if ((pressedKeys & 0x900) != 0) {
      playSound(-2);
      page++;
      if (page > lives) {
        page = 0;
      }
    }
    frameCount++;
    if (frameCount == 1) {
      drawWorld(backBuffer);
      font.palette = 6;
      font.drawString(backBuffer, lookupText(1, 0), 120, 86, 17);
      drawSeparator(backBuffer, 103);
      for (int world = 0; world < 4; world++) {
        drawWorldLabel(backBuffer, 113 + 40 * world, world, world > lives ? 7 : 8);
      }
    }
    screenGraphics.drawImage(background, 0, 0, 20);
    drawWorldLabel(screenGraphics, 113 + 40 * page, page, 9);
    comboCount2++;
    drawSoftkeys(screenGraphics, 41, 40);
  }

  private static final void drawWorldLabel(Graphics g, int y, int world, int palette) {
    font.palette = palette;
    font.drawString(g, lookupText(1, 1 + world), 120, y, 17);
    font.drawString(g, lookupText(1, 5 + world), 120, y + 12, 17);
  }

   private static final void updateLevelSelect() {
      inMenu = false;
      // Each page holds three entries, so page 1 covers 3..5. The end is cut to itemCount - 1, so
      // with itemCount 4, page 1 holds only entry 3.
      int minPage = page * 3;
      int maxPage;
      if((maxPage = (page + 1) * 3 - 1) > sceneIndex - 1) {
         maxPage = sceneIndex - 1;
      }

      // The clamp runs only on the first frame, pulling a carried-over currentLevel into this
      // page.
      if(frameCount == 0) {
         if(currentLevel < minPage) {
            currentLevel = minPage;
         }

         if(currentLevel > maxPage) {
            currentLevel = maxPage;
         }
      }

      // On page 3, or with fewer than two entries, the list is skipped and the current selection
      // is loaded directly.
      if(page != 3 && sceneIndex >= 2) {
         if((pressedKeys & 16416) != 0) {
            playSound(5);
            pushState();
            animState = -1;
            gameState = 15;
         } else {
            if((pressedKeys & 65536) != 0) {
               playSound(5);
               popState();
               return;
            }

            if((pressedKeys & 1028) != 0) {
               playSound(-2);
               // Stepping back from the first row of the page wraps to its last row, and stepping
               // forward from the last row wraps to the first, so the selection never leaves the
               // page.
               --currentLevel;
               if(currentLevel < minPage) {
                  currentLevel = maxPage;
               }
            }

            if((pressedKeys & 2304) != 0) {
               playSound(-2);
               ++currentLevel;
               if(currentLevel > maxPage) {
                  currentLevel = minPage;
               }
            }

            ++frameCount;
            // The static page is drawn only on the first counted frame. Later frames copy
            // background and redraw just the highlighted row.
            if(frameCount == 1) {
               drawWorld(backBuffer);
               drawWorldLabel(backBuffer, 99, page, 6);
               font.palette = 6;
               font.drawString(backBuffer, lookupText(1, 9), 120, 146, 17);
               drawSeparator(backBuffer, 163);

               for(int i = 0; i < 3; ++i) {
                  // Row slots past maxPage still print their text, with frame 7 instead of 8.
                  font.palette = i + minPage > maxPage?7:8;
                  font.drawString(backBuffer, lookupText(1, 10 + i + minPage), 120, 170 + 20 * i, 17);
               }
            }

            screenGraphics.drawImage(background, 0, 0, 20);
            // row stays in 0..2 because currentLevel stays in minPage..maxPage. The y position is
            // 170 + 20 * row, e.g. 210 for row 2.
            int row = currentLevel - minPage;
            font.palette = 9;
            font.drawString(screenGraphics, lookupText(1, 10 + currentLevel), 120, 170 + 20 * row, 17);
            ++comboCount2;
            drawSoftkeys(screenGraphics, 41, 40);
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
         ++frameCount;
      }

      if(frameCount == 1) {
         resetLevelState();
         System.gc();
      }

      if(frameCount == 1 || hintIndex != 0) {
         setClipScreen(0, 0, 240, 320);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 320);
         font.palette = 0;
         font.drawString(screenGraphics, lookupText(1, 68), 235, 315, 40);
         font.palette = 8;
         font.drawString(screenGraphics, lookupText(1, 44), 120, 160, 17);
      }

      // The level loads on the tick after the screen was painted, so the loading text is already
      // up.
      if(frameCount == 2) {
         startTime = System.currentTimeMillis();
         loadLevel(10);
         persistRecords(true);
         lockInput(10);
      }

      if(frameCount > 2) {
         // -16777216 is 0xFF000000. setColor keeps only the low 24 bits, so this is black.
         screenGraphics.setColor(-16777216);
         screenGraphics.fillRect(0, 296, 240, 24);
         // The prompt shows when frameTick % 8 is 5, 6 or 7: three ticks on, five off.
         if(frameCount % 8 > 4) {
            font.palette = 0;
            font.drawString(screenGraphics, lookupText(1, 110), 120, 313, 33);
         }

         if(heldKeys != 0) {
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
      ++frameCount;
      if(frameCount == 1) {
         resetLevelState();
         System.gc();
      }

      if(frameCount == 1 || hintIndex != 0) {
         setClipScreen(0, 0, 240, 320);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 320);
         font.palette = 0;
         font.drawString(screenGraphics, lookupText(1, 68), 235, 315, 40);
         // page is recomputed from the level, e.g. level 7 gives page 2, so the bar matches
         // however this screen was reached.
         page = currentLevel / 3;
         drawWorldLabel(screenGraphics, 56, page, 8);
         font.palette = 8;
         font.drawString(screenGraphics, lookupText(1, 10 + currentLevel), 120, 172, 17);
      }

      if(frameCount == 2) {
         startTime = System.currentTimeMillis();
         loadLevel(0 + currentLevel);
         // The counters are zeroed and the script reloaded only after loadLevel has run.
         applyFlags(2);
         persistRecords(true);
         lockInput(10);
      }

      if(frameCount > 2) {
         screenGraphics.setColor(-16777216);
         screenGraphics.fillRect(0, 296, 240, 24);
         if(frameCount % 8 > 4) {
            font.palette = 0;
            font.drawString(screenGraphics, lookupText(1, 110), 120, 313, 33);
         }

         if(heldKeys != 0) {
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
         loadEvents();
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
         loadEvents();
         fadeStep = savedFade;
         loadEvents();
         // A controlMode of 0 or below is raised to 1 before it becomes player.weapon.
         if(controlMode <= 0) {
            controlMode = 1;
         }

         player.health = controlMode;
         player.params[5] = dialogIndex;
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
         if((pressedKeys & 16416) != 0) {
            phaseTick = 20;
         }

         font.palette = 0;
         font.drawString(screenGraphics, lookupText(1, 44), 120, 135, 17);
         font.drawString(screenGraphics, (new StringBuffer()).append(lookupText(1, 45)).append(" ").append(fadeStep).append("/").append(15).toString(), 120, 152, 17);
         // cameraY drops by one per mission tick and is shown as cameraY / 10 seconds. For
         // example, 725 shows 1:12, and seconds are printed as two digits, as in 1:05.
         int minutes = cameraY / 10 / 60;
         int seconds = cameraY / 10 % 60;
         font.drawString(screenGraphics, (new StringBuffer()).append(lookupText(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 120, 169, 17);
      } else if(phaseTick < 30) {
         if((pressedKeys & 16416) != 0) {
            phaseTick = 30;
         }

         font.palette = 0;
         font.drawString(screenGraphics, lookupText(1, 62), 120, 150, 17);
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
      if(!cutscene && endState == 0 && (pressedKeys & 65536) != 0) {
         playSound(5);
         pushState();
         gameState = 17;
         setMenu(5, 1);
         hintIndex = -1;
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
            if(player.state == 9 && player.isAnimDone()) {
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
            font.palette = 0;
            // endState 1 shows text 63 and endState 2 shows text 64.
            font.drawText(screenGraphics, lookupText(1, 63 + endState - 1), 120, 287, 3);
            drawSoftkeys(screenGraphics, 30, 46);
            // After an end, the 32768 bit resets the run values and starts transition 30. The
            // 65536 bit resets them and re-enters play directly.
            if((pressedKeys & 32768) != 0) {
               applyStartFlags(1);
               playSound(5);
               executeCommand(30);
            } else if((pressedKeys & 65536) != 0) {
               applyStartFlags(255);
            }

         } else {
            // The stage clears when countAm and pauseTimer both reach 0, or through the 131072 bit
            // when initialized. phaseTick then counts 10 banner frames before the result phase.
            if(phaseTick == 0 && (countAm == 0 && gameOverFlag == 0 || initialized && (pressedKeys & 131072) != 0)) {
               phaseTick = 10;
            }

            if(phaseTick > 0) {
               font.palette = 0;
               font.drawString(screenGraphics, (new StringBuffer()).append(lookupText(1, 57)).append(fadeStep).append(lookupText(1, 58)).toString(), 120, 150, 17);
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
         controlMode = player.health;
         dialogIndex = player.params[5];
         dialogTimer = cameraY;
         cameraX = cameraDelta;
         setClipBuffer(0, 0, 240, 320);
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 240, 320);
         sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
         sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
         font.palette = 12;
         font.drawString(backBuffer, (new StringBuffer()).append(lookupText(1, 57)).append(fadeStep).append(lookupText(1, 58)).toString(), 120, 70, 17);
         font.palette = 0;
         drawScoreRow(backBuffer, 95, lookupText(1, 59), 1000 * fadeStep);
         drawScoreRow(backBuffer, 112, (new StringBuffer()).append(lookupText(1, 49)).append(bonusCount).toString(), 100 * bonusCount);
         drawScoreRow(backBuffer, 129, (new StringBuffer()).append(lookupText(1, 60)).append(menuOffset).append(lookupText(1, 51)).toString(), 100 * menuOffset);
         drawSeparator(backBuffer, 149);
         drawScoreRow(backBuffer, 151, lookupText(1, 53), bonusScore);
         font.drawString(backBuffer, (new StringBuffer()).append(lookupText(1, 61)).append(40).append(lookupText(1, 51)).toString(), 120, 176, 17);
         font.drawString(backBuffer, (new StringBuffer()).append(lookupText(1, 56)).append(": ").append(cameraDelta).toString(), 120, 200, 17);
         if(highScore == cameraDelta) {
            font.palette = 12;
            font.drawString(backBuffer, lookupText(1, 54), 120, 217, 17);
         }

         drawSoftkeys(backBuffer, 47, 43);
         hintIndex = -1;
      }

      if(hintIndex != 0) {
         hintIndex = 0;
         screenGraphics.drawImage(background, 0, 0, 20);
      }

      if((pressedKeys & 81952) != 0) {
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
            menuState_1 = -1;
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
         font.palette = 0;
         font.drawText(backBuffer, lookupText(1, 72), 120, 296, 33);
         drawSoftkeys(backBuffer, 47, 43);
         hintIndex = -1;
      }

      if(hintIndex != 0) {
         hintIndex = 0;
         screenGraphics.drawImage(background, 0, 0, 20);
      }

      if((pressedKeys & 81952) != 0) {
         playSound(5);
         Actor.unlocked |= 256;
         // Bit 256 of countI records that this screen was passed once. The first time leads to
         // enterScreen(1, 15), and later times return to the root with a message.
         if((countI & 256) == 0) {
            countI |= 256;
            persistRecords(true);
            openHelp(1, 15);
         } else {
            persistRecords(true);
            resetLevelState();

            while(chapter != 0) {
               popState();
            }

            setMessage(lookupText(1, 75), 0L, gameState);
         }

         lockInput(10);
         hintIndex = -1;
      }

   }

   private static final void updateGameplay() {
      // The 262144 bit sets weapon and stats[5] to 100 only while initialized and while play is
      // still running.
      if(initialized && endState == 0 && (pressedKeys & 262144) != 0) {
         player.health = 100;
         player.params[5] = 100;
         Actor.powerMode = true;
      }

      if(inMenu) {
         updatePhase();
      } else {
         if(cutscene || endState != 0 || (pressedKeys & 65536) == 0) {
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
               menuState_1 = -1;
            }

            if(endState == 0 && player.state == 9 && player.isAnimDone()) {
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
               font.palette = 0;
               font.drawText(screenGraphics, lookupText(1, 76), 120, 287, 3);
               drawSoftkeys(screenGraphics, 30, 46);
               if((pressedKeys & 32768) != 0) {
                  playSound(5);
                  executeCommand(30);
               } else if((pressedKeys & 65536) != 0) {
                  // On retry, comboCount grows, actors are cleared, the script is reloaded and
                  // play is re-entered.
                  ++comboCount;
                  clearActorLists();
                  loadEvents();
                  applyFlags(4);
                  if(currentLevel == 9 && comboCount == 2) {
                     startScript(1);
                  }
               }

               return;
            }

            if(initialized && (pressedKeys & 131072) != 0) {
               finishLevel(0);
            }

            return;
         }

         playSound(5);
         pushState();
         gameState = 17;
         setMenu(5, 1);
         hintIndex = -1;
      }

   }

   private static final void updateEntities() {
      // While allPaused is set, only the player is updated.
      if(Actor.frozen) {
         player.update();
      } else {
         for(int index = 0; index < spawnIndex; ++index) {
            if(bullets2[index].isInRange(1)) {
               bullets2[index].update();
            }
         }

         for(int index = 0; index < actorCount; ++index) {
            // Enemies with bit 30 (1073741824) set are updated even without flag 1.
            if((enemies[index].flags & 1073741824) != 0 || enemies[index].isInRange(1)) {
               enemies[index].update();
            }
         }

         for(int index = 0; index < bulletCount; ++index) {
            if(bullets[index].isInRange(1)) {
               bullets[index].update();
            }
         }

      }
   }

   private static final void updateTransition() {
      ++frameCount;
      if(frameCount == 1 || hintIndex != 0) {
         System.gc();
         if(hintIndex != 0) {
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
            drawSoftkeys(screenGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
            hintIndex = 0;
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
         menuState_1 = -1;
      }

      setClipScreen(48, 95, 144, 130);
      screenGraphics.drawImage(background, 0, 0, 20);
      drawMenuSelection(screenGraphics, 160);
      onInput();
   }

   private static final void finishLevel(int reason) {
      if(cutscene) {
         endScript();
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

      Actor.unlocked |= mask;
      persistRecords(true);
      gameState = 18;
      // The value -1 makes the next state's ++frameTick land on 0, which updateLevelIntro uses as
      // its setup tick.
      frameCount = -1;
   }

   private static final void updateLevelIntro() {
      ++frameCount;
      System.gc();
      if(frameCount == 0) {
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
            frameCount = -1;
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

      if(frameCount == 1) {
         playSound(0);
      }

      // Any set bit advances one page of text, and after levelLimits[levelIndex] pages play moves
      // on to state 19. Setting frameTick to 1 forces the page to redraw.
      if(pressedKeys != 0) {
         ++levelTick;
         if(levelTick >= levelLimits[levelIndex]) {
            gameState = 19;
            frameCount = -1;
            return;
         }

         frameCount = 1;
      }

      if(frameCount == 1 || hintIndex != 0) {
         screenGraphics.drawImage(background, 0, 0, 20);
         font.palette = 8;
         // The text id is the level's levelTextIds entry plus the current page number.
         font.drawText(screenGraphics, lookupText(1, levelTextIds[levelIndex] + levelTick), 120, 286, 33);
         drawSoftkeys(screenGraphics, 47, 43);
      }

   }

   private static final void drawScoreRow(Graphics graphics, int y, String label, int value) {
      font.drawString(graphics, label, 10, y, 20);
      // Appending to "" turns the int into text for drawText.
      font.drawString(graphics, (new StringBuffer()).append("").append(value).toString(), 230, y, 24);
   }

    /**
     * Results screen for the finished level. The page is built only on the frame where frameTick
     * reaches 0, so it must be entered with frameTick at -1; later frames just re-blit it and wait
     * for a key in mask 0x14020.
     */
    private static final void showLevelResults() {
        frameCount++;
        if (frameCount == 0) {
            // Example: currentLevel 2, bonusValue 3, hits 4, aliveTicks 1234, comboCount 1 gives
            // 3000 + 150 + 400 - 123 - 500 = 2927. The rows drawn below repeat these same terms,
            // so the two must change together.
            levelScore = 1000 * (currentLevel + 1) + 50 * bonusValue + 100 * hits - aliveTicks / 10 - 500 * comboCount;
            if (levelScore < 0) {
                levelScore = 0;
            }
            stateFlag = false;
            // currentLevel indexes bestScores, healthThresholds and hpLevelsAlt, all ten long, so
            // it has to stay in 0-9.
            if (levelScore > bestScores[currentLevel]) {
                bestScores[currentLevel] = levelScore;
                stateFlag = true;
                GameScreen.persistRecords(true);
            }
            // Opens the next level: itemCount becomes at least currentLevel + 2, capped at 10.
            if (sceneIndex <= currentLevel + 1) {
                sceneIndex = currentLevel + 2;
            }
            if (sceneIndex > 10) {
                sceneIndex = 10;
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
            drawSeparator(backBuffer, 180);
            GameScreen.drawScoreRow(backBuffer, 180, GameScreen.lookupText(1, 53), levelScore);
            font.palette = 12;
            int n2 = 0;
            if (stateFlag) {
                font.drawString(backBuffer, GameScreen.lookupText(1, 54), 120, 205, 17);
            }
            int n3;
            // A score below the first table's entry gets text 107, below the second table's entry
            // text 108, otherwise text 109.
            if (levelScore < goldThresholds[currentLevel]) {
                n3 = 107;
            } else if (levelScore < hpLevelsAlt[currentLevel]) {
                n3 = 108;
            } else {
                n3 = 109;
            }
            font.drawString(backBuffer, GameScreen.lookupText(1, n3), 120, 222, 17);
            drawSoftkeys(backBuffer, 47, 43);
            hintIndex = -1;
        }
        if (hintIndex != 0) {
            hintIndex = 0;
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
                GameScreen.openHelp(1, n5);
                return;
            }
            // After level 9, states are popped until chapter is 0, then a message waits for a key
            // before going to state 22.
            if (currentLevel == 9) {
                while (chapter != 0) {
                    GameScreen.popState();
                }
                frameCount = -1;
                GameScreen.setMessage(GameScreen.lookupText(1, 71), -1L, 22);
                return;
            }
            currentLevel++;
            gameState = 15;
            frameCount = 0;
        }
    }

    /**
     * A negative duration gives a screen that waits for a key (state 21) with a full redraw;
     * otherwise a timed band (state 20) that redraws only bit 1. Either way menuState is the state
     * returned to. messageStart -1 makes the clock start on the first update, not at this call.
     */
    private static final void setMessage(String pendingText, long duration, int menuState) {
        GameScreen.pendingText = pendingText;
        periodStart = duration;
        periodEnd = -1L;
        GameScreen.menuState = menuState;
        if (duration < 0L) {
            gameState = 21;
            hintIndex = -1;
        } else {
            gameState = 20;
            hintIndex = 1;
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
        if ((hintIndex & 2) != 0 || hintIndex != 0) {
            hintIndex &= 0xFFFFFFFD;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
        if ((hintIndex & 1) != 0) {
            hintIndex &= 0xFFFFFFFE;
            drawBand(128, 192);
            font.palette = 0;
            font.drawText(screenGraphics, pendingText, 120, 160, 3);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (periodEnd < 0L) {
            periodEnd = currentTimeMillis;
        }
        // A key ends the message only once 1000 ms have passed; without a key it ends after
        // messageDuration.
        if ((pressedKeys != 0 && currentTimeMillis - periodEnd >= 1000L) || currentTimeMillis - periodEnd >= periodStart) {
            gameState = menuState;
            hintIndex = -1;
        }
    }

    /**
     * Builds the page only when a redraw is pending, then copies background to the screen and
     * clears the flags; any key in mask 0x14020 returns to menuState.
     */
    private static final void updateMessageWait() {
        if (hintIndex != 0) {
            GameScreen.setClipBuffer(0, 0, 240, 320);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 0, 240, 320);
            sprites[2].drawFrame(backBuffer, 0, 120, 0, 0, 0, 0);
            sprites[2].drawFrame(backBuffer, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawText(backBuffer, pendingText, 120, 160, 3);
            drawSoftkeys(backBuffer, 47, 43);
        }
        if (hintIndex != 0) {
            hintIndex = 0;
            screenGraphics.drawImage(background, 0, 0, 20);
        }
        if ((pressedKeys & 0x14020) != 0) {
            GameScreen.playSound(5);
            gameState = menuState;
            hintIndex = -1;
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
    public static final void setHintIndex(int selectedItem) {
        GameScreen.selectedItem = selectedItem;
        menuState_1 |= 0xFFFF0000;
    }

    public static final void clearHint() {
        selectedItem = -1;
        menuState_1 |= 0xFFFF0000;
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
            menuState_1 |= 0x3;
        }

        // Bars are 151 px wide; health 50 gives 50 * 151 / 100 = 75 px, clamped to 0-151.
        int healthWidth = player.health * 151 / 100;
        if (healthWidth < 0) healthWidth = 0;
        if (healthWidth > 151) healthWidth = 151;
        // cooldown holds the last drawn width; a negative one forces the redraw without starting a
        // flash.
        if (cooldown != healthWidth) {
            menuState_1 |= 0x20000;
            if (cooldown >= 0) {
                // Picking 5 or 6 by the current parity keeps the blink alternating frame by frame
                // when a flash restarts part-way; the flash shows on odd counts.
                if ((countAl & 1) != 0) {
                    countAl = 5;
                } else {
                    countAl = 6;
                }
                healthTarget = 0;
                energyFlashTimer = healthWidth;
            }
        }
        if (countAl > 0) {
            --countAl;
            menuState_1 |= 0x20000;
        }
        int energyWidth = player.params[5] * 151 / 100;
        if (energyWidth < 0) energyWidth = 0;
        if (energyWidth > 151) energyWidth = 151;
        if (countS != energyWidth) {
            menuState_1 |= 0x40000;
            // Energy flashes only for a change of more than 4 px, so small changes redraw without
            // a flash.
            if (countS >= 0 && Math.abs(countS - energyWidth) > 4) {
                if ((frozenTicks & 1) != 0) {
                    frozenTicks = 5;
                } else {
                    frozenTicks = 6;
                }
                hintTimer = 0;
                charCodeA = energyWidth;
            }
        }
        if (frozenTicks > 0) {
            --frozenTicks;
            menuState_1 |= 0x40000;
        }
        if (hintShown != Actor.powerMode) {
            menuState_1 |= 0x80000;
        }
        GameScreen.setClipScreen(0, 0, 240, 320);
        // hintTimer 1 grows frozenTicks to 4 and then holds at 2; 3 shrinks it to 0, then goes
        // back to 0 and repaints the bottom panel.
        if (spawnTimer != 0) {
            if (spawnTimer == 1) {
                ++charCodeB;
                if (charCodeB >= 4) {
                    spawnTimer = 2;
                }
            }
            if (spawnTimer == 3) {
                --charCodeB;
                if (charCodeB <= 0) {
                    spawnTimer = 0;
                    menuState_1 |= 0xFFFF0000;
                }
            }
            if (charCodeB > 0) {
                // Each tick adds 8 px: frozenTicks 4 gives a top band at y 18-50 and a bottom band
                // from y 270 to 302. With a hint panel up, the bottom height is 256 - 270 = -14,
                // so no bottom band is drawn.
                int n = charCodeB * 8;
                int n2 = 302 - n;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 18, 240, n);
                if (selectedItem >= 0) {
                    n = 256 - n2;
                }
                if (n > 0) {
                    screenGraphics.fillRect(0, n2, 240, n);
                }
            }
        }
        Sprite sprite = sprites[1];
        if ((menuState_1 & 0x1) != 0) {
            sprite.drawFrame(screenGraphics, 1, 118, 0, 0, 0, 0);
        }
        for (int i = 0; i < 3; ++i) {
            int n5 = 0;
            // Slots past Actor.lastSlot show as empty (0).
            if (Actor.itemCount >= i) {
                n5 = Actor.items[i];
            }
            if ((menuState_1 & 0x1) != 0) {
                cachedIcons[i] = -1;
            }
            if (n5 != cachedIcons[i]) {
                sprite.drawModule(screenGraphics, 1, 5 + i * 20, 0, 0);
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
        if ((menuState_1 & 0x2) != 0) {
            // On a full top redraw the bar frame has already covered this area, so the fill is
            // needed only otherwise.
            if ((menuState_1 & 0x1) == 0) {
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
        if (selectedItem >= 0) {
            if ((menuState_1 & 0x10000) != 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 256, 240, 64);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 257, 240, 257);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 256, 240, 256);
                font.palette = 0;
                System.out.println(new StringBuffer().append("_nHintString:").append(selectedItem).toString());
                font.drawText(screenGraphics, lookupText(3, selectedItem), 120, 288, 3);
                sprite.drawModule(screenGraphics, 18, 232, 314, 0);
            }
        } else {
            if ((menuState_1 & 0x10000) != 0) {
                sprite.drawFrame(screenGraphics, 3, 118, 320, 0, 0, 0);
                hintScrollY = 220;
            }
            if ((menuState_1 & 0x20000) != 0) {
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
                    screenGraphics.drawLine(48 + healthTarget, 308, 48 + energyFlashTimer + 2, 308);
                    screenGraphics.drawLine(48 + healthTarget, 310, 48 + energyFlashTimer + 2, 310);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(48 + healthTarget, 309, 48 + energyFlashTimer + 2, 309);
                }
                if (healthWidth > 0) {
                    sprite.drawFrame(screenGraphics, 5, 48 + healthWidth, 308, 0, 0, 0);
                }
                cooldown = healthWidth;
            }
            if ((menuState_1 & 0x40000) != 0) {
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
                if (frozenTicks % 2 == 1) {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(48 + hintTimer, 313, 48 + charCodeA + 2, 313);
                    screenGraphics.drawLine(48 + hintTimer, 315, 48 + charCodeA + 2, 315);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(48 + hintTimer, 314, 48 + charCodeA + 2, 314);
                }
                if (energyWidth > 0) {
                    sprite.drawFrame(screenGraphics, 7, 48 + energyWidth, 313, 0, 0, 0);
                }
                countS = energyWidth;
            }
            if ((menuState_1 & 0x80000) != 0) {
                sprite.drawFrame(screenGraphics, Actor.powerMode ? 8 : 9, 118, 320, 0, 0, 0);
                hintShown = Actor.powerMode;
            }
            sprite.drawFrame(screenGraphics, 2, 118, 320, 0, 0, 0);
        }
        menuState_1 = 0;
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
            scrollX = a.charAt(i) & 0xFF;
            scrollY = b.charAt(i) & 0xFF;
            if (scrollX != scrollY) return false;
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
                int n2 = writeShort(array, n, (short) Actor.unlocked);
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
                array[n4++] = (byte) sceneIndex;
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
                        // A failed write sets inputLocked; the store is still closed below.
                        inputLocked = true;
                    }
                } else {
                    try {
                        recordStore.addRecord(array, 0, array.length);
                    } catch (RecordStoreException ex2) {
                        inputLocked = true;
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
                Actor.unlocked = readShort(record, n5);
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
                sceneIndex = record[n5++] & 0xFF;
                currentLevel = record[n5++] & 0xFF;
                for (int j = 0; j < 10; ++j) {
                    bestScores[j] = readInt(record, n5);
                    n5 += 4;
                }
            } else {

                String locale = System.getProperty("microedition.locale");
                locale = locale.substring(0, 2);
                locale.toLowerCase();
                locale.trim();
                // Only the language part is compared, so "en" and "en-US" both pick English; any
                // other language leaves altVariant unchanged.
                if (equalsNormalized(locale, "en")) {
                    altVariant = true;
                } else if (equalsNormalized(locale, "ru")) {
                    altVariant = false;
                }
            }
            recordEnumeration.destroy();
        } catch (Exception ex3) {
            // A save that cannot open the store fails like a failed write.
            if (save) inputLocked = true;
        }
        // Runs after a save, a load, the no-record case and any swallowed exception alike, so
        // levelBlink ends up in 1-15 and itemCount in 1-10 whatever the record held.
        if (levelBlink < 1) levelBlink = 1;
        if (levelBlink > 15) levelBlink = 15;
        if (sceneIndex < 1) sceneIndex = 1;
        if (sceneIndex > 10) sceneIndex = 10;
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex5) {
        }
        System.gc();
    }

	public static final void addActor(Actor a)
	{
		if (flagV)
		{
			// While events load, ids are handed out in object order, and an id already in the
			// saved removal list keeps that actor out, so actors removed before a level reload
			// stay gone. Reordering objects in the data shifts every later id.
			a.serial = eventIndex++;
			for (int i = 0; i < eventCount; i++)
				if (a.serial == eventParams[i])
					return;
		} else a.serial = -1;

		if (a.layer == -1)
		{
			// When a list is full the actor is silently not added.
			if (neutralCount < 48)
			{itemsA[neutralCount] = a; neutralCount++; return;}
		}
		else if (a.layer == 0)
		{
			if (spawnIndex < 48)
			{bullets2[spawnIndex] = a; spawnIndex++; return;}
		}
		else if (a.layer == 3)
		{
			if (bulletCount < 128)
			{bullets[bulletCount] = a; bulletCount++; return;}
		}
		else if (actorCount < 128)
		{
			enemies[actorCount] = a;
			actorCount++;
			
			if (a.type == 458754)
			{doorActors[countAm] = a; countAm++;}
			if (a.type == 196621)
				gameOverFlag++;
			if (a.type == 10)
			{itemsF[pauseTimer] = a; pauseTimer++;}
		}
	}

	public static final void removeActor(Actor a)
	{
		if (a == null) return;
		
		// Once eventIds is full, further removals are not recorded.
		if (a.serial != -1)
			if (eventTimer < eventIds.length)
				eventIds[eventTimer++] = a.serial;

		if (a.layer == -1)
		{
			neutralCount = removeFromArray(a, itemsA, neutralCount);
			return;
		}
		
		if (a.layer == 0)
		{
			spawnIndex = removeFromArray(a, bullets2, spawnIndex);
			return;
		}
		
		if (a.layer == 3)
		{
			bulletCount = removeFromArray(a, bullets, bulletCount);
			return;
		}
		
		if (a.type == 458754)
		for (int i = 0; i < countAm; i++)
		if (doorActors[i] == a)
		{
			// Door and trigger lists drop an entry by moving the last one into its place, so their
			// order is not kept. The main lists shift instead and keep order.
			doorActors[i] = doorActors[countAm-1];
			doorActors[countAm-1] = null;
			countAm--;
			break;
		}

		if (a.type == 196621)
			gameOverFlag--;
		if (a.type == 10)
		for (int i = 0; i < pauseTimer; i++)
		if (itemsF[i] == a)
		{
			itemsF[i] = itemsF[pauseTimer-1];
			itemsF[pauseTimer-1] = null;
			pauseTimer--;
			break;
		}
		
		actorCount = removeFromArray(a, enemies, actorCount);
	}
	
	public static final int removeFromArray(Actor a, Actor[] list, int count)
	{
		for (int i = 0; i < count; i++)
		if (list[i] == a)
		{
			list[i] = null;
			for (int j = i + 1; j < count; j++)
				list[j - 1] = list[j];
			count--;
			list[count] = null;
			// Step back so the entry shifted into slot i is checked too; every copy of a is
			// removed, e.g. [A,B,A] with count 3 becomes [B] with count 1.
			--i;
		}

		return count;
	}

	private static final void resetLevelState()
	{
		camera.x = 0;
		camera.y = 0;
		cameraX2 = 0;
		cameraY2 = 0;
		imageRefs = null;
		byteTableA = null;
		shortTableB = null;
		byteTableB = null;
		shortTableC = null;
		byteTableC = null;
		shortTableD = null;
		byteTableD = null;
		keyMap = null;
		spriteImages = null;
		cellImages = null;
		eventTable = null;
		objectData = null;
		TextTable.unload(3);
		colorMode = -1;

		if (inMenu)
		resetMapState();
		else {
			// Saved map state survives a reload of the same level outside the menu.
			if (animState != currentLevel)
			resetMapState();
		}

		System.gc();
		clearActorLists();
	}

	private static final void clearActorLists()
	{
		for (int i = 0; i < 48; i++) itemsA[i] = null;
		neutralCount = 0;
		for (int i = 0; i < 48; i++) bullets2[i] = null;
		spawnIndex = 0;
		for (int i = 0; i < 128; i++) enemies[i] = null;
		actorCount = 0;
		for (int i = 0; i < 128; i++) bullets[i] = null;
		bulletCount = 0;
		for (int i = 0; i < 128; i++) doorActors[i] = null;
		countAm = 0;
		gameOverFlag = 0;
		for (int i = 0; i < 128; i++) itemsF[i] = null;
		pauseTimer = 0;

		resetGameState();
	}

	private static final void resetGameState()
	{
		endState = 0;
		difficulty = 1;

		focus = null;

		charCodeB = 0;
		spawnTimer = 0;
		menuState_1 = -1;
		dirty2 = true;
		exitRequested = false;
		cutscene = false;

		eventDelay = 0;
		hintId = -1;
		messageId = -1;
		selectedItem = -1;
		freeCamera = false;
		
		System.gc();
	}

	private static final void loadLevel(int lvl)
	{
		colorMode = lvl;

		System.gc();
		loadResource("/l0a", true);
		byteTableA  = readSegment(12 + lvl, false);
		byteTableB     = readSegment(36 + lvl, false);
		byteTableC     = readSegment(60 + lvl, false);
		byte[] imgb = readSegment( 0 + lvl, false);
		byte[] mapHeader = readSegment(24 + lvl, false);
		byte[] tableC = readSegment(48 + lvl, false);
		clearResources();
		System.gc();

		// Width and height are unsigned bytes, so each side is at most 255. blockLength is the
		// size every RLE layer decodes to.
		mapWidth  = mapHeader[0] & 0xFF;
		mapHeight = mapHeader[1] & 0xFF;
		blockLength = mapWidth * mapHeight;
		byteTableA = decodeRle(byteTableA, blockLength);
		byteTableB = decodeRle(byteTableB, blockLength);
		byteTableC = decodeRle(byteTableC, blockLength);
		System.gc();

		loadResource(altVariant ? "/l0be" : "/l0b", true);
		eventTable = readSegment(12 + lvl, false);
		objectData = readSegment( 0 + lvl, false);
		TextTable.load(3, readSegment(24 + lvl, false), readSegment(36 + lvl, false));
		clearResources();
		System.gc();

		// Any failure leaves the tables filled only up to that point.
		try {
			mapWidth  = mapHeader[0] & 0xFF;
			mapHeight = mapHeader[1] & 0xFF;
			blockLength = mapWidth * mapHeight;

			// Table layout: byte 2 holds the entry count, then little-endian 16-bit values start
			// at offset 3. Bytes 0x34,0x12 give 0x1234, and values of 0x8000 or more turn
			// negative.
			imageRefs = new short[imgb[2] & 0xFF];
			int ofs = 3;
			for (int i = 0; i < imageRefs.length; i++)
				imageRefs[i] = (short)((imgb[ofs++] & 0xFF) + ((imgb[ofs++] & 0xFF) << 8));
			System.gc();
		
			ofs = 3;
			shortTableB  = new short[mapHeader[2] & 0xFF];
			for (int i = 0; i < shortTableB.length; i++)
				shortTableB[i] = (short)((mapHeader[ofs++] & 0xFF) + ((mapHeader[ofs++] & 0xFF) << 8));
			System.gc();
			
			ofs = 3;
			shortTableC  = new short[tableC[2] & 0xFF];
			for (int i = 0; i < shortTableC.length; i++)
				shortTableC[i] = (short)((tableC[ofs++] & 0xFF) + ((tableC[ofs++] & 0xFF) << 8));
			System.gc();
		} catch (Exception e) {}

		camera.x = 0;
		camera.y = 0;
		frames = new Sprite[3];
		System.gc();

		loadBkSprites();
		loadLmSprites();
		System.gc();
		buildTintCache();
		buildTiles();
		loadSkinSprites();
		buildCellImages();
	}
	
	// Run-length decoding (RLE): flag&0x80 = raw copy, else repeat.
	private static final byte[] decodeRle(byte[] src, int dstLen)
	{
		// Output shorter than dstLen leaves zeros at the end. Output longer than dstLen throws.
		byte[] dst = new byte[dstLen];
		int srcLen = src.length;
		int i = 0, d = 0;

		while (i < srcLen) {
			int flag = src[i++] & 0xFF;
			if ((flag & 0x80) != 0) {
				// raw block: copy n bytes
				int c = flag & 0x7F;
				while (c-- > 0)
					dst[d++] = src[i++];
			} else {
				// run: repeat next byte n times
				int c = flag & 0x7F;
				byte b = src[i++];
				while (c-- > 0)
					dst[d++] = (byte)b;
			}
		}
		return dst;
	}

	private static final void loadSkinSprites()
	{
		try {
			loadResource("/s1sk", true);
			frames[0] = new Sprite();
			frames[0].load(readSegment(0, false), 0);
			clearResources();
		} catch (Exception e) {}
	}

	private static final void loadBkSprites()
	{
		try {
			loadResource("/s1bk", true);
			frames[1] = new Sprite();
			frames[1].load(readSegment(0, false), 0);
			clearResources();
		} catch (Exception e) {}
	}

	private static final void loadLmSprites()
	{
		try {
			loadResource("/s1lm", true);
			frames[2] = new Sprite();
			frames[2].load(readSegment(0, false), 0);
			clearResources();
		} catch (Exception e) {}
	}

	private static final void buildCellImages()
	{
		try {
			cellImages = new Image[imageRefs.length];

			if (colorMode == 11)
			{
				Sprite s = frames[0];
				s.paletteCount = 2;
				s.palettes[1] = new int[s.palettes[0].length];
				for (int i = 0; i < s.palettes[1].length; i++)
				{
					int r = (s.palettes[0][i] & 0x00FF0000) >> 16;
					int g = (s.palettes[0][i] & 0x0000FF00) >> 8;
					int b = (s.palettes[0][i] & 0x000000FF);

					int gray = (r + g + b) / 3;

					s.palettes[1][i] = (s.palettes[0][i] & 0xFF000000) | (gray << 16);
				}

				s.palette = 1;
			}

			for (int i = 0; i < imageRefs.length; i++)
			{
				if (imageRefs[i] < 0) continue;
				cellImages[i] = Image.createImage(20, 20);
				frames[0].drawModule(cellImages[i].getGraphics(), imageRefs[i], 0, 0, 0);
				System.gc();
			}
		} catch (Exception e) {}

		// The skin sprite is dropped once cells are drawn, so loadSkinSprites must run before this
		// and cell images are built once per load.
		frames[0] = null;
		System.gc();
	}

	private static final void buildTiles()
	{
		final int count = blockLength;
		short[] keys1   = new short[count];
		short[] keys2    = new short[count];
		short[] freq = new short[count];
		int     uniqueCount   = 0;

		for (int y = 0; y < mapHeight; y++)
			for (int x = 0; x < mapWidth; x++)
			{
				int id = x + y * mapWidth;

				// each cell is identified by its pair of lookup values
				short k1 = shortTableB[byteTableB[id] & 0xFF];
				short k2 = shortTableC[byteTableC[id] & 0xFF];

				int slot = -1;
				for (int i = 0; i < uniqueCount; i++)
					if (keys1[i] == k1 && keys2[i] == k2)
					{ slot = i; break; }

				if (slot < 0)
				{
					slot = uniqueCount++;
					keys1[slot] = k1;
					keys2[slot] = k2;
				}
				freq[slot]++;
			}
		System.gc();

		// sort tiles by frequency (most-used first)
		for (int i = 0; i < uniqueCount; i++)
		{
			int maxI = i;
			for (int j = i; j < uniqueCount; j++)
				if (freq[j] > freq[maxI]) maxI = j;
			if (maxI == i) continue;

			short tmp = freq[i]; freq[i] = freq[maxI]; freq[maxI] = tmp;
			tmp = keys1[i]; keys1[i] = keys1[maxI]; keys1[maxI] = tmp;
			tmp = keys2[i]; keys2[i] = keys2[maxI]; keys2[maxI] = tmp;
		}
		System.gc();

		// only the 256 most-used tiles get images
		paletteSize = uniqueCount;
		// Same as min(uniqueCount, 256).
		for (int i = 0; i < uniqueCount; i++)
			if (i >= 256)
			{ paletteSize = i; break; }

		try {
			System.gc();
			keyMap = new int[uniqueCount];

			for (int i = 0; i < uniqueCount; i++)
				keyMap[i] = keys1[i] | (int)(keys2[i] << 16);
			System.gc();

			// Only the first paletteSize keys are re-sorted, by ascending key value. The most-used
			// tiles stay in front, but no longer in frequency order.
			for (int i = 0; i < paletteSize; i++)
			{
				int maxI = i;
				for (int j = i; j < paletteSize; j++)
					if (keyMap[j] < keyMap[maxI]) maxI = j;
				if (maxI == i) continue;

				int tmp = keyMap[i]; keyMap[i] = keyMap[maxI]; keyMap[maxI] = tmp;
			}

			spriteImages = new Image[uniqueCount];
		} catch (Exception e) {}

		try {
			shortTableD     = new short[blockLength];
			byteTableD = new byte[uniqueCount];
			System.gc();

			for (int i = 0; i < blockLength; i++)
			{
				short b     = shortTableB[byteTableB[i]     & 0xFF];
				int fKey = b | (int)(shortTableC[byteTableC[i] & 0xFF] << 16);

				int slot = -1;
				// Lookup covers all unique keys, so cells whose slot is paletteSize or higher get
				// a slot but no image.
				for (int j = 0; j < uniqueCount; j++)
					if (keyMap[j] == fKey)
					{
						slot = j;
						if (b >= 0) byteTableD[j] = compressedData[b];
						break;
					}
				shortTableD[i] = (short)slot;
			}

			// These inputs are released here, so tiles can only be rebuilt after loadLevel reads
			// them again.
			byteTableB = null; byteTableC = null;
			shortTableB      = null; shortTableC      = null;
			System.gc();
		} catch (Exception e) {}

		try {
			// build an image for each of the first paletteSize tiles
			for (int i = 0; i < paletteSize; i++)
			{
				short k1 = (short)(keyMap[i] & 0xFFFF);
				short k2  = (short)(keyMap[i] >> 16);
				// A negative k1 gives the cell no image, and a negative k2 falls back to 0.
				if (k1 < 0) spriteImages[i] = null;
				else
				{
					if (k2 < 0) k2 = 0;
					spriteImages[i] = loadIcon(k1, k2);
				}
				System.gc();
			}
			keyMap = null;
		} catch (Exception e) {}

		// Background and landmark sprites are used only while building tiles, so loadBkSprites and
		// loadLmSprites must run before this.
		frames[1] = null;
		frames[2] = null;
		System.gc();
	}

	public static final int getTileFlags(int x, int y)
	{
		if (x < 0 || x >= mapWidth ||
			y < 0 || y >= mapHeight)
			return -1;

		short b = shortTableD[x + y * mapWidth];

		// Cells with no slot report no flags.
		if (b < 0) return 0;
		// An attribute byte of 0xFF also reads as -1, the same value returned outside the map.
		return byteTableD[b];
	}

	public static final void resetMapState()
	{
		bonus = -1;
		viewY = -1;
		viewFlag = false;
		countU = 0;
		animFrames = null;
		eventTimer = 0;
		animIndex = 0;
		eventCount = 0;
	}

	public static final void saveMapState()
	{
		animState = currentLevel;
		animIndex = 0;
		// 128 matches the capacity of the enemies list.
		animFrames = new int[128][];

		{
		   System.gc();
		   for (int i = 0; i < actorCount; i++)
		   {
			   // These four kinds are never snapshotted.
			   if (enemies[i].type == 458754 ||
			   	   enemies[i].type == 10 ||
			   	   enemies[i].type == 262145 ||
			   	   enemies[i].type == 196622)
			   	   continue;

			   animFrames[animIndex] = enemies[i].saveState();
			   animIndex++;
		   }
		}

		for (int i = 0; i < eventTimer; i++)
			eventParams[i] = eventIds[i];
		eventCount = eventTimer;
		animSpeed = animTick2;
	}

	public static final void restoreMapState()
	{
		// Saved state only applies to the level it was taken on.
		if (animState != currentLevel)
			return;
		
		for (int i = 0; i < eventCount; i++)
			eventIds[i] = eventParams[i];
		eventTimer = eventCount;

		for (int i = 0; i < actorCount; i++)
		{
			for (int j = 0; j < animIndex; j++)
				if (animFrames[j][0] == enemies[i].serial)
					enemies[i].restoreState(animFrames[j]);
		}

		animTick2 = animSpeed;
	}

	public static final void setView(int x, int y, boolean top, int evt)
	{
		// Coordinates are stored shifted by 8, so x=3 is kept as 768.
		bonus = x << 8;
		viewY = y << 8;
		viewFlag = top;
		countU = evt;

		saveMapState();
	}

	public static final void loadEvents()
	{
		eventIndex = 0;
		flagV = true;

		int obi = 0;
		int[] vals   = new int[17];
		int[] params = new int[14];
		byte[] data = objectData;

		keyState = 0;
		int skipTo = 0;

		while (obi < data.length)
		{
			for (int p = 0; p < 17; p++)
				vals[p] = 0;

			// Each record is a count byte followed by that many little-endian shorts. vals holds
			// 17, so count must not exceed 17.
			int count = data[obi++] & 0xFF;
			for (int p = 0; p < count; p++)
				vals[p] = (short)((data[obi++] & 0xFF) + ((data[obi++] & 0xFF) << 8));

			int type = vals[0];
			// Object coordinates are scaled by 4/5, e.g. 100 becomes 80.
			int tx = (vals[1] << 2) / 5;
			int ty = (vals[2] << 2) / 5;

			for (int p = 0; p < 14; p++)
				params[p] = vals[p + 3];

			int actorKind = -1;
			int actorVariant = -1;

			// In the menu, only objects of section fadeStep are read. Section markers are still
			// handled so skipTo keeps advancing, and reading stops once it passes fadeStep.
			if (inMenu)
			{
				// only objects of the selected section are read
				if (skipTo < fadeStep && type != 17) continue;
				else if (skipTo > fadeStep) break;
			}

			switch (type)
			{
			case 0: // hero
				keyState = 1;
				// A saved position takes precedence over the one in the object data.
				if (bonus == -1 &&
					viewY  == -1)
				{
					bonus = tx << 8;
					viewY  = ty << 8;
					viewFlag = params[0] != 0;
				}
				addActor(player);
				player.placeAt(bonus, viewY, viewFlag);
				updateCamera2();
				camera.x = cameraX2;
				camera.y  = cameraY2;
				dirty2 = true;
				break;
			case 1:
				actorKind = 458754; actorVariant = 0;
				break;
			case 4:
				actorKind = 5; actorVariant = -1;
				break;
			case 5:
				actorKind = 131079; actorVariant = 3;
				break;
			case 6:
				actorKind = 6; actorVariant = 4;
				break;
			case 7:
				actorKind = 131080; actorVariant = 5;
				break;
			case 8:
				actorKind = 9; actorVariant = 11;
				break;
			case 9:
				actorKind = 10; actorVariant = 10;
				break;
			case 10:
				actorKind = 11; actorVariant = -1;
				break;
			case 11:
				actorKind = 524304; actorVariant = -1;
				break;
			case 12:
				actorKind = 524305; actorVariant = -1;
				break;
			case 13:
				actorKind = 524306; actorVariant = 9;
				break;
			case 14:
				actorKind = 19; actorVariant = 9;
				break;
			case 15:
				actorKind = 196621; actorVariant = 17;
				break;
			case 16:
				actorKind = 15; actorVariant = 16;
				break;
			case 17: // section marker
				skipTo = params[0];
				break;
			}

			// Hero, section markers and unknown types create no actor here.
			if (actorKind < 0) continue;

			new Actor(actorKind, actorVariant, tx, ty, params);
		}

		flagV = false;

		// Must run after every object is created, since matching relies on the saveIds handed out
		// during this load.
		restoreMapState();

		if (countU != 0)
			handleEvent(countU, 1);

		System.gc();
	}

	public static final void startScript(int index)
	{
		cutscene = true;
		enemyCount = 19;
		enemyTimer = 0;
		enemyState = 1;
		countQ = (eventTable[enemyState] & 0xFF) + ((eventTable[enemyState + 1] & 0xFF) << 8);

		// each script starts with its 2-byte length; skip to the requested one
		while (enemyTimer < index)
		{
			enemyTimer++;
			enemyState += 2 + countQ;
			countQ = (eventTable[enemyState] & 0xFF) + ((eventTable[enemyState + 1] & 0xFF) << 8);
		}

		// scriptPos now points at the body and scriptEnd is one past its last byte.
		enemyState += 2;
		countQ += enemyState;
		eventStart = enemyState;
		eventSkip = 0;
		eventParam = 0;
		player.flags |= 0x20000000;
		// The camera is rounded down to a multiple of 256.
		anchorX = camera.x & ~0xFF;
		anchorY = camera.y & ~0xFF;
		attackTimer = 0;
		camTargetY = 0;
		camSlideFrames = 0;
		eventActors = new Actor[16];
		eventVars = new int[32];
		menuState_1 = -1;

		// Script 0 in colour modes 0, 2 and 8 runs commands 9 and 8 straight away.
		if (index == 0 && (colorMode == 0 || colorMode == 2 || colorMode == 8))
		{
			enemyCount = 9;
			updateScript();
			enemyCount = 8;
			updateScript();
		}
	}

	public static final void endScript()
	{
		// Safe to call twice, since the second call returns here.
		if (!cutscene)
			return;

		cutscene = false;
		messageId = -1;
		Actor.itemCount = -1;
		player.flags |= 0x80000000;
		// Clears the 0x20000000 bit set by startScript.
		player.flags &= 0xdfffffff;
		player.flags &= ~0x800000;
		player.flags &= ~0x80000;
		player.state = 1;

		if ((player.flags & 0x40000) != 0)
			player.setAnim(47);
		else
			player.setAnim(0);

		for (int i = 0; i < countAm; i++)
			doorActors[i].flags &= ~0x800000;

		if (eventActors != null && eventActors[0] != null)
		{
			if ((eventActors[0].flags & 1) != 0)
				player.flags |= 1;
			else
				player.flags &= ~1;

			player.x = eventActors[0].x;
			// 2048 is 8 << 8, i.e. 8 whole units in the same scale used by setView.
			player.y = eventActors[0].y - 2048;

			int anim = eventActors[0].anim;
			// These three animations leave the player in mode 27 on animation 63.
			if (anim == 63 || anim == 107 || anim == 65)
			{
				player.flags |= 0x80000;
				player.state = 27;
				player.action = 63;
				player.params[7] = -1;
				player.params[6] = -1;
				player.params[11] = -1;
				player.params[12] = -1;
				player.setAnim(player.action);
			}
		}

		eventActors = null;
		eventVars = null;
	}

    public static final void updateScript() {
        if (enemyCount == 9) {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for (int i = 0; i < countAm; i++)
                doorActors[i].flags |= 0x800000;
            for (int i = 0; i < actorCount; i++) {
                if (enemies[i].type == 10) {
                    enemies[i].params[2] = 0;
                    enemies[i].params[3] = 0;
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
                hintIndex |= 2;
            }
        }

        // The event ends when the script is used up with no wait pending, or when a bossTimer bit
        // in 0x10020 is set while slot 0 is occupied.
        if ((eventStart == countQ && eventParam == 0) || ((heldKeys & 0x10020) != 0 && eventActors[0] != null)) {
            endScript();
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
            if ((a.flags & 134217728) != 0 && a.isAnimDone()) {
                a.stop();
                a.vx = 0;
                a.vy = 0;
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
            if (eventStart >= countQ)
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
                eventActors[a].setAnim(b + eventVars[c]);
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
                eventActors[slot].action = speed;
                break;
            }
            case 26: { // EVENT_SP_SET_FRAME
                int slot = eventTable[eventStart++] & 0xff;
                int frame = eventTable[eventStart++] & 0xff;
                eventActors[slot].setAnim(frame);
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
                eventActors[slot].x = posX << 8;
                eventActors[slot].y = posY << 8;
                break;
            }
            case 29: { // EVENT_SP_RESTART
                int slot = eventTable[eventStart++] & 0xff;
                eventActors[slot].stop();
                break;
            }
            case 41: { // EVENT_SP_ISDONE_ANIM
                int slot = eventTable[eventStart++] & 0xff;
                // Wait opcode: while the slot's animation runs, eventStart is rewound to this
                // opcode and the eventSkip increment is undone, so the same opcode runs again next
                // frame and eventSkip counts it only once.
                if (!eventActors[slot].isAnimDone()) {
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
                    eventActors[slot].animFrame = 0;
                } else {
                    eventActors[slot].anim = rMin;
                    eventActors[slot].nextAnim = rMax;
                    eventActors[slot].animFrame = -1;
                }
                break;
            }
            }

            // The loop stops at the exact end of the script as well as at a wait.
            if (eventStart == countQ)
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
            hintIndex |= 1;
            hintIndex |= 2;
        }

        if ((hintIndex & 1) != 0) {
            hintIndex &= ~1;
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 18 + offset1);
            screenGraphics.setColor(0xCC0000);
            screenGraphics.drawLine(0, offset1 + 17, 240, offset1 + 17);
            screenGraphics.setColor(0x770000);
            screenGraphics.fillRect(0, offset1 + 15, 240, 2);
        }

        if ((hintIndex & 2) != 0) {
            hintIndex &= ~2;
            screenGraphics.setColor(0x000000);
            // The bottom bar runs from 302-offset2 to the screen bottom at 320; at rest that is
            // 246..320.
            screenGraphics.fillRect(0, 302 - offset2, 240, (offset2 + 18));
            screenGraphics.setColor(0xCC0000);
            screenGraphics.drawLine(0, 302 - offset2, 240, 302 - offset2);
            screenGraphics.setColor(0x770000);
            screenGraphics.fillRect(0, 303 - offset2, 240, 2);

            if (messageId != -1) {
                font.palette = 0;
                // A negative markerX hides the caret.
                if (countJ >= 0) {
                    font.drawString(screenGraphics, "^", countJ, 249, 17);

                }
                font.palette = 2;
                String text = lookupText(3, messageId);
                font.drawText(screenGraphics, text, 120, 282, 3);
            }
        }

        // Soft keys are drawn only while event slot 0 is occupied.
        if (eventActors == null || eventActors[0] == null)
            return;
        drawSoftkeys(screenGraphics, 47, 44);
    }

    public static final void handleEvent(int code, int option) {
        if (code == 1) {
            countJ = option;
            hintIndex |= 2;
        } else if (code == 2) {
            dashTimer = option;
        } else if (code == 3) {
            messageId = option;
            hintIndex |= 2;
        }

        else if (code >= 100 && code <= 199) {
            for (int i = 0; i < actorCount; i++) {
                if (enemies[i].group == code) {
                    enemies[i].trigger(option);
                }
            }
            for (int i = 0; i < bulletCount; i++) {
                if (bullets[i].group == code) {
                    bullets[i].trigger(option);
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
            player.params[5] -= option;
            if (player.params[5] < 0)
                player.params[5] = 0;
        } else if (code == 244) {
            player.params[5] += option;
            if (player.params[5] > 100) {
                player.params[5] = 100;
            }
        } else if (code == 250) {
            playSound(option);
        } else if (code == 251) {
            startScript(option);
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
            startScript(code - 400);
        }
        if (code == 500) {
            finishLevel(0);
        }
    }

    private static final void updateGame() {
        try {
            // animTick2 does not advance while the actor clock is stopped.
            if (!Actor.frozen) {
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
            player.params[0] = 0;
            for (int i = 0; i < countAm; i++) {
                doorActors[i].params[0] = 0;
            }
            for (int i = 0; i < actorCount; i++) {
                // Only enemies with flag 0x40000000 or in state 1 are updated.
                if ((enemies[i].flags & 0x40000000) != 0 || enemies[i].isInRange(1))
                    enemies[i].think();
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
        if (focus != null || (f.flags & 0x80000) != 0 && Actor.ledgeA != null && Actor.ledgeB != null)
            cameraX2 = -f.x + 24576;
        else
            cameraX2 = -f.x + ((f.flags & 0x1) == 0 ? 0x4000 : 0x8000);

        cameraY2 = (-f.y + 38656);

        if (focus == null && (f.flags & 0x20000) != 0)
            cameraY2 -= 8192;

        if (!freeCamera && player.health <= 0) {
            cameraX2 = -f.x + 24576;
            cameraY2 -= 12288;
        }

        int shiftX = 0;
        int shiftY = 0;
        // Each counter counts consecutive frames with its bossTimer bits set, and resets to 0 on
        // the first frame without them.
        if ((heldKeys & 0x1010) != 0)
            pressLeftTime++;
        else
            pressLeftTime = 0;

        if ((heldKeys & 0x2040) != 0)
            pressRightTime++;
        else
            pressRightTime = 0;

        if ((heldKeys & 0x404) != 0)
            platformIndex++;
        else
            platformIndex = 0;

        if ((heldKeys & 0x900) != 0)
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
        if (selectedItem >= 0) {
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

        int[] FG = frames[1].palettes[0];
        int[] BG = frames[2].palettes[0];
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

	
	private static final Image loadIcon(int index, int lutIndex) {
	    try {
	        // 我们想要的索引 index 需要在 frames[1].offsets[index] 中查找偏移
	        byte[] src1 = frames[1].imageData;
	        int srcPtr1 = frames[1].frameOffsets[index];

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
	        byte[] src2 = frames[2].imageData;
	        int srcPtr2 = frames[2].frameOffsets[lutIndex];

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
					itemsA[iCacheItemsA_MapY].updateScreenPos();
			if (cameraMoved)
				for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < spawnIndex; iCacheItemsA_MapY++)
					bullets2[iCacheItemsA_MapY].updateScreenPos();
			for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < actorCount; iCacheItemsA_MapY++)
				enemies[iCacheItemsA_MapY].updateScreenPos();
			if (cameraMoved)
				for (iCacheItemsA_MapY = 0; iCacheItemsA_MapY < bulletCount; iCacheItemsA_MapY++)
					bullets[iCacheItemsA_MapY].updateScreenPos();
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
			if (selectedItem >= 0 && bossScreenY + clippedHeight > 256)
				clippedHeight = 256 - bossScreenY;
			setClipScreen(iCacheItemsA_MapY, bossScreenY, 240, clippedHeight);
			for (int index = 0; index < neutralCount; index++) {
				if (itemsA[index].isInRange(4))
					itemsA[index].draw(screenGraphics);
			}
			for (int index = 0; index < spawnIndex; index++) {
				// Bit 31 of flags forces drawing even when the actor is off screen.
				if (((bullets2[index].flags & (1 << 31)) != 0)
						|| bullets2[index].isInRange(4))
					bullets2[index].draw(screenGraphics);
			}

			// Draw actors layer by layer.
			for (int aLayer = 1; aLayer <= 2; aLayer++) {
				for (int index = 0; index < actorCount; index++) {
					if ((enemies[index].layer == aLayer)
							&& (((enemies[index].flags & (1 << 31)) != 0)
									|| enemies[index].isInRange(4))) { // Can be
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
						|| bullets[index].isInRange(4))
					bullets[index].draw(screenGraphics);
			}
			if (!inMenu && currentLevel == 1)
				drawSnow();
			if (Actor.frozen)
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
		if (!Actor.frozen) {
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
		if (!Actor.frozen) {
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
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	public final void keyPressed(int key) {
		System.out.println(key);
		if (cooldown2 > 0)
			return;
		// The held set is replaced, not ORed, so only the latest key counts. An unmapped key gives
		// 0 and clears it.
		releasedKeys = mapKeyCode(key);
		// Two presses of the same direction within 500 ms count as a double tap.
		if ((releasedKeys & (0x0400 | 0x0004)) != 0) { // UP/2.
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
		if ((releasedKeys & (0x1000 | 0x0010)) != 0) { // LEFT/4.
			long now = System.currentTimeMillis();
			if ((lastEventId == 3) && (now - elapsedTime < 500)) {
				lastEventId = 4;
				elapsedTime = 0;
			} else {
				lastEventId = 3;
				elapsedTime = now;
			}
		}
		if ((releasedKeys & (0x2000 | 0x0040)) != 0) { // RIGHT/6.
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
			touchKey(-10, bDown);
		}
		if (iX > 220 && iY < 20) {
			touchKey(Canvas.KEY_STAR, bDown);
		}
		if (iX > leftBound && iX < hintScrollY && iY > 304) {
			touchKey(Canvas.KEY_POUND, bDown);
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
		// touchPadX. A tap exactly on touchPadX hits neither. The player moves under the finger,
		// so a release lets go of both pad keys wherever it lands.
		if (!bDown) {
			keyReleased(Canvas.KEY_NUM3);
			keyReleased(Canvas.KEY_NUM1);
		} else if (iY > Actor.touchPadY - 60 && iY < Actor.touchPadY) {
			if (iX > Actor.touchPadX && iX < Actor.touchPadX + 40) {
				keyPressed(Canvas.KEY_NUM3);
			}
			if (iX < Actor.touchPadX && iX > Actor.touchPadX - 40) {
				keyPressed(Canvas.KEY_NUM1);
			}
		}
	}

	private final void touchKey(int key, boolean down) {
		if (down) {
			keyPressed(key);
		} else {
			keyReleased(key);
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
				executeCommand(viewIdx);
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
					&& (page * 3 + menuWidth < sceneIndex)) {
				currentLevel = page * 3 + menuWidth;
				if (currentLevel < sceneIndex) {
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
		releasedKeys = mapKeyCode(key);
	}

	public final void keyReleased(int key) {
		int value = mapKeyCode(key);
		// Keys whose bit is in bossTimer are cleared from the held set on release. Other releases
		// are queued in inputPending.
		if ((heldKeys & value) != 0) {
			releasedKeys &= ~value;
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
		return TextTable.get(nGroup, nItem);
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

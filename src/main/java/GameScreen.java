import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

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

    public static boolean paused3 = false;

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

                stopPlayback();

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
            InputStream in = "a".getClass().getResourceAsStream( path );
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
                        in.read( imageBytes[dataIndex] );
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
                InputStream in = null;
                in = "a".getClass().getResourceAsStream( resourcePath );
                // Skips the header of 2 + 4 * count bytes plus the segment offset. For example, 14
                // segments and offset 500 skip 558 bytes.
                in.skip( 2 + ( segmentCount * 4 ) + levelScores[index] );
                data = new byte[iRemaining];
                in.read( data );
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
            Sprite.cache[0] = 0;
            Actor.cachedSprite = null;

            System.gc();

            // The return value is ignored.
            Display.getDisplay( cMIDlet.instance ).numAlphaLevels();

            loadResource( "/d1", true );

            System.gc();

            // The sprites below keep the shared segment arrays, so they outlive clearResources.
            Sprite.tileData = readSegment( 0, false );

            System.gc();

            introLayer = new Sprite();
            introLayer.load( readSegment( 1, false ), 0 );

            activeMenu = new Sprite();
            activeMenu.load( readSegment( 2, false ), 0 );

            System.gc();
            font = new Sprite();
            font.load( readSegment( 3, false ), 0 );
            font.build();
            font.addFrame( 0, 0, 100, -1 );
            font.addFrame( 8, 32, 58, -1 );
            font.addFrame( 9, 32, 58, -1 );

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

        loadData( false );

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

        loadMenuAssets();

        gameState = 6;

        // The menu argument records whether sound was ready: 1 if it was, 2 if not. The flag is
        // then cleared.
        int iSoundId = soundReady ? 1 : 2;

        soundReady = false;

        setMenu( 7, iSoundId );

        // Input stays locked for 10 units after the menu opens.
        lockInput( 10 );
    }
}

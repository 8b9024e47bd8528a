import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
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

    public static String version = "x.x.x";

    private static String versionKey = "MIDlet-Version";
    private static String recordStoreName = "POPWW";

    private static String[] copyrightTextEn = {"© 2004 Northwind Games.\nAll Rights Reserved.\nNorthwind Games\nand the Northwind Games logo\nare trademarks of Northwind Games\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Bluefield Media\nin the US\nand/or other countries.", "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.", "www.product.example"};

    private static String[] copyrightTextRu = {"© 2004 Northwind Games.\nВсе права защищены.\nNorthwind Games\nи логотип Northwind Games\nявляются товарными знаками\nNorthwind Games в США\nи (или) других странах.\nPOPWW является\nзарегистрированным\nтоварным знаком Bluefield Media\nв США и (или)\n других странах.", "Prince Of Persia\nИстинный воин\n\nТакже доступен на\nПК,\nPS2,\nXbox\nи\nGameCube.", "www.product.example"};

    public static int gameState;

    public static int returnState;

    public static int stateTimer = 0;

    public static boolean quitFromRoundOver = false;

    public static volatile boolean paused = false;

    public static boolean painting = false;

    public static Sprite splashSprite;

    public static Sprite titleSprite;

    public static Sprite font;

    public static Sprite[] menuSprites;

    public static Sprite[] tileSprites;

    public static Sprite[] sprites;

    public static Sprite hudFrame;

    public static Actor camera;

    public static Actor player;

    // 1024, 1024, 2048, 2048, 4096, 4096, 8192, 8192
    private static int[] cheatKeys = {0x400, 0x400, 0x800, 0x800, 0x1000, 0x1000, 0x2000, 0x2000};

    private static int cheatStep = 0;

    private static long cheatTime = 0L;

    private static boolean cheatMode = false;

    public static int roundOver = 0;

    public static int frameDelayFactor = 1;

    public static Actor cameraFocus = null;

    public static boolean hintsOn = true;

    public static int screenFlags = -1;

    public static int[][] menus = {{47, 1, 2, 3, 4, 5, 6, 7, 47, 41},
            {1, 9, 8, 41, 40},
            {2, 11, 10, 41, 40},
            {3, 14, 12, 16, 18, 41, 40},
            {5, 20, 21, 22, 41, 40},
            {47, 24, 3, 22, 25, 29, 7, 41, 40},
            {34, 35, 36, 41, 40},
            {37, 38, 39, 47, 41},
            {26, 27, 28, 41, 40},
            {31, 32, 33, 41, 40}};

    public static boolean screenHidden = false;

    // Set when the music was playing at the moment the screen got hidden.
    public static boolean resumeMusic;

    // Path of the currently opened data pack inside the JAR.
    public static String resourcePath;
    public static int resourceCount;
    // Start offset of each segment within the data pack.
    public static int[] resourceOffsets;
    public static byte[][] resourceData;

    public static boolean soundOn = false;

    public static boolean vibrationOn = true;

    public static boolean english;

    public static ByteArrayInputStream[] soundStreams;
    public static Player soundPlayer;
    public static long lastVibrateTime = 0L;

    // MIME types for the music subsystem:
    // [0] = audio/x-tone-seq
    // [1] = audio/x-wav
    // [2] = audio/midi
    public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    public static int currentSound;

    // When set, the player is only stopped instead of being closed.
    public static boolean stopOnly;

    public static int tick;

    public static long lastFrameTime;

    public static boolean resetFlag;

    public static long hideTime = 0L;

    public static Graphics canvasGraphics;
    // the off-screen graphics that flushGraphics shows (MessageScreen)
    public static Graphics graphics;

    public static int introStep = -1;

    public static int[] colors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

    public static int[] bandInsets = new int[320];

    public static int progress = -1;

    public static int lastProgressBar = 0;

    public static int[] stackState = new int[8];

    public static int[] stackMenu = new int[8];

    public static int[] stackPos = new int[8];

    public static int stackDepth = -1;

    public static int menuIndex;

    public static int menuPos;

    public static int[] currentMenu;

    public static int visibleCount;

    public static int selectableCount;

    public static int cursorTick = 0;

    public static boolean saveFailed;

    public static int rangeMin = 0;

    public static int rangeMax = 1;

    public static int sceneIndex;

    private static boolean sceneUnlocked;

    public static int[] rowY;

    public static int scrollY;

    public static String[] texts = new String[53];

    public static Image textImage;

    public static Graphics textGraphics;

    public static int levelsUnlocked = 1;

    public static int currentLevel = 0;

    public static int maxWorld;

    public static int selectedWorld;

    public static int playTime;

    public static int bonusCount;

    public static int pickupCount;

    public static int deathCount;

    public static int levelScore;

    public static int[] highScores = new int[10];

    /**
     * Each entry is 500 below the matching entry in topRankScores; 0x6e is 110.
     */
    public static short[] midRankScores = {0x6e, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};

    public static short[] topRankScores = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};

    public static boolean challengeMode = false;

    public static int maxRound = 1;

    public static int round = 0;

    public static int phase = 0;

    public static int phaseTimer = 0;

    public static int savedHealth = 0;

    public static int savedPower = 0;

    public static int savedTime = 0;

    public static int savedScore = 0;

    public static int timeLeft = 0;

    public static int scoreTotal = 0;

    public static int bestScore = 0;

    public static int challengePickups = 0;

    public static int timeBonus = 0;

    public static int roundBonus = 0;

    public static boolean clearScreen = false;

    public static int endingIndex = 0;

    public static int endingPage = 0;

    /**
     * These three tables are indexed together and all hold seven entries.
     */
    public static final int[] endingTextBase = {22, 26, 28, 30, 32, 36, 40};

    public static final int[] endingPageCounts = {4, 2, 2, 2, 4, 4, 3};

    public static final int[] endingPictures = {0, 1, 3, 0, 1, 2, 0};

    public static boolean newHighScore;

    private static String messageText;

    private static long messageDuration;

    private static long messageStart;

    public static int dirtyFlags = -1;

    public static int[] lastSlotVal = new int[]{0, 0, 0};

    public static int unlockBits = 0;

    public static int hudMessageId = -1;

    public static int hudLastId = -1;

    public static int hudTimer = 0;

    public static int healthBarWidth = -1;

    public static int healthFlash = 0;

    public static int healthFlashFrom;

    public static int healthFlashTo;

    public static int powerBarWidth = -1;

    public static int powerFlash = 0;

    public static int powerFlashFrom;

    public static int powerFlashTo;

    public static boolean lastPowerMode = false;

    public static int slideTimer = 0;

    public static int slideState = 0;

    public static int panelHintId = -1;

    public static int compareCharA;

    public static int compareCharB;

    public static Actor[] staticActors;

    public static int staticCount;

    public static Actor[] backActors;

    public static int backCount;

    public static Actor[] actors;

    public static int actorCount;

    public static Actor[] frontActors;

    public static int frontCount;

    public static Actor[] enemies;

    public static int enemyCount;

    public static int flyerCount;

    public static Actor[] hazards;

    public static int hazardCount;

    public static byte[] backAttributes = null;

    public static int mapWidth = 0;

    public static int mapHeight = 0;

    public static int mapSize = 0;

    public static short[] skinModules = null;

    public static byte[] skinMap = null;
    public static short[] backTileIds = null;
    public static byte[] backMap = null;
    public static short[] lightTileIds = null;
    public static byte[] lightMap = null;
    public static short[] cellTiles = null;
    public static byte[] tileAttributes = null;

    public static int paletteSize;

    public static int[] paletteKeys;

    public static Image[] tileImages;

    public static Image[] skinImages;

    public static int levelIndex = -1;

    public static int[][] savedStates;

    public static int savedCount;

    public static int checkpointLevel = -1;

    public static int checkpointTick;

    public static int respawnX = -1;

    public static int respawnY = -1;

    public static boolean respawnFacing = false;

    public static int respawnEvent = 0;

    public static boolean loadingEntities;

    public static int entitySerial;

    public static int removedCount;

    /**
     * RemovedIds and checkpointRemovedIds are parallel arrays, so at most 128 events can be stored.
     */
    public static int[] removedIds = new int[128];

    public static int checkpointRemovedCount;

    public static int[] checkpointRemovedIds = new int[128];

    public static int hasPlayerStart = 0;

    public static byte[] levelEntities = null;

    public static byte[] scriptData;

    public static boolean cutscene = false;

    public static int letterboxStep;

    public static int scriptIndex;

    public static int scriptStart;

    public static int scriptEnd;

    public static int scriptPos;

    public static int scriptSteps;

    public static int scriptWait;

    public static int scriptCamX;
    public static int scriptCamY;

    public static int scriptTargetX;

    public static int scriptTargetY;

    public static int scriptPan;

    public static Actor[] scriptObjects;

    public static int[] scriptVars;

    public static int hintArrowX;

    public static int hintTimer;

    public static int hintText;

    public static boolean cameraLocked = false;

    public static int cameraLockX;

    public static int cameraLockY;

    public static int scrollLeftTimer = 0;

    public static int scrollRightTimer = 0;

    public static int scrollUpTimer = 0;

    public static int scrollDownTimer = 0;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static int tileCamX = 0;

    public static int tileCamY = 0;

    public static int tileOriginX = 0;

    public static int tileOriginY = 0;

    public static int tileWrapX = 0;

    public static int tileWrapY = 0;

    public static boolean fullRedraw = false;

    // Off-screen buffer image and its graphics context.
    public static Image offImage = Image.createImage(260, 340);

    public static Graphics offGraphics = offImage.getGraphics();

    public static int[][] tintTable;

    /**
     * DecodeBuf and pixelBuf are parallel arrays of 528 entries.
     */
    public static byte[] decodeBuf = new byte[528];

    public static int[] pixelBuf = new int[528];

    public static int shakeAmount = 0;

    public static int lastCamX = -1;

    public static int lastCamY = -1;

    public static boolean cameraMoved = true;

    public static int[] rainX = new int[32];

    public static int[] rainY = new int[32];

    public static int rainInit = 0;

    public static int[] sparkLife = new int[40];

    public static int[] sparkDX = new int[40];

    public static int[] sparkDY = new int[40];

    public static int sparkInit = 0;

    public static int[] burstLife = new int[40];

    public static int[] burstDX = new int[40];

    public static int[] burstDY = new int[40];

    public static int burstInit = 0;

    public static int keyHeld = 0;

    public static int keyJustPressed = 0;

    public static int keyDown = 0;

    public static int keyUp = 0;

    public static int keyDelay = 0;

    public static int tapState = 0;

    public static long lastKeyTime = 0L;

    private static int hudFrameUnit = 23;

    /**
     * With hudFrameUnit 23: 120 - 69 / 2 = 120 - 34 = 86, using integer division.
     */
    private static int hudFrameX = 120 - hudFrameUnit * 3 / 2;

    /**
     * With hudFrameUnit 23: 320 - 69 - 12 = 239.
     */
    private static int hudFrameY = 320 - hudFrameUnit * 3 - 12;

    private static boolean hudFrameVisible = false;

    public static int[][] menuItems = {{1, 2, 3, 4, 5, 6, 7}, {9, 8}, {11, 10}, {14, 12, 16, 18}, {20, 21, 22},
            {24, 3, 22, 25, 29, 7}, {35, 36}, {38, 39}, {27, 28}, {32, 33}};

    private static int menuTop;

    public static int tappedMenuRow;

    public static int tappedWorld;

    public static int tappedLevel;

    public static int leftSoftKeyEnd = 0;

    public static int rightSoftKeyStart = 0;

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
        if ( currentSound >= 0 && currentSound <= 3 && soundPlayer != null && soundPlayer.getState() != Player.CLOSED )
        {
            resumeMusic = true;
        }

        // screenHidden keeps the intro counters from advancing while hidden.
        screenHidden = true;

        System.gc();

        paused = true;

        // Only stop the player instead of closing it:
        stopOnly = true;

        stopSound();

        screenFlags = -1;

        dirtyFlags = -1;

        switch ( gameState )
        {
            // State 4 is set while runIntro loads the menu assets; nothing else is changed then.
            case 4:
                return;

            case 10:
                // Keys held when the screen was hidden would otherwise stay set.
                keyHeld = 0;
                keyJustPressed = 0;
                keyDown = 0;
                break;

            case 16:
                // Only switches to state 17 with menu 5 when no end state is set and no menu fade
                // toward another target is running.
                if ( roundOver != 0 )
                {
                    return;
                }

                if ( challengeMode && phase != 1 )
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

        if ( gameState == 6 && menuIndex == 6 ||
                gameState == 6 && menuIndex == 7 ||
                gameState == 17 && menuIndex == 6 || gameState == 17 && menuIndex == 8 ||
                gameState == 17 && menuIndex == 9 )
        {
            menuPos = 2;
        }

        System.gc();

        paused = false;

        // Key state from before the hide is discarded so it cannot trigger actions.
        keyHeld = 0;
        keyJustPressed = 0;
        keyDown = 0;

        screenHidden = false;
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
            catch ( Exception ex )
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
                if ( !paused )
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
            // After closing, soundPlayer still points at the closed player until stopSound or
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
            resourceCount = in.read() & 0xff;
            resourceCount += (in.read() & 0xff) << 8;

            resourceOffsets = new int[resourceCount];

            for ( int idx = 0; idx < resourceCount; idx++ )
            {
                resourceOffsets[idx] = in.read() & 0xff;
                resourceOffsets[idx] += ( in.read() & 0xff ) << 8;
                resourceOffsets[idx] += ( in.read() & 0xff ) << 16;
                resourceOffsets[idx] += ( in.read() & 0xff ) << 24;
            }

            if ( loadData )
            {
                resourceData = new byte[resourceCount][];

                // Only count - 1 segments are read, because the last offset has no following
                // offset to size it.
                for ( int dataIndex = 0 ; dataIndex < resourceCount - 1; dataIndex++ )
                {
                    int iSize;

                    // Segments of zero size keep a null entry.
                    if ( ( iSize = resourceOffsets[dataIndex + 1] - resourceOffsets[dataIndex] ) > 0 )
                    {
                        resourceData[dataIndex] = new byte[iSize];
                        // The data is read in order right after the offset table, so segments must
                        // be stored back to back.
                        in.readFully( resourceData[dataIndex] );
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
        resourceOffsets = null;
        resourceData = (byte[][]) null;
        resourceCount = 0;

        System.gc();
    }

    /**
     * Valid indices run from 0 to resourceCount - 2, the same as readSegment. Out-of-range indices
     * are ignored.
     */
    private static final void clearSegment(int index)
    {
        if ( index >= 0 && index < resourceCount - 1 )
        {
            if ( resourceData == null)
            {
                return;
            }

            resourceData[index] = null;
        }
    }

    /**
     * Returns a segment of the open data pack, either from memory or read from the resource on demand.
     */
    private static final byte[] readSegment( int index, boolean copy )
    {
        if ( index >= 0 && index < resourceCount - 1 )
        {
            int iRemaining;

            // An empty segment returns null rather than an empty array.
            if ( ( iRemaining = resourceOffsets[index + 1] - resourceOffsets[index] ) == 0)
            {
                return null;
            }

            if ( resourceData != null )
            {
                if (copy)
                {
                    byte[] data = new byte[iRemaining];
                    System.arraycopy( resourceData[index], 0, data, 0, iRemaining );

                    return data;
                }

                return resourceData[index];
            }

            byte[] data = null;

            try
            {
                DataInputStream in = null;
                in = new DataInputStream( GameScreen.class.getResourceAsStream( resourcePath ) );
                // Skips the header of 2 + 4 * count bytes plus the segment offset. For example, 14
                // segments and offset 500 skip 558 bytes.
                in.skipBytes( 2 + ( resourceCount * 4 ) + resourceOffsets[index] );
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

        // Indices at or past resourceCount - 1, and negative ones, return null.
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
                byte[] soundData = readSegment( 6 + index, false );
                // A null segment makes the constructor throw. The catch leaves that slot null and
                // moves on to the next one.
                soundStreams[index] = new ByteArrayInputStream( soundData );
            }
            catch ( Exception ex )
            {
            }

            System.gc();
        }
    }

    public static final boolean isPlayerStarted()
    {
        if ( soundPlayer == null )
        {
            return false;
        }

        // Any exception from getState counts as not started.
        try
        {
            if (soundPlayer.getState() != Player.STARTED )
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
    public static final void playSound( int soundId )
    {
        // Recorded even when nothing plays; hideNotify only treats ids 0 to 3 as music.
        currentSound = soundId;

        if (soundId == -1)
        {
            // Vibration runs only while vibrationOn is set, and at most once every 500 ms.
            if (vibrationOn && System.currentTimeMillis() - lastVibrateTime > 500L)
            {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }

            return;
        }

        if ( ( !soundOn ) || ( soundId < 0 ) )
        {
            return;
        }

        // Cleared so that stopSound closes and releases the previous player instead of only
        // stopping it.
        stopOnly = false;

        stopSound();

        try
        {
            // Rewinds the shared stream to its mark, the start for a fresh stream, so the same
            // sound can play again.
            soundStreams[soundId].reset();

            // Every sound is played as audio/midi, whatever its index.
            soundPlayer = Manager.createPlayer( soundStreams[soundId], soundMimeTypes[2] );
            soundPlayer.realize();

            soundPlayer.prefetch();

            // The listener closes the player at endOfMedia, so a sound plays once and does not
            // loop.
            soundPlayer.addPlayerListener( cMIDlet.gameScreen );

            VolumeControl control = (VolumeControl) soundPlayer.getControl( "VolumeControl" );
            // The volume level runs from 0 to 100.
            control.setLevel(60);

            soundPlayer.start();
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
        if ( soundPlayer == null )
        {
            return;
        }

        try
        {
            if (stopOnly)
            {
                if (soundPlayer.getState() == Player.STARTED )
                {
                    soundPlayer.stop();
                }
            }
            else
            {
                soundPlayer.close();
                soundPlayer = null;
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

            splashSprite = new Sprite();
            splashSprite.load( readSegment( 1, false ), 0 );

            titleSprite = new Sprite();
            titleSprite.load( readSegment( 2, false ), 0 );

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

        // IntroStep starts at -1, so 39 frames are drawn while the screen is shown. A frame drawn
        // while screenHidden is repainted without advancing.
        while ( introStep < 38 )
        {
            repaintFrame();

            if ( !screenHidden )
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

        splashSprite = null;

        System.gc();

        syncRecords( false );

        gameState = 2;

        refTimeStart = System.currentTimeMillis();

        // Three logo phases, 28 frames each:
        for ( sceneIndex = 0; ; sceneIndex++ )
        {
            for ( introStep = 0; introStep < 28; )
            {
                repaintFrame();

                if ( !screenHidden )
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

            if ( sceneIndex == 2 )
            {
                break;
            }
        }

        System.currentTimeMillis();

        gameState = 4;

        loadGameAssets();

        gameState = 6;

        // The menu argument records whether sound was ready: 1 if it was, 2 if not. The flag is
        // then cleared.
        int menuStart = soundOn ? 1 : 2;

        soundOn = false;

        setMenu( 7, menuStart );

        // Input stays locked for 10 units after the menu opens.
        lockInput( 10 );
    }

    private final void loadGameAssets()
    {
        syncRecords(false);
        version = cMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        progress = 0;
        try
        {
            if (english)
			{
				loadResource("/s0e", true);
			} else
			{
				loadResource("/s0", true);
			}

            menuSprites = new Sprite[4];
            for (int i = 0; i < 4; i++)
            {
                // Slot 3 is never loaded and stays null.
                if (i == 3)
				{
					continue;
				}
                menuSprites[i] = new Sprite();
                menuSprites[i].load(readSegment(i, false), 0);
                clearSegment(i);
                if (i == 0)
                {
                    // Palette 1 is derived from palette 0. paintLoading uses it to draw background
                    // 0 before its reveal.
                    menuSprites[0].palettes[1] = Sprite.shadePalette(4, menuSprites[0].palettes[0]);
                    menuSprites[0].paletteCount = 2;
                    // Forces a full loading-screen redraw now that this art exists.
                    screenFlags = -1;
                }
                if (i == 2)
				{
					screenFlags = -1;
				}
                loadingStep();
            }

            clearResources();
        }
        catch (Exception _ex)
        {
        }
        textImage = Image.createImage(260, 400);
        textGraphics = textImage.getGraphics();
        textGraphics.setColor(0);
        textGraphics.fillRect(0, 0, 260, 400);
        loadingStep();
        menuSprites[1].cacheFrames(0, 0, 12, 0xffffffff);
        System.gc();
        try
        {
            loadResource("/s2", true);
            // Pack entries 0..17 are actor sprites and 18..25 are palette data for sprite 0.
            sprites = new Sprite[18];
            for (int i = 0; i < 18; i++)
            {
                sprites[i] = new Sprite();
                sprites[i].load(readSegment(i, false), 0);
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
            (sprite = sprites[0]).paletteCount = 9;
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
				sprites[k].cacheFrames(0, 0, 0xffffffff, 0xffffffff);
				sprites[k].imageData = null;
				sprites[k].frameOffsets = null;
				sprites[k].palettes = null;
				System.gc();
				loadingStep();
				k++;
			} while (true);
        }
        catch (Exception _ex)
        {
        }
        if (english)
		{
			loadResource("/d2e", true);
		} else
		{
			loadResource("/d2", true);
		}
        loadingStep();
        // Pack entries: 0 is the sine table, 1..2 and 3..4 are the two textures, and 5 is the
        // event data.
        Actor.sineTable = new short[181];
        byte sinData[] = readSegment(0, false);
        for (int l = 0; l <= 180; l++)
		{
			// Each sine entry is a little-endian 16-bit value, low byte first, so the 181 entries
			// need 362 bytes. For example, bytes 0x34, 0x12 give 0x1234.
			Actor.sineTable[l] = (short)(((sinData[(l << 1) + 1] & 0xff) << 8) | (sinData[l << 1] & 0xff));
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
        backAttributes = readSegment(5, false);
        loadSoundStreams();
        loadingStep();
        clearResources();
        staticActors = new Actor[48];
        backActors = new Actor[48];
        actors = new Actor[128];
        frontActors = new Actor[128];
        enemies = new Actor[128];
        hazards = new Actor[128];
        camera = new Actor();
        // The static links are set before resetLevel and drawMenuBackground run.
        Actor.camera = camera;
        player = new Actor(Actor.PLAYER, 0, 0, 0, null);
        Actor.player = player;
        resetLevel();
        loadingStep();
        drawMenuBackground(offGraphics);
        loadingStep();
        // When not paused, -1 turns later loadingStep calls into no-ops. When paused, the count is
        // kept.
        if (!paused)
		{
			progress = -1;
		}
        lastFrameTime = System.currentTimeMillis();
        System.gc();
        waitUntil(400L);
    }

    private static final void waitUntil(long delay)
    {
        // The delay is counted from lastFrameTime, which the caller sets just before, not from the
        // moment of the call.
        while (System.currentTimeMillis() - lastFrameTime < delay)
        {
            Thread.yield();
        }
    }

    public final void run()
    {
        Thread.yield();
        runIntro();
        tick = 0;
        do
        {
            // Setting state to 0 ends the loop, saves settings and destroys the MIDlet. While
            // paused the loop does no frame work.
            if (gameState == 0)
			{
				break;
			}
            if (!paused)
            {
                Thread.yield();
                // Decremented once per frame, never below 0.
                if (keyDelay > 0)
				{
					keyDelay--;
				}
                long l = System.currentTimeMillis();
                if (resetFlag)
                {
                    resetFlag = false;
                }
                lastFrameTime = l;
                repaintFrame();
                // Frame period is frameDelayFactor*1000/14 ms with integer division: 71 ms for a
                // factor of 1, 142 ms for a factor of 2.
                for (; System.currentTimeMillis() - l < frameDelayFactor * 1000 / 14; Thread.yield())
				{
				}
            }
        } while (true);
        syncRecords(true);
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
        keyJustPressed = ~keyHeld & keyDown;
        // Saved before the pause check, so key edges that happen while paused are consumed rather
        // than delivered later.
        keyHeld = keyDown;
        if (paused)
        {
            painting = false;
			return;
		}
        canvasGraphics = g;
        setClipScreen(0, 0, 240, 320);
        // Starting music is deferred to the paint thread, and only while the player is not CLOSED.
        if (resumeMusic && currentSound == 0 && soundPlayer.getState() != Player.CLOSED)
        {
            System.out.println((new StringBuffer()).append("_player.getState()=   ").append(soundPlayer.getState()).toString());
            try
            {
                soundPlayer.start();
            }
            catch (Exception _ex)
            {
            }
            resumeMusic = false;
        }
        switch (gameState)
        {
            case 1:
                drawIntroLogo();
                break;
            case 2:
                drawCopyrightScreen();
                break;
            case 4:
                paintLoading();
                break;
            case 5:
                showSplash();
                break;
            case 6:
                drawMainMenu();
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
                drawLoadChallenge();
                break;
            case 15:
                drawLoadLevel();
                break;
            case 16:
                updateGameplay();
                break;
            case 17:
                drawPauseOverlay();
                break;
            case 18:
                drawLevelEnding();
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
                if (maxRound < 15)
                {
                    stateTimer = 0;
                    maxRound = 15;
                    showMessage(lookupText(1, 70), -1L, 22);
                } else
                {
                    stateTimer = 0;
                    gameState = 6;
                    pushState();
                    initCredits();
                }
                break;
			case 23:
				showSaveError();
				// Key bit 0x4000 leaves the info screen for the state saved on the stack.
				if ((keyJustPressed & 0x4000) != 0)
				{
					popState();
				}
				break;
            default:
                break;
		}
        // A nonzero keyUp drops all held keys after this frame.
        if (keyUp != 0)
		{
			keyDown = 0;
		}
        keyUp = 0;
        canvasGraphics = null;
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
                bandInsets[k++] = Math.abs(random.nextInt() % 50) + l * 20 + j1;
                bandInsets[k++] = Math.abs(random.nextInt() % 50) + l * 20 + j1;
            }
        }
    }

    private static final void drawBars(int count, int spread)
    {
        int l = 0;
        for (int i1 = 0; i1 < count; i1++)
        {
            canvasGraphics.setColor(colors[i1]);
            for (int j1 = 0; j1 < 20; j1++)
            {
                // A larger spread widens each line. A row whose ends cross is not drawn.
                int k1 = bandInsets[l++] - spread * 10;
                int i2 = 240 - bandInsets[l++] + spread * 10;
                if (k1 < i2)
				{
					canvasGraphics.drawLine(k1, 150 + j1, i2, 150 + j1);
				}
            }
        }
    }

    private static final void drawIntroLogo()
    {
        if (introStep == 10)
        {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 240, 320);
        }
        if (introStep == 10)
		{
			initBars();
		}
        if (introStep >= 11 && introStep <= 19)
        {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 140, 240, 40);
        }
        if (introStep >= 11 && introStep <= 14)
		{
			int rows;
			// Steps 11..14 draw 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2. The band count
			// indexes colors, so it must stay at 8 or below.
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
			splashSprite.drawFrame(canvasGraphics, 0, 120, 160, 0, 0, 0);
		}
    }

    private static final void drawCopyrightScreen()
    {
        try
        {
            canvasGraphics.setColor(0xff000000);
            canvasGraphics.fillRect(0, 0, 240, 320);
            font.palette = 3;
            if (sceneIndex == 2)
            {
                titleSprite.drawFrame(canvasGraphics, 0, 120, 180, 0, 0, 0);
                font.drawText(canvasGraphics, english ? copyrightTextEn[sceneIndex] : copyrightTextRu[sceneIndex], 120, 192, 17);
            }
            else
            {
                font.drawText(canvasGraphics, english ? copyrightTextEn[sceneIndex] : copyrightTextRu[sceneIndex], 120, 160, 3);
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
        if (progress < 0 || screenHidden)
		{
			return;
		}
        progress++;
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
        if ((i = 31 * progress / 48) < 0)
		{
			i = 0;
        }
        if (i > 31)
		{
			i = 31;
        }
        // Bit 2 asks only for the new cells to be added. Bit 1, which is also set by -1, repaints
        // the whole screen and redraws every cell empty.
        if (lastProgressBar != i)
		{
			screenFlags |= 2;
        }
        if ((screenFlags & 1) != 0)
        {
            setClipScreen(0, 0, 240, 320);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 240, 320);
            if (menuSprites != null)
            {
                if (menuSprites[0] != null)
                {
                    menuSprites[0].palette = 1;
                    menuSprites[0].drawFrame(canvasGraphics, 0, 120, 140, 0, 0, 0);
                    menuSprites[0].palette = 0;
                }
                if (menuSprites[2] != null)
                {
                    menuSprites[2].drawFrame(canvasGraphics, 0, 120, 0, 0, 0, 0);
                    menuSprites[2].drawFrame(canvasGraphics, 1, 120, 320, 0, 0, 0);
                }
            }
            canvasGraphics.setColor(0x770000);
            canvasGraphics.drawRect(41, 279, 157, 7);
            canvasGraphics.setColor(3342336);
            for (int j = 0; j < 31; j++)
			{
				// Cell k sits at x = 43 + 5k: 4 pixels wide with a 1-pixel gap. The last cell, k =
				// 30, spans 193..196, inside the frame drawn at 41..198.
				canvasGraphics.fillRect(43 + (j << 2) + j, 281, 4, 4);
			}

            lastProgressBar = 0;
        }
        if ((screenFlags & 2) != 0)
        {
            if (menuSprites != null && menuSprites[0] != null)
            {
                // The revealed band of background 0 grows with progress, up to 20 pixels at step
                // 48.
                setClipScreen(0, 140, 240, 20 * progress / 48);
                menuSprites[0].drawFrame(canvasGraphics, 0, 120, 140, 0, 0, 0);
                setClipScreen(0, 0, 240, 320);
            }
            canvasGraphics.setColor(0xcc0000);
            for (int k = lastProgressBar; k < i; k++)
			{
				canvasGraphics.fillRect(43 + (k << 2) + k, 281, 4, 4);
			}
            lastProgressBar = i;
        }
        screenFlags = 0;
    }

    private static final void showSplash()
    {
        if (screenFlags != 0)
        {
            screenFlags = 0;
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 240, 320);
            menuSprites[0].drawFrame(canvasGraphics, 0, 120, 140, 0, 0, 0);
            menuSprites[2].drawFrame(canvasGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(canvasGraphics, 1, 120, 320, 0, 0, 0);
        }
        font.palette = 0;
        font.drawString(canvasGraphics, lookupText(1, 110), 120, 288, 33);
        // Any held key leaves the splash for main menu 0 at item 1.
        if (keyHeld != 0)
        {
            gameState = 6;
			setMenu(0, 1);
            stateTimer = 0;
            screenFlags = -1;
            lockInput(10);
        }
    }

	private static final void drawSoftKeys(Graphics g, int i, int j)
    {
        // 47 means an empty softkey slot. A label's width is recorded only for the listed texts,
        // per language.
        if (i != 47)
        {
            switch (i)
            {
                case 30: // '\036'
                    leftSoftKeyEnd = english ? 68 : 115;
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
                    rightSoftKeyStart = english ? 204 : 190;
                    break;
                case 43: // '+'
                    rightSoftKeyStart = english ? 204 : 187;
                    break;
                case 44: // ','
                    rightSoftKeyStart = english ? 204 : 146;
                    break;
                case 46: // '.'
                    rightSoftKeyStart = english ? 170 : 155;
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
        // The stacks hold 8 entries and stackDepth starts at -1, so at most 8 nested pushes are
        // allowed.
        stackDepth++;
        stackState[stackDepth] = gameState;
        stackMenu[stackDepth] = menuIndex;
        stackPos[stackDepth] = menuPos;
        menuPos = 1;
        stateTimer = 0;
        System.out.println((new StringBuffer()).append("in pushstate is").append(stackDepth).toString());
    }

    public static final void popState()
    {
        // Requires a prior pushState (stackDepth >= 0).
        gameState = stackState[stackDepth];
		setMenu(stackMenu[stackDepth], stackPos[stackDepth]);
        stackDepth--;
        stateTimer = 0;
        System.out.println((new StringBuffer()).append("in popstate is").append(stackDepth).toString());
        System.out.println((new StringBuffer()).append("_menu_pos is").append(menuPos).toString());
    }

    private static final void enterMenu(int i)
    {
        pushState();
		setMenu(i, 1);
    }

    private static final void setMenu(int i, int j)
    {
        menuIndex = i;
        menuPos = j;
        // Layout: [0] is the title (low 16 bits, 47 means none), [1..length-3] are the items, and
        // the last two are the left and right softkey actions. Bit 0x20000 hides an item and bit
        // 0x10000 disables it.
        currentMenu = menus[i];
        visibleCount = 0;
        selectableCount = 0;
        for (int k = 1; k <= currentMenu.length - 3; k++)
        {
            if ((currentMenu[k] & 0x20000) != 0)
			{
				continue;
            }
            visibleCount++;
            if ((currentMenu[k] & 0x10000) == 0)
			{
				selectableCount++;
			}
        }

        if (selectableCount > 0)
		{
			// skip hidden and disabled items
			while ((currentMenu[menuPos] & 0x30000) != 0)
			{
				menuPos++;
				if (menuPos > currentMenu.length - 3)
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
			return lookupText(0, soundOn ? i : i + 1);
        }
        if (i == 12)
        {
			return lookupText(0, english ? i : i + 1);
        }
        if (i == 16)
        {
			return lookupText(0, vibrationOn ? i : i + 1);
        }
        if (i == 18)
        {
			return lookupText(0, hintsOn ? i : i + 1);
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
        int j = i - ((visibleCount * 20) / 2);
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
				menuTop = j + 20 - 4;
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
        if (selectableCount <= 0)
		{
			return;
		}
        int j = i - ((visibleCount * 20) / 2) - 17;
        if ((currentMenu[0] & 0xffff) != 47)
		{
			j += 6;
		}
        int l = menuPos;
        // Hidden items take no row, so the row number is menuPos minus the hidden items before it.
        // This must match the row counting and offsets in drawMenu.
        for (int k = 1; k < menuPos; k++)
		{
			if ((currentMenu[k] & 0x20000) != 0)
			{
				l--;
			}
		}

        font.palette = 9;
        font.drawString(g, getMenuText(currentMenu[menuPos] & 0xffff), 120, j + l * 20, 17);
        cursorTick++;
        clipGraphics(g, 0, 0, 240, 320);
    }

    private static final void handleMenuInput()
    {
        if (selectableCount > 0)
        {
            // Moves up with wrap-around, skipping hidden and disabled items. The loop ends because
            // a selectable item exists.
            if ((keyJustPressed & 0x404) != 0)
            {
                playSound(-2);
                do
                {
                    if (--menuPos <= 0)
                    {
                        menuPos = currentMenu.length - 3;
                    }
					if ((currentMenu[menuPos] & 0x30000) == 0)
					{
						break;
					}
                } while (true);
                cursorTick = 0;
            } else
            if ((keyJustPressed & 0x900) != 0)
            {
                playSound(-2);
                do
                {
                    if (++menuPos > currentMenu.length - 3)
					{
						menuPos = 1;
					}
					if ((currentMenu[menuPos] & 0x30000) == 0)
					{
						break;
					}
                } while (true);
                cursorTick = 0;
            }
        }
        if ((keyJustPressed & 0x8000) != 0)
        {
            // A softkey action of 47 or 41 is ignored.
            if (currentMenu[currentMenu.length - 2] != 47 && currentMenu[currentMenu.length - 2] != 41)
            {
                playSound(5);
                executeCommand(currentMenu[currentMenu.length - 2]);
            }
        } else
        if ((keyJustPressed & 0x10000) != 0)
        {
            if (currentMenu[currentMenu.length - 1] != 47 && currentMenu[currentMenu.length - 1] != 41)
            {
                playSound(5);
                executeCommand(currentMenu[currentMenu.length - 1]);
            }
        } else
        if ((keyJustPressed & 0x4020) != 0 && selectableCount > 0)
        {
            playSound(5);
            executeCommand(currentMenu[menuPos]);
        }
        // The key sequence is only tracked on menus 0 and 5.
        if (menuIndex != 0 && menuIndex != 5) return;
        long l;
        // A gap of more than 2 seconds between keys restarts the sequence.
        if ((l = System.currentTimeMillis()) - cheatTime > 2000L)
        {
            cheatTime = l;
            cheatStep = 0;
        }
        if (keyJustPressed != 0)
        {
            if ((keyJustPressed & cheatKeys[cheatStep]) != 0)
            {
                cheatTime = l;
                cheatStep++;
                // Wrapping to 0 keeps cheatStep inside cheatKeys.
                if (cheatStep == cheatKeys.length)
                {
                    cheatStep = 0;
                    toggleCheat();
                    if (cheatMode)
                    {
                        showMessage(lookupText(1, 73), 3000L, gameState);
                    } else
                    {
                        showMessage(lookupText(1, 74), 3000L, gameState);
                    }
                    // The menu is rebuilt from item 1 after the toggle.
                    setMenu(menuIndex, 1);
                    stateTimer = 0;
                    return;
                }
            } else
            {
                // Any wrong key restarts the sequence.
                cheatTime = l;
                cheatStep = 0;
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
        menuPos = 2;
        return;
      case 8:
        pushState();
        challengeMode = false;
        gameState = 11;
        return;
      case 9:
        pushState();
        challengeMode = false;
        gameState = 15;
        return;
      case 10:
        pushState();
        challengeMode = true;
        applyStartFlags(1);
        gameState = 14;
        return;
      case 11:
        pushState();
        challengeMode = true;
        gameState = 14;
        return;
      case 12:
        {
          stateTimer = 0;
          english = !english;
          screenFlags = 1;
          syncRecords(true);
          if (english) {
            loadResource("/s0e", true);
          } else {
            loadResource("/s0", true);
          }
          for (int part = 0; part < 4; part++) {
            if (part != 3) {
              if (part == 0) {
                menuSprites[part].load(readSegment(part, false), 0);
                clearSegment(part);
                menuSprites[0].palettes[1] = Sprite.shadePalette(4, menuSprites[0].palettes[0]);
                menuSprites[0].paletteCount = 2;
                screenFlags = -1;
              }
              clearResources();
            }
          }
          if (english) {
            loadResource("/s0e", true);
          } else {
            loadResource("/s0", true);
          }
          if (english) {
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
          textImage = Image.createImage(260, 400);
          textGraphics = textImage.getGraphics();
          textGraphics.setColor(0);
          textGraphics.fillRect(0, 0, 260, 400);
          rowY = new int[53];
          int y = 0;
          for (int line = 0; line < 53; line++) {
            rowY[line] = -1;
            String text;
            if ((text = lookupText(1, 111 + line)).length() == 0) {
              y += 12;
            } else if (text.charAt(0) == '*') {
              y += 20;
            } else if (text.charAt(0) == '-') {
              y += 4;
            } else {
              rowY[line] = y;
              y += 12;
            }
            texts[line] = text;
          }
          for (int line = 24; line < 53; line++) {
            if (rowY[line] != -1) {
              String text = texts[line];
              if (line == 2) {
                text = text + version;
              }
              font.palette = 0;
              font.drawString(textGraphics, text, 130, rowY[line] - 340, 17);
            }
          }
          clearResources();
          if (stackState[stackDepth] == 17) {
            if (english) {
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
        soundOn = !soundOn;
        if (soundOn) {
          playSound(5);
        }
        syncRecords(true);
        stateTimer = 0;
        return;
      case 16:
        vibrationOn = !vibrationOn;
        if (vibrationOn) {
          playSound(-1);
        }
        syncRecords(true);
        stateTimer = 0;
        return;
      case 18:
        hintsOn = !hintsOn;
        syncRecords(true);
        stateTimer = 0;
        if (!hintsOn) {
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
        rangeMin = 0;
        rangeMax = 2;
        sceneIndex = 0;
        return;
      case 24:
        screenFlags = -1;
        dirtyFlags = -1;
        popState();
        try {
          soundPlayer.start();
          return;
        } catch (Exception e1) {
          return;
        }
      case 25:
        enterMenu(8);
        menuPos = 2;
        return;
      case 27:
        lockInput(10);
        popState();
        popState();
        if (challengeMode) {
          applyStartFlags(255);
          return;
        }
        applyLoadFlags(255);
        return;
      case 28:
        popState();
        return;
      case 29:
        enterMenu(9);
        menuPos = 2;
        return;
      case 30:
        quitFromRoundOver = true;
        gameState = 17;
        menuIndex = 5;
        menuPos = 5;
        dirtyFlags = -1;
        screenFlags = -1;
        drawWorld();
        setClipScreen(0, 0, 240, 320);
        canvasGraphics.setColor(0);
        // Diagonal hatching over the whole screen
        for (int x = -320; x < 240; x += 2) {
          canvasGraphics.drawLine(x, 0, x + 320, 320);
        }
        drawSoftKeys(canvasGraphics, 47, 40);
        enterMenu(9);
        menuPos = 2;
        return;
      case 32:
        if (quitFromRoundOver) {
          quitFromRoundOver = false;
        }
        lockInput(20);
        resetLevel();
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
        showMessage(lookupText(1, 75), 1000L, gameState);
        return;
      case 33:
        if (quitFromRoundOver) {
          quitFromRoundOver = false;
          stackState[stackDepth] = 16;
          stackMenu[stackDepth] = 1;
          stackPos[stackDepth] = 1;
        }
        popState();
        return;
      case 35:
        gameState = 0;
        return;
      case 36:
      case 40:
        if (quitFromRoundOver) {
          quitFromRoundOver = false;
          stackState[stackDepth] = 16;
          stackMenu[stackDepth] = 1;
          stackPos[stackDepth] = 1;
        }
        popState();
        return;
      case 38:
        soundOn = true;
        playSound(0);
        syncRecords(true);
        gameState = 5;
        stateTimer = 0;
        screenFlags = -1;
        lockInput(10);
        if (saveFailed) {
          pushState();
          gameState = 23;
          return;
        }
        break;
      case 39:
        soundOn = false;
        syncRecords(true);
        gameState = 5;
        stateTimer = 0;
        screenFlags = -1;
        lockInput(10);
        if (saveFailed) {
          pushState();
          gameState = 23;
        }
        break;
      default:
        break;
    }
  }

  private static final void updateMenuAvailability() {
    if (round <= 1) {
      menus[2][1] |= 0x10000;
    } else {
      menus[2][1] &= ~0x10000;
    }
    if (levelsUnlocked <= 1) {
      menus[1][1] |= 0x10000;
      return;
    }
    menus[1][1] &= ~0x10000;
  }

  private static final void drawMenuBackground(Graphics g) {
    clipGraphics(g, 0, 0, 240, 320);
    if (levelIndex != 11) {
      resetLevel();
      loadLevel(11);
    }
    if (levelIndex == 11) {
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
    if (menuSprites != null && menuSprites[0] != null) {
      menuSprites[0].drawFrame(g, 0, 120, 4, 0, 0, 0);
    }
  }

  private static final void drawMainMenu() {
    stateTimer++;
    if (stateTimer == 1) {
      System.gc();
      drawMenuBackground(offGraphics);
      drawMenu(offGraphics, 155);
      setClipBuffer(0, 0, 240, 320);
      drawSoftKeys(offGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
    }
    setClipScreen(0, 0, 240, 320);
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    drawMenuSelection(canvasGraphics, 155);
    handleMenuInput();
  }

  private static final void toggleCheat() {
    if (cheatMode) {
      cheatMode = false;
      Actor.unlocked = 1;
      unlockBits = 0;
      levelsUnlocked = 1;
      maxRound = 1;
      applyStartFlags(1);
    } else {
      cheatMode = true;
      Actor.unlocked = 65535;
      unlockBits = 65535;
      levelsUnlocked = 10;
      if (0 + levelsUnlocked >= 12) {
        levelsUnlocked = 11;
      }
      maxRound = 15;
    }
    syncRecords(true);
  }

  private static final void showHighScores() {
    stateTimer++;
    if ((keyJustPressed & 0x10000) != 0) {
      playSound(5);
      popState();
      screenFlags = -1;
      return;
    }
    if (stateTimer == 1) {
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(-16777216);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      drawSeparator(offGraphics, 80);
      font.palette = 1;
      font.drawString(offGraphics, lookupText(0, 4), 120, 52, 17);
      font.palette = 0;
      for (int j = 0; j < 10; j++) {
        font.drawString(offGraphics, "" + (j / 3 + 1), 25, 80 + j * 18, 17);
        font.drawString(offGraphics, ".", 35, 80 + j * 18, 17);
        font.drawString(offGraphics, "" + (j % 3 + 1), 43, 80 + j * 18, 17);
        font.drawString(offGraphics, "" + highScores[j], 115, 80 + j * 18, 24);
        int k;
        if (highScores[j] < midRankScores[j]) {
          k = 107;
        } else if (highScores[j] < topRankScores[j]) {
          k = 108;
        } else {
          k = 109;
        }
        font.drawString(offGraphics, lookupText(1, k), 176, 80 + j * 18, 17);
      }
      drawSeparator(offGraphics, 262);
      font.drawString(offGraphics, lookupText(1, 55) + bestScore, 120, 270, 17);
      drawSoftKeys(offGraphics, 47, 40);
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
  }

  private static final void openHelp(int section, int page) {
    if (levelIndex != 11) {
      resetLevel();
      if (english) {
        loadResource("/l0be", false);
      } else {
        loadResource("/l0b", false);
      }
      scriptData = readSegment(23, false);
      clearResources();
    }
    cameraTargetX = 0;
    cameraTargetY = -3686;
    camera.x = cameraTargetX;
    camera.y = cameraTargetY;
    if (section == 0) {
      rangeMin = 0;
      rangeMax = 6;
    } else {
      rangeMin = 7;
      rangeMax = 15;
    }
    if (page != -1) {
      rangeMin = page;
      rangeMax = page;
      playSound(4);
    }
    sceneIndex = rangeMin;
    gameState = 8;
    stateTimer = 0;
    startScript(sceneIndex);
  }

  private static final void updateHelpScreen() {
    stateTimer++;
    if (!cutscene) {
      startScript(sceneIndex);
    }
    if (rangeMin == rangeMax) {
      if ((keyJustPressed & 0x10000) != 0) {
        playSound(5);
        endScript();
        if (rangeMin == 15) {
          resetLevel();
          while (menuIndex != 0) {
            popState();
          }
        } else {
          currentLevel++;
          gameState = 15;
          stateTimer = 0;
        }
        return;
      }
    } else {
      if ((keyJustPressed & 0x10000) != 0) {
        playSound(5);
        endScript();
        popState();
        return;
      }
      if ((keyJustPressed & 0x1010) != 0) {
        playSound(-2);
        endScript();
        sceneIndex--;
        if (sceneIndex < rangeMin) {
          sceneIndex = rangeMax;
        }
        startScript(sceneIndex);
        stateTimer = 1;
      } else if ((keyJustPressed & 0x2040) != 0) {
        playSound(-2);
        endScript();
        sceneIndex++;
        if (sceneIndex > rangeMax) {
          sceneIndex = rangeMin;
        }
        startScript(sceneIndex);
        stateTimer = 1;
      }
    }
    if (cutscene) {
      letterboxStep = 0;
      updateScript();
    }
    if (stateTimer == 1) {
      sceneUnlocked = true;
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(-16777216);
      offGraphics.fillRect(0, 0, 240, 320);
      if (levelIndex == 11) {
        for (int row = 4; row < mapHeight; row++) {
          int tile = row * mapWidth;
          int y = row * 20;
          for (int col = 0; col < mapWidth; col++) {
            drawTile(offGraphics, tile, col * 20, y);
            tile++;
          }
        }
      }
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      drawSeparator(offGraphics, 74);
      drawSeparator(offGraphics, 292);
      if (sceneIndex >= 0 && sceneIndex < 7) {
        font.palette = 0;
        font.drawText(offGraphics, lookupText(1, 80 + sceneIndex), 120, 40, 3);
      } else if (sceneIndex >= 7 && sceneIndex <= 15) {
        // Unlock bit of the help page
        int mask = 0;
        switch (sceneIndex) {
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
          sceneUnlocked = false;
        } else {
          font.palette = 0;
          font.palette = 0;
          font.drawText(offGraphics, lookupText(1, 96 + sceneIndex - 7), 120, 40, 3);
          if (!english) {
            font.palette = 12;
            System.out.println("_help_page:" + sceneIndex);
            switch (sceneIndex) {
              case 7:
                font.drawString(offGraphics, "\u0002\u00a1", 105, 40, 3);
                break;
              case 8:
                font.drawString(offGraphics, "\u0002\u00a3", 105, 40, 3);
                break;
              case 10:
                font.drawString(offGraphics, "\u0002\u00a1", 105, 40, 3);
                font.drawString(offGraphics, "\u0002\u00a1", 140, 40, 3);
                break;
              case 14:
                font.drawString(offGraphics, "\u0002\u00a2", 105, 40, 3);
                break;
              case 15:
                font.drawString(offGraphics, "\u0002\u00a5", 105, 40, 3);
                break;
              default:
                break;
            }
          }
        }
      }
      if (!sceneUnlocked) {
        font.palette = 2;
        font.drawText(offGraphics, lookupText(1, 105), 120, 40, 3);
      }
      if (rangeMin == rangeMax) {
        font.palette = 2;
        font.drawString(offGraphics, lookupText(1, 106), 120, 80, 17);
        drawSoftKeys(offGraphics, 47, 43);
      } else {
        drawPageIndicator();
      }
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    if (cutscene && sceneUnlocked) {
      setClipScreen(0, 65, 240, 243);
      drawScriptObjects();
      if (sceneIndex == 12 && scriptSteps > 30) {
        player.x = 31488;
        player.y = 53760;
        drawSparks();
      }
      setClipScreen(0, 0, 240, 320);
    }
  }

  private static final void updateInfoPages() {
    stateTimer++;
    if ((keyJustPressed & 0x10000) != 0) {
      playSound(5);
      popState();
      screenFlags = -1;
      return;
    }
    if ((keyJustPressed & 0x1010) != 0) {
      playSound(-2);
      sceneIndex--;
      if (sceneIndex < rangeMin) {
        sceneIndex = rangeMax;
      }
      stateTimer = 1;
    } else if ((keyJustPressed & 0x2040) != 0) {
      playSound(-2);
      sceneIndex++;
      if (sceneIndex > rangeMax) {
        sceneIndex = rangeMin;
      }
      stateTimer = 1;
    }
    if (stateTimer == 1) {
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(-16777216);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      font.drawText(offGraphics, lookupText(1, 77 + sceneIndex), 120, 53, 17);
      drawPageIndicator();
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
  }

  private static final void drawPageIndicator() {
    sprites[9].drawFrame(offGraphics, 4, 100, 311, 0, 0, 0);
    sprites[9].drawFrame(offGraphics, 0, 140, 311, 0, 0, 0);
    offGraphics.setColor(-16777216);
    offGraphics.fillRect(100, 308, 42, 12);
    font.palette = 0;
    font.drawString(offGraphics, "" + (sceneIndex - rangeMin + 1) + " / " + (rangeMax - rangeMin + 1), 120,
        318, 33);
    drawSoftKeys(offGraphics, 47, 40);
  }

  public static final void initCredits() {
    rowY = new int[53];
    int y = 0;
    for (int line = 0; line < 53; line++) {
      rowY[line] = -1;
      String text;
      if ((text = lookupText(1, 111 + line)).length() == 0) {
        y += 12;
      } else if (text.charAt(0) == '*') {
        y += 20;
      } else if (text.charAt(0) == '-') {
        y += 4;
      } else {
        rowY[line] = y;
        y += 12;
      }
      texts[line] = text;
    }
    scrollY = 0;
    stateTimer = 0;
    screenFlags = -1;
    gameState = 10;
    setClipBuffer(0, 0, 260, 340);
    offGraphics.setColor(-16777216);
    offGraphics.fillRect(0, 0, 260, 340);
    // The first 24 lines go to the back buffer, the rest to the credits image below it
    for (int line = 0; line < 24; line++) {
      if (rowY[line] != -1) {
        String text = texts[line];
        if (line == 2) {
          text = text + version;
        }
        font.palette = 0;
        font.drawString(offGraphics, text, 130, rowY[line], 17);
      }
    }
    for (int line = 24; line < 53; line++) {
      if (rowY[line] != -1) {
        String text = texts[line];
        if (line == 2) {
          text = text + version;
        }
        font.palette = 0;
        font.drawString(textGraphics, text, 130, rowY[line] - 340, 17);
      }
    }
    rowY = new int[53];
  }

  private static final void updateCreditsScroll() {
    stateTimer++;
    if ((keyJustPressed & 0x10000) != 0) {
      rowY = null;
      playSound(5);
      popState();
      return;
    }
    if (keyHeld == 0) {
      scrollY += 2;
    } else {
      scrollY += 6;
    }
    if (scrollY >= 925) {
      scrollY = 0;
    }
    if (screenFlags != 0) {
      screenFlags = 0;
      setClipScreen(0, 0, 240, 320);
      canvasGraphics.setColor(-16777216);
      canvasGraphics.fillRect(0, 0, 240, 320);
      drawSeparator(canvasGraphics, 24);
      drawSeparator(canvasGraphics, 295);
      drawSoftKeys(canvasGraphics, 47, 40);
    }
    setClipScreen(0, 25, 240, 270);
    canvasGraphics.setColor(-16777216);
    canvasGraphics.fillRect(0, 25, 240, 270);
    canvasGraphics.drawImage(offImage, -10, 270 - scrollY + 20, 20);
    canvasGraphics.drawImage(textImage, -10, 270 - scrollY + 20 + 340, 20);
  }

  private static final void updateWorldSelect() {
    if (stateTimer == 0) {
      maxWorld = (levelsUnlocked - 1) / 3;
      selectedWorld = currentLevel / 3;
    }
    if (levelsUnlocked < 2) {
      gameState = 12;
      updateLevelSelect();
      return;
    }
    if ((keyJustPressed & 0x4020) != 0) {
      playSound(5);
      pushState();
      gameState = 12;
      return;
    }
    if ((keyJustPressed & 0x10000) != 0) {
      playSound(5);
      popState();
      return;
    }
    if ((keyJustPressed & 0x404) != 0) {
      playSound(-2);
      selectedWorld--;
      if (selectedWorld < 0) {
        selectedWorld = maxWorld;
      }
    }
    if ((keyJustPressed & 0x900) != 0) {
      playSound(-2);
      selectedWorld++;
      if (selectedWorld > maxWorld) {
        selectedWorld = 0;
      }
    }
    stateTimer++;
    if (stateTimer == 1) {
      drawMenuBackground(offGraphics);
      font.palette = 6;
      font.drawString(offGraphics, lookupText(1, 0), 120, 86, 17);
      drawSeparator(offGraphics, 103);
      for (int world = 0; world < 4; world++) {
        drawWorldLabel(offGraphics, 113 + 40 * world, world, world > maxWorld ? 7 : 8);
      }
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    drawWorldLabel(canvasGraphics, 113 + 40 * selectedWorld, selectedWorld, 9);
    cursorTick++;
    drawSoftKeys(canvasGraphics, 41, 40);
  }

  private static final void drawWorldLabel(Graphics g, int y, int world, int palette) {
    font.palette = palette;
    font.drawString(g, lookupText(1, 1 + world), 120, y, 17);
    font.drawString(g, lookupText(1, 5 + world), 120, y + 12, 17);
  }

   private static final void updateLevelSelect() {
      challengeMode = false;
      // Each world holds three entries, so world 1 covers 3..5. The end is cut to levelsUnlocked - 1, so
      // with levelsUnlocked 4, world 1 holds only entry 3.
      int firstLevel = selectedWorld * 3;
      int lastLevel;
      if((lastLevel = (selectedWorld + 1) * 3 - 1) > levelsUnlocked - 1) {
         lastLevel = levelsUnlocked - 1;
      }

      // The clamp runs only on the first frame, pulling a carried-over currentLevel into this
      // world.
      if(stateTimer == 0) {
         if(currentLevel < firstLevel) {
            currentLevel = firstLevel;
         }

         if(currentLevel > lastLevel) {
            currentLevel = lastLevel;
         }
      }

      // On world 3, or with fewer than two entries, the list is skipped and the current selection
      // is loaded directly.
      if(selectedWorld != 3 && levelsUnlocked >= 2) {
         if((keyJustPressed & 16416) != 0) {
            playSound(5);
            pushState();
            checkpointLevel = -1;
            gameState = 15;
         } else {
            if((keyJustPressed & 65536) != 0) {
               playSound(5);
               popState();
               return;
            }

            if((keyJustPressed & 1028) != 0) {
               playSound(-2);
               // Stepping back from the first row of the world wraps to its last row, and stepping
               // forward from the last row wraps to the first, so the selection never leaves the
               // world.
               --currentLevel;
               if(currentLevel < firstLevel) {
                  currentLevel = lastLevel;
               }
            }

            if((keyJustPressed & 2304) != 0) {
               playSound(-2);
               ++currentLevel;
               if(currentLevel > lastLevel) {
                  currentLevel = firstLevel;
               }
            }

            ++stateTimer;
            // The static page is drawn only on the first counted frame. Later frames copy
            // offImage and redraw just the highlighted row.
            if(stateTimer == 1) {
               drawMenuBackground(offGraphics);
               drawWorldLabel(offGraphics, 99, selectedWorld, 6);
               font.palette = 6;
               font.drawString(offGraphics, lookupText(1, 9), 120, 146, 17);
               drawSeparator(offGraphics, 163);

               for(int i = 0; i < 3; ++i) {
                  // Row slots past lastLevel still print their text, with frame 7 instead of 8.
                  font.palette = i + firstLevel > lastLevel?7:8;
                  font.drawString(offGraphics, lookupText(1, 10 + i + firstLevel), 120, 170 + 20 * i, 17);
               }
            }

            canvasGraphics.drawImage(offImage, 0, 0, 20);
            // row stays in 0..2 because currentLevel stays in firstLevel..lastLevel. The y position is
            // 170 + 20 * row, e.g. 210 for row 2.
            int row = currentLevel - firstLevel;
            font.palette = 9;
            font.drawString(canvasGraphics, lookupText(1, 10 + currentLevel), 120, 170 + 20 * row, 17);
            ++cursorTick;
            drawSoftKeys(canvasGraphics, 41, 40);
         }
      } else {
         checkpointLevel = -1;
         gameState = 15;
         drawLoadLevel();
      }
   }

   private static final void drawLoadChallenge() {
      // While screenHidden the tick does not advance, so the tick-2 load waits and the prompt stops
      // blinking.
      if(!screenHidden) {
         ++stateTimer;
      }

      if(stateTimer == 1) {
         resetLevel();
         System.gc();
      }

      if(stateTimer == 1 || screenFlags != 0) {
         setClipScreen(0, 0, 240, 320);
         canvasGraphics.setColor(0);
         canvasGraphics.fillRect(0, 0, 240, 320);
         font.palette = 0;
         font.drawString(canvasGraphics, lookupText(1, 68), 235, 315, 40);
         font.palette = 8;
         font.drawString(canvasGraphics, lookupText(1, 44), 120, 160, 17);
      }

      // The level loads on the tick after the screen was painted, so the loading text is already
      // up.
      if(stateTimer == 2) {
         lastFrameTime = System.currentTimeMillis();
         loadLevel(10);
         syncRecords(true);
         lockInput(10);
      }

      if(stateTimer > 2) {
         // -16777216 is 0xFF000000. setColor keeps only the low 24 bits, so this is black.
         canvasGraphics.setColor(-16777216);
         canvasGraphics.fillRect(0, 296, 240, 24);
         // The prompt shows when stateTimer % 8 is 5, 6 or 7: three ticks on, five off.
         if(stateTimer % 8 > 4) {
            font.palette = 0;
            font.drawString(canvasGraphics, lookupText(1, 110), 120, 313, 33);
         }

         if(keyHeld != 0) {
            applyStartFlags(2);
         }
      }

   }

   // bit 1: reset the saved run values, bit 2: enter the play state
   private static final void applyStartFlags(int flags) {
      // These are the values challengeIntro copies into the player and the round. savedTime 600
      // becomes timeLeft 600, shown there as 1:00.
      if((flags & 1) != 0) {
         round = 1;
         savedHealth = 100;
         savedPower = 100;
         savedTime = 600;
         savedScore = 0;
      }

      // applyStartFlags(255) sets both bits, resetting the run and entering play at once.
      if((flags & 2) != 0) {
         lockInput(10);
         fullRedraw = true;
         clearScreen = true;
         gameState = 16;
         phase = 0;
         phaseTimer = 0;
         playSound(3);
      }

   }

   private static final void drawLoadLevel() {
      ++stateTimer;
      if(stateTimer == 1) {
         resetLevel();
         System.gc();
      }

      if(stateTimer == 1 || screenFlags != 0) {
         setClipScreen(0, 0, 240, 320);
         canvasGraphics.setColor(0);
         canvasGraphics.fillRect(0, 0, 240, 320);
         font.palette = 0;
         font.drawString(canvasGraphics, lookupText(1, 68), 235, 315, 40);
         // world is recomputed from the level, e.g. level 7 gives world 2, so the bar matches
         // however this screen was reached.
         selectedWorld = currentLevel / 3;
         drawWorldLabel(canvasGraphics, 56, selectedWorld, 8);
         font.palette = 8;
         font.drawString(canvasGraphics, lookupText(1, 10 + currentLevel), 120, 172, 17);
      }

      if(stateTimer == 2) {
         lastFrameTime = System.currentTimeMillis();
         loadLevel(0 + currentLevel);
         // The counters are zeroed and the script reloaded only after loadLevel has run.
         applyLoadFlags(2);
         syncRecords(true);
         lockInput(10);
      }

      if(stateTimer > 2) {
         canvasGraphics.setColor(-16777216);
         canvasGraphics.fillRect(0, 296, 240, 24);
         if(stateTimer % 8 > 4) {
            font.palette = 0;
            font.drawString(canvasGraphics, lookupText(1, 110), 120, 313, 33);
         }

         if(keyHeld != 0) {
            applyLoadFlags(4);
         }
      }

   }

   // bit 1: clear the actors, bit 2: reset the level counters, bit 4: enter the play state
   private static final void applyLoadFlags(int flags) {
      if((flags & 1) != 0) {
         clearCheckpoint();
         clearActorLists();
      }

      if((flags & 2) != 0) {
         spawnEntities();
         deathCount = 0;
         bonusCount = 0;
         pickupCount = 0;
         playTime = 0;
      }

      if((flags & 4) != 0) {
         lockInput(10);
         fullRedraw = true;
         clearScreen = true;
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

   private static final void updateChallenge() {
      switch(phase) {
      case 0:
         challengeIntro();
         return;
      case 1:
         challengePlay();
         return;
      case 2:
         challengeResults();
         return;
      case 3:
         challengeEnding();
         return;
      default:
      }
   }

   private static final void challengeIntro() {
      ++phaseTimer;
      if(phaseTimer == 1) {
         clearCheckpoint();
         clearActorLists();
         // The script is loaded once with round 0 and once with the real value. round is
         // restored between the two calls.
         int savedFade = round;
         round = 0;
         spawnEntities();
         round = savedFade;
         spawnEntities();
         // A savedHealth of 0 or below is raised to 1 before it becomes player.weapon.
         if(savedHealth <= 0) {
            savedHealth = 1;
         }

         player.health = savedHealth;
         player.params[5] = savedPower;
         timeLeft = savedTime;
         scoreTotal = savedScore;
         syncRecords(true);
      }

      updateCamera();
      drawWorld();
      drawHud();
      // There are two timed screens: ticks 1-19 show the stage and time, and ticks 20-29 show the
      // second message. The 16416 bits skip ahead by jumping the tick to the next boundary.
      if(phaseTimer < 20) {
         if((keyJustPressed & 16416) != 0) {
            phaseTimer = 20;
         }

         font.palette = 0;
         font.drawString(canvasGraphics, lookupText(1, 44), 120, 135, 17);
         font.drawString(canvasGraphics, (new StringBuffer()).append(lookupText(1, 45)).append(" ").append(round).append("/").append(15).toString(), 120, 152, 17);
         // timeLeft drops by one per mission tick and is shown as timeLeft / 10 seconds. For
         // example, 725 shows 1:12, and seconds are printed as two digits, as in 1:05.
         int minutes = timeLeft / 10 / 60;
         int seconds = timeLeft / 10 % 60;
         font.drawString(canvasGraphics, (new StringBuffer()).append(lookupText(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 120, 169, 17);
      } else if(phaseTimer < 30) {
         if((keyJustPressed & 16416) != 0) {
            phaseTimer = 30;
         }

         font.palette = 0;
         font.drawString(canvasGraphics, lookupText(1, 62), 120, 150, 17);
      } else {
         // The mission phase starts with the per-stage counters and roundOver cleared.
         phase = 1;
         challengePickups = 0;
         timeBonus = 0;
         roundBonus = 0;
         roundOver = 0;
         phaseTimer = 0;
      }

   }

   private static final void challengePlay() {
      // Pause opens only while play is running: no cutscene and roundOver still 0.
      if(!cutscene && roundOver == 0 && (keyJustPressed & 65536) != 0) {
         playSound(5);
         pushState();
         gameState = 17;
         setMenu(5, 1);
         screenFlags = -1;
      } else {
         ++timeBonus;
         // timeLeft is the stage timer. It stops at 0, and reaching 0 ends the stage with roundOver
         // 2.
         if(timeLeft > 0) {
            --timeLeft;
         }

         updateLogic();
         updateCamera();
         drawWorld();
         drawHud();
         updateEntities();
         if(roundOver == 0) {
            if(player.state == Actor.DEAD && player.isAnimDone()) {
               roundOver = 1;
               playSound(-2);
            }

            if(timeLeft == 0) {
               roundOver = 2;
               playSound(-2);
            }
         }

         if(roundOver != 0) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 262, 240, 58);
            canvasGraphics.setColor(7829367);
            canvasGraphics.drawLine(0, 261, 240, 261);
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawLine(0, 260, 240, 260);
            font.palette = 0;
            // roundOver 1 shows text 63 and roundOver 2 shows text 64.
            font.drawText(canvasGraphics, lookupText(1, 63 + roundOver - 1), 120, 287, 3);
            drawSoftKeys(canvasGraphics, 30, 46);
            // After an end, the 32768 bit resets the run values and starts transition 30. The
            // 65536 bit resets them and re-enters play directly.
            if((keyJustPressed & 32768) != 0) {
               applyStartFlags(1);
               playSound(5);
               executeCommand(30);
            } else if((keyJustPressed & 65536) != 0) {
               applyStartFlags(255);
            }

         } else {
            // The stage clears when enemyCount and flyerCount both reach 0, or through the 131072 bit
            // when cheatMode is set. phaseTimer then counts 10 banner frames before the result phase.
            if(phaseTimer == 0 && (enemyCount == 0 && flyerCount == 0 || cheatMode && (keyJustPressed & 131072) != 0)) {
               phaseTimer = 10;
            }

            if(phaseTimer > 0) {
               font.palette = 0;
               font.drawString(canvasGraphics, (new StringBuffer()).append(lookupText(1, 57)).append(round).append(lookupText(1, 58)).toString(), 120, 150, 17);
               --phaseTimer;
               if(phaseTimer == 0) {
                  phase = 2;
                  lockInput(10);
               }
            }

         }
      }
   }

   private static final void challengeResults() {
      if(phaseTimer == 0) {
         phaseTimer = 1;
         // The time bonus uses the timer before the 400 extra ticks are added. Example: round
         // 3, timeLeft 250 and challengePickups 4 give 3000 + 2500 + 400 = 5900.
         timeBonus = timeLeft / 10;
         roundBonus = 1000 * round + 100 * timeBonus + 100 * challengePickups;
         // 400 ticks are the 40 seconds printed further down.
         timeLeft += 400;
         scoreTotal += roundBonus;
         if(bestScore < scoreTotal) {
            bestScore = scoreTotal;
            syncRecords(true);
         }

         // These are copied back into the saved run values so the next intro restores them.
         savedHealth = player.health;
         savedPower = player.params[5];
         savedTime = timeLeft;
         savedScore = scoreTotal;
         setClipBuffer(0, 0, 240, 320);
         offGraphics.setColor(0);
         offGraphics.fillRect(0, 0, 240, 320);
         menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
         menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
         font.palette = 12;
         font.drawString(offGraphics, (new StringBuffer()).append(lookupText(1, 57)).append(round).append(lookupText(1, 58)).toString(), 120, 70, 17);
         font.palette = 0;
         drawScoreRow(offGraphics, 95, lookupText(1, 59), 1000 * round);
         drawScoreRow(offGraphics, 112, (new StringBuffer()).append(lookupText(1, 49)).append(challengePickups).toString(), 100 * challengePickups);
         drawScoreRow(offGraphics, 129, (new StringBuffer()).append(lookupText(1, 60)).append(timeBonus).append(lookupText(1, 51)).toString(), 100 * timeBonus);
         drawSeparator(offGraphics, 149);
         drawScoreRow(offGraphics, 151, lookupText(1, 53), roundBonus);
         font.drawString(offGraphics, (new StringBuffer()).append(lookupText(1, 61)).append(40).append(lookupText(1, 51)).toString(), 120, 176, 17);
         font.drawString(offGraphics, (new StringBuffer()).append(lookupText(1, 56)).append(": ").append(scoreTotal).toString(), 120, 200, 17);
         if(bestScore == scoreTotal) {
            font.palette = 12;
            font.drawString(offGraphics, lookupText(1, 54), 120, 217, 17);
         }

         drawSoftKeys(offGraphics, 47, 43);
         screenFlags = -1;
      }

      if(screenFlags != 0) {
         screenFlags = 0;
         canvasGraphics.drawImage(offImage, 0, 0, 20);
      }

      if((keyJustPressed & 81952) != 0) {
         lockInput(10);
         // After stage 15, the total shown in the intro as "/15", the ending phase follows.
         // Reaching maxRound ends the run at the root with a message. Otherwise the next stage
         // starts from the intro.
         if(round == 15) {
            applyStartFlags(1);
            phaseTimer = 0;
            phase = 3;
         } else if(round >= maxRound) {
            applyStartFlags(1);
            checkpointLevel = -1;
            resetLevel();

            while(menuIndex != 0) {
               popState();
            }

            showMessage(lookupText(1, 69), 5000L, gameState);
         } else {
            ++round;
            phase = 0;
            phaseTimer = 0;
            dirtyFlags = -1;
         }
      }

   }

   private static final void challengeEnding() {
      if(phaseTimer == 0) {
         phaseTimer = 1;
         setClipBuffer(0, 0, 240, 320);
         offGraphics.setColor(0);
         offGraphics.fillRect(0, 0, 240, 320);
         if(english) {
            loadResource("/s0e", false);
         } else {
            loadResource("/s0", false);
         }

         // This sprite is loaded, drawn once into offGraphics, and dropped before gc, so it holds
         // memory only during this frame.
         byte[] bytes = readSegment(3, false);
         clearResources();
         menuSprites[3] = new Sprite();
         menuSprites[3].load(bytes, 0);
         menuSprites[3].drawFrame(offGraphics, 0, 120, 160, 0, 0, 0);
         menuSprites[3] = null;
         System.gc();
         menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
         menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
         font.palette = 0;
         font.drawText(offGraphics, lookupText(1, 72), 120, 296, 33);
         drawSoftKeys(offGraphics, 47, 43);
         screenFlags = -1;
      }

      if(screenFlags != 0) {
         screenFlags = 0;
         canvasGraphics.drawImage(offImage, 0, 0, 20);
      }

      if((keyJustPressed & 81952) != 0) {
         playSound(5);
         Actor.unlocked |= 256;
         // Bit 256 of unlockBits records that this screen was passed once. The first time leads to
         // openHelp(1, 15), and later times return to the root with a message.
         if((unlockBits & 256) == 0) {
            unlockBits |= 256;
            syncRecords(true);
            openHelp(1, 15);
         } else {
            syncRecords(true);
            resetLevel();

            while(menuIndex != 0) {
               popState();
            }

            showMessage(lookupText(1, 75), 0L, gameState);
         }

         lockInput(10);
         screenFlags = -1;
      }

   }

   private static final void updateGameplay() {
      // The 262144 bit sets weapon and stats[5] to 100 only while cheatMode is set and while play is
      // still running.
      if(cheatMode && roundOver == 0 && (keyJustPressed & 262144) != 0) {
         player.health = 100;
         player.params[5] = 100;
         Actor.powerMode = true;
      }

      if(challengeMode) {
         updateChallenge();
      } else {
         if(cutscene || roundOver != 0 || (keyJustPressed & 65536) == 0) {
            updateLogic();
            // updateLogic may switch state, so this returns early to avoid drawing play over the
            // new state.
            if(gameState != 16) {
               return;
            }

            updateCamera();
            drawWorld();
            if(cutscene && roundOver == 0) {
               drawLetterbox();
            } else {
               drawHud();
               // playTime counts only frames of normal play before an end.
               if(roundOver == 0) {
                  ++playTime;
               }
            }

            updateEntities();
            // The first frame in the play state clears the screen and marks everything dirty.
            if(clearScreen) {
               clearScreen = false;
               canvasGraphics.setColor(0);
               canvasGraphics.fillRect(0, 0, 240, 320);
               dirtyFlags = -1;
            }

            if(roundOver == 0 && player.state == Actor.DEAD && player.isAnimDone()) {
               roundOver = 1;
               playSound(-2);
            }

            if(roundOver == 1) {
               canvasGraphics.setColor(0);
               canvasGraphics.fillRect(0, 262, 240, 58);
               canvasGraphics.setColor(7829367);
               canvasGraphics.drawLine(0, 261, 240, 261);
               canvasGraphics.setColor(16777215);
               canvasGraphics.drawLine(0, 260, 240, 260);
               font.palette = 0;
               font.drawText(canvasGraphics, lookupText(1, 76), 120, 287, 3);
               drawSoftKeys(canvasGraphics, 30, 46);
               if((keyJustPressed & 32768) != 0) {
                  playSound(5);
                  executeCommand(30);
               } else if((keyJustPressed & 65536) != 0) {
                  // On retry, deathCount grows, actors are cleared, the script is reloaded and
                  // play is re-entered.
                  ++deathCount;
                  clearActorLists();
                  spawnEntities();
                  applyLoadFlags(4);
                  if(currentLevel == 9 && deathCount == 2) {
                     startScript(1);
                  }
               }

               return;
            }

            if(cheatMode && (keyJustPressed & 131072) != 0) {
               finishLevel(0);
            }

            return;
         }

         playSound(5);
         pushState();
         gameState = 17;
         setMenu(5, 1);
         screenFlags = -1;
      }

   }

   private static final void updateEntities() {
      // While Actor.frozen is set, only the player is updated.
      if(Actor.frozen) {
         player.update();
      } else {
         for(int index = 0; index < backCount; ++index) {
            if(backActors[index].isInRange(1)) {
               backActors[index].update();
            }
         }

         for(int index = 0; index < actorCount; ++index) {
            // Enemies with bit 30 (1073741824) set are updated even without flag 1.
            if((actors[index].flags & 1073741824) != 0 || actors[index].isInRange(1)) {
               actors[index].update();
            }
         }

         for(int index = 0; index < frontCount; ++index) {
            if(frontActors[index].isInRange(1)) {
               frontActors[index].update();
            }
         }

      }
   }

   private static final void drawPauseOverlay() {
      ++stateTimer;
      if(stateTimer == 1 || screenFlags != 0) {
         System.gc();
         if(screenFlags != 0) {
            drawWorld();
            if(cutscene) {
               drawLetterbox();
            } else {
               drawHud();
            }

            setClipScreen(0, 0, 240, 320);
            canvasGraphics.setColor(0);
            // Black lines of slope 1, spaced 2 pixels apart, hatch the game view behind the panel.
            // They start at x = -320 so the lower-left corner is covered too.
            int offset = -320;

            while(offset < 240) {
               canvasGraphics.drawLine(offset, 0, offset + 320, 320);
               offset += 2;
            }

            menuSprites[2].drawFrame(canvasGraphics, 3, 120, 160, 0, 0, 0);
            // The last two entries of currentMenu are the soft key ids.
            drawSoftKeys(canvasGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
            screenFlags = 0;
         }

         // Panel content is built once into offGraphics. Every frame only the 144x130 panel area is
         // clipped, copied from offImage, and given the selector.
         offGraphics.setColor(2826511);
         offGraphics.fillRect(48, 95, 144, 130);
         drawMenu(offGraphics, 160);
         offGraphics.setColor(4207126);
         // drawRect covers width + 1 by height + 1 pixels, so 143x129 outlines the 144x130 fill
         // exactly.
         offGraphics.drawRect(48, 95, 143, 129);
         menuSprites[2].drawFrame(offGraphics, 3, 120, 160, 0, 0, 0);
         fullRedraw = true;
         dirtyFlags = -1;
      }

      setClipScreen(48, 95, 144, 130);
      canvasGraphics.drawImage(offImage, 0, 0, 20);
      drawMenuSelection(canvasGraphics, 160);
      handleMenuInput();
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
      syncRecords(true);
      gameState = 18;
      // The value -1 makes the next state's ++stateTimer land on 0, which drawLevelEnding uses as
      // its setup tick.
      stateTimer = -1;
   }

   private static final void drawLevelEnding() {
      ++stateTimer;
      System.gc();
      if(stateTimer == 0) {
         endingIndex = -1;
         endingPage = 0;
         // Only levels 0, 1, 2, 4, 5, 8 and 9 have ending pages. They map in that order to entries
         // 0..6 of endingPictures, endingPageCounts and endingTextBase.
         if(currentLevel == 0) {
            endingIndex = 0;
         }

         if(currentLevel == 1) {
            endingIndex = 1;
         }

         if(currentLevel == 2) {
            endingIndex = 2;
         }

         if(currentLevel == 4) {
            endingIndex = 3;
         }

         if(currentLevel == 5) {
            endingIndex = 4;
         }

         if(currentLevel == 8) {
            endingIndex = 5;
         }

         if(currentLevel == 9) {
            endingIndex = 6;
         }

         // levels without ending pages go straight on
         if(endingIndex < 0) {
            gameState = 19;
            stateTimer = -1;
            return;
         }

         setClipBuffer(0, 0, 240, 320);
         offGraphics.setColor(-16777216);
         offGraphics.fillRect(0, 0, 240, 320);
         resetLevel();
         if(english) {
            loadResource("/s0e", false);
         } else {
            loadResource("/s0", false);
         }

         byte[] bytes = readSegment(3, false);
         clearResources();
         menuSprites[3] = new Sprite();
         menuSprites[3].load(bytes, 0);
         menuSprites[3].drawFrame(offGraphics, endingPictures[endingIndex], 120, 144, 0, 0, 0);
         menuSprites[3] = null;
         System.gc();
         menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
         menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
      }

      if(stateTimer == 1) {
         playSound(0);
      }

      // Any set bit advances one page of text, and after endingPageCounts[endingIndex] pages play moves
      // on to state 19. Setting stateTimer to 1 forces the page to redraw.
      if(keyJustPressed != 0) {
         ++endingPage;
         if(endingPage >= endingPageCounts[endingIndex]) {
            gameState = 19;
            stateTimer = -1;
            return;
         }

         stateTimer = 1;
      }

      if(stateTimer == 1 || screenFlags != 0) {
         canvasGraphics.drawImage(offImage, 0, 0, 20);
         font.palette = 8;
         // The text id is the level's endingTextBase entry plus the current page number.
         font.drawText(canvasGraphics, lookupText(1, endingTextBase[endingIndex] + endingPage), 120, 286, 33);
         drawSoftKeys(canvasGraphics, 47, 43);
      }

   }

   private static final void drawScoreRow(Graphics graphics, int y, String label, int value) {
      font.drawString(graphics, label, 10, y, 20);
      // Appending to "" turns the int into text for drawText.
      font.drawString(graphics, String.valueOf(value), 230, y, 24);
   }

    /**
     * Results screen for the finished level. The page is built only on the frame where stateTimer
     * reaches 0, so it must be entered with stateTimer at -1; later frames just re-blit it and wait
     * for a key in mask 0x14020.
     */
    private static final void showLevelResults() {
        stateTimer++;
        if (stateTimer == 0) {
            // Example: currentLevel 2, bonusCount 3, pickupCount 4, playTime 1234, deathCount 1 gives
            // 3000 + 150 + 400 - 123 - 500 = 2927. The rows drawn below repeat these same terms,
            // so the two must change together.
            levelScore = 1000 * (currentLevel + 1) + 50 * bonusCount + 100 * pickupCount - playTime / 10 - 500 * deathCount;
            if (levelScore < 0) {
                levelScore = 0;
            }
            newHighScore = false;
            // currentLevel indexes highScores, midRankScores and topRankScores, all ten long, so
            // it has to stay in 0-9.
            if (levelScore > highScores[currentLevel]) {
                highScores[currentLevel] = levelScore;
                newHighScore = true;
                GameScreen.syncRecords(true);
            }
            // Opens the next level: levelsUnlocked becomes at least currentLevel + 2, capped at 10.
            if (levelsUnlocked <= currentLevel + 1) {
                levelsUnlocked = currentLevel + 2;
            }
            if (levelsUnlocked > 10) {
                levelsUnlocked = 10;
            }
            GameScreen.setClipBuffer(0, 0, 240, 320);
            offGraphics.setColor(0);
            offGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawString(offGraphics, GameScreen.lookupText(1, 46), 120, 55, 17);
            font.palette = 0;
            GameScreen.drawScoreRow(offGraphics, 80, GameScreen.lookupText(1, 47), 1000 * (currentLevel + 1));
            GameScreen.drawScoreRow(offGraphics, 97, new StringBuffer().append(GameScreen.lookupText(1, 48)).append(bonusCount).toString(), 50 * bonusCount);
            GameScreen.drawScoreRow(offGraphics, 114, new StringBuffer().append(GameScreen.lookupText(1, 49)).append(pickupCount).toString(), 100 * pickupCount);
            int n = playTime / 10;
            GameScreen.drawScoreRow(offGraphics, 131, new StringBuffer().append(GameScreen.lookupText(1, 50)).append(n).append(GameScreen.lookupText(1, 51)).toString(), -n);
            GameScreen.drawScoreRow(offGraphics, 148, new StringBuffer().append(GameScreen.lookupText(1, 52)).append(deathCount).toString(), -500 * deathCount);
            drawSeparator(offGraphics, 180);
            GameScreen.drawScoreRow(offGraphics, 180, GameScreen.lookupText(1, 53), levelScore);
            font.palette = 12;
            if (newHighScore) {
                font.drawString(offGraphics, GameScreen.lookupText(1, 54), 120, 205, 17);
            }
            int n3;
            // A score below the first table's entry gets text 107, below the second table's entry
            // text 108, otherwise text 109.
            if (levelScore < midRankScores[currentLevel]) {
                n3 = 107;
            } else if (levelScore < topRankScores[currentLevel]) {
                n3 = 108;
            } else {
                n3 = 109;
            }
            font.drawString(offGraphics, GameScreen.lookupText(1, n3), 120, 222, 17);
            drawSoftKeys(offGraphics, 47, 43);
            screenFlags = -1;
        }
        if (screenFlags != 0) {
            screenFlags = 0;
            canvasGraphics.drawImage(offImage, 0, 0, 20);
        }
        if ((keyJustPressed & 0x14020) != 0) {
            int n4 = 0;
            int n5 = 0;
            // Levels 0-6 each own one bit of unlockBits (2 up to 128) and a menu item 8-14; later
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
            if ((unlockBits & n4) != 0) {
                n4 = 0;
            }
            unlockBits |= n4;
            // Saved on every confirm, even when no bit changed.
            GameScreen.syncRecords(true);
            if (n4 != 0) {
                GameScreen.openHelp(1, n5);
                return;
            }
            // After level 9, states are popped until menuIndex is 0, then a message waits for a key
            // before going to state 22.
            if (currentLevel == 9) {
                while (menuIndex != 0) {
                    GameScreen.popState();
                }
                stateTimer = -1;
                GameScreen.showMessage(GameScreen.lookupText(1, 71), -1L, 22);
                return;
            }
            currentLevel++;
            gameState = 15;
            stateTimer = 0;
        }
    }

    /**
     * A negative duration gives a screen that waits for a key (state 21) with a full redraw;
     * otherwise a timed band (state 20) that redraws only bit 1. Either way returnState is the state
     * returned to. messageStart -1 makes the clock start on the first update, not at this call.
     */
    private static final void showMessage(String text, long duration, int state) {
        GameScreen.messageText = text;
        messageDuration = duration;
        messageStart = -1L;
        GameScreen.returnState = state;
        if (duration < 0L) {
            gameState = 21;
            screenFlags = -1;
        } else {
            gameState = 20;
            screenFlags = 1;
        }
    }

    /**
     * Fills rows n to n2 directly on screen, with a line at each edge.
     */
    private static final void drawBand(int n, int n2) {
        canvasGraphics.setColor(-61167);
        canvasGraphics.fillRect(0, n, 240, n2 - n);
        canvasGraphics.setColor(-16777216);
        canvasGraphics.drawLine(0, n, 240, n);
        canvasGraphics.drawLine(0, n2, 240, n2);
    }

    /**
     * Any pending redraw bit blanks the screen; bit 1 then draws the band and the text over it.
     */
    private static final void updateMessage() {
        if ((screenFlags & 2) != 0 || screenFlags != 0) {
            screenFlags &= 0xFFFFFFFD;
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 240, 320);
        }
        if ((screenFlags & 1) != 0) {
            screenFlags &= 0xFFFFFFFE;
            drawBand(128, 192);
            font.palette = 0;
            font.drawText(canvasGraphics, messageText, 120, 160, 3);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = currentTimeMillis;
        }
        // A key ends the message only once 1000 ms have passed; without a key it ends after
        // messageDuration.
        if ((keyJustPressed != 0 && currentTimeMillis - messageStart >= 1000L) || currentTimeMillis - messageStart >= messageDuration) {
            gameState = returnState;
            screenFlags = -1;
        }
    }

    /**
     * Builds the page only when a redraw is pending, then copies offImage to the screen and
     * clears the flags; any key in mask 0x14020 returns to returnState.
     */
    private static final void updateMessageWait() {
        if (screenFlags != 0) {
            GameScreen.setClipBuffer(0, 0, 240, 320);
            offGraphics.setColor(-16777216);
            offGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawText(offGraphics, messageText, 120, 160, 3);
            drawSoftKeys(offGraphics, 47, 43);
        }
        if (screenFlags != 0) {
            screenFlags = 0;
            canvasGraphics.drawImage(offImage, 0, 0, 20);
        }
        if ((keyJustPressed & 0x14020) != 0) {
            GameScreen.playSound(5);
            gameState = returnState;
            screenFlags = -1;
        }
    }

    /**
     * Counts into challengePickups while challengeMode and into pickupCount otherwise, then shows the hint for 30 HUD
     * frames.
     */
    public static final void collectItem(int messageId) {
        if (challengeMode) {
            ++challengePickups;
        } else {
            ++pickupCount;
        }
        GameScreen.playSound(-2);
        setHudMessage(messageId, 30);
    }

    public static final void setHudMessage(int messageId, int duration) {
        GameScreen.hudMessageId = messageId;
        GameScreen.hudTimer = duration;
    }

    /**
     * Setting all 16 high dirty bits repaints the whole bottom panel (bits 0x10000-0x80000) on the
     * next drawHud.
     */
    public static final void showHint(int hintId) {
        GameScreen.panelHintId = hintId;
        dirtyFlags |= 0xFFFF0000;
    }

    public static final void clearHint() {
        panelHintId = -1;
        dirtyFlags |= 0xFFFF0000;
    }

    /**
     * Repaints HUD parts only where dirtyFlags asks: 0x1 the whole top bar, 0x2 the hint text,
     * 0x10000 the bottom panel, 0x20000 health, 0x40000 energy, 0x80000 the special indicator. All
     * flags are cleared at the end, after every bit has been read.
     */
    private static final void drawHud() {
        // hudMessageId stays up while hudTimer counts down, then drops to -1.
        if (hudTimer > 0) {
            --hudTimer;
        } else {
            hudMessageId = -1;
        }
        if (hudLastId != hudMessageId) {
            dirtyFlags |= 0x3;
        }

        // Bars are 151 px wide; health 50 gives 50 * 151 / 100 = 75 px, clamped to 0-151.
        int healthWidth = player.health * 151 / 100;
        if (healthWidth < 0) healthWidth = 0;
        if (healthWidth > 151) healthWidth = 151;
        // healthBarWidth holds the last drawn width; a negative one forces the redraw without starting a
        // flash.
        if (healthBarWidth != healthWidth) {
            dirtyFlags |= 0x20000;
            if (healthBarWidth >= 0) {
                // Picking 5 or 6 by the current parity keeps the blink alternating frame by frame
                // when a flash restarts part-way; the flash shows on odd counts.
                if ((healthFlash & 1) != 0) {
                    healthFlash = 5;
                } else {
                    healthFlash = 6;
                }
                healthFlashFrom = 0;
                healthFlashTo = healthWidth;
            }
        }
        if (healthFlash > 0) {
            --healthFlash;
            dirtyFlags |= 0x20000;
        }
        int energyWidth = player.params[5] * 151 / 100;
        if (energyWidth < 0) energyWidth = 0;
        if (energyWidth > 151) energyWidth = 151;
        if (powerBarWidth != energyWidth) {
            dirtyFlags |= 0x40000;
            // Energy flashes only for a change of more than 4 px, so small changes redraw without
            // a flash.
            if (powerBarWidth >= 0 && Math.abs(powerBarWidth - energyWidth) > 4) {
                if ((powerFlash & 1) != 0) {
                    powerFlash = 5;
                } else {
                    powerFlash = 6;
                }
                powerFlashFrom = 0;
                powerFlashTo = energyWidth;
            }
        }
        if (powerFlash > 0) {
            --powerFlash;
            dirtyFlags |= 0x40000;
        }
        if (lastPowerMode != Actor.powerMode) {
            dirtyFlags |= 0x80000;
        }
        GameScreen.setClipScreen(0, 0, 240, 320);
        // powerFlashFrom 1 grows powerFlash to 4 and then holds at 2; 3 shrinks it to 0, then goes
        // back to 0 and repaints the bottom panel.
        if (slideState != 0) {
            if (slideState == 1) {
                ++slideTimer;
                if (slideTimer >= 4) {
                    slideState = 2;
                }
            }
            if (slideState == 3) {
                --slideTimer;
                if (slideTimer <= 0) {
                    slideState = 0;
                    dirtyFlags |= 0xFFFF0000;
                }
            }
            if (slideTimer > 0) {
                // Each tick adds 8 px: powerFlash 4 gives a top band at y 18-50 and a bottom band
                // from y 270 to 302. With a hint panel up, the bottom height is 256 - 270 = -14,
                // so no bottom band is drawn.
                int n = slideTimer * 8;
                int n2 = 302 - n;
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 18, 240, n);
                if (panelHintId >= 0) {
                    n = 256 - n2;
                }
                if (n > 0) {
                    canvasGraphics.fillRect(0, n2, 240, n);
                }
            }
        }
        Sprite sprite = menuSprites[1];
        if ((dirtyFlags & 0x1) != 0) {
            sprite.drawFrame(canvasGraphics, 1, 118, 0, 0, 0, 0);
        }
        for (int i = 0; i < 3; ++i) {
            int n5 = 0;
            // Slots past Actor.itemCount show as empty (0).
            if (Actor.itemCount >= i) {
                n5 = Actor.items[i];
            }
            if ((dirtyFlags & 0x1) != 0) {
                lastSlotVal[i] = -1;
            }
            if (n5 != lastSlotVal[i]) {
                sprite.drawModule(canvasGraphics, 1, 5 + i * 20, 0, 0);
                Sprite sprite2 = sprites[9];
                switch (n5) {
                    case 1: {
                        // With -1 cached the value never matches, so this icon repaints every
                        // frame.
                        n5 = -1;
                        int n10;
                        // Maps tick % 4 values 0,1,2,3 to frames 0,1,2,1, cycling back and
                        // forth.
                        if ((n10 = tick % 4) > 2) {
                            n10 = 4 - n10;
                        }
                        sprites[15].drawFrame(canvasGraphics, n10, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        sprite2.drawFrame(canvasGraphics, 2, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 4: {
                        sprite2.drawFrame(canvasGraphics, 4, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 5: {
                        sprite2.drawFrame(canvasGraphics, 8, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 6: {
                        sprite2.drawFrame(canvasGraphics, 0, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 8: {
                        sprite2.drawFrame(canvasGraphics, 6, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 9: {
                        sprite2.drawFrame(canvasGraphics, 3, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 10: {
                        sprite2.drawFrame(canvasGraphics, 1, 17 + i * 20, 10, 0, 0, 0);
                        break;
                    }
                }
                lastSlotVal[i] = n5;
            }
        }
        if ((dirtyFlags & 0x2) != 0) {
            // On a full top redraw the bar frame has already covered this area, so the fill is
            // needed only otherwise.
            if ((dirtyFlags & 0x1) == 0) {
                canvasGraphics.setColor(2826511);
                canvasGraphics.fillRect(66, 0, 102, 11);
            }
            if (hudMessageId >= 0) {
                font.palette = 13;
                font.drawString(canvasGraphics, lookupText(1, hudMessageId), 150, english ? 1 : 2, 17);
            }
            hudLastId = hudMessageId;
        }
        sprite.drawFrame(canvasGraphics, 0, 118, 0, 0, 0, 0);
        if (challengeMode) {
            canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            canvasGraphics.setColor(16777215);
            // timeLeft / 10 is shown as m:ss; timeLeft 1234 gives 123, shown as "2:03".
            int n11 = timeLeft / 10 / 60;
            int n12 = timeLeft / 10 % 60;
            canvasGraphics.drawString(new StringBuffer().append(n11).append(":").append(n12 / 10).append(n12 % 10).toString(), 236, 20, 24);
        }
        if (panelHintId >= 0) {
            if ((dirtyFlags & 0x10000) != 0) {
                canvasGraphics.setColor(2826511);
                canvasGraphics.fillRect(0, 256, 240, 64);
                canvasGraphics.setColor(6112796);
                canvasGraphics.drawLine(0, 257, 240, 257);
                canvasGraphics.setColor(0);
                canvasGraphics.drawLine(0, 256, 240, 256);
                font.palette = 0;
                System.out.println(new StringBuffer().append("_nHintString:").append(panelHintId).toString());
                font.drawText(canvasGraphics, lookupText(3, panelHintId), 120, 288, 3);
                sprite.drawModule(canvasGraphics, 18, 232, 314, 0);
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0) {
                sprite.drawFrame(canvasGraphics, 3, 118, 320, 0, 0, 0);
                rightSoftKeyStart = 220;
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (healthWidth > 0) {
                    canvasGraphics.setColor(12255232);
                    canvasGraphics.drawLine(48, 308, 48 + healthWidth, 308);
                    canvasGraphics.drawLine(48, 310, 48 + healthWidth, 310);
                    canvasGraphics.setColor(16056320);
                    canvasGraphics.drawLine(48, 309, 48 + healthWidth, 309);
                }
                canvasGraphics.setColor(5177344);
                canvasGraphics.drawLine(48 + healthWidth, 308, 201, 308);
                canvasGraphics.drawLine(48 + healthWidth, 310, 201, 310);
                canvasGraphics.setColor(8781824);
                canvasGraphics.drawLine(48 + healthWidth, 309, 201, 309);
                if (healthFlash % 2 == 1) {
                    canvasGraphics.setColor(13421772);
                    canvasGraphics.drawLine(48 + healthFlashFrom, 308, 48 + healthFlashTo + 2, 308);
                    canvasGraphics.drawLine(48 + healthFlashFrom, 310, 48 + healthFlashTo + 2, 310);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawLine(48 + healthFlashFrom, 309, 48 + healthFlashTo + 2, 309);
                }
                if (healthWidth > 0) {
                    sprite.drawFrame(canvasGraphics, 5, 48 + healthWidth, 308, 0, 0, 0);
                }
                healthBarWidth = healthWidth;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (energyWidth > 0) {
                    canvasGraphics.setColor(47093);
                    canvasGraphics.drawLine(48, 313, 48 + energyWidth, 313);
                    canvasGraphics.drawLine(48, 315, 48 + energyWidth, 315);
                    canvasGraphics.setColor(36027);
                    canvasGraphics.drawLine(48, 314, 48 + energyWidth, 314);
                }
                canvasGraphics.setColor(18822);
                canvasGraphics.drawLine(48 + energyWidth, 313, 201, 313);
                canvasGraphics.drawLine(48 + energyWidth, 315, 201, 315);
                canvasGraphics.setColor(11087);
                canvasGraphics.drawLine(48 + energyWidth, 314, 201, 314);
                if (powerFlash % 2 == 1) {
                    canvasGraphics.setColor(13421772);
                    canvasGraphics.drawLine(48 + powerFlashFrom, 313, 48 + powerFlashTo + 2, 313);
                    canvasGraphics.drawLine(48 + powerFlashFrom, 315, 48 + powerFlashTo + 2, 315);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawLine(48 + powerFlashFrom, 314, 48 + powerFlashTo + 2, 314);
                }
                if (energyWidth > 0) {
                    sprite.drawFrame(canvasGraphics, 7, 48 + energyWidth, 313, 0, 0, 0);
                }
                powerBarWidth = energyWidth;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                sprite.drawFrame(canvasGraphics, Actor.powerMode ? 8 : 9, 118, 320, 0, 0, 0);
                lastPowerMode = Actor.powerMode;
            }
            sprite.drawFrame(canvasGraphics, 2, 118, 320, 0, 0, 0);
        }
        dirtyFlags = 0;
        if (hudFrameVisible) {
            hudFrame.drawFrame(canvasGraphics, 0, hudFrameX, hudFrameY, 0, 0, 0);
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
        canvasGraphics.setColor(0, 0, 0);
        canvasGraphics.fillRect(0, 0, 240, 320);
        // english true picks the English text, matching the "en" locale mapping in
        // syncRecords.
        if (english) {
            font.drawText(canvasGraphics, "Not enough space to save.\nPlease free more memory\nand try again.", 120, 140, 17);
        } else {
            font.drawText(canvasGraphics, "Недостаточно свободного\nпространства для сохранения.\nОсвободи память и\nповтори попытку.", 120, 140, 17);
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
            compareCharA = a.charAt(i) & 0xFF;
            compareCharB = b.charAt(i) & 0xFF;
            if (compareCharA != compareCharB) return false;
        }
        return true;
    }

    // Saves (save == true) or loads the 65-byte settings/progress record; with no record yet, picks the language from the locale.
    private static final void syncRecords(boolean save) {
        RecordStore recordStore = null;
        try {
            RecordEnumeration recordEnumeration = (recordStore = RecordStore.openRecordStore(recordStoreName, true)).enumerateRecords(null, null, false);
            if (save) {
                // Record layout, little-endian, 65 bytes: four flag bytes (0-3), progress and
                // unlockBits as shorts (4-7), four single bytes (8-11), savedTime as a short
                // (12-13), savedScore and bestScore as ints (14-21), selectedWorld, levelsUnlocked and currentLevel
                // (22-24), then the ten best scores as ints (25-64). The load branch must read the
                // same offsets in the same order.
                byte[] array = new byte[65];
                int n = 0;
                array[n++] = soundOn ? (byte) 1 : 0;
                array[n++] = english ? (byte) 1 : 0;
                array[n++] = hintsOn ? (byte) 1 : 0;
                array[n++] = vibrationOn ? (byte) 1 : 0;
                // The short casts keep only the low 16 bits, and readShort sign-extends on load,
                // so a saved 40000 comes back as -25536.
                int n2 = writeShort(array, n, (short) Actor.unlocked);
                int n3 = writeShort(array, n2, (short) unlockBits);
                // Single-byte fields keep the low 8 bits and load back as 0-255, so negative
                // values or values above 255 do not round-trip.
                array[n3++] = (byte) round;
                array[n3++] = (byte) maxRound;
                array[n3++] = (byte) savedHealth;
                array[n3++] = (byte) savedPower;
                n3 = writeShort(array, n3, (short) savedTime);
                n3 = writeInt(array, n3, savedScore);
                int n4 = writeInt(array, n3, bestScore);
                array[n4++] = (byte) selectedWorld;
                array[n4++] = (byte) levelsUnlocked;
                array[n4++] = (byte) currentLevel;
                for (int i = 0; i < 10; ++i) {
                    n4 = writeInt(array, n4, highScores[i]);
                }
                // Only the first record in the store is ever written or read; when one exists it
                // is overwritten in place.
                if (recordEnumeration.hasNextElement()) {
                    int nextRecordId = recordEnumeration.nextRecordId();
                    try {
                        recordStore.setRecord(nextRecordId, array, 0, array.length);
                    } catch (RecordStoreException ex) {
                        // A failed write sets saveFailed; the store is still closed below.
                        saveFailed = true;
                    }
                } else {
                    try {
                        recordStore.addRecord(array, 0, array.length);
                    } catch (RecordStoreException ex2) {
                        saveFailed = true;
                    }
                }
            } else if (recordEnumeration.hasNextElement()) {
                // A record shorter than 65 bytes throws out of this read; the catch below keeps
                // whatever fields were already loaded.
                byte[] record = recordStore.getRecord(recordEnumeration.nextRecordId());
                int n5 = 0;
                soundOn = record[n5++] != 0;
                english = record[n5++] != 0;
                hintsOn = record[n5++] != 0;
                vibrationOn = record[n5++] != 0;
                Actor.unlocked = readShort(record, n5);
                n5 += 2;
                unlockBits = readShort(record, n5);
                n5 += 2;
                round = record[n5++] & 0xFF;
                maxRound = record[n5++] & 0xFF;
                savedHealth = record[n5++] & 0xFF;
                savedPower = record[n5++] & 0xFF;
                savedTime = readShort(record, n5);
                n5 += 2;
                savedScore = readInt(record, n5);
                n5 += 4;
                bestScore = readInt(record, n5);
                n5 += 4;
                selectedWorld = record[n5++] & 0xFF;
                levelsUnlocked = record[n5++] & 0xFF;
                currentLevel = record[n5++] & 0xFF;
                for (int j = 0; j < 10; ++j) {
                    highScores[j] = readInt(record, n5);
                    n5 += 4;
                }
            } else {

                String locale = System.getProperty("microedition.locale");
                locale = locale.substring(0, 2);
                locale.toLowerCase();
                locale.trim();
                // Only the language part is compared, so "en" and "en-US" both pick English; any
                // other language leaves english unchanged.
                if (equalsNormalized(locale, "en")) {
                    english = true;
                } else if (equalsNormalized(locale, "ru")) {
                    english = false;
                }
            }
            recordEnumeration.destroy();
        } catch (Exception ex3) {
            // A save that cannot open the store fails like a failed write.
            if (save) saveFailed = true;
        }
        // Runs after a save, a load, the no-record case and any swallowed exception alike, so
        // maxRound ends up in 1-15 and levelsUnlocked in 1-10 whatever the record held.
        if (maxRound < 1) maxRound = 1;
        if (maxRound > 15) maxRound = 15;
        if (levelsUnlocked < 1) levelsUnlocked = 1;
        if (levelsUnlocked > 10) levelsUnlocked = 10;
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
		if (loadingEntities)
		{
			// While events load, ids are handed out in object order, and an id already in the
			// saved removal list keeps that actor out, so actors removed before a level reload
			// stay gone. Reordering objects in the data shifts every later id.
			a.serial = entitySerial++;
			for (int i = 0; i < checkpointRemovedCount; i++)
				if (a.serial == checkpointRemovedIds[i])
					return;
		} else a.serial = -1;

		if (a.layer == -1)
		{
			// When a list is full the actor is silently not added.
			if (staticCount < 48)
			{staticActors[staticCount] = a; staticCount++; return;}
		}
		else if (a.layer == 0)
		{
			if (backCount < 48)
			{backActors[backCount] = a; backCount++; return;}
		}
		else if (a.layer == 3)
		{
			if (frontCount < 128)
			{frontActors[frontCount] = a; frontCount++; return;}
		}
		else if (actorCount < 128)
		{
			actors[actorCount] = a;
			actorCount++;
			
			if (a.type == Actor.ENEMY)
			{enemies[enemyCount] = a; enemyCount++;}
			if (a.type == Actor.FLYER)
				flyerCount++;
			if (a.type == Actor.HAZARD)
			{hazards[hazardCount] = a; hazardCount++;}
		}
	}

	public static final void removeActor(Actor a)
	{
		if (a == null) return;
		
		// Once removedIds is full, further removals are not recorded.
		if (a.serial != -1)
			if (removedCount < removedIds.length)
				removedIds[removedCount++] = a.serial;

		if (a.layer == -1)
		{
			staticCount = removeFromArray(a, staticActors, staticCount);
			return;
		}
		
		if (a.layer == 0)
		{
			backCount = removeFromArray(a, backActors, backCount);
			return;
		}
		
		if (a.layer == 3)
		{
			frontCount = removeFromArray(a, frontActors, frontCount);
			return;
		}
		
		if (a.type == Actor.ENEMY)
		for (int i = 0; i < enemyCount; i++)
		if (enemies[i] == a)
		{
			// Door and trigger lists drop an entry by moving the last one into its place, so their
			// order is not kept. The main lists shift instead and keep order.
			enemies[i] = enemies[enemyCount-1];
			enemies[enemyCount-1] = null;
			enemyCount--;
			break;
		}

		if (a.type == Actor.FLYER)
			flyerCount--;
		if (a.type == Actor.HAZARD)
		for (int i = 0; i < hazardCount; i++)
		if (hazards[i] == a)
		{
			hazards[i] = hazards[hazardCount-1];
			hazards[hazardCount-1] = null;
			hazardCount--;
			break;
		}
		
		actorCount = removeFromArray(a, actors, actorCount);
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

	private static final void resetLevel()
	{
		camera.x = 0;
		camera.y = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		skinModules = null;
		skinMap = null;
		backTileIds = null;
		backMap = null;
		lightTileIds = null;
		lightMap = null;
		cellTiles = null;
		tileAttributes = null;
		paletteKeys = null;
		tileImages = null;
		skinImages = null;
		scriptData = null;
		levelEntities = null;
		TextTable.unload(3);
		levelIndex = -1;

		if (challengeMode)
		clearCheckpoint();
		else {
			// Saved map state survives a reload of the same level outside the menu.
			if (checkpointLevel != currentLevel)
			clearCheckpoint();
		}

		System.gc();
		clearActorLists();
	}

	private static final void clearActorLists()
	{
		for (int i = 0; i < 48; i++) staticActors[i] = null;
		staticCount = 0;
		for (int i = 0; i < 48; i++) backActors[i] = null;
		backCount = 0;
		for (int i = 0; i < 128; i++) actors[i] = null;
		actorCount = 0;
		for (int i = 0; i < 128; i++) frontActors[i] = null;
		frontCount = 0;
		for (int i = 0; i < 128; i++) enemies[i] = null;
		enemyCount = 0;
		flyerCount = 0;
		for (int i = 0; i < 128; i++) hazards[i] = null;
		hazardCount = 0;

		resetLevelState();
	}

	private static final void resetLevelState()
	{
		roundOver = 0;
		frameDelayFactor = 1;

		cameraFocus = null;

		slideTimer = 0;
		slideState = 0;
		dirtyFlags = -1;
		fullRedraw = true;
		resetFlag = false;
		cutscene = false;

		hudTimer = 0;
		hudMessageId = -1;
		hintText = -1;
		panelHintId = -1;
		cameraLocked = false;
		
		System.gc();
	}

	private static final void loadLevel(int lvl)
	{
		levelIndex = lvl;

		System.gc();
		loadResource("/l0a", true);
		skinMap  = readSegment(12 + lvl, false);
		backMap     = readSegment(36 + lvl, false);
		lightMap     = readSegment(60 + lvl, false);
		byte[] skinHeader = readSegment( 0 + lvl, false);
		byte[] backHeader = readSegment(24 + lvl, false);
		byte[] lightHeader = readSegment(48 + lvl, false);
		clearResources();
		System.gc();

		// Width and height are unsigned bytes, so each side is at most 255. mapSize is the
		// size every RLE layer decodes to.
		mapWidth  = backHeader[0] & 0xFF;
		mapHeight = backHeader[1] & 0xFF;
		mapSize = mapWidth * mapHeight;
		skinMap = decodeRle(skinMap, mapSize);
		backMap = decodeRle(backMap, mapSize);
		lightMap = decodeRle(lightMap, mapSize);
		System.gc();

		loadResource(english ? "/l0be" : "/l0b", true);
		scriptData = readSegment(12 + lvl, false);
		levelEntities = readSegment( 0 + lvl, false);
		TextTable.load(3, readSegment(24 + lvl, false), readSegment(36 + lvl, false));
		clearResources();
		System.gc();

		// Any failure leaves the tables filled only up to that point.
		try {
			mapWidth  = backHeader[0] & 0xFF;
			mapHeight = backHeader[1] & 0xFF;
			mapSize = mapWidth * mapHeight;

			// Table layout: byte 2 holds the entry count, then little-endian 16-bit values start
			// at offset 3. Bytes 0x34,0x12 give 0x1234, and values of 0x8000 or more turn
			// negative.
			skinModules = new short[skinHeader[2] & 0xFF];
			int ofs = 3;
			for (int i = 0; i < skinModules.length; i++)
				skinModules[i] = (short)((skinHeader[ofs++] & 0xFF) + ((skinHeader[ofs++] & 0xFF) << 8));
			System.gc();
		
			ofs = 3;
			backTileIds  = new short[backHeader[2] & 0xFF];
			for (int i = 0; i < backTileIds.length; i++)
				backTileIds[i] = (short)((backHeader[ofs++] & 0xFF) + ((backHeader[ofs++] & 0xFF) << 8));
			System.gc();
			
			ofs = 3;
			lightTileIds  = new short[lightHeader[2] & 0xFF];
			for (int i = 0; i < lightTileIds.length; i++)
				lightTileIds[i] = (short)((lightHeader[ofs++] & 0xFF) + ((lightHeader[ofs++] & 0xFF) << 8));
			System.gc();
		} catch (Exception e) {}

		camera.x = 0;
		camera.y = 0;
		tileSprites = new Sprite[3];
		System.gc();

		loadBkSprites();
		loadLmSprites();
		System.gc();
		buildTintCache();
		buildTiles();
		loadSkinSprites();
		buildSkinTiles();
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
					dst[d++] = b;
			}
		}
		return dst;
	}

	private static final void loadSkinSprites()
	{
		try {
			loadResource("/s1sk", true);
			tileSprites[0] = new Sprite();
			tileSprites[0].load(readSegment(0, false), 0);
			clearResources();
		} catch (Exception e) {}
	}

	private static final void loadBkSprites()
	{
		try {
			loadResource("/s1bk", true);
			tileSprites[1] = new Sprite();
			tileSprites[1].load(readSegment(0, false), 0);
			clearResources();
		} catch (Exception e) {}
	}

	private static final void loadLmSprites()
	{
		try {
			loadResource("/s1lm", true);
			tileSprites[2] = new Sprite();
			tileSprites[2].load(readSegment(0, false), 0);
			clearResources();
		} catch (Exception e) {}
	}

	private static final void buildSkinTiles()
	{
		try {
			skinImages = new Image[skinModules.length];

			if (levelIndex == 11)
			{
				Sprite s = tileSprites[0];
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

			for (int i = 0; i < skinModules.length; i++)
			{
				if (skinModules[i] < 0) continue;
				skinImages[i] = Image.createImage(20, 20);
				tileSprites[0].drawModule(skinImages[i].getGraphics(), skinModules[i], 0, 0, 0);
				System.gc();
			}
		} catch (Exception e) {}

		// The skin sprite is dropped once cells are drawn, so loadSkinSprites must run before this
		// and cell images are built once per load.
		tileSprites[0] = null;
		System.gc();
	}

	private static final void buildTiles()
	{
		final int count = mapSize;
		short[] keys1   = new short[count];
		short[] keys2    = new short[count];
		short[] freq = new short[count];
		int     uniqueCount   = 0;

		for (int y = 0; y < mapHeight; y++)
			for (int x = 0; x < mapWidth; x++)
			{
				int id = x + y * mapWidth;

				// each cell is identified by its pair of lookup values
				short k1 = backTileIds[backMap[id] & 0xFF];
				short k2 = lightTileIds[lightMap[id] & 0xFF];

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
			paletteKeys = new int[uniqueCount];

			for (int i = 0; i < uniqueCount; i++)
				paletteKeys[i] = keys1[i] | (keys2[i] << 16);
			System.gc();

			// Only the first paletteSize keys are re-sorted, by ascending key value. The most-used
			// tiles stay in front, but no longer in frequency order.
			for (int i = 0; i < paletteSize; i++)
			{
				int maxI = i;
				for (int j = i; j < paletteSize; j++)
					if (paletteKeys[j] < paletteKeys[maxI]) maxI = j;
				if (maxI == i) continue;

				int tmp = paletteKeys[i]; paletteKeys[i] = paletteKeys[maxI]; paletteKeys[maxI] = tmp;
			}

			tileImages = new Image[uniqueCount];
		} catch (Exception e) {}

		try {
			cellTiles     = new short[mapSize];
			tileAttributes = new byte[uniqueCount];
			System.gc();

			for (int i = 0; i < mapSize; i++)
			{
				short b     = backTileIds[backMap[i]     & 0xFF];
				int fKey = b | (lightTileIds[lightMap[i] & 0xFF] << 16);

				int slot = -1;
				// Lookup covers all unique keys, so cells whose slot is paletteSize or higher get
				// a slot but no image.
				for (int j = 0; j < uniqueCount; j++)
					if (paletteKeys[j] == fKey)
					{
						slot = j;
						if (b >= 0) tileAttributes[j] = backAttributes[b];
						break;
					}
				cellTiles[i] = (short)slot;
			}

			// These inputs are released here, so tiles can only be rebuilt after loadLevel reads
			// them again.
			backMap = null; lightMap = null;
			backTileIds      = null; lightTileIds      = null;
			System.gc();
		} catch (Exception e) {}

		try {
			// build an image for each of the first paletteSize tiles
			for (int i = 0; i < paletteSize; i++)
			{
				short k1 = (short)(paletteKeys[i] & 0xFFFF);
				short k2  = (short)(paletteKeys[i] >> 16);
				// A negative k1 gives the cell no image, and a negative k2 falls back to 0.
				if (k1 < 0) tileImages[i] = null;
				else
				{
					if (k2 < 0) k2 = 0;
					tileImages[i] = buildTileImage(k1, k2);
				}
				System.gc();
			}
			paletteKeys = null;
		} catch (Exception e) {}

		// Background and landmark sprites are used only while building tiles, so loadBkSprites and
		// loadLmSprites must run before this.
		tileSprites[1] = null;
		tileSprites[2] = null;
		System.gc();
	}

	public static final int getTileFlags(int x, int y)
	{
		if (x < 0 || x >= mapWidth ||
			y < 0 || y >= mapHeight)
			return -1;

		short b = cellTiles[x + y * mapWidth];

		// Cells with no slot report no flags.
		if (b < 0) return 0;
		// An attribute byte of 0xFF also reads as -1, the same value returned outside the map.
		return tileAttributes[b];
	}

	public static final void clearCheckpoint()
	{
		respawnX = -1;
		respawnY = -1;
		respawnFacing = false;
		respawnEvent = 0;
		savedStates = null;
		removedCount = 0;
		savedCount = 0;
		checkpointRemovedCount = 0;
	}

	public static final void saveCheckpoint()
	{
		checkpointLevel = currentLevel;
		savedCount = 0;
		// 128 matches the capacity of the actors list.
		savedStates = new int[128][];

		{
		   System.gc();
		   for (int i = 0; i < actorCount; i++)
		   {
			   // These four kinds are never snapshotted.
			   if (actors[i].type == Actor.ENEMY ||
			   	   actors[i].type == Actor.HAZARD ||
			   	   actors[i].type == Actor.PLAYER ||
			   	   actors[i].type == 196622)
			   	   continue;

			   savedStates[savedCount] = actors[i].saveState();
			   savedCount++;
		   }
		}

		for (int i = 0; i < removedCount; i++)
			checkpointRemovedIds[i] = removedIds[i];
		checkpointRemovedCount = removedCount;
		checkpointTick = tick;
	}

	public static final void restoreCheckpoint()
	{
		// Saved state only applies to the level it was taken on.
		if (checkpointLevel != currentLevel)
			return;
		
		for (int i = 0; i < checkpointRemovedCount; i++)
			removedIds[i] = checkpointRemovedIds[i];
		removedCount = checkpointRemovedCount;

		for (int i = 0; i < actorCount; i++)
		{
			for (int j = 0; j < savedCount; j++)
				if (savedStates[j][0] == actors[i].serial)
					actors[i].restoreState(savedStates[j]);
		}

		tick = checkpointTick;
	}

	public static final void setCheckpoint(int x, int y, boolean facing, int event)
	{
		// Coordinates are stored shifted by 8, so x=3 is kept as 768.
		respawnX = x << 8;
		respawnY = y << 8;
		respawnFacing = facing;
		respawnEvent = event;

		saveCheckpoint();
	}

	public static final void spawnEntities()
	{
		entitySerial = 0;
		loadingEntities = true;

		int obi = 0;
		int[] vals   = new int[17];
		int[] params = new int[14];
		byte[] data = levelEntities;

		hasPlayerStart = 0;
		int section = 0;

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

			int actorType = -1;
			int sprite = -1;

			// In the menu, only objects of section round are read. Section markers are still
			// handled so section keeps advancing, and reading stops once it passes round.
			if (challengeMode)
			{
				// only objects of the selected section are read
				if (section < round && type != 17) continue;
				else if (section > round) break;
			}

			switch (type)
			{
			case 0: // hero
				hasPlayerStart = 1;
				// A saved position takes precedence over the one in the object data.
				if (respawnX == -1 &&
					respawnY  == -1)
				{
					respawnX = tx << 8;
					respawnY  = ty << 8;
					respawnFacing = params[0] != 0;
				}
				addActor(player);
				player.placeAt(respawnX, respawnY, respawnFacing);
				updateCamera();
				camera.x = cameraTargetX;
				camera.y  = cameraTargetY;
				fullRedraw = true;
				break;
			case 1:
				actorType = Actor.ENEMY; sprite = 0;
				break;
			case 4:
				actorType = 5; sprite = -1;
				break;
			case 5:
				actorType = Actor.FRONT; sprite = 3;
				break;
			case 6:
				actorType = Actor.PICKUP; sprite = 4;
				break;
			case 7:
				actorType = Actor.BONUS; sprite = 5;
				break;
			case 8:
				actorType = Actor.CHECKPOINT; sprite = 11;
				break;
			case 9:
				actorType = Actor.HAZARD; sprite = 10;
				break;
			case 10:
				actorType = 11; sprite = -1;
				break;
			case 11:
				actorType = 524304; sprite = -1;
				break;
			case 12:
				actorType = 524305; sprite = -1;
				break;
			case 13:
				actorType = Actor.TRIGGER; sprite = 9;
				break;
			case 14:
				actorType = Actor.SWITCH; sprite = 9;
				break;
			case 15:
				actorType = Actor.FLYER; sprite = 17;
				break;
			case 16:
				actorType = Actor.SIGN; sprite = 16;
				break;
			case 17: // section marker
				section = params[0];
				break;
			}

			// Hero, section markers and unknown types create no actor here.
			if (actorType < 0) continue;

			new Actor(actorType, sprite, tx, ty, params);
		}

		loadingEntities = false;

		// Must run after every object is created, since matching relies on the serials handed out
		// during this load.
		restoreCheckpoint();

		if (respawnEvent != 0)
			handleEvent(respawnEvent, 1);

		System.gc();
	}

	public static final void startScript(int index)
	{
		cutscene = true;
		letterboxStep = 19;
		scriptIndex = 0;
		scriptStart = 1;
		scriptEnd = (scriptData[scriptStart] & 0xFF) + ((scriptData[scriptStart + 1] & 0xFF) << 8);

		// each script starts with its 2-byte length; skip to the requested one
		while (scriptIndex < index)
		{
			scriptIndex++;
			scriptStart += 2 + scriptEnd;
			scriptEnd = (scriptData[scriptStart] & 0xFF) + ((scriptData[scriptStart + 1] & 0xFF) << 8);
		}

		// scriptPos now points at the body and scriptEnd is one past its last byte.
		scriptStart += 2;
		scriptEnd += scriptStart;
		scriptPos = scriptStart;
		scriptSteps = 0;
		scriptWait = 0;
		player.flags |= 0x20000000;
		// The camera is rounded down to a multiple of 256.
		scriptCamX = camera.x & ~0xFF;
		scriptCamY = camera.y & ~0xFF;
		scriptTargetX = 0;
		scriptTargetY = 0;
		scriptPan = 0;
		scriptObjects = new Actor[16];
		scriptVars = new int[32];
		dirtyFlags = -1;

		// Script 0 in colour modes 0, 2 and 8 runs commands 9 and 8 straight away.
		if (index == 0 && (levelIndex == 0 || levelIndex == 2 || levelIndex == 8))
		{
			letterboxStep = 9;
			updateScript();
			letterboxStep = 8;
			updateScript();
		}
	}

	public static final void endScript()
	{
		// Safe to call twice, since the second call returns here.
		if (!cutscene)
			return;

		cutscene = false;
		hintText = -1;
		Actor.itemCount = -1;
		player.flags |= 0x80000000;
		// Clears the 0x20000000 bit set by startScript.
		player.flags &= 0xdfffffff;
		player.flags &= ~0x800000;
		player.flags &= ~0x80000;
		player.state = Actor.NORMAL;

		if ((player.flags & 0x40000) != 0)
			player.setAnim(47);
		else
			player.setAnim(Actor.A_IDLE);

		for (int i = 0; i < enemyCount; i++)
			enemies[i].flags &= ~0x800000;

		if (scriptObjects != null && scriptObjects[0] != null)
		{
			if ((scriptObjects[0].flags & 1) != 0)
				player.flags |= 1;
			else
				player.flags &= ~1;

			player.x = scriptObjects[0].x;
			// 2048 is 8 << 8, i.e. 8 whole units in the same scale used by setCheckpoint.
			player.y = scriptObjects[0].y - 2048;

			int anim = scriptObjects[0].anim;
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

		scriptObjects = null;
		scriptVars = null;
	}

    public static final void updateScript() {
        if (letterboxStep == 9) {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for (int i = 0; i < enemyCount; i++)
                enemies[i].flags |= 0x800000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].type == Actor.HAZARD) {
                    actors[i].params[2] = 0;
                    actors[i].params[3] = 0;
                }
            }
        }

        // At letterboxStep 9 and above the script is held. The block above runs only at exactly 9.
        if (letterboxStep >= 9)
            return;

        if (letterboxStep == 0 && hintTimer > 0) {
            hintTimer--;
            if (hintTimer == 0) {
                hintText = -1;
                screenFlags |= 2;
            }
        }

        // The event ends when the script is used up with no wait pending, or when a keyHeld bit
        // in 0x10020 is set while slot 0 is occupied.
        if ((scriptPos == scriptEnd && scriptWait == 0) || ((keyHeld & 0x10020) != 0 && scriptObjects[0] != null)) {
            endScript();
            if ((currentLevel == 1 && scriptIndex == 0) || (currentLevel == 3 && scriptIndex == 0)
                    || (currentLevel == 4 && scriptIndex == 2) || (currentLevel == 9 && scriptIndex == 0)) {
                if (levelIndex != 11) {
                    handleEvent(255, 0);
                }
            }
            return;
        }

        if (scriptPan > 0) {
            // Each frame moves 1/scriptPan of the remaining distance. From 0 toward 400 over
            // 4 frames this gives 100, 200, 300, then exactly 400, because the last frame divides
            // by 1.
            scriptCamX = ((scriptPan - 1) * scriptCamX + scriptTargetX) / scriptPan;
            scriptCamY = ((scriptPan - 1) * scriptCamY + scriptTargetY) / scriptPan;
            scriptPan--;
        }

        // scriptObjects has 16 slots. Slots that are empty or carry flag 0x20000000 are not updated.
        for (int i = 0; i < 16; i++) {
            Actor a = scriptObjects[i];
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
            // scriptWait is a frame wait set by opcode 42: each call uses up one frame and runs no
            // opcodes, so "42 n" pauses the script for n calls.
            if (scriptWait > 0) {
                scriptWait--;
                break;
            }
            if (scriptPos >= scriptEnd)
                break;
            // Start offset of this opcode, kept so a wait can rewind to it.
            int j = scriptPos;
            byte command = scriptData[scriptPos++];
            scriptSteps++;

            switch (command) {
            case 11: {
                int i = scriptData[scriptPos++] & 0xff;
                int rawX = i + ((scriptData[scriptPos++] & 0xff) << 8);
                // Script coordinates are scaled by 4/5 (500 becomes 400), then shifted left 8 to
                // match actor positions, and negated into a camera offset.
                int n = (rawX << 2) / 5;
                int i2 = scriptData[scriptPos++] & 0xff;
                int rawY = i2 + ((scriptData[scriptPos++] & 0xff) << 8);
                int i5 = (rawY << 2) / 5;
                int panFrames = scriptData[scriptPos++] & 0xff;
                scriptTargetX = -(n << 8);
                scriptTargetY = -(i5 << 8);
                // A slide length of 0 snaps the anchor at once.
                if (panFrames == 0) {
                    scriptCamX = scriptTargetX;
                    scriptCamY = scriptTargetY;
                }
                scriptPan = panFrames;
                break;
            }

            case 43: {
                // Java evaluates arguments left to right, so the first byte is the code and the
                // second the option. Both are single bytes, so codes above 255 never come from the
                // script.
                handleEvent(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++] & 0xff);
                break;
            }
            case 42: {
                scriptWait = scriptData[scriptPos++] & 0xff;
                break;
            }
            case 46: {
                int j1 = scriptData[scriptPos++] & 0xff;
                int i3 = scriptData[scriptPos++] & 0xff;
                scriptVars[j1] = i3;
                break;
            }
            case 27: { // EVENT_SP_SET_FRAME_VAR
                int a = scriptData[scriptPos++] & 0xff;
                int b = scriptData[scriptPos++] & 0xff;
                int c = scriptData[scriptPos++] & 0xff;
                scriptObjects[a].setAnim(b + scriptVars[c]);
                break;
            }
            case 21: { // EVENT_SP_SPAWN
                int spawnIdx = scriptData[scriptPos++] & 0xff;
                int type = scriptData[scriptPos++] & 0xff;
                int sprite = scriptData[scriptPos++] & 0xff;
                int x = scriptData[scriptPos++] & 0xff;
                // 16-bit values are stored low byte first.
                int cx = x + ((scriptData[scriptPos++] & 0xff) << 8);
                int cx2 = (cx << 2) / 5;
                int y = scriptData[scriptPos++] & 0xff;
                int cy = y + ((scriptData[scriptPos++] & 0xff) << 8);
                int cy2 = (cy << 2) / 5;
                int dir = scriptData[scriptPos++] & 0xff;
                scriptObjects[spawnIdx] = new Actor(type, sprite, cx2, cy2, dir);
                // Spawning with sprite 0 also sets flag 0x4000000.
                if (sprite == 0)
                    scriptObjects[spawnIdx].flags |= 0x4000000;
                break;
            }
            case 22: { // EVENT_SP_DELETE
                int slot = scriptData[scriptPos++] & 0xff;
                scriptObjects[slot] = null;
                break;
            }
            case 23: { // EVENT_SP_ADD_FLAGS
                int slot = scriptData[scriptPos++] & 0xff;
                int lo = scriptData[scriptPos++] & 0xff;
                int b1 = scriptData[scriptPos++] & 0xff;
                int b2 = scriptData[scriptPos++] & 0xff;
                int b3 = scriptData[scriptPos++] & 0xff;
                // Flag word is four bytes, low byte first. A top byte of 0x80 or more gives a
                // negative int, which is still the right bit pattern for OR and AND-NOT.
                int val = lo + (b1 << 8) + (b2 << 16) + (b3 << 24);
                scriptObjects[slot].flags |= val;
                break;
            }
            case 24: { // EVENT_SP_REMOVE_FLAGS
                int slot = scriptData[scriptPos++] & 0xff;
                int lo = scriptData[scriptPos++] & 0xff;
                int b1 = scriptData[scriptPos++] & 0xff;
                int b2 = scriptData[scriptPos++] & 0xff;
                int b3 = scriptData[scriptPos++] & 0xff;
                int val = lo + (b1 << 8) + (b2 << 16) + (b3 << 24);
                scriptObjects[slot].flags &= ~val;
                break;
            }
            case 33: { // EVENT_SP_SET_SPEED
                int slot = scriptData[scriptPos++] & 0xff;
                int action = scriptData[scriptPos++] & 0xff;
                scriptObjects[slot].action = action;
                break;
            }
            case 26: { // EVENT_SP_SET_FRAME
                int slot = scriptData[scriptPos++] & 0xff;
                int frame = scriptData[scriptPos++] & 0xff;
                scriptObjects[slot].setAnim(frame);
                break;
            }
            case 30: { // EVENT_SP_SET_POSITION
                int slot = scriptData[scriptPos++] & 0xff;
                int posX = scriptData[scriptPos++] & 0xff;
                int posXH = scriptData[scriptPos++] & 0xff;
                posX += posXH << 8;
                posX = (posX << 2) / 5;
                int posY = scriptData[scriptPos++] & 0xff;
                int posYH = scriptData[scriptPos++] & 0xff;
                posY += posYH << 8;
                posY = (posY << 2) / 5;
                scriptObjects[slot].x = posX << 8;
                scriptObjects[slot].y = posY << 8;
                break;
            }
            case 29: { // EVENT_SP_RESTART
                int slot = scriptData[scriptPos++] & 0xff;
                scriptObjects[slot].stop();
                break;
            }
            case 41: { // EVENT_SP_ISDONE_ANIM
                int slot = scriptData[scriptPos++] & 0xff;
                // Wait opcode: while the slot's animation runs, scriptPos is rewound to this
                // opcode and the scriptSteps increment is undone, so the same opcode runs again next
                // frame and scriptSteps counts it only once.
                if (!scriptObjects[slot].isAnimDone()) {
                    scriptPos = j;
                    scriptSteps--;
                    return;
                }
                break;
            }
            case 25: { // EVENT_SP_SET_RANGE
                int slot = scriptData[scriptPos++] & 0xff;
                int anim = scriptData[scriptPos++] & 0xff;
                // 255 stands for -1. When both bounds are -1 the range is switched off and the old
                // bounds are kept.
                if (anim == 255)
                    anim = -1;
                int nextAnim = scriptData[scriptPos++] & 0xff;
                if (nextAnim == 255)
                    nextAnim = -1;
                if (anim < 0 && nextAnim < 0) {
                    scriptObjects[slot].animFrame = 0;
                } else {
                    scriptObjects[slot].anim = anim;
                    scriptObjects[slot].nextAnim = nextAnim;
                    scriptObjects[slot].animFrame = -1;
                }
                break;
            }
            }

            // The loop stops at the exact end of the script as well as at a wait.
            if (scriptPos == scriptEnd)
                break;
        }
    }

    public static final void drawScriptObjects() {
        if (letterboxStep >= 9)
            return;

        try {
            // Slots are drawn from 15 down to 0, so slot 0 is on top. Any exception ends the pass
            // for the remaining slots this frame.
            for (int i = 15; i >= 0; i--) {
                if (scriptObjects[i] != null) {
                    scriptObjects[i].draw(canvasGraphics);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static final void drawLetterbox() {
        setClipScreen(0, 0, 240, 320);
        int top = 16;
        int bottom = 56;

        if (letterboxStep > 0) {
            // The bars animate 2 steps per call. From 18 down to 9 they grow ((20-n)*8: 16 up to
            // 88). Below 9 they shrink toward the resting 16 and 56 px.
            letterboxStep -= 2;
            if (letterboxStep < 0)
                letterboxStep = 0;
            int size;
            if (letterboxStep >= 9)
                size = (20 - letterboxStep);
            else
                size = letterboxStep + 2;
            size = size * 8;
            if (letterboxStep >= 9) {
                bottom = size;
                top = size;
            } else {
                if (size > top) {
                    top = size;
                }
                if (size > bottom) {
                    bottom = size;
                }
            }
            // While animating, both bars are redrawn every frame. Bit 1 of screenFlags is the top
            // bar and bit 2 the bottom bar.
            screenFlags |= 1;
            screenFlags |= 2;
        }

        if ((screenFlags & 1) != 0) {
            screenFlags &= ~1;
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 240, 18 + top);
            canvasGraphics.setColor(0xCC0000);
            canvasGraphics.drawLine(0, top + 17, 240, top + 17);
            canvasGraphics.setColor(0x770000);
            canvasGraphics.fillRect(0, top + 15, 240, 2);
        }

        if ((screenFlags & 2) != 0) {
            screenFlags &= ~2;
            canvasGraphics.setColor(0x000000);
            // The bottom bar runs from 302-bottom to the screen bottom at 320; at rest that is
            // 246..320.
            canvasGraphics.fillRect(0, 302 - bottom, 240, (bottom + 18));
            canvasGraphics.setColor(0xCC0000);
            canvasGraphics.drawLine(0, 302 - bottom, 240, 302 - bottom);
            canvasGraphics.setColor(0x770000);
            canvasGraphics.fillRect(0, 303 - bottom, 240, 2);

            if (hintText != -1) {
                font.palette = 0;
                // A negative hintArrowX hides the caret.
                if (hintArrowX >= 0) {
                    font.drawString(canvasGraphics, "^", hintArrowX, 249, 17);

                }
                font.palette = 2;
                font.drawText(canvasGraphics, lookupText(3, hintText), 120, 282, 3);
            }
        }

        // Soft keys are drawn only while event slot 0 is occupied.
        if (scriptObjects == null || scriptObjects[0] == null)
            return;
        drawSoftKeys(canvasGraphics, 47, 44);
    }

    public static final void handleEvent(int code, int option) {
        if (code == 1) {
            hintArrowX = option;
            screenFlags |= 2;
        } else if (code == 2) {
            hintTimer = option;
        } else if (code == 3) {
            hintText = option;
            screenFlags |= 2;
        }

        else if (code >= 100 && code <= 199) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].group == code) {
                    actors[i].trigger(option);
                }
            }
            for (int i = 0; i < frontCount; i++) {
                if (frontActors[i].group == code) {
                    frontActors[i].trigger(option);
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
            if (player.state != Actor.DEAD) {
                finishLevel(option);
            }
        }

        else if (code == 254) {
            cameraLocked = (option == 1);
        }

        // This is outside the else-if chain. Codes 400..450 start event code-400.
        if (code >= 400 && code <= 450) {
            startScript(code - 400);
        }
        if (code == 500) {
            finishLevel(0);
        }
    }

    private static final void updateLogic() {
        try {
            // tick does not advance while the actor clock is stopped.
            if (!Actor.frozen) {
                tick++;
            }

            // In a cutscene only the script runs, and the actor updates below are skipped.
            if (cutscene) {
                updateScript();
                return;
            }

            // Per-frame flags are cleared before actors update, so actors see values set this
            // frame only.
            player.flags &= 0xffefffff;
            player.params[0] = 0;
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].params[0] = 0;
            }
            for (int i = 0; i < actorCount; i++) {
                // Only actors with flag 0x40000000 or in state 1 are updated.
                if ((actors[i].flags & 0x40000000) != 0 || actors[i].isInRange(1))
                    actors[i].think();
            }
        } catch (Exception ignored) {
        }
    }

    public static final void updateCamera() {
        if (cameraLocked) {
            // Free camera moves toward (-cameraLockX, -cameraLockY) by 1024 (4 px) per call and snaps
            // once it is within that step.
            if (Math.abs(cameraTargetX + cameraLockX) > 1024) {
                if (cameraTargetX < -cameraLockX) {
                    cameraTargetX += 1024;
                } else {
                    cameraTargetX -= 1024;
                }
            } else {
                cameraTargetX = -cameraLockX;
            }

            if (Math.abs((cameraTargetY + cameraLockY)) > 1024) {
                if (cameraTargetY < -cameraLockY) {
                    cameraTargetY += 1024;
                } else {
                    cameraTargetY -= 1024;
                }
            } else {
                cameraTargetY = -cameraLockY;
            }
            return;
        }

        Actor f = player;
        if (cameraFocus != null)
            f = cameraFocus;

        // && binds tighter than ||, so a cameraFocus actor always gets the centred offset. The player
        // gets it only with flag 0x80000 and both locked targets set.
        if (cameraFocus != null || (f.flags & 0x80000) != 0 && Actor.ledgeA != null && Actor.ledgeB != null)
            cameraTargetX = -f.x + 24576;
        else
            cameraTargetX = -f.x + ((f.flags & 0x1) == 0 ? 0x4000 : 0x8000);

        cameraTargetY = (-f.y + 38656);

        if (cameraFocus == null && (f.flags & 0x20000) != 0)
            cameraTargetY -= 8192;

        if (!cameraLocked && player.health <= 0) {
            cameraTargetX = -f.x + 24576;
            cameraTargetY -= 12288;
        }

        // Each counter counts consecutive frames with its keyHeld bits set, and resets to 0 on
        // the first frame without them.
        if ((keyHeld & 0x1010) != 0)
            scrollLeftTimer++;
        else
            scrollLeftTimer = 0;

        if ((keyHeld & 0x2040) != 0)
            scrollRightTimer++;
        else
            scrollRightTimer = 0;

        if ((keyHeld & 0x404) != 0)
            scrollUpTimer++;
        else
            scrollUpTimer = 0;

        if ((keyHeld & 0x900) != 0)
            scrollDownTimer++;
        else
            scrollDownTimer = 0;

        // Held directions ramp over 6 frames up to 12288 (48 px). At 3 frames the shift is
        // 12288*3/6 = 6144. The downward ramp tops out at a third of that, 4096.
        cameraTargetX += (scrollLeftTimer < 6 ? 12288 * scrollLeftTimer / 6 : 12288);
        cameraTargetX -= (scrollRightTimer < 6 ? 12288 * scrollRightTimer / 6 : 12288);

        cameraTargetY += (scrollUpTimer < 6 ? 12288 / 3 * scrollUpTimer / 6 : 12288 / 3);
        cameraTargetY -= (scrollDownTimer < 6 ? 12288 * scrollDownTimer / 6 : 12288);
    }

    /**
     * The back buffer is a ring of 13x17 tiles. tileWrapX and tileWrapY give the ring
     * position of the window's first column and row, so scrolling redraws only the newly exposed
     * strip.
     */
    public static final void updateViewport(int cx, int cy) {
        boolean flag = fullRedraw;

        if (!flag) {
            int dX = cx - (tileOriginX * 16);
            if (dX < 0) {
                // Rounds up to whole tiles: a 5 px overshoot gives (5+15)/16 = 1 column.
                dX = (-dX + 15) / 16;
                if (dX >= 13) {
                    flag = true;
                } else {
                    tileOriginX -= dX;
                    tileWrapX -= dX;
                    if (tileWrapX < 0)
                        tileWrapX += 13;

                    drawTiles(tileOriginX, tileOriginY, dX, 17);
                }
            } else if (dX > 16) {
                // 16 px of slack before scrolling right. A gap of 40 px gives (40-1)/16 = 2
                // columns.
                dX = (dX - 1) / 16;
                if (dX >= 13) {
                    flag = true;
                } else {
                    tileOriginX += dX;
                    tileWrapX += dX;
                    if (tileWrapX >= 13)
                        tileWrapX -= 13;

                    drawTiles(tileOriginX + 13 - dX, tileOriginY, dX, 17);
                }
            }
        }

        if (!flag) {
            int dY = cy - (tileOriginY * 16);
            if (dY < 0) {
                dY = (-dY + 15) / 16;
                if (dY >= 17) {
                    flag = true;
                } else {
                    tileOriginY -= dY;
                    tileWrapY -= dY;
                    if (tileWrapY < 0)
                        tileWrapY += 17;

                    drawTiles(tileOriginX, tileOriginY, 13, dY);
                }
            } else if (dY > 45) {
                // Vertical slack is 45 px. A gap of 60 px gives (60-17)/16 = 2 rows.
                dY = (dY - 17) / 16;
                if (dY >= 17) {
                    flag = true;
                } else {
                    tileOriginY += dY;
                    tileWrapY += dY;
                    if (tileWrapY >= 17)
                        tileWrapY -= 17;

                    drawTiles(tileOriginX, tileOriginY + 17 - dY, 13, dY);
                }
            }
        }

        // A shift of a whole ring width or height, or a fullRedraw request, redraws everything.
        // Clamping to the map edge moves the excess into the ring offset.
        if (flag) {
            tileOriginX = (cx / 16);
            tileOriginY = (cy / 16);
            tileWrapX = (0);
            tileWrapY = (0);
            if (tileOriginX > mapWidth - 13) {
                tileWrapX = (tileOriginX - (mapWidth - 13));
                tileOriginX = (mapWidth - 13);
            }
            if (tileOriginY > mapHeight - 17) {
                tileWrapY = (tileOriginY - (mapHeight - 17));
                tileOriginY = (mapHeight - 17);
            }
            drawTiles(tileOriginX, tileOriginY, 13, 17);
        }

        fullRedraw = false;
        tileCamX = cx;
        tileCamY = cy;
    }

    public static final void drawTiles(final int startX, final int startY, int width, int height) {
        final int endX = startX + width;
        final int endY = startY + height;
        // Requests are clipped to the current window, so tiles outside it are never drawn.
        final int startX2 = ((startX < tileOriginX) ? tileOriginX : startX);
        final int endX2 = ((endX > tileOriginX + 13) ? (tileOriginX + 13) : endX);
        final int startY2 = ((startY < tileOriginY) ? tileOriginY : startY);
        final int endY2 = ((endY > tileOriginY + 17) ? (tileOriginY + 17) : endY);
        if (startX2 >= endX2 || startY2 >= endY2) {
            return;
        }
        setClipBuffer(0, 0, 260, 340);
        int mapCellIndex = startY2 * mapWidth;
        // Map tile to ring position: with tileOriginX 10, tileWrapX 3 and column 12, (12+3-10)%13
        // = 5, so x = 100. Tiles are 20 px on screen, the 16-unit map tile scaled by 5/4.
        int screenX = (startX2 + (tileWrapX - tileOriginX)) % 13 * 20;
        int screenY = (startY2 + (tileWrapY - tileOriginY)) % 17 * 20;
        if (width == 1) {
            int iScreenY = screenY;
            for (int iMapY = startY2; iMapY < endY2; ++iMapY, mapCellIndex += mapWidth, iScreenY += 20) {
                // Wraps at the buffer size, 260x340, i.e. 13x17 tiles of 20 px.
                if (iScreenY >= 340) {
                    iScreenY -= 340;
                }
                drawTile(offGraphics, startX2 + mapCellIndex, screenX, iScreenY);
            }
        } else if (height == 1) {
            int iScreenX = screenX;
            for (int mapX = startX2; mapX < endX2; ++mapX, iScreenX += 20) {
                if (iScreenX >= 260) {
                    iScreenX -= 260;
                }
                drawTile(offGraphics, mapX + mapCellIndex, iScreenX, screenY);
            }
        } else {
            int iScreenX = screenX;
            for (int mapX = startX2; mapX < endX2; ++mapX, iScreenX += 20) {
                if (iScreenX >= 260) {
                    iScreenX -= 260;
                }
                int cellRow = mapCellIndex;
                int iScreenY = screenY;
                for (int iMapY = startY2; iMapY < endY2; ++iMapY, cellRow += mapWidth, iScreenY += 20) {
                    if (iScreenY >= 340) {
                        iScreenY -= 340;
                    }
                    drawTile(offGraphics, mapX + cellRow, iScreenX, iScreenY);
                }
            }
        }
    }

    public static final void drawBackground() {
        int wrapX = tileWrapX * 20;
        int wrapY = tileWrapY * 20;
        // Buffer x of the view's left edge: the ring origin plus the scroll inside the window,
        // scaled by 5/4.
        int viewX = tileWrapX * 20 + ((tileCamX - tileOriginX * 16) * 5 >> 2);
        int viewY = tileWrapY * 20 + ((tileCamY - tileOriginY * 16) * 5 >> 2);
        if (viewX > 260) {
            viewX -= 260;
        }
        if (viewY > 340) {
            viewY -= 340;
        }

        // The 240x284 view below the 18 px top bar may cross the buffer's right or bottom edge. It
        // is then split into 2 or 4 blits, with splitX columns or splitY rows before the wrap.
        final int noSplitX = ((viewX >= wrapX && viewX > 20) ? 0 : 1);
        final int noSplitY = ((viewY >= wrapY && viewY > 56) ? 0 : 1);
        if (noSplitX != 0) {
            if (noSplitY != 0) {
                drawImageRegion(0, 18, 240, 284, 0 - viewX, 18 - viewY);
            } else {
                final int splitY = 340 - viewY;
                drawImageRegion(0, 18, 240, splitY, 0 - viewX, 18 - viewY);
                drawImageRegion(0, 18 + splitY, 240, 284 - splitY, 0 - viewX, 18 + splitY);
            }
        } else if (noSplitY != 0) {
            int splitX = 260 - viewX;
            drawImageRegion(0, 18, splitX, 284, 0 - viewX, 18 - viewY);
            drawImageRegion(0 + splitX, 18, 240 - splitX, 284, 0 + splitX, 18 - viewY);
        } else {
            int splitX = 260 - viewX;
            int splitY = 340 - viewY;
            drawImageRegion(0, 18, splitX, splitY, 0 - viewX, 18 - viewY);
            drawImageRegion(0 + splitX, 18, 240 - splitX, splitY, 0 + splitX, 18 - viewY);
            drawImageRegion(0, 18 + splitY, splitX, 284 - splitY, 0 - viewX, 18 + splitY);
            drawImageRegion(0 + splitX, 18 + splitY, 240 - splitX, 284 - splitY, 0 + splitX, 18 + splitY);
        }
    }

    public static final void drawImageRegion(final int x, int y, final int width, int height, final int x2, int y2) {
        // With a cutscene and the bars closed, drawing is kept to screen rows 34..246, between the
        // widened bars.
        if (cutscene && letterboxStep == 0) {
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
        if (panelHintId >= 0) {
            if (y > 256) {
                return;
            }
            if (y + height > 256) {
                height = 256 - y;
            }
        }

        setClipScreen(x, y, width, height);
        canvasGraphics.drawImage(offImage, x2, y2, 0);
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
     * Built once and kept. There is one row per pixel of tileSprites[2]'s first row and one column per
     * pixel of tileSprites[1]'s. Alpha comes from the tileSprites[1] pixel.
     */
    private static final void buildTintCache() {
        if (tintTable != null)
            return;

        int[] FG = tileSprites[1].palettes[0];
        int[] BG = tileSprites[2].palettes[0];
        int wFG = FG.length;
        int hBG = BG.length;
        tintTable = new int[hBG][];
        for (int r = 0; r < hBG; r++)
            tintTable[r] = new int[wFG];

        for (int r = 0; r < hBG; r++) {
            for (int c = 0; c < wFG; c++) {
                int A = (FG[c] & 0xff000000);
                int R = blend(((FG[c] & 0x00ff0000) >> 16), ((BG[r] & 0x00ff0000) >> 16)) << 16;
                int G = blend(((FG[c] & 0x0000ff00) >> 8), ((BG[r] & 0x0000ff00) >> 8)) << 8;
                int B = blend((FG[c] & 0x000000ff), (BG[r] & 0x000000ff));
                tintTable[r][c] = A | R | G | B;
            }
        }
    }

	
	private static final Image buildTileImage(int index, int lutIndex) {
	    try {
	        // The wanted index is found at offset tileSprites[1].frameOffsets[index].
	        byte[] src1 = tileSprites[1].imageData;
	        int srcPtr1 = tileSprites[1].frameOffsets[index];

	        int decoded = 0;
	        // Run-length decode of one 20x20 index image. A code above 127 repeats the next byte
	        // (code - 128) times, and any other code is a literal index. A run that crosses 400
	        // writes past it, and any exception leaves the buffer partly filled.
	        for (; decoded < 400; )
	        {
	            int code = src1[srcPtr1++] & 255;
	            if (code > 127)
	            {
	                byte value = src1[srcPtr1++];
	                for (int i = code - 128; i > 0; i--)
	                    decodeBuf[decoded++] = value;
	            }
	            else
	            {
	                decodeBuf[decoded++] = (byte)code;
	            }
	        }
	    } catch (Exception e) {
	    }

	    try {
	        // The wanted LUT index is found at offset tileSprites[2].frameOffsets[lutIndex].
	        byte[] src2 = tileSprites[2].imageData;
	        int srcPtr2 = tileSprites[2].frameOffsets[lutIndex];

	        // Each source byte selects palette rows for two pixels: the high nibble for pixel i
	        // and the low nibble for pixel i + 1.
	        for (int i = 0; i < 400; i += 2)
	        {
	            pixelBuf[i] = tintTable[(src2[srcPtr2] >> 4) & 15][decodeBuf[i] & 255];
	            pixelBuf[i + 1] = tintTable[src2[srcPtr2] & 15][decodeBuf[i + 1] & 255];
	            srcPtr2++;
	        }
	        if (levelIndex == 11)
	        {
	            // Grayscale mode keeps alpha and writes the integer mean of R, G and B into bits
	            // 16 to 23. For example, 90, 60 and 30 give 60.
	            for (int i = 0; i < 400; i++)
	            {
	                int red = pixelBuf[i] & 0xFF0000;
	                int green = pixelBuf[i] & 65280;
	                int blue = pixelBuf[i] & 255;
	                int average = (red >> 16) + (green >> 8) + blue;
	                average /= 3;
	                pixelBuf[i] &= -16777216;
	                pixelBuf[i] |= average << 16;
	            }
	        }
	    } catch (Exception e) {
	    }

	    boolean hasAlpha = false;
	    for (int i = 0; i < 400; i++)
	    {
	        // Any pixel whose alpha byte is not 0xFF makes the image use processed alpha.
	        if ((pixelBuf[i] & -16777216) != -16777216)
	        {
	            hasAlpha = true;
	            break;
	        }
	    }
	    return Image.createRGBImage(pixelBuf, 20, 20, hasAlpha);
	}

	
	private static final void drawTile(Graphics g, int index, int x, int y) {
	    // index equal to mapSize is still drawn. A null skinMap skips the background layer,
	    // and a negative cellTiles entry means no foreground.
	    if (index < 0 || index > mapSize) {
	        return;
	    }
	    
	    // Map background (skin) layer
	    Image bgImg;
	    if (skinMap != null && (bgImg = skinImages[skinMap[index] & 0xFF]) != null) {
	        g.drawImage(bgImg, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    
	    // Map foreground (back and light) layer
	    short fgIndex;
	    if ((fgIndex = cellTiles[index]) >= 0 && tileImages[fgIndex] != null) {
	        g.drawImage(tileImages[fgIndex], x, y, Graphics.TOP | Graphics.LEFT);
	    }
	}

	/**
	 * Sets how many ticks of vertical shake drawWorld applies.
	 */
	public static final void setShakeTicks(int amount) {
		shakeAmount = amount;
	}

	private static final void drawWorld() {
		// Camera offsets are negative 8.8 fixed point, and the 4/5 factor undoes the 5/4 screen
		// scale used below. For mapWidth 20: (400 - 240) << 8 = 40960, times 4/5 is 32768, so the
		// camera x can go down to -128 pixels.
		int lockRight = -(mapWidth * 20 - 240 << 8) * 4 / 5;
		int lockDown = -(mapHeight * 20 - 284 << 8) * 4 / 5;
		if (cutscene) 
		{
			camera.x = scriptCamX;
			camera.y = scriptCamY;
		} 
		else 
		{
			if (cameraTargetX > 0)
				cameraTargetX = 0;
			if (cameraTargetX < lockRight)
				cameraTargetX = lockRight;
			if (cameraTargetY > 0)
				cameraTargetY = 0;
			if (cameraTargetY < lockDown)
				cameraTargetY = lockDown;
			// Each tick the camera moves a quarter of the way toward the clamped target.
			camera.x = (3 * camera.x + cameraTargetX) >> 2;
			camera.y = (3 * camera.y + cameraTargetY) >> 2;
			if (shakeAmount > 0) {
				// Shake alternates sign and shrinks. For shakeAmount 4 the offsets are +2, -1.5, +1
				// and -0.5 pixels, in 8.8 units.
				camera.y += shakeAmount % 2 == 0 ? (shakeAmount << 7) : -(shakeAmount << 7);
				shakeAmount--;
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
		// lastCamX and lastCamY hold the last whole-pixel camera position. The other lists are
		// repositioned only when it changes, but the main actors are repositioned every tick.
		cameraMoved = (camera.x >> 8 != lastCamX) || (camera.y >> 8 != lastCamY);
		if (cameraMoved) {
			lastCamX = camera.x >> 8;
			lastCamY = camera.y >> 8;
		}
		
		int i;
		// Each stage swallows its own exceptions, so a failure while repositioning still lets the
		// background and the actors draw.
		try {
			if (cameraMoved)
				for (i = 0; i < staticCount; i++)
					staticActors[i].updateScreenPos();
			if (cameraMoved)
				for (i = 0; i < backCount; i++)
					backActors[i].updateScreenPos();
			for (i = 0; i < actorCount; i++)
				actors[i].updateScreenPos();
			if (cameraMoved)
				for (i = 0; i < frontCount; i++)
					frontActors[i].updateScreenPos();
		} catch (Exception exception) {
		}
		
		try {
			updateViewport(-(camera.x >> 8), -(camera.y >> 8));
			drawBackground();
		} catch (Exception exception) {
		}

		try {
			// Render map items & actors
			i = 0;
			int clipY = 18;
			int clipHeight = 284;

			if (cutscene && letterboxStep == 0)
			{
				clipY = 34;
				clipHeight = 212;
			}

			// While panelHintId is non-negative the play area ends at y 256. For example, 18 +
			// 284 = 302 is cut to a height of 238.
			if (panelHintId >= 0 && clipY + clipHeight > 256)
				clipHeight = 256 - clipY;
			setClipScreen(i, clipY, 240, clipHeight);
			for (int index = 0; index < staticCount; index++) {
				if (staticActors[index].isInRange(4))
					staticActors[index].draw(canvasGraphics);
			}
			for (int index = 0; index < backCount; index++) {
				// Bit 31 of flags forces drawing even when the actor is off screen.
				if (((backActors[index].flags & (1 << 31)) != 0)
						|| backActors[index].isInRange(4))
					backActors[index].draw(canvasGraphics);
			}

			// Draw actors layer by layer.
			for (int aLayer = 1; aLayer <= 2; aLayer++) {
				for (int index = 0; index < actorCount; index++) {
					if ((actors[index].layer == aLayer)
							&& (((actors[index].flags & (1 << 31)) != 0)
									|| actors[index].isInRange(4))) { // Can be
																						// rendered
																						// on
																						// screen.
						actors[index].draw(canvasGraphics);
					}
				}
			}
			if (cutscene)
				drawScriptObjects();
			for (int index = 0; index < frontCount; index++) {
				if (((frontActors[index].flags & (1 << 31)) != 0)
						|| frontActors[index].isInRange(4))
					frontActors[index].draw(canvasGraphics);
			}
			if (!challengeMode && currentLevel == 1)
				drawRain();
			if (Actor.frozen)
				drawSparks();
			if (!challengeMode
					&& (currentLevel == 4 || currentLevel == 7))
				drawBurst();
		} catch (Exception exception) {
		}
	}

	private static final void drawRain() {
		int count = 32;
		int fallY = 20;
		int driftX = 10;
		// rainInit serves only as a first-use flag. x spans 480 so that particles drifting
		// left still cover the 240 px screen.
		if (rainInit == 0) {
			rainInit = 1;
			for (int index = 0; index < count; index++) {
				rainX[index] = 0
						+ (Math.abs(random.nextInt()) % 480);
				rainY[index] = 18
						+ (Math.abs(random.nextInt()) % 284);
			}
		}
		canvasGraphics.setColor(0x333377);
		// The first half are short near streaks and the second half are longer far streaks, each
		// drawn as colored segments.
		for (int index = 0; index < count / 2; index++) {
			canvasGraphics.drawLine(rainX[index], rainY[index],
					rainX[index] - 2, rainY[index] + 4);
		}
		canvasGraphics.setColor(0x555599);
		for (int index = 0; index < count / 2; index++) {
			canvasGraphics.drawLine(rainX[index] - 2, rainY[index] + 4,
					rainX[index] - 4, rainY[index] + 8);
		}
		canvasGraphics.setColor(0x222266);
		for (int index = count / 2; index < count; index++) {
			canvasGraphics.drawLine(rainX[index], rainY[index],
					rainX[index] - 6, rainY[index] + 12);
		}
		canvasGraphics.setColor(0x444488);
		for (int index = count / 2; index < count; index++) {
			canvasGraphics.drawLine(rainX[index] - 6, rainY[index] + 12,
					rainX[index] - 8, rainY[index] + 16);
		}
		canvasGraphics.setColor(0x6666AA);
		for (int index = count / 2; index < count; index++) {
			canvasGraphics.drawLine(rainX[index] - 8, rainY[index] + 16,
					rainX[index] - 10, rainY[index] + 20);
		}
		// Snow freezes while Actor.stunned.
		if (!Actor.frozen) {
			for (int index = 0; index < count; index++) {
				rainX[index] -= driftX;
				rainY[index] += fallY;
				if ((rainX[index] < 0)
						|| (rainY[index] > 302)) {
					rainX[index] = 0
							+ (Math.abs(random.nextInt()) % 480);
					// Respawned snow starts at y 2 to 17, just above the play area, which starts
					// at 18.
					rainY[index] = 18
							+ (Math.abs(random.nextInt()) % 16) - 16;
				}
			}
		}
	}

	private static final void drawSparks() {
		int centerX = ((camera.x + player.x) >> 8);
		int centerY = ((camera.y + player.y) >> 8);
		int scale = 10;
		centerY -= 16;
		// Player screen position 16 px above its origin, in 5/4 screen scale and offset to the
		// play area top at 18.
		centerX = (centerX * 5 >> 2) + 0;
		centerY = (centerY * 5 >> 2) + 18;
		int count = 40;
		// sparkInit is only a first-use flag. Lifetimes count down every call, but the stars are
		// drawn only while stunned.
		if (sparkInit == 0) {
			sparkInit = 1;
			for (int index = 0; index < count; index++) {
				int angle = Math.abs(random.nextInt()) % 360;
				sparkDX[index] = scale * Actor.cos(angle);
				sparkDY[index] = scale * Actor.sin(angle);
				sparkLife[index] = Math.abs(random.nextInt()) % 200;
			}
		}
		for (int index = 0; index < count; index++) {
			sparkLife[index]--;
			if (sparkLife[index] <= 0) {
				int angle = Math.abs(random.nextInt()) % 360;
				sparkDX[index] = scale * Actor.cos(angle);
				sparkDY[index] = scale * Actor.sin(angle);
				sparkLife[index] = 200;
			}
		}
		int iStartPosX;
		int iStartPosY;
		int iEndPosX;
		int iEndPosY;
		canvasGraphics.setColor(0x000000);
		for (int index = 0; index < count; index++) {
			iStartPosX = sparkDX[index]
					+ sparkLife[index] * Actor.cos((sparkLife[index] * scale)) >> 9;
			iStartPosY = sparkDY[index]
					+ sparkLife[index] * Actor.sin((sparkLife[index] * scale)) >> 9;
			iEndPosX = sparkDX[index]
					+ (sparkLife[index] + 1)
					* Actor.cos((sparkLife[index] + 1) * scale)
					>> 9;
			iEndPosY = sparkDY[index]
					+ (sparkLife[index] + 1)
					* Actor.sin((sparkLife[index] + 1) * scale)
					>> 9;
			canvasGraphics.drawLine(centerX + iStartPosX, centerY + iStartPosY, centerX
					+ iEndPosX, centerY + iEndPosY);
		}
	}

	private static final void drawBurst() {
		int centerX = 0;
		int centerY = 0;
		if (currentLevel == 4) {
			centerX = 800;
			centerY = 110;
		}
		if (currentLevel == 7) {
			centerX = 36;
			centerY = 1154;
		}
		centerX = (centerX + (camera.x >> 8)) * 5 >> 2;
		centerY = (centerY + (camera.y >> 8)) * 5 >> 2;
		centerX += 0;
		centerY += 18;
		// Skip when the fixed emitter point is well outside the screen.
		if (((centerX < -240) || (centerX > 480))
				|| ((centerY < -266) || (centerY > 586)))
			return;
		int len = 20;
		int count = 40;
		// burstInit is only a first-use flag, and the burstDX, burstDY and burstLife arrays hold
		// the spark particles, which needs at least 40 entries.
		if (burstInit == 0) {
			burstInit = 1;
			for (int index = 0; index < count; index++) {
				int angle = Math.abs(random.nextInt()) % 360;
				burstDX[index] = 2 * Actor.cos(angle);
				burstDY[index] = 2 * Actor.sin(angle);
				burstLife[index] = Math.abs(random.nextInt()) % len;
			}
		}
		if (!Actor.frozen) {
			for (int index = 0; index < count; index++) {
				burstLife[index]--;
				if (burstLife[index] <= 0) {
					int angle = Math.abs(random.nextInt()) % 360;
					burstDX[index] = 2 * Actor.cos(angle);
					burstDY[index] = 2 * Actor.sin(angle);
					burstLife[index] = len;
				}
			}
		}
		int px;
		int py;
		int ax;
		int ay;
		int half = count / 4;
		canvasGraphics.setColor(0x000000);
		// The first two quarters move toward the emitter as life falls. The last two use len -
		// life and move outward.
		for (int index = 0; index < half; index++) {
			px = burstLife[index] * burstDX[index] >> 8;
			py = burstLife[index] * burstDY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			canvasGraphics.drawLine(centerX + px + 0, centerY + py, centerX + px + ax, centerY
					+ py + ay);
		}
		canvasGraphics.setColor(0x000033);
		for (int index = half; index < half * 2; index++) {
			px = burstLife[index] * burstDX[index] >> 8;
			py = burstLife[index] * burstDY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			canvasGraphics.drawLine(centerX + px + 0, centerY + py, centerX + px + ax, centerY
					+ py + ay);
		}
		canvasGraphics.setColor(0xCCCCFF);
		for (int index = half * 2; index < half * 3; index++) {
			px = (len - burstLife[index]) * burstDX[index] >> 8;
			py = (len - burstLife[index]) * burstDY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			canvasGraphics.drawLine(centerX + px + 0, centerY + py, centerX + px + ax, centerY
					+ py + ay);
		}
		canvasGraphics.setColor(0xffFFff);
		for (int index = half * 3; index < count; index++) {
			px = (len - burstLife[index]) * burstDX[index] >> 8;
			py = (len - burstLife[index]) * burstDY[index] >> 8;
			ax = px >> 1;
			ay = py >> 1;
			canvasGraphics.drawLine(centerX + px + 0, centerY + py, centerX + px + ax, centerY
					+ py + ay);
		}
	}

	/**
	 * Ignores the player's input for a while: no key or tap triggers anything.
	 * 
	 * @param lockTicks
	 *            the number of game loops to ignore input for
	 */
	public static final void lockInput(int lockTicks) {
		// Clears the held, released and mask bits so that no key carries over the lock.
		keyDelay = lockTicks;
		keyHeld = 0;
		keyJustPressed = 0;
		keyDown = 0;
	}

	public final void keyPressed(int key) {
		System.out.println(key);
		if (keyDelay > 0)
			return;
		// The held set is replaced, not ORed, so only the latest key counts. An unmapped key gives
		// 0 and clears it.
		keyDown = mapKeyCode(key);
		// Two presses of the same direction within 500 ms count as a double tap.
		if ((keyDown & (0x0400 | 0x0004)) != 0) { // UP/2.
			long now = System.currentTimeMillis();
			// After a double tap, lastKeyTime is 0 and the state moves to 2, 4 or 6, so a third
			// press starts a new pair instead of scoring a second double tap.
			if ((tapState == 1) && (now - lastKeyTime < 500)) {
				tapState = 2;
				lastKeyTime = 0;
			} else {
				tapState = 1;
				lastKeyTime = now;
			}
		}
		if ((keyDown & (0x1000 | 0x0010)) != 0) { // LEFT/4.
			long now = System.currentTimeMillis();
			if ((tapState == 3) && (now - lastKeyTime < 500)) {
				tapState = 4;
				lastKeyTime = 0;
			} else {
				tapState = 3;
				lastKeyTime = now;
			}
		}
		if ((keyDown & (0x2000 | 0x0040)) != 0) { // RIGHT/6.
			long now = System.currentTimeMillis();
			if ((tapState == 5) && (now - lastKeyTime < 500)) {
				tapState = 6;
				lastKeyTime = 0;
			} else {
				tapState = 5;
				lastKeyTime = now;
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
		if (iX > leftSoftKeyEnd && iX < rightSoftKeyStart && iY > 304) {
			touchKey(Canvas.KEY_POUND, bDown);
		}
		// The bottom-left zone sends both press and release, and only while roundOver is 0.
		if (iX < 40 && iY > 285
				&& roundOver == 0) {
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
		System.out.println("_iXL =" + leftSoftKeyEnd);
		System.out.println("_iXR =" + rightSoftKeyStart);
		if (tapX < leftSoftKeyEnd && tapY > 304) {
			keyPressed(-6);
		}
		if (tapX > rightSoftKeyStart && tapY > 304) {
			keyPressed(-7);
		}
		switch (gameState) {
		case 5:
			keyPressed(Canvas.KEY_NUM1);
			break;
		case 6:
		case 17:
			// Rows are 20 px high from menuTop. Division truncates toward zero, so taps up to 19 px
			// above menuTop also give 0, which is why tapY >= menuTop is checked too. Entries with
			// any of the 0x30000 bits set are ignored.
			tappedMenuRow = (tapY - menuTop) / 20;
			int action;
			if (tappedMenuRow >= 0
					&& tappedMenuRow < menuItems[menuIndex].length
					&& tapY >= menuTop
					&& ((action = menus[menuIndex][tappedMenuRow + 1]) & 0x30000) == 0) {
				menuPos = tappedMenuRow + 1;
				playSound(5);
				executeCommand(action);
			}
			break;
		case 11:
			// Rows are 40 px high from y 113. Choices 0 through maxWorld inclusive are accepted.
			tappedWorld = (tapY - 113) / 40;
			if (tappedWorld >= 0 && tappedWorld <= maxWorld) {
				selectedWorld = tappedWorld;
				keyPressed(-5);
			}
			break;
		case 12:
			// Three levels per world in 20 px rows from y 170. For world 2, row 1 the level is 7.
			tappedLevel = (tapY - 170) / 20;
			if (tappedLevel >= 0
					&& tappedLevel <= 2
					&& (selectedWorld * 3 + tappedLevel < levelsUnlocked)) {
				currentLevel = selectedWorld * 3 + tappedLevel;
				if (currentLevel < levelsUnlocked) {
					playSound(5);
					pushState();
					checkpointLevel = -1;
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
		if (keyDelay > 0)
			return;
		System.out.println("X=" + x + "    Y=" + y);
		dispatchTap(x, y);

	}

	/**
	 * Releases are not blocked by keyDelay, so keys pressed before a lock are not left held. The
	 * soft-key release zones use fixed bounds, not leftSoftKeyEnd and rightSoftKeyStart.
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
		if (keyDelay > 0)
			return;
		keyDown = mapKeyCode(key);
	}

	public final void keyReleased(int key) {
		int value = mapKeyCode(key);
		// Keys whose bit is in keyHeld are cleared from the held set on release. Other releases
		// are queued in keyUp.
		if ((keyHeld & value) != 0) {
			keyDown &= ~value;
		} else {
			keyUp |= value;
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
		canvasGraphics.setClip(x, y, width, height);
	}

	private static final void setClipBuffer(int x, int y, int width, int height) {
		offGraphics.setClip(x, y, width, height);
	}
}

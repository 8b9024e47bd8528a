/*
 * Runs a MIDP game on one worker thread. The constructor shows this canvas and starts run, which
 * plays the intro, loads assets and then calls renderFrame about 14 times a second. renderFrame
 * forces a synchronous paint. paint turns key events into edge bits and dispatches on gameState to
 * one handler per screen, and that handler both reads input and draws, so all game logic runs
 * inside paint. Screens share static state: a menu stack, the offImage buffer (a wrapping tile
 * cache during play, a static backdrop on menus), the level's combined tile images and the actor
 * lists. Assets come from packed resource files through loadResource and readResource, and options
 * and progress persist in one record through syncRecords.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas and is its own Runnable. Nearly every member is static, so the code assumes
 * exactly one instance.
 */
public final class GameMain extends GameCanvas implements Runnable {

  /**
   * Set by the constructor; the static methods reach this single canvas only through the shared
   * static fields.
   */
  public static GameMain instance;
  /**
   * Shared generator for the intro bands and the rain, spark and burst particles.
   */
  public static Random random = new Random();
  public static String version = "x.x.x";
  private static String versionKey = "MIDlet-Version";
  /**
   * Name of the record store that syncRecords opens, creating it when absent.
   */
  private static String recordStoreName = "POPWW";
  /**
   * Three pages for drawCopyrightScreen, chosen by sceneIndex 0, 1 and 2 during runIntro. The
   * third is drawn below the title picture, the other two are centred.
   */
  private static String[] creditTexts = {
    "\u00a9 2004 Northgate.\nAll Rights Reserved.\nNorthgate\nand the Northgate logo\nare trademarks of Northgate\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Brightfield\nin the US\nand/or other countries.",
    "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.",
    "www.game-site.example"
  };
  /**
   * Selects the paint handler: 1 intro, 2 credit pages, 4 loading, 5 press key, 6 menu, 7 high
   * scores, 8 help, 9 info, 10 credits scroll, 11 world select, 12 level select, 14 and 15
   * loaders, 16 play, 17 pause, 18 level ending, 19 score, 20 timed message, 21 notice, 22
   * post-ending. 0 ends the run loop.
   */
  public static int gameState;
  /**
   * The state that drawMessage and drawNotice switch to when dismissed; showMessage sets it.
   */
  public static int returnState;
  /**
   * Paints since entering the current screen. Handlers build their static parts into offImage when
   * it reaches 1 and afterwards only copy the buffer, so setting it to 0 (or 1 after a page
   * change) forces a rebuild. finishLevel sets it to -1 so the first increment gives 0.
   */
  public static int stateTimer = 0;
  /**
   * Set by hideNotify and cleared by showNotify. While set, run spins without rendering and paint
   * returns right after updating the key edges.
   */
  public static boolean paused = false;
  /**
   * Reentrancy guard: a paint that starts while another is in progress returns without drawing.
   */
  public static boolean painting = false;
  public static Sprite splashSprite;
  public static Sprite titleSprite;
  public static Sprite uiSprite;
  public static Sprite[] menuSprites;
  public static Sprite[] tileSprites;
  public static Sprite[] sprites;
  public static Actor camera;
  public static Actor player;
  // Key sequence that toggles the unlock-all mode on the main or pause menu
  private static int[] cheatKeys = {262144, 524288, 2, 8};
  /**
   * Index into cheatKeys of the next key expected. cheatTime is when the last matching key
   * arrived; handleMenuInput restarts the sequence after 2000 ms without a match.
   */
  private static int cheatStep = 0;
  private static long cheatTime = 0L;
  /**
   * Unlock-all mode. toggleCheat flips it and rewrites the unlock fields. In play it also enables
   * a health and power refill on the star key and a level skip on the 7 key.
   */
  private static boolean cheatMode = false;
  /**
   * Round outcome: 0 while playing, 1 after the player's death animation ends, 2 when the
   * challenge clock reaches 0. challengePlay picks text 63 + roundOver - 1 from it, and the pause
   * key is ignored while it is nonzero.
   */
  public static int roundOver = 0;
  /**
   * Multiplies the frame time in run, and resetLevelState sets it back to 1. Example: a value of 2
   * gives 2000 / 14 = 142 ms per frame.
   */
  public static int frameDelayFactor = 1;
  /**
   * When not null, updateCamera follows this actor, with a fixed 24576 horizontal offset, instead
   * of the player.
   */
  public static Actor cameraFocus = null;
  /**
   * Persisted through syncRecords. Turning it off in the options also clears a hint panel that is
   * showing.
   */
  public static boolean hintsOn = true;
  /**
   * Redraw requests. -1 asks every handler for a full redraw. Bit 2 makes drawMessage clear the
   * screen first. Several handlers treat any nonzero value as a request and zero the field once
   * drawn.
   */
  public static int screenFlags = -1;
  // Each menu: title, items, left soft key, right soft key
  public static int[][] menus = {{48, 3, 4, 5, 6, 7, 8, 9, 48, 42}, {3, 12, 11, 41, 42}, {4, 15, 14, 41, 42},
      {5, 17, 21, 41, 42}, {7, 24, 25, 26, 41, 42}, {48, 29, 5, 26, 30, 31, 9, 41, 42}, {33, 34, 35, 41, 42},
      {37, 38, 39, 48, 42}};
  public static String resourcePath;
  /**
   * Entry count of the open pack, counting one past the last entry. Entry i is readable only for i
   * below resourceCount - 1, because its size is offsets[i + 1] - offsets[i].
   */
  public static int resourceCount;
  /**
   * Byte offsets of the entries, measured from the end of the header; the header is 2 + 4 *
   * resourceCount bytes.
   */
  public static int[] resourceOffsets;
  /**
   * Entry bytes when the pack was opened with preload; otherwise null, and readResource reopens
   * the file for each read.
   */
  public static byte[][] resourceData;
  /**
   * Loaded from the record store. If it was saved as true, runIntro starts the first menu on its
   * sound-on item.
   */
  public static boolean soundOn = false;
  public static boolean vibrationOn = true;
  public static Player soundPlayer;
  /**
   * Created in the constructor and started by run after the intro. Handlers pick a sound by
   * setting soundId before each play(true) call.
   */
  public static MidiPlayerThread sound;
  /**
   * Frame counter advanced by updateLogic unless Actor.frozen is set. saveCheckpoint records it
   * and restoreCheckpoint rewinds to it; drawHud uses tick % 4 for the animated item icon.
   */
  public static int tick;
  /**
   * Start time of the current frame. run sets it every frame, and waitUntil and the loaders
   * measure from it.
   */
  public static long lastFrameTime;
  public static boolean resetFlag;
  /**
   * The Graphics of the paint in progress, null outside paint. Every draw helper that uses it must
   * run from inside paint, which is why all state handlers are called from there.
   */
  public static Graphics canvasGraphics;
  /**
   * Intro frame counter, -1 before the first frame; drawIntroLogo keys its phases to it.
   */
  public static int introStep;
  /**
   * One colour per band, indexed by band number in drawBars; at most 8 bands are drawn.
   */
  public static int[] colors;
  /**
   * 8 bands by 20 lines by two insets (left then right). initBars fills it and drawBars reads it
   * back in the same order.
   */
  public static int[] bandInsets;
  /**
   * Loading steps completed, or -1 when no loading screen is up; advanceProgress counts only at 0
   * or more. loadGameAssets reaches 47, and drawLoadingScreen scales by 48.
   */
  public static int progress;
  /**
   * Number of cells lit in the last loading bar, compared by drawLoadingScreen with the new count.
   */
  public static int lastProgressBar;
  /**
   * Saved screens as three parallel 8-slot arrays: state, menu and cursor position. stackDepth is
   * the top index and is -1 when the stack is empty.
   */
  public static int[] stackState;
  public static int[] stackMenu;
  public static int[] stackPos;
  public static int stackDepth;
  /**
   * Index into menus of the menu shown. currentMenu is that row, and menuPos is the item index
   * within it, counting from 1.
   */
  public static int menuIndex;
  public static int menuPos;
  public static int[] currentMenu;
  /**
   * Number of items in currentMenu without the hidden bit; selectableCount also excludes disabled
   * ones. setMenu computes both, and they drive the layout and whether the cursor can move.
   */
  public static int visibleCount;
  public static int selectableCount;
  /**
   * Incremented on every cursor draw and reset when the cursor moves.
   */
  public static int cursorTick;
  /**
   * Inclusive page range for the help and info pagers. Equal bounds mean a single scene opened
   * after finishing a level.
   */
  public static int rangeMin;
  public static int rangeMax;
  /**
   * Current page of the help or info pager, or the credit page during the intro.
   */
  public static int sceneIndex;
  /**
   * Set while drawing a help scene. It turns false when the scene's unlock bit is missing, which
   * replaces the scene text and hides the cutscene actors.
   */
  private static boolean sceneUnlocked;
  /**
   * Credits layout: the y of each of the 73 lines within the strips, or -1 for spacer lines that
   * are not drawn.
   */
  public static int[] rowY;
  /**
   * Credits scroll offset in pixels, wrapped back to 0 at 1325.
   */
  public static int scrollY;
  /**
   * The 73 credit lines, text ids 110 to 182 of table 1.
   */
  public static String[] texts;
  /**
   * The canvas's own off-screen Graphics from getGraphics, taken in the constructor.
   */
  public static Graphics screenGraphics;
  /**
   * Second and third credit strips, 150 x 360 each, holding layout y 340 to 679 and 680 to 1019.
   * They exist only while the credits screen is up.
   */
  public static Image textImage;
  public static Graphics textGraphics;
  public static Image textImage2;
  public static Graphics textGraphics2;
  /**
   * Number of levels the player may choose, 1 to 10 after the clamp in syncRecords;
   * drawScoreScreen raises it to currentLevel + 2.
   */
  public static int levelsUnlocked;
  /**
   * Level being played or selected, 0 to 9 in level select. loadLevel is also called with 10 for
   * the challenge and with 11 for menu backdrops.
   */
  public static int currentLevel;
  /**
   * maxWorld is the highest three-level group unlocked; selectedWorld is the group under the
   * cursor.
   */
  public static int maxWorld;
  public static int selectedWorld;
  /**
   * Per-level tallies scored by drawScoreScreen. applyLoadFlags bit 2 zeroes them when a level is
   * spawned. playTime counts frames of play outside cutscenes while the round is not over.
   */
  public static int playTime;
  public static int bonusCount;
  public static int pickupCount;
  public static int deathCount;
  /**
   * Score of the level just finished, never below 0.
   */
  public static int levelScore;
  /**
   * Best score for each of the 10 levels, persisted in the record.
   */
  public static int[] highScores;
  /**
   * Per-level rank thresholds: a score under midRankScores[i] gets rank text 107, under
   * topRankScores[i] text 108, and anything else 109.
   */
  public static short[] midRankScores;
  public static short[] topRankScores;
  /**
   * True while the challenge runs. drawGame then hands the frame to updateChallenge, and
   * spawnEntities filters records by round.
   */
  public static boolean challengeMode;
  /**
   * Highest challenge round that may be played before play returns to the menu, clamped 1 to 15.
   * State 22 raises it to 15 after the story ending.
   */
  public static int maxRound;
  /**
   * Current challenge round, 1 to 15. challengeIntro sets it to 0 briefly to spawn the shared
   * entities.
   */
  public static int round;
  /**
   * Challenge sub-state used by updateChallenge: 0 intro, 1 play, 2 results, 3 ending. phaseTimer
   * counts frames within it.
   */
  public static int phase;
  public static int phaseTimer;
  /**
   * Values carried from one challenge round to the next and saved with the record. applyStartFlags
   * bit 1 resets them to 100, 100, 600 and 0.
   */
  public static int savedHealth;
  public static int savedPower;
  public static int savedTime;
  public static int savedScore;
  /**
   * Challenge clock in frames, shown as timeLeft / 10 seconds; 600 displays as 1:00.
   */
  public static int timeLeft;
  /**
   * Running challenge score; bestScore is the highest total reached and is persisted.
   */
  public static int scoreTotal;
  public static int bestScore;
  /**
   * Pickups this round. timeBonus and roundBonus are computed from it in challengeResults.
   */
  public static int challengePickups;
  public static int timeBonus;
  public static int roundBonus;
  /**
   * One-shot request for drawGame to black the screen after the next frame and mark the whole HUD
   * dirty.
   */
  public static boolean clearScreen;
  /**
   * Pause-overlay repaints still pending. showNotify sets it to 5 so the world behind the pause
   * menu is redrawn after the game returns to the foreground.
   */
  public static int shakeTimer;
  /**
   * Set by hideNotify. While true, drawHud redraws every part and the pause overlay redraws the
   * world.
   */
  public static boolean needRepaint;
  /**
   * endingIndex selects a row of the three ending tables; endingPage is the page being shown.
   */
  public static int endingIndex;
  public static int endingPage;
  /**
   * Per ending: the first text id, the page count and the picture frame. Example: endingIndex 0
   * shows texts 22 to 25 over frame 0.
   */
  public static final int[] endingTextBase;
  public static final int[] endingPageCounts;
  public static final int[] endingPictures;
  /**
   * Set by drawScoreScreen when the level score beats the stored one.
   */
  public static boolean newHighScore;
  /**
   * Text, duration in ms and start time of the message being shown. messageStart -1 means the
   * clock starts at the first drawn frame.
   */
  private static String messageText;
  private static long messageDuration;
  private static long messageStart;
  /**
   * Makes drawMessage draw the challenge summary behind the message; set when a challenge ends at
   * maxRound.
   */
  public static boolean messageActive;
  /**
   * Make drawMessage redraw the main or pause menu behind the cheat toggle message.
   */
  public static boolean cheatOnMessage;
  public static boolean cheatOffMessage;
  /**
   * HUD dirty bits: 1 top frame and slots, 2 top message text, 0x10000 bottom panel, 0x20000
   * health bar, 0x40000 power bar, 0x80000 power-mode icon. -1 marks everything, and drawHud
   * clears the field when done.
   */
  public static int dirtyFlags;
  /**
   * Item drawn last in each of the three top slots; -1 forces that slot to redraw.
   */
  public static int[] lastSlotVal;
  /**
   * Help scenes already shown after a finished level or the challenge, persisted. A set bit stops
   * that scene from opening again; the bit layout matches Actor.unlocked.
   */
  public static int unlockBits;
  /**
   * Top HUD message id, the id drawn last and the frames the message stays up; -1 means none.
   */
  public static int hudMessageId;
  public static int hudLastId;
  public static int hudTimer;
  /**
   * Health bar width drawn last, 0 to 151 px. It starts at -1 so the first draw does not flash.
   * The flash fields hold a countdown and the span to highlight.
   */
  public static int healthBarWidth;
  public static int healthFlash;
  public static int healthFlashFrom;
  public static int healthFlashTo;
  /**
   * Same as the health fields, for the power bar, which flashes only on changes of more than 4 px.
   */
  public static int powerBarWidth;
  public static int powerFlash;
  public static int powerFlashFrom;
  public static int powerFlashTo;
  /**
   * Value of Actor.powerMode when its icon was last drawn.
   */
  public static boolean lastPowerMode;
  /**
   * Panel slide: slideState 1 grows slideTimer to 4, 2 holds it, 3 shrinks it back to 0 and then
   * marks the HUD dirty, and 0 is idle.
   */
  public static int slideTimer;
  public static int slideState;
  /**
   * Text id in table 3 shown in the bottom panel in place of the bars, -1 for none. While set, the
   * world view also ends at y 256.
   */
  public static int panelHintId;
  /**
   * Actor lists by draw layer, each with a count. Capacities are 48, 48, 128 and 128, matching the
   * checks in addEntity. enemies and hazards hold entries that are also in actors, and flyerCount
   * only counts.
   */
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
  /**
   * One attribute byte per back-layer tile id, from /d2 entry 5; buildTiles copies it into
   * tileAttributes.
   */
  public static byte[] backAttributes;
  /**
   * Map size in 20-px cells. mapSize is mapW * mapH, the length of every per-cell array.
   */
  public static int mapW;
  public static int mapH;
  public static int mapSize;
  /**
   * Per-level layer data: tile id tables and per-cell index maps for the skin, back and light
   * layers. buildTiles frees the back and light ones; the skin map stays for drawTile.
   */
  public static short[] skinModules;
  public static byte[] skinMap;
  public static short[] backTileIds;
  public static byte[] backMap;
  public static short[] lightTileIds;
  public static byte[] lightMap;
  /**
   * For each cell, an index into tileImages and tileAttributes, or -1 when its back/light pair was
   * not found.
   */
  public static short[] cellTiles;
  /**
   * Attribute byte per unique back/light pair, read through getTileAttribute.
   */
  public static byte[] tileAttributes;
  /**
   * Number of unique pairs that get an image, capped at 256.
   */
  public static int paletteSize;
  /**
   * Pair keys: back id in the low 16 bits, light id in the high 16 bits. Released once the images
   * are built.
   */
  public static int[] paletteKeys;
  /**
   * tileImages holds one combined back/light image per unique pair, and skinImages one image per
   * skin module.
   */
  public static Image[] tileImages;
  public static Image[] skinImages;
  /**
   * Level currently loaded, -1 after resetLevel.
   */
  public static int levelIndex;
  /**
   * States saved at the last checkpoint; savedCount of them are in use.
   */
  public static int[][] savedStates;
  public static int savedCount;
  /**
   * Level the checkpoint belongs to. resetLevel keeps the checkpoint only while this matches
   * currentLevel outside the challenge.
   */
  public static int checkpointLevel;
  /**
   * Value of tick when the checkpoint was taken.
   */
  public static int checkpointTick;
  /**
   * Respawn position in 8.8 fixed point and the facing, -1 when unset. respawnEvent is replayed
   * through handleEvent after spawning.
   */
  public static int respawnX;
  public static int respawnY;
  public static boolean respawnFacing;
  public static int respawnEvent;
  /**
   * True during spawnEntities, so that addEntity numbers entities and skips removed ones.
   */
  public static boolean loadingEntities;
  /**
   * Next serial handed out while loading; serials follow record order in levelEntities.
   */
  public static int entitySerial;
  /**
   * Serials of spawned entities removed since the level started, up to 128.
   */
  public static int removedCount;
  public static int[] removedIds;
  /**
   * Copy of the removed list taken at the last checkpoint.
   */
  public static int checkpointRemovedCount;
  public static int[] checkpointRemovedIds;
  /**
   * Set to 1 when the level data held a player start record.
   */
  public static int hasPlayerStart;
  /**
   * Entity records of the loaded level, read by spawnEntities.
   */
  public static byte[] levelEntities;
  /**
   * Cutscene data: after one leading byte, each script is a 2-byte little-endian length followed
   * by that many command bytes.
   */
  public static byte[] scriptData;
  /**
   * True while a cutscene runs. updateLogic then only steps the script, and drawGame draws
   * letterbox bars instead of the HUD.
   */
  public static boolean scripted;
  /**
   * Letterbox animation counter, 19 at script start. drawLetterbox lowers it by 2 per frame, and
   * commands run only once it is below 9.
   */
  public static int letterboxStep;
  /**
   * Which script is running. scriptStart to scriptEnd is its command range, and scriptPos is the
   * next byte to read.
   */
  public static int scriptIndex;
  public static int scriptStart;
  public static int scriptEnd;
  public static int scriptPos;
  /**
   * Commands executed so far; scriptWait is the frames left in a wait command.
   */
  public static int scriptSteps;
  public static int scriptWait;
  /**
   * Camera position while scripted, plus the pan target and the frames of easing left.
   */
  public static int scriptCamX;
  public static int scriptCamY;
  public static int scriptTargetX;
  public static int scriptTargetY;
  public static int scriptPan;
  /**
   * Up to 16 cutscene actors by slot, plus 32 script variables. Both exist only between
   * startScript and endScript.
   */
  public static Actor[] scriptObjects;
  public static int[] scriptVars;
  /**
   * Hint arrow x, frames until the hint text is cleared, and the hint's text id in table 3; -1
   * hides the text.
   */
  public static int hintArrowX;
  public static int hintTimer;
  public static int hintText;
  /**
   * When set, updateCamera moves toward -cameraLockX, -cameraLockY instead of following an actor.
   */
  public static boolean cameraLocked;
  public static int cameraLockX;
  public static int cameraLockY;
  /**
   * Frames each scroll direction has been held; updateCamera ramps the look-ahead over 6 frames.
   */
  public static int scrollLeftTimer;
  public static int scrollRightTimer;
  public static int scrollUpTimer;
  public static int scrollDownTimer;
  /**
   * Point the camera eases toward, in the same negative 8.8 world units as camera.x and camera.y.
   */
  public static int cameraTargetX;
  public static int cameraTargetY;
  /**
   * Last camera position, in world pixels, passed to scrollTiles; blitBackground reads it.
   */
  public static int tileCamX;
  public static int tileCamY;
  /**
   * Map cell at the top-left of the tile buffer.
   */
  public static int tileOriginX;
  public static int tileOriginY;
  /**
   * Buffer column and row where the origin cell is stored; the buffer wraps around 13 columns and
   * 17 rows.
   */
  public static int tileWrapX;
  public static int tileWrapY;
  /**
   * Forces scrollTiles to redraw the whole tile buffer. It must be set after anything else draws
   * into offImage.
   */
  public static boolean fullRedraw;
  /**
   * 260 x 340 buffer holding 13 x 17 tiles of 20 px during play. Menus and result screens reuse
   * its top-left 240 x 320 as a static backdrop, and initCredits replaces it with a narrower image
   * until the credits close.
   */
  public static Image offImage;
  public static Graphics offGraphics;
  /**
   * tintTable[light][color]: each back palette colour brightened by each light palette entry.
   */
  public static int[][] tintTable;
  /**
   * Scratch space for one 20 x 20 tile: palette indices first, then ARGB pixels. 528 entries leave
   * room for a run that ends past pixel 400.
   */
  public static byte[] decodeBuf;
  public static int[] pixelBuf;
  /**
   * Camera shake frames left; the sign of the offset alternates each frame.
   */
  public static int shakeAmount;
  /**
   * Camera position in whole world units at the last frame. camMoved tells drawWorld whether the
   * layers that move only with the camera need new screen positions.
   */
  public static int lastCamX;
  public static int lastCamY;
  public static boolean camMoved;
  /**
   * Rain drop positions on screen, set up on first use.
   */
  public static int[] rainX;
  public static int[] rainY;
  public static int rainInit;
  /**
   * Spark particles: remaining life and base direction.
   */
  public static int[] sparkLife;
  public static int[] sparkDX;
  public static int[] sparkDY;
  public static int sparkInit;
  /**
   * Burst particles: remaining life and direction.
   */
  public static int[] burstLife;
  public static int[] burstDX;
  public static int[] burstDY;
  public static int burstInit;
  /**
   * Key bitmasks from mapKey. keyDown holds the key from the latest event, keyHeld is keyDown as
   * of the last paint, keyJustPressed is the keys new since that paint, and keyUp is releases
   * paint has not yet seen.
   */
  public static int keyHeld;
  public static int keyJustPressed;
  public static int keyDown;
  public static int keyUp;
  /**
   * Frames left during which key presses are dropped; run counts it down once per frame.
   */
  public static int keyDelay;
  /**
   * Double-tap tracking: odd values mark the first tap of a direction, and the even value after it
   * a second tap within 500 ms.
   */
  public static int tapState;
  /**
   * Time of the last first tap.
   */
  public static long lastKeyTime;

  static {
    introStep = -1;
    colors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    bandInsets = new int[320];
    progress = -1;
    lastProgressBar = 0;
    stackState = new int[8];
    stackMenu = new int[8];
    stackPos = new int[8];
    stackDepth = -1;
    cursorTick = 0;
    rangeMin = 0;
    rangeMax = 1;
    texts = new String[73];
    highScores = new int[10];
    midRankScores = new short[]{110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    topRankScores = new short[]{610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    levelsUnlocked = 1;
    currentLevel = 0;
    challengeMode = false;
    maxRound = 1;
    round = 0;
    phase = 0;
    phaseTimer = 0;
    savedHealth = 0;
    savedPower = 0;
    savedTime = 0;
    savedScore = 0;
    timeLeft = 0;
    scoreTotal = 0;
    bestScore = 0;
    challengePickups = 0;
    timeBonus = 0;
    roundBonus = 0;
    clearScreen = false;
    shakeTimer = 0;
    needRepaint = false;
    endingIndex = 0;
    endingPage = 0;
    endingTextBase = new int[]{22, 26, 28, 30, 32, 36, 40};
    endingPageCounts = new int[]{4, 2, 2, 2, 4, 4, 3};
    endingPictures = new int[]{0, 1, 3, 0, 1, 2, 0};
    messageActive = false;
    cheatOnMessage = false;
    cheatOffMessage = false;
    dirtyFlags = -1;
    lastSlotVal = new int[]{0, 0, 0};
    unlockBits = 0;
    hudMessageId = -1;
    hudLastId = -1;
    hudTimer = 0;
    healthBarWidth = -1;
    healthFlash = 0;
    powerBarWidth = -1;
    powerFlash = 0;
    lastPowerMode = false;
    slideTimer = 0;
    slideState = 0;
    panelHintId = -1;
    backAttributes = null;
    mapW = 0;
    mapH = 0;
    mapSize = 0;
    skinModules = null;
    skinMap = null;
    backTileIds = null;
    backMap = null;
    lightTileIds = null;
    lightMap = null;
    cellTiles = null;
    tileAttributes = null;
    levelIndex = -1;
    checkpointLevel = -1;
    respawnX = -1;
    respawnY = -1;
    respawnFacing = false;
    respawnEvent = 0;
    removedIds = new int[128];
    checkpointRemovedIds = new int[128];
    hasPlayerStart = 0;
    levelEntities = null;
    scripted = false;
    cameraLocked = false;
    scrollLeftTimer = 0;
    scrollRightTimer = 0;
    scrollUpTimer = 0;
    scrollDownTimer = 0;
    tileCamX = 0;
    tileCamY = 0;
    tileOriginX = 0;
    tileOriginY = 0;
    tileWrapX = 0;
    tileWrapY = 0;
    fullRedraw = false;
    offImage = null;
    offGraphics = null;
    // The tile buffer exists before any level loads, because menus draw their backdrop into it
    // from the first screen.
    offImage = Image.createImage(260, 340);
    offGraphics = offImage.getGraphics();
    decodeBuf = new byte[528];
    pixelBuf = new int[528];
    shakeAmount = 0;
    lastCamX = -1;
    lastCamY = -1;
    camMoved = true;
    rainX = new int[32];
    rainY = new int[32];
    rainInit = 0;
    sparkLife = new int[40];
    sparkDX = new int[40];
    sparkDY = new int[40];
    sparkInit = 0;
    burstLife = new int[40];
    burstDX = new int[40];
    burstDY = new int[40];
    burstInit = 0;
    keyHeld = 0;
    keyJustPressed = 0;
    keyDown = 0;
    keyUp = 0;
    keyDelay = 0;
    tapState = 0;
    lastKeyTime = 0L;
  }

  public GameMain() {
    // With false, key events are delivered to keyPressed and keyReleased rather than suppressed in
    // favour of polled key states.
    super(false);
    // Registers the singleton, makes this canvas current and starts run on its own thread; sound
    // and screenGraphics are assigned right after the thread starts.
    instance = this;
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    new Thread(this).start();
    sound = new MidiPlayerThread();
    screenGraphics = getGraphics();
  }

  public final void requestRepaint() {
    repaint();
  }

  /**
   * Releases the sound player and clears the current displayable.
   */
  public final void shutdown() {
    sound.releasePlayer();
    Display.getDisplay(cMIDlet.instance).setCurrent(null);
  }

  /**
   * Called when the canvas is hidden. It pauses the loop, releases the sound player and marks the
   * screen and HUD for full redraws. With the quit menu open, the cursor goes back to its second
   * item; on the credits scroll the keys are cleared; in play, the pause menu opens unless the
   * round is over or a challenge is outside its play phase.
   */
  public final void hideNotify() {
    needRepaint = true;
    System.out.println("hideNotify()...");
    System.out.println(new StringBuffer().append("_nGameState...:").append(gameState).toString());
    System.out.println(new StringBuffer().append("_menu_index...:").append(menuIndex).toString());
    System.out.println(new StringBuffer().append("_menu_pos...:").append(menuPos).toString());
    System.gc();
    paused = true;
    sound.releasePlayer();
    screenFlags = -1;
    dirtyFlags = -1;
    switch (gameState) {
      case 6:
        System.out.println("Starea e MENU");
        System.out.println(new StringBuffer().append("_menu_index=").append(menuIndex).toString());
        if (menuIndex == 6) {
          System.out.println("seteaza meniul");
          setMenu(6, 2);
        }
        break;

      case 10:
        keyHeld = 0;
        keyJustPressed = 0;
        keyDown = 0;
        break;

      case 16:
        if (roundOver != 0 || challengeMode && phase != 1) {
          break;
        }
        // Pushing the play state first means the resume action 29 pops straight back into play.
        pushState();
        gameState = 17;
        setMenu(5, 1);
        break;

      default:
        break;
    }
    System.out.println(new StringBuffer().append("..._menu_pos:").append(menuPos).toString());
    System.out.println(new StringBuffer().append("..._menu_index:").append(menuIndex).toString());
    System.out.println(new StringBuffer().append("..._nGameState:").append(gameState).toString());
    System.out.println("...hideNotify()");
  }

  /**
   * Called when the canvas is shown again. It unpauses and clears the key state so a key held
   * across the switch does not fire. The pause overlay gets 5 forced repaints through shakeTimer,
   * and the quit menu's cursor is moved off its first item.
   */
  public final void showNotify() {
    System.out.println("showNotify()...");
    System.out.println(new StringBuffer().append("_nGameState...:").append(gameState).toString());
    System.out.println(new StringBuffer().append("_menu_index...:").append(menuIndex).toString());
    System.out.println(new StringBuffer().append("_menu_pos...:").append(menuPos).toString());
    System.gc();
    paused = false;
    keyHeld = 0;
    keyJustPressed = 0;
    keyDown = 0;
    switch (gameState) {
      case 17:
        shakeTimer = 5;
        if (menuIndex == 6 & menuPos == 1) {
          menuPos = 2;
        }
        break;

      default:
        break;
    }
    System.out.println(new StringBuffer().append("..._menu_pos:").append(menuPos).toString());
    System.out.println(new StringBuffer().append("..._menu_index:").append(menuIndex).toString());
    System.out.println(new StringBuffer().append("..._nGameState:").append(gameState).toString());
    System.out.println("...showNotify()");
  }

  // Opens a packed resource file: a count, an offset table, then the entries
  private static boolean loadResource(String path, boolean preload) {
    clearResources();
    resourcePath = path;
    try {
      System.gc();
      // String.class resolves the absolute path from the root of the application's resources.
      DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
      System.gc();
      resourceCount = stream.read() & 0xff;
      resourceCount += (stream.read() & 0xff) << 8;
      resourceOffsets = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++) {
        resourceOffsets[i] = stream.read() & 0xff;
        resourceOffsets[i] += (stream.read() & 0xff) << 8;
        resourceOffsets[i] += (stream.read() & 0xff) << 16;
        resourceOffsets[i] += (stream.read() & 0xff) << 24;
      }
      if (preload) {
        resourceData = new byte[resourceCount][];
        // Entries are stored back to back, so reading them in index order needs no seeking.
        for (int i = 0; i < resourceCount - 1; i++) {
          int size;
          if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
            resourceData[i] = new byte[size];
            stream.readFully(resourceData[i]);
          }
        }
      }
      stream.close();
      System.gc();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Drops the open pack. Arrays already returned by readResource stay usable, since only the table
   * references are cleared.
   */
  private static void clearResources() {
    resourcePath = null;
    resourceOffsets = null;
    resourceData = null;
    resourceCount = 0;
    System.gc();
  }

  /**
   * Lets one preloaded entry be collected once its caller is done with it; a caller still holding
   * the array keeps it.
   */
  private static void releaseResource(int index) {
    if (index >= 0 && index < resourceCount - 1 && resourceData != null) {
      resourceData[index] = null;
    }
  }

  /**
   * Returns entry index, or null when it is out of range or empty. From a preloaded pack it
   * returns the stored array itself, or a fresh copy when copy is set. Otherwise it reopens the
   * file and skips the header plus the entry offset: with 5 entries and offsets[2] = 100, entry 2
   * starts at 2 + 20 + 100 = 122. Read errors are swallowed.
   */
  private static byte[] readResource(int index, boolean copy) {
    if (index >= 0 && index < resourceCount - 1) {
      int size;
      if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
        return null;
      }
      if (resourceData != null) {
        if (copy) {
          byte[] buf = new byte[size];
          System.arraycopy(resourceData[index], 0, buf, 0, size);
          return buf;
        }
        return resourceData[index];
      }
      byte[] data = null;
      try {
        DataInputStream stream;
        (stream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath))).skipBytes(2 + 4 * resourceCount + resourceOffsets[index]);
        data = new byte[size];
        stream.readFully(data);
        stream.close();
      } catch (Exception ex) {
      }
      System.gc();
      return data;
    }
    return null;
  }

  /**
   * Exceptions from getState are treated as not playing.
   */
  public static final boolean isPlaying() {
    if (soundPlayer != null) {
      try {
        // This reports true only while the player is actually running.
        if (soundPlayer.getState() != Player.STARTED) {
          return false;
        }
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  /**
   * Loads the intro assets from /d1: entry 0 becomes Sprite.sharedData, and entries 1 to 3 become
   * the splash, title and UI sprites. Exceptions are swallowed, so a failed load leaves the later
   * sprites null.
   */
  private static void loadAssets() {
    try {
      Sprite.flags[0] = 0;
      Actor.player = null;
      System.gc();
      Display.getDisplay(cMIDlet.instance).numAlphaLevels();
      loadResource("/d1", true);
      System.gc();
      Sprite.sharedData = readResource(0, false);
      System.gc();
      splashSprite = new Sprite();
      splashSprite.load(readResource(1, false), 0);
      titleSprite = new Sprite();
      titleSprite.load(readResource(2, false), 0);
      System.gc();
      uiSprite = new Sprite();
      uiSprite.load(readResource(3, false), 0);
      uiSprite.init();
      uiSprite.cacheFrames(0, 0, 100, -1);
      uiSprite.cacheFrames(8, 32, 58, -1);
      uiSprite.cacheFrames(9, 32, 58, -1);
      System.gc();
      clearResources();
    } catch (Exception ex) {
    }
  }

  /**
   * Runs once from run, before the game loop. It plays the band and logo animation at about 20 ms
   * a frame, holds three credit pages for 3.5, 3.5 and 2.5 s, shows the loading screen while
   * loadGameAssets runs, and finally opens the sound question menu. Every wait busy-yields on this
   * thread.
   */
  public final void runIntro() {
    setFullScreenMode(true);
    loadAssets();
    long startTime = System.currentTimeMillis();
    gameState = 1;
    // introStep starts at -1, so this runs 129 steps of about 20 ms each. drawIntroLogo only draws
    // from step 10 on.
    while (introStep < 128) {
      renderFrame();
      introStep++;
      do {
        Thread.yield();
      } while (System.currentTimeMillis() - startTime < 20L);
      startTime = System.currentTimeMillis();
    }
    // The splash is dropped once the logo animation ends and is not drawn again.
    splashSprite = null;
    System.gc();
    gameState = 2;
    long creditStartTime = System.currentTimeMillis();
    sceneIndex = 0;
    renderFrame();
    while (System.currentTimeMillis() - creditStartTime < 3500L) {
      Thread.yield();
    }
    creditStartTime = System.currentTimeMillis();
    sceneIndex = 1;
    renderFrame();
    while (System.currentTimeMillis() - creditStartTime < 3500L) {
      Thread.yield();
    }
    creditStartTime = System.currentTimeMillis();
    sceneIndex = 2;
    renderFrame();
    while (System.currentTimeMillis() - creditStartTime < 2500L) {
      Thread.yield();
    }
    System.currentTimeMillis();
    // State 4 makes every advanceProgress call repaint the loading screen.
    gameState = 4;
    loadGameAssets();
    gameState = 6;
    // soundOn is stored in the record store. A saved true makes the first menu open on its first
    // item, otherwise on its second. soundOn is then cleared until the player chooses again.
    int menuStart = soundOn ? 1 : 2;
    soundOn = false;
    // Menu 7 holds items 38 and 39, which set soundOn and go to the press-key screen, so menuStart
    // 1 preselects the sound-on answer.
    setMenu(7, menuStart);
    // Dropping keys for 10 frames keeps the press that ended the intro from choosing an item.
    setKeyDelay(10);
  }

  /**
   * Loads everything the menus and play need while the loading screen tracks progress. That covers
   * the saved record, the /s0 menu sprites, the 18 /s2 game sprites with 8 patched player
   * palettes, the sine table and two text tables from /d2, then the actor lists and the menu
   * backdrop. advanceProgress runs 47 times in all. resetLevel and drawMenuBackground need camera
   * and the actor arrays, so those are created just before them.
   */
  private void loadGameAssets() {
    syncRecords(false);
    version = cMIDlet.instance.getAppProperty(versionKey);
    System.gc();
    progress = 0;
    try {
      // /s0 entries 0 to 2 are loaded here; entry 3 is read on demand by the ending screens.
      loadResource("/s0", true);
      menuSprites = new Sprite[4];
      for (int i = 0; i < 4; i++) {
        if (i != 3) {
          menuSprites[i] = new Sprite();
          menuSprites[i].load(readResource(i, false), 0);
          releaseResource(i);
          if (i == 0) {
            // Palette 1 is a shaded copy of palette 0. drawLoadingScreen draws the logo in it and
            // reveals the normal palette over it as loading advances.
            menuSprites[0].palettes[1] = Sprite.shadePalette(4, menuSprites[0].palettes[0]);
            menuSprites[0].paletteCount = 2;
            screenFlags = -1;
          }
          if (i == 2) {
            screenFlags = -1;
          }
          advanceProgress();
        }
      }
      clearResources();
    } catch (Exception ex) {
    }
    advanceProgress();
    menuSprites[1].cacheFrames(0, 0, 12, -1);
    System.gc();
    try {
      loadResource("/s2", true);
      sprites = new Sprite[18];
      for (int i = 0; i < 18; i++) {
        sprites[i] = new Sprite();
        sprites[i].load(readResource(i, false), 0);
        releaseResource(i);
        advanceProgress();
      }
      // Entries 18 to 25 are patches, one per extra player palette.
      byte[][] patchData = new byte[8][];
      for (int i = 0; i < 8; i++) {
        patchData[i] = readResource(18 + i, false);
      }
      clearResources();
      Sprite playerSprite;
      (playerSprite = sprites[0]).paletteCount = 9;
      for (int i = 1; i <= 8; i++) {
        playerSprite.palettes[i] = Sprite.shadePalette(4, playerSprite.palettes[0]);
      }
      playerSprite.cacheFrames(0, 0, -1, -1);
      for (int i = 0; i < 8; i++) {
        playerSprite.cacheFrames(i + 1, 0, -1, 0);
        playerSprite.applyPatch(i + 1, 0, patchData[i]);
      }
      // After caching, the source image data, offsets and palettes are dropped to free memory.
      playerSprite.imageData = null;
      playerSprite.frameOffsets = null;
      playerSprite.palettes = null;
      System.gc();
      advanceProgress();
      // The other 17 sprites are cached with their base palette and drop their source data the
      // same way.
      for (int i = 1; i < 18; i++) {
        sprites[i].cacheFrames(0, 0, -1, -1);
        sprites[i].imageData = null;
        sprites[i].frameOffsets = null;
        sprites[i].palettes = null;
        System.gc();
        advanceProgress();
      }
    } catch (Exception ex) {
    }
    loadResource("/d2", true);
    advanceProgress();
    // 181 little-endian shorts read from /d2 entry 0 into Actor.sineTable.
    Actor.sineTable = new short[181];
    byte[] shapeData = readResource(0, false);
    for (int i = 0; i <= 180; i++) {
      Actor.sineTable[i] = (short) ((shapeData[2 * i + 1] & 0xff) << 8 | shapeData[2 * i] & 0xff);
    }
    advanceProgress();
    // Text tables 0 and 1 take two entries each; table 3 is loaded per level by loadLevel.
    TextTable.load(0, readResource(1, false), readResource(2, false));
    releaseResource(1);
    releaseResource(2);
    advanceProgress();
    TextTable.load(1, readResource(3, false), readResource(4, false));
    releaseResource(3);
    releaseResource(4);
    advanceProgress();
    // backAttributes keeps its own reference, so clearing the pack below does not free it.
    backAttributes = readResource(5, false);
    advanceProgress();
    clearResources();
    staticActors = new Actor[48];
    backActors = new Actor[48];
    actors = new Actor[128];
    frontActors = new Actor[128];
    enemies = new Actor[128];
    hazards = new Actor[128];
    camera = new Actor();
    Actor.camera = camera;
    player = new Actor(Actor.PLAYER, 0, 0, 0, null);
    Actor.player = player;
    // Needs camera and the actor arrays created just above; it clears the lists and the level
    // fields.
    resetLevel();
    advanceProgress();
    // Loads level 11 and renders the menu backdrop into offImage, so drawMainMenu finds level 11
    // already loaded.
    drawMenuBackground(offGraphics);
    advanceProgress();
    // Leaves loading mode; advanceProgress does nothing from here on.
    progress = -1;
    lastFrameTime = System.currentTimeMillis();
    System.gc();
    // Holds the last loading frame for at least 400 ms after lastFrameTime.
    waitUntil(400L);
  }

  /**
   * Busy-yields until the given number of milliseconds has passed since lastFrameTime.
   */
  private static void waitUntil(long milliseconds) {
    while (System.currentTimeMillis() - lastFrameTime < milliseconds) {
      Thread.yield();
    }
  }

  /**
   * Thread body: the intro, then one renderFrame per frame until an action sets gameState to 0,
   * then saving and destroying the MIDlet. Only action 34 sets gameState to 0.
   */
  public final void run() {
    Thread.yield();
    runIntro();
    tick = 0;
    sound.start();
    while (gameState != 0) {
      // While paused, the loop spins without yielding or rendering until showNotify clears the
      // flag.
      if (paused) {
        continue;
      }
      Thread.yield();
      if (keyDelay > 0) {
        keyDelay--;
      }
      long frameStart = System.currentTimeMillis();
      if (resetFlag) {
        resetFlag = false;
      }
      lastFrameTime = frameStart;
      renderFrame();
      // Frames are paced by busy-yielding. At frameDelayFactor 1 the target is 1000 / 14 = 71 ms, about 14
      // frames per second, and a larger frameDelayFactor slows the game by the same factor.
      while (System.currentTimeMillis() - frameStart < frameDelayFactor * 1000 / 14) {
        Thread.yield();
      }
    }
    syncRecords(true);
    cMIDlet.instance.destroyApp(true);
  }

  /**
   * repaint followed by serviceRepaints makes paint run before this returns, so one frame's logic
   * and drawing finish on this thread inside paint.
   */
  private void renderFrame() {
    System.gc();
    repaint();
    serviceRepaints();
  }

  /**
   * Each call is one frame: it latches key edges, dispatches to the handler for gameState and then
   * retires released keys. canvasGraphics is valid only between those points.
   */
  public final void paint(Graphics g) {
    if (painting) {
      return;
    }
    painting = true;
    // keyJustPressed gets the bits present in keyDown that were not held at the previous paint, which
    // is the keys that went down since then. Every handler reads edges from it, so this must run
    // before any state code below.
    keyJustPressed = ~keyHeld & keyDown;
    keyHeld = keyDown;
    // Paused frames still update the key state, so no stale edge is left over on resume.
    if (paused) {
      painting = false;
      return;
    }
    canvasGraphics = g;
    setClipScreen(0, 0, 240, 320);
    switch (gameState) {
      case 1:
        drawIntroLogo();
        break;

      case 2:
        drawCopyrightScreen();
        break;

      case 4:
        drawLoadingScreen();
        break;

      case 5:
        drawPressKey();
        break;

      case 6:
        drawMainMenu();
        break;

      case 7:
        drawHighScores();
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
        drawGame();
        break;

      case 17:
        drawPauseOverlay();
        break;

      case 18:
        drawLevelEnding();
        break;

      case 19:
        drawScoreScreen();
        break;

      case 20:
        drawMessage();
        break;

      case 21:
        drawNotice();
        break;

      // Reached after the story ending message. The first time, maxRound becomes 15 and message 70
      // stays until a key, returning here. The next pass, or the first one if maxRound is already
      // 15, opens the credits with the main menu state pushed, so leaving them returns to it.
      case 22:
        if (maxRound < 15) {
          stateTimer = 0;
          maxRound = 15;
          showMessage(getText(1, 70), -1L, 22);
          break;
        }
        stateTimer = 0;
        gameState = 6;
        pushState();
        initCredits();
        break;

      default:
        break;
    }
    // A key pressed and released between two paints has set keyUp in keyReleased. keyDown is held
    // until this paint has seen it and cleared only now, so a quick tap still counts for one
    // frame.
    if (keyUp != 0) {
      keyDown = 0;
    }
    keyUp = 0;
    canvasGraphics = null;
    painting = false;
  }

  private static void initBars() {
    int index = 0;
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 20; j++) {
        int d;
        if ((d = j - 10) < 0) {
          d = -d;
        }
        int sq = d * d;
        bandInsets[index++] = Math.abs(random.nextInt() % 50) + i * 20 + sq;
        bandInsets[index++] = Math.abs(random.nextInt() % 50) + i * 20 + sq;
      }
    }
  }

  /**
   * Draws the first count bands as horizontal lines at y 150 to 169, each inset reduced by offset
   * * 10. Later bands have larger insets, so their narrower lines are drawn over earlier ones.
   * Lines whose ends have crossed are skipped.
   */
  private static void drawBars(int count, int offset) {
    int index = 0;
    for (int i = 0; i < count; i++) {
      canvasGraphics.setColor(colors[i]);
      for (int j = 0; j < 20; j++) {
        int x1 = bandInsets[index++] - offset * 10;
        int x2 = 240 - bandInsets[index++] + offset * 10;
        if (x1 < x2) {
          canvasGraphics.drawLine(x1, 150 + j, x2, 150 + j);
        }
      }
    }
  }

  /**
   * Step 10 clears the screen and creates the bands. Steps 11 to 14 draw 2, 4, 6 and 8 bands with
   * offsets 14, 10, 6 and 2; steps 15 to 18 draw the same counts with offsets 2, 4, 6 and 8. From
   * step 19 the splash frame replaces them.
   */
  private static void drawIntroLogo() {
    if (introStep == 10) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
    }
    if (introStep == 10) {
      initBars();
    }
    // The band strip is cleared each step because drawBars draws the bands again from scratch.
    if (introStep >= 11 && introStep <= 19) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 140, 240, 40);
    }
    if (introStep >= 11 && introStep <= 14) {
      int s;
      drawBars(s = (introStep - 10) * 2, 2 * (9 - s));
    }
    if (introStep >= 15 && introStep <= 18) {
      int s;
      drawBars(s = (introStep - 14) * 2, s);
    }
    if (introStep >= 19) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
      splashSprite.drawFrame(canvasGraphics, 0, 120, 160, 0, 0, 0);
    }
  }

  /**
   * Draws the credit page chosen by sceneIndex on black; page 2 also shows the title picture.
   */
  private static void drawCopyrightScreen() {
    canvasGraphics.setColor(0xff000000);
    canvasGraphics.fillRect(0, 0, 240, 320);
    uiSprite.palette = 3;
    if (sceneIndex == 2) {
      titleSprite.drawFrame(canvasGraphics, 0, 120, 180, 0, 0, 0);
      uiSprite.drawText(canvasGraphics, creditTexts[sceneIndex], 120, 192, 17);
      return;
    }
    uiSprite.drawText(canvasGraphics, creditTexts[sceneIndex], 120, 160, 3);
  }

  /**
   * Counts one loading step and repaints at once, so loaders on the run thread show progress
   * between steps.
   */
  public final void advanceProgress() {
    if (progress >= 0) {
      progress++;
      renderFrame();
    }
  }

  /**
   * Redraws the whole loading screen each step. The bar has 31 cells lit in proportion to progress
   * out of 48, and the logo is revealed from the top through a clip 20 * progress / 48 px tall.
   * Example: progress 24 lights 15 cells and reveals 10 px.
   */
  private static void drawLoadingScreen() {
    int bar;
    if ((bar = 31 * progress / 48) < 0) {
      bar = 0;
    }
    if (bar > 31) {
      bar = 31;
    }
    if (lastProgressBar != bar) {
      screenFlags |= 2;
    }
    try {
      setClipScreen(0, 0, 240, 320);
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
      if (menuSprites != null) {
        if (menuSprites[0] != null) {
          menuSprites[0].palette = 1;
          menuSprites[0].drawFrame(canvasGraphics, 0, 120, 140, 0, 0, 0);
          menuSprites[0].palette = 0;
        }
        if (menuSprites[2] != null) {
          menuSprites[2].drawFrame(canvasGraphics, 0, 120, 0, 0, 0, 0);
          menuSprites[2].drawFrame(canvasGraphics, 1, 120, 320, 0, 0, 0);
        }
      }
      canvasGraphics.setColor(7798784);
      canvasGraphics.drawRect(41, 279, 157, 7);
      canvasGraphics.setColor(3342336);
      for (int i = 0; i < 31; i++) {
        canvasGraphics.fillRect(43 + i * 5, 281, 4, 4);
      }
      // Resetting lastProgressBar to 0 here means every lit cell is redrawn over the freshly
      // cleared bar.
      lastProgressBar = 0;
      if (menuSprites != null && menuSprites[0] != null) {
        setClipScreen(0, 140, 240, 20 * progress / 48);
        menuSprites[0].drawFrame(canvasGraphics, 0, 120, 140, 0, 0, 0);
        setClipScreen(0, 0, 240, 320);
      }
      canvasGraphics.setColor(13369344);
      for (int i = lastProgressBar; i < bar; i++) {
        canvasGraphics.fillRect(43 + i * 5, 281, 4, 4);
      }
      lastProgressBar = bar;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    screenFlags = 0;
  }

  /**
   * Shows the logo with text 183 and leaves for the main menu as soon as any key is held.
   */
  private static void drawPressKey() {
    screenFlags = 0;
    canvasGraphics.setColor(0);
    canvasGraphics.fillRect(0, 0, 240, 320);
    menuSprites[0].drawFrame(canvasGraphics, 0, 120, 140, 0, 0, 0);
    menuSprites[2].drawFrame(canvasGraphics, 0, 120, 0, 0, 0, 0);
    menuSprites[2].drawFrame(canvasGraphics, 1, 120, 320, 0, 0, 0);
    uiSprite.palette = 0;
    uiSprite.drawString(canvasGraphics, getText(1, 183), 120, 288, 33);
    if (keyHeld != 0) {
      gameState = 6;
      setMenu(0, 1);
      stateTimer = 0;
      screenFlags = -1;
      setKeyDelay(10);
    }
  }

  // Label id 48 means no soft key
  private static void drawSoftKeys(Graphics g, int leftLabel, int rightLabel) {
    // The left label sits at x 2 and the right label at x 238 along the bottom edge; the caller
    // decides which key triggers each.
    if (leftLabel != 48) {
      uiSprite.palette = 0;
      uiSprite.drawString(g, getText(0, leftLabel), 2, 319, 36);
    }
    if (rightLabel != 48) {
      uiSprite.palette = 0;
      uiSprite.drawString(g, getText(0, rightLabel), 238, 319, 40);
    }
  }

  /**
   * Saves the current state, menu and cursor, then resets menuPos and stateTimer so the next
   * screen starts fresh. The stack has 8 slots, and each push must be matched by one popState.
   */
  public static final void pushState() {
    stackDepth++;
    stackState[stackDepth] = gameState;
    stackMenu[stackDepth] = menuIndex;
    stackPos[stackDepth] = menuPos;
    menuPos = 1;
    stateTimer = 0;
  }

  /**
   * Returns to the saved state and menu; setMenu recounts the items and moves the cursor off an
   * item that is now disabled.
   */
  public static final void popState() {
    gameState = stackState[stackDepth];
    setMenu(stackMenu[stackDepth], stackPos[stackDepth]);
    stackDepth--;
    stateTimer = 0;
  }

  private static void pushAndSet(int menu) {
    pushState();
    setMenu(menu, 1);
  }

  // Item bit 0x10000 marks a disabled item, 0x20000 a hidden one
  private static void setMenu(int menu, int pos) {
    // Counts visible and selectable items. If any item is selectable, it then advances pos to the
    // first enabled item, wrapping to 1. Example: menu 2 with item 15 disabled ends on pos 2 when
    // asked for pos 1. With nothing selectable, pos is left as given.
    menuIndex = menu;
    menuPos = pos;
    currentMenu = menus[menu];
    visibleCount = 0;
    selectableCount = 0;
    for (int i = 1; i <= currentMenu.length - 3; i++) {
      if ((currentMenu[i] & 0x20000) == 0) {
        visibleCount++;
        if ((currentMenu[i] & 0x10000) == 0) {
          selectableCount++;
        }
      }
    }
    if (selectableCount > 0) {
      while ((currentMenu[menuPos] & 0x30000) != 0) {
        menuPos++;
        if (menuPos > currentMenu.length - 3) {
          menuPos = 1;
        }
      }
    }
  }

  /**
   * The toggle options 17, 19 and 21 show their own text when on and text id + 1 when off.
   */
  public static final String menuLabel(int id) {
    if (id == 17) {
      return getText(0, soundOn ? id : id + 1);
    }
    if (id == 19) {
      return getText(0, vibrationOn ? id : id + 1);
    }
    if (id == 21) {
      return getText(0, hintsOn ? id : id + 1);
    }
    return getText(0, id);
  }

  /**
   * Draws 16 lines on the same row, each narrower and brighter than the last. i = 0 spans all 240
   * px and i = 15 only x 112 to 127, so the divider is brightest in the middle.
   */
  private static void drawDivider(Graphics g, int y) {
    for (int i = 0; i < 16; i++) {
      int c = 15 + (i << 4);
      g.setColor(c, c, c);
      int half = 120 - (i * 120 >> 4);
      g.drawLine(120 - half, y, 120 + half - 1, y);
    }
  }

  /**
   * Lays out items 16 px apart, centred on centerY, with the title and a divider above them unless
   * the title is 48. Example: menu 1 at centerY 155 has 2 visible items, so top starts at 139, the
   * title moves it to 149 and is drawn at 129, and the items land at 152 and 168. drawCursor
   * repeats this arithmetic and must stay in step with it.
   */
  private static void drawMenuList(Graphics g, int centerY) {
    setClip(g, 0, 0, 240, 320);
    int top = centerY - visibleCount * 16 / 2;
    if ((currentMenu[0] & 0xffff) != 48) {
      top += 10;
      uiSprite.palette = 6;
      uiSprite.drawString(g, menuLabel(currentMenu[0] & 0xffff), 120, top - 20, 17);
      drawDivider(g, top - 4);
    }
    top -= 13;
    uiSprite.palette = 8;
    int row = 1;
    for (int i = 1; i <= currentMenu.length - 3; i++) {
      int item;
      if (((item = currentMenu[i]) & 0x20000) == 0) {
        // Disabled items use palette 7, and the palette goes back to 8 for the next item.
        if ((item & 0x10000) != 0) {
          uiSprite.palette = 7;
        }
        uiSprite.drawString(g, menuLabel(item & 0xffff), 120, top + row * 16, 17);
        if ((item & 0x10000) != 0) {
          uiSprite.palette = 8;
        }
        row++;
      }
    }
  }

  /**
   * Draws the selected label in palette 9 over the copied backdrop. Its row is menuPos minus the
   * hidden items before it, so hidden items leave no gap.
   */
  private static void drawCursor(Graphics g, int centerY) {
    if (selectableCount <= 0) {
      return;
    }
    int top = centerY - visibleCount * 16 / 2 - 13;
    if ((currentMenu[0] & 0xffff) != 48) {
      top += 10;
    }
    int row = menuPos;
    for (int i = 1; i < menuPos; i++) {
      if ((currentMenu[i] & 0x20000) != 0) {
        row--;
      }
    }
    uiSprite.palette = 9;
    uiSprite.drawString(g, menuLabel(currentMenu[menuPos] & 0xffff), 120, top + row * 16, 17);
    cursorTick++;
    setClip(g, 0, 0, 240, 320);
  }

  /**
   * Works on edge bits. Mask 0x404 (key code -1 or the 2 key) moves up and 0x900 (-2 or 8) moves
   * down, skipping hidden and disabled items with wrap-around. Key code -6 runs the left soft key
   * action, -7 the right one, and 0x4020 (-5 or 5) the selected item. On the main and pause menus
   * it also tracks the cheat sequence.
   */
  private static void handleMenuInput() {
    if (selectableCount > 0) {
      if ((keyJustPressed & 0x404) != 0) {
        sound.soundId = 6;
        sound.play(true);
        do {
          menuPos--;
          if (menuPos <= 0) {
            menuPos = currentMenu.length - 3;
          }
        } while ((currentMenu[menuPos] & 0x30000) != 0);
        cursorTick = 0;
      } else if ((keyJustPressed & 0x900) != 0) {
        sound.soundId = 6;
        sound.play(true);
        do {
          menuPos++;
          if (menuPos > currentMenu.length - 3) {
            menuPos = 1;
          }
        } while ((currentMenu[menuPos] & 0x30000) != 0);
        cursorTick = 0;
      }
    }
    if ((keyJustPressed & 0x8000) != 0) {
      if (currentMenu[currentMenu.length - 2] != 48) {
        sound.soundId = 5;
        sound.play(true);
        runAction(currentMenu[currentMenu.length - 2]);
      }
    } else if ((keyJustPressed & 0x10000) != 0) {
      if (currentMenu[currentMenu.length - 1] != 48) {
        sound.soundId = 5;
        sound.play(true);
        runAction(currentMenu[currentMenu.length - 1]);
      }
    } else if ((keyJustPressed & 0x4020) != 0 && selectableCount > 0) {
      sound.soundId = 5;
      sound.play(true);
      runAction(currentMenu[menuPos]);
    }
    // Each key of cheatKeys must follow within 2000 ms, and a wrong key or a gap restarts from the
    // first; per mapKey the sequence is star, pound, 1, 3. On completion the mode flips, a 3 s
    // message appears over this menu, and the cursor goes back to the first item.
    if (menuIndex == 0 || menuIndex == 5) {
      long now;
      if ((now = System.currentTimeMillis()) - cheatTime > 2000L) {
        cheatTime = now;
        cheatStep = 0;
      }
      if (keyJustPressed != 0) {
        if ((keyJustPressed & cheatKeys[cheatStep]) != 0) {
          cheatTime = now;
          cheatStep++;
          if (cheatStep == cheatKeys.length) {
            cheatStep = 0;
            toggleCheat();
            if (cheatMode) {
              cheatOnMessage = true;
              showMessage(getText(1, 73), 3000L, gameState);
            } else {
              cheatOffMessage = true;
              showMessage(getText(1, 74), 3000L, gameState);
            }
            setMenu(menuIndex, 1);
            stateTimer = 0;
            return;
          }
        } else {
          cheatTime = now;
          cheatStep = 0;
        }
      }
    }
  }

  /**
   * Executes a menu action code; disabled items do nothing. Codes open submenus (2, 3, 4, 5, 7,
   * 9), open screens (6, 8, 24 to 26), start play (11, 12, 14, 15), toggle options (17, 19, 21),
   * resume (29), restart (30), quit to the menu (31), exit (34), go back (35, 41), answer the
   * sound question (38, 39) or run the selected item (42).
   */
  private static void runAction(int action) {
    if ((action & 0x10000) != 0) {
      return;
    }
    int code;
    switch (code = action & 0xffff) {
      case 2:
      case 46:
        pushAndSet(0);
        return;

      case 3:
        // updateUnlocks runs before these menus open, so their disabled items match the saved
        // progress.
        updateUnlocks();
        pushAndSet(1);
        return;

      case 4:
        updateUnlocks();
        pushAndSet(2);
        return;

      case 5:
        pushAndSet(3);
        return;

      case 6:
        pushState();
        gameState = 7;
        return;

      case 7:
        pushAndSet(4);
        return;

      case 8:
        pushState();
        initCredits();
        return;

      case 9:
        pushAndSet(6);
        menuPos = 2;
        return;

      // Goes through world select, which skips straight to level select when only one level is
      // unlocked.
      case 11:
        pushState();
        challengeMode = false;
        gameState = 11;
        return;

      // Item 12 is disabled until a second level is unlocked; it loads currentLevel directly.
      case 12:
        pushState();
        challengeMode = false;
        gameState = 15;
        return;

      // A new challenge resets the run to round 1; code 15 continues from the saved round.
      case 14:
        pushState();
        challengeMode = true;
        applyStartFlags(1);
        gameState = 14;
        return;

      case 15:
        pushState();
        challengeMode = true;
        gameState = 14;
        return;

      case 17:
        soundOn = !soundOn;
        if (soundOn) {
          sound.soundId = 5;
          sound.play(true);
        }
        // Options are saved as soon as they change.
        syncRecords(true);
        stateTimer = 0;
        return;

      case 19:
        vibrationOn = !vibrationOn;
        if (vibrationOn) {
          sound.soundId = -1;
          sound.play(true);
        }
        syncRecords(true);
        stateTimer = 0;
        return;

      case 21:
        hintsOn = !hintsOn;
        syncRecords(true);
        stateTimer = 0;
        if (!hintsOn) {
          clearHint();
          return;
        }
        break;

      case 24:
        pushState();
        openHelp(0, -1);
        return;

      case 25:
        pushState();
        openHelp(1, -1);
        return;

      case 26:
        pushState();
        gameState = 9;
        rangeMin = 0;
        rangeMax = 2;
        sceneIndex = 0;
        return;

      // Resume: the pause menu was pushed over play, so popping returns to state 16, and the
      // screen and HUD are fully redrawn.
      case 29:
        setKeyDelay(10);
        screenFlags = -1;
        dirtyFlags = -1;
        popState();
        return;

      // Restart: pops back into play and starts over, from round 1 in the challenge or with a
      // fresh spawn of the level otherwise.
      case 30:
        setKeyDelay(10);
        popState();
        if (challengeMode) {
          applyStartFlags(255);
          return;
        }
        applyLoadFlags(255);
        return;

      // Quit to menu: clears the level, pops the pause and play states (and level select when
      // currentLevel is 9), then shows text 75. Its duration of 0 ends the message on its first
      // frame, which returns to the state found under those pops.
      case 31:
        resetLevel();
        updateUnlocks();
        if (gameState == 17) {
          popState();
        }
        if (gameState == 16) {
          popState();
        }
        if (gameState == 12 && currentLevel == 9) {
          popState();
        }
        setKeyDelay(10);
        showMessage(getText(1, 75), 0L, gameState);
        return;

      case 34:
        gameState = 0;
        return;

      case 35:
      // Back: also frees the credit strips, which are only allocated while the credits are shown.
      case 41:
        popState();
        textGraphics = null;
        textGraphics2 = null;
        textImage = null;
        textImage2 = null;
        System.gc();
        return;

      // Sound question answers: save the choice and go to the press-key screen.
      case 38:
        soundOn = true;
        sound.soundId = 0;
        sound.play(true);
        syncRecords(true);
        gameState = 5;
        screenFlags = -1;
        setKeyDelay(10);
        return;

      case 39:
        soundOn = false;
        syncRecords(true);
        gameState = 5;
        screenFlags = -1;
        setKeyDelay(10);
        break;

      // The right soft key runs the highlighted item, just as the select keys do.
      case 42:
        if (selectableCount > 0) {
          runAction(currentMenu[menuPos]);
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Disables the continue-challenge item (menus[2][1]) until a round above 1 is saved, and the
   * direct level item (menus[1][1]) until a second level is unlocked, by setting or clearing bit
   * 0x10000.
   */
  private static void updateUnlocks() {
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

  /**
   * Renders the level 11 map from its second row down into g, masks the top 70 px and bottom 40 px
   * in black and draws the logo at the top. Loading level 11 goes through resetLevel, so calling
   * this discards any loaded level and its actors.
   */
  private static void drawMenuBackground(Graphics g) {
    setClip(g, 0, 0, 240, 320);
    if (levelIndex != 11) {
      resetLevel();
      loadLevel(11);
    }
    if (levelIndex == 11) {
      for (int row = 1; row < mapH; row++) {
        int cell = row * mapW;
        int y = row * 20;
        for (int col = 0; col < mapW; col++) {
          drawTile(g, cell, col * 20, y);
          cell++;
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

  /**
   * Builds the backdrop, the menu list and the soft keys into offImage on the first frame. Every
   * frame it then copies the buffer, draws the cursor and handles input.
   */
  private static void drawMainMenu() {
    stateTimer++;
    if (stateTimer == 1) {
      System.gc();
      drawMenuBackground(offGraphics);
      drawMenuList(offGraphics, 155);
      setClipBuffer(0, 0, 240, 320);
      drawSoftKeys(offGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
    }
    setClipScreen(0, 0, 240, 320);
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    drawCursor(canvasGraphics, 155);
    handleMenuInput();
  }

  /**
   * Turning the mode off resets unlocks to bit 1, one level and round 1; turning it on sets every
   * unlock bit, 10 levels and 15 rounds. Either way the result is saved over the stored progress.
   */
  private static void toggleCheat() {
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

  /**
   * Rows are labelled group.level: entry i shows i / 3 + 1 and i % 3 + 1, so i = 4 reads 2.2 and i
   * = 9 reads 4.1. The page is built in offImage once, and key code -6 returns.
   */
  private static void drawHighScores() {
    stateTimer++;
    if ((keyJustPressed & 0x8000) != 0) {
      sound.soundId = 5;
      sound.play(true);
      popState();
      screenFlags = -1;
      return;
    }
    if (stateTimer == 1) {
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0xff000000);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      drawDivider(offGraphics, 80);
      uiSprite.palette = 1;
      uiSprite.drawString(offGraphics, getText(0, 6), 120, 52, 17);
      uiSprite.palette = 0;
      for (int i = 0; i < 10; i++) {
        uiSprite.drawString(offGraphics, String.valueOf(i / 3 + 1), 25, 90 + i * 16, 17);
        uiSprite.drawString(offGraphics, ".", 35, 90 + i * 16, 17);
        uiSprite.drawString(offGraphics, String.valueOf(i % 3 + 1), 43, 90 + i * 16, 17);
        uiSprite.drawString(offGraphics, String.valueOf(highScores[i]), 115, 90 + i * 16, 24);
        int rank;
        // Rank text 107, 108 or 109 depends on the per-level thresholds in midRankScores and
        // topRankScores.
        if (highScores[i] < midRankScores[i]) {
          rank = 107;
        } else if (highScores[i] < topRankScores[i]) {
          rank = 108;
        } else {
          rank = 109;
        }
        uiSprite.drawString(offGraphics, getText(1, rank), 176, 90 + i * 16, 17);
      }
      drawDivider(offGraphics, 258);
      uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 55)).append(bestScore).toString(), 120, 266, 17);
      drawSoftKeys(offGraphics, 41, 48);
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
  }

  /**
   * Sets up the help pager. Mode 0 covers scenes 0 to 6, mode 1 scenes 7 to 15, and a given scene
   * is shown alone. When level 11 is not loaded, only its script data (/l0b entry 23, the entry
   * loadLevel(11) uses) is read, and resetLevel leaves levelIndex at -1, so no map is drawn behind
   * the scenes.
   */
  private static void openHelp(int mode, int scene) {
    if (levelIndex != 11) {
      resetLevel();
      loadResource("/l0b", false);
      scriptData = readResource(23, false);
      clearResources();
    }
    cameraTargetX = 0;
    cameraTargetY = -3686;
    camera.x = cameraTargetX;
    camera.y = cameraTargetY;
    if (mode == 0) {
      rangeMin = 0;
      rangeMax = 6;
    } else {
      rangeMin = 7;
      rangeMax = 15;
    }
    if (scene != -1) {
      rangeMin = scene;
      rangeMax = scene;
      sound.soundId = 4;
      sound.play(true);
    }
    sceneIndex = rangeMin;
    gameState = 8;
    stateTimer = 0;
    startScript(sceneIndex);
  }

  /**
   * Each frame it restarts a finished script, handles paging and steps the script. A single scene
   * waits for key code -7: scene 15 then returns to the main menu, and any other scene goes on to
   * the next level's loader. In the pager, -6 returns, 0x1010 (-3 or 4) pages back and 0x2040 (-4
   * or 6) pages forward, wrapping at the range ends.
   */
  private static void updateHelpScreen() {
    stateTimer++;
    if (!scripted) {
      startScript(sceneIndex);
    }
    if (rangeMin == rangeMax) {
      if ((keyJustPressed & 0x10000) != 0) {
        sound.soundId = 5;
        sound.play(true);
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
      if ((keyJustPressed & 0x8000) != 0) {
        sound.soundId = 5;
        sound.play(true);
        endScript();
        popState();
        return;
      }
      if ((keyJustPressed & 0x1010) != 0) {
        sound.soundId = 6;
        sound.play(true);
        endScript();
        sceneIndex--;
        if (sceneIndex < rangeMin) {
          sceneIndex = rangeMax;
        }
        startScript(sceneIndex);
        stateTimer = 1;
      } else if ((keyJustPressed & 0x2040) != 0) {
        sound.soundId = 6;
        sound.play(true);
        endScript();
        sceneIndex++;
        if (sceneIndex > rangeMax) {
          sceneIndex = rangeMin;
        }
        startScript(sceneIndex);
        stateTimer = 1;
      }
    }
    if (scripted) {
      // letterboxStep 0 lets stepScript run commands at once, without the opening bar animation.
      letterboxStep = 0;
      stepScript();
    }
    if (stateTimer == 1) {
      sceneUnlocked = true;
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0xff000000);
      offGraphics.fillRect(0, 0, 240, 320);
      if (levelIndex == 11) {
        for (int row = 4; row < mapH; row++) {
          int cell = row * mapW;
          int y = row * 20;
          for (int col = 0; col < mapW; col++) {
            drawTile(offGraphics, cell, col * 20, y);
            cell++;
          }
        }
      }
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      drawDivider(offGraphics, 74);
      drawDivider(offGraphics, 292);
      if (sceneIndex >= 0 && sceneIndex < 7) {
        uiSprite.palette = 0;
        uiSprite.drawText(offGraphics, getText(1, 80 + sceneIndex), 120, 40, 3);
      } else if (sceneIndex >= 7 && sceneIndex <= 15) {
        // Scenes 7 to 15 need bit (scene - 7) of Actor.unlocked. For example, scene 10 needs bit
        // 8.
        int bit = 0;
        switch (sceneIndex) {
          case 7:
            bit = 1;
            break;

          case 8:
            bit = 2;
            break;

          case 9:
            bit = 4;
            break;

          case 10:
            bit = 8;
            break;

          case 11:
            bit = 16;
            break;

          case 12:
            bit = 32;
            break;

          case 13:
            bit = 64;
            break;

          case 14:
            bit = 128;
            break;

          case 15:
            bit = 256;
            break;

          default:
            break;
        }
        if ((Actor.unlocked & bit) == 0) {
          sceneUnlocked = false;
        } else {
          uiSprite.palette = 0;
          uiSprite.palette = 0;
          uiSprite.drawText(offGraphics, getText(1, 96 + sceneIndex - 7), 120, 40, 3);
        }
      }
      if (!sceneUnlocked) {
        uiSprite.palette = 2;
        uiSprite.drawText(offGraphics, getText(1, 105), 120, 40, 3);
      }
      if (rangeMin == rangeMax) {
        uiSprite.palette = 2;
        uiSprite.drawString(offGraphics, getText(1, 106), 120, 80, 17);
        drawSoftKeys(offGraphics, 48, 44);
      } else {
        drawPageCounter();
      }
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    // Cutscene actors are drawn over the copied page, clipped to y 65 to 307, and only when the
    // scene is unlocked.
    if (scripted && sceneUnlocked) {
      setClipScreen(0, 65, 240, 243);
      drawScriptObjects();
      // Scene 12 moves the shared player actor to a fixed spot, so drawSparks, which centres on
      // the player, shows there.
      if (sceneIndex == 12 && scriptSteps > 30) {
        player.x = 31488;
        player.y = 53760;
        drawSparks();
      }
      setClipScreen(0, 0, 240, 320);
    }
  }

  /**
   * Info pages rangeMin to rangeMax (0 to 2, set by action 26) show text 77 + sceneIndex; paging
   * works like updateHelpScreen without cutscenes.
   */
  private static void updateInfoPages() {
    stateTimer++;
    if ((keyJustPressed & 0x8000) != 0) {
      sound.soundId = 5;
      sound.play(true);
      popState();
      screenFlags = -1;
      return;
    }
    if ((keyJustPressed & 0x1010) != 0) {
      sound.soundId = 6;
      sound.play(true);
      sceneIndex--;
      if (sceneIndex < rangeMin) {
        sceneIndex = rangeMax;
      }
      stateTimer = 1;
    } else if ((keyJustPressed & 0x2040) != 0) {
      sound.soundId = 6;
      sound.play(true);
      sceneIndex++;
      if (sceneIndex > rangeMax) {
        sceneIndex = rangeMin;
      }
      stateTimer = 1;
    }
    if (stateTimer == 1) {
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0xff000000);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      uiSprite.drawText(offGraphics, getText(1, 77 + sceneIndex), 120, 53, 17);
      drawPageCounter();
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
  }

  /**
   * Draws the arrows and "page / total" into offImage. For sceneIndex 9 in the range 7 to 15 it
   * reads 3 / 9.
   */
  private static void drawPageCounter() {
    sprites[9].drawFrame(offGraphics, 4, 100, 314, 0, 0, 0);
    sprites[9].drawFrame(offGraphics, 0, 140, 314, 0, 0, 0);
    offGraphics.setColor(0xff000000);
    offGraphics.fillRect(100, 310, 41, 10);
    uiSprite.palette = 0;
    uiSprite.drawString(offGraphics, new StringBuffer().append(sceneIndex - rangeMin + 1).append(" / ").append(rangeMax - rangeMin + 1).toString(), 120,
        318, 33);
    drawSoftKeys(offGraphics, 41, 48);
  }

  public static final void initCredits() {
    System.gc();
    try {
      // offImage is replaced by a 150-px wide page. updateCreditsScroll restores the 260x340 tile buffer
      // when leaving.
      offImage = null;
      offGraphics = null;
      System.gc();
      textImage = Image.createImage(150, 360);
      textGraphics = textImage.getGraphics();
      textImage2 = Image.createImage(150, 360);
      textGraphics2 = textImage2.getGraphics();
      rowY = new int[73];
      offImage = Image.createImage(150, 340);
      offGraphics = offImage.getGraphics();
      int y = 0;
      for (int i = 0; i < 73; i++) {
        rowY[i] = -1;
        String line;
        if ((line = getText(1, 110 + i)).length() == 0) {
          y += 12;
        } else if (line.charAt(0) == '*') {
          y += 20;
        } else if (line.charAt(0) == '-') {
          y += 4;
        } else {
          rowY[i] = y;
          y += 12;
        }
        texts[i] = line;
      }
      scrollY = 0;
      stateTimer = 0;
      screenFlags = -1;
      gameState = 10;
      offGraphics.setColor(0xff000000);
      textGraphics.setColor(0xff000000);
      textGraphics2.setColor(0xff000000);
      offGraphics.fillRect(0, 0, 150, 340);
      textGraphics.fillRect(0, 0, 150, 360);
      textGraphics2.fillRect(0, 0, 150, 360);
      setClipBuffer(0, 0, 260, 340);
      for (int i = 0; i < 24; i++) {
        if (rowY[i] != -1) {
          String s1 = texts[i];
          if (i == 2) {
            s1 = new StringBuffer().append(s1).append(version).toString();
          }
          uiSprite.palette = 0;
          uiSprite.drawString(offGraphics, s1, 75, rowY[i], 17);
        }
      }
      for (int i = 24; i < 48; i++) {
        if (rowY[i] != -1) {
          String s1 = texts[i];
          if (i == 2) {
            s1 = new StringBuffer().append(s1).append(version).toString();
          }
          uiSprite.palette = 0;
          uiSprite.drawString(textGraphics, s1, 75, rowY[i] - 340, 17);
          System.out.println(new StringBuffer().append("drawing ").append(s1).append("  ").append(i)
              .append("   ").append(340).toString());
        }
      }
      for (int i = 48; i < 73; i++) {
        if (rowY[i] != -1) {
          String s1 = texts[i];
          if (i == 2) {
            s1 = new StringBuffer().append(s1).append(version).toString();
          }
          uiSprite.palette = 0;
          uiSprite.drawString(textGraphics2, s1, 75, rowY[i] - 680, 17);
          System.out.println(new StringBuffer().append("drawing ").append(s1).append("  ").append(i)
              .append("   ").append(340).toString());
        }
      }
    } catch (Exception exception) {
      LoadingScreen.showLoadingMessage(exception.toString());
    }
  }

  /**
   * Scrolls 2 px per frame, or 6 while any key is held, wrapping at 1325. The strips are drawn at
   * 290 - scrollY plus 0, 340 or 680, clipped to the band between the dividers. Key code -6
   * leaves, frees the strips and recreates the 260 x 340 tile buffer.
   */
  private static void updateCreditsScroll() {
    stateTimer++;
    if ((keyJustPressed & 0x8000) != 0) {
      rowY = null;
      sound.soundId = 5;
      sound.play(true);
      popState();
      offGraphics = null;
      textGraphics = null;
      textGraphics2 = null;
      offImage = null;
      textImage = null;
      textImage2 = null;
      System.gc();
      offImage = Image.createImage(260, 340);
      offGraphics = offImage.getGraphics();
      return;
    }
    if (keyHeld == 0) {
      scrollY += 2;
    } else {
      scrollY += 6;
    }
    if (scrollY >= 1325) {
      scrollY = 0;
    }
    screenFlags = 0;
    setClipScreen(0, 0, 240, 320);
    canvasGraphics.setColor(0xff000000);
    canvasGraphics.fillRect(0, 0, 240, 320);
    drawDivider(canvasGraphics, 24);
    drawDivider(canvasGraphics, 295);
    drawSoftKeys(canvasGraphics, 41, 48);
    setClipScreen(0, 25, 240, 270);
    canvasGraphics.setColor(0xff000000);
    canvasGraphics.fillRect(0, 25, 240, 270);
    canvasGraphics.drawImage(offImage, 45, 270 - scrollY + 20, 20);
    canvasGraphics.drawImage(textImage, 45, 270 - scrollY + 20 + 340, 20);
    canvasGraphics.drawImage(textImage2, 45, 270 - scrollY + 20 + 680, 20);
  }

  /**
   * stateTimer 0 marks entry: the group count and cursor are derived from levelsUnlocked and
   * currentLevel. With a single level this screen hands over without a push, so backing out of
   * level select returns straight to the menu. 0x14020 (-7, -5 or 5) picks the group, -6 goes
   * back, and up and down wrap over the unlocked groups.
   */
  private static void updateWorldSelect() {
    if (stateTimer == 0) {
      // Levels come in groups of three. For example, levelsUnlocked 7 allows groups 0 to 2, and group
      // 3 is shown disabled.
      maxWorld = (levelsUnlocked - 1) / 3;
      selectedWorld = currentLevel / 3;
    }
    if (levelsUnlocked < 2) {
      gameState = 12;
      updateLevelSelect();
      return;
    }
    if ((keyJustPressed & 0x14020) != 0) {
      sound.soundId = 5;
      sound.play(true);
      pushState();
      gameState = 12;
      return;
    }
    if ((keyJustPressed & 0x8000) != 0) {
      sound.soundId = 5;
      sound.play(true);
      popState();
      return;
    }
    if ((keyJustPressed & 0x404) != 0) {
      sound.soundId = 6;
      sound.play(true);
      selectedWorld--;
      if (selectedWorld < 0) {
        selectedWorld = maxWorld;
      }
    }
    if ((keyJustPressed & 0x900) != 0) {
      sound.soundId = 6;
      sound.play(true);
      selectedWorld++;
      if (selectedWorld > maxWorld) {
        selectedWorld = 0;
      }
    }
    stateTimer++;
    if (stateTimer == 1) {
      drawMenuBackground(offGraphics);
      uiSprite.palette = 6;
      uiSprite.drawString(offGraphics, getText(1, 0), 120, 86, 17);
      drawDivider(offGraphics, 103);
      for (int i = 0; i < 4; i++) {
        drawWorldLabel(offGraphics, 113 + 30 * i, i, i > maxWorld ? 7 : 8);
      }
    }
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    drawWorldLabel(canvasGraphics, 113 + 30 * selectedWorld, selectedWorld, 9);
    cursorTick++;
    drawSoftKeys(canvasGraphics, 41, 42);
  }

  private static void drawWorldLabel(Graphics g, int y, int index, int colorId) {
    uiSprite.palette = colorId;
    uiSprite.drawString(g, getText(1, 1 + index), 120, y, 17);
    uiSprite.drawString(g, getText(1, 5 + index), 120, y + 12, 17);
  }

  /**
   * Lists the three levels of selectedWorld, limited to unlocked ones. Example: group 2 with 7
   * levels unlocked gives top 6 and bottom 6, so only level 6 is selectable and levels 7 and 8 are
   * shown in the disabled palette. Group 3, or a profile with one level, skips the list and loads
   * currentLevel at once.
   */
  private static void updateLevelSelect() {
    challengeMode = false;
    int top = selectedWorld * 3;
    int bottom;
    if ((bottom = (selectedWorld + 1) * 3 - 1) > levelsUnlocked - 1) {
      bottom = levelsUnlocked - 1;
    }
    if (stateTimer == 0) {
      if (currentLevel < top) {
        currentLevel = top;
      }
      if (currentLevel > bottom) {
        currentLevel = bottom;
      }
    }
    if (selectedWorld != 3 && levelsUnlocked >= 2) {
      if ((keyJustPressed & 0x14020) != 0) {
        sound.soundId = 5;
        sound.play(true);
        pushState();
        checkpointLevel = -1;
        gameState = 15;
        return;
      }
      if ((keyJustPressed & 0x8000) != 0) {
        sound.soundId = 5;
        sound.play(true);
        popState();
        return;
      }
      if ((keyJustPressed & 0x404) != 0) {
        sound.soundId = 6;
        sound.play(true);
        currentLevel--;
        if (currentLevel < top) {
          currentLevel = bottom;
        }
      }
      if ((keyJustPressed & 0x900) != 0) {
        sound.soundId = 6;
        sound.play(true);
        currentLevel++;
        if (currentLevel > bottom) {
          currentLevel = top;
        }
      }
      stateTimer++;
      if (stateTimer == 1) {
        drawMenuBackground(offGraphics);
        drawWorldLabel(offGraphics, 99, selectedWorld, 6);
        uiSprite.palette = 6;
        uiSprite.drawString(offGraphics, getText(1, 9), 120, 146, 17);
        drawDivider(offGraphics, 163);
        for (int i = 0; i < 3; i++) {
          uiSprite.palette = i + top > bottom ? 7 : 8;
          uiSprite.drawString(offGraphics, getText(1, 10 + i + top), 120, 169 + 16 * i, 17);
        }
      }
      canvasGraphics.drawImage(offImage, 0, 0, 20);
      int row = currentLevel - top;
      uiSprite.palette = 9;
      uiSprite.drawString(canvasGraphics, getText(1, 10 + currentLevel), 120, 169 + 16 * row, 17);
      cursorTick++;
      drawSoftKeys(canvasGraphics, 41, 42);
      return;
    }
    checkpointLevel = -1;
    gameState = 15;
    drawLoadLevel();
  }

  /**
   * Frame 1 clears the level, frame 2 loads level 10 and saves, and from frame 3 text 183 blinks
   * (shown while stateTimer % 8 is 5 to 7) until any held key starts play. Entities are spawned
   * later, by challengeIntro.
   */
  private static void drawLoadChallenge() {
    stateTimer++;
    if (stateTimer == 1) {
      resetLevel();
      System.gc();
    }
    if (stateTimer == 1 || screenFlags != 0) {
      setClipScreen(0, 0, 240, 320);
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
      uiSprite.palette = 0;
      uiSprite.drawString(canvasGraphics, getText(1, 68), 235, 315, 40);
      uiSprite.palette = 8;
      uiSprite.drawString(canvasGraphics, getText(1, 44), 120, 160, 17);
    }
    if (stateTimer == 2) {
      lastFrameTime = System.currentTimeMillis();
      loadLevel(10);
      syncRecords(true);
      setKeyDelay(10);
    }
    if (stateTimer > 2) {
      canvasGraphics.setColor(0xff000000);
      canvasGraphics.fillRect(0, 303, 240, 17);
      if (stateTimer % 8 > 4) {
        uiSprite.palette = 0;
        uiSprite.drawString(canvasGraphics, getText(1, 183), 120, 315, 33);
      }
      if (keyHeld != 0) {
        applyStartFlags(2);
      }
    }
  }

  /**
   * Bit 1 starts a new challenge at round 1 with 100 health, 100 power, 600 clock frames and no
   * score. Bit 2 enters play at phase 0 with a full redraw. Callers pass 255 to do both.
   */
  private static void applyStartFlags(int flags) {
    if ((flags & 1) != 0) {
      round = 1;
      savedHealth = 100;
      savedPower = 100;
      savedTime = 600;
      savedScore = 0;
    }
    if ((flags & 2) != 0) {
      setKeyDelay(10);
      fullRedraw = true;
      clearScreen = true;
      gameState = 16;
      phase = 0;
      phaseTimer = 0;
      sound.soundId = 3;
      sound.play(true);
    }
  }

  /**
   * Frame 1 clears the level and draws the level title, frame 2 loads the map, spawns the entities
   * and saves, and after that any held key enters play.
   */
  private static void drawLoadLevel() {
    stateTimer++;
    if (stateTimer == 1) {
      resetLevel();
      System.gc();
    }
    if (stateTimer == 1 || screenFlags != 0) {
      setClipScreen(0, 0, 240, 320);
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
      uiSprite.palette = 0;
      uiSprite.drawString(canvasGraphics, getText(1, 68), 235, 315, 40);
      selectedWorld = currentLevel / 3;
      drawWorldLabel(canvasGraphics, 56, selectedWorld, 8);
      uiSprite.palette = 8;
      uiSprite.drawString(canvasGraphics, getText(1, 10 + currentLevel), 120, 172, 17);
    }
    if (stateTimer == 2) {
      lastFrameTime = System.currentTimeMillis();
      loadLevel(0 + currentLevel);
      applyLoadFlags(2);
      syncRecords(true);
      setKeyDelay(10);
    }
    if (stateTimer > 2) {
      canvasGraphics.setColor(0xff000000);
      canvasGraphics.fillRect(0, 303, 240, 17);
      if (stateTimer % 8 > 4) {
        uiSprite.palette = 0;
        uiSprite.drawString(canvasGraphics, getText(1, 183), 120, 315, 33);
      }
      if (keyHeld != 0) {
        applyLoadFlags(4);
      }
    }
  }

  /**
   * Bit 1 clears the checkpoint and the actors. Bit 2 spawns the level's entities and zeroes the
   * score tallies. Bit 4 enters play with music chosen by level: sound 1 for levels 0 and 1, 2 for
   * levels 4 and 7, 3 otherwise.
   */
  private static void applyLoadFlags(int flags) {
    if ((flags & 1) != 0) {
      clearCheckpoint();
      clearEntities();
    }
    if ((flags & 2) != 0) {
      spawnEntities();
      deathCount = 0;
      bonusCount = 0;
      pickupCount = 0;
      playTime = 0;
    }
    if ((flags & 4) != 0) {
      setKeyDelay(10);
      fullRedraw = true;
      clearScreen = true;
      gameState = 16;
      switch (currentLevel) {
        case 0:
        case 1:
          sound.soundId = 1;
          sound.play(true);
          return;

        case 4:
        case 7:
          sound.soundId = 2;
          sound.play(true);
          return;

        default:
          sound.soundId = 3;
          sound.play(true);
          break;
      }
    }
  }

  private static void updateChallenge() {
    switch (phase) {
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
        break;

      default:
        break;
    }
  }

  /**
   * The first frame rebuilds the round: the entities of round 0, shared by every round, then those
   * of the current round, with the carried health, power, clock and score restored. It then shows
   * the round and clock for 20 frames and text 62 up to frame 30; the select keys skip each part.
   */
  private static void challengeIntro() {
    phaseTimer++;
    if (phaseTimer == 1) {
      clearCheckpoint();
      clearEntities();
      int currentRound = round;
      // Spawning with round 0 takes only the records before the first round marker; see
      // spawnEntities.
      round = 0;
      spawnEntities();
      round = currentRound;
      spawnEntities();
      // A round never starts at 0 health; 1 is the lowest value carried in.
      if (savedHealth <= 0) {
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
    if (phaseTimer < 20) {
      if ((keyJustPressed & 0x4020) != 0) {
        phaseTimer = 20;
      }
      uiSprite.palette = 0;
      uiSprite.drawString(canvasGraphics, getText(1, 44), 120, 135, 17);
      uiSprite.drawString(canvasGraphics, new StringBuffer().append(getText(1, 45)).append(" ").append(round).append("/").append(15).toString(),
          120, 150, 17);
      // Minutes and seconds of the clock: 600 frames give 60, shown as 1:00.
      int minutes = timeLeft / 10 / 60;
      int seconds = timeLeft / 10 % 60;
      uiSprite.drawString(canvasGraphics,
          new StringBuffer().append(getText(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10)
              .toString(), 120, 165, 17);
      return;
    }
    if (phaseTimer < 30) {
      if ((keyJustPressed & 0x4020) != 0) {
        phaseTimer = 30;
      }
      uiSprite.palette = 0;
      uiSprite.drawString(canvasGraphics, getText(1, 62), 120, 150, 17);
      return;
    }
    phase = 1;
    challengePickups = 0;
    timeBonus = 0;
    roundBonus = 0;
    roundOver = 0;
    phaseTimer = 0;
  }

  /**
   * One challenge frame: key code -7 pauses, the clock runs down, then logic, camera, world, HUD
   * and actor updates run in that order. Death or a clock at 0 ends the round with a banner where
   * -6 quits to the menu and -7 starts over at round 1. Clearing every enemy and flyer shows the
   * clear text for 20 frames, then the results.
   */
  private static void challengePlay() {
    if (!scripted && roundOver == 0 && (keyJustPressed & 0x10000) != 0) {
      sound.soundId = 5;
      sound.play(true);
      pushState();
      gameState = 17;
      setMenu(5, 1);
      screenFlags = -1;
      return;
    }
    timeBonus++;
    if (timeLeft > 0) {
      timeLeft--;
    }
    updateLogic();
    updateCamera();
    drawWorld();
    drawHud();
    updateEntities();
    if (roundOver == 0) {
      if (player.state == Actor.DEAD && player.isAnimDone()) {
        roundOver = 1;
        phaseTimer = 0;
        sound.soundId = 21;
        sound.play(true);
      }
      if (timeLeft == 0) {
        roundOver = 2;
        sound.soundId = 21;
        sound.play(true);
      }
    }
    if (roundOver != 0) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 262, 240, 58);
      canvasGraphics.setColor(7829367);
      canvasGraphics.drawLine(0, 261, 240, 261);
      canvasGraphics.setColor(16777215);
      canvasGraphics.drawLine(0, 260, 240, 260);
      uiSprite.palette = 0;
      uiSprite.drawText(canvasGraphics, getText(1, 63 + roundOver - 1), 120, 287, 3);
      Actor.dying = false;
      drawSoftKeys(canvasGraphics, 31, 30);
      if ((keyJustPressed & 0x8000) != 0) {
        applyStartFlags(1);
        sound.soundId = 5;
        sound.play(true);
        runAction(31);
        return;
      }
      if ((keyJustPressed & 0x10000) != 0) {
        applyStartFlags(255);
      }
      return;
    }
    // phaseTimer 0 here means the clear countdown has not started; with the cheat on, the 7 key
    // clears the round at once.
    if (phaseTimer == 0 && (enemyCount == 0 && flyerCount == 0 || cheatMode && (keyJustPressed & 0x80) != 0)) {
      phaseTimer = 20;
    }
    if (phaseTimer > 0) {
      uiSprite.palette = 0;
      uiSprite.drawString(canvasGraphics, new StringBuffer().append(getText(1, 57)).append(round).append(getText(1, 58)).toString(), 120, 150, 17);
      phaseTimer--;
      if (phaseTimer == 0) {
        phase = 2;
        setKeyDelay(10);
      }
    }
  }

  /**
   * Tallies the round once. timeBonus is timeLeft / 10, and roundBonus is 1000 per round plus 100
   * per time unit and per pickup. Example: round 3 with 250 frames left and 2 pickups gives 25 and
   * 3000 + 2500 + 200 = 5700. The clock gains 400 frames (shown as 40) for the next round, the
   * stats are carried, and 0x14020 moves on.
   */
  private static void challengeResults() {
    if (phaseTimer == 0) {
      phaseTimer = 1;
      timeBonus = timeLeft / 10;
      roundBonus = 1000 * round + 100 * timeBonus + 100 * challengePickups;
      timeLeft += 400;
      scoreTotal += roundBonus;
      if (bestScore < scoreTotal) {
        bestScore = scoreTotal;
        syncRecords(true);
      }
      savedHealth = player.health;
      savedPower = player.params[5];
      savedTime = timeLeft;
      savedScore = scoreTotal;
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
      uiSprite.palette = 12;
      uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 57)).append(round).append(getText(1, 58)).toString(), 120, 70, 17);
      uiSprite.palette = 0;
      drawScoreLine(offGraphics, 95, getText(1, 59), 1000 * round);
      drawScoreLine(offGraphics, 110, new StringBuffer().append(getText(1, 49)).append(challengePickups).toString(), 100 * challengePickups);
      drawScoreLine(offGraphics, 125, new StringBuffer().append(getText(1, 60)).append(timeBonus).append(getText(1, 51)).toString(), 100 * timeBonus);
      drawDivider(offGraphics, 140);
      drawScoreLine(offGraphics, 145, getText(1, 53), roundBonus);
      uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 61)).append(40).append(getText(1, 51)).toString(), 120, 170, 17);
      uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 56)).append(": ").append(scoreTotal).toString(), 120, 195, 17);
      if (bestScore == scoreTotal) {
        uiSprite.palette = 12;
        uiSprite.drawString(offGraphics, getText(1, 54), 120, 210, 17);
      }
      drawSoftKeys(offGraphics, 48, 44);
      screenFlags = -1;
    }
    screenFlags = 0;
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    if ((keyJustPressed & 0x14020) != 0) {
      setKeyDelay(10);
      // Round 15 is last and leads to the ending. Passing maxRound returns to the main menu with a
      // message, and only a completed story raises maxRound to 15.
      if (round == 15) {
        applyStartFlags(1);
        phaseTimer = 0;
        phase = 3;
        return;
      }
      if (round >= maxRound) {
        applyStartFlags(1);
        checkpointLevel = -1;
        resetLevel();
        while (menuIndex != 0) {
          popState();
        }
        messageActive = true;
        showMessage(getText(1, 69), 5000L, gameState);
        return;
      }
      // Next round: phase 0 rebuilds the entities, and dirtyFlags -1 forces a full HUD redraw.
      round++;
      phase = 0;
      phaseTimer = 0;
      dirtyFlags = -1;
    }
  }

  /**
   * Shows the ending picture from /s0 entry 3, loaded only for this draw and dropped right after.
   * On confirm it sets unlock bit 0x100. The first time, help scene 15 follows and then returns to
   * the main menu; otherwise the menu shows text 75.
   */
  private static void challengeEnding() {
    if (phaseTimer == 0) {
      phaseTimer = 1;
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0);
      offGraphics.fillRect(0, 0, 240, 320);
      loadResource("/s0", false);
      byte[] data = readResource(3, false);
      clearResources();
      menuSprites[3] = new Sprite();
      menuSprites[3].load(data, 0);
      menuSprites[3].drawFrame(offGraphics, 0, 120, 160, 0, 0, 0);
      menuSprites[3] = null;
      System.gc();
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
      uiSprite.palette = 0;
      uiSprite.drawText(offGraphics, getText(1, 72), 120, 296, 33);
      drawSoftKeys(offGraphics, 48, 44);
      screenFlags = -1;
    }
    if (screenFlags != 0) {
      screenFlags = 0;
      canvasGraphics.drawImage(offImage, 0, 0, 20);
    }
    if ((keyJustPressed & 0x14020) != 0) {
      sound.soundId = 5;
      sound.play(true);
      Actor.unlocked |= 0x100;
      if ((unlockBits & 0x100) == 0) {
        unlockBits |= 0x100;
        syncRecords(true);
        openHelp(1, 15);
      } else {
        syncRecords(true);
        resetLevel();
        while (menuIndex != 0) {
          popState();
        }
        showMessage(getText(1, 75), 0L, gameState);
      }
      setKeyDelay(10);
      screenFlags = -1;
    }
  }

  /**
   * One story-mode frame. Logic may finish the level and change gameState, in which case the frame
   * stops there. The camera is updated before the world is drawn, and actors update after drawing.
   * Death shows a banner where -6 quits and -7 respawns at the last checkpoint.
   */
  private static void drawGame() {
    System.out.println(new StringBuffer().append(" die: ").append(Actor.dying).toString());
    // Cheat refill on the star key.
    if (cheatMode && roundOver == 0 && (keyJustPressed & 0x40000) != 0) {
      player.health = 100;
      player.params[5] = 100;
      Actor.powerMode = true;
    }
    if (challengeMode) {
      updateChallenge();
      return;
    }
    if (!scripted && roundOver == 0 && (keyJustPressed & 0x10000) != 0) {
      sound.soundId = 5;
      sound.play(true);
      pushState();
      gameState = 17;
      setMenu(5, 1);
      screenFlags = -1;
      return;
    }
    updateLogic();
    if (gameState != 16) {
      return;
    }
    updateCamera();
    drawWorld();
    if (scripted) {
      drawLetterbox();
    } else {
      drawHud();
      if (roundOver == 0) {
        playTime++;
      }
    }
    updateEntities();
    // The black fill covers the frame just drawn, and the HUD is fully redrawn on the next frame.
    if (clearScreen) {
      clearScreen = false;
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
      dirtyFlags = -1;
    }
    if (roundOver == 0 && player.state == Actor.DEAD && player.isAnimDone()) {
      roundOver = 1;
      sound.soundId = 21;
      sound.play(true);
    }
    if (roundOver == 1) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 262, 240, 58);
      canvasGraphics.setColor(7829367);
      canvasGraphics.drawLine(0, 261, 240, 261);
      canvasGraphics.setColor(16777215);
      canvasGraphics.drawLine(0, 260, 240, 260);
      uiSprite.palette = 0;
      uiSprite.drawText(canvasGraphics, getText(1, 76), 120, 287, 3);
      drawSoftKeys(canvasGraphics, 31, 47);
      Actor.dying = false;
      if ((keyJustPressed & 0x8000) != 0) {
        sound.soundId = 5;
        sound.play(true);
        runAction(31);
        return;
      }
      // Retry: the checkpoint data is kept, so spawnEntities places the player at the respawn
      // point and restores the saved actors. On level 9 the second death starts script 1.
      if ((keyJustPressed & 0x10000) != 0) {
        deathCount++;
        clearEntities();
        spawnEntities();
        applyLoadFlags(4);
        if (currentLevel == 9 && deathCount == 2) {
          startScript(1);
        }
      }
      return;
    }
    if (cheatMode && (keyJustPressed & 0x80) != 0) {
      finishLevel(0);
    }
  }

  /**
   * With Actor.frozen set, only the player updates. Otherwise back, main and front actors update
   * when within range 1, and main actors with flag 0x40000000 update wherever they are.
   */
  private static void updateEntities() {
    if (Actor.frozen) {
      player.update();
      return;
    }
    for (int i = 0; i < backCount; i++) {
      if (backActors[i].isInRange(1)) {
        backActors[i].update();
      }
    }
    for (int i = 0; i < actorCount; i++) {
      if ((actors[i].flags & 0x40000000) != 0 || actors[i].isInRange(1)) {
        actors[i].update();
      }
    }
    for (int i = 0; i < frontCount; i++) {
      if (frontActors[i].isInRange(1)) {
        frontActors[i].update();
      }
    }
  }

  /**
   * Pause frame. The world behind, shaded with diagonal lines every 2 px, is redrawn on entry,
   * while shakeTimer lasts, or after the app was hidden. The menu panel is then rebuilt in
   * offImage at 53, 102 (134 x 116) and copied through a clip every frame before the cursor and
   * input. The panel overwrites part of the tile buffer, so fullRedraw makes scrollTiles rebuild
   * it on resume.
   */
  private static void drawPauseOverlay() {
    stateTimer++;
    if (stateTimer == 1 || screenFlags != 0 || shakeTimer > 0 || needRepaint) {
      System.gc();
      if (screenFlags == 0 && shakeTimer <= 0) {
        if (needRepaint) {
          dirtyFlags = -1;
          setClipScreen(0, 0, 240, 320);
          drawWorld();
          if (scripted) {
            drawLetterbox();
          } else {
            drawHud();
          }
          setClipScreen(0, 0, 240, 320);
          canvasGraphics.setColor(0);
          for (int x = -320; x < 240; x += 2) {
            canvasGraphics.drawLine(x, 0, x + 320, 320);
          }
          menuSprites[2].drawFrame(canvasGraphics, 3, 120, 160, 0, 0, 0);
          drawSoftKeys(canvasGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
        }
      } else {
        shakeTimer--;
        drawWorld();
        if (scripted) {
          drawLetterbox();
        } else {
          drawHud();
        }
        setClipScreen(0, 0, 240, 320);
        canvasGraphics.setColor(0);
        for (int x = -320; x < 240; x += 2) {
          canvasGraphics.drawLine(x, 0, x + 320, 320);
        }
        menuSprites[2].drawFrame(canvasGraphics, 3, 120, 160, 0, 0, 0);
        drawSoftKeys(canvasGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
        screenFlags = 0;
      }
      offGraphics.setColor(2826511);
      offGraphics.fillRect(53, 102, 134, 116);
      drawMenuList(offGraphics, 160);
      offGraphics.setColor(4207126);
      offGraphics.drawRect(53, 102, 133, 115);
      menuSprites[2].drawFrame(offGraphics, 3, 120, 160, 0, 0, 0);
      fullRedraw = true;
      dirtyFlags = -1;
    }
    setClipScreen(53, 102, 134, 116);
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    drawCursor(canvasGraphics, 160);
    handleMenuInput();
  }

  /**
   * Ends the level: stops a running cutscene, sets the Actor.unlocked bit for levels 0 to 6 (2 for
   * level 0 up to 128 for level 6), saves and moves to the ending pages. These bits follow
   * updateHelpScreen's 1 << (scene - 7), so level 0 unlocks scene 8. stateTimer -1 makes
   * drawLevelEnding's first pass 0.
   */
  private static void finishLevel(int unused) {
    if (scripted) {
      endScript();
    }
    int bit = 0;
    switch (currentLevel) {
      case 0:
        bit = 2;
        break;

      case 1:
        bit = 4;
        break;

      case 2:
        bit = 8;
        break;

      case 3:
        bit = 16;
        break;

      case 4:
        bit = 32;
        break;

      case 5:
        bit = 64;
        break;

      case 6:
        bit = 128;
        break;

      default:
        break;
    }
    Actor.unlocked |= bit;
    syncRecords(true);
    gameState = 18;
    stateTimer = -1;
  }

  /**
   * Shows the ending pages for levels that have them; the picture comes from /s0 entry 3 and is
   * drawn into offImage once. Each key press shows the next page. After the last page, or for a
   * level without pages, the score screen follows.
   */
  private static void drawLevelEnding() {
    stateTimer++;
    System.gc();
    if (stateTimer == 0) {
      // Only levels 0, 1, 2, 4, 5, 8 and 9 have ending pages. endingIndex picks the text block,
      // its page count and its picture frame. For example, level 4 gives endingIndex 3, texts 30
      // and 31, and frame 0. Other levels go straight to the score screen.
      endingIndex = -1;
      endingPage = 0;
      if (currentLevel == 0) {
        endingIndex = 0;
      }
      if (currentLevel == 1) {
        endingIndex = 1;
      }
      if (currentLevel == 2) {
        endingIndex = 2;
      }
      if (currentLevel == 4) {
        endingIndex = 3;
      }
      if (currentLevel == 5) {
        endingIndex = 4;
      }
      if (currentLevel == 8) {
        endingIndex = 5;
      }
      if (currentLevel == 9) {
        endingIndex = 6;
      }
      if (endingIndex < 0) {
        gameState = 19;
        stateTimer = -1;
        return;
      }
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0xff000000);
      offGraphics.fillRect(0, 0, 240, 320);
      // The level data is released before the picture loads; none of the screens after this one
      // draw the map.
      resetLevel();
      loadResource("/s0", false);
      byte[] data = readResource(3, false);
      clearResources();
      menuSprites[3] = new Sprite();
      menuSprites[3].load(data, 0);
      menuSprites[3].drawFrame(offGraphics, endingPictures[endingIndex], 120, 144, 0, 0, 0);
      menuSprites[3] = null;
      System.gc();
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
    }
    if (stateTimer == 1) {
      sound.soundId = 0;
      sound.play(true);
    }
    if (keyJustPressed != 0) {
      endingPage++;
      if (endingPage >= endingPageCounts[endingIndex]) {
        gameState = 19;
        stateTimer = -1;
        return;
      }
      stateTimer = 1;
    }
    if (stateTimer == 1 || screenFlags != 0) {
      canvasGraphics.drawImage(offImage, 0, 0, 20);
      uiSprite.palette = 8;
      uiSprite.drawText(canvasGraphics, getText(1, endingTextBase[endingIndex] + endingPage), 120, 286, 33);
      drawSoftKeys(canvasGraphics, 48, 44);
    }
  }

  private static void drawScoreLine(Graphics g, int y, String label, int value) {
    uiSprite.drawString(g, label, 10, y, 20);
    uiSprite.drawString(g, String.valueOf(value), 230, y, 24);
  }

  /**
   * Computes the level score once: 1000 per level number counted from 1, 50 per bonus, 100 per
   * pickup, minus playTime / 10 and 500 per death, floored at 0. Example: level index 2 with 3
   * bonuses, 4 pickups, 1200 frames and 1 death gives 3000 + 150 + 400 - 120 - 500 = 2930. It also
   * records a high score, unlocks the next level (at most 10) and builds the page in offImage.
   */
  private static void drawScoreScreen() {
    stateTimer++;
    if (stateTimer == 0) {
      levelScore = 1000 * (1 + currentLevel) + 50 * bonusCount + 100 * pickupCount - playTime / 10 - 500 * deathCount;
      if (levelScore < 0) {
        levelScore = 0;
      }
      newHighScore = false;
      if (levelScore > highScores[currentLevel]) {
        highScores[currentLevel] = levelScore;
        newHighScore = true;
        syncRecords(true);
      }
      if (levelsUnlocked <= currentLevel + 1) {
        levelsUnlocked = currentLevel + 2;
      }
      if (levelsUnlocked > 10) {
        levelsUnlocked = 10;
      }
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
      uiSprite.palette = 12;
      uiSprite.drawString(offGraphics, getText(1, 46), 120, 55, 17);
      uiSprite.palette = 0;
      drawScoreLine(offGraphics, 80, getText(1, 47), 1000 * (1 + currentLevel));
      drawScoreLine(offGraphics, 95, new StringBuffer().append(getText(1, 48)).append(bonusCount).toString(), 50 * bonusCount);
      drawScoreLine(offGraphics, 110, new StringBuffer().append(getText(1, 49)).append(pickupCount).toString(), 100 * pickupCount);
      int seconds = playTime / 10;
      drawScoreLine(offGraphics, 125, new StringBuffer().append(getText(1, 50)).append(seconds).append(getText(1, 51)).toString(), -seconds);
      drawScoreLine(offGraphics, 140, new StringBuffer().append(getText(1, 52)).append(deathCount).toString(), -500 * deathCount);
      drawDivider(offGraphics, 180);
      drawScoreLine(offGraphics, 165, getText(1, 53), levelScore);
      uiSprite.palette = 12;
      int rankY = 190;
      if (newHighScore) {
        uiSprite.drawString(offGraphics, getText(1, 54), 120, 190, 17);
        rankY = 205;
      }
      int rank;
      if (levelScore < midRankScores[currentLevel]) {
        rank = 107;
      } else if (levelScore < topRankScores[currentLevel]) {
        rank = 108;
      } else {
        rank = 109;
      }
      uiSprite.drawString(offGraphics, getText(1, rank), 120, rankY, 17);
      drawSoftKeys(offGraphics, 48, 44);
      screenFlags = -1;
    }
    screenFlags = 0;
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    // On confirm, levels 0 to 6 show their help scene (8 to 14) once, tracked in unlockBits, and
    // that scene's own confirm then loads the next level. Level 9 returns to the main menu with
    // text 71 and then state 22; any other level loads the next one.
    if ((keyJustPressed & 0x14020) != 0) {
      int bit = 0;
      int scene = 0;
      switch (currentLevel) {
        case 0:
          bit = 2;
          scene = 8;
          break;

        case 1:
          bit = 4;
          scene = 9;
          break;

        case 2:
          bit = 8;
          scene = 10;
          break;

        case 3:
          bit = 16;
          scene = 11;
          break;

        case 4:
          bit = 32;
          scene = 12;
          break;

        case 5:
          bit = 64;
          scene = 13;
          break;

        case 6:
          bit = 128;
          scene = 14;
          break;

        default:
          break;
      }
      if ((unlockBits & bit) != 0) {
        bit = 0;
      }
      unlockBits |= bit;
      syncRecords(true);
      if (bit != 0) {
        openHelp(1, scene);
        return;
      }
      if (currentLevel == 9) {
        while (menuIndex != 0) {
          popState();
        }
        stateTimer = -1;
        showMessage(getText(1, 71), -1L, 22);
        return;
      }
      currentLevel++;
      gameState = 15;
      stateTimer = 0;
    }
  }

  // A negative duration shows the text until a key is pressed
  private static void showMessage(String text, long duration, int nextState) {
    // messageStart -1 defers the clock to the first drawn frame. A timed message uses state 20 and
    // an untimed one state 21.
    messageText = text;
    messageDuration = duration;
    messageStart = -1L;
    returnState = nextState;
    if (duration < 0L) {
      gameState = 21;
      screenFlags = -1;
      return;
    }
    gameState = 20;
    screenFlags = 1;
  }

  /**
   * Filled band with black edge lines between the two y values.
   */
  private static void drawBanner(int top, int bottom) {
    canvasGraphics.setColor(-61167);
    canvasGraphics.fillRect(0, top, 240, bottom - top);
    canvasGraphics.setColor(0xff000000);
    canvasGraphics.drawLine(0, top, 240, top);
    canvasGraphics.drawLine(0, bottom, 240, bottom);
  }

  /**
   * Draws the timed message over a backdrop that fits the state beneath. With messageActive it
   * shows the challenge summary, computing the same tally as challengeResults if phaseTimer is
   * still 0. For the cheat messages it redraws the main menu or the pause view. Diagonal stripes
   * and a banner sized to the text follow.
   */
  private static void drawMessage() {
    if (messageActive) {
      if (phaseTimer == 0) {
        phaseTimer = 1;
        timeBonus = timeLeft / 10;
        roundBonus = 1000 * round + 100 * timeBonus + 100 * challengePickups;
        timeLeft += 400;
        scoreTotal += roundBonus;
        if (bestScore < scoreTotal) {
          bestScore = scoreTotal;
          syncRecords(true);
        }
        savedHealth = player.health;
        savedPower = player.params[5];
        savedTime = timeLeft;
        savedScore = scoreTotal;
        setClipBuffer(0, 0, 240, 320);
        offGraphics.setColor(0);
        offGraphics.fillRect(0, 0, 240, 320);
        menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
        menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
        uiSprite.palette = 12;
        uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 57)).append(round).append(getText(1, 58)).toString(), 120, 70,
            17);
        uiSprite.palette = 0;
        drawScoreLine(offGraphics, 95, getText(1, 59), 1000 * round);
        drawScoreLine(offGraphics, 110, new StringBuffer().append(getText(1, 49)).append(challengePickups).toString(), 100 * challengePickups);
        drawScoreLine(offGraphics, 125, new StringBuffer().append(getText(1, 60)).append(timeBonus).append(getText(1, 51)).toString(), 100 * timeBonus);
        drawDivider(offGraphics, 140);
        drawScoreLine(offGraphics, 145, getText(1, 53), roundBonus);
        uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 61)).append(40).append(getText(1, 51)).toString(), 120, 170,
            17);
        uiSprite.drawString(offGraphics, new StringBuffer().append(getText(1, 56)).append(": ").append(scoreTotal).toString(), 120, 195, 17);
        if (bestScore == scoreTotal) {
          uiSprite.palette = 12;
          uiSprite.drawString(offGraphics, getText(1, 54), 120, 210, 17);
        }
        drawSoftKeys(offGraphics, 48, 44);
        screenFlags = -1;
      }
      screenFlags = 0;
      canvasGraphics.drawImage(offImage, 0, 0, 20);
    }
    if (cheatOffMessage || cheatOnMessage) {
      if (menuIndex == 0) {
        stateTimer++;
        if (stateTimer == 1) {
          drawMenuBackground(offGraphics);
          drawMenuList(offGraphics, 155);
          setClipBuffer(0, 0, 240, 320);
          drawSoftKeys(offGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
        }
        setClipScreen(0, 0, 240, 320);
        canvasGraphics.drawImage(offImage, 0, 0, 20);
        drawCursor(canvasGraphics, 155);
      }
      if (menuIndex == 5) {
        stateTimer++;
        if (stateTimer == 1 || screenFlags != 0 || shakeTimer > 0 || needRepaint) {
          System.gc();
          if (screenFlags == 0 && shakeTimer <= 0) {
            if (needRepaint) {
              dirtyFlags = -1;
              setClipScreen(0, 0, 240, 320);
              drawWorld();
              if (scripted) {
                drawLetterbox();
              } else {
                drawHud();
              }
              setClipScreen(0, 0, 240, 320);
              canvasGraphics.setColor(0);
              for (int x = -320; x < 240; x += 2) {
                canvasGraphics.drawLine(x, 0, x + 320, 320);
              }
              menuSprites[2].drawFrame(canvasGraphics, 3, 120, 160, 0, 0, 0);
              drawSoftKeys(canvasGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
            }
          } else {
            shakeTimer--;
            drawWorld();
            if (scripted) {
              drawLetterbox();
            } else {
              drawHud();
            }
            setClipScreen(0, 0, 240, 320);
            canvasGraphics.setColor(0);
            for (int x = -320; x < 240; x += 2) {
              canvasGraphics.drawLine(x, 0, x + 320, 320);
            }
            menuSprites[2].drawFrame(canvasGraphics, 3, 120, 160, 0, 0, 0);
            drawSoftKeys(canvasGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
            screenFlags = 0;
          }
          offGraphics.setColor(2826511);
          offGraphics.fillRect(53, 102, 134, 116);
          drawMenuList(offGraphics, 160);
          offGraphics.setColor(4207126);
          offGraphics.drawRect(53, 102, 133, 115);
          menuSprites[2].drawFrame(offGraphics, 3, 120, 160, 0, 0, 0);
          fullRedraw = true;
          dirtyFlags = -1;
        }
        setClipScreen(53, 102, 134, 116);
        canvasGraphics.drawImage(offImage, 0, 0, 20);
        drawCursor(canvasGraphics, 160);
      }
    }
    if ((screenFlags & 2) != 0) {
      screenFlags &= ~2;
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 240, 320);
    }
    canvasGraphics.setColor(11154227);
    for (int x = -320; x < 240; x += 2) {
      canvasGraphics.drawLine(x, 0, x + 320, 320);
    }
    screenFlags &= ~1;
    uiSprite.measureText(messageText);
    drawBanner(160 - Sprite.textHeight / 2 - 20, 160 + Sprite.textHeight / 2 + 20);
    uiSprite.palette = 0;
    uiSprite.drawText(canvasGraphics, messageText, 120, 160, 3);
    long now = System.currentTimeMillis();
    if (messageStart < 0L) {
      messageStart = now;
    }
    // Closes when the duration passes, or on a key once 1 s has passed. Example: duration 3000
    // closes at 3 s, or on a key after 1 s; duration 0 closes on the first frame.
    if (keyJustPressed != 0 && now - messageStart >= 1000L || now - messageStart >= messageDuration) {
      phaseTimer = 0;
      stateTimer = 0;
      messageActive = false;
      cheatOnMessage = false;
      cheatOffMessage = false;
      gameState = returnState;
      screenFlags = -1;
    }
  }

  /**
   * Static notice built in offImage and closed only by 0x14020 (-7, -5 or 5).
   */
  private static void drawNotice() {
    if (screenFlags != 0) {
      setClipBuffer(0, 0, 240, 320);
      offGraphics.setColor(0xff000000);
      offGraphics.fillRect(0, 0, 240, 320);
      menuSprites[2].drawFrame(offGraphics, 0, 120, 0, 0, 0, 0);
      menuSprites[2].drawFrame(offGraphics, 1, 120, 320, 0, 0, 0);
      uiSprite.palette = 12;
      uiSprite.drawText(offGraphics, messageText, 120, 160, 3);
      drawSoftKeys(offGraphics, 48, 44);
    }
    screenFlags = 0;
    canvasGraphics.drawImage(offImage, 0, 0, 20);
    if ((keyJustPressed & 0x14020) != 0) {
      sound.soundId = 5;
      sound.play(true);
      gameState = returnState;
      screenFlags = -1;
    }
  }

  /**
   * Pickups count toward the challenge bonus or the level tally depending on the mode; the message
   * stays up for 30 frames.
   */
  public static final void collectItem(int messageId) {
    if (challengeMode) {
      challengePickups++;
    } else {
      pickupCount++;
    }
    sound.soundId = 8;
    sound.play(true);
    setHudMessage(messageId, 30);
  }

  public static final void setHudMessage(int messageId, int duration) {
    hudMessageId = messageId;
    hudTimer = duration;
  }

  /**
   * Marking every upper dirty bit redraws the bottom panel and both bars.
   */
  public static final void showHint(int icon) {
    panelHintId = icon;
    dirtyFlags |= 0xffff0000;
  }

  public static final void clearHint() {
    panelHintId = -1;
    dirtyFlags |= 0xffff0000;
  }

  // Redraws only the HUD parts whose dirty bits are set
  private static void drawHud() {
    // hudTimer counts the message down; once it runs out the id becomes -1, which marks the text
    // area dirty.
    if (hudTimer > 0) {
      hudTimer--;
    } else {
      hudMessageId = -1;
    }
    if (hudLastId != hudMessageId) {
      dirtyFlags |= 3;
    }
    int health;
    // Health and power of 0 to 100 scale to 0 to 151 px; health 50 gives 75 px.
    if ((health = player.health * 151 / 100) < 0) {
      health = 0;
    }
    if (health > 151) {
      health = 151;
    }
    if (healthBarWidth != health) {
      dirtyFlags |= 0x20000;
      // A change restarts the flash countdown at 5 or 6, depending on its current parity. Frames
      // with an odd count draw the highlight from 0 to the new width.
      if (healthBarWidth >= 0) {
        if ((healthFlash & 1) != 0) {
          healthFlash = 5;
        } else {
          healthFlash = 6;
        }
        healthFlashFrom = 0;
        healthFlashTo = health;
      }
    }
    if (healthFlash > 0) {
      healthFlash--;
      dirtyFlags |= 0x20000;
    }
    int power;
    if ((power = player.params[5] * 151 / 100) < 0) {
      power = 0;
    }
    if (power > 151) {
      power = 151;
    }
    if (powerBarWidth != power) {
      dirtyFlags |= 0x40000;
      // Power flashes only on a change of more than 4 px.
      if (powerBarWidth >= 0 && Math.abs(powerBarWidth - power) > 4) {
        if ((powerFlash & 1) != 0) {
          powerFlash = 5;
        } else {
          powerFlash = 6;
        }
        powerFlashFrom = 0;
        powerFlashTo = power;
      }
    }
    if (powerFlash > 0) {
      powerFlash--;
      dirtyFlags |= 0x40000;
    }
    if (lastPowerMode != Actor.powerMode) {
      dirtyFlags |= 0x80000;
    }
    if (needRepaint) {
      dirtyFlags = -1;
    }
    setClipScreen(0, 0, 240, 320);
    // Slide: each step is 8 px of black bar. The top bar grows from y 18 and the bottom one rises
    // from y 302; with a hint panel up, the bottom bar reaches up to y 256 instead.
    if (slideState != 0) {
      if (slideState == 1) {
        slideTimer++;
        if (slideTimer >= 4) {
          slideState = 2;
        }
      }
      if (slideState == 3) {
        slideTimer--;
        if (slideTimer <= 0) {
          slideState = 0;
          dirtyFlags |= 0xffff0000;
        }
      }
      if (slideTimer > 0) {
        int height = slideTimer * 8;
        int bottomY = 302 - height;
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 18, 240, height);
        if (panelHintId >= 0) {
          height = 256 - bottomY;
        }
        if (height > 0) {
          canvasGraphics.fillRect(0, bottomY, 240, height);
        }
      }
    }
    Sprite hud = menuSprites[1];
    if ((dirtyFlags & 1) != 0) {
      hud.drawFrame(canvasGraphics, 1, 118, 0, 0, 0, 0);
    }
    // Slots redraw only when their item changes. Item 1 animates with frame tick % 4 folded to 0,
    // 1, 2, 1 and is stored as -1, so it redraws every frame.
    for (int slot = 0; slot < 3; slot++) {
      int item = 0;
      if (Actor.itemCount >= slot) {
        item = Actor.items[slot];
      }
      if ((dirtyFlags & 1) != 0) {
        lastSlotVal[slot] = -1;
      }
      if (item != lastSlotVal[slot]) {
        hud.drawModule(canvasGraphics, 1, 5 + slot * 20, 0, 0);
        Sprite icons = sprites[9];
        switch (item) {
          case 1:
            {
              item = -1;
              int frame;
              if ((frame = tick % 4) > 2) {
                frame = 4 - frame;
              }
              sprites[15].drawFrame(canvasGraphics, frame, 17 + slot * 20, 10, 0, 0, 0);
              break;
            }
          case 2:
            icons.drawFrame(canvasGraphics, 2, 17 + slot * 20, 10, 0, 0, 0);
            break;
          case 4:
            icons.drawFrame(canvasGraphics, 4, 17 + slot * 20, 10, 0, 0, 0);
            break;
          case 5:
            icons.drawFrame(canvasGraphics, 8, 17 + slot * 20, 10, 0, 0, 0);
            break;
          case 6:
            icons.drawFrame(canvasGraphics, 0, 17 + slot * 20, 10, 0, 0, 0);
            break;
          case 8:
            icons.drawFrame(canvasGraphics, 6, 17 + slot * 20, 10, 0, 0, 0);
            break;
          case 9:
            icons.drawFrame(canvasGraphics, 3, 17 + slot * 20, 10, 0, 0, 0);
            break;
          case 10:
            icons.drawFrame(canvasGraphics, 1, 17 + slot * 20, 10, 0, 0, 0);
            break;
          default:
            break;
        }
        lastSlotVal[slot] = item;
      }
    }
    // Without a full top redraw, the old text is first erased with a filled box.
    if ((dirtyFlags & 2) != 0) {
      if ((dirtyFlags & 1) == 0) {
        canvasGraphics.setColor(2826511);
        canvasGraphics.fillRect(66, 0, 102, 11);
      }
      if (hudMessageId >= 0) {
        uiSprite.palette = 13;
        uiSprite.drawString(canvasGraphics, getText(1, hudMessageId), 150, 1, 17);
      }
      hudLastId = hudMessageId;
    }
    hud.drawFrame(canvasGraphics, 0, 118, 0, 0, 0, 0);
    // Challenge clock drawn in the system font, anchored top-right at x 236.
    if (challengeMode) {
      canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      canvasGraphics.setColor(16777215);
      int minutes = timeLeft / 10 / 60;
      int seconds = timeLeft / 10 % 60;
      canvasGraphics.drawString(new StringBuffer().append(minutes).append(":").append(seconds / 10).append(seconds % 10)
          .toString(), 236, 20, 24);
    }
    // A hint replaces the bars with text from table 3. Otherwise the bar, flash and power-mode
    // parts redraw only when their bits are set.
    if (panelHintId >= 0) {
      if ((dirtyFlags & 0x10000) != 0) {
        canvasGraphics.setColor(2826511);
        canvasGraphics.fillRect(0, 256, 240, 64);
        canvasGraphics.setColor(6112796);
        canvasGraphics.drawLine(0, 257, 240, 257);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(0, 256, 240, 256);
        uiSprite.palette = 0;
        uiSprite.drawText(canvasGraphics, getText(3, panelHintId), 120, 288, 3);
        hud.drawModule(canvasGraphics, 18, 232, 314, 0);
      }
    } else {
      if ((dirtyFlags & 0x10000) != 0) {
        hud.drawFrame(canvasGraphics, 3, 118, 320, 0, 0, 0);
      }
      if ((dirtyFlags & 0x20000) != 0) {
        if (health > 0) {
          canvasGraphics.setColor(12255232);
          canvasGraphics.drawLine(48, 308, 48 + health, 308);
          canvasGraphics.drawLine(48, 310, 48 + health, 310);
          canvasGraphics.setColor(16056320);
          canvasGraphics.drawLine(48, 309, 48 + health, 309);
        }
        canvasGraphics.setColor(5177344);
        canvasGraphics.drawLine(48 + health, 308, 201, 308);
        canvasGraphics.drawLine(48 + health, 310, 201, 310);
        canvasGraphics.setColor(8781824);
        canvasGraphics.drawLine(48 + health, 309, 201, 309);
        if (healthFlash % 2 == 1) {
          canvasGraphics.setColor(13421772);
          canvasGraphics.drawLine(48 + healthFlashFrom, 308, 48 + healthFlashTo + 2, 308);
          canvasGraphics.drawLine(48 + healthFlashFrom, 310, 48 + healthFlashTo + 2, 310);
          canvasGraphics.setColor(16777215);
          canvasGraphics.drawLine(48 + healthFlashFrom, 309, 48 + healthFlashTo + 2, 309);
        }
        if (health > 0) {
          hud.drawFrame(canvasGraphics, 5, 48 + health, 308, 0, 0, 0);
        }
        healthBarWidth = health;
      }
      if ((dirtyFlags & 0x40000) != 0) {
        if (power > 0) {
          canvasGraphics.setColor(47093);
          canvasGraphics.drawLine(48, 313, 48 + power, 313);
          canvasGraphics.drawLine(48, 315, 48 + power, 315);
          canvasGraphics.setColor(36027);
          canvasGraphics.drawLine(48, 314, 48 + power, 314);
        }
        canvasGraphics.setColor(18822);
        canvasGraphics.drawLine(48 + power, 313, 201, 313);
        canvasGraphics.drawLine(48 + power, 315, 201, 315);
        canvasGraphics.setColor(11087);
        canvasGraphics.drawLine(48 + power, 314, 201, 314);
        if (powerFlash % 2 == 1) {
          canvasGraphics.setColor(13421772);
          canvasGraphics.drawLine(48 + powerFlashFrom, 313, 48 + powerFlashTo + 2, 313);
          canvasGraphics.drawLine(48 + powerFlashFrom, 315, 48 + powerFlashTo + 2, 315);
          canvasGraphics.setColor(16777215);
          canvasGraphics.drawLine(48 + powerFlashFrom, 314, 48 + powerFlashTo + 2, 314);
        }
        if (power > 0) {
          hud.drawFrame(canvasGraphics, 7, 48 + power, 313, 0, 0, 0);
        }
        powerBarWidth = power;
      }
      if ((dirtyFlags & 0x80000) != 0) {
        hud.drawFrame(canvasGraphics, Actor.powerMode ? 8 : 9, 118, 320, 0, 0, 0);
        lastPowerMode = Actor.powerMode;
      }
      hud.drawFrame(canvasGraphics, 2, 118, 320, 0, 0, 0);
    }
    dirtyFlags = 0;
  }

  /**
   * Little-endian writer used by syncRecords; it and writeInt return the next position.
   */
  private static int writeShort(byte[] buf, int pos, short value) {
    buf[pos++] = (byte) (value & 0xff);
    buf[pos++] = (byte) (value >>> 8 & 0xff);
    return pos;
  }

  private static int writeInt(byte[] buf, int pos, int value) {
    buf[pos++] = (byte) (value & 0xff);
    buf[pos++] = (byte) (value >>> 8 & 0xff);
    buf[pos++] = (byte) (value >>> 16 & 0xff);
    buf[pos++] = (byte) (value >>> 24 & 0xff);
    return pos;
  }

  /**
   * Sign-extends, so 65535 comes back as -1, which still has all 16 low bits set for the unlock
   * tests.
   */
  private static short readShort(byte[] buf, int pos) {
    return (short) (buf[pos++] & 0xff | (buf[pos] & 0xff) << 8);
  }

  private static int readInt(byte[] buf, int pos) {
    return buf[pos++] & 0xff | (buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff) << 16 | (buf[pos] & 0xff) << 24;
  }

  // Saves (true) or loads (false) options and progress in the record store
  private static void syncRecords(boolean save) {
    RecordStore store = null;
    try {
      // The first record in the store holds everything. Saving overwrites it, or adds it when the
      // store is empty; loading with no record keeps the defaults. Errors are ignored, and the
      // clamps below run either way.
      RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordStoreName, true))
          .enumerateRecords(null, null, false);
      // The record is 65 bytes. Bytes 0-2 hold soundOn, hintsOn and vibrationOn. 3-4 hold
      // Actor.unlocked and 5-6 unlockBits. 7-10 hold round, maxRound, health and power, 11-12
      // time, 13-16 the saved score and 17-20 the best score. 21-23 hold selectedWorld, levelsUnlocked and
      // currentLevel, and 24-63 the ten high scores, all little-endian.
      if (save) {
        byte[] record = new byte[65];
        record[0] = soundOn ? (byte) 1 : 0;
        record[1] = hintsOn ? (byte) 1 : 0;
        record[2] = vibrationOn ? (byte) 1 : 0;
        int pos = writeShort(record, writeShort(record, 3, (short) Actor.unlocked), (short) unlockBits);
        record[pos++] = (byte) round;
        record[pos++] = (byte) maxRound;
        record[pos++] = (byte) savedHealth;
        record[pos++] = (byte) savedPower;
        int pos2 = writeInt(record, writeInt(record, writeShort(record, pos, (short) savedTime), savedScore), bestScore);
        record[pos2++] = (byte) selectedWorld;
        record[pos2++] = (byte) levelsUnlocked;
        record[pos2++] = (byte) currentLevel;
        for (int i = 0; i < 10; i++) {
          pos2 = writeInt(record, pos2, highScores[i]);
        }
        if (enumeration.hasNextElement()) {
          store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
        } else {
          store.addRecord(record, 0, record.length);
        }
      } else if (enumeration.hasNextElement()) {
        byte[] record = store.getRecord(enumeration.nextRecordId());
        int pos = 0;
        pos++;
        soundOn = record[0] != 0;
        pos++;
        hintsOn = record[1] != 0;
        pos++;
        vibrationOn = record[2] != 0;
        Actor.unlocked = readShort(record, 3);
        pos += 2;
        unlockBits = readShort(record, 5);
        pos += 2;
        pos++;
        round = record[7] & 0xff;
        pos++;
        maxRound = record[8] & 0xff;
        pos++;
        savedHealth = record[9] & 0xff;
        pos++;
        savedPower = record[10] & 0xff;
        savedTime = readShort(record, 11);
        pos += 2;
        savedScore = readInt(record, 13);
        pos += 4;
        bestScore = readInt(record, 17);
        pos += 4;
        pos++;
        selectedWorld = record[21] & 0xff;
        pos++;
        levelsUnlocked = record[22] & 0xff;
        pos++;
        currentLevel = record[23] & 0xff;
        for (int i = 0; i < 10; i++) {
          highScores[i] = readInt(record, pos);
          pos += 4;
        }
      }
      enumeration.destroy();
    } catch (Exception ex) {
    }
    // The clamps keep loaded values in range: maxRound 1 to 15, levelsUnlocked 1 to 10.
    if (maxRound < 1) {
      maxRound = 1;
    }
    if (maxRound > 15) {
      maxRound = 15;
    }
    if (levelsUnlocked < 1) {
      levelsUnlocked = 1;
    }
    if (levelsUnlocked > 10) {
      levelsUnlocked = 10;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    System.gc();
  }

  /**
   * While spawning, each entity takes the next serial in record order, and one whose serial was
   * removed before the last checkpoint is not added, so collected items stay gone after a respawn.
   * Entities added outside spawning get serial -1 and are never recorded as removed.
   */
  public static final void addEntity(Actor entity) {
    if (loadingEntities) {
      entity.serial = entitySerial++;
      for (int i = 0; i < checkpointRemovedCount; i++) {
        if (entity.serial == checkpointRemovedIds[i]) {
          return;
        }
      }
    } else {
      entity.serial = -1;
    }
    // Layer -1 goes to staticActors (48), layer 0 to backActors (48), layer 3 to frontActors (128),
    // and every other layer to actors (128). When a list is full the entity is dropped. Within
    // actors, type 458754 is also tracked in enemies, type 10 in hazards, and type 196621 is only
    // counted.
    if (entity.layer == -1) {
      if (staticCount < 48) {
        staticActors[staticCount] = entity;
        staticCount++;
        return;
      }
    } else if (entity.layer == 0) {
      if (backCount < 48) {
        backActors[backCount] = entity;
        backCount++;
        return;
      }
    } else if (entity.layer == 3) {
      if (frontCount < 128) {
        frontActors[frontCount] = entity;
        frontCount++;
        return;
      }
    } else if (actorCount < 128) {
      actors[actorCount] = entity;
      actorCount++;
      if (entity.type == Actor.ENEMY) {
        enemies[enemyCount] = entity;
        enemyCount++;
      }
      if (entity.type == Actor.FLYER) {
        flyerCount++;
      }
      if (entity.type == Actor.HAZARD) {
        hazards[hazardCount] = entity;
        hazardCount++;
      }
    }
  }

  /**
   * Records the serial so saveCheckpoint can carry the removal, then takes the entity out of its
   * list. Enemies and hazards are swap-removed, which changes their order; the layer lists keep
   * theirs.
   */
  public static final void removeEntity(Actor entity) {
    if (entity == null) {
      return;
    }
    if (entity.serial != -1 && removedCount < removedIds.length) {
      removedIds[removedCount++] = entity.serial;
    }
    if (entity.layer == -1) {
      staticCount = removeFromList(entity, staticActors, staticCount);
      return;
    }
    if (entity.layer == 0) {
      backCount = removeFromList(entity, backActors, backCount);
      return;
    }
    if (entity.layer == 3) {
      frontCount = removeFromList(entity, frontActors, frontCount);
      return;
    }
    if (entity.type == Actor.ENEMY) {
      for (int i = 0; i < enemyCount; i++) {
        if (enemies[i] == entity) {
          enemies[i] = enemies[enemyCount - 1];
          enemies[enemyCount - 1] = null;
          enemyCount--;
          break;
        }
      }
    }
    if (entity.type == Actor.FLYER) {
      flyerCount--;
    }
    if (entity.type == Actor.HAZARD) {
      for (int i = 0; i < hazardCount; i++) {
        if (hazards[i] == entity) {
          hazards[i] = hazards[hazardCount - 1];
          hazards[hazardCount - 1] = null;
          hazardCount--;
          break;
        }
      }
    }
    actorCount = removeFromList(entity, actors, actorCount);
  }

  /**
   * Removes every occurrence, shifting later entries down and nulling the freed slot, and returns
   * the new count. The i-- rechecks the slot that just received the next entry.
   */
  public static final int removeFromList(Actor entity, Actor[] list, int count) {
    for (int i = 0; i < count; i++) {
      if (list[i] == entity) {
        list[i] = null;
        for (int j = i + 1; j < count; j++) {
          list[j - 1] = list[j];
        }
        count--;
        list[count] = null;
        i--;
      }
    }
    return count;
  }

  /**
   * Frees all per-level data, text table 3 and every actor list. The checkpoint survives only in
   * story mode on the same level, which lets drawLoadLevel reload a level and respawn at its
   * checkpoint.
   */
  private static void resetLevel() {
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
    if (challengeMode || checkpointLevel != currentLevel) {
      clearCheckpoint();
    }
    System.gc();
    clearEntities();
  }

  private static void clearEntities() {
    for (int i = 0; i < 48; i++) {
      staticActors[i] = null;
    }
    staticCount = 0;
    for (int i = 0; i < 48; i++) {
      backActors[i] = null;
    }
    backCount = 0;
    for (int i = 0; i < 128; i++) {
      actors[i] = null;
    }
    actorCount = 0;
    for (int i = 0; i < 128; i++) {
      frontActors[i] = null;
    }
    frontCount = 0;
    for (int i = 0; i < 128; i++) {
      enemies[i] = null;
    }
    enemyCount = 0;
    flyerCount = 0;
    for (int i = 0; i < 128; i++) {
      hazards[i] = null;
    }
    hazardCount = 0;
    resetLevelState();
  }

  /**
   * Resets the per-level flags: round outcome, frame speed, camera focus and lock, HUD message,
   * slide, cutscene and hints.
   */
  private static void resetLevelState() {
    roundOver = 0;
    frameDelayFactor = 1;
    cameraFocus = null;
    slideTimer = 0;
    slideState = 0;
    dirtyFlags = -1;
    fullRedraw = true;
    resetFlag = false;
    scripted = false;
    hudTimer = 0;
    hudMessageId = -1;
    hintText = -1;
    panelHintId = -1;
    cameraLocked = false;
    System.gc();
  }

  /**
   * Loads one level's map, entities, cutscenes and texts, then builds its tile images. In /l0a the
   * headers sit at 0, 24 and 48 and the RLE maps at 12, 36 and 60 for skin, back and light, each
   * plus level. In /l0b, entities sit at level, scripts at 12 + level and text table 3 at 24 +
   * level and 36 + level. A header is width, height, a count and that many little-endian ids; only
   * the back header sets the map size.
   */
  private static void loadLevel(int level) {
    levelIndex = level;
    System.gc();
    loadResource("/l0a", true);
    skinMap = readResource(12 + level, false);
    backMap = readResource(36 + level, false);
    lightMap = readResource(60 + level, false);
    byte[] skinHeader = readResource(0 + level, false);
    byte[] backHeader = readResource(24 + level, false);
    byte[] lightHeader = readResource(48 + level, false);
    clearResources();
    System.gc();
    mapW = backHeader[0] & 0xff;
    mapH = backHeader[1] & 0xff;
    mapSize = mapW * mapH;
    skinMap = decodeRle(skinMap, mapSize);
    backMap = decodeRle(backMap, mapSize);
    lightMap = decodeRle(lightMap, mapSize);
    System.gc();
    loadResource("/l0b", true);
    scriptData = readResource(12 + level, false);
    levelEntities = readResource(0 + level, false);
    TextTable.load(3, readResource(24 + level, false), readResource(36 + level, false));
    clearResources();
    System.gc();
    try {
      mapW = backHeader[0] & 0xff;
      mapH = backHeader[1] & 0xff;
      mapSize = mapW * mapH;
      int skinCount;
      skinModules = new short[skinCount = skinHeader[2] & 0xff];
      int pos = 3;
      for (int i = 0; i < skinCount; i++) {
        skinModules[i] = (short) ((skinHeader[pos++] & 0xff) + ((skinHeader[pos++] & 0xff) << 8));
      }
      System.gc();
      int backCount;
      backTileIds = new short[backCount = backHeader[2] & 0xff];
      pos = 3;
      for (int i = 0; i < backCount; i++) {
        backTileIds[i] = (short) ((backHeader[pos++] & 0xff) + ((backHeader[pos++] & 0xff) << 8));
      }
      System.gc();
      int lightCount;
      lightTileIds = new short[lightCount = lightHeader[2] & 0xff];
      pos = 3;
      for (int i = 0; i < lightCount; i++) {
        lightTileIds[i] = (short) ((lightHeader[pos++] & 0xff) + ((lightHeader[pos++] & 0xff) << 8));
      }
      System.gc();
    } catch (Exception ex) {
    }
    camera.x = 0;
    camera.y = 0;
    tileSprites = new Sprite[3];
    System.gc();
    // buildTintTable and buildTiles need the back and light sprites and release them; the skin
    // sprite is loaded afterwards for buildSkinTiles, which releases it too.
    loadBackSprite();
    loadLightSprite();
    System.gc();
    buildTintTable();
    buildTiles();
    loadSkinSprite();
    buildSkinTiles();
  }

  // Run-length decoding: high bit set means a literal run, otherwise a repeated byte
  private static byte[] decodeRle(byte[] data, int size) {
    byte[] out = new byte[size];
    int length = data.length;
    int src = 0;
    int dst = 0;
    while (src < length) {
      int header;
      if (((header = data[src++] & 0xff) & 0x80) != 0) {
        int run = header & 0x7f;
        while (run-- > 0) {
          out[dst++] = data[src++];
        }
        continue;
      }
      int run = header & 0x7f;
      byte fill = data[src++];
      while (run-- > 0) {
        out[dst++] = fill;
      }
    }
    return out;
  }

  private static void loadSkinSprite() {
    try {
      loadResource("/s1sk", true);
      tileSprites[0] = new Sprite();
      tileSprites[0].load(readResource(0, false), 0);
      clearResources();
    } catch (Exception ex) {
    }
  }

  private static void loadBackSprite() {
    try {
      loadResource("/s1bk", true);
      tileSprites[1] = new Sprite();
      tileSprites[1].load(readResource(0, false), 0);
      clearResources();
    } catch (Exception ex) {
    }
  }

  private static void loadLightSprite() {
    try {
      loadResource("/s1lm", true);
      tileSprites[2] = new Sprite();
      tileSprites[2].load(readResource(0, false), 0);
      clearResources();
    } catch (Exception ex) {
    }
  }

  /**
   * Renders each skin module into its own 20 x 20 image; negative module ids get none. For level
   * 11 the sprite uses palette 1, which keeps alpha and puts the average of the three channels in
   * the red byte with green and blue cleared: 0x336699 becomes 0x660000.
   */
  private static void buildSkinTiles() {
    try {
      skinImages = new Image[skinModules.length];
      if (levelIndex == 11) {
        Sprite sprite;
        (sprite = tileSprites[0]).paletteCount = 2;
        sprite.palettes[1] = new int[sprite.palettes[0].length];
        for (int i = 0; i < sprite.palettes[1].length; i++) {
          int gray = (((sprite.palettes[0][i] & 0xff0000) >> 16) + ((sprite.palettes[0][i] & 0xff00) >> 8)
              + (sprite.palettes[0][i] & 0xff)) / 3;
          sprite.palettes[1][i] = sprite.palettes[0][i] & ~0xffffff | gray << 16;
        }
        sprite.palette = 1;
      }
      for (int i = 0; i < skinModules.length; i++) {
        if (skinModules[i] >= 0) {
          skinImages[i] = Image.createImage(20, 20);
          tileSprites[0].drawModule(skinImages[i].getGraphics(), skinModules[i], 0, 0, 0);
          System.gc();
        }
      }
    } catch (Exception ex) {
    }
    tileSprites[0] = null;
    System.gc();
  }

  // Combines back and light layers into unique tiles, most frequent first
  private static void buildTiles() {
    // The first pass finds the distinct back/light pairs and how many cells use each, by linear
    // search. A selection sort then orders them by count, highest first.
    short[] backKeys = new short[mapSize];
    short[] lightKeys = new short[mapSize];
    short[] counts = new short[mapSize];
    int unique = 0;
    for (int row = 0; row < mapH; row++) {
      for (int col = 0; col < mapW; col++) {
        int cell = col + row * mapW;
        short back = backTileIds[backMap[cell] & 0xff];
        short light = lightTileIds[lightMap[cell] & 0xff];
        int found = -1;
        for (int k = 0; k < unique; k++) {
          if (backKeys[k] == back && lightKeys[k] == light) {
            found = k;
            break;
          }
        }
        if (found < 0) {
          found = unique;
          unique++;
          backKeys[found] = back;
          lightKeys[found] = light;
        }
        counts[found]++;
      }
    }
    System.gc();
    for (int i = 0; i < unique; i++) {
      int best = i;
      for (int k = i; k < unique; k++) {
        if (counts[k] > counts[best]) {
          best = k;
        }
      }
      if (best != i) {
        short count = counts[i];
        counts[i] = counts[best];
        counts[best] = count;
        short back = backKeys[i];
        backKeys[i] = backKeys[best];
        backKeys[best] = back;
        short light = lightKeys[i];
        lightKeys[i] = lightKeys[best];
        lightKeys[best] = light;
      }
    }
    System.gc();
    // This loop leaves paletteSize at the smaller of unique and 256.
    paletteSize = unique;
    for (int i = 0; i < unique; i++) {
      if (i >= 256) {
        paletteSize = i;
        break;
      }
    }
    try {
      System.gc();
      paletteKeys = new int[unique];
      for (int i = 0; i < unique; i++) {
        paletteKeys[i] = backKeys[i] | lightKeys[i] << 16;
      }
      System.gc();
      // Only the first paletteSize keys are re-sorted, now by key value. The rest keep their
      // order, and cellTiles stores positions in this final order.
      for (int i = 0; i < paletteSize; i++) {
        int smallest = i;
        for (int k = i; k < paletteSize; k++) {
          if (paletteKeys[k] < paletteKeys[smallest]) {
            smallest = k;
          }
        }
        if (smallest != i) {
          int key = paletteKeys[i];
          paletteKeys[i] = paletteKeys[smallest];
          paletteKeys[smallest] = key;
        }
      }
      tileImages = new Image[unique];
    } catch (Exception ex) {
    }
    try {
      cellTiles = new short[mapSize];
      tileAttributes = new byte[unique];
      System.gc();
      // Each cell gets the position of its key among all unique keys. Pairs ranked beyond
      // paletteSize keep an index but get no image, so drawTile skips them. Example: cells with
      // pairs (5, 0), (5, 0), (2, 1) give keys 5 and 65538, in that order, and cellTiles 0, 0, 1.
      for (int cell = 0; cell < mapSize; cell++) {
        short back = backTileIds[backMap[cell] & 0xff];
        int key = back | lightTileIds[lightMap[cell] & 0xff] << 16;
        int index = -1;
        int k = 0;
        while (k < unique) {
          if (paletteKeys[k] != key) {
            k++;
            continue;
          }
          index = k;
          if (back >= 0) {
            // The cell attribute comes from backAttributes by back tile index and is stored once per
            // unique pair. getTileAttribute reads it from there.
            tileAttributes[k] = backAttributes[back];
          }
          break;
        }
        cellTiles[cell] = (short) index;
      }
      // The source layer arrays are released here. From now on cellTiles and tileAttributes alone describe the
      // map.
      backMap = null;
      lightMap = null;
      backTileIds = null;
      lightTileIds = null;
      System.gc();
    } catch (Exception ex) {
    }
    try {
      // A negative light id is drawn with light tile 0; a negative back id gets no image.
      for (int i = 0; i < paletteSize; i++) {
        short back = (short) (paletteKeys[i] & 0xffff);
        short light = (short) (paletteKeys[i] >> 16);
        if (back < 0) {
          tileImages[i] = null;
        } else {
          if (light < 0) {
            light = 0;
          }
          tileImages[i] = buildTileImage(back, light);
        }
        System.gc();
      }
      paletteKeys = null;
    } catch (Exception ex) {
    }
    tileSprites[1] = null;
    tileSprites[2] = null;
    System.gc();
  }

  public static final int getTileAttribute(int col, int row) {
    // Returns -1 outside the map and 0 for a cell without a combined tile. Otherwise it returns
    // the attribute byte taken from backAttributes.
    if (col >= 0 && col < mapW && row >= 0 && row < mapH) {
      short tile;
      if ((tile = cellTiles[col + row * mapW]) < 0) {
        return 0;
      }
      return tileAttributes[tile];
    }
    return -1;
  }

  /**
   * Forgets the respawn point, the saved states and both removed-entity lists.
   */
  public static final void clearCheckpoint() {
    respawnX = -1;
    respawnY = -1;
    respawnFacing = false;
    respawnEvent = 0;
    savedStates = null;
    removedCount = 0;
    savedCount = 0;
    checkpointRemovedCount = 0;
  }

  /**
   * Snapshots the level for a respawn: the state of every main actor except the enemy, hazard,
   * player and 196622 types, the removed serial list and the tick. Each saved state starts with
   * the actor's serial, which restoreCheckpoint matches on.
   */
  public static final void saveCheckpoint() {
    checkpointLevel = currentLevel;
    savedCount = 0;
    savedStates = new int[128][];
    System.gc();
    for (int i = 0; i < actorCount; i++) {
      // Some types are not saved, including the types tracked in enemies and hazards. States are
      // taken only from actors.
      if (actors[i].type != Actor.ENEMY && actors[i].type != Actor.HAZARD && actors[i].type != Actor.PLAYER && actors[i].type != 196622) {
        savedStates[savedCount] = actors[i].saveState();
        savedCount++;
      }
    }
    for (int i = 0; i < removedCount; i++) {
      checkpointRemovedIds[i] = removedIds[i];
    }
    checkpointRemovedCount = removedCount;
    checkpointTick = tick;
  }

  /**
   * Applies only on the checkpoint's own level. It restores the removed list and the tick, and
   * gives each actor whose serial matches a saved state that state. This relies on spawnEntities
   * handing out the same serials in the same order.
   */
  public static final void restoreCheckpoint() {
    if (checkpointLevel != currentLevel) {
      return;
    }
    for (int i = 0; i < checkpointRemovedCount; i++) {
      removedIds[i] = checkpointRemovedIds[i];
    }
    removedCount = checkpointRemovedCount;
    for (int i = 0; i < actorCount; i++) {
      for (int k = 0; k < savedCount; k++) {
        if (savedStates[k][0] == actors[i].serial) {
          actors[i].restoreState(savedStates[k]);
        }
      }
    }
    tick = checkpointTick;
  }

  /**
   * Takes pixel coordinates, stores them as 8.8 fixed point, then snapshots the level.
   */
  public static final void setCheckpoint(int x, int y, boolean facing, int hint) {
    respawnX = x << 8;
    respawnY = y << 8;
    respawnFacing = facing;
    respawnEvent = hint;
    saveCheckpoint();
  }

  /**
   * Spawns the loaded level's entities. Each record is a count byte and that many sign-extended
   * little-endian shorts: kind, x, y, then up to 14 parameters, with positions scaled by 4 / 5
   * (100 becomes 80). In the challenge, kind 17 records are round markers: records before the
   * current round's marker are skipped and reading stops at a later marker. Afterwards the
   * checkpoint is restored and any respawn event replayed.
   */
  public static final void spawnEntities() {
    entitySerial = 0;
    loadingEntities = true;
    int pos = 0;
    int[] values = new int[17];
    int[] params = new int[14];
    byte[] data = levelEntities;
    hasPlayerStart = 0;
    int spawnRound = 0;
    while (pos < data.length) {
      for (int k = 0; k < 17; k++) {
        values[k] = 0;
      }
      int count = data[pos++] & 0xff;
      for (int k = 0; k < count; k++) {
        values[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
      }
      int kind = values[0];
      int x = (values[1] << 2) / 5;
      int y = (values[2] << 2) / 5;
      for (int k = 0; k < 14; k++) {
        params[k] = values[k + 3];
      }
      int type = -1;
      int sprite = -1;
      if (challengeMode) {
        if (spawnRound < round && kind != 17) {
          continue;
        }
        if (spawnRound > round) {
          break;
        }
      }
      switch (kind) {
        case 0:
          hasPlayerStart = 1;
          // The player goes to the checkpoint when one is set, otherwise to this record, and the
          // camera jumps to its target instead of easing in.
          if (respawnX == -1 && respawnY == -1) {
            respawnX = x << 8;
            respawnY = y << 8;
            respawnFacing = params[0] != 0;
          }
          addEntity(player);
          player.placeAt(respawnX, respawnY, respawnFacing);
          updateCamera();
          camera.x = cameraTargetX;
          camera.y = cameraTargetY;
          fullRedraw = true;
          break;
        case 1:
          type = Actor.ENEMY;
          sprite = 0;
          break;
        case 4:
          type = 5;
          sprite = -1;
          break;
        case 5:
          type = Actor.FRONT;
          sprite = 3;
          break;
        case 6:
          type = Actor.PICKUP;
          sprite = 4;
          break;
        case 7:
          type = Actor.BONUS;
          sprite = 5;
          break;
        case 8:
          type = Actor.CHECKPOINT;
          sprite = 11;
          break;
        case 9:
          type = Actor.HAZARD;
          sprite = 10;
          break;
        case 10:
          type = 11;
          sprite = -1;
          break;
        case 11:
          type = 524304;
          sprite = -1;
          break;
        case 12:
          type = 524305;
          sprite = -1;
          break;
        case 13:
          type = Actor.TRIGGER;
          sprite = 9;
          break;
        case 14:
          type = Actor.SWITCH;
          sprite = 9;
          break;
        case 15:
          type = Actor.FLYER;
          sprite = 17;
          break;
        case 16:
          type = Actor.SIGN;
          sprite = 16;
          break;
        case 17:
          spawnRound = params[0];
          break;
        default:
          break;
      }
      if (type >= 0) {
        new Actor(type, sprite, x, y, params);
      }
    }
    loadingEntities = false;
    // Restoring runs after every entity exists, so the serials line up with the saved states.
    restoreCheckpoint();
    if (respawnEvent != 0) {
      handleEvent(respawnEvent, 1);
    }
    System.gc();
  }

  /**
   * Finds script index by walking the length prefixes from byte 1, then sets up the run and takes
   * control from the player. Example: with lengths 10 and 6, script 0 spans bytes 3 to 13 and
   * script 1 bytes 15 to 21. The camera start is snapped to whole units. For script 0 on levels 0,
   * 2 and 8 the opening animation is skipped: step 9 freezes the actors and step 8 runs the first
   * commands at once.
   */
  public static final void startScript(int index) {
    scripted = true;
    letterboxStep = 19;
    scriptIndex = 0;
    scriptStart = 1;
    scriptEnd = (scriptData[scriptStart] & 0xff) + ((scriptData[scriptStart + 1] & 0xff) << 8);
    while (scriptIndex < index) {
      scriptIndex++;
      scriptStart += 2 + scriptEnd;
      scriptEnd = (scriptData[scriptStart] & 0xff) + ((scriptData[scriptStart + 1] & 0xff) << 8);
    }
    scriptStart += 2;
    scriptEnd += scriptStart;
    scriptPos = scriptStart;
    scriptSteps = 0;
    scriptWait = 0;
    player.flags |= 0x20000000;
    scriptCamX = camera.x & ~0xff;
    scriptCamY = camera.y & ~0xff;
    scriptTargetX = 0;
    scriptTargetY = 0;
    scriptPan = 0;
    scriptObjects = new Actor[16];
    scriptVars = new int[32];
    dirtyFlags = -1;
    if (index == 0 && (levelIndex == 0 || levelIndex == 2 || levelIndex == 8)) {
      letterboxStep = 9;
      stepScript();
      letterboxStep = 8;
      stepScript();
    }
  }

  /**
   * Hands control back: clears the script state and the player's script flags, sets it idle and
   * unfreezes the enemies. When slot 0 exists, the player takes its facing and position, 2048 (8
   * units) higher. Three animation ids of slot 0 also put the player in state 27 with action 63.
   */
  public static final void endScript() {
    if (!scripted) {
      return;
    }
    scripted = false;
    hintText = -1;
    Actor.itemCount = -1;
    player.flags |= 0x80000000;
    player.flags &= 0xdfffffff;
    player.flags &= ~0x800000;
    player.flags &= ~0x80000;
    player.state = Actor.NORMAL;
    if ((player.flags & 0x40000) != 0) {
      player.setAnim(47);
    } else {
      player.setAnim(Actor.A_IDLE);
    }
    for (int i = 0; i < enemyCount; i++) {
      enemies[i].flags &= ~0x800000;
    }
    if (scriptObjects != null && scriptObjects[0] != null) {
      if ((scriptObjects[0].flags & 1) != 0) {
        player.flags |= 1;
      } else {
        player.flags &= ~1;
      }
      player.x = scriptObjects[0].x;
      player.y = scriptObjects[0].y - 2048;
      int anim;
      if ((anim = scriptObjects[0].anim) == 63 || anim == 107 || anim == 65) {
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

  // Runs cutscene commands until a wait or a blocking command
  public static final void stepScript() {
    // Step 9 runs during the opening animation: it sets flag 0x800000 on the player and enemies
    // and zeroes two params of each hazard actor. No commands run until the step falls below 9.
    if (letterboxStep == 9) {
      player.flags &= 0x7fffffff;
      player.flags |= 0x800000;
      for (int i = 0; i < enemyCount; i++) {
        enemies[i].flags |= 0x800000;
      }
      for (int i = 0; i < actorCount; i++) {
        if (actors[i].type == Actor.HAZARD) {
          actors[i].params[2] = 0;
          actors[i].params[3] = 0;
        }
      }
    }
    if (letterboxStep >= 9) {
      return;
    }
    if (letterboxStep == 0 && hintTimer > 0) {
      hintTimer--;
      if (hintTimer == 0) {
        hintText = -1;
        screenFlags |= 2;
      }
    }
    // The script ends when its last command has run and no wait is pending, or when key code -7 or
    // 5 is held while slot 0 exists. Script 0 on levels 1, 3 and 9 and script 2 on level 4 then
    // finish the level, except on level 11.
    if (scriptPos == scriptEnd && scriptWait == 0 || (keyHeld & 0x10020) != 0 && scriptObjects[0] != null) {
      endScript();
      if ((currentLevel == 1 && scriptIndex == 0 || currentLevel == 3 && scriptIndex == 0 || currentLevel == 4 && scriptIndex == 2 || currentLevel == 9 && scriptIndex == 0) && levelIndex != 11) {
        handleEvent(255, 0);
      }
      return;
    }
    // Pan easing moves 1 / scriptPan of the remaining distance per frame, which is linear: from 0
    // toward -400 over 4 frames gives -100, -200, -300, -400.
    if (scriptPan > 0) {
      scriptCamX = ((scriptPan - 1) * scriptCamX + scriptTargetX) / scriptPan;
      scriptCamY = ((scriptPan - 1) * scriptCamY + scriptTargetY) / scriptPan;
      scriptPan--;
    }
    for (int i = 0; i < 16; i++) {
      Actor actor;
      if ((actor = scriptObjects[i]) != null && (actor.flags & 0x20000000) == 0) {
        if ((actor.flags & 0x8000000) != 0 && actor.isAnimDone()) {
          actor.stop();
          actor.vx = 0;
          actor.vy = 0;
        }
        actor.update();
      }
    }
    // Runs commands until a wait or blocking command returns or the end is reached. Positions are
    // little-endian 16-bit values scaled by 4 / 5 and shifted into 8.8, and camera targets are
    // negated. Unknown opcodes consume only their own byte.
    do {
      if (scriptWait > 0) {
        scriptWait--;
        return;
      }
      if (scriptPos >= scriptEnd) {
        return;
      }
      int commandStart = scriptPos;
      byte command = scriptData[scriptPos++];
      scriptSteps++;
      switch (command) {
        // Camera pan to x, y over the given frames; 0 frames jumps at once.
        case 11:
          {
            int rawX = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
            int x = (rawX << 2) / 5;
            int rawY = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
            int y = (rawY << 2) / 5;
            int frames = scriptData[scriptPos++] & 0xff;
            scriptTargetX = -(x << 8);
            scriptTargetY = -(y << 8);
            if (frames == 0) {
              scriptCamX = scriptTargetX;
              scriptCamY = scriptTargetY;
            }
            scriptPan = frames;
            break;
          }
        // Spawn into a slot: type, sprite, x, y and one extra byte.
        case 21:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int type = scriptData[scriptPos++] & 0xff;
            int sprite = scriptData[scriptPos++] & 0xff;
            int rawX = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
            int x = (rawX << 2) / 5;
            int rawY = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
            int y = (rawY << 2) / 5;
            int extra = scriptData[scriptPos++] & 0xff;
            scriptObjects[slot] = new Actor(type, sprite, x, y, extra);
            // Actors with sprite 0 get this flag set. Other sprites keep their flags as spawned.
            if (sprite == 0) {
              scriptObjects[slot].flags |= 0x4000000;
            }
            break;
          }
        case 22:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            scriptObjects[slot] = null;
            break;
          }
        // Set or clear flags with a 32-bit little-endian mask.
        case 23:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int mask = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8)
                + ((scriptData[scriptPos++] & 0xff) << 16) + ((scriptData[scriptPos++] & 0xff) << 24);
            scriptObjects[slot].flags |= mask;
            break;
          }
        case 24:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int mask = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8)
                + ((scriptData[scriptPos++] & 0xff) << 16) + ((scriptData[scriptPos++] & 0xff) << 24);
            scriptObjects[slot].flags &= ~mask;
            break;
          }
        // Two animation bytes, 255 meaning none. If both are none the current animation restarts
        // at frame 0; otherwise the pair is stored and the frame reset to -1.
        case 25:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int anim;
            if ((anim = scriptData[scriptPos++] & 0xff) == 255) {
              anim = -1;
            }
            int nextAnim;
            if ((nextAnim = scriptData[scriptPos++] & 0xff) == 255) {
              nextAnim = -1;
            }
            if (anim < 0 && nextAnim < 0) {
              scriptObjects[slot].animFrame = 0;
              break;
            }
            scriptObjects[slot].anim = anim;
            scriptObjects[slot].nextAnim = nextAnim;
            scriptObjects[slot].animFrame = -1;
            break;
          }
        case 26:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int anim = scriptData[scriptPos++] & 0xff;
            scriptObjects[slot].setAnim(anim);
            break;
          }
        // Animation id offset by a script variable set with command 46.
        case 27:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int anim = scriptData[scriptPos++] & 0xff;
            int variable = scriptData[scriptPos++] & 0xff;
            scriptObjects[slot].setAnim(anim + scriptVars[variable]);
            break;
          }
        case 29:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            scriptObjects[slot].stop();
            break;
          }
        case 30:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int rawX = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
            int x = (rawX << 2) / 5;
            int rawY = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
            int y = (rawY << 2) / 5;
            scriptObjects[slot].x = x << 8;
            scriptObjects[slot].y = y << 8;
            break;
          }
        case 33:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            int action = scriptData[scriptPos++] & 0xff;
            scriptObjects[slot].action = action;
            break;
          }
        // Blocks until the slot's animation ends, by rewinding to this command and undoing the
        // step count so it is retried next frame.
        case 41:
          {
            int slot = scriptData[scriptPos++] & 0xff;
            if (!scriptObjects[slot].isAnimDone()) {
              scriptPos = commandStart;
              scriptSteps--;
              return;
            }
            break;
          }
        // Wait for the given number of frames; the countdown runs at the start of the following
        // calls.
        case 42:
          {
            scriptWait = scriptData[scriptPos++] & 0xff;
            break;
          }
        // Passes a command and value to handleEvent, so a script can trigger groups, hints, sounds
        // or the level end.
        case 43:
          handleEvent(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++] & 0xff);
          break;
        case 46:
          {
            int variable = scriptData[scriptPos++] & 0xff;
            int value = scriptData[scriptPos++] & 0xff;
            scriptVars[variable] = value;
            break;
          }
        default:
          break;
      }
    } while (scriptPos != scriptEnd);
  }

  /**
   * Draws the slots from 15 down so slot 0 ends on top; nothing is drawn during the opening
   * animation.
   */
  public static final void drawScriptObjects() {
    if (letterboxStep >= 9) {
      return;
    }
    try {
      for (int i = 15; i >= 0; i--) {
        if (scriptObjects[i] != null) {
          scriptObjects[i].draw(canvasGraphics);
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Draws the cutscene bars. As letterboxStep falls by 2 per frame from 19, both bars grow
   * together through 24, 40, 56, 72 to 88 px at step 9, then 72, and then the top shrinks through
   * 56, 40 and 24 while the bottom holds at 56. At rest they are 16 and 56. Hint text and the skip
   * label are drawn inside the bottom bar.
   */
  public static final void drawLetterbox() {
    setClipScreen(0, 0, 240, 320);
    int top = 16;
    int bottom = 56;
    if (letterboxStep > 0) {
      letterboxStep -= 2;
      if (letterboxStep < 0) {
        letterboxStep = 0;
      }
      int size = (letterboxStep >= 9 ? 20 - letterboxStep : letterboxStep + 2) * 8;
      if (letterboxStep >= 9) {
        top = size;
        bottom = size;
      } else {
        if (size > 16) {
          top = size;
        }
        if (size > 56) {
          bottom = size;
        }
      }
      screenFlags |= 1;
      screenFlags |= 2;
    }
    screenFlags &= ~1;
    canvasGraphics.setColor(0);
    canvasGraphics.fillRect(0, 0, 240, 18 + top);
    canvasGraphics.setColor(-3407872);
    canvasGraphics.drawLine(0, 17 + top, 240, 17 + top);
    canvasGraphics.setColor(-8978432);
    canvasGraphics.fillRect(0, 15 + top, 240, 2);
    screenFlags &= ~2;
    canvasGraphics.setColor(0);
    canvasGraphics.fillRect(0, 302 - bottom, 240, bottom + 18);
    canvasGraphics.setColor(-3407872);
    canvasGraphics.drawLine(0, 302 - bottom, 240, 302 - bottom);
    canvasGraphics.setColor(-8978432);
    canvasGraphics.fillRect(0, 303 - bottom, 240, 2);
    if (hintText != -1) {
      uiSprite.palette = 0;
      if (hintArrowX >= 0) {
        uiSprite.drawString(canvasGraphics, "^", hintArrowX, 249, 17);
      }
      uiSprite.palette = 2;
      uiSprite.drawText(canvasGraphics, getText(3, hintText), 120, 282, 3);
    }
    if (scriptObjects != null && scriptObjects[0] != null) {
      drawSoftKeys(canvasGraphics, 48, 45);
    }
  }

  /**
   * Dispatches numeric events from scripts and respawns. 1 to 3 set the hint arrow, timer and
   * text; 100 to 199 trigger every main or front actor whose group equals the command; 241 to 244
   * lower or raise health and power within 0 to 100; 250 plays a sound; 251 and 400 to 450 start
   * scripts; 254 locks the camera when value is 1; 255 and 500 finish the level.
   */
  public static final void handleEvent(int command, int value) {
    if (command == 1) {
      hintArrowX = value;
      screenFlags |= 2;
    } else if (command == 2) {
      hintTimer = value;
    } else if (command == 3) {
      hintText = value;
      screenFlags |= 2;
    } else if (command >= 100 && command <= 199) {
      for (int i = 0; i < actorCount; i++) {
        if (actors[i].group == command) {
          actors[i].trigger(value);
        }
      }
      for (int i = 0; i < frontCount; i++) {
        if (frontActors[i].group == command) {
          frontActors[i].trigger(value);
        }
      }
    } else if (command == 241) {
      player.health -= value;
      if (player.health < 0) {
        player.health = 0;
      }
    } else if (command == 242) {
      player.health += value;
      if (player.health > 100) {
        player.health = 100;
      }
    } else if (command == 243) {
      player.params[5] -= value;
      if (player.params[5] < 0) {
        player.params[5] = 0;
      }
    } else if (command == 244) {
      player.params[5] += value;
      if (player.params[5] > 100) {
        player.params[5] = 100;
      }
    } else if (command == 250) {
      sound.soundId = value;
      sound.play(true);
    } else if (command == 251) {
      startScript(value);
    } else if (command == 255) {
      finishLevel(value);
    } else if (command == 254) {
      cameraLocked = value == 1;
    }
    if (command >= 400 && command <= 450) {
      startScript(command - 400);
    }
    if (command == 500) {
      finishLevel(0);
    }
  }

  /**
   * Advances tick, then either steps the cutscene or lets actors think. Player flag 0x100000 and
   * params[0] of the player and each enemy are cleared first every frame. Exceptions end the
   * frame's logic silently.
   */
  private static void updateLogic() {
    try {
      if (!Actor.frozen) {
        tick++;
      }
      // During a cutscene only the script runs. Actor thinking is skipped for the frame.
      if (scripted) {
        stepScript();
        return;
      }
      player.flags &= ~0x100000;
      player.params[0] = 0;
      for (int i = 0; i < enemyCount; i++) {
        enemies[i].params[0] = 0;
      }
      for (int i = 0; i < actorCount; i++) {
        if ((actors[i].flags & 0x40000000) != 0 || actors[i].isInRange(1)) {
          actors[i].think();
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Sets cameraTargetX and cameraTargetY, negative world offsets in 8.8. When locked, the target
   * moves 1024 per frame toward the lock point. Otherwise it follows the focus, offset 64 or 128
   * units by facing bit 1 (96 when centred) and 151 vertically, with extra lift for flag 0x20000
   * and while the player is dead. Held keys add look-ahead ramping over 6 frames: 0x1010 and
   * 0x2040 up to 48 units on x, 0x404 16 and 0x900 48 on y.
   */
  public static final void updateCamera() {
    if (cameraLocked) {
      if (Math.abs(cameraTargetX + cameraLockX) > 1024) {
        if (cameraTargetX < -cameraLockX) {
          cameraTargetX += 1024;
        } else {
          cameraTargetX -= 1024;
        }
      } else {
        cameraTargetX = -cameraLockX;
      }
      if (Math.abs(cameraTargetY + cameraLockY) > 1024) {
        if (cameraTargetY < -cameraLockY) {
          cameraTargetY += 1024;
          return;
        }
        cameraTargetY -= 1024;
        return;
      }
      cameraTargetY = -cameraLockY;
      return;
    }
    Actor target = player;
    if (cameraFocus != null) {
      target = cameraFocus;
    }
    if (cameraFocus == null && ((target.flags & 0x80000) == 0 || Actor.ledgeA == null || Actor.ledgeB == null)) {
      cameraTargetX = -target.x + ((target.flags & 1) == 0 ? 16384 : 32768);
    } else {
      cameraTargetX = -target.x + 24576;
    }
    cameraTargetY = -target.y + 38656;
    if (cameraFocus == null && (target.flags & 0x20000) != 0) {
      cameraTargetY -= 8192;
    }
    if (!cameraLocked && player.health <= 0) {
      cameraTargetX = -target.x + 24576;
      cameraTargetY -= 12288;
    }
    if ((keyHeld & 0x1010) != 0) {
      scrollLeftTimer++;
    } else {
      scrollLeftTimer = 0;
    }
    if ((keyHeld & 0x2040) != 0) {
      scrollRightTimer++;
    } else {
      scrollRightTimer = 0;
    }
    if ((keyHeld & 0x404) != 0) {
      scrollUpTimer++;
    } else {
      scrollUpTimer = 0;
    }
    if ((keyHeld & 0x900) != 0) {
      scrollDownTimer++;
    } else {
      scrollDownTimer = 0;
    }
    cameraTargetX += scrollLeftTimer < 6 ? 12288 * scrollLeftTimer / 6 : 12288;
    cameraTargetX -= scrollRightTimer < 6 ? 12288 * scrollRightTimer / 6 : 12288;
    cameraTargetY += scrollUpTimer < 6 ? 4096 * scrollUpTimer / 6 : 4096;
    cameraTargetY -= scrollDownTimer < 6 ? 12288 * scrollDownTimer / 6 : 12288;
  }

  // Keeps a wrapping 13x17 tile buffer in offImage up to date with the camera
  public static final void scrollTiles(int camX, int camY) {
    // camX and camY are world pixels, 16 per tile, while the buffer stores 20-px tiles. Small
    // moves shift the origin and wrap index and draw only the new columns or rows; a move of a
    // whole buffer, or fullRedraw, redraws everything. Vertically up to 45 px of slack is allowed
    // before scrolling. Example: origin column 10 and camX 150 give dx -10, one step, and column 9
    // is drawn into the wrapped slot.
    boolean redrawAll;
    if (!(redrawAll = fullRedraw)) {
      int dx;
      if ((dx = camX - tileOriginX * 16) < 0) {
        int steps;
        if ((steps = (-dx + 15) / 16) >= 13) {
          redrawAll = true;
        } else {
          tileOriginX -= steps;
          tileWrapX -= steps;
          if (tileWrapX < 0) {
            tileWrapX += 13;
          }
          drawTileRect(tileOriginX, tileOriginY, steps, 17);
        }
      } else if (dx > 16) {
        int steps;
        if ((steps = (dx - 1) / 16) >= 13) {
          redrawAll = true;
        } else {
          tileOriginX += steps;
          tileWrapX += steps;
          if (tileWrapX >= 13) {
            tileWrapX -= 13;
          }
          drawTileRect(tileOriginX + 13 - steps, tileOriginY, steps, 17);
        }
      }
    }
    if (!redrawAll) {
      int dy;
      if ((dy = camY - tileOriginY * 16) < 0) {
        int steps;
        if ((steps = (-dy + 15) / 16) >= 17) {
          redrawAll = true;
        } else {
          tileOriginY -= steps;
          tileWrapY -= steps;
          if (tileWrapY < 0) {
            tileWrapY += 17;
          }
          drawTileRect(tileOriginX, tileOriginY, 13, steps);
        }
      } else if (dy > 45) {
        int steps;
        if ((steps = (dy - 17) / 16) >= 17) {
          redrawAll = true;
        } else {
          tileOriginY += steps;
          tileWrapY += steps;
          if (tileWrapY >= 17) {
            tileWrapY -= 17;
          }
          drawTileRect(tileOriginX, tileOriginY + 17 - steps, 13, steps);
        }
      }
    }
    // A full redraw clamps the origin so the buffer stays within the map; the excess moves into
    // the wrap offset.
    if (redrawAll) {
      tileOriginX = camX / 16;
      tileOriginY = camY / 16;
      tileWrapX = 0;
      tileWrapY = 0;
      if (tileOriginX > mapW - 13) {
        tileWrapX = tileOriginX - (mapW - 13);
        tileOriginX = mapW - 13;
      }
      if (tileOriginY > mapH - 17) {
        tileWrapY = tileOriginY - (mapH - 17);
        tileOriginY = mapH - 17;
      }
      drawTileRect(tileOriginX, tileOriginY, 13, 17);
    }
    fullRedraw = false;
    tileCamX = camX;
    tileCamY = camY;
  }

  /**
   * Draws the given map cells into the tile buffer, clipped to the 13 x 17 window. A cell's buffer
   * slot is its distance from the origin plus the wrap offset, modulo 13 or 17, times 20 px. The
   * three loops do the same work for one column, one row or a block.
   */
  public static final void drawTileRect(int col, int row, int width, int height) {
    int endCol = col + width;
    int endRow = row + height;
    if (col < tileOriginX) {
      col = tileOriginX;
    }
    if (endCol > tileOriginX + 13) {
      endCol = tileOriginX + 13;
    }
    if (row < tileOriginY) {
      row = tileOriginY;
    }
    if (endRow > tileOriginY + 17) {
      endRow = tileOriginY + 17;
    }
    if (col < endCol && row < endRow) {
      setClipBuffer(0, 0, 260, 340);
      int rowStart = row * mapW;
      int startX = (col + (tileWrapX - tileOriginX)) % 13 * 20;
      int startY = (row + (tileWrapY - tileOriginY)) % 17 * 20;
      if (width == 1) {
        int y = startY;
        for (int r = row; r < endRow; r++) {
          if (y >= 340) {
            y -= 340;
          }
          drawTile(offGraphics, col + rowStart, startX, y);
          rowStart += mapW;
          y += 20;
        }
      } else if (height == 1) {
        int x = startX;
        for (int c = col; c < endCol; c++) {
          if (x >= 260) {
            x -= 260;
          }
          drawTile(offGraphics, c + rowStart, x, startY);
          x += 20;
        }
      } else {
        int x = startX;
        for (int c = col; c < endCol; c++) {
          if (x >= 260) {
            x -= 260;
          }
          int cellRow = rowStart;
          int y = startY;
          for (int r = row; r < endRow; r++) {
            if (y >= 340) {
              y -= 340;
            }
            drawTile(offGraphics, c + cellRow, x, y);
            cellRow += mapW;
            y += 20;
          }
          x += 20;
        }
      }
    }
  }

  /**
   * Copies the visible 240 x 284 area at y 18 from the wrapping buffer. The source corner is the
   * wrap offset plus the camera's offset within the origin tile, scaled by 5 / 4. When the view
   * straddles the buffer's wrap seam, the copy is split into two or four blits.
   */
  public static final void blitBackground() {
    int wrapX = tileWrapX * 20;
    int wrapY = tileWrapY * 20;
    int srcX = tileWrapX * 20 + ((tileCamX - tileOriginX * 16) * 5 >> 2);
    int srcY = tileWrapY * 20 + ((tileCamY - tileOriginY * 16) * 5 >> 2);
    if (srcX > 260) {
      srcX -= 260;
    }
    if (srcY > 340) {
      srcY -= 340;
    }
    int noSplitX = srcX >= wrapX && srcX > 20 ? 0 : 1;
    int noSplitY = srcY >= wrapY && srcY > 56 ? 0 : 1;
    if (noSplitX != 0) {
      if (noSplitY != 0) {
        blitRegion(0, 18, 240, 284, 0 - srcX, 18 - srcY);
        return;
      }
      int splitY = 340 - srcY;
      blitRegion(0, 18, 240, splitY, 0 - srcX, 18 - srcY);
      blitRegion(0, 18 + splitY, 240, 284 - splitY, 0 - srcX, 18 + splitY);
      return;
    }
    if (noSplitY != 0) {
      int splitX = 260 - srcX;
      blitRegion(0, 18, splitX, 284, 0 - srcX, 18 - srcY);
      blitRegion(0 + splitX, 18, 240 - splitX, 284, 0 + splitX, 18 - srcY);
      return;
    }
    int splitX = 260 - srcX;
    int splitY = 340 - srcY;
    blitRegion(0, 18, splitX, splitY, 0 - srcX, 18 - srcY);
    blitRegion(0 + splitX, 18, 240 - splitX, splitY, 0 + splitX, 18 - srcY);
    blitRegion(0, 18 + splitY, splitX, 284 - splitY, 0 - srcX, 18 + splitY);
    blitRegion(0 + splitX, 18 + splitY, 240 - splitX, 284 - splitY, 0 + splitX, 18 + splitY);
  }

  /**
   * Cuts out the letterbox bands (outside y 34 to 246) and the hint panel (below y 256), then
   * draws the whole buffer offset by imageX, imageY so only the clipped region lands on screen.
   */
  public static final void blitRegion(int x, int y, int width, int height, int imageX, int imageY) {
    if (scripted && letterboxStep == 0) {
      if (y + height < 34) {
        return;
      }
      if (y < 34) {
        height -= 34 - y;
        y = 34;
      }
      if (y > 246) {
        return;
      }
      if (y + height > 246) {
        height = 246 - y;
      }
    }
    if (panelHintId >= 0) {
      if (y > 256) {
        return;
      }
      if (y + height > 256) {
        height = 256 - y;
      }
    }
    setClipScreen(x, y, width, height);
    canvasGraphics.drawImage(offImage, imageX, imageY, 0);
  }

  /**
   * Brightens one channel by the light value: color * 256 / (255 - light), capped at 255. Example:
   * color 100 with light 55 gives 128, and light 255 returns 255 before any division by zero.
   */
  private static int tintChannel(int color, int light) {
    if (light == 255) {
      return 255;
    }
    int value;
    if ((value = (color << 8) / (255 - light)) > 255) {
      return 255;
    }
    return value;
  }

  /**
   * Builds tintTable[light][color] from the palettes of the back and light sprites. It is built
   * only while null, and resetLevel does not clear it, so later levels use the table from the
   * first load.
   */
  private static void buildTintTable() {
    if (tintTable != null) {
      return;
    }
    int[] colorPalette = tileSprites[1].palettes[0];
    int[] lightPalette = tileSprites[2].palettes[0];
    int length = colorPalette.length;
    int lightLength;
    tintTable = new int[lightLength = lightPalette.length][];
    for (int i = 0; i < lightLength; i++) {
      tintTable[i] = new int[length];
    }
    for (int i = 0; i < lightLength; i++) {
      for (int j = 0; j < length; j++) {
        int alpha = colorPalette[j] & ~0xffffff;
        int red = tintChannel((colorPalette[j] & 0xff0000) >> 16, (lightPalette[i] & 0xff0000) >> 16) << 16;
        int green = tintChannel((colorPalette[j] & 0xff00) >> 8, (lightPalette[i] & 0xff00) >> 8) << 8;
        int blue = tintChannel(colorPalette[j] & 0xff, lightPalette[i] & 0xff);
        tintTable[i][j] = alpha | red | green | blue;
      }
    }
  }

  /**
   * Decodes back tile back into 400 palette indices: a byte above 127 repeats the next byte (value
   * - 128) times, and any other byte is itself an index. The light tile packs two 4-bit light
   * levels per byte, high nibble first, and each pixel is looked up in tintTable. Level 11 gets
   * the same red-byte average as buildSkinTiles. The image has alpha only when some pixel is not
   * fully opaque.
   */
  private static Image buildTileImage(int back, int light) {
    try {
      byte[] data = tileSprites[1].imageData;
      int pos = tileSprites[1].frameOffsets[back];
      int count = 0;
      while (count < 400) {
        int value;
        if ((value = data[pos++] & 0xff) > 127) {
          byte fill = data[pos++];
          value -= 128;
          while (value-- > 0) {
            decodeBuf[count++] = fill;
          }
          continue;
        }
        decodeBuf[count++] = (byte) value;
      }
    } catch (Exception ex) {
    }
    try {
      byte[] data = tileSprites[2].imageData;
      int pos = tileSprites[2].frameOffsets[light];
      int count = 0;
      while (count < 400) {
        pixelBuf[count] = tintTable[data[pos] >> 4 & 0xf][decodeBuf[count] & 0xff];
        count++;
        pixelBuf[count] = tintTable[data[pos] & 0xf][decodeBuf[count] & 0xff];
        count++;
        pos++;
      }
      if (levelIndex == 11) {
        for (int i = 0; i < 400; i++) {
          int gray = (((pixelBuf[i] & 0xff0000) >> 16) + ((pixelBuf[i] & 0xff00) >> 8) + (pixelBuf[i] & 0xff)) / 3;
          pixelBuf[i] = pixelBuf[i] & ~0xffffff | gray << 16;
        }
      }
    } catch (Exception ex) {
    }
    boolean hasAlpha = false;
    for (int i = 0; i < 400; i++) {
      if ((pixelBuf[i] & ~0xffffff) != 0xff000000) {
        hasAlpha = true;
        break;
      }
    }
    return Image.createRGBImage(pixelBuf, 20, 20, hasAlpha);
  }

  /**
   * Draws one map cell at x, y: its skin image first, then its combined tile image over it,
   * skipping either when absent.
   */
  private static void drawTile(Graphics g, int cell, int x, int y) {
    // The skin layer is drawn first and the combined back/light tile over it. A negative cellTiles
    // entry means the cell has no combined tile.
    if (cell >= 0 && cell <= mapSize) {
      Image image;
      if (skinMap != null && (image = skinImages[skinMap[cell] & 0xff]) != null) {
        g.drawImage(image, x, y, 0);
      }
      short tile;
      if ((tile = cellTiles[cell]) >= 0 && tileImages[tile] != null) {
        g.drawImage(tileImages[tile], x, y, 0);
      }
    }
  }

  public static final void setShake(int amount) {
    shakeAmount = amount;
  }

  /**
   * Eases the camera toward its clamped target by a quarter of the gap per frame and adds shake.
   * It then snaps the camera to whole screen pixels by scaling by 5 / 4, clearing the fraction and
   * scaling back. Finally it refreshes screen positions, updates and blits the tile buffer, and
   * draws the actor layers and effects inside the play area. Example: mapW 30 gives minX = -(360
   * << 8) * 4 / 5 = -73728.
   */
  private static void drawWorld() {
    int minX = -(mapW * 20 - 240 << 8) * 4 / 5;
    int minY = -(mapH * 20 - 284 << 8) * 4 / 5;
    if (scripted) {
      camera.x = scriptCamX;
      camera.y = scriptCamY;
    } else {
      if (cameraTargetX > 0) {
        cameraTargetX = 0;
      }
      if (cameraTargetX < minX) {
        cameraTargetX = minX;
      }
      if (cameraTargetY > 0) {
        cameraTargetY = 0;
      }
      if (cameraTargetY < minY) {
        cameraTargetY = minY;
      }
      camera.x = 3 * camera.x + cameraTargetX >> 2;
      camera.y = 3 * camera.y + cameraTargetY >> 2;
      // Shake alternates sign each frame: amount 3 moves y by -384, then 2 by +256, then 1 by
      // -128.
      if (shakeAmount > 0) {
        camera.y += shakeAmount % 2 == 0 ? shakeAmount << 7 : -(shakeAmount << 7);
        shakeAmount--;
      }
    }
    camera.x = camera.x * 5 >> 2;
    camera.x &= ~0xff;
    camera.x = (camera.x << 2) / 5;
    camera.y = camera.y * 5 >> 2;
    camera.y &= ~0xff;
    camera.y = (camera.y << 2) / 5;
    if (camera.x > 0) {
      camera.x = 0;
    }
    if (camera.x < minX) {
      camera.x = minX;
    }
    if (camera.y > 0) {
      camera.y = 0;
    }
    if (camera.y < minY) {
      camera.y = minY;
    }
    // Static, back and front actors refresh their screen positions only when the camera moved by a
    // whole unit; main actors refresh every frame.
    camMoved = camera.x >> 8 != lastCamX || camera.y >> 8 != lastCamY;
    if (camMoved) {
      lastCamX = camera.x >> 8;
      lastCamY = camera.y >> 8;
    }
    try {
      if (camMoved) {
        for (int i = 0; i < staticCount; i++) {
          staticActors[i].updateScreenPos();
        }
      }
      if (camMoved) {
        for (int i = 0; i < backCount; i++) {
          backActors[i].updateScreenPos();
        }
      }
      for (int i = 0; i < actorCount; i++) {
        actors[i].updateScreenPos();
      }
      if (camMoved) {
        for (int i = 0; i < frontCount; i++) {
          frontActors[i].updateScreenPos();
        }
      }
    } catch (Exception ex) {
    }
    try {
      scrollTiles(-(camera.x >> 8), -(camera.y >> 8));
      blitBackground();
    } catch (Exception ex) {
    }
    try {
      int clipY = 18;
      int clipH = 284;
      // While a cutscene is fully open the play area shrinks to y 34 to 246, and a hint panel cuts
      // it off at 256.
      if (scripted && letterboxStep == 0) {
        clipY = 34;
        clipH = 212;
      }
      if (panelHintId >= 0 && clipY + clipH > 256) {
        clipH = 256 - clipY;
      }
      setClipScreen(0, clipY, 240, clipH);
      // Draw order is staticActors, backActors, actors layers 1 then 2, cutscene actors, then
      // frontActors, so the front list ends up in front.
      for (int i = 0; i < staticCount; i++) {
        if (staticActors[i].isInRange(4)) {
          staticActors[i].draw(canvasGraphics);
        }
      }
      for (int i = 0; i < backCount; i++) {
        if ((backActors[i].flags & 0x80000000) != 0 || backActors[i].isInRange(4)) {
          backActors[i].draw(canvasGraphics);
        }
      }
      for (int layer = 1; layer <= 2; layer++) {
        for (int i = 0; i < actorCount; i++) {
          if (actors[i].layer == layer && ((actors[i].flags & 0x80000000) != 0 || actors[i].isInRange(4))) {
            actors[i].draw(canvasGraphics);
          }
        }
      }
      if (scripted) {
        drawScriptObjects();
      }
      for (int i = 0; i < frontCount; i++) {
        if ((frontActors[i].flags & 0x80000000) != 0 || frontActors[i].isInRange(4)) {
          frontActors[i].draw(canvasGraphics);
        }
      }
      if (!challengeMode && currentLevel == 1) {
        drawRain();
      }
      if (Actor.frozen) {
        drawSparks();
      }
      if (!challengeMode && (currentLevel == 4 || currentLevel == 7)) {
        drawBurst();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Sets up 32 drops on first use. The first 16 draw short two-tone streaks and the rest longer
   * three-segment ones. Each frame they move 10 px left and 20 px down, and a drop leaving the
   * area restarts at a random x below 480 near the top. While Actor.frozen is set the rain stops
   * moving.
   */
  private static void drawRain() {
    if (rainInit == 0) {
      rainInit = 1;
      for (int i = 0; i < 32; i++) {
        rainX[i] = 0 + Math.abs(random.nextInt()) % 480;
        rainY[i] = 18 + Math.abs(random.nextInt()) % 284;
      }
    }
    canvasGraphics.setColor(3355511);
    for (int i = 0; i < 16; i++) {
      canvasGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 2, rainY[i] + 4);
    }
    canvasGraphics.setColor(5592473);
    for (int i = 0; i < 16; i++) {
      canvasGraphics.drawLine(rainX[i] - 2, rainY[i] + 4, rainX[i] - 4, rainY[i] + 8);
    }
    canvasGraphics.setColor(2237030);
    for (int i = 16; i < 32; i++) {
      canvasGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 6, rainY[i] + 12);
    }
    canvasGraphics.setColor(4473992);
    for (int i = 16; i < 32; i++) {
      canvasGraphics.drawLine(rainX[i] - 6, rainY[i] + 12, rainX[i] - 8, rainY[i] + 16);
    }
    canvasGraphics.setColor(6710954);
    for (int i = 16; i < 32; i++) {
      canvasGraphics.drawLine(rainX[i] - 8, rainY[i] + 16, rainX[i] - 10, rainY[i] + 20);
    }
    if (!Actor.frozen) {
      for (int i = 0; i < 32; i++) {
        rainX[i] -= 10;
        rainY[i] += 20;
        if (rainX[i] < 0 || rainY[i] > 302) {
          rainX[i] = 0 + Math.abs(random.nextInt()) % 480;
          rainY[i] = 18 + Math.abs(random.nextInt()) % 16 - 16;
        }
      }
    }
  }

  /**
   * Draws 40 sparks around the player, centred 16 units above its position, in screen pixels
   * scaled by 5 / 4. Each spark has a base direction and a life counting down from 200; its
   * position adds a term that rotates 10 per life step, and a line joins the positions at life and
   * life + 1. Expired sparks take a new random direction.
   */
  private static void drawSparks() {
    int centerX = 0 + ((camera.x + player.x >> 8) * 5 >> 2);
    int centerY = 18 + (((camera.y + player.y >> 8) - 8 - 8) * 5 >> 2);
    if (sparkInit == 0) {
      sparkInit = 1;
      for (int i = 0; i < 40; i++) {
        int angle = Math.abs(random.nextInt()) % 360;
        sparkDX[i] = 10 * Actor.cos(angle);
        sparkDY[i] = 10 * Actor.sin(angle);
        sparkLife[i] = Math.abs(random.nextInt()) % 200;
      }
    }
    for (int i = 0; i < 40; i++) {
      sparkLife[i]--;
      if (sparkLife[i] <= 0) {
        int angle = Math.abs(random.nextInt()) % 360;
        sparkDX[i] = 10 * Actor.cos(angle);
        sparkDY[i] = 10 * Actor.sin(angle);
        sparkLife[i] = 200;
      }
    }
    canvasGraphics.setColor(0);
    for (int i = 0; i < 40; i++) {
      int life = sparkLife[i];
      int x1 = sparkDX[i] + life * Actor.cos(life * 10) >> 9;
      int y1 = sparkDY[i] + life * Actor.sin(life * 10) >> 9;
      int nextLife = sparkLife[i] + 1;
      int x2 = sparkDX[i] + nextLife * Actor.cos(nextLife * 10) >> 9;
      int y2 = sparkDY[i] + nextLife * Actor.sin(nextLife * 10) >> 9;
      canvasGraphics.drawLine(centerX + x1, centerY + y1, centerX + x2, centerY + y2);
    }
  }

  /**
   * Draws a particle burst at a fixed map point on levels 4 and 7, only while that point is within
   * a screen's distance of the view. Of the 40 particles, the first 20 sit at life * direction and
   * the last 20 at (20 - life) * direction, in four colour groups of 10. While Actor.frozen is set
   * the lives stop counting down.
   */
  private static void drawBurst() {
    int worldX = 0;
    int worldY = 0;
    if (currentLevel == 4) {
      worldX = 800;
      worldY = 110;
    }
    if (currentLevel == 7) {
      worldX = 36;
      worldY = 1154;
    }
    int centerX = ((worldX + (camera.x >> 8)) * 5 >> 2) + 0;
    int centerY = ((worldY + (camera.y >> 8)) * 5 >> 2) + 18;
    if (centerX >= -240 && centerX <= 480 && centerY >= -266 && centerY <= 586) {
      if (burstInit == 0) {
        burstInit = 1;
        for (int i = 0; i < 40; i++) {
          int angle = Math.abs(random.nextInt()) % 360;
          burstDX[i] = 2 * Actor.cos(angle);
          burstDY[i] = 2 * Actor.sin(angle);
          burstLife[i] = Math.abs(random.nextInt()) % 20;
        }
      }
      if (!Actor.frozen) {
        for (int i = 0; i < 40; i++) {
          burstLife[i]--;
          if (burstLife[i] <= 0) {
            int angle = Math.abs(random.nextInt()) % 360;
            burstDX[i] = 2 * Actor.cos(angle);
            burstDY[i] = 2 * Actor.sin(angle);
            burstLife[i] = 20;
          }
        }
      }
      canvasGraphics.setColor(0);
      for (int i = 0; i < 10; i++) {
        int life;
        int dx = (life = burstLife[i]) * burstDX[i] >> 8;
        int dy = life * burstDY[i] >> 8;
        canvasGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
      }
      canvasGraphics.setColor(51);
      for (int i = 10; i < 20; i++) {
        int life;
        int dx = (life = burstLife[i]) * burstDX[i] >> 8;
        int dy = life * burstDY[i] >> 8;
        canvasGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
      }
      canvasGraphics.setColor(13421823);
      for (int i = 20; i < 30; i++) {
        int life;
        int dx = (life = 20 - burstLife[i]) * burstDX[i] >> 8;
        int dy = life * burstDY[i] >> 8;
        canvasGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
      }
      canvasGraphics.setColor(16777215);
      for (int i = 30; i < 40; i++) {
        int life;
        int dx = (life = 20 - burstLife[i]) * burstDX[i] >> 8;
        int dy = life * burstDY[i] >> 8;
        canvasGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
      }
    }
  }

  /**
   * Also clears every key bit, so a press held across a screen change does not act on the new
   * screen.
   */
  public static final void setKeyDelay(int frames) {
    keyDelay = frames;
    keyHeld = 0;
    keyJustPressed = 0;
    keyDown = 0;
  }

  /**
   * keyDown holds only the latest key, so a second key replaces the first. Presses are dropped
   * while keyDelay runs.
   */
  public final void keyPressed(int keyCode) {
    if (keyDelay > 0) {
      return;
    }
    keyDown = mapKey(keyCode);
    // Double taps within 500 ms are tracked per direction
    if ((keyDown & 0x404) != 0) {
      long now = System.currentTimeMillis();
      if (tapState == 1 && now - lastKeyTime < 500L) {
        tapState = 2;
        lastKeyTime = 0L;
      } else {
        tapState = 1;
        lastKeyTime = now;
      }
    }
    if ((keyDown & 0x1010) != 0) {
      long now = System.currentTimeMillis();
      if (tapState == 3 && now - lastKeyTime < 500L) {
        tapState = 4;
        lastKeyTime = 0L;
      } else {
        tapState = 3;
        lastKeyTime = now;
      }
    }
    if ((keyDown & 0x2040) != 0) {
      long now = System.currentTimeMillis();
      if (tapState == 5 && now - lastKeyTime < 500L) {
        tapState = 6;
        lastKeyTime = 0L;
        return;
      }
      tapState = 5;
      lastKeyTime = now;
    }
  }

  /**
   * Repeats set the key in keyDown again without touching the tap tracking.
   */
  public final void keyRepeated(int keyCode) {
    if (keyDelay > 0) {
      return;
    }
    keyDown = mapKey(keyCode);
  }

  /**
   * If the last paint already saw the key, it is cleared now; otherwise the release waits in keyUp
   * so paint sees the press for one frame first.
   */
  public final void keyReleased(int keyCode) {
    int bits = mapKey(keyCode);
    if ((keyHeld & bits) != 0) {
      keyDown &= ~bits;
      return;
    }
    keyUp |= bits;
  }

  /**
   * Each key code maps to one bit, so callers can test a set of keys with one mask; unlisted codes
   * give 0 and are ignored.
   */
  private static int mapKey(int keyCode) {
    switch (keyCode) {
      case -7:
        return 65536;
      case -6:
        return 32768;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case 10:
        return 1048576;
      case 11:
        return 2097152;
      case 23:
        return 131072;
      case Canvas.KEY_POUND:
        return 524288;
      case Canvas.KEY_STAR:
        return 262144;
      case Canvas.KEY_NUM0:
        return 1;
      case Canvas.KEY_NUM1:
        return 2;
      case Canvas.KEY_NUM2:
        return 4;
      case Canvas.KEY_NUM3:
        return 8;
      case Canvas.KEY_NUM4:
        return 16;
      case Canvas.KEY_NUM5:
        return 32;
      case Canvas.KEY_NUM6:
        return 64;
      case Canvas.KEY_NUM7:
        return 128;
      case Canvas.KEY_NUM8:
        return 256;
      case Canvas.KEY_NUM9:
        return 512;
      default:
        return 0;
    }
  }

  /**
   * Looks up a text id: table 0 holds the menu and soft key labels, table 1 the game texts and
   * table 3 the current level's hints.
   */
  public static final String getText(int table, int id) {
    return TextTable.get(table, id);
  }

  private static void setClip(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  /**
   * Sets the clip on the canvas of the paint in progress.
   */
  private static void setClipScreen(int x, int y, int width, int height) {
    canvasGraphics.setClip(x, y, width, height);
  }

  /**
   * Sets the clip on offImage's Graphics.
   */
  private static void setClipBuffer(int x, int y, int width, int height) {
    offGraphics.setClip(x, y, width, height);
  }
}

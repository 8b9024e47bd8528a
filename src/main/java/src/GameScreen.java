import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	private static String gameTag = "POPWW";
	public static int frameCounter;
	public static boolean started = false;
	public static Sprite[] sprites;
	public static Sprite[] frames;
	public static Sprite mainSprite;
	public static Actor camera;
	public static Actor player3;
	public static int isDeadPlayer = 0;
	public static int difficulty = 1;
	public static Actor focus = null;
	public static boolean altVariant;
	public static int animTick2;
	public static boolean needHUDUpdate;
	public static int[] slotValues = new int[8];
	public static int[] slotCounts = new int[8];
	public static int stepSize = 1;
	public static int currentLevel;
	public static int totalScore;
	public static boolean inMenu;
	public static int fadeStep;
	public static int dirtyFlags;
	public static int hintId;
	public static int eventDelay;
	public static int activeItem;
	public static int frozenTicks;
	public static int hintTimer;
	public static int currentEvent;
	public static Actor[] items2;
	public static int neutralCount;
	public static Actor[] bullets3;
	public static int bullets3Count;
	public static Actor[] enemies;
	public static int actorCount;
	public static Actor[] bullets2;
	public static int bullets2Count;
	public static Actor[] doorActors;
	public static int doorCount;
	public static int pauseTimer;
	public static Actor[] forbidTriggers;
	public static int triggerCount;
	public static byte[] tileAttributes;
	public static int mapWidth;
	public static int mapHeight;
	public static int blockLength;
	public static short[] imageRefs;
	public static byte[] byteTableA;
	public static short[] shortTableB;
	public static byte[] byteTableB;
	public static short[] shortTableC;
	public static byte[] byteTableC;
	public static short[] shortTableD;
	public static byte[] byteTableD;
	public static int paletteSize;
	public static int[] keyMap;
	public static Image[] spriteImages;
	public static Image[] cellImages;
	public static int colorMode;
	public static boolean loadingEvents;
	public static int eventIndex;
	public static int eventTimer;
	public static int[] eventIds;
	public static int savedIdCount;
	public static int[] eventParams;
	public static int isTimeControlled;
	public static byte[] objectData;
	public static byte[] eventTable;
	public static boolean cutscene;
	public static int scriptCommand;
	public static int scriptIndex;
	public static int scriptPos;
	public static int scriptEnd;
	public static int scriptStart;
	public static int scriptTimer;
	public static int scriptCounter;
	public static int scriptCameraX;
	public static int scriptCameraY;
	public static int scriptDeltaX;
	public static int scriptDeltaY;
	public static int scriptActorCount;
	public static Actor[] scriptActors;
	public static int[] scriptVars;
	public static int messageId;
	public static boolean freeCamera;
	public static int cameraX2;
	public static int cameraY2;
	public static boolean dirty2;
	public static int selection;
	public static int lineCount;

	public static final void addActor(Actor a)
	{
		if (loadingEvents)
		{
			// While events load, ids are handed out in object order, and an id already in the
			// saved removal list keeps that actor out, so actors removed before a level reload
			// stay gone. Reordering objects in the data shifts every later id.
			a.saveId = eventIndex++;
			for (int i = 0; i < savedIdCount; i++)
				if (a.saveId == eventParams[i])
					return;
		} else a.saveId = -1;

		if (a.group == -1)
		{
			// When a list is full the actor is silently not added.
			if (neutralCount < 48)
			{items2[neutralCount] = a; neutralCount++; return;}
		}
		else if (a.group == 0)
		{
			if (bullets3Count < 48)
			{bullets3[bullets3Count] = a; bullets3Count++; return;}
		}
		else if (a.group == 3)
		{
			if (bullets2Count < 128)
			{bullets2[bullets2Count] = a; bullets2Count++; return;}
		}
		else if (actorCount < 128)
		{
			enemies[actorCount] = a;
			actorCount++;
			
			if (a.kind == 458754)
			{doorActors[doorCount] = a; doorCount++;}
			if (a.kind == 196621)
				pauseTimer++;
			if (a.kind == 10)
			{forbidTriggers[triggerCount] = a; triggerCount++;}
		}
	}

	public static final void removeActor(Actor a)
	{
		if (a == null) return;
		
		// Once eventIds is full, further removals are not recorded.
		if (a.saveId != -1)
			if (eventTimer < eventIds.length)
				eventIds[eventTimer++] = a.saveId;

		if (a.group == -1)
		{
			neutralCount = removeFromArray(a, items2, neutralCount);
			return;
		}
		
		if (a.group == 0)
		{
			bullets3Count = removeFromArray(a, bullets3, bullets3Count);
			return;
		}
		
		if (a.group == 3)
		{
			bullets2Count = removeFromArray(a, bullets2, bullets2Count);
			return;
		}
		
		if (a.kind == 458754)
		for (int i = 0; i < doorCount; i++)
		if (doorActors[i] == a)
		{
			// Door and trigger lists drop an entry by moving the last one into its place, so their
			// order is not kept. The main lists shift instead and keep order.
			doorActors[i] = doorActors[doorCount-1];
			doorActors[doorCount-1] = null;
			doorCount--;
			break;
		}

		if (a.kind == 196621)
			pauseTimer--;
		if (a.kind == 10)
		for (int i = 0; i < triggerCount; i++)
		if (forbidTriggers[i] == a)
		{
			forbidTriggers[i] = forbidTriggers[triggerCount-1];
			forbidTriggers[triggerCount-1] = null;
			triggerCount--;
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

	private static int[] sizeTable = new int[] {
		1*1024, 1*1024,
		2*1024, 2*1024,
		4*1024, 4*1024,
		8*1024, 8*1024
	};

	private static boolean initDone = false;

	private static final void resetLevelState()
	{
		camera.posX = 0;
		camera.posY = 0;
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
		Loader.release(3);
		colorMode = -1;

		if (inMenu)
		resetMapState();
		else {
			// Saved map state survives a reload of the same level outside the menu.
			if (savedLevel != currentLevel)
			resetMapState();
		}

		System.gc();
		clearActorLists();
	}

	private static final void clearActorLists()
	{
		for (int i = 0; i < 48; i++) items2[i] = null;
		neutralCount = 0;
		for (int i = 0; i < 48; i++) bullets3[i] = null;
		bullets3Count = 0;
		for (int i = 0; i < 128; i++) enemies[i] = null;
		actorCount = 0;
		for (int i = 0; i < 128; i++) bullets2[i] = null;
		bullets2Count = 0;
		for (int i = 0; i < 128; i++) doorActors[i] = null;
		doorCount = 0;
		pauseTimer = 0;
		for (int i = 0; i < 128; i++) forbidTriggers[i] = null;
		triggerCount = 0;

		resetGameState();
	}

	private static final void resetGameState()
	{
		isDeadPlayer = 0;
		difficulty = 1;

		focus = null;

		frozenTicks = 0;
		hintTimer = 0;
		dirtyFlags = -1;
		dirty2 = true;
		needHUDUpdate = false;
		cutscene = false;

		eventDelay = 0;
		hintId = -1;
		messageId = -1;
		currentEvent = -1;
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
		Loader.load(3, readSegment(24 + lvl, false), readSegment(36 + lvl, false));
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

		camera.posX = 0;
		camera.posY = 0;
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

				s.paletteIndex = 1;
			}

			for (int i = 0; i < imageRefs.length; i++)
			{
				if (imageRefs[i] < 0) continue;
				cellImages[i] = Image.createImage(20, 20);
				frames[0].drawFrame(cellImages[i].getGraphics(), imageRefs[i], 0, 0, 0);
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
						if (b >= 0) byteTableD[j] = tileAttributes[b];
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

	public static int[][] savedStates;
	public static int savedStateCount;
	public static int savedLevel;
	public static int animSpeed;
	public static int savedX;
	public static int savedY;
	public static boolean savedTop;
	public static int savedEvent;

	public static final void resetMapState()
	{
		savedX = -1;
		savedY = -1;
		savedTop = false;
		savedEvent = 0;
		savedStates = null;
		eventTimer = 0;
		savedStateCount = 0;
		savedIdCount = 0;
	}

	public static final void saveMapState()
	{
		savedLevel = currentLevel;
		savedStateCount = 0;
		// 128 matches the capacity of the enemies list.
		savedStates = new int[128][];

		{
		   System.gc();
		   for (int i = 0; i < actorCount; i++)
		   {
			   // These four kinds are never snapshotted.
			   if (enemies[i].kind == 458754 ||
			   	   enemies[i].kind == 10 ||
			   	   enemies[i].kind == 262145 ||
			   	   enemies[i].kind == 196622)
			   	   continue;

			   savedStates[savedStateCount] = enemies[i].saveState();
			   savedStateCount++;
		   }
		}

		for (int i = 0; i < eventTimer; i++)
			eventParams[i] = eventIds[i];
		savedIdCount = eventTimer;
		animSpeed = animTick2;
	}

	public static final void restoreMapState()
	{
		// Saved state only applies to the level it was taken on.
		if (savedLevel != currentLevel)
			return;
		
		for (int i = 0; i < savedIdCount; i++)
			eventIds[i] = eventParams[i];
		eventTimer = savedIdCount;

		for (int i = 0; i < actorCount; i++)
		{
			for (int j = 0; j < savedStateCount; j++)
				if (savedStates[j][0] == enemies[i].saveId)
					enemies[i].restoreState(savedStates[j]);
		}

		animTick2 = animSpeed;
	}

	public static final void setView(int x, int y, boolean top, int evt)
	{
		// Coordinates are stored shifted by 8, so x=3 is kept as 768.
		savedX = x << 8;
		savedY = y << 8;
		savedTop = top;
		savedEvent = evt;

		saveMapState();
	}

	public static final void loadEvents()
	{
		eventIndex = 0;
		loadingEvents = true;

		int obi = 0;
		int[] vals   = new int[17];
		int[] params = new int[14];
		byte[] data = objectData;

		isTimeControlled = 0;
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
				isTimeControlled = 1;
				// A saved position takes precedence over the one in the object data.
				if (savedX == -1 &&
					savedY  == -1)
				{
					savedX = tx << 8;
					savedY  = ty << 8;
					savedTop = params[0] != 0;
				}
				addActor(player3);
				player3.placeAt(savedX, savedY, savedTop);
				updateCamera2();
				camera.posX = cameraX2;
				camera.posY  = cameraY2;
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

		loadingEvents = false;

		// Must run after every object is created, since matching relies on the saveIds handed out
		// during this load.
		restoreMapState();

		if (savedEvent != 0)
			handleEvent(savedEvent, 1);

		System.gc();
	}

	public static final void startScript(int index)
	{
		cutscene = true;
		scriptCommand = 19;
		scriptIndex = 0;
		scriptPos = 1;
		scriptEnd = (eventTable[scriptPos] & 0xFF) + ((eventTable[scriptPos + 1] & 0xFF) << 8);

		// each script starts with its 2-byte length; skip to the requested one
		while (scriptIndex < index)
		{
			scriptIndex++;
			scriptPos += 2 + scriptEnd;
			scriptEnd = (eventTable[scriptPos] & 0xFF) + ((eventTable[scriptPos + 1] & 0xFF) << 8);
		}

		// scriptPos now points at the body and scriptEnd is one past its last byte.
		scriptPos += 2;
		scriptEnd += scriptPos;
		scriptStart = scriptPos;
		scriptTimer = 0;
		scriptCounter = 0;
		player3.flags |= 0x20000000;
		// The camera is rounded down to a multiple of 256.
		scriptCameraX = camera.posX & ~0xFF;
		scriptCameraY = camera.posY & ~0xFF;
		scriptDeltaX = 0;
		scriptDeltaY = 0;
		scriptActorCount = 0;
		scriptActors = new Actor[16];
		scriptVars = new int[32];
		dirtyFlags = -1;

		// Script 0 in colour modes 0, 2 and 8 runs commands 9 and 8 straight away.
		if (index == 0 && (colorMode == 0 || colorMode == 2 || colorMode == 8))
		{
			scriptCommand = 9;
			runScriptCommand();
			scriptCommand = 8;
			runScriptCommand();
		}
	}

	public static final void endScript()
	{
		// Safe to call twice, since the second call returns here.
		if (!cutscene)
			return;

		cutscene = false;
		messageId = -1;
		Actor.activeId = -1;
		player3.flags |= 0x80000000;
		// Clears the 0x20000000 bit set by startScript.
		player3.flags &= 0xdfffffff;
		player3.flags &= ~0x800000;
		player3.flags &= ~0x80000;
		player3.mode = 1;

		if ((player3.flags & 0x40000) != 0)
			player3.setAnimation(47);
		else
			player3.setAnimation(0);

		for (int i = 0; i < doorCount; i++)
			doorActors[i].flags &= ~0x800000;

		if (scriptActors != null && scriptActors[0] != null)
		{
			if ((scriptActors[0].flags & 1) != 0)
				player3.flags |= 1;
			else
				player3.flags &= ~1;

			player3.posX = scriptActors[0].posX;
			// 2048 is 8 << 8, i.e. 8 whole units in the same scale used by setView.
			player3.posY = scriptActors[0].posY - 2048;

			int anim = scriptActors[0].currentAnim;
			// These three animations leave the player in mode 27 on animation 63.
			if (anim == 63 || anim == 107 || anim == 65)
			{
				player3.flags |= 0x80000;
				player3.mode = 27;
				player3.nextAnim = 63;
				player3.links[7] = -1;
				player3.links[6] = -1;
				player3.links[11] = -1;
				player3.links[12] = -1;
				player3.setAnimation(player3.nextAnim);
			}
		}

		scriptActors = null;
		scriptVars = null;
	}
}

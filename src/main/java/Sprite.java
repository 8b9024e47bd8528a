import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palettes, modules (rectangles of colour indexes) and frames (modules placed around a pivot),
 * read from one pack entry. Text is drawn with the phone's font in colour 1 of the current
 * palette.
 */
public final class Sprite
{
    // Set by the canvas at start-up (/d1 entry 0); nothing here reads it.
    public static byte[] sharedData;

    // The canvas clears flags[0] at start-up; nothing here reads it.
    public static int[] flags = new int[1];

    // Height of the text block last measured by measureText; one line after init().
    public static int textHeight;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // [palette][colour] as ARGB. Alpha 0 is a transparent pixel.
    public int[][] palettes;

    public int paletteCount;

    // The palette drawFrame, drawModule and the text methods use.
    public int palette;

    // Pixel data of all modules: run-length coded colour indexes (the canvas reads /s1lm's itself).
    public byte[] imageData;

    // Start of module m in imageData.
    public int[] frameOffsets;

    private int[] moduleWidths;

    private int[] moduleHeights;

    // Each frame is {module, dx, dy, module, dx, dy, ...}, dx and dy from the pivot to the
    // module's top-left corner.
    private int[][] frames;

    // [palette][module] images made by cacheFrames. They stay when the raw data is dropped.
    private Image[][] cache;

    // The frames cacheFrames was asked for, per palette: cacheFirst up to cacheEnd - 1.
    private int[] cacheFirst;

    private int[] cacheEnd;

    public void load(byte[] data, int offset)
    {
        int paletteTotal = data[offset++] & 0xff;
        int colourTotal = data[offset++] & 0xff;
        palettes = new int[Math.max(paletteTotal, 16)][];
        for (int p = 0; p < paletteTotal; p++)
        {
            palettes[p] = new int[colourTotal];
            for (int c = 0; c < colourTotal; c++)
            {
                palettes[p][c] = readInt(data, offset);
                offset += 4;
            }
        }
        paletteCount = paletteTotal;

        int moduleTotal = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
        offset += 2;
        moduleWidths = new int[moduleTotal];
        moduleHeights = new int[moduleTotal];
        frameOffsets = new int[moduleTotal];
        for (int m = 0; m < moduleTotal; m++)
        {
            moduleWidths[m] = data[offset] & 0xff;
            moduleHeights[m] = data[offset + 1] & 0xff;
            frameOffsets[m] = readInt(data, offset + 2);
            offset += 6;
        }

        imageData = new byte[readInt(data, offset)];
        offset += 4;
        System.arraycopy(data, offset, imageData, 0, imageData.length);
        offset += imageData.length;

        int frameTotal = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
        offset += 2;
        frames = new int[frameTotal][];
        for (int f = 0; f < frameTotal; f++)
        {
            int[] parts = new int[(data[offset++] & 0xff) * 3];
            for (int i = 0; i < parts.length; i += 3)
            {
                parts[i] = data[offset] & 0xff;
                parts[i + 1] = (short) ((data[offset + 1] & 0xff) | (data[offset + 2] & 0xff) << 8);
                parts[i + 2] = (short) ((data[offset + 3] & 0xff) | (data[offset + 4] & 0xff) << 8);
                offset += 5;
            }
            frames[f] = parts;
        }

        cache = new Image[palettes.length][];
        cacheFirst = new int[palettes.length];
        cacheEnd = new int[palettes.length];
    }

    private static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
            | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * A copy of src with each colour channel n eighths darker; alpha is kept. For example n = 4
     * halves every channel.
     */
    public static int[] shadePalette(int n, int[] src)
    {
        int[] shaded = new int[src.length];
        for (int i = 0; i < src.length; i++)
        {
            int c = src[i];
            int red = ((c >> 16) & 0xff) * (8 - n) >> 3;
            int green = ((c >> 8) & 0xff) * (8 - n) >> 3;
            int blue = (c & 0xff) * (8 - n) >> 3;
            shaded[i] = (c & 0xff000000) | red << 16 | green << 8 | blue;
        }
        return shaded;
    }

    /** Picks up the font's line height before the text is first measured. */
    public void init()
    {
        textHeight = font.getHeight();
    }

    /**
     * Makes the images of the modules in frames first..last (last -1 or past the end = to the
     * end) in palette pal. With build -1 they are made now. With build 0 the frames are only
     * noted and applyPatch makes the images after it has changed the colours.
     */
    public void cacheFrames(int pal, int first, int last, int build)
    {
        if (last < 0 || last >= frames.length)
        {
            last = frames.length - 1;
        }
        cacheFirst[pal] = first;
        cacheEnd[pal] = last + 1;
        if (build < 0)
        {
            buildCache(pal);
        }
    }

    /**
     * Sets colours of palette pal from patch[offset..]: u8 count, then count times
     * {u8 colour index, u32 ARGB}. A null patch changes no colour. The images of the frames
     * cacheFrames noted for pal are then made again.
     */
    public void applyPatch(int pal, int offset, byte[] patch)
    {
        if (patch != null)
        {
            int count = patch[offset++] & 0xff;
            for (int i = 0; i < count; i++)
            {
                int index = patch[offset] & 0xff;
                if (index < palettes[pal].length)
                {
                    palettes[pal][index] = readInt(patch, offset + 1);
                }
                offset += 5;
            }
        }
        cache[pal] = null;
        buildCache(pal);
    }

    private void buildCache(int pal)
    {
        if (cache[pal] == null)
        {
            cache[pal] = new Image[moduleWidths.length];
        }
        for (int f = cacheFirst[pal]; f < cacheEnd[pal]; f++)
        {
            int[] parts = frames[f];
            for (int i = 0; i < parts.length; i += 3)
            {
                int m = parts[i];
                if (m < moduleWidths.length && cache[pal][m] == null)
                {
                    cache[pal][m] = buildModule(m, pal);
                }
            }
        }
    }

    // The module's pixels in palette pal, or null when the raw data is gone or the module is empty.
    private Image buildModule(int m, int pal)
    {
        int width = moduleWidths[m];
        int height = moduleHeights[m];
        if (imageData == null || palettes == null || palettes[pal] == null || width == 0 || height == 0)
        {
            return null;
        }
        int[] colours = palettes[pal];
        int[] pixels = new int[width * height];
        int pos = frameOffsets[m];
        int count = 0;
        // A byte above 127 means (byte - 128) copies of the next byte; any other byte is one pixel.
        while (count < pixels.length)
        {
            int value = imageData[pos++] & 0xff;
            if (value > 127)
            {
                int colour = colours[imageData[pos++] & 0xff];
                for (value -= 128; value > 0 && count < pixels.length; value--)
                {
                    pixels[count++] = colour;
                }
            } else
            {
                pixels[count++] = colours[value];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Draws frame's modules around the pivot (x, y) in the current palette. a, b and c are 0 at
     * every caller and change nothing.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c)
    {
        if (frame < 0 || frame >= frames.length)
        {
            return;
        }
        int[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 3)
        {
            drawModule(g, parts[i], x + parts[i + 1], y + parts[i + 2], 0);
        }
    }

    /**
     * Draws module with its top-left at (x, y), from the cache or else straight from the data.
     * transform is 0 at every caller and changes nothing.
     */
    public void drawModule(Graphics g, int module, int x, int y, int transform)
    {
        if (module < 0 || module >= moduleWidths.length)
        {
            return;
        }
        Image image = null;
        if (cache[palette] != null)
        {
            image = cache[palette][module];
        }
        if (image == null)
        {
            image = buildModule(module, palette);
        }
        if (image != null)
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws one line of text placed by anchor (Graphics bits; 3 = centred both ways). */
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        setTextColour(g);
        drawLine(g, s, x, top(y, font.getHeight(), anchor), anchor);
    }

    /** Draws text split into lines at '\n', the whole block placed by anchor. */
    public void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        setTextColour(g);
        int lineHeight = font.getHeight();
        y = top(y, lineCount(s) * lineHeight, anchor);
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0)
        {
            drawLine(g, s.substring(start, end), x, y, anchor);
            y += lineHeight;
            start = end + 1;
        }
        drawLine(g, s.substring(start), x, y, anchor);
    }

    /** Returns the width of the widest line of s and sets textHeight to the height of all its lines. */
    public int measureText(String s)
    {
        textHeight = lineCount(s) * font.getHeight();
        int widest = 0;
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0)
        {
            widest = Math.max(widest, font.substringWidth(s, start, end - start));
            start = end + 1;
        }
        return Math.max(widest, font.substringWidth(s, start, s.length() - start));
    }

    private void setTextColour(Graphics g)
    {
        int[] colours = palettes[palette];
        g.setFont(font);
        g.setColor(colours[colours.length > 1 ? 1 : 0]);
    }

    // Draws one line with its top at y, left, centred or right of x as anchor says.
    private static void drawLine(Graphics g, String line, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= font.stringWidth(line) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= font.stringWidth(line);
        }
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The top of a block of the given height placed at y by anchor.
    private static int top(int y, int height, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0)
        {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            return y - height;
        }
        return y;
    }

    private static int lineCount(String s)
    {
        int count = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
        {
            count++;
        }
        return count;
    }
}

/**
 * The text tables 0..3. Part A holds u16 count and count + 1 u32 offsets into part B; string i
 * is the UTF-8 bytes of B from offset i up to offset i + 1.
 */
public final class TextTable
{
    private static String[][] tables = new String[4][];

    public static void load(int table, byte[] a, byte[] b)
    {
        if (a == null || b == null)
        {
            tables[table] = new String[0];
            return;
        }
        String[] texts = new String[(a[0] & 0xff) | (a[1] & 0xff) << 8];
        for (int i = 0; i < texts.length; i++)
        {
            int start = readInt(a, 2 + i * 4);
            int end = readInt(a, 6 + i * 4);
            try
            {
                texts[i] = new String(b, start, end - start, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException ex)
            {
                texts[i] = "";
            }
        }
        tables[table] = texts;
    }

    /** The text, or "" when the table is not loaded or has no such id. */
    public static String get(int table, int id)
    {
        String[] texts = tables[table];
        if (texts == null || id < 0 || id >= texts.length)
        {
            return "";
        }
        return texts[id];
    }

    public static void unload(int table)
    {
        tables[table] = null;
    }

    private static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
            | (data[offset + 3] & 0xff) << 24;
    }
}

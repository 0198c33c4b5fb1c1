// Glyph tables of the bitmap fonts (one character table and one width table per glyph sheet) and the quality setting.
public class Assets
{
    /**
     * The 95 printable ASCII characters, 32 to 126, in code order. widths() sizes every table to
     * this length.
     */
    private static final String GLYPHS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

    // Every sheet holds the printable ASCII characters 32-126. By the code's use, '^' '@' '<' '>' are the
    // up, down, left and right arrows and ';' is the sign shown before a zero accuracy.

    // image 73 and its recolour 117 (9 px high; overlap 1 in battle)
    public static final char[] smallFontChars = GLYPHS.toCharArray();
    /**
     * Every glyph is 7 px wide, so a glyph's strip offset is 7 times its index.
     */
    public static final byte[] smallFontWidths = widths(7);

    // image 74 (8 px high)
    public static final char[] arrowTextChars = GLYPHS.toCharArray();
    public static final byte[] arrowTextWidths = widths(6);

    // image 75 and its recolours 115, 118 (10 px high)
    public static final char[] itemFontChars = GLYPHS.toCharArray();
    public static final byte[] itemFontWidths = widths(6);

    // image 76 and its recolour 114 (10 px high)
    public static final char[] labelFontChars = GLYPHS.toCharArray();
    public static final byte[] labelFontWidths = widths(6);

    // image 77 (12 px high; overlap 2 in battle)
    public static final char[] nameFontChars = GLYPHS.toCharArray();
    public static final byte[] nameFontWidths = widths(8);

    // image 78 and its recolour 113 (8 px high)
    public static final char[] titleFontChars = GLYPHS.toCharArray();
    public static final byte[] titleFontWidths = widths(7);

    // image 79 (7 px high, digits; overlap 1)
    public static final char[] pageFontChars = GLYPHS.toCharArray();
    public static final byte[] pageFontWidths = widths(6);

    // 1 Normal, 2 High (GameMenu's qualityNames); the settings screen offers no row for it.
    public static int quality = 1;

    // One width for every glyph of a sheet.
    private static byte[] widths(int width)
    {
        // Same length as GLYPHS, so the table lines up with each chars array built from it.
        byte[] table = new byte[GLYPHS.length()];
        for (int i = 0; i < table.length; i++)
            table[i] = (byte) width;
        return table;
    }

    public Assets()
    {
    }

    // Called when the settings screen closes; the sound choice is already saved by SoundManager.
    public static void applySettings()
    {
    }
}

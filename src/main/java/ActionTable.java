import java.util.Vector;

// Bitmap font: draws text from one ImageBank image, a horizontal strip of glyphs in the order of its character table.
public final class ActionTable
{
    private short imageId;
    private char[] chars;
    private byte height;
    private byte[] widths;
    // x of each glyph in the strip: the sum of the widths before it
    private short[] offsets;
    // pixels each glyph overlaps the one before it (0 = glyphs side by side)
    private int overlap;

    /**
     * widths needs at least chars.length entries. Each offset is the sum of the widths before it:
     * widths {6, 7, 5} give offsets {0, 6, 13}.
     */
    public ActionTable(short imageId, char[] chars, byte height, byte[] widths)
    {
        this.imageId = imageId;
        this.chars = chars;
        this.height = height;
        this.widths = widths;
        this.offsets = new short[chars.length];
        int x = 0;
        for (int k = 0; k < chars.length; k++)
        {
            this.offsets[k] = (short) x;
            x += widths[k];
        }
    }

    /**
     * Linear search. With a repeated character the first entry wins, and a character not in the
     * table gives -1.
     */
    private int glyphIndex(char c)
    {
        for (int k = 0; k < this.chars.length; k++)
        {
            if (this.chars[k] == c)
            {
                return k;
            }
        }
        return -1;
    }

    // Characters missing from the table are skipped: they draw nothing and take no room.
    private int width(char[] text, int start, int end)
    {
        int w = 0;
        for (int i = start; i < end; i++)
        {
            int k = this.glyphIndex(text[i]);
            if (k >= 0)
            {
                // The overlap is taken off every glyph, the last one too. Three 7 px glyphs with
                // overlap 1 measure 18, not 21.
                w += this.widths[k] - this.overlap;
            }
        }
        return w;
    }

    // (x, y) is the top-left of the first glyph; '\n' starts a new line under the first.
    public void drawString(ImageBank bank, int x, int y, String text)
    {
        int penX = x;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                penX = x;
                y += this.height;
                continue;
            }
            int k = this.glyphIndex(c);
            if (k < 0)
            {
                continue;
            }
            // The strip is drawn at minus the glyph's offset inside a widths[k] by height clip, so
            // only glyph k shows, at penX.
            bank.drawInClip(this.imageId, penX, y, this.widths[k], this.height, -this.offsets[k], 0);
            penX += this.widths[k] - this.overlap;
        }
        // Each glyph sets its own clip, so the clip is cleared once after the whole string.
        bank.resetClip();
    }

    // align 0: left edge at x; 1: centred on x; 2: right edge at x. y is the top.
    public void drawAligned(ImageBank bank, int x, int y, String text, byte align)
    {
        if (align == 1)
        {
            // textWidth measures the whole text as one run ('\n' is not a glyph). Multi-line text
            // is therefore shifted by the width of all its lines together.
            x -= this.textWidth(text) / 2;
        }
        else if (align == 2)
        {
            x -= this.textWidth(text);
        }
        this.drawString(bank, x, y, text);
    }

    public int getHeight()
    {
        return this.height;
    }

    public void setOverlap(int overlap)
    {
        this.overlap = overlap;
    }

    public int charsWidth(char[] text)
    {
        return this.width(text, 0, text.length);
    }

    public int textWidth(String text)
    {
        return this.charsWidth(text.toCharArray());
    }

    // Splits text into lines no wider than maxWidth, breaking between words and at every '\n'
    // (each '\n' ends a line, so repeated ones give empty lines). A word wider than maxWidth
    // gets a line of its own.
    public String[] wrapText(char[] text, int maxWidth)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        // This is 0 when the table has no ' ', and then words are joined with no room between
        // them.
        int spaceWidth = this.width(new char[] { ' ' }, 0, 1);
        int i = 0;
        // The extra pass at i == text.length flushes the last line. Empty text gives one empty
        // line, and a trailing '\n' gives a trailing empty line.
        while (i <= text.length)
        {
            if (i == text.length || text[i] == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                i++;
                continue;
            }
            int end = i;
            while (end < text.length && text[end] != ' ' && text[end] != '\n')
            {
                end++;
            }
            int wordWidth = this.width(text, i, end);
            // A break only happens when the line already holds something, so a word wider than
            // maxWidth is still placed on an empty line.
            if (line.length() > 0 && lineWidth + spaceWidth + wordWidth > maxWidth)
            {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            if (line.length() > 0)
            {
                line.append(' ');
                lineWidth += spaceWidth;
            }
            line.append(text, i, end - i);
            lineWidth += wordWidth;
            i = end;
            // Only one space is skipped per word. Each further space becomes an empty word, which
            // still adds a space to the line.
            if (i < text.length && text[i] == ' ')
            {
                i++;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

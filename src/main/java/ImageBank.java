import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
    protected Image[] images;
    private boolean[] dirty;
    private Graphics graphics;
    private static DataInputStream indexStream;
    private int paletteOffset = -1;
    private int paletteLength;
    private byte[] paletteBackup;
    private int[] crcTable;
    private byte[] imageData;
    private int[] imageOffsets;

    protected ImageBank(short imgc)
    {
        this.images = new Image[imgc];
        this.dirty = new boolean[imgc];
        this.loadIndex();
    }

    private void loadIndex()
    {
        try
        {
            indexStream = SaveStore.openResource("/image.dat");
            if (indexStream != null)
            {
                // The file begins with a count followed by count + 1 offsets; image k spans
                // offsets[k] to offsets[k + 1], so the last offset is the total data length.
                final int c = indexStream.readInt() + 1;
                this.imageOffsets = new int[c];
                for (int k = 0; k < c; ++k)
                {
                    this.imageOffsets[k] = indexStream.readInt();
                }
                indexStream.close();
            }
        }
        catch (Exception ex) {}
    }

    public final void loadImage(final int n)
    {
        // Images with no bytes in the bank, or an index past the table, fall back to a separate
        // "/n.png" resource.
        if (this.imageOffsets != null && n < this.imageOffsets.length - 1 && this.imageOffsets[n + 1] - this.imageOffsets[n] > 0)
        {
            this.loadImageData();
            // Reloading a dirty slot replaces a recoloured or faded image with the original.
            if (this.images[n] == null || this.dirty[n])
            {
                this.images[n] = Image.createImage(this.imageData, this.imageOffsets[n], this.imageOffsets[n + 1] - this.imageOffsets[n]);
                this.dirty[n] = false;
            }
        }
        else
        {
            try
            {
                if (this.images[n] == null || this.dirty[n])
                {
                    this.images[n] = Image.createImage("/" + n + ".png");
                    this.dirty[n] = false;
                }
            }
            catch (Exception ex) {}
        }
    }

    private Image getImage(final int n)
    {
        if (this.images[n] == null)
        {
            this.loadImage(n);
        }
        return this.images[n];
    }

    public final int getImageWidth(final int n)
    {
        return this.getImage(n).getWidth();
    }

    public final int getImageHeight(final int n)
    {
        return this.getImage(n).getHeight();
    }

    protected final void bindGraphics(final Graphics graphics)
    {
        this.graphics = graphics;
        DirectUtils.getDirectGraphics(graphics);
    }

    public final void drawImage(final int n, final int n2, final int n3)
    {
        this.graphics.drawImage(this.getImage(n), n2, n3, 0);
    }

    public final void drawInClip(final int n, final int clip, final int clip2, final int n2, final int n3, final int n4, final int n5)
    {
        this.clipTo(clip, clip2, n2, n3);
        this.drawImage(n, clip + n4, clip2 + n5);
    }

    public final void strokeRect(final int n, final int n2, final int n3, final int n4)
    {
        this.graphics.drawRect(n, n2, n3, n4);
    }

    public final void fillRect(final int n, final int n2, final int n3, final int n4)
    {
        this.graphics.fillRect(n, n2, n3, n4);
    }

    public final void clipTo(final int clip, final int clip2, final int n, final int n2)
    {
        this.graphics.setClip(clip, clip2, n, n2);
        // setClip replaces any previous clip, so drawing here is not limited by an earlier clipTo.
        this.graphics.clipRect(clip, clip2, n, n2);
    }

    public final void resetClip()
    {
        // Large fixed rectangle used as "no clip"; anything drawn beyond 1000 pixels would still
        // be clipped.
        this.graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setRgbColor(final int n, final int n2, final int n3)
    {
        this.graphics.setColor(n, n2, n3);
    }

    public final void setColorValue(final int n)
    {
        this.graphics.setColor(n);
    }

    public final void drawLine(final int n, final int n2, final int n3, final int n4)
    {
        this.graphics.drawLine(n, n2, n3, n4);
    }

    public final void translateOrigin(final int n, final int n2)
    {
        this.graphics.translate(n, n2);
    }

    public final void drawTransformed(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8)
    {
        final int width = this.getImageWidth(n);
        final int height = this.getImageHeight(n);
        int n9 = 0;
        int n10 = 0;
        // Negative offsets n6/n7 become the source start inside the image; positive ones shift the
        // draw position instead.
        int n11 = (-n6 < 0) ? 0 : (-n6);
        int n12 = (-n7 < 0) ? 0 : (-n7);
        // Width and height of the copied region are trimmed so the region never runs past the
        // image edge.
        int n13 = (n11 + n4 > width) ? (width - n11) : n4;
        int n14 = (n12 + n5 > height) ? (height - n12) : n5;
        // Mode 0 draws unchanged, mode 1 passes transform 2 and mode 2 passes transform 1 to
        // drawRegion; the position math mirrors offsets on the flipped axis.
        switch (n8)
        {
            case 0:
            {
                n9 = n2 + n6;
                n10 = n3 + n7;
                break;
            }
            case 1:
            {
                if (n6 > 0)
                {
                    // When mirrored horizontally the x offset moves the image left instead of
                    // right.
                    n9 = n2 - n6;
                }
                else if (n4 - n6 > width)
                {
                    final int n15 = width + n6;
                    n9 = n2 + n4 - n15;
                    n13 = n15;
                }
                else
                {
                    n9 = n2;
                }
                if (n7 > 0)
                {
                    n10 = n3 + n7;
                    break;
                }
                if (n5 - n7 > height)
                {
                    final int n16 = height + n7;
                    n10 = n3;
                    n14 = n16;
                    break;
                }
                n10 = n3;
                break;
            }
            case 2:
            {
                if (n7 > 0)
                {
                    // When mirrored vertically the y offset moves the image up instead of down.
                    n10 = n3 - n7;
                }
                else if (n5 - n7 > height)
                {
                    final int n17 = height + n7;
                    n10 = n3 + n5 - n17;
                    n14 = n17;
                }
                else
                {
                    n10 = n3;
                }
                if (n6 > 0)
                {
                    n9 = n2 + n6;
                    break;
                }
                if (n4 - n6 > width)
                {
                    final int n18 = width + n6;
                    n9 = n2;
                    n13 = n18;
                    break;
                }
                n9 = n2;
                break;
            }
        }
        // Everything drawn is limited to the target rectangle n2, n3, n4, n5.
        this.clipTo(n2, n3, n4, n5);
        switch (n8)
        {
            case 0:
            {
                this.drawImage(n, n9, n10);
                break;
            }
            case 1:
            {
                this.graphics.drawRegion(this.getImage(n), n11, n12, n13, n14, 2, n9, n10, 0);
                break;
            }
            case 2:
            {
                this.graphics.drawRegion(this.getImage(n), n11, n12, n13, n14, 1, n9, n10, 0);
                break;
            }
        }
        this.clipTo(n2, n3, n4, n5);
    }

    private void loadImageData()
    {
        if (this.imageData == null)
        {
            try
            {
                indexStream = SaveStore.openResource("/image.dat");
                int l = indexStream.readInt() + 1;
                this.imageOffsets = new int[l];
                for (int k = 0; k < l; ++k)
                {
                    this.imageOffsets[k] = indexStream.readInt();
                }
                // The final offset is the size of the concatenated image data, which follows the
                // offset table in the same stream.
                l = this.imageOffsets[l - 1];
                this.imageData = new byte[l];
                indexStream.read(this.imageData);
                indexStream.close();
            }
            catch (Exception ex) {}
        }
    }

    public final void createRemappedImage(final int n, final int n2, final int[] array, final int[] array2)
    {
        this.loadImageData();
        final int n3 = this.imageOffsets[n];
        int n4;
        // A zero-length entry means image n has no bytes in the bank; nothing is created.
        if ((n4 = this.imageOffsets[n + 1] - this.imageOffsets[n]) == 0)
        {
            return;
        }
        this.findPalette(n3, n4);
        this.replacePaletteColors(array, array2);
        try
        {
            // The image is decoded from the patched bytes, then the palette is restored below so
            // imageData stays unchanged for later loads of image n.
            this.images[n2] = Image.createImage(this.imageData, n3, n4);
            // Marked dirty so a later loadImage(n2) rebuilds the plain image instead of keeping
            // this recoloured one.
            this.dirty[n2] = true;
        }
        catch (Exception ex) {}
        // Restores type, data and CRC of the palette, so the shared imageData is never left altered
        // between calls; an image with no palette was not altered.
        if (this.paletteOffset != -1)
        {
            System.arraycopy(this.paletteBackup, 0, this.imageData, this.paletteOffset, this.paletteLength + 8);
        }
        this.paletteBackup = null;
    }

    public final void createFadedImage(final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        this.loadImageData();
        final int n7 = this.imageOffsets[n];
        int n8;
        if ((n8 = this.imageOffsets[n + 1] - this.imageOffsets[n]) == 0)
        {
            return;
        }
        this.findPalette(n7, n8);
        this.applyFade(n3, n4, n5, n6);
        try
        {
            this.images[n2] = Image.createImage(this.imageData, n7, n8);
            this.dirty[n2] = true;
        }
        catch (Exception ex) {}
        if (this.paletteOffset != -1)
        {
            System.arraycopy(this.paletteBackup, 0, this.imageData, this.paletteOffset, this.paletteLength + 8);
        }
        this.paletteBackup = null;
    }

    private void applyFade(final int n, final int n2, final int n3, final int n4)
    {
        if (this.paletteOffset != -1)
        {
            final int n5 = n2 * n;
            final int n6 = n3 * n;
            final int n7 = n4 * n;
            // Palette entries are RGB triples starting after the 4-byte type; paletteLength bytes cover
            // paletteLength / 3 entries.
            for (int n9 = this.paletteOffset + 4, i = this.paletteOffset + 4; i < this.paletteLength + n9; i += 3)
            {
                // Linear blend toward the target colour by n percent: n = 0 keeps the original, n
                // = 100 gives the target. For example original 200, target 0, n = 25 gives (200 *
                // 75 + 0) / 100 = 150.
                final int n10 = ((this.imageData[i] & 0xFF) * (100 - n) + n5) / 100;
                final int n11 = ((this.imageData[i + 1] & 0xFF) * (100 - n) + n6) / 100;
                final int n12 = ((this.imageData[i + 2] & 0xFF) * (100 - n) + n7) / 100;
                // Clamp at 255, written as byte -1 (0xFF), so a result above 255 does not wrap.
                this.imageData[i] = ((n10 > 255) ? -1 : ((byte)n10));
                this.imageData[i + 1] = ((n11 > 255) ? -1 : ((byte)n11));
                this.imageData[i + 2] = ((n12 > 255) ? -1 : ((byte)n12));
            }
            // Hashes type plus data (paletteLength + 4) so the PLTE CRC matches the faded colours.
            this.updateChunkCrc(this.imageData, this.paletteOffset, this.paletteLength + 4);
        }
    }

    private void replacePaletteColors(final int[] array, final int[] array2)
    {
        if (this.paletteOffset != -1)
        {
            // Each source colour is replaced in at most the first palette entry that matches it,
            // because of the break; later duplicates keep their colour.
            for (int length = array.length, i = 0; i < length; ++i)
            {
                for (int n = this.paletteOffset + 4, j = this.paletteOffset + 4; j < this.paletteLength + n; j += 3)
                {
                    if ((this.imageData[j] & 0xFF) == (array[i] >> 16 & 0xFF) && (this.imageData[j + 1] & 0xFF) == (array[i] >> 8 & 0xFF) && (this.imageData[j + 2] & 0xFF) == (array[i] & 0xFF))
                    {
                        this.imageData[j] = (byte)(array2[i] >> 16 & 0xFF);
                        this.imageData[j + 1] = (byte)(array2[i] >> 8 & 0xFF);
                        this.imageData[j + 2] = (byte)(array2[i] & 0xFF);
                        break;
                    }
                }
            }
            this.updateChunkCrc(this.imageData, this.paletteOffset, this.paletteLength + 4);
        }
    }

    // Locates the PNG "PLTE" chunk and keeps a copy of it so it can be restored afterwards
    private void findPalette(final int offset, final int n)
    {
        // Searches for the four ASCII bytes "PLTE"; the match is the chunk type, so the 4-byte
        // big-endian data length sits just before it and is read into paletteLength.
        this.paletteOffset = indexOfBytes(this.imageData, offset, n, new byte[] { 80, 76, 84, 69 });
        if (this.paletteOffset != -1)
        {
            this.paletteLength = SaveStore.bytesToInt(this.imageData[this.paletteOffset - 4], this.imageData[this.paletteOffset - 3], this.imageData[this.paletteOffset - 2], this.imageData[this.paletteOffset - 1]);
            // The backup covers type (4) + data (paletteLength) + CRC (4), which is why every restore
            // copies paletteLength + 8 bytes starting at paletteOffset.
            this.paletteBackup = new byte[this.paletteLength + 8];
            System.arraycopy(this.imageData, this.paletteOffset, this.paletteBackup, 0, this.paletteLength + 8);
        }
    }

    // Recomputes the CRC-32 of a PNG chunk and writes it right after the chunk data
    private void updateChunkCrc(final byte[] array, int offset, int length)
    {
        if (this.crcTable == null)
        {
            this.crcTable = new int[256];
            for (int i = 0; i < 256; ++i)
            {
                int n = i;
                int n2 = 8;
                while (--n2 >= 0)
                {
                    if ((n & 0x1) != 0x0)
                    {
                        // Reflected CRC-32 polynomial; the table is built once and reused for all
                        // later chunks.
                        n = 0xEDB88320 ^ n >>> 1;
                    }
                    else
                    {
                        n >>>= 1;
                    }
                }
                this.crcTable[i] = n;
            }
        }
        // Standard CRC-32 over the chunk type and data: start at all ones, finish by inverting.
        // PNG decoders reject a chunk whose CRC does not match, so every palette edit must be
        // followed by this.
        int n3 = -1;
        // length ends at -1 after the loop, so offset + length + 1 equals offset, the byte right
        // after the hashed range; with type + data hashed that is where the chunk CRC lives.
        while (--length >= 0)
        {
            n3 = (this.crcTable[(n3 ^ array[offset++]) & 0xFF] ^ n3 >>> 8);
        }
        System.arraycopy(SaveStore.intToBytes(n3 ^ 0xFFFFFFFF), 0, array, offset + length + 1, 4);
    }

    private static int indexOfBytes(final byte[] array, final int offset, final int n, final byte[] array2)
    {
        for (int i = offset, n2 = n + offset - array2.length; i < n2; ++i)
        {
            // Only the first four bytes of the pattern are compared, so patterns must be exactly
            // four bytes long.
            if (array[i] == array2[0] && array[i + 1] == array2[1] && array[i + 2] == array2[2] && array[i + 3] == array2[3])
            {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Loads numbered images either from one packed resource or, for ids that have no bytes there, from
 * separate "/<id>.png" resources, and caches each one in the images array. The packed resource
 * starts with a table of byte offsets, followed by a blob of PNG files. All drawing goes through a
 * Graphics that bindGraphics must store first; it covers plain, clipped, mirrored and flipped
 * image draws, plus simple shapes, colour, clip and translation. Recoloured copies are made by
 * patching the PLTE chunk of a source PNG inside the shared imageData buffer: findPalette backs
 * the chunk up, replacePaletteColors or applyFade edit its entries and recompute its CRC, the
 * image is decoded, and the backup is written back.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image ids index both images and dirty, whose size comes from the constructor and is separate
 * from the entry count stored in image.dat.
 */
public final class ImageBank
{
    protected Image[] images;
    /**
     * True when the cached image is a recoloured copy, so the next loadImage for that id decodes
     * the original again.
     */
    private boolean[] dirty;
    private Graphics graphics;
    /**
     * One static stream, reused by both readers of image.dat and closed after each read.
     */
    private static DataInputStream indexStream;
    /**
     * Offset of the "PLTE" type bytes in imageData for the image searched last, or -1 when that
     * image has no palette.
     */
    private int paletteOffset = -1;
    private int paletteLength;
    private byte[] paletteBackup;
    private int[] crcTable;
    /**
     * All bytes after the offset table; the offsets index straight into this array.
     */
    private byte[] imageData;
    /**
     * Holds count + 1 entries: image k spans offsets k up to k + 1, and the last entry is the
     * total blob length.
     */
    private int[] imageOffsets;

    protected ImageBank(short imageCount)
    {
        this.images = new Image[imageCount];
        this.dirty = new boolean[imageCount];
        // Only the offsets are read here; the image bytes are read on the first load from the
        // bank.
        this.loadIndex();
    }

    private void loadIndex()
    {
        try
        {
            indexStream = SaveStore.openResource("/image.dat");
            // If the resource cannot be opened, imageOffsets stays null and every load takes the
            // separate-file path in loadImage.
            if (indexStream != null)
            {
                // The stored count is one less than the number of offsets. For example, a stored 3
                // with offsets 0, 100, 100, 250 gives image 0 bytes 0–99, an empty image 1 and
                // image 2 bytes 100–249.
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

    public final void loadImage(final int image)
    {
        // The bank is used only if the index exists, the id has a following offset and its range
        // is non-empty. With offsets 0, 100, 100, 250, id 1 (empty) and id 3 (3 < 3 fails) fall
        // back to "/1.png" and "/3.png".
        if (this.imageOffsets != null && image < this.imageOffsets.length - 1 && this.imageOffsets[image + 1] - this.imageOffsets[image] > 0)
        {
            this.loadImageData();
            // A cached image that is not dirty is kept, so repeated calls reuse it.
            if (this.images[image] == null || this.dirty[image])
            {
                this.images[image] = Image.createImage(this.imageData, this.imageOffsets[image], this.imageOffsets[image + 1] - this.imageOffsets[image]);
                this.dirty[image] = false;
            }
        }
        else
        {
            // A missing or unreadable file is swallowed, and the slot keeps whatever it held
            // before (null if it was never loaded).
            try
            {
                if (this.images[image] == null || this.dirty[image])
                {
                    this.images[image] = Image.createImage("/" + image + ".png");
                    this.dirty[image] = false;
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Loads only when the slot is empty, so a dirty recoloured copy is returned as it is. The
     * result is null if neither source produced an image.
     */
    private Image getImage(final int image)
    {
        if (this.images[image] == null)
        {
            this.loadImage(image);
        }
        return this.images[image];
    }

    public final int getImageWidth(final int image)
    {
        return this.getImage(image).getWidth();
    }

    public final int getImageHeight(final int image)
    {
        return this.getImage(image).getHeight();
    }

    /**
     * Must be called before any drawing, colour, clip or translate method, since they all use the
     * stored graphics.
     */
    protected final void bindGraphics(final Graphics graphics)
    {
        this.graphics = graphics;
        DirectUtils.getDirectGraphics(graphics);
    }

    /**
     * An anchor of 0 is treated by MIDP as TOP|LEFT, so x, y is the image's top-left corner.
     */
    public final void drawImage(final int image, final int x, final int y)
    {
        this.graphics.drawImage(this.getImage(image), x, y, 0);
    }

    /**
     * The image is placed at the area corner plus the offsets and cut by the clip, which stays set
     * after return until resetClip or another clipTo.
     */
    public final void drawInClip(final int image, final int x, final int y, final int areaWidth, final int areaHeight, final int offsetX, final int offsetY)
    {
        this.clipTo(x, y, areaWidth, areaHeight);
        this.drawImage(image, x + offsetX, y + offsetY);
    }

    public final void strokeRect(final int x, final int y, final int width, final int height)
    {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(final int x, final int y, final int width, final int height)
    {
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * setClip replaces the previous clip, so the resulting clip is exactly this rectangle even if
     * the earlier one was smaller.
     */
    public final void clipTo(final int x, final int y, final int width, final int height)
    {
        this.graphics.setClip(x, y, width, height);
        this.graphics.clipRect(x, y, width, height);
    }

    /**
     * A fixed 1000 by 1000 clip from the current translated origin.
     */
    public final void resetClip()
    {
        this.graphics.setClip(0, 0, 1000, 1000);
    }

    /**
     * Each component is in 0–255.
     */
    public final void setRgbColor(final int red, final int green, final int blue)
    {
        this.graphics.setColor(red, green, blue);
    }

    /**
     * Takes 0xRRGGBB; the top byte is ignored.
     */
    public final void setColorValue(final int rgb)
    {
        this.graphics.setColor(rgb);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2)
    {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Translations add up, and they move later draws and clip rectangles alike.
     */
    public final void translateOrigin(final int dx, final int dy)
    {
        this.graphics.translate(dx, dy);
    }

    public final void drawTransformed(final int image, final int x, final int y, final int areaWidth, final int areaHeight, final int offsetX, final int offsetY, final int transform)
    {
        final int width = this.getImageWidth(image);
        final int height = this.getImageHeight(image);
        int drawX = 0;
        int drawY = 0;
        // Negative offsets offsetX/offsetY become the source start inside the image; positive ones shift the
        // draw position instead.
        int sourceX = (-offsetX < 0) ? 0 : (-offsetX);
        int sourceY = (-offsetY < 0) ? 0 : (-offsetY);
        // For example, width 40, areaWidth 30 and offsetX -20 give sourceX 20; since 20 + 30 > 40,
        // regionWidth becomes 20, the columns left in the image.
        int regionWidth = (sourceX + areaWidth > width) ? (width - sourceX) : areaWidth;
        int regionHeight = (sourceY + areaHeight > height) ? (height - sourceY) : areaHeight;
        // Transform 0 draws unchanged, 1 mirrors left to right (Sprite.TRANS_MIRROR) and 2 flips
        // upside down (Sprite.TRANS_MIRROR_ROT180); the position math mirrors offsets on the flipped axis.
        switch (transform)
        {
            case 0:
            {
                drawX = x + offsetX;
                drawY = y + offsetY;
                break;
            }
            case 1:
            {
                // On the mirrored axis the offset is reversed: offsetX 5 draws at x - 5. With
                // width 40, areaWidth 30 and offsetX -20, 30 + 20 > 40 gives visibleWidth 20 and
                // drawX x + 10, so the mirrored strip ends at the area's right edge.
                if (offsetX > 0)
                {
                    drawX = x - offsetX;
                }
                else if (areaWidth - offsetX > width)
                {
                    final int visibleWidth = width + offsetX;
                    drawX = x + areaWidth - visibleWidth;
                    regionWidth = visibleWidth;
                }
                else
                {
                    drawX = x;
                }
                // The vertical axis is not flipped here, so a positive offsetY moves down as in
                // case 0. Otherwise the image starts at the top, cut to height + offsetY rows when
                // its bottom ends inside the area.
                if (offsetY > 0)
                {
                    drawY = y + offsetY;
                    break;
                }
                if (areaHeight - offsetY > height)
                {
                    final int visibleHeight = height + offsetY;
                    drawY = y;
                    regionHeight = visibleHeight;
                    break;
                }
                drawY = y;
                break;
            }
            case 2:
            {
                // Same rules as case 1, with the axes swapped: the vertical offset is reversed and
                // bottom-aligned, and the horizontal one is handled unflipped.
                if (offsetY > 0)
                {
                    drawY = y - offsetY;
                }
                else if (areaHeight - offsetY > height)
                {
                    final int visibleHeight = height + offsetY;
                    drawY = y + areaHeight - visibleHeight;
                    regionHeight = visibleHeight;
                }
                else
                {
                    drawY = y;
                }
                if (offsetX > 0)
                {
                    drawX = x + offsetX;
                    break;
                }
                if (areaWidth - offsetX > width)
                {
                    final int visibleWidth = width + offsetX;
                    drawX = x;
                    regionWidth = visibleWidth;
                    break;
                }
                drawX = x;
                break;
            }
        }
        // Everything drawn is limited to the target rectangle x, y, areaWidth, areaHeight.
        this.clipTo(x, y, areaWidth, areaHeight);
        // Any transform other than 0, 1 or 2 draws nothing.
        switch (transform)
        {
            case 0:
            {
                this.drawImage(image, drawX, drawY);
                break;
            }
            case 1:
            {
                // With anchor 0, the top-left of the transformed region lands at drawX, drawY.
                this.graphics.drawRegion(this.getImage(image), sourceX, sourceY, regionWidth, regionHeight, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                break;
            }
            case 2:
            {
                this.graphics.drawRegion(this.getImage(image), sourceX, sourceY, regionWidth, regionHeight, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
                break;
            }
        }
        this.clipTo(x, y, areaWidth, areaHeight);
    }

    /**
     * Runs its body only while imageData is null. It re-reads the offset table and then the whole
     * blob, so each later call costs nothing.
     */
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
                // The last offset is the total blob length, for example 250 with the offsets
                // above.
                l = this.imageOffsets[l - 1];
                this.imageData = new byte[l];
                indexStream.read(this.imageData);
                indexStream.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Colours are 0xRRGGBB pairs matched by index, so toColors needs at least as many entries as
     * fromColors. The source id must have a following offset.
     */
    public final void createRemappedImage(final int source, final int target, final int[] fromColors, final int[] toColors)
    {
        this.loadImageData();
        final int dataStart = this.imageOffsets[source];
        int dataLength;
        // A zero-length entry means the source image has no bytes in the bank; nothing is created.
        if ((dataLength = this.imageOffsets[source + 1] - this.imageOffsets[source]) == 0)
        {
            return;
        }
        // Must run before the edit, since it sets paletteOffset, paletteLength and the backup that
        // the edit and the restore rely on.
        this.findPalette(dataStart, dataLength);
        this.replacePaletteColors(fromColors, toColors);
        try
        {
            // The image is decoded from the patched bytes, then the palette is restored below so
            // imageData stays unchanged for later loads of the source image.
            this.images[target] = Image.createImage(this.imageData, dataStart, dataLength);
            // Marked dirty so a later loadImage(target) rebuilds the plain image instead of keeping
            // this recoloured one.
            this.dirty[target] = true;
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

    /**
     * Follows the same decode-and-restore flow as createRemappedImage, but blends every palette
     * entry toward red, green, blue by percent.
     */
    public final void createFadedImage(final int source, final int target, final int percent, final int red, final int green, final int blue)
    {
        this.loadImageData();
        final int dataStart = this.imageOffsets[source];
        int dataLength;
        if ((dataLength = this.imageOffsets[source + 1] - this.imageOffsets[source]) == 0)
        {
            return;
        }
        this.findPalette(dataStart, dataLength);
        this.applyFade(percent, red, green, blue);
        try
        {
            this.images[target] = Image.createImage(this.imageData, dataStart, dataLength);
            this.dirty[target] = true;
        }
        catch (Exception ex) {}
        // Writes the saved chunk back so imageData holds the original palette for later decodes.
        if (this.paletteOffset != -1)
        {
            System.arraycopy(this.paletteBackup, 0, this.imageData, this.paletteOffset, this.paletteLength + 8);
        }
        this.paletteBackup = null;
    }

    private void applyFade(final int percent, final int red, final int green, final int blue)
    {
        if (this.paletteOffset != -1)
        {
            // Target times percent is the same for every entry, so it is computed once per
            // channel.
            final int weightedRed = red * percent;
            final int weightedGreen = green * percent;
            final int weightedBlue = blue * percent;
            // Palette entries are RGB triples starting after the 4-byte type; paletteLength bytes cover
            // paletteLength / 3 entries.
            for (int entriesStart = this.paletteOffset + 4, i = this.paletteOffset + 4; i < this.paletteLength + entriesStart; i += 3)
            {
                // Linear blend toward the target colour by percent: percent = 0 keeps the original, percent
                // = 100 gives the target. For example original 200, target 0, percent = 25 gives (200 *
                // 75 + 0) / 100 = 150.
                final int newRed = ((this.imageData[i] & 0xFF) * (100 - percent) + weightedRed) / 100;
                final int newGreen = ((this.imageData[i + 1] & 0xFF) * (100 - percent) + weightedGreen) / 100;
                final int newBlue = ((this.imageData[i + 2] & 0xFF) * (100 - percent) + weightedBlue) / 100;
                // A blend above 255, which is possible only when percent or a component is outside
                // its usual range, is stored as 0xFF (byte -1).
                this.imageData[i] = ((newRed > 255) ? -1 : ((byte)newRed));
                this.imageData[i + 1] = ((newGreen > 255) ? -1 : ((byte)newGreen));
                this.imageData[i + 2] = ((newBlue > 255) ? -1 : ((byte)newBlue));
            }
            // Hashes type plus data (paletteLength + 4) so the PLTE CRC matches the faded colours.
            this.updateChunkCrc(this.imageData, this.paletteOffset, this.paletteLength + 4);
        }
    }

    private void replacePaletteColors(final int[] fromColors, final int[] toColors)
    {
        if (this.paletteOffset != -1)
        {
            // Each pair changes only the first palette entry that matches, because of the break.
            // Pairs run in order, so a later pair can match an entry that an earlier pair just
            // wrote.
            for (int length = fromColors.length, i = 0; i < length; ++i)
            {
                for (int entriesStart = this.paletteOffset + 4, j = this.paletteOffset + 4; j < this.paletteLength + entriesStart; j += 3)
                {
                    if ((this.imageData[j] & 0xFF) == (fromColors[i] >> 16 & 0xFF) && (this.imageData[j + 1] & 0xFF) == (fromColors[i] >> 8 & 0xFF) && (this.imageData[j + 2] & 0xFF) == (fromColors[i] & 0xFF))
                    {
                        this.imageData[j] = (byte)(toColors[i] >> 16 & 0xFF);
                        this.imageData[j + 1] = (byte)(toColors[i] >> 8 & 0xFF);
                        this.imageData[j + 2] = (byte)(toColors[i] & 0xFF);
                        break;
                    }
                }
            }
            // Recomputed even when nothing matched; the CRC then comes out unchanged.
            this.updateChunkCrc(this.imageData, this.paletteOffset, this.paletteLength + 4);
        }
    }

    // Locates the PNG "PLTE" chunk and keeps a copy of it so it can be restored afterwards
    private void findPalette(final int offset, final int dataLength)
    {
        // Searches for the four ASCII bytes "PLTE"; the match is the chunk type, so the 4-byte
        // big-endian data length sits just before it and is read into paletteLength.
        this.paletteOffset = indexOfBytes(this.imageData, offset, dataLength, new byte[] { 80, 76, 84, 69 });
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
    private void updateChunkCrc(final byte[] data, int offset, int length)
    {
        if (this.crcTable == null)
        {
            // Table for the reflected CRC-32 with polynomial 0xEDB88320, the checksum PNG chunks
            // use.
            this.crcTable = new int[256];
            for (int i = 0; i < 256; ++i)
            {
                int value = i;
                int bitsLeft = 8;
                while (--bitsLeft >= 0)
                {
                    if ((value & 0x1) != 0x0)
                    {
                        value = 0xEDB88320 ^ value >>> 1;
                    }
                    else
                    {
                        value >>>= 1;
                    }
                }
                this.crcTable[i] = value;
            }
        }
        // Starts from all ones, and the result is XORed with all ones at the end, as CRC-32
        // requires.
        int crc = -1;
        while (--length >= 0)
        {
            crc = (this.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8);
        }
        // After the loop, length is -1 and offset has moved past the hashed bytes, so offset +
        // length + 1 is the next byte. Hashing from paletteOffset P over L + 4 bytes writes the
        // CRC at P + L + 4, the chunk's CRC field.
        System.arraycopy(SaveStore.intToBytes(crc ^ 0xFFFFFFFF), 0, data, offset + length + 1, 4);
    }

    /**
     * Returns the first index whose four bytes equal the first four pattern bytes, or -1. The scan
     * starts at offset and stops before offset + dataLength - pattern.length.
     */
    private static int indexOfBytes(final byte[] data, final int offset, final int dataLength, final byte[] pattern)
    {
        for (int i = offset, searchEnd = dataLength + offset - pattern.length; i < searchEnd; ++i)
        {
            if (data[i] == pattern[0] && data[i + 1] == pattern[1] && data[i + 2] == pattern[2] && data[i + 3] == pattern[3])
            {
                return i;
            }
        }
        return -1;
    }
}

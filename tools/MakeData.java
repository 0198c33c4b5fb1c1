// Writes the plain stand-in data files image.dat, sound.dat, x.dat and x.map (run: java tools/MakeData.java src/main/resources).
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class MakeData {
    /**
     * x.dat carries no counts for sprites, groups or cells, so these must equal what the game
     * reads.
     */
    static final int IMAGES = 113, SPRITES = 494, GROUPS = 17, CELLS = 96, PARTS = 338;
    static int[] imgW = new int[IMAGES], imgH = new int[IMAGES], imgColour = new int[IMAGES];
    static int[] sprImage = new int[SPRITES], sprW = new int[SPRITES], sprH = new int[SPRITES];

    // Rows of SpriteAtlas.modelCells: the cells of each mech model (unit cells).
    static final int[][] TILE_CODES = {
        {8, 9, 10, 12, 11}, {7, 2, 3, 6, 4, 6, 7, 7, 3, 5, 5, 5, 5, 5, 5, 5, 5},
        {16, 17, 18, 19, 15, 20, 22, 23, 24, 25, 21, 26}, {76, 77, 78, 79, 80, 81, 82, 80, 80},
        {40, 41, 42, 43, 45, 44, 46, 44, 43}, {58, 59, 60, 62, 63, 61, 61, 63, 64, 65, 66, 68, 69, 67, 67, 69},
        {89, 90, 91, 92, 93, 94, 95, 93}, {47, 48, 52, 51, 49, 50, 49, 51, 53, 54, 57, 56, 55, 55, 56},
        {35, 34, 37, 39, 38}, {70, 71, 72, 73, 74, 75, 73}, {84}};

    // Font images 73-79: the Assets glyph set of each and the colour of its glyph blocks; extra palette
    // entries are the colours GameMenu/BattleScreen remap (ImageBank replaces them in the PLTE chunk).
    static final String[] FONT_SETS = {"smallFont", "arrowText", "itemFont", "labelFont", "nameFont", "titleFont", "pageFont"};
    /**
     * One palette per font image 73-79, in FONT_SETS order; entry 0 is the glyph colour.
     */
    static final int[][] FONT_PALETTES = {
        {0xCCFFFF, 0x353E47}, {0xFFFF99}, {0xE8E8E8, 0x242D37, 0x103039}, {0xC8E0FF, 0x242D37},
        {0xFFFFFF}, {0xFFD080, 0x242D37}, {0x99FF99}};

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        File src = new File(args.length > 1 ? args[1] : "src/main/java");
        out.mkdirs();
        // defineSprites checks sprites against these image sizes, so it runs second.
        defineImages();
        defineSprites();
        // imageDat must run before xDat: it measures the font images' sizes that xDat writes at
        // its end.
        write(new File(out, "image.dat"), imageDat(src));
        write(new File(out, "sound.dat"), soundDat());
        write(new File(out, "x.dat"), xDat());
        write(new File(out, "x.map"), xMap());
    }

    static void write(File f, byte[] b) throws IOException {
        Files.write(f.toPath(), b);
        System.out.println(f + ": " + b.length + " bytes");
    }

    static void img(int id, int w, int h, int colour) { imgW[id] = w; imgH[id] = h; imgColour[id] = colour; }

    static void defineImages() {
        // Every id gets a 16x16 default first, so unlisted images still decode.
        for (int i = 0; i < IMAGES; i++) img(i, 16, 16, 0x505060);
        img(0, 120, 40, 0xFFB000);       // splash (on white)
        img(1, 240, 240, 0x102040);      // title background
        img(2, 240, 240, 0x0A1428);      // cell 30: screen background
        img(3, 240, 18, 0x284060);       // cells 31, 88: header / HUD strip
        img(4, 240, 240, 0x1E2A3A);      // panel sheet
        img(5, 240, 240, 0x4080C0);      // accent sheet: markers, arrows, icons
        img(6, 64, 64, 0xFFE040);        // cursor frames
        img(7, 64, 64, 0x3060FF);        // move-range frames
        img(8, 64, 64, 0xFF3030);        // attack-range / target frames
        int[] models = {0x40C0FF, 0xC0C0C0, 0x80FF80, 0xFF80FF, 0xFFFF60, 0xFF9040, 0x60FFD0, 0xB080FF, 0xFF6060, 0xE0E0A0, 0xA0A0A0};
        for (int r = 0; r < 11; r++) img(9 + r, 20, 18, models[r]);   // mech models 0-10
        img(20, 20, 18, 0xFFA040);       // hit effect
        img(21, 25, 24, 0x707078);       // wall
        img(22, 25, 24, 0x905030);       // gate
        img(23, 25, 24, 0xD07020);       // destructible (band 2)
        img(24, 25, 24, 0xE0D040);       // explosive (band 0)
        // Sets 37-49 to type 0; the lines below then override 46-49, so they must come after.
        for (int i = 37; i <= 49; i++) img(i, 25, 24, 0x3A5A2A);  // terrain type 0
        img(46, 25, 24, 0x6A5A3A);       // type 2
        img(47, 25, 24, 0x2A6A4A);       // type 1
        img(48, 25, 24, 0x404048);       // type 4
        img(49, 25, 24, 0x2A3A7A);       // type 3
        img(50, 64, 22, 0x203050);       // tooltip
        img(51, 6, 6, 0xFFFF80);         // projectile
        img(58, 10, 10, 0xFF8000);       // status icon
        img(59, 160, 40, 0x4060A0);      // phase banners
        img(60, 160, 40, 0xA04040);
        img(61, 240, 54, 0x182030);      // bottom status panel
        img(62, 240, 48, 0x304070);      // cut-in strip
        img(68, 20, 18, 0xFFD040);       // hit effect (cell 1 layout)
        img(70, 25, 24, 0x4A6A3A);       // occupied-cell mark
        img(80, 240, 16, 0x80C0FF);      // tab icons (faded into 116)
        img(90, 240, 240, 0x101828);     // scroll-list backdrop
        img(91, 80, 100, 0x806040);      // pilot picture
        img(92, 40, 40, 0xC09070);       // portraits
        img(100, 168, 80, 0x204830);     // stage map
    }

    static void spr(int id, int image, int w, int h) { sprImage[id] = image; sprW[id] = w; sprH[id] = h; }

    static void defineSprites() {
        // Default for every sprite: a 16x16 piece of image 5, which fits its 240x240.
        for (int s = 0; s < SPRITES; s++) spr(s, 5, 16, 16);
        for (int s = 0; s <= 18; s++) spr(s, 80, 14, 14);    // tab icons
        spr(19, 5, 8, 6); spr(20, 5, 8, 6);                 // scroll arrows
        spr(21, 5, 40, 6);                                  // gauge
        for (int s = 22; s <= 30; s++) spr(s, 92, 40, 40);  // portraits
        spr(31, 50, 64, 22); spr(32, 50, 64, 22);           // tooltips
        spr(33, 5, 12, 12); spr(34, 5, 12, 12);             // band markers
        spr(35, 4, 8, 56); spr(36, 4, 16, 56);              // bar caps and middle (width > 0: drawBar loops on it)
        spr(107, 51, 6, 6);                                 // projectile
        spr(124, 6, 14, 14);                                // map cursor ring
        spr(125, 5, 8, 8); spr(126, 8, 8, 8); spr(127, 6, 8, 8);  // map nodes
        spr(137, 4, 60, 60); spr(139, 4, 60, 60);           // party panel
        spr(142, 5, 60, 53); spr(155, 5, 120, 30);          // title
        spr(149, 4, 80, 40); spr(150, 4, 80, 40); spr(154, 5, 120, 30);
        spr(156, 5, 48, 14); spr(157, 5, 180, 2);           // soft-key corner, separator
        for (int r = 0; r < 11; r++) spr(160 + r, 9 + r, 20, 18);  // mech bodies
        spr(171, 20, 20, 18);                               // hit effect
        spr(172, 6, 25, 2); spr(173, 6, 2, 24);             // frame edges: cursor,
        spr(174, 7, 25, 2); spr(175, 7, 2, 24);             // move range,
        spr(176, 8, 25, 2); spr(177, 8, 2, 24);             // attack range / target
        spr(178, 3, 240, 18); spr(180, 2, 240, 240);        // HUD strip, screen background
        spr(181, 4, 212, 196); spr(182, 4, 220, 150);       // panels (cells 29, 32)
        spr(200, 4, 126, 100); spr(201, 4, 130, 48);        // ending pictures, text box
        spr(202, 6, 6, 8); spr(203, 4, 100, 40);            // menu cursor, small panel
        // Terrain sprites: 231-253 image 37 (type 0), 254-271 image 46 (type 2), 272 image 47
        // (type 1), 273-274 image 49 (type 3), 275-280 image 48 (type 4); slot uses 231, 272 and
        // 275.
        for (int s = 231; s <= 280; s++) spr(s, s <= 253 ? 37 : s <= 271 ? 46 : s == 272 ? 47 : s <= 274 ? 49 : 48, 25, 24);
        for (int s = 281; s <= 284; s++) spr(s, 21 + s - 281, 25, 24);  // wall, gate, band 2, band 0
        // Throws if any sprite is larger than its image.
        for (int s = 0; s < SPRITES; s++)
            if (sprW[s] > imgW[sprImage[s]] || sprH[s] > imgH[sprImage[s]]) throw new IllegalStateException("sprite " + s);
    }

    // ---- image.dat: s32 N, N+1 offsets, concatenated PNGs ----
    static byte[] imageDat(File src) throws Exception {
        byte[][] widths = fontWidths(src);
        Map<Integer, Integer> heights = fontHeights(src);
        byte[][] pngs = new byte[IMAGES][];
        for (int i = 0; i < IMAGES; i++) {
            // Font images take their size from the glyphs: width is the sum of the Assets widths,
            // height comes from the source.
            if (i >= 73 && i <= 79) {
                byte[] w = widths[i - 73];
                Integer h = heights.get(i);
                if (h == null) throw new IllegalStateException("no font height for image " + i);
                int total = 0;
                for (byte b : w) total += b;
                imgW[i] = total; imgH[i] = h;
                pngs[i] = fontPng(w, h, FONT_PALETTES[i - 73]);
            } else {
                pngs[i] = plainPng(imgW[i], imgH[i], imgColour[i]);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(IMAGES);
        int off = 0;
        // N+1 offsets, the last being the total length; PNGs of 100 and 200 bytes give 0, 100,
        // 300.
        for (int i = 0; i <= IMAGES; i++) { d.writeInt(off); if (i < IMAGES) off += pngs[i].length; }
        for (byte[] p : pngs) d.write(p);
        return bo.toByteArray();
    }

    // Compiles src/Assets.java into a temporary directory and reads the width tables by reflection.
    static byte[][] fontWidths(File src) throws Exception {
        Path tmp = Files.createTempDirectory("assets");
        // Needs a JDK: on a runtime without javac getSystemJavaCompiler returns null and this line
        // throws.
        int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.toString(), new File(src, "Assets.java").getPath());
        if (rc != 0) throw new IllegalStateException("Assets.java does not compile");
        Class<?> c = new URLClassLoader(new URL[] {tmp.toUri().toURL()}).loadClass("Assets");
        byte[][] w = new byte[7][];
        // The fields must be public static, named after FONT_SETS plus Widths, for example
        // smallFontWidths.
        for (int k = 0; k < 7; k++) w[k] = (byte[]) c.getField(FONT_SETS[k] + "Widths").get(null);
        return w;
    }

    // Image id -> height from the font constructors `new ActionTable((short) id, .., (byte) height, ..)`.
    static Map<Integer, Integer> fontHeights(File src) throws IOException {
        // The id and the height must sit in one statement: [^;] stops the search at the first
        // semicolon.
        Pattern p = Pattern.compile("new\\s+ActionTable\\s*\\(\\s*\\(short\\)\\s*(\\d+)\\s*,[^;]*?\\(byte\\)\\s*(\\d+)");
        Map<Integer, Integer> m = new HashMap<>();
        List<Path> files = new ArrayList<>();
        Files.walk(src.toPath()).filter(f -> f.toString().endsWith(".java")).forEach(files::add);
        for (Path f : files) {
            // ISO-8859-1 maps every byte to a char, so any source encoding reads without error.
            Matcher x = p.matcher(new String(Files.readAllBytes(f), "ISO-8859-1"));
            while (x.find()) {
                int id = Integer.parseInt(x.group(1)), h = Integer.parseInt(x.group(2));
                Integer old = m.put(id, h);
                // The same height seen twice is fine; two different heights for one id throw.
                if (old != null && old != h) throw new IllegalStateException("image " + id + " has heights " + old + " and " + h);
            }
        }
        return m;
    }

    // A one-colour block with a 1-px darker border (palette index 1), so tiles and panels show their edges.
    static byte[] plainPng(int w, int h, int colour) throws IOException {
        byte[] px = new byte[w * h];
        // Blocks 2 pixels wide or high get no border and are all colour 0.
        if (w > 2 && h > 2)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1) px[y * w + x] = 1;
        // Each channel at 60%, rounded down: 0xFFB000 gives 0x996900.
        int dark = ((colour >> 16 & 255) * 6 / 10) << 16 | ((colour >> 8 & 255) * 6 / 10) << 8 | (colour & 255) * 6 / 10;
        return png(w, h, new int[] {colour, dark}, false, px);
    }

    // A glyph strip: each glyph a block of palette colour 0, with transparent top/bottom rows, a
    // transparent left column and two transparent right columns (so blocks stay apart at overlap 1 or 2).
    static byte[] fontPng(byte[] widths, int h, int[] colours) throws IOException {
        int w = 0;
        for (byte b : widths) w += b;
        int t = colours.length;                    // the transparent index
        int[] pal = Arrays.copyOf(colours, t + 1);
        byte[] px = new byte[w * h];
        Arrays.fill(px, (byte) t);
        int x0 = 0;
        for (byte gw : widths) {
            for (int y = 1; y < h - 1; y++)
                for (int x = 1; x < gw - 2; x++) px[y * w + x0 + x] = 0;
            x0 += gw;
        }
        return png(w, h, pal, true, px);
    }

    // Indexed-colour PNG (bit depth 8) with PLTE and, if transparent, a tRNS chunk making the last entry clear.
    static byte[] png(int w, int h, int[] pal, boolean transparent, byte[] px) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ih);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace;
        // every px value must index pal, which holds at most 256 entries.
        ihd.writeInt(w); ihd.writeInt(h); ihd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", ih.toByteArray());
        byte[] plte = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) { plte[3 * i] = (byte) (pal[i] >> 16); plte[3 * i + 1] = (byte) (pal[i] >> 8); plte[3 * i + 2] = (byte) pal[i]; }
        chunk(d, "PLTE", plte);
        if (transparent) {
            byte[] trns = new byte[pal.length];
            Arrays.fill(trns, (byte) 255);
            trns[pal.length - 1] = 0;
            chunk(d, "tRNS", trns);
        }
        byte[] raw = new byte[(w + 1) * h];        // filter byte 0 before each row
        for (int y = 0; y < h; y++) System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib data, the form IDAT needs; 16x16 pixels make 272 raw
        // bytes.
        DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
        dz.write(raw);
        dz.close();
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        // The CRC covers type and data but not the length, as PNG requires; the cast keeps its 32
        // bits.
        crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    // ---- sound.dat: s32 N, N+1 offsets, per sound a type byte (0 = audio/midi) and a silent MIDI file ----
    static byte[] soundDat() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                       'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};  // one beat of rest, end of track
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(8);
        // Each entry is the type byte plus the 26-byte MIDI, so offsets run 0, 27, ... 216.
        for (int k = 0; k <= 8; k++) d.writeInt(k * (midi.length + 1));
        for (int k = 0; k < 8; k++) { d.writeByte(0); d.write(midi); }
        return bo.toByteArray();
    }

    // ---- x.dat: sprites, groups, cells, image sizes ----
    @SuppressWarnings("unchecked")
    static byte[] xDat() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        for (int s = 0; s < SPRITES; s++) {
            // Nine bytes per sprite; the image id is written as one byte.
            d.writeByte(sprImage[s]); d.writeByte(1); d.writeShort(0); d.writeByte(0);
            d.writeShort(sprW[s]); d.writeShort(sprH[s]);
        }
        // Groups: one sprite element each, except group 0 whose 8 elements are the stage-map nodes
        // (BattleScreen reads elementXs/elementYs[0..7] as node positions on image 100).
        int[][] nodes = {{0, 10}, {20, 40}, {40, 15}, {55, 55}, {70, 25}, {85, 60}, {100, 20}, {110, 50}};
        int elements = 0;
        for (int g = 0; g < GROUPS; g++) {
            // Group sprites: 0 the map node, 7-8 ending pictures, 13 the text box, 14-16 the menu
            // cursor, the rest the small panel.
            int sprite = g == 0 ? 125 : g == 7 || g == 8 ? 200 : g == 13 ? 201 : g >= 14 ? 202 : 203;
            int n = g == 0 ? 8 : 1;
            d.writeShort(g == 0 ? 120 : sprW[sprite]); d.writeShort(g == 0 ? 70 : sprH[sprite]); d.writeShort(n);
            for (int e = 0; e < n; e++) {
                d.writeByte(1); d.writeShort(sprite);
                d.writeShort(g == 0 ? nodes[e][0] : 0); d.writeShort(g == 0 ? nodes[e][1] : 0); d.writeByte(0);
            }
            elements += n;
        }
        // 17 groups give 8 + 16 = 24 elements; more than 75 throws.
        if (elements > 75) throw new IllegalStateException("elements");
        // Cells: one part each (a few animated ones more); cell 83 (used by no code) pads the part
        // count to 338 because SpriteAtlas writes the closing partStarts entry at index 338.
        int[] unitRow = new int[CELLS];
        Arrays.fill(unitRow, -1);
        // A cell listed in two rows takes the later row.
        for (int r = 0; r < TILE_CODES.length; r++) for (int c : TILE_CODES[r]) unitRow[c] = r;
        List<int[]>[] parts = new List[CELLS];
        int partCount = 0;
        for (int c = 0; c < CELLS; c++) {
            parts[c] = new ArrayList<>();
            int[] anchor = {0, 0, 0, 0};     // w, h, offX, offY
            List<int[]> pieces = new ArrayList<>();   // {kind, id, x, y, flip}
            int n = 1, duration = 6;
            if (unitRow[c] >= 0) { anchor = new int[] {20, 18, 10, 18}; pieces.add(new int[] {1, 160 + unitRow[c], 0, 0, 0}); }
            else if (c == 0 || c == 1 || c == 28 || c == 36) { anchor = new int[] {20, 18, 10, 18}; pieces.add(new int[] {1, 171, 0, 0, 0}); n = 3; duration = 3; }
            else if (c == 85 || c == 86 || c == 87 || c == 33) {
                // Cell 33 falls through to the attack-range edges, 176 and 177.
                int e = c == 85 ? 172 : c == 86 ? 174 : 176;
                anchor = new int[] {25, 24, 0, 0};
                // Edges 2 pixels thick at y 0 and 22 and at x 0 and 23 outline the 25x24 cell.
                pieces.add(new int[] {1, e, 0, 0, 0}); pieces.add(new int[] {1, e, 0, 22, 0});
                pieces.add(new int[] {1, e + 1, 0, 0, 0}); pieces.add(new int[] {1, e + 1, 23, 0, 0});
                if (c == 33) { n = 3; duration = 3; }
            }
            else if (c == 88 || c == 31) { anchor = new int[] {240, 18, 0, 0}; pieces.add(new int[] {1, 178, 0, 0, 0}); }
            else if (c == 30) { anchor = new int[] {240, 240, 0, 0}; pieces.add(new int[] {1, 180, 0, 0, 0}); }
            else if (c == 29) { anchor = new int[] {212, 196, 0, 0}; pieces.add(new int[] {1, 181, 0, 0, 0}); }
            else if (c == 32) { anchor = new int[] {220, 150, 0, 0}; pieces.add(new int[] {1, 182, 0, 0, 0}); }
            else if (c != 83) { anchor = new int[] {16, 16, 0, 0}; pieces.add(new int[] {1, 0, 0, 0, 0}); }
            // All n parts reuse one piece list, so a cell's frames are identical.
            for (int p = 0; p < n; p++) parts[c].add(new int[] {duration});
            partCount += n;
            // Anchor at index 0 and pieces at 1 push the parts to index 2 on, hence size() - 2
            // below.
            parts[c].add(0, anchor);
            parts[c].add(1, flatten(pieces));
        }
        int pad = PARTS - partCount;
        // Cell 83 must take at least one part so the total comes out at exactly PARTS.
        if (pad < 1) throw new IllegalStateException("parts");
        for (int p = 0; p < pad; p++) parts[83].add(new int[] {1});
        int pieceTotal = 0;
        for (int c = 0; c < CELLS; c++) {
            int[] a = parts[c].get(0);
            int[] pcs = parts[c].get(1);
            // writeByte keeps only the low 8 bits of each offset.
            d.writeShort(0); d.writeShort(a[0]); d.writeShort(a[1]); d.writeByte(a[2]); d.writeByte(a[3]);
            d.writeShort(parts[c].size() - 2);
            for (int p = 2; p < parts[c].size(); p++) {
                d.writeByte(parts[c].get(p)[0]);
                d.writeShort(pcs.length / 5);
                for (int i = 0; i < pcs.length; i += 5) {
                    d.writeByte(pcs[i]); d.writeShort(pcs[i + 1]); d.writeShort(pcs[i + 2]); d.writeShort(pcs[i + 3]); d.writeByte(pcs[i + 4]);
                }
                // Pieces count once per part, since every part repeats its cell's list.
                pieceTotal += pcs.length / 5;
            }
        }
        if (pieceTotal > 1610) throw new IllegalStateException("pieces");
        for (int i = 0; i < IMAGES; i++) d.writeShort(imgW[i]);
        for (int i = 0; i < IMAGES; i++) d.writeShort(imgH[i]);
        return bo.toByteArray();
    }

    static int[] flatten(List<int[]> l) {
        int[] r = new int[l.size() * 5];
        for (int i = 0; i < l.size(); i++) System.arraycopy(l.get(i), 0, r, i * 5, 5);
        return r;
    }

    // ---- x.map ----
    // Map groups (A, B) cells: loadLevel reads A=0 as a unit marker with B = param (9 squad, 11 unit 1,
    // else an enemy followed by behaviour and spawn turn), A=2 as a gate open from phase B, A=3 band 2,
    // A=4 band 0, A=1 a wall.
    static final int[] ENEMY_PARAMS = {0, 1, 2, 4, 5, 6, 7, 8, 10};
    // Object-layer characters: S squad spawn, U unit 1 (stage 5), # wall, | gate (phase 1),
    // ! gate (phase 2), o band-2 object, * band-0 object, , type-1 terrain (no object);
    // enemies: upper case chases (behaviour 0), lower case holds (behaviour 2), by param:
    // A/a 0, B/b 1, C/c 2, D/d 4, F/f 5, G/g 6, H/h 7, K/k 8, L/l 10; Z param 12; R a param-1
    // reinforcement that arrives when the stage's script opens phase 1; W a param-1 grunt waiting in group 1.
    static final String ENEMY_CHARS = "ABCDFGHKL";
    /**
     * Each stage is 7 rows of 10 to 35 equal-length columns; row 0 must hold no marker and becomes
     * type-4 terrain.
     */
    static final String[][] STAGES = {
        {"..............",
         ".S....#.......",
         ".S.......B....",
         ".SS..,....d...",
         ".S......o....o",
         "......#..a....",
         ".............."},
        {"............",
         "..........#.",
         ".S.l.....B..",
         ".S.....,..f.",
         ".SS......A..",
         ".S....#.....",
         "............"},
        {"............",
         ".S.....#....",
         ".S.......B..",
         ".SS.....c.g.",
         ".S..,.......",
         ".......A...W",
         "....#......."},
        {"......................",
         ".S.........#..........",
         ".S......B..........o..",
         ".SS...........c....o.h",
         ".S........,...........",
         "..........*.....a.....",
         "......#..............."},
        {"................................",
         ".S..........#...................",
         ".SS.........B..........#........",
         ".SS.......,.............f.......",
         ".S..........#.....,.............",
         ".S............A.................",
         "..R.....#......................."},
        {"........................",
         ".S.................|....",
         ".SS.........B......|....",
         ".S.U....,..........|..f.",
         ".SS................|....",
         ".S...........A.....|c...",
         "........#..........|...."},
        {"..........................",
         ".S.S......................",
         ".SS.......B...............",
         ".S.S.......,......g.....k.",
         ".SS..........C............",
         ".S..........#.............",
         "......#..............R...."},
        {"............................",
         ".SS..........|..........!...",
         ".SS.....B....|..........!...",
         ".SS..........|....h.....!.k.",
         ".SS..,.......|..........!...",
         ".S........A..|.....c....!.Z.",
         ".............|..........!..."}};
    /**
     * Each stage needs at least this many S cells; stage 1 has exactly 5.
     */
    static final int[] SQUAD_SIZES = {5, 5, 5, 5, 7, 7, 9, 9};

    static byte[] xMap() throws IOException {
        // 51 groups: g0 spawn, g1 unit 1, g2 wall, g3/g4 gates (phase 1/2), g5 band 2, g6 band 0,
        // g7-g15 chasing enemies, g16-g24 holding enemies (params ENEMY_PARAMS), g25 param 12,
        // g26 the reinforcement, g27 the waiting grunt, g28-g49 unused (no cells), g50 pads the cell count to 104.
        List<int[]> cells = new ArrayList<>();
        int[][] groupCells = new int[51][];
        groupCells[0] = new int[] {0, 9}; groupCells[1] = new int[] {0, 11}; groupCells[2] = new int[] {1, 0};
        groupCells[3] = new int[] {2, 1}; groupCells[4] = new int[] {2, 2}; groupCells[5] = new int[] {3, 0};
        groupCells[6] = new int[] {4, 0};
        for (int i = 0; i < 9; i++) {
            groupCells[7 + i] = new int[] {0, ENEMY_PARAMS[i], 0, 0, 0, 0};    // behaviour 0 (chase), on the map from turn 0
            groupCells[16 + i] = new int[] {0, ENEMY_PARAMS[i], 0, 2, 0, 0};   // behaviour 2 (hold)
        }
        groupCells[25] = new int[] {0, 12};
        groupCells[26] = new int[] {0, 1, 0, 0, 0, 1};                      // param 1, chasing, arrives in phase 1
        groupCells[27] = new int[] {0, 1, 0, 1, 0, 0, 0, 1};                // param 1, waiting in group 1 (behaviour 1)
        int used = 0;
        // Groups 0-6 hold 7 cells, 7-24 hold 54 and 25-27 hold 8, 69 in all, so group 50 gets 35
        // wall cells (A = 1) to make 104; above 104 the array size is negative and this throws.
        for (int g = 0; g < 50; g++) if (groupCells[g] != null) used += groupCells[g].length / 2;
        groupCells[50] = new int[2 * (104 - used)];
        for (int i = 0; i < groupCells[50].length; i += 2) groupCells[50][i] = 1;
        ByteArrayOutputStream gb = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(gb);
        for (int k = 0; k < 51; k++) {
            int sprite = k == 2 ? 281 : k == 3 || k == 4 ? 282 : k == 5 ? 283 : k == 6 ? 284 : 281;
            g.writeByte(1); g.writeByte(1);                    // footprint 1 x 1
            g.writeShort(1); g.writeByte(1); g.writeShort(sprite); g.writeByte(0); g.writeByte(0);
            int[] c = groupCells[k] == null ? new int[0] : groupCells[k];
            g.writeShort(c.length / 2);
            for (int i = 0; i < c.length; i++) g.writeByte(c[i]);
        }
        byte[][] slots = new byte[8][];
        for (int s = 0; s < 8; s++) slots[s] = slot(s);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // Header: a zero int, the group block's size, then the eight slot sizes, so slot s starts
        // after the groups and slots 0 to s-1.
        d.writeInt(0); d.writeInt(gb.size());
        for (byte[] sl : slots) d.writeInt(sl.length);
        d.write(gb.toByteArray());
        for (byte[] sl : slots) d.write(sl);
        return bo.toByteArray();
    }

    static int groupOf(char ch) {
        switch (ch) {
            case 'S': return 0;
            case 'U': return 1;
            case '#': return 2;
            case '|': return 3;
            case '!': return 4;
            case 'o': return 5;
            case '*': return 6;
            case 'Z': return 25;
            case 'R': return 26;
            case 'W': return 27;
            case '.': case ',': return -1;
        }
        // Named characters are matched first; an upper-case enemy letter gives 7 + its index in
        // ENEMY_CHARS, lower case 16 + index ('d' is 19); anything else throws.
        int i = ENEMY_CHARS.indexOf(ch);
        if (i >= 0) return 7 + i;
        i = ENEMY_CHARS.toLowerCase().indexOf(ch);
        if (i >= 0) return 16 + i;
        throw new IllegalArgumentException("map char " + ch);
    }

    static byte[] slot(int s) throws IOException {
        String[] rows = STAGES[s];
        int w = rows[0].length(), h = rows.length, spawns = 0;
        if (h != 7 || w < 10 || w > 35) throw new IllegalStateException("stage " + s + " size");
        List<Integer> codes = new ArrayList<>();
        byte[] objects = new byte[w * h], terrain = new byte[w * h];
        for (int y = 0; y < h; y++) {
            if (rows[y].length() != w) throw new IllegalStateException("stage " + s + " row " + y);
            for (int x = 0; x < w; x++) {
                char ch = rows[y].charAt(x);
                int grp = groupOf(ch);
                if (y == 0 && grp != -1) throw new IllegalStateException("marker in row 0");
                if (grp == 0) spawns++;
                if (grp != -1 && !codes.contains(grp)) codes.add(grp);
                // Objects store the index into codes, in first-seen order, not the group id; -1 is
                // no object.
                objects[y * w + x] = (byte) (grp == -1 ? -1 : codes.indexOf(grp));
                // Terrain holds an index into the three codes written below: 0 for 231, 1 for row
                // 0 (275), 2 for ',' (272).
                terrain[y * w + x] = (byte) (y == 0 ? 1 : ch == ',' ? 2 : 0);
            }
        }
        if (spawns < SQUAD_SIZES[s]) throw new IllegalStateException("stage " + s + " spawns");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(0); d.writeShort(w); d.writeShort(h); d.writeShort(0); d.writeShort(0); d.writeByte(0); d.writeShort(0);
        // 2 matches the two layer blocks that follow.
        d.writeShort(2);
        // object layer (table 2s): kind-9 codes = map group ids
        d.writeByte(0); d.writeByte(1); d.writeShort(2 * s);
        d.writeShort(codes.size());
        for (int c : codes) { d.writeByte(9); d.writeShort(c); }
        rle(d, objects);
        // terrain layer (table 2s+1): sprite codes 231 (type 0), 275 (type 4, row 0), 272 (type 1)
        d.writeByte(0); d.writeByte(1); d.writeShort(2 * s + 1);
        d.writeShort(3);
        d.writeByte(1); d.writeShort(231); d.writeByte(1); d.writeShort(275); d.writeByte(1); d.writeShort(272);
        rle(d, terrain);
        return bo.toByteArray();
    }

    // Runs of empty tiles as -n, runs of a value as (0, n, value + 1), single tiles as value + 1.
    static void rle(DataOutputStream d, byte[] t) throws IOException {
        for (int i = 0; i < t.length; ) {
            int n = 1;
            while (i + n < t.length && t[i + n] == t[i] && n < 127) n++;
            // Values go out plus one so 0 stays the run marker: -1, -1, -1, 0, 0, 2 become -3,
            // then 0 2 1, then 3.
            if (t[i] == -1) d.writeByte(-n);
            else if (n == 1) d.writeByte(t[i] + 1);
            else { d.writeByte(0); d.writeByte(n); d.writeByte(t[i] + 1); }
            i += n;
        }
    }
}

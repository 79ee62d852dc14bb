/*
 * MakeAssets: writes the game's binary resources into a resource directory:
 *   b.mbf   sprite sheets, sprite layers and the Connect Four layout (ASSETS.md);
 *   sbs.mbf, sc4.mbf, sme.mbf   silent MIDI sounds;
 *   the PNGs the sheets name, the splash, exit and icon images (flat colour placeholders);
 *   the font: glyph atlas BS_CO_med_fnt_00{1,2,3}.png, metrics BS_CO_med_fnt.rff, charmap.
 * It then writes the real size of every jar-root file (AssetTable.resourceNames) into
 * the resourceSizes line of ../java/AssetTable.java; run it again whenever a text file changes.
 *
 * Run from the project directory:  java tools/MakeAssets.java src/main/resources
 * Formats: GameDisplay (archives, loadData), SpriteSheet, SpriteLayer, BoardGame, Ui.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MakeAssets {
    static final int RED = 0xFFE02020, RED_DIM = 0xFF701010;
    static final int YELLOW = 0xFFF0D000, YELLOW_DIM = 0xFF786800;
    /**
     * CLEAR is alpha 0; inset and border use it for their see-through parts.
     */
    static final int WHITE = 0xFFFFFFFF, CLEAR = 0;
    /** Soft-key icon colours by action: 0 select, 1 back, 2 pause, 3 start, 5 next page, 8 reset. */
    static final int[] ACTION_COLOURS = {
        0xFF00C000, 0xFFD00000, 0xFF0060FF, 0xFF00E0E0, 0xFF909090,
        0xFFE000E0, 0xFF008080, 0xFF8040C0, 0xFFFFFF00, 0xFF8B5A2B
    };
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed.ttf";
    static final float FONT_SIZE = 10f;
    /**
     * Glyphs are drawn with their baseline 9 rows down an 11-row cell.
     */
    static final int FONT_HEIGHT = 11, FONT_ASCENT = 9;

    static File dir;
    static String[] names;
    /**
     * These are entries 0 to 110 of b.mbf; the layout, 110, is the last.
     */
    static byte[][] b = new byte[111][];

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // AssetTable.java is found under the java folder beside the resource directory:
        // src/main/resources gives src/main/java/AssetTable.java.
        File table = new File(dir.getParentFile(), "java/AssetTable.java");
        String source = Files.readString(table.toPath());
        // The names are read first because image and the font look up file names by entry.
        names = parseNames(source);

        makeSheets();
        makeLayout();
        // This runs after makeSheets and makeLayout; entries nobody filled are written empty,
        // since archive needs the length of every entry.
        for (int i = 0; i < b.length; i++) {
            if (b[i] == null) {
                b[i] = new byte[0];
            }
        }
        write("b.mbf", archive(b));
        write("sme.mbf", archive(sounds(2)));
        write("sc4.mbf", archive(sounds(9)));
        write("sbs.mbf", archive(sounds(6)));
        image(37, rect(120, 60, 0xFF204080));
        image(41, rect(176, 80, 0xFF6A5ACD));
        BufferedImage icon = rect(24, 24, 0xFF3399CC);
        fill(icon, 12, 0, 12, 24, 0xFFFF9933);
        image(45, icon);
        makeFont();

        // There is one size per name, -1 for a null name or a file that was not written, which no
        // real length equals.
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            File f = names[i] == null ? null : new File(dir, names[i]);
            sizes.append(i == 0 ? "" : ", ").append(f != null && f.isFile() ? f.length() : -1);
        }
        // sizes holds only digits, minus signs, commas and spaces, so nothing in the replacement
        // is read as a group reference. Without a match the source is written back unchanged.
        String updated = source.replaceFirst("resourceSizes = new int\\[\\] \\{[^}]*\\};",
                "resourceSizes = new int[] { " + sizes + " };");
        Files.writeString(table.toPath(), updated);
        System.out.println("resourceSizes = { " + sizes + " }");
    }

    /** Reads AssetTable.resourceNames from its source. */
    static String[] parseNames(String source) {
        // Each entry must be null or a quoted name with no comma, escape or closing brace, since
        // the list is split on commas and the quotes are cut off.
        Matcher m = Pattern.compile("resourceNames = new String\\[\\] \\{([^}]*)\\};").matcher(source);
        if (!m.find()) {
            throw new IllegalStateException("no resourceNames in AssetTable.java");
        }
        String[] parts = m.group(1).split(",");
        String[] result = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            result[i] = p.equals("null") ? null : p.substring(1, p.length() - 1);
        }
        return result;
    }

    // ---- sheets and layers -------------------------------------------------------------

    static void makeSheets() throws IOException {
        // Battleship. Sheet 73 (slot 3): water cell, hit, miss, cursor, each 18 x 18.
        Sheet s = new Sheet(19);
        BufferedImage sea = rect(18, 18, 0xFF2060A0);
        fill(sea, 17, 0, 1, 18, 0xFF184878);
        fill(sea, 0, 17, 18, 1, 0xFF184878);
        // Frame indices count per sheet: water 0, hit 1, miss 2, cursor 3, other 4; layers name
        // these indices.
        int water = s.frame(sea);
        int hit = s.frame(inset(18, 18, 4, RED));
        int miss = s.frame(inset(18, 18, 7, WHITE));
        int cursor = s.frame(border(18, 18, 2, 0xFFFFE000));
        int other = s.frame(rect(8, 8, 0xFF9090A0));
        s.write(73);
        // Anchored at (0, 0), the hit, miss and cursor frames line up with the 18 x 18 cell's top
        // left.
        b[18] = layer(150, hit, 0, 0);
        b[13] = layer(150, miss, 0, 0);
        b[15] = layer(150, cursor, 0, 0);
        for (int e : new int[] {17, 24, 19, 20, 14, 27, 28, 11, 12, 22, 23, 16, 25, 21}) {
            b[e] = layer(150, other, 4, 4);
        }
        placeholderSheet(74, 17, 0xFF60A060, 1, new int[] {30, 32, 34, 36, 38, 29, 31, 33, 35, 37});
        placeholderSheet(72, 15, 0xFFFF8040, 1, new int[] {8, 9});
        placeholderSheet(69, 9, 0xFFA0A0A0, 1, new int[] {0, 2, 1, 5, 3, 6, 4});
        // Sheets 70 and 71: the two players' fleets (loadSheet; no layer names them).
        placeholderSheet(70, 11, 0xFF8890A0, 4, new int[0]);
        placeholderSheet(71, 13, 0xFF808050, 4, new int[0]);

        // Connect Four pieces (sheet 101): 13 x 12 standing on their bottom centre, which is
        // (18 + 15 col, 48 + 14 row) on the board and the right end of a setup row's value.
        s = new Sheet(7);
        int red = s.frame(rect(13, 12, RED));
        int yellow = s.frame(rect(13, 12, YELLOW));
        s.write(101);
        // (6, 12) is the bottom centre of the 13 x 12 piece.
        b[94] = layer(150, red, 6, 12);
        b[95] = layer(150, red, 6, 12);
        b[96] = layer(150, yellow, 6, 12);
        b[97] = layer(150, yellow, 6, 12);

        // Turn indicators 20 x 8 at their centre; sheet 100 is 99 with the players swapped.
        turnSheet(99, 5, RED, RED_DIM, YELLOW, YELLOW_DIM);
        turnSheet(100, 6, YELLOW, YELLOW_DIM, RED, RED_DIM);
        // turnSheet adds its frames in order, so layers 88 to 91 name frames 0 to 3 directly,
        // anchored at the 20 x 8 centre.
        b[88] = layer(150, 0, 10, 4);
        b[89] = layer(150, 1, 10, 4);
        b[90] = layer(150, 2, 10, 4);
        b[91] = layer(150, 3, 10, 4);

        // Win pop (sheet 98): white, grows over the 13 x 12 piece and shrinks, 400 ms.
        s = new Sheet(4);
        int small = s.frame(rect(5, 4, WHITE));
        int mid = s.frame(rect(9, 8, WHITE));
        int full = s.frame(rect(13, 12, WHITE));
        s.write(98);
        // Each strip is {duration, frame, x, y}: 4 x 100 ms = 400 ms. Each anchor puts the frame's
        // centre 6 px above the anchor point, the middle of the piece: 5 x 4 at (2, 8), 9 x 8 at
        // (4, 10).
        int[][] pop = {{100, small, 2, 8}, {100, mid, 4, 10}, {100, full, 6, 12}, {100, mid, 4, 10}};
        b[86] = layer(pop);
        b[87] = layer(pop);

        // Board front (sheet 102): transparent, drawn over the pieces from (18, 48), the bottom
        // centre of the top left piece.
        s = new Sheet(8);
        int front = s.frame(rect(105, 84, CLEAR));
        s.write(102);
        // Anchored at (7, 13), the front's top left falls at (18 - 7, 48 - 13) = (11, 35), the
        // board rectangle of the layout.
        b[92] = layer(150, front, 7, 13);
        b[93] = layer(150, front, 7, 13);

        // Soft-key icons 14 x 10 at their bottom centre: sheet 75 actions 0-9, 76 actions 0-5.
        softKeys(75, 21, new int[] {48, 39, 40, 46, 47, 42, 41, 43, 44, 45});
        softKeys(76, 23, new int[] {54, 49, 50, 52, 53, 51});

        // Logos 100 x 20 at their top centre, one sheet per language: {sheet, png, layer BS, layer C4}.
        int[][] logos = {{77, 25, 55, 61}, {78, 27, 56, 62}, {79, 29, 57, 63}, {80, 31, 58, 64},
                {81, 33, 59, 65}, {82, 35, 60, 66}};
        for (int[] l : logos) {
            s = new Sheet(l[1]);
            int bs = s.frame(rect(100, 20, 0xFF3399CC));
            int c4 = s.frame(rect(100, 20, 0xFFFF9933));
            s.write(l[0]);
            // (50, 0) is the top centre of the 100 x 20 logo.
            b[l[2]] = layer(150, bs, 50, 0);
            b[l[3]] = layer(150, c4, 50, 0);
        }

        // Sheet 85: loading indicator frames 0-3 (16 x 16, centred), menu arrows 25 and 26 (5 x 7).
        s = new Sheet(43);
        int[][] spin = new int[4][];
        for (int i = 0; i < 4; i++) {
            BufferedImage img = rect(16, 16, 0xFF505050);
            // The white quarter goes round clockwise: top left, top right, bottom right, bottom
            // left.
            fill(img, i == 1 || i == 2 ? 8 : 0, i >= 2 ? 8 : 0, 8, 8, WHITE);
            spin[i] = new int[] {150, s.frame(img), 8, 8};
        }
        // The arrows are regions but not yet frames; the list is padded with region 0 so that they
        // land at frames 25 and 26.
        int left = s.region(arrow(true));
        int right = s.region(arrow(false));
        while (s.frames.size() < 25) {
            s.frames.add(0);
        }
        s.frames.add(left);
        s.frames.add(right);
        s.write(85);
        b[68] = layer(spin);

        // Splash animation (sheet 83, layer 67): strip 0 at the screen centre.
        s = new Sheet(39);
        int splash = s.frame(rect(100, 50, 0xFF993366));
        s.write(83);
        b[67] = layer(150, splash, 50, 25);
    }

    /** A sheet of one small frame, anchored at its centre, for layers that only need to load. */
    static void placeholderSheet(int entry, int png, int colour, int frames, int[] layers) throws IOException {
        Sheet s = new Sheet(png);
        int f = s.frame(rect(8, 8, colour));
        // The sheet is padded to the frame count asked for, every frame showing the same region.
        while (s.frames.size() < frames) {
            s.frames.add(f);
        }
        s.write(entry);
        for (int e : layers) {
            b[e] = layer(150, f, 4, 4);
        }
    }

    /** Frames: 0 player 1 on turn, 1 player 2 on turn, 2 player 1 waiting, 3 player 2 waiting. */
    static void turnSheet(int entry, int png, int p1, int p1Dim, int p2, int p2Dim) throws IOException {
        Sheet s = new Sheet(png);
        for (int c : new int[] {p1, p2, p1Dim, p2Dim}) {
            s.frame(rect(20, 8, c));
        }
        s.write(entry);
    }

    static void softKeys(int entry, int png, int[] layers) throws IOException {
        Sheet s = new Sheet(png);
        for (int action = 0; action < layers.length; action++) {
            int f = s.frame(rect(14, 10, ACTION_COLOURS[action]));
            b[layers[action]] = layer(150, f, 7, 10);
        }
        s.write(entry);
    }

    /** A sheet being built: its PNG (a jar-root entry) and frames packed into it in rows. */
    static class Sheet {
        final int png;
        final BufferedImage canvas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        final List<Integer> regions = new ArrayList<>();
        final List<Integer> frames = new ArrayList<>();
        int x, y, rowHeight, width, height;

        Sheet(int png) {
            this.png = png;
        }

        /** Places an image in the sheet; returns its region (srcX << 24 | srcY << 16 | w << 8 | h). */
        int region(BufferedImage img) {
            // Rows are packed left to right with 1 px between images and between rows; an image
            // that would pass x 256 starts a new row.
            int w = img.getWidth(), h = img.getHeight();
            if (x + w > 256) {
                x = 0;
                y += rowHeight + 1;
                rowHeight = 0;
            }
            canvas.createGraphics().drawImage(img, x, y, null);
            // Each field takes a byte, so x, y, w and h must stay below 256; an x of 128 or more
            // sets the sign bit.
            regions.add(x << 24 | y << 16 | w << 8 | h);
            // width and height track the used area, to which write crops the PNG.
            width = Math.max(width, x + w);
            height = Math.max(height, y + h);
            rowHeight = Math.max(rowHeight, h);
            x += w + 1;
            return regions.size() - 1;
        }

        /** Adds a frame showing a new region; returns the frame index. */
        int frame(BufferedImage img) {
            frames.add(region(img));
            return frames.size() - 1;
        }

        /** Writes the PNG and b.mbf's entry: packed image id, regions, per frame region and transform. */
        void write(int entry) throws IOException {
            image(png, canvas.getSubimage(0, 0, width, height));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The counts and the PNG id are single bytes: at most 255 regions and frames, and
            // frame regions past 127 must be read unsigned.
            out.writeByte(1);
            out.writeByte(png);
            out.writeByte(regions.size());
            for (int r : regions) {
                out.writeInt(r);
            }
            out.writeByte(frames.size());
            for (int f : frames) {
                out.writeByte(f);
                // Every frame is written with transform 0.
                out.writeByte(0);
            }
            b[entry] = bytes.toByteArray();
        }
    }

    /** A layer of one strip showing one frame anchored at (x, y). */
    static byte[] layer(int duration, int frame, int x, int y) throws IOException {
        return layer(new int[][] {{duration, frame, x, y}});
    }

    /** A layer: per strip {duration, then frame, x, y for each cell}. */
    static byte[] layer(int[][] strips) throws IOException {
        int cells = 0;
        for (int[] strip : strips) {
            // A strip's cells are its values after the duration, 3 to a cell.
            cells += (strip.length - 1) / 3;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For example, layer(150, 5, 10, 4) gives 0, 1, 1, then 0, 150 for the duration, 1 cell,
        // and 5, 10, 4: 9 bytes.
        out.writeByte(0);
        out.writeByte(strips.length);
        out.writeByte(cells);
        for (int[] strip : strips) {
            out.writeShort(strip[0]);
            out.writeByte((strip.length - 1) / 3);
            for (int i = 1; i < strip.length; i++) {
                out.writeByte(strip[i]);
            }
        }
        return bytes.toByteArray();
    }

    /** Layout 110: 6 bytes, an empty map, 1 byte, then the background and board rectangles. */
    static void makeLayout() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // With 2 rectangles this gives 6 + 11 + 1 + 1 + 2 x 12 = 43 bytes, with the count at
        // offset 18.
        out.write(new byte[6]);
        out.writeShort(0);        // columns
        out.writeShort(0);        // rows
        out.write(new byte[7]);   // tile width, height, tile count, 2 bytes, animations, sheets
        out.writeByte(0);
        int[][] rects = {{0, 0, 480, 640, 0xFF102040}, {11, 35, 105, 84, 0xFF1E50C8}};
        out.writeByte(rects.length);
        for (int[] r : rects) {
            for (int i = 0; i < 4; i++) {
                out.writeShort(r[i]);
            }
            out.writeInt(r[4]);
        }
        b[110] = bytes.toByteArray();
    }

    // ---- images ------------------------------------------------------------------------

    static BufferedImage rect(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, w, h, argb);
        return img;
    }

    static BufferedImage inset(int w, int h, int margin, int argb) {
        BufferedImage img = rect(w, h, CLEAR);
        fill(img, margin, margin, w - 2 * margin, h - 2 * margin, argb);
        return img;
    }

    static BufferedImage border(int w, int h, int t, int argb) {
        BufferedImage img = rect(w, h, argb);
        fill(img, t, t, w - 2 * t, h - 2 * t, CLEAR);
        return img;
    }

    /** A 5 x 7 triangle pointing left or right. */
    static BufferedImage arrow(boolean pointingLeft) {
        BufferedImage img = rect(5, 7, CLEAR);
        for (int c = 0; c < 5; c++) {
            int reach = Math.min(c, 3);
            fill(img, pointingLeft ? c : 4 - c, 3 - reach, 1, 2 * reach + 1, 0xFFFFCC00);
        }
        return img;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                img.setRGB(i, j, argb);
            }
        }
    }

    /** Writes the PNG of a jar-root entry. */
    static void image(int entry, BufferedImage img) throws IOException {
        ImageIO.write(img, "png", new File(dir, names[entry]));
    }

    // ---- font --------------------------------------------------------------------------

    /** Glyphs of Latin-1 0x20-0x7E and 0xA0-0xFF, one row, each glyph's width its advance. */
    static void makeFont() throws Exception {
        // createFont fails unless the file at FONT exists.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(FONT_SIZE);
        List<Character> chars = new ArrayList<>();
        // The 95 printable ASCII characters and 96 from 0xA0 give 191 glyphs, so their count fits
        // the byte below.
        for (char c = 0x20; c <= 0xFF; c++) {
            if (c < 0x7F || c >= 0xA0) {
                chars.add(c);
            }
        }
        BufferedImage atlas = new BufferedImage(chars.size() * 16, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream metrics = new DataOutputStream(bytes);
        metrics.writeByte(FONT_HEIGHT);
        metrics.writeByte(FONT_ASCENT);
        metrics.writeByte(chars.size());
        int atlasX = 0;
        for (char c : chars) {
            BufferedImage cell = new BufferedImage(32, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cell.createGraphics();
            // Without antialiasing or fractional metrics every pixel is on or off and the advance
            // is whole, so the alpha test below finds the ink.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            // The glyph is drawn 8 px in, so ink left of the pen position still falls in the 32 px
            // cell.
            g.drawString(String.valueOf(c), 8, FONT_ASCENT);
            int advance = g.getFontMetrics().charWidth(c);
            int inkLeft = 32, inkRight = -1;
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < FONT_HEIGHT; j++) {
                    if (cell.getRGB(i, j) >>> 24 >= 128) {
                        inkLeft = Math.min(inkLeft, i);
                        inkRight = Math.max(inkRight, i);
                    }
                }
            }
            // The glyph spans its advance and its ink, with at least 1 px after the ink.
            int start = Math.min(8, inkLeft);
            // For example, a space has no ink (inkLeft 32, inkRight -1), so it spans 8 to 8 +
            // advance and stays blank.
            int end = Math.max(8 + advance, inkRight + 2);
            for (int i = start; i < end; i++) {
                for (int j = 0; j < FONT_HEIGHT; j++) {
                    if (cell.getRGB(i, j) >>> 24 >= 128) {
                        atlas.setRGB(atlasX + i - start, j, WHITE);
                    }
                }
            }
            // Each glyph gets its x in the atlas as a short and its width as a byte.
            metrics.writeShort(atlasX);
            metrics.writeByte(end - start);
            atlasX += end - start;
        }
        BufferedImage white = atlas.getSubimage(0, 0, atlasX, FONT_HEIGHT);
        BufferedImage black = new BufferedImage(atlasX, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < atlasX; i++) {
            for (int j = 0; j < FONT_HEIGHT; j++) {
                // The black atlas is the white one's shape in opaque black.
                black.setRGB(i, j, white.getRGB(i, j) == WHITE ? 0xFF000000 : CLEAR);
            }
        }
        write(names[0], bytes.toByteArray());
        image(1, white);
        image(2, white);
        image(3, black);

        // Each Latin-1 code maps to its glyph index; controls and 0x7F to 0x9F show '?', glyph 31.
        // Indices reach 190, so they must be read unsigned.
        byte[] charmap = new byte[256];
        for (int c = 0; c < 256; c++) {
            int glyph = chars.indexOf((char) c);
            charmap[c] = (byte) (glyph >= 0 ? glyph : chars.indexOf('?'));
        }
        write(names[46], charmap);
    }

    // ---- archives and sounds -----------------------------------------------------------

    /** An archive: int length of the rest, int table length, int count, (size, offset) each, data. */
    static byte[] archive(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int data = 0;
        for (byte[] e : entries) {
            data += e.length;
        }
        // For example, entries of 3 and 5 bytes give 32 (8 bytes for the two ints after it, 16 of
        // table, 8 of data), then 16, 2, (3, 0), (5, 3).
        out.writeInt(8 + entries.length * 8 + data);
        out.writeInt(entries.length * 8);
        out.writeInt(entries.length);
        // Offsets count from the start of the data, not of the archive.
        int offset = 0;
        for (byte[] e : entries) {
            out.writeInt(e.length);
            out.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    /** Silent Standard MIDI Files, format 0: one track with a tempo and the end of track. */
    static byte[][] sounds(int count) {
        // The division is 96 ticks a quarter, and the tempo 0x07A120 is 500000 µs a quarter; with
        // the end 96 ticks on, each sound is half a second of silence. The track's 11 bytes are
        // the tempo's 7 and the end's 4.
        byte[] midi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            96, (byte) 0xFF, 0x2F, 0
        };
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            // All entries share one array; archive only reads them.
            entries[i] = midi;
        }
        return entries;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }
}

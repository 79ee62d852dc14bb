import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts engine: the language texts and the bitmap fonts that draw them.
 *
 * <p>The language table (resource <code>hdr</code>) is plain text: its first line holds the
 * ids where the text groups start, then the number of texts; each further line the resource
 * entry of one language's texts. A language's texts are UTF-8, one text a line, the line
 * number its id.</p>
 *
 * <p>A font is a glyph atlas, one row of glyphs, with its metrics (resource
 * <code>BS_CO_med_fnt.rff</code>: row height, baseline from the top, glyph count, then for
 * each glyph its x in the atlas as a short and its width as a byte) and the character map
 * (resource <code>charmap</code>: the glyph of each Latin-1 character).</p>
 */
public final class Ui
{
    private static final int CHARMAP_RESOURCE = 46;

    private static Graphics graphics;
    private static byte[] charMap;

    private static int[] groupStarts;
    private static int[] languageFiles;
    private static String[][] languageHeads;
    private static int language = -1;
    private static String[] texts;
    private static int loadedGroups;

    private static Glyphs font;
    private static Glyphs lastMetrics;

    /**
     * A bitmap font: an atlas image and the metrics of its glyphs.
     */
    private static final class Glyphs
    {
        Image image;
        int height;
        int ascent;
        short[] glyphX;
        byte[] glyphWidth;
    }

    /**
     * Loads the character map once.
     *
     * @param owner the running MIDlet
     * @throws IOException if the character map cannot be read
     */
    public static void init(MIDlet owner) throws IOException {
        if (charMap == null) {
            charMap = GameDisplay.readResource(CHARMAP_RESOURCE);
        }
    }

    /**
     * Reads the language table.
     *
     * @param header the <code>hdr</code> resource
     */
    public static void loadTexts(byte[] header) {
        String[] lines = splitLines(header);
        int count = 0;
        // Blank lines are counted only to find the languages. The first count non-blank lines must
        // come first, so blank lines may only trail, as after a final newline.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].length() > 0) {
                count++;
            }
        }
        // The last number is the total number of texts, and it sizes texts in setLanguage.
        groupStarts = parseInts(lines[0]);
        languageFiles = new int[count];
        for (int i = 0; i < count; i++) {
            languageFiles[i] = Integer.parseInt(lines[i + 1].trim());
        }
        languageHeads = new String[count][];
        texts = null;
        loadedGroups = 0;
    }

    /**
     * Decides the language to start in.
     *
     * @param saved the saved language, -1 when none
     * @return the saved language when it is valid; 0 when there is one language; else
     *         <code>-1 - p</code>, p being the language to preselect: the one of the phone's
     *         locale, else English
     */
    public static int resolveLanguage(int saved) {
        int count = languageFiles.length;
        if (saved >= 0 && saved < count) {
            return saved;
        }
        if (count == 1) {
            return 0;
        }
        String locale = System.getProperty("microedition.locale");
        // Normalised to the table's form: "en_US" becomes "en-us". Language codes must therefore
        // be lower case with '-'.
        locale = locale == null? "en": locale.toLowerCase().replace('_', '-');
        int preselect = findLanguage(locale);
        // A region-specific locale falls back to its first two letters, "en-us" to "en".
        if (preselect < 0 && locale.length() > 2) {
            preselect = findLanguage(locale.substring(0, 2));
        }
        if (preselect < 0) {
            // If no English is found either, the first language is preselected.
            preselect = Math.max(0, findLanguage("en"));
        }
        // Negative so it cannot be mistaken for a valid saved language: p = 2 returns -3, and the
        // caller gets p back as -1 - result.
        return -1 - preselect;
    }

    /**
     * Finds a language by its code (text 1), or by the language part of its code.
     *
     * @return the language, or -1
     */
    private static int findLanguage(String code) {
        for (int i = 0; i < languageFiles.length; i++) {
            String own = getText(i, 1, null).toString();
            // The code "pt" also matches a language coded "pt-br".
            if (own.equals(code) || own.startsWith(code + "-")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Switches the language; the text groups already loaded are loaded again in it.
     *
     * @param index language index
     */
    public static void setLanguage(int index) {
        language = index;
        // Every earlier text is dropped, and only the groups marked in loadedGroups are read
        // again.
        texts = new String[groupStarts[groupStarts.length - 1]];
        for (int group = 0; group < groupStarts.length - 1; group++) {
            if ((loadedGroups & 1 << group) != 0) {
                loadTextGroup(group);
            }
        }
    }

    /**
     * Loads a group of texts of the current language.
     *
     * @param group group index
     */
    public static void loadTextGroup(int group) {
        // The group is marked even with no language yet, so that setLanguage loads it later.
        // loadedGroups is an int, so groups above 31 cannot be marked.
        loadedGroups |= 1 << group;
        if (language < 0) {
            return;
        }
        String[] lines = readLanguage(language);
        for (int id = groupStarts[group]; id < groupStarts[group + 1]; id++) {
            // A language file shorter than the table gives empty texts rather than failing.
            texts[id] = id < lines.length? lines[id]: "";
        }
    }

    /**
     * Returns a text of the current language.
     *
     * @param id text id
     * @param out text to fill, or null for a new one
     * @return the filled text
     */
    public static Event getText(int id, Event out) {
        // Before any language is set, every text reads as empty. An id beyond the table's count
        // throws.
        String text = texts == null || texts[id] == null? "": texts[id];
        return fill(text, out);
    }

    /**
     * Returns text 0 (its name) or 1 (its code) of any language.
     *
     * @param lang language index
     * @param id 0 or 1
     * @param out text to fill, or null for a new one
     * @return the filled text, or null past the last language
     */
    public static Event getText(int lang, int id, Event out) {
        if (lang < 0 || lang >= languageFiles.length) {
            return null;
        }
        if (languageHeads[lang] == null) {
            String[] lines = readLanguage(lang);
            // Only the first two lines are kept, so each language file is read once for its name
            // and code.
            languageHeads[lang] = new String[] { lines[0], lines[1] };
        }
        return fill(languageHeads[lang][id], out);
    }

    /**
     * Puts a string into a text.
     */
    private static Event fill(String text, Event out) {
        if (out == null) {
            return new Event(text);
        }
        // The caller's text is reused, which saves an allocation per call.
        out.setLength(0);
        return out.append(text);
    }

    /**
     * Reads all texts of a language.
     */
    private static String[] readLanguage(int lang) {
        try {
            return splitLines(GameDisplay.readResource(languageFiles[lang]));
        } catch (IOException e) {
            // Wrapped because getText and findLanguage declare no IOException.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Splits UTF-8 data into lines.
     */
    private static String[] splitLines(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            all = new String(data);
        }
        // One line more than there are newlines, so data ending in '\n' gives an empty last line.
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            // Drops the '\r' of lines ending in "\r\n".
            lines[i] = line.endsWith("\r")? line.substring(0, line.length() - 1): line;
            start = end + 1;
        }
        return lines;
    }

    /**
     * Reads the numbers of a line, separated by spaces.
     */
    private static int[] parseInts(String line) {
        line = line.trim();
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            // A number starts at a non-space that begins the line or follows a space: "0 12 40"
            // gives 3. Only spaces separate numbers.
            if (line.charAt(i) != ' ' && (i == 0 || line.charAt(i - 1) == ' ')) {
                count++;
            }
        }
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            while (line.charAt(start) == ' ') {
                start++;
            }
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            values[i] = Integer.parseInt(line.substring(start, end));
            start = end;
        }
        return values;
    }

    /**
     * Creates a font from a glyph atlas and its metrics.
     *
     * @param image glyph atlas
     * @param metrics the font's metrics resource
     * @return the font
     */
    public static Object createFont(Image image, byte[] metrics) {
        Glyphs glyphs = new Glyphs();
        glyphs.image = image;
        // Bytes are read unsigned, so the height, ascent and glyph count range up to 255.
        glyphs.height = metrics[0] & 0xFF;
        glyphs.ascent = metrics[1] & 0xFF;
        int count = metrics[2] & 0xFF;
        glyphs.glyphX = new short[count];
        glyphs.glyphWidth = new byte[count];
        for (int i = 0; i < count; i++) {
            int at = 3 + i * 3;
            // Two bytes, high first: 0x01 then 0x2C gives x 300.
            glyphs.glyphX[i] = (short) ((metrics[at] & 0xFF) << 8 | metrics[at + 1] & 0xFF);
            glyphs.glyphWidth[i] = metrics[at + 2];
        }
        // Remembered for the createFont that takes only an image.
        lastMetrics = glyphs;
        return glyphs;
    }

    /**
     * Creates a font from another atlas of the same glyphs as the last font made with metrics.
     *
     * @param image glyph atlas, another colour
     * @return the font
     */
    public static Object createFont(Image image) {
        Glyphs glyphs = new Glyphs();
        glyphs.image = image;
        glyphs.height = lastMetrics.height;
        glyphs.ascent = lastMetrics.ascent;
        // The metrics arrays are shared, not copied: both fonts read the same glyphX and
        // glyphWidth.
        glyphs.glyphX = lastMetrics.glyphX;
        glyphs.glyphWidth = lastMetrics.glyphWidth;
        return glyphs;
    }

    /**
     * Selects the font that draws and measures.
     *
     * @param newFont a font from createFont
     */
    public static void setFont(Object newFont) {
        font = (Glyphs) newFont;
    }

    /**
     * Sets the graphics that texts are drawn to.
     *
     * @param g target graphics
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Returns the glyph of a character.
     */
    private static int glyphOf(char c) {
        // Characters from 256 upward take the glyph of '?'. charMap must hold an entry for each of
        // the 256 codes.
        return charMap[c < 256? c: '?'] & 0xFF;
    }

    /**
     * Measures characters of a text.
     */
    private static int width(Event text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += font.glyphWidth[glyphOf(text.charAt(i))];
        }
        return w;
    }

    /**
     * Measures a text in the current font.
     *
     * @param text text to measure
     * @return width in pixels
     */
    public static int textWidth(Event text) {
        return width(text, 0, text.length());
    }

    /**
     * @return the height of a line of the current font
     */
    public static int lineHeight() {
        return font.height;
    }

    /**
     * @return the top of the current font's glyphs, relative to the baseline
     */
    public static int fontTop() {
        return -font.ascent;
    }

    /**
     * @return the bottom of the current font's glyphs, relative to the baseline
     */
    public static int fontBottom() {
        return font.height - font.ascent;
    }

    /**
     * Returns the top of a line of text placed at y with a vertical anchor.
     */
    private static int lineTop(int y, int height, int anchor) {
        // VCENTER wins over the other flags: y 100 with height 12 gives a top of 94.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - font.ascent;
        }
        return y;
    }

    /**
     * Draws characters of a text in one line, its top at y.
     */
    private static void drawChars(Event text, int start, int end, int x, int top, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Moves left by half the width: a width of 41 moves x by 20.
            x -= width(text, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(text, start, end);
        }
        for (int i = start; i < end; i++) {
            int glyph = glyphOf(text.charAt(i));
            int w = font.glyphWidth[glyph];
            // Glyphs of width 0 are not drawn and do not move x.
            if (w > 0) {
                graphics.drawRegion(font.image, font.glyphX[glyph], 0, w, font.height, 0, x, top, Graphics.TOP | Graphics.LEFT);
            }
            x += w;
        }
    }

    /**
     * Draws a text in one line.
     *
     * @param text text to draw
     * @param anchor MIDP anchor: LEFT, HCENTER or RIGHT with TOP, VCENTER, BOTTOM or BASELINE
     */
    public static void drawText(Event text, int x, int y, int anchor) {
        drawChars(text, 0, text.length(), x, lineTop(y, font.height, anchor), anchor);
    }

    /**
     * Breaks a text into lines that fit a width: at spaces, and always at the separator.
     *
     * @param text text to break
     * @param lines array to fill, or null for a new one: lines[0] is the number of lines,
     *              then the start and end of each line
     * @param width widest line in pixels
     * @param separator character that always ends a line
     * @return the filled array
     */
    public static short[] wrapText(Event text, short[] lines, int width, short separator) {
        if (lines == null) {
            // Room for the worst case, a separator at every character, which gives length + 1
            // lines: 2 × (length + 1) + 1 = 2 × length + 3.
            lines = new short[2 * text.length() + 3];
        }
        int count = 0;
        int length = text.length();
        int start = 0;
        // Stops when there is no room for another start and end. start = length still yields one
        // more line, so a text ending in the separator gets a final empty line.
        while (start <= length && 2 * count + 2 < lines.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            // length + 1 ends the outer loop once the rest of the text fits on this line.
            int next = length + 1;
            while (end < length) {
                char c = text.charAt(end);
                if (c == separator) {
                    next = end + 1;
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                lineWidth += font.glyphWidth[glyphOf(c)];
                // end > start keeps at least one character on each line, even when a glyph is
                // wider than width.
                if (lineWidth > width && end > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        // If there is no space since the line's start, the line is cut before the
                        // character that overflowed.
                        next = end;
                    }
                    break;
                }
                end++;
            }
            // Line n takes lines[2n - 1] and lines[2n], so line numbers count from 1.
            lines[++count * 2 - 1] = (short) start;
            lines[count * 2] = (short) end;
            start = next;
        }
        lines[0] = (short) count;
        return lines;
    }

    /**
     * Draws lines of a wrapped text.
     *
     * @param text the text
     * @param lines its lines, from wrapText
     * @param firstLine first line to draw, counting from 1
     * @param count number of lines to draw
     * @param anchor MIDP anchor placing the block of lines
     */
    public static void drawLines(Event text, short[] lines, int firstLine, int count, int x, int y, int anchor) {
        // The vertical anchor places the whole block of lines, while the horizontal anchor applies
        // to each line in drawChars.
        int top = lineTop(y, count * font.height, anchor);
        for (int i = 0; i < count; i++) {
            int line = firstLine + i;
            drawChars(text, lines[line * 2 - 1], lines[line * 2], x, top + i * font.height, anchor);
        }
    }
}

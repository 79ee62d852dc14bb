/*
 * Checks the game's resource tables against the files and data they name, driving the game through
 * Phone's reflective calls once it reaches the main menu and is paused. One test compares each
 * listed size with its file, and one loads every sheet, layer, image, layout and sound the tables
 * name. Another puts a hand-built layer archive into a resource slot to test frame stepping and
 * frame numbers above 127. The last draws a frame into an off-screen image to see how its own
 * transform combines with the layer's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/** The art, layouts and sounds that the code names, and the composed transforms they are drawn with. */
public class ResourcesTest {
    /**
     * Ids of the form B + n carry 1 in their top byte; B is 16777216, so B + 77 is 16777293.
     */
    static final int B = 1 << 24;

    @Test
    public void readResourceReadsEachFileWhole() {
        for (int i = 0; i < AssetTable.resourceNames.length; i++) {
            if (AssetTable.resourceNames[i] != null) {
                File file = new File("src/main/resources", AssetTable.resourceNames[i]);
                // Names left null are skipped; every other entry's listed size must equal the
                // length in bytes of the file of that name under src/main/resources.
                assertEquals(file.getName(), file.length(), AssetTable.resourceSizes[i]);
            }
        }
    }

    @Test
    public void everyNamedResourceLoads() throws Exception {
        Phone.toMainMenu();
        Phone.pause();
        // Each table is cloned, so the checks below read a copy of what the game holds once
        // paused.
        int[] sheets = ((int[]) Phone.get("BSC4Midlet", "spriteIds")).clone();
        int[] cells = ((int[]) Phone.get("BSC4Midlet", "cellTable")).clone();
        // the sheets and layers that setLanguage and swapSprites put in their slots, and the splash
        int[][] variants = { { 1, B + 77, B + 78, B + 79, B + 80, B + 81, B + 82 }, { 9, B + 100 }, { 2, B + 55, B + 56,
                B + 57, B + 58, B + 59 }, { 3, B + 61, B + 62, B + 63, B + 64, B + 65 } };
        // The first entry of each row is a slot: slots below 2 and slot 9 are loaded as data, and
        // the rest are measured as layers on the sheet that the slot's cell triple names.
        for (int[] variant : variants) {
            for (int i = 1; i < variant.length; i++) {
                if (variant[0] < 2 || variant[0] == 9) {
                    assertNotNull(Phone.call("GameDisplay", "loadData", variant[i], false));
                } else {
                    layer(variant[i], 0, cells[variant[0] * 3], sheets);
                }
            }
        }
        // A slot of -1 maps to index 0, so this layer is measured on the one sheet, B + 83, given
        // here.
        layer(B + 67, 0, -1, new int[] { B + 83 });
        // cellTable holds triples of sheet slot, layer id and wrap, one triple per entry.
        for (int i = 0; i < cells.length / 3; i++) {
            layer(cells[i * 3 + 1], cells[i * 3 + 2], cells[i * 3], sheets);
        }
        for (int image : new int[] { 37, 41, 45 }) {
            assertNotNull(Phone.call("GameDisplay", "loadImage", image));
        }
        byte[] layout = (byte[]) Phone.call("GameDisplay", "readResource", ((int[]) Phone.get("BSC4Midlet", "layoutIds"))[2]);
        // layout[18] is the count byte that follows the first 18 bytes; with a count of 3 the
        // layout must be 19 + 36 = 55 bytes long.
        assertEquals("6 bytes, an empty map, 1 byte, the count, its rectangles", 6 + 11 + 2 + 12 * layout[18], layout.length);
        int[] sounds = (int[]) Phone.get("BSC4Midlet", "soundTable");
        // soundTable is read two entries at a time; a negative id means no sound, and each present
        // one must begin with the MIDI file header MThd.
        for (int i = 0; i < sounds.length; i += 2) {
            if (sounds[i] >= 0) {
                assertEquals("MThd", new String((byte[]) Phone.call("GameDisplay", "readResource", sounds[i]), 0, 4, "ISO-8859-1"));
            }
        }
    }

    @Test
    public void aLayerKeepsFramesPast127AndEmptyStripsAndTurnsAtItsStart() throws Exception {
        Phone.toMainMenu();
        Phone.pause();
        // an archive of one layer: 3 strips 4 frames long, of 2, 0 and 2 cells; the second cell shows frame 200
        byte[] layer = { 0, 3, 4, 0, 4, 2, 0, 0, 0, (byte) 200, 0, 0, 0, 4, 0, 0, 4, 2, 0, 0, 0, 0, 0, 0 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four ints come before the layer bytes, the third being their length; the whole archive
        // then replaces resource slot 4.
        out.writeInt(8);
        out.writeInt(1);
        out.writeInt(layer.length);
        out.writeInt(0);
        out.write(layer);
        ((byte[][]) Phone.get("GameDisplay", "resourceData"))[4] = bytes.toByteArray();

        // The id carries 4 in its top byte, the slot just filled; the same layer is loaded with
        // wrap 1 here and with wrap 2 below.
        Object looping = Phone.call("SpriteLayer", "load", 4 << 24, 1);
        Method resolve = looping.getClass().getMethod("resolveIndex", int.class, int.class);
        // The expected value is 9 << 16 | 2 << 2 | 1, that is 589824 + 8 + 1 = 589833.
        assertEquals("9 frames on: strip 2, past the empty one", 9 << 16 | 2 << 2 | 1, resolve.invoke(looping, 1, 9));
        Object turning = Phone.call("SpriteLayer", "load", 4 << 24, 2);
        assertEquals("5 frames back from 2: forward again from 0", 1, resolve.invoke(turning, 2 << 16 | 2, 5));

        // Only frame 200 is given the second size, 24 by 24; the layer stores 200 in a byte, which
        // Java reads as -56, so a width of 24 shows it was read unsigned.
        byte[] frames = new byte[201];
        frames[200] = 1;
        Object sheet = Phone.call("SpriteSheet", "create", 45, new int[] { 8 << 8 | 8, 24 << 8 | 24 }, frames, new byte[201]);
        int[] bounds = new int[4];
        looping.getClass().getMethod("computeBounds", sheet.getClass(), int.class, int[].class, int.class).invoke(looping, sheet, 0, bounds, 0);
        assertEquals("frame 200 is 24 wide", 24, bounds[2]);
    }

    /** Loads a layer and measures it on its sheet, which reads the size of every frame it names. */
    static void layer(int id, int wrap, int slot, int[] sheets) throws Exception {
        Object layer = Phone.call("SpriteLayer", "load", id, wrap);
        Object sheet = Phone.call("GameDisplay", "loadData", sheets[slot < 0 ? 0 : slot], false);
        int[] bounds = new int[4];
        layer.getClass().getMethod("computeBounds", sheet.getClass(), int.class, int[].class, int.class).invoke(layer, sheet, 0, bounds, 0);
        // bounds holds left, top, right and bottom; a layer passes only when it covers some area.
        assertTrue("layer " + (id - B), bounds[2] > bounds[0] && bounds[3] > bounds[1]);
    }

    @Test
    public void aFramesOwnTransformIsComposedWithTheLayers() throws Exception {
        Phone.toMainMenu();
        Phone.pause();
        // the icon, blue on the left and orange on the right, as one frame that is mirrored
        Object sheet = Phone.call("SpriteSheet", "create", 45, new int[] { 24 << 8 | 24 }, new byte[] { 0 }, new byte[] { 4 });
        Image icon = (Image) Phone.call("GameDisplay", "loadImage", 45);
        Image drawn = Image.createImage(24, 24);
        Object screen = Phone.get("GameDisplay", "graphics");
        // Drawing goes to the off-screen image while GameDisplay.graphics points at it; the
        // screen's Graphics is put back right after.
        Phone.set("GameDisplay", "graphics", drawn.getGraphics());
        sheet.getClass().getMethod("drawTransformed", int.class, int.class, int.class, int.class).invoke(sheet, 0, 1, 0, 0);
        Phone.set("GameDisplay", "graphics", screen);
        Image expected = Image.createImage(24, 24);
        expected.getGraphics().drawRegion(icon, 0, 0, 24, 24, Sprite.TRANS_MIRROR_ROT270, 0, 0, 0);
        Image rotatedOnly = Image.createImage(24, 24);
        rotatedOnly.getGraphics().drawRegion(icon, 0, 0, 24, 24, Sprite.TRANS_ROT270, 0, 0, 0);
        // Pixels at the top and bottom middle must match the mirrored-then-rotated icon, and the
        // last check shows that the layer's rotation alone gives a different top pixel, so
        // ignoring the frame's transform would fail.
        assertEquals("mirrored, then turned by the layer's rot270", rgb(expected, 12, 2), rgb(drawn, 12, 2));
        assertEquals(rgb(expected, 12, 21), rgb(drawn, 12, 21));
        assertNotEquals(rgb(rotatedOnly, 12, 2), rgb(drawn, 12, 2));
    }

    /**
     * Reads one pixel as ARGB through getRGB over a one-pixel region.
     */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }
}

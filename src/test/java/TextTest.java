/*
 * Tests the Ui text routines and Event formatting: wrapText splits a text at a width and at a
 * separator, drawLines places those lines, and format fills numbered places. wrapText returns a
 * short array whose first entry is the line count, followed by a start and an end offset for each
 * line, and the drawing test reads that array back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The texts engine that every screen's words rest on: wrapping, drawing and formatting. */
public class TextTest {

    /**
     * Builds an Event through Phone.type's reflective lookup of the class.
     */
    static Object event(String text) throws Exception {
        return Phone.type("Event").getConstructor(String.class).newInstance(text);
    }

    static int width(String text) throws Exception {
        return (Integer) Phone.call("Ui", "textWidth", event(text));
    }

    @Test
    public void aTextIsWrappedToAWidthAndDrawnInItsPlace() throws Exception {
        Phone.toMainMenu();
        Phone.pause();
        Phone.call("Ui", "setFont", ((Object[]) Phone.get("BSC4Midlet", "fonts"))[2]);
        String words = "Sink the whole enemy fleet|to win Schiffeversenkenspiel";
        Object text = event(words);
        short[] lines = (short[]) Phone.call("Ui", "wrapText", text, null, 60, (short) '|');
        int count = lines[0];
        int end = 0;
        for (int i = 1; i <= count; i++) {
            String line = words.substring(lines[2 * i - 1], lines[2 * i]);
            assertTrue(line, width(line) <= 60);
            assertTrue(line, !line.startsWith(" ") && !line.endsWith(" ") && line.indexOf('|') < 0);
            // A line may start at most one character after the previous end, the dropped space or
            // separator, and the first line starts at 0.
            assertTrue("nothing is lost: " + line, lines[2 * i - 1] - end <= (i == 1 ? 0 : 1));
            end = lines[2 * i];
        }
        assertEquals(words.length(), end);
        // lines[6] is the end offset of the third line, which must stop right before the
        // separator.
        assertTrue("the separator ends a line", words.substring(0, lines[6]).endsWith("fleet"));
        int cut = words.indexOf("Schiffe");
        // lines[2 * count - 1] starts the last line and lines[2 * count - 2] ends the one before
        // it; both lying past the start of Schiffe means that word was split.
        assertTrue("a word wider than the line is cut", lines[2 * count - 1] > cut && lines[2 * count - 2] > cut);

        Image image = Image.createImage(120, 100);
        Phone.call("Ui", "setGraphics", image.getGraphics());
        Phone.call("Ui", "drawLines", text, lines, 1, count, 60, 50, Graphics.HCENTER | Graphics.VCENTER);
        int height = (Integer) Phone.call("Ui", "lineHeight") * count;
        int[] pixels = new int[120 * 100];
        image.getRGB(pixels, 0, 120, 0, 0, 120, 100);
        int ink = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 120; x++) {
                // Every non-white pixel must lie in the 60-pixel column centred on x 60 and within
                // count line heights centred on y 50, and more than 100 must be inked.
                if ((pixels[y * 120 + x] & 0xFFFFFF) != 0xFFFFFF) {
                    ink++;
                    assertTrue("x " + x, x >= 30 && x < 90);
                    assertTrue("y " + y, y >= 50 - height / 2 && y < 50 + height / 2);
                }
            }
        }
        assertTrue(ink > 100);
    }

    @Test
    public void aTextsPlacesAreFilled() {
        assertEquals("42%", new Event("{0}%").format(42).toString());
        assertEquals("|Version 1.0.0", new Event("|Version {0}").format("1.0.0").toString());
        assertEquals("a missing MIDlet-Version leaves the place empty", "|Version ",
                new Event("|Version {0}").format((String) null).toString());
        assertEquals("03:07", new Event("{0}:{1}").format(new Event[] { new Event("03"), new Event("07") }).toString());
        // A place with no value given is left empty.
        assertEquals("{1} without a value", "5 - ", new Event("{0} - {1}").format(5).toString());
    }
}

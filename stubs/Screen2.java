import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the publisher's "more games" portal library (Screen2), an ad service that
 * cannot be had. Written from its callers (ScreenManager, BSC4Midlet) so that the game runs:
 * it lists the games of the "moregames" resource (UTF-8, one game a line) with the phone's
 * font under the header image, up/down moves, fire or the left soft key chooses (the real
 * library hands over to the browser; here only the call to {@link #reset()} remains), the
 * right soft key goes back.
 */
public abstract class Screen2
{
    private final int width;
    private final int height;
    private Object[] items;
    private String[] games = new String[0];
    private boolean ready;
    private boolean shown;
    private int selected;
    private int ticks;
    private Image header;

    /**
     * @param width width of the open region
     * @param height height of the open region
     */
    protected Screen2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** @return the header image for a name ("LOG"), or null */
    public abstract Image loadImage(String name);

    /** Called once the user chose a game: the portal is done with the MIDlet. */
    protected abstract void reset();

    /** Hands on the label of the left soft key. */
    protected abstract void pushScreen(Event label);

    /** Hands on the label of the right soft key. */
    protected abstract void popScreen(Event label);

    /** Keeps the fonts the game hands over. */
    public void setItems(Object[] items) {
        this.items = items;
    }

    /** Reads the list of games: UTF-8, one a line. */
    public void setData(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(data);
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        games = new String[lines.size()];
        lines.copyInto(games);
    }

    /** Shows or hides the list. */
    public void setActive(boolean active) {
        shown = active;
    }

    /** Shows the list and hands on its soft-key labels. */
    public void activate() {
        if (header == null) {
            header = loadImage("LOG");
        }
        ready = true;
        selected = 0;
        setActive(true);
        pushScreen(new Event("Select"));
        popScreen(new Event("Back"));
    }

    /** @return true once the portal was opened */
    public boolean isReady() {
        return ready;
    }

    /** @return true while the list is shown */
    public boolean isIdle() {
        return shown;
    }

    /** @return true when there are games to list */
    public boolean isExtraEnabled() {
        return games.length > 0;
    }

    /** Advances the list by a frame (the selection blinks). */
    public void apply() {
        ticks++;
    }

    /**
     * Handles a key while the list is shown.
     *
     * @param keyCode raw key code
     * @return 1 when the key closed the list, else 0
     */
    public byte getAction(int keyCode) {
        if (!shown) {
            return 0;
        }
        if (keyCode == -1 || keyCode == '2') {
            selected = (selected + games.length - 1) % games.length;
        } else if (keyCode == -2 || keyCode == '8') {
            selected = (selected + 1) % games.length;
        } else if (keyCode == -5 || keyCode == -6 || keyCode == '5') {
            setActive(false);
            reset();
            return 1;
        } else if (keyCode == -7) {
            setActive(false);
            return 1;
        }
        return 0;
    }

    /** Draws the header image and the list. */
    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int y = 4;
        if (header != null) {
            g.drawImage(header, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += header.getHeight() + 4;
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        for (int i = 0; i < games.length; i++) {
            if (i == selected) {
                g.setColor((ticks & 8) == 0? 0xffcc00: 0xffffff);
                g.drawRect(2, y - 1, width - 5, font.getHeight() + 1);
            }
            g.setColor(0xffffff);
            g.drawString(games[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight() + 4;
        }
    }
}

/*
 * Draws frames cut from one image. Each frame's byte in indexData picks a packed rectangle from
 * palette, and each frame's flags entry holds the MIDP Sprite transform passed to
 * Graphics.drawRegion. Internal codes 0 to 7 convert to and from those transforms through two
 * inverse tables, so drawTransformed can compose a transform through TransformTable before
 * drawing. The size accessors swap the stored width and height when a transform turns the frame a
 * quarter-turn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Maps an internal code to a MIDP transform; odd codes go to 4 through 7, the quarter-turn
     * transforms, and even codes to 0 through 3.
     */
    private static final int[] flipTableA;
    /**
     * Inverse of flipTableA: flipTableB[flipTableA[i]] equals i for each i from 0 to 7.
     */
    private static final int[] flipTableB;
    
    private Image image;
    private byte[] indexData;
    // Each entry packs a frame's source x, y, width and height, one byte each from the top.
    private int[] palette;
    private int[] flags;
    private int count;
    
    /**
     * Each extraData byte must be 0 to 7, and extraData needs an entry for every frame used,
     * because count follows indices.
     */
    public static SpriteSheet create(final int imgIndex, final int[] indexedPalette, final byte[] indices, final byte[] extraData) throws IOException {
        final SpriteSheet sheet;
        (sheet = new SpriteSheet()).image = GameDisplay.loadImage(imgIndex);
        sheet.indexData = indices;
        sheet.count = indices.length;
        sheet.palette = indexedPalette;
        sheet.flags = new int[extraData.length];
        for (int i = 0; i < extraData.length; ++i) {
            sheet.flags[i] = SpriteSheet.flipTableA[extraData[i]];
        }
        return sheet;
    }
    
    public final int getCount() {
        return this.count;
    }
    
    public final int getWidth(final int frame) {
        // Masking lets index bytes above 127 reach palette entries 128 to 255.
        final int entry = this.palette[this.indexData[frame] & 0xFF];
        // Bit 4 of a MIDP transform marks a quarter-turn, so the drawn width is the stored height.
        if ((this.flags[frame] & 0x4) != 0x0) {
            return entry & 0xFF;
        }
        return entry >>> 8 & 0xFF;
    }
    
    public final int getHeight(final int frame) {
        final int entry = this.palette[this.indexData[frame] & 0xFF];
        if ((this.flags[frame] & 0x4) != 0x0) {
            return entry >>> 8 & 0xFF;
        }
        return entry & 0xFF;
    }
    
    public final void drawFrame(final int frame, final int x, final int y) {
        final int entry;
        final int height = (entry = this.palette[this.indexData[frame] & 0xFF]) & 0xFF;
        // Anchor 20 is TOP | LEFT, so x and y give the top-left corner of the frame as drawn.
        GameDisplay.graphics.drawRegion(this.image, entry >>> 24, entry >>> 16 & 0xFF, entry >>> 8 & 0xFF, height, this.flags[frame], x, y, 20);
    }
    
    public final int getWidth(final int frame, final int transform) {
        // Here transform is an internal code whose low bit adds a quarter-turn, swapping again the
        // size that already reflects the frame's own transform.
        if ((transform & 0x1) != 0x0) {
            return this.getHeight(frame);
        }
        return this.getWidth(frame);
    }
    
    public final int getHeight(final int frame, final int transform) {
        if ((transform & 0x1) != 0x0) {
            return this.getWidth(frame);
        }
        return this.getHeight(frame);
    }
    
    public final void drawTransformed(final int frame, final int transform, final int x, final int y) {
        final int entry;
        final int height = (entry = this.palette[this.indexData[frame] & 0xFF]) & 0xFF;
        final int width = entry >>> 8 & 0xFF;
        final int srcY = entry >>> 16 & 0xFF;
        final int srcX = entry >>> 24;
        // Each transform owns a row of eight entries indexed by the frame's internal code; for
        // transform 0 and flag 6 this reads composed[flipTableB[6]], which is composed[1].
        GameDisplay.graphics.drawRegion(this.image, srcX, srcY, width, height, SpriteSheet.flipTableA[TransformTable.composed[(transform << 3) + SpriteSheet.flipTableB[this.flags[frame]]]], x, y, 20);
    }
    
    static {
        flipTableA = new int[] { 0, 6, 3, 5, 2, 4, 1, 7 };
        flipTableB = new int[] { 0, 6, 4, 2, 5, 3, 1, 7 };
    }
}

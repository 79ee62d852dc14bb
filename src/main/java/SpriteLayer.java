import java.io.DataInputStream;
import java.io.IOException;

/**
 * Collection-of-cells sprite implementation.
 *
 * <p>The sprite is stored as a series of "strips". Each strip has a 2-byte
 * length along the layer and contains between 0 and 255 cells. Each cell is a
 * 3-byte tuple consisting of a frame ID and 2 position bytes.</p>
 *
 * <p>----------------------</p>
 * <p>Layout</p>
 * <p>Header:<small> 3 bytes</small>&nbsp;
 * (flags, strip count, cell count)</p>
 * <p>Strip length:<small> 2 bytes</small></p>
 * <p>Cells in strip:<small> 1 byte</small>&nbsp;
 * (0-255)</p>
 * <p>Cells:</p>
 * <p><small style="margin-left:10px">Frame ID:</small>&nbsp;
 * 1 byte</p>
 * <p><small style="margin-left:10px">Position byte 1:</small>&nbsp;
 * 1 byte</p>
 * <p><small style="margin-left:10px">Position byte 2:</small>&nbsp;
 * 1 byte</p>
 * <p>(repeat Cells section until all cells in this strip are included)</p>
 * <p><br/></p>
 * <p>(repeat Strip section until all strips are included)</p>
 *
 * <p>-----------------------</p>
 * <p>Data structures</p>
 * <p>The compiled strip and cell data is stored within the arrays
 * {@link #cellData}, {@link #cellRefs} and {@link #cellOffsets}.</p>
 */
public final class SpriteLayer {

  private static final int LAYER_MODE_ONCE = 0;
  private static final int LAYER_MODE_LOOP = 1;
  private static final int LAYER_MODE_LOOP_REV = 2;

  /**
   * Scratch memory for the {@link #computeBounds(SpriteSheet, int, int[], int)}
   * method.
   *
   * @member  0  x
   * @member  1  y
   * @member  2  minX
   * @member  3  minY
   * @member  4  maxX
   * @member  5  maxY
   */
  private static final int[] scratch;


  /**
   * The raw cell data.
   *
   * <p>Each cell is represented by 3 bytes of data. The cells are indexed from
   * 0 to n-1.</p>
   *
   * <p>For each cell, the data represents, in order:</p>
   * <p><li>the frame to be displayed.</li>
   * <li>the X position of the frame relative to the sprite origin.</li>
   * <li>the Y position of the frame relative to the sprite origin.</li></p>
   */
  private byte[] cellData;

  /**
   * The raw strip data.
   *
   * <p>There are {@link #cellOffsets}.length strips, and they are indexed in
   * sequence beginning at 0.</p>
   *
   * <p>For each strip <em>s</em>, <code>cellRefs[s]</code> is the index of the
   * last cell of the strip.</p>
   *
   * <p>If the strip count equals the cell count, this member will be null.
   * In this case, the strip and cell indices are identical.</p>
   */
  private byte[] cellRefs;

  /**
   * The raw offset data.
   *
   * <p>There are {@link #cellOffsets}.length strips, and they are indexed in
   * sequence beginning at 0.</p>
   *
   * <p>For each strip <em>s</em>, <code>cellOffsets[s]</code> is the end point
   * of the strip along the 1-D layer used to represent this sprite (the sum of
   * the lengths of this and all previous strips).</p>
   */
  private short[] cellOffsets;

  /**
   * Strip constraining mode in the low two bits, the header flags from bit 8 on.
   */
  private int wrapMode;

  /**
   * The total length of all strips.
   */
  private int totalSize;


  static {
    scratch = new int[6];
  }


  /**
   * Constructor.
   *
   * <p>Creates a new sprite layer with the specified number of strips and
   * cells.</p>
   *
   * <p>Note that the data itself is not loaded into the layer. This will have to
   * be done separately, via calls to {@link #setCell(int, int, int, int, int, int)}.</p>
   *
   * @param stripCount number of strips
   * @param cellCount  number of cells
   * @param flags      wrap mode, stored in the low bits
   * @param strSize    value stored from bit 8 on
   */
  public SpriteLayer(int stripCount, int cellCount, int flags, int strSize) {
    cellData = new byte[cellCount * 3];

    if(stripCount != cellCount) {
      cellRefs = new byte[stripCount];
    }

    cellOffsets = new short[stripCount];
    wrapMode = flags | (strSize << 8);
  }

  /**
   * Sets the specified cell's data.
   *
   * <p>The strip's end offset is recorded the first time one of its cells is
   * set.</p>
   *
   * @param strip  strip index being set
   * @param cell   cell index being set
   * @param frame  frame number
   * @param offX   length of the strip along the layer
   * @param x      x, relative to sprite position
   * @param y      y, relative to sprite position
   */
  public final void setCell(int strip, int cell, int frame, int offX,
          int x, int y) {

    int offset = cell * 3;
    cellData[offset++] = (byte)frame;
    cellData[offset++] = (byte)x;
    cellData[offset] = (byte)y;

    if(cellRefs != null) {
      cellRefs[strip] = (byte)cell;
    }

    if(cellOffsets[strip] == 0) {
      cellOffsets[strip] = (short)(strip == 0? offX :
              (cellOffsets[strip - 1] + offX));
      totalSize += offX;
    }
  }


  /**
   * Checks if this sprite has cell references.
   *
   * <p>If the cell count matches the strip count, no references will be used to
   * translate indices between cells and strips.</p>
   *
   * @return  true if this sprite uses cell references
   */
  private boolean hasCellRefs() {
    return cellRefs != null;
  }

  private int startIndex(int strip) {
    return hasCellRefs() && strip != 0? (cellRefs[strip - 1] & 0xFF) + 1 : strip;
  }

  private int endIndex(int strip) {
    return hasCellRefs()? cellRefs[strip] & 0xFF : strip;
  }

  /**
   * Gets the frame ID of a cell.
   *
   * @param  offset  cell offset to check
   * @return the frame ID of the cell
   */
  private int cellFrame(int offset) {
    return cellData[offset] & 0xFF;
  }


  /**
   * Computes the outer limits of all strips of this layer.
   *
   * <p>The limits form a bounding box that encloses all cells of all strips
   * under the given transform. They are written to <code>buff</code> in
   * minX, minY, maxX, maxY order, starting at index 0.</p>
   *
   * <p>The frame list data is provided to read sizing information.</p>
   *
   * @param spriteSheet   frame list providing sizing information
   * @param transform     transformation
   * @param buff          target buffer
   * @param off           insert position (not used)
   */
  public final void computeBounds(SpriteSheet spriteSheet,
          int transform, int[] buff, int off) {

    int strips = cellOffsets.length;
    int[] tempBuff = scratch;
    computeStripBounds(0, spriteSheet, transform, tempBuff, 2);

    int minX = tempBuff[2],
        minY = tempBuff[3],
        maxX = tempBuff[4],
        maxY = tempBuff[5];

    for(int strip = 0; strip < strips; strip++) {
      computeStripBounds(strip, spriteSheet, transform, tempBuff, 2);

      minX = Math.min(minX, tempBuff[2]);
      minY = Math.min(minY, tempBuff[3]);
      maxX = Math.max(maxX, tempBuff[4]);
      maxY = Math.max(maxY, tempBuff[5]);
    }

    buff[0] = minX;
    buff[1] = minY;
    buff[2] = maxX;
    buff[3] = maxY;
  }

  private void computeStripBounds(int strip, SpriteSheet spriteSheet,
          int transform, int[] buff, int off) {

    int start = startIndex(strip) * 3,
        end = endIndex(strip) * 3;

    int[] tempBuff = scratch;
    computeCellOffset(start, spriteSheet, transform, tempBuff, 0);

    int minX = -tempBuff[0],
        minY = -tempBuff[1],
        maxX = minX,
        maxY = minY;

    for(int cell = start; cell <= end; cell += 3) {
      int frame = cellFrame(cell);
      computeCellOffset(cell, spriteSheet, transform, tempBuff, 0);

      int x = -tempBuff[0],
          y = -tempBuff[1],
          w = spriteSheet.getWidth(frame, transform),
          h = spriteSheet.getHeight(frame, transform);

      minX = Math.min(minX, x);
      minY = Math.min(minY, y);

      maxX = Math.max(maxX, x + w);
      maxY = Math.max(maxY, y + h);
    }

    buff[2] = minX;
    buff[3] = minY;

    buff[4] = maxX;
    buff[5] = maxY;
  }

  private void computeCellOffset(int cell, SpriteSheet spriteSheet,
          int transform, int[] buff, int off) {

    byte x = cellData[cell + 1],
        y = cellData[cell + 2];

    // Transform 0 (and any unknown one) keeps the stored offsets.
    int outX = x,
        outY = y;

    switch(transform) {
      case 1:
        outX = y;
        outY = spriteSheet.getWidth(cellFrame(cell)) - x;
        break;

      case 2:
        outX = spriteSheet.getWidth(cellFrame(cell)) - x;
        outY = spriteSheet.getHeight(cellFrame(cell)) - y;
        break;

      case 3:
        outX = spriteSheet.getHeight(cellFrame(cell)) - y;
        outY = x;
        break;

      case 4:
        outX = spriteSheet.getWidth(cellFrame(cell)) - x;
        outY = y;
        break;

      case 5:
        outX = y;
        outY = x;
        break;

      case 6:
        outX = x;
        outY = spriteSheet.getHeight(cellFrame(cell)) - y;
        break;

      case 7:
        outX = spriteSheet.getHeight(cellFrame(cell)) - y;
        outY = spriteSheet.getWidth(cellFrame(cell)) - x;
        break;

      default:
        break;
    }

    buff[0] = outX;
    buff[1] = outY;
  }

  private static int pack(int sampleOff, int strDiff, int animMode) {
    return sampleOff << 16 | strDiff << 2 | animMode;
  }

  public final int encodeDefault(int frameIndex) {
    return pack(0, 0, LAYER_MODE_LOOP);
  }

  public static int unpackMode(int animBits) {
    return animBits & 0x3;
  }

  public final int resolveIndex(int encodedBits, int frames) {
    int animMode = encodedBits & 0x3,
        frameStrip = (encodedBits & 0xFFFC) >>> 2,
        framePos = encodedBits >>> 16;

    switch(animMode) {
      default:
      case LAYER_MODE_ONCE:
        break;

      case LAYER_MODE_LOOP:
        framePos += frames;
        break;

      case LAYER_MODE_LOOP_REV:
        framePos -= frames;
        break;
    }

    switch(wrapMode & 0x3) {
      case 0:
        // stop at either end
        if(framePos >= totalSize || framePos <= 0) {
          animMode = LAYER_MODE_ONCE;
        }
        break;

      case 1:
        // wrap around at the end
        if(framePos >= totalSize) {
          framePos -= totalSize;
          frameStrip = 0;
        }
        break;

      case 2:
        // reverse direction at either end
        if(framePos < 0) {
          framePos = 0;
          animMode = LAYER_MODE_LOOP;
        } else if(framePos >= totalSize) {
          animMode = LAYER_MODE_LOOP_REV;
        }
        break;

      default:
        break;
    }

    switch(animMode) {
      case LAYER_MODE_LOOP:
        for(int lastFrame = cellOffsets.length - 1;
                frameStrip < lastFrame &&
                framePos >= cellOffsets[frameStrip];
                ++frameStrip);
        break;

      case LAYER_MODE_LOOP_REV:
        for(; frameStrip > 0 && framePos < cellOffsets[frameStrip - 1];
                --frameStrip);
        break;
    }

    return pack(framePos, frameStrip, animMode);
  }

  public final void drawStrip(int strip, SpriteSheet spriteSheet,
          int x, int y, int drawState) {

    int strDef = (strip & 0xFFFC) >>> 2,
        begin = startIndex(strDef),
        last = endIndex(strDef) * 3,
        offset = begin * 3;

    int[] tempBuff = scratch;
    for(; offset <= last; offset += 3) {
      computeCellOffset(offset, spriteSheet, drawState, tempBuff, 0);
      spriteSheet.drawTransformed(cellFrame(offset), drawState,
              x - tempBuff[0], y - tempBuff[1]);
    }
  }

  public final void drawCell(int strip, SpriteSheet spriteSheet,
          int index, int x, int y, int drawState) {

    int strDef = (strip & 0xFFFC) >>> 2,
        offset = startIndex(strDef) + index;

    offset += offset << 1;

    int[] tempBuff = scratch;
    computeCellOffset(offset, spriteSheet, drawState, tempBuff, 0);
    spriteSheet.drawTransformed(cellFrame(offset), drawState, x - tempBuff[0],
            y - tempBuff[1]);
  }


  /**
   * Loads a sprite layer from a resource.
   *
   * @param resourceID   resource ID
   * @param strSize   wrap mode of the layer
   * @return loaded sprite layer
   * @throws IOException if an I/O error occurs during read
   */
  public static SpriteLayer load(int resourceID, int strSize)
          throws IOException {

    DataInputStream in = GameDisplay.openResource(resourceID);

    int flags = in.readUnsignedByte(),
        stripCount = in.readUnsignedByte(),
        cellCount = in.readUnsignedByte();

    SpriteLayer spriteLayer =
            new SpriteLayer(stripCount, cellCount, strSize, flags);

    int cell = 0;
    for(int strip = 0; strip < stripCount; strip++) {
      int offX = in.readShort(),
              strDef = in.readUnsignedByte();

      for(int i = 0; i < strDef; i++) {
        int frame = in.readUnsignedByte(),
                x = in.readByte(),
                y = in.readByte();
        spriteLayer.setCell(strip, cell++, frame, offX, x, y);
      }

      // a strip without cells still takes its length and ends where the last one did
      if(strDef == 0) {
        spriteLayer.cellOffsets[strip] = (short)(spriteLayer.totalSize += offX);
        if(spriteLayer.cellRefs != null) {
          spriteLayer.cellRefs[strip] = (byte)(cell - 1);
        }
      }
    }

    in.close();
    return spriteLayer;
  }

}

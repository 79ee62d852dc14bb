/*
 * Serves as the game's single full-screen canvas and a static toolkit for sound, vibration, key
 * input, record storage, packed resource archives, images and translucent fills. The constructor
 * stores itself and its Graphics in static fields, so it must run before any method that draws,
 * opens resources or maps keys. Key callbacks latch bits into private fields, and updateKeys
 * copies them into the public per-frame fields once per frame. Resource ids carry an archive index
 * in the top 8 bits and an entry index in the low 24 bits. openResource, readResource, loadImage
 * and loadData all resolve entries through the same archive tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameDisplay extends GameCanvas {
    public static GameDisplay instance;
    public static Graphics graphics;
    public static int width;
    public static int height;

    private static boolean soundEnabled;
    private static int[] soundSlots;
    /**
     * The single active Player; currentSound holds the slot it was created for, or -1 when none.
     */
    private static Player player;
    private static int currentSound;
    /**
     * One bit per sound slot, set when the slot was allocated with isMidi true.
     */
    private static int loopFlags;

    private static boolean vibrationEnabled;

    /**
     * Maps an action id to a category byte that decides which of the three action slots it fills.
     */
    private static byte[] actionTable;
    private static int actionSlot0;
    private static int actionSlot1;
    private static int actionSlot2;
    public static int savedAction;
    private static int pendingAction;

    public static int keysPressed;
    private static int keysReleased;
    public static int keysDown;
    public static boolean keyTyped;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int pendingKeys;
    private static boolean anyKeyFlag;

    /**
     * Only element 0 is read or written, as an in-memory copy of the saved record.
     */
    private static final byte[][] cache;
    /**
     * Bit 1 writes to the record store, bit 2 keeps the in-memory copy, bit 4 reads from the store
     * and bit 8 reads the copy.
     */
    private static int cacheMode;

    private static String[] resourceNames;
    private static int[] resourceTypes;
    private static byte[][] resourceData;
    private static String[] resourcePaths;
    private static int[] resourceOffsets;

    private static int[] crcTable;
    private static int[] framebuffer;
    private static int fillColor;

    private static void stopSound() {
        // currentSound is reset only when close succeeds; on an exception the player and slot stay
        // as they were.
        if (player != null) {
            try {
                player.close();
                player = null;
                currentSound = -1;
            } catch (Exception e) {
                return;
            }
        }
    }

    static {
        // Here -1 means that no action or sound is assigned.
        soundEnabled = true;
        soundSlots = null;
        vibrationEnabled = true;
        actionSlot0 = -1;
        actionSlot1 = -1;
        actionSlot2 = -1;
        savedAction = -1;
        pendingAction = -1;
        cache = new byte[2][];
        cacheMode = 0xF;
    }

    public static boolean hasMidiSupport() {
        try {
            // Passing null asks for every content type on every protocol; any exception makes the
            // answer false.
            String[] types = Manager.getSupportedContentTypes(null);
            boolean hasMime = false;
            boolean hasMidi = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i].equals("audio/midi")) hasMime = true;
                if (types[i].equals("audio/midi")) hasMidi = true;
            }
            return hasMidi && hasMime;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopSound();
        }
    }

    /**
     * The table of 32 slots is created on the first call, with -1 marking a free slot. The first
     * free slot is taken, so the first call returns 0. When all 32 are used, -1 is returned and
     * nothing changes.
     */
    public static int allocateSoundSlot(int resourceId, boolean isMidi) {
        if (soundSlots == null) {
            soundSlots = new int[32];
            for (int i = 0; i < 32; i++) {
                soundSlots[i] = -1;
            }
        }
        int slot = -1;
        for (int i = 0; i < 32; i++) {
            if (soundSlots[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            if (isMidi) {
                soundSlots[slot] = resourceId;
                // The bit is recorded here so that playSound can later test it for this slot.
                loopFlags |= 1 << slot;
            } else {
                soundSlots[slot] = resourceId;
                loopFlags &= ~(1 << slot);
            }
        }
        return slot;
    }

    public static void stopSoundSlot(int slot) {
        if (slot == currentSound) {
            stopSound();
        }
    }

    public static void playSound(int slot, int loopCount) {
        // A slot must be allocated and sound enabled; out-of-range or free slots are ignored
        // silently.
        if (slot < 0 || slot >= 32 || !soundEnabled || soundSlots[slot] == -1) {
            return;
        }
        // Replaying the slot that already owns the player only restarts it, without reopening the
        // resource.
        if (slot == currentSound) {
            try {
                player.start();
            } catch (Exception e) {
                return;
            }
        } else {
            stopSound();
            String mimeType = "audio/midi";
            if ((loopFlags & (1 << slot)) != 0) {
                mimeType = "audio/midi";
            }
            // Each step has its own try, so a failure in one (for example a device without
            // VolumeControl) does not skip the steps after it.
            try {
                InputStream in = openResource(soundSlots[slot]);
                player = Manager.createPlayer(in, mimeType);
                in.close();
                player.prefetch();
            } catch (Exception e) {
            }
            try {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(100);
                }
            } catch (Exception e) {
            }
            try {
                player.setLoopCount(loopCount);
            } catch (Exception e) {
            }
            try {
                player.start();
            } catch (Exception e) {
            }
            // Set even when creation failed, so the next call for this slot takes the restart
            // branch.
            currentSound = slot;
        }
    }

    /**
     * Stops playback first when this slot owns the player, then frees the slot for
     * allocateSoundSlot to reuse.
     */
    public static void releaseSoundSlot(int slot) {
        if (slot < 0 || slot >= 32 || soundSlots[slot] == -1) {
            return;
        }
        if (slot == currentSound) {
            stopSound();
        }
        soundSlots[slot] = -1;
    }

    public static boolean vibrateOnce() {
        boolean result = false;
        try {
            // Display.vibrate(0) switches the vibrator off; the return value is false when the
            // device cannot vibrate, and also when the call throws.
            result = GameMidlet.display.vibrate(0);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        try {
            vibrationEnabled = enabled;
            if (!enabled) {
                // Turning vibration off also stops any vibration already running.
                GameMidlet.display.vibrate(0);
            }
        } catch (Exception e) {
        }
    }

    public static void vibrate(int durationMs) {
        try {
            if (vibrationEnabled) {
                GameMidlet.display.vibrate(durationMs);
            }
        } catch (Exception e) {
        }
    }

    public static void setActionTable(byte[] table) {
        // Clears all slots and any pending action, so ids from an old table cannot survive.
        resetActions();
        actionTable = table;
    }

    public static void assignAction(int actionId) {
        // Category 0 fills slot 0, categories 2 and 3 fill slot 1, and category 1 fills both slot
        // 2 and slot 1. Other values change nothing.
        switch (actionTable[actionId]) {
            case 0:
                actionSlot0 = actionId;
                break;
            case 2:
                actionSlot1 = actionId;
                break;
            case 1:
                actionSlot2 = actionId;
                actionSlot1 = actionId;
                break;
            case 3:
                actionSlot1 = actionId;
                break;
        }
    }

    public static void resetActions() {
        actionSlot2 = -1;
        actionSlot1 = -1;
        actionSlot0 = -1;
        savedAction = -1;
        pendingAction = -1;
    }

    /**
     * Moves the action queued by a key press into savedAction and clears the queue, so each press
     * is consumed once.
     */
    public static void commitPendingAction() {
        savedAction = pendingAction;
        pendingAction = -1;
    }

    public static int getAction(int slot) {
        if (slot == 0) return actionSlot0;
        if (slot == 2) return actionSlot2;
        // Any slot number other than 0 or 2 falls back to slot 1.
        return actionSlot1;
    }

    /**
     * Slots that hold -1 leave pendingAction unchanged.
     */
    private static void queueAction(int slot) {
        if (slot == 0 && actionSlot0 >= 0) {
            pendingAction = actionSlot0;
        } else if (slot == 1 && actionSlot1 >= 0) {
            pendingAction = actionSlot1;
        } else if (slot == 2 && actionSlot2 >= 0) {
            pendingAction = actionSlot2;
        }
    }

    public static void resetInputState() {
        keysReleased = 0;
        keysPressed = 0;
        keysDown = 0;
        keyTyped = false;
        pendingKeys = 0;
        releasedKeys = 0;
        pressedKeys = 0;
        anyKeyFlag = false;
    }

    public GameDisplay() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
        // Full-screen mode is set before the size is read, so width and height match the full
        // screen.
        super(false);
        setFullScreenMode(true);
        instance = this;
        graphics = getGraphics();
        width = getWidth();
        height = getHeight();
    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        // Keeps the static size in step before the event reaches listeners that may lay out again.
        GameMidlet.dispatchEvent(4);
    }

    protected final void showNotify() {
        GameMidlet.dispatchEvent(3);
    }

    protected final void hideNotify() {
        GameMidlet.dispatchEvent(1);
    }

    public final void keyPressed(int keyCode) {
        GameMidlet.instance.onEvent(keyCode);
        int mapped;
        if (keyCode != 0 && keyCode != 0) {
            anyKeyFlag = true;
        }
        mapped = mapKeyToFlag(keyCode);
        // Only one of the three action bits can match; the branches follow the order in which
        // mapKeyToFlag tests them.
        if ((mapped & 0x40000) != 0) {
            queueAction(0);
        } else if ((mapped & 0x80000) != 0) {
            queueAction(1);
        } else if ((mapped & 0x100000) != 0) {
            queueAction(2);
        }
        // A new key is latched only when no key is held and no release is still waiting for
        // updateKeys. A second key pressed while one is held is therefore ignored.
        if (pendingKeys == 0 && releasedKeys == 0) {
            pressedKeys = mapped;
            pendingKeys = mapped;
        }
    }

    public final void keyReleased(int keyCode) {
        int mapped = mapKeyToFlag(keyCode);
        // Clearing the pending bits here lets the next press latch as soon as updateKeys has
        // consumed this release.
        releasedKeys = mapped;
        pendingKeys = 0;
        pressedKeys = 0;
    }

    public final void keyRepeated(int keyCode) {
        int mapped = mapKeyToFlag(keyCode);
        if (keyCode != 0 && keyCode != 0) {
            anyKeyFlag = true;
        }
        if (pendingKeys == 0 && releasedKeys == 0) {
            pressedKeys = mapped;
            pendingKeys = mapped;
        }
    }

    /**
     * Called once per frame. Pressing '5' sets pressed and pending to 64, so this frame sees
     * keysPressed 64 and keysDown 64. The next frame sees keysPressed 0 while keysDown stays 64
     * until the release. That frame then shows keysReleased 64 and keysDown 0.
     */
    public static void updateKeys() {
        keysPressed = pressedKeys;
        keysReleased = releasedKeys;
        keysDown = pendingKeys;
        keyTyped = anyKeyFlag;
        pressedKeys = 0;
        releasedKeys = 0;
        pendingKeys &= ~keysReleased;
        anyKeyFlag = false;
    }

    // Soft keys map to the action bits, digits and '*'/'#' to their own bits, the rest to game actions
    private static int mapKeyToFlag(int keyCode) {
        if (keyCode == 0 || keyCode == 0 || keyCode == 0) {
            return 0;
        }
        if (keyCode == -6 || keyCode == 6) {
            return 0x40000;
        }
        if (keyCode == -7 || keyCode == 7) {
            return 0x80000;
        }
        if (keyCode == 0 || keyCode == 0) {
            return 0x100000;
        }
        int result = 0;
        switch (keyCode) {
            case 48: result = 2; break;
            case 49: result = 4; break;
            case 50: result = 8; break;
            case 51: result = 16; break;
            case 52: result = 32; break;
            case 53: result = 64; break;
            case 54: result = 128; break;
            case 55: result = 256; break;
            case 56: result = 512; break;
            case 57: result = 1024; break;
            case 42: result = 4096; break;
            case 35: result = 2048; break;
        }
        if (result == 0) {
            try {
                // Keys with no direct bit fall back to the Canvas game actions UP, DOWN, LEFT,
                // RIGHT and FIRE. getGameAction throws IllegalArgumentException for an invalid key
                // code, which maps to 0.
                int action = instance.getGameAction(keyCode);
                switch (action) {
                    case 1: result = 32768; break;
                    case 6: result = 65536; break;
                    case 2: result = 8192; break;
                    case 5: result = 16384; break;
                    case 8: result = 131072; break;
                    default: break;
                }
            } catch (IllegalArgumentException e) {
                result = 0;
            }
        }
        return result;
    }

    public static void setClip(int x, int y, int w, int h) {
        if (graphics != null) {
            // Undoes the current translation so that (x, y) becomes the absolute origin. The clip
            // is then given in the new coordinates, starting at 0,0 and covering w by h.
            graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
            graphics.setClip(0, 0, w, h);
        }
    }

    /**
     * With the default mode 0xF, the data is both kept in memory and written to the store.
     */
    public static void saveRecord(String storeName, int recordId, byte[] data) throws Exception {
        if ((cacheMode & 2) != 0) {
            cache[0] = data;
        }
        if ((cacheMode & 1) != 0) {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                // The store holds one record. The first save adds it, which in a new store
                // receives id 1, and later saves overwrite id 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        }
    }

    public static byte[] loadRecord(String storeName, int recordId) throws Exception {
        byte[] record;
        // The in-memory copy wins when reading it is enabled and it exists. Otherwise the store is
        // read if bit 4 allows it, and null is returned if it does not.
        if ((cacheMode & 8) == 0 || (record = cache[0]) == null) {
            if ((cacheMode & 4) == 0) {
                return null;
            }
            // createIfNecessary is false, so a missing store throws to the caller instead of
            // creating an empty one.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            // The value read is cached, so later loads with bit 8 set skip the store.
            if ((cacheMode & 2) != 0) {
                cache[0] = record;
            }
        }
        return record;
    }

    public static void setResources(String[] names, int[] types, String[] paths, int[] offsets) {
        resourceNames = names;
        resourceTypes = types;
        // One lazily filled byte array per archive; its length follows names, so the other arrays
        // must be at least as long.
        resourceData = new byte[names.length][];
        resourcePaths = paths;
        resourceOffsets = offsets;
    }

    /**
     * Drops every loaded archive so it is read again on next use, then asks the midlet to reclaim
     * the memory.
     */
    public static void clearResourceCache() {
        for (int i = 0; i < resourceData.length; i++) {
            resourceData[i] = null;
        }
        GameMidlet.collectGarbage();
    }

    /**
     * Type 0 archives are loose files and need no loading. A type 1 archive file starts with an
     * int giving its byte size, followed by the bytes. The whole file is kept in resourceData, and
     * loading happens once until the cache is cleared.
     */
    private static void loadResourceData(int archiveIndex) throws IOException {
        int type = resourceTypes[archiveIndex];
        if (type == 0) {
            return;
        }
        if (type == 1 && resourceData[archiveIndex] == null) {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[archiveIndex]));
            int size = dis.readInt();
            resourceData[archiveIndex] = new byte[size];
            dis.readFully(resourceData[archiveIndex]);
            dis.close();
        }
    }

    public static DataInputStream openResource(int resourceId) throws IOException {
        // For example, 0x01000003 gives archive 1 and entry 3.
        int index = resourceId & 0xFFFFFF;
        int archiveIndex = resourceId >>> 24;
        int type = resourceTypes[archiveIndex];
        loadResourceData(archiveIndex);
        DataInputStream dis = null;
        if (type == 0) {
            String path = resourcePaths[index];
            StringBuffer sb = new StringBuffer(path.length() + 1);
            // Prefixes '/' unless the path already starts with it, so getResourceAsStream resolves
            // from the root.
            if (path.indexOf(47) != 0) {
                sb.append('/');
            }
            sb.append(path);
            InputStream in = instance.getClass().getResourceAsStream(sb.toString());
            dis = new DataInputStream(in);
        } else if (type == 1) {
            // Each index entry is 8 bytes: a length int, then an offset int. The table starts
            // after two header ints.
            dis = new DataInputStream(new ByteArrayInputStream(resourceData[archiveIndex]));
            int indexOffset = dis.readInt();
            dis.readInt();
            dis.skipBytes(index << 3);
            dis.readInt();
            int dataLen = dis.readInt();
            // The ByteArrayInputStream's mark is at its start, so reset rewinds to byte 0. The
            // stream is then moved to the entry's data at indexOffset + 8 + offset. With
            // indexOffset 40 and an offset of 100, the returned stream starts at byte 148.
            dis.reset();
            dis.skipBytes(indexOffset + 4 + 4 + dataLen);
        }
        return dis;
    }

    public static byte[] readResource(int resourceId) throws IOException {
        int index = resourceId & 0xFFFFFF;
        int size = -1;
        int archiveIndex = resourceId >>> 24;
        int type = resourceTypes[archiveIndex];
        loadResourceData(archiveIndex);
        if (type == 0) {
            // Loose files take their byte size from the offsets table supplied to setResources.
            size = resourceOffsets[index];
        } else if (type == 1) {
            DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(resourceData[archiveIndex]));
            indexStream.readInt();
            indexStream.readInt();
            indexStream.skipBytes(index << 3);
            // The first int of the entry is its length; the stream then reads exactly that many
            // bytes.
            size = indexStream.readInt();
            indexStream.close();
        }
        int dataSize = size;
        DataInputStream dis = openResource(resourceId);
        byte[] data = new byte[dataSize];
        dis.readFully(data, 0, dataSize);
        dis.close();
        return data;
    }

    /**
     * A leading tag byte picks the encoding, and any other tag yields -1. With tag 1, the low 6
     * bits of the next byte are the value and its top 2 bits move to bits 24–25: 0xC5 becomes
     * 0x03000005. With tag 2, the top 4 bits of the short move to bits 24–27. With tag 4, a full
     * int follows.
     */
    public static int readPackedInt(DataInputStream dis) throws IOException {
        int value = -1;
        switch (dis.readUnsignedByte()) {
            case 1:
                int b = dis.readUnsignedByte();
                value = (b & 0x3F) | ((b & 0xC0) << 18);
                break;
            case 2:
                int s = dis.readUnsignedShort();
                value = (s & 0xFFF) | ((s & 0xF000) << 12);
                break;
            case 4:
                value = dis.readInt();
                break;
        }
        return value;
    }

    public static Image loadImage(int resourceId) throws IOException {
        int index = resourceId & 0xFFFFFF;
        DataInputStream dis;
        int archiveIndex;
        try {
            archiveIndex = resourceId >>> 24;
            int type = resourceTypes[archiveIndex];
            dis = null;
            loadResourceData(archiveIndex);
            // Loose image files are decoded straight from their path; archived images are decoded
            // in place from the cached archive array without copying.
            if (type == 0) {
                String path = resourcePaths[index];
                StringBuffer sb = new StringBuffer();
                sb.append("/").append(path);
                return Image.createImage(sb.toString());
            }
            dis = new DataInputStream(new ByteArrayInputStream(resourceData[archiveIndex]));
            int indexOffset = dis.readInt();
            dis.readInt();
            dis.skipBytes(index << 3);
            int dataLen = dis.readInt();
            int imgOffset = dis.readInt();
            dis.close();
            return Image.createImage(resourceData[archiveIndex], indexOffset + 4 + 4 + imgOffset, dataLen);
        } catch (Exception e) {
            // Fall back to a template PNG with one chunk's data replaced; the chunk CRC is recomputed
            dis = openResource(resourceId);
            // The entry begins with an ignored int, then the id of the template resource and the
            // number of bytes to copy into it.
            dis.readInt();
            int width = dis.readInt();
            int height = dis.readUnsignedShort();
            byte[] data = readResource(width);
            // The copied bytes land at offset 41 of the template. The CRC then covers 4 bytes
            // before them plus the copied bytes, starting at 37. It is written big-endian right
            // after the data, at height + 41.
            dis.readFully(data, 41, height);
            dis.close();
            int crc = crc32(data, 37, height + 4);
            int pos = height + 41;
            data[pos++] = (byte) (crc >>> 24);
            data[pos++] = (byte) (crc >>> 16);
            data[pos++] = (byte) (crc >>> 8);
            data[pos++] = (byte) crc;
            return Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Standard reflected CRC-32, with polynomial 0xEDB88320, initial value all ones and a final
     * inversion. The 256-entry table is built on the first call and reused.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 256; --n >= 0; ) {
                int k = n;
                for (int i = 8; --i >= 0; ) {
                    if ((k & 1) != 0) {
                        k = k >>> 1 ^ 0xEDB88320;
                    } else {
                        k = k >>> 1;
                    }
                }
                crcTable[n] = k;
            }
        }
        while (--length >= 0) {
            // Each byte updates the register through one table lookup: the index is the low 8 bits
            // of crc XOR the byte.
            crc = crcTable[(crc ^ data[offset]) & 0xFF] ^ crc >>> 8;
            offset++;
        }
        return ~crc;
    }

    /**
     * The stream holds a packed mode value, a byte-counted list of int colours, then a
     * byte-counted list of byte pairs. Each count is unsigned, so at most 255 entries each.
     */
    public static SpriteSheet loadData(int resourceId, boolean unused) throws IOException {
        DataInputStream dis = openResource(resourceId);
        int mode = readPackedInt(dis);
        int paletteCount = dis.readUnsignedByte();
        int[] colors = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++) {
            colors[i] = dis.readInt();
        }
        int entryCount = dis.readUnsignedByte();
        byte[] regionIndex = new byte[entryCount];
        byte[] transformData = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            regionIndex[i] = (byte) dis.readUnsignedByte();
            transformData[i] = (byte) dis.readUnsignedByte();
        }
        dis.close();
        return SpriteSheet.create(mode, colors, regionIndex, transformData);
    }

    public static void allocateFramebuffer() {
        // One row as wide as the screen at the time of the call. It must exist before a
        // translucent colour is set, and it is not resized when the screen size changes.
        framebuffer = new int[width];
    }

    public static void fillFramebuffer(int color) {
        // Repeating the current colour does nothing. Opaque colours, with alpha 0xFF, skip filling
        // the row because drawFilledRect paints them with fillRect instead.
        if (fillColor != color) {
            fillColor = color;
            if ((color & 0xFF000000) == -16777216) {
                return;
            }
            int[] arr = framebuffer;
            for (int i = arr.length - 1; i >= 0; i--) {
                arr[i] = color;
            }
        }
    }

    public static void drawFilledRect(int x, int y, int width, int height) {
        // For example, 0xFF0000FF is opaque and drawn with fillRect, while 0x800000FF is
        // translucent and blended row by row from the buffer.
        if ((fillColor & 0xFF000000) == -16777216) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
            return;
        }
        // Rows are drawn from the bottom up, one drawRGB per row with alpha processing. The width
        // must not exceed the buffer length, because that length is used as the scan length.
        while (--height >= 0) {
            graphics.drawRGB(framebuffer, 0, framebuffer.length, x, y + height, width, 1, true);
        }
    }
}

/*
 * Parses a packed sprite resource into tiles, parts, frames, animations and palettes, and draws
 * animation frames built from flipped or rotated tiles with MIDP Graphics. Instances live in a
 * static Hashtable, so load and loadWithOffset hand back a shared object, and release removes it
 * from the cache when its reference count reaches zero. readData reads the stream once, section by
 * section in a fixed order, ending with per-tile pixel data; unpackFrame expands each tile to one
 * palette index per pixel, and readData may then repack it at two pixels per byte. Drawing runs
 * from paintAnimFrame through paintGroup and paintPart to paintTile, and each step combines
 * mirror, flip and rotate bits. paintTile either draws a prerendered Image or decodes the tile
 * through decodeRows in 32 by 32 blocks, using one static buffer that every instance shares.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprite2 {
    /**
     * Shared by every instance and keyed by Integer. load and loadWithOffset put entries here, and
     * only release removes them, so an instance stays reachable from here until its reference
     * count reaches zero.
     */
    static private Hashtable cache = new Hashtable(20);
    /**
     * Counts calls to readData across all instances, whether or not the parse succeeds.
     */
    static int loadCount = 0;

    /**
     * The number of parts in the frame at an index
     */
    public short[] partCounts = null;

    /**
     * The index of the first part for the frame at an index
     */
    public short[] partOffsets = null;

    /**
     * The frame parts, four bytes each (tile index, x, y, flags)
     */
    public byte[] parts = null;

    /**
     * The number of frames in the animation at an index
     */
    public short[] frameGroups = null;

    /**
     * The index of the first animation frame for the animation at an index
     */
    public short[] animOffsets = null;

    /**
     * The animation frames, five bytes each (byte 0 is the frame, byte 4 its flags)
     */
    public byte[] animData = null;

    /**
     * The color palettes
     */
    public int[][] palettes = new int[64][];
    /**
     * Number of palettes read from one byte of the data, so from 0 to 255. Palettes fill the slots
     * of palettes from index 0.
     */
    public int paletteCount;

    /**
     * The format of the packed pixel data
     */
    public short pixelFormat;

    /**
     * The width and height of each tile
     */
    public short[] frameSizes = null;
    /**
     * Per-tile draw flags. A 255 marker in the tile table sets bit 6, and a 254 marker sets bit 7
     * and ORs in the low byte of the 32-bit value that follows it. paintTile reads only the top
     * two bits: bit 6 alone gives mode 1 and bit 7 alone gives mode 2.
     */
    public byte[] frameFlags = null;

    /**
     * The size of the image data at an index
     */
    public int[] frameDataSizes = null;

    /**
     * The decoded pixel data of each tile
     */
    public byte[][] frameData = null;


    /**
     * The pixel layout of each tile (1: one byte per pixel, 2: two pixels per byte)
     */
    public byte[] frameBitDepths = null;

    /**
     * The number of tiles, less the remapped ones
     */
    public short frameCount;

    /**
     * The index of the palette used for drawing
     */
    public int paletteIndex;

    /**
     * The bounds of all parts
     */
    public byte minX, minY, maxX, maxY;

    /**
     * readData resets posX, posY and timer to 0, and lastGroup and lastFrame to -1.
     */
    public int posX;
    public int posY;
    public int lastGroup;
    public int lastFrame;
    public int timer;

    /**
     * readData sets this to 1. release decrements it and removes the cache entry at zero. A cache
     * hit in load or loadWithOffset returns the instance without incrementing it.
     */
    public int refCount;
    /**
     * The Hashtable key this instance was stored under, so release removes the same entry. For
     * load it is spriteOffset * 4, and for loadWithOffset it is the full combined key.
     */
    public int cacheKey;

    /**
     * Side length of the square block used to decode tiles that are not prerendered. A tile wider
     * or taller than this is drawn as several blocks.
     */
    private static final int BUFFER_LEN = 0x20;
    /**
     * Static, so every instance decodes into the same 32 by 32 ints. Each block is decoded and
     * then drawn before the next block is decoded, and two draws running at once would overwrite
     * each other's pixels.
     */
    static int[] rowBuffer = new int[BUFFER_LEN * BUFFER_LEN];

    /**
     * Holds one Image per tile when prerendered, with null for tiles that are remapped or have no
     * data. The array itself is null when the sprite is not prerendered.
     */
    public Image[] frameImages;
    public boolean prerendered;

    /**
     * Remap tables of (tile, replacement) pairs. Only the table at index 0 is read, by both
     * readData and remapColor, so the table in place when readData runs decides which tiles get
     * pixel data.
     */
    public short[][] colorRemap;


    /**
     * Returns the cached sprite for key spriteOffset * 4, or else parses the stream and caches a
     * new sprite under that key. The offset does not seek the stream: readData reads from wherever
     * the stream is positioned, and the product only becomes the key and the cacheKey. Example:
     * offset 5 gives key 20. On a cache hit the stream is left unread.
     */
    static public final Sprite2 load(DataInputStream is, int spriteOffset, boolean prerendered) {
        Integer key = new Integer(spriteOffset * 4);
        Sprite2 sprite = (Sprite2) cache.get(key);

        if (sprite == null) {
            sprite = new Sprite2(is, spriteOffset * 4, prerendered);
            cache.put(key, sprite);
        }

        return sprite;
    }

    /**
     * Builds the key from the offset, dataOffset and the palette index shifted into the top byte.
     * The same sprite with another palette therefore gets its own entry and its own decoded
     * pixels. Example: spriteOffset 3, dataOffset 10 and paletteIndex 2 give 12 + 10 + 33554432 =
     * 33554454. As in load, neither offset moves the stream.
     */
    static public final Sprite2 loadWithOffset(DataInputStream is, int spriteOffset, boolean prerendered, int dataOffset, int paletteIndex) {
        Integer key = new Integer(spriteOffset * 4 + dataOffset + (paletteIndex << 24));
        Sprite2 sprite = (Sprite2) cache.get(key);

        if (sprite == null) {
            sprite = new Sprite2(is, key.intValue(), prerendered, paletteIndex);
            cache.put(key, sprite);
        }

        return sprite;
    }


    /**
     * Only the call that brings refCount to exactly zero removes the cache entry. Later calls push
     * the count below zero without touching the cache, and no field is cleared.
     */
    final public void release()
    {
        if (--this.refCount == 0)
        {
            cache.remove(new Integer(cacheKey));
        }
    }



    /**
     * Leaves every parsed array null, so readData must run before any draw or getter call.
     */
    public Sprite2()
    {
        this.paletteIndex = 0;
    }


    /**
     * Uses palette 0 both for prerendering and for later block drawing.
     */
    public Sprite2(DataInputStream is, int spriteOffset, boolean prerendered) {
        this.paletteIndex = 0;
        readData(is, spriteOffset, prerendered);
    }


    /**
     * paletteIndex selects which palette decodeRows uses, including while readData prerenders, so
     * it must be set before parsing.
     */
    public Sprite2(DataInputStream is, int spriteOffset, boolean prerendered, int paletteIndex) {
        this.paletteIndex = paletteIndex;
        readData(is, spriteOffset, prerendered);
    }


    /**
     * Parses the whole resource in a fixed section order; each count is a 16-bit value, low byte
     * first. The second argument only becomes cacheKey. An IOException from the stream is caught
     * at the end and ignored, so the fields set before it stay as they are. Malformed data
     * surfaces as unchecked array index exceptions, which are not caught.
     */
    public final void readData(DataInputStream is, int cacheKey, boolean prerendered)
    {
        // The bounds start at opposite extremes so that the first part sets all four. With no
        // parts they stay at min 127 and max -128.
        minX = 127;
        minY = 127;
        maxX = -128;
        maxY = -128;
        posX = 0;
        posY = 0;
        timer = 0;
        lastGroup = -1;
        lastFrame = -1;

        loadCount++;

        this.refCount = 1;
        this.cacheKey = cacheKey;
        this.prerendered = prerendered;

        try {
            byte[] data;

            {
                // The buffer holds as many bytes as available() reports at this point. Every later
                // offset indexes into this array, not into the stream.
                int dataSize = is.available();
                data = new byte[dataSize];
                is.readFully(data);
                is.close();
            }

            int cursor = 0;

            // Frames
            final short tempFrames = (short)(((int)data[2+4] & 0xFF) + (((int)data[3+4] & 0xFF) << 8));

            int tempFrameCount; {
                // The frame count is reduced by the number of remapped frames
                short numFrames = tempFrames;


                // Only the first remap table is counted, at one tile per pair. Example: a table of
                // 6 entries is 3 pairs, so 10 tiles count as 7. The tile arrays below are still
                // sized by the full tempFrames.
                if (colorRemap != null)
                {
                    for (int i = 0; i < 1; i++)
                    {
                        if (colorRemap[i] != null)
                        {
                            numFrames -= colorRemap[i].length >> 1;  // every two numbers define a remap
                        }
                    }
                }

                tempFrameCount = (int) numFrames;
            }


            // The tile table starts after an 8-byte header, of which only bytes 6 and 7 (the tile
            // count) are read. When tempFrameCount is not positive, no tile table is parsed and
            // the part count is read at offset 8.
            cursor = 8;
            frameCount = (short)tempFrameCount;



            if (tempFrameCount > 0) {
                // The first pass records where each variable-length tile entry starts, so the
                // second pass can read entries directly.
                int[] tilePositions = new int[tempFrames];

                int peekCursor;


                this.frameSizes = new short[tempFrames << 1];
                this.frameFlags = new byte[tempFrames];

                int i;


                int tempCursor = 8;

                // Each entry is 2 bytes (width and height), or 7 bytes when a 255 or 254 marker
                // and a 4-byte value come first. Example: a plain entry, a 254 entry and a plain
                // entry starting at 8 sit at 8, 10 and 17, and the part count follows at 19.
                for (i = 0; i < tempFrames; i++)
                {
                    tilePositions[i] = tempCursor;

                    // Entries marked 255 or 254 carry four extra bytes
                    if (((int)data[tempCursor] & 0xFF) == 255 ||
                        ((int)data[tempCursor] & 0xFF) == 254)
                    {
                        tempCursor += 5;
                    }

                    tempCursor += 2;
                }



                // Moves cursor past the whole tile table to the part count.
                cursor = tempCursor;


                // The second pass sets the draw flags from the marker, then reads the width and
                // height that follow it.
                for (i = 0; i < tempFrames; i++)
                {
                    peekCursor = tilePositions[i];

                    // A 255 marker sets bit 6 and skips its 4-byte value without reading it.
                    if (((int)data[peekCursor] & 0xFF) == 255)
                    {
                        peekCursor += 1;
                        this.frameFlags[i] |= 1 << 6;
                        peekCursor += 4;
                    }
                    else if (((int)data[peekCursor] & 0xFF) == 254)
                    {
                        peekCursor += 1;
                        // 1 << 7 fits the byte only as -128, but paintTile's arithmetic shift
                        // followed by & 3 still gives mode 2.
                        this.frameFlags[i] |= 1 << 7;

                        int offset = ((int)data[peekCursor + 0] & 0xFF) +
                                    (((int)data[peekCursor + 1] & 0xFF) << 8) +
                                    (((int)data[peekCursor + 2] & 0xFF) << 16) +
                                    (((int)data[peekCursor + 3] & 0xFF) << 24);
                        peekCursor += 4;

                        // The compound assignment narrows to byte, so only the low 8 bits of the
                        // value are ORed in, including its bits 6 and 7.
                        this.frameFlags[i] |= offset;
                    }

                    // The byte is sign-extended into the short, so a width of 200 is stored as
                    // -56. Every reader recovers 200 with & 0xFF.
                    this.frameSizes[(i << 1) + 0] = data[peekCursor];
                    this.frameSizes[(i << 1) + 1] = data[peekCursor + 1];
                }
            }



            // Parts section: a count, then 4 bytes per part, copied unchanged. The bytes are the
            // unsigned tile index, signed x and y offsets from the sprite origin, and a state
            // byte. paintPart treats bit 4 of the state byte as rotation and its low three bits as
            // the part's own transform.
            final short numParts = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));

            // Frame parts
            if (numParts > 0) {
                int index = 0;
                this.parts = new byte[(numParts << 2)];

                for (int i = 0; i < numParts; i++) {
                    int tile = (int)data[cursor++] & 0xFF;
                    byte x = data[cursor++];
                    byte y = data[cursor++];

                    byte state = data[cursor++];

                    this.parts[index++] = (byte) tile;
                    this.parts[index++] = x;
                    this.parts[index++] = y;
                    this.parts[index++] = state;

                    // Calculate the bounds
                    int w = ((int)this.frameSizes[(tile << 1) + 0] & 0xFF);
                    int h = ((int)this.frameSizes[(tile << 1) + 1] & 0xFF);

                    // The bounds use the unrotated tile size whatever the state byte says, and
                    // they need frameSizes to exist, so parts need a tile table. Example: a part
                    // at x -10, y 5 on a 16 by 8 tile gives minX -10, minY 5, maxX 6, maxY 13.
                    // Sums above 127 wrap when narrowed to byte.
                    if (x < minX)
                        minX = x;
                    if (y < minY)
                        minY = y;
                    if (x + w > maxX)
                        maxX = (byte) (x + w);
                    if (y + h > maxY)
                        maxY = (byte) (y + h);
                }
            }


            // Frames section: a count, then for each frame a part-count byte, one skipped byte,
            // and the index of the frame's first part. The index counts parts, not bytes;
            // paintPart multiplies it by 4.
            final short numFrames = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));


            if (numFrames > 0) {
                final short[] partCountArray = new short[numFrames];
                final short[] part = new short[numFrames];


                for (int i = 0; i < numFrames; i++) {
                    // A count above 127 is stored negative here; paintGroup and getPartCount mask
                    // it back to 0 to 255.
                    partCountArray[i] = data[cursor++];
                    cursor++;

                    part[i] = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));
                }

                this.partCounts = partCountArray;
                this.partOffsets = part;


                // A second block of 4 bytes per frame follows the records and is skipped unread.
                // Example: 3 frames read 12 bytes, then skip 12 more.
                cursor += numFrames << 2;
            }


            // Animation frames
            short numFrameGroups = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));

            // Animation frame records are copied raw, 5 bytes each. Byte 0 holds the low 8 bits of
            // the frame index and byte 1 is read by getAnimValue. Byte 4 is a state byte: its top
            // two bits extend the frame index, and its low bits toggle the transform in
            // paintAnimFrame.
            if (numFrameGroups > 0) {
                int arraySize = numFrameGroups * 5;
                this.animData = new byte[arraySize];

                for (int i = 0; i < arraySize; i++) {
                    this.animData[i] = data[cursor++];
                }
            }



            // Animations
            final short numFrameAnims = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));

            // Each animation is a signed frame-count byte and one skipped byte. A 2-byte start
            // index into the animation frame records follows only when the count is positive. A
            // zero or negative count makes the record 2 bytes long and leaves its start at 0.
            if (numFrameAnims > 0) {
                final short[] count = new short[numFrameAnims];
                final short[] start = new short[numFrameAnims];

                for (int i = 0; i < numFrameAnims; i++) {
                    count[i] = data[cursor++];
                    cursor++;

                    if (count[i] > 0) {
                        start[i] = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));
                    }
                }

                this.frameGroups = count;
                this.animOffsets = start;
            }

            // Palette header: a 16-bit format code, then one byte for the number of palettes and
            // one byte for the number of colours, shared by all palettes.
            final short paletteFormat = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));

            // Palettes

            paletteCount = (int)data[cursor++] & 0xFF;

            final int colorCount = (int)data[cursor++] & 0xFF;

            int r;
            int g;
            int b;
            int a;
            // Every format packs alpha, blue, green and red from the high byte to the low byte.
            // Example: r 0x10, g 0x20, b 0x30, opaque gives 0xFF302010. An unrecognised format
            // leaves each palette filled with zeros and consumes no colour bytes, so the pixel
            // format is read straight after the two counts.
            for (int i = 0; i < paletteCount; i++) {
                palettes[i] = new int[colorCount];

                switch (paletteFormat) {
                    default:
                        break;

                    // Four bytes per colour, with the fourth skipped; every colour is opaque.
                    case 17476:
                        for (int j = 0; j < colorCount; j++) {

                            r = (int)data[cursor++] & 0xFF;
                            g = (int)data[cursor++] & 0xFF;
                            b = (int)data[cursor++] & 0xFF;
                            cursor++;

                            palettes[i][j] = (0xFF << 24) | (b << 16) | (g << 8) | r;
                        }
                        break;


                    // Four bytes per colour, the fourth being alpha.
                    case -30584:
                        for (int j = 0; j < colorCount; j++) {

                            r = (int)data[cursor++] & 0xFF;
                            g = (int)data[cursor++] & 0xFF;
                            b = (int)data[cursor++] & 0xFF;
                            a = (int)data[cursor++] & 0xFF;

                            palettes[i][j] = (a << 24) | (b << 16) | (g << 8) | r;
                        }
                        break;

                    // Three bytes per colour. Red 255, green 0, blue 255 gets alpha 0, and every
                    // other colour gets alpha 255.
                    case -30712:
                        for (int j = 0; j < colorCount; j++) {

                            r = (int)data[cursor++] & 0xFF;
                            g = (int)data[cursor++] & 0xFF;
                            b = (int)data[cursor++] & 0xFF;

                            // Magenta is transparent
                            if (r == 255 && b == 255 && g == 0) {
                                a = 0;
                            }
                            else {
                                a = 255;
                            }

                            palettes[i][j] = (a << 24) | (b << 16) | (g << 8) | r;
                        }
                        break;
                }
            }


            // One pixel format code for all tiles; unpackFrame switches on it.
            pixelFormat = (short)(((int)data[cursor++] & 0xFF) + (((int)data[cursor++] & 0xFF) << 8));

            // Pixel section: one record per tile in tile order, each a 2-byte size followed by
            // that many packed bytes.
            if (tempFrameCount > 0) {
                int[] frameOffsets = new int[tempFrames];
                this.frameDataSizes = new int[tempFrames];

                this.frameData = new byte[tempFrames][];
                this.frameBitDepths = new byte[tempFrames];

                int totalSize = 0;

                int peekCursor = cursor;


                {
                    // The first pass sums the sizes. frameOffsets leaves out the size headers, so
                    // the offsets index totalData directly. Example: sizes 10 and 6 give offsets 0
                    // and 10 and totalSize 16, and the second record's header sits at cursor + 12.
                    for (int i = 0; i < tempFrames; i++)
                    {
                        final short size = (short)(((int)data[peekCursor + 0] & 0xFF) + (((int)data[peekCursor + 1] & 0xFF) << 8));
                        peekCursor += 2;
                        this.frameDataSizes[i] = size;
                        frameOffsets[i] = totalSize;

                        totalSize += size;

                        peekCursor += size;
                    }
                }




                // Packed bytes of every kept tile go into one array at their frameOffsets; the
                // slots of remapped tiles stay zero.
                byte[] totalData = new byte[totalSize];

                // Read the frames
                peekCursor = cursor;

                for (int i = 0; i < tempFrames; i++) {
                    final int frameIndex = remapColor(i);

                    // A tile remapped to another tile keeps null data and is drawn through its
                    // replacement. A tile with no remap, or one remapped to itself, is decoded
                    // normally.
                    if (i != frameIndex) {
                        this.frameData[i] = null;
                        continue;
                    }


                    // Each record is a two byte size followed by its data
                    int peekFrameCursor = peekCursor + frameOffsets[frameIndex] + (frameIndex << 1);

                    // Get the size of the current frame's data
                    short frameDataSize = (short)(((int)data[peekFrameCursor + 0] & 0xFF) + (((int)data[peekFrameCursor + 1] & 0xFF) << 8));

                    peekFrameCursor += 2;

                    // A tile with zero size keeps null frameData, so prerendering skips it and its
                    // frameImages entry stays null.
                    if (frameDataSize != 0) {
                        for (int j = 0; j < frameDataSize; j++) {
                            totalData[(frameOffsets[i] & 0xFFFF) + j] = data[peekFrameCursor++];
                        }

                        // Decoded into palette indices in row-major order across the tile width.
                        // Only palette 0's colour count chooses the layout, so at least one
                        // palette must exist. Above 16 colours each pixel keeps a byte. Otherwise
                        // indices are masked to 4 bits, and even pixels go in the low nibble and
                        // odd pixels in the high nibble. Example: 5 pixels fill 3 bytes, with
                        // pixel 4 in the low nibble of byte 2.
                        byte[] unpackedData = unpackFrame(i, frameOffsets, totalData);

                        // With at most 16 colors, pack two pixels per byte
                        if (palettes[0].length > 16) {
                            this.frameBitDepths[i] = 1;
                        }
                        else {
                            this.frameBitDepths[i] = 2;
                            // (n >> 1) + 1 bytes cover an odd count n; for an even n one byte is
                            // spare.
                            byte[] nibbles = new byte[(unpackedData.length >> 1) + 1];

                            for (int j = 0; j < unpackedData.length; j++) {
                                if ((j & 1) == 0) {
                                    nibbles[j >> 1] = (byte) (unpackedData[j] & 0xF);
                                }
                                else {
                                    nibbles[j >> 1] |= (byte) ((unpackedData[j] & 0xF) << 4);
                                }
                            }

                            unpackedData = nibbles;
                        }

                        frameData[i] = unpackedData;
                    }
                }

                // Prerender the frames into images
                if (this.prerendered)
                {
                    // Decodes each tile at full size, without a transform and with the current
                    // paletteIndex.
                    this.frameImages = new Image[tempFrames];

                    for (int i = 0; i < tempFrames; i++)
                    {
                        if (frameData[i] == null) {
                            continue;
                        }

                        final int w = ((int)frameSizes[(i << 1) + 0] & 0xFF);
                        final int h = ((int)frameSizes[(i << 1) + 1] & 0xFF);

                        final int[] buffer = new int[w * h];
                        // decodeRows writes the whole tile with row stride w, so the buffer is
                        // exactly w * h ints.
                        this.decodeRows(buffer, w, h, i, 0, 0, w, h, 0);

                        // processAlpha is true, so palette alpha carries over and zero-alpha
                        // colours stay transparent in the image.
                        this.frameImages[i] = Image.createRGBImage(buffer, w, h, true);
                    }

                    // From here only frameImages are used for drawing; decodeRows needs the two
                    // arrays dropped here, so it cannot run on this instance again.
                    this.frameData = null;
                    this.palettes = null;
                }
                else this.frameImages = null;
            }

        }
        catch (IOException exception)
        {
        }
    }


    /**
     * Decodes the packed data of a frame into one byte per pixel
     *
     * @param frame the frame index
     * @param frameOffsets the offset of each frame's data in data
     * @param data the packed data of all frames
     * @return the decoded pixels
     */
    final byte[] unpackFrame(int frame, int[] frameOffsets, byte[] data) {
        byte[] temp = null;

        int frameIndex = frame << 1;

        int w = (int)this.frameSizes[frameIndex + 0] & 0xFF;
        int h = (int)this.frameSizes[frameIndex + 1] & 0xFF;

        int size = 0;
        int written = 0;

        // The first switch only sizes the output. The bit-packed formats always expand whole
        // source bytes, so their arrays can be longer than w * h. Example: a 5 by 3 tile in the
        // 1-bit format gets 120 entries, the loop writes 16, and 15 of them are pixels.
        switch (this.pixelFormat) {
            case 512:
                size = ((w * h) << 3);
                break;

            case 1024:
                size = ((w * h) << 2);
                break;

            case 5632:
                size = ((w * h) << 1);
                break;

            // The sizing pass walks the same bytes the decode pass will, so the size also covers a
            // final run that goes past w * h. Example: bytes 0x83, 0x05, 0x02 on a 2 by 2 tile are
            // a run of three 5s plus a literal 2, giving size 4. A run byte of exactly 0x80 adds
            // nothing.
            case 10225: {
                // Run-length encoded: a byte above 0x7f starts a run of (byte - 0x80) copies of the next byte
                int wh = (w * h);
                int k;
                int l = frameOffsets[frame] & 0xFFFF;


                while (size < wh) {
                    k = (int)data[l++] & 0xFF;


                    if (k > 0x7f) {
                        l++;
                        k -= 0x80;
                        size += k;
                    }
                    else
                        size++;
                }


                break;
            }

            case 22018:
                size = (w * h);
                break;

            default:
                break;
        }

        // An unknown pixel format leaves size at 0 and returns an empty array.
        temp = new byte[size];

        int j;
        int wh = w * h;

        switch (this.pixelFormat) {
            // One bit per pixel, most significant bit first. Example: 0xA0 yields 1, 0, 1, 0, 0,
            // 0, 0, 0.
            case 512:
                j = frameOffsets[frame];

                while (written < wh) {
                    temp[written++] = (byte) ((data[j] >> 7) & 1);
                    temp[written++] = (byte) ((data[j] >> 6) & 1);
                    temp[written++] = (byte) ((data[j] >> 5) & 1);
                    temp[written++] = (byte) ((data[j] >> 4) & 1);
                    temp[written++] = (byte) ((data[j] >> 3) & 1);
                    temp[written++] = (byte) ((data[j] >> 2) & 1);
                    temp[written++] = (byte) ((data[j] >> 1) & 1);
                    temp[written++] = (byte) (data[j] & 1);
                    j++;
                }
                break;

            // Two bits per pixel, with the highest pair first.
            case 1024:
                j = frameOffsets[frame];

                while (written < wh) {
                    temp[written++] = (byte) ((data[j] >> 6) & 3);
                    temp[written++] = (byte) ((data[j] >> 4) & 3);
                    temp[written++] = (byte) ((data[j] >> 2) & 3);
                    temp[written++] = (byte) (data[j] & 3);
                    j++;
                }

                break;

            // Four bits per pixel, high nibble first. Example: 0x3C yields 3 then 12.
            case 5632:
                j = frameOffsets[frame];

                while (written < wh) {
                    temp[written++] = (byte) ((data[j] >> 4) & 0xF);
                    temp[written++] = (byte) (data[j] & 0xF);
                    j++;
                }
                break;

            // A literal byte is itself the pixel value, so literals run from 0 to 127, while a
            // run's value can be any byte.
            case 10225: {
                    int k;
                    j = frameOffsets[frame] & 0xFFFF;

                    while (written < wh) {
                        k = (int)data[j++] & 0xFF;

                        if (k > 0x7f) {
                            short value = (short)data[j++];

                            k -= 0x80;

                            while (k-- > 0) {
                                temp[written++] = (byte) value;
                            }
                        }
                        else
                            temp[written++] = (byte) k;
                    }
                }
                break;

            // Already one byte per pixel, so the bytes are copied as they are.
            case 22018:
                j = frameOffsets[frame];

                while (written < wh) {
                    temp[written++] = (data[j++]);
                }
                break;

            default:
                break;
        }

        return temp;
    }



    // DRAW LOGIC



    private void paintGroup(Graphics g, Sprite sprite, int frameAnim, int x, int y, int transform, int anchor) {
        // Draws every part of the frame in order, later parts over earlier ones. offsetX and
        // offsetY are zeroed first because paintPart adds to them.
        final int partCount = ((int)this.partCounts[frameAnim] & 0xFF);
        offsetX = 0;
        offsetY = 0;

        for (int i = 0; i < partCount; i++) {
            paintPart(g, sprite, frameAnim, i, x, y, transform, anchor);
        }


        // Divide the total offsets by the number of parts to average the offset
        if (partCount > 0) {
            // Example: two parts that add 4 and 10 to offsetX leave it at 7; integer division
            // truncates toward zero.
            offsetX /= partCount;
            offsetY /= partCount;
        }
    }

    /**
     * After paintGroup, these hold the average part offset from the drawing position. A direct
     * call to paintPart adds to whatever sum is already there.
     */
    public int offsetX, offsetY;

    /**
     * Reads animation record (animOffsets[frameGroup] + frame) * 5; nothing checks frame against
     * getFrameGroup(frameGroup). Example: byte 0 of 5 with state 0x40 gives frame 5 | 256 = 261.
     * Later steps test only bits 1, 2 and 4 of the combined transform, so the state's top bits
     * only select the frame.
     */
    public final void paintAnimFrame(Graphics g, Sprite sprite, int frameGroup, int frame, int x, int y, int transform, int anchor) {
        final int offset = (this.animOffsets[frameGroup] + frame) * 5;


        final int frameAnim = (int)this.animData[offset + 0] & 0xFF;
        final byte state = this.animData[offset + 4];
        final int frameHighBits = (state & 192) << 2;


        paintGroup(g, sprite, frameAnim | frameHighBits, x, y, transform ^ state, anchor);
    }


    /**
     * The transform bits are 1 mirror, 2 flip and 4 rotate. Each part is placed relative to the
     * origin (x, y), and under a mirror or flip it is reflected about that origin. Its position
     * offset is added to offsetX and offsetY.
     */
    public final void paintPart(Graphics g, Sprite sprite, int frameAnim, int partIndex, int x, int y, int transform, int anchor) {
        final int frameOffset = (this.partOffsets[frameAnim] + partIndex) << 2;
        final int state = (int)this.parts[frameOffset + 3] & 0xFF;



        final int frame = (int)this.parts[frameOffset + 0] & 0xFF;
        int dx = 0;
        int dy = 0;

        // Flag 4 marks a rotated tile, so width and height swap
        if ((state & 4) != 0) {
            // A rotated part shows its tile height across, so the mirrored position subtracts the
            // height here and the flipped position subtracts the width.
            if ((transform & 1) != 0) {
                offsetX -= this.parts[frameOffset + 1] + ((int)this.frameSizes[(frame << 1) + 1] & 0xFF);
                dx = x - (this.parts[frameOffset + 1] + ((int)this.frameSizes[(frame << 1) + 1] & 0xFF));
            }
            else {
                offsetX += this.parts[frameOffset + 1];
                dx = x + this.parts[frameOffset + 1];
            }

            if ((transform & 2) != 0) {
                offsetY -= this.parts[frameOffset + 2] + ((int)this.frameSizes[(frame << 1) + 0] & 0xFF);
                dy = y - (this.parts[frameOffset + 2] + ((int)this.frameSizes[(frame << 1) + 0] & 0xFF));
            }
            else {
                offsetY += this.parts[frameOffset + 2];
                dy = y + this.parts[frameOffset + 2];
            }
        }
        else {
            // Example: a part at x offset 3 on an 8-wide tile, drawn at origin 100, lands at 103
            // unmirrored and at 100 - (3 + 8) = 89 mirrored, so its right edge is 3 pixels left of
            // the origin.
            if ((transform & 1) != 0) {
                offsetX -= this.parts[frameOffset + 1] + ((int)this.frameSizes[(frame << 1) + 0] & 0xFF);
                dx = x - (this.parts[frameOffset + 1] + ((int)this.frameSizes[(frame << 1) + 0] & 0xFF));
            }
            else {
                offsetX += this.parts[frameOffset + 1];
                dx = x + this.parts[frameOffset + 1];
            }

            if ((transform & 2) != 0) {
                offsetY -= this.parts[frameOffset + 2] + ((int)this.frameSizes[(frame << 1) + 1] & 0xFF);
                dy = y - (this.parts[frameOffset + 2] + ((int)this.frameSizes[(frame << 1) + 1] & 0xFF));
            }
            else {
                offsetY += this.parts[frameOffset + 2];
                dy = y + this.parts[frameOffset + 2];
            }
        }

        // Starts from the part's own transform. On a part that is already rotated, the tile's axes
        // are swapped, so a sprite mirror toggles the flip bit and a sprite flip toggles the
        // mirror bit; otherwise the bits toggle directly. Example: part state 4 under a sprite
        // mirror becomes 6.
        int transform2 = state & 0x7;

        if ((transform & 1) != 0) {
            if ((transform2 & 4) != 0) {
                transform2 ^= 2;
            }
            else {
                transform2 ^= 1;
            }
        }

        if ((transform & 2) != 0) {
            if ((transform2 & 4) != 0) {
                transform2 ^= 1;
            }
            else {
                transform2 ^= 2;
            }
        }


        // A sprite rotate toggles bit 4. On a part that is already rotated it also toggles both
        // flip bits, so the two quarter turns combine into a half turn. Example: part 4 under a
        // sprite rotate becomes 3.
        if ((transform & 4) != 0) {
            if ((transform2 & 4) != 0) {
                transform2 ^= 3;
            }

            transform2 ^= 4;
        }


        // Position and size above come from the part's own tile, while the pixels come from its
        // remap target.
        paintTile(g, sprite, remapColor(frame), dx, dy, transform2, anchor);
    }


    private void paintTile(Graphics g, Sprite sprite, int tile, int x, int y, int transform, int anchor) {
            // The tile's index in frameSizes
            final int frameIndex = tile << 1;


            // Read the width and height from the frame's array
            final int tileWidth = ((int)this.frameSizes[frameIndex + 0] & 0xFF);
            final int tileHeight = ((int)this.frameSizes[frameIndex + 1] & 0xFF);

            // Bail if the tile's width or height are 0
            if (tileWidth <= 0 || tileHeight <= 0) {
                return;
            }


            // The two top flag bits select how the tile is drawn
            switch ((this.frameFlags[tile] >> 6) & 3)
            {
                case 0:          // Pixel data

            // A prerendered tile is drawn with drawRegion and the caller's anchor. The chain below
            // maps the three bits onto MIDP transform constants; bit 2 alone maps to
            // TRANS_MIRROR_ROT180, which is a vertical flip.
            if (prerendered)
            {
                // Map the flip (1, 2) and rotate (4) flags to a drawRegion transform
                int regionTransform = Sprite.TRANS_NONE;

                if ((transform & 1) != 0 && (transform & 2) != 0 && (transform & 4) != 0) {
                    regionTransform = Sprite.TRANS_ROT270;
                }
                else if ((transform & 2) != 0 && (transform & 4) != 0) {
                    regionTransform = Sprite.TRANS_MIRROR_ROT270;
                }
                else if ((transform & 1) != 0 && (transform & 4) != 0) {
                    regionTransform = Sprite.TRANS_MIRROR_ROT90;
                }
                else if ((transform & 1) != 0 && (transform & 2) != 0) {
                    regionTransform = Sprite.TRANS_ROT180;
                }
                // Just mirror
                else if ((transform & 1) != 0) {
                    regionTransform = Sprite.TRANS_MIRROR;
                }
                // Just flip
                else if ((transform & 2) != 0) {
                    regionTransform = Sprite.TRANS_MIRROR_ROT180;
                }
                // Just rotate
                else if ((transform & 4) != 0) {
                    regionTransform = Sprite.TRANS_ROT90;
                }

                g.drawRegion(this.frameImages[tile], 0, 0, tileWidth, tileHeight, regionTransform, x, y, anchor);
                return;
            }


                // Decode and draw the tile in blocks of BUFFER_LEN x BUFFER_LEN
                int tx = 0;
                int ty = 0;
                int remainingWidth = tileWidth;
                int remainingHeight = tileHeight;
                int bufferWidth;
                int bufferHeight;

                if (remainingWidth < 1 || remainingHeight < 1) {
                    return;
                }

                // Each count adds one block for the remainder. Example: a width of 40 gives 2
                // columns, of 32 and 8 pixels.
                int widthBlocks = remainingWidth / BUFFER_LEN + 1;
                int heightBlocks = remainingHeight / BUFFER_LEN + 1;

                ty = 0;

                for (int j = 0; j < heightBlocks; j++) {
                    tx = 0;
                    bufferHeight = BUFFER_LEN;

                    if ((ty + BUFFER_LEN) > remainingHeight) {
                        bufferHeight = remainingHeight - ty;
                    }

                    // A flipped tile takes its blocks from the bottom up, as a mirrored one from the right
                    final int blockY = ((transform & 2) != 0) ? y + remainingHeight - ty - bufferHeight : y + ty;

                    for (int i = 0; i < widthBlocks; i++) {
                        bufferWidth = BUFFER_LEN;

                        if ((tx + BUFFER_LEN) > remainingWidth) {
                            bufferWidth = remainingWidth - tx;
                        }

                        // Each block is decoded into rowBuffer with stride 32 from tile position
                        // (tx, ty). decodeRows reverses the pixels inside a block, and the
                        // placement below reverses the order of the blocks. Example: on a mirrored
                        // 40-wide tile, the block from tx 0 goes to x + 8 and the block from tx 32
                        // goes to x. The anchor is not used on this path; blocks are placed by
                        // their top-left corner.
                        decodeRows(this.rowBuffer, BUFFER_LEN, BUFFER_LEN, tile, tx, ty, bufferWidth, bufferHeight,  transform);

                        if ((transform & 1) != 0) {
                            g.drawRGB(this.rowBuffer, 0, BUFFER_LEN, x + remainingWidth - tx - bufferWidth, blockY, bufferWidth, bufferHeight, true);
                        }
                        else {
                            g.drawRGB(this.rowBuffer, 0, BUFFER_LEN, x + tx, blockY, bufferWidth, bufferHeight, true);
                        }


                        tx += BUFFER_LEN;
                    }

                    ty += BUFFER_LEN;
                }

                break;

                case 1: // Not drawn
                return;

                case 2: // Solid black rectangle
                g.setColor(0);
                g.fillRect(x, y, tileWidth, tileHeight);
                break;

                default:
                break;
            }
    }


    /**
     * Returns the replacement from the first pair in table 0 whose first entry matches, or the
     * tile itself. Example: {3, 1, 4, 1} maps 3 and 4 to 1 and leaves 2 as 2. The replacement is
     * not looked up again, so chains are not followed.
     */
    public final int remapColor(int tile)
    {
        if (this.colorRemap != null)
        {
            for (int i = 0; i < 1; i++)
            {
                short[] colorRemap = this.colorRemap[i];

                if (colorRemap != null)
                {
                    // Pairs of (tile, replacement tile)
                    for (int j = 0; j < colorRemap.length; j += 2)
                    {
                        if (colorRemap[j] == tile)
                        {
                            return colorRemap[j + 1];
                        }
                    }
                }
            }
        }

        return tile;
    }


    /**
     * Writes a width by height region of the tile, starting at tile column x and row y, into gfx
     * as palette colours with row stride w; h is not read. It needs frameData and
     * palettes[paletteIndex], which exist only until prerendering drops them. Only bits 1 and 2
     * choose the pixel order. With bits 1, 2 and 4 all set, the one-byte path returns without
     * writing.
     */
    private void decodeRows(int[] gfx, int w, int h, int tile, int x, int y, int width, int height, int transform) {
        final int frameIndex = tile << 1;
        int frameWidth = ((int)this.frameSizes[frameIndex + 0] & 0xFF);

        final byte[] frameData = this.frameData[tile];
        final int[] palettesData = this.palettes[paletteIndex];
        int b = 0;
        int j = 0;

        // One byte per pixel
        if (this.frameBitDepths[tile] == 1) {
            // Rotation is not supported here
            if ((transform & 1) != 0 && (transform & 2) != 0 && (transform & 4) != 0) {
                return;
            }

            // Flip and mirror transform
            else if ((transform & 1) != 0 && (transform & 2) != 0) {
                // Starts at the region's bottom-right pixel. Example: region x 32, y 0, 8 by 4 in
                // a 40-wide tile starts at 3 * 40 + 32 + 7 = 159, then moves back one row, 40
                // entries, per output row.
                int index = (y + height - 1) * frameWidth + x + width - 1;
                int dstIndex = 0;

                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = (int)frameData[srcIndex2--] & 0xFF;
                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index -= frameWidth;
                    dstIndex += w;
                }
            }

            // Mirror transform
            else if ((transform & 1) != 0) {
                // Starts at the right end of the region's top row and reads each row right to
                // left.
                int index = y * frameWidth + x + width - 1;
                int dstIndex = 0;

                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = (int)frameData[srcIndex2--] & 0xFF;
                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index += frameWidth;
                    dstIndex += w;
                }
            }

            // Flip transform
            else if ((transform & 2) != 0) {
                // Starts at the left end of the region's bottom row and moves up one row per
                // output row.
                int index = (y + height - 1) * frameWidth + x;
                int dstIndex = 0;

                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = (int)frameData[srcIndex2++] & 0xFF;
                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index -= frameWidth;
                    dstIndex += w;
                }
            }

            // No transform
            else {
                // Reads rows top to bottom, left to right, from the region's top-left pixel.
                int index = y * frameWidth + x;
                int dstIndex = 0;


                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = (int)frameData[srcIndex2++] & 0xFF;
                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index += frameWidth;
                    dstIndex += w;
                }
            }
        }
        // Two pixels per byte
        else if (this.frameBitDepths[tile] == 2) {
            // Flip and mirror transform
            if ((transform & 1) != 0 && (transform & 2) != 0) {
                int index = (y + height - 1) * frameWidth + x + width - 1;
                int dstIndex = 0;

                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        // Pixel p is in byte p >> 1: the low nibble for even p and the high nibble
                        // for odd p, matching readData's packing. Example: pixel 7 is the high
                        // nibble of byte 3. The shift binds before the & 0xF.
                        b = ((int)frameData[srcIndex2 >> 1] & 0xFF) >> ((srcIndex2 & 1) == 1 ? 4 : 0) & 0xF;
                        srcIndex2--;

                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index -= frameWidth;
                    dstIndex += w;
                }
            }

            // Mirror transform
            else if ((transform & 1) != 0) {
                int index = y * frameWidth + x + width - 1;
                int dstIndex = 0;

                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = ((int)frameData[srcIndex2 >> 1] & 0xFF) >> ((srcIndex2 & 1) == 1 ? 4 : 0) & 0xF;
                        srcIndex2--;

                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index += frameWidth;
                    dstIndex += w;
                }
            }

            // Flip transform
            else if ((transform & 2) != 0) {
                int index = (y + height - 1) * frameWidth + x;
                int dstIndex = 0;

                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = ((int)frameData[srcIndex2 >> 1] & 0xFF) >> ((srcIndex2 & 1) == 1 ? 4 : 0) & 0xF;
                        srcIndex2++;

                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index -= frameWidth;
                    dstIndex += w;
                }
            }

            // No transform
            else {
                int index = y * frameWidth + x;
                int dstIndex = 0;


                for (j = 0; j < height; j++) {
                    int srcIndex2 = index;
                    int dstIndex2 = dstIndex;

                    for (int i = 0; i < width; i++) {
                        b = ((int)frameData[srcIndex2 >> 1] & 0xFF) >> ((srcIndex2 & 1) == 1 ? 4 : 0) & 0xF;
                        srcIndex2++;

                        gfx[dstIndex2++] = palettesData[b];
                    }

                    index += frameWidth;
                    dstIndex += w;
                }
            }
        }
    }



    // GETTERS



    public final int getFrameGroup(int index) {
        // Returns the animation's frame count sign-extended from its byte, unmasked, unlike
        // getPartCount.
        return this.frameGroups[index];
    }

    public final int getAnimValue(int frameGroup, int index) {
        // Reads byte 1 of the animation record, a byte no draw method reads, as a value from 0 to
        // 255.
        return (int)this.animData[(this.animOffsets[frameGroup] + index) * 5 + 1] & 0xFF;
    }

    public final int getPartCount(int frameGroup) {
        // frameGroup here indexes the frames table (partCounts), not the animations; the count is
        // masked to 0 to 255.
        return ((int)this.partCounts[frameGroup] & 0xFF);
    }
}

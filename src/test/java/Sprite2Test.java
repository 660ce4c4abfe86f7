/*
 * Tests Sprite2 on a headless MicroEmulator device by building sprite byte streams in memory,
 * loading them, painting into a 48x48 mutable image and comparing pixels. The builders sprite and
 * tile write every section in the order the reader expects, using put for single bytes and word
 * for little-endian words. ramp gives palettes whose painted color encodes the color index, so
 * region can turn a painted area back into a short string of index digits. The tests cover
 * loading, pixel and palette formats, part placement and offsets, transforms and flags, marked
 * tiles, remapping, the load cache and the viewer's first frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class Sprite2Test {

    /**
     * The tests create Images and a Canvas through MicroEmulator, so a device is started once,
     * before any test runs.
     */
    @BeforeClass
    public static void device() {
        // MicroEmulator's default device, without a window
        org.microemu.app.Headless.main(new String[0]);
    }


    // TEST SPRITES



    /**
     * Writes a sprite in the layout that readData reads
     *
     * @param tiles each tile's header: w h, or 255/254, four bytes, w h
     * @param parts four bytes a part: tile, x, y, flags
     * @param frames pairs of part count and first part
     * @param animFrames five bytes an animation frame: frame, value, two bytes, flags
     * @param anims pairs of frame count and first animation frame
     * @param colors the colors of all palettes, three or four bytes each
     * @param pixels each tile's packed pixels
     */
    static DataInputStream sprite(int[][] tiles, int[] parts, int[] frames, int[] animFrames, int[] anims,
            int paletteFormat, int paletteCount, int[] colors, int pixelFormat, int[][] pixels) {
        // Six zero bytes come first, then each section is preceded by its count as a word. The
        // part, animation-frame and animation counts come from the array lengths, so parts must
        // hold a multiple of four values and animFrames a multiple of five.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, new int[6]);
        word(out, tiles.length);
        for (int i = 0; i < tiles.length; i++) {
            // Tile headers go out as given: a plain tile is just w h, while a 255 or 254 header
            // carries four extra bytes before its w h.
            put(out, tiles[i]);
        }
        word(out, parts.length / 4);
        // Negative offsets survive because write keeps only the low eight bits, so -2 goes out as
        // 0xFE.
        put(out, parts);
        word(out, frames.length / 2);
        for (int i = 0; i < frames.length; i += 2) {
            // Each frame record is the part count byte, a zero byte, then the first part as a
            // word.
            put(out, new int[] { frames[i], 0 });
            word(out, frames[i + 1]);
        }
        // Four zero bytes per frame follow the frame records, since frames holds two values per
        // frame.
        put(out, new int[frames.length * 2]);
        word(out, animFrames.length / 5);
        put(out, animFrames);
        word(out, anims.length / 2);
        for (int i = 0; i < anims.length; i += 2) {
            put(out, new int[] { anims[i], 0 });
            // An animation with no frames gets no first-frame word, so its record is only two
            // bytes; loadReadsEverySection relies on this for its empty animation.
            if (anims[i] > 0) {
                word(out, anims[i + 1]);
            }
        }
        word(out, paletteFormat);
        // The second byte is the number of colors per palette. The color bytes are split evenly
        // across palettes at three bytes a color for 0x8808 and four otherwise, e.g. 16 bytes over
        // 2 palettes at 4 bytes gives 2.
        put(out, new int[] { paletteCount, colors.length / paletteCount / (paletteFormat == 0x8808 ? 3 : 4) });
        put(out, colors);
        word(out, pixelFormat);
        for (int i = 0; i < pixels.length; i++) {
            // Each tile's pixel block is prefixed with its byte length, so an empty array suits a
            // tile that carries no pixels.
            word(out, pixels[i].length);
            put(out, pixels[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * A sprite of one w x h tile, one part at 0, 0 and one animation of one frame
     */
    static DataInputStream tile(int w, int h, int paletteFormat, int[] colors, int pixelFormat, int[] pixels) {
        // The single part uses tile 0 with no offset or flags, and the all-zero animation frame
        // points at frame 0.
        return sprite(new int[][] { { w, h } }, new int[] { 0, 0, 0, 0 }, new int[] { 1, 0 }, new int[5], new int[] { 1, 0 },
                paletteFormat, 1, colors, pixelFormat, new int[][] { pixels });
    }

    static void put(ByteArrayOutputStream out, int[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
    }

    static void word(ByteArrayOutputStream out, int value) {
        // The low byte goes first, e.g. 0x5602 is written as 0x02 then 0x56; anything above 16
        // bits is dropped.
        put(out, new int[] { value & 0xFF, (value >> 8) & 0xFF });
    }

    /**
     * A 0x8808 palette whose color i paints as 0x008000 | i
     */
    static int[] ramp(int count) {
        // The third byte stays 0. The index goes in the first byte and 0x80 in the second, which
        // paletteFormats shows landing in blue and green.
        int[] colors = new int[count * 3];
        for (int i = 0; i < count; i++) {
            colors[i * 3] = i;
            colors[i * 3 + 1] = 0x80;
        }
        return colors;
    }

    static int[] paint(Sprite2 sprite, int anim, int frame, int x, int y, int transform) {
        // A newly created mutable image is white, which region reads as untouched.
        Image image = Image.createImage(48, 48);
        sprite.paintAnimFrame(image.getGraphics(), null, anim, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[48 * 48];
        // The whole image is read back row-major with 48 values per row, matching the j * 48 + i
        // indexing in region.
        image.getRGB(rgb, 0, 48, 0, 0, 48, 48);
        return rgb;
    }

    /**
     * The rows of a region as ramp indexes: '.' untouched, '#' black
     */
    static String region(int[] rgb, int x, int y, int w, int h) {
        StringBuffer text = new StringBuffer();
        for (int j = y; j < y + h; j++) {
            if (j > y) {
                text.append('/');
            }
            for (int i = x; i < x + w; i++) {
                // Alpha is masked off so only the RGB value decides the character.
                int color = rgb[j * 48 + i] & 0xFFFFFF;
                // A ramp color 0x0080nn becomes nn as a base-36 digit, e.g. 0x008014 gives 'k' and
                // 0x00801F gives 'v'.
                text.append(color == 0xFFFFFF ? '.' : color == 0 ? '#'
                        : (color & 0xFFFF00) == 0x8000 ? Character.forDigit(color & 0xFF, 36) : '?');
            }
        }
        return text.toString();
    }



    // JOBS



    @Test
    public void loadReadsEverySection() {
        // Tile 1 is a 4x1 tile marked 255, so part 1 at (5,2) paints nothing but still counts
        // toward the bounds. Anim 1 has zero frames, and anim 2 plays animation frame 2, which
        // shows frame 0.
        Sprite2 sprite = new Sprite2(sprite(new int[][] { { 2, 3 }, { 255, 9, 9, 9, 9, 4, 1 } },
                new int[] { 0, -2, -1, 0, 1, 5, 2, 0, 0, 1, 1, 1 },
                new int[] { 2, 0, 1, 2 },
                new int[] { 0, 7, 0, 0, 0, 1, 8, 0, 0, 0, 0, 9, 0, 0, 0 },
                new int[] { 2, 0, 0, 0, 1, 2 },
                0x8808, 1, ramp(2), 0x5602, new int[][] { { 0, 1, 1, 0, 0, 1 }, {} }), 0, false);

        assertEquals(2, sprite.getFrameGroup(0));
        assertEquals(0, sprite.getFrameGroup(1));
        assertEquals(1, sprite.getFrameGroup(2));
        // getAnimValue returns the second byte of an animation frame: anim 0's frame 1 is the
        // record 1, 8, 0, 0, 0.
        assertEquals(8, sprite.getAnimValue(0, 1));
        assertEquals(9, sprite.getAnimValue(2, 0));
        assertEquals(2, sprite.getPartCount(0));
        assertEquals(1, sprite.getPartCount(1));
        // The bounds span all parts: the minimums come from part 0 at (-2,-1), maxX from part 1 at
        // 5 plus tile 1's width 4, and maxY from part 2 at 1 plus tile 0's height 3.
        assertEquals(-2, sprite.minX);
        assertEquals(-1, sprite.minY);
        assertEquals(9, sprite.maxX);
        assertEquals(4, sprite.maxY);
        // Painted at (10,10), part 0's 2x3 tile lands at (8,9).
        assertEquals("01/10/01", region(paint(sprite, 2, 0, 10, 10, 0), 8, 9, 2, 3));
    }

    @Test
    public void decodeEachPixelFormat() {
        // 0xB1 reads as one bit a pixel, high bit first (10110001); 0x1B and 0xE4 read as two bits
        // a pixel (0123, 3210); 0x1600 reads as nibbles with the same result for 16 or 32 colors;
        // 0x5602 uses one byte a pixel. For 0x27F1 the expected row shows 0x83 then 20 painting
        // three pixels of index 20, then one byte per pixel.
        int[][] cases = {
            // pixel format, colors, packed pixels
            { 0x0200, 2, 0xB1 },
            { 0x0400, 4, 0x1B, 0xE4 },
            { 0x1600, 32, 0x01, 0x23, 0xCD, 0xEF },
            { 0x1600, 16, 0x01, 0x23, 0xCD, 0xEF },
            { 0x5602, 32, 20, 0, 31, 5, 1, 2, 3, 4 },
            { 0x27F1, 32, 0x83, 20, 1, 2, 3, 31, 0 },
        };
        String[] painted = { "10110001", "01233210", "0123cdef", "0123cdef", "k0v51234", "kkk123v0" };

        for (int i = 0; i < cases.length; i++) {
            // The first two values of a case are the pixel format and the color count; the rest
            // are the packed bytes.
            int[] pixels = new int[cases[i].length - 2];
            System.arraycopy(cases[i], 2, pixels, 0, pixels.length);
            Sprite2 sprite = new Sprite2(tile(8, 1, 0x8808, ramp(cases[i][1]), cases[i][0], pixels), 0, false);
            assertEquals(painted[i], region(paint(sprite, 0, 0, 0, 0, 0), 0, 0, 8, 1));
        }
    }

    @Test
    public void paintDrawsEveryPartAndAveragesTheirOffsets() {
        // Part 1 places the 1x2 tile at (4,2). Anim 0's two animation frames show frame 0, which
        // has both parts, and frame 1, which has none.
        Sprite2 sprite = new Sprite2(sprite(new int[][] { { 2, 1 }, { 1, 2 } },
                new int[] { 0, 0, 0, 0, 1, 4, 2, 0 }, new int[] { 2, 0, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 },
                new int[] { 2, 0 }, 0x8808, 1, ramp(3), 0x5602, new int[][] { { 1, 2 }, { 0, 2 } }), 0, false);

        assertEquals("12..../....../....0./....2.", region(paint(sprite, 0, 0, 1, 1, 0), 1, 1, 6, 4));
        // The offsets are the mean of the part positions: x is (0+4)/2 = 2 and y is (0+2)/2 = 1.
        assertEquals(2, sprite.offsetX);
        assertEquals(1, sprite.offsetY);

        // A frame of no parts paints, and has no offset
        paint(sprite, 0, 1, 1, 1, 0);
        // The 2 from the previous paint does not carry over.
        assertEquals(0, sprite.offsetX);
    }

    @Test
    public void prerenderedTilesBecomeImages() {
        Sprite2 sprite = new Sprite2(tile(2, 2, 0x8808, ramp(4), 0x5602, new int[] { 0, 1, 2, 3 }), 0, true);

        // No decoded frame data is kept, yet the tile paints the same pixels.
        assertNull(sprite.frameData);
        assertEquals("01/23", region(paint(sprite, 0, 0, 4, 4, 0), 4, 4, 2, 2));
        // Mirrored, then turned a quarter clockwise
        assertEquals("31/20", region(paint(sprite, 0, 0, 6, 4, 5), 4, 4, 2, 2));
    }

    @Test
    public void remappedTilesAreNotDecodedAndPaintTheirReplacement() {
        Sprite2 sprite = new Sprite2();
        // The remap is set on an empty Sprite2 before readData, sending tile 0 to tile 1.
        sprite.colorRemap = new short[][] { { 0, 1 } };
        sprite.readData(sprite(new int[][] { { 2, 1 }, { 2, 1 } }, new int[] { 0, 0, 0, 0 }, new int[] { 1, 0 },
                new int[5], new int[] { 1, 0 }, 0x8808, 1, ramp(3), 0x5602, new int[][] { { 1, 1 }, { 2, 2 } }), 0, false);

        // Tile 0 is left undecoded, and its part paints tile 1's two index-2 pixels.
        assertNull(sprite.frameData[0]);
        assertEquals(1, sprite.frameCount);
        assertEquals("22", region(paint(sprite, 0, 0, 0, 0, 0), 0, 0, 2, 1));
    }

    @Test
    public void cacheHandsBackTheSpriteUntilReleased() {
        // Id 100 keys the cache, and later calls with that id pass a null stream and get the
        // cached sprite back.
        Sprite2 sprite = Sprite2.load(tile(1, 1, 0x8808, ramp(1), 0x5602, new int[1]), 100, false);

        assertSame(sprite, Sprite2.load(null, 100, false));
        // The same id with an offset is kept apart from the plain load.
        Sprite2 withOffset = Sprite2.loadWithOffset(tile(1, 1, 0x8808, ramp(1), 0x5602, new int[1]), 100, false, 1, 0);
        assertNotSame(sprite, withOffset);
        assertSame(withOffset, Sprite2.loadWithOffset(null, 100, false, 1, 0));
        // With the final argument 1, the loaded sprite's paletteIndex is 1.
        assertEquals(1, Sprite2.loadWithOffset(tile(1, 1, 0x8808, ramp(1), 0x5602, new int[1]), 100, false, 1, 1).paletteIndex);

        // After release, loading id 100 gives a new sprite rather than the old one.
        sprite.release();
        assertNotSame(sprite, Sprite2.load(tile(1, 1, 0x8808, ramp(1), 0x5602, new int[1]), 100, false));
    }



    // RULES



    @Test
    public void paletteFormats() {
        // Each format has two palettes of two colors, and the constructor's last argument 1
        // selects palette 1.
        int[][] cases = {
            // format, the colors of palette 0 then of palette 1
            { 0x8888, 0, 0, 0, 255, 0, 0, 0, 255, 0x10, 0x20, 0x30, 255, 0x10, 0x20, 0x30, 0 },
            { 0x4444, 0, 0, 0, 255, 0, 0, 0, 255, 0x10, 0x20, 0x30, 255, 0x10, 0x20, 0x30, 0 },
            { 0x8808, 0, 0, 0, 0, 0, 0, 0x10, 0x20, 0x30, 255, 0, 255 },
        };
        int[] second = { 0xFFFFFF, 0x302010, 0xFFFFFF };

        for (int i = 0; i < cases.length; i++) {
            int[] colors = new int[cases[i].length - 1];
            System.arraycopy(cases[i], 1, colors, 0, colors.length);
            // Prerendered, so that drawing blends the alpha
            Sprite2 sprite = new Sprite2(sprite(new int[][] { { 2, 1 } }, new int[] { 0, 0, 0, 0 }, new int[] { 1, 0 },
                    new int[5], new int[] { 1, 0 }, cases[i][0], 2, colors, 0x5602, new int[][] { { 0, 1 } }), 0, true, 1);
            int[] rgb = paint(sprite, 0, 0, 0, 0, 0);

            // Pixel 0 is palette 1's first color in every format, with the first byte in the blue
            // position.
            assertEquals(0x302010, rgb[0] & 0xFFFFFF);
            // Pixel 1 stays white for 0x8888 with a zero fourth byte and for 0x8808's 255, 0, 255,
            // while 0x4444 paints the same bytes as 0x302010.
            assertEquals(second[i], rgb[1] & 0xFFFFFF);
        }
    }

    @Test
    public void tilesDecodeIn32PixelBlocks() {
        int[] pixels = new int[40 * 40];
        for (int i = 0; i < pixels.length; i++) {
            // Each 8x8 square gets its own index from 0 to 24 (column square plus five times row
            // square), so a misplaced block shows as a wrong index.
            pixels[i] = (i % 40) / 8 + (i / 40) / 8 * 5;
        }

        Sprite2 sprite = new Sprite2(tile(40, 40, 0x8808, ramp(25), 0x5602, pixels), 0, false);

        for (int transform = 0; transform < 4; transform++) {
            // A mirrored tile is drawn left of x, a flipped one above y
            int[] rgb = paint(sprite, 0, 0, (transform & 1) != 0 ? 44 : 4, (transform & 2) != 0 ? 44 : 4, transform);

            for (int i = 0; i < pixels.length; i++) {
                int x = (transform & 1) != 0 ? 43 - i % 40 : 4 + i % 40;
                int y = (transform & 2) != 0 ? 43 - i / 40 : 4 + i / 40;
                assertEquals("transform " + transform + ", pixel " + i, 0x8000 | pixels[i], rgb[y * 48 + x] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void partAndAnimationFrameFlagsMirrorAndFlip() {
        // Parts: plain, mirrored, flipped; animation frames: frame, flags
        int[] animFrames = { 1, 0, 0, 0, 0,  1, 0, 0, 0, 1,  0, 0, 0, 0, 2,  2, 0, 0, 0, 2,  1, 0, 0, 0, 2 };
        // The expected rows show that a part flag turns the pixels in place, while an
        // animation-frame flag also moves the part to the other side of the anchor. The two flags
        // together cancel in the pixels, e.g. record 1 paints 01/23 left of x.
        String[] painted = { "..../..../..10/..32", "..../..../01../23..", "..23/..01/..../....", "..01/..23/..../....",
                "..32/..10/..../...." };

        // The decoded and prerendered paths are held to the same results.
        for (int prerendered = 0; prerendered < 2; prerendered++) {
            Sprite2 sprite = new Sprite2(sprite(new int[][] { { 2, 2 } }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2 },
                    new int[] { 1, 0, 1, 1, 1, 2 }, animFrames, new int[] { 5, 0 }, 0x8808, 1, ramp(4), 0x5602,
                    new int[][] { { 0, 1, 2, 3 } }), 0, prerendered == 1);

            for (int i = 0; i < painted.length; i++) {
                assertEquals(painted[i], region(paint(sprite, 0, i, 4, 4, 0), 2, 2, 4, 4));
            }
        }
    }

    @Test
    public void tilesMarked255AreNotDrawnAnd254AreBlack() {
        // Parts at x 0, 2 and 4 put the 255 tile, the 254 tile and the plain 2x1 tile side by
        // side; the marked tiles carry empty pixel blocks.
        Sprite2 sprite = new Sprite2(sprite(new int[][] { { 255, 1, 2, 3, 4, 2, 1 }, { 254, 0, 0, 0, 0, 2, 1 }, { 2, 1 } },
                new int[] { 0, 0, 0, 0, 1, 2, 0, 0, 2, 4, 0, 0 }, new int[] { 3, 0 }, new int[5], new int[] { 1, 0 },
                0x8808, 1, ramp(3), 0x5602, new int[][] { {}, {}, { 1, 2 } }), 0, false);

        assertEquals("..##12", region(paint(sprite, 0, 0, 0, 0, 0), 0, 0, 6, 1));
    }



    // THE VIEWER



    @Test
    public void viewerPaintsTheSampleFrame() {
        // The View constructor reads /sample.sprite from the class path, so the test needs that
        // resource.
        SpriteViewer.View view = new SpriteViewer.View();
        Image image = Image.createImage(view.getWidth(), view.getHeight());
        // The view is painted straight into an image of the canvas size with frame still 0,
        // because step is never called.
        view.paint(image.getGraphics());
        int[] rgb = new int[2];
        // The body's F and the ball right of it, around the middle of the screen
        image.getRGB(rgb, 0, 1, view.getWidth() / 2 - 8, view.getHeight() / 2 - 8, 1, 1);
        image.getRGB(rgb, 1, 1, view.getWidth() / 2 + 24, view.getHeight() / 2, 1, 1);

        assertEquals(0xF0C828, rgb[0] & 0xFFFFFF);
        assertEquals(0xE63C32, rgb[1] & 0xFFFFFF);
    }
}

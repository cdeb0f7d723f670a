/*
 * Keeps the screen, key and tile-map state that the canvas subclass works on, and supplies static
 * helpers for resources, text layout and script lines. The resource loaders catch every exception
 * and report failure as null (images and bytes) or an empty string (text), so callers must check
 * the result. wrapText measures with the shared static font, so text it wraps fits only when drawn
 * in that same font. parseIntField and parseBoolField both go through parseStringField, so all
 * three count fields the same way.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parent of GameCanvas: screen size, key flags, the tile map with its wrap buffer, and the
 * resource and script-field helpers. Script fields are separated by a comma; field 0 is the
 * command letter.
 */
public abstract class BaseCanvas extends Canvas {
    /**
     * Static and shared by every instance; other classes such as IntroScene read it as
     * GameCanvas.screenWidth without holding a canvas.
     */
    public static int screenWidth;
    public static int screenHeight;

    public boolean keyPending;
    public boolean releasePending;
    /**
     * Static, so tests and other classes read and set it through the class rather than an
     * instance.
     */
    public static boolean inputLocked;
    public static boolean heldLeft;
    public static boolean heldRight;
    public static boolean heldUp;
    public static boolean heldDown;

    /**
     * wrapText measures line widths with this font, so changing it moves every line break it
     * computes.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Tile grids, indexed [column][row]. */
    public static byte[][] tileIds;
    public byte[][] topTileIds;
    public byte[][] tileAttrs;
    public int[] tileSrcX;
    public int[] tileSrcY;
    public int tilesPerRow;

    public int viewCols;
    public int viewRows;
    public int viewCol;
    public int viewRow;

    /** Wrap buffer: which view column and row each buffer slot holds, and where the wrap falls. */
    public int[] mapBufCols;
    public int[] mapBufRows;
    public int wrapCount;
    public int wrapCol;
    public int wrapRow;
    public int lastViewCol;
    public int lastViewRow;
    public int deltaX;
    public int deltaY;
    public int tileValue;
    public int pixelX;
    public int pixelY;
    public int srcX;
    public int srcY;
    public int drawLeft;
    public int drawTop;
    public int splitX;
    public int splitY;
    public int splitSrcX;
    public int splitSrcY;
    public Image bufferImage;
    public Graphics bufferGraphics;
    /**
     * Starts true, so the wrap buffer is in use unless a subclass clears it.
     */
    public boolean useBuffer = true;
    public boolean rebuildBuffer;

    /**
     * Passes every argument straight to Graphics.drawRegion in the same order, giving callers a
     * static form of the call.
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * Image.createImage(String) loads a named resource; a missing or unreadable image gives null
     * instead of an exception.
     */
    public static Image loadImageFile(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a whole class-path resource into memory; null means the resource is absent or a read
     * failed, while an empty resource gives a zero-length array.
     */
    public static byte[] readFile(String path) {
        try {
            InputStream in = BaseCanvas.class.getResourceAsStream(path);
            // getResourceAsStream returns null for a resource that does not exist, so this returns
            // before any read.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Copies only the n bytes each read returns, since the last chunk is usually short: a
            // 2500-byte file arrives as 1024, 1024 and 452. The loop ends at the -1 that marks end
            // of stream.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes the bytes as UTF-8; a missing resource and a decoding failure both give "", so
     * callers cannot tell either from an empty file.
     */
    public static String readText(String path) {
        byte[] data = readFile(path);
        try {
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /** Breaks text into lines no wider than width in font, one character at a time. */
    public static String[] wrapText(String text, int width) {
        // Grows a window from start one character at a time and measures the whole window on each
        // pass; it breaks at characters, not at spaces. With a width that fits three characters,
        // "abcdefg" gives "abc", "def", "g"; empty text gives one empty line.
        Vector lines = new Vector();
        int start = 0;
        for (int end = 1; end <= text.length(); ++end) {
            // The end > start + 1 test keeps at least one character per line, so a single
            // character wider than width still forms its own line instead of an empty one.
            if (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
                lines.addElement(text.substring(start, end - 1));
                start = end - 1;
            }
        }
        // Adds whatever is left after the last break, so the last line may be short or empty.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Finds the start of field index by stepping past index commas, then takes the text up to the
     * next comma or the end and trims it. For "M, 12,3" index 1 starts at 2, ends at 5 and gives
     * "12"; index 0 gives the command letter "M". Expects index to be below the line's field
     * count.
     */
    public static String parseStringField(String line, int index) {
        int start = 0;
        for (int k = 0; k < index; ++k) {
            start = line.indexOf(',', start) + 1;
        }
        int end = line.indexOf(',', start);
        return line.substring(start, end < 0 ? line.length() : end).trim();
    }

    public static int parseIntField(String line, int index) {
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric field, and
        // nothing here catches it; the trim already done allows spaces around the number.
        return Integer.parseInt(parseStringField(line, index));
    }

    public static boolean parseBoolField(String line, int index) {
        // Any nonzero value is true, including negatives: "1" and "-1" give true, "0" gives false.
        return parseIntField(line, index) != 0;
    }
}

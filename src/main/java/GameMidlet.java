import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the GameCanvas, and holds the drawing and loading helpers the screens share.
 */
public class GameMidlet extends MIDlet {
    /**
     * Background music on or off: set by the intro's question, the title menu's settings and the
     * in-battle sound page.
     */
    public static boolean soundOn;

    private GameCanvas canvas;

    protected void startApp() {
        // The constructor starts the frame loop, so the canvas is made only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // #region Loading
    /**
     * Returns img if it is already loaded; otherwise loads the image at path, or null on failure.
     */
    static Image loadImage(Image img, String path) {
        if (img != null) {
            return img;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the next image from a packed stream: a 4-byte big-endian length, then that many bytes
     * of PNG. One entry is always consumed, even when img is already loaded, so the later reads
     * stay in step. The int is always 0 at the call sites and is not used.
     */
    static Image loadImageFromStream(Image img, int unused, InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            byte[] png = new byte[data.readInt()];
            data.readFully(png);
            if (img == null) {
                img = Image.createImage(png, 0, png.length);
            }
        } catch (Exception e) {
        }
        return img;
    }

    // #endregion
    // #region Drawing
    /**
     * Draws cell number frame of the w x h cells of img (left to right, then top to bottom) at
     * (x, y). A null image or a width of 0 or less draws nothing.
     */
    static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int frame) {
        drawClippedFrame(g, img, x, y, w, h, frame, x, y, w, h);
    }

    /**
     * Same as drawFrame, but only the part inside (cx, cy, cw, ch) is drawn. The caller's clip is
     * restored afterwards.
     */
    static void drawClippedFrame(Graphics g, Image img, int x, int y, int w, int h, int frame,
            int cx, int cy, int cw, int ch) {
        if (img == null || w <= 0) {
            return;
        }
        int cols = Math.max(1, img.getWidth() / w);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.clipRect(cx, cy, cw, ch);
        g.drawImage(img, x - (frame % cols) * w, y - (frame / cols) * h, 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws value in decimal from the 6 x 9 digit cells 0-9 of digits, inside (cx, cy, cw, ch). The
     * units digit is at x and higher digits go leftward, one 6-pixel cell each.
     */
    static void drawNumber(Graphics g, Image digits, int x, int y, int value, int cx, int cy,
            int cw, int ch) {
        value = Math.abs(value);
        do {
            drawClippedFrame(g, digits, x, y, 6, 9, value % 10, cx, cy, cw, ch);
            value /= 10;
            x -= 6;
        } while (value > 0);
    }

    /**
     * Draws a framed window: playerSide true for the player side or a title bar, false for the enemy
     * side. The skin is not used.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, Image skin, boolean playerSide) {
        drawPanel(g, x, y, w, h, skin, playerSide, 0);
    }

    /**
     * As above; variant 1 is a list box inside a window, 0 a header or footer.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, Image skin, boolean playerSide,
            int variant) {
        int fill = playerSide ? GameConstants.COLOR_STEEL_BLUE : GameConstants.COLOR_DARK_RED;
        if (variant == 1) {
            fill = GameConstants.COLOR_DARK_BLUE;
        }
        drawButton(g, x, y, w, h, fill, GameConstants.COLOR_LIGHT_GRAY);
    }

    /**
     * Draws a box: selected true for the highlighted row, false for a plain slot.
     */
    static void drawBox(Graphics g, int x, int y, int w, int h, boolean selected) {
        drawButton(g, x, y, w, h,
                selected ? GameConstants.COLOR_STEEL_BLUE : GameConstants.COLOR_DARK_BLUE,
                selected ? GameConstants.COLOR_WHITE : GameConstants.COLOR_GRAY);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, Image skin, boolean selected) {
        drawBox(g, x, y, w, h, selected);
    }

    /**
     * Fills a rect with one colour and outlines it with another; the caller's colour is kept.
     */
    static void drawButton(Graphics g, int x, int y, int w, int h, int fill, int border) {
        int color = g.getColor();
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(color);
    }

    // #endregion
    // #region Word and text on a canvas wrapping functions
    /**
     * Splits text into lines no wider than width pixels; '&' forces a break. Returns a Vector of
     * String, or null for "".
     */
    static Vector wrapText(String text, int width, Font font) {
        if (text == "") {
            return null;
        }
        Vector result = new Vector();
        String currentLine = "";
        int textLength = text.length();
        for (int i = 0; i < textLength; i++) {
            // Builds the line one character at a time while it still fits within width.
            if (font.stringWidth(currentLine) + font.stringWidth(text.substring(i, i + 1))
                    <= width) {
                // '&' ends the line and is itself dropped.
                if (text.substring(i, i + 1).equals("&")) {
                    result.addElement(currentLine);
                    currentLine = "";
                } else {
                    currentLine = currentLine + text.substring(i, i + 1);
                    // The last character flushes the pending line. A trailing '&' leaves nothing
                    // pending.
                    if (i == textLength - 1) {
                        result.addElement(currentLine);
                    }
                }
            } else {
                // On overflow, a trailing "/:" or "/" is moved to the next line by rewinding i, so
                // the marker stays with what follows. These suffix checks assume currentLine holds at
                // least two characters; a width close to one glyph would make substring throw.
                if (currentLine.substring(currentLine.length() - 2, currentLine.length()).equals("/:")) {
                    currentLine = currentLine.substring(0, currentLine.length() - 2);
                    i = i - 2;
                } else if (currentLine.substring(currentLine.length() - 1, currentLine.length()).equals("/")) {
                    currentLine = currentLine.substring(0, currentLine.length() - 1);
                    i = i - 1;
                }
                result.addElement(currentLine);
                // Re-reads the character that did not fit, as the start of the next line.
                i = i - 1;
                currentLine = "";
            }
        }
        return result;
    }
    // #endregion
}

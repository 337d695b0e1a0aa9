import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures, wraps and draws text with the MIDP Font. A text may start with a backslash and a
 * digit, which picks the font: 0 plain, 1 bold; the two characters are not drawn.
 */
final class FontRenderer {
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    private static int width = 0;
    private int colour = 0;

    private static Font font(String text) {
        return text.length() > 1 && text.charAt(0) == '\\' ? FONTS[text.charAt(1) - '0'] : FONTS[0];
    }

    private static String body(String text) {
        return text.length() > 1 && text.charAt(0) == '\\' ? text.substring(2) : text;
    }

    /** Measures the text; measuredWidth() gives the width. */
    void measure(String text) {
        width = font(text).stringWidth(body(text));
    }

    static int measuredWidth() {
        return width;
    }

    /** Line height. */
    static int lineHeight() {
        return FONTS[0].getHeight();
    }

    void setColour(int colour) {
        this.colour = colour & 0xffffff;
    }

    /**
     * Wraps the text from index start into rows no wider than maxWidth, breaking at spaces:
     * [0] is the number of rows, [1..] the end of each row.
     */
    short[] wrap(String text, int maxWidth, int start) {
        Font font = font(text);
        String body = body(text);
        short[] rows = new short[body.length() + 2];
        int from = start;
        while (from < body.length()) {
            int cut = body.length();
            if (font.substringWidth(body, from, cut - from) > maxWidth) {
                // The longest run of whole words that fits, and at least one word.
                cut = body.indexOf(' ', from);
                if (cut < 0) {
                    cut = body.length();
                }
                int space;
                while ((space = body.indexOf(' ', cut + 1)) > 0 && font.substringWidth(body, from, space - from) <= maxWidth) {
                    cut = space;
                }
            }
            rows[++rows[0]] = (short) cut;
            from = cut;
            while (from < body.length() && body.charAt(from) == ' ') {
                from++;
            }
        }
        return rows;
    }

    /** Draws one line at x, y with a MIDP anchor. */
    void draw(Graphics g, String text, int x, int y, int anchor) {
        short[] one = {1, (short) body(text).length()};
        draw(g, text, one, x, y, 0, 1, anchor);
    }

    /**
     * Draws count rows from row first of a wrapped text, as one block placed by the anchor (VCENTER
     * centres the block on y).
     */
    void draw(Graphics g, String text, short[] rows, int x, int y, int first, int count, int anchor) {
        Font font = font(text);
        String body = body(text);
        int last = Math.min(first + count, rows[0]);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= (last - first) * font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= (last - first) * font.getHeight();
        }
        g.setFont(font);
        g.setColor(colour);
        for (int r = first; r < last; r++) {
            int start = r == 0 ? 0 : rows[r];
            while (start < rows[r + 1] && body.charAt(start) == ' ') {
                start++;
            }
            String row = body.substring(start, rows[r + 1]);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= font.stringWidth(row) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= font.stringWidth(row);
            }
            g.drawString(row, left, top + (r - first) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}

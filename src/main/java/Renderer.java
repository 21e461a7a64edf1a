import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and layout helpers shared by every screen: rectangles, image regions, framed panels,
 * the text slots (laid-out, paged and revealed texts), list geometry, numbers and gauges, random
 * numbers and the goal tests of missions and tutorials.
 *
 * Texts are int[][] with one int[] {char code} per character (see ResourceLoader). They are
 * drawn with the MIDP font GameData.font, one character at a time, on a line pitch of 16 pixels
 * (the layouts give box heights as lines * 16).
 */
public class Renderer {
    /** The loader of the /bin text tables. */
    public static ResourceLoader loader;
    /** The text drawer: font.drawString draws a text with GameData.font. */
    public static final Renderer font = new Renderer();
    /** Battle's name for the same text drawer. */
    public static final Renderer textRenderer = font;

    // The names the map screen calls the text-slot and list helpers by; each does
    // exactly what the call it names does.
    public static void setPreview(int slot, int[][] text, int[][][] lines, int firstLine, int boxHeight) {
        formatText(slot, text, lines, firstLine, boxHeight);
    }

    public static void loadPreview(int slot, int[][] text, int[][][] lines, int firstLine, int boxHeight) {
        formatText(slot, text, lines, firstLine, boxHeight);
    }

    public static void showPreview(int slot, int[][] text, int[][][] lines, int firstLine, int boxHeight) {
        formatText(slot, text, lines, firstLine, boxHeight);
    }

    public static void setSlotImage(int[][] text, int wrapWidth, int boxHeight, int slot) {
        setText(text, wrapWidth, boxHeight, slot);
    }

    public static void setCellImage(int[][] text, int wrapWidth, int boxHeight, int slot) {
        setText(text, wrapWidth, boxHeight, slot);
    }

    public static void loadAnimation(int[][] text, int wrapWidth, int boxHeight, int slot) {
        setText(text, wrapWidth, boxHeight, slot);
    }

    public static void prepareSlots(int count) {
        resetText(count);
    }

    public static void resetPanel(int count) {
        resetText(count);
    }

    public static void begin(int count) {
        resetText(count);
    }

    public static void initCursor(int list) {
        resetScroll(list);
    }

    public static void advanceFrame(int slot) {
        startPage(slot);
    }

    public static void updateText(int slot) {
        startPage(slot);
    }

    public static void setCursor(int slot) {
        startPage(slot);
    }

    public static void setState(int style) {
        setTextStyle(style);
    }

    public static void initScrollList(int list, int w, int h, int cellW, int cellH, int count) {
        setupList(list, w, h, cellW, cellH, count);
    }

    public static int sqrt(int n) {
        return isqrt(n);
    }

    public static int random(int min, int max) {
        return randomInt(min, max);
    }

    public static boolean checkGoal(Camera hero, int prop, int value) {
        return isUnitAt(hero, prop, value);
    }

    public static void drawString(Graphics g, String s, int color, Font f, int x, int y, int anchor) {
        drawLabel(g, s, color, f, x, y, anchor);
    }

    public static void drawWindow(Graphics g, int style, Image frame, int x, int y, int w, int h, int border,
            int line1, int line2) {
        drawPanel(g, style, frame, x, y, w, h, border, line1, line2);
    }

    /** Pixels of the title icon (icon 3 of set "sm") and a work buffer of the same size. */
    public static int[] pixels;
    public static int[] backup;
    public static int imageWidth;
    public static int imageHeight;

    // ---- list geometry (set by setupList) ----
    /** Cells per row of the current list or grid. */
    public static int columns = 1;
    /** Rows the current list shows at once. */
    public static int visibleRows = 1;
    /** Rows the current list holds in all: the item count over columns, rounded up. */
    public static int listItemCount;
    /** First visible row of list 0 and list 1, reset by resetScroll. */
    public static int[] listScroll = new int[2];
    /** Extra space above the first row of a list, in pixels. */
    public static int listTopMargin = 0;

    // ---- text slots ----
    /** Line pitch of laid-out text. */
    public static final int LINE_HEIGHT = 16;
    /** Wrap width of a text given to formatText as one string. */
    public static int panelWidth = 200;
    /** Wrap width of the pre-split lines given to formatText (story pages across the screen). */
    public static int pageWidth = 608;
    /** Laid-out lines per slot: slot -> line -> character -> {char code}. */
    public static int[][][][] textLines = new int[4][][][];
    /** First line of the current page of each slot. */
    public static int[] pageStart = new int[4];
    /** Lines per page of each slot. */
    public static int[] pageLines = { 1, 1, 1, 1 };
    /** Per slot {characters on the current page, characters shown so far}. */
    public static int[][] revealProgress = new int[4][2];
    /** 1 makes startPage reveal the page a character at a time; 0 shows it whole. */
    public static int textStyle;

    private static final Random random = new Random();

    // ---- random numbers ----

    /** A whole number from min to max, both included. A max below min gives min. */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /** A number from min up to (not including) max. */
    public static double randomDouble(double min, double max) {
        return min + random.nextDouble() * (max - min);
    }

    public static void seedRandom(long seed) {
        random.setSeed(seed);
    }

    /** The numbers 1 to n in random order. */
    public static int[] randomPermutation(int n) {
        int[] values = new int[Math.max(0, n)];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1;
        }
        for (int i = values.length - 1; i > 0; i--) {
            int k = random.nextInt(i + 1);
            int t = values[i];
            values[i] = values[k];
            values[k] = t;
        }
        return values;
    }

    /** The integer square root, rounded down; 0 for 0 and below. */
    public static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int x = (int) Math.sqrt(n);
        // Correct a floating point result that is one off.
        while (x * x > n) {
            x--;
        }
        while ((x + 1) * (x + 1) <= n) {
            x++;
        }
        return x;
    }

    /** The big-endian short at off in data. */
    public static short readShort(byte[] data, int off) {
        return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
    }

    /** The number of decimal digits of value (1 for 0; the sign is not counted). */
    public static int digitCount(int value) {
        int count = 1;
        value = Math.abs(value);
        while (value >= 10) {
            value /= 10;
            count++;
        }
        return count;
    }

    // ---- images ----

    /** Loads a PNG from the class path. A missing file gives null, and callers skip it. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("missing image " + path);
            return null;
        }
    }

    /**
     * Draws the w x h region at (sx, sy) of img at (dx, dy). The clip is set to the region itself,
     * so a narrower clip left by an earlier call does not cut it, and restored afterwards.
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int w, int h, int sx, int sy) {
        if (g == null || img == null || w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Covers the rectangle with copies of img, the first copy shifted left and up by (sx, sy).
     */
    public static void drawTiled(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
        if (g == null || img == null || w <= 0 || h <= 0) {
            return;
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        for (int ty = y - sy % ih; ty < y + h; ty += ih) {
            for (int tx = x - sx % iw; tx < x + w; tx += iw) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the whole of img at (x, y) with a Sprite transform, kept inside the w x h rectangle
     * (the screen overlays pass the full 640 x 360).
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        if (g == null || img == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * A strip image laid across a rectangle. With frame below 0 the image is repeated across the
     * width w (the title bar). Otherwise the image is a column of frames h pixels high, and frame
     * (a running counter) picks one of them, repeated across w; a w of 0 means the image's own
     * width. mode is 1 for horizontal strips, the only kind in use. fullClip lifts any clip an
     * earlier call left behind.
     */
    public static void drawStrip(Graphics g, int frame, Image img, int mode, int x, int y, int w, int h,
            boolean fullClip) {
        if (g == null || img == null) {
            return;
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (w <= 0) {
            w = iw;
        }
        if (h <= 0) {
            h = ih;
        }
        if (fullClip) {
            g.setClip(0, 0, 640, 360);
        }
        int frames = Math.max(1, ih / h);
        int sy = frame < 0 ? 0 : (frame % frames) * h;
        for (int tx = x; tx < x + w; tx += iw) {
            drawRegion(g, img, tx, y, Math.min(iw, x + w - tx), h, 0, sy);
        }
    }

    // ---- rectangles and frames ----

    /** LoadingScreen's and GameScreen2's names for fillRect. */
    public static void fillArea(Graphics g, int rgb, int x, int y, int w, int h, int alpha) {
        fillRect(g, rgb, x, y, w, h, alpha);
    }

    public static void fillBackground(Graphics g, int rgb, int x, int y, int w, int h, int alpha) {
        fillRect(g, rgb, x, y, w, h, alpha);
    }

    /** LoadingScreen's and MapView's names for drawRegion. */
    public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int w, int h, int sx, int sy) {
        drawRegion(g, img, dx, dy, w, h, sx, sy);
    }

    public static void copyRegion(Graphics g, Image img, int dx, int dy, int w, int h, int sx, int sy) {
        drawRegion(g, img, dx, dy, w, h, sx, sy);
    }

    /** LoadingScreen's name for setText. */
    public static void drawText(int[][] text, int wrapWidth, int boxHeight, int slot) {
        setText(text, wrapWidth, boxHeight, slot);
    }

    /**
     * Fills a rectangle with rgb. alpha 0 fills it solid; 1 to 255 blends it at that opacity. A
     * colour that carries its own alpha byte (such as 0xCC000000) is blended with it.
     */
    public static void fillRect(Graphics g, int rgb, int x, int y, int w, int h, int alpha) {
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 0 && (rgb >>> 24) != 0 && (rgb >>> 24) != 0xFF) {
            alpha = rgb >>> 24;
        }
        if (alpha == 0 || alpha >= 0xFF) {
            g.setColor(rgb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] row = new int[w];
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * A framed panel: a 2-pixel border in the border colour with two inner lines in line1 and
     * line2. Style 1 also fills the inside with line2. A frame image, when given, puts its four
     * quarters into the four corners.
     */
    public static void drawPanel(Graphics g, int style, Image frame, int x, int y, int w, int h, int border,
            int line1, int line2) {
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        if (style == 1) {
            g.setColor(line2);
            g.fillRect(x + 4, y + 4, w - 8, h - 8);
        }
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(line1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(line2);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
        if (frame != null) {
            int qw = frame.getWidth() / 2;
            int qh = frame.getHeight() / 2;
            drawRegion(g, frame, x, y, qw, qh, 0, 0);
            drawRegion(g, frame, x + w - qw, y, qw, qh, qw, 0);
            drawRegion(g, frame, x, y + h - qh, qw, qh, 0, qh);
            drawRegion(g, frame, x + w - qw, y + h - qh, qw, qh, qw, qh);
        }
    }

    /**
     * Draws a string with a MIDP font. anchor is a MIDP anchor; a missing vertical part means
     * TOP, a missing horizontal part LEFT, and VCENTER (not allowed for text) centres the line on
     * y.
     */
    public static void drawLabel(Graphics g, String s, int color, Font f, int x, int y, int anchor) {
        if (g == null || s == null) {
            return;
        }
        if (f == null) {
            f = GameData.font;
        }
        if (f != null) {
            g.setFont(f);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
            y -= (f != null ? f.getHeight() : 16) / 2;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // ---- numbers and gauges ----

    /**
     * Draws value with a digit image of ten equal cells (0 to 9) side by side. align: 0 left of
     * x, 1 right of x, 2 centred on x.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int align, Image digits) {
        if (g == null || digits == null) {
            return;
        }
        String s = String.valueOf(Math.abs(value));
        int dw = digits.getWidth() / 10;
        int dh = digits.getHeight();
        int width = s.length() * dw;
        int left = align == 1 ? x - width : align == 2 ? x - width / 2 : x;
        for (int i = 0; i < s.length(); i++) {
            drawRegion(g, digits, left + i * dw, y, dw, dh, (s.charAt(i) - '0') * dw, 0);
        }
    }

    /**
     * A horizontal gauge w x h at (x, y) filled to value/max: the top half in color, the bottom
     * half in the darker color2. An image, when given, is used for the filled part instead.
     */
    public static void drawGauge(Graphics g, int x, int y, int value, int max, Image img, int color, int color2,
            int w, int h, int unused) {
        if (g == null || max <= 0) {
            return;
        }
        int filled = w * Math.max(0, Math.min(value, max)) / max;
        if (filled <= 0) {
            return;
        }
        if (img != null) {
            drawRegion(g, img, x, y, filled, h, 0, 0);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, filled, h);
        g.setColor(color2);
        g.fillRect(x, y + h / 2, filled, h - h / 2);
    }

    /**
     * Draws "value/max" with a ten-cell digit image and a separator image: align as in
     * drawNumber, gap pixels around the separator, and each number padded to at least minDigits
     * cells of width so the separator stays in place.
     */
    public static void drawFraction(Graphics g, int x, int y, int align, Image digits, Image sep, int gap,
            int unused, int minDigits, int value, int max) {
        if (g == null || digits == null) {
            return;
        }
        int dw = digits.getWidth() / 10;
        int sw = sep != null ? sep.getWidth() : 0;
        int left = Math.max(digitCount(value), minDigits) * dw;
        int right = Math.max(digitCount(max), minDigits) * dw;
        int width = left + gap + sw + gap + right;
        int start = align == 1 ? x - width : align == 2 ? x - width / 2 : x;
        drawNumber(g, value, start + left, y, 1, digits);
        if (sep != null) {
            drawRegion(g, sep, start + left + gap, y, sw, sep.getHeight(), 0, 0);
        }
        drawNumber(g, max, start + left + gap + sw + gap, y, 0, digits);
    }

    // ---- text ----

    /** Width in pixels of characters from..to-1 of text. */
    public static int textWidth(int[][] text, int from, int to) {
        Font f = GameData.font;
        int w = 0;
        for (int i = from; i < to; i++) {
            w += f != null ? f.charWidth((char) text[i][0]) : 12;
        }
        return w;
    }

    public static int textWidth(int[][] text) {
        return text == null ? 0 : textWidth(text, 0, text.length);
    }

    /** The line pitch of laid-out text: 16, or the font height if that is taller. */
    private static int lineHeight() {
        return Math.max(LINE_HEIGHT, GameData.fontHeight);
    }

    /**
     * Draws one text (an int[][] of char codes) at (x, y) with GameData.font. align: 0 left of x,
     * 1 right of x, 2 centred on x. Only the first maxChars characters are drawn (-1 all);
     * spacing adds pixels between characters; outline, unless -1, is drawn one pixel around each
     * character first. A line break starts a new line 16 pixels lower. fullClip lifts the clip to
     * the whole screen first.
     */
    public void drawString(int[][] text, int x, int y, int align, int maxChars, int spacing, int color,
            Object unused, int outline, boolean fullClip) {
        Graphics g = GameScreen.graphics;
        if (g == null || text == null) {
            return;
        }
        if (fullClip) {
            g.setClip(0, 0, 640, 360);
        }
        if (GameData.font != null) {
            g.setFont(GameData.font);
        }
        int limit = maxChars < 0 ? text.length : Math.min(maxChars, text.length);
        int start = 0;
        int lineY = y;
        while (start < text.length) {
            int end = start;
            while (end < text.length && text[end][0] != '\n') {
                end++;
            }
            drawLine(g, text, start, Math.min(end, limit), x, lineY, align, spacing, color, outline);
            if (end >= limit) {
                break;
            }
            start = end + 1;
            lineY += lineHeight();
        }
    }

    private static void drawLine(Graphics g, int[][] text, int from, int to, int x, int y, int align, int spacing,
            int color, int outline) {
        if (to <= from) {
            return;
        }
        int spacingPx = Math.max(0, spacing);
        int width = textWidth(text, from, to) + spacingPx * (to - from - 1);
        int cx = align == 1 ? x - width : align == 2 ? x - width / 2 : x;
        Font f = GameData.font;
        for (int i = from; i < to; i++) {
            char c = (char) text[i][0];
            if (outline != -1) {
                g.setColor(outline);
                g.drawChar(c, cx - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(c, cx + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(c, cx, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawChar(c, cx, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
            cx += (f != null ? f.charWidth(c) : 12) + spacingPx;
        }
    }

    /**
     * Breaks text into lines no wider than width: at the last space that fits, or at any
     * character for text without spaces, and always at a line break. Spaces at a break are
     * dropped.
     */
    public static int[][][] wrap(int[][] text, int width) {
        if (text == null) {
            return new int[0][][];
        }
        Vector lines = new Vector();
        int n = text.length;
        int start = 0;
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < n && text[end][0] != '\n') {
                int cw = textWidth(text, end, end + 1);
                // At least one character goes on each line, so a narrow box cannot stall.
                if (w + cw > width && end > start) {
                    break;
                }
                if (text[end][0] == ' ') {
                    lastSpace = end;
                }
                w += cw;
                end++;
            }
            int next;
            if (end >= n) {
                next = n;
            } else if (text[end][0] == '\n') {
                next = end + 1;
            } else {
                if (lastSpace > start) {
                    end = lastSpace;
                }
                next = end;
                while (next < n && text[next][0] == ' ') {
                    next++;
                }
            }
            int lineEnd = end;
            while (lineEnd > start && text[lineEnd - 1][0] == ' ') {
                lineEnd--;
            }
            int[][] line = new int[lineEnd - start][];
            System.arraycopy(text, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
        int[][][] result = new int[lines.size()][][];
        lines.copyInto(result);
        return result;
    }

    /** Makes sure the slot arrays reach slot. */
    private static void ensureSlot(int slot) {
        if (textLines == null) {
            textLines = new int[Math.max(4, slot + 1)][][][];
        }
        if (slot < textLines.length && slot < pageStart.length) {
            return;
        }
        int n = slot + 1;
        int[][][][] lines = new int[n][][][];
        System.arraycopy(textLines, 0, lines, 0, Math.min(textLines.length, n));
        int[] starts = new int[n];
        System.arraycopy(pageStart, 0, starts, 0, Math.min(pageStart.length, n));
        int[] perPage = new int[n];
        System.arraycopy(pageLines, 0, perPage, 0, Math.min(pageLines.length, n));
        int[][] progress = new int[n][2];
        for (int i = 0; i < Math.min(revealProgress.length, n); i++) {
            progress[i] = revealProgress[i];
        }
        textLines = lines;
        pageStart = starts;
        pageLines = perPage;
        revealProgress = progress;
    }

    /** Clears the text slots and makes count fresh ones (at least one); the style goes back to 0. */
    public static void resetText(int count) {
        int n = Math.max(1, count);
        textLines = new int[n][][][];
        pageStart = new int[n];
        pageLines = new int[n];
        revealProgress = new int[n][2];
        for (int i = 0; i < n; i++) {
            pageLines[i] = 1;
        }
        textStyle = 0;
    }

    /**
     * Lays text out into slot: wrapped at wrapWidth, paged by boxHeight (16 pixels a line), and
     * its first page started.
     */
    public static void setText(int[][] text, int wrapWidth, int boxHeight, int slot) {
        ensureSlot(slot);
        textLines[slot] = wrap(text, wrapWidth);
        pageStart[slot] = 0;
        pageLines[slot] = Math.max(1, boxHeight / lineHeight());
        startPage(slot);
    }

    /**
     * Fills slot with a description or a story page: either text, wrapped at panelWidth, or the
     * given lines, each wrapped at pageWidth. The page starts at firstLine and is boxHeight
     * pixels (16 a line) high.
     */
    public static void formatText(int slot, int[][] text, int[][][] lines, int firstLine, int boxHeight) {
        ensureSlot(slot);
        if (lines != null) {
            Vector all = new Vector();
            for (int i = 0; i < lines.length; i++) {
                int[][][] part = wrap(lines[i], pageWidth);
                for (int k = 0; k < part.length; k++) {
                    all.addElement(part[k]);
                }
            }
            textLines[slot] = new int[all.size()][][];
            all.copyInto(textLines[slot]);
        } else {
            textLines[slot] = wrap(text, panelWidth);
        }
        pageStart[slot] = Math.max(0, firstLine);
        pageLines[slot] = Math.max(1, boxHeight / lineHeight());
        startPage(slot);
    }

    /** 1: the next page appears a character per tick; 0: at once. */
    public static void setTextStyle(int style) {
        textStyle = style;
    }

    /**
     * Starts the page at pageStart[slot]: revealProgress[slot][0] becomes its character count and
     * [1] starts at 0 in style 1, or at the full count otherwise.
     */
    public static void startPage(int slot) {
        ensureSlot(slot);
        int count = 0;
        int[][][] lines = textLines[slot];
        if (lines != null) {
            for (int i = pageStart[slot]; i < pageStart[slot] + pageLines[slot] && i < lines.length; i++) {
                count += lines[i].length;
            }
        }
        revealProgress[slot][0] = count;
        revealProgress[slot][1] = textStyle == 1 ? 0 : count;
    }

    /**
     * Draws the laid-out text of slot in the box (x, y, w, h): page -1 is the current page, else
     * that page number; maxChars -1 draws as many characters as revealProgress[slot][1] allows.
     * align 0 left, 1 right, 2 centred in the box (also centred vertically when the page is
     * shorter than the box). fullClip keeps the text inside the box.
     */
    public static void drawBox(int x, int y, int w, int h, int slot, int align, int page, int maxChars, int color,
            Object unused, int outline, boolean fullClip) {
        Graphics g = GameScreen.graphics;
        if (g == null || textLines == null || slot < 0 || slot >= textLines.length || textLines[slot] == null) {
            return;
        }
        int[][][] lines = textLines[slot];
        int first = page < 0 ? pageStart[slot] : page * pageLines[slot];
        int count = Math.min(pageLines[slot], lines.length - first);
        int limit = maxChars < 0 ? revealProgress[slot][1] : maxChars;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (fullClip) {
            g.setClip(x, y, w, h);
        }
        if (GameData.font != null) {
            g.setFont(GameData.font);
        }
        int lh = lineHeight();
        int top = y;
        if (align == 2 && count * lh < h) {
            top = y + (h - count * lh) / 2;
        }
        int anchorX = align == 1 ? x + w : align == 2 ? x + w / 2 : x;
        for (int i = 0; i < count && limit > 0; i++) {
            int[][] line = lines[first + i];
            int n = Math.min(line.length, limit);
            drawLine(g, line, 0, n, anchorX, top + i * lh, align, 0, color, outline);
            limit -= line.length;
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- lists ----

    /**
     * Sets the geometry of a list (0, one column) or grid (1) of count items in a w x h area of
     * cellW x cellH cells: columns, visibleRows and listItemCount (the rows in all).
     */
    public static void setupList(int list, int w, int h, int cellW, int cellH, int count) {
        columns = Math.max(1, w / Math.max(1, cellW));
        visibleRows = Math.max(1, h / Math.max(1, cellH));
        listItemCount = (Math.max(0, count) + columns - 1) / columns;
    }

    /** Scrolls list 0 or 1 back to its first row. */
    public static void resetScroll(int list) {
        if (list >= 0 && list < listScroll.length) {
            listScroll[list] = 0;
        }
    }

    // ---- palette ----

    /** Sets the fade ramp of the picture screen (ResourceLoader.frames). */
    public static void setPalette(int[] ramp) {
        if (ramp != null && ramp.length > 0) {
            ResourceLoader.frames = ramp;
        }
    }

    // ---- goal tests of missions and tutorials ----

    /**
     * A goal on the game state: kind 0, the bag holds at least count of item id; kind 1, hero id
     * is at level count or above; kind 2, story switch id is on (count != 0) or off (count == 0);
     * kind 3, the party has at least count gold.
     */
    public static boolean isInside(int id, int count, int kind) {
        switch (kind) {
            case 0:
                return GameScreen.countItem(id) >= count;
            case 1:
                return GameScreen.heroes != null && id >= 0 && id < GameScreen.heroes.length
                        && GameScreen.heroes[id] != null && GameScreen.heroes[id].level >= count;
            case 2:
                return id >= 0 && id < GameData.switches.length && GameData.switches[id] == (count != 0);
            case 3:
                return Camera.gold >= count;
            default:
                return false;
        }
    }

    /**
     * A goal on one hero: prop 0 to 7, the stat of that index is at least value; 14, the level is
     * at least value; 15, item value is equipped in any slot.
     */
    public static boolean isUnitAt(Camera hero, int prop, int value) {
        if (hero == null) {
            return false;
        }
        if (prop >= 0 && prop < hero.stats.length) {
            return hero.stats[prop] >= value;
        }
        if (prop == 14) {
            return hero.level >= value;
        }
        if (prop == 15) {
            for (int i = 0; i < hero.itemIds.length; i++) {
                if (hero.itemIds[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }
}

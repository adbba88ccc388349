/*
 * Provides the base for full-screen (132x176) screens that run on their own thread, plus shared
 * static text and background drawing. Subclasses supply mode entry, per-frame update, render,
 * pause/resume and unload, and start() launches the thread. Each of the four bitmap fonts is an
 * image plus per-character offset and width tables indexed directly by char code, built once by
 * loadFont. Text calls such as getTextWidth, wrapText, drawLines and drawText need those tables
 * and report failure until loadFont has run for that font. A single shared background image is
 * loaded and released through static calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TextScreen implements Runnable {

    public Thread thread;
    public boolean running;
    public boolean active;
    public int mode;
    public int dotCount;//количество точек многоточия в строке состояния
    private static BvgImage background;
    private static final int FONT_COUNT = 4;//кол-во шрифтов
    private static final Image[] fontImages = new Image[FONT_COUNT];//картинки шрифтов
    /**
     * Besides spacing text, the height is also the row height of the font image when glyphs wrap
     * onto a second row.
     */
    private static final int[] lineHeights = {9, 10, 9, 7};//высота шрифтов
    private static short[][] charOffsets = new short[FONT_COUNT][];//смещения начала каждого символа на картинке шрифта
    private static byte[][] charWidths = new byte[FONT_COUNT][];//ширина символов в пикселах
    private static final int[] spaceWidths = {3, 3, 3, 3};//длина пробела
    private static final int[] letterSpacings = {2, 1, 2, 2};//пикселей между строк
    /**
     * Added after every drawn glyph as the horizontal gap, never after a space.
     */
    private static final int[] gapFlags = {1, 1, 1, 0};//промежуток между символами

    //главный метод
    public void run() {
    }

    public abstract void enterMode(int mode, int param);

    public abstract void unload(int nextScreen);

    public abstract void update();

    public abstract void render(Graphics g);

    public void onLoaded() {
    }

    /**
     * Draws a status strip along the bottom edge, with font 0 in upper case followed by dotCount
     * dots; font 0 must be loaded. The x position is measured with three dots, so the text stays
     * put as dots are added. With height 9, the strip is 15 px tall starting at y 161, and the
     * text is drawn at y 164.
     */
    public void paintLoading(Graphics g) {
        g.setColor(14417920);
        int i = getLineHeight(0) + 6;
        g.fillRect(0, 176 - i, 132, i);
        String s = GameResources.texts[GameResources.language].toUpperCase();
        int j = (132 - getTextWidth(0, s + "...")) / 2;
        for (int k = 0; k < dotCount; k++)
            s += ".";

        drawText(0, s, j, 176 - i + 3, 20, g);
    }

    public abstract void pause();

    public abstract void resume();

    /**
     * The clip is always reset to the full screen; a negative colour skips the fill, so only the
     * clip changes.
     */
    public final void clearScreen(Graphics g, int i) {
        GameResources.setClip(g, 0, 0, 132, 176);
        if (i >= 0) {
            g.setColor(i);
            g.fillRect(0, 0, 132, 176);
        }
    }

    public final void start() {
        // Set before the thread starts, so run() sees it as true from its first step.
        running = true;
        thread = new Thread(this);
        thread.start();
        dotCount = 0;
    }

    /**
     * Lazy and repeatable: a second call keeps the existing image.
     */
    public static final void loadBackground() {
        if (background == null) {
            background = new BvgImage("screen_bg.bvg", 1);
        }
    }

    public static final void releaseBackground() {
        if (background != null) {
            background.dispose();
            background = null;
        }
    }

    /**
     * Requires loadBackground first, because a null background throws NullPointerException here.
     */
    public static final void drawBackground(Graphics g) {
        int clipx = g.getClipX(), clipy = g.getClipY(),
            clipw = g.getClipWidth(), cliph = g.getClipHeight();
        background.draw(g);
        g.setClip(clipx, clipy, clipw, cliph);//восстановить clip
    }

    /**
     * Maps a font index to the image resource number for GameResources.loadImage; unknown indexes
     * give -1.
     */
    private static int getFontResource(int i) {
        int j = -1;
        switch (i) {
            case 0:
                j = 43;
                break;
            case 1:
                j = 44;
                break;
            case 2:
                j = 41;
                break;
            case 3:
                j = 42;
                break;
        }
        return j;
    }

    //функция, расчитывающая для каждого символа смещения начала на картинке
    private static void buildFontTables(int i,
                                        byte[] defaultWidths,
                                        String charSet,
                                        boolean fixed) {
        // w is the running x offset; each glyph starts where the previous one ended.
        short w = 0;
        int k = charSet.length();
        char c = '\0';
        if (!isValidFont(i)) {
            return;
        }
        // Finds the highest char code, so the tables can be indexed by the char itself; characters
        // absent from the set keep width 0 and offset 0.
        for (int l = 0; l < k; l++) {
            char c1;
            if ((c1 = charSet.charAt(l)) > c) {
                c = c1;
            }
        }
        // For the accented sets the highest char is 'ß' (223), giving 224 entries; for the digit
        // sets it is '9', giving 58.
        charOffsets[i] = new short[c + 1];
        charWidths[i] = new byte[c + 1];
        for (int i1 = 0; i1 < k; i1++) {
            char c2 = charSet.charAt(i1);
            charOffsets[i][c2] = w;
            // In fixed mode every glyph takes defaultWidths[0]. For example, digits with width 4
            // get offsets 0, 4, …, 36.
            if (!fixed) {
                charWidths[i][c2] = defaultWidths[i1];
                w += defaultWidths[i1];
            } else {
                charWidths[i][c2] = defaultWidths[0];
                w += defaultWidths[0];
            }
        }
    }

    /**
     * Order matters: glyph offsets follow this string, so it must match the left-to-right order of
     * glyphs in the font image.
     */
    private static final String getCharSet(int i) {
        String s = null;
        switch (i) {
            case 0:
                s = "?¿!¡:.,-" +
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "'/#ÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇÑß" +
                    "0123456789@";
                break;
            case 1:
                s = "?¿!¡:.,-" +
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "'/#ÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇÑß" +
                    "0123456789@*©";
                break;
            case 2:
            case 3:
                s = "0123456789";
        }
        return s;
    }

    /**
     * Widths are listed in the same order as getCharSet; fonts 2 and 3 give a single width meant
     * for fixed-width loading.
     */
    private static final byte[] getCharWidths(int i) {
        byte defaultWidth[] = null;
        switch (i) {
            case 0:
                defaultWidth = (new byte[]{
                    5, 5, 2, 2, 2, 2, 2, 4, 6, 6,
                    5, 6, 5, 5, 6, 6, 2, 4, 6, 5,
                    7, 6, 6, 6, 6, 6, 5, 6, 6, 6,
                    8, 6, 6, 5, 1, 3, 7, 6, 6, 6,
                    6, 6, 5, 5, 5, 5, 2, 2, 3, 3,
                    6, 6, 6, 6, 6, 6, 6, 6, 6, 5,
                    6, 6, 6, 3, 6, 6, 6, 6, 6, 6,
                    6, 6, 7, 5
                });
                break;
            case 1:
                defaultWidth = (new byte[]{
                    4, 4, 1, 1, 1, 1, 2, 3, 4, 4,
                    3, 4, 3, 3, 4, 4, 3, 4, 4, 3,
                    5, 4, 4, 4, 4, 4, 4, 3, 4, 4,
                    5, 4, 4, 3, 1, 5, 5, 4, 4, 4,
                    4, 4, 3, 3, 3, 3, 3, 3, 3, 3,
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 3,
                    4, 4, 4, 2, 4, 4, 4, 4, 4, 4,
                    4, 4, 5, 5, 5
                });
                break;
            case 2:
                defaultWidth = (new byte[]{
                    4
                });
                break;
            case 3:
                defaultWidth = (new byte[]{
                    5
                });
                break;
        }
        return defaultWidth;
    }

    private static boolean isValidFont(int i) {
        return i >= 0 && i < FONT_COUNT;
    }

    /**
     * A font counts as loaded only when its image and both tables are present.
     */
    private static boolean isFontLoaded(int i) {
        return isValidFont(i) &&
            fontImages[i] != null &&
            charOffsets[i] != null &&
            charWidths[i] != null;
    }

    /**
     * Returns true whether the font was just loaded or already loaded; fixedWidth takes effect
     * only on the first load.
     */
    public static final boolean loadFont(int i, boolean fixedWidth) {
        if (!isValidFont(i)) {
            return false;
        }
        if (!isFontLoaded(i)) {
            fontImages[i] = GameResources.loadImage(getFontResource(i));
            buildFontTables(i,
                getCharWidths(i),
                getCharSet(i),
                fixedWidth);
        }
        return true;
    }

    /**
     * Clearing any one of the three parts makes isFontLoaded false, so all later text calls for
     * this font fail until it is reloaded.
     */
    public static final boolean unloadFont(int i) {
        if (!isValidFont(i)) {
            return false;
        }
        fontImages[i] = null;
        charOffsets[i] = null;
        charWidths[i] = null;
        return true;
    }

    public static final int getSpaceWidth(int i) {
        if (!isValidFont(i)) {
            return -1;
        } else {
            return spaceWidths[i];
        }
    }

    public static final int getLetterSpacing(int i) {
        if (!isValidFont(i)) {
            return -1;
        } else {
            return letterSpacings[i];
        }
    }

    public static final int getGapFlag(int i) {
        if (!isValidFont(i)) {
            return -1;
        } else {
            return gapFlags[i];
        }
    }

    /**
     * Works from the character set alone, so it does not need the font to be loaded; space is not
     * in any set.
     */
    public static final boolean hasChar(int i, char c) {
        return isValidFont(i) &&
            getCharSet(i).indexOf(c) >= 0;
    }

    public static final Image getFontImage(int i) {
        if (!isFontLoaded(i)) {
            return null;
        } else {
            return fontImages[i];
        }
    }

    public static final int getCharWidth(int i, char c) {
        if (!isFontLoaded(i)) {
            return -1;
        } else {
            return charWidths[i][c];
        }
    }

    public static final int getCharOffset(int i, char c) {
        if (!isFontLoaded(i)) {
            return -1;
        } else {
            return charOffsets[i][c];
        }
    }

    public static final int getLineHeight(int i) {
        if (!isValidFont(i)) {
            return -1;
        } else {
            return lineHeights[i];
        }
    }

    /**
     * Sums glyph width plus gap for each drawable char and the space width for each space, then
     * removes the final gap. For font 0 and "AB" (6 px each, gap 1), this gives 6+1+6+1-1 = 13. An
     * empty string or an unloaded font gives -gap, for example -1.
     */
    public static final int getTextWidth(int i, String s) {
        int j = 0;
        if (isFontLoaded(i)) {
            for (int k = 0; k < s.length(); k++) {
                if (s.charAt(k) == ' ') {
                    j += getSpaceWidth(i);
                } else {
                    int l;
                    // Chars with width 0, meaning not in the set, add nothing, not even a gap.
                    if ((l = getCharWidth(i, s.charAt(k))) > 0) {
                        j += l;
                        j += getGapFlag(i); //межбукв. интервал
                    }
                }
            }
        }
        j -= getGapFlag(i); //"-1":отнять последний интервал после последней буквы
        return j;
    }

    /**
     * Splits on single spaces, so two spaces in a row yield an empty word. Words are packed
     * greedily into lines no wider than j, and each line keeps a trailing space. Returns null for
     * a bad font index and {""} for empty text.
     */
    public static final String[] wrapText(int i, String s, int j) {
        Vector vector;
        if (!isValidFont(i)) {
            return null;
        }
        if (s.length() == 0) {
            return new String[] {
                ""
            };
        }
        vector = new Vector();

        int k = j;
        // The loop ends when indexOf finds no more spaces after the final word is added, or when a
        // trailing space moves l to the end.
        for (int l = 0, i1 = 0; l < s.length() && i1 != -1;) {
            if ((i1 = s.indexOf(' ', l)) != -1) {
                vector.addElement(s.substring(l, i1));
                l = i1 + 1;
            } else {
                vector.addElement(s.substring(l, s.length()));
            }
        }

        int j1 = 0;
        int k1 = 0;
        String as[] = new String[vector.size()];
        int l1 = 0;
        while (l1 < vector.size()) {
            if (as[j1] == null) {
                as[j1] = "";
            }
            String s1 = (String) vector.elementAt(l1);
            // The width includes the word's trailing space, so a word fits only if its space fits
            // too. For example, with limit 30, space 3 and word widths 12, 10 and 8: 15, then 28,
            // then 39 > 30 starts a new line at 11.
            k1 += getTextWidth(i, s1);
            k1 += getSpaceWidth(i);
            // A line that ends with "\n " (a word ending in a newline) forces the next word onto a
            // new line.
            if (k1 > k || as[j1].endsWith("\n ")) {
                // No line is skipped while the current one is still empty, so a first word that is
                // too wide shares that line.
                if (!as[j1].equals("")) {
                    j1++;
                }
                k1 = getTextWidth(i, s1);
                k1 += getSpaceWidth(i);
                as[j1] = s1 + " ";
            } else {
                as[j1] += s1 + " ";
            }
            l1++;
        }
        // Trims the array to the lines actually used.
        String as1[] = new String[j1 + 1];
        System.arraycopy(as, 0, as1, 0, j1 + 1);
        vector.setSize(0);
        return as1;
    }

    public static final boolean drawLines(int i, String strings[],
                                          int x, int y, int start, int numToDraw,
                                          int align, Graphics g) {
        if (!isFontLoaded(i)) {
            return false;
        }
        int totalHeight;
        // Block height covers numToDraw lines with spacing only between them; for font 0 with 3
        // lines, 3*9 + 2*2 = 31. The vertical anchor applies once to the whole block, and the
        // horizontal anchor applies to each line.
        totalHeight = numToDraw * getLineHeight(i) +
            (numToDraw - 1) * getLetterSpacing(i);
        if ((align & Graphics.BOTTOM) != 0) {
            y -= totalHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= totalHeight / 2;
        }
        int curx = x;
        int cury = y;
        // Stops at the end of the array even if fewer than numToDraw lines remain, but the height
        // above still counts numToDraw.
        for (int j = start; j < strings.length && j < start + numToDraw; j++) {
            if ((align & Graphics.RIGHT) != 0) {
                curx -= getTextWidth(i, strings[j]);
            } else if ((align & Graphics.HCENTER) != 0) {
                curx -= getTextWidth(i, strings[j]) / 2;
            }
            drawText(i, strings[j], curx, cury, Graphics.TOP | Graphics.LEFT, g);
            curx = x;
            cury += getLineHeight(i) + getLetterSpacing(i);
        }
        return true;
    }

    public static final boolean drawText(int i, String s, int x, int y,
                                         int align, Graphics g) {
        if (!isFontLoaded(i)) {
            return false;
        }
        int savex = g.getClipX(),
            savey = g.getClipY(),
            savew = g.getClipWidth(),
            saveh = g.getClipHeight();
        int w = 0, offs = 0;
        if ((align & Graphics.BOTTOM) != 0) {
            y -= getLineHeight(i);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= getLineHeight(i) / 2;
        }
        if ((align & Graphics.RIGHT) != 0) {
            x -= getTextWidth(i, s);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= getTextWidth(i, s) / 2;
        }
        int l = s.length();
        for (int k = 0; k < l; k++) {
            char c = s.charAt(k);
            if (hasChar(i, c)) {
                // Clips to this glyph's cell, then draws the whole font image shifted left by the
                // glyph offset, so only the glyph shows at x.
                GameResources.setClip(g, x, y, getCharWidth(i, c), getLineHeight(i));
                offs = getCharOffset(i, c);
                w = y;
                //символ лежит во второй строке картинки шрифта
                if (offs >= getFontImage(i).getWidth()) {
                    offs -= getFontImage(i).getWidth();
                    w -= getLineHeight(i);
                }
                g.drawImage(getFontImage(i), x - offs, w, Graphics.TOP | Graphics.LEFT);
                x += getCharWidth(i, c);
                x += getGapFlag(i);//межбукв. интервал
            } else {
                // Any char without a glyph, including space, advances by the space width with no
                // gap.
                x += getSpaceWidth(i);
            }
        }
        GameResources.setClip(g, savex, savey, savew, saveh);//вернуть старый clip
        return true;
    }

}

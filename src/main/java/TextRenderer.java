/*
 * Lays out a string in one of two bitmap fonts and draws it glyph by glyph from strip images.
 * setText maps each character to a character set and glyph index, packs both into one int and
 * totals the pixel width, loading that font's strips first. draw then unpacks those values and
 * clips to each glyph cell. Line height, letter gap and space width are held per font in parallel
 * arrays indexed by font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    public static final int[] spacing = new int[]{1, 1};
    public static final int[] spaceWidth = new int[]{7, 5};
    /**
     * Font 0 has a single set. Font 1 has four, searched in order, so the first set containing a
     * character wins.
     */
    private static final String[][] charSets = new String[][]{
            {"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ"},
            {"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ",
                    "абвгдежзийклмнопрстуфхцчшщыъьэюя",
                    "1234567890.,!?<>()-\";:*@#+%",
                    "abcdefghijklmnopqrstuvwxyz"}};
    private static Image[][] glyphImages = new Image[][]{
            new Image[1],
            new Image[5]};
    private static int[][] glyphImageCoords = new int[][]{
            new int[]{0, 943},
            new int[]{943, 506, 1449, 433, 1882, 444, 2326, 352}};
    public static final int[] lineHeights = new int[]{19, 15};
    /**
     * For each font and set, entry i is the x of glyph i in its strip and entry i + 1 is its end,
     * so the width is the difference: font 1 'А' spans 0 to 9, nine pixels.
     */
    private static final short[][][] glyphOffsets = new short[][][]{
            new short[][]{{0,
                    12, 23, 34, 44, 57, 67, 83, 92, 103, 114,
                    125, 137, 150, 161, 171, 181, 192, 202, 213, 224,
                    238, 250, 262, 272, 287, 303, 317, 330, 340, 350,
                    365, 376}},
            new short[][]{{0,
                    9, 16, 23, 29, 38, 44, 54, 61, 69, 77,
                    85, 93, 103, 111, 120, 128, 135, 142, 150, 158,
                    168, 177, 186, 193, 203, 214, 224, 233, 240, 247,
                    258, 265},
                    {0,
                            7, 14, 21, 26, 34, 41, 51, 57, 64, 71,
                            78, 85, 94, 101, 108, 115, 122, 128, 134, 142,
                            152, 159, 167, 174, 184, 195, 205, 213, 220, 226,
                            236, 243},
                    {0,
                            5, 12, 19, 26, 33, 40, 48, 55, 62, 69,
                            73, 78, 82, 89, 95, 101, 106, 111, 117, 125,
                            130, 134, 144, 156, 166, 173, 182},
                    {0,
                            7, 14, 20, 27, 34, 40, 47, 54, 58,
                            63, 70, 74, 84, 91, 98, 105, 112, 117, 123,
                            129, 136, 143, 152, 159, 167, 174}}};
    private String text;
    private int[] glyphIndices;
    private int textWidth;
    public int font;

    public TextRenderer(String text, int font) {
        this.setText(text, font);
    }

    /**
     * Loads only strips that are still null, so repeated setText calls for the same font reuse
     * them.
     */
    static void loadImages(int font) {
        for(int i = 0; i < charSets[font].length; ++i) {
            if (glyphImages[font][i] == null) {
                System.out.println("loadFONTImage");
                glyphImages[font][i] = ImageLoader.loadImage(glyphImageCoords[font][i * 2], glyphImageCoords[font][i * 2 + 1], 0);
            }
        }

    }

    public static final int getLineHeightFor(int font) {
        return lineHeights[font];
    }

    public final int getLineHeight() {
        return lineHeights[this.font];
    }

    public final int getTextWidth() {
        return this.textWidth;
    }

    public final String toString() {
        return this.text;
    }

    public final void clear() {
        this.text = null;
        this.glyphIndices = null;
    }

    public final void setText(String newText, int font) {
        this.clear();
        if (newText != null) {
            this.font = font;
            loadImages(font);
            this.text = newText;
            int gap = spacing[font];
            this.glyphIndices = new int[this.text.length()];
            // Starting at minus one gap means the gap added before each character leaves none
            // after the last. 'АБ' in font 1 gives -1 + 1 + 9 + 1 + 7 = 17.
            this.textWidth = -gap;

            for(int i = 0; i < this.glyphIndices.length; ++i) {
                this.textWidth += gap;
                char ch;
                if ((ch = this.text.charAt(i)) == ' ') {
                    this.glyphIndices[i] = -1;
                    this.textWidth += spaceWidth[font];
                } else {
                    int charSet;
                    for(charSet = 0; charSet < charSets[font].length; ++charSet) {
                        this.glyphIndices[i] = charSets[font][charSet].indexOf(ch);
                        if (this.glyphIndices[i] >= 0) {
                            break;
                        }
                    }

                    // A character found in no set is laid out as a space.
                    if (this.glyphIndices[i] < 0) {
                        this.glyphIndices[i] = -1;
                        this.textWidth += spaceWidth[font];
                    } else {
                        this.textWidth += glyphOffsets[font][charSet][this.glyphIndices[i] + 1] - glyphOffsets[font][charSet][this.glyphIndices[i]];
                        // the character set index is packed above the glyph index
                        this.glyphIndices[i] |= charSet << 24;
                    }
                }
            }

        }
    }

    /**
     * Of the anchor, only BOTTOM, HCENTER and RIGHT count; anything else is drawn from the top
     * left.
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        // Clipping to the screen first means the clip saved here, and restored at the end, lies
        // within the screen.
        if (this.text != null) {
            g.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int drawX = x;
            int drawY = y;
            int lineHeight = lineHeights[this.font];
            int gap = spacing[this.font];
            Image image;
            if ((anchor & Graphics.BOTTOM) != 0) {
                drawY = y - lineHeight;
            }

            if ((anchor & Graphics.HCENTER) != 0) {
                drawX = x - (this.textWidth >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                drawX = x - this.textWidth;
            }

            for(int i = 0; i < this.glyphIndices.length; ++i) {
                // Only the -1 marker for spaces and unknown characters is negative, since a packed
                // set number of at most 3 stays positive.
                if ((this.glyphIndices[i] & -65536) < 0) {
                    drawX += spaceWidth[this.font];
                } else {
                    // The set number comes from the top byte and the glyph index from the low 16
                    // bits: '1' in font 1 is set 2, index 0.
                    int charSet = (this.glyphIndices[i] & 0xfff0000) >> 24;
                    image = glyphImages[this.font][charSet];
                    int offset = glyphOffsets[this.font][charSet][this.glyphIndices[i] & 0xffff];
                    int width = glyphOffsets[this.font][charSet][(this.glyphIndices[i] & 0xffff) + 1] - offset;
                    // The clip is the glyph's cell, and shifting the strip left by offset brings
                    // that glyph into it.
                    g.setClip(drawX, drawY, width, lineHeight);
                    if (image != null) {
                        g.drawImage(image, drawX - offset, drawY, Graphics.TOP | Graphics.LEFT);
                    }

                    // Spaces advance above without a gap, while each letter adds the gap after
                    // itself.
                    drawX += width + gap;
                }
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    /**
     * Returns the glyph width plus the gap, or the space width plus the gap for a space or unknown
     * character. Summed over a string, this gives one gap more than setText's total.
     */
    public static final int getCharWidth(char ch, int font) {
        if (ch != ' ') {
            for(int charSet = 0; charSet < charSets[font].length; ++charSet) {
                int index;
                if ((index = charSets[font][charSet].indexOf(ch)) >= 0) {
                    return glyphOffsets[font][charSet][index + 1] - glyphOffsets[font][charSet][index] + spacing[font];
                }
            }
        }

        return spaceWidth[font] + spacing[font];
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Text drawing on the system fonts in GameCanvas.fonts: slot 0 small, 1 medium, 2 large. Each
 * slot draws in a colour of its own, as a font image would: menus draw their text right after
 * filling the background, with the fill colour still set.
 */
public final class TextRenderer {
    /**
     * Indexed by font slot: 0 is black, 1 and 2 are white.
     */
    private static final int[] colours = new int[] {0x000000, 0xFFFFFF, 0xFFFFFF};
    /**
     * Filled at class init from GameCanvas.fonts, so those fonts must exist before TextRenderer is
     * first touched.
     */
    public static int[] fontHeights = new int[] {GameCanvas.fonts[0].getHeight(),
            GameCanvas.fonts[1].getHeight(), GameCanvas.fonts[2].getHeight()};

    public static int textWidth(int font, String s) {
        return GameCanvas.fonts[font].stringWidth(s);
    }

    public static void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
        g.setFont(GameCanvas.fonts[font]);
        g.setColor(colours[font]);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Breaks at '\n' and wraps at the screen width.
     */
    public static void drawText(int font, Graphics g, String s, int x, int y, int lineSpacing,
            int anchor) {
        drawText(font, g, s, x, y, GameCanvas.screenWidth, lineSpacing, anchor);
    }

    public static void drawText(int font, Graphics g, String s, int x, int y, int width,
            int lineSpacing, int anchor) {
        // y is the first line; each later line sits lineSpacing lower.
        String[] lines = GameMidlet.wrapText(s, width, font);
        for (int i = 0; i < lines.length; ++i) {
            drawText(font, g, lines[i], x, y + i * lineSpacing, anchor);
        }
    }

    /**
     * The system fonts need no loading.
     */
    public static void loadFont(int font) {
    }

    /**
     * No-op, as drawText sets the font on every call.
     */
    public static void applyFont(int font) {
    }
}

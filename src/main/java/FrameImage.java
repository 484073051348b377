/*
 * Wraps an LCDUI Image, or a rectangle of one, together with a transform mode, and draws it.
 * Images are decoded from raw bytes, from a packed resource index or from a resource name looked
 * up through ResourceCache. The region constructor, the mirror constructor and split all reuse the
 * source's decoded Image. draw calls drawImage when the whole image is used untransformed and
 * drawRegion otherwise, passing the region's size as it was before any rotation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage
{
    /**
     * Null when decoding failed; region and mirror copies share this one decoded Image.
     */
    private Image       image;
    /**
     * A Sprite transform value passed to drawRegion; 0 means none, and 4 to 7 are the rotations
     * that turn the region sideways.
     */
    private int         drawMode  = 0;
    private int         regionX;
    private int         regionY;
    /**
     * Size as drawn on screen, already swapped for sideways modes; drawRegion wants the unswapped
     * source size, so draw swaps it back.
     */
    public short        width;
    public short        height;
    /**
     * True when only part of the image is used, which forces drawRegion even with no transform.
     */
    public boolean      transformed;

    public FrameImage(byte[] data)
    {
        loadImage(data);
    }

    public FrameImage(int packedIndex)
    {
        loadImage(ResourceCache.loadPackedResource(packedIndex));
    }

    public FrameImage(String path)
    {
        loadImage(ResourceCache.loadResource(path));
    }

    private void loadImage(byte[] data)
    {
        try
        {
            // Any failure, including null data, is swallowed: image stays null and width and
            // height stay 0.
            image     = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        }
        catch (Exception e)
        {
        }
    }

    public FrameImage(FrameImage source, int mirrorMode)
    {
        image       = source.image;
        drawMode    = mirrorMode;
        regionX     = source.regionX;
        regionY     = source.regionY;
        transformed = source.transformed;
        // Example: a 20x40 region drawn with mode 5 reports width 40 and height 20.
        if (mirrorMode >= 4)
        {
            width = source.height;
            height = source.width;
        }
        else
        {
            width = source.width;
            height = source.height;
        }
    }

    public FrameImage(FrameImage source, int regX, int regY, int w, int h)
    {
        width = (short) w;
        height = (short) h;
        image   = source.image;
        regionX = regX;
        regionY = regY;
        // A region equal to the whole source at 0,0 keeps the cheaper drawImage path.
        if (regionX != 0 || regionY != 0 || width != source.width || height != source.height)
        {
            transformed = true;
        }
    }

    public final FrameImage[] split(int columns)
    {
        // Cuts the image into that many columns of full height.
        return splitIntoTiles(width / columns, height);
    }

    private FrameImage[] splitIntoTiles(int tileW, int tileH)
    {
        // Integer division drops leftover pixels: a 100-pixel width cut into 30-pixel tiles gives
        // 3 columns and ignores the last 10. Tiles are filled row by row.
        int columns   = width / tileW;
        int rows      = height / tileH;
        FrameImage[] tiles = new FrameImage[columns * rows];
        int idx       = 0;
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                tiles[idx++] = new FrameImage(this, col * tileW, row * tileH, tileW, tileH);
            }
        }
        return tiles;
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        if (!transformed && drawMode == 0)
        {
            g.drawImage(image, x, y, anchor);
        }
        else if (drawMode >= 4)
        {
            // Passing height then width restores the source region size, since width and height
            // were swapped for this mode.
            g.drawRegion(image, regionX, regionY, height, width, drawMode, x, y, anchor);
        }
        else
        {
            g.drawRegion(image, regionX, regionY, width, height, drawMode, x, y, anchor);
        }
    }

    public final void draw(Graphics g, int x, int y)
    {
        if (!transformed && drawMode == 0)
        {
            // drawImage treats anchor 0 as top-left.
            g.drawImage(image, x, y, 0);
        }
        else if (drawMode >= 4)
        {
            // The same corner the plain drawImage call uses.
            g.drawRegion(image, regionX, regionY, height, width, drawMode, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawRegion(image, regionX, regionY, width, height, drawMode, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}

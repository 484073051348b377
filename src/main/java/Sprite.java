/*
 * Builds an animated sprite from a .sg description and its image data, both found through
 * ResourceCache, then steps and draws its animation. A frame is a list of parts, each an index
 * into frames with an x,y offset, and a sequence is a list of frame numbers with a duration per
 * step. advance moves frameIndex through the current sequence, repeating it by repeatCount or
 * passing through a chain of sequences, and paint draws the frame it points at. When GameLevel
 * reports a swamp, paintFrame treats the player's sprite specially, clipping and lowering it.
 * Without a .sg, the sprite is a single image shown as one 100-unit frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    /**
     * Set after loading; paintFrame compares it with the player's sprite name.
     */
    public String        name;
    /**
     * The derived images; every part index refers into this array.
     */
    public FrameImage[]  frames;
    /**
     * For each sprite frame, the frames indices of its parts; partOffsetX and partOffsetY hold
     * each part's offset at the same positions.
     */
    public short[][]     partFrameIds;
    public short[][]     partOffsetX;
    public short[][]     partOffsetY;
    /**
     * For each sequence, the sprite frame numbers to show in order; frameDurations holds each
     * step's duration in the same shape.
     */
    public byte[][]      sequences;
    public short[][]     frameDurations;
    public int           sequence = 0;
    /**
     * The step list of the playing sequence, the same array as sequences[sequence].
     */
    public byte[]        currentFrames;
    /**
     * Position within chain of the sequence now playing.
     */
    public int           nextSequenceIndex;
    public boolean       loopChain;
    /**
     * When non-null, advance plays these sequence numbers in turn, each once, instead of using
     * repeatCount.
     */
    public byte[]        chain;
    public int           frameIndex;
    public int           offsetX;
    public int           offsetY;
    /**
     * Plays left of the current sequence: 1 stops on its last frame, a larger value rewinds and
     * counts down, and 0 or less loops without end.
     */
    public int           repeatCount     = 1;
    /**
     * Set when playback holds on the last frame; advance then does nothing until setSequence
     * clears it.
     */
    public boolean       finished;
    /**
     * Time carried into the current step, in the same units as frameDurations.
     */
    public int           elapsed;
    /**
     * Set each time an unchained sequence reaches its end; only setSequence clears it.
     */
    public boolean       frameWrapped;
    /**
     * The x, y, width and height of the box covering every part and every non-empty frame box of
     * all frames, rescaled by GameLevel.fromScreen when tileScale is set.
     */
    public short[]       bounds;
    /**
     * For each frame, an optional x, y, width, height box; all zero when the file gives none or
     * gives a 1x1 box.
     */
    public short[][]     frameRects;
    /**
     * bounds before rescaling; the very same array as bounds when no rescaling was done.
     */
    public short[]       rawBounds;
    /**
     * A list of x,y points read from the file after the frames, rescaled like frameRects.
     */
    public short[]       partXs;
    public short[]       partYs;
    public boolean       visible         = true;

    /**
     * Reads name.sg, fills target and returns its frames. In read order the file holds a format
     * byte, a wide-coordinates flag, a 16-bit image count, the images, a 16-bit count of derived
     * images, then the frame count, each frame's parts and optional box, the point list and the
     * sequences. Wide coordinates are 16-bit signed and narrow ones are one signed byte.
     */
    private static FrameImage[] loadSprite(String name, Sprite target, boolean tileScale)
    {
        try
        {
            InputStream spgIn = null;
            DataInputStream dataIn = null;
            try
            {
                spgIn = new ByteArrayInputStream(
                            ResourceCache.loadResource(name + ".sg"));
                dataIn = new DataInputStream(spgIn);
            }
            catch (Exception e)
            {
            }
            // Reached when loadResource found no .sg: the ByteArrayInputStream constructor fails
            // on null bytes, which leaves spgIn null.
            if (spgIn == null)
            {
                FrameImage[] images = { new FrameImage(name + ".png") };
                if (target != null)
                {
                    target.frames         = images;
                    // One frame made of one part, image 0 at offset 0,0, shown by one sequence for
                    // 100 units.
                    target.partFrameIds  = new short[][] { new short[] { 0 } };
                    target.partOffsetX   = new short[][] { new short[] { 0 } };
                    target.partOffsetY   = new short[][] { new short[] { 0 } };
                    target.sequences = new byte[][] { new byte[] { 0 } };
                    target.frameDurations = new short[][] { new short[] { 100 } };
                    target.currentFrames               = target.sequences[0];
                    target.frames      = images;
                }
                return images;
            }
            int format   = dataIn.read();
            boolean wideCoords = dataIn.readBoolean();
            int totalFrames   = dataIn.readShort();
            FrameImage[] images = new FrameImage[totalFrames];

            // Format 1 cuts frames out of the single sheet name.png; any other format loads each
            // frame as its own packed image by hash.
            if (format == 1)
            {
                if (totalFrames > 0)
                {
                    FrameImage sheet = new FrameImage(name + ".png");
                    // An optional pool of separate images, loaded by hash, that frames can use
                    // instead of a cut from the sheet.
                    int sheetCount = dataIn.read();
                    FrameImage[] poolSheets = null;
                    if (sheetCount > 0)
                    {
                        poolSheets = new FrameImage[sheetCount];
                        for (int s = 0; s < sheetCount; s++)
                        {
                            poolSheets[s] = loadFrame(dataIn.readInt());
                        }
                    }
                    for (int f = 0; f < totalFrames; f++)
                    {
                        int poolIndex = -1;
                        if (sheetCount > 0)
                        {
                            // Signed byte: -1 means cut from the sheet, and any other value picks
                            // from the pool.
                            poolIndex = dataIn.readByte();
                        }
                        if (poolIndex == -1)
                        {
                            int sx, sy, sw, sh;
                            // Byte coordinates only cover 0 to 255, so a sheet of 256 or more
                            // pixels in either direction stores its rectangles as 16-bit values.
                            if (sheet.width < 256 && sheet.height < 256)
                            {
                                sx = dataIn.read();
                                sy = dataIn.read();
                                sw = dataIn.read();
                                sh = dataIn.read();
                            }
                            else
                            {
                                sx = dataIn.readShort();
                                sy = dataIn.readShort();
                                sw = dataIn.readShort();
                                sh = dataIn.readShort();
                            }
                            images[f] = new FrameImage(sheet, sx, sy, sw, sh);
                        }
                        else
                        {
                            images[f] = poolSheets[poolIndex];
                        }
                    }
                }
            }
            else
            {
                for (int f = 0; f < totalFrames; f++)
                {
                    images[f] = loadFrame(dataIn.readInt());
                }
            }

            // Each derived image pairs a loaded image with a draw mode. These become target.frames
            // and the return value, so part indices refer to them, not to images.
            int derivedCount = dataIn.readShort();
            FrameImage[] derived = new FrameImage[derivedCount];
            for (int d = 0; d < derivedCount; d++)
            {
                int srcIndex = dataIn.read();
                int drawMode = dataIn.read();
                // srcIndex is read unsigned, so at most 256 images can be referenced.
                derived[d] = new FrameImage(images[srcIndex], drawMode);
            }

            System.gc();
            if (target != null)
            {
                target.frames = derived;
                // Counts and part indices read straight from spgIn stay in file order with dataIn,
                // because DataInputStream reads its source without buffering.
                int spriteFrameCount    = spgIn.read();
                target.partFrameIds  = new short[spriteFrameCount][];
                target.partOffsetX   = new short[spriteFrameCount][];
                target.partOffsetY   = new short[spriteFrameCount][];
                // Each entry starts as four zeros, which frames without a box keep.
                target.frameRects    = new short[spriteFrameCount][4];
                target.bounds        = new short[4];
                // Running extremes of the union box, widened by each part and each non-empty frame
                // box.
                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;

                for (int sf = 0; sf < spriteFrameCount; sf++)
                {
                    int partCount = spgIn.read();
                    target.partFrameIds[sf]  = new short[partCount];
                    target.partOffsetX[sf]   = new short[partCount];
                    target.partOffsetY[sf]   = new short[partCount];

                    for (int p = 0; p < partCount; p++)
                    {
                        int partFrame = spgIn.read();
                        short px, py;
                        if (wideCoords)
                        {
                            px = dataIn.readShort();
                            py = dataIn.readShort();
                        }
                        else
                        {
                            px = dataIn.readByte();
                            py = dataIn.readByte();
                        }
                        target.partFrameIds[sf][p] = (short) partFrame;
                        target.partOffsetX[sf][p]  = px;
                        target.partOffsetY[sf][p]  = py;
                        if (px < minX)
                        {
                            minX = px;
                        }
                        // Part width comes from the derived image, so it is already swapped for
                        // sideways modes.
                        int right = px + target.frames[partFrame].width;
                        if (right > maxX)
                        {
                            maxX = right;
                        }
                        if (py < minY)
                        {
                            minY = py;
                        }
                        int bottom = py + target.frames[partFrame].height;
                        if (bottom > maxY)
                        {
                            maxY = bottom;
                        }
                    }

                    // A flag byte per frame says whether a box follows.
                    boolean hasRect = dataIn.readBoolean();
                    if (hasRect)
                    {
                        target.frameRects[sf] = new short[4];
                        if (wideCoords)
                        {
                            target.frameRects[sf][0] = dataIn.readShort();
                            target.frameRects[sf][1] = dataIn.readShort();
                            target.frameRects[sf][2] = dataIn.readShort();
                            target.frameRects[sf][3] = dataIn.readShort();
                        }
                        else
                        {
                            // Narrow boxes keep x and y signed but read width and height unsigned,
                            // 0 to 255.
                            target.frameRects[sf][0] = dataIn.readByte();
                            target.frameRects[sf][1] = dataIn.readByte();
                            target.frameRects[sf][2] = (short) dataIn.read();
                            target.frameRects[sf][3] = (short) dataIn.read();
                        }
                        // A 1x1 box marks no box: it is zeroed and left out of bounds.
                        if (target.frameRects[sf][2] == 1 && target.frameRects[sf][3] == 1)
                        {
                            target.frameRects[sf][2] = 0;
                            target.frameRects[sf][3] = 0;
                        }
                        else
                        {
                            if (target.frameRects[sf][0] < minX)
                            {
                                minX = target.frameRects[sf][0];
                            }
                            int right = target.frameRects[sf][0] + target.frameRects[sf][2];
                            if (right > maxX)
                            {
                                maxX = right;
                            }
                            if (target.frameRects[sf][1] < minY)
                            {
                                minY = target.frameRects[sf][1];
                            }
                            int bottom = target.frameRects[sf][1] + target.frameRects[sf][3];
                            if (bottom > maxY)
                            {
                                maxY = bottom;
                            }
                        }
                        // Rescaling happens after bounds were widened, so bounds are gathered from
                        // unscaled values.
                        if (tileScale)
                        {
                            target.frameRects[sf][0] = (short) GameLevel.fromScreen(target.frameRects[sf][0]);
                            target.frameRects[sf][1] = (short) GameLevel.fromScreen(target.frameRects[sf][1]);
                            target.frameRects[sf][2] = (short) GameLevel.fromScreen(target.frameRects[sf][2]);
                            target.frameRects[sf][3] = (short) GameLevel.fromScreen(target.frameRects[sf][3]);
                        }
                    }
                }
                // Example: parts at x -10 with width 20 and at x 5 with width 30 give minX -10 and
                // maxX 35, so bounds[0] is -10 and bounds[2] is 45.
                target.bounds[0] = (short) minX;
                target.bounds[1] = (short) minY;
                target.bounds[2] = (short) (maxX - minX);
                target.bounds[3] = (short) (maxY - minY);
                if (tileScale)
                {
                    // A copy keeps the unscaled box before bounds is rescaled in place.
                    target.rawBounds = new short[4];
                    for (int b = 0; b < 4; b++)
                    {
                        target.rawBounds[b] = target.bounds[b];
                    }
                    target.bounds[0] = (short) GameLevel.fromScreen(target.bounds[0]);
                    target.bounds[1] = (short) GameLevel.fromScreen(target.bounds[1]);
                    target.bounds[2] = (short) GameLevel.fromScreen(target.bounds[2]);
                    target.bounds[3] = (short) GameLevel.fromScreen(target.bounds[3]);
                }
                else
                {
                    target.rawBounds = target.bounds;
                }

                // The point count is one unsigned byte.
                int partPointCount = dataIn.read();
                target.partXs = new short[partPointCount];
                target.partYs = new short[partPointCount];
                for (int pp = 0; pp < partPointCount; pp++)
                {
                    if (wideCoords)
                    {
                        target.partXs[pp] = dataIn.readShort();
                        target.partYs[pp] = dataIn.readShort();
                    }
                    else
                    {
                        target.partXs[pp] = dataIn.readByte();
                        target.partYs[pp] = dataIn.readByte();
                    }
                    if (tileScale)
                    {
                        target.partXs[pp] = (short) GameLevel.fromScreen(target.partXs[pp]);
                        target.partYs[pp] = (short) GameLevel.fromScreen(target.partYs[pp]);
                    }
                }

                int seqCount = dataIn.read();
                // With no sequences in the file, one is made that shows every frame in order for
                // 100 each: 3 frames give steps {0,1,2} with durations {100,100,100}.
                if (seqCount == 0)
                {
                    target.sequences = new byte[1][spriteFrameCount];
                    target.frameDurations          = new short[1][spriteFrameCount];
                    for (int s = 0; s < spriteFrameCount; s++)
                    {
                        target.sequences[0][s] = (byte) s;
                        target.frameDurations[0][s]          = 100;
                    }
                }
                else
                {
                    target.sequences = new byte[seqCount][];
                    target.frameDurations          = new short[seqCount][];
                    for (int s = 0; s < seqCount; s++)
                    {
                        int seqLen = dataIn.read();
                        target.sequences[s] = new byte[seqLen];
                        target.frameDurations[s]          = new short[seqLen];
                        for (int q = 0; q < seqLen; q++)
                        {
                            // Each step is a signed frame byte followed by a 16-bit duration.
                            byte frameVal = dataIn.readByte();
                            short dur     = dataIn.readShort();
                            target.sequences[s][q] = frameVal;
                            target.frameDurations[s][q] = dur;
                        }
                    }
                }
                // Playback starts on sequence 0, matching the initial value of sequence.
                target.currentFrames = target.sequences[0];
            }
            spgIn.close();
            return derived;
        }
        catch (Exception e)
        {
            // Any read failure prints the trace and returns null, and target may then be filled
            // only in part.
            ExceptionPrinter.printException(e);
            return null;
        }
    }

    /**
     * findPackedIndex searches only the pack ResourceCache has open. A hash absent there gives
     * null bytes, which FrameImage swallows, leaving an image that is null with size 0.
     */
    private static FrameImage loadFrame(int hash) throws Exception
    {
        return new FrameImage(
                         ResourceCache.loadPackedResource(
                             ResourceCache.findPackedIndex(hash)));
    }

    /**
     * loadSprite fills this object's fields directly, so its return value is not needed here.
     */
    private Sprite(String name, boolean tileScale)
    {
        loadSprite(name, this, tileScale);
        this.name = name;
    }

    public Sprite(String name)
    {
        this(name, false);
    }

    /**
     * Sum of the step durations: {100, 50, 100} gives 250.
     */
    public final int getSequenceDuration(int seq)
    {
        int total = 0;
        for (int i = 0; i < sequences[seq].length; i++)
        {
            total += frameDurations[seq][i];
        }
        return total;
    }

    /**
     * Restarts playback of seq from its first step. chain and nextSequenceIndex are left alone,
     * which lets advance call this while stepping through a chain.
     */
    public final void setSequence(int seq, int repeat)
    {
        frameIndex   = 0;
        elapsed = 0;
        sequence = seq;
        currentFrames               = sequences[sequence];
        repeatCount      = repeat;
        finished        = false;
        frameWrapped = false;
    }

    /**
     * Adds delta and steps forward while the time covers the step duration, carrying the
     * remainder: with 100 per step, elapsed 0 and delta 250, it moves two steps and keeps 50.
     */
    public final void advance(int delta)
    {
        if (finished)
        {
            return;
        }
        elapsed += delta;
        // the duration of the frame current on entry is used for every step
        short dur = frameDurations[sequence][frameIndex];
        while (elapsed >= dur)
        {
            elapsed -= dur;
            frameIndex++;
            // Past the last step: a chain moves on to its next sequence, and otherwise repeatCount
            // decides.
            if (frameIndex >= currentFrames.length)
            {
                if (chain != null)
                {
                    nextSequenceIndex++;
                    if (nextSequenceIndex >= chain.length)
                    {
                        // A looping chain starts over at its first sequence.
                        if (loopChain)
                        {
                            nextSequenceIndex = 0;
                            setSequence(chain[nextSequenceIndex], 1);
                        }
                        else
                        {
                            // A finished non-looping chain clears chain and holds the last frame
                            // of its final sequence.
                            chain  = null;
                            frameIndex   = currentFrames.length - 1;
                            finished = true;
                        }
                    }
                    else
                    {
                        setSequence(chain[nextSequenceIndex], 1);
                    }
                }
                else
                {
                    // Example: repeat 3 plays the sequence three times, and after the third end it
                    // holds the last frame and sets finished.
                    if (repeatCount > 1)
                    {
                        frameIndex = 0;
                        repeatCount--;
                    }
                    else if (repeatCount <= 0)
                    {
                        frameIndex = 0;
                    }
                    else
                    {
                        frameIndex   = currentFrames.length - 1;
                        finished = true;
                    }
                    // Set at every end of an unchained sequence, including the final one.
                    frameWrapped = true;
                }
            }
        }
    }

    /**
     * Draws the parts of sprite frame frameIdx at drawX,drawY plus this sprite's offsets, and raw
     * converts those offsets through GameLevel.toPixels first. When GameLevel.inSwamp is set and
     * this sprite has the player's sprite name, it may hide the sprite, clip it to a box around
     * the player, kill the player, or draw it lowered by swampCounter.
     */
    private void paintFrame(Graphics g, int frameIdx, int drawX, int drawY, boolean raw)
    {
        if (!visible)
        {
            return;
        }
        // Matching is by name, so any sprite loaded from the player's file takes this path.
        if (GameLevel.inSwamp && name.equals(GameLevel.player.sprite.name))
        {
            // Past 50, or while playerDown is set, nothing is drawn.
            if (GameLevel.swampTimer > 50 || GameLevel.playerDown)
            {
                return;
            }
            // The player's offsets and size are shifted right by 8 to get pixels: an offset of
            // 2560 adds 10.
            int shadowX = drawX + offsetX + (GameLevel.player.offsetX >> 8);
            int shadowY = drawY + offsetY + (GameLevel.player.offsetY >> 8);
            int shadowW = GameLevel.player.width >> 8;
            int shadowH = GameLevel.player.height >> 8;
            if (GameLevel.player.type == 0)
            {
                // When flags[1] is neither 0 nor 4, the clip starts 5 pixels higher; type 1 also
                // widens it by 15, and type 2 always uses a larger box.
                if (GameLevel.player.flags[1] != 0 && GameLevel.player.flags[1] != 4)
                {
                    GameMidlet.setClipRect(g, shadowX, shadowY - 5, shadowW, shadowH);
                }
                else
                {
                    GameMidlet.setClipRect(g, shadowX, shadowY, shadowW, shadowH);
                }
            }
            else if (GameLevel.player.type == 1)
            {
                if (GameLevel.player.flags[1] != 0 && GameLevel.player.flags[1] != 4)
                {
                    GameMidlet.setClipRect(g, shadowX, shadowY - 5, shadowW + 15, shadowH);
                }
                else
                {
                    GameMidlet.setClipRect(g, shadowX, shadowY, shadowW, shadowH);
                }
            }
            else if (GameLevel.player.type == 2)
            {
                if (GameLevel.player.flags[1] != 0 && GameLevel.player.flags[1] != 4)
                {
                    GameMidlet.setClipRect(g, shadowX - 5, shadowY - 15, shadowW + 10, shadowH + 8);
                }
                else
                {
                    GameMidlet.setClipRect(g, shadowX - 5, shadowY - 15, shadowW + 10, shadowH + 8);
                }
            }
            // At exactly 50 the player is killed and this paint draws nothing.
            if (GameLevel.swampTimer == 50)
            {
                GameLevel.killPlayer();
                return;
            }
        }
        if (raw)
        {
            drawX = drawX + GameLevel.toPixels(offsetX);
            drawY = drawY + GameLevel.toPixels(offsetY);
        }
        else
        {
            drawX = drawX + offsetX;
            drawY = drawY + offsetY;
        }
        short[] partFrames = partFrameIds[frameIdx];
        short[] partOffX = partOffsetX[frameIdx];
        short[] partOffY = partOffsetY[frameIdx];
        if (!GameLevel.playerDown && GameLevel.inSwamp
                && name.equals(GameLevel.player.sprite.name))
        {
            // Parts are drawn from last to first, so part 0 ends up on top.
            for (int i = partFrames.length - 1; i >= 0; i--)
            {
                if ((GameLevel.player.flags[1] != 0 && GameLevel.player.flags[1] != 4)
                        || GameLevel.player.type == 2)
                {
                    // Lowered by swampCounter shifted right by 8, so a counter of 512 sinks the
                    // part 2 pixels.
                    frames[partFrames[i]].draw(g, drawX + partOffX[i], drawY + partOffY[i] + (GameLevel.swampCounter >> 8));
                }
                else
                {
                    frames[partFrames[i]].draw(g, drawX + partOffX[i], drawY + partOffY[i]);
                }
            }
            // Each paint adds to swampCounter; its value shifted right by 8 is the vertical bob in
            // pixels, so 112 per paint adds one pixel about every 2.3 paints.
            if (GameLevel.player.type == 0)
            {
                GameLevel.swampCounter += 112;
            }
            else if (GameLevel.player.type == 1)
            {
                GameLevel.swampCounter += 63;
            }
            else if (GameLevel.player.type == 2)
            {
                GameLevel.swampCounter += 84;
            }
            // Undoes the clip set above once the parts are drawn.
            GameMidlet.restoreClip(g);
        }
        else
        {
            for (int i = partFrames.length - 1; i >= 0; i--)
            {
                frames[partFrames[i]].draw(g, drawX + partOffX[i], drawY + partOffY[i]);
            }
        }
    }

    /**
     * Maps frameIndex through the current sequence to a sprite frame, and an empty sequence draws
     * nothing. The offsets are added without conversion.
     */
    public final void paint(Graphics g, int x, int y)
    {
        if (currentFrames.length != 0)
        {
            paintFrame(g, currentFrames[frameIndex], x, y, false);
        }
    }

}

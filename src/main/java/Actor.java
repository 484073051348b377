/*
 * Models a movable game entity on an 8-pixel tile map, keeping position, speed, size and offsets
 * in fixed point with 8 fractional bits and copying the whole-pixel position into its sprite. Each
 * update applies velocity on the X axis and then the Y axis, undoing a step that leaves the map
 * and resolving overlaps with blocked tiles and then with other visible actors. After movement,
 * update hands off by category to facing and animation logic, leader following, or dialog-box
 * easing. render advances the sprite, resizes the collision box from the current frame and paints
 * it, adding a word-wrapped dialog box for category 5 actors. All actors share the static world
 * for map, player, camera and actor-list lookups, and initFlags must run before update, setText or
 * render.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Shared by every actor; update, collision and rendering read map size, tiles, the player and
     * the visible actor list from it, so it must be set before any actor updates.
     */
    public static GameLevel world;
    public int category;
    public int lastDirection;
    public byte[] flags;
    public int[] values;
    public int[][] frames;
    public int[][][] scripts;
    public boolean[] toggles;
    public String[][] textLines;
    /**
     * Fixed point with 256 units per pixel, so posX >> 8 is the pixel column and (posX >> 8) / 8
     * the tile column.
     */
    public int posX, posY;
    /**
     * Units added to posX/posY per update; 256 moves one pixel.
     */
    public int speedX, speedY;
    /**
     * One-shot velocity folded into speedX/speedY at the next update.
     */
    public int pendingVelX, pendingVelY;
    public int health;
    public int type;
    public Sprite sprite;
    /**
     * Set by setSize to minus half the width and height, so posX/posY is the centre of the
     * collision box; the pushback in resolveCollision depends on this centring.
     */
    public int offsetX, offsetY;
    /**
     * Collision box size in fixed point; a zero side means the actor overlaps nothing.
     */
    public int width, height;

    /**
     * Takes fixed-point coordinates directly, unlike fromPixels.
     */
    public static Actor create(final int x, final int y)
    {
        return new Actor(x, y);
    }

    public static Actor fromPixels(final int x, final int y)
    {
        // Example: pixel (10, 3) becomes (2560, 768).
        return new Actor(x << 8, y << 8);
    }

    public static Actor createAtTile(final int tileRow, final int tileCol)
    {
        // Places the actor at the centre of a tile, taking row before column: row 2, col 5 gives
        // pixel (44, 20).
        return fromPixels(tileCol * 8 + 4, tileRow * 8 + 4);
    }

    /**
     * lastDirection starts at -1 so the first direction change always refreshes the sprite frame.
     */
    public Actor()
    {
        lastDirection = -1;
        health = 4;
    }

    private Actor(final int x, final int y)
    {
        // Runs the default constructor first so lastDirection and health are set before
        // positioning.
        this();
        setPosX(x);
        setPosY(y);
    }

    public final void setPosX(final int x)
    {
        posX = x;
        // The sprite is optional; when present its offset holds the truncated whole-pixel
        // position.
        if(sprite != null)
            sprite.offsetX = posX >> 8;
    }

    public final void setPosY(final int y)
    {
        posY = y;
        if(sprite != null)
            sprite.offsetY = posY >> 8;
    }

    public final void setTileY(int tileRow)
    {
        // Same tile-centre formula as createAtTile; the shift binds looser than +, so this is (8 *
        // row + 4) << 8.
        setPosY(8 * tileRow + 4 << 8);
    }

    public final void setTileX(final int tileCol)
    {
        setPosX(8 * tileCol + 4 << 8);
    }

    public final void setTile(final int tileRow, final int tileCol)
    {
        setTileY(tileRow);
        setTileX(tileCol);
    }

    /**
     * Re-applies the current position so an attached sprite picks it up, for example after a
     * sprite is assigned.
     */
    public final void snapToPosition()
    {
        setPosX(posX);
        setPosY(posY);
    }

    private void moveX(final int dx)
    {
        setPosX(posX + dx);
    }

    private void moveY(final int dy)
    {
        setPosY(posY + dy);
    }

    public final int getTileY()
    {
        return tileYAt(0);
    }

    private int tileYAt(final int dy)
    {
        // dy is fixed point and added before shifting; the division truncates toward zero, so a
        // slightly negative position still reads as tile 0.
        return (posY + dy >> 8) / 8;
    }

    public final int getTileX()
    {
        return (posX >> 8) / 8;
    }

    /**
     * Top-left corner of the collision box in fixed point, since offsetX is minus half the width.
     */
    public final int drawX()
    {
        return posX + offsetX;
    }

    public final int drawY()
    {
        return posY + offsetY;
    }

    /**
     * Must run before update, setText or rendering, because they index these arrays without null
     * checks. values and flags mean one thing during movement and another for a dialog actor
     * (category 5).
     */
    public final void initFlags()
    {
        flags = new byte[10];
        values = new int[6];
        frames = new int[1][];
        scripts = new int[1][][];
        toggles = new boolean[3];
        textLines = new String[1][];
    }

    public final void update()
    {
        // While observing, only the observer actor moves; every other actor skips the whole
        // update.
        if(world.observing && this != world.observer)
            return;
        // Pending velocity is added once, then cleared, so it acts as a one-frame impulse on top
        // of speedX/speedY.
        speedX += pendingVelX;
        speedY += pendingVelY;
        pendingVelY = pendingVelX = 0;
        // For category 1 actors of type 2 or lower, values[2] and values[3] record the position
        // from before this frame's movement.
        if(category == 1 && type <= 2)
        {
            values[2] = posX;
            values[3] = posY;
        }
        // X is moved and resolved before Y. Keeping the axes separate lets the actor slide along a
        // wall instead of stopping dead. Actors of types 0, 1, 2 and 4 are resolved even when speedX
        // is 0, so something overlapping them still gets pushed out.
        if((category != 5 && (speedX != 0 || type == 0 || type == 1 || type == 2 || type == 4)))
        {
            moveX(speedX);
            // The step is undone when the centre lands on or beyond a map edge; type -1 actors are
            // exempt and may leave the map.
            if(type != -1 && (posX <= 0 || posX >= world.mapPixelWidth << 8))
                moveX(-speedX);
            // Collision runs only when the screen is not scrolling and cheatActive is off. Tiles are
            // resolved first, then other actors. Type 6 actors skip the actor pass.
            if((type == 0 || type == 1 || type == 2 || type == 4 || type == 6 || type == 4) && world.scrollSpeed == 0 && !GameMidlet.cheatActive)
            {
                resolveCollision(0, 0);
                if(type != 6)
                    resolveCollision(0, 1);
            }
        }
        // Same pattern for the Y axis, starting from the X position already resolved above.
        if((category != 5 && (speedY != 0 || type == 0 || type == 1 || type == 2 || type == 4)))
        {
            moveY(speedY);
            if(type != -1 && (posY <= 0 || posY >= world.mapPixelHeight << 8))
                moveY(-speedY);
            if((type == 0 || type == 1 || type == 2 || type == 4 || type == 6 || type == 4) && world.scrollSpeed == 0 && !GameMidlet.cheatActive)
            {
                resolveCollision(1, 0);
                if(type != 6)
                    resolveCollision(1, 1);
            }
        }
        // Only one of the three behaviours runs; category 2 follows the leader only while its
        // sprite is visible, so such an actor needs a sprite.
        if(category == 1)
            updateDirection();
        else
        if(category == 5)
            easeTowardTarget();
        else
        if(category == 2 && sprite.visible)
            followLeader();
    }

    /**
     * Runs for category 1 actors after movement: lets the player read input, handles push blocks
     * (type 4), pins the swamp overlays to the player, drives the free observer actor, then
     * derives a facing from speed and refreshes the animation when it changes.
     */
    private void updateDirection()
    {
		if(this == world.player) {
			// Called after this frame's movement has already been applied.
			world.handleInput();
		}
        // Type 8 keeps whatever facing and frame it has.
        if (type == 8) {
			return;
		}
        // A moving type 4 actor halts and clears world.pushing unless the player is a moving type
        // 0 actor facing the same way and standing beside it; the two booleans below test that.
        if(world.player != null && type == 4)
        {
            if(isMoving())
            {
                // stop unless the player stands beside this actor and keeps pushing it the same way
                boolean notBesideHorizontally = world.player.flags[1] != 0 && world.player.flags[1] != 4 || world.player.sprite.offsetX <= sprite.offsetX + world.toPixels(offsetX >> 8) || world.player.sprite.offsetX >= sprite.offsetX + world.toPixels(offsetX >> 8) + world.toPixels(width >> 8) || Math.abs(world.player.sprite.offsetY - sprite.offsetY) >= 32;
                boolean notBeside = notBesideHorizontally && (world.player.flags[1] != 6 && world.player.flags[1] != 2 || world.player.sprite.offsetY <= sprite.offsetY + world.toPixels(offsetY >> 8) || world.player.sprite.offsetY >= sprite.offsetY + world.toPixels(offsetY >> 8) + world.toPixels(height >> 8) || Math.abs(world.player.sprite.offsetX - sprite.offsetX) >= 32);
                if(notBeside || world.player.type != 0 || !world.player.isMoving() || flags[1] != world.player.flags[1])
                {
                    stop();
                    world.pushing = false;
                }
            } else
            {
                // A resting type 4 actor also clears the pushing flag.
                world.pushing = false;
            }
            return;
        }
        // In the swamp, the left overlay (type 6) copies the player's position and drags the right
        // and front overlays with it.
        if(type == 6 && world.inSwamp && this == world.swampLeft)
        {
            setPosX(world.player.posX);
            setPosY(world.player.posY);
            world.swampRight.setPosX(posX);
            world.swampRight.setPosY(posY);
            world.swampFront.setPosX(posX);
            world.swampFront.setPosY(posY);
        }
        if(this == world.observer && world.observing)
        {
            // Key 4 and key 8 set a horizontal speed of -640 or 640 (2.5 pixels per update), keys
            // 1 and 2 do the same vertically, and releasing both keys of an axis stops it.
            if(GameMidlet.isKeyDown(4))
                speedX = -640;
            if(GameMidlet.isKeyDown(8))
                speedX = 640;
            if(!GameMidlet.isKeyDown(4) && !GameMidlet.isKeyDown(8))
                speedX = 0;
            if(GameMidlet.isKeyDown(1))
                speedY = -640;
            if(GameMidlet.isKeyDown(2))
                speedY = 640;
            if(!GameMidlet.isKeyDown(1) && !GameMidlet.isKeyDown(2))
                speedY = 0;
            // Clamps the observer so its centre stays at least half a screen from each map edge;
            // with a 240-pixel screen width, pixel X stays at 120 or more.
            if(posX >> 8 < GameCanvas.screenWidth / 2)
                setPosX(GameCanvas.screenWidth / 2 << 8);
            if(world.mapPixelWidth - (posX >> 8) < GameCanvas.screenWidth / 2)
                setPosX(world.mapPixelWidth - GameCanvas.screenWidth / 2 << 8);
            if(posY >> 8 < GameCanvas.screenHeight / 2)
                setPosY(GameCanvas.screenHeight / 2 << 8);
            if(world.mapPixelHeight - (posY >> 8) < GameCanvas.screenHeight / 2)
                setPosY(world.mapPixelHeight - GameCanvas.screenHeight / 2 << 8);
        }
        // -1 means no clear facing: diagonal motion, no motion, or a speed of exactly 256 on the
        // moving axis.
        int dir = -1;
        if(speedX < 0 && speedY == 0 && speedX != -256)
        {
            dir = 6;
            // Sideways movement in the swamp shows the left and right overlays and hides the front
            // one.
            if(this == world.player && world.inSwamp)
            {
                world.swampFront.sprite.visible = false;
                world.swampLeft.sprite.visible = true;
                world.swampRight.sprite.visible = true;
            }
        } else
        if(speedX > 0 && speedY == 0 && speedX != 256)
        {
            dir = 2;
            if(this == world.player && world.inSwamp)
            {
                world.swampFront.sprite.visible = false;
                world.swampLeft.sprite.visible = true;
                world.swampRight.sprite.visible = true;
            }
        } else
        if(speedY < 0 && speedX == 0 && speedY != -256)
        {
            dir = 0;
            // Vertical movement re-aligns the overlays' Y with the player and, unless the player
            // is type 2, shows only the front overlay.
            if(this == world.player && world.inSwamp)
            {
                world.swampFront.setPosY(world.player.posY);
                world.swampLeft.setPosY(world.player.posY);
                world.swampRight.setPosY(world.player.posY);
                if(world.player.type != 2)
                {
                    world.swampFront.sprite.visible = true;
                    world.swampLeft.sprite.visible = false;
                    world.swampRight.sprite.visible = false;
                }
            }
        } else
        if(speedY > 0 && speedX == 0 && speedY != 256)
        {
            dir = 4;
            if(this == world.player && world.inSwamp)
            {
                world.swampFront.setPosY(world.player.posY);
                world.swampLeft.setPosY(world.player.posY);
                world.swampRight.setPosY(world.player.posY);
                if(world.player.type != 2)
                {
                    world.swampFront.sprite.visible = true;
                    world.swampLeft.sprite.visible = false;
                    world.swampRight.sprite.visible = false;
                }
            }
        } else
        if(type <= 2 && type != 6 && type != -1)
            refresh();
        // On a change, a real direction is stored in flags[1] before refresh so refresh picks the
        // matching sequence; a change to -1 still refreshes, and the old facing then picks an idle
        // pose.
        if(lastDirection != dir)
        {
            if(dir != -1)
                flags[1] = (byte)dir;
            refresh();
        }
        lastDirection = dir;
    }

    /**
     * Positions a companion from the player's facing in flags[1]: facing 0 copies X and sits
     * toPixels(10) above; facing 2 or 6 offsets X by toPixels(8) to that side unless the player is
     * type 2, also above; facing 4 copies X and takes the player's Y for a type 0 player, sits
     * above for type 2, and otherwise keeps its Y.
     */
    private void followLeader()
    {
        if(world.player.flags[1] == 0)
            setPosX(world.player.posX);
        else
        if(world.player.flags[1] == 4)
        {
            setPosX(world.player.posX);
            if(world.player.type == 0)
            {
                setPosY(world.player.posY);
                return;
            }
            if(world.player.type != 2)
                return;
        } else
        if(world.player.flags[1] == 6)
        {
            if(world.player.type == 2)
                setPosX(world.player.posX);
            else
                setPosX(world.player.posX - (world.toPixels(8) << 8));
            setPosY(world.player.posY - (world.toPixels(10) << 8));
            return;
        } else
        {
            if(world.player.flags[1] != 2)
                return;
            if(world.player.type == 2)
                setPosX(world.player.posX);
            else
                setPosX(world.player.posX + (world.toPixels(8) << 8));
        }
        setPosY(world.player.posY - (world.toPixels(10) << 8));
    }

    private void easeTowardTarget()
    {
        // flags[9] counts down a delay before easing starts; on reaching zero it becomes -1 so the
        // countdown never runs again, and easing begins on the next frame.
        if(flags[9] > 0)
        {
            flags[9]--;
            if(flags[9] == 0)
            {
                flags[9] = -1;
                return;
            }
        } else
        {
            // Each axis closes half the remaining gap, which works in both directions because
            // integer division truncates toward zero, and snaps once within 6: a width going from
            // 0 toward 100 steps 50, 75, 87, 93, 96, 100.
            if(values[0] != values[2])
            {
                if(Math.abs(values[0] - values[2]) <= 6)
                    values[0] = values[2];
                else
                    values[0] += (values[2] - values[0]) / 2;
            }
            if(values[1] != values[3])
            {
                if(Math.abs(values[1] - values[3]) <= 6)
                    values[1] = values[3];
                else
                    values[1] += (values[3] - values[1]) / 2;
            }
            // Once both sizes reach their targets, flags[8] counts frames the box stays shown; at
            // zero toggles[0] hides it and -1 stops the count, while a flags[8] of 0 or less keeps
            // it shown.
            if(values[0] == values[2] && values[1] == values[3] && flags[8] > 0)
            {
                flags[8]--;
                if(flags[8] == 0)
                {
                    toggles[0] = false;
                    flags[8] = -1;
                }
            }
        }
    }

    /**
     * Sizes a dialog box for s, or for the lines wrapped earlier when s is null, so textLines[0]
     * must already be set if the first call passes null; mode picks the starting size for
     * easeTowardTarget.
     */
    public final void setText(String s, final int mode)
    {
        // values[2] first holds the wrap width: 116 in full mode 3, screen width minus 8 in other
        // full modes, otherwise two thirds of the screen, so a 240-pixel screen wraps non-full
        // text to 152 pixels after the 8-pixel margin.
        if(toggles[2])
            if(mode == 3)
                values[2] = 116;
            else
                values[2] = GameCanvas.screenWidth - 8;
        else
            values[2] = GameCanvas.screenWidth * 2 / 3;
        if(s != null)
            textLines[0] = GameMidlet.wrapText(s, values[2] - 8, 0);
        int maxWidth = 0;
        for(int line = 0; line < textLines[0].length; line++)
        {
            int lineWidth = TextRenderer.textWidth(0, textLines[0][line]);
            if(lineWidth > maxWidth)
                maxWidth = lineWidth;
        }

        // The wrap width is then replaced by the widest line plus an 8-pixel margin, so values[2]
        // and values[3] become the target size.
        maxWidth += 8;
        values[2] = maxWidth;
        int lineCount;
        // Full mode shows as many lines as fit, leaving two line heights spare (screen height 320
        // with font height 16 gives 18); otherwise at most 2 lines. flags[7] carries the visible
        // line count to drawBox.
        if(toggles[2])
        {
            int maxLines = (GameCanvas.screenHeight / TextRenderer.fontHeights[0]) - 2;
            lineCount = Math.min(maxLines, textLines[0].length);
        } else
        {
            lineCount = Math.min(2, textLines[0].length);
        }
        flags[7] = (byte)lineCount;
        values[3] = lineCount * TextRenderer.fontHeights[0] + 8;
        // Mode 1 grows the box from zero, mode 2 starts it 2 pixels larger so it shrinks, and any
        // other mode shows it at full size at once; flags[4] keeps the mode for renderDialog.
        if(mode == 1)
        {
            values[0] = 0;
            values[1] = 0;
        } else
        if(mode == 2)
        {
            values[0] = values[2] + 2;
            values[1] = values[3] + 2;
        } else
        {
            values[0] = values[2];
            values[1] = values[3];
        }
        flags[4] = (byte)mode;
    }

    /**
     * Clears both the current and the pending velocity. Resetting lastDirection forces the next
     * direction change to refresh the frame.
     */
    public final void stop()
    {
        pendingVelY = pendingVelX = speedX = speedY = 0;
        if(category == 1)
        {
            lastDirection = -1;
            refresh();
        }
    }

    /**
     * Returns {row, col, tile} for the tile one step in the facing direction; a facing other than
     * 0, 2, 4 or 6 yields the current tile. With requireSpecial it returns null unless
     * world.isSpecialTile accepts the tile, so callers must handle null.
     */
    public final int[] nextTile(boolean requireSpecial)
    {
        int row = (posY >> 8) / 8;
        int col = (posX >> 8) / 8;
        switch(flags[1])
        {
        case 0:
            row--;
            break;

        case 2:
            col++;
            break;

        case 4:
            row++;
            break;

        case 6:
            col--;
            break;
        }
        int tile = world.getTileAt(row, col);
        if(requireSpecial && !world.isSpecialTile(tile))
            return null;
        else
            return (new int[] {
                row, col, tile
            });
    }

    /**
     * Same as nextTile, for the tile under the centre point.
     */
    public final int[] currentTile(boolean requireSpecial)
    {
        int row = (posY >> 8) / 8;
        int col = (posX >> 8) / 8;
        int tile = world.getTileAt(row, col);
        if(requireSpecial && !world.isSpecialTile(tile))
            return null;
        else
            return (new int[] {
                row, col, tile
            });
    }

    /**
     * Converts a pixel frame size to fixed point and centres the box on the position: a 16x24
     * frame gives width 4096 and offsets -2048 and -3072.
     */
    private void setSize(int w, int h)
    {
        width = w << 8;
        height = h << 8;
        offsetX = -width / 2;
        offsetY = -height / 2;
    }

    /**
     * Returns corner records in groups of five ints, a hit flag (1 or 0) followed by the
     * obstacle's x, y, width and height; callers read the flags at indices 0, 5, 10 and 15. With
     * an actor, a corner counts as hit if it lies inside the other box or if the diagonally
     * opposite corner of the other box lies inside this one, so a smaller box sitting inside this
     * one still registers.
     */
    private int[] overlapCorners(Actor other)
    {
        if(other != null)
        {
            boolean topLeft = (GameMidlet.pointInRect(posX + offsetX, posY + offsetY, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) || GameMidlet.pointInRect(other.posX + other.offsetX + other.width, other.posY + other.offsetY + other.height, posX + offsetX, posY + offsetY, width, height));
            boolean topRight = (GameMidlet.pointInRect(posX + offsetX + width, posY + offsetY, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) || GameMidlet.pointInRect(other.posX + other.offsetX, other.posY + other.offsetY + other.height, posX + offsetX, posY + offsetY, width, height));
            boolean bottomLeft = (GameMidlet.pointInRect(posX + offsetX, posY + offsetY + height, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) || GameMidlet.pointInRect(other.posX + other.offsetX + other.width, other.posY + other.offsetY, posX + offsetX, posY + offsetY, width, height));
            boolean bottomRight = (GameMidlet.pointInRect(posX + offsetX + width, posY + offsetY + height, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) || GameMidlet.pointInRect(other.posX + other.offsetX, other.posY + other.offsetY, posX + offsetX, posY + offsetY, width, height));
            return (new int[] {
                topLeft ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height, topRight ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height, bottomLeft ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, 
                other.height, bottomRight ? 1 : 0, other.posY + other.offsetY, other.width, other.height
            });
        }
        // Tile mode: each corner is tested against the tile it falls in through world.isWalkable,
        // and each record holds that tile's 8-pixel square, 2048 units wide and high.
        int w = width;
        int h = height;
        int ox = offsetX;
        int oy = offsetY;
        boolean topLeftBlocked = !world.isWalkable(this, world.toTileIndex(posY + oy, true), world.toTileIndex(posX + ox, true));
        boolean topRightBlocked = !world.isWalkable(this, world.toTileIndex(posY + oy, true), world.toTileIndex(posX + ox + w, true));
        boolean bottomLeftBlocked = !world.isWalkable(this, world.toTileIndex(posY + oy + h, true), world.toTileIndex(posX + ox, true));
        boolean bottomRightBlocked = !world.isWalkable(this, world.toTileIndex(posY + oy + h, true), world.toTileIndex(posX + ox + w, true));
        return (new int[] {
            topLeftBlocked ? 1 : 0, world.toTileIndex(posX + ox, true) * 8 << 8, world.toTileIndex(posY + oy, true) * 8 << 8, 2048, 2048, topRightBlocked ? 1 : 0, world.toTileIndex(posX + ox + w, true) * 8 << 8, world.toTileIndex(posY + oy, true) * 8 << 8, 2048, 2048, bottomLeftBlocked ? 1 : 0, world.toTileIndex(posX + ox, true) * 8 << 8, world.toTileIndex(posY + oy + h, true) * 8 << 8, 
            2048, 2048, bottomRightBlocked ? 1 : 0, world.toTileIndex(posX + ox + w, true) * 8 << 8, world.toTileIndex(posY + oy + h, true) * 8 << 8, 2048, 2048
        });
    }

    /**
     * The tile check comes first. After that, only the first overlapping actor in visibleActors is
     * tested.
     */
    private boolean collidesWithOthers()
    {
        boolean hit = false;
        int corners[] = overlapCorners(null);
        // The assignment keeps the tile result in hit, so a blocked tile returns true without
        // scanning actors.
        if(hit = corners[0] == 1 || corners[5] == 1 || corners[10] == 1 || corners[15] == 1)
            return hit;
        for(int i = 0; i < world.visibleActors.size(); i++)
        {
            Actor other;
            // Unlike resolveCollision, this scan does not skip type 6 or type -1 actors.
            if((other = (Actor)world.visibleActors.elementAt(i)) != this && overlaps(other))
            {
                corners = overlapCorners(other);
                hit = (corners[0] == 1 || corners[5] == 1 || corners[10] == 1 || corners[15] == 1);
                break;
            }
        }
        return hit;
    }

    /**
     * axis 0 resolves X, 1 resolves Y and 2 both; withActors 0 tests map tiles, while any other
     * value tests the first overlapping visible actor that is not itself and not type 6 or -1.
     */
    private void resolveCollision(int axis, int withActors)
    {
        int[] corners = null;
        if(withActors != 0)
        {
            // A type 1 actor whose sprite is on sequence 8-11 or 16-19 passes through other
            // actors.
            if(type == 1 && (sprite.sequence >= 8 && sprite.sequence <= 11 || sprite.sequence >= 16 && sprite.sequence <= 19))
                return;
            Actor other = null;
            for(int i = 0; i < world.visibleActors.size(); i++)
                if((other = (Actor)world.visibleActors.elementAt(i)).type != 6 && other.type != -1 && other != this && overlaps(other))
                {
                    corners = overlapCorners(other);
                    break;
                }

            // No overlapping actor means nothing to resolve.
            if(corners == null)
                return;
        } else
        {
            corners = overlapCorners(null);
        }
        boolean blocked = (corners[0] == 1 || corners[5] == 1 || corners[10] == 1 || corners[15] == 1);
        // A stationary actor caught on both corners of one side is moved 2 pixels (512) away from
        // that side unless it faces away from it; only the first matching pair applies.
        if(blocked && speedX == 0 && speedY == 0)
            if(corners[0] == 1 && corners[5] == 1 && flags[1] != 4)
                setPosY(posY + 512);
            else
            if(corners[5] == 1 && corners[15] == 1 && flags[1] != 6)
                setPosX(posX - 512);
            else
            if(corners[15] == 1 && corners[10] == 1 && flags[1] != 0)
                setPosY(posY - 512);
            else
            if(corners[10] == 1 && corners[0] == 1 && flags[1] != 2)
                setPosX(posX + 512);
        if(blocked)
        {
            boolean hit[] = {
                corners[0] == 1, corners[5] == 1, corners[10] == 1, corners[15] == 1
            };
            int oldX = posX;
            int oldY = posY;
            // Moving left into a blocked left corner puts the left edge one pixel right of the
            // obstacle's right edge: an obstacle ending at pixel 80 with a 16-pixel box gives posX
            // 20480 + 2048 + 256 = 22784, pixel 89, left edge 81. Moving right puts the right edge
            // one pixel left of corners[6], the obstacle's left.
            if(axis == 2 || axis == 0)
            {
                if(speedX < 0 && (hit[0] || hit[2]))
                {
                    setPosX(corners[1] + corners[3] - offsetX + 256);
                    // If only one leading corner hits and there is no vertical speed, the actor
                    // slips one pixel away from that corner to round it, and the slip is undone
                    // when collidesWithOthers reports a hit.
                    if(speedY == 0)
                        if(hit[0] && !hit[2])
                        {
                            int savedY = posY;
                            moveY(256);
                            if(collidesWithOthers())
                                setPosY(savedY);
                        } else
                        if(hit[2] && !hit[0])
                        {
                            int savedY = posY;
                            moveY(-256);
                            if(collidesWithOthers())
                                setPosY(savedY);
                        }
                } else
                if(speedX > 0 && (hit[1] || hit[3]))
                {
                    setPosX(corners[6] + offsetX - 256);
                    if(speedY == 0)
                        if(hit[1] && !hit[3])
                        {
                            int savedY = posY;
                            moveY(256);
                            if(collidesWithOthers())
                                setPosY(savedY);
                        } else
                        if(hit[3] && !hit[1])
                        {
                            int savedY = posY;
                            moveY(-256);
                            if(collidesWithOthers())
                                setPosY(savedY);
                        }
                }
                // If the correction pushes the centre off the map, both axes go back to their
                // values from before the correction.
                if(type != -1 && (posX <= 0 || posX >= world.mapPixelWidth << 8 || posY <= 0 || posY >= world.mapPixelHeight << 8))
                {
                    setPosX(oldX);
                    setPosY(oldY);
                }
            }
            if(axis == 2 || axis == 1)
            {
                // Y mirrors X: moving up puts the top edge one pixel below the obstacle's bottom,
                // and moving down puts the bottom edge one pixel above corners[12], the obstacle's
                // top.
                if(speedY < 0 && (hit[0] || hit[1]))
                {
                    setPosY(corners[2] + corners[4] - offsetY + 256);
                    if(speedX == 0)
                        if(hit[0] && !hit[1])
                        {
                            int savedX = posX;
                            moveX(256);
                            if(collidesWithOthers())
                                setPosX(savedX);
                        } else
                        if(hit[1] && !hit[0])
                        {
                            int savedX = posX;
                            moveX(-256);
                            if(collidesWithOthers())
                                setPosX(savedX);
                        }
                } else
                if(speedY > 0 && (hit[2] || hit[3]))
                {
                    setPosY(corners[12] + offsetY - 256);
                    if(speedX == 0)
                        if(hit[2] && !hit[3])
                        {
                            int savedX = posX;
                            moveX(256);
                            if(collidesWithOthers())
                                setPosX(savedX);
                        } else
                        if(hit[3] && !hit[2])
                        {
                            int savedX = posX;
                            moveX(-256);
                            if(collidesWithOthers())
                                setPosX(savedX);
                        }
                }
                if(type != -1 && (posX <= 0 || posX >= world.mapPixelWidth << 8 || posY <= 0 || posY >= world.mapPixelHeight << 8))
                {
                    setPosX(oldX);
                    setPosY(oldY);
                }
            }
            // A pushed block halts as soon as it hits anything.
            if(type == 4)
                stop();
        }
    }

    /**
     * Boxes with a zero side never overlap; otherwise GameMidlet.rectsOverlap compares the two
     * boxes from their top-left corners.
     */
    private boolean overlaps(Actor other)
    {
        if(other == null)
            return false;
        if(width == 0 || height == 0 || other.width == 0 || other.height == 0)
            return false;
        else
            return GameMidlet.rectsOverlap(posX + offsetX, posY + offsetY, width, height, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
    }

    public final boolean isMoving()
    {
        if(speedX == 0 && speedY == 0)
            return false;
        return true;
    }

    /**
     * Picks the sprite sequence from motion, facing and, for type 2, the special tile under the
     * centre, and calls setSequence only when the sequence differs from the current one.
     */
    public final void refresh()
    {
        if(sprite == null || type == 7)
            return;
        int tile[] = currentTile(true);
        int current;
        int seq = current = sprite.sequence;
        boolean directional;
        if(isMoving())
        {
            // A moving type 2 actor on one of the listed tiles for the current world.levelType
            // keeps its current sequence.
            if(type == 2 && tile != null && ((tile[2] == 401 || tile[2] == 406 || tile[2] == 403 || tile[2] == 404 || tile[2] == 402 || tile[2] == 405 || tile[2] == 400) && world.levelType == 0 || (tile[2] == 408 || tile[2] == 412 || tile[2] == 410 || tile[2] == 409 || tile[2] == 411 || tile[2] == 407) && world.levelType == -1 || (tile[2] == 414 || tile[2] == 415 || tile[2] == 420 || tile[2] == 421 || tile[2] == 417 || tile[2] == 418 || tile[2] == 416 || tile[2] == 419 || tile[2] == 413) && world.levelType == -2))
                return;
            // While moving, facings 0, 2, 4 and 6 map to sequences 4, 5, 6 and 7, or to 3, 1, 4
            // and 2 for type 4.
            switch(flags[1])
            {
            case 0:
                if(type == 4)
                    seq = 3;
                else
                    seq = 4;
                break;

            case 2:
                if(type == 4)
                    seq = 1;
                else
                    seq = 5;
                break;

            case 4:
                if(type == 4)
                    seq = 4;
                else
                    seq = 6;
                break;

            case 6:
                if(type == 4)
                    seq = 2;
                else
                    seq = 7;
                break;

            default:
                break;
            }
            directional = true;
        } else
        if(type == 4)
        {
            seq = 0;
            directional = false;
        } else
        if(type == 2 && current >= 8 && current <= 11)
        {
            if(tile != null)
                if((tile[2] == 403 || tile[2] == 404 || tile[2] == 402) && world.levelType == 0 || (tile[2] == 410 || tile[2] == 409) && world.levelType == -1 || (tile[2] == 417 || tile[2] == 418 || tile[2] == 416) && world.levelType == -2)
                    seq = 17;
                else
                if((tile[2] == 406 || tile[2] == 405) && world.levelType == 0 || (tile[2] == 412 || tile[2] == 411) && world.levelType == -1 || (tile[2] == 420 || tile[2] == 421 || tile[2] == 419) && world.levelType == -2)
                    seq = 15;
                else
                if((tile[2] == 401 || tile[2] == 400) && world.levelType == 0 || (tile[2] == 408 || tile[2] == 407) && world.levelType == -1 || (tile[2] == 414 || tile[2] == 415 || tile[2] == 413) && world.levelType == -2)
                    seq = 16;
            directional = false;
        } else
        {
            if(type == 2 && tile != null && ((tile[2] == 401 || tile[2] == 406 || tile[2] == 403 || tile[2] == 404 || tile[2] == 402 || tile[2] == 405 || tile[2] == 400) && world.levelType == 0 || (tile[2] == 408 || tile[2] == 412 || tile[2] == 410 || tile[2] == 409 || tile[2] == 411 || tile[2] == 407) && world.levelType == -1 || (tile[2] == 414 || tile[2] == 415 || tile[2] == 420 || tile[2] == 421 || tile[2] == 417 || tile[2] == 418 || tile[2] == 416 || tile[2] == 419 || tile[2] == 413) && world.levelType == -2))
				return;

            // Idle sequences 0-3 follow facings 0, 2, 4 and 6; any other facing keeps the current
            // sequence.
            switch(flags[1])
            {
            case 0:
                seq = 0;
                break;

            case 2:
                seq = 1;
                break;

            case 4:
                seq = 2;
                break;

            case 6:
                seq = 3;
                break;

            default:
                break;
            }
            directional = true;
        }
        if(seq != current)
            sprite.setSequence(seq, directional ? 0 : 1);
    }

    /**
     * True within a 16-pixel margin around the camera view; an actor in tile (0, 0) and any type
     * -1 actor also count as on screen.
     */
    public final boolean isOnScreen()
    {
        if(posX >> 8 > world.camera[0] - 16 && posX >> 8 < world.camera[0] + GameCanvas.screenWidth + 16 && posY >> 8 > world.camera[1] - 16 && posY >> 8 < world.camera[1] + GameCanvas.screenHeight + 16)
            return true;
        if(getTileX() == 0 && getTileY() == 0)
            return true;
        return type == -1;
    }

    public final void render(Graphics g, int originX, int originY)
    {
		// Actors with a sprite named "hill" and type 7 actors draw nothing, and their sprites do
		// not advance.
		if(sprite != null && sprite.name.equals("hill")) {
			return;
		}
		if(type == 7) {
			return;
		}
        if(sprite != null)
        {
            // Animation is frozen while observing; otherwise advance gets 50 on each render.
            if(!world.observing)
            	sprite.advance(50);
            // The collision box follows the current frame's width and height from columns 2 and 3
            // of frameRects, so collision size depends on render having run; a frame index of -1
            // leaves the size as it is.
            if(sprite.frameRects != null && sprite.currentFrames[sprite.frameIndex] != -1)
                setSize(sprite.frameRects[sprite.currentFrames[sprite.frameIndex]][2], sprite.frameRects[sprite.currentFrames[sprite.frameIndex]][3]);
        }
		// Type -1 actors advance but are not painted.
		if(sprite != null && type != -1)
        sprite.paint(g, originX, originY);
		if(category == 5 && toggles[0])
        {
            // The dialog is clipped to the full screen rather than the map view, and the previous
            // clip is restored afterwards.
            GameMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            renderDialog(g, originX, originY);
            GameMidlet.restoreClip(g);
        }
    }

    private void renderDialog(Graphics g, int originX, int originY)
    {
        int x = posX >> 8;
        int y = posY >> 8;
        // toggles[1] pins the box to screen coordinates by zeroing the origin.
        if(toggles[1])
        {
            originY = originX = 0;
        }
        // Depending on flags[5], values[4] shifted by originX or values[5] shifted by originY
        // becomes the anchor passed to drawBox; -1 means no anchor.
        int anchor = -1;
        if(flags[5] == 0 || flags[5] == 4)
        {
            if(values[4] != -1)
                anchor = values[4] + originX;
        } else
        if((flags[5] == 6 || flags[5] == 2) && values[5] != -1)
            anchor = values[5] + originY;
        // The last argument is true for mode 2 or once easing has reached the target size.
        world.drawBox(g, x + originX, y + originY, values[0], values[1], textLines[0], flags[7], flags[6], Graphics.HCENTER | Graphics.VCENTER, anchor, flags[5], flags[4] == 2 || values[0] == values[2] && values[1] == values[3]);
    }
}

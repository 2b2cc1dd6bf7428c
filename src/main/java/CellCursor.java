/**
 * Steps through one layer's list of packed frame entries in a ModelData and draws the sprite parts
 * of the current entry. Each entry keeps a sprite-list index in its low 12 bits and a hold count
 * in bits 12–15. advance uses the hold count to decide how many calls stay on an entry before
 * moving on, forward or backward, with optional wrap-around. seek restarts stepping at a chosen
 * entry, and draw always renders whichever entry index points to.
 */
public class CellCursor {

    public int layer;
    private ModelData map;
    private int index;
    private int remaining;
    /**
     * Bit 1 reverses stepping, bit 2 marks the current hold count as loaded, and bit 4 enables
     * wrap-around.
     */
    private byte flags;
    /**
     * Set when stepping runs off either end with wrap off; index is left on that end entry.
     */
    private boolean atEnd = false;

    public CellCursor(ModelData map, int layer, boolean wrapAround) {
        this.map = map;
        this.layer = layer;
        if (wrapAround) 
            flags |= 4;
    }

    public int length() {
        return map . groupIndices[layer] . length;
    }

    public void setWrap(boolean state) {
        if (state)
            flags |= 4;
        else
            flags &= -5;
    }

    public boolean isWrap() {
        return (flags & 4) != 0;
    }

    public boolean isAtEnd() {
        return atEnd;
    }

    public void advance() {
        // An empty layer has nothing to step through, so it ends at once.
        if (map . groupIndices[layer] . length == 0) {
            atEnd = true;
            return;
        }
        if ((flags & 2) == 0) {
            // The first call after seek loads the hold count of the entry that seek set.
            remaining = (map . groupIndices[layer][index] >> 12) & 0xf;
            flags |= 2;
        }

        // Forward case: an entry with hold count 2 reached by seek stays current for two calls
        // (remaining goes 2, 1, 0), and the third call moves to the next entry and loads that
        // entry's count.
        if ((flags & 1) == 0) {
            if (remaining == 0) {
                if (index == map . groupIndices[layer] . length - 1) {
                    // Past the last entry, wrap restarts at entry 0; otherwise the cursor ends and
                    // index stays on the last entry.
                    if ((flags & 4) != 0) {
                        index = 0;
                        remaining = (map . groupIndices[layer][index] >> 12) & 0xf;
                    } else
                        atEnd = true;
                } else {
                    index++;
                    remaining = (map . groupIndices[layer][index] >> 12) & 0xf;
                }
            } else {
                remaining--;
            }
        } else if (remaining == 0) {
            // Mirror of the forward case: from entry 0, wrap jumps to the last entry, otherwise
            // the cursor ends.
            if (index == 0) {
                if ((flags & 4) != 0) {
                    index = map . groupIndices[layer] . length - 1;
                    remaining = (map . groupIndices[layer][index] >> 12) & 0xf;
                } else
                    atEnd = true;
            } else {
                index--;
                remaining = (map . groupIndices[layer][index] >> 12) & 0xf;
            }
        } else {
            remaining--;
        }
    }

    public void setReversed() {
        // Only the direction changes; the remaining count carries over into the new direction.
        flags |= 1;
        atEnd = false;
    }

    public void clearReversed() {
        flags &= -2;
        atEnd = false;
    }

    /**
     * Callers must pass an index within 0 to length()-1, because advance and draw read the entry
     * at it. Clearing bit 2 makes the next advance reload the hold count from this entry.
     */
    public void seek(int index) {
        atEnd = false;
        this.index = index;
        flags &= -3;
    }

    public int getIndex() {
        return index;
    }

    public void draw(Painter g, int x, int y, int flip) {
        if (map . groupIndices[layer] . length == 0)
            return;
        Sprite sprite = null;
        // The low 12 bits of the entry pick the sprite list for this frame.
        short[] sprites = map . triangles[map . groupIndices[layer][index] & 0xFFF];
        // Each entry is three shorts: sprite index, x offset with flip bits, y offset.
        for (int i = 0, l = sprites . length; i < l; ) {
            short spriteIndex = sprites[i++];
            sprite = map . pool . frames[spriteIndex];
            // A missing frame skips its two offset shorts so the next triple stays aligned.
            if (sprite == null) 
                    {
                    i += 2;
                    continue;
                          }
                // The low 2 bits of the x short are this part's own flip bits; the rest, shifted
                // right by 2, is the x offset.
                int spriteFlip = sprites[i] & 3;
                // A horizontal flip mirrors the offset around x and subtracts the width, so the
                // part's right edge lands where its left edge would have been; offset 5 and width
                // 8 at x 100 draw at 87.
                int drawX = (flip & 1) != 0
                    ? x - (sprites[i++] >> 2) - sprite . getWidth()
                        : x + (sprites[i++] >> 2);
                int drawY = (flip & 2) != 0
                    ? y - sprites[i++] - sprite . getHeight()
                        : y + sprites[i++];

                // XOR combines the cursor's flip with the part's own, so flipping an already
                // flipped part cancels out and draws it plain.
                switch (flip ^ spriteFlip) {
                    case 0:
                        g . drawImage(sprite, drawX, drawY, 0);
                        break;
                    case 1:
                        g . drawRegion(sprite,
                                        0,
                                        0,
                                        sprite . getWidth(),
                                        sprite . getHeight(),
                                        2,
                                        drawX,
                                        drawY,
                                        0);
                        break;
                    case 2:
                        g . drawRegion(sprite,
                                        0,
                                        0,
                                        sprite . getWidth(),
                                        sprite . getHeight(),
                                        1,
                                        drawX,
                                        drawY,
                                        0);
                        break;
                    case 3:
                        g . drawRegion(sprite,
                                        0,
                                        0,
                                        sprite . getWidth(),
                                        sprite . getHeight(),
                                        3,
                                        drawX,
                                        drawY,
                                        0);
                        break;
                }
        }
    }

    public short[] getBounds() {
        // Returns the map's own array rather than a copy, so changes made by the caller reach the
        // map.
        return map . bounds[layer];
    }
}

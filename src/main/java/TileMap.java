/**
 * Holds a loaded tile map as packed per-tile words, and keeps two slot-linked indexes of
 * BattleUnit objects in step with it as units are inserted, moved and removed. loadMap reads the
 * header, the tile id, tileIds and attribute layers, and the object records; those records create
 * units and insert them. From then on moveObject, insertObject and removeObject keep each unit in
 * a doubly linked list for its screen-sized cell and in a singly linked chain for its tile. On
 * each change they rebuild the tile's top byte from its attribute byte and the flags of the units
 * still stamped there. Units whose slot matches ObjectPool.freeHead, lastHit or hitCount add to
 * objectCounts over the 3x3 cells around them; when a cell's count falls to zero, its type 31
 * units are removed. Slot 0 ends every list, and the link arrays hold 100 slots.
 */
public class TileMap {
    /**
     * Cell width in tiles; a tile column divided by it gives the cell column used by cellHeads and
     * objectCounts.
     */
    public int tileWidth;
    public int tileHeight;
    public int screenWidth;
    public int screenHeight;
    // Packed tile word: bits 0-7 tile id, 8-15 extra value, 16-23 first object slot, 24-31 attribute bits.
    public int[][] tileData;
    /**
     * Stored attribute byte per tile. Every rebuild of the top byte of tileData starts from this
     * value, so bits written here survive units leaving a tile.
     */
    private byte[][] tileAttributes;
    /**
     * Per-tile id from the second layer, read as bytes or shorts by loadTileLayers and returned by
     * getTileIndex.
     */
    public short[][] tileIds;
    public int mapWidth;
    public int mapHeight;
    /**
     * For each cell, how many key units (slots equal to ObjectPool.freeHead, lastHit or hitCount)
     * sit in that cell or one of its eight neighbours; markCellsOccupied and unmarkCells maintain
     * it.
     */
    public int[][] objectCounts;
    /**
     * Per-tile object chain: entry s is the slot stamped on the same tile after slot s, and 0 ends
     * the chain. The head lives in bits 16-23 of tileData.
     */
    private int[] nextObjectIndex = new int[100];
    /**
     * Per-cell list: row 0 holds the previous slot and row 1 the next slot, while cellHeads holds
     * the first slot of each cell. 0 means none.
     */
    private int[][] chainLinks = new int[2][100];
    private int[][] cellHeads;
    /**
     * Cell grid size: the map size divided by the cell size, rounded up.
     */
    private int cellColumns;
    private int cellRows;

    /**
     * Records only the screen size. No map arrays exist and getWidth and getHeight return 0 until
     * loadMap runs, so the bounds-checked getters return their defaults before then.
     */
    public TileMap(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Drops all arrays. loadMap begins by clearing nextObjectIndex and chainLinks, which are
     * allocated only at construction, so this TileMap cannot be loaded again afterwards.
     */
    public void release() {
        this.tileData = null;
        this.tileAttributes = null;
        this.tileIds = null;
        this.objectCounts = null;
        this.nextObjectIndex = null;
        this.chainLinks = null;
        this.cellHeads = null;
    }

    /**
     * The header holds width and height, two ignored ints, a mode byte and five padding bytes.
     * Mode 0 means the layers and objects follow in this stream. Any other mode means this stream
     * holds a layer name and the object records, and the layers are read from /name.map.
     * resetChains runs first so that slots from a previous map are no longer linked.
     */
    public void loadMap(String path) {
        this.resetChains();
        DataReader reader = Platform.openResource(path);

        try {
            reader.skip(8);
            int width = reader.readInt();
            int height = reader.readInt();
            this.mapWidth = width;
            this.mapHeight = height;
            // Cells are one screen of 16-pixel tiles; for example, a 240x320 screen gives cells of
            // 15x20 tiles.
            this.tileWidth = this.screenWidth / 16;
            this.tileHeight = this.screenHeight / 16;
            this.tileData = new int[height][width];
            this.tileAttributes = new byte[height][width];
            this.tileIds = new short[height][width];
            // Ceiling division, so a partial cell at the edge still counts: a width of 40 with
            // 15-tile cells gives (40 + 14) / 15 = 3 columns.
            this.cellColumns = (this.tileData[0].length + this.tileWidth - 1) / this.tileWidth;
            this.cellRows = (this.tileData.length + this.tileHeight - 1) / this.tileHeight;
            this.cellHeads = new int[this.cellRows][this.cellColumns];
            this.objectCounts = new int[this.cellRows][this.cellColumns];
            reader.readInt();
            reader.readInt();
            byte readMode = reader.readByte();
            reader.skip(1);
            reader.skip(4);
            if (readMode == 0) {
                this.loadTileLayers(reader, false);
            } else {
                // Length-prefixed layer name. Its bytes are decoded with the platform default
                // charset and used to build the resource path of the layer file.
                byte[] layerName = new byte[reader.readInt()];
                reader.skip(4);
                reader.readFully(layerName);
                reader.skip(4);
                // Objects are read before the layer file is opened, so they are stamped on tiles
                // whose id and attribute bits are still zero. The layers are ORed in later, which
                // leaves the object bits in place.
                this.loadObjects(reader);
                reader.close();
                String name = new String(layerName);
                reader = Platform.openResource(new StringBuffer().append("/").append(name).append(".map")
                        .toString());
                // true makes loadTileLayers skip the 30-byte header of the layer file and jump
                // over its object section instead of loading the units a second time.
                this.loadTileLayers(reader, true);
            }

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (reader != null)
                reader.close();
        }

    }

    /**
     * Targets outside the map are ignored. If the target lies in another cell whose objectCounts
     * entry is zero or less, a type 31 unit is removed and a type 22 unit gets restoreObjectTile
     * and effectCount 2, and neither moves. Otherwise the unit is relinked when its cell changes,
     * then unstamped from the old tile and stamped on the new one.
     */
    public void moveObject(BattleUnit obj, int dstX, int dstY) {
        if (dstX >= 0 && dstX < this.getWidth() && dstY >= 0 && dstY < this.getHeight()) {
            if (obj == null)
                return;

            // With 15-tile cells, tile 29 is in cell 1 and tile 30 is in cell 2, so a step between
            // them changes cell.
            int srcCellX = obj.tileX / this.tileWidth;
            int srcCellY = obj.tileY / this.tileHeight;
            int dstCellX = dstX / this.tileWidth;
            int dstCellY = dstY / this.tileHeight;
            if (srcCellX != dstCellX || srcCellY != dstCellY) {
                // A count of zero or less means no key unit is within one cell of the target cell.
                if (this.objectCounts[dstCellY][dstCellX] <= 0) {
                    if (obj.unitType == 31) {
                        this.removeObject(obj);
                        return;
                    }

                    if (obj.unitType == 22) {
                        this.restoreObjectTile(obj);
                        obj.effectCount = 2;
                        return;
                    }
                }

                // The unit's slot (its ticks value) moves from the old cell list to the head of
                // the new one. For a key unit this also moves its 3x3 count from the old
                // neighbourhood to the new one.
                this.unlinkObject(obj.ticks, srcCellX, srcCellY);
                this.linkObject(obj.ticks, dstCellX, dstCellY);
            }

            // This has to run before tileX and tileY are overwritten below, because the old tile's
            // chain is found from them.
            this.unstampObjectTile(obj.ticks, obj.tileX, obj.tileY);
            this.stampObjectTile(obj.ticks, dstX, dstY);
            obj.tileX = dstX;
            obj.tileY = dstY;
            // With start equal to current, restoreObjectTile has nothing to rebuild until tileX or
            // tileY change again.
            obj.startX = obj.tileX;
            obj.startY = obj.tileY;
        }

    }

    /**
     * Takes the unit off its cell list and its tile chain, then returns its slot to ObjectPool; a
     * null unit is ignored. The coordinates are not bounds-checked, so the unit must be inside the
     * map.
     */
    public void removeObject(BattleUnit obj) {
        if (obj == null)
            return;
        int cellX = obj.tileX / this.tileWidth;
        int cellY = obj.tileY / this.tileHeight;
        this.unlinkObject(obj.ticks, cellX, cellY);
        this.unstampObjectTile(obj.ticks, obj.tileX, obj.tileY);
        ObjectPool.release(obj.ticks);
    }

    /**
     * Counterpart of removeObject for a unit whose tile position is already set: pushes its slot
     * onto the cell list and appends it to the tile chain.
     */
    public void insertObject(BattleUnit obj) {
        int cellX = obj.tileX / this.tileWidth;
        int cellY = obj.tileY / this.tileHeight;
        this.linkObject(obj.ticks, cellX, cellY);
        this.stampObjectTile(obj.ticks, obj.tileX, obj.tileY);
    }

    /**
     * Low byte of the packed word. Returns 0 outside the map or when GameCanvas.checkGuard0()
     * returns true.
     */
    public int getTileId(int x, int y) {
        if (GameCanvas.checkGuard0())
            return 0;
        return x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight() ? this.tileData[y][x] & 255 : 0;
    }

    public int getTileIndex(int x, int y) {
        return x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight() ? this.tileIds[y][x] : 0;
    }

    /**
     * Bits 8-15, which loadObjects fills from the first value of each kind 3 record placed on this
     * tile.
     */
    public int getTileExtra(int x, int y) {
        if (GameCanvas.checkGuard1())
            return 0;
        return x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()
                ? (this.tileData[y][x] & 0xff00) >>> 8
                : 0;
    }

    /**
     * Bits 16-23 hold the first slot of the tile's object chain, or 0 when no unit is stamped
     * there; follow the chain with getNextObject.
     */
    public int getTileOverlay(int x, int y) {
        if (GameCanvas.checkGuard0())
            return 0;
        return x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()
                ? (this.tileData[y][x] & 16711680) >>> 16
                : 0;
    }

    /**
     * No bounds check, so slot must be below 100.
     */
    public int getNextObject(int slot) {
        return this.nextObjectIndex[slot];
    }

    /**
     * First slot of a cell's list, or 0 for an empty or out-of-range cell; follow the list with
     * getChainNext.
     */
    public int getCellHead(int cellX, int cellY) {
        if (GameCanvas.checkGuard0())
            return 0;
        return cellX >= 0 && cellX < this.cellColumns && cellY >= 0 && cellY < this.cellRows
                ? this.cellHeads[cellY][cellX]
                : 0;
    }

    public int getChainNext(int slot) {
        return this.chainLinks[1][slot];
    }

    /**
     * Cell column of a tile column, or -1 outside the map; for example, tileX equal to the map
     * width gives -1.
     */
    public int cellXOf(int tileX) {
        return tileX >= 0 && tileX < this.getWidth() ? tileX / this.tileWidth : -1;
    }

    public int cellYOf(int tileY) {
        return tileY >= 0 && tileY < this.getHeight() ? tileY / this.tileHeight : -1;
    }

    /**
     * The whole top byte as a signed byte, meaning attribute bits plus the bits added from unit
     * flags. Returns -1 outside the map, which looks the same as a tile whose top byte is all
     * ones.
     */
    public byte getTileTag(int x, int y) {
        return (byte) (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()
                ? this.tileData[y][x] >>> 24
                : -1);
    }

    /**
     * Only the stored attribute byte, without unit flags; -1 outside the map.
     */
    public byte getTileBits(int x, int y) {
        return (byte) (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight() ? this.tileAttributes[y][x]
                : -1);
    }

    /**
     * Only the low six bits of flags are set, so bits 6 and 7 cannot be raised here; for example,
     * flags 0x41 adds only bit 0. refreshTile then copies the change into tileData.
     */
    public void orTileBits(int x, int y, byte flags) {
        if (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()) {
            this.tileAttributes[y][x] = (byte) (this.tileAttributes[y][x] | flags & 63);
            this.refreshTile(x, y);
        }

    }

    /**
     * ORing 192 into the mask keeps bits 6 and 7 whatever flags asks. For example, attribute 0xC5
     * cleared with flags 0xFF leaves 0xC0.
     */
    public void clearTileBits(int x, int y, byte flags) {
        if (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()) {
            this.tileAttributes[y][x] = (byte) (this.tileAttributes[y][x] & (~flags | 192));
            this.refreshTile(x, y);
        }

    }

    /**
     * Masking with 0x00FFFFFF keeps the id, extra value and chain head. The attribute byte shifted
     * by 24 then replaces the old top byte, and each unit in the tile chain ORs its flags back in.
     * Clearing first is what lets bits removed from tileAttributes disappear from tileData.
     */
    private void refreshTile(int x, int y) {
        this.tileData[y][x] &= 16777215;
        this.tileData[y][x] |= this.tileAttributes[y][x] << 24;

        for (int obj = this.getTileOverlay(x, y); obj != 0; obj = this.nextObjectIndex[obj]) {
            this.applyTileFlags(x, y, ObjectPool.getSlot(obj).flags);
        }

    }

    /**
     * ORs obj.flags into the tile without adding obj to the chain, so the bits last only until the
     * next rebuild of that tile's top byte.
     */
    public void applyObjectFlags(int x, int y, BattleUnit obj) {
        if (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight())
            this.applyTileFlags(x, y, obj.flags);
    }

    /**
     * If obj has left its recorded start tile, rebuilds the start tile's top byte from its
     * attributes and the flags of the units chained there, then makes the current tile the new
     * start. The start tile's chain itself is left unchanged.
     */
    public void restoreObjectTile(BattleUnit obj) {
        if (obj.tileX != obj.startX || obj.tileY != obj.startY) {
            int slot = this.tileData[obj.startY][obj.startX] >>> 16 & 255;
            this.tileData[obj.startY][obj.startX] &= 16777215;
            this.tileData[obj.startY][obj.startX] |= this.tileAttributes[obj.startY][obj.startX] << 24;

            for (; slot != 0; slot = this.nextObjectIndex[slot]) {
                this.applyTileFlags(obj.startX, obj.startY, ObjectPool.getSlot(slot).flags);
            }

            obj.startX = obj.tileX;
            obj.startY = obj.tileY;
        }
    }

    /**
     * Adds one to each cell of the 3x3 block around (cellX, cellY), clipped to the grid. Because i
     * only grows, passing the right edge ends the whole method, while a row past the bottom ends
     * only that column's inner loop. At corner cell (0, 0) only four cells change.
     */
    public void markCellsOccupied(int cellX, int cellY) {
        for (int i = cellX - 1; i <= cellX + 1; i++) {
            if (i >= 0) {
                if (i >= this.cellColumns)
                    return;

                for (int j = cellY - 1; j <= cellY + 1; j++) {
                    if (j >= 0) {
                        if (j >= this.cellRows)
                            break;

                        ++this.objectCounts[j][i];
                    }
                }
            }
        }

    }

    /**
     * Undoes markCellsOccupied over the same clipped block. Each cell whose count drops to zero or
     * less has its type 31 units removed through removeObject, which returns their slots to
     * ObjectPool.
     */
    public void unmarkCells(int cellX, int cellY) {
        for (int i = cellX - 1; i <= cellX + 1; i++) {
            if (i >= 0) {
                if (i >= this.cellColumns)
                    return;

                for (int j = cellY - 1; j <= cellY + 1; j++) {
                    if (j >= 0) {
                        if (j >= this.cellRows)
                            break;

                        --this.objectCounts[j][i];
                        if (this.objectCounts[j][i] <= 0) {
                            // The next link is read before removeObject unlinks obj, which sets its
                            // next to 0.
                            for (BattleUnit obj = ObjectPool.getSlot(this.getCellHead(i, j)), next; obj != null; obj = next) {
                                next = ObjectPool.getSlot(this.getChainNext(obj.ticks));
                                if (obj.unitType == 31) {
                                    this.removeObject(obj);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Map size in tiles as read by loadMap; every tile-coordinate check in this class uses it as
     * the bound.
     */
    public final int getWidth() {
        return this.mapWidth;
    }

    public final int getHeight() {
        return this.mapHeight;
    }

    /**
     * At the head, the next slot becomes the head and its back link is zeroed; elsewhere the two
     * neighbours are joined. For example, in list 4<->6<->8, removing 6 sets next[4] to 8 and
     * prev[8] to 4.
     */
    private void unlinkObject(int slot, int cellX, int cellY) {
        if (this.cellHeads[cellY][cellX] == slot) {
            this.cellHeads[cellY][cellX] = this.chainLinks[1][slot];
            this.chainLinks[1][slot] = 0;
            this.chainLinks[0][this.cellHeads[cellY][cellX]] = 0;
        } else {
            int prev = this.chainLinks[0][slot];
            int next = this.chainLinks[1][slot];
            this.chainLinks[1][prev] = next;
            this.chainLinks[0][next] = prev;
        }

        // Only the three key slots recorded by loadObjects affect objectCounts.
        if (slot == ObjectPool.freeHead || slot == ObjectPool.lastHit || slot == ObjectPool.hitCount) {
            this.unmarkCells(cellX, cellY);
        }

    }

    /**
     * Pushes slot onto the front of the cell's list, so with head 8, linking 5 gives 5<->8 with 5
     * as the head. Does nothing when GameCanvas.checkGuard1() returns true.
     */
    private void linkObject(int slot, int cellX, int cellY) {
        if (GameCanvas.checkGuard1())
            return;
        if (this.cellHeads[cellY][cellX] == 0) {
            this.cellHeads[cellY][cellX] = slot;
            this.chainLinks[0][slot] = 0;
            this.chainLinks[1][slot] = 0;
        } else {
            this.chainLinks[0][slot] = 0;
            this.chainLinks[1][slot] = this.cellHeads[cellY][cellX];
            this.chainLinks[0][this.cellHeads[cellY][cellX]] = slot;
            this.cellHeads[cellY][cellX] = slot;
        }

        if (slot == ObjectPool.freeHead || slot == ObjectPool.lastHit || slot == ObjectPool.hitCount) {
            this.markCellsOccupied(cellX, cellY);
        }

    }

    /**
     * Appends objectSlot to the end of the tile chain, or writes it into bits 16-23 when the tile
     * has no chain, then ORs its flags into the tile. Slots of 0 or less are ignored, and slots
     * must stay below 100 to index nextObjectIndex.
     */
    private void stampObjectTile(int objectSlot, int x, int y) {
        if (objectSlot <= 0)
            return;

        int obj = this.getTileOverlay(x, y);
        if (obj == 0) {
            this.tileData[y][x] |= objectSlot << 16;
        } else {
            int lastSlot = 0;

            // Walks to the last slot, so units keep their stamping order on the tile.
            for (; obj != 0; obj = this.nextObjectIndex[obj]) {
                lastSlot = obj;
            }

            this.nextObjectIndex[lastSlot] = objectSlot;
        }

        BattleUnit assignedObj = ObjectPool.getSlot(objectSlot);
        this.applyTileFlags(x, y, assignedObj.flags);
        // A type 10 unit in pose 0, or a type 9 unit in pose 0 or 4, also writes attribute bits (1
        // or 13) into three tiles. These are x to x+2 on its row unless facing is 1 or 3,
        // otherwise y+1 to y+3 below it. They go into tileAttributes and stay after unstamping.
        // The strip is not bounds-checked, so it must fit inside the map.
        if (assignedObj.unitType == 9 || assignedObj.unitType == 10) {
            int bits;
            if (assignedObj.unitType == 10) {
                if (assignedObj.pose != 0)
                    return;

                bits = 1;
            } else {
                if (assignedObj.pose != 4 && assignedObj.pose != 0)
                    return;

                bits = 13;
            }

            if (assignedObj.facing != 3 && assignedObj.facing != 1) {
                for (int i = x + 2; i >= x; --i) {
                    this.tileAttributes[y][i] = (byte) (this.tileAttributes[y][i] | bits & 63);
                    this.tileData[y][i] |= bits << 24;
                }
            } else {
                for (int j = y + 3; j > y; --j) {
                    this.tileAttributes[j][x] = (byte) (this.tileAttributes[j][x] | bits & 63);
                    this.tileData[j][x] |= bits << 24;
                }
            }
        }

    }

    /**
     * Removes slot from the chain at (x, y) and rebuilds the top byte from the units left; slot 0
     * or less, or an empty tile, does nothing. Example: for chain 5->7->9, removing 7 ORs the
     * flags of 5, sees next[5] == 7, sets next[5] to 9 and next[7] to 0, then ORs the flags of 9.
     */
    private void unstampObjectTile(int slot, int x, int y) {
        if (slot <= 0)
            return;

        int obj = this.getTileOverlay(x, y);
        if (obj == 0)
            return;

        this.tileData[y][x] &= 16777215;
        this.tileData[y][x] |= this.tileAttributes[y][x] << 24;
        if (obj == slot) {
            obj = this.nextObjectIndex[slot];
            // -16711681 is ~0x00FF0000, so only the head field is cleared before the removed
            // head's successor is written into it.
            this.tileData[y][x] &= -16711681;
            this.tileData[y][x] |= obj << 16;
            this.nextObjectIndex[slot] = 0;
        }

        for (; obj != 0; obj = this.nextObjectIndex[obj]) {
            this.applyTileFlags(x, y, ObjectPool.getSlot(obj).flags);
            if (this.nextObjectIndex[obj] == slot) {
                this.nextObjectIndex[obj] = this.nextObjectIndex[slot];
                this.nextObjectIndex[slot] = 0;
            }
        }

    }

    /**
     * Maps unit flag bits to tile bits: 2 to bit 29, 4 to bit 28, 8 to bit 26 and 16 to bit 27.
     * Bits are only set here; clearing them needs a rebuild of the top byte.
     */
    private void applyTileFlags(int x, int y, int flags) {
        if ((flags & 2) != 0) {
            this.tileData[y][x] |= 536870912;
        }

        if ((flags & 4) != 0) {
            this.tileData[y][x] |= 268435456;
        }

        if ((flags & 8) != 0) {
            this.tileData[y][x] |= 67108864;
        }

        if ((flags & 16) != 0) {
            this.tileData[y][x] |= 134217728;
        }

    }

    /**
     * Clears each slot's tile-chain and cell-list links. cellHeads and objectCounts need no
     * clearing because loadMap allocates new ones.
     */
    private void resetChains() {
        for (int i = 0; i < 100; ++i) {
            this.nextObjectIndex[i] = 0;
            this.chainLinks[0][i] = 0;
            this.chainLinks[1][i] = 0;
        }

    }

    /**
     * Reads, in order: an 8-byte gap and one tile-id byte per tile in row-major order, the tileIds
     * section, the object section and the attribute section. When skipParamSection is true, a
     * 30-byte header is skipped first and the object section is jumped over. Errors are printed,
     * and loading stops at the failing read.
     */
    private void loadTileLayers(DataReader reader, boolean skipParamSection) {
        try {
            int objectCount;
            if (skipParamSection) {
                reader.skip(30);
            }

            int attributes;
            reader.skip(8);

            int readMode;
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int col = 0; col < this.mapWidth; ++col) {
                    // ORed rather than assigned, so bits already stamped by units loaded earlier
                    // survive; only the low byte is written.
                    this.tileData[row][col] |= reader.readByte() & 255;
                }
            }

            reader.skip(4);
            // Section length. After one is taken off for the mode byte, mode 1 subtracts 2 and
            // mode 2 subtracts 3 per entry until it reaches zero or below.
            objectCount = reader.readInt();
            if (objectCount > 0) {
                --objectCount;
                reader.skip(4);
                readMode = reader.readByte();
                // Mode 0 is one byte per tile and mode 3 one short per tile. Modes 1 and 2 are
                // sparse lists of a value and a row-major position. Any other mode reads no
                // entries.
                switch (readMode) {
                    case 0:
                        for (int i = 0; i < this.mapHeight; ++i) {
                            for (int j = 0; j < this.mapWidth; ++j) {
                                this.tileIds[i][j] = (short) (reader.readByte() & 255);
                            }
                        }
                        break;
                    case 1:
                        while (objectCount > 0) {
                            short value = reader.readShort();
                            int i = reader.readByte() & 255;
                            // A byte position reaches only the first 256 tiles. On a 40-wide map,
                            // position 85 is row 2, column 5.
                            int row = i / this.mapWidth;
                            int col = i % this.mapWidth;
                            this.tileIds[row][col] = value;
                            objectCount -= 2;
                        }
                        break;
                    case 2:
                        while (objectCount > 0) {
                            short value = reader.readShort();
                            short position = reader.readShort();
                            int row = position / this.mapWidth;
                            int col = position % this.mapWidth;
                            this.tileIds[row][col] = value;
                            objectCount -= 3;
                        }
                        break;
                    case 3:
                        for (int i = 0; i < this.mapHeight; ++i) {
                            for (int j = 0; j < this.mapWidth; ++j) {
                                this.tileIds[i][j] = reader.readShort();
                            }
                        }
                }

                reader.skip(4);
            } else {
                // An empty section is followed by 8 bytes that are skipped.
                reader.skip(8);
            }

            if (skipParamSection) {
                // Jumps over the object section using its stored length plus 8, since loadMap
                // already read the units from the main file.
                objectCount = reader.readInt() + 8;
                reader.skip(objectCount);
            } else {
                this.loadObjects(reader);
            }

            // Attribute section with modes 0 to 2 as above but byte values. Each value is ORed
            // into tileAttributes and, shifted by 24, into the top byte, so flags already stamped
            // by units stay set.
            objectCount = reader.readInt();
            if (objectCount > 0) {
                --objectCount;
                reader.skip(4);
                readMode = reader.readByte();
                switch (readMode) {
                    case 0:
                        for (int i = 0; i < this.mapHeight; ++i) {
                            for (int j = 0; j < this.mapWidth; ++j) {
                                // readByte is signed, but the shift by 24 discards the sign
                                // extension, so the top byte receives exactly these 8 bits.
                                this.tileAttributes[i][j] |= reader.readByte();
                                this.tileData[i][j] |= this.tileAttributes[i][j] << 24;
                            }
                        }
                        break;
                    case 1:
                        while (objectCount > 0) {
                            attributes = reader.readByte() & 255;
                            int i = reader.readByte() & 255;
                            int row = i / this.mapWidth;
                            int col = i % this.mapWidth;
                            this.tileAttributes[row][col] |= attributes;
                            this.tileData[row][col] |= attributes << 24;
                            objectCount -= 2;
                        }
                        break;
                    case 2:
                        while (objectCount > 0) {
                            attributes = reader.readByte() & 255;
                            short position = reader.readShort();
                            int i = position / this.mapWidth;
                            int j = position % this.mapWidth;
                            this.tileAttributes[i][j] |= attributes;
                            this.tileData[i][j] |= attributes << 24;
                            objectCount -= 3;
                        }
                }

                reader.skip(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads a count, then that many records, each starting with a kind byte and a row-major short
     * position. A kind 3 record reserves an entry from CommandChecker and puts its first value
     * into bits 8-15 of the tile. Any other kind becomes a BattleUnit from ObjectPool, filled from
     * an effect list and tagged fields, then inserted. A count of 0 or less skips 8 bytes instead.
     */
    private void loadObjects(DataReader reader) {
        try {
            int objectCount = reader.readInt();
            if (objectCount > 0) {
                reader.skip(4);

                while (objectCount > 0) {
                    --objectCount;
                    int kind = reader.readByte() & 255;
                    short position = reader.readShort();
                    // Needs mapWidth already set; for example, position 130 on a 40-wide map is
                    // row 3, column 10.
                    int col = position % this.mapWidth;
                    int row = position / this.mapWidth;
                    if (kind == 3) {
                        IntTriple entry = CommandChecker.allocate();
                        this.tileData[row][col] |= entry.first << 8;
                        reader.skip(1);
                        entry.second = reader.readInt();
                        entry.third = reader.readShort();
                        reader.skip(1);
                    } else {
                        BattleUnit unit = ObjectPool.acquire();
                        unit.unitType = kind;
                        if (kind == 0) {
                            // Kinds 0, 1 and 2 record their slot before insertObject runs, so
                            // linking them already counts their 3x3 neighbourhood in objectCounts.
                            ObjectPool.freeHead = unit.ticks;
                        } else if (kind == 1) {
                            ObjectPool.lastHit = unit.ticks;
                        } else if (kind == 2) {
                            ObjectPool.hitCount = unit.ticks;
                        }

                        unit.setPosition(col, row);
                        // Effect list: a count byte, then an int and a short per entry. With a
                        // count of zero, effects is left as it was.
                        int entryCount = reader.readByte() & 255;
                        if (entryCount > 0) {
                            unit.effects = new IntTriple[entryCount];
                            for (int i = 0; i < entryCount; ++i) {
                                unit.effects[i] = new IntTriple();
                                unit.effects[i].second = reader.readInt();
                                unit.effects[i].third = reader.readShort();
                            }
                        }
                        byte fieldCount;
                        // The field count is a signed byte, so a count above 127 reads as negative
                        // and no fields are read.
                        for (fieldCount = reader.readByte(); fieldCount > 0; --fieldCount) {
                            byte fieldId = reader.readByte();
                            // Field 5 is the only field without an int value: a point count byte
                            // followed by byte pairs stored in unit.tileData.
                            if (fieldId == 5) {
                                int pointCount = reader.readByte() & 255;
                                unit.tileData = new int[pointCount][2];
                                for (int j = 0; j < pointCount; ++j) {
                                    unit.tileData[j][0] = reader.readByte() & 255;
                                    unit.tileData[j][1] = reader.readByte() & 255;
                                }
                            } else {
                                int value = reader.readInt();
                                switch (fieldId) {
                                    case 0:
                                        unit.flags = value;
                                        break;
                                    case 1:
                                        unit.facing = (byte) value;
                                        unit.homeFacing = unit.facing;
                                        break;
                                    case 4:
                                        unit.extraPoints = value;
                                        break;
                                    case 6:
                                        // Field 6 chooses a starting pose by type. Value 1 gives
                                        // pose 2 for types 6, 7, 8 and 45 and pose 1 for type 10;
                                        // type 9 gets pose 0 for value 1 and pose 4 otherwise. It
                                        // then falls through to the shared break.
                                        switch (unit.unitType) {
                                            case 6:
                                                if (value == 1) {
                                                    unit.pose = 2;
                                                }
                                                break;
                                            case 7:
                                            case 8:
                                                if (value == 1) {
                                                    unit.pose = 2;
                                                }
                                                break;
                                            case 9:
                                                if (value == 1) {
                                                    unit.pose = 0;
                                                } else {
                                                    unit.pose = 4;
                                                }
                                                break;
                                            case 10:
                                                if (value == 1) {
                                                    unit.pose = 1;
                                                }
                                                break;
                                            case 45:
                                                if (value == 1) {
                                                    unit.pose = 2;
                                                }
                                        }
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 8:
                                    default:
                                        break;
                                    case 7:
                                        unit.moveCount = value;
                                        break;
                                    case 9:
                                        unit.speed = value;
                                        unit.stamina = value;
                                        break;
                                    case 10:
                                        // identity returns value unchanged, so attack and level
                                        // both equal the stored value.
                                        unit.attack = identity(value);
                                        unit.level = unit.attack;
                                        break;
                                    case 11:
                                        unit.priority = value;
                                        break;
                                    case 12:
                                        unit.team = value;
                                        break;
                                    case 13:
                                        unit.rank = value;
                                        break;
                                    case 14:
                                        unit.patrolMode = value;
                                        break;
                                    case 15:
                                        unit.shadowId = value;
                                        break;
                                    case 16:
                                        unit.hp = value;
                                        break;
                                    case 17:
                                        unit.portrait = value;
                                }
                            }
                        }

                        // When several units have flag bit 0, the last one read becomes
                        // ObjectPool.pendingActor.
                        if ((unit.flags & 1) != 0) {
                            ObjectPool.pendingActor = unit;
                        }
                        // Flag 32 puts types 21, 29 and 36 in pose 4.
                        if ((unit.flags & 32) != 0) {
                            switch (unit.unitType) {
                                case 21:
                                case 29:
                                case 36:
                                    unit.pose = 4;
                            }
                        }

                        // Sprites are loaded and the unit inserted only after every field is set,
                        // since stamping reads the unit's flags, type, pose and facing.
                        unit.loadSprites();
                        this.insertObject(unit);
                    }
                }

                reader.skip(4);
            } else {
                reader.skip(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns its argument unchanged; loadObjects passes the attack field through it.
     */
    public static int identity(int value) {
        return value;
    }
}

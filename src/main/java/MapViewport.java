import javax.microedition.lcdui.Graphics;

public class MapViewport {
  private GameWorld host;
  private TileMap tileMap;
  private BattleUnit[] units;
  public int offsetX, offsetY;
  public int scrollX, scrollY;
  private int maxScrollX, maxScrollY;
  private int targetX, targetY;
  private int speedX, speedY;
  public int visibleRows;
  public int visibleCols;
  public static int tileX;
  public static int tileY;
  private int lastTileX, lastTileY;
  public Sprite[] tileImages;
  public static byte[] spriteTileX;
  public static byte[] spriteTileY;
  public static CellCursor[] spriteAnims;
  public static int spriteOffsetX;
  public static int spriteOffsetY;
  public static int spriteCount;
  public static short[] cellSpriteIndex;
  public int visibleSpriteCount;
  private byte[] drawKinds;
  private byte[] drawIndices;
  public static boolean fadeActive;
  public static int fadeLevel;
  public static int fadeStep;
  public static int[] trailX;
  public static int[] trailY;
  public static CellCursor trailSprite;
  public static CellCursor focusSprite;
  public static CellCursor pointerSprite;
  public static CellCursor[] arrowSprites;
  public static int arrowIndex;
  private static int tileBufferW = 256;
  private static int tileBufferH = 336;
  public static Sprite buffer;
  public static Painter bufferGraphics;
  public static boolean needsRedraw;
  private static int bufLeftTile;
  private static int bufTopTile;
  private static int bufRightTile;
  private static int bufBottomTile;
  public static int activeRegion;
  public static int currentZone;
  public static boolean tileOnlyMode;
  public static int pendingRegions;
  public static short[][][] layerTiles;
  public static int[][] layerAttrs;
  public static short[] tmpTiles;
  public static short[][] layerTileData;
  public static short[] layerWidths;
  public static short[] layerHeights;
  public static Sprite[][] layerTileImages;
  public static int shakeAmpX;
  public static int shakeAmpY;
  public static int shakeTicks;
  public static boolean shaking;
  public static boolean shakeForever;
  public static int savedScrollX;
  public static int savedScrollY;

  public MapViewport(GameWorld world) {
    this.host = world;
    fadeActive = false;
    initLayers();
  }

  public void releaseTiles() {
    if (GameCanvas.checkGuard1()) {
      return;
    }
    if (tileImages != null) {
      for (int index = 0; index < tileImages.length; index++) {
        tileImages[index] = null;
      }
    tileImages = null;
    }
    trailX = null;
    trailY = null;
    spriteTileX = null;
    spriteTileY = null;
    spriteAnims = null;
    cellSpriteIndex = null;
    drawKinds = null;
    drawIndices = null;
    buffer = null;
    bufferGraphics = null;
    layerTiles = null;
    layerAttrs = null;
    tmpTiles = null;
    layerTileData = null;
    layerWidths = null;
    layerHeights = null;
    if (layerTileImages != null) {
      for (int index = 0; index < layerTileImages.length; index++) {
        layerTileImages[index] = null;
      }
      layerTileImages = null;
    }
  }

  /**
   * The method returns the byte at offset 25 as a value from 0 to 255. Any failure returns -1.
   */
  public static int readResourceByte(String name) {
    int result = -1;
    try {
      DataReader reader = Platform.openResource(name);
      reader.skip(25);
      result = reader.readByte() & 0xFF;
      reader.close();
    } catch (Exception ignored) {}
    return result;
  }

  public void updateScroll() {
    moveTowardTarget();
  }

  /**
   * The requested point is placed at the view centre, with half the view subtracted on each axis.
   */
  public void centerOnPoint(int x, int y, int speedArgX, int speedArgY) {
    setTargetY(y - (GameCanvas2.viewHeight >>> 1) - scrollY, speedArgY);
    setTargetX(x - (GameCanvas2.viewWidth >>> 1) - scrollX, speedArgX);
  }

  /**
   * The delta is relative to the current scroll, and the target is clamped to 0..maxScrollY. A
   * zero delta leaves both the target and the speed unchanged.
   */
  public void setTargetY(int delta, int speed) {
    if (delta == 0) {
      return;
    }
    this.targetY = this.scrollY + delta;
    if (this.targetY < 0) {
      this.targetY = 0;
    } else if (this.targetY > this.maxScrollY) {
      this.targetY = this.maxScrollY;
    }
    this.speedY = speed;
  }

  public void setTargetX(int delta, int speed) {
    if (delta == 0) {
      return;
    }
    this.targetX = this.scrollX + delta;
    if (this.targetX < 0) {
      this.targetX = 0;
    } else if (this.targetX > this.maxScrollX) {
      this.targetX = this.maxScrollX;
    }
    this.speedX = speed;
  }

  public void snapToTile(int tileXIn, int tileYIn) {
    if (tileXIn < 0 || tileXIn >= this.tileMap.getWidth()
        || tileYIn < 0 || tileYIn >= this.tileMap.getHeight()) {
      return;
    }
    int atLeftEdge = 0;
    // This gives roughly half a view's width in tiles. For example, a 240-pixel width gives (224
    // >> 5) + 1 = 8 columns on each side.
    int colSpan = (GameCanvas2.viewWidth - 16 >>> 5) + 1;
    int leftTile = tileXIn - colSpan;
    if (leftTile < 0) {
      leftTile = 0;
    }
    this.scrollX = leftTile << 4;
    this.targetX = this.scrollX;
    if (leftTile == 0) {
      this.scrollX = 0;
      this.targetX = this.scrollX;
      atLeftEdge = 1;
    }
    if (atLeftEdge == 0) {
      int rightTile = tileXIn + colSpan;
      if (rightTile >= this.tileMap.getWidth()) {
        rightTile = this.tileMap.getWidth() - 1;
      }
      // When the right-hand span reaches the last column, the scroll pins to maxScrollX so the map
      // edge lines up with the view edge.
      if (rightTile == this.tileMap.getWidth() - 1) {
        this.scrollX = this.maxScrollX;
        this.targetX = this.scrollX;
      }
    }
    int atTopEdge = 0;
    int rowSpan = (GameCanvas2.viewHeight - 16 >>> 5) + 1;
    int topTile = tileYIn - rowSpan;
    if (topTile < 0) {
      topTile = 0;
    }
    this.scrollY = topTile << 4;
    this.targetY = this.scrollY;
    if (topTile == 0) {
      this.scrollY = 0;
      this.targetY = this.scrollY;
      atTopEdge = 1;
    }
    if (atTopEdge == 0) {
      int bottomTile = tileYIn + rowSpan;
      if (bottomTile >= this.tileMap.getHeight()) {
        bottomTile = this.tileMap.getHeight() - 1;
      }
      if (bottomTile == this.tileMap.getHeight() - 1) {
        this.scrollY = this.maxScrollY;
        this.targetY = this.scrollY;
      }
    }
    tileX = this.tileMap.cellXOf(this.scrollX + (GameCanvas2.viewWidth >> 1) >> 4);
    tileY = this.tileMap.cellYOf(this.scrollY + (GameCanvas2.viewHeight >> 1) >> 4);
    if (tileX != this.lastTileX || tileY != this.lastTileY) {
      this.tileMap.markCellsOccupied(this.tileX, this.tileY);
      this.tileMap.unmarkCells(this.lastTileX, this.lastTileY);
      this.lastTileX = this.tileX;
      this.lastTileY = this.tileY;
    }
  }

  /**
   * An axis with a nonzero offset holds a map smaller than the view, so that axis is ignored when
   * deciding whether scrolling has finished.
   */
  public boolean isAtTarget() {
    if (this.offsetX == 0 && this.offsetY == 0) {
      return this.scrollX == this.targetX &&
       this.scrollY == this.targetY;
    }
    if (this.offsetX == 0) {
      return this.scrollX == this.targetX;
    }
    if (this.offsetY == 0) {
      return this.scrollY == this.targetY;
    }
    return true;
  }

  public int getScrollX() {
    return this.scrollX;
  }

  public int getScrollY() {
    return this.scrollY;
  }

  public int getSpeedX() {
    return this.speedX;
  }

  public int getSpeedY() {
    return this.speedY;
  }

  public int setSpeedX(int speed) {
    this.speedX = speed;
    return speed;
  }

  public int setSpeedY(int speed) {
    this.speedY = speed;
    return speed;
  }

  public void initLevel() {
    this.tileMap = this.host.map;
    this.units = ObjectPool.slots;
    this.maxScrollX = this.tileMap.getWidth() * 16 -
     GameCanvas2.viewWidth;
    this.maxScrollY = this.tileMap.getHeight() * 16 -
     GameCanvas2.viewHeight;
    this.offsetX = 0;
    // A map narrower than the view gets a negative offset that centres it. For example, with 10
    // columns (160 pixels) in a 240-pixel view, the offset is -(120 - 80) = -40.
    if (this.tileMap.mapWidth << 4 < GameCanvas2.viewWidth) {
      this.offsetX = -(GameCanvas2.viewWidth / 2 -
       (this.tileMap.mapWidth << 4) / 2);
    }
    this.offsetY = 0;
    if (this.tileMap.mapHeight << 4 < GameCanvas2.viewHeight) {
      this.offsetY = -(GameCanvas2.viewHeight / 2 -
       (this.tileMap.mapHeight << 4) / 2);
    }
    scrollX = 0;
    this.targetX = 0;
    scrollY = 0;
    this.targetY = 0;
    tileX = this.tileMap.cellXOf(scrollX + (GameCanvas2.viewWidth >> 1) >> 4);
    tileY = this.tileMap.cellYOf(scrollY + (GameCanvas2.viewHeight >> 1) >> 4);
    this.lastTileX = this.tileX;
    this.lastTileY = this.tileY;
    this.tileMap.markCellsOccupied(this.tileX, this.tileY);
    this.visibleCols = GameCanvas2.viewWidth / 16 + 2;
    this.visibleRows = GameCanvas2.viewHeight / 16 + 2;
    this.drawKinds = new byte[300];
    this.drawIndices = new byte[300];
    initTileArrays();
    for (int index = 0; index < this.tileMap.tileIds.length; index++) {
      this.tileMap.tileIds[index] = null;
    }
    this.tileMap.tileIds = null;
    loadTrailSprites();
    loadArrowSprites();
  }

  private void moveTowardTarget() {
    int deltaX = 0;
    int deltaY = 0;
    // If the remaining distance is less than the speed, the scroll lands exactly on the target
    // instead of overshooting. A speed of 0 stops the axis.
    if (this.scrollX != this.targetX && this.speedX != 0) {
      if (Math.abs(this.scrollX - this.targetX) < this.speedX) {
        deltaX = this.targetX - this.scrollX;
      } else {
        deltaX = this.targetX > this.scrollX ? Math.abs(this.speedX) : -Math.abs(this.speedX);
      }
      this.scrollX += deltaX;
      if (this.scrollX < 0) {
        this.scrollX = 0;
      } else if (this.scrollX > this.maxScrollX) {
        this.scrollX = this.maxScrollX;
      }
    }
    if (this.scrollY != this.targetY && this.speedY != 0) {
      if (Math.abs(this.scrollY - this.targetY) < this.speedY) {
        deltaY = this.targetY - this.scrollY;
      } else {
        deltaY = this.targetY > this.scrollY ? Math.abs(this.speedY) : -Math.abs(this.speedY);
      }
      this.scrollY += deltaY;
      if (this.scrollY < 0) {
        this.scrollY = 0;
      } else if (this.scrollY > this.maxScrollY) {
        this.scrollY = this.maxScrollY;
      }
    }
    if (deltaX != 0 || deltaY != 0) {
      findRegionAt(this.scrollX, this.scrollY);
      this.tileX = this.tileMap.cellXOf(this.scrollX +
       (GameCanvas2.viewWidth >> 1) >> 4);
      this.tileY = this.tileMap.cellYOf(this.scrollY +
       (GameCanvas2.viewHeight >> 1) >> 4);
      // The new sector is entered before the old one is left.
      if (this.tileX != this.lastTileX || this.tileY != this.lastTileY) {
        this.tileMap.markCellsOccupied(this.tileX, this.tileY);
        this.tileMap.unmarkCells(this.lastTileX, this.lastTileY);
        this.lastTileX = this.tileX;
        this.lastTileY = this.tileY;
      }
    }
  }

  public static void startFade(boolean fadeIn) {
    if (fadeIn) {
      fadeStep = 4;
    } else {
      fadeStep = -4;
    }
    fadeActive = true;
  }

  /**
   * The fade draws black bars fadeLevel pixels tall at the top and bottom, 4 pixels per call, up
   * to 32 pixels. Only a fade that reaches 0 clears fadeActive.
   */
  public static void updateFade() {
    fadeLevel += fadeStep;
    if (fadeStep > 0) {
      if (fadeLevel >= 32) {
        fadeLevel = 32;
      }
    }
    else if (fadeLevel <= 0) {
      fadeLevel = 0;
      fadeActive = false;
    }
    GameCanvas2.graphics.setColor(0);
    GameCanvas2.graphics.fillRect(0, 0, GameCanvas2.viewWidth, fadeLevel);
    GameCanvas2.graphics.fillRect(0, GameCanvas2.viewHeight - fadeLevel,
     GameCanvas2.viewWidth, fadeLevel);
  }

  public static void loadTrailSprites() {
    trailSprite = GameCanvas2.resources.createView(243);
    trailX = new int[5];
    trailY = new int[5];
  }

  public static void loadArrowSprites() {
    focusSprite = GameCanvas2.resources.createView(452);
    pointerSprite = GameCanvas2.resources.createView(482);
    arrowSprites = new CellCursor[3];
    arrowSprites[0] = GameCanvas2.resources.createView(261, false);
    arrowSprites[1] = GameCanvas2.resources.createView(262, false);
    arrowSprites[2] = GameCanvas2.resources.createView(263, false);
  }

  public void drawPointer(Painter painter, int x, int y,
   boolean focused) {
    int drawX = x - (this.scrollX + this.offsetX);
    int drawY = y - (this.scrollY + this.offsetY);
    if (focused) {
      this.focusSprite.draw(painter, drawX, drawY, 0);
    } else {
      this.pointerSprite.draw(painter, drawX, drawY, 0);
    }
  }

  public static void createBuffer() {
    // The buffer holds the view plus two spare tiles on each axis, rounded to whole tiles. For
    // example, a 240-pixel view width gives (15 + 2) * 16 = 272.
    tileBufferW = (GameCanvas2.viewWidth / 16 + 2) * 16;
    tileBufferH = (GameCanvas2.viewHeight / 16 + 2) * 16;
    buffer = Platform.createEmptyImage(tileBufferW,
     tileBufferH);
    bufferGraphics = buffer.createPainter();
    needsRedraw = true;
  }

  public void updateBuffer(int x, int y) {
    int tileLeft = x >> 4;
    int tileTop = y >> 4;
    int tileRight = x + GameCanvas2.viewWidth - 1 >> 4;
    int tileBottom = y + GameCanvas2.viewHeight - 1 >> 4;
    int newLeft = tileLeft < 0 ? 0 : tileLeft;
    int newTop = tileTop < 0 ? 0 : tileTop;
    int newRight = tileRight < this.tileMap.mapWidth ? tileRight : this.tileMap.mapWidth - 1;
    int newBottom = tileBottom < this.tileMap.mapHeight ? tileBottom : this.tileMap.mapHeight - 1;
    // A full redraw paints every visible tile. Later calls repaint only the columns or rows newly
    // exposed since the last call and reuse the rest of the buffer.
    if (needsRedraw) {
      needsRedraw = false;
      redrawRegion(newLeft, newTop, newRight, newBottom);
      bufLeftTile = newLeft;
      bufTopTile = newTop;
      bufRightTile = newRight;
      bufBottomTile = newBottom;
    } else {
      if (bufLeftTile != newLeft || bufRightTile != newRight) {
        int startCol;
        int endCol;
        // When both edges moved left or stayed put, the exposed strip is at the left, from newLeft
        // to the old left edge minus one, or to newRight after a jump past the view. Otherwise it
        // is at the right, past the old right edge.
        if (bufLeftTile >= newLeft && bufRightTile >= newRight) {
          startCol = newLeft;
          endCol = bufLeftTile - 1 < newRight ? bufLeftTile - 1 : newRight;
        } else {
          startCol = bufRightTile + 1;
          endCol = newRight;
        }
        redrawRegion(startCol, newTop, endCol, newBottom);
        bufLeftTile = newLeft;
        bufRightTile = newRight;
      }
      // Rows are handled after columns and span the full new column range, so the corner exposed
      // by a diagonal move is covered.
      if (bufTopTile != newTop || bufBottomTile != newBottom) {
        int startRow;
        int endRow;
        if (bufTopTile >= newTop && bufBottomTile >= newBottom) {
          startRow = newTop;
          endRow = bufTopTile - 1 < newBottom ? bufTopTile - 1 : newBottom;
        } else {
          startRow = bufBottomTile + 1;
          endRow = newBottom;
        }
        redrawRegion(newLeft, startRow, newRight, endRow);
        bufTopTile = newTop;
        bufBottomTile = newBottom;
      }
    }
    // The buffer wraps around, so the visible area may be split into up to four pieces.
    int bufX = x % tileBufferW;
    int bufY = y % tileBufferH;
    int bufXEnd = (x + GameCanvas2.viewWidth) % tileBufferW;
    int bufYEnd = (y + GameCanvas2.viewHeight) % tileBufferH;
    // The end is greater than the start only when the view does not cross the buffer's edge on
    // that axis. Otherwise the view is drawn as two or four clipped pieces, and the wrapped piece
    // lands at view offset viewWidth - bufXEnd (or viewHeight - bufYEnd).
    if (bufXEnd > bufX) {
      if (bufYEnd > bufY) {
        drawBufferSegment(bufX, bufY,
         GameCanvas2.viewWidth, GameCanvas2.viewHeight, 0, 0);
      } else {
        drawBufferSegment(bufX, bufY,
         GameCanvas2.viewWidth, GameCanvas2.viewHeight - bufYEnd, 0, 0);
        drawBufferSegment(bufX, 0,
         GameCanvas2.viewWidth, bufYEnd, 0,
          0 + GameCanvas2.viewHeight - bufYEnd);
      }
    } else if (bufYEnd > bufY) {
      drawBufferSegment(bufX, bufY,
       GameCanvas2.viewWidth - bufXEnd, GameCanvas2.viewHeight, 0, 0);
      drawBufferSegment(0, bufY,
        bufXEnd, GameCanvas2.viewHeight,
         GameCanvas2.viewWidth - bufXEnd, 0);
    } else {
      drawBufferSegment(bufX, bufY, GameCanvas2.viewWidth - bufXEnd,
       GameCanvas2.viewHeight - bufYEnd, 0, 0);
      drawBufferSegment(bufX, 0, GameCanvas2.viewWidth - bufXEnd, 
       bufYEnd, 0, 0 + GameCanvas2.viewHeight - bufYEnd);
      drawBufferSegment(0, bufY, bufXEnd, GameCanvas2.viewHeight - bufYEnd,
        GameCanvas2.viewWidth - bufXEnd, 0);
      drawBufferSegment(0, 0, bufXEnd, bufYEnd,
       GameCanvas2.viewWidth - bufXEnd, 0 + GameCanvas2.viewHeight - bufYEnd);
    }
  }

  public void redrawRegion(int startTileX, int startTileY, int endTileX,
   int endTileY) {
    // Start pixels wrap into the ring buffer the same way updateBuffer reads them back. Each step
    // of 16 then wraps again at the buffer size.
    int pixelY = (startTileY << 4) % tileBufferH;
    int pixelX = (startTileX << 4) % tileBufferW;
    if (tileOnlyMode) {
      for (int row = startTileY; row <= endTileY; row++) {
        int destX = pixelX;
        for (int col = startTileX; col <= endTileX; col++) {
          int cell = this.tileMap.tileData[row][col];
          int index = cell & 0xFF;
          if (index != 0) {
            index--;
            // The two top bits of a cell select the drawing transform.
            int flip;
            if ((cell & 0xC0000000) == -1073741824) {
              flip = 1;
            } else if ((cell & 0x80000000) != 0) {
              flip = 2;
            } else if ((cell & 0x40000000) != 0) {
              flip = 3;
            } else {
              flip = 0;
            }
            if (flip == 0) {
              this.bufferGraphics.drawImage(this.tileImages[index],
               destX, pixelY, 0);
            } else {
              this.bufferGraphics.drawRegion(this.tileImages[index],
               0, 0, 16, 16, flip, destX, pixelY, 0);
            }
          } else {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(destX, pixelY, 16, 16);
          }
          destX += 16;
          if (destX >= tileBufferW) {
            destX -= tileBufferW;
          }
        }
        pixelY += 16;
        if (pixelY >= tileBufferH) {
          pixelY -= tileBufferH;
        }
      }
    } else {
      short[] tiles = layerTileData[currentZone];
      short layerWidth = layerWidths[currentZone];
      Sprite[] layerImages = layerTileImages[currentZone];
      for (int row = startTileY; row <= endTileY; row++) {
        int destX = pixelX;
        for (int col = startTileX; col <= endTileX; col++) {
          short cell = tiles[col + row * layerWidth];
          int index = cell & 0xFF;
          if (index != 0) {
            index--;
            int flip;
            if ((cell & 0xc000) == 49152) {
              flip = 1;
            } else if ((cell & 0x8000) != 0) {
              flip = 2;
            } else if ((cell & 0x4000) != 0) {
              flip = 3;
            } else {
              flip = 0;
            }
            // The clip confines each tile to its own 16x16 cell; the whole buffer's clip is given
            // back after the loops. Empty layer cells are left untouched rather than cleared.
            this.bufferGraphics.setClip(destX, pixelY, 16, 16);
            if (flip == 0) {
              this.bufferGraphics.drawImage(layerImages[index],
               destX, pixelY, 0);
            } else {
              this.bufferGraphics.drawRegion(layerImages[index],
               0, 0, 16, 16, flip, destX, pixelY, 0);
            }
          }
          destX += 16;
          if (destX >= tileBufferW) {
            destX -= tileBufferW;
          }
        }
        pixelY += 16;
        if (pixelY >= tileBufferH) {
          pixelY -= tileBufferH;
        }
      }
      this.bufferGraphics.setClip(0, 0, tileBufferW, tileBufferH);
    }
  }

  public static void drawBufferSegment(int clipX, int clipY,
   int clipW, int clipH, int destX, int destY) {
    GameCanvas2.graphics.setClip(destX, destY, clipW, clipH);
    GameCanvas2.graphics.drawImage(buffer, destX - clipX, destY - clipY, 0);
  }

  /**
   * Triggers are stored as groups of four ints: x, y, width, height. The first region overlapping
   * the view wins.
   */
  public static void findRegionAt(int x, int y) {
    int[] regions = Battle.regionTriggers[GameCanvas2.currentMapIndex];
    activeRegion = -1;
    if (regions != null && regions.length != 0) {
      for (int index = 0; index < regions.length; index += 4) {
        int rx = regions[index + 0];
        int ry = regions[index + 1];
        int rw = regions[index + 2];
        int rh = regions[index + 3];
        if (x < rx + rw && x + GameCanvas2.viewWidth >= rx &&
         y < ry + rh && y + GameCanvas2.viewHeight >= ry) {
          activeRegion = index / 4;
          break;
        }
      }
    }
    if (activeRegion >= 0) {
      currentZone =
       Battle.regionLayers[GameCanvas2.currentMapIndex][activeRegion][0];
      tileOnlyMode = false;
      needsRedraw = true;
    } else {
      currentZone = -1;
      // With no region matched, tile-only mode, and a full redraw with it, is entered only when
      // pendingRegions is not positive.
      if (pendingRegions > 0) {
        tileOnlyMode = false;
      } else {
        tileOnlyMode = true;
        needsRedraw = true;
      }
    }
  }

  public void drawTiles(int x, int y) {
    if (activeRegion >= 0) {
      int length = Battle.regionLayers[GameCanvas2.currentMapIndex]
       [activeRegion].length;
      int[] regions = Battle.regionBounds[GameCanvas2.currentMapIndex];
      int regionBase = activeRegion * 4;
      int regionX = regions[regionBase];
      int regionY = regions[regionBase + 1];
      int regionW = regions[regionBase + 2];
      int regionH = regions[regionBase + 3];
      // The view is clamped inside the region bounds before the parallax offsets are computed, so
      // every offset stays within the range of its layer.
      int clampX = x;
      if (clampX < regionX) {
        clampX = regionX;
      } else if (clampX + GameCanvas2.viewWidth >
       regionX + regionW) {
        clampX = regionX + regionW - GameCanvas2.viewWidth;
      }
      int clampY = y;
      if (clampY < regionY) {
        clampY = regionY;
      } else if (clampY + GameCanvas2.viewHeight >
       regionY + regionH) {
        clampY = regionY + regionH - GameCanvas2.viewHeight;
      }
      for (int layer = 0; layer < length; layer++) {
        int layerIndex = Battle.regionLayers[GameCanvas2.currentMapIndex]
         [activeRegion][layer];
        short[] tiles = layerTileData[layerIndex];
        // Each layer scrolls proportionally to its own size (parallax). A region as wide (or as
        // high) as the view does not scroll on that axis.
        int offX = regionW == GameCanvas2.viewWidth ? 0 : (clampX - regionX) *
         ((layerWidths[layerIndex] << 4) - GameCanvas2.viewWidth) /
          (regionW - GameCanvas2.viewWidth);
        int offY = regionH == GameCanvas2.viewHeight ? 0 : (clampY - regionY) *
         ((layerHeights[layerIndex] << 4) - GameCanvas2.viewHeight) /
          (regionH - GameCanvas2.viewHeight);
        // The first layer goes through the ring buffer. The later layers are drawn directly on top
        // of it, tile by tile.
        if (layer == 0) {
          updateBuffer(offX, offY);
          continue;
        }
        int startCol = offX >> 4;
        if (startCol < 0) {
          startCol = 0;
        }
        int startRow = offY >> 4;
        if (startRow < 0) {
          startRow = 0;
        }
        int endCol = startCol + this.visibleCols;
        if (endCol > layerWidths[layerIndex]) {
          endCol = layerWidths[layerIndex];
        }
        int endRow = startRow + this.visibleRows;
        if (endRow > layerHeights[layerIndex]) {
          endRow = layerHeights[layerIndex];
        }
        short layerWidth = layerWidths[layerIndex];
        Sprite[] layerImages = layerTileImages[layerIndex];
        for (int row = startRow; row < endRow; row++) {
          int destY = (row << 4) - offY;
          for (int col = startCol; col < endCol; col++) {
            int destX = (col << 4) - offX;
            short cell = tiles[col + row * layerWidth];
            int index = cell & 0xFF;
            if (index == 0) {
              continue;
            }
            index--;
            int flip;
            if ((cell & 0xc000) == 49152) {
              flip = 1;
            } else if ((cell & 0x8000) != 0) {
              flip = 2;
            } else if ((cell & 0x4000) != 0) {
              flip = 3;
            } else {
              GameCanvas2.graphics.drawImage(layerImages[index],
               destX, destY, Graphics.TOP | Graphics.LEFT);
              continue;
            }
            GameCanvas2.graphics.drawRegion(layerImages[index],
             0, 0, 16, 16, flip, destX, destY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    if (tileOnlyMode) {
      updateBuffer(x, y);
    } else {
      int startRow = y >> 4;
      if (startRow < 0) {
        startRow = 0;
      }
      int startCol = x >> 4;
      if (startCol < 0) {
        startCol = 0;
      }
      int endRow = startRow + this.visibleRows;
      if (endRow > this.tileMap.mapHeight) {
        endRow = this.tileMap.mapHeight;
      }
      int endCol = startCol + this.visibleCols;
      if (endCol > this.tileMap.mapWidth) {
        endCol = this.tileMap.mapWidth;
      }
      for (int row = startRow; row < endRow; row++) {
        int destY = (row << 4) - y;
        for (int col = startCol; col < endCol; col++) {
          int destX = (col << 4) - x;
          int cell = this.tileMap.tileData[row][col];
          int index = cell & 0xFF;
          if (index != 0) {
            index--;
            int flip;
            if ((cell & 0xc0000000) == -1073741824) {
              flip = 1;
            } else if ((cell & 0x80000000) != 0) {
              flip = 2;
            } else if ((cell & 0x40000000) != 0) {
              flip = 3;
            } else {
              GameCanvas2.graphics.drawImage(
               this.tileImages[index], destX, destY, Graphics.TOP | Graphics.LEFT);
              continue;
            }
            GameCanvas2.graphics.drawRegion(
             this.tileImages[index], 0, 0, 16, 16, flip, destX, destY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }

  /**
   * These values are offsets added to the y sort key only. They do not move where the sprite is
   * drawn.
   */
  public static int getSpriteYOffset(int kind) {
    switch (kind) {
      case 4:
        return -16;
      case 14:
      case 46:
        return -16;
      case 25:
      case 26:
        return -16;
      case 41:
        return 16;
      default:
        return 0;
    }
  }

  public void render() {
    int drawX = this.scrollX;
    int drawY = this.scrollY;
    // While shaking, each frame restarts from the scroll saved at startShake and targets a fresh
    // random offset within the amplitude. Because of this the shake never drifts.
    if (shaking) {
      int shakeOffX = GameCanvas2.randomRange(-shakeAmpX, shakeAmpX);
      this.scrollX = savedScrollX;
      setTargetX(shakeOffX, shakeOffX);
      int shakeOffY = GameCanvas2.randomRange(-shakeAmpY, shakeAmpY);
      this.scrollY = savedScrollY;
      setTargetY(shakeOffY, shakeOffY);
      // The shake is checked before shakeTicks is decremented, so a finite shake ends only after
      // shakeTicks has dropped below zero.
      if (!shakeForever && shakeTicks < 0) {
        stopShake();
      }
      shakeTicks--;
    }
    // A map smaller than the view has a negative offset, which centres it. The background is drawn
    // first to fill the margins.
    if (this.offsetX != 0 || this.offsetY != 0) {
      drawX += this.offsetX;
      drawY += this.offsetY;
      GameCanvas2.graphics.setClip(0, 0, GameCanvas2.viewWidth, GameCanvas2.viewHeight);
      GameCanvas2.drawBackground(GameCanvas2.graphics, true);
    }
    GameCanvas2.graphics.setClip(0, 0, GameCanvas2.viewWidth, GameCanvas2.viewHeight);
    drawTiles(drawX, drawY);
    GameCanvas2.graphics.setClip(0, 0, GameCanvas2.viewWidth, GameCanvas2.viewHeight);
    int leftTile = this.tileX - 1;
    int topTile = this.tileY - 1;
    int rightTile = this.tileX + 1;
    int bottomTile = this.tileY + 1;
    this.visibleSpriteCount = 0;
    int spriteIndex;
    for (spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
      if (isOffscreen(GameCanvas2.resources.bounds[spriteAnims[spriteIndex].layer],
       (spriteTileX[spriteIndex] << 4) + spriteOffsetX,
       (spriteTileY[spriteIndex] << 4) + spriteOffsetY)) {
        continue;
      }
      // drawIndices is a byte array, so indices are read back with & 0xff. The static sprite count
      // stays below 255 because addTile caps it there.
      this.drawIndices[this.visibleSpriteCount++] = (byte) spriteIndex;
    }
    // Static map sprites enter the draw list first with kind 0. The doubling copy fills the first
    // visibleSpriteCount kind entries with 0. For example, with a count of 5, the steps copy 1, 2,
    // then 1 entries.
    this.drawKinds[0] = 0;
    for (int step = 1; step < this.visibleSpriteCount; step <<= 1) {
      int copyCount = step;
      if (copyCount << 1 > this.visibleSpriteCount) {
        copyCount = this.visibleSpriteCount - step;
      }
      System.arraycopy(this.drawKinds, 0, this.drawKinds, step, copyCount);
    }
    // Units are inserted into the draw list by binary search on their baseline y.
    for (int row = topTile; row <= bottomTile; row++) {
      for (int col = leftTile; col <= rightTile; col++) {
        int unit = this.tileMap.getCellHead(col, row);
        while (unit > 0) {
          BattleUnit battleUnit = this.units[unit];
          // Units with flag 0x40 set are left out of the draw list.
          if ((battleUnit.flags & 0x40) != 0) {
            unit = this.tileMap.getChainNext(unit);
            continue;
          }
          int unitY = (battleUnit.tileY << 4) + battleUnit.offsetY;
          CellCursor cursor = battleUnit.getCurrentSprite();
          if (cursor == null) {
            unit = this.tileMap.getChainNext(unit);
            continue;
          }
          if (isOffscreen(GameCanvas2.resources.bounds[cursor.layer],
           (battleUnit.tileX << 4) + battleUnit.offsetX, unitY)) {
            unit = this.tileMap.getChainNext(unit);
            continue;
          }
          // getSpriteYOffset shifts some unit types' sort key by 16 pixels, so they sort as if
          // standing a tile higher or lower. The same adjustment is applied to units already in
          // the list so that comparisons match.
          int keyY = unitY + getSpriteYOffset(battleUnit.unitType);
          int lo = 0;
          int hi = this.visibleSpriteCount - 1;
          // This is an upper-bound search: on equal keys lo moves right, so a new entry goes after
          // existing ones with the same y. When the loop ends, hi + 1 equals lo, which is the
          // insertion point.
          while (lo <= hi) {
            int mid = hi + lo >> 1;
            int midY;
            if (this.drawKinds[mid] == 1) {
              BattleUnit otherUnit = this.units[this.drawIndices[mid] & 0xff];
              midY = (otherUnit.tileY << 4) + otherUnit.offsetY +
               getSpriteYOffset(otherUnit.unitType);
            } else {
              midY = (spriteTileY[this.drawIndices[mid] & 0xff] << 4) + spriteOffsetY;
            }
            if (keyY < midY) {
              hi = mid - 1;
              continue;
            }
            lo = mid + 1;
          }
          hi++;
          // Entries from the insertion point onward shift up by one. drawKinds and drawIndices
          // must move together to stay paired.
          for (int shift = this.visibleSpriteCount - 1; shift >= hi;
           shift--) {
            this.drawKinds[shift + 1] = this.drawKinds[shift];
            this.drawIndices[shift + 1] = this.drawIndices[shift];
          }
          this.drawKinds[hi] = 1;
          this.drawIndices[hi] = (byte) unit;
          this.visibleSpriteCount++;
          unit = this.tileMap.getChainNext(unit);
        }
      }
    }
    if (GameCanvas2.cursorSpriteIndex != -1) {
      int cursorKeyY = GameCanvas2.cursorPosY >> 8;
      CellCursor cursorSprite = GameCanvas2.cursorSprites[GameCanvas2.cursorSpriteIndex];
      if (!isOffscreen(GameCanvas2.resources.bounds[cursorSprite.layer], (GameCanvas2.cursorPosX >> 8), cursorKeyY)) {
        int lo = 0;
        int hi = this.visibleSpriteCount - 1;
        while (lo <= hi) {
          int mid = hi + lo >> 1;
          int midY;
          if (this.drawKinds[mid] == 1) {
            BattleUnit otherUnit = this.units[this.drawIndices[mid] & 0xff];
            midY = (otherUnit.tileY << 4) + otherUnit.offsetY +
             getSpriteYOffset(otherUnit.unitType);
          } else {
            midY = (spriteTileY[this.drawIndices[mid] & 0xff] << 4) + spriteOffsetY;
          }
          if (cursorKeyY < midY) {
            hi = mid - 1;
            continue;
          }
          lo = mid + 1;
        }
        hi++;
        for (int shift = this.visibleSpriteCount - 1; shift >= hi; shift--) {
          this.drawKinds[shift + 1] = this.drawKinds[shift];
          this.drawIndices[shift + 1] = this.drawIndices[shift];
        }
        this.drawKinds[hi] = 2;
        this.drawIndices[hi] = 0;
        this.visibleSpriteCount++;
      }
    }
    if (ObjectPool.activeHook != null) {
      int trailStartX = ObjectPool.activeHook.follower.pixelX();
      int trailStartY = ObjectPool.activeHook.follower.pixelY();
      // Five trail points are spaced at sixths of the way from the follower to the player. For
      // example, if the follower is at 0 and the player at 60, the step is 10 and the points fall
      // at 10, 20, 30, 40 and 50.
      int stepX = (ObjectPool.activeHook.pixelX() - trailStartX) / 6;
      int stepY = (ObjectPool.activeHook.pixelY() - trailStartY) / 6;
      for (spriteIndex = 0; spriteIndex < 5; spriteIndex++) {
        trailStartX += stepX;
        trailStartY += stepY;
        trailX[spriteIndex] = trailStartX;
        trailY[spriteIndex] = trailStartY;
        if (isOffscreen(GameCanvas2.resources.bounds[trailSprite.layer], trailStartX, trailStartY)) {
          continue;
        }
        int lo = 0;
        int hi = this.visibleSpriteCount - 1;
        while (lo <= hi) {
          int mid = hi + lo >> 1;
          int midY;
          if (this.drawKinds[mid] == 1) {
            BattleUnit otherUnit = this.units[this.drawIndices[mid] & 0xff];
            midY = (otherUnit.tileY << 4) + otherUnit.offsetY +
             getSpriteYOffset(otherUnit.unitType);
          } else if (this.drawKinds[mid] == 0) {
            midY = (spriteTileY[this.drawIndices[mid] & 0xff] << 4) + spriteOffsetY;
          } else if (this.drawKinds[mid] == 2) {
            midY = GameCanvas2.cursorPosY >> 8;
          } else {
            midY = trailY[this.drawIndices[mid] & 0xff];
          }
          if (trailStartY < midY) {
            hi = mid - 1;
            continue;
          }
          lo = mid + 1;
        }
        hi++;
        for (int shift = this.visibleSpriteCount - 1; shift >= hi; shift--) {
          this.drawKinds[shift + 1] = this.drawKinds[shift];
          this.drawIndices[shift + 1] = this.drawIndices[shift];
        }
        this.drawKinds[hi] = 3;
        this.drawIndices[hi] = (byte) spriteIndex;
        this.visibleSpriteCount++;
      }
    }
    if (Settings.hitMarkerX >= 0 && Settings.hitMarkerY >= 0) {
      int arrowY = Settings.hitMarkerY >> 8;
      CellCursor arrowCursor = arrowSprites[arrowIndex];
      if (!isOffscreen(GameCanvas2.resources.bounds[arrowCursor.layer], Settings.hitMarkerX >> 8, arrowY)) {
        int lo = 0;
        int hi = this.visibleSpriteCount - 1;
        while (lo <= hi) {
          int mid = hi + lo >> 1;
          int midY;
          if (this.drawKinds[mid] == 1) {
            BattleUnit otherUnit = this.units[this.drawIndices[mid] & 0xff];
            midY = (otherUnit.tileY << 4) + otherUnit.offsetY +
             getSpriteYOffset(otherUnit.unitType);
          } else if (this.drawKinds[mid] == 0) {
            midY = (spriteTileY[this.drawIndices[mid] & 0xff] << 4) + spriteOffsetY;
          } else if (this.drawKinds[mid] == 2) {
            midY = GameCanvas2.cursorPosY >> 8;
          } else {
            midY = trailY[this.drawIndices[mid] & 0xff];
          }
          if (arrowY < midY) {
            hi = mid - 1;
            continue;
          }
          lo = mid + 1;
        }
        hi++;
        for (int shift = this.visibleSpriteCount - 1; shift >= hi; shift--) {
          this.drawKinds[shift + 1] = this.drawKinds[shift];
          this.drawIndices[shift + 1] = this.drawIndices[shift];
        }
        this.drawKinds[hi] = 4;
        this.drawIndices[hi] = (byte) spriteIndex;
        this.visibleSpriteCount++;
      }
    }
    for (int order = 0; order < this.visibleSpriteCount; order++) {
      if (this.drawKinds[order] == 1) {
        BattleUnit battleUnit =
         this.units[this.drawIndices[order] & 0xff];
        byte facingIndex;
        int mirror;
        // Facing 3 reuses the sprite for facing 1, drawn mirrored. A facing beyond the pose's
        // sprite row falls back to facing 0, and a pose beyond the table draws nothing.
        if (battleUnit.facing == 3) {
          facingIndex = 1;
          mirror = 1;
        } else {
          facingIndex = battleUnit.facing;
          mirror = 0;
        }
        CellCursor cursor;
        if (battleUnit.pose < battleUnit.sprites.length) {
          if (facingIndex > battleUnit.sprites[battleUnit.pose].length - 1) {
            facingIndex = 0;
          }
          cursor = battleUnit.sprites[battleUnit.pose][facingIndex];
        } else {
          cursor = null;
        }
        if (cursor != null) {
          int unitDrawX = (battleUnit.tileX << 4) - drawX + battleUnit.offsetX;
          int unitDrawY = (battleUnit.tileY << 4) - drawY + battleUnit.offsetY;
          // A positive odd hurtTimer value skips drawing for that frame, so a counting-down value
          // makes the unit blink.
          if (battleUnit.hurtTimer <= 0 || (battleUnit.hurtTimer & 1) == 0) {
            cursor.draw(GameCanvas2.graphics, unitDrawX, unitDrawY, mirror);
          }
        }
      } else if (this.drawKinds[order] == 0) {
        int spriteIdx = this.drawIndices[order] & 0xff;
        spriteAnims[spriteIdx].draw(GameCanvas2.graphics,
         (spriteTileX[spriteIdx] << 4) + spriteOffsetX - drawX,
          (spriteTileY[spriteIdx] << 4) + spriteOffsetY - drawY, 0);
      } else if (this.drawKinds[order] == 2) {
        GameCanvas2.cursorSprites[GameCanvas2.cursorSpriteIndex]
         .draw(GameCanvas2.graphics, (GameCanvas2.cursorPosX >> 8) - drawX,
          (GameCanvas2.cursorPosY >> 8) - drawY, 0);
      } else if (this.drawKinds[order] == 3) {
        int trailIdx = this.drawIndices[order] & 0xff;
        trailSprite.draw(GameCanvas2.graphics, trailX[trailIdx] - drawX,
         trailY[trailIdx] - drawY, 0);
      } else {
        arrowSprites[arrowIndex].draw(GameCanvas2.graphics,
         (Settings.hitMarkerX >> 8) - drawX,
          (Settings.hitMarkerY >> 8) - drawY, 0);
      }
    }
  }

  /**
   * The bounds are frame extents relative to the anchor, read as left, top, right, bottom. The
   * sprite is offscreen only if its box lies wholly outside the current scroll window.
   */
  public boolean isOffscreen(short[] bounds, int x, int y) {
    return bounds[2] + x < this.scrollX || bounds[3] + y <
     this.scrollY || bounds[0] + x >=
      this.scrollX + GameCanvas2.viewWidth ||
       bounds[1] + y >= this.scrollY +
        GameCanvas2.viewHeight;
  }

  public static void refreshSprites() {
    int length = ObjectPool.slots.length;
    // Slot 0 is skipped, and so are units with zero ticks.
    for (int index = 1; index < length; index++) {
      BattleUnit battleUnit = ObjectPool.slots[index];
      if (battleUnit.ticks == 0) {
        continue;
      }
      byte facingIndex;
      if (battleUnit.facing == 3) {
        facingIndex = 1;
      } else {
        facingIndex = battleUnit.facing;
      }
      CellCursor cursor;
      if (battleUnit.pose < battleUnit.sprites.length) {
        if (facingIndex > battleUnit.sprites[battleUnit.pose].length - 1) {
          facingIndex = 0;
        }
        cursor = battleUnit.sprites[battleUnit.pose][facingIndex];
      } else {
        cursor = null;
      }
      if (cursor != null) {
        cursor.advance();
      }
    }
    for (int index = 0; index < spriteCount; index++) {
      spriteAnims[index].advance();
    }
  }

  /**
   * The event types are 8 for a dialog with a tag, 64 for a titled dialog, 1 for text, 32 for the
   * snow type and 16 for a shake. A shake packs its two amplitudes in the halves of index.
   */
  public void handleEvent(PackedValue packed) {
    int eventType = packed.getOffset();
    if (eventType == 8) {
      GameCanvas2.openDialog(1, null,
       GameCanvas2.getSubText(packed.index), packed.tag, -1);
      GameCanvas2.queueSound((byte) 21, (byte) 1);
    } else if (eventType == 64) {
      GameCanvas2.openDialog(0,
       GameCanvas2.getSubText(packed.tag),
        GameCanvas2.getSubText(packed.index), -1, -1);
      GameCanvas2.queueSound((byte) 4, (byte) 1);
    } else if (eventType == 1) {
      GameCanvas2.showText(
       GameCanvas2.getSubText(packed.tag));
    } else if (eventType == 32) {
      GameCanvas2.setSnowType(packed.tag);
    } else if (eventType == 16) {
      startShake(packed.tag,
       PackedValue.highHalf(packed.index),
        PackedValue.lowHalf(packed.index));
    }
  }

  public void initTileArrays() {
    spriteTileX = new byte[256];
    spriteTileY = new byte[256];
    spriteAnims = new CellCursor[256];
    cellSpriteIndex = new short[this.tileMap.mapWidth * this.tileMap.mapHeight];
    spriteCount = 0;
    spriteOffsetX = 0;
    spriteOffsetY = 16;
    for (int row = 0; row < this.tileMap.mapHeight; row++) {
      for (int col = 0; col < this.tileMap.mapWidth; col++) {
        // -1 marks a cell with no static sprite. Other values are indices into spriteTileX,
        // spriteTileY and spriteAnims.
        cellSpriteIndex[row * this.tileMap.mapWidth + col] = -1;
      }
    }
    for (int row = 0; row < this.tileMap.mapHeight; row++) {
      for (int col = 0; col < this.tileMap.mapWidth; col++) {
        int tileId = this.tileMap.getTileIndex(col, row);
        // A nonzero object id is the resource number plus one. Scanning row by row leaves the
        // sprites sorted by row.
        if (tileId != 0) {
          spriteTileX[spriteCount] = (byte) col;
          spriteTileY[spriteCount] = (byte) row;
          spriteAnims[spriteCount] =
           GameCanvas2.resources.createView(tileId - 1);
          spriteAnims[spriteCount].setWrap(true);
          cellSpriteIndex[row * this.tileMap.mapWidth + col] = (short) spriteCount;
          spriteCount++;
        }
      }
    }
  }

  public int addTile(int tileXIn, int tileYIn, int spriteId,
   boolean wrap, boolean forward) {
    // The call returns -1 when 255 sprites already exist, when the cell lies outside the map, or
    // when the cell already holds a sprite.
    if (spriteCount >= 255) {
      return -1;
    }
    if (tileXIn < 0 || tileYIn < 0 || tileXIn >= this.tileMap.mapWidth ||
     tileYIn >= this.tileMap.mapHeight) {
      return -1;
    }
    int cellIndex = tileYIn * this.tileMap.mapWidth + tileXIn;
    if (cellSpriteIndex[cellIndex] >= 0) {
      return -1;
    }
    int rowKey = tileYIn;
    int insertAt;
    // Static sprites are kept ordered by tile row, which gives render its initial y-sorted draw
    // list. A new sprite goes after all entries on its row or above.
    for (insertAt = 0; insertAt < spriteCount; insertAt++) {
      if (rowKey < spriteTileY[insertAt]) {
        break;
      }
    }
    for (int shift = spriteCount - 1; shift >= insertAt; shift--) {
      spriteTileX[shift + 1] = spriteTileX[shift];
      spriteTileY[shift + 1] = spriteTileY[shift];
      spriteAnims[shift + 1] = spriteAnims[shift];
    }
    spriteTileX[insertAt] = (byte) tileXIn;
    spriteTileY[insertAt] = (byte) tileYIn;
    spriteAnims[insertAt] =
     GameCanvas2.resources.createView(spriteId);
    spriteAnims[insertAt].setWrap(wrap);
    // forward plays the animation forward from its first frame. Otherwise it plays backward from its
    // last frame.
    if (forward) {
      spriteAnims[insertAt].clearReversed();
      spriteAnims[insertAt].seek(0);
    } else {
      spriteAnims[insertAt].setReversed();
      spriteAnims[insertAt].seek(spriteAnims[insertAt].length() - 1);
    }
    // Every cell's index at or after the insertion point shifts up by one to follow the moved
    // entries. The new cell is written only after that, so it is not shifted itself.
    for (int index = 0; index < cellSpriteIndex.length; index++) {
      if (cellSpriteIndex[index] >= insertAt) {
        cellSpriteIndex[index]++;
      }
    }
    cellSpriteIndex[cellIndex] = (short) insertAt;
    spriteCount++;
    return insertAt;
  }

  public int replaceTile(int tileXIn, int tileYIn, int spriteId,
   boolean wrap, boolean forward) {
    if (spriteCount < 1) {
      return -1;
    }
    int cellIndex = tileYIn * this.tileMap.mapWidth + tileXIn;
    // A slot of -1 marks an empty cell. In that case nothing is replaced and the call returns -1.
    short slot = cellSpriteIndex[cellIndex];
    if (slot < 0 || slot >= spriteCount) {
      return -1;
    }
    spriteAnims[slot] =
     GameCanvas2.resources.createView(spriteId);
    spriteAnims[slot].setWrap(wrap);
    if (forward) {
      spriteAnims[slot].clearReversed();
      spriteAnims[slot].seek(0);
    } else {
      spriteAnims[slot].setReversed();
      spriteAnims[slot].seek(spriteAnims[slot].length() - 1);
    }
    return slot;
  }

  public static void initLayers() {
    int length = Battle.mapLayers[GameCanvas2.currentMapIndex].length;
    layerTileData = new short[length][];
    layerTileImages = new Sprite[length][];
    layerWidths = new short[length];
    layerHeights = new short[length];
  }

  public void buildLayer(int layer) {
    layerTileData[layer] =
     new short[this.tileMap.mapWidth * this.tileMap.mapHeight];
    layerWidths[layer] = (short) this.tileMap.mapWidth;
    layerHeights[layer] = (short) this.tileMap.mapHeight;
    for (int col = 0; col < this.tileMap.mapWidth; col++) {
      for (int row = 0; row < this.tileMap.mapHeight; row++) {
        // Each cell packs the flags into the high byte and the tile number into the low byte. This
        // is the format that redrawRegion and drawTiles decode.
        layerTileData[layer][col + row * this.tileMap.mapWidth] = (short)
         (this.tileMap.getTileBits(col, row) << 8 |
          this.tileMap.getTileId(col, row));
      }
    }
  }

  public void startShake(int duration, int ampX, int ampY) {
    savedScrollX = this.scrollX;
    savedScrollY = this.scrollY;
    // A duration of 0 stops the shake. A negative duration shakes until stopShake is called. The
    // vibration length is the duration times 50.
    if (duration == 0) {
      shaking = false;
      GameCanvas2.vibrate(0);
      return;
    }
    if (duration < 0) {
      shakeForever = true;
      GameCanvas2.vibrate(Integer.MAX_VALUE);
    } else {
      shakeForever = false;
      shakeTicks = duration;
      GameCanvas2.vibrate(duration * 50);
    }
    shaking = true;
    shakeAmpX = ampX;
    shakeAmpY = ampY;
  }

  public void stopShake() {
    shaking = false;
    shakeForever = false;
    GameCanvas2.vibrate(0);
  }
}

import java.io.IOException;
import java.util.Random;

/**
 * The game scene that MainCanvas runs. start() sets the game up, tick() is one frame, draw()
 * paints it, onHide()/onShow() go round a hide of the canvas and stop() is the end. It creates
 * the world (Settings) for each level and holds what the other parts share: the view size, the
 * sprite bank, keys, sounds, the cursor, dialogs and the screen that is shown.
 *
 * Screens: 0 title, 1 menu, 2 play, 3 message (game over or level done), 23 the hero's slots.
 */
public class GameCanvas2 extends Scene {
    public static int screenState;
    public static long introStartTime;
    public static int sceneStep;
    public static int viewWidth, viewHeight;
    public static Painter graphics;
    public static ModelData resources;
    public static Settings gameWorld;
    public static int currentMapIndex;
    public static boolean fastMode;
    public static boolean anyWeaponSet;
    // full-screen fade, 0 clear to 15 black
    public static int fadeLevel;
    public static int blinkCounter;
    public static int highlightTimer;
    // frames that the active slot stays highlighted after a change
    public static final int highlightFrames = 20;
    public static int cursorSpriteIndex = -1;
    public static CellCursor[] cursorSprites;
    // in 1/256 map pixels
    public static int cursorPosX, cursorPosY;

    // key codes 15..20 of MainCanvas.mapKey (RSK, FIRE, UP, DOWN, LEFT, RIGHT) as mask bits
    private static final int[] KEY_SHIFTS = {19, 18, 14, 15, 16, 17};
    private static final int KEYS_UP = 16388, KEYS_DOWN = 33024, KEYS_SELECT = 262176 | 8192;
    private static final int FRAME_MILLIS = 60;
    private static final Random random = new Random();
    private static int keysDown, keysTapped, keysHeld, keysPressed;
    private static String[] texts;
    private static TextRenderer textRenderer;
    private static ChainedTask[] sounds = new ChainedTask[256];
    private static int pendingSound = -1, pendingLoops;
    private static int fadeDirection = -1;
    private static int snowType;
    private static BattleUnit slideUnit;
    private static String dialogTitle, dialogText, caption;
    private static int captionTimer;
    private static int menuIndex;
    private static String message;
    private static boolean levelDone;
    private static boolean demo;

    public void start() {
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        graphics = Platform.painter;
        RenderQueue.init(this);
        LangStrings.loadLang();
        String lang = LangStrings.langNames == null ? "en" : LangStrings.langNames[0];
        demo = Platform.isDemoMode() || LangStrings.demoMode;
        if (demo && LangStrings.langNames != null) {
            LangStrings.loadDemo(0);
        }
        TextUtil.setLanguage(lang);
        TextUtil.load(Platform.openResource(TextUtil.currentFontPath), lang);
        DataReader reader = Platform.openResource("/text");
        texts = StringTable.readStrings(reader);
        reader.close();
        textRenderer = new TextRenderer();
        textRenderer.setup(0, 0, null);
        textRenderer.setLineSpacing(2);
        resources = new ModelData("m");
        resources.pool.load();
        resources.readHeader();
        screenState = 0;
        introStartTime = GameCanvas.getTime();
    }

    public void tick() {
        long frameStart = Platform.getTime();
        keysPressed = keysTapped;
        keysHeld = keysDown | keysTapped;
        keysTapped = 0;
        switch (screenState) {
            case 0:
                if (keysPressed != 0 || GameCanvas.getTime() - introStartTime > 3000) {
                    screenState = 1;
                }
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                updatePlay();
                break;
            case 3:
                if (keysPressed != 0) {
                    leaveMessage();
                }
                break;
            case 23:
                if (keyPressedNow(KEYS_UP | KEYS_DOWN)) {
                    selectNextSlot(keyPressedNow(KEYS_DOWN));
                    resetSlotCache();
                    highlightTimer = highlightFrames;
                } else if (keyPressedNow(KEYS_SELECT)) {
                    changeState(2);
                }
                break;
        }
        if (fadeDirection == 1 && fadeLevel > 0) {
            fadeLevel--;
        } else if (fadeDirection == 0 && fadeLevel < 15) {
            fadeLevel++;
        }
        if (highlightTimer > 0) {
            highlightTimer--;
        }
        if (captionTimer > 0 && --captionTimer == 0) {
            caption = null;
        }
        blinkCounter++;
        sceneStep++;
        if (pendingSound != -1) {
            if (sounds[pendingSound] == null) {
                sounds[pendingSound] = Platform.createSound(0, "/sound.mid");
            }
            sounds[pendingSound].setLoopCount(pendingLoops);
            sounds[pendingSound].play();
            pendingSound = -1;
        }
        MainCanvas.repaintAndWait();
        Platform.sleep((int) (frameStart + FRAME_MILLIS - Platform.getTime()));
    }

    private void updateMenu() {
        if (keyPressedNow(KEYS_UP)) {
            menuIndex = (menuIndex + 3) % 4;
        } else if (keyPressedNow(KEYS_DOWN)) {
            menuIndex = (menuIndex + 1) % 4;
        } else if (keyPressedNow(KEYS_SELECT)) {
            switch (menuIndex) {
                case 0:
                    startLevel(0);
                    break;
                case 1:
                    byte[] save = Platform.readRecord(0);
                    if (save != null) {
                        startLevel(save[0]);
                    }
                    break;
                case 2:
                    String url = demo && LangStrings.demoUrl != null ? LangStrings.demoUrl : LangStrings.portalUrl;
                    if (url != null) {
                        Platform.requestUrl(url);
                    }
                    break;
                default:
                    Platform.quit();
            }
        }
    }

    private void updatePlay() {
        if (dialogText != null) {
            if (keysPressed != 0) {
                dialogText = null;
            }
            return;
        }
        gameWorld.update();
        RenderQueue.flush();
        loadFrames();
        MapViewport.refreshSprites();
        BattleUnit followed = slideUnit != null ? slideUnit : ObjectPool.pendingActor;
        if (followed != null) {
            cursorPosX += ((followed.pixelX() << 8) - cursorPosX) / 4;
            cursorPosY += ((followed.pixelY() << 8) - cursorPosY) / 4;
        }
        cursorSpriteIndex = Settings.state == 0 ? 0 : -1;
        cursorSprites[0].advance();
    }

    // The message screen leads on to the next level when there is one, else back to the menu.
    private void leaveMessage() {
        if (levelDone && Platform.openResource("/" + (currentMapIndex + 1) + "_0.map") != null) {
            startLevel(currentMapIndex + 1);
        } else {
            screenState = 1;
        }
    }

    /**
     * A new Settings each level: TileMap.release leaves the old one unable to load again. The
     * level reached is saved in record store slot 0.
     */
    private static void startLevel(int index) {
        stopAllSounds();
        if (gameWorld != null) {
            gameWorld.release();
            CommandChecker.script.unload();
            resources.clear();
        }
        currentMapIndex = index;
        Platform.writeRecord(0, new byte[] {(byte) index}, 1);
        ActionQueue.INSTANCE.allocate();
        gameWorld = new Settings();
        Sprite[] tiles = new Sprite[255];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = Platform.loadImage(i, "/t" + i + ".png");
        }
        // Each extra layer is loaded into the level's TileMap and copied before the level's own map
        // replaces it: GameWorld.loadMap resets the object pool and the script tables.
        for (int i = 0; i < Battle.mapLayers[index].length; i++) {
            gameWorld.level.map.loadMap("/" + index + "_" + Battle.mapLayers[index][i] + ".map");
            gameWorld.view.initLevel();
            gameWorld.view.buildLayer(i);
            MapViewport.layerTileImages[i] = tiles;
        }
        gameWorld.loadLevel(index);
        try {
            CommandChecker.script.load("/" + index + ".app");
        } catch (IOException e) {
        }
        cursorSprites = new CellCursor[] {resources.createView(0, true)};
        loadFrames();
        for (int i = 1; i < ObjectPool.slots.length; i++) {
            ObjectPool.slots[i].tickAnimations();
        }
        MapViewport.createBuffer();
        gameWorld.view.tileImages = tiles;
        MapViewport.findRegionAt(gameWorld.view.scrollX, gameWorld.view.scrollY);
        dialogText = caption = null;
        slideUnit = null;
        snowType = 0;
        fadeLevel = 0;
        fadeDirection = -1;
        screenState = 2;
        gameWorld.playSound(1);
        resetSlotCache();
    }

    // Loads the frames of every view created since the last load, such as units spawned in play.
    private static void loadFrames() {
        for (int i = resources.bounds.length - 1; i >= 0; i--) {
            if (resources.bounds[i] != null && resources.groupIndices[i] == null) {
                resources.load();
                while (!resources.prepareBounds()) {
                }
                return;
            }
        }
    }

    // RenderQueue group 0x02000000: 1 the hero is lost, 2 the level is done. 4 and 8 are sent by
    // scripts with no screen of their own.
    public void handleEvent(PackedValue event) {
        switch (event.getOffset()) {
            case 1:
            case 2:
                levelDone = event.getOffset() == 2;
                message = getText(levelDone ? 5 : 4);
                stopAllSounds();
                screenState = 3;
                break;
        }
    }

    public void draw() {
        Painter g = graphics;
        if (gameWorld == null || screenState < 2) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        } else {
            gameWorld.render();
            if (MapViewport.fadeActive) {
                MapViewport.updateFade();
            }
            drawHud(g);
        }
        int lineHeight = textRenderer.getLineHeight();
        switch (screenState) {
            case 0:
                drawCentred(g, getText(6) + Platform.getVersion(), viewHeight / 2);
                if (demo && LangStrings.demoMessage != null) {
                    drawCentred(g, LangStrings.demoMessage, viewHeight / 2 + lineHeight);
                }
                break;
            case 1:
                for (int i = 0; i < 4; i++) {
                    int y = viewHeight / 3 + i * (lineHeight + 4);
                    drawCentred(g, getText(i), y);
                    if (i == menuIndex) {
                        g.setColor(0xffffff);
                        g.drawRect(8, y - 2, viewWidth - 17, lineHeight + 2);
                    }
                }
                break;
            case 3:
                drawCentred(g, message, viewHeight / 2);
                break;
        }
        if (dialogText != null) {
            int height = textRenderer.getTextHeight(dialogText, viewWidth - 16) + (dialogTitle != null ? lineHeight : 0);
            int top = viewHeight - height - 8;
            g.setColor(0);
            g.fillRect(0, top - 4, viewWidth, height + 12);
            if (dialogTitle != null) {
                textRenderer.drawLine(g, dialogTitle, 8, top, viewWidth - 16, top + lineHeight, 0);
                top += lineHeight;
            }
            textRenderer.drawWrapped(g, dialogText, 8, top, viewWidth - 16, height, 0);
        }
        if (caption != null) {
            textRenderer.drawWrapped(g, caption, 0, 4, viewWidth, viewHeight, 2);
        }
        g.setColor(0);
        for (int y = 0; fadeLevel > 0 && y < viewHeight; y += 16) {
            g.fillRect(0, y, viewWidth, fadeLevel * 16 / 15);
        }
    }

    // The hero's three slots along the bottom, the active one framed (blinking after a change),
    // the snow and the mark shown while input is held.
    private static void drawHud(Painter g) {
        BattleUnit owner = slotOwner();
        int width = viewWidth / 3;
        for (int i = 1; owner != null && i < 4; i++) {
            int x = (i - 1) * width;
            int y = viewHeight - textRenderer.getLineHeight() - 2;
            textRenderer.drawLine(g, i + ":" + owner.statModifiers[i], x, y, width, viewHeight, 2);
            if (i == owner.activeTarget && (screenState == 23 || (highlightTimer & 2) == 0)) {
                g.setColor(0xffffff);
                g.drawRect(x + 1, y - 1, width - 3, textRenderer.getLineHeight());
            }
        }
        for (int i = 0; snowType != 0 && i < 40; i++) {
            g.setColor(0xffffff);
            g.fillRect(((i * 53 + blinkCounter * (i % 3 - 1)) % viewWidth + viewWidth) % viewWidth,
                    (i * 97 + blinkCounter * snowType) % viewHeight, 2, 2);
        }
        if (EventHandler.suppressInput && (blinkCounter & 8) == 0) {
            g.setColor(0xffffff);
            g.fillRect(viewWidth - 8, 4, 4, 4);
        }
    }

    private static void drawCentred(Painter g, String text, int y) {
        textRenderer.drawLine(g, text, 0, y, viewWidth, viewHeight, 2);
    }

    public void onHide() {
        stopAllSounds();
    }

    public void onShow() {
        MapViewport.needsRedraw = true;
    }

    public void stop() {
        stopAllSounds();
    }

    public void keyPressed(int keyCode) {
        keysDown |= keyBit(keyCode);
        keysTapped |= keyBit(keyCode);
    }

    public void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    public void sizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (gameWorld != null) {
            MapViewport.createBuffer();
        }
    }

    // MainCanvas.mapKey codes: 1..14 are bits 0..13, the rest follow KEY_SHIFTS; -1 is no key.
    private static int keyBit(int code) {
        if (code < 1) {
            return 0;
        }
        return code <= 14 ? 1 << code - 1 : 1 << KEY_SHIFTS[code - 15];
    }

    // Any key of the mask went down since the last frame.
    public static boolean keyPressedNow(int mask) {
        return (keysPressed & mask) != 0;
    }

    // Any key of the mask is down this frame, a tap within the frame included.
    public static boolean keyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static void changeState(int state) {
        screenState = state;
    }

    // loops is the player's loop count; -1 plays until stopAllSounds.
    public static void queueSound(byte id, byte loops) {
        pendingSound = id & 0xff;
        pendingLoops = loops;
    }

    public static void stopAllSounds() {
        pendingSound = -1;
        ChainedTask.runAll();
    }

    public static void vibrate(int duration) {
        Platform.vibrate(duration);
    }

    // dir 1 fades in to clear, 0 out to black, one level a frame.
    public static void setFade(int dir, int unused) {
        fadeDirection = dir;
    }

    public static void setSnowType(int type) {
        snowType = type;
    }

    // The cursor glides over to the unit and stays with it until the next level.
    public static void startSlide(BattleUnit unit) {
        slideUnit = unit;
    }

    public static void drawBackground(Painter g, boolean fill) {
        if (fill) {
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    // kind 1 is a speaker's line (speaker is the script's id for who speaks), kind 0 a message box.
    public static void openDialog(int kind, String title, String text, int speaker, int unused) {
        dialogTitle = title;
        dialogText = text;
    }

    public static void showText(String text) {
        caption = text;
        captionTimer = 40;
    }

    public static String getText(int index) {
        return texts[index];
    }

    // the current level script's own strings
    public static String getSubText(int index) {
        return CommandChecker.script.strings[index];
    }

    // The hero whose slots the keys work on: the pending actor, or its follower when that leads.
    private static BattleUnit slotOwner() {
        BattleUnit owner = ObjectPool.pendingActor;
        if (owner != null && !owner.isPlayerUnit()) {
            owner = owner.follower;
        }
        return owner != null && owner.statModifiers != null ? owner : null;
    }

    public static void resetSlotCache() {
        BattleUnit owner = slotOwner();
        anyWeaponSet = false;
        for (int i = 1; owner != null && i < 4; i++) {
            anyWeaponSet |= owner.statModifiers[i] != 0;
        }
    }

    // Moves the active slot to the next (or previous) slot that can be used; true when it changed.
    public static boolean selectNextSlot(boolean forward) {
        BattleUnit owner = slotOwner();
        if (owner == null) {
            return false;
        }
        int slot = owner.activeTarget;
        for (int i = 0; i < 3; i++) {
            slot = forward ? slot % 3 + 1 : (slot + 1) % 3 + 1;
            if (owner.statModifiers[slot] != 0) {
                boolean changed = slot != owner.activeTarget;
                owner.activeTarget = slot;
                return changed;
            }
        }
        return false;
    }

    // both ends included
    public static int randomRange(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    public static int clampInt(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    // The length of (dx, dy), at least 1 since callers divide by it.
    public static int approxDistance(int dx, int dy) {
        return Math.max(1, (int) Math.sqrt(dx * dx + dy * dy));
    }
}

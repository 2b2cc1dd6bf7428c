/**
 * Runs one map scene per frame: update advances the world and the shared ActionQueue, scrolls the
 * viewport, and then either reads idle input (state 0) or runs the aiming loop (state 5), while
 * render draws the viewport and, when aiming, the pointer. Most of the state is static and shared
 * by update, render, startAim and endAim, so aiming fields are only meaningful between a startAim
 * call and the matching endAim. handleCommand turns packed commands into state changes, selection
 * switches, timers and camera pans. The camera follows ObjectPool.pendingActor inside a centred
 * box whose margins loadLevel computes through computeBounds.
 */
public class Settings {
    public GameWorld level;
    public MapViewport view;
    /**
     * Pixel offsets from the viewport's scroll origin that bound a 48-pixel box centred in the
     * view. They are zero until computeBounds runs from loadLevel, and followCamera nudges the
     * view whenever the actor reaches one of them.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    /**
     * Set while a pan started by cycleSelection or command 32 is in progress. While it is set,
     * update skips followCamera so the pan is not overridden; command 32 with a non-zero index
     * clears it.
     */
    private boolean pendingSwitch;
    /**
     * State 0 is free input. Command 1 sets 1 with a fade-in. 5 is aiming, from startAim until
     * endAim.
     */
    public static int state;
    /**
     * Counted down once per normal update. When it reaches zero, all sounds stop. Command 8 loads
     * it from the command's tag and command 16 sets it to 1, which stops sounds on the next normal
     * frame.
     */
    public static int transitionTimer;
    /**
     * Counts frames in which the pending player unit has command 2 and is still on screen. From
     * the 41st such frame on, every frame adds an entry to the RenderQueue. Only the constructor
     * resets it.
     */
    public static int blockedCount;
    /**
     * Scroll, center and target values are in 1/256-pixel units: startAim sets centerX to
     * pixelX() << 8 and the camera receives scrollX >> 8.
     */
    public static int scrollY;
    public static int scrollX;
    /**
     * Aim scroll velocity in 1/256-pixel units per frame, kept within plus or minus
     * Tuning.maxVelocity.
     */
    public static int velocityX;
    public static int velocityY;
    /**
     * Per-frame acceleration from the held direction key. It is zeroed when no direction key is
     * held, or when the scroll hits the edge of the aim range on that axis.
     */
    public static int inputDx;
    public static int inputDy;
    /**
     * Pointer offset from the scroll point in fine units; each frame it drifts by
     * wanderDx/wanderDy toward the wander goal.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Current wander goal, relative to the scroll point; a new one is drawn whenever the pointer
     * comes within Tuning.wanderTolerance of it.
     */
    public static int wanderX;
    public static int wanderY;
    public static int wanderDx;
    public static int wanderDy;
    /**
     * Recoil offset subtracted from the y of the camera, the pointer and the hit point.
     * bounceState is -1 at rest, 0 while the kick rises under gravity and 1 while it returns to
     * zero.
     */
    public static int bounceOffset;
    public static int bounceVelocity;
    public static int bounceState;
    public static BattleUnit sourceUnit;
    public static BattleUnit destUnit;
    /**
     * Facing that destUnit had before aiming; endAim writes it back.
     */
    public static byte startDirection;
    public static int centerX;
    public static int centerY;
    /**
     * Frames left before another shot is accepted; while above zero, the pointer sprite animates
     * instead of the focus sprite.
     */
    public static int cooldown;
    /**
     * Aim mode passed to startAim. In mode 0, a shot needs sourceUnit.statModifiers[0] to be
     * non-zero and decrements it while positive, strikes are credited to sourceUnit, and the aim
     * can be cancelled by key. In any other mode, strikes pass a null attacker and command 64 is
     * ignored while aiming.
     */
    public static int mode;
    /**
     * Fine-unit map point of the last shot. Both coordinates are -1 when no arrow animation is
     * playing.
     */
    public static int hitMarkerX;
    public static int hitMarkerY;
    public static int spawnCount;
    /**
     * Camera step used when the actor is off screen and for pans started by cycleSelection,
     * instead of the actor's own level speed.
     */
    public static final int stepX = TileMap.identity(32);
    public static final int stepY = TileMap.identity(32);

    /**
     * Resets only state, transitionTimer and blockedCount among the statics. It then builds a
     * fresh world and a viewport over it, and registers both with the shared ActionQueue so queued
     * actions operate on this scene.
     */
    public Settings() {
        this.transitionTimer = 0;
        this.blockedCount = 0;
        this.state = 0;
        this.level = new GameWorld();
        this.view = new MapViewport(this.level);
        ActionQueue.INSTANCE.setLevel(this.level);
        ActionQueue.INSTANCE.setScene(this.view);
    }

    public void release() {
        // The map is released only if one was loaded; the viewport tiles are released regardless.
        if (this.level.map != null) {
            this.level.map.release();
        }
        this.view.releaseTiles();
    }

    public void update() {
        // A player unit with command 2 freezes the scene: the world and the action queue are not
        // advanced, and only scrolling and camera follow run this frame.
        if (ObjectPool.pendingActor.command == 2 && ObjectPool.pendingActor.isPlayerUnit()) {
            this.view.updateScroll();
            // Leaves state 1 the same way command 4 does.
            if (this.state == 1) {
                this.state = 0;
                GameCanvas2.resetSlotCache();
                MapViewport.startFade(false);
            }
            // While the actor stays on screen, the frame is counted toward blockedCount; once it
            // is off screen, the camera is pulled back to it.
            if (!this.isOffScreen()) {
                this.blockedCount++;
                if (this.blockedCount > 40) {
                    RenderQueue.add(33554433, 0, 0, 0);
                }
            } else {
                this.followCamera();
            }
            return;
        }
        // Normal order: world first, then queued actions, then scrolling, so the camera follow
        // below sees positions that are already updated.
        this.level.updateWorld();
        ActionQueue.INSTANCE.run();
        this.view.updateScroll();
        // Follow is suppressed while the queue waits, while a pan is pending, and while aiming,
        // because aiming drives the camera itself through centerOnPoint.
        if (!ActionQueue.INSTANCE.isWaiting() && !this.pendingSwitch && this.state != 5) {
            this.followCamera();
        }
        if (this.transitionTimer > 0) {
            --this.transitionTimer;
            if (this.transitionTimer == 0) {
                GameCanvas2.stopAllSounds();
            }
        }
        switch (this.state) {
            case 0: {
                this.handleIdleInput();
                break;
            }
            case 5: {
                // In mode 0, a successful cycle or key 8192 ends the aim. The break is needed
                // because endAim nulls sourceUnit and destUnit, which the rest of this case
                // dereferences.
                if (this.mode == 0) {
                    boolean cycled = false;
                    if (GameCanvas2.keyPressedNow(1)) {
                        cycled = this.cycleSelection();
                    }
                    if (GameCanvas2.keyPressedNow(8192) || cycled) {
                        this.endAim();
                        break;
                    }
                }
                // Only the first held key in this order sets acceleration, and the fire key is
                // read only when no direction key is held.
                if (GameCanvas2.keyHeld(131136)) {
                    inputDx = Tuning.pushAcceleration;
                } else if (GameCanvas2.keyHeld(65552)) {
                    inputDx = -Tuning.pushAcceleration;
                } else if (GameCanvas2.keyHeld(16388)) {
                    inputDy = -Tuning.pushAcceleration;
                } else if (GameCanvas2.keyHeld(33024)) {
                    inputDy = Tuning.pushAcceleration;
                } else {
                    inputDx = 0;
                    inputDy = 0;
                    if (GameCanvas2.keyPressedNow(262176)) {
                        // A shot is accepted only when the cooldown has run out and, in mode 0,
                        // statModifiers[0] is non-zero; a refused shot plays sound 2 instead.
                        if (this.cooldown <= 0 && (this.mode != 0 || this.sourceUnit.statModifiers[0] != 0)) {
                            // The hit point is the pointer position on the map, including the
                            // current recoil offset.
                            this.hitMarkerX = scrollX + targetX;
                            this.hitMarkerY = scrollY + targetY - bounceOffset;
                            MapViewport.arrowIndex = GameCanvas2.randomRange(0, 2);
                            MapViewport.arrowSprites[MapViewport.arrowIndex].seek(0);
                            int hitX = this.hitMarkerX >> 8;
                            int hitY = this.hitMarkerY >> 8;
                            // hit every opposing unit whose sprite bounds contain the target point
                            for (int idx = 1; idx < ObjectPool.slots.length; idx++) {
                                BattleUnit other = ObjectPool.slots[idx];
                                // Slot 0 is skipped. Same-team units, units without sprites or a
                                // current sprite, and unit types 17 and 18 cannot be hit. Bounds
                                // are left, top, right and bottom offsets from the unit's pixel
                                // position, with right and bottom exclusive: a unit at (100, 50)
                                // with bounds {-8, -16, 8, 0} is hit for x from 92 to 107 and y
                                // from 34 to 49.
                                if (!Tuning.sameTeam(this.sourceUnit.team, other.team) && other.sprites != null) {
                                    CellCursor cells = other.getCurrentSprite();
                                    if (cells == null || other.unitType == 18 || other.unitType == 17) {
                                        continue;
                                    }
                                    short[] bounds = cells.getBounds();
                                    int unitX = other.pixelX();
                                    int unitY = other.pixelY();
                                    if (hitX >= unitX + bounds[0] && hitX < unitX + bounds[2] && hitY >= unitY + bounds[1] && hitY < unitY + bounds[3]) {
                                        if (this.mode == 0) {
                                            this.level.combat.strike(this.sourceUnit, other, 1000);
                                        } else {
                                            this.level.combat.strike(null, other, 1000);
                                        }
                                    }
                                }
                            }
                            // Starts the recoil kick, then applies the per-shot bookkeeping: count
                            // decrement, cooldown, firing pose 2 from its first frame, and sound
                            // 8.
                            this.bounceState = 0;
                            this.bounceVelocity = Tuning.bounceImpulse;
                            if (this.sourceUnit.statModifiers[0] > 0) {
                                --this.sourceUnit.statModifiers[0];
                            }
                            this.cooldown = Tuning.fireCooldown;
                            this.destUnit.pose = 2;
                            this.destUnit.getCurrentSprite().seek(0);
                            GameCanvas2.queueSound((byte) 8, (byte) 1);
                        } else {
                            GameCanvas2.queueSound((byte) 2, (byte) 1);
                        }
                    }
                }
                // Drag is proportional to the velocity the input would produce. For example, if
                // friction were 64 and maxVelocity 512, a clamped velocity of 256 would give a
                // drag of -32 per frame.
                int clampedVx = GameCanvas2.clampInt(velocityX + inputDx, -Tuning.maxVelocity, Tuning.maxVelocity);
                int clampedVy = GameCanvas2.clampInt(velocityY + inputDy, -Tuning.maxVelocity, Tuning.maxVelocity);
                int dx = Tuning.friction * -clampedVx / Tuning.maxVelocity;
                int dy = Tuning.friction * -clampedVy / Tuning.maxVelocity;
                velocityX += inputDx + dx;
                velocityX = GameCanvas2.clampInt(velocityX, -Tuning.maxVelocity, Tuning.maxVelocity);
                // Speeds whose magnitude is below minVelocity snap to zero, so the aim comes to
                // rest instead of creeping.
                if (velocityX > 0) {
                    if (velocityX < Tuning.minVelocity) {
                        velocityX = 0;
                    }
                } else if (velocityX != 0 && velocityX > -Tuning.minVelocity) {
                    velocityX = 0;
                }
                velocityY += inputDy + dy;
                velocityY = GameCanvas2.clampInt(velocityY, -Tuning.maxVelocity, Tuning.maxVelocity);
                if (velocityY > 0) {
                    if (velocityY < Tuning.minVelocity) {
                        velocityY = 0;
                    }
                } else if (velocityY != 0 && velocityY > -Tuning.minVelocity) {
                    velocityY = 0;
                }
                // The scroll point stays within half of rangeWidth either side of the centre, and
                // reaching that limit kills the motion on this axis. It is then clamped to the
                // map, where mapWidth << 12 is mapWidth × 16 pixels in 1/256 units.
                int newScrollX = scrollX + velocityX;
                if (newScrollX < centerX - Tuning.rangeWidth / 2) {
                    newScrollX = centerX - Tuning.rangeWidth / 2;
                    velocityX = 0;
                    inputDx = 0;
                } else if (newScrollX > centerX + Tuning.rangeWidth / 2) {
                    newScrollX = centerX + Tuning.rangeWidth / 2;
                    velocityX = 0;
                    inputDx = 0;
                }
                scrollX = GameCanvas2.clampInt(newScrollX, 0, this.level.map.mapWidth << 12);
                int newScrollY = scrollY + velocityY;
                if (newScrollY < centerY - Tuning.rangeHeight / 2) {
                    newScrollY = centerY - Tuning.rangeHeight / 2;
                    velocityY = 0;
                    inputDy = 0;
                } else if (newScrollY > centerY + Tuning.rangeHeight / 2) {
                    newScrollY = centerY + Tuning.rangeHeight / 2;
                    velocityY = 0;
                    inputDy = 0;
                }
                scrollY = GameCanvas2.clampInt(newScrollY, 0, this.level.map.mapHeight << 12);
                int offX = scrollX - centerX;
                int offY = scrollY - centerY;
                // The two diagonals split the offset into sectors: below gives facing 2, left 3,
                // right 1 and above 0. These match the directions used in startAim.
                int diffA = offY - offX;
                // Worked case: offX 10 and offY -30 give diffA -40 and diffB -20, so facing
                // becomes 0.
                int diffB = offY + offX;
                // face the quadrant the aim point lies in
                if (diffA > 0) {
                    if (diffB > 0) {
                        this.destUnit.facing = 2;
                    } else {
                        this.destUnit.facing = 3;
                    }
                } else if (diffB > 0) {
                    this.destUnit.facing = 1;
                } else {
                    this.destUnit.facing = 0;
                }
                // A new wander goal is drawn only once the pointer is inside the tolerance box
                // around the current goal; until then, it keeps stepping toward that goal.
                if (targetX > wanderX - Tuning.wanderTolerance / 2 && targetX <= wanderX + Tuning.wanderTolerance / 2 && targetY > wanderY - Tuning.wanderTolerance / 2 && targetY <= wanderY + Tuning.wanderTolerance / 2) {
                    int zoneIndex;
                    // This picks the first zone that contains the aim. If none does, zoneIndex
                    // equals zoneWidths.length, so wanderRanges and wanderSpeeds need one more
                    // entry than zoneWidths.
                    for (zoneIndex = 0; zoneIndex < Tuning.zoneWidths.length && (scrollX < centerX - (Tuning.zoneWidths[zoneIndex] >> 1) || scrollX > centerX + (Tuning.zoneWidths[zoneIndex] >> 1) || scrollY < centerY - (Tuning.zoneHeights[zoneIndex] >> 1) || scrollY > centerY + (Tuning.zoneHeights[zoneIndex] >> 1)); ++zoneIndex) {
                    }
                    // The goal is random within plus or minus half of the zone's range on each
                    // axis. The step is set to wanderSpeeds[zoneIndex] along the direction to the
                    // goal, normalised by the approximate distance.
                    wanderX = GameCanvas2.randomRange(-(Tuning.wanderRanges[zoneIndex] >> 1), Tuning.wanderRanges[zoneIndex] >> 1);
                    wanderY = GameCanvas2.randomRange(-(Tuning.wanderRanges[zoneIndex] >> 1), Tuning.wanderRanges[zoneIndex] >> 1);
                    int dxTarget = wanderX - targetX;
                    int dyTarget = wanderY - targetY;
                    int dist = GameCanvas2.approxDistance(dxTarget, dyTarget);
                    wanderDx = Tuning.wanderSpeeds[zoneIndex] * dxTarget / dist;
                    wanderDy = Tuning.wanderSpeeds[zoneIndex] * dyTarget / dist;
                }
                targetX += wanderDx;
                targetY += wanderDy;
                // State 0 adds downward acceleration (capped at maxFallSpeed) until the offset
                // goes negative. State 1 adds bounceReturn until the offset passes zero, then
                // resets to rest. State -1 does nothing.
                switch (bounceState) {
                    case 0: {
                        bounceVelocity += -Tuning.bounceGravity;
                        if (bounceVelocity < -Tuning.maxFallSpeed) {
                            bounceVelocity = -Tuning.maxFallSpeed;
                        }
                        bounceOffset += bounceVelocity;
                        if (bounceOffset < 0) {
                            bounceState = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        bounceVelocity += Tuning.bounceReturn;
                        bounceOffset += bounceVelocity;
                        if (bounceOffset > 0) {
                            bounceVelocity = 0;
                            bounceOffset = 0;
                            bounceState = -1;
                            break;
                        }
                        break;
                    }
                }
                // The camera tracks the scroll point with the recoil applied, converted from 1/256
                // units to pixels.
                this.view.centerOnPoint(scrollX >> 8, scrollY - bounceOffset >> 8, Tuning.cameraSpeed, Tuning.cameraSpeed);
                // The arrow animation plays through once, and then the hit marker is cleared.
                if (this.hitMarkerX >= 0 && this.hitMarkerY >= 0) {
                    MapViewport.arrowSprites[MapViewport.arrowIndex].advance();
                    if (MapViewport.arrowSprites[MapViewport.arrowIndex].isAtEnd()) {
                        this.hitMarkerX = -1;
                        this.hitMarkerY = -1;
                    }
                }
                // The firing pose 2 returns to the aiming pose 1 once its animation finishes.
                if (this.destUnit.pose == 2 && this.destUnit.getCurrentSprite().isAtEnd()) {
                    this.destUnit.pose = 1;
                }
                if (this.cooldown > 0) {
                    --this.cooldown;
                    MapViewport.pointerSprite.advance();
                    break;
                }
                MapViewport.focusSprite.advance();
                break;
            }
        }
    }

    /**
     * Enters aiming. It marks the source with flag 0x40, poses the destination, and places the aim
     * 51/256 (about 20%) of half the range ahead of its facing. endAim undoes all of this.
     */
    public void startAim(BattleUnit sourceUnit, BattleUnit destUnit, int mode) {
        this.state = 5;
        GameCanvas2.resetSlotCache();
        sourceUnit.flags |= 0x40;
        this.sourceUnit = sourceUnit;
        destUnit.pose = 1;
        this.destUnit = destUnit;
        // Saved so endAim can restore the facing that the aim changes.
        this.startDirection = destUnit.facing;
        this.mode = mode;
        this.cooldown = 0;
        // The aim centre is the destination unit's pixel position in 1/256 units, and all range
        // limits in update are measured from it.
        centerX = destUnit.pixelX() << 8;
        centerY = destUnit.pixelY() << 8;
        velocityX = 0;
        velocityY = 0;
        inputDx = 0;
        inputDy = 0;
        scrollX = centerX;
        scrollY = centerY;
        // Facing 0 is up, 1 right, 2 down and 3 left. If rangeHeight were 25600, facing 0 would
        // move scrollY up by 12800 × 51 >> 8 = 2550, about 10 pixels.
        switch (this.startDirection) {
            case 0: {
                scrollY -= Tuning.rangeHeight / 2 * 51 >> 8;
                break;
            }
            case 1: {
                scrollX += Tuning.rangeWidth / 2 * 51 >> 8;
                break;
            }
            case 2: {
                scrollY += Tuning.rangeHeight / 2 * 51 >> 8;
                break;
            }
            case 3: {
                scrollX -= Tuning.rangeWidth / 2 * 51 >> 8;
                break;
            }
        }
        targetX = 0;
        targetY = 0;
        wanderX = 0;
        wanderY = 0;
        wanderDx = 0;
        wanderDy = 0;
        // Recoil starts at rest and no hit marker is shown until the first shot.
        bounceState = -1;
        bounceOffset = 0;
        bounceVelocity = 0;
        hitMarkerX = -1;
        hitMarkerY = -1;
    }

    /**
     * Reverses startAim: it clears flag 0x40, restores the saved facing, and drops both unit
     * references.
     */
    public void endAim() {
        this.state = 0;
        GameCanvas2.resetSlotCache();
        // Both unit references must still be set, so endAim is only reached from aiming paths
        // (state 5). destUnit is left in pose 0 rather than the aiming pose 1.
        sourceUnit.flags &= ~0x40;
        destUnit.pose = 0;
        destUnit.facing = this.startDirection;
        sourceUnit = null;
        destUnit = null;
        hitMarkerX = -1;
        hitMarkerY = -1;
    }

    public void render() {
        this.view.render();
        if (this.state == 5) {
            // The pointer is drawn at the same point a shot would hit, and its flag is true
            // exactly when update would accept a shot.
            if (this.cooldown <= 0 && (this.mode != 0 || this.sourceUnit.statModifiers[0] != 0)) {
                this.view.drawPointer(GameCanvas2.graphics, scrollX + targetX >> 8, scrollY + targetY - bounceOffset >> 8, true);
            } else {
                this.view.drawPointer(GameCanvas2.graphics, scrollX + targetX >> 8, scrollY + targetY - bounceOffset >> 8, false);
            }
        }
    }

    public void loadLevel(int index) {
        // Order matters: the map must be loaded before the viewport initialises and snaps to the
        // actor's tile. The margins use the view size, and System.gc runs last to reclaim the
        // previous level.
        this.level.loadMap(index);
        spawnCount = Battle.followUps;
        this.view.initLevel();
        this.view.snapToTile(ObjectPool.pendingActor.tileX, ObjectPool.pendingActor.tileY);
        this.view.setSpeedX(ObjectPool.pendingActor.level);
        this.view.setSpeedY(ObjectPool.pendingActor.level);
        this.computeBounds();
        System.gc();
    }

    public void playSound(int sound) {
        // sound is a 1-based index into Tuning.levelSounds; an entry of -1 runs nothing. Any
        // exception from the script call is printed and not rethrown.
        if (sound - 1 < Tuning.levelSounds.length) {
            try {
                if (Tuning.levelSounds[sound - 1] != -1) {
                    CommandChecker.script.callFunction(Tuning.levelSounds[sound - 1], false);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void handleIdleInput() {
        // At most one action per frame, taken in this priority order. Direction keys map to 3
        // left, 0 up, 1 right and 2 down.
        if (GameCanvas2.keyHeld(65552)) {
            this.moveActor((byte)3);
        } else if (GameCanvas2.keyHeld(16388)) {
            this.moveActor((byte)0);
        } else if (GameCanvas2.keyHeld(131136)) {
            this.moveActor((byte)1);
        } else if (GameCanvas2.keyHeld(33024)) {
            this.moveActor((byte)2);
        } else if (GameCanvas2.keyPressedNow(262176)) {
            this.selectCurrentUnit();
        } else if (GameCanvas2.keyPressedNow(138)) {
            // Skill keys act on the pending actor if it is a player unit, otherwise on its
            // follower, and do nothing if there is none.
            BattleUnit selected = ObjectPool.pendingActor;
            if (!selected.isPlayerUnit()) {
                selected = selected.follower;
            }
            if (selected != null) {
                // Slot 1 is chosen if key 2 is pressed, slot 2 for key 8, and slot 3 otherwise.
                // The slot is activated only if it is non-empty and the unit's command is not 3.
                int slot = GameCanvas2.keyPressedNow(2) ? 1 : (GameCanvas2.keyPressedNow(8) ? 2 : 3);
                if (selected.statModifiers[slot] != 0 && selected.command != 3) {
                    selected.activeTarget = slot;
                    GameCanvas2.resetSlotCache();
                    GameCanvas2.highlightTimer = GameCanvas2.highlightFrames;
                }
            }
        } else if (GameCanvas2.keyPressedNow(8192)) {
            this.handleSelectKey();
        } else if (GameCanvas2.keyPressedNow(2048)) {
            if (GameCanvas2.fastMode) return;
        } else if (GameCanvas2.keyPressedNow(1024)) {
            if (GameCanvas2.fastMode) return;
        } else if (GameCanvas2.keyPressedNow(1)) {
            this.cycleSelection();
        }
    }

    public void handleCommand(PackedValue command) {
        BattleUnit selected;
        // The dispatch is on the command's offset, and index and tag are read as that offset
        // requires.
        switch (command.getOffset()) {
            case 1: {
                this.state = 1;
                // Enters state 1, which update leaves again when a player unit reaches command 2,
                // or which command 4 ends.
                GameCanvas2.sceneStep = 0;
                GameCanvas2.resetSlotCache();
                MapViewport.startFade(true);
                break;
            }
            case 2: {
                selected = ObjectPool.pendingActor;
                if (!selected.isPlayerUnit()) {
                    selected = selected.follower;
                }
                // index names the destination slot, and tag the aim mode. As for the skill keys, a
                // non-player pending actor with no follower takes no command.
                if (selected != null) {
                    this.startAim(selected, ObjectPool.getSlot(command.index), command.tag);
                }
                break;
            }
            case 4: {
                if (this.state == 1) {
                    this.state = 0;
                }
                GameCanvas2.resetSlotCache();
                MapViewport.startFade(false);
                break;
            }
            case 8: {
                // The sounds keep playing until transitionTimer, loaded from tag, counts down to
                // zero in update.
                GameCanvas2.queueSound((byte)14, (byte)-1);
                this.transitionTimer = command.tag;
                break;
            }
            case 16: {
                this.transitionTimer = 1;
                break;
            }
            case 32: {
                // Index 0 pans the view toward the side given by tag and holds follow off; any
                // other index releases follow.
                if (command.index != 0) {
                    this.pendingSwitch = false;
                    break;
                }
                this.alignToScreenEdge(command.tag);
                this.pendingSwitch = true;
                break;
            }
            case 64: {
                // In state 1, the command is forwarded to the RenderQueue; otherwise, it switches
                // the pending actor to slot tag unless the current actor has command 2.
                if (this.state == 1) {
                    RenderQueue.add(command.packed, command.tag, command.index, command.count);
                    break;
                }
                if (ObjectPool.pendingActor.command != 2) {
                    // A mode-0 aim is ended before switching; in any other mode, the switch is
                    // refused while aiming.
                    if (this.state == 5) {
                        if (this.mode != 0) break;
                        this.endAim();
                    }
                    // A unit of type 19 gets boostOwner before losing selection, as it does in
                    // cycleSelection.
                    if (ObjectPool.pendingActor.unitType == 19) {
                        this.level.boostOwner(ObjectPool.pendingActor);
                    }
                    ObjectPool.pendingActor = ObjectPool.getSlot(command.tag);
                    GameCanvas2.resetSlotCache();
                    break;
                }
                break;
            }
        }
    }

    private void handleSelectKey() {
        GameCanvas2.resetSlotCache();
        if (!GameCanvas2.anyWeaponSet) {
            return;
        }
        BattleUnit selected = ObjectPool.pendingActor;
        if (!selected.isPlayerUnit()) {
            selected = selected.follower;
        }
        // A new slot is needed if none is active or the active one is empty: for example,
        // activeTarget 2 with statModifiers[2] equal to 0 sets needsUpdate.
        boolean needsUpdate = selected.activeTarget == 0;
        for (int index = 1; index < 4; ++index) {
            if (selected.statModifiers[index] != 0 || selected.activeTarget != index) continue;
            needsUpdate = true;
            break;
        }
        if (selected.command == 3) {
            return;
        }
        // Units with command 3 stop here; otherwise, a slot is picked if needed and the state
        // changes to 23.
        if (needsUpdate) {
            GameCanvas2.selectNextSlot(true);
        }
        GameCanvas2.changeState(23);
    }

    private void selectCurrentUnit() {
        this.level.handleUnit(ObjectPool.pendingActor);
    }

    public void moveActor(byte direction) {
        // The actor may not step past the visible tile range, and an off-screen actor or one with
        // command 4 does not move. For example, with getScrollX 40 and viewWidth 176, the
        // rightmost visible tile is 215 >> 4 = 13, so an actor on tile 13 cannot move right.
        if (this.isOffScreen()) {
            return;
        }
        if (ObjectPool.pendingActor.command == 4) {
            return;
        }
        switch (direction) {
            case 0: {
                if (ObjectPool.pendingActor.tileY <= this.view.getScrollY() >> 4) {
                    return;
                }
                break;
            }
            case 1: {
                if (ObjectPool.pendingActor.tileX >= (this.view.getScrollX() + GameCanvas2.viewWidth - 1 >> 4)) {
                    return;
                }
                break;
            }
            case 2: {
                if (ObjectPool.pendingActor.tileY >= (this.view.getScrollY() + GameCanvas2.viewHeight - 1 >> 4)) {
                    return;
                }
                break;
            }
            case 3: {
                if (ObjectPool.pendingActor.tileX <= this.view.getScrollX() >> 4) {
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        GameWorld.moveUnit(ObjectPool.pendingActor, direction);
    }

    private boolean cycleSelection() {
        if (ObjectPool.pendingActor.unitType == 19) {
            this.level.boostOwner(ObjectPool.pendingActor);
        }
        if (ObjectPool.pendingActor == null || ObjectPool.pendingActor.command == 2) {
            return false;
        }
        BattleUnit candidate = null;
        // The selection rotates freeHead, then lastHit, then hitCount, then back to freeHead,
        // chosen by the actor's ticks. If the next slot is unusable, the one after it is tried.
        if (ObjectPool.pendingActor.ticks == ObjectPool.freeHead) {
            candidate = this.findUnit(ObjectPool.lastHit, ObjectPool.hitCount);
        } else if (ObjectPool.pendingActor.ticks == ObjectPool.lastHit) {
            candidate = this.findUnit(ObjectPool.hitCount, ObjectPool.freeHead);
        } else {
            candidate = this.findUnit(ObjectPool.freeHead, ObjectPool.lastHit);
        }
        if (candidate != null) {
            // Flag bit 1 marks the selected unit, so it moves from the old actor to the new one.
            ObjectPool.pendingActor.flags &= ~1;
            candidate.flags |= 1;
            ObjectPool.pendingActor = candidate;
            // For a type-0 unit with command 8 or 9, the view is pushed to the edge its facing
            // looks toward and centred on the other axis: left and right facings centre
            // vertically, up and down centre horizontally. Follow is held off until the pan ends.
            if (ObjectPool.pendingActor.unitType == 0 && (ObjectPool.pendingActor.command == 9 || ObjectPool.pendingActor.command == 8)) {
                this.alignToScreenEdge(candidate.facing);
                if (ObjectPool.pendingActor.facing != 0 && ObjectPool.pendingActor.facing != 2) {
                    this.view.setTargetY(ObjectPool.pendingActor.pixelY() - (GameCanvas2.viewHeight >> 1) - this.view.scrollY, stepY);
                } else {
                    this.view.setTargetX(ObjectPool.pendingActor.pixelX() - (GameCanvas2.viewWidth >> 1) - this.view.scrollX, stepX);
                }
                this.pendingSwitch = true;
            } else {
                this.pendingSwitch = false;
            }
            GameCanvas2.resetSlotCache();
            return true;
        }
        return false;
    }

    /**
     * Returns the unit in slot first, or the one in slot second, or null if neither exists without
     * flag 0x20.
     */
    private BattleUnit findUnit(int first, int second) {
        if (GameCanvas.checkGuard1()) return null;
        BattleUnit unit = ObjectPool.getSlot(first);
        if (unit == null || (unit.flags & 0x20) != 0) {
            unit = ObjectPool.getSlot(second);
            if (unit != null && (unit.flags & 0x20) != 0) {
                unit = null;
            }
        }
        return unit;
    }

    private boolean isOffScreen() {
        if (GameCanvas.checkGuard0()) return false;
        // Compares the actor's tile with the visible tile range, with 16 pixels per tile. For
        // example, with scroll (40, 0) and a view of 176 × 208, visible tiles run from x 2 to 13
        // and y 0 to 12.
        return ObjectPool.pendingActor.tileX < this.view.getScrollX() >> 4 || ObjectPool.pendingActor.tileY < this.view.getScrollY() >> 4 || ObjectPool.pendingActor.tileX > (this.view.getScrollX() + GameCanvas2.viewWidth - 1 >> 4) || ObjectPool.pendingActor.tileY > (this.view.getScrollY() + GameCanvas2.viewHeight - 1 >> 4);
    }

    private void followCamera() {
        // An off-screen actor is centred at the fixed stepX/stepY speed. Otherwise, the speed
        // follows the actor's level and the view shifts 16 pixels once the actor touches the
        // central box.
        if (this.isOffScreen()) {
            this.view.centerOnPoint(ObjectPool.pendingActor.pixelX(), ObjectPool.pendingActor.pixelY(), this.stepX, this.stepY);
            return;
        }
        if (this.view.getSpeedX() != ObjectPool.pendingActor.level) {
            this.view.setSpeedX(ObjectPool.pendingActor.level);
        }
        if (this.view.getSpeedY() != ObjectPool.pendingActor.level) {
            this.view.setSpeedY(ObjectPool.pendingActor.level);
        }
        if (ObjectPool.pendingActor.pixelX() <= this.marginLeft + this.view.getScrollX()) {
            this.view.setTargetX(-16, ObjectPool.pendingActor.level);
        } else if (ObjectPool.pendingActor.pixelX() >= this.marginRight + this.view.getScrollX()) {
            this.view.setTargetX(16, ObjectPool.pendingActor.level);
        }
        if (ObjectPool.pendingActor.pixelY() <= this.marginTop + this.view.getScrollY()) {
            this.view.setTargetY(-16, ObjectPool.pendingActor.level);
        } else if (ObjectPool.pendingActor.pixelY() >= this.marginBottom + this.view.getScrollY()) {
            this.view.setTargetY(16, ObjectPool.pendingActor.level);
        }
    }

    private void computeBounds() {
        // With viewWidth 176, marginLeft is 64 and marginRight is 112, so the actor can move
        // freely between pixel 64 and 112 of the view.
        this.marginLeft = GameCanvas2.viewWidth - 48 >>> 1;
        this.marginRight = this.marginLeft + 48;
        this.marginTop = GameCanvas2.viewHeight - 48 >>> 1;
        this.marginBottom = this.marginTop + 48;
    }

    private void alignToScreenEdge(int side) {
        if (GameCanvas.checkGuard1()) return;
        // The view is shifted so that the actor sits near the edge opposite side, leaving the view
        // open toward side. Side 0 puts the actor's lower edge (pixelY + 16) at the bottom, side 1
        // puts the actor 16 pixels from the left, side 2 puts it 32 pixels below the top, and side
        // 3 puts its right edge at the right. Each offset is relative to the current scroll.
        switch (side) {
            case 0: {
                int offset = ObjectPool.pendingActor.pixelY() + 16 - this.view.scrollY - GameCanvas2.viewHeight;
                this.view.setTargetY(offset, this.isOffScreen() ? this.stepY : ObjectPool.pendingActor.level);
                break;
            }
            case 1: {
                int offset = ObjectPool.pendingActor.pixelX() - this.view.scrollX - 16;
                this.view.setTargetX(offset, this.isOffScreen() ? this.stepX : ObjectPool.pendingActor.level);
                break;
            }
            case 2: {
                int offset = ObjectPool.pendingActor.pixelY() - this.view.scrollY - 32;
                this.view.setTargetY(offset, this.isOffScreen() ? this.stepY : ObjectPool.pendingActor.level);
                break;
            }
            case 3: {
                int offset = ObjectPool.pendingActor.pixelX() + 16 - this.view.scrollX - GameCanvas2.viewWidth;
                this.view.setTargetX(offset, this.isOffScreen() ? this.stepX : ObjectPool.pendingActor.level);
                break;
            }
        }
    }
}

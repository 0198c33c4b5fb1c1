import data.GameData;

// Members used here but declared in other parts of this class:
//   public final void onKeyRelease()
//   private void resetInput()
//   private void updateInputState()
//   private void handleMenuInput()
//   private void resolveAttack()
//   private void scrollText()
//   private void applyAction(Unit unit, Unit target, byte targetType)
//   private String idleWarningMessage()
//   private void saveGame()
//   private void setMode(byte mode)
//   private void enterMode(byte mode)
//   private void planTurn()
//   private void clampViewX(int x)
//   private void moveCursor()
//   private int traceRoute(byte unitType, int x1, int y1, int x2, int y2)
//   private boolean isLegalMove(int x1, int y1, int x2, int y2, int action, boolean check)
//   private int indexOf(int x, int y)
//   private static byte bandOffset(short cell)
//   private int bandOf(short cell)
//   private short packCell(byte band, short offset)
//   private int randomizedScore(int value)
//   private void resetKeys()
//   private void focusNextUnit()
//   private void advanceStage()
public final class BattleScreen implements Controller {
    public static final byte[][] SCENE_SCRIPT;
    public static final byte[] TILE_KIND;
    public static final byte[] apCost;
    public static final byte[] WEAPON_GROUP;
    public static final byte[] ammo;
    public static final byte[] SLOT_ICON;
    public static final byte[] SLOT_KIND;
    public static final byte[] WEAPON_RANGE;
    public static final int[] LEVEL_XP;
    public static final byte[] levelData;
    public Game board;
    // remaining AP after moving to each cell, -1 where the cell cannot be reached
    public byte[] reachableAp;
    public static boolean dirty;
    public static boolean debugMode;
    private BitmapFont bodyText = new BitmapFont((short) 75, Assets.glyphs, (byte) 10, Assets.widths);
    public int pathStep;
    public int pathLength;
    private boolean leftPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean cancelPressed;
    private boolean selectPressed;
    private boolean backPressed;
    private boolean prevUnitPressed;
    private boolean nextUnitPressed;
    public short charEditCount;
    public int animFrame;
    public int waitTimer;
    public int pulsePhase;
    public int cursorX;
    public int cursorY;
    public int menuTab;
    public int listIndex;
    public int rows;
    public int columns;
    public int stage;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte previousMode;
    public byte mode;
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] bestPosition = new int[2];
    public int[] originCell = new int[2];
    private Unit activeUnit;
    private byte activeAction;
    public byte targetType;
    public Unit targetUnit;
    public int targetX;
    public int targetIndex;
    private byte defenderWeapon;
    private int[] hitDamage = new int[12];
    private boolean[] recruited;
    private boolean[] deployed;
    private static byte phase;
    private int scrollX;
    private short[] cellLinks;
    private boolean[] hitCells;
    private boolean[] areaCells;
    public Unit[] units = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public int mapWidth;
    public int retreatTotal;
    public byte[] stageRetreats = new byte[8];
    public int turnNumber;
    public byte effectAnim;
    public boolean animating = false;
    public Unit[] areaTargets = new Unit[12];
    public byte areaTargetCount;
    public byte areaTargetType;
    public int listSize = 0;
    public byte[] hitAnim = new byte[12];
    public byte[] hitResult = new byte[12];
    public String[] textLines;
    public int visibleCount;
    public int scrollOffset;
    public byte sceneId;
    public boolean[] selectable = new boolean[40];
    // unit recruited when each stage is cleared, -1 for none
    public byte[] stageRecruit = {7, 6, 5, 8, -1, -1, -1, -1};

    private void tick() {
        boolean cameraScrolling = false;
        if (phase == 1) {
            // Only one of these releases is handled per tick, and back takes priority over select.
            if (backPressed) {
                onKeyRelease();
                backPressed = false;
            } else if (selectPressed) {
                resetInput();
                selectPressed = false;
            }
        }
        SpriteAtlas.stepAnimation(85, false);
        if (currentStage == 5 || currentStage == 7) {
            SpriteAtlas.stepAnimation(27, false);
        }
        // The pulse repeats every 11 ticks, with values 0 to 10.
        pulsePhase = (pulsePhase + 1) % 11;
        // keep the cursor inside the visible part of the map
        if (mode == 0 || mode == 3 || mode == 5 || mode == 14) {
            // The view is 240 pixels wide and each map cell is 25 pixels. The cursor is kept
            // between 60 and 160 pixels from the left edge of the view, and the view moves 12
            // pixels per tick. For example, with cursorX 2 and scrollX 0, the cursor sits at 50,
            // which is under 60, so scrollX becomes -12 and is then clamped back to 0.
            if (cursorX * 25 - scrollX < 60) {
                scrollX -= 12;
                // The camera counts as still scrolling only if a single 12-pixel step was not
                // enough to bring the cursor back inside the margin.
                if (cursorX * 25 - scrollX < 60) {
                    cameraScrolling = true;
                }
            }
            // Clamping at the map edge ends the scroll, because the cursor can never reach the
            // margin there. Without this reset, input would stay blocked forever near the left
            // edge.
            if (scrollX < 0) {
                scrollX = 0;
                cameraScrolling = false;
            }
            if (cursorX * 25 - scrollX > 160) {
                scrollX += 12;
                if (cursorX * 25 - scrollX > 160) {
                    cameraScrolling = true;
                }
            }
            // The largest scroll shows the last 240 pixels of the map. If mapWidth is under 240,
            // this clamp pushes scrollX below zero.
            if (scrollX > mapWidth - 240) {
                scrollX = mapWidth - 240;
                cameraScrolling = false;
            }
        }
        // While the camera is still catching up, no mode logic runs, so key presses stay latched
        // until the scroll finishes.
        if (cameraScrolling) {
            return;
        }
        switch (mode) {
            case 0:
                updateInputState();
                return;
            case 1:
            case 4:
            case 16:
                handleMenuInput();
                return;
            case 2:
                // The frame counter wraps at 1000 so it never overflows. Modes that use a period
                // of 100 wrap at 100 instead.
                animFrame = (animFrame + 1) % 1000;
                if (firePressed || cancelPressed || selectPressed || backPressed) {
                    enterMode((byte) 0);
                    backPressed = false;
                    selectPressed = false;
                    cancelPressed = false;
                    firePressed = false;
                    cursorX = activeUnit.posX;
                    cursorY = activeUnit.posY;
                    return;
                }
                // This list view has two columns, 0 and 1. Left and right both toggle between
                // them.
                if (leftPressed || rightPressed) {
                    if (cursorX == 1) {
                        cursorX = 0;
                    } else {
                        cursorX = 1;
                    }
                    rightPressed = false;
                    leftPressed = false;
                    return;
                }
                if (cursorX == 1) {
                    if (upPressed) {
                        // This is a scrolling window of 4 rows over listSize entries; listIndex is
                        // the first entry shown. Pressing up on the top row first scrolls the
                        // window. At the very top it wraps to the last entry. For example, with 7
                        // entries the window starts at entry 3 and the cursor goes to row 3.
                        if (cursorY == 0) {
                            if (listIndex != 0) {
                                listIndex--;
                            } else if (listSize > 4) {
                                cursorY = 3;
                                listIndex = (byte) (listSize - 4);
                            } else {
                                cursorY = (byte) (listSize - 1);
                            }
                        } else {
                            cursorY--;
                        }
                        upPressed = false;
                        return;
                    }
                    if (downPressed) {
                        // Pressing down moves within the visible rows, then scrolls, then wraps to
                        // the first entry. The cursor stops at listSize - 1 when the list is
                        // shorter than 4 entries.
                        if (cursorY != 3 && cursorY != listSize - 1) {
                            cursorY++;
                        } else if (listIndex + 4 < listSize) {
                            listIndex++;
                        } else {
                            cursorY = 0;
                            listIndex = 0;
                        }
                        downPressed = false;
                        return;
                    }
                }
                return;
            case 3:
            case 14:
                animFrame = (animFrame + 1) % 100;
                SpriteAtlas.stepAnimation(86, false);
                // Phase 0 reads player input here. Any other phase runs the automatic move toward
                // bestPosition further below.
                if (phase == 0) {
                    if (!firePressed && !cancelPressed && !leftPressed && !prevUnitPressed && !rightPressed
                            && !nextUnitPressed && !upPressed && !downPressed) {
                        // The idle counter stops at 10, so its value never grows past that while
                        // no direction or action key is held.
                        if (waitTimer < 10) {
                            waitTimer++;
                        }
                    } else {
                        waitTimer = 0;
                    }
                    // Cancel and back only leave this state in mode 3. In mode 14 they are ignored
                    // and the cursor keeps moving.
                    if (!cancelPressed && !backPressed || mode != 3) {
                        if (!firePressed && !selectPressed) {
                            moveCursor();
                            return;
                        }
                        // Confirming on the unit's own cell opens the action menu without moving.
                        // The origin and the best position both become the current cell, so
                        // nothing needs to be undone.
                        if (cursorX == activeUnit.posX && cursorY == activeUnit.posY) {
                            bestPosition[0] = originCell[0] = cursorX;
                            bestPosition[1] = originCell[1] = cursorY;
                            cursorY = 0;
                            cursorX = 0;
                            pathLength = 0;
                            enterMode(mode == 3 ? (byte) 1 : (byte) 16);
                            waitTimer = 3;
                        } else if (reachableAp[indexOf(cursorX, cursorY)] != -1
                                && cellLinks[indexOf(cursorX, cursorY)] == -1) {
                            bestPosition[0] = cursorX;
                            bestPosition[1] = cursorY;
                            originCell[0] = activeUnit.posX;
                            originCell[1] = activeUnit.posY;
                            // traceRoute fills pathX and pathY and returns the number of steps.
                            // The walk animation in modes 6 and 15 plays these steps back.
                            pathLength = traceRoute(activeUnit.unitType, activeUnit.posX, activeUnit.posY,
                                    bestPosition[0], bestPosition[1]);
                            enterMode(mode == 3 ? (byte) 6 : (byte) 15);
                            // The occupant link is copied to the destination before the origin is
                            // cleared. If the two steps were swapped, the unit's link would be
                            // lost. The destination is never the origin here, because that case is
                            // handled by the branch above.
                            cellLinks[indexOf(bestPosition[0], bestPosition[1])] = cellLinks[indexOf(originCell[0], originCell[1])];
                            cellLinks[indexOf(originCell[0], originCell[1])] = -1;
                            activeUnit.posX = bestPosition[0];
                            activeUnit.posY = bestPosition[1];
                            // Facing is taken from the first step of the path. A purely vertical
                            // first step leaves the previous facing unchanged.
                            if (pathX[0] < pathX[1]) {
                                activeUnit.facing = 0;
                            } else if (pathX[1] < pathX[0]) {
                                activeUnit.facing = 1;
                            }
                            // The unit keeps exactly the AP that was left over when reaching this
                            // cell, as precomputed in reachableAp.
                            activeUnit.ap = reachableAp[indexOf(bestPosition[0], bestPosition[1])];
                        }
                        selectPressed = false;
                        firePressed = false;
                        return;
                    }
                    cursorX = activeUnit.posX;
                    cursorY = activeUnit.posY;
                    enterMode((byte) 0);
                    // This centres the view on a cell: the middle of the cell (x * 25 + 12) minus
                    // half the view width (120). For example, cell 10 gives 142.
                    clampViewX(cursorX * 25 + 12 - 120);
                    backPressed = false;
                    cancelPressed = false;
                    return;
                }
                // In automatic play the unit waits 5 ticks before each move, so the player can
                // follow what happens.
                if (waitTimer < 5) {
                    waitTimer++;
                    return;
                }
                // If the unit is already at its chosen cell, it either performs its queued action
                // or moves on to planning the next turn. A value of -1 in activeAction means no
                // action is queued.
                if (activeUnit.posX == bestPosition[0] && activeUnit.posY == bestPosition[1]) {
                    if (activeAction != -1) {
                        pathLength = 0;
                        enterMode((byte) 21);
                        return;
                    }
                    planTurn();
                    return;
                }
                // The automatic move uses the same steps as the player move above: relink the
                // cell, set the position, set the facing, then set the AP. Keep both copies in the
                // same order.
                waitTimer = 0;
                originCell[0] = activeUnit.posX;
                originCell[1] = activeUnit.posY;
                pathLength = traceRoute(activeUnit.unitType, activeUnit.posX, activeUnit.posY,
                        bestPosition[0], bestPosition[1]);
                cellLinks[indexOf(bestPosition[0], bestPosition[1])] = cellLinks[indexOf(originCell[0], originCell[1])];
                cellLinks[indexOf(originCell[0], originCell[1])] = -1;
                activeUnit.posX = bestPosition[0];
                activeUnit.posY = bestPosition[1];
                if (pathX[0] < pathX[1]) {
                    activeUnit.facing = 0;
                } else if (pathX[1] < pathX[0]) {
                    activeUnit.facing = 1;
                }
                activeUnit.ap = reachableAp[indexOf(bestPosition[0], bestPosition[1])];
                enterMode(mode == 3 ? (byte) 6 : (byte) 15);
                return;
            case 5: {
                animFrame = (animFrame + 1) % 100;
                SpriteAtlas.stepAnimation(87, false);
                if (!firePressed && !cancelPressed && !leftPressed && !prevUnitPressed && !rightPressed
                        && !nextUnitPressed && !upPressed && !downPressed) {
                    if (waitTimer < 10) {
                        waitTimer++;
                    }
                } else {
                    waitTimer = 0;
                }
                // A confirm press counts only if the cursor cell is a legal target for the queued
                // action from bestPosition. Otherwise the press falls through to cursor handling.
                if (!firePressed && !selectPressed
                        || !isLegalMove(cursorX, cursorY, bestPosition[0], bestPosition[1], activeAction, false)) {
                    if (!cancelPressed && !backPressed) {
                        if (!prevUnitPressed && !nextUnitPressed) {
                            moveCursor();
                            return;
                        }
                        // jump the cursor to the previous or next selectable unit
                        byte current = 0;
                        int band = 4;
                        // Actions 17 and 18 pick own units (band 3). Every other action picks
                        // enemies (band 4).
                        if (activeAction == 18 || activeAction == 17) {
                            band = 3;
                        }
                        // If the cursor is not on a unit of the wanted band, the search starts
                        // from index 0.
                        if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == band) {
                            current = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
                        }
                        int step = 1;
                        if (prevUnitPressed) {
                            step = -1;
                        }
                        boolean searching = true;
                        // Java's % keeps the sign of the dividend, so stepping back from 0 gives
                        // -1, and the next line wraps it to the last slot. For example, (0 - 1) %
                        // 40 is -1, which becomes 39.
                        int index = (current + step) % selectable.length;
                        if (index < 0) {
                            index = selectable.length - 1;
                        }
                        while (searching) {
                            if (selectable[index]) {
                                Unit[] pool;
                                if (band == 3) {
                                    cursorX = units[index].posX;
                                    pool = units;
                                } else {
                                    cursorX = enemyUnits[index].posX;
                                    pool = enemyUnits;
                                }
                                cursorY = pool[index].posY;
                                clampViewX(cursorX * 25 + 12 - 120);
                                searching = false;
                            }
                            // The search stops after one full lap back at the start index, so the
                            // loop ends even when no slot is selectable.
                            if (index == current) {
                                searching = false;
                            }
                            index = (index + step) % selectable.length;
                            if (index < 0) {
                                index = selectable.length - 1;
                            }
                        }
                        nextUnitPressed = false;
                        prevUnitPressed = false;
                        return;
                    }
                    enterMode((byte) 1);
                    clampViewX(bestPosition[0] * 25 + 12 - 120);
                    backPressed = false;
                    cancelPressed = false;
                    return;
                }
                // Action 29 needs at least one live enemy in range of the unit. If there is none,
                // only a message is set and the mode stays unchanged.
                if (activeAction == 29) {
                    boolean enemyInRange = false;
                    for (int n = 0; n < 40; n++) {
                        if (enemyUnits[n] != null && !enemyUnits[n].dead
                                && isLegalMove(enemyUnits[n].posX, enemyUnits[n].posY, activeUnit.posX, activeUnit.posY, 29, false)) {
                            enemyInRange = true;
                            break;
                        }
                    }
                    if (!enemyInRange) {
                        message = "No enemy in attack range!";
                    } else {
                        enterMode((byte) 22);
                    }
                } else if (activeAction != 17 && activeAction != 18) {
                    // What is confirmed depends on the band stored in the cursor cell. Band 4 is
                    // an enemy unit that can answer back. Bands 2 and 0 are map cells that are
                    // attacked by cell index. Any other band does nothing.
                    if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4) {
                        targetIndex = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
                        targetType = 4;
                        targetUnit = enemyUnits[targetIndex];
                        // the strongest weapon the defender can answer with
                        defenderWeapon = -1;
                        // The defender answers with the first weapon found, scanning from slot 3
                        // down to slot 0, that it has AP for and that reaches the attacker. If
                        // none qualifies, defenderWeapon stays at -1 and there is no return fire.
                        for (int slot = 3; slot >= 0; slot--) {
                            if (targetUnit.weapons[slot] != -1 && targetUnit.ap >= apCost[targetUnit.weapons[slot]]
                                    && isLegalMove(activeUnit.posX, activeUnit.posY, targetUnit.posX, targetUnit.posY,
                                            targetUnit.weapons[slot], true)) {
                                defenderWeapon = targetUnit.weapons[slot];
                                break;
                            }
                        }
                        enterMode((byte) 21);
                    } else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 2) {
                        targetIndex = indexOf(cursorX, cursorY);
                        targetType = 2;
                        targetX = cursorX;
                        enterMode((byte) 7);
                    } else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 0) {
                        targetIndex = indexOf(cursorX, cursorY);
                        targetType = 0;
                        targetX = cursorX;
                        enterMode((byte) 7);
                    }
                } else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3) {
                    targetIndex = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
                    targetType = 3;
                    targetUnit = units[targetIndex];
                    enterMode((byte) 7);
                }
                selectPressed = false;
                firePressed = false;
                return;
            }
            case 6:
            case 15: {
                boolean arrived = false;
                // Action state 32 plays the arrival animation once the path is finished. State 31
                // is the resting state.
                if (activeUnit.actionState == 32) {
                    if (animFrame == 0) {
                        clampViewX(pathX[pathStep] * 25 + 12 - 120);
                        if (!activeUnit.advanceAction(activeUnit.actionState, false)) {
                            activeUnit.actionState = 33;
                        }
                    } else if (!activeUnit.advanceAction(activeUnit.actionState, true)) {
                        activeUnit.actionState = 31;
                        arrived = true;
                    }
                } else {
                    activeUnit.advanceAction(33, false);
                    // Direction is +1 when the next step goes right, -1 when it goes left, and 0
                    // for a vertical step.
                    int direction = pathX[pathStep] < pathX[pathStep + 1] ? 1 : pathX[pathStep] > pathX[pathStep + 1] ? -1 : 0;
                    // The view follows the walk in half-cell offsets. For example, frame 1 moving
                    // right shifts the view by 25 / 2 = 12 pixels.
                    clampViewX(pathX[pathStep] * 25 + 12 + animFrame * direction * 25 / 2 - 120);
                    animFrame++;
                    // Each path step takes two frames. A new step is taken only while pathStep + 1
                    // < pathLength, which keeps the read of pathX[pathStep + 1] inside the walked
                    // path.
                    if (animFrame == 2) {
                        if (pathStep + 1 < pathLength) {
                            animFrame = 0;
                            pathStep++;
                            if (pathX[pathStep] < pathX[pathStep + 1]) {
                                activeUnit.facing = 0;
                            } else if (pathX[pathStep] > pathX[pathStep + 1]) {
                                activeUnit.facing = 1;
                            }
                        } else if (!activeUnit.canAct(32)) {
                            arrived = true;
                        } else {
                            activeUnit.actionState = 32;
                            activeUnit.setAction(32, true);
                        }
                    }
                }
                if (arrived) {
                    activeUnit.actionState = 31;
                    if (phase == 0) {
                        boolean openMenu = true;
                        // On the first turn of stage 1, if unit kind 0 ends a move next to the
                        // kind 6 enemy (Manhattan distance of exactly 1), the action menu is
                        // skipped and the turn goes straight to planning.
                        if (turnNumber == 0 && currentStage == 1 && activeUnit.kind == 0) {
                            int watchY = -1;
                            int watchX = -1;
                            cursorX = activeUnit.posX;
                            cursorY = activeUnit.posY;
                            for (int n = 0; n < 40; n++) {
                                if (enemyUnits[n] != null && enemyUnits[n].kind == 6) {
                                    watchX = enemyUnits[n].posX;
                                    watchY = enemyUnits[n].posY;
                                }
                            }
                            if (watchX != -1 && Math.abs(activeUnit.posX - watchX) + Math.abs(activeUnit.posY - watchY) == 1) {
                                openMenu = false;
                            }
                        }
                        if (!openMenu) {
                            planTurn();
                            return;
                        }
                        enterMode(mode == 6 ? (byte) 1 : (byte) 16);
                        return;
                    }
                    if (phase == 1) {
                        if (activeAction != -1) {
                            enterMode((byte) 21);
                            return;
                        }
                        planTurn();
                        return;
                    }
                }
                return;
            }
            case 7:
            case 20:
                resolveAttack();
                return;
            case 8: {
                animFrame = (animFrame + 1) % 1000;
                boolean tabChanged = false;
                // Tab 4 is the screen shown after saving. Left and right are ignored there, so the
                // player can only dismiss it.
                if (menuTab != 4) {
                    if (leftPressed) {
                        scrollOffset = 0;
                        menuTab--;
                        // There are four tabs, 0 to 3, and both directions wrap around.
                        if (menuTab < 0) {
                            menuTab = 3;
                        }
                        tabChanged = true;
                        leftPressed = false;
                    } else if (rightPressed) {
                        scrollOffset = 0;
                        menuTab = (menuTab + 1) % 4;
                        tabChanged = true;
                        rightPressed = false;
                    }
                }
                if (tabChanged) {
                    switch (menuTab) {
                        case 0:
                            textLines = bodyText.wrap(idleWarningMessage().toCharArray(), 150);
                            break;
                        case 1:
                            // The text depends on whether record "s" already holds a saved game. A
                            // first byte of 1 means that a save would overwrite it.
                            if (SaveStore.readRecord("s", 1)[0] != 1) {
                                textLines = bodyText.wrap("Do you want to save the game?".toCharArray(), 150);
                                break;
                            }
                            textLines = bodyText.wrap("This will overwrite the saved game. Are you sure?".toCharArray(), 150);
                            break;
                        case 2: {
                            String briefing = "" + GameData.names[currentStage] + "\n\n";
                            if (currentStage == 5) {
                                briefing += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
                            } else if (currentStage == 7) {
                                briefing += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
                            } else {
                                briefing += "Loss: Your mech-warrior is defeated.\n\n";
                            }
                            // The briefing shows 6 lines at a time. scrollText pages through the
                            // rest.
                            visibleCount = 6;
                            briefing += GameData.notes[currentStage];
                            textLines = bodyText.wrap(briefing.toCharArray(), 150);
                            break;
                        }
                        case 3:
                            textLines = bodyText.wrap(
                                    "Are you sure to retreat?\nIt will upset grades of your warriors. SP will be retained.".toCharArray(), 150);
                            break;
                        default:
                            break;
                    }
                }
                switch (menuTab) {
                    case 0:
                    case 1:
                    case 3: {
                        // These tabs offer two choices, 0 and 1, and up and down both wrap between
                        // them.
                        if (upPressed) {
                            listIndex--;
                            if (listIndex < 0) {
                                listIndex = 1;
                            }
                            upPressed = false;
                            break;
                        }
                        if (downPressed) {
                            listIndex = (listIndex + 1) % 2;
                            downPressed = false;
                            break;
                        }
                        boolean confirmed = firePressed || selectPressed;
                        if (confirmed && menuTab == 0) {
                            enterMode(listIndex == 0 ? (byte) 12 : (byte) 0);
                        } else if (confirmed && menuTab == 3) {
                            if (listIndex == 0) {
                                // retreating lowers the morale of every deployed warrior
                                for (int n = 0; n < 9; n++) {
                                    // Only living, deployed warriors lose morale, and kind 0 is
                                    // exempt. Each loses 10 morale, with a floor of 0; for
                                    // example, 6 drops to 0.
                                    if (deployed[n] && !units[n].dead && units[n].kind != 0) {
                                        units[n].morale -= 10;
                                        if (units[n].morale < 0) {
                                            units[n].morale = 0;
                                        }
                                    }
                                }
                                setMode((byte) 3);
                                stageRetreats[currentStage]++;
                                retreatTotal++;
                                // The per-stage count is a byte, so it is capped at 100 to stay
                                // far from the byte overflow at 127.
                                if (stageRetreats[currentStage] > 100) {
                                    stageRetreats[currentStage] = 100;
                                }
                            } else {
                                enterMode((byte) 0);
                            }
                        } else if (confirmed && menuTab == 1) {
                            if (listIndex == 0) {
                                saveGame();
                                menuTab = 4;
                            } else {
                                enterMode((byte) 0);
                            }
                        } else {
                            break;
                        }
                        selectPressed = false;
                        firePressed = false;
                        break;
                    }
                    case 2:
                        animFrame = (animFrame + 1) % 100;
                        scrollText();
                        break;
                    case 4:
                        if (!firePressed && !cancelPressed && !selectPressed && !backPressed) {
                            break;
                        }
                        resetKeys();
                        enterMode((byte) 0);
                        break;
                    default:
                        break;
                }
                // Cancel or back leaves this menu from any tab. This check runs after the tab
                // logic, so a confirm and a cancel in the same tick both take effect.
                if (!cancelPressed && !backPressed) {
                    return;
                }
                enterMode((byte) 0);
                backPressed = false;
                cancelPressed = false;
                return;
            }
            case 9:
                if (firePressed || cancelPressed || selectPressed) {
                    selectPressed = false;
                    cancelPressed = false;
                    firePressed = false;
                    enterMode((byte) 0);
                }
                animFrame = (animFrame + 1) % 100;
                scrollText();
                return;
            case 12:
                // The turn banner lasts 47 ticks. At tick 20 the camera jumps to the first living
                // unit of the side whose turn it is.
                if (waitTimer <= 46) {
                    waitTimer++;
                    if (waitTimer == 20) {
                        if (phase == 1) {
                            for (int n = 0; n < 40; n++) {
                                if (enemyUnits[n] != null && !enemyUnits[n].dead) {
                                    clampViewX(enemyUnits[n].posX * 25 + 12 - 120);
                                    cursorX = enemyUnits[n].posX;
                                    cursorY = enemyUnits[n].posY;
                                    return;
                                }
                            }
                            return;
                        }
                        for (int n = 0; n < 9; n++) {
                            if (units[n] != null && !units[n].dead) {
                                cursorX = units[n].posX;
                                cursorY = units[n].posY;
                                clampViewX(cursorX * 25 + 12 - 120);
                                return;
                            }
                        }
                    }
                    return;
                }
                enterMode((byte) 0);
                return;
            case 13:
                // Damage is applied once, on the tick the blast animation finishes.
                effectAnim = 33;
                if (!SpriteAtlas.stepAnimation(33, false)) {
                    // the blast is over: damage everything inside the area
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            if (areaCells[indexOf(col, row)]) {
                                switch (bandOf(cellLinks[indexOf(col, row)])) {
                                    // Cells in bands 0 and 2 are cleared outright.
                                    case 0:
                                    case 2:
                                        cellLinks[indexOf(col, row)] = -1;
                                        break;
                                    case 3:
                                        // Units in the blast lose a third of their maximum HP,
                                        // rounded down; for example, 50 max HP costs 16.
                                        // applyAction runs only when HP drops below zero. A unit
                                        // left at exactly 0 does not trigger it.
                                        units[bandOffset(cellLinks[indexOf(col, row)])].hp -= units[bandOffset(cellLinks[indexOf(col, row)])].maxHp / 3;
                                        if (units[bandOffset(cellLinks[indexOf(col, row)])].hp < 0) {
                                            applyAction(activeUnit, units[bandOffset(cellLinks[indexOf(col, row)])], (byte) 3);
                                        }
                                        break;
                                    case 4:
                                        enemyUnits[bandOffset(cellLinks[indexOf(col, row)])].hp -= enemyUnits[bandOffset(cellLinks[indexOf(col, row)])].maxHp / 3;
                                        if (enemyUnits[bandOffset(cellLinks[indexOf(col, row)])].hp < 0) {
                                            applyAction(activeUnit, enemyUnits[bandOffset(cellLinks[indexOf(col, row)])], (byte) 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Every blasted cell is flagged as hit unless it is in band 1.
                                if (bandOf(cellLinks[indexOf(col, row)]) != 1) {
                                    hitCells[indexOf(col, row)] = true;
                                }
                            }
                        }
                    }
                    planTurn();
                    effectAnim = -1;
                }
                // waitTimer keeps counting while the blast animation plays.
                waitTimer++;
                return;
            case 17:
            case 18:
                // At most one reinforcement appears every 10 ticks. The camera moves to each one
                // in turn.
                if (waitTimer % 10 == 0) {
                    // bring in the next reinforcement due this turn
                    Unit spawned = new Unit();
                    boolean found = false;
                    int n;
                    for (n = 0; n < 40; n++) {
                        // The assignment inside the condition moves spawned to each unit it
                        // checks. Its value is used only when found is true, and then it is
                        // enemyUnits[n].
                        if (enemyUnits[n] != null && (spawned = enemyUnits[n]).spawnTurn == turnNumber
                                && cellLinks[indexOf(spawned.posX, spawned.posY)] == -1 && spawned.dead) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        spawned.dead = false;
                        spawned.turnState = 2;
                        spawned.hp = spawned.maxHp;
                        // The enemy's slot index is packed into band 4, the same form that bandOf
                        // and bandOffset decode elsewhere.
                        cellLinks[indexOf(spawned.posX, spawned.posY)] = packCell((byte) 4, (short) n);
                        clampViewX(spawned.posX * 25 + 12 - 120);
                        if (currentStage == 4) {
                            spawned.facing = 0;
                        }
                    } else {
                        clampViewX(cursorX * 25 + 12 - 120);
                        boolean anyIdle = false;
                        if (phase == 0) {
                            for (int m = 0; m < 9; m++) {
                                if (units[m] != null && !units[m].dead && units[m].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                        } else {
                            for (int m = 0; m < 40; m++) {
                                if (enemyUnits[m] != null && !enemyUnits[m].dead && enemyUnits[m].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                        }
                        // Once all reinforcements are in, play goes back to selection if any unit
                        // of the current side has not yet acted. Otherwise the turn banner starts.
                        if (anyIdle) {
                            enterMode((byte) 0);
                            focusNextUnit();
                        } else {
                            enterMode((byte) 12);
                        }
                    }
                }
                waitTimer = (waitTimer + 1) % 1000;
                return;
            case 19:
                animFrame = (animFrame + 1) % 1000;
                if (!firePressed && !selectPressed) {
                    if (!cancelPressed && !backPressed) {
                        if (!leftPressed && !rightPressed) {
                            return;
                        }
                        // This choice has two options, and left and right both toggle between
                        // them.
                        cursorX = (cursorX + 1) % 2;
                        rightPressed = false;
                        leftPressed = false;
                        return;
                    }
                    // In phase 1, cancel and back are ignored here and their flags stay set.
                    if (phase == 0) {
                        enterMode((byte) 1);
                        cursorX = 1;
                        backPressed = false;
                        cancelPressed = false;
                        return;
                    }
                    return;
                }
                if (cursorX == 0) {
                    if (phase == 0) {
                        enterMode((byte) 1);
                        cursorX = 1;
                    } else {
                        enterMode((byte) 4);
                    }
                } else {
                    enterMode((byte) 7);
                }
                selectPressed = false;
                firePressed = false;
                return;
            case 21:
                // The attack preview is held for 8 ticks, or less if fire is pressed.
                if (waitTimer < 8) {
                    waitTimer++;
                }
                if (!firePressed && waitTimer != 8) {
                    return;
                }
                enterMode((byte) 19);
                if (phase == 0) {
                    cursorX = 1;
                }
                firePressed = false;
                return;
            case 22:
                if (animFrame <= 61) {
                    animFrame++;
                }
                // The skill animation runs on a fixed timeline. Frame 25 starts both units'
                // actions. Frames 26 to 60 loop them. Frame 62 returns both to rest. animFrame
                // stops increasing at 62.
                if (animFrame == 25) {
                    activeUnit.actionState = 0;
                    units[0].actionState = 1;
                    activeUnit.setAction(0, false);
                    units[0].setAction(1, false);
                } else if (animFrame > 25 && animFrame < 61) {
                    if (!activeUnit.advanceAction(activeUnit.actionState, false)) {
                        activeUnit.setAction(activeUnit.actionState, false);
                    }
                    if (!units[0].advanceAction(units[0].actionState, false)) {
                        units[0].setAction(units[0].actionState, false);
                    }
                } else if (animFrame == 62) {
                    units[0].actionState = 31;
                    activeUnit.actionState = 31;
                }
                // After the animation, each strike waits 6 ticks. The previous target is resolved
                // only if its HP reached exactly 0.
                if (animFrame > 61) {
                    if (waitTimer < 6) {
                        waitTimer++;
                        return;
                    }
                    if (targetUnit != null && targetUnit.hp == 0) {
                        applyAction(activeUnit, targetUnit, targetType);
                    }
                    waitTimer = 0;
                    // strike the next enemy inside the area, scanning from the cursor onwards
                    boolean searching = true;
                    for (int row = cursorY; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            short occupant;
                            // The next target is the first band 4 cell in the area that comes
                            // strictly after the cursor in row-major order. This makes each enemy
                            // in the area get hit exactly once.
                            if ((row != cursorY || col > cursorX) && searching && areaCells[indexOf(col, row)]
                                    && bandOf(occupant = cellLinks[indexOf(col, row)]) == 4) {
                                targetType = 4;
                                targetIndex = bandOffset(occupant);
                                targetUnit = enemyUnits[targetIndex];
                                cursorY = row;
                                cursorX = col;
                                clampViewX(cursorX * 25 + 12 - 120);
                                hitDamage[0] = randomizedScore(Unit.SKILL_POWER[activeUnit.kind]);
                                // Morale raises skill damage: above 75 multiplies it by 1.4, and
                                // above 50 by 1.2. For example, 20 becomes 28 or 24.
                                if (activeUnit.morale > 75) {
                                    hitDamage[0] = hitDamage[0] * 14 / 10;
                                } else if (activeUnit.morale > 50) {
                                    hitDamage[0] = hitDamage[0] * 12 / 10;
                                }
                                hitAnim[0] = 12;
                                hitResult[0] = 0;
                                // HP is floored at 0 so that the check above finds the target once
                                // it is defeated.
                                targetUnit.hp -= hitDamage[0];
                                if (targetUnit.hp < 0) {
                                    targetUnit.hp = 0;
                                }
                                searching = false;
                            }
                        }
                    }
                    // When no target is left, the skill's AP cost is taken from both the active
                    // unit and units[0].
                    if (searching) {
                        activeUnit.ap -= Unit.SKILL_AP_COST[activeUnit.kind];
                        units[0].ap -= Unit.SKILL_AP_COST[activeUnit.kind];
                        planTurn();
                        activeUnit.usedSkill = true;
                        clampViewX(activeUnit.posX * 25 + 12 - 120);
                        return;
                    }
                }
                return;
            case 23:
                if (firePressed) {
                    cleared[currentStage] = true;
                    firePressed = false;
                    if (stageRecruit[currentStage] != -1) {
                        recruited[stageRecruit[currentStage]] = true;
                        Unit recruit;
                        (recruit = units[stageRecruit[currentStage]]).morale = 10;
                        if (stage >= 3) {
                            recruit.weapons[2] = recruit.unlockedWeapons()[0];
                            recruit.rounds[2] = ammo[recruit.weapons[2]];
                            recruit.weaponLevel = 1;
                            recruit.armorLevel = 1;
                            recruit.engineLevel = 1;
                            recruit.attack += Unit.ATTACK_GROWTH[recruit.unitType][0];
                            recruit.maxHp += Unit.HP_GROWTH[recruit.unitType][0];
                            recruit.defense += Unit.DEFENSE_GROWTH[recruit.unitType][0];
                        }
                    }
                    // Stage 8 is treated as the end. advanceStage is not called there.
                    if (stage != 8) {
                        advanceStage();
                    }
                    // Clearing stages 0 to 3 plays scenes 2 to 5 before leaving. Other stages
                    // leave directly.
                    switch (currentStage) {
                        case 0:
                            sceneId = 2;
                            enterMode((byte) 26);
                            return;
                        case 1:
                            sceneId = 3;
                            enterMode((byte) 26);
                            return;
                        case 2:
                            sceneId = 4;
                            enterMode((byte) 26);
                            return;
                        case 3:
                            sceneId = 5;
                            enterMode((byte) 26);
                            return;
                        default:
                            setMode((byte) 3);
                            return;
                    }
                }
                return;
            case 24:
                // Up and down toggle between the two choices. Choice 0 retreats and counts the
                // retreat without changing any morale. Choice 1 passes state 3 to board.
                if (!downPressed && !upPressed) {
                    if (firePressed) {
                        if (listIndex == 0) {
                            setMode((byte) 3);
                            stageRetreats[currentStage]++;
                            if (stageRetreats[currentStage] > 100) {
                                stageRetreats[currentStage] = 100;
                            }
                        } else {
                            board.setState((byte) 3);
                        }
                        firePressed = false;
                        return;
                    }
                    return;
                }
                listIndex = (listIndex + 1) % 2;
                upPressed = false;
                downPressed = false;
                return;
            case 25:
                // When the area animation ends, every listed target cell is flagged as hit. Play
                // moves on only if the targets were not in band 4; for band 4, this mode stays
                // until waitTimer reaches 10 or fire is pressed.
                if (animating) {
                    if (!SpriteAtlas.stepAnimation(28, false)) {
                        animating = false;
                        for (int n = 0; n < areaTargetCount; n++) {
                            hitCells[indexOf(areaTargets[n].posX, areaTargets[n].posY)] = true;
                        }
                        if (areaTargetType != 4) {
                            planTurn();
                            return;
                        }
                    }
                    return;
                }
                waitTimer++;
                // The mode waits here until waitTimer reaches 10 or fire is pressed. The exact
                // check means that if fire is not pressed, the wait resolves only on the tick when
                // waitTimer equals 10.
                if (!firePressed && waitTimer != 10) {
                    return;
                }
                firePressed = false;
                planTurn();
                return;
            case 26:
                animFrame = (animFrame + 1) % 100;
                scrollText();
                if (firePressed) {
                    firePressed = false;
                    boolean anyIdle = false;
                    listIndex++;
                    // SCENE_SCRIPT sets how many pages a scene has. The text for each page comes
                    // from GameData.scenes with the same indices.
                    if (listIndex < SCENE_SCRIPT[sceneId].length) {
                        scrollOffset = 0;
                        textLines = bodyText.wrap(GameData.scenes[sceneId][listIndex].toCharArray(),
                                240 - SpriteAtlas.frameWidths[24] - 15);
                        return;
                    }
                    // Scene 1 removes every kind 6 enemy from the map. Scenes 2 to 5 leave the
                    // battle. Scenes 6 to 9 open the two-choice prompt in mode 24.
                    switch (sceneId) {
                        case 1:
                            for (int n = 0; n < 40; n++) {
                                if (enemyUnits[n] != null && enemyUnits[n].kind == 6) {
                                    enemyUnits[n].dead = true;
                                    cellLinks[indexOf(enemyUnits[n].posX, enemyUnits[n].posY)] = -1;
                                }
                            }
                            for (int n = 0; n < 9; n++) {
                                if (units[n] != null && !units[n].dead && units[n].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                            enterMode(anyIdle ? (byte) 0 : (byte) 12);
                            planTurn();
                            return;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            setMode((byte) 3);
                            return;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            enterMode((byte) 24);
                            return;
                        default:
                            for (int n = 0; n < 9; n++) {
                                if (units[n] != null && !units[n].dead && units[n].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                            enterMode(anyIdle ? (byte) 0 : (byte) 12);
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }
}

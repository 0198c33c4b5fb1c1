public final class BattleScreen implements Controller {

    public static final byte[] levelData;
    public static final byte[] ammo;
    public static final byte[] bonusInfo;
    public static final byte[] SLOT_KIND;
    public static final byte[] levelTileTable;
    public static final byte[] levelFlags;
    public static final byte[] hotkeys;

    public Game game;
    public byte[] saveData;
    public static boolean restartRequested;
    public static boolean continueRequested;
    public int auxValue;

    private boolean bonusCollected;
    private boolean downPressed;
    private boolean confirmPressed;
    private boolean cancelPressed;
    private boolean confirmPressed2;
    private boolean cancelPressed2;
    private boolean selectPressed;
    private boolean backPressed;
    private boolean cancelRequested;
    private boolean backPressed2;

    public boolean isPaused;
    public short charEditCount;
    public int loadingFrame;
    public int auxCounter;
    public int animFrame;
    public int activeFlagCount;
    public int rows;
    public int columns;
    public int difficultyLevel;
    public byte mode;
    public byte mode2;

    private Unit activeUnit;
    private int[] cooldowns = new int[12];
    private boolean[] acted;
    private static byte mode3;
    private int turnNumber = 1;
    private int scrollX;
    private byte[] terrainCodes;
    private short[] cellLinks;
    private boolean[] cellOccupied;
    private boolean[] marked;

    public Unit[] units = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];

    public int mapWidth;
    public int actionCount;
    public int currentPhase;
    public int animCursor;
    public int animEnd;
    public static int bonusValue;

    /**
     * Rebuilds the grid for level id. loadUnits reloads the map and reallocates the terrain,
     * saveData and link arrays, and it also places units. resetState returns currentPhase to 0.
     * With loadUnits false, the arrays from an earlier load must already exist at the same size.
     */
    private void loadLevel(int id, boolean loadUnits, boolean resetState) {
        int totalCells = 0;
        int enemyCount = 0;

        if (loadUnits) {
            SpriteAtlas.loadMapData(id, true);
            columns = SpriteAtlas.mapColumns[id];
            rows = SpriteAtlas.mapRows[id];
            mapWidth = columns * 25;
            terrainCodes = new byte[columns * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    terrainCodes[indexOf(x, y)] = SpriteAtlas.getTileType(id, x, y);
                }
            }
            saveData = new byte[rows * columns];
            cellLinks = new short[columns * rows];
        }

        // All transient input flags and per-battle state are cleared on every load, so a pending
        // key press never carries into a new level.
        bonusValue = -1;
        for (int i = 0; i < 40; i++) {
            enemyUnits[i] = null;
        }
        actionCount = 0;
        isPaused = false;
        backPressed2 = false;
        cancelRequested = false;
        backPressed = false;
        selectPressed = false;
        cancelPressed2 = false;
        confirmPressed2 = false;
        cancelPressed = false;
        confirmPressed = false;
        downPressed = false;
        bonusCollected = false;
        if (resetState) {
            currentPhase = 0;
        }
        turnNumber = 1;
        mode2 = 0;
        mode3 = 0;
        scrollX = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                saveData[columns * y + x] = -1;
            }
        }

        for (int i = 0; i < 12; i++) {
            cooldowns[i] = -1;
        }

        charEditCount = -1;
        activeFlagCount = 0;
        animFrame = 0;
        // activeUnit always starts as units[0], even if that unit is not in the squad.
        activeUnit = units[0];

        // -1 marks a cell with no link; the scan below fills in units and obstacles.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                cellLinks[indexOf(x, y)] = -1;
            }
        }

        // The array is sized from hotkeys[id], while the loop below adds one entry per acted unit;
        // more acted units than hotkeys[id] would overrun it.
        short[] activeUnits = new short[hotkeys[id]];
        short i = 0;
        short j = 0;
        // k counts squad spawn markers in scan order; it keeps counting past totalCells so extra
        // markers are skipped rather than reusing a unit.
        int k = 0;

        while (j < 9) {
            // On level 5, units whose unitClass is 1 are left out of the squad even if they acted,
            // so they get no spawn cell here.
            if (acted[j] && (id != 5 || units[j].unitClass != 1)) {
                activeUnits[i] = j;
                i++;
                totalCells++;
            }
            j++;
        }

        // The scan runs column by column, so squad members are assigned to spawn markers in order
        // of increasing x, then y within a column.
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                byte tileCode;
                if ((tileCode = SpriteAtlas.slotTiles[SpriteAtlas.evenIndices[id]][indexOf(x, y)]) != -1) {
                    byte slotKind = SpriteAtlas.slotKinds[SpriteAtlas.evenIndices[id]][tileCode];
                    short slotIdx = SpriteAtlas.slotCodeValues[SpriteAtlas.evenIndices[id]][tileCode];
                    // Slot kind 9 marks a placed object; every other non-empty slot becomes a
                    // plain band 1 cell at the else branch below.
                    if (slotKind == 9) {
                        int tileId = SpriteAtlas.mapGroupEnds[slotIdx];
                        // A nonzero group length with mapCellsA equal to 0 means a unit spawn; any
                        // other case falls through to the obstacle handling.
                        if (SpriteAtlas.mapGroupEnds[slotIdx] - SpriteAtlas.mapGroupEnds[slotIdx + 1] != 0 && SpriteAtlas.mapCellsA[tileId] == 0) {
                            if (SpriteAtlas.mapCellsA[SpriteAtlas.mapGroupEnds[slotIdx]] == 0) {
                                if (SpriteAtlas.objectParams[tileId] == 9) {
                                    // Markers beyond the squad size, or met during a reload that
                                    // keeps units, still advance k so the ordering stays the same.
                                    if (k < totalCells && loadUnits) {
                                        // Band 3 marks a cell holding a player unit; the unit
                                        // index is packed in with it by bandToValue.
                                        cellLinks[indexOf(x, y)] = bandToValue((byte) 3, activeUnits[k]);
                                        Unit unit = units[activeUnits[k]];
                                        for (byte slot = 0; slot < 4; slot++) {
                                            // Only weapons whose SLOT_KIND is 0, 1 or 2 get their
                                            // ammo refilled on entry; other kinds keep whatever
                                            // count they carried over.
                                            if (unit.weapons[slot] != -1 && (SLOT_KIND[unit.weapons[slot]] == 0 || SLOT_KIND[unit.weapons[slot]] == 1 || SLOT_KIND[unit.weapons[slot]] == 2)) {
                                                unit.weaponAmmo[slot] = ammo[unit.weapons[slot]];
                                            }
                                        }
                                        unit.finished = false;
                                        unit.offMap = false;
                                        unit.status = 0;
                                        unit.hp = unit.maxHp;
                                        unit.derivedValue = unit.computeDerivedValue();
                                        unit.side = 0;
                                        units[activeUnits[k]].posX = x;
                                        units[activeUnits[k]].posY = y;
                                    }
                                    k++;
                                } else if (SpriteAtlas.objectParams[tileId] == 11) {
                                    if (loadUnits) {
                                        cellLinks[indexOf(x, y)] = bandToValue((byte) 3, (short) 1);
                                        Unit unit = units[1];
                                        for (byte slot = 0; slot < 4; slot++) {
                                            // Slot kind 2 is not refilled here, unlike the squad
                                            // spawn above.
                                            if (unit.weapons[slot] != -1 && (SLOT_KIND[unit.weapons[slot]] == 0 || SLOT_KIND[unit.weapons[slot]] == 1)) {
                                                unit.weaponAmmo[slot] = ammo[unit.weapons[slot]];
                                            }
                                        }
                                        unit.finished = false;
                                        unit.offMap = false;
                                        unit.status = 0;
                                        unit.hp = unit.maxHp;
                                        unit.derivedValue = unit.computeDerivedValue();
                                        unit.side = 0;
                                        units[1].posX = x;
                                        units[1].posY = y;
                                    }
                                } else {
                                    // This throwaway Unit is replaced by an enemyUnits entry in
                                    // every listed case; an unlisted parameter keeps it, and
                                    // enemyCount still advances, leaving that slot null.
                                    Unit unit = new Unit();
                                    // Parameter 12 builds a fixed unit with no weapons and 4999
                                    // hp; it skips the difficulty scaling below, so its
                                    // activationGroup keeps the Unit default.
                                    if (SpriteAtlas.objectParams[tileId] == 12) {
                                        enemyUnits[enemyCount] = new Unit();
                                        unit = enemyUnits[enemyCount];
                                        unit.unitClass = 15;
                                        unit.maxHp = 4999;
                                        unit.hp = 4999;
                                        byte[] unitWeapons = unit.weapons;
                                        byte[] unitWeapons2 = unit.weapons;
                                        byte[] unitWeapons3 = unit.weapons;
                                        unit.weapons[3] = -1;
                                        unitWeapons3[2] = -1;
                                        unitWeapons2[1] = -1;
                                        unitWeapons[0] = -1;
                                        unit.behavior = 2;
                                        unit.spriteId = 10;
                                        unit.growthType = 5;
                                        unit.posX = x;
                                        unit.posY = y;
                                    } else {
                                        switch (SpriteAtlas.objectParams[tileId]) {
                                            case 0:
                                                enemyUnits[enemyCount] = new Unit();
                                                unit = enemyUnits[enemyCount];
                                                unit.growthType = 0;
                                                unit.maxHp = 350;
                                                unit.unitClass = 9;
                                                unit.weapons[0] = 0;
                                                unit.weapons[1] = 2;
                                                unit.weapons[2] = -1;
                                                unit.weapons[3] = -1;
                                                unit.weaponAmmo[0] = -1;
                                                unit.weaponAmmo[1] = 12;
                                                unit.baseStat = 10;
                                                unit.experience = 0;
                                                unit.homeRow = y;
                                                unit.attack = 10;
                                                unit.defense = 0;
                                                unit.side = 1;
                                                unit.reward = 6;
                                                unit.spriteId = 1;
                                                break;
                                            case 1:
                                            case 2:
                                                enemyUnits[enemyCount] = new Unit();
                                                unit = enemyUnits[enemyCount];
                                                unit.growthType = 1;
                                                unit.maxHp = 300;
                                                unit.unitClass = 9;
                                                unit.weapons[0] = 0;
                                                unit.weapons[1] = 1;
                                                unit.weapons[2] = -1;
                                                unit.weapons[3] = -1;
                                                unit.weaponAmmo[0] = -1;
                                                unit.weaponAmmo[1] = 12;
                                                unit.baseStat = 10;
                                                unit.experience = 0;
                                                unit.homeRow = y;
                                                unit.attack = 0;
                                                unit.defense = 10;
                                                unit.side = 1;
                                                unit.reward = 6;
                                                unit.spriteId = 0;
                                                // Parameter 2 is the parameter 1 unit plus 100 max
                                                // hp and weapon 6, with one charge before level 6
                                                // and two from level 6 on.
                                                if (SpriteAtlas.objectParams[tileId] == 2) {
                                                    unit.spriteId = 2;
                                                    unit.maxHp += 100;
                                                    unit.weapons[3] = 6;
                                                    if (id < 6) {
                                                        unit.weaponAmmo[3] = 1;
                                                    } else {
                                                        unit.weaponAmmo[3] = 2;
                                                    }
                                                }
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 10:
                                                enemyUnits[enemyCount] = new Unit();
                                                unit = enemyUnits[enemyCount];
                                                unit.growthType = 1;
                                                unit.maxHp = 500;
                                                unit.weapons[0] = 0;
                                                unit.weapons[1] = 1;
                                                unit.weapons[2] = -1;
                                                unit.weapons[3] = -1;
                                                switch (SpriteAtlas.objectParams[tileId]) {
                                                    case 4:
                                                        unit.unitClass = 10;
                                                        unit.spriteId = 9;
                                                        unit.weapons[2] = 11;
                                                        unit.weapons[3] = 6;
                                                        break;
                                                    case 5:
                                                        unit.unitClass = 11;
                                                        unit.spriteId = 4;
                                                        unit.weapons[2] = 8;
                                                        unit.weapons[3] = 5;
                                                        break;
                                                    case 6:
                                                        unit.unitClass = 12;
                                                        unit.spriteId = 7;
                                                        unit.weapons[1] = 2;
                                                        unit.weapons[2] = 6;
                                                        unit.weapons[3] = 7;
                                                        break;
                                                    case 7:
                                                        unit.unitClass = 13;
                                                        unit.spriteId = 5;
                                                        unit.weapons[2] = 8;
                                                        unit.weapons[3] = 9;
                                                        break;
                                                    case 8:
                                                        unit.unitClass = 14;
                                                        unit.spriteId = 8;
                                                        unit.weapons[1] = 3;
                                                        unit.weapons[2] = 6;
                                                        // Class 14 carries weapon 14 in its last slot only
                                                        // on level 7.
                                                        if (id == 7) {
                                                            unit.weapons[3] = 14;
                                                        } else {
                                                            unit.weapons[3] = -1;
                                                        }
                                                        break;
                                                    case 10:
                                                        unit.unitClass = 6;
                                                        unit.spriteId = 5;
                                                        unit.weapons[1] = 3;
                                                        unit.weapons[2] = -1;
                                                        unit.weapons[3] = -1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                unit.baseStat = 10;
                                                unit.experience = 0;
                                                unit.homeRow = y;
                                                unit.attack = 30;
                                                unit.defense = 25;
                                                unit.side = 1;
                                                unit.reward = 20;
                                                for (int weaponSlot = 0; weaponSlot < 4; weaponSlot++) {
                                                    if (unit.weapons[weaponSlot] != -1) {
                                                        // Class 14 gets a fixed 6 charges of weapon 6
                                                        // instead of the table value.
                                                        if (unit.weapons[weaponSlot] == 6 && unit.unitClass == 14) {
                                                            unit.weaponAmmo[weaponSlot] = 6;
                                                        } else {
                                                            unit.weaponAmmo[weaponSlot] = ammo[unit.weapons[weaponSlot]];
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Enemies gain extra levels with the difficulty
                                        int unitTypeCount = difficultyLevel / 2;
                                        switch (unit.unitClass) {
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                                unitTypeCount++;
                                                break;
                                            case 14:
                                                unitTypeCount += 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        for (int unitTypeIdx = 0; unitTypeIdx < unitTypeCount; unitTypeIdx++) {
                                            unit.attack += Unit.attackGrowth[unit.growthType][unitTypeIdx];
                                            unit.attackLevel++;
                                            if (unit.unitClass == 9) {
                                                // Class 9 gains the raw hp growth, class 14 fifteen
                                                // times it, and other classes five times it. The sum
                                                // is cast to short, so a large result wraps.
                                                unit.maxHp = (short) (unit.maxHp + Unit.hpGrowth[unit.growthType][unitTypeIdx]);
                                            } else if (unit.unitClass == 14) {
                                                unit.maxHp = (short) (unit.maxHp + Unit.hpGrowth[unit.growthType][unitTypeIdx] * 15);
                                            } else {
                                                unit.maxHp = (short) (unit.maxHp + Unit.hpGrowth[unit.growthType][unitTypeIdx] * 5);
                                            }
                                            unit.hpLevel++;
                                            unit.defense += Unit.defenseGrowth[unit.growthType][unitTypeIdx];
                                            unit.defenseLevel++;
                                        }
                                        // The "* 3 / 3" cancels out, so the reward is multiplied
                                        // by 1 + difficultyLevel / 2. Example: reward 20 at
                                        // difficulty 4 becomes 60.
                                        unit.reward += unit.reward * (difficultyLevel / 2) * 3 / 3;
                                        unit.status = 0;
                                        unit.derivedValue = unit.computeDerivedValue();
                                        unit.posX = x;
                                        unit.posY = y;
                                        unit.hp = unit.maxHp;
                                        // The three entries after the object parameter hold
                                        // behavior, activation group and, for behavior 1 only, the
                                        // target id; otherwise targetId is -1.
                                        unit.behavior = SpriteAtlas.objectParams[tileId + 1];
                                        unit.activationGroup = SpriteAtlas.objectParams[tileId + 2];
                                        unit.targetId = unit.behavior == 1 ? SpriteAtlas.objectParams[tileId + 3] : -1;
                                    }
                                    // This runs for every spawned enemy, including the fixed
                                    // parameter 12 unit.
                                    unit.flags = 31;
                                    if (loadUnits) {
                                        // Group 0 enemies start on the map and claim their cell
                                        // with band 4 and their index. Other groups start off the
                                        // map until they are activated.
                                        if (unit.activationGroup == 0) {
                                            unit.offMap = false;
                                            cellLinks[indexOf(x, y)] = bandToValue((byte) 4, (short) enemyCount);
                                        } else {
                                            unit.offMap = true;
                                        }
                                    }
                                    // enemyCount advances even when loadUnits is false, so enemy
                                    // indices match the marker order on every load. More than 40
                                    // enemy markers would overrun enemyUnits.
                                    enemyCount++;
                                }
                            }
                        } else {
                            boolean blocked = true;
                            // An object whose mapCellsA is 2 stops blocking once currentPhase
                            // reaches its parameter, so phase progress opens it up on the next
                            // load.
                            if (SpriteAtlas.mapCellsA[tileId] == 2 && currentPhase >= SpriteAtlas.objectParams[tileId]) {
                                blocked = false;
                            }
                            if (blocked) {
                                int band;
                                // A zero-length group always blocks as band 1. Otherwise mapCellsA
                                // 3 gives band 2, 4 gives band 0, and anything else gives band 1.
                                if (SpriteAtlas.mapGroupEnds[slotIdx] - SpriteAtlas.mapGroupEnds[slotIdx + 1] != 0) {
                                    if (SpriteAtlas.mapCellsA[tileId] == 3) {
                                        band = 2;
                                    } else if (SpriteAtlas.mapCellsA[tileId] == 4) {
                                        band = 0;
                                    } else {
                                        band = 1;
                                    }
                                } else {
                                    band = 1;
                                }
                                // Mark every cell covered by the object's footprint
                                for (int dy = 0; dy < SpriteAtlas.objectHeights[slotIdx]; dy++) {
                                    for (int dx = 0; dx < SpriteAtlas.objectWidths[slotIdx]; dx++) {
                                        // Footprint cells past the right or bottom edge are
                                        // dropped rather than wrapped into the next row.
                                        if (x + dx < columns && y + dy < rows) {
                                            cellLinks[indexOf(x + dx, y + dy)] = bandToValue((byte) band, (short) 0);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        cellLinks[indexOf(x, y)] = bandToValue((byte) 1, (short) 0);
                    }
                }
            }
        }

        // Row 0 is always forced to band 1, which overrides any unit or object placed on it.
        for (int x = 0; x < columns; x++) {
            cellLinks[indexOf(x, 0)] = bandToValue((byte) 1, (short) 0);
        }

        // The occupancy and mark arrays are reallocated on every call, even when loadUnits is
        // false.
        cellOccupied = new boolean[columns * rows];
        marked = new boolean[columns * rows];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                marked[indexOf(x, y)] = false;
                cellOccupied[indexOf(x, y)] = false;
            }
        }
    }

    /**
     * Restart and continue requests are static flags checked before the mode switch. They consume
     * the frame and start loading in mode 1 or mode 3.
     */
    public final void update() {
        if (restartRequested) {
            restartRequested = false;
            prepareRestart();
            setMode((byte) 1);
            return;
        }
        if (continueRequested) {
            continueRequested = false;
            prepareContinue();
            setMode((byte) 3);
            return;
        }
        switch (mode) {
            case 0:
                updateMain();
                break;
            case 1:
            case 3:
                updateLoading();
                break;
            case 2:
                updateSecondary();
                break;
            default:
                break;
        }
        // The pause is handled after the mode update and then cleared, so it acts once per
        // request.
        if (isPaused) {
            handlePause();
            isPaused = false;
        }
    }

    // Loads pending resources in slices of about 100 ms per frame
    private void updateLoading() {
        // loadingFrame cycles 0 to 3 for the loading animation.
        loadingFrame = (loadingFrame + 1) % 4;
        ResourceCache cache = game.getResourceCache();
        long deadline = System.currentTimeMillis() + 100L;
        int start = this.animCursor;
        int status = 0;
        while (status == 0) {
            // Only missing entries are loaded, so resuming at animCursor repeats no work.
            if (cache.entries[this.animCursor] == null) {
                cache.load(this.animCursor);
            }
            this.animCursor++;
            // The loop stops when animCursor reaches animEnd. It loads at least one entry before
            // checking, so animCursor must start below animEnd.
            if (this.animCursor >= animEnd) {
                status = 1;
            }
            // The clock is read only every third entry. Since start minus animCursor is negative,
            // the Java remainder is still 0 at multiples of 3.
            if ((start - this.animCursor) % 3 == 0 && System.currentTimeMillis() > deadline) {
                status = 2;
            }
        }
        // Only a finished load changes mode: mode 3 goes on to mode 2 and mode 1 to mode 0. A
        // timeout keeps the mode and resumes next frame.
        if (status == 1) {
            if (mode == 3) {
                setMode((byte) 2);
            } else if (mode == 1) {
                setMode((byte) 0);
            }
        }
    }
}

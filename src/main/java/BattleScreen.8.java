public final class BattleScreen implements Controller {

    public static final int[] damageBonus;
    public static final byte[] levelData;
    public static final byte[] ANIM_ICON;
    public static final byte[] levelTileTable;
    public static int bonusValue;
    private static byte phase;
    public short charEditCount;
    public byte lastSelectedType;
    public byte[] continuesLeft = new byte[8];
    public int comboCount;
    public int bonus;
    public int mapWidth;
    public int[] bestPosition = new int[2];
    public int animFrame;
    public int blinkPhase;
    public byte turnPhase;
    public boolean animating = false;
    public int currentPhase;
    public int rankScore;
    public int boardY;
    public byte mode;
    public byte mode2;
    public Unit[] enemyUnits = new Unit[40];
    public int stepIndex;
    public int actionCount;
    public int cumulativeTurns;
    public int cumulativeCost;
    public int score;
    public byte animSet;
    public int cursorX;
    public int activeFlagCount;
    public Unit[] units = new Unit[9];
    public byte saveData[];
    public boolean isPaused;
    public Game board;
    public int rows;
    public int columns;
    public int cursorY;
    public int attackCount;
    private boolean downPressed;
    private boolean confirmPressed;
    private boolean cancelPressed;
    private byte activeKind;
    private Unit activeUnit;
    private boolean[] deployed;
    private boolean[] acted;
    private byte[] shuffleOrder;
    private int gold;
    private int turnNumber = 1;
    private int scrollX;
    private byte[] terrainCodes;
    private short[] cellLinks;
    public static int currentStage;
    private boolean bonusCollected;

    private void planTurn() {
        boolean triggered = false;
        // Centres the view on the unit: 25 pixels per column plus 12 for half a cell, minus 120
        // for half of a 240-wide view. For posX 10 this gives 142 before clamping.
        clampViewX(activeUnit.posX * 25 + 12 + 0 - 120);
        if (animating == true) {
            enterMode((byte) 25);
        } else {
            activeUnit.waitTimer++;
            boolean fullStep = true;
            if (mode2 != 1) {
                for (int slot = 0; slot < 4; ++slot) {
                    if (activeUnit.statuses[slot] == 21 && !activeUnit.defeated && activeUnit.charge > 0) {
                        fullStep = false;
                    }
                }
            }

            if (fullStep) {
                ++activeUnit.waitTimer;
            }

            // waitTimer is raised once or twice above, so it equals 1 here only when it started at
            // 0 and the loop over statuses cleared fullStep.
            if (activeUnit.waitTimer == 1) {
                for (int i = 0; i < rows; i++) {
                    for (int col = 0; col < columns; ++col) {
                        // Every cell must start at -1 so floodReach treats it as unvisited; cells
                        // left from the last search would block or cap new paths.
                        saveData[indexOf(col, i)] = (byte) -1;
                    }
                }

                // The step budget is the unit's move range less boardY, and points start from
                // charge.
                floodReach(activeUnit.unitClass, activeUnit.getMoveRange() - boardY, activeUnit.charge, activeUnit.posX, activeUnit.posY, activeKind);
                enterMode((byte) 14);
            } else {
                if (phase == 0) {
                    // Stage scripted events
                    switch (currentStage) {
                        case 0: {
                            if (currentPhase == 0 && turnPhase == 2 && stepIndex == 13) {
                                currentPhase = 1;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && enemyUnits[k].type != 10
                                            && (enemyUnits[k].aiState == 1 || enemyUnits[k].aiState == 2)) {
                                        enemyUnits[k].aiState = 0;
                                    }
                                }
                            }
                            boolean othersDefeated = true;
                            Unit leader = null;
                            for (int k = 0; k < 40; k++) {
                                Unit enemy = enemyUnits[k];
                                if (enemy != null) {
                                    if (enemy.type == 10) {
                                        leader = enemy;
                                    } else if (!enemy.defeated) {
                                        othersDefeated = false;
                                    }
                                }
                            }
                            // leader is still null if no enemy has type 10, and this line then
                            // throws. It also runs when othersDefeated is true only because no
                            // other enemies exist.
                            if (othersDefeated) {
                                leader.aiState = 0;
                            }
                            break;
                        }
                        case 1:
                            if (currentPhase == 0 && activeUnit.type == 0) {
                                int targetY = -1;
                                int targetX = -1;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && enemyUnits[k].type == 6) {
                                        targetX = enemyUnits[k].posX;
                                        targetY = enemyUnits[k].posY;
                                    }
                                }
                                // Fires only when the active unit is orthogonally next to the last
                                // type 6 enemy found (Manhattan distance 1). targetX stays -1 when
                                // there is none.
                                if (targetX != -1 && Math.abs(activeUnit.posX - targetX) + Math.abs(activeUnit.posY - targetY) == 1) {
                                    triggered = true;
                                    animSet = 1;
                                    currentPhase = 1;
                                    enterMode((byte) 26);
                                }
                            }
                            break;
                        case 2: {
                            boolean noneIdle = true;
                            for (int k = 0; k < 40; k++) {
                                Unit enemy = enemyUnits[k];
                                if (enemy != null && enemy.aiState == 0 && !enemy.defeated) {
                                    noneIdle = false;
                                }
                            }
                            if (noneIdle) {
                                for (int k = 0; k < 40; k++) {
                                    Unit enemy = enemyUnits[k];
                                    if (enemy != null && enemy.aiState == 1 && !enemy.defeated) {
                                        enemy.aiState = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 3:
                            // The check reads cells at column 19, rows 2 and 3, so the map needs
                            // at least 20 columns and 4 rows.
                            if (currentPhase == 0 && (activeUnit.posX >= 20 || cellLinks[indexOf(19, 2)] == -1 || cellLinks[indexOf(19, 3)] == -1)) {
                                currentPhase = 1;
                                for (int k = 0; k < 40; k++) {
                                    Unit enemy = enemyUnits[k];
                                    if (enemy != null && !enemy.defeated && enemy.aiState == 2) {
                                        enemy.aiState = 0;
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (currentPhase == 0 && activeUnit.posX >= 16) {
                                currentPhase = 1;
                                enterMode((byte) 17);
                                triggered = true;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                            }
                            break;
                        case 5:
                            if (currentPhase == 0 && activeUnit.posX >= 10 && activeUnit.type != 1) {
                                currentPhase = 1;
                                // Rows start at 1, so row 0 of the column keeps its link.
                                for (int row = 1; row < rows; row++) {
                                    cellLinks[indexOf(19, row)] = -1;
                                }
                                enterMode((byte) 17);
                                triggered = true;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                            }
                            break;
                        case 6:
                            if (currentPhase == 0 && activeUnit.posX >= 23) {
                                currentPhase = 1;
                                enterMode((byte) 17);
                                triggered = true;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                            }
                            break;
                        case 7:
                            switch (currentPhase) {
                                case 0: {
                                    boolean allPassed = true;
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].posX < 13) {
                                            allPassed = false;
                                        }
                                    }
                                    if (allPassed) {
                                        currentPhase = 1;
                                        for (int row = 1; row < rows; row++) {
                                            cellLinks[indexOf(13, row)] = -1;
                                        }
                                        for (int k = 0; k < 40; k++) {
                                            if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].posX > 13
                                                    && enemyUnits[k].posX < 24 && enemyUnits[k].aiState == 2) {
                                                enemyUnits[k].aiState = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    boolean allPassed = true;
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].posX < 24) {
                                            allPassed = false;
                                        }
                                    }
                                    if (allPassed) {
                                        // Records the turn this phase opened. decideMode counts
                                        // the loss rule from it: losing after turn bonusValue + 6.
                                        bonusValue = turnNumber;
                                        currentPhase = 2;
                                        for (int row = 1; row < rows; row++) {
                                            cellLinks[indexOf(24, row)] = -1;
                                        }
                                        enterMode((byte) 17);
                                        triggered = true;
                                        cursorX = activeUnit.posX;
                                        cursorY = activeUnit.posY;
                                    }
                                    break;
                                }
                                case 2: {
                                    boolean noneFallen = true;
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && enemyUnits[k].group == 2 && enemyUnits[k].defeated) {
                                            noneFallen = false;
                                        }
                                    }
                                    if (!noneFallen) {
                                        enterMode((byte) 17);
                                        triggered = true;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // A scripted event has already chosen the next mode, so the normal turn
                    // hand-off is skipped.
                    if (!triggered) {
                        boolean anyReady = false;
                        for (int k = 0; k < 9; k++) {
                            if (deployed[k] && !units[k].defeated && units[k].waitTimer == 0) {
                                anyReady = true;
                            }
                        }
                        if (anyReady) {
                            cursorX = bestPosition[0];
                            cursorY = bestPosition[1];
                            enterMode((byte) 0);
                        } else {
                            enterMode((byte) 12);
                        }
                    }
                } else {
                    boolean opened = false;
                    if (currentStage == 7) {
                        switch (currentPhase) {
                            case 0: {
                                boolean allPassed = true;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].posX < 13) {
                                        allPassed = false;
                                    }
                                }
                                if (allPassed) {
                                    currentPhase = 1;
                                    for (int row = 1; row < rows; row++) {
                                        cellLinks[indexOf(13, row)] = -1;
                                    }
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].posX > 13
                                                && enemyUnits[k].posX < 24 && enemyUnits[k].aiState == 2) {
                                            enemyUnits[k].aiState = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                boolean allPassed = true;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].posX < 24) {
                                        allPassed = false;
                                    }
                                }
                                if (allPassed) {
                                    currentPhase = 2;
                                    for (int row = 1; row < rows; row++) {
                                        cellLinks[indexOf(24, row)] = -1;
                                    }
                                    enterMode((byte) 17);
                                    opened = true;
                                    cursorX = activeUnit.posX;
                                    cursorY = activeUnit.posY;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (!opened) {
                        // Puts shuffleOrder in descending scoreFor order before the enemy side
                        // acts.
                        sortSlotsByValue();
                        boolean anyReady = false;
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && !enemyUnits[k].defeated && enemyUnits[k].waitTimer == 0) {
                                anyReady = true;
                            }
                        }
                        if (anyReady) {
                            cursorX = bestPosition[0];
                            cursorY = bestPosition[1];
                            enterMode((byte) 0);
                        } else {
                            enterMode((byte) 12);
                        }
                    }
                }

                // Runs after the mode chosen above, so a win or loss overrides it. decideMode is
                // called twice; the second call repeats the scoring side effects when the first
                // returned non-zero.
                if (decideMode() == 0) {
                    enterMode((byte) 23);
                } else if (decideMode() == 1) {
                    animSet = 6;
                    if (currentStage == 1 && !units[0].defeated) {
                        animSet = 7;
                    }

                    if (currentStage == 5 && !units[0].defeated) {
                        animSet = 8;
                    }

                    if (currentStage == 7 && !units[0].defeated) {
                        animSet = 9;
                    }

                    enterMode((byte) 26);
                }
            }
        }

        pickBestUnit();
    }

    /**
     * Starts from the slot of lastSelectedType. If no unit has that type, best runs past 8 and
     * indexing units fails. After that the highest priority wins, with ties going to the earlier
     * slot.
     */
    private void pickBestUnit() {
        boolean searching = true;
        int best = 0;

        while (searching) {
            // Every entry of units must be non-null here, because the search reads type from each
            // one.
            if (units[best].type == lastSelectedType) {
                searching = false;
            } else {
                ++best;
            }
        }

        for (int i = 1; i < 9; ++i) {
            if (units[i].priority > units[best].priority) {
                best = i;
                lastSelectedType = units[i].type;
            }
        }
    }

    private void clampViewX(int value) {
        scrollX = value;
        if (scrollX < 0) {
            scrollX = 0;
        }

        // This is checked after the low bound, so on a map narrower than 240 the result is
        // negative rather than 0.
        if (scrollX > mapWidth - 240) {
            scrollX = mapWidth - 240;
        }
    }

    private void advanceFrame() {
        boolean move = false;
        // Slow repeat for the first frames, then every frame
        if ((charEditCount >= 0) && ((charEditCount <= 6) ? (charEditCount % 3 == 0) : (charEditCount % 1 == 0))) {
            move = true;
        }

        // The count drops back to 20, not 0, so a held key keeps the fast repeat and the short
        // counter does not overflow.
        if (charEditCount >= 100) {
            charEditCount = 20;
        }

        if (move) {
            // The four flags are checked in a fixed order, so when several are set only the first
            // one moves the cursor on this frame. Each move stays within columns and rows.
            if (bonusCollected) {
                if (cursorX > 0) {
                    --cursorX;
                }
            } else if (cancelPressed) {
                if (cursorX + 1 < columns) {
                    ++cursorX;
                }
            } else if (downPressed) {
                if (cursorY > 0) {
                    --cursorY;
                }
            } else if (confirmPressed) {
                if (cursorY + 1 < rows) {
                    ++cursorY;
                }
            }
        }

        ++charEditCount;
    }

    private void sortSlotsByValue() {
        boolean swapped = true;

        // A bubble sort that stops after a pass with no swaps. Higher scoreFor values move to the
        // front.
        for (int i = 0; i < shuffleOrder.length - 1; i++) {
            if (swapped == true) {
                swapped = false;

                for (int j = 0; j < shuffleOrder.length - 1 - i; j++) {
                    if (units[shuffleOrder[j]].scoreFor(currentStage) < units[shuffleOrder[j + 1]].scoreFor(currentStage)) {
                        byte tmp = shuffleOrder[j];
                        shuffleOrder[j] = shuffleOrder[j + 1];
                        shuffleOrder[j + 1] = tmp;
                        swapped = true;
                    }
                }
            }
        }
    }

    // Returns 0 when the stage is won, 1 when it is lost and 2 while it goes on
    private byte decideMode() {
        byte result = 2;

        int k;
        // Losing unit 0 always loses the stage. The checks below only add other ways to lose.
        if (units[0].defeated) {
            result = 1;
        }

        if (currentStage == 1) {
            if (currentPhase == 0) {
                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && enemyUnits[k].type == 6 && enemyUnits[k].defeated) {
                        result = 1;
                    }
                }
            }
        } else if (currentStage == 5) {
            if (units[1].defeated) {
                result = 1;
            }
        } else if (currentStage == 7) {
            short swimmerHp = 0;

            for (k = 0; k < 40; ++k) {
                if (enemyUnits[k] != null && enemyUnits[k].unitClass == 5) {
                    swimmerHp = enemyUnits[k].hp;
                }
            }

            // bonusValue of -1 means the timer has not started. The stage is lost once more than 6
            // turns pass while the class 5 enemy, the last one found, still has hp.
            if (bonusValue != -1 && turnNumber > bonusValue + 6 && swimmerHp != 0) {
                result = 1;
            }
        }

        // The win checks run only when no loss was found, so a loss always takes priority.
        if (result != 1) {
            if (currentStage == 4) {
                result = 0;

                for (k = 0; k < 9; ++k) {
                    // Stage 4 is won only when every unit in acted is either defeated or past
                    // column 29.
                    if (acted[k] && !units[k].defeated && units[k].posX <= 29) {
                        result = 2;
                    }
                }
            } else if (currentStage == 5) {
                result = 0;

                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && !enemyUnits[k].defeated) {
                        result = 2;
                    }
                }
            } else if (currentStage == 7) {
                result = 0;

                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && (enemyUnits[k].unitClass == 5 || (enemyUnits[k].type == 14)) && !enemyUnits[k].defeated) {
                        result = 2;
                    }
                }
            } else {
                result = 0;

                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && !enemyUnits[k].defeated) {
                        result = 2;
                    }
                }
            }

            // Stage-specific targets can end the stage early even while other enemies remain.
            if (result == 2) {
                switch (currentStage) {
                    case 0:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].type == 10 && enemyUnits[k].defeated) {
                                result = 0;
                            }
                        }
                        break;
                    case 1:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].type == 11 && enemyUnits[k].defeated) {
                                result = 0;
                            }
                        }

                        // In stage 1 the stage goes on while any type 6 enemy is alive, whatever
                        // the first loop found.
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].type == 6 && !enemyUnits[k].defeated) {
                                result = 2;
                            }
                        }
                        break;
                    case 2:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].type == 12 && enemyUnits[k].defeated) {
                                result = 0;
                            }
                        }
                        break;
                    case 3:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].type == 13 && enemyUnits[k].defeated) {
                                result = 0;
                            }
                        }
                        break;
                    case 5:
                        if (turnNumber > 12) {
                            result = 0;
                        }
                        break;
                    case 6:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].type == 14 && enemyUnits[k].defeated) {
                                result = 0;
                            }
                        }
                }
            }
        }

        if (result == 0) {
            score = 99;
            // Every turn over the stage's par in levelTileTable costs 20 points. For example, par
            // 10 with turn 13 gives 99 - 60 = 39.
            if (turnNumber > levelTileTable[currentStage]) {
                score -= 20 * (turnNumber - levelTileTable[currentStage]);
            }

            for (k = 0; k < 40; ++k) {
                if (enemyUnits[k] != null && !enemyUnits[k].defeated) {
                    score -= 5;
                }
            }

            int hpSum = 0;
            int maxHpSum = 0;

            for (k = 0; k < 9; ++k) {
                if (acted[k]) {
                    maxHpSum += units[k].maxHp;
                    hpSum += units[k].hp;
                    if (units[k].defeated) {
                        score -= 10;
                    }
                }
            }

            // Scales the party's lost hit points to a 0..15 penalty, e.g. 120 max and 80 left
            // gives 40*15/120 = 5. A zero maxHpSum, when no unit in acted is set, divides by zero.
            score -= (maxHpSum - hpSum) * 15 / maxHpSum;
            // Each continue counted for this stage costs 20 points before clamping.
            score -= continuesLeft[currentStage] * 20;
            if (score < 0) {
                score = 0;
            }

            boolean earned = false;
            int turnLimit = 0;
            switch (currentStage) {
                case 0:
                case 4:
                case 5:
                    if (currentStage == 0) {
                        // 999 is high enough that stage 0 has no real turn limit.
                        turnLimit = 999;
                    } else if (currentStage == 4) {
                        turnLimit = 16;
                    } else if (currentStage == 5) {
                        turnLimit = 12;
                    }

                    boolean allDefeated = true;

                    for (int e = 0; e < 40; ++e) {
                        if (enemyUnits[e] != null && !enemyUnits[e].defeated) {
                            allDefeated = false;
                        }
                    }

                    if (allDefeated && turnLimit >= turnNumber) {
                        earned = true;
                    }
                    break;
                case 1:
                    for (k = 0; k < 40; ++k) {
                        if (enemyUnits[k] != null && enemyUnits[k].type == 6 && enemyUnits[k].hp == enemyUnits[k].maxHp) {
                            earned = true;
                        }
                    }
                    break;
                case 2:
                    if (turnNumber <= 12) {
                        earned = true;
                    }
                    break;
                case 3:
                    earned = true;

                    for (int col = 0; col < columns; ++col) {
                        for (int row = 0; row < rows; ++row) {
                            // Stage 3 earns the bonus only if no cell's link is in band 2 or 0.
                            if (bandOf(cellLinks[indexOf(col, row)]) == 2 || bandOf(cellLinks[indexOf(col, row)]) == 0) {
                                earned = false;
                            }
                        }
                    }
                    break;
                case 6:
                    earned = true;

                    for (k = 0; k < 9; ++k) {
                        if (acted[k] && units[k].defeated) {
                            earned = false;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Each participating unit other than type 0 gains 10 priority, up to a cap of 100.
            if (earned) {
                for (k = 0; k < 9; ++k) {
                    if (acted[k] && units[k].type != 0) {
                        units[k].priority += 10;
                        if (units[k].priority > 100) {
                            units[k].priority = 100;
                        }
                    }
                }
            } else {
                score -= 20;
            }

            // A second clamp is needed because the missed-bonus penalty can push the score below
            // zero again.
            if (score < 0) {
                score = 0;
            }

            // Reward grows with score in steps of 20, e.g. score 65 gives 65/20+1 = 4, so bonus =
            // damageBonus[activeFlagCount]*4/5. activeFlagCount must index damageBonus.
            bonus = damageBonus[activeFlagCount] * (score / 20 + 1) / 5;
            rankScore += score;
            gold += bonus;
            cumulativeTurns += turnNumber;
            cumulativeCost += actionCount;
        }

        return result;
    }

    // Stores on each reachable cell the most movement points left on arrival
    private void floodReach(byte moveClass, int steps, int points, int x, int y, int targetBand) {
        // A cell is revisited only when it is reached with more points than before, so the
        // recursion stops once no path improves on a stored value. Values are kept as bytes, so
        // points above 127 wrap.
        if (saveData[columns * y + x] == -1 || points > saveData[columns * y + x]) {
            saveData[columns * y + x] = (byte) points;
            // steps limits path length separately from points. With steps 0 only the start cell is
            // marked; a negative start marks nothing beyond it.
            --steps;
            if (steps >= 0) {
                for (int dir = 0; dir <= 3; ++dir) {
                    int nextX = x;
                    int nextY = y;
                    if (dir == 0) {
                        nextX = x + 1;
                    } else if (dir == 1) {
                        nextX = x - 1;
                    } else if (dir == 2) {
                        nextY = y + 1;
                    } else if (dir == 3) {
                        nextY = y - 1;
                    }

                    if (nextX >= 0 && nextX < columns && nextY >= 0 && nextY < rows && terrainCodes[indexOf(nextX, nextY)] != -1) {
                        // Terrain code -1 was excluded just above, so the code is a valid column
                        // of Unit.moveCost only if the terrain table holds no other negative
                        // values.
                        int left = points - Unit.moveCost[moveClass][terrainCodes[indexOf(nextX, nextY)]];
                        short band = (short) bandOf(cellLinks[indexOf(nextX, nextY)]);
                        // A neighbour is entered only if the move cost leaves points at or above
                        // zero and its band is -1, the target band, or 2 or 0 when moveClass is 2.
                        if (left >= 0 && (band == -1 || band == targetBand || moveClass == 2 && (band == 2 || band == 0))) {
                            floodReach(moveClass, steps, left, nextX, nextY, targetBand);
                        }
                    }
                }
            }
        }

    }
}

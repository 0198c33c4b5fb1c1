import data.GameData;

public final class BattleScreen implements Controller {

    public static final byte[] TILE_KIND;
    public static final byte[] apCost;
    public static final byte[] UNIT_ICON;
    public static final byte[] ammo;
    public static final byte[] SLOT_ICON;
    public static final byte[] SLOT_KIND;
    public static final byte[] levelData;
    public static final int[] damageBonus;
    public static final byte[] hotkeys;
    public Game game;

    // Word-wraps text into lines for the message box.
    private ActionTable bodyText = new ActionTable((short) 75, Assets.glyphWidths, (byte) 10, Assets.glyphData);
    public int turnCount;
    public boolean isPaused;
    public short charEditCount;
    public int animFrame;
    public int attackCount;
    public int blinkPhase;
    public int cursorX;
    public int cursorY;
    public int comboCount;
    public int backToBackCount;
    public int rows;
    public int columns;
    public int activeFlagCount;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte mode;
    public byte mode2;
    public int[] pathY = new int[24];
    private byte activeKind;
    private byte activeIndex;
    private Unit activeUnit;
    private byte activeAction;
    public byte turnPhase;
    public Unit targetUnit;
    public int targetIndex;
    private byte defenderWeapon;
    private int[] cooldowns = new int[12];
    private boolean[] deployed;
    private boolean[] acted;
    private static byte phase;
    private int turnNumber = 1;
    private short[] cellLinks;
    private boolean[] marked;
    public Unit[] units = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public byte hoverIndex;
    public int attackDeadline;
    public int attackStart;
    public boolean attackMade;
    public Unit[] actorPool = new Unit[12];
    public byte allyCount;
    public int historyIndex = 0;
    public byte[] inventory = new byte[20];
    public int animCursor;
    public int animEnd;
    public boolean menuOpen = false;
    public boolean exitRequested = false;
    public String[] textLines;
    public int visibleCount;
    public byte cursorY2;
    public int scrollOffset;
    public int animSpeed;
    public static boolean debugMode;
    public byte animSet;
    public byte lastSelectedType;
    public boolean[] highlighted = new boolean[40];

    /**
     * Finds the next deployed unit in turn order from slot i and makes it the cursor and active
     * unit. The deployed array must be set, since it is read without a null check.
     */
    private int findNextUnit(int i, boolean flag, boolean flag1) {
        boolean flag2 = true;
        int j = i;
        // Steps through the nine unit slots in a circle, forward when flag1 is set and backward
        // otherwise, wrapping 0 to 8 and 8 to 0. The start slot is tested last, so a call returns
        // the next match or, failing that, i itself.
        while(flag2)  {
            if(!flag1) {
                if(--j < 0) {
                    j = 8;
                }
            } else {
                j = (j + 1) % 9;
            }
            if(j == i) {
                flag2 = false;
            }
            // With flag set, only a unit with cooldown 0 that is not dead qualifies; with flag
            // clear, any deployed slot does. If nothing qualifies, the loop stops after one full
            // lap, returns i again and leaves cursorX and activeUnit as they were.
            if(deployed[j] && (!flag || flag && units[j].cooldown == 0 && !units[j].dead)) {
                cursorX = j;
                activeUnit = units[j];
                flag2 = false;
            }
        }
        return j;
    }

    private void setMode(byte byte0) {
        pickBestUnit();
        mode = byte0;
        switch(byte0) {
        case 0:
            if(menuOpen) {
                loadLevel(currentStage, true, true);
                menuOpen = false;
            }
            if(!exitRequested) {
                message = "";
                mode2 = 9;
                String s = "" + GameData.stageTitles[currentStage] + "\n\n";
                if(currentStage == 5) {
                    s += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
                } else if(currentStage == 7) {
                    s += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
                } else {
                    s += "Loss: Your mech-warrior is defeated.\n\n";
                }
                String s1 = s + GameData.stageBodies[currentStage];
                visibleCount = 6;
                textLines = bodyText.split(s1.toCharArray(), 150);
                comboCount = 2;
                cursorX = units[0].col;
                cursorY = units[0].row;
                clampViewX(cursorX * 25 - 120);
                for(int i = 0; i < 9; i++) {
                    if(deployed[i]) {
                        // A deployed unit is dead at stage start unless its acted flag is set, so
                        // only units flagged in acted enter the stage alive.
                        units[i].dead = acted[i] ? false : true;
                    }
                }
                endTurnSetup();
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
            game.getImageStore().createFadedImage(80, 116, 40, 0, 0, 0);
            game.getImageStore().createRemappedImage(75, 118, new int[] {
                1060921
            }, new int[] {
                10094351
            });
            game.getImageStore().createRemappedImage(73, 117, new int[] {
                13434879, 3489351
            }, new int[] {
                16777214, 1
            });
            game.getImageStore().createRemappedImage(75, 115, new int[] {
                2370871
            }, new int[] {
                16777214
            });
            game.getImageStore().createRemappedImage(76, 114, new int[] {
                2370871
            }, new int[] {
                16777214
            });
            game.getImageStore().createRemappedImage(78, 113, new int[] {
                2370871
            }, new int[] {
                16777214
            });
            animFrame = 0;
            if(byte0 == 3) {
                // Mode 3 plays animation frames 75 to 108 and mode 1 plays 50 to 89. Both use the
                // same remapped images made above.
                animCursor = 75;
                animEnd = 108;
            } else {
                animCursor = 50;
                animEnd = 89;
            }
            break;

        case 2: // '\002'
            menuOpen = true;
            if(debugMode) {
                attackCount = 0;
                mode2 = 11;
                visibleCount = 8;
                textLines = wrapText("\"I don't believe in supersistion or miracles. Will you fight against your mates still?\"\n\nThe Lieutenant of Earth Alliance was astonished to know that recent depredation in the town was made by his Corp of Android! Evil Nest, an evil warfare organ had erased memories of pretty pilots of the Corp and the well-equipped mech-warriors became implements of their ignoble plan!\n\nLiquidate the force of Evil Nest and put down the dispute before mayhem ensues!  Shoot them up with bountiful arsenal of weaponry and manage the corp of mech-warriors strategically!", 150, bodyText);
                cursorY2 = 14;
                debugMode = false;
                break;
            }
            // With eight flags counted the campaign is over. The level of the last selected unit
            // picks the ending text: above 75 gives mode2 7, otherwise mode2 8.
            if(activeFlagCount == 8) {
                animFrame = 0;
                attackCount = 0;
                visibleCount = 9;
                SoundManager.play(3, false);
                if(units[lastSelectedType].level > 75) {
                    mode2 = 7;
                    attackCount = 0;
                    textLines = wrapText("Congrats! All pilots are sobered and Evil Nest is crumbled. Every pilot admires the honour that you brought to Earth Alliance. You have received their invitations to a party! Do not become a dandy at the Earth Alliance! Enjoy! ", 150, bodyText);
                } else {
                    mode2 = 8;
                    attackCount = 0;
                    visibleCount = 9;
                    textLines = wrapText("You have sobered pilots' memories. However, they are tired of bloodshed life in battlefield. They will find their new inspirations to bring the world peace.\n\nIs it time to recruit new pilots? ", 150, bodyText);
                }
                cursorY2 = 9;
                break;
            }
            mode2 = 4;
            activeUnit = units[0];
            // Before four flags, the first of slots 0 to 3 not yet cleared becomes the pilot entry
            // shown. If all four are cleared, cursorX keeps its old value and indexes pilotNames
            // with it.
            if(activeFlagCount < 4) {
                for(int j = 0; j <= 3; j++) {
                    if(!cleared[j]) {
                        cursorX = j;
                        break;
                    }
                }

            } else {
                cursorX = activeFlagCount;
            }
            scrollOffset = 0;
            textLines = bodyText.split(GameData.pilotNames[cursorX].toCharArray(), 105);
            visibleCount = 3;
            // Gets all nine units ready for the next stage. Saves reserve, refills hp to max and
            // sets facing to 0. It refills ammo only in slots that hold a weapon and have a
            // limited count, since -1 means unlimited and is left alone.
            for(int k = 0; k < 9; k++) {
                Unit unit = units[k];
                acted[k] = false;
                unit.savedReserve = units[k].reserve;
                unit.hp = units[k].maxHp();
                unit.facing = 0;
                for(int l = 0; l < 4; l++) {
                    if(unit.weaponIds[l] != -1 && unit.ammoLeft[l] != -1) {
                        unit.ammoLeft[l] = ammo[unit.weaponIds[l]];
                    }
                }

            }

            SoundManager.play(7, false);
            break;

        default:
            break;
        }
        // This runs after every mode change, whatever branch was taken, so slot 0 always counts as
        // acted afterwards, and slot 1 does too when activeFlagCount is 5.
        acted[0] = true;
        if(activeFlagCount == 5) {
            acted[1] = true;
        }
    }

    /**
     * Puts visibleCount - 1 newlines before the text so it scrolls in from below an empty box.
     * visibleCount must be set before the call, and scrollOffset goes back to 0.
     */
    private String[] wrapText(String s, int i, ActionTable worldMap) {
        scrollOffset = 0;
        for(int j = 0; j < visibleCount - 1; j++) {
            s = "\n" + s;
        }

        return worldMap.split(s.toCharArray(), i);
    }

    private void enterMode(byte byte0) {
        prepareModeChange();
        mode2 = byte0;
        message = "";
        attackCount = 0;
        hoverIndex = -1;
        SpriteAtlas.resetAnimation(33, false);
        if(byte0 != 25) {
            animSpeed = 0;
        }
        if(byte0 == 1 || byte0 == 16 || byte0 == 4 || byte0 == 2) {
            backToBackCount = 0;
            Unit unit;
            if(byte0 == 2) {
                unit = activeUnit;
            } else if(activeKind == 3) {
                unit = units[activeIndex];
            } else {
                unit = units[targetIndex];
            }
            // Collect the weapon entries offered in the command menu.
            historyIndex = 0;
            // A weapon counts when its SLOT_KIND is 0 or 1, or 2 except in mode 4. The filling
            // loop below must use the same test, or the extra entries placed after the weapons
            // would land on the wrong index.
            for(int i = 0; i < 4; i++) {
                if(unit.weaponIds[i] != -1 && (SLOT_KIND[unit.weaponIds[i]] == 0 || SLOT_KIND[unit.weaponIds[i]] == 1 || SLOT_KIND[unit.weaponIds[i]] == 2 && byte0 != 4)) {
                    historyIndex++;
                }
            }

            if(byte0 == 1) {
                // A persuade entry (29) is offered only to a non-kind-0 unit above level 25, not
                // yet persuaded, when a living units[0] is within Manhattan distance 3. For
                // example, 2 columns and 1 row apart gives 3, which qualifies. Its index is
                // historyIndex - 1, which the weapon loop below does not reach.
                if(unit.kind != 0 && !units[0].dead && unit.level > 25 && Math.abs(units[0].col - unit.col) + Math.abs(units[0].row - unit.row) <= 3 && !unit.persuaded) {
                    historyIndex++;
                    inventory[historyIndex - 1] = 29;
                }
            } else if(byte0 == 4) {
                historyIndex += 2;
            }
            int j = 0;
            for(byte slot = 0; slot < 4; slot++) {
                if(unit.weaponIds[slot] != -1 && (SLOT_KIND[unit.weaponIds[slot]] == 0 || SLOT_KIND[unit.weaponIds[slot]] == 1 || SLOT_KIND[unit.weaponIds[slot]] == 2 && byte0 != 4)) {
                    inventory[j] = unit.weaponIds[slot];
                    j++;
                }
            }

            // Mode 4 puts entries 27 and 28 in the two slots reserved after the weapons, by the +=
            // 2 above.
            if(byte0 == 4) {
                inventory[historyIndex - 2] = 27;
                inventory[historyIndex - 1] = 28;
            }
        }
        switch(byte0) {
        case 0:
            defenderWeapon = -1;
            break;

        case 1: // '\001'
        {
            boolean noTarget = true;
            // Checks whether any usable weapon (kind 0 or 1, with ammo left and hp at least its
            // apCost) can reach a living enemy. If none can, the menu cursor starts at entry 2
            // instead of 1.
            for(int i = 0; i < 4; i++) {
                if(activeUnit.weaponIds[i] != -1 && (SLOT_KIND[activeUnit.weaponIds[i]] == 0 || SLOT_KIND[activeUnit.weaponIds[i]] == 1) && activeUnit.ammoLeft[i] != 0 && activeUnit.hp >= apCost[activeUnit.weaponIds[i]]) {
                    for(int j = 0; j < 40; j++) {
                        if(enemyUnits[j] != null && !enemyUnits[j].dead && isLegalMove(activeUnit.col, activeUnit.row, enemyUnits[j].col, enemyUnits[j].row, activeUnit.weaponIds[i], false)) {
                            noTarget = false;
                            break;
                        }
                    }
                }
                if(!noTarget) {
                    break;
                }
            }

            if(noTarget) {
                cursorX = 2;
            } else {
                cursorX = 1;
            }
            animFrame = 0;
            cursorY = 0;
            break;
        }

        case 2: // '\002'
            cursorX = 0;
            cursorY = 0;
            break;

        case 3: // '\003'
        case 14: // '\016'
            cursorY = activeUnit.row;
            cursorX = activeUnit.col;
            break;

        case 5: // '\005'
            // Highlight the targets within range of the selected weapon.
            clampViewX(activeUnit.col * 25 + 12 - 120 + 0);
            // Actions 17 and 18 act on the nine allied slots, and any other action acts on the
            // forty enemy slots. The array is sized to match so the indices line up.
            highlighted = new boolean[activeAction != 17 && activeAction != 18 ? 40 : 9];
            for(int k = 0; k < highlighted.length; k++) {
                highlighted[k] = false;
            }
            if(activeAction == 17 || activeAction == 18) {
                for(byte byte1 = 0; byte1 < 9; byte1++) {
                    if(acted[byte1] && !units[byte1].dead && isLegalMove(activeUnit.col, activeUnit.row, units[byte1].col, units[byte1].row, activeAction, false)) {
                        highlighted[byte1] = true;
                    }
                }

            } else {
                for(byte byte2 = 0; byte2 < 40; byte2++) {
                    if(enemyUnits[byte2] != null && !enemyUnits[byte2].dead && isLegalMove(activeUnit.col, activeUnit.row, enemyUnits[byte2].col, enemyUnits[byte2].row, activeAction, false)) {
                        highlighted[byte2] = true;
                    }
                }

            }
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 15: // '\017'
        case 20: // '\024'
        {
            allyCount = 0;
            if((byte0 == 7 || byte0 == 20) && (turnPhase == 2 || turnPhase == 0)) {
                clampViewX((activeUnit.col + cursorX) * 25 / 2 + 12 - 120);
            }
            if(byte0 == 7) {
                activeUnit.useWeapon(activeAction, false);
            } else if(byte0 == 20) {
                targetUnit.useWeapon(defenderWeapon, false);
            }
            animFrame = 0;
            SpriteAtlas.resetAnimation(0, false);
            SpriteAtlas.resetAnimation(1, false);
            if(byte0 != 7 && byte0 != 20) {
                turnCount = 0;
                if(activeUnit.hasTrait(32)) {
                    activeUnit.pendingWeapon = 32;
                } else {
                    activeUnit.pendingWeapon = 33;
                }
                activeUnit.useWeapon(activeUnit.pendingWeapon, false);
                break;
            }
            boolean flag;
            // Picks who spends ammo. A kind-5 target with a kind 0 or 1 defender weapon makes mode
            // 20 count as the attacker's shot. In every other case only mode 7 or 22 does.
            if(targetUnit != null && targetUnit.kind == 5 && defenderWeapon != -1 && (SLOT_KIND[defenderWeapon] == 0 || SLOT_KIND[defenderWeapon] == 1)) {
                flag = byte0 == 20;
            } else {
                flag = byte0 == 7 || byte0 == 22;
            }
            byte weapon;
            if(!flag) {
                weapon = defenderWeapon;
                targetUnit.pendingWeapon = weapon;
                int i1 = 0;
                // Finds the slot that holds the weapon. If no slot holds it, the index becomes 4
                // and ammoLeft[4] goes out of range, so the weapon must be equipped. A count of -1
                // is unlimited and is not lowered.
                while(i1 < 4 && targetUnit.weaponIds[i1] != weapon) {
                    i1++;
                }
                if(targetUnit.ammoLeft[i1] != -1) {
                    targetUnit.ammoLeft[i1]--;
                }
            } else {
                weapon = activeAction;
                activeUnit.pendingWeapon = weapon;
                int l = 0;
                while(l < 4 && activeUnit.weaponIds[l] != weapon) {
                    l++;
                }
                if(activeUnit.ammoLeft[l] != -1) {
                    activeUnit.ammoLeft[l]--;
                }
            }

            // Weapon 6 gets a deadline of 10000 and an attackStart of -1, so it has no real time
            // limit. Weapon 14 gets 14 ticks and all others get 4.
            if(weapon == 6) {
                attackDeadline = 10000;
                attackStart = -1;
            } else if(weapon == 14) {
                attackDeadline = 14;
            } else {
                attackDeadline = 4;
            }
            attackMade = false;
            for(int j1 = 0; j1 < 12; j1++) {
                cooldowns[j1] = -1;
            }

            // In turn phases 0 and 2 facing follows cursorX. Otherwise attacker and target turn to
            // face each other, and equal columns keep the old facing.
            if(turnPhase == 2 || turnPhase == 0) {
                if(activeUnit.col < cursorX) {
                    activeUnit.facing = 0;
                } else if(activeUnit.col > cursorX) {
                    activeUnit.facing = 1;
                }
            } else if(activeUnit.col < targetUnit.col) {
                activeUnit.facing = 0;
                targetUnit.facing = 1;
            } else if(activeUnit.col > targetUnit.col) {
                activeUnit.facing = 1;
                targetUnit.facing = 0;
            }
            for(int k1 = 0; k1 < rows; k1++) {
                for(int l1 = 0; l1 < columns; l1++) {
                    marked[indexOf(l1, k1)] = false;
                }

            }

            break;
        }

        case 4: // '\004'
            cursorX = 1;
            animFrame = 0;
            cursorY = 0;
            break;

        case 16: // '\020'
            cursorX = 2;
            animFrame = 0;
            cursorY = 0;
            break;

        case 8: // '\b'
            comboCount = 0;
            textLines = bodyText.split(idleWarningMessage().toCharArray(), 150);
            backToBackCount = 1;
            break;

        case 17: // '\021'
            SoundManager.play(0, false);
            break;

        case 21: // '\025'
            clampViewX((activeUnit.col + targetUnit.col) * 25 / 2 + 12 - 120);
            break;

        case 23: // '\027'
            activeFlagCount++;
            break;

        case 24: // '\030'
            backToBackCount = 0;
            break;

        case 26: // '\032'
        {
            // The text width is the screen width of 240, less the portrait frame width and a
            // 15-pixel margin.
            int i = 240 - SpriteAtlas.frameWidths[24] - 15;
            backToBackCount = 0;
            textLines = bodyText.split(GameData.stageScripts[animSet][backToBackCount].toCharArray(), i);
            scrollOffset = 0;
            cursorY2 = 10;
            visibleCount = 4;
            break;
        }

        case 12: // '\f'
            // decideMode is called again in the else-if, so its result must stay the same between
            // the two calls.
            if(decideMode() == 0) {
                enterMode((byte) 23);
            } else if(decideMode() == 1) {
                animSet = 6;
                if(currentStage == 1 && !units[0].dead) {
                    animSet = 7;
                }
                if(currentStage == 5 && !units[0].dead) {
                    animSet = 8;
                }
                if(currentStage == 7 && !units[0].dead) {
                    animSet = 9;
                }
                enterMode((byte) 26);
            } else if(phase == 0) {
                phase = 1;
                endTurnSetup();
                sortSlotsByValue();
                for(int i1 = 0; i1 < 9; i1++) {
                    if(deployed[i1] && units[i1].dead && units[i1].cooldown == 0) {
                        units[i1].cooldown = 2;
                    }
                }

                for(int j1 = 0; j1 < 40; j1++) {
                    if(enemyUnits[j1] != null && !enemyUnits[j1].dead) {
                        enemyUnits[j1].hp += 8;
                        for(int l1 = 2; l1 < 4; l1++) {
                            if(enemyUnits[j1].weaponIds[l1] == 23) {
                                enemyUnits[j1].hp += 2;
                            }
                        }

                        if(enemyUnits[j1].hp > enemyUnits[j1].maxHp()) {
                            enemyUnits[j1].hp = enemyUnits[j1].maxHp();
                        }
                        enemyUnits[j1].cooldown = 0;
                    }
                }

            } else {
                // The cursor ends on the last living enemy by index.
                for(int k = 0; k < 40; k++) {
                    if(enemyUnits[k] != null && !enemyUnits[k].dead) {
                        cursorX = enemyUnits[k].col;
                        cursorY = enemyUnits[k].row;
                    }
                }

                turnNumber++;
                phase = 0;
                endTurnSetup();
                for(int l = 0; l < 40; l++) {
                    if(enemyUnits[l] != null && enemyUnits[l].dead && enemyUnits[l].cooldown == 0) {
                        enemyUnits[l].cooldown = 2;
                    }
                }

                for(int i2 = 0; i2 < 9; i2++) {
                    if(acted[i2] && !units[i2].dead) {
                        units[i2].hp += 8;
                        for(int j2 = 2; j2 < 4; j2++) {
                            if(units[i2].weaponIds[j2] == 23) {
                                units[i2].hp += 2;
                            }
                        }

                        if(units[i2].hp > units[i2].maxHp()) {
                            units[i2].hp = units[i2].maxHp();
                        }
                        units[i2].cooldown = 0;
                    }
                }

            }
            break;

        case 13: // '\r'
            for(int i4 = 0; i4 < rows; i4++) {
                for(int j4 = 0; j4 < columns; j4++) {
                    marked[indexOf(j4, i4)] = false;
                }

            }

            // targetIndex is a row-major cell index, so col is targetIndex % columns and row is
            // targetIndex / columns.
            floodFill(targetIndex % columns, targetIndex / columns);
            for(int k4 = 0; k4 < rows; k4++) {
                for(int l4 = 0; l4 < columns; l4++) {
                    // Clears the flooded cells whose band is 0 or 2. Band 1 cells are never marked
                    // by floodFill, so they stay.
                    if(marked[indexOf(l4, k4)] && (bandOf(cellLinks[indexOf(l4, k4)]) == 2 || bandOf(cellLinks[indexOf(l4, k4)]) == 0)) {
                        cellLinks[indexOf(l4, k4)] = -1;
                    }
                }

            }

            break;

        case 22: // '\026'
            allyCount = 0;
            for(int i5 = 0; i5 < rows; i5++) {
                for(int j5 = 0; j5 < columns; j5++) {
                    if(isLegalMove(j5, i5, activeUnit.col, activeUnit.row, 29, false)) {
                        if(bandOf(cellLinks[indexOf(j5, i5)]) == 4 || bandOf(cellLinks[indexOf(j5, i5)]) == -1) {
                            marked[indexOf(j5, i5)] = true;
                        }
                    } else {
                        marked[indexOf(j5, i5)] = false;
                    }
                }

            }

            for(int k5 = 0; k5 < 12; k5++) {
                cooldowns[k5] = -1;
            }

            if(cursorX > activeUnit.col) {
                units[0].facing = 0;
                activeUnit.facing = 0;
            } else {
                units[0].facing = 1;
                activeUnit.facing = 1;
            }
            targetUnit = null;
            animFrame = 0;
            attackCount = 7;
            cursorY = 0;
            cursorX = 0;
            clampViewX((activeUnit.col + units[0].col) * 25 / 2 + 12 - 120);
            break;

        case 19: // '\023'
            cursorX = 0;
            break;

        case 25: // '\031'
            // Kills every actor gathered in the pool and frees its cell. Only the first allyCount
            // entries are valid.
            for(int l5 = 0; l5 < allyCount; l5++) {
                actorPool[l5].dead = true;
                cellLinks[indexOf(actorPool[l5].col, actorPool[l5].row)] = -1;
            }

            break;

        default:
            break;
        }
    }

    // Marks the cells connected to (col, row), spreading only through cells of band 0.
    private void floodFill(int col, int row) {
        // Marked cells are never entered twice, so the recursion ends. Deep recursion on a large
        // open area can still run up a long call stack.
        if(!marked[indexOf(col, row)]) {
            if(bandOf(cellLinks[indexOf(col, row)]) != 1) {
                marked[indexOf(col, row)] = true;
            }
            if(bandOf(cellLinks[indexOf(col, row)]) == 0) {
                if(col - 1 >= 0) {
                    floodFill(col - 1, row);
                }
                if(col + 1 < columns) {
                    floodFill(col + 1, row);
                }
                if(row - 1 >= 0) {
                    floodFill(col, row - 1);
                }
                if(row + 1 < rows) {
                    floodFill(col, row + 1);
                }
            }
        }
    }

}

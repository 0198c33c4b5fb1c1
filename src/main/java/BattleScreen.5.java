import data.GameData;

public final class BattleScreen implements Controller {

    private static final int CURSOR_MAX = 5;            // last character slot of the call sign
    private static final int POINTS_PER_COL = 3;        // units per grid row
    private static final int LIST_VISIBLE_ROWS = 4;
    private static final int MODE_NAME_ENTRY = 11;
    private static final int MODE_MAIN_MENU = 12;
    private static final int MODE_SELECT_MISSION = 4;
    private static final int MODE_VICTORY = 7;
    private static final int MODE_ENDING_ROLL = 9;
    private static final int MAX_PARTY = 9;

    // Purchase cost per item code
    public static final byte[] ammoCosts;
    public static final byte[] slotIcons;
    // Ammo granted per item code
    public static final byte[] ammo;
    public static final byte[] unitIcons;
    public static final byte[] itemIcons;
    public static final byte[] itemFlags;
    public static final byte[] stageLevels;
    public static final int[] stageScores;
    // Number of units to pick before each stage
    public static final byte[] hotkeys;
    public Game board;
    public byte[] saveData;
    public static boolean running;
    private Font bodyText = new Font((short) 75, Assets.textFont, (byte) 10, Assets.symbolFont);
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
    public short charEditCount;
    public int animFrame;
    public int cursorX;
    public int cursorY;
    public int cursorY2;
    public int columns;
    public int backToBackCount;
    public int activeFlagCount;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte mode2;
    private Unit activeUnit;
    private byte activeAction;
    private boolean[] deployed, acted;
    private int gold;
    private String callSign = "      ";
    public Unit units[] = new Unit[MAX_PARTY];
    public int dmgCounter;
    public boolean animating = false;
    public Unit[] actorPool = new Unit[12];
    public byte ally;
    public byte dropState;
    public String[] textLines;
    public int rows;                    // visible text rows
    public byte animAdvance;
    public int scrollOffset;
    public int earnedGold;
    public int flashFrames;

    private void updateState() {
        if (mode2 == MODE_NAME_ENTRY) {
            if (advanceText() || backPressed) {
            	mode2 = MODE_MAIN_MENU;
                cursorY = 0;
                cursorX = 0;
                backPressed = false;
            }
        } else if (mode2 == MODE_MAIN_MENU) {
            // Name-editing sub-menu: cursorX selects character, cursorY selects field/row
            if (cursorY == 0) {
            	
                // Name-entry sub-mode: cursorX is the character slot index
                char c = callSign.charAt(cursorX);
                // animFrame is a free-running counter wrapped at 1000 so it never overflows; it
                // only drives blinking and frame-based effects.
                animFrame = (animFrame + 1) % 1000;
                if (bonusCollected) {
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                    bonusCollected = false;
                } else if (cancelPressed) {
                    // Advance to next character; clamp at position 5
                    char previous = callSign.charAt(cursorX);
                    cursorX++;
                    boolean allEmpty = true;
                    if (cursorX > 5) {
                        cursorX = 5;
                    }
                    // If the rest of the name is blank, carry the previous character over
                    for (int k = cursorX; k < 5; k++) {
                        if (callSign.charAt(k) != ' ') {
                            allEmpty = false;
                        }
                    }

                    if (allEmpty) {
                        c = previous;
                    } else {
                        c = callSign.charAt(cursorX);
                    }
                } else if (confirmPressed) {
                    // Cycle the character forward
                    if (this.charEditCount == 0 || this.charEditCount >= 4) {
                        // The forward cycle order is space, a..z, A..Z, then back to space, so
                        // every slot holds a space or an ASCII letter.
                        if (c == ' ') {
                            c = 'a';
                        } else if (c == 'z') {
                            c = 'A';
                        } else if (c == 'Z') {
                            c = ' ';
                        } else {
                            c++;
                        }
                    }
                    if (this.charEditCount < 4) {
                        this.charEditCount++;
                    }
                } else if (downPressed) {
                    // Cycle the character backward
                    if (this.charEditCount == 0 || this.charEditCount >= 4) {
                        // The backward cycle is the exact reverse of the forward one: space, Z..A,
                        // z..a, then back to space.
                        if (c == ' ') {
                            c = 'Z';
                        } else if (c == 'A') {
                            c = 'z';
                        } else if (c == 'a') {
                            c = ' ';
                        } else {
                            c--;
                        }
                    }
                    if (this.charEditCount < 4) {
                        this.charEditCount++;
                    }
                } else if (confirmPressed2 || selectPressed) {
                    // confirm call sign once it is not blank
                    boolean bl3 = false;
                    // The call sign is accepted only if at least one slot is not a space; an
                    // all-blank name keeps the player in the editor.
                    for (int k = 0; k < callSign.length(); k++) {
                        if (callSign.charAt(k) != ' ') {
                            bl3 = true;
                        }
                    }
                    if (bl3) {
                        selectPressed = false;
                        confirmPressed2 = false;
                        cursorY = 1;
                    }
                } else if (backPressed) {
                    // Clear name and reset cursor
                    callSign = "      ";
                    cursorX = 0;
                }
            
                // Only the three keys that change a character fall through to rewrite callSign;
                // the other branches return here so their flags are not cleared and the string is
                // left as it is.
                if (! (confirmPressed || downPressed || cancelPressed ) ) return;
                cancelPressed = false;
                if (cursorX != CURSOR_MAX) {
                    // Rebuilds the six-character callSign with c at cursorX; the tail after
                    // cursorX is kept so the length stays six, e.g. "ab    " with c='x' at 1 gives
                    // "ax    ".
                    callSign = new StringBuffer().append(callSign.substring(0, cursorX)).append(c).append(callSign.substring(cursorX + 1)).toString();
                } else {
                    // At the last slot there is no tail to append, so the slot is simply replaced;
                    // substring(cursorX + 1) would be empty here anyway.
                    callSign = new StringBuffer().append(callSign.substring(0, cursorX)).append(c).toString();
                }

            } else if (cursorY == 1) {


                if (confirmPressed2 || selectPressed) {
                    selectPressed = false;
                    confirmPressed2 = false;
                    SoundManager.play(7, false);
                    scrollOffset = 0;
                    rows = 3;
                    mode2 = MODE_SELECT_MISSION;
                    cursorX = 0;
                    // Entering mission select starts on entry 0 and lays out its description at
                    // width 105 with three visible rows.
                    textLines = bodyText.layout(GameData.names[cursorX].toCharArray(), 105);
                    // trim trailing spaces
                    int k = 5;
                    while( k >=0 && callSign.charAt(k) == ' ') {
                        callSign = callSign.substring(0, k);
                        k--;
                    }

                    GameData.callSigns[0] = this.callSign;

                } else if (cancelPressed2 || backPressed) {
                    backPressed = false;
                    cancelPressed2 = false;
                    this.cursorY = 0;
                }
            }
        } else if (mode2 == MODE_VICTORY) {
            if (advanceText()) {
            	mode2 = MODE_ENDING_ROLL;
            }
        } else if (mode2 == 8) {
            if (advanceText()) {

                mode2 = 10;
                this.rows = 12;
                this.textLines = wrapText("Publisher & Developer: Example Studio \n\nGame Development:\nJohn Doe, Jane Roe, Alex Poe, Sam Moe\n\nGraphic Design: \nKim Park, Pat Hill, Max Reed\n\nMusic: \nJo and Cy\n\nScript:\nEve Stone\n\n\n\n\n\n\n\nThank You for Playing.\n\nExample Studio ( c ) 2007.", 150, this.bodyText);
            }
        } else if (mode2 == 9) {
            if (confirmPressed2) {
                animFrame = (animFrame + 1) % 1000;
                confirmPressed2 = false;
                mode2 = 10;
                rows = 12;
                textLines = wrapText("Publisher & Developer: Example Studio \n\nGame Development:\nJohn Doe, Jane Roe, Alex Poe, Sam Moe\n\nGraphic Design: \nKim Park, Pat Hill, Max Reed\n\nMusic: \nJo and Cy\n\nScript:\nEve Stone\n\n\n\n\n\n\n\nThank You for Playing.\n\nExample Studio ( c ) 2007.", 150, bodyText);
            }
        } else if (mode2 == 10) {
            if (advanceText()) {
                board.setState((byte) 0);
                board.setNextState((byte) 3);
            }
        } else if (mode2 == 4) {
            animFrame = (animFrame + 1) % 1000;
            scrollText();
            int pos = this.cursorX;
            if (bonusCollected) {
                // Left/right skip missions already cleared, wrapping within the first
                // LIST_VISIBLE_ROWS entries; this runs only while fewer than four missions are
                // cleared, otherwise the cursor does not move.
                if (activeFlagCount <= LIST_VISIBLE_ROWS - 1) {
                    boolean search = true;
                    // The loop ends only when an uncleared entry is found; if all four of the
                    // first entries were cleared it would never end, which the activeFlagCount
                    // guard is relied on to prevent.
                    while (search) {
                        this.cursorX--;
                        if (this.cursorX < 0) {
                            this.cursorX = LIST_VISIBLE_ROWS - 1;
                        }
                        if (!cleared[this.cursorX]) {
                            search = false;
                        }
                    }
                }

                // The description is laid out again only when the cursor actually moved, so
                // scrolling is not reset by a press that had no effect.
                if (this.cursorX != pos) {
                    this.textLines = this.bodyText.layout(GameData.names[this.cursorX].toCharArray(), 105);
                    this.rows = 3;
                    scrollOffset = 0;
                }

                bonusCollected = false;
            } else if (cancelPressed) {
                if (activeFlagCount <= LIST_VISIBLE_ROWS - 1) {
                    boolean unlocked = true;
                    while (unlocked) {
                        this.cursorX = (this.cursorX + 1) % LIST_VISIBLE_ROWS;
                        if (!cleared[this.cursorX]) {
                            unlocked = false;
                        }
                    }
                }

                if (this.cursorX != pos) {
                    this.textLines = this.bodyText.layout(GameData.names[this.cursorX].toCharArray(), 105);
                    this.rows = 3;
                    scrollOffset = 0;
                }

                cancelPressed = false;
            } else if (confirmPressed2 || selectPressed) {
                // k stays -1 unless the chosen mission is uncleared; once four or more missions
                // are cleared, only the mission whose index equals activeFlagCount can be picked.
                int k = -1;
                if (!cleared[this.cursorX]) {
                    if (activeFlagCount <= LIST_VISIBLE_ROWS - 1) {
                        if (this.cursorX <= LIST_VISIBLE_ROWS - 1) {
                            k = this.cursorX;
                        }
                    } else if (this.cursorX == this.activeFlagCount) {
                        k = this.cursorX;
                    }
                }

                if (k != -1) {
                    currentStage = k;
                    SoundManager.play(5, false);
                    scrollOffset = 0;
                    // Choosing a mission sets currentStage and enters gameplay sub-mode 0 with
                    // both cursors reset.
                    mode2 = 0;
                    this.cursorY = 0;
                    this.cursorX = 0;
                }

                selectPressed = false;
                confirmPressed2 = false;
            } else if (backPressed) {
                resetInput();
                backPressed = false;
            }

        } else if (backPressed && cursorY == 0 && (mode2 == 0 || mode2 == 1 || mode2 == 2)) {
            SoundManager.play(7, false);
            mode2 = 4;
            cursorX = currentStage;
            textLines = bodyText.layout(GameData.names[cursorX].toCharArray(), 105);
            backPressed = false;
        } else {
            // Main gameplay mode — poll sub-mode transitions each frame
            animFrame = (animFrame + 1) % 1000;


            // Sub-modes 0, 1 and 2 form a ring. The left-side inputs step to the previous one,
            // wrapping 0 to 2, and the right-side inputs step to the next with % 3. Either switch
            // resets both cursors and reselects units[0] and its first action.
            boolean switchSubMode = false;
            if (cursorY == 0 && (bonusCollected || cancelRequested)) {
                switchSubMode = true;
            } else if ((mode2 == 2 && cancelRequested)
                    || (mode2 == 0 || mode2 == 1) && cursorY == 1 && cancelRequested) {
                switchSubMode = true;
            }
            if (switchSubMode) {
                cursorY = 0;
                cursorX = 0;
                mode2--;
                if (mode2 < 0) {
                    mode2 = 2;
                }
                activeUnit = units[0];
                activeAction = activeUnit.actions()[0];
                bonusCollected = false;
                cancelRequested = false;
            }

            switchSubMode = false;
            if (cursorY == 0 && (cancelPressed || backPressed2)) {
                switchSubMode = true;
            } else if (mode2 == 2 && backPressed2
                    || (mode2 == 0 || mode2 == 1) && cursorY == 1 && backPressed2) {
                switchSubMode = true;
            }
            if (switchSubMode) {
                cursorY = 0;
                cursorX = 0;
                mode2 = (byte) ((mode2 + 1) % 3);
                activeUnit = units[0];
                activeAction = activeUnit.actions()[0];
                cancelPressed = false;
                backPressed2 = false;
            }

            if (cursorY == 0 && (confirmPressed2 || selectPressed)) {
                cursorY = 1;
                cursorX = 0;
                selectPressed = false;
                confirmPressed2 = false;
            }

            switch (mode2) {
                case 0: {
                    // The per-frame increment above is applied again here and wraps at 100 instead
                    // of 1000, so in sub-mode 0 animFrame stays below 100.
                    animFrame = (animFrame + 1) % 100;

                    if (confirmPressed && cursorY < 5) {
                        cursorY++;
                        confirmPressed = false;
                    } else if (downPressed && cursorY > 0) {
                        cursorY--;
                        downPressed = false;
                    } else if (cancelPressed2 || backPressed) {
                        if (cursorY == 1) {
                            cursorY = 0;
                        } else if (cursorY > 1) {
                            cursorY = 1;
                        }

                        backPressed = false;
                        cancelPressed2 = false;
                    } else if ((confirmPressed2 || selectPressed) && cursorY == 1) {
                        selectPressed = false;
                        confirmPressed2 = false;
                        cursorY = 2;
                    } else if (this.cursorY == 1 && bonusCollected
                            || this.cursorY >= 2 && cancelRequested) {
                        // findNextUnit is called with a direction flag, false for previous and
                        // true for next; its result is used as an index into units, so it must
                        // return a valid slot.
                        cursorX = findNextUnit(cursorX, false, false);
                        activeUnit = units[this.cursorX];
                        bonusCollected = false;
                        cancelRequested = false;
                    } else if (this.cursorY == 1 && cancelPressed
                            || this.cursorY >= 2 && backPressed2) {
                        cursorX = findNextUnit(cursorX, false, true);
                        activeUnit = units[this.cursorX];
                        cancelPressed = false;
                        backPressed2 = false;
                    }

                    if (cursorY >= 2) {
                        // Rows 2 and up map onto abilityCodes, so cursorY 2..5 reads
                        // abilityCodes[0..3]; the cursorY < 5 limit keeps the index in range.
                        activeAction = activeUnit.abilityCodes[cursorY - 2];
                    }

                    // The detail list scrolls by one line once the cursor reaches row 4 or below.
                    if (cursorY < 4) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = 1;
                    }
                }
                return;

                case 1:
                    if (confirmPressed && cursorY < 2) {
                        cursorY++;
                        confirmPressed = false;
                    } else if (downPressed && cursorY > 0) {
                        cursorY--;
                        downPressed = false;
                    } else if (cancelPressed2 || backPressed) {
                        if (cursorY == 1) {
                            cursorY = 0;
                        } else if (cursorY > 1) {
                            cursorY = 1;
                        }

                        backPressed = false;
                        cancelPressed2 = false;
                    } else if ((confirmPressed2 || selectPressed) && cursorY == 1) {
                        selectPressed = false;
                        confirmPressed2 = false;
                        cursorY = 2;
                    } else if (cursorY == 1 && bonusCollected || cursorY >= 2 && cancelRequested) {
                        cursorX = findNextUnit(cursorX, false, false);
                        activeUnit = units[cursorX];
                        activeAction = activeUnit.actions()[0];
                        bonusCollected = false;
                        cancelRequested = false;
                    } else if (cursorY == 1 && cancelPressed || cursorY >= 2 && backPressed2) {
                        cursorX = findNextUnit(cursorX, false, true);
                        activeUnit = units[cursorX];
                        activeAction = activeUnit.actions()[0];
                        cancelPressed = false;
                        backPressed2 = false;
                    } else if (cursorY == 2) {
                        if (bonusCollected || cancelPressed) {
                            byte[] actions = activeUnit.actions();
                            int k = 0;
                            int max = actions.length;
                            // Finds the current action's position in the unit's action list; if it
                            // is not found, k stays 0 and cycling starts from the first entry.
                            for (int i = 0; i < max; i++) {
                                if (actions[i] == activeAction) {
                                    k = i;
                                    break;
                                }
                            }
                            
                            if (bonusCollected) {
                                k--;
                                if (k < 0) {
                                    k = max - 1;
                                }
                            }

                            if (cancelPressed) {
                                k = (k + 1) % max;
                            }

                            activeAction = actions[k];
                            bonusCollected = false;
                            cancelPressed = false;
                        } else if (confirmPressed2 || selectPressed) {
                            int max = activeUnit.actions().length;
                            // Codes 24, 25 and 26 are stat upgrades priced by the unit's current
                            // level of that stat; each level is one step further into the cost and
                            // gain tables, so those tables must have an entry for every reachable
                            // level.
                            if (activeAction == 24) {
                            	if (gold >= Unit.hpCosts[activeUnit.hpLevel]) {
                                    activeUnit.hp += Unit.hpGains[activeUnit.type][activeUnit.hpLevel];
                                    activeUnit.maxHp += Unit.hpGains[activeUnit.type][activeUnit.hpLevel];
                                    gold -= Unit.hpCosts[activeUnit.hpLevel];
                                    activeUnit.hpLevel++;
                                }
                            } else if (activeAction == 25) {
                            	if (gold >= Unit.rangeCosts[activeUnit.rangeLevel]) {
                                    activeUnit.range += Unit.rangeGains[activeUnit.type][activeUnit.rangeLevel];
                                    gold -= Unit.rangeCosts[activeUnit.rangeLevel];
                                    activeUnit.rangeLevel++;
                                }
                            } else if (activeAction == 26) {
                            	if (gold >= Unit.powerCosts[activeUnit.powerLevel]) {
                                    activeUnit.power += Unit.powerGains[activeUnit.type][activeUnit.powerLevel];
                                    gold -= Unit.powerCosts[activeUnit.powerLevel];
                                    activeUnit.powerLevel++;
                                }
                            } else if (gold >= ammoCosts[activeAction]) {
                                cursorY = 1;
                                flashFrames = 2;
                                mode2 = 6;
                            }

                            // An upgrade can change how many actions the unit offers; if the
                            // length changed, selection falls back to the first action so
                            // activeAction stays in the list.
                            if (max != activeUnit.actions().length) {
                                activeAction = activeUnit.actions()[0];
                            }

                            selectPressed = false;
                            confirmPressed2 = false;
                        }
                    }


                    break;

                case 2:
                    if (currentStage != 6 && currentStage != 7 && activeFlagCount != 0) {
                        boolean flag5 = false;
                        if (confirmPressed && cursorY < 3) {
                            cursorY++;
                            flag5 = true;
                            confirmPressed = false;
                        } else if (downPressed && cursorY > 0) {
                            cursorY--;
                            flag5 = true;
                            downPressed = false;
                        } else if (bonusCollected && cursorX > 0) {
                            cursorX--;
                            flag5 = true;
                            bonusCollected = false;
                        } else if (cancelPressed && cursorX < 2) {
                            cursorX++;
                            flag5 = true;
                            cancelPressed = false;
                        } else if (cancelPressed2 || backPressed) {
                            cursorY = 0;
                            backPressed = false;
                            cancelPressed2 = false;
                        }

                        if (flag5 == true || cursorY >= 1 && (confirmPressed2 || selectPressed)) {
                            int k = -1;
                            int slot = 0;
                            for (int j = 0; j < MAX_PARTY; j++) {
                                if (deployed[j]) {
                                    // Grid cell (row cursorY-1, column cursorX) maps to the
                                    // slot-th deployed unit, three per row, e.g. row 2, column 1
                                    // gives slot 4.
                                    if (slot == (cursorY - 1) * POINTS_PER_COL + cursorX) {
                                        k = j;
                                        break;
                                    }
                                    slot++;
                                }
                            }

                            if (k != -1) {
                                activeUnit = units[k];
                                if ((confirmPressed2 || selectPressed)
                                        && (k != 0)
                                        && !(k == 1 && currentStage == 5)) {
                                    acted[k] = !acted[k];
                                    int count = 0;
                                    int total = 0;
                                    for (int l = 0; l < MAX_PARTY; l++) {
                                        if (deployed[l] && acted[l]) {
                                            count++;
                                        }

                                        // This check runs inside the loop, so mode2 switches to
                                        // the confirm screen as soon as the running count reaches
                                        // the stage's required pick number in hotkeys.
                                        if (count == hotkeys[currentStage]) {
                                        	mode2 = 5;
                                            this.cursorY = 1;
                                        }
                                    }

                                    if (mode2 != 5 && acted[k]) {
                                        int m = k;

                                        for (int k1 = 0; k1 < MAX_PARTY; k1++) {
                                            if (deployed[k1]) {
                                                total++;
                                            }
                                        }

                                        // move the cursor to the next deployed unit not yet picked
                                        boolean unlocked = true;
                                        // Moves to the next deployed unit not yet picked, wrapping
                                        // around the party while slot follows along in grid order.
                                        // Because the required count was not reached, at least one
                                        // such unit exists and the loop ends.
                                        while (unlocked) {
                                            m = (m + 1) % MAX_PARTY;
                                            if (deployed[m]) {
                                                slot = (slot + 1) % total;
                                                if (!acted[m]) {
                                                    unlocked = false;
                                                    activeUnit = units[m];
                                                }
                                            }
                                        }

                                        cursorY = slot / POINTS_PER_COL + 1;
                                        cursorX = slot % POINTS_PER_COL;
                                    }

                                    selectPressed = false;
                                    confirmPressed2 = false;
                                }
                            }
                        }
                    } else {
                        // Stages 6 and 7, and a run with no missions cleared, skip picking: every
                        // deployed unit is marked as acted and the grid is only browsed.
                        for (int k = 0; k < MAX_PARTY; k++) {
                            if (deployed[k]) {
                                acted[k] = true;
                            }
                        }
                        boolean flag6 = false;
                        if (confirmPressed && cursorY < 3) {
                            cursorY++;
                            flag6 = true;
                            confirmPressed = false;
                        } else if (downPressed && cursorY > 0) {
                            cursorY--;
                            flag6 = true;
                            downPressed = false;
                        } else if (bonusCollected && cursorX > 0) {
                        	cursorX--;
                            flag6 = true;
                            bonusCollected = false;
                        } else if (cancelPressed && cursorX < 2) {
                        	cursorX++;
                            flag6 = true;
                            cancelPressed = false;
                        } else if (cancelPressed2 || backPressed) {
                            cursorY = 0;
                            backPressed = false;
                            cancelPressed2 = false;
                        }

                        if ( (  flag6 == true ) || 
                            (  cursorY >= 1 && ( confirmPressed2 || selectPressed) ) ) {
                            if (cursorY != 0) {
                                // Here the cell index is used directly as a units index, without
                                // skipping undeployed slots.
                                int k = (cursorY - 1) * POINTS_PER_COL + cursorX;
                                activeUnit = units[k];
                            }

                            if (confirmPressed2 || selectPressed) {
                            	cursorY = 1;
                                mode2 = 5;
                                selectPressed = false;
                                confirmPressed2 = false;
                            }
                        }
                    }
                    break;

                case 5:
                    // The two-option confirm menu wraps between rows 1 and 2, and only while unit
                    // 0 has acted; otherwise only back or confirm leave this mode.
                    if (acted[0]) {
                        if (confirmPressed) {
                            cursorY++;
                            if (this.cursorY == 3) {
                                cursorY = 1;
                            }

                            confirmPressed = false;
                        } else if (downPressed) {
                            cursorY--;
                            if (this.cursorY == 0) {
                                cursorY = 2;
                            }

                            downPressed = false;
                        } else if ((confirmPressed2 || selectPressed) && this.cursorY == 1) {
                            setMode((byte) 1);
                            selectPressed = false;
                            confirmPressed2 = false;
                        }
                    }

                    if ((confirmPressed2 || selectPressed) 
                    		&& ( this.cursorY == 2 || !acted[0] )  
                      || cancelPressed2 || backPressed) {
                        cursorY = 1;
                       	cursorX = 0;
                        activeUnit = units[0];
                        mode2 = 2;
                        // Going back from the confirm screen clears the picks except unit 0, and
                        // except kind-1 units on stage 5, matching the units that cannot be
                        // toggled.
                        if (currentStage != 6 && currentStage != 7 && activeFlagCount != 0) {
                            for (int k = 0; k < MAX_PARTY; k++) {
                                if (k != 0 && (units[k].kind != 1 || currentStage != 5)) {
                                    acted[k] = false;
                                }
                            }
                        }

                        selectPressed = false;
                        confirmPressed2 = false;
                        backPressed = false;
                        cancelPressed2 = false;
                    }
                    break;

                case 6:
                    if (confirmPressed && cursorY == 1) {
                        cursorY++;
                        // In slot selection flashFrames holds cursorY + 1, which becomes the
                        // abilityCodes index written on purchase; row 1 is slot 2 and row 2 is
                        // slot 3.
                        flashFrames = cursorY + 1;
                        confirmPressed = false;
                    } else if (downPressed && cursorY == 2) {
                        cursorY--;
                        flashFrames = cursorY + 1;
                        downPressed = false;
                    } else if (cancelPressed2 || backPressed) {
                        mode2 = 1;
                        cursorY = 2;
                        backPressed = false;
                        cancelPressed2 = false;
                    } else if (confirmPressed2 || selectPressed) {
                        selectPressed = false;
                        confirmPressed2 = false;
                        flashFrames = cursorY + 1;
                        cursorY = 1;
                        mode2 = 13;
                    }

                    break;

                case 13:
                    if (confirmPressed) {
                        cursorY++;
                        if (cursorY == 3) {
                            cursorY = 1;
                        }

                        confirmPressed = false;
                    } else if (downPressed) {
                        cursorY--;
                        if (cursorY == 0) {
                            cursorY = 2;
                        }

                        downPressed = false;
                    } else if ((confirmPressed2 || selectPressed) && cursorY == 1) {
                        // Buying overwrites whatever was in the chosen slot and sets that slot's
                        // amount from ammo[activeAction].
                        gold -= ammoCosts[activeAction];
                        activeUnit.abilityCodes[flashFrames] = activeAction;
                        activeUnit.abilityValues[flashFrames] = ammo[activeAction];
                        activeAction = activeUnit.actions()[0];
                        selectPressed = false;
                        confirmPressed2 = false;
                        mode2 = 1;
                        cursorY = 2;
                    } else if (cancelPressed2 || backPressed || (confirmPressed2 || selectPressed) && cursorY == 2) {
                        selectPressed = false;
                        confirmPressed2 = false;
                        backPressed = false;
                        cancelPressed2 = false;
                        mode2 = 6;
                        // Cancelling returns to slot choice at the row that flashFrames was built
                        // from, since flashFrames - 1 undoes the + 1.
                        cursorY = flashFrames - 1;
                    }
            }

        }
    }

    // === Text animation ===

    /** Scrolls body text and returns true when all lines have scrolled off-screen. */
    private boolean advanceText() {
        // Holding a confirm key scrolls four times faster; each line takes animAdvance * 2 ticks,
        // and any extra ticks carry over to the next line.
        animFrame += (confirmPressed2 || selectPressed || confirmPressed) ? 4 : 1;
        if (animFrame >= animAdvance * 2) {
            this.scrollOffset++;
            animFrame -= animAdvance * 2;
        }
        // True once every line has scrolled past; the confirm flags are cleared so the press that
        // finished the text does not also act on the next screen.
        if (scrollOffset >= textLines.length) {
            selectPressed = false;
            confirmPressed2 = false;
            return true;
        }
        return false;
    }

    /** Manually scrolls the text list with D-pad up/down. */
    private void scrollText() {
    	
        if (downPressed) {
            if (scrollOffset > 0) {
                this.scrollOffset--;
            }
            downPressed = false;
        }
        if (confirmPressed) {
            // Down-scrolling stops once the last page is shown, so at most textLines.length - rows
            // lines are hidden above.
            if (scrollOffset < textLines.length - rows) {
                scrollOffset++;
            }
            confirmPressed = false;
        }
    }

    private void applyAction(Unit actor, Unit target, byte action) {
        animating = true;
        // Each applied action records the target in actorPool and advances ally; the pool holds 12
        // entries, so more than 12 uses before a reset would overrun it.
        actorPool[ally] = target;
        ally++;
        this.dropState = action;
        SpriteAtlas.resetAnimation(28, false);
        // Action 4 earns gold from the target; any other action lowers the target's damage meter
        if (action == 4) {
            dmgCounter++;
            // The actor's damage meter rises by 5 per hit, capped at 100, while other actions
            // lower the target's meter by 10, floored at 0.
            actor.damage += 5;
            if (actor.damage > 100) {
                actor.damage = 100;
            }

            if (actor.kind == 8) {
                // Kind-8 actors earn 30% more, in integer math, e.g. a baseValue of 25 gives 32.
                // earnedGold is not capped, but gold is limited to 999.
                this.gold += target.baseValue * 13 / 10;
                this.earnedGold += target.baseValue * 13 / 10;
            } else {
                this.gold += target.baseValue;
                this.earnedGold += target.baseValue;
            }

            if (this.gold > 999) {
                this.gold = 999;
            }
        } else {
            target.damage -= 10;
            if (target.damage < 0) {
                target.damage = 0;
            }
        }

        SoundManager.vibrate();
    }

}

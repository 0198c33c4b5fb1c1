import data.GameData;

public final class BattleScreen implements Controller {
  public static final byte[][] animFrames;
  public static final byte[] TILE_KIND;
  public static final byte[] UNIT_ICON;
  public static final byte[] SLOT_ICON;
  public static final byte[] SLOT_KIND;
  public static final byte[] levelData;
  public static final int[] damageBonus;
  public static final byte[] hotkeys;

  private int frameCounter = 0;
  private int[][] colorGrid = new int[8][8];
  public static boolean debugMode2;
  private ActionTable arrowText = new ActionTable((short)74, Assets.hudFontA, (byte)8, Assets.hudFontB);
  private ActionTable arrowFont = new ActionTable((short)73, Assets.hudFontC, (byte)9, Assets.hudFontD);
  private ActionTable downAction = new ActionTable((short)78, Assets.hudFontE, (byte)8, Assets.hudFontF);
  private ActionTable hitFont;
  
  private ActionTable numberFont;
  
  private ActionTable bodyText = new ActionTable((short)75, Assets.hudFontG, (byte)10, Assets.hudFontH);
  
  private ActionTable dropAction = new ActionTable((short)115, Assets.hudFontI, (byte)10, Assets.hudFontJ);
  private ActionTable captionFont = new ActionTable((short)76, Assets.hudFontK, (byte)10, Assets.hudFontL);
  private ActionTable loadingFont = new ActionTable((short)114, Assets.hudFontM, (byte)10, Assets.hudFontN);
  
  private ActionTable pageFont = new ActionTable((short)79, Assets.hudFontO, (byte)7, Assets.hudFontP);
  
  public int animFrame;
  
  public int attackCount;
  
  public int blinkPhase;
  
  public int cursorX;
  
  public int cursorY;
  
  public int backToBackCount;
  
  public int columns;
  
  public static int currentStage;
  
  public byte mode2;
  
  private Unit activeUnit;
  
  private byte activeAction;
  
  public byte turnPhase;
  
  public Unit targetUnit;
  
  public int targetIndex;
  
  private byte defenderWeapon;
  
  private int[] cooldowns = new int[12];
  private static byte phase;
  private int turnNumber = 1;
  private int scrollX;
  private short[] cellLinks;
  public Unit[] units = new Unit[9];
  public Unit[] enemyUnits = new Unit[40];
  public String message = "";
  public int actionCount;
  public byte[] continuesLeft = new byte[8];
  public int score;
  public int bonus;
  public int attackDeadline;
  public boolean attackMade;
  public boolean animating = false;
  public Unit[] actorPool = new Unit[12];
  public byte allyCount;
  public int[] cloudX = new int[10];
  public int[] cloudY = new int[10];
  public byte[] attackFlags = new byte[12];
  public byte[] attackBonuses = new byte[12];
  public int animCursor;
  public int animSpeed;
  public byte animSet;


  private void drawScene(ImageBank bank) {
    drawBoardStatus(bank);
    bank.resetClip();
    bank.setColorValue(6382687);
    bank.fillRect(0, 0, 240, 186);
    drawTerrain(bank);
    drawUnits(bank);
    SpriteAtlas.drawCellAt(bank, 88, 0, 0, 0);
    this.loadingFont.drawString(bank, 6, 4, (new StringBuffer()).append("STAGE0").append(currentStage + 
          1).toString());
    this.dropAction.drawString(bank, 182, 4, "TURN:");
    // Adding 1000 and dropping the first character gives a zero-padded three-digit turn, for
    // example 7 becomes "1007" and then "007". Turn 1000 or more would lose its leading digit.
    this.pageFont.drawString(bank, 216, 5, ((new StringBuffer()).append(this.turnNumber + 1000)
        .append("").toString())
        .substring(1));
    if (this.animating && this.mode2 == 25)
      for (int i = 0; i < this.allyCount; i++)
        SpriteAtlas.drawCellAt(bank, 28, this.actorPool[i].gridX * 25 - this.scrollX + 12, 18 + (this.actorPool[i]
            .gridY + 1) * 24, 0);  
    if ((this.mode2 == 0 || this.mode2 == 5 || this.mode2 == 3 || this.mode2 == 14) && this.attackCount == 10) {
      // Tooltip with name and HP of the unit under the cursor
      byte terrain = bandOf(this.cellLinks[indexOf(this.cursorX, this.cursorY)]);
      byte offset = bandOffset(this.cellLinks[indexOf(this.cursorX, this.cursorY)]);
      if (terrain == 3 || terrain == 4) {
        bank.resetClip();
        int textX = (this.cursorX + 1) * 25 - this.scrollX - 3;
        int width = textX + 35;
        // A negative value means the tooltip would start above the top of the screen. The tall
        // frame 32 is then drawn below the cursor row instead.
        int height = 18 + this.cursorY * 24 - bank.getHeight2(50) + 6;
        int offsetY = 0;
        if (height < 0) {
          offsetY = 2;
          height += SpriteAtlas.frameHeights[32] + 24 - 8;
          // Past x 160 the frame is mirrored and shifted to the left of the cursor so it stays on
          // the 240-wide screen.
          if (textX > 160) {
            textX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[32];
            width = textX + 36;
            SpriteAtlas.drawSpriteFlipped(bank, 32, textX, height, 1);
          } else {
            SpriteAtlas.drawSpriteById(bank, 32, textX, height);
          } 
        } else if (textX > 160) {
          textX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[31];
          width = textX + 36;
          SpriteAtlas.drawSpriteFlipped(bank, 31, textX, height, 1);
        } else {
          SpriteAtlas.drawSpriteById(bank, 31, textX, height);
        } 
        String string1 = "Hp ";
        if (terrain == 3) {
          string1 = (new StringBuffer()).append(string1).append(this.units[offset].hp).append("/")
            
            .append(this.units[offset].maxHp).toString();
        } else {
          // Enemies whose hp and maxHp are both 1000 or more show "???/???" instead of their
          // numbers.
          string1 = (this.enemyUnits[offset].maxHp >= 1000 && this.enemyUnits[offset].hp >= 1000) ? (new StringBuffer()).append(string1).append("???/???").toString() : (new StringBuffer()).append(string1).append(this.enemyUnits[offset].hp).append("/")
            
            .append(this.enemyUnits[offset].maxHp).toString();
        }
        String string = (terrain == 3) ? GameData.unitNames[this.units[offset].unitType] : GameData.unitNames[this.enemyUnits[offset].unitType];
        this.arrowText.drawStringAligned(bank, width, height + 3 + offsetY, string, (byte)1);
        this.arrowText.drawStringAligned(bank, width, height + 12 + 3 + offsetY, string1, (byte)1);
      } 
    } else if (this.mode2 == 25 && !this.animating) {
      int textX = (this.cursorX + 1) * 25 - this.scrollX - 3;
      int width = textX + 35;
      int offsetY = 0;
      int height = 18 + this.cursorY * 24 - bank.getHeight2(50) + 6;
      if (height < 0) {
        offsetY = 2;
        height += SpriteAtlas.frameHeights[32] + 24 - 8;
        if (textX > 160) {
          textX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[32];
          width = textX + 33;
          SpriteAtlas.drawSpriteFlipped(bank, 32, textX, height, 1);
        } else {
          SpriteAtlas.drawSpriteById(bank, 32, textX, height);
        } 
      } else if (textX > 160) {
        textX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[31];
        width = textX + 33;
        SpriteAtlas.drawSpriteFlipped(bank, 31, textX, height, 1);
      } else {
        SpriteAtlas.drawSpriteById(bank, 31, textX, height);
      } 
      this.arrowText.drawStringAligned(bank, width, height + 3 + offsetY, "DEFEATED!!", (byte)1);
      this.arrowText.drawStringAligned(bank, width, height + 12 + 3 + offsetY, (new StringBuffer())
          .append("SP +").append(this.animSpeed).toString(), (byte)1);
    } else {
      if (this.mode2 == 7 || 
        this.mode2 == 20 || (this.mode2 == 22 && this.animFrame > 61)) {
        if (this.turnPhase == 2 || this.turnPhase == 0) {
          if (this.animFrame > this.attackDeadline && !this.attackMade) {
            // targetIndex is a flat cell index in row-major order. Dividing by columns gives the
            // row and the remainder gives the column.
            int i = this.targetIndex % this.columns;
            int targetCell = this.targetIndex / this.columns;
            int x = i * 25 - this.scrollX + 12;
            int y = 18 + (targetCell + 1) * 24;
            if (SLOT_KIND[this.activeAction] == 0 || SLOT_KIND[this.activeAction] == 1)
              if (this.activeAction == 0 || this.activeAction == 11 || this.activeAction == 13) {
                SpriteAtlas.drawCellAt(bank, 0, x, y, 0);
              } else if (this.activeAction == 1) {
                SpriteAtlas.drawCellAt(bank, 1, x, y, 0);
              } else {
                SpriteAtlas.drawCell(bank, 68, 1, x, y, 0);
              }  
          }
        } else if (this.animFrame > this.attackDeadline) {
          // If the target is type 5 and holds a counter weapon of kind 0 or 1, the active unit is
          // the attacker only in mode 20. Otherwise the active unit attacks in modes 7 and 22.
          boolean isEnemyAttacking = (this.targetUnit.unitType == 5 && this.defenderWeapon != -1 && (SLOT_KIND[this.defenderWeapon] == 0 || SLOT_KIND[this.defenderWeapon] == 1)) ? ((this.mode2 == 20)) : ((this.mode2 == 7 || this.mode2 == 22));
          int i;
          int targetCell;
          Unit attackerUnit;
          byte weaponType;
          if (!isEnemyAttacking) {
            i = this.activeUnit.gridX;
            targetCell = this.activeUnit.gridY;
            attackerUnit = this.activeUnit;
            weaponType = this.defenderWeapon;
          } else {
            i = this.targetUnit.gridX;
            targetCell = this.targetUnit.gridY;
            attackerUnit = this.targetUnit;
            weaponType = this.activeAction;
          } 
          int x = i * 25 - this.scrollX + 12;
          int y = 18 + (targetCell + 1) * 24;
          if (SLOT_KIND[weaponType] == 0 || SLOT_KIND[weaponType] == 1)
            if (weaponType == 0 || weaponType == 11 || weaponType == 13) {
              attackerUnit.drawEffect(bank, 35, x, y);
            } else if (weaponType == 1) {
              attackerUnit.drawEffect(bank, 36, x, y);
            } else {
              attackerUnit.drawEffect(bank, 37, x, y);
            }  
          i = i * 25 - this.scrollX;
          int yPos = 18 + (targetCell + 1) * 24 - 12 - SpriteAtlas.cellOffsetYs[8];
          int state;
          if (this.mode2 == 22) {
            this.hitFont.drawStringAligned(bank, i + this.attackFlags[0], yPos + this.attackBonuses[0] - this.attackCount * 2, (new StringBuffer())
                
                .append(this.cooldowns[0]).append("").toString(), (byte)1);
          } else {
            // Damage numbers rise one after another; -2 is a miss, -1 shows nothing
            for (int p = 0; p < 12; p++) {
              // Each damage number p starts 2 frames after the one before it and rises 2 pixels
              // per frame. Entries with state 4 or above are not drawn.
              state = this.attackCount - p * 2;
              if (state <= 3)
                if (this.cooldowns[p] == -2) {
                  this.hitFont.drawStringAligned(bank, i + this.attackFlags[p], yPos + this.attackBonuses[p] - state * 2, "miss", (byte)1);
                } else if (this.cooldowns[p] != -1) {
                  this.hitFont.drawStringAligned(bank, i + this.attackFlags[p], yPos + this.attackBonuses[p] - state * 2, (new StringBuffer())
                      
                      .append(this.cooldowns[p]).append("").toString(), (byte)1);
                }  
            } 
          } 
        } 
      } else {
        if (this.mode2 == 12) {
          drawCircleWipe(bank);
        } else if (this.mode2 == 21) {
          bank.resetClip();
          // The projectile moves in 7 steps from the attacker's cell to the target's cell. At
          // attackCount 7 it reaches the target.
          bank.drawImage(51, this.activeUnit.gridX * 25 + 0 + this.attackCount * (this.targetUnit.gridX - this.activeUnit.gridX) * 25 / 7 - this.scrollX, this.activeUnit.gridY * 24 + 18 + this.attackCount * (this.targetUnit.gridY - this.activeUnit.gridY) * 24 / 7);
        } else if (this.mode2 == 22) {
          int boardRadius = 0;
          if (Math.abs(this.units[0].gridY - 3) > 0)
            boardRadius = Math.abs(this.units[0].gridY - 3); 
          // The check uses gridY+1, but the value stored uses gridY. The wider of the two
          // distances from row 3 narrows the border.
          if (Math.abs(this.activeUnit.gridY + 1 - 3) > boardRadius)
            boardRadius = Math.abs(this.activeUnit.gridY - 3); 
          int maxBorderWidth = 3 - boardRadius;
          // The border grows over the first 6 frames, up to 24 pixels per remaining row, and then
          // stays fixed.
          int clipHeight = (this.animFrame <= 6) ? (24 * maxBorderWidth * this.animFrame / 6) : (24 * maxBorderWidth);
          clipHeight -= 12;
          if (this.animFrame < 29) {
            if (this.animFrame > 6)
              bank.drawImage(62, 0, 18 + 48 + SpriteAtlas.cellHeights[88]); 
            // The ally sprite slides in from the right during frames 10 to 18. At frame 10 the
            // offset is 10+8*230/8, which is 240.
            int horizontalOffset = (this.animFrame > 18) ? 10 : (10 + (18 - this.animFrame) * 230 / 8);
            // The enemy sprite slides in during frames 18 to 25. At frame 18 the offset is 187+53,
            // which is 240.
            int enemyOffset = (this.animFrame > 25) ? 187 : (187 + (25 - this.animFrame) * 53 / 7);
            if (this.animFrame > 18)
              SpriteAtlas.drawSpriteById(bank, SpriteAtlas.animationSteps[this.activeUnit.unitType], enemyOffset, 6 + 48 + SpriteAtlas.cellHeights[88]); 
            if (this.animFrame > 10)
              SpriteAtlas.drawSpriteById(bank, SpriteAtlas.animationSteps[0], horizontalOffset, 6 + 48 + SpriteAtlas.cellHeights[88]); 
          } 
          // Clouds are placed once at frame 29. Each cloud is 24 to 143 pixels to the right of the
          // previous one, wrapping at 240.
          if (this.animFrame == 29) {
            this.cloudX[0] = Game.randomInt(240);
            this.cloudY[0] = 24 + Game.randomInt(60);
            for (int i = 1; i < 10; i++) {
              this.cloudX[i] = (this.cloudX[i - 1] + 24 + Game.randomInt(120)) % 240;
              this.cloudY[i] = 24 + Game.randomInt(60);
            } 
          } 
          bank.resetClip();
          if (maxBorderWidth != 0)
            drawBorder(bank, clipHeight); 
        } 
      } 
    } 
    if (this.mode2 == 23 || this.mode2 == 24) {
      SpriteAtlas.drawCellAt(bank, 32, 10, 30, 0);
      SpriteAtlas.drawSpriteById(bank, 154, 28, 65);
      this.captionFont.drawString(bank, 55, 74, "Total turns:");
      this.bodyText.drawString(bank, 162, 74, (new StringBuffer()).append(this.turnNumber).append("").toString());
      if (this.mode2 == 23) {
        this.downAction.drawStringAligned(bank, 120, 51, "MISSION COMPLETED!!", (byte)1);
        this.captionFont.drawString(bank, 55, 84, "Defeats:");
        this.bodyText.drawString(bank, 162, 84, (new StringBuffer()).append(this.actionCount).append("").toString());
        this.captionFont.drawString(bank, 55, 94, "Continue:");
        this.bodyText.drawString(bank, 162, 94, (new StringBuffer()).append(this.continuesLeft[currentStage]).append("").toString());
        this.captionFont.drawString(bank, 55, 104, "Rank:");
        // The rank sprite is score/20, from 0 to 4. A score of 100 or more draws no rank.
        switch (this.score / 20) {
          case 0:
            SpriteAtlas.drawSpriteById(bank, 119, 162, 105);
            break;
          case 1:
            SpriteAtlas.drawSpriteById(bank, 120, 162, 105);
            break;
          case 2:
            SpriteAtlas.drawSpriteById(bank, 121, 162, 105);
            break;
          case 3:
            SpriteAtlas.drawSpriteById(bank, 122, 162, 105);
            break;
          case 4:
            SpriteAtlas.drawSpriteById(bank, 123, 162, 105);
            break;
        } 
        this.captionFont.drawString(bank, 55, 124, "Bonus:");
        this.bodyText.drawString(bank, 162, 124, (new StringBuffer()).append(this.bonus).append("").toString());
      } else {
        this.downAction.drawStringAligned(bank, 120, 51, "MISSION FAILED!!", (byte)1);
        this.captionFont.drawString(bank, 79, 91, "Retry");
        this.captionFont.drawString(bank, 79, 101, "Back to Title");
        this.arrowFont.drawString(bank, 71, 91 + this.backToBackCount * 10, ">");
      } 
    } else if ((this.mode2 == 1 && this.attackCount >= 3) || this.mode2 == 2 || this.mode2 == 16 || this.mode2 == 8 || this.mode2 == 4 || this.mode2 == 9) {
      drawScreen2(bank);
    } else if (this.mode2 == 19) {
      SpriteAtlas.drawBar(bank, 0, 56, 240);
      SpriteAtlas.drawGroup(bank, 15, 27 + 100 * this.cursorX, 107);
      SpriteAtlas.drawSpriteById(bank, 134, 27 + 100 * this.cursorX + 5 - this.animFrame % 3, 110);
      SpriteAtlas.drawSpriteById(bank, 132, 27 + 100 * this.cursorX + 75 + this.animFrame % 3, 110);
      this.arrowText.drawStringAligned(bank, 70, 63, GameData.unitNames[this.activeUnit.unitType], (byte)1);
      this.arrowText.drawStringAligned(bank, 170, 63, GameData.unitNames[this.targetUnit.unitType], (byte)1);
      this.arrowText.drawStringAligned(bank, 120, 63, "VS", (byte)1);
      this.numberFont.drawString(bank, 21, 71, "HP");
      this.numberFont.drawString(bank, 21, 83, "Act");
      this.numberFont.drawString(bank, 21, 95, "Acc");
      // Only hp is checked here. Any unit with hp of 1000 or more shows "???/???".
      if (this.activeUnit.hp >= 1000) {
        this.arrowText.drawStringAligned(bank, 70, 73, "???/???", (byte)1);
      } else {
        this.arrowText.drawStringAligned(bank, 70, 73, (new StringBuffer())
            .append(this.activeUnit.hp).append("/").append(this.activeUnit.maxHp).toString(), (byte)1);
      } 
      if (this.targetUnit.hp >= 1000) {
        this.arrowText.drawStringAligned(bank, 170, 73, "???/???", (byte)1);
      } else {
        this.arrowText.drawStringAligned(bank, 170, 73, (new StringBuffer())
            .append(this.targetUnit.hp).append("/").append(this.targetUnit.maxHp).toString(), (byte)1);
      } 
      if (this.activeAction != -1)
        this.arrowText.drawStringAligned(bank, 70, 85, GameData.weaponNames[this.activeAction], (byte)1); 
      if (this.defenderWeapon != -1) {
        this.arrowText.drawStringAligned(bank, 170, 85, GameData.weaponNames[this.defenderWeapon], (byte)1);
      } else {
        // A defender with no weapon (-1) shows weaponNames[28] instead.
        this.arrowText.drawStringAligned(bank, 170, 85, GameData.weaponNames[28], (byte)1);
      } 
      this.arrowText.drawStringAligned(bank, 70, 97, (new StringBuffer())
          .append(evaluateMove(this.activeAction, this.activeUnit, this.targetUnit, false)).append("%").toString(), (byte)1);
      // Accuracy is hidden when the defender has no weapon or has weapon 27.
      if (this.defenderWeapon != -1 && this.defenderWeapon != 27)
        this.arrowText.drawStringAligned(bank, 170, 97, (new StringBuffer())
            .append(evaluateMove(this.defenderWeapon, this.targetUnit, this.activeUnit, true)).append("%").toString(), (byte)1); 
      this.arrowText.drawStringAligned(bank, 70, 110, "Select Weapon", (byte)1);
      this.arrowText.drawStringAligned(bank, 170, 110, "Confirm", (byte)1);
    } else if (this.mode2 == 26) {
      boolean isSpecialId = (this.backToBackCount % 2 == 0);
      // Even backToBackCount values pass true for both flags, and odd values pass false for both.
      drawPartyList(bank, isSpecialId, isSpecialId, animFrames[this.animSet][this.backToBackCount]);
    } 
    this.bodyText.drawStringAligned(bank, 120, 188, this.message, (byte)1);
  }



  private void drawCircleWipe(ImageBank bank) {
    bank.resetClip();
    bank.setRgbColor(0, 0, 0);
    if (this.attackCount <= 18) {
      // Blocks grow diagonally across the 8x8 grid to cover the screen
      int translateX, frame = this.attackCount;
      bank.setColorValue(0);

      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          translateX = i - j;
          // Cells are ranked by their diagonal distance from the top-left corner: above the
          // diagonal it is 2i-j, below it is 2j-i. A cell joins the wipe when this rank falls
          // within the last 4 values of the frame. Its size then counts up, for example rank 2 at
          // frame 5 gives size 3.
          translateX = (translateX > 0) ? (i + translateX) : (j - translateX);
          if (translateX >= frame - 3 && translateX <= frame) {
            this.colorGrid[i][j] = frame - translateX;
          }
          // colorGrid keeps each cell's last size between frames. A cell that has dropped out of
          // the four-value window keeps its final size, so the covered area only grows.
          if (this.colorGrid[i][j] > 0) {
            int radius = this.colorGrid[i][j];
            // Size 3 is a full cell of 240/8 by 168/8, which is 30 by 21 pixels. The +1 pixel
            // overlaps neighbouring cells so no seam lines show between them.
            int width = (240 * radius / 3 / 8 + 1);
            int height = (168 * radius / 3 / 8 + 1);
            int drawX = 240 * i / 8 + 15 - width / 2;
            int drawY = 168 * j / 8 + 10 - height / 2;

            bank.fillRect(drawX, drawY + 0 + 18 + 1, width, height);
          }
        }
      }
    } else {
      int width, height;

      // Blocks shrink from the opposite corner to reveal the screen again
      this.frameCounter = 18 - (this.attackCount - 18 - 10);
      bank.setColorValue(0);
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          int diff = i - j;
          diff = (diff > 0) ? (i + diff) : (j - diff);

          if (diff >= this.frameCounter - 3 && diff <= this.frameCounter) {
            // The rank is measured from the top-left, but the write goes to the mirrored cell.
            // That makes the reveal start from the bottom-right corner.
            this.colorGrid[8 - i - 1][8 - j - 1] = this.frameCounter - diff;
          }

          if (this.colorGrid[i][j] > 0) {
            int radius = this.colorGrid[i][j];
            // Here there is no +1, unlike the covering pass. Size 0 draws nothing, so fully shrunk
            // cells leave the screen visible.
            width = 240 * radius / 3 / 8;
            height = 168 * radius / 3 / 8;
            int drawX = 240 * i / 8 + 15 - width / 2;
            int drawY = 168 * j / 8 + 10 - height / 2;

            bank.fillRect(drawX, drawY + 0 + 18, width, height);
          }
        }
      }

      int x = (240 - bank.getWidth2(60)) / 2;
      int y = (186 - bank.getHeight2(60)) / 2;

      // The phase field chooses which of the two centred banner images appears over the wipe.
      if (phase == 0) {
        bank.drawImage(60, x, y);
      } else {
        bank.drawImage(59, x, y);
      }
    }
  }

  /**
   * The frame 156 sprite is drawn as a bottom corner on the left, then flipped into the
   * bottom-right corner. Each text is centred over its own corner.
   */
  public static void drawBanner(ImageBank bank, String topText, String bottomText) {
    short frameWidth = SpriteAtlas.frameWidths[156];
    short frameHeight = SpriteAtlas.frameHeights[156];

    ActionTable actionTable = new ActionTable((short)77, Assets.hudFontQ, (byte)12, Assets.hudFontR);

    actionTable.setStyle(2);
    bank.resetClip();
    SpriteAtlas.drawSpriteById(bank, 156, 0, 240 - frameHeight);
    SpriteAtlas.drawSpriteFlipped(bank, 156, 240 - frameWidth, 240 - frameHeight, 1);

    actionTable.drawStringAligned(bank, frameWidth >> 1, 240 - actionTable.getLineHeight(), topText, (byte)1);
    actionTable.drawStringAligned(bank, 240 - frameWidth / 2, 240 - actionTable.getLineHeight(), bottomText, (byte)1);
  }


  private void drawLoadingScreen(ImageBank bank) {
    bank.setColorValue(0);
    bank.fillRect(0, 0, 240, 240);
    // animCursor is scaled so that 113 fills the 100-pixel bar. The outline is 103 wide and starts
    // 2 pixels before the fill.
    int barWidth = this.animCursor * 100 / 113;
    bank.resetClip();
    bank.setColorValue(16777215);
    bank.strokeRect(68, 124, 103, 9);
    bank.fillRect(70, 126, barWidth, 6);
    String text = "Now Loading ";

    for (int i = 0; i < this.animFrame; i++) {
      text = text.concat(".");
    }

    // Only "Now Loading" is measured for centring. Adding dots grows the text to the right without
    // shifting it.
    this.loadingFont.drawString(bank, 
        120 - this.loadingFont.charsWidth("Now Loading".toCharArray()) / 2, 
        120 - this.loadingFont
        .getLineHeight(), text);
  }

}

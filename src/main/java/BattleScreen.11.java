import data.Texts;

// Draws the current menu view (story, name entry, stage map, status, upgrade,
// pilot selection and ending screens) followed by the soft-key labels.
public final class BattleScreen implements Controller {
  public static final byte[] SLOT_ICON;
  public static final int[] attackCounts;
  public static final byte[] UNIT_ICON;
  public static final byte[] ammo;
  public static final byte[] accuracies;
  public static final byte[] weaponTraits;
  public static final byte[] SLOT_KIND;
  public static final byte[] ammoCosts;
  public static final byte[] levelData;
  public static final byte[] hotkeys;

  private ActionTable arrowText = new ActionTable(
      (short) 74, Assets.arrowFontWidths,
      (byte) 8, Assets.arrowFontGlyphs);
  private ActionTable downAction = new ActionTable(
      (short) 78, Assets.titleFontWidths,
      (byte) 8, Assets.titleFontGlyphs);
  private ActionTable headerText = new ActionTable(
      (short) 113, Assets.headerFontWidths,
      (byte) 8, Assets.headerFontGlyphs);
  private ActionTable hitFont;
  private ActionTable bodyText = new ActionTable(
      (short) 75, Assets.bodyFontWidths,
      (byte) 10, Assets.bodyFontGlyphs);
  private ActionTable dropAction = new ActionTable(
      (short) 115, Assets.detailFontWidths,
      (byte) 10, Assets.detailFontGlyphs);
  private ActionTable captionFont = new ActionTable(
      (short) 76, Assets.captionFontWidths,
      (byte) 10, Assets.captionFontGlyphs);

  public int animFrame;
  public int cursorX;
  public int cursorY;
  public int activeFlagCount;
  public boolean[] cleared = new boolean[8];

  public static int currentStage;
  public byte mode2;
  private Unit activeUnit;
  private byte activeAction;
  private boolean[] deployed;
  private boolean[] acted;
  private int gold;
  private String callSign = "      ";

  public Unit[] units = new Unit[9];
  public int cumulativeTurns;
  public int cumulativeCost;
  public int checksum;
  public int rankScore;

  public String[] textLines;
  public int visibleCount;
  public int scrollOffset;
  public byte lastSelectedType;
  public int flashFrames;
  public byte[] keyMap = {
      (byte) 7, (byte) 6, (byte) 5, (byte) 8,
      (byte) -1, (byte) -1, (byte) -1, (byte) -1
  };

  /**
   * Redraws the whole frame each call. The branch taken depends on mode2; every branch may set the
   * two soft-key labels, which are drawn last by drawBanner.
   */
  private void drawScreen(final ImageBank bank) {
    int styleIndex;
    // The clip is reset before and after the three background cells so that no clip left over from
    // the previous frame cuts them.
    bank.resetClip();
    SpriteAtlas.drawCellAt(bank, 30, 0, 0, 0);
    SpriteAtlas.drawCellAt(bank, 31, 0, 0, 0);
    SpriteAtlas.drawCellAt(bank, 29, 22, 22, 0);
    bank.resetClip();
    // Empty labels mean no soft-key text; modes that set no label leave both keys blank.
    String leftLabel = "";
    String rightLabel = "";

    if (this.mode2 == 11) {
      this.downAction.drawTextAligned(bank, 175, 25, "STORY", (byte) 1);
      this.headerText.drawTextAligned(bank, 120, 4, "NEW GAME", (byte) 1);
      drawScrollList(bank, 40, 75, this.bodyText);
      rightLabel = "SKIP";
    } else if (this.mode2 == 12) {
      // widest glyph width, used as the fixed spacing of the name characters
      styleIndex = 0;
      for (int i = 0; i < Assets.bodyFontWidths.length; i++) {
        if (Assets.bodyFontWidths[i] > styleIndex) {
          styleIndex = Assets.bodyFontWidths[i];
        }
      }
      this.headerText.drawTextAligned(bank, 120, 4, "NEW GAME", (byte) 1);
      drawMessageBox(bank, false, 71, (byte) 1, "Please Input Your\nName.");
      SpriteAtlas.drawSpriteById(bank, SpriteAtlas.animationSteps[0], 32, 145);
      bank.resetClip();
      SpriteAtlas.drawGroup(bank, 11, 78, 140);
      // cursorY 0 is the name row, with arrows above and below the current character. cursorY 1 is
      // the Start Game row.
      if (this.cursorY == 0) {
        SpriteAtlas.drawGroup(bank, 15, 103, 165);
        // animFrame % 3 moves the arrows by 0 to 2 pixels, making them bob. The up arrow moves up
        // and the down arrow moves down.
        SpriteAtlas.drawSpriteById(bank, 133, 120 + this.cursorX * styleIndex, 162 - this.animFrame % 3);
        SpriteAtlas.drawSpriteById(bank, 131, 120 + this.cursorX * styleIndex, 176 + this.animFrame % 3);
        leftLabel = "CONFIRM";
        rightLabel = "RESET";
      } else if (this.cursorY == 1) {
        SpriteAtlas.drawGroup(bank, 15, 103, 182);
        leftLabel = "SELECT";
        rightLabel = "CANCEL";
      }
      // substring(i, i + 1) requires callSign to hold at least six characters. It starts as six
      // spaces for this reason.
      for (int i = 0; i < 6; i++) {
        this.bodyText.drawText(bank, 121 + styleIndex * i, 167, this.callSign.substring(i, i + 1));
      }
      this.captionFont.drawTextAligned(bank, 143, 149, "Your Name", (byte) 1);
      this.captionFont.drawTextAligned(bank, 143, 184, "Start Game", (byte) 1);
    } else if (this.mode2 == 7 || this.mode2 == 8) {
      this.headerText.drawTextAligned(bank, 120, 4, "ENDING", (byte) 1);
      drawScrollList(bank, 40, 120, this.bodyText);
      bank.resetClip();
      // Fills the ending picture area before the group for mode 7 or mode 8 is drawn on top of it.
      bank.setColorValue(5199710);
      bank.fillRect(38, 58, 177, 56);
      if (this.mode2 == 7) {
        SpriteAtlas.drawGroup(bank, 8, 57, 65);
      } else {
        SpriteAtlas.drawGroup(bank, 7, 57, 65);
      }
    } else if (this.mode2 == 9) {
      this.headerText.drawTextAligned(bank, 120, 4, "ENDING", (byte) 1);
      // lastSelectedType must be 1 or greater here, because endingTexts is indexed from
      // lastSelectedType - 1.
      drawMessageBox(bank, false, 62, this.lastSelectedType, Texts.endingTexts[this.lastSelectedType - 1]);
    } else if (this.mode2 == 10) {
      this.headerText.drawTextAligned(bank, 120, 4, "ENDING", (byte) 1);
      drawScrollList(bank, 40, 75, this.bodyText);
    } else if (this.mode2 == 4) {
      // On the stage map the portrait normally follows lastSelectedType. When cursorX is 5 it
      // falls back to entry 0 of animationSteps and unitNames.
      styleIndex = this.lastSelectedType;
      if (this.cursorX == 5) {
        styleIndex = 0;
      }
      bank.drawImage(100, 36, 60);
      this.downAction.drawTextAligned(bank, 165, 25, "STAGE", (byte) 1);
      // cursorX is zero-based, so the displayed stage number is cursorX + 1.
      this.captionFont.drawTextAligned(bank, 198, 24, new StringBuffer().append("").append(this.cursorX + 1).toString(), (byte) 1);
      this.headerText.drawTextAligned(bank, 120, 4, "MAP", (byte) 1);
      // Eight map nodes match the eight entries of cleared. Node sprites are offset by the map
      // image origin (36, 60) plus 17 pixels to the right.
      for (int i = 0; i < 8; i++) {
        SpriteAtlas.drawSpriteById(bank, 125, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
        // A cleared node draws sprite 125 a second time and skips the available-node marker.
        if (this.cleared[i]) {
          SpriteAtlas.drawSpriteById(bank, 125, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
          continue;
        }
        // While activeFlagCount is 3 or less, nodes 0 to 3 are all marked available. After that,
        // only the node whose index equals activeFlagCount is marked.
        if (this.activeFlagCount <= 3) {
          if (i <= 3) {
            SpriteAtlas.drawSpriteById(bank, 126, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
          }
        } else if (i == this.activeFlagCount) {
          SpriteAtlas.drawSpriteById(bank, 126, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
        }
      }
      // The preview and selection marker appear only when the cursor is on an uncleared node that
      // the rule above treats as available.
      if (!this.cleared[this.cursorX] && (this.activeFlagCount <= 3 && this.cursorX <= 3 || this.activeFlagCount == this.cursorX)) {
        // The preview box appears only for nodes 0 to 3. keyMap maps each of these nodes to a unit
        // index, which picks both the sprite and the name. keyMap entries 4 to 7 are -1 and are
        // never read here, because cursorX is 3 or less on this path.
        if (this.activeFlagCount <= 3 && this.cursorX <= 3) {
          bank.resetClip();
          int spriteId = SpriteAtlas.animationSteps[this.keyMap[this.cursorX]];
          bank.setColorValue(16777215);
          // The white box is 4 pixels wider and taller than the sprite, and the sprite is drawn 2
          // pixels inside it at (132, 67). The line joins the node to the box.
          bank.fillRect(130, 65, SpriteAtlas.frameWidths[spriteId] + 4, SpriteAtlas.frameHeights[spriteId] + 4);
          bank.drawLine(SpriteAtlas.elementXs[this.cursorX] + 36 + 17, SpriteAtlas.elementYs[this.cursorX] + 60 + 3, 132, SpriteAtlas.elementYs[this.cursorX] + 60 + 3);
          SpriteAtlas.drawSpriteById(bank, spriteId, 132, 67);
          this.hitFont.drawTextAligned(bank, 152, 110, Texts.unitNames[this.keyMap[this.cursorX]], (byte) 1);
        }
        SpriteAtlas.drawSpriteById(bank, 127, SpriteAtlas.elementXs[this.cursorX] + 36 + 17, SpriteAtlas.elementYs[this.cursorX] + 60);
      }
      // The cursor ring is hidden on every fifth frame (animFrame % 5 == 0), which makes it blink.
      if (this.animFrame % 5 != 0) {
        SpriteAtlas.drawSpriteById(bank, 124, SpriteAtlas.elementXs[this.cursorX] + 36 - 6 + 17, SpriteAtlas.elementYs[this.cursorX] + 60 - 6);
      }
      SpriteAtlas.drawSpriteById(bank, SpriteAtlas.animationSteps[styleIndex], 36, 146);
      this.hitFont.drawTextAligned(bank, 56, 192, Texts.unitNames[styleIndex], (byte) 1);
      SpriteAtlas.drawGroup(bank, 13, 81, 144);
      // Shows a window of visibleCount lines starting at scrollOffset. scrollOffset + visibleCount
      // must not exceed textLines.length.
      for (int i = 0; i < this.visibleCount; i++) {
        this.bodyText.drawText(bank, 96, 152 + i * 11, this.textLines[this.scrollOffset + i]);
      }
      // The up arrow shows when earlier lines exist, and the down arrow shows when lines remain
      // below the window.
      if (this.scrollOffset != 0) {
        this.arrowText.drawText(bank, 206, 150 - this.animFrame % 3, "^");
      }
      if (this.scrollOffset + this.visibleCount < this.textLines.length) {
        this.arrowText.drawText(bank, 206, 185 + this.animFrame % 3, "@");
      }
      leftLabel = "SELECT";
      rightLabel = "MENU";
    } else {
      // Three inactive tab bars are drawn first. Each mode case then redraws its own tab at x 80
      // so that it stands out.
      SpriteAtlas.drawBar(bank, 116, 7, 37, 19);
      SpriteAtlas.drawBar(bank, 116, 9, 52, 19);
      SpriteAtlas.drawBar(bank, 116, 10, 67, 19);
      // i is the tab index (0 status, 1 upgrade, 2 ready). It positions the tab arrows drawn after
      // the switch.
      int i = 0;
      this.headerText.drawTextAligned(bank, 120, 4, "PARADE", (byte) 1);
      switch (this.mode2) {
        case 0: {
          rightLabel = "BACK";
          String infoLabel = "";
          SpriteAtlas.drawBar(bank, 80, 7, 37, 19);
          bank.resetClip();
          SpriteAtlas.drawGroup(bank, 12, 32, 63);
          SpriteAtlas.drawGroup(bank, 10, 81, 105);
          SpriteAtlas.drawSpriteById(bank, SpriteAtlas.animationSteps[this.activeUnit.kind], 32, 105);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 149, 32, 158);
          bank.resetClip();
          this.activeUnit.drawPortrait(bank, false, 31, 54, 200);
          bank.resetClip();
          bank.setColorValue(5199710);
          bank.fillRect(87, 195, 126, 12);
          for (int i2 = 0; i2 < 3; i2++) {
            SpriteAtlas.drawSpriteById(bank, 157, 87, 165 + i2 * 14);
          }
          leftLabel = "SELECT";
          // Rank is the quotient rankScore / (activeFlagCount * 20). Skipping it when
          // activeFlagCount is 0 avoids a division by zero. With 3 flags, a score of 130 gives 130
          // / 60 = 2, which is "B". A quotient above 4 matches no case, so the letter is left
          // blank.
          if (this.activeFlagCount != 0) {
            switch (this.rankScore / (this.activeFlagCount * 20)) {
              case 0:
                infoLabel = "D";
                break;
              case 1:
                infoLabel = "C";
                break;
              case 2:
                infoLabel = "B";
                break;
              case 3:
                infoLabel = "A";
                break;
              case 4:
                infoLabel = "S";
                break;
            }
            this.bodyText.drawText(bank, 174, 67, "Rank");
            this.captionFont.drawText(bank, 205, 67, new StringBuffer().append("").append(infoLabel).toString());
          }
          if (this.cursorY == 1) {
            SpriteAtlas.drawGroup(bank, 15, 82, 107);
            SpriteAtlas.drawSpriteById(bank, 134, 87 - this.animFrame % 3, 110);
            SpriteAtlas.drawSpriteById(bank, 132, 156 + this.animFrame % 3, 110);
          } else if (this.cursorY >= 2) {
            leftLabel = "";
            // cursorY 2 to 5 select weaponIds[0..3]. A value of -1 means the slot is empty, and no
            // stats are shown for it.
            styleIndex = this.activeUnit.weaponIds[this.cursorY - 2];
            if (this.cursorY < 4) {
              SpriteAtlas.drawGroup(bank, 15, 85, 166 + (this.cursorY - 2) * 14);
              SpriteAtlas.drawSpriteById(bank, 133, 123, 166 + (this.cursorY - 2) * 14 - 2 - this.animFrame % 3);
              SpriteAtlas.drawSpriteById(bank, 131, 123, 166 + (this.cursorY - 2) * 14 + 10 + this.animFrame % 3);
            } else {
              SpriteAtlas.drawGroup(bank, 15, 85, 166 + (this.cursorY - 4) * 14);
              SpriteAtlas.drawSpriteById(bank, 133, 123, 166 + (this.cursorY - 4) * 14 - 2 - this.animFrame % 3);
              if (this.cursorY != 5) {
                SpriteAtlas.drawSpriteById(bank, 131, 123, 166 + (this.cursorY - 4) * 14 + 10 + this.animFrame % 3);
              }
            }
            if (styleIndex != -1 && (SLOT_KIND[styleIndex] == 0 || SLOT_KIND[styleIndex] == 1)) {
              int costLimit = levelData[styleIndex];
              // For unit kind 2, the upper range bound goes up by one, but only when the base
              // value is above 1. For example, a base of 3 shows "3-4" when the lower bound
              // differs from the base.
              if (this.activeUnit.kind == 2 && costLimit > 1) {
                costLimit++;
              }
              // When the lower bound equals the base range, a single value is shown instead of a
              // span.
              if (ammoCosts[styleIndex] == levelData[styleIndex]) {
                this.dropAction.drawText(bank, 167, 197, new StringBuffer().append("Dis:  ").append(ammoCosts[styleIndex]).toString());
              } else {
                this.dropAction.drawText(bank, 167, 197, new StringBuffer().append("Dis:  ").append(ammoCosts[styleIndex]).append("-").append(costLimit).toString());
              }
              this.dropAction.drawText(bank, 98, 196, new StringBuffer().append("Atk:  ").append(attackCounts[styleIndex]).append("x").append(UNIT_ICON[styleIndex]).toString());
            }
          }
          this.captionFont.drawTextAligned(bank, 125, 108, Texts.unitNames[this.activeUnit.kind], (byte) 1);
          this.bodyText.drawText(bank, 90, 121, "Age");
          this.bodyText.drawText(bank, 134, 121, "Height");
          // An age of -1 is shown as "??".
          if (Unit.ages[this.activeUnit.kind] == -1) {
            this.bodyText.drawText(bank, 109, 121, ": ??");
          } else {
            this.bodyText.drawText(bank, 109, 121, new StringBuffer().append(": ").append(Unit.ages[this.activeUnit.kind]).toString());
          }
          // Height is shown as "1." followed by the per-kind decimal digits, for example 7 becomes
          // "1.7m".
          this.bodyText.drawText(bank, 164, 121, new StringBuffer().append(": 1.").append(Unit.heightDecimals[this.activeUnit.kind]).append("m").toString());
          // Kind 0 has no attribute, so both the icon and the attribute text are skipped.
          if (this.activeUnit.kind != 0) {
            drawAttributeIcon(bank, 178, 108, this.activeUnit.portrait);
          }
          if (this.activeUnit.kind != 0) {
            String[] attribLines = this.bodyText.wrapText(new StringBuffer().append("Attribute: ").append(Texts.attributeNames[this.activeUnit.kind]).toString().toCharArray(), 115);
            for (int i2 = 0; i2 < attribLines.length; i2++) {
              this.bodyText.drawText(bank, 90, 133 + i2 * 10, attribLines[i2]);
            }
          }
          this.captionFont.drawText(bank, 90, 155, "Warrior:");
          this.captionFont.drawText(bank, 140, 155, Texts.warriorNames[this.activeUnit.warriorIndex]);
          // scrollOffset pages the four weapon slots two at a time: page 0 shows slots 0 and 1,
          // and page 1 shows slots 2 and 3.
          if (this.scrollOffset == 0) {
            this.arrowText.drawText(bank, 213, 188 + this.animFrame % 3, "@");
            for (int i2 = 0; i2 < 2; i2++) {
              String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
              this.bodyText.drawText(bank, 91, 168 + i2 * 14, weaponLabel);
            }
          } else if (this.scrollOffset == 1) {
            this.arrowText.drawText(bank, 213, 154 - this.animFrame % 3, "^");
            for (int i2 = 2; i2 < 4; i2++) {
              String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
              this.bodyText.drawText(bank, 91, 168 + (i2 - 2) * 14, weaponLabel);
            }
          }
          this.bodyText.drawText(bank, 45, 67, "Turns");
          this.bodyText.drawTextAligned(bank, 95, 67, new StringBuffer().append(this.cumulativeTurns).append("").toString(), (byte) 2);
          this.bodyText.drawText(bank, 107, 67, "Defeats");
          this.bodyText.drawTextAligned(bank, 162, 67, new StringBuffer().append(this.cumulativeCost).append("").toString(), (byte) 2);
          this.bodyText.drawText(bank, 107, 79, "Mech-Warriors");
          // Counts the deployed units among the nine. styleIndex is reused here as a counter.
          styleIndex = 0;
          for (int i3 = 0; i3 < 9; i3++) {
            if (this.deployed[i3]) {
              styleIndex++;
            }
          }
          this.bodyText.drawTextAligned(bank, 188, 79, new StringBuffer().append(styleIndex).append("").toString(), (byte) 2);
          this.bodyText.drawText(bank, 45, 79, "Scrap");
          this.bodyText.drawTextAligned(bank, 95, 79, new StringBuffer().append(this.checksum).append("").toString(), (byte) 2);
          SpriteAtlas.drawSpriteById(bank, 131, 36, 53);
          this.captionFont.drawText(bank, 46, 52, "Statistics");
          SpriteAtlas.drawSpriteById(bank, 131, 36, 96);
          this.captionFont.drawText(bank, 46, 95, "Profile");
          this.downAction.drawTextAligned(bank, 175, 25, "STATUS", (byte) 1);
          i = 0;
          break;
        }
        case 1:
        case 6:
        case 13: {
          rightLabel = "BACK";
          leftLabel = "SELECT";
          SpriteAtlas.drawBar(bank, 80, 9, 52, 19);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 149, 32, 68);
          bank.resetClip();
          this.activeUnit.drawModel(bank, 31, 54, 110);
          SpriteAtlas.drawSpriteById(bank, 150, 32, 118);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 150, 32, 143);
          bank.resetClip();
          SpriteAtlas.drawGroup(bank, 9, 81, 68);
          bank.resetClip();
          bank.setColorValue(5199710);
          bank.fillRect(87, 187, 126, 21);
          drawUnitStats(bank, 90, 74, this.activeUnit);
          this.captionFont.drawText(bank, 36, 56, new StringBuffer().append("Warrior: ").append(Texts.warriorNames[this.activeUnit.warriorIndex]).toString());
          this.captionFont.drawText(bank, 93, 112, "Custom Weapons");
          SpriteAtlas.drawSpriteById(bank, 157, 90, 122);
          bank.resetClip();
          this.captionFont.drawText(bank, 42, 147, "SP");
          this.bodyText.drawText(bank, 62, 147, new StringBuffer().append(this.gold).append("").toString());
          this.captionFont.drawText(bank, 42, 122, "AP");
          this.bodyText.drawText(bank, 62, 122, new StringBuffer().append("").append(this.activeUnit.getActionPoints()).toString());
          for (int i2 = 2; i2 < 4; i2++) {
            SpriteAtlas.drawSpriteById(bank, 157, 90, 136 + (i2 - 2) * 14);
          }
          // Mode 1 is browsing. Modes 6 and 13 highlight the slot row given by flashFrames (2 or
          // 3). Mode 6 also shows one scroll arrow, chosen by cursorY.
          if (this.mode2 == 1) {
            if (this.cursorY == 1) {
              SpriteAtlas.drawGroup(bank, 15, 85, 42);
              SpriteAtlas.drawSpriteById(bank, 134, 92 - this.animFrame % 3, 45);
              SpriteAtlas.drawSpriteById(bank, 132, 158 + this.animFrame % 3, 45);
            } else if (this.cursorY == 2) {
              SpriteAtlas.drawGroup(bank, 15, 91, 172);
              SpriteAtlas.drawSpriteById(bank, 134, 95 - this.animFrame % 3, 175);
              SpriteAtlas.drawSpriteById(bank, 132, 166 + this.animFrame % 3, 175);
            }
          } else {
            rightLabel = "CANCEL";
            SpriteAtlas.drawGroup(bank, 15, 88, 123 + (this.flashFrames - 2) * 14);
            if (this.mode2 == 6) {
              if (this.cursorY == 2) {
                SpriteAtlas.drawSpriteById(bank, 133, 130, 123 + (this.flashFrames - 2) * 14 - 4 - this.animFrame % 3);
              } else {
                SpriteAtlas.drawSpriteById(bank, 131, 130, 123 + (this.flashFrames - 2) * 14 + 9 + this.animFrame % 3);
              }
            }
          }
          for (int i2 = 2; i2 < 4; i2++) {
            String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
            this.bodyText.drawText(bank, 94, 125 + (i2 - 2) * 14, weaponLabel);
          }
          // styleIndex is reused as the cost shown next to "Cost". It stays 0 for slot kinds not
          // handled below.
          styleIndex = 0;
          // Kind 4 is a part upgrade. Actions 24, 25 and 26 read the head, arm and leg tables for
          // the unit's grade and current slot. Any other action leaves the cost and the bonus at
          // 0.
          if (SLOT_KIND[this.activeAction] == 4) {
            int i2 = 0;
            switch (this.activeAction) {
              case 24:
                styleIndex = Unit.headCosts[this.activeUnit.headSlot];
                i2 = Unit.headTable[this.activeUnit.grade][this.activeUnit.headSlot];
                break;
              case 25:
                styleIndex = Unit.armCosts[this.activeUnit.armSlot];
                i2 = Unit.armTable[this.activeUnit.grade][this.activeUnit.armSlot];
                break;
              case 26:
                styleIndex = Unit.legCosts[this.activeUnit.legSlot];
                i2 = Unit.legTable[this.activeUnit.grade][this.activeUnit.legSlot];
                break;
            }
            this.dropAction.drawText(bank, 95, 188, new StringBuffer().append("+  ").append(i2).toString());
          } else if (SLOT_KIND[this.activeAction] == 1) {
            styleIndex = SLOT_ICON[this.activeAction];
            int costLimit = levelData[this.activeAction];
            if (this.activeUnit.kind == 2 && costLimit > 1) {
              costLimit++;
            }
            if (ammoCosts[this.activeAction] == levelData[this.activeAction]) {
              this.dropAction.drawText(bank, 95, 188, new StringBuffer().append("Dis:  ").append(ammoCosts[this.activeAction]).toString());
            } else {
              this.dropAction.drawText(bank, 95, 188, new StringBuffer().append("Dis:  ").append(ammoCosts[this.activeAction]).append(" - ").append(costLimit).toString());
            }
            this.dropAction.drawText(bank, 95, 198, new StringBuffer().append("Atk:  ").append(attackCounts[this.activeAction]).append(" x ").append(UNIT_ICON[this.activeAction]).toString());
            String ammoLabel = "Ammo: ";
            if (ammo[this.activeAction] == -1) {
              ammoLabel = new StringBuffer().append(ammoLabel).append("/").toString();
            } else {
              ammoLabel = new StringBuffer().append(ammoLabel).append(ammo[this.activeAction]).toString();
            }
            this.dropAction.drawText(bank, 165, 188, ammoLabel);
            String accuracyLabel = "Acc: ";
            // A negative accuracy already prints its own minus sign. Zero gets ";" as a prefix,
            // and positive values get "+".
            if (accuracies[this.activeAction] < 0) {
              accuracyLabel = new StringBuffer().append(accuracyLabel).toString();
            } else if (accuracies[this.activeAction] == 0) {
              accuracyLabel = new StringBuffer().append(accuracyLabel).append(";").toString();
            } else {
              accuracyLabel = new StringBuffer().append(accuracyLabel).append("+").toString();
            }
            accuracyLabel = new StringBuffer().append(accuracyLabel).append(accuracies[this.activeAction]).toString();
            this.dropAction.drawText(bank, 165, 198, accuracyLabel);
          } else if (SLOT_KIND[this.activeAction] == 2) {
            // Kind 2 shows a distance only when it is a single value. A span is not shown for this
            // kind.
            if (ammoCosts[this.activeAction] == levelData[this.activeAction]) {
              this.dropAction.drawText(bank, 95, 188, new StringBuffer().append("Dis:  ").append(ammoCosts[this.activeAction]).toString());
            }
            styleIndex = SLOT_ICON[this.activeAction];
            String ammoLabel = "Ammo: ";
            if (ammo[this.activeAction] == -1) {
              ammoLabel = new StringBuffer().append(ammoLabel).append("/").toString();
            } else {
              ammoLabel = new StringBuffer().append(ammoLabel).append(ammo[this.activeAction]).toString();
            }
            this.dropAction.drawText(bank, 165, 188, ammoLabel);
          } else if (SLOT_KIND[this.activeAction] == 3) {
            styleIndex = SLOT_ICON[this.activeAction];
            // Starts as one empty line, so actions without a description draw nothing.
            String[] feedbackLines = new String[] {""};
            if (this.activeAction == 20) {
              feedbackLines = this.dropAction.wrapText("MOB + 1".toCharArray(), 110);
            } else if (this.activeAction == 23) {
              feedbackLines = this.dropAction.wrapText("AP + 2 upon completion of a turn".toCharArray(), 110);
            } else if (this.activeAction == 21) {
              feedbackLines = this.dropAction.wrapText("Granted an extra move after attack".toCharArray(), 110);
            }
            for (int i2 = 0; i2 < feedbackLines.length; i2++) {
              this.dropAction.drawText(bank, 95, 188 + i2 * 10, feedbackLines[i2]);
            }
          }
          this.captionFont.drawText(bank, 180, 174, "Cost");
          this.bodyText.drawText(bank, 207, 174, new StringBuffer().append(styleIndex).append("").toString());
          this.downAction.drawTextAligned(bank, 175, 25, "UPGRADE", (byte) 1);
          this.captionFont.drawTextAligned(bank, 134, 174, Texts.weaponNames[this.activeAction], (byte) 1);
          this.captionFont.drawText(bank, 93, 159, "Get");
          SpriteAtlas.drawSpriteById(bank, 157, 90, 169);
          bank.resetClip();
          this.captionFont.drawTextAligned(bank, 128, 43, Texts.unitNames[this.activeUnit.kind], (byte) 1);
          i = 1;
          // The purchase confirmation overlays the upgrade screen. cursorY 1 or 2 selects YES or
          // NO.
          if (this.mode2 == 13) {
            SpriteAtlas.drawDialog(bank, 57, 125, 128);
            SpriteAtlas.drawGroup(bank, 14, 95, 164 + (this.cursorY - 1) * 11);
            this.bodyText.drawText(bank, 113, 166, "YES");
            this.bodyText.drawText(bank, 113, 177, "NO");
            this.bodyText.drawTextAligned(bank, 121, 145, "Confirm to buy?", (byte) 1);
          }
          break;
        }
        case 2:
        case 5: {
          rightLabel = "BACK";
          leftLabel = "SELECT";
          this.captionFont.drawTextAligned(bank, 120, 43, "Select Pilot", (byte) 1);
          SpriteAtlas.drawBar(bank, 80, 10, 67, 19);
          bank.resetClip();
          bank.drawImage(91, 32, 58);
          SpriteAtlas.drawSpriteById(bank, 150, 32, 103);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 149, 32, 125);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 150, 32, 175);
          bank.resetClip();
          SpriteAtlas.drawGroup(bank, 10, 81, 107);
          this.activeUnit.drawModel(bank, 31, 54, 167);
          drawUnitStats(bank, 90, 126, this.activeUnit);
          if (this.activeUnit.kind != 0) {
            drawAttributeIcon(bank, 180, 112, this.activeUnit.portrait);
          }
          this.captionFont.drawText(bank, 92, 112, Texts.warriorNames[this.activeUnit.warriorIndex]);
          SpriteAtlas.drawSpriteById(bank, 157, 90, 122);
          this.captionFont.drawText(bank, 92, 164, "Custom Weapons");
          SpriteAtlas.drawSpriteById(bank, 157, 90, 174);
          for (int i2 = 2; i2 < 4; i2++) {
            String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
            this.bodyText.drawText(bank, 92, 178 + (i2 - 2) * 14, weaponLabel);
            SpriteAtlas.drawSpriteById(bank, 157, 90, 188 + (i2 - 2) * 14);
          }
          this.captionFont.drawText(bank, 42, 178, "AP");
          this.bodyText.drawText(bank, 62, 178, new StringBuffer().append("").append(this.activeUnit.getActionPoints()).toString());
          styleIndex = 0;
          // In the pilot grid, columns are 63 pixels apart and rows 12 pixels apart. Mode 5 keeps
          // the cursor box but drops the selection frame, because the launch dialog is open.
          if (this.cursorY >= 1) {
            int i2 = 35 + this.cursorX * 63;
            if (this.mode2 != 5) {
              SpriteAtlas.drawGroup(bank, 14, i2, 61 + (this.cursorY - 1) * 12);
            } else {
              rightLabel = "CANCEL";
            }
            bank.resetClip();
            bank.setColorValue(9478578);
            bank.fillRect(i2 + 5, 65 + (this.cursorY - 1) * 12, 6, 6);
          }
          int costLimit = 0;
          // Deployed units fill a grid of three columns in order. Only deployed units use a cell,
          // so the grid has no gaps. Selected (acted) units get a filled check box and are
          // counted.
          for (int i2 = 0; i2 < 9; i2++) {
            if (this.deployed[i2]) {
              int i3 = 48 + styleIndex % 3 * 63;
              this.bodyText.drawText(bank, i3, 63 + styleIndex / 3 * 12, Texts.unitNames[this.units[i2].kind]);
              if (this.acted[i2]) {
                costLimit++;
                bank.resetClip();
                bank.setColorValue(26334);
                bank.fillRect(i3 - 8, 65 + styleIndex / 3 * 12, 6, 6);
                bank.setColorValue(65535);
                bank.fillRect(i3 - 7, 66 + styleIndex / 3 * 12, 4, 4);
              }
              styleIndex++;
            }
          }
          this.bodyText.drawTextAligned(bank, 50, 106, new StringBuffer().append(costLimit).append(" / ").toString(), (byte) 1);
          // Shows selected / limit. hotkeys is indexed by currentStage.
          this.captionFont.drawTextAligned(bank, 62, 106, new StringBuffer().append("").append(hotkeys[currentStage]).toString(), (byte) 1);
          this.downAction.drawTextAligned(bank, 175, 25, "READY", (byte) 1);
          i = 2;
          if (this.mode2 == 5) {
            SpriteAtlas.drawDialog(bank, 57, 125, 128);
            String[] launchLines = this.bodyText.wrapText("Are you sure to launch?".toCharArray(), 90);
            for (int i2 = 0; i2 < launchLines.length; i2++) {
              this.bodyText.drawTextAligned(bank, 121, 140 + i2 * 10, launchLines[i2], (byte) 1);
            }
            // Launch is offered only when the first unit slot is selected. Otherwise the dialog
            // shows the player's name with a notice instead of YES/NO.
            if (this.acted[0]) {
              SpriteAtlas.drawGroup(bank, 14, 95, 164 + (this.cursorY - 1) * 11);
              this.bodyText.drawText(bank, 113, 166, "YES");
              this.bodyText.drawText(bank, 113, 177, "NO");
            } else {
              launchLines = this.bodyText.wrapText(new StringBuffer().append(this.callSign).append(" have not been selected.").toString().toCharArray(), 100);
              for (int i2 = 0; i2 < launchLines.length; i2++) {
                this.bodyText.drawTextAligned(bank, 121, 155 + i2 * 10, launchLines[i2], (byte) 1);
              }
            }
          }
          break;
        }
        default:
          break;
      }
      // cursorY 0 means the cursor is on the tab row, so arrows flank the current tab, spaced 15
      // pixels per tab.
      if (this.cursorY == 0) {
        SpriteAtlas.drawSpriteById(bank, 134, 31 + i * 15 - this.animFrame % 3, 22);
        SpriteAtlas.drawSpriteById(bank, 132, 51 + i * 15 + this.animFrame % 3, 22);
      }
    }
    drawBanner(bank, leftLabel, rightLabel);
  }

}

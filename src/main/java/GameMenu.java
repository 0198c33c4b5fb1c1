/*
 * Drives the front-end screens chosen by game.getState(): splash, title, main menu, settings,
 * pause, instructions, about and the sound prompt. enterState fills items and title for the new
 * state and works out the scroll layout. tick advances a per-state animation counter, paint hands
 * off to one painter per state, and onKey hands off to one key handler per state; the handlers
 * move selected or pageIndex or call game.setState. items, selected, pageIndex and tick are shared
 * by all of these paths, so enterState has to run before the painters and handlers that read
 * items.
 */
import data.GameData;

public final class GameMenu implements Controller {
  private Game game;
  private Assets resources;
  /**
   * Animation counter; its range depends on the state: splash counts to 21, title wraps at 10,
   * instructions and about wrap at 1000, the other menus at 10000.
   */
  private int tick = 0;

  private String[] items;
  private String title;
  /**
   * Index of the highlighted entry in menu states; in scrolling lists it is the first visible line
   * instead.
   */
  private int selected;
  /**
   * Last key passed to onKey; tick replays it in states 8 and 9. The value -9999 set by
   * clearPendingKey means no key.
   */
  private int pendingKey;
  /**
   * Frames left before the pending key is replayed; onKey sets it to 5.
   */
  private int holdTimer;
  private int listHeight = 0;
  private int visibleRows;

  /**
   * Instruction page shown, 0 to 6, displayed as pageIndex + 1 of 7.
   */
  public int pageIndex;
  /**
   * Working copy of Assets.quality; it is written back only when settings are left with key -7.
   */
  private int quality;

  /**
   * Sound flag captured on entry, compared on leaving settings to decide whether music must be
   * restarted.
   */
  private boolean soundWasOn;
  /**
   * Set by enterState and invalidate; the instructions and about painters draw their static frame
   * only while it is set and then clear it.
   */
  private boolean needsRedraw;

  // sine per degree (0..90), fixed point with 10 fraction bits
  public static final short[] sineTable = new short[] {
      0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
      178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
      350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
      512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
      658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
      784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
      887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
      962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
      1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
      1024 };
  /**
   * Indexed by quality (0 to 2); quality 0 adds an empty name.
   */
  private final String[] qualityNames = new String[] { "", "Normal",
      "High" };

  /**
   * Bitmap fonts built from Assets character and width tables; getHeight() on them drives all row
   * spacing below.
   */
  private ActionTable titleFont = new ActionTable(
      (short) 113, Assets.titleFontChars, (byte) 8,
      Assets.titleFontWidths);
  private ActionTable itemFont = new ActionTable((short) 75,
      Assets.itemFontChars, (byte) 10, Assets.itemFontWidths);
  private ActionTable smallFont = new ActionTable((short) 73,
      Assets.smallFontChars, (byte) 9, Assets.smallFontWidths);
  private ActionTable labelFont = new ActionTable(
      (short) 114, Assets.labelFontChars, (byte) 10, Assets.labelFontWidths);

  public GameMenu(Game game,Assets resources) {
    this.game = game;
    this.resources=resources;
  }

  /**
   * Folds the angle into 0..360, then uses quadrant symmetry over the 0..90 table; the result is
   * sin times 1024. Example: sine(210) takes the third branch and returns -sineTable[30] = -512,
   * that is -0.5. An angle of exactly 360 is not folded and gives -sineTable[0] = 0.
   */
  private static int sine(int angle) {
    while (angle > 360)
      angle -= 360;
    for (; angle < 0; angle += 360)
      ;
    if (angle < 90)
      return sineTable[angle];
    if (angle < 180)
      return sineTable[180 - angle];
    if (angle < 270)
      return -sineTable[angle - 180];
    return -sineTable[360 - angle];
  }

  public final void enterState() {
    game.getImages().createRemappedImage(
        73,
        117,
        new int[] { 13434879, 3489351 },
        new int[] { 16777214, 1 });
    game.getImages().createRemappedImage(75, 115,
        new int[] { 2370871 },
        new int[] { 16777214 });
    game.getImages().createRemappedImage(76, 114,
        new int[] { 2370871 },
        new int[] { 16777214 });
    game.getImages().createRemappedImage(78, 113,
        new int[] { 2370871 },
        new int[] { 16777214 });
    needsRedraw = true;
    soundWasOn = SoundManager.isSoundEnabled();
    // Example: with a font height of 10, listHeight = 240 - 20 - 8 = 212 and visibleRows = (212 -
    // 8) / 12 = 17 lines of 12 px each.
    listHeight = 240 - itemFont.getHeight() * 2
        - 8;
    visibleRows = (listHeight - 8)
        / (itemFont.getHeight() + 2);
    switch (game.getState()) {
    case 3:

      // Start mode 1 is set by the pause menu's back-to-title choice, so RESUME GAME is offered
      // only then. Handlers compare labels by text, so the shifted indexes do not matter.
      if (game.getStartMode() == 1)
        items = (new String[] {
            "RESUME GAME", "NEW GAME", "LOAD GAME", "CONTINUE",
            "SETTINGS", "INSTRUCTIONS", "ABOUT" });
      else
        items = (new String[] {
            "NEW GAME", "LOAD GAME", "CONTINUE", "SETTINGS",
            "INSTRUCTIONS", "ABOUT" });
      // Sound 6 is started on entering state 2, and settings restarts it if it turns sound on, so
      // coming back from title, settings, instructions or about does not replay it.
      if (Game.previousState != 2 && Game.previousState != 4 && Game.previousState != 9
          && Game.previousState != 8)
        SoundManager.play(6, false);
      return;

    case 4:
    case 5:
      items = new String[] { "Sound", "Vibration" };
      // The " Off" suffix marks sound as off; handleSettingsKey toggles and reads only this suffix
      // until the screen is left.
      items[0] = SoundManager.isSoundEnabled() ? items[0]
          : (new StringBuffer().append(items[0]).append(" Off").toString());
      // Appending an empty string leaves the label unchanged.
      items[1] =  new StringBuffer().append(items[1]).append("").toString();
      quality = Assets.quality;
      title = "SETTINGS";
      return;

    case 9:
      // Builds the about text and wraps it to 180 px lines; paintAbout rebuilds the same text on
      // each redraw.
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("Acme Games\nHeart of Mechanics\n");
      stringbuffer.append((new StringBuffer())
          .append(getVersion()).append("\n").toString());
      stringbuffer
          .append("\nProgram by Acme Games.\n(c) Acme Games 2007.\nAll Rights Reserved.\nhttp://corp.acmegames.example");
      items = itemFont.wrapText(
          stringbuffer.toString().toCharArray(),
          180);
      title = "ABOUT";
      return;

    case 8:
      // Entering instructions always restarts at the first page.
      pageIndex = 0;
      items = itemFont.wrapText(GameData.instructionPages[0].toCharArray(), 180);
      title = "INSTRUCTIONS";
      return;

    case 6:
      items = (new String[] { "Resume Game", "Settings",
          "Back to Title" });
      title = "Paused";
      return;

    case 2:
      SoundManager.play(6, false);
      return;
    }
  }



  public final void onHide() {
  }

  public final void invalidate() {
    needsRedraw = true;
  }

  public final void tick() {
    switch (game.getState()) {
    case 1:
      // Splash lasts 21 ticks: the wave runs while tick is below 10, the logo stays still until
      // tick passes 20, then the title state begins.
      tick++;
      if (tick > 20)
        game.setState((byte) 2);
      return;

    case 2:
      // Wraps 0..9; paintTitle shows the prompt while tick is 6 or less, so it blinks on for 7 of
      // every 10 frames.
      tick = ++tick % 10;
      return;

    case 3:
      tick = ++tick % 10000;
      return;
    case 4:
    case 5:
    case 6:
      tick = ++tick % 10000;
      return;
    case 8:
    case 9:
      tick = ++tick % 1000;
      // Key repeat: a key still pending counts down holdTimer, and at zero onKey replays it, which
      // sets holdTimer back to 5, so a held key repeats every 5 ticks until clearPendingKey.
      if (pendingKey != -9999)
        if (holdTimer > 0) {
          holdTimer--;
          if (holdTimer == 0)
            onKey(pendingKey);
          return;
        }
      return;
    case 0: // sound prompt
      return;
    }
  }

  /**
   * States 7 and any unlisted state draw nothing here.
   */
  public final void paint(ImageBank imagebank) {
    switch (game.getState()) {
      case 1:
        paintSplash(imagebank);
        break;
      case 2:
        paintTitle(imagebank);
        break;
      case 3:
        paintMainMenu(imagebank);
        break;
      case 4:
      case 5:
        paintSettings(imagebank);
        break;
      case 6:
        paintPause(imagebank);
        break;
      case 8:
        paintInstructions(imagebank);
        break;
      case 9:
        paintAbout(imagebank);
        break;
      case 0: // sound prompt
        paintSoundPrompt(imagebank);
        break;
      case 7:
      default:
        break;
    }
  }

  private void paintSoundPrompt(ImageBank imagebank) {
    SpriteAtlas.drawCellAt(imagebank, 30,
        0, 0, 0);

    // Centred on x 120 and drawn one line above the vertical middle; handleSoundPrompt takes -6 as
    // yes and -7 as no.
    labelFont.drawAligned(imagebank, 120, 120-labelFont.getHeight(), "Enable Sound?", (byte)1);    
    BattleScreen.drawBanner(imagebank, "Yes", "");
  }

  private void paintSplash(ImageBank imagebank) {
    imagebank.setRgbColor(255, 255, 255);
    imagebank.fillRect(0, 0,
        240, 240);
    // Centres image 0 on the 240 by 240 screen.
    int x = (240 - imagebank.getImageWidth(0)) >> 1;
    int y = (240 - imagebank
        .getImageHeight(0)) >> 1;
    if (tick < 10) {
      // Example: tick 5 gives phase 180, sine(90) = 1024, so amplitude = 8 px. Because the
      // amplitude uses half the phase, it rises from 0 to 8 and falls back as tick goes from 0 to
      // 9.
      int phase = (tick * 360) / 10;
      int amplitude = (8 * sine(phase >> 1)) >> 10;
      for (int row = 0; row < SpriteAtlas.imageHeights[0]; row++) {
        int rowAngle = (row * 360)
            / SpriteAtlas.imageHeights[0];
        // Each row's shift follows a full sine period down the image, moved along by phase, so it
        // stays within plus or minus amplitude pixels.
        int offset = (amplitude * sine(rowAngle + phase)) >> 10;
        // Draws one 1-pixel-high strip per row; the -row offset picks that row of image 0 out of
        // the clip.
        imagebank.drawInClip(0, x + offset, y + row,
            SpriteAtlas.imageWidths[0] + 25, 1, 0, -row);
      }
    }else 
      imagebank.drawImage(0, x, y);
  }

  private void paintTitle(ImageBank imagebank) {
  	imagebank.drawImage(1,0, 0);
    SpriteAtlas.drawSpriteById(imagebank, 142, 0, 187);
    SpriteAtlas.drawSpriteFlipped(imagebank, 142, 240-SpriteAtlas.frameWidths[142], 187, 1);
    
    SpriteAtlas.drawSpriteById(imagebank, 155, (240-SpriteAtlas.frameWidths[155])/2,  (240-SpriteAtlas.frameHeights[155]));
    
    BattleScreen.drawBanner(imagebank, "", "");
    // Draws the prompt over the blank banner only during the visible part of the tick blink.
    if (tick <= 6)
      titleFont.drawAligned(imagebank, 120, 191,
            "PRESS ANY KEY",(byte)1);
  }

  private void paintMainMenu(ImageBank imagebank) {
  	imagebank.drawImage(1,0, 0);
    SpriteAtlas.drawSpriteById(imagebank, 142, 0, 187);
    SpriteAtlas.drawSpriteFlipped(imagebank, 142, 240-SpriteAtlas.frameWidths[142], 187, 1);
    
    SpriteAtlas.drawSpriteById(imagebank, 155, (240-SpriteAtlas.frameWidths[155])/2,  (240-SpriteAtlas.frameHeights[155]));    
    
    titleFont.drawAligned(imagebank, 120, 191,
          items[selected],(byte)1);
    // The previous and next arrows show only when another entry exists on that side, bobbing 0 to
    // 2 px with tick % 3.
    if(selected != 0)
      SpriteAtlas.drawSpriteById(imagebank,
          128, 48-tick % 3, 190);
    if(selected != items.length - 1)
      SpriteAtlas.drawSpriteById(imagebank,
          135, 186+tick % 3, 190);
    BattleScreen.drawBanner(imagebank, "SELECT", "EXIT");
  }

  private void paintSettings(ImageBank imagebank) {
    SpriteAtlas.drawCellAt(imagebank, 30, 0, 0, 0);
    SpriteAtlas.drawCellAt(imagebank, 31, 0, 0, 0);
    SpriteAtlas.drawCellAt(imagebank, 29, 14, 22, 0);
    // Rows sit at y 86 plus selected times (height + 10). The cursor group is 2 px above the
    // selected row; "^" shows unless the first row is selected and "@" unless the second is.
    titleFont.drawAligned(imagebank, 120, 4, "SETTINGS",(byte)1);
    //光标
    SpriteAtlas.drawGroup(imagebank, 15, 75,
        84 + selected * (itemFont.getHeight() + 10));
    // Draws exactly two rows, matching the two entries enterState builds for states 4 and 5.
    for (int i = 0; i < 2; i++)
      itemFont.drawAligned(imagebank, 120, 86 + i * (itemFont.getHeight() + 10),
          items[i], (byte)1);

    //光标
    if (selected != 0)
      smallFont.drawAligned(imagebank, 120, 84
          + selected * (itemFont.getHeight() + 10) - 4
          - (tick % 3), "^", (byte)1);
    //光标
    if (selected != 1)
      smallFont.drawAligned(imagebank, 120, 84
          + selected * (itemFont.getHeight() + 10) + 9
          + (tick % 3), "@", (byte)1);
    BattleScreen.drawBanner(imagebank, "SELECT","CONFIRM");
  }

  private void paintPause(ImageBank imagebank) {
    SpriteAtlas.drawCellAt(imagebank, 30, 0, 0, 0);
    SpriteAtlas.drawCellAt(imagebank, 31, 0, 0, 0);
    SpriteAtlas.drawCellAt(imagebank, 29, 14, 22, 0);
    titleFont.drawAligned(imagebank, 120, 4, "PAUSED",
          (byte)1);
    // Rows are height + 14 apart from y 70, and the cursor group sits 2 px above the selected row.
    SpriteAtlas.drawGroup(imagebank, 15, 28,
        68 + selected * (itemFont.getHeight() + 14));
    for (int i = 0; i < 3; i++)
      itemFont.drawString(imagebank, 38, 70 + i * (itemFont.getHeight() + 14),
          items[i]);

    // The up and down sprites show only when a row exists in that direction, bobbing with tick %
    // 3.
    if (selected != 0)
      SpriteAtlas
          .drawSpriteById(imagebank, 133, 61, 68 + selected
              * (itemFont.getHeight() + 14) - 4
              - (tick % 3));
    if (selected != 2)
      SpriteAtlas
          .drawSpriteById(imagebank, 131, 61, 68 + selected
              * (itemFont.getHeight() + 14) + 10
              + (tick % 3));
    BattleScreen.drawBanner(imagebank, "SELECT","");
  }

  private void paintInstructions(ImageBank imagebank) {
    if (needsRedraw) {
      SpriteAtlas.drawCellAt(imagebank, 30, 0, 0, 0);
      SpriteAtlas.drawCellAt(imagebank, 31, 0, 0, 0);
      BattleScreen.drawBanner(imagebank, "", "BACK");
      titleFont.drawAligned(imagebank, 120, 4, title,
          (byte)1);
      needsRedraw = false;
    }
    SpriteAtlas.drawCellAt(imagebank, 29, 14, 22, 0);
    // The total of 7 pages matches the 0..6 bounds in handleInstructionsKey.
    itemFont.drawAligned(imagebank, 120, 41, (new StringBuffer())
              .append(pageIndex + 1).append("/").append(7)
              .toString(), (byte)1);
    // Page arrows appear only when a previous or next page exists.
    if (pageIndex > 0)
      smallFont.drawString(imagebank, 82 - (tick % 3),
          41, "<");
    if (pageIndex < 6)
      smallFont.drawString(imagebank, 146 + (tick % 3),
          41, ">");
    // The text list and page counter are repainted each frame, and the frame only when needsRedraw
    // is set; the list starts at line selected.
    paintScrollList(imagebank, 22, 52, 90);
  }

  private void paintAbout(ImageBank imagebank) {
    if (needsRedraw) {
      SpriteAtlas.drawCellAt(imagebank, 30, 0, 0, 0);
      SpriteAtlas.drawCellAt(imagebank, 31, 0, 0, 0);
      SpriteAtlas.drawCellAt(imagebank, 29, 14, 22, 0);
      BattleScreen.drawBanner(imagebank, "", "BACK");
      // The whole about screen, list included, is drawn only while needsRedraw is set.
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("Acme Games\nHeart of Mechanics\n");
      stringbuffer.append((new StringBuffer())
          .append(getVersion()).append("\n").toString());
      stringbuffer
          .append("\nProgram by Acme Games.\n(c) Acme Games 2007.\nAll Rights Reserved.\nhttp://corp.acmegames.example");
      items = itemFont.wrapText(
          stringbuffer.toString().toCharArray(),
          180);
      paintScrollList(imagebank, 22, 58, 90);
      titleFont.drawAligned(imagebank, 120, 4, title,
          (byte)1);
      needsRedraw = false;
    }
  }

  private void paintScrollList(ImageBank imagebank, int x, int y,
      int height) {
    // Draws at most visibleRows lines, starting at selected, each height + 2 apart and inset 4 px
    // from x and y.
    for (int line = selected; line < selected + visibleRows
        && line < items.length; line++) {
      itemFont.drawString(imagebank, x + 4, y + 4 + (line - selected)
          * (itemFont.getHeight() + 2), items[line]);
    }

    // Scroll arrows at x 230 appear only when the text is longer than one screen. The down arrow
    // hides at the last start line, items.length - visibleRows, the same bound handleAboutKey
    // uses.
    if (items.length > visibleRows) {
      if (selected != 0)
        SpriteAtlas.drawSpriteById(imagebank, 19,
            230, y + 2);
      if (selected != items.length - visibleRows)
        SpriteAtlas.drawSpriteById(imagebank, 20,
            230, y + height - 10);
    }
  }

  public final void clearPendingKey() {
    pendingKey = -9999;
  }

  public final void onKey(int keyCode) {
    pendingKey = keyCode;
    // Every key arms the repeat timer used by tick in states 8 and 9.
    holdTimer = 5;
    switch (game.getState()) {
    case 1:
      break;
    // Any key leaves the title for the main menu.
    case 2://'\002'
      game.setState((byte) 3);
      break;
    case 3:
      handleMainKey(keyCode);
      break;
    // States 4 and 5 share one handler; it tells them apart on exit.
    case 4://'\004'      
      
    case 5://'\005'
      handleSettingsKey(keyCode);
      break;
    case 6://'\006'      
      handlePauseKey(keyCode);
      break;
    case 8://'\b'
      handleInstructionsKey(keyCode);
      break;
    case 9://'\t'
      handleAboutKey(keyCode);
      break;
    case 0:
      handleSoundPrompt(keyCode);
      break;
      
    } 
  }
  
  /**
   * Key -7 turns sound off and -6 turns it on, both saved through setSoundEnabled, then the splash
   * begins; other keys are ignored.
   */
  private void handleSoundPrompt(int keyCode){
    switch (keyCode) {
    case -7:
      SoundManager.setSoundEnabled(false);      
      game.setState((byte) 1);
      break;
    case -6:

      SoundManager.setSoundEnabled(true);      
      game.setState((byte) 1);
      break;
    }
  }

  private void handleMainKey(int keyCode) {
    String s;
    switch (keyCode) {
    case -4:
    case 54:
      if (selected < items.length - 1)
        selected++;
      return;

    case -3:
    case 52:
      if (selected > 0)
        selected--;
      return;

    case 53:
    case -5:
    case -6:
      s = items[selected];
      
      // Start mode 2 resumes the running game without the intro; state 11 then takes over.
      if (s.equals("RESUME GAME")) {
        game.setStartMode((byte) 2);
        BattleScreen.introPending = false;
        game.setState((byte) 11);
        return;
      }
      // Start mode 0 with introPending set starts a fresh game.
      if (s.equals("NEW GAME")) {
        game.setStartMode((byte) 0);
        BattleScreen.introPending = true;
        game.setState((byte) 11);
        return;
      }      
      if (s.equals("CONTINUE")){
        // Acts only when the first byte of record 1 in store "i" is 1; otherwise selecting
        // CONTINUE does nothing. BattleScreen reads continueRequested after state 11 begins.
        if(SaveStore.readRecord("i", 1)[0]  == 1){
          BattleScreen.introPending = false;   
          game.setState((byte) 11);
          BattleScreen.continueRequested = true;
        }
      }
      
      // Same pattern as CONTINUE, using store "s" and loadRequested.
      if (s.equals("LOAD GAME"))
        if(SaveStore.readRecord("s", 1)[0]  == 1){
          BattleScreen.introPending = false;   
          game.setState((byte) 11);            
          BattleScreen.loadRequested = true;
        }
      // Submenus are entered by label, so both item lists map to the same states.
      if (s.equals("SETTINGS"))
        game.setState((byte) 4);
      else if (s.equals("INSTRUCTIONS"))
        game.setState((byte) 8);
      else if (s.equals("ABOUT"))
        game.setState((byte) 9);
      return;

    case -7:
      game.exit();
      return;
    }
  }

  private void handleSettingsKey(int keyCode) {
    switch (keyCode) {
    case -2:
    case 56:
      if (selected < items.length - 1)
        selected++;
      return;

    case -1:
    case 50:
      if (selected > 0)
        selected--;
      return;

    case 53:
    case -5:
    case -6:
      if (selected == 0) {
        // Toggles only the label; SoundManager is changed when the screen is left with -7.
        if (items[0].endsWith(" Off")) {
          items[0] = "Sound On";
          return;
        } else {
          items[0] = "Sound Off";
          return;
        }
      }      
      // Entry 1 (vibration) has no action.
      if (selected == 1)
        return;
      else if (selected == 2) {
        // Cycles quality 0 to 1 to 2 and back to 0.
        quality = (quality + 1) % 3;
        items[2] = (new StringBuffer()).append(
            "Quality ").append(qualityNames[quality]).toString();
        return;
      } else {
        return;
      }

    case -7:
         // Applies the label choice only when it differs from the current SoundManager flag, so no
         // extra store write happens when nothing changed.
         boolean soundOn = SoundManager.isSoundEnabled();
         if (!soundOn && !items[0].endsWith(" Off"))
           SoundManager.setSoundEnabled(true);
         else if (soundOn && items[0].endsWith(" Off"))
           SoundManager.setSoundEnabled(false);
       
      // Quality is committed to Assets only on exit, then applySettings is called.
      Assets.quality = quality;
      Assets.applySettings();      
      switch (game.getState()) {
      case 4:
        // Example: sound was off on entry and the label now reads "Sound On", so the flags differ
        // and sound is on, and title music 6 restarts before returning to the main menu.
        if (soundWasOn != SoundManager.isSoundEnabled()
            && SoundManager.isSoundEnabled())
          SoundManager.play(6, false);
        game.setState((byte) 3);
        return;

      case 5:
        // From the pause menu, battle music restarts instead, and control returns to the pause
        // menu.
        if (soundWasOn != SoundManager.isSoundEnabled()
            && SoundManager.isSoundEnabled())
          BattleScreen.playBattleMusic();
        game.setState((byte) 6);
        return;
      }
      return;
    }
    return;
  }

  private void handlePauseKey(int keyCode) {
    switch (keyCode) {
    case -2:
    case 56:
      if (selected < items.length - 1)
        selected++;
      return;

    case -1:
    case 50:
      if (selected > 0)
        selected--;
      return;

    case 53:
    case -5:
    case -6:
      // 0 resumes with start mode 2. 1 opens settings as state 5, so leaving it returns here. 2
      // goes to the title with start mode 1, so the main menu offers RESUME GAME.
      if (selected == 0) {
        game.setStartMode((byte) 2);
        game.setState((byte) 11);
      } else if (selected == 1)
        game.setState((byte) 5);
      else if (selected == 2) {
        game.setStartMode((byte) 1);
        game.setState((byte) 3);
      }
      return;
    }
  }

  private void handleInstructionsKey(int keyCode) {
    switch (keyCode) {
    case -4:
    case 54:
      // The page is clamped to 0..6 without wrapping; the current page is rewrapped even when the
      // bound stops the move.
      if (pageIndex < 6)
          pageIndex++;
      items = itemFont.wrapText(GameData.instructionPages[pageIndex].toCharArray(), 180);
      break;

    case -3:
    case 52:
      if (pageIndex > 0)
        pageIndex--;
      items = itemFont.wrapText(GameData.instructionPages[pageIndex].toCharArray(), 180);
      break;

    case -7:
      game.setState((byte) 3);
      break;
    }
  }

  private void handleAboutKey(int keyCode) {
    switch (keyCode) {
    case -2:
    case 56:
      // Scrolling stops when the last line reaches the bottom row: the largest start line is
      // items.length - visibleRows.
      if (selected < items.length - visibleRows)
        selected++;
      return;

    case -1:
    case 50:
      if (selected > 0)
        selected--;
      return;

    case -7:
      game.setState((byte) 3);
      return;
    }
  }

  private String getVersion() {
    String s = game
        .readAppProperty("MIDlet-Version");
    // Uses the application version property only when its second character is '.': "1.0.3" is
    // returned as is, while "10.1" or a null value gives an empty string.
    if (s != null && !s.trim().equals("") && s.length() >= 2
        && s.charAt(1) == '.')
      return (new StringBuffer()).append("").append(s)
          .toString();
    else
      return "";
  }


}

/*
 * Runs the game's main loop on its own thread, drawing from one shared state code. Each pass of
 * run does three things: it turns a pending pause request into the pause prompt, steps the state
 * machine in updateState, then repaints and waits for paint to finish. Each pass lasts at least 50
 * ms. The state codes chain startup (0), brand logos (5), menus (10/110), a progress screen (20),
 * gameplay (100), the pause prompt (4) and the return to the main menu (40). Key callbacks set
 * action bit masks that the loop reads through the key helpers. The class also stores settings and
 * progress in a record store, loads localized strings, wraps text, and offers drawing and geometry
 * helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends GameCanvas implements Runnable, CommandListener {
   public static Graphics gfx = null;
   /**
    * Action masks that must arrive in this order while a menu is shown in state 10; matching all
    * seven toggles cheatActive.
    */
   public static final int[] cheatSequence = new int[]{4, 8, 4, 4, 8, 8, 16384};
   /**
    * How many entries of cheatSequence have matched so far; any mismatching key sends it back to
    * 0.
    */
   public static int cheatIndex;
   /**
    * Action mask of the newest press, set by keyPressed; updateState sets it to -1 once it has
    * compared the key against cheatSequence.
    */
   public static int lastKey;
   public static boolean cheatActive = false;
   private boolean soundOn;
   /**
    * Pause request; at the start of the next pass, run hands it to applyPause, which clears it.
    */
   public static boolean paused;
   /**
    * The loop in run continues while this is true; stopRunning clears it, and run then calls quit.
    */
   public static boolean running;
   /**
    * While true, run skips both the update and the repaint but keeps its frame timing.
    */
   public static boolean hidden;
   /**
    * When not -1, leaving the pause prompt back to menu state 10 starts a sound again.
    */
   public static int pendingSound = -1;
   public static boolean soundEnabled = false;
   public static boolean firstLaunch = true;
   public static GameLevel gameplay;
   public static Display display;
   public static Main midlet;
   public static GameMidlet instance;
   /**
    * Tick clock, raised once at the end of each updateState pass that throws nothing; it times the
    * logos, the blinking prompt and the level timer.
    */
   public static int frameCounter;
   /**
    * frameCounter value when the current brand logo appeared.
    */
   public static int loadFrame;
   public static FrameImage[] uiSprites;
   public static FrameImage cursorSprite;
   public static FrameImage arrowUpSprite;
   public static FrameImage arrowDownSprite;
   public static int fontIndex;
   /**
    * State machine code read by updateState and paint; it stays -1 until run sets it to 0.
    */
   public static int state = -1;
   /**
    * State to return to when a key dismisses the pause prompt (state 4).
    */
   public static int previousState;
   public static String[] levelNames;
   /**
    * Which brand logo, 0 to 2, is loaded and drawn.
    */
   private static int loadStep;
   private static FrameImage brandLogo0;
   private static FrameImage brandLogo2;
   private static FrameImage brandLogo1;
   public static FrameImage counterIcon;
   public static boolean demoMode;
   public static int demoLevel;
   public static String demoUrl;
   public static boolean upsellEnabled;
   public static int upsellLevel;
   public static String upsellUrl;
   public static boolean vibrationOn;
   public MenuScreen languageMenu;
   public String[] translations;
   /**
    * 0 means no progress screen, 1 means a level is loading and 2 means a level is being released;
    * any nonzero value makes paint draw the progress screen first.
    */
   public static int screenType;
   /**
    * Number of steps in the progress bar; screenPosition is how many of them are drawn as filled.
    */
   public static int screenLength;
   public static int screenPosition;
   public static String[] screenLabels;
   /**
    * Swaps the left and right soft key sides in drawFooter, drawSoftLabels and keyPressed.
    */
   public static boolean mirrored;
   public static MenuScreen currentMenu;
   public static MenuScreen mainMenu;
   public static MenuScreen newGameMenu;
   public static MenuScreen settingsMenu;
   public static MenuScreen quitMenu;
   public static MenuScreen startMenu;
   public static MenuScreen inGameMenu;
   public static MenuScreen continuePrompt;
   public static MenuScreen endMenu;
   public static MenuScreen confirmMenu;
   public static MenuScreen continueMenu;
   public static MenuScreen helpMenu;
   public static MenuScreen levelMenu;
   public static MenuScreen aboutMenu;
   public static MenuScreen retryMenu;
   public static MenuScreen leaveMenu;
   /**
    * Contents of record 1; byte 0 is read as the highest level reached.
    */
   public static byte[] saveData = new byte[3];
   public static String[] strings;
   /**
    * Actions currently held: keyPressed ORs bits in, keyReleased clears them, and consumeAnyKey or
    * clearKeys empties the whole mask.
    */
   public static int keysDown;
   /**
    * Actions pressed since the last consume; consumeKeyPressed clears the whole mask on its first
    * match.
    */
   public static int keysPressed;
   /**
    * Action of the last release; together with repeatTicks it lets isKeyRepeat spot a quick second
    * press of the same key.
    */
   public static int lastKeyReleased = 0;
   public static int repeatTicks = 0;
   public static boolean repeatLatched = false;
   /**
    * True from a press until its first isKeyTriggered report, so the first repeat waits 400 ms
    * instead of 80.
    */
   public static boolean keyHeld;
   /**
    * Milliseconds before isKeyTriggered may report again; updateState lowers it by 50 each pass.
    */
   public static int keyCooldown;
   /**
    * Nonzero while loading; paint then draws renderLoading, and states 5, 10 and 110 ignore input.
    */
   public static int loadMode;
   /**
    * Time of the last accepted press; keyPressed drops any press that comes within
    * GameCanvas.keyInterval of it.
    */
   private long lastKeyTime = 0L;
   public static int fadeStep;
   /**
    * Single slot saved by setClipRect for restoreClip, so a nested setClipRect overwrites the
    * outer saved clip.
    */
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;

   /**
    * Stores this canvas, the MIDlet and the Display in statics so the static helpers can reach
    * them, then makes the canvas current; the thread starts last because run needs instance for
    * repaintScreen.
    */
   public GameMidlet(Main main) {
      midlet = main;
      instance = this;
      display = Display.getDisplay(main);
      display.setCurrent(this);
      (new Thread(this)).start();
   }

   /**
    * The loop goes on until running is cleared, then quits the MIDlet.
    */
   public final void run() {
      running = true;
      state = 0;

      while(running) {
         long frameStart = System.currentTimeMillis();

         try {
            if(paused) {
               applyPause();
            }

            if(!hidden) {
               updateState();
               repaintScreen();
            }

            long elapsed;
            // Frame pacing: if a pass took 12 ms, the thread sleeps 38 ms; a pass of 50 ms or more
            // goes straight on. Exceptions are swallowed so that one bad frame does not end the
            // loop.
            if((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
               Thread.sleep(50L - elapsed);
            }
         } catch (Exception e) {
         }
      }

      quit();
   }

   /**
    * Runs once per pass: it updates the key timers and the cheat matcher, then does the work of
    * the current state; any exception skips the rest of the pass, including the frameCounter
    * increment.
    */
   private void updateState() {
      try {
         // Passes since the last key release, read by isKeyRepeat.
         ++repeatTicks;
         if(this.soundOn && screenType == 0 && state != 4) {
            this.soundOn = 0 == GameCanvas.runSoundCommandSimple(2);
         }

         // Cooldowns count down in 50 ms steps; for example, 80 becomes 30 and then 0 two passes
         // later.
         if(keyCooldown > 0) {
            keyCooldown = Math.max(0, keyCooldown - 50);
         }

         // Cheat input is only checked in menu state 10, outside debug mode and on menus whose
         // flags is not 2. A mismatching key resets the count but does not itself count as the
         // first entry, so that key must be pressed again.
         if(!DebugFlags.isDebugMode() && state == 10 && currentMenu.flags != 2 && lastKey != -1) {
            if(lastKey == cheatSequence[cheatIndex]) {
               ++cheatIndex;
               if(cheatIndex >= cheatSequence.length) {
                  cheatIndex = 0;
                  clearKeys();
                  cheatActive = !cheatActive;
               }
            } else {
               cheatIndex = 0;
            }

            lastKey = -1;
         }

         switch(state) {
         case 0:
            this.initGame();
            break;
         case 4:
            // Any held key closes the pause prompt and restores the state saved by applyPause.
            if(consumeAnyKey()) {
               clearKeys();
               state = previousState;
               // Draws the level into the cached Graphics once and sets showCounter, so a menu
               // over the level has a fresh frame beneath it.
               if((state == 110 || state == 10) && gameplay != null) {
                  gameplay.paint(gfx);
                  GameLevel.showCounter = true;
               }

               // Returning to gameplay undoes the cutscene flag that applyPause set, unless the
               // level is in observing mode.
               if(previousState == 100 && gameplay != null) {
                  GameLevel.showCounter = true;
                  if(!GameLevel.observing) {
                     gameplay.cutscene = false;
                  }

                  // Rebases timerStart so that timeLimit - (frameCounter - timerStart) equals
                  // timeLeft again, which keeps the frames spent paused out of the level
                  // clock.
                  GameLevel.timerStart = frameCounter + GameLevel.timeLeft - GameLevel.timeLimit;
               }

               if(pendingSound != -1 && previousState == 10 && !GameLevel.paused && currentMenu != confirmMenu) {
                  GameCanvas.runSoundCommand(3, new int[]{65562});
               }
            }
            break;
         case 5:
            // Brand logos step only while no loading overlay is shown.
            if(!isLoading()) {
               this.advanceBrandLogos();
            }
            break;
         case 10:
         case 110:
            if(!isLoading()) {
               currentMenu.handleInput();
            }
            break;
         case 20:
            // The progress screen moves on by one loading or releasing step per pass.
            handleScreenAction();
            break;
         case 40:
            // Drops the level and opens the main menu with its first item selected.
            gameplay = null;
            showScreen(mainMenu);
            state = 10;
            currentMenu.selectedIndex = 0;
            break;
         case 100:
            // One gameplay tick per pass.
            gameplay.update();
            break;
         default:
            break;
         }

         ++frameCounter;
      } catch (Exception e) {
      }

   }

   /**
    * Picks what to draw from screenType, loadMode and state, in that order of priority; drawing
    * errors are swallowed so the GameCanvas paint still runs afterwards.
    */
   public final void paint(Graphics g) {
      // Keeps the first Graphics in gfx so that updateState can draw the level outside a paint
      // call.
      if(gfx == null) {
         gfx = g;
      }

      try {
         if(screenType != 0) {
            drawScreen(g);
         } else if(isLoading()) {
            renderLoading(g);
         } else {
            switch(state) {
            case 4:
               fillScreen(g, 1133966);
               g.setColor(16777215);
               // Subtraction binds tighter than >>, so this is (screenHeight - TextRenderer.fontHeights[fontIndex]) / 2.
               // For example, (208 - 12) >> 1 = 98.
               TextRenderer.drawText(2, g, strings[39], screenWidth >> 1, screenHeight - TextRenderer.fontHeights[fontIndex] >> 1, 14, Graphics.TOP | Graphics.HCENTER);
               break;
            case 5:
               drawLoadScreen(g);
               break;
            case 10:
            case 110:
               currentMenu.render(g);
               break;
            case 20:
               drawScreen(g);
               break;
            case 40:
               fillScreen(g, 0);
               // Falls back to "..." while no string table is loaded.
               TextRenderer.drawText(fontIndex, g, strings == null?"...":strings[38], screenWidth >> 1, screenHeight - TextRenderer.fontHeights[fontIndex] >> 1, Graphics.TOP | Graphics.HCENTER);
               break;
            case 100:
               gameplay.paint(g);
            }
         }
      } catch (Exception e) {
      }

      super.paint(g);
   }

   /**
    * Runs at state 0: it links MenuScreen to this canvas, loads the soft key sprites and saved
    * records, reads the soft key side setting, then picks the language, which opens the first
    * menu.
    */
   private void initGame() {
      MenuScreen.game = this;
      // Splits one image into three frames; drawFooter uses them as soft key icons.
      uiSprites = (new FrameImage(65547)).split(3);
      initRecords();
      String value;
      // The soft key sides are swapped only when the property is exactly "1" after trimming.
      if((value = getAppProperty("ms-skPos")) != null) {
         mirrored = value.equals("1");
      }

      this.loadLanguage();
   }

   /**
    * Starts loading the current level. It stops sound, drops any old level, and shows progress
    * screen type 1 with position 0 and length 10. handleScreenAction then calls gameplay.load on
    * each pass until the bar is full.
    */
   public static void startLevel() {
      ResourceCache.reset();
      fontIndex = 0;
      GameCanvas.runSoundCommandSimple(1);
      if(gameplay != null) {
         gameplay = null;
         System.gc();
      }

      // Collects garbage even when no old level existed, before the new GameLevel is created.
      System.gc();
      state = 20;
      resetScreenState();
      setScreenLength(10);
      gameplay = new GameLevel();
   }

   /**
    * Stops sound, then tells the platform the MIDlet is finished.
    */
   public static void quit() {
      GameCanvas.runSoundCommandSimple(1);
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Unloads the level and drops the reference so its memory can be collected.
    */
   public static void releaseGame() {
      GameCanvas.runSoundCommandSimple(1);
      if(gameplay != null) {
         gameplay.unload();
         gameplay = null;
         System.gc();
      }

      System.gc();
   }

   /**
    * Fills only the current clip rectangle, not the whole canvas.
    */
   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
   }

   /**
    * Loads the cursor sprite, makes sure the record store exists, reads the sound setting (record
    * 0) and progress (record 1), and starts play at the highest level reached.
    */
   private void initRecords() {
      cursorSprite = new FrameImage(65545);
      GameCanvas.runSoundCommandSimple(0);
      ensureRecordStore();
      readRecord(0);
      readRecord(1);
      GameLevel.highestLevel = saveData[0];
      GameLevel.levelIndex = GameLevel.highestLevel;
   }

   /**
    * Loads the logo for loadStep from "brand<n>.png" and shows it in state 5. A missing resource
    * or a failed decode skips the rest of the logos through endBrandLogos.
    */
   public final void loadBrandLogo() {
      boolean failed = false;

      try {
         byte[] data = ResourceCache.loadRawResource("brand" + loadStep + ".png");
         switch(loadStep) {
         case 0:
            if(data != null) {
               brandLogo0 = new FrameImage(data);
            }

            if(brandLogo0 == null) {
               failed = true;
            }
            break;
         case 1:
            // Each step drops the previous logo before decoding the next, so at most one is held.
            // Any failure falls back to endBrandLogos, which drops all three.
            brandLogo0 = null;
            System.gc();
            if(data != null) {
               brandLogo1 = new FrameImage(data);
            }

            if(brandLogo1 == null) {
               failed = true;
            }
            break;
         case 2:
            brandLogo1 = null;
            System.gc();
            if(data != null) {
               brandLogo2 = new FrameImage(data);
            }

            if(brandLogo2 == null) {
               failed = true;
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
         failed = true;
      }

      if(failed) {
         endBrandLogos();
      } else {
         if(state != 5) {
            state = 5;
         }

         // Only step 0 resets the timer here; advanceBrandLogos resets it itself after steps 1 and
         // 2.
         if(brandLogo0 != null) {
            loadFrame = frameCounter;
         }

         // Clears keys so the press that moved to this logo does not also skip it.
         clearKeys();
      }
   }

   /**
    * Logos 0 and 1 move on after more than 30 passes (31 passes, at least 1.55 s) or a press of
    * action 16 or 64. The last logo loops its sound and waits for any key, then loads the sprites
    * and fonts and opens the main menu.
    */
   private void advanceBrandLogos() {
      if(loadStep == 2) {
         if(!GameCanvas.isSoundPlaying()) {
            GameCanvas.playSoundId(65562);
         }

         if(consumeAnyKey()) {
            endBrandLogos();
            loadSprites();
            showScreen(mainMenu);
            return;
         }
      } else if(frameCounter - loadFrame > 30 || consumeKeyPressed(16) || consumeKeyPressed(64)) {
         if(loadStep < 2) {
            ++loadStep;
            this.loadBrandLogo();
            loadFrame = frameCounter;
         }
      }

   }

   /**
    * Drops all three logos and loads the counter icon the first time only.
    */
   private static void endBrandLogos() {
      brandLogo0 = brandLogo1 = brandLogo2 = null;
      System.gc();
      if(counterIcon == null) {
         byte[] data = ResourceCache.loadRawResource("a.png");
         counterIcon = new FrameImage(data);
      }

   }

   /**
    * Centers each logo; for example, on a 240-wide screen a 100-wide logo starts at (240 - 100) >>
    * 1 = 70. Only the last logo shows the prompt and, in demo mode, an extra line; the others show
    * soft key icon mask 2.
    */
   private static void drawLoadScreen(Graphics g) {
      fillScreen(g, 1133966);
      switch(loadStep) {
      case 0:
         if(brandLogo0 != null) {
            brandLogo0.draw(g, screenWidth - brandLogo0.width >> 1, screenHeight - brandLogo0.height >> 1);
         }
         break;
      case 1:
         if(brandLogo1 != null) {
            brandLogo1.draw(g, screenWidth - brandLogo1.width >> 1, screenHeight - brandLogo1.height >> 1);
         }
         break;
      case 2:
         if(brandLogo2 != null) {
            brandLogo2.draw(g, screenWidth - brandLogo2.width >> 1, screenHeight - brandLogo2.height >> 1);
         }

         // The prompt blinks: shown for 5 passes, hidden for 5.
         if(frameCounter % 10 < 5) {
            TextRenderer.drawText(2, g, strings[39], screenWidth >> 1, promptY, 14, Graphics.TOP | Graphics.HCENTER);
         }

         if(demoMode) {
            TextRenderer.drawText(2, g, strings[85], screenWidth >> 1, midY, 14, Graphics.TOP | Graphics.HCENTER);
         }
      }

      if(loadStep != 2) {
         drawSoftKeys(g, 2);
      }

   }

   /**
    * Opens the start menu with item 1 (the second of the yes/no pair) selected.
    */
   public static void showStartMenu() {
      if(!GameCanvas.preloadFonts) {
         TextRenderer.applyFont(fontIndex);
      }

      showScreen(startMenu);
      currentMenu.selectedIndex = 1;
   }

   /**
    * With no language property, it loads "lang.dat". A value other than "1" is taken as the name
    * of the file to load. The value "1" reads "multi.dat" and shows a language menu. If reading
    * "multi.dat" fails, no menu is shown and state stays 0.
    */
   private void loadLanguage() {
      String value;
      if((value = getAppProperty("ms-multiLang")) != null) {
         if(!value.equals("1")) {
            this.loadLanguageFile(value);
            showStartMenu();
            return;
         }

         try {
            byte[] data = ResourceCache.loadRawResource("multi.dat");
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            // Layout: an int count, then count UTF names, then count UTF strings stored in
            // translations with the same index as names.
            int count = input.readInt();
            String[] names = new String[count];
            this.translations = new String[count];

            int i;
            for(i = 0; i < count; ++i) {
               names[i] = input.readUTF();
            }

            for(i = 0; i < count; ++i) {
               this.translations[i] = input.readUTF();
            }

            this.languageMenu = new MenuScreen("", names, 0);
            byteStream.close();
            input.close();
            System.gc();
            showScreen(this.languageMenu);
            TextRenderer.loadFont(2);
            return;
         } catch (Exception e) {
            return;
         }
      }

      this.loadLanguageFile("lang.dat");
      showStartMenu();
   }

   /**
    * Loads the string table and then builds the menus, which need that table. The "/" prefix makes
    * the path absolute for getResourceAsStream.
    */
   public final void loadLanguageFile(String fileName) {
      loadStrings("/" + fileName);
      String version = getAppProperty("MIDlet-Version");
      int marker;
      // Replaces the first '^' in string 25 (the about text) with the MIDlet version; for example,
      // with version "X", "Ver ^" becomes "Ver X".
      if((marker = strings[25].indexOf('^')) != -1) {
         strings[25] = strings[25].substring(0, marker) + version + strings[25].substring(marker + 1);
      }

      if(GameCanvas.preloadFonts) {
         TextRenderer.loadFont(2);
      }

      this.initMenus();
   }

   private static void resetScreenState() {
      if(screenLabels != null) {
         screenLabels = null;
      }

      setScreenType(1);
   }

   /**
    * Stops sound and sets the bar to 0 of 0 for the new screen type.
    */
   private static void setScreenType(int type) {
      GameCanvas.runSoundCommand(1, null);
      screenType = type;
      screenLength = 0;
      screenPosition = 0;
   }

   private static void setScreenLength(int length) {
      applyScreenLength(length, false);
   }

   /**
    * With complete false, the bar shows the old length as its position, so going from length 10 to
    * 20 leaves 10 of 20 filled. With complete true, it fills the bar. Either way it repaints at
    * once.
    */
   private static void applyScreenLength(int length, boolean complete) {
      if(!complete) {
         screenPosition = screenLength;
      }

      screenLength = length;
      if(complete) {
         screenPosition = screenLength;
      }

      repaintScreen();
   }

   /**
    * Type 1 calls gameplay.load each pass until the bar is full, then hides the bar, starts
    * gameplay (state 100) and plays a sound. Type 2 calls releaseGame until the bar is full, then
    * reloads the sprites, rebuilds the main menus and shows the main menu.
    */
   private static void handleScreenAction() {
      if(screenType == 1) {
         if(screenPosition < screenLength) {
            gameplay.load();
            GameLevel.showCounter = true;
            repaintScreen();
         } else {
            clearScreen();
            state = 100;
            GameCanvas.playSoundId(65563);
         }
      } else if(screenType == 2) {
         if(screenPosition < screenLength) {
            releaseGame();
            repaintScreen();
         } else {
            clearScreen();
            currentMenu.selectedIndex = 0;
            loadSprites();
            initMainMenus();
            showScreen(mainMenu);
         }
      }

   }

   private static void clearScreen() {
      screenType = 0;
      clearKeys();
   }

   /**
    * Draws the label and an outlined bar. With a width of 240, the outline starts at x 40 and is
    * 160 wide. The fill grows 240 * 2 / (3 * 10) = 16 pixels per step when the length is 10, so
    * position 5 fills 79 pixels; integer division truncates the step.
    */
   private static void drawScreen(Graphics g) {
      fillScreen(g, 1133966);
      g.setColor(16777215);
      if(screenType == 1) {
         TextRenderer.drawText(2, g, levelNames[GameLevel.levelIndex], screenWidth / 2, screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER);
      } else if(screenType == 2) {
         TextRenderer.drawText(2, g, getString(38), screenWidth / 2, screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER);
      }

      g.setColor(3162987);
      g.drawRect(screenWidth / 6, screenHeight * 9 / 10, screenWidth * 2 / 3, 6);
      g.setColor(10206716);
      if(screenPosition != 0) {
         g.fillRect(screenWidth / 6 + 1, screenHeight * 9 / 10 + 1, screenWidth * 2 / (3 * screenLength) * screenPosition - 1, 5);
      }

   }

   /**
    * Limits a value's size to limit and keeps its sign: (-15, 10) gives -10, and (7, 10) gives 7.
    */
   private static int clampSigned(int value, int limit) {
      if(value < 0) {
         return Math.max(value, -limit);
      } else {
         return value > 0?Math.min(value, limit):value;
      }
   }

   public static void drawSoftKeys(Graphics g, int keys) {
      drawFooter(g, keys, 0, 0);
   }

   /**
    * Bit 1 draws frame 2 on the right, or else bit 4 draws frame 1 on the left, so bit 1 wins when
    * both are set; bit 2 draws frame 0 on the left. mirrored swaps the sides, and every position
    * uses the size of frame 0.
    */
   public static void drawFooter(Graphics g, int keys, int offsetX, int offsetY) {
      int leftX = 1 + offsetX;
      int rightX = screenWidth - uiSprites[0].width - 1 - offsetX;
      int y = screenHeight - uiSprites[0].height - 1 - offsetY;
      if((keys & 1) != 0) {
         uiSprites[2].draw(g, mirrored?leftX:rightX, y);
      } else if((keys & 4) != 0) {
         uiSprites[1].draw(g, mirrored?rightX:leftX, y);
      }

      if((keys & 2) != 0) {
         uiSprites[0].draw(g, mirrored?rightX:leftX, y);
      }

   }

   /**
    * Side effect: this sets the shared fontIndex to 0. Bit 1 puts rightLabel on the right edge and
    * bit 2 puts leftLabel on the left, both swapped when mirrored.
    */
   public static void drawSoftLabels(Graphics g, int keys, String rightLabel, String leftLabel) {
      fontIndex = 0;
      int y = screenHeight - TextRenderer.fontHeights[fontIndex] - 1;
      if((keys & 1) != 0) {
         TextRenderer.drawText(fontIndex, g, rightLabel, mirrored?1:screenWidth - TextRenderer.textWidth(fontIndex, rightLabel) - 1, y, Graphics.TOP | Graphics.LEFT);
      }

      if((keys & 2) != 0) {
         TextRenderer.drawText(fontIndex, g, leftLabel, mirrored?screenWidth - TextRenderer.textWidth(fontIndex, leftLabel) - 1:1, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Reads the upsell and demo levels from app properties (a nonzero number turns each feature on
    * and loads its link), then builds every menu from the string table. Integer.valueOf throws on
    * a value that is not a number.
    */
   private void initMenus() {
      firstLaunch = false;
      fontIndex = 2;
      String[] yesNo = new String[]{getString(17), getString(18)};
      upsellLevel = 0;
      String value;
      if((value = getAppProperty("ms-upSell")) != null) {
         upsellLevel = Integer.valueOf(value).intValue();
      }

      if(upsellLevel != 0) {
         upsellEnabled = true;
         upsellUrl = getAppProperty("ms-upSellUrl");
      }

      if((value = getAppProperty("ms-demoMode")) != null) {
         demoLevel = Integer.valueOf(value).intValue();
      }

      if(demoLevel != 0) {
         demoMode = true;
         demoUrl = getAppProperty("ms-demoUrl");
      }

      Vector items = new Vector();
      initMainMenus();
      items.addElement(getString(12));
      items.addElement(getString(13));
      items.addElement(getString(6));
      items.addElement(getString(7));
      items.addElement(getString(2));
      // In-game menu items, in order: strings 12, 13, 6, 7 and 2.
      inGameMenu = new MenuScreen(strings[11], toStringArray(items), 0);
      items.removeAllElements();
      newGameMenu = new MenuScreen(strings[4], yesNo, 1);
      initSoundMenu();
      helpMenu = new MenuScreen(getString(7), new String[]{getString(26)}, 1);
      aboutMenu = new MenuScreen(getString(8), new String[]{getString(25)}, 1);
      quitMenu = new MenuScreen(getString(10), yesNo, 1);
      startMenu = new MenuScreen(strings[14], yesNo, 1);
      retryMenu = new MenuScreen(strings[15], yesNo, 1);
      leaveMenu = new MenuScreen(strings[16], yesNo, 1);
   }

   /**
    * The single item's label comes from soundEnabled when the menu is built, so the menu must be
    * rebuilt to show a changed setting.
    */
   private static void initSoundMenu() {
      Vector items;
      (items = new Vector()).addElement(getString(soundEnabled?21:22));
      settingsMenu = new MenuScreen(getString(6), toStringArray(items), 1);
   }

   /**
    * Loads the arrow sprites and all three fonts, then resets ResourceCache.
    */
   public static void loadSprites() {
      arrowUpSprite = new FrameImage(65544);
      arrowDownSprite = new FrameImage(65543);
      TextRenderer.loadFont(0);
      TextRenderer.loadFont(1);
      TextRenderer.loadFont(2);
      ResourceCache.reset();
   }

   /**
    * Builds the main menu. In demo mode it shows strings 92 and 86, plus 93 when upsell is on.
    * Otherwise it shows upsell, then continue (only once a level has been passed), then new game.
    * Both versions end with items 6, 7, 8 and 10.
    */
   public static void initMainMenus() {
      Vector items = new Vector();
      if(mainMenu != null) {
         mainMenu = null;
      }

      if(demoMode) {
         items.addElement(getString(92));
         items.addElement(getString(86));
         if(upsellEnabled) {
            items.addElement(getString(93));
         }
      } else {
         if(upsellEnabled) {
            items.addElement(getString(93));
         }

         if(GameLevel.highestLevel > 0) {
            items.addElement(getString(3));
         }

         items.addElement(getString(4));
      }

      items.addElement(getString(6));
      items.addElement(getString(7));
      items.addElement(getString(8));
      items.addElement(getString(10));
      mainMenu = new MenuScreen(DebugFlags.isDebugMode()?getString(85):getString(2), toStringArray(items), 0);
      if(levelNames == null) {
         // Level names are wrapped once from string 28, so each line, whether split on '\n' or by
         // width, becomes one level name.
         levelNames = wrapText(getString(28), 250, 2);
      }

      if(upsellEnabled) {
         continueMenu = new MenuScreen(getString(93), new String[]{getString(94)}, 1);
      }

      if(demoMode) {
         continuePrompt = new MenuScreen(getString(92), new String[]{getString(88)}, 1);
         endMenu = new MenuScreen(getString(85), new String[]{getString(88)}, 1);
         confirmMenu = new MenuScreen(getString(87), new String[]{getString(90)}, 1);
      } else {
         // The level menu lists levels 0 through highestLevel; for example, highestLevel 2 gives
         // three entries, so levelNames must have more than highestLevel lines.
         String[] unlocked = new String[GameLevel.highestLevel + 1];

         for(int i = 0; i < unlocked.length; ++i) {
            unlocked[i] = levelNames[i];
         }

         levelMenu = new MenuScreen(getString(5), unlocked, 1);
         items.removeAllElements();
      }
   }

   /**
    * Ignores null. It clears keys so the press that opened the menu does not act in it, records
    * the previous menu as backScreen for menus with nonzero flags, and enters menu state 10.
    */
   public static void showScreen(MenuScreen menu) {
      if(menu == null) {
         return;
      }

      clearKeys();
      if(menu.flags != 0) {
         menu.backScreen = currentMenu;
      }

      currentMenu = menu;
      state = 10;
   }

   /**
    * A non-null message stops sound and ends the loop; the message text itself is not shown.
    */
   public static void fatalError(String message) {
      if(message != null) {
         GameCanvas.runSoundCommand(1, null);
         stopRunning();
      }
   }

   /**
    * Passes the link to the platform; a ConnectionNotFoundException is ignored, and so is the
    * boolean result of platformRequest.
    */
   public static void openUrl(String url) {
      if(url != null) {
         try {
            midlet.platformRequest(url);
         } catch (ConnectionNotFoundException e) {
         }
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Opens the store, creating it if it is absent, and then closes it.
    */
   private static void ensureRecordStore() {
      try {
         RecordStore store = RecordStore.openRecordStore("iceage2", true);
         store.getNumRecords();
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Record IDs start at 1, so index n is stored as record n + 1. A record is read only when the
    * store already holds more than index records. On any failure the store is closed, and if the
    * open itself failed, that close error is swallowed.
    */
   private static void readRecord(int index) {
      RecordStore store = null;

      try {
         if((store = RecordStore.openRecordStore("iceage2", true)).getNumRecords() > index) {
            byte[] record = store.getRecord(index + 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteStream);
            if(index == 0) {
               soundEnabled = input.readBoolean();
            } else if(index == 1) {
               // read fills at most three bytes and leaves the rest of saveData unchanged when the
               // record is shorter, for example an empty placeholder.
               input.read(saveData);
            }

            input.close();
            byteStream.close();
            System.gc();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception closeError) {
         }
      }

   }

   /**
    * Serializes the setting or saveData and writes it to record index + 1. When the store is too
    * short, empty placeholders are added first; for example, an empty store with index 1 gets an
    * empty record 1 and then the data as record 2. Returns false on any exception.
    */
   public static boolean writeRecord(int index) {

      try {
         RecordStore store = RecordStore.openRecordStore("iceage2", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         if(index == 0) {
            output.writeBoolean(soundEnabled);
         } else if(index == 1) {
            output.write(saveData);
         }

         byte[] data = byteStream.toByteArray();
         output.close();
         byteStream.close();
         if(store.getNumRecords() <= index) {
            int record;
            if((record = store.getNumRecords()) <= index) {
               while(record <= index) {
                  if(record == index) {
                     store.addRecord(data, 0, data.length);
                  } else {
                     store.addRecord(new byte[0], 0, 0);
                  }

                  ++record;
               }
            }
         } else {
            store.setRecord(index + 1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads an int count and then that many UTF strings; on failure the table may be partly filled
    * or unchanged.
    */
   private static void loadStrings(String path) {
      try {
         InputStream resource = instance.getClass().getResourceAsStream(path);
         DataInputStream input;
         strings = new String[(input = new DataInputStream(resource)).readInt()];

         for(int i = 0; i < strings.length; ++i) {
            strings[i] = input.readUTF();
         }

         input.close();
      } catch (Exception e) {
      }

   }

   /**
    * Indexes past the end of the table return null.
    */
   public static String getString(int index) {
      return index < strings.length?strings[index]:null;
   }

   /**
    * Wraps greedily: findWrapPoint extends the line segment by segment until its trimmed width
    * passes maxWidth, then steps back one segment. A '\n' ends a line and is skipped. Null or
    * empty text gives one empty line.
    */
   public static String[] wrapText(String text, int maxWidth, int font) {
      if(text != null && text.length() != 0) {
         Vector lines = new Vector();
         int lineStart = 0;
         int length = text.length();
         String line = null;
         int end;

         // Example: if "aa bb" fits but "aa bb cc" does not, the ends tried are 3, 6 and then 8.
         // Since 8 is too wide, the line becomes "aa bb" and the next line starts at index 6.
         do {
            end = lineStart;
            int newline = text.indexOf('\n', end);

            do {
               int previousEnd = end;
               String previousLine = line;
               end = findWrapPoint(text, end);
               if(newline > -1 && newline < end) {
                  end = newline;
               }

               line = text.substring(lineStart, end).trim();
               if(TextRenderer.textWidth(font, line) > maxWidth) {
                  // previousEnd equal to lineStart means the first segment alone is too wide.
                  if(previousEnd == lineStart) {
                     // A single word is too wide: cut it at the longest prefix that fits
                     for(int cut = line.length() - 1; cut > 0; --cut) {
                        String prefix = line.substring(0, cut);
                        if(TextRenderer.textWidth(font, prefix) <= maxWidth) {
                           end = previousEnd + cut;
                           line = prefix;
                           break;
                        }
                     }
                  } else {
                     end = previousEnd;
                     line = previousLine;
                  }
                  break;
               }

               // Steps past the '\n' so the next line starts after it.
               if(end == newline) {
                  ++end;
                  break;
               }
            } while(end < length);

            lines.addElement(line);
            lineStart = end;
         } while(end < length);

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      } else {
         return new String[]{""};
      }
   }

   /**
    * Returns the index just after the next space, so the space joins this segment and trim removes
    * it, or the end of the text when there is no space. A character from the isCjk ranges forms
    * its own segment, and a word stops before the first such character.
    */
   private static int findWrapPoint(String text, int start) {
      if(isCjk(text.charAt(start))) {
         return start + 1;
      } else {
         int space;
         // Skips a space at the very start of the text
         for(; (space = text.indexOf(' ', start)) == 0; ++start) {
         }

         int end = space;
         if(end == -1) {
            end = text.length();
         } else {
            ++end;
         }

         for(int i = start + 1; i < end; ++i) {
            if(isCjk(text.charAt(i))) {
               return i;
            }
         }

         return end;
      }
   }

   /**
    * Characters in [11904, 44032), [63744, 64256) or [65280, 65504) may break a line anywhere.
    */
   private static boolean isCjk(int c) {
      return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
   }

   /**
    * Returns the JAD or manifest value trimmed, or null when it is absent.
    */
   private static String getAppProperty(String key) {
      String value;
      return (value = midlet.getAppProperty(key)) != null?value.trim():null;
   }

   public static boolean isKeyDown(int key) {
      return (keysDown & key) != 0;
   }

   /**
    * Reports a quick second press: the same key pressed again less than 7 passes after its
    * release. The result then stays true until the key is released.
    */
   public static boolean isKeyRepeat(int key) {
      if(repeatLatched && isKeyDown(key)) {
         return true;
      } else if(repeatTicks < 7 && lastKeyReleased == key && isKeyDown(key)) {
         repeatLatched = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Auto-repeat gate with 50 ms passes. A fresh press reports at once and waits 400 ms (8
    * passes), then reports every 80 ms, which is every 2 passes because 80 drops to 30 and then 0.
    * A release resets the cooldown.
    */
   public static boolean isKeyTriggered(int key) {
      if(keyCooldown == 0) {
         boolean down;
         if(down = isKeyDown(key)) {
            if(keyHeld) {
               keyCooldown = 400;
               keyHeld = false;
            } else {
               keyCooldown = 80;
            }
         }

         return down;
      } else {
         return false;
      }
   }

   /**
    * A match clears every pressed bit, not only the one that matched.
    */
   public static boolean consumeKeyPressed(int key) {
      if((keysPressed & key) != 0) {
         keysPressed = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears keysDown, so a held key counts only once until it is pressed again.
    */
   public static boolean consumeAnyKey() {
      if(keysDown != 0) {
         keysDown = 0;
         return true;
      } else {
         return false;
      }
   }

   private static void clearPressed() {
      keysPressed = 0;
   }

   public static void clearKeys() {
      keysDown = 0;
      keysPressed = 0;
      keyCooldown = 0;
      keyHeld = false;
   }

   /**
    * Runs on the platform event thread and is synchronized with keyReleased. The first press is
    * always accepted, and later presses within keyInterval ms of the last accepted one are
    * dropped. It sleeps keyDelay ms before returning.
    */
   public final synchronized void keyPressed(int keyCode) {
      try {
         long now = System.currentTimeMillis();
         if(this.lastKeyTime == 0L) {
            this.lastKeyTime = now;
         } else {
            if(now - this.lastKeyTime <= GameCanvas.keyInterval) {
               return;
            }

            this.lastKeyTime = now;
         }

         // The help screen only accepts the soft key on its active side
         if(currentMenu == helpMenu) {
            if(mirrored) {
               if(keyCode != -6) {
                  return;
               }
            } else if(keyCode != -7) {
               return;
            }
         }

         // Sets the held, pressed and newest-key records, and marks the key as freshly held for
         // isKeyTriggered.
         int action = this.mapKeyToAction(keyCode);
         keysDown |= action;
         lastKey = action;
         keysPressed |= action;
         keyHeld = true;
         Thread.sleep(GameCanvas.keyDelay);
      } catch (Exception e) {
      }
   }

   /**
    * Clears the released action, resets the repeat gate and cooldown, and starts the repeatTicks
    * count for isKeyRepeat.
    */
   public final synchronized void keyReleased(int keyCode) {
      try {
         int action = this.mapKeyToAction(keyCode);
         keysDown &= ~action;
         keyCooldown = 0;
         keyHeld = false;
         lastKeyReleased = action;
         repeatTicks = 0;
         repeatLatched = false;
      } catch (Exception e) {
      }

   }

   public final void pointerPressed(int x, int y) {
      super.pointerPressed(x, y);
   }

   public final void pointerDragged(int x, int y) {
      super.pointerDragged(x, y);
   }

   public final void pointerReleased(int x, int y) {
      super.pointerReleased(x, y);
   }

   /**
    * serviceRepaints blocks until paint has run, so each pass is drawn before the next one starts.
    */
   public static void repaintScreen() {
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * Acts only outside the pause prompt and the progress screen, and only once strings are loaded,
    * because the prompt draws string 39. It stops sound, saves the state, freezes the level with
    * cutscene and enters state 4.
    */
   static void applyPause() {
      paused = false;
      clearPressed();
      if(state != 4 && screenType == 0) {
         GameCanvas.runSoundCommandSimple(1);
         if(strings != null) {
            previousState = state;
            state = 4;
            if(gameplay != null) {
               gameplay.cutscene = true;
            }
         }
      }

   }

   // Replaces the PLTE chunk of PNG data with the given chunk bytes
   public static byte[] patchPalette(byte[] png, byte[] palette) {
      if(palette == null) {
         return png;
      } else {
         // Default position of the "PLTE" type when none is found: 8 signature bytes plus the
         // 25-byte IHDR chunk plus a 4-byte length field.
         int typeOffset = 37;

         for(int i = 0; i < png.length - 4; ++i) {
            if(png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E') {
               typeOffset = i;
               break;
            }
         }

         int chunkStart = typeOffset - 4;
         // Reads the big-endian chunk data length; adding 12 covers the length, type and CRC
         // fields, so 48 bytes of data make a 60-byte chunk. palette must be a whole chunk, fields
         // included.
         int chunkSize = (png[chunkStart] & 255) << 24 | (png[chunkStart + 1] & 255) << 16 | (png[chunkStart + 2] & 255) << 8 | png[chunkStart + 3] & 255;
         chunkSize += 12;
         byte[] result = new byte[png.length - chunkSize + palette.length];
         System.arraycopy(png, 0, result, 0, chunkStart);
         System.arraycopy(palette, 0, result, chunkStart, palette.length);
         System.arraycopy(png, chunkStart + chunkSize, result, chunkStart + palette.length, png.length - (chunkStart + chunkSize));
         return result;
      }
   }

   /**
    * Every element must be an Integer, or the cast throws.
    */
   public static int[] toIntArray(Vector vector) {
      int[] result = new int[vector.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = ((Integer)vector.elementAt(i)).intValue();
      }

      return result;
   }

   private static String[] toStringArray(Vector vector) {
      String[] result = new String[vector.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)vector.elementAt(i);
      }

      return result;
   }

   /**
    * -1 always returns -1 without a search. Bytes are signed, so only values from -128 to 127 can
    * match; for example, 200 never does.
    */
   public static int indexOfByte(byte[] bytes, int value) {
      if(value == -1) {
         return -1;
      } else {
         for(int i = 0; i < bytes.length; ++i) {
            if(value == bytes[i]) {
               return i;
            }
         }

         return -1;
      }
   }

   static void stopRunning() {
      running = false;
   }

   private static boolean isLoading() {
      return loadMode != 0;
   }

   /**
    * loadMode 3 paints black and modes 1 and 2 paint the background, inside a full-screen clip
    * that is restored afterwards.
    */
   private static void renderLoading(Graphics g) {
      setClipRect(g, 0, 0, screenWidth, screenHeight);
      if(loadMode == 3) {
         fillScreen(g, 0);
      } else if(loadMode == 1 || loadMode == 2) {
         GameCanvas.drawBackground(g);
      }

      restoreClip(g);
   }

   /**
    * Blends each channel on its own: red from 0 to 255 at step 1 of 4 gives 255 * 1 / 4 = 63. The
    * + binds tighter than <<, so each channel is shifted after it is summed.
    */
   public static int lerpColor(int from, int to, int step, int steps) {
      if(step <= 0) {
         return from;
      } else if(step >= steps) {
         return to;
      } else {
         int red = from >> 16 & 255;
         int green = from >> 8 & 255;
         int blue = from & 255;
         return ((to >> 16 & 255) - red) * step / steps + red << 16 | ((to >> 8 & 255) - green) * step / steps + green << 8 | ((to & 255) - blue) * step / steps + blue;
      }
   }

   /**
    * Saves the current clip before replacing it, so restoreClip can undo it.
    */
   public static void setClipRect(Graphics g, int x, int y, int width, int height) {
      saveClip(g);
      g.setClip(x, y, width, height);
   }

   private static void saveClip(Graphics g) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
   }

   public static void restoreClip(Graphics g) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Edges that only touch do not count as overlap.
    */
   public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      return x2 + width2 > x1 && x2 < x1 + width1 && y2 + height2 > y1 && y2 < y1 + height1;
   }

   /**
    * Points on the edge are outside.
    */
   public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
      return px > x && px < x + width && py > y && py < y + height;
   }

   /**
    * Moves pos toward the target, which is clamped so the view stays within min to max. snap jumps
    * there directly. Otherwise each call moves half the distance, capped by maxStep: -2 jumps the
    * whole way and -1 means no cap. Example: from 0 toward 100 with maxStep 8, the half step of 50
    * is capped to 8.
    */
   public static void layoutRect(int[] pos, int viewWidth, int viewHeight, int minX, int minY, int targetX, int targetY, int maxX, int maxY, boolean snap, boolean centerX, boolean centerY, int maxStep) {
      int goalX = Math.min(Math.max(targetX, minX), maxX - viewWidth);
      int goalY = Math.min(Math.max(targetY, minY), maxY - viewHeight);
      if(snap) {
         pos[0] = goalX;
         pos[1] = goalY;
      } else {
         int stepX = (goalX - pos[0]) / 2;
         int stepY;
         // A downward half step over 10 pixels sets GameLevel.showCounter.
         if((stepY = (goalY - pos[1]) / 2) > 10) {
            GameLevel.showCounter = true;
         }

         if(maxStep == -2) {
            stepX = goalX - pos[0];
            stepY = goalY - pos[1];
         } else if(maxStep != -1) {
            stepX = clampSigned(stepX, maxStep);
            stepY = clampSigned(stepY, maxStep);
         }

         // When the half step rounds to 0 but pos is not at the goal, as from 100 toward 101, it
         // jumps to the goal.
         if(stepX == 0 && pos[0] != goalX) {
            pos[0] = goalX;
            GameLevel.showCounter = true;
         } else {
            pos[0] += stepX;
         }

         if(stepY == 0 && pos[1] != goalY) {
            pos[1] = goalY;
            GameLevel.showCounter = true;
         } else {
            pos[1] += stepY;
         }
      }

      if(pos[0] < minX) {
         pos[0] = minX;
      } else if(pos[0] + viewWidth > maxX) {
         pos[0] = maxX - viewWidth;
      }

      if(pos[1] < minY) {
         pos[1] = minY;
      } else if(pos[1] + viewHeight > maxY) {
         pos[1] = maxY - viewHeight;
      }

      // Centering overrides everything above and ignores minX and minY.
      if(centerX) {
         pos[0] = (maxX - viewWidth) / 2;
      }

      if(centerY) {
         pos[1] = (maxY - viewHeight) / 2;
      }

   }
}

/*
 * Runs the game's menus and text screens as MenuScreen instances held in GameMidlet's static
 * fields. handleInput reads key bits from GameMidlet, moves selectedIndex with wrap-around and
 * sends the back soft key to backScreen. On select it branches on which screen object this is,
 * mostly by comparing the chosen item's text with GameMidlet.getString results. render uses the
 * same identity test to pick a background, title, item list and soft-key or footer style. The text
 * screens share one static scroll state, which resetScroll tells drawScrollingText to rebuild on
 * entry.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * This is the row index into items; handleInput wraps it at both ends and renderItems draws
     * the cursor on it.
     */
    public int selectedIndex;
    public String title;
    /**
     * This screen is shown by the back soft key, and by row 1 of newGameMenu, quitMenu, retryMenu
     * and leaveMenu. A null value makes those inputs do nothing.
     */
    public MenuScreen backScreen;
    public String[] items;
    public int flags;
    /**
     * This must be set before handleInput or render reaches the languageMenu test, which reads
     * game.languageMenu; the startMenu select also calls game.loadBrandLogo.
     */
    public static GameMidlet game;

    /**
     * Set when settings or help is opened from the in-game menu. It selects the dialog look and
     * footer, and the back key clears it.
     */
    private static boolean fromInGameMenu;
    /**
     * Tick at which the about scroll started; drawScrollingText measures elapsed ticks from it.
     */
    private static int scrollStartTick;
    /**
     * Static, so one scroll position and line count are shared by every screen; resetScroll forces
     * a reset on entry.
     */
    private static int scrollOffset;
    /**
     * The number of wrapped lines is set only when resetScroll is seen. drawScrollingText trusts
     * it against whatever text is passed later, so resetScroll must be set whenever the shown text
     * changes.
     */
    private static int lineCount;
    public static boolean resetScroll;

    public MenuScreen(String title, String[] items, int flags) {
        this.title = title;
        this.items = items;
        this.flags = flags;
    }

    private int getItemCount() {
        return this.items.length;
    }

    /**
     * The method acts on at most one key per call, testing up, down, back, then select and finally
     * left/right. Select then acts by the identity of this screen.
     */
    public final void handleInput() {
        // Main-menu cheat path. It runs while levelIndex differs from 8, unlocks through level 8
        // and writes save slots 0 to 2. currentMenu is switched to newGameMenu only around
        // initMainMenus and then restored.
        if (this == GameMidlet.mainMenu && GameMidlet.cheatActive
                && GameLevel.levelIndex != 8) {
            GameLevel.levelIndex = 8;
            GameLevel.highestLevel = 8;
            GameMidlet.saveData[0] = (byte) GameLevel.highestLevel;
            GameMidlet.currentMenu = GameMidlet.newGameMenu;
            GameMidlet.initMainMenus();
            GameMidlet.currentMenu = GameMidlet.mainMenu;
            GameMidlet.saveData[1] = 99;
            GameMidlet.saveData[2] = 8;
        }

        // Up with three items: 0 becomes -1 and wraps to 2.
        if (GameMidlet.consumeKeyPressed(1)) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.getItemCount() - 1;
            }

        } else if (GameMidlet.consumeKeyPressed(2)) {
            int itemCount = this.getItemCount();
            // Down with three items: 2 becomes 3, which is past itemCount - 1, and wraps to 0.
            ++this.selectedIndex;
            if (this.selectedIndex > itemCount - 1) {
                this.selectedIndex = 0;
            }

        } else if (GameMidlet.consumeKeyPressed(128)) {
            // Back clears the in-game dialog look and any pending rewrap, whatever screen is the
            // target.
            fromInGameMenu = false;
            resetScroll = false;
            // endMenu ignores its backScreen and always returns to the main menu, while a screen
            // with a null backScreen stays where it is.
            if (this == GameMidlet.endMenu) {
                GameMidlet.showScreen(GameMidlet.mainMenu);
                return;
            } else {
                if (this.backScreen != null) {
                    GameMidlet.showScreen(this.backScreen);
                    return;
                }

            }
        } else if (!GameMidlet.consumeKeyPressed(16)
                && !GameMidlet.consumeKeyPressed(64)) {
            // This branch is reached when neither fire (16) nor the left soft key (64) selected.
            // Left and right (4 and 8) end handling without any action.
            if (GameMidlet.consumeKeyPressed(4)) {
                return;
            }

            if (GameMidlet.consumeKeyPressed(8)) {
                return;
            }

        } else if (this == GameMidlet.mainMenu) {
            // Items are matched by text, not position, so each item must equal the getString
            // result for its action. A menu built before a language change no longer matches.
            if (this.items[this.selectedIndex].equals(GameMidlet.getString(3))) {
                GameMidlet.showScreen(GameMidlet.levelMenu);
                // The cursor goes to the row whose index equals levelIndex, the same mapping the
                // levelMenu select uses to start a level.
                GameMidlet.levelMenu.selectedIndex = GameLevel.levelIndex;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(4))) {
                // With no progress the game starts at level 0 at once; otherwise newGameMenu asks,
                // with item 1 preselected.
                if (GameLevel.highestLevel == 0) {
                    GameLevel.levelIndex = 0;
                    GameLevel.highestLevel = 0;
                    GameMidlet.saveData[0] = (byte) GameLevel.highestLevel;
                    this.backScreen = null;
                    GameMidlet.startLevel();
                } else {
                    GameMidlet.showScreen(GameMidlet.newGameMenu);
                    GameMidlet.newGameMenu.selectedIndex = 1;
                }
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(6))) {
                GameMidlet.showScreen(GameMidlet.settingsMenu);
                GameMidlet.settingsMenu.selectedIndex = 0;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(7))) {
                GameMidlet.showScreen(GameMidlet.helpMenu);
                // Help sets resetScroll so drawScrollingText rewraps the text and restarts at
                // offset 0.
                resetScroll = true;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(8))) {
                // Marks the start of the about scroll.
                scrollStartTick = GameMidlet.frameCounter;
                resetScroll = true;
                // scrollStartTick is set before the screen is shown, so on the first about frame
                // the elapsed ticks are 0 and the crawl starts at the bottom of its window.
                GameMidlet.showScreen(GameMidlet.aboutMenu);
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(10))) {
                // Row 1 is preselected because row 0 of quitMenu calls stopRunning.
                GameMidlet.quitMenu.selectedIndex = 1;
                GameMidlet.showScreen(GameMidlet.quitMenu);
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(92))) {
                // With demoLevel 1 the in-app prompt is shown with a fresh wrap. Any other value
                // stops the current sound and opens demoUrl; the upsell item below splits the same
                // way on upsellLevel.
                if (GameMidlet.demoLevel == 1) {
                    GameMidlet.showScreen(GameMidlet.continuePrompt);
                    resetScroll = true;
                } else {
                    GameCanvas.runSoundCommandSimple(1);
                    GameMidlet.openUrl(GameMidlet.demoUrl);
                }
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(86))) {
                // confirmMenu's own select, further down, wipes progress to level 0 and starts
                // that level.
                GameMidlet.showScreen(GameMidlet.confirmMenu);
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(93))) {
                if (GameMidlet.upsellLevel == 1) {
                    GameMidlet.showScreen(GameMidlet.continueMenu);
                    resetScroll = true;
                } else {
                    GameCanvas.runSoundCommandSimple(1);
                    GameMidlet.openUrl(GameMidlet.upsellUrl);
                }
            }

        } else if (this == GameMidlet.newGameMenu) {
            // Row 0 is the restart: levelIndex, highestLevel and saveData[0] all go to 0 before
            // startLevel.
            if (this.selectedIndex == 0) {
                GameLevel.levelIndex = 0;
                GameLevel.highestLevel = 0;
                GameMidlet.saveData[0] = (byte) GameLevel.highestLevel;
                this.backScreen = null;
                GameMidlet.startLevel();
            } else if (this.selectedIndex == 1 && this.backScreen != null) {
                GameMidlet.showScreen(this.backScreen);
            }

        } else if (this == GameMidlet.levelMenu) {
            // Rows map one to one onto level indexes, so levelMenu items must be in level order.
            GameLevel.levelIndex = this.selectedIndex;
            GameMidlet.startLevel();
        } else if (this == GameMidlet.settingsMenu) {
            if (this.selectedIndex == 0) {
                if (GameMidlet.soundEnabled) {
                    GameMidlet.soundEnabled = false;
                    // The row label is rewritten in items on each toggle, so the settings text
                    // tracks the flag. startMenu row 0 writes the same string 21 to keep it in
                    // step.
                    this.items[this.selectedIndex] = GameMidlet.getString(22);
                    GameCanvas.runSoundCommandSimple(1);
                } else {
                    GameMidlet.soundEnabled = true;
                    this.items[this.selectedIndex] = GameMidlet.getString(21);
                    // soundEnabled is set first so this feedback sound passes the check in
                    // playSound; 65561 maps to sound slot 4.
                    GameCanvas.playSoundId(65561);
                }
            } else if (this.selectedIndex == 1) {
                if (GameMidlet.vibrationOn) {
                    GameMidlet.vibrationOn = false;
                    this.items[this.selectedIndex] = GameMidlet.getString(24);
                } else {
                    GameMidlet.vibrationOn = true;
                    this.items[this.selectedIndex] = GameMidlet.getString(23);
                }
            }
        } else if (this == GameMidlet.helpMenu) {
            return;
        } else if (this == GameMidlet.aboutMenu) {
            return;
        } else if (this == GameMidlet.quitMenu) {
            if (this.selectedIndex == 0) {
                this.backScreen = null;
                GameMidlet.stopRunning();
            } else if (this.selectedIndex == 1 && this.backScreen != null) {
                GameMidlet.showScreen(this.backScreen);
            }
        } else if (this == GameMidlet.inGameMenu) {
            if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(12))) {
                GameMidlet.clearKeys();
                GameMidlet.state = 100;
                GameLevel.showCounter = true;
                GameLevel.paused = false;
                GameMidlet.gameplay.cutscene = false;
                // Makes frameCounter - timerStart equal timeLimit - timeLeft, so the time
                // elapsed before the pause is kept. For example, tick 1000, limit 600 and 450
                // remaining give timerStart 850.
                GameLevel.timerStart = GameMidlet.frameCounter
                        + GameLevel.timeLeft - GameLevel.timeLimit;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(13))) {
                // retries is counted when the dialog opens, even if the player then backs out with
                // row 1.
                ++GameLevel.retries;
                GameMidlet.showScreen(GameMidlet.retryMenu);
                GameMidlet.retryMenu.selectedIndex = 1;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(6))) {
                fromInGameMenu = true;
                GameMidlet.showScreen(GameMidlet.settingsMenu);
                GameMidlet.settingsMenu.selectedIndex = 0;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(7))) {
                GameMidlet.showScreen(GameMidlet.helpMenu);
                resetScroll = true;
                fromInGameMenu = true;
            } else if (this.items[this.selectedIndex]
                    .equals(GameMidlet.getString(2))) {
                GameMidlet.showScreen(GameMidlet.leaveMenu);
                GameMidlet.leaveMenu.selectedIndex = 1;
            }
        } else if (this == GameMidlet.retryMenu) {
            if (this.selectedIndex == 0) {
                // Row 0 drops this dialog's backScreen, frees the running game and starts a level
                // again without changing levelIndex.
                this.backScreen = null;
                GameMidlet.releaseGame();
                GameMidlet.startLevel();
            } else if (this.selectedIndex == 1 && this.backScreen != null) {
                GameMidlet.showScreen(this.backScreen);
            }

        } else if (this == GameMidlet.leaveMenu) {
            if (this.selectedIndex == 0) {
                // Leaving clears the level pause, frees the game, rebuilds the main menus and
                // reloads sprites before any screen is shown.
                this.backScreen = null;
                GameLevel.paused = false;
                GameMidlet.releaseGame();
                GameMidlet.initMainMenus();
                GameMidlet.loadSprites();
                // Any nonzero demoLevel ends on endMenu with a fresh wrap instead of the main
                // menu.
                if (GameMidlet.demoLevel != 0) {
                    resetScroll = true;
                    GameMidlet.showScreen(GameMidlet.endMenu);
                    return;
                }

                GameMidlet.showScreen(GameMidlet.mainMenu);
                GameMidlet.currentMenu.selectedIndex = 0;
            } else if (this.selectedIndex == 1 && this.backScreen != null) {
                GameMidlet.showScreen(this.backScreen);
            }

        } else if (this == GameMidlet.startMenu) {
            if (this.selectedIndex == 0) {
                // Row 0 also turns sound on and writes the matching label into settings row 0; any
                // row then goes on to loadBrandLogo.
                GameMidlet.soundEnabled = true;
                GameMidlet.settingsMenu.items[0] = GameMidlet.getString(21);
            }

            game.loadBrandLogo();
        } else {
            if (this == game.languageMenu) {
                // translations is indexed by the selected row, so it must line up with items.
                game.loadLanguageFile(game.translations[this.selectedIndex]);
                GameMidlet.showStartMenu();
                // With backScreen null, back on startMenu cannot return to the language choice.
                // The return skips the checks below.
                GameMidlet.startMenu.backScreen = null;
                return;
            }

            if (this == GameMidlet.confirmMenu) {
                // This is the same progress reset as newGameMenu row 0, but backScreen is left as
                // it is.
                GameLevel.levelIndex = 0;
                GameLevel.highestLevel = 0;
                GameMidlet.saveData[0] = (byte) GameLevel.highestLevel;
                GameMidlet.startLevel();
            } else if (this == GameMidlet.endMenu) {
                // Only demoLevel 2 opens the link here; any other value makes select do nothing on
                // endMenu.
                if (GameMidlet.demoLevel == 2) {
                    GameMidlet.openUrl(GameMidlet.demoUrl);
                }
            } else {
                if (this == GameMidlet.continueMenu) {
                    return;
                }

            }
        }

    }

    /**
     * Each branch fixes the y of the first item; renderItems then steps 14 px per row.
     * Dialog-style screens finish with drawFooter and panel screens with drawSoftKeys.
     */
    public final void render(Graphics g) {
        if (this == GameMidlet.inGameMenu) {
            drawDialogBackground(g);
            // Item k sits at 31 + 14k inside the dialog.
            this.renderItems(g, 31);
            GameMidlet.drawFooter(g, 2, 0, 3);
        } else if (this == GameMidlet.mainMenu) {
            drawPanelBackground(g);
            this.renderItems(g, 46);
            GameMidlet.drawSoftKeys(g, 2);
            // The cheat mark is drawn over the menu only while cheatActive is set.
            if (GameMidlet.cheatActive) {
                g.setColor(16711680);
                g.drawString("GOD", 5, 5, 0);
            }
        } else if (this == GameMidlet.newGameMenu) {
            drawPanelBackground(g);
            TextRenderer.drawText(2, g, GameMidlet.strings[19],
                    GameCanvas.screenWidth / 2, 5, 14, Graphics.TOP | Graphics.HCENTER);
            this.renderItems(g, 80);
            GameMidlet.drawSoftKeys(g, 3);
        } else if (this == GameMidlet.levelMenu) {
            drawPanelBackground(g);
            this.renderItems(g, 16);
            GameMidlet.drawSoftKeys(g, 3);
        } else if (this == GameMidlet.settingsMenu) {
            if (fromInGameMenu) {
                drawDialogBackground(g);
            } else {
                drawPanelBackground(g);
            }

            // Items start at 66 on the panel and at 61 inside the in-game dialog.
            this.renderItems(g, 66 - (fromInGameMenu ? 5 : 0));
            if (fromInGameMenu) {
                GameMidlet.drawFooter(g, 3, 0, 3);
            } else {
                GameMidlet.drawSoftKeys(g, 3);
            }
        } else if (this == GameMidlet.helpMenu) {
            if (fromInGameMenu) {
                drawDialogBackground(g);
            } else {
                drawPanelBackground(g);
            }

            if (fromInGameMenu) {
                // In-game help fits inside the 116x130 dialog (110 wide, 133 tall, 10 px lines);
                // otherwise it uses the full width and 150 px of height.
                drawScrollingText(g, 1, 10, this.items[0],
                        110, 5, 133, false);
            } else {
                drawScrollingText(g, 1, 13, this.items[0],
                        GameCanvas.fullWidth, 5, 150, false);
            }

            if (fromInGameMenu) {
                GameMidlet.drawFooter(g, 1, 0, 3);
            } else {
                GameMidlet.drawSoftKeys(g, 1);
            }
        } else if (this == GameMidlet.aboutMenu) {
            drawPanelBackground(g);
            // Centered mode: the text scrolls upward by itself, timed from scrollStartTick.
            drawScrollingText(g, 1, 16, this.items[0], GameCanvas.aboutTextWidth, 20, 117, true);
            GameMidlet.drawSoftKeys(g, 1);
        } else if (this == GameMidlet.quitMenu) {
            drawPanelBackground(g);
            TextRenderer.drawText(2, g, GameMidlet.strings[20],
                    GameCanvas.screenWidth / 2, 46, Graphics.TOP | Graphics.HCENTER);
            this.renderItems(g, 68);
            GameMidlet.drawSoftKeys(g, 3);
        } else if (this == GameMidlet.startMenu) {
            GameMidlet.fillScreen(g, 1133966);
            TextRenderer.drawText(2, g, this.title,
                    GameCanvas.screenWidth / 2, 46, Graphics.TOP | Graphics.HCENTER);
            this.renderItems(g, 76);
            GameMidlet.drawSoftKeys(g, 2);
        } else if (this == GameMidlet.retryMenu) {
            drawDialogBackground(g);
            TextRenderer.drawText(2, g, this.title,
                    GameCanvas.screenWidth / 2, 35, 120, 14, Graphics.TOP | Graphics.HCENTER);
            this.renderItems(g, 60);
            GameMidlet.drawFooter(g, 3, 0, 3);
        } else if (this == GameMidlet.leaveMenu) {
            drawDialogBackground(g);
            TextRenderer.drawText(2, g, this.title,
                    GameCanvas.screenWidth / 2, 35, 120, 14, Graphics.TOP | Graphics.HCENTER);
            this.renderItems(g, 60);
            GameMidlet.drawFooter(g, 3, 0, 3);
        } else if (this == game.languageMenu) {
            GameMidlet.fillScreen(g, 1133966);
            this.renderItems(g, 41);
            GameMidlet.drawSoftKeys(g, 2);
        } else if (this == GameMidlet.continuePrompt) {
            drawPanelBackground(g);
            // Title and text wrap at nine tenths of the width, which is 115 px on a 128-px screen.
            TextRenderer.drawText(2, g, this.title, GameCanvas.screenWidth >> 1, GameCanvas.titleY, (GameCanvas.screenWidth * 9) / 10, 14, Graphics.TOP | Graphics.HCENTER);
            if (GameMidlet.demoLevel == 1) {
                // continuePrompt draws its text and labels only while demoLevel is 1; otherwise
                // only the panel remains.
                drawScrollingText(g, 1, 16, GameMidlet.strings[91], (GameCanvas.screenWidth * 9) / 10, GameCanvas.optionY, GameCanvas.screenHeight / 3, false);
            }

            if (GameMidlet.demoLevel == 1) {
                GameMidlet.drawSoftLabels(g, 1, GameMidlet.strings[2], GameMidlet.strings[89]);
            }
        } else if (this == GameMidlet.confirmMenu) {
            drawPanelBackground(g);
            TextRenderer.drawText(2, g, this.title, GameCanvas.screenWidth >> 1, GameCanvas.confirmTitleY, (GameCanvas.screenWidth * 9) / 10, 14, Graphics.TOP | Graphics.HCENTER);
            // On a 160-px screen the title sits at 53 and items[0] at 80.
            TextRenderer.drawText(2, g, this.items[0], GameCanvas.screenWidth >> 1, GameCanvas.midY, (GameCanvas.screenWidth * 9) / 10, 14, Graphics.TOP | Graphics.HCENTER);
            GameMidlet.drawSoftKeys(g, 3);
        } else if (this == GameMidlet.endMenu) {
            drawPanelBackground(g);
            TextRenderer.drawText(2, g, this.title, GameCanvas.screenWidth >> 1, GameCanvas.titleY, (GameCanvas.screenWidth * 9) / 10, 14, Graphics.TOP | Graphics.HCENTER);
            if (GameMidlet.demoLevel == 1) {
                drawScrollingText(g, 1, 16, GameMidlet.strings[91], (GameCanvas.screenWidth * 9) / 10, GameCanvas.optionY, GameCanvas.screenHeight / 3, false);
            } else {
                // A demoLevel other than 1 shows items[0] as wrapped text in place of the
                // scrolling text, and soft-label set 3 below.
                TextRenderer.drawText(2, g, this.items[0], GameCanvas.screenWidth >> 1, GameCanvas.optionY, (GameCanvas.screenWidth * 9) / 10, 14, Graphics.TOP | Graphics.HCENTER);
            }

            if (GameMidlet.demoLevel == 1) {
                GameMidlet.drawSoftLabels(g, 1, GameMidlet.strings[2], GameMidlet.strings[89]);
            } else {
                GameMidlet.drawSoftLabels(g, 3, GameMidlet.strings[2], GameMidlet.strings[89]);
            }
        } else if (this == GameMidlet.continueMenu) {
            drawPanelBackground(g);
            // continueMenu draws content only when upsellLevel is 1; any other value leaves a bare
            // panel.
            if (GameMidlet.upsellLevel == 1) {
                TextRenderer.drawText(2, g, this.title, GameCanvas.screenWidth >> 1, GameCanvas.textStartY, (GameCanvas.screenWidth * 9) / 10, 14, Graphics.TOP | Graphics.HCENTER);
                drawScrollingText(g, 1, 16, this.items[0], (GameCanvas.screenWidth * 9) / 10, GameCanvas.upsellTextY, GameCanvas.upsellTextHeight, false);
            }

            if (GameMidlet.upsellLevel == 1) {
                GameMidlet.drawSoftLabels(g, 1, GameMidlet.strings[2], GameMidlet.strings[89]);
            }
        }

    }

    public static void drawGradientBackground(Graphics g) {
        // One 4-px stripe is drawn per i while i * 4 < screenHeight, which gives 40 stripes on a
        // 160-px screen. Each stripe adds i to the base color's lowest byte and i / 2 to the next
        // byte.
        for (int i = 0; i << 2 < GameCanvas.screenHeight; ++i) {
            g.setColor(3692666 + i + (i >> 1) * 256);
            g.fillRect(0, i << 2, GameCanvas.screenWidth, 4);
        }

    }

    public static void drawBar(Graphics g, int y, int height) {
        fillBar(g, y, height);
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels. The outline therefore uses width - 1 to stay
     * on screen and reaches one row below the filled height.
     */
    private static void fillBar(Graphics g, int y, int height) {
        g.setColor(6601187);
        g.fillRect(0, y, GameCanvas.screenWidth, height);
        g.setColor(614884);
        g.drawRect(0, y, GameCanvas.screenWidth - 1, height);
    }

    private static void drawPanelBackground(Graphics g) {
        GameMidlet.fillScreen(g, 6601187);
    }

    private static void drawDialogBackground(Graphics g) {
        int width = 116;
        int height = 130;
        // On 128x160, left = (128-116)/2 = 6 and top = (160-130-23)/2 = 3, which leaves room for
        // the 23-px bottom bar.
        int left = (GameCanvas.screenWidth - width) >> 1;
        int top = (GameCanvas.screenHeight - height - 23) >> 1;

        int i;
        // The loop draws 65 stripes of 2 px to fill the 130-px height. Each stripe lowers the
        // color by 65536 per step and by a further 256 every third stripe.
        for(i = 0; i * 2 < height; ++i) {
            g.setColor(9878988 - i * 65536 - (i / 3) * 256);
            g.fillRect(left, top + i * 2, width, 2);
        }

        // The loop draws two borders, 1 and 2 px outside the box. Since drawRect spans its width
        // plus one, border i runs from left - i to left + width - 1 + i.
        for(i = 1; i < 3; ++i) {
            g.setColor(1193046 + i * 26505);
            g.drawRect(left - i, top - i, width + i * 2 - 1, height + i * 2 - 1);
        }

        // The bottom bar starts at row 137 on a 160-px screen, so the 20 gradient lines fill rows
        // 137 to 156.
        i = GameCanvas.screenHeight - 20 - 3;

        for(int j = 0; j < 20; ++j) {
            g.setColor(9878988 - j * 65536 * 4 - (j >> 1) * 256);
            g.drawLine(0, j + i, GameCanvas.screenWidth, j + i);
        }

        // Each edge color pairs a top line with one 20 rows lower: rows 137 and 157, 138 and 158,
        // 139 and 159 on a 160-px screen.
        g.setColor(4235749);
        g.drawLine(0, i, GameCanvas.screenWidth, i);
        g.drawLine(0, i + 20, GameCanvas.screenWidth, i + 20);
        ++i;
        g.setColor(19917);
        g.drawLine(0, i, GameCanvas.screenWidth, i);
        g.drawLine(0, i + 20, GameCanvas.screenWidth, i + 20);
        ++i;
        g.setColor(256);
        g.drawLine(0, i, GameCanvas.screenWidth, i);
        g.drawLine(0, i + 20, GameCanvas.screenWidth, i + 20);
        // g's color is left at 16777215 for whatever the caller draws next.
        g.setColor(16777215);
    }

    /**
     * The method draws text in a window from y of the given height. Centered mode is a timed
     * crawl; the other mode shows key-scrolled wrapped lines.
     */
    private static void drawScrollingText(Graphics g, int font, int lineSpacing, String text, int width, int y, int height, boolean centered) {
        String[] lines;
        // Wraps and counts lines only once per entry, keyed on resetScroll.
        if (resetScroll) {
            scrollOffset = 0;
            lineCount = (lines = GameMidlet.wrapText(text, width, font)).length;
            resetScroll = false;
        }

        // An empty wrap, or a call before any reset while lineCount is still 0, draws nothing.
        if (lineCount == 0) {
            return;
        } else {
            int previousOffset;
            int textY;
            if (centered) {
                // credits-style scroll driven by the ticks elapsed since scrollStartTick
                textY = y + height - (GameMidlet.frameCounter - scrollStartTick) * 8;
                // The clip keeps the crawl inside the window. It is then reset to the full screen,
                // which drops any clip the caller had set.
                g.setClip(0, y, GameCanvas.screenWidth, height);
                TextRenderer.drawText(font, g, text, GameCanvas.screenWidth / 2, textY, width, lineSpacing, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Once the last line has passed above the window, resetting scrollStartTick
                // restarts the scroll from the bottom.
                if (textY + lineCount * lineSpacing < y) {
                    // With 10 lines of 16 px this first holds 35 ticks after the start: textY is
                    // -143, and -143 + 160 = 17 is above 20.
                    scrollStartTick = GameMidlet.frameCounter;
                    return;
                }
            } else {
                // Offsets change only by ±lineSpacing from 0, so they stay whole multiples of the
                // spacing and firstLine below divides exactly.
                previousOffset = scrollOffset;
                // Down (2) lowers the offset and moves the text up; up (1) raises it.
                if (GameMidlet.isKeyTriggered(2)) {
                    scrollOffset -= lineSpacing;
                } else if (GameMidlet.isKeyTriggered(1)) {
                    scrollOffset += lineSpacing;
                }

                // A positive offset would push the text below y, so the step is undone and the top
                // stays pinned at y.
                if ((textY = y + scrollOffset) > y) {
                    textY = y;
                    scrollOffset = previousOffset;
                } else if (textY + (lineCount + 1) * lineSpacing <= y + height) {
                    // Scrolling stops once the text plus one blank line fits above the window
                    // bottom. For full-screen help with 15 lines (y 5, spacing 13, height 150) it
                    // stops at offset -52: a step to -65 gives textY -60, and -60 + 208 <= 155
                    // undoes that step.
                    scrollOffset = previousOffset;
                    textY = y + scrollOffset;
                }

                int firstLine;
                if (textY < y) {
                    // Because - binds tighter than >>, the x is (screenWidth - 14) >> 1, which
                    // centers a 14-px-wide arrow 10 px above the window.
                    GameMidlet.arrowUpSprite.draw(g, GameCanvas.screenWidth - 14 >> 1, y - 10);
                }

                // This test equals textY + lineCount * lineSpacing > y + height, which holds while
                // the end of the text is below the window.
                if (textY + (lineCount + 1) * lineSpacing > y + height + lineSpacing) {
                    GameMidlet.arrowDownSprite.draw(g, GameCanvas.screenWidth - 14 >> 1, y + height + 10 - 5);
                }

                lines = GameMidlet.wrapText(text, width, font);
                // Lines scrolled past. For y 5, spacing 13 and offset -26, textY is -21 and
                // firstLine is 2.
                firstLine = (y - textY) / lineSpacing;
                int visibleLines;
                // In the help example, height 150 gives 11 rows. At offset -52, firstLine is 4 and
                // 11 lines remain, so rows 4 to 14 show, ending on the last line.
                if ((visibleLines = height / lineSpacing) > lineCount - firstLine) {
                    visibleLines = lineCount - firstLine;
                }

                for(int line = 0; line < visibleLines; ++line) {
                    // Lines are drawn from y in whole-line steps; textY only chooses which
                    // line comes first.
                    TextRenderer.drawText(font, g, lines[firstLine + line], GameCanvas.screenWidth / 2, y + line * lineSpacing, Graphics.TOP | Graphics.HCENTER);
                }
            }

        }
    }

    private void renderItems(Graphics g, int itemY) {
        // Rows are 14 px apart starting at itemY, and only the selected row also gets the cursor.
        for(int index = 0; index < this.getItemCount(); ++index) {
            if (this.selectedIndex != index) {
                TextRenderer.drawText(2, g, this.items[index],
                        GameCanvas.screenWidth / 2, itemY, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawText(2, g, this.items[index],
                        GameCanvas.screenWidth / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                // The x is (screenWidth - textWidth - 25) >> 1. For example, on 128 px with 60-px
                // text it is 21, which puts the cursor 13 px left of the text starting at 34.
                GameMidlet.cursorSprite.draw(g, GameCanvas.screenWidth - TextRenderer
                        .textWidth(2, this.items[index]) - 25 >> 1, itemY + 3);
            }

            itemY += 14;
        }

    }
}

/*
 * Runs the game's menus: setMenu picks a list of item ids and two soft-key action codes for a menu
 * id, after setState has set that menu's title or prompt, layout and navigation keys. update is
 * called once per frame; it moves the selection with wrap-around, sends a fire press to
 * activateSelected and soft-key presses to executeCommand, and those call the canvas to switch
 * menus or game states. paint draws the background, then a prompt, an item list with arrows or the
 * level-select panel, then the soft-key labels. Level-select images come from loadResources and
 * the two marker images from loadMenuImages; releaseResources drops both sets again.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuScreen {
    /**
     * Each menu is an array of item ids; an id indexes itemLabels for its text and picks the
     * branch in activateSelected. The main menu holds Start, Sound, High scores (id 19) and Help.
     */
    private final int[] mainMenuItems = new int[]{0, 1, 19, 3};
    /**
     * Resume, Restart, Sound and Quit to menu; the sound entry reuses id 1, so it shows and
     * toggles the same setting as in the main menu.
     */
    private final int[] pauseMenuItems = new int[]{4, 5, 1, 6};
    /**
     * One id per level, 0 to 11 in order, so selectedIndex doubles as the level number; these ids
     * lie past the end of itemLabels and only reach activateSelected, because the level-select
     * drawing never looks up their labels.
     */
    private final int[] levelItems = new int[]{22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33};
    /**
     * How to play, Controls, Scoring and About, each opening a help page through changeState.
     */
    private final int[] helpMenuItems = new int[]{7, 8, 9, 10};
    /**
     * Yes (13) and No (14) have their own ids so they act differently from the restart dialog's
     * Yes/No (11, 12).
     */
    private final int[] quitConfirmItems = new int[]{13, 14};
    private final int[] restartConfirmItems = new int[]{11, 12};
    /**
     * Submit score, Next level, Select level and Main menu, shown when a level ends.
     */
    private final int[] levelEndItems = new int[]{20, 16, 17, 18};
    /**
     * High scores (id 2, which activateSelected handles like 19) and Main menu.
     */
    private final int[] gameEndItems = new int[]{2, 18};
    // key bits that move the selection back / forward and activate it
    private int previousKeyMask = GameCanvas.UP_PRESSED;
    /**
     * setState resets both masks to up/down on every call, so the left/right keys set for level
     * select never carry over to another menu.
     */
    private int nextKeyMask = GameCanvas.DOWN_PRESSED;
    private int selectKeyMask = GameCanvas.FIRE_PRESSED;
    /**
     * Drawn centred at titleY when set; states 3, 4 and 0 clear it.
     */
    private String title;
    /**
     * When non-null, drawContent shows only this wrapped prompt and returns, so the title and
     * items are never drawn in prompt states.
     */
    private String message;
    private int[] items;
    /**
     * Action codes for executeCommand, one per soft key, set together with items by setItems.
     */
    private int leftCommand;
    private int rightCommand;
    /**
     * Position in items, kept in 0..items.length-1 by the wrap-around in selectPrevious and
     * selectNext.
     */
    private int selectedIndex;
    /**
     * Cached in setState(1) so the main menu does not query twelve scores on every paint.
     */
    private boolean allLevelsComplete;
    private Image completionBadge;
    private Image completedMarker;
    /**
     * Together with blinking and blinkCounter, drives the lock icon blinking that activateSelected
     * starts when a locked level is chosen.
     */
    private boolean blinkVisible = true;
    private boolean blinking;
    private int blinkCounter;
    /**
     * The menu id last passed to setState; update, drawContent and drawSoftkeys all branch on it.
     */
    private int state;
    /**
     * Labels indexed by item id; entry 1 is rewritten by updateSoundLabel to show the current
     * sound setting.
     */
    private final String itemLabels[];
    private Image arrowImage;
    private Image backgroundTile;
    /**
     * Layout in pixels set by setState: title baseline row, first item row, and the extra gap
     * added to the line height between items.
     */
    private int titleY;
    private int itemsY;
    private int itemSpacing;
    /**
     * Level-select data: images come from loadResources, the name, width and score text from
     * updateLevelInfo, and releaseResources resets all of it.
     */
    private Image[] levelThumbnails = null;
    private Image levelIcons = null;
    private String levelName = null;
    private int levelNameWidth = 0;
    private Image nameArrow = null;
    private int levelScore = 0;
    private String levelScoreText = null;
    private Image lockedIcon = null;
    /**
     * The level last chosen or started; level select reopens on it, and Next level advances it.
     */
    private int chosenLevel = 0;

    {
        // Entry 1 starts as the bare "Sound: " prefix; setItems completes it with On or Off before
        // any menu is drawn.
        this.itemLabels = new String[]{GameResources.texts[GameResources.TEXT_START], new StringBuffer().append(GameResources.texts[GameResources.TEXT_SOUND]).append(": ").toString(), GameResources.texts[GameResources.TEXT_HIGH_SCORES], GameResources.texts[GameResources.TEXT_HELP], GameResources.texts[GameResources.TEXT_RESUME], GameResources.texts[GameResources.TEXT_RESTART], GameResources.texts[GameResources.TEXT_QUIT_TO_MENU], GameResources.texts[GameResources.TEXT_HOW_TO_PLAY],
                GameResources.texts[GameResources.TEXT_CONTROLS], GameResources.texts[GameResources.TEXT_SCORING], GameResources.texts[GameResources.TEXT_ABOUT], GameResources.texts[GameResources.TEXT_YES], GameResources.texts[GameResources.TEXT_NO], GameResources.texts[GameResources.TEXT_YES], GameResources.texts[GameResources.TEXT_NO], GameResources.texts[GameResources.TEXT_SUBMIT_SCORE], GameResources.texts[GameResources.TEXT_NEXT_LEVEL], GameResources.texts[GameResources.TEXT_SELECT_LEVEL],
                GameResources.texts[GameResources.TEXT_MAIN_MENU], GameResources.texts[GameResources.TEXT_HIGH_SCORES], GameResources.texts[GameResources.TEXT_SUBMIT_SCORE], GameResources.texts[GameResources.TEXT_MAIN_MENU]};
    }

    /**
     * Loads the arrow and the background tile, the images every menu needs, while the level-select
     * images wait for loadResources.
     */
    public MenuScreen() {
        this.loadCommonImages();
    }

    /**
     * Calls setState first, so the layout and key masks are in place, then installs the item list
     * and soft-key codes. For example, menu 1 gives the main items, left 2 (activate the
     * selection) and right 6 (open menu 3, the exit prompt).
     */
    public final void setMenu(int menu) {
        this.setState(menu);
        int[] menuItems = null;
        int rightAction = 0;
        int leftAction = 0;
        switch (menu) {
            case 1: {
                this.selectedIndex = 0;
                menuItems = this.mainMenuItems;
                leftAction = 2;
                rightAction = 6;
                break;
            }
            case 6: {
                this.selectedIndex = 0;
                menuItems = this.helpMenuItems;
                leftAction = 2;
                rightAction = 5;
                break;
            }
            // The pause, restart, level-end and quit menus put code 2 on both soft keys, so either
            // one activates the highlighted item.
            case 2: {
                this.selectedIndex = 0;
                menuItems = this.pauseMenuItems;
                rightAction = 2;
                leftAction = 2;
                break;
            }
            case 8: {
                this.selectedIndex = 0;
                menuItems = this.restartConfirmItems;
                rightAction = 2;
                leftAction = 2;
                break;
            }
            case 9: {
                this.selectedIndex = 0;
                menuItems = this.levelEndItems;
                rightAction = 2;
                leftAction = 2;
                break;
            }
            case 7: {
                this.selectedIndex = 0;
                menuItems = this.quitConfirmItems;
                rightAction = 2;
                leftAction = 2;
                break;
            }
            // The selection starts at chosenLevel, and updateLevelInfo must run after that
            // assignment so the cached name and score match the shown level.
            case 5: {
                this.selectedIndex = this.chosenLevel;
                menuItems = this.levelItems;
                rightAction = 5;
                leftAction = 2;
                this.updateLevelInfo();
                break;
            }
            case 10: {
                this.selectedIndex = 0;
                menuItems = this.gameEndItems;
                leftAction = 2;
                rightAction = 5;
                break;
            }
            // Prompt menus 0, 3 and 4 keep items null; update navigates only in list states and
            // none of their codes is 2, so items is never read. Menu 0 maps left to sound on (4)
            // and right to sound off (3).
            case 0: {
                leftAction = 4;
                rightAction = 3;
                break;
            }
            // Exit prompt: left exits the application (1), right returns to the main menu (5).
            case 3: {
                leftAction = 1;
                rightAction = 5;
                break;
            }
            // Quit prompt: left goes to the main menu (5), right back to the pause menu (8).
            case 4: {
                leftAction = 5;
                rightAction = 8;
                break;
            }
            default: {
                break;
            }
        }
        // Also refreshes the sound label, so a setting changed elsewhere shows correctly when a
        // menu opens.
        this.setItems(menuItems, leftAction, rightAction);
    }

    /**
     * Loads everything between openData and closeData; image numbers 23 to 34 fill thumbnails 0 to
     * 11, so image 23 belongs to level 0. Level select draws these images without null checks, so
     * this must run before menu 5 is painted.
     */
    public final void loadResources() {
        GameResources.openData("a.dat");
        this.levelThumbnails = new Image[12];
        for (int imageIndex = 23; imageIndex <= 34; ++imageIndex) {
            this.levelThumbnails[imageIndex - 23] = GameResources.loadImage(imageIndex);
        }
        this.levelIcons = GameResources.loadImage(3);
        this.nameArrow = GameResources.loadImage(1);
        this.lockedIcon = GameResources.loadImage(4);
        GameResources.closeData();
    }

    /**
     * Loads images 45 and 53 without opening a data file itself; drawContent draws them without
     * null checks in the main menu and level select.
     */
    public final void loadMenuImages() {
        this.completionBadge = GameResources.loadImage(45);
        this.completedMarker = GameResources.loadImage(53);
    }

    /**
     * Caches the selected level's name, its pixel width and its formatted best score, so paint
     * neither measures nor formats text each frame; it runs on entering level select and after
     * every left/right move.
     */
    private void updateLevelInfo() {
        this.levelName = LevelData.getLevelName(this.selectedIndex);
        this.levelNameWidth = TextScreen.getTextWidth(0, this.levelName);
        this.nameArrow = GameResources.loadImage(1);
        this.levelScore = GameResources.getBestScore(this.selectedIndex);
        this.levelScoreText = GameResources.formatNumber(this.levelScore);
    }

    /**
     * Reads levelThumbnails in its loop, so it assumes loadResources ran first; arrowImage and
     * backgroundTile are kept for the other menus.
     */
    public final void releaseResources() {
        for (int imageIndex = 23; imageIndex <= 34; ++imageIndex) {
            this.levelThumbnails[imageIndex - 23] = null;
        }
        this.levelThumbnails = null;
        this.levelIcons = null;
        this.nameArrow = null;
        this.lockedIcon = null;
        this.levelName = null;
        this.levelNameWidth = 0;
        this.levelScore = 0;
        this.levelScoreText = null;
        this.completionBadge = null;
        this.completedMarker = null;
    }

    /**
     * Sets only layout and text; item lists and soft-key codes come from setMenu. Each case
     * overwrites title and message, except state 10, which keeps the title of the previous state.
     */
    public final void setState(int newState) {
        this.state = newState;
        this.previousKeyMask = GameCanvas.UP_PRESSED;
        this.nextKeyMask = GameCanvas.DOWN_PRESSED;
        switch (this.state) {
            case 0: {
                this.title = null;
                this.message = GameResources.texts[GameResources.TEXT_SOUND_PROMPT];
                break;
            }
            case 1: {
                this.title = GameResources.texts[GameResources.TEXT_MAIN_MENU];
                this.titleY = 42;
                this.message = null;
                this.itemsY = 77;
                this.itemSpacing = 7;
                this.allLevelsComplete = this.areAllLevelsComplete();
                break;
            }
            case 2: 
            case 9: {
                this.title = null;
                this.message = null;
                this.itemsY = 40;
                this.itemSpacing = 4;
                break;
            }
            case 6: {
                this.title = GameResources.texts[GameResources.TEXT_HELP];
                this.titleY = 42;
                this.message = null;
                this.itemsY = 77;
                this.itemSpacing = 7;
                break;
            }
            case 10: {
                this.titleY = 42;
                this.message = null;
                this.itemsY = 77;
                this.itemSpacing = 7;
                break;
            }
            case 5: {
                this.title = GameResources.texts[GameResources.TEXT_SELECT_LEVEL];
                this.titleY = 42;
                this.message = null;
                this.itemsY = 77;
                this.itemSpacing = 7;
                // the level list is browsed with left/right instead of up/down
                this.previousKeyMask = GameCanvas.LEFT_PRESSED;
                this.nextKeyMask = GameCanvas.RIGHT_PRESSED;
                break;
            }
            case 3: {
                this.title = null;
                this.message = GameResources.texts[GameResources.TEXT_EXIT_PROMPT];
                break;
            }
            case 4: {
                this.title = null;
                this.message = GameResources.texts[GameResources.TEXT_QUIT_PROMPT];
                break;
            }
            case 7: {
                this.title = GameResources.texts[GameResources.TEXT_QUIT_PROMPT];
                this.titleY = 46;
                this.message = null;
                this.itemsY = 62;
                this.itemSpacing = 4;
                break;
            }
            case 8: {
                this.title = GameResources.texts[GameResources.TEXT_RESTART_PROMPT];
                this.titleY = 46;
                this.message = null;
                this.itemsY = 62;
                this.itemSpacing = 4;
            }
        }
    }

    /**
     * Called once per update while in level select: it flips visibility each frame and stops after
     * seven frames. Trace from counter 0: calls 1, 3 and 5 hide the icon, and call 7 hides it then
     * resetBlink shows it again and ends the blink.
     */
    private void updateBlink() {
        if (this.blinking) {
            this.blinkVisible = !this.blinkVisible;
            ++this.blinkCounter;
            if (this.blinkCounter % 7 == 0) {
                this.resetBlink();
            }
        }
    }

    private void resetBlink() {
        this.blinkCounter = 0;
        this.blinking = false;
        this.blinkVisible = true;
    }

    /**
     * Navigation keys are checked in order previous, next, select, so one frame does at most one
     * of them; the soft keys are checked separately afterwards, so a frame can both move and run a
     * soft-key command.
     */
    public final void update() {
        int keys = MIDletController.getInstance().canvas.readKeys(false);
        if (this.state == 1 || this.state == 2 || this.state == 7 || this.state == 8 || this.state == 5 || this.state == 6 || this.state == 9 || this.state == 10) {
            if ((keys & this.previousKeyMask) != 0) {
                this.selectPrevious();
                if (this.state == 5) {
                    this.updateLevelInfo();
                }
            } else if ((keys & this.nextKeyMask) != 0) {
                this.selectNext();
                if (this.state == 5) {
                    this.updateLevelInfo();
                }
            } else if ((keys & this.selectKeyMask) != 0) {
                this.activateSelected();
            }
            // Runs after the key handling, so a blink started by a select press in this frame
            // already toggles once.
            if (this.state == 5) {
                this.updateBlink();
            }
        }
        // soft key bits: 0x4000 left, 0x1000 right
        if ((keys & 16384) != 0) {
            this.executeCommand(this.leftCommand);
        } else if ((keys & 4096) != 0) {
            this.executeCommand(this.rightCommand);
        }
    }

    /**
     * Wraps around: with four items, moving back from index 0 lands on 3. Any move stops a running
     * lock blink.
     */
    private void selectPrevious() {
        if (this.selectedIndex > 0) {
            --this.selectedIndex;
        } else {
            this.selectedIndex = this.items.length - 1;
        }
        this.resetBlink();
    }

    private void selectNext() {
        if (this.selectedIndex < this.items.length - 1) {
            ++this.selectedIndex;
        } else {
            this.selectedIndex = 0;
        }
        this.resetBlink();
    }

    /**
     * Soft-key labels are drawn last so they sit on top of the content.
     */
    public final void paint(Graphics graphics) {
        this.drawContent(graphics);
        this.drawSoftkeys(graphics);
    }

    /**
     * Public, so callers can install their own list and codes; the list is kept by reference.
     */
    public final void setItems(int[] menuItems, int leftAction, int rightAction) {
        this.items = menuItems;
        this.leftCommand = leftAction;
        this.rightCommand = rightAction;
        this.updateSoundLabel();
    }

    /**
     * Prompt states 0, 3 and 4 show Yes/No; states 1 and 10 take the first branch (Select/Exit);
     * states 5 and 6 show Select/Back; states 2, 7, 8 and 9 draw no labels.
     */
    private void drawSoftkeys(Graphics graphics) {
        if (this.state != 0 && this.state != 3 && this.state != 4) {
            if (this.state == 1 || this.state == 10) {
                GameResources.drawLeftSoftkey(graphics, GameResources.texts[GameResources.TEXT_SELECT]);
                GameResources.drawRightSoftkey(graphics, GameResources.texts[GameResources.TEXT_EXIT]);
            } else if (this.state == 5 || this.state == 6 || this.state == 10) {
                GameResources.drawLeftSoftkey(graphics, GameResources.texts[GameResources.TEXT_SELECT]);
                GameResources.drawRightSoftkey(graphics, GameResources.texts[GameResources.TEXT_BACK]);
            }
        } else {
            GameResources.drawLeftSoftkey(graphics, GameResources.texts[GameResources.TEXT_YES]);
            GameResources.drawRightSoftkey(graphics, GameResources.texts[GameResources.TEXT_NO]);
        }
    }

    private void loadCommonImages() {
        this.arrowImage = GameResources.loadImage(0);
        this.backgroundTile = GameResources.loadImage(5);
    }

    /**
     * In-game menus (2, 7, 8, 9) are boxes drawn over a tiled background; all other states use
     * TextScreen's full background. Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, with x 66 being
     * the middle of the 132-pixel screen.
     */
    private void drawContent(Graphics graphics) {
        int x;
        int y;
        boolean overlay = false;
        if (this.state == 2 || this.state == 8 || this.state == 7 || this.state == 9) {
            // in-game menus are drawn as a framed box over a tiled background
            overlay = true;
            // The tile is reloaded on every paint of an overlay menu, then repeated across the
            // full 132 by 176 area.
            this.backgroundTile = GameResources.loadImage(5);
            for (x = 0; x < 132; x += this.backgroundTile.getWidth()) {
                for (y = 0; y < 176; y += this.backgroundTile.getHeight()) {
                    graphics.drawImage(this.backgroundTile, x, y, 20);
                }
            }
            // A one-pixel black frame, 122 by 54 at (5, 37), with the coloured fill inset by one
            // pixel on every side.
            graphics.setColor(0);
            graphics.fillRect(5, 37, 122, 54);
            graphics.setColor(13434880);
            graphics.fillRect(6, 38, 120, 52);
            GameResources.setClip(graphics, 0, 0, 132, 176);
        } else {
            TextScreen.drawBackground(graphics);
        }
        // Wrapped to 112 pixels and centred at x 66 from y 105; the early return skips the title
        // and items.
        if (this.message != null) {
            String[] lines = TextScreen.wrapText(1, this.message, 112);
            TextScreen.drawLines(1, lines, 66, 105, 0, lines.length, 3, graphics);
            return;
        }
        if (this.title != null) {
            TextScreen.drawText(0, this.title, 66, this.titleY, 17, graphics);
        }
        int itemY = this.itemsY;
        if (this.state == 1 || this.state == 2 || this.state == 8 || this.state == 7 || this.state == 6 || this.state == 9 || this.state == 10) {
            if (this.allLevelsComplete && this.state == 1) {
                graphics.drawImage(this.completionBadge, 118, 57, 20);
            }
            // Items are centred in rows starting at itemsY, each row lower by itemSpacing plus the
            // font's line height.
            for (int index = 0; index < this.items.length; ++index) {
                if (index == this.selectedIndex) {
                    if (overlay) {
                        y = 0;
                        GameResources.setClip(graphics, 7, 37, 119, 54);
                    }
                    // Arrows sit 5 pixels outside each end of the centred label; the right one is
                    // the same image drawn mirrored (transform 2). With a label 40 wide and an
                    // arrow 6 wide: left x = 66 - 20 - 6 - 5 = 35, right x = 66 + 20 + 5 = 91.
                    graphics.drawImage(this.arrowImage, 66 - TextScreen.getTextWidth(0, this.itemLabels[this.items[index]]) / 2 - this.arrowImage.getWidth() - 5, itemY, 20);
                    GameResources.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 66 + TextScreen.getTextWidth(0, this.itemLabels[this.items[index]]) / 2 + 5, itemY, 20);
                    if (overlay) {
                        GameResources.setClip(graphics, 0, 0, 132, 176);
                    }
                }
                TextScreen.drawText(0, this.itemLabels[this.items[index]], 66, itemY, 17, graphics);
                itemY += this.itemSpacing + TextScreen.getLineHeight(0);
            }
        } else if (this.state == 5) {
            // Drawn centred on y 126 at x 77 when the selected level's best score differs from its
            // goal; the lock icon uses the same spot.
            if (GameResources.getBestScore(this.selectedIndex) != GameResources.getGoal(this.selectedIndex)) {
                graphics.drawImage(this.completedMarker, 77, 126 - this.completedMarker.getHeight() / 2, 20);
            }
            for (int index = 0; index < this.items.length; ++index) {
                int level;
                // Only the selected index draws anything, so the loop produces a single panel for
                // the current level.
                if (index != this.selectedIndex) continue;
                level = this.selectedIndex;
                graphics.setColor(0);
                graphics.fillRect(51, 63, 30, 1);
                graphics.setColor(7737617);
                graphics.fillRect(51, 64, 30, 28);
                graphics.setColor(0);
                graphics.fillRect(51, 92, 30, 1);
                graphics.setColor(16082262);
                graphics.fillRect(51, 93, 30, 1);
                GameResources.drawRegion(graphics, this.levelIcons, LevelData.getIconX(level), 0, 14, 10, 0, 59, 121, 20);
                graphics.drawImage(this.levelThumbnails[level], 54, 66, 20);
                // Centres the cached name on the screen: width 50 gives x = (132 - 50) / 2 = 41,
                // with an arrow 6 pixels outside each end, the right one mirrored.
                int nameX = (132 - this.levelNameWidth) / 2;
                int arrowHeight = this.nameArrow.getHeight();
                GameResources.drawRegion(graphics, this.nameArrow, 0, 0, this.nameArrow.getWidth(), arrowHeight, 0, nameX - this.nameArrow.getWidth() - 6, 135, 20);
                GameResources.drawRegion(graphics, this.nameArrow, 0, 0, this.nameArrow.getWidth(), arrowHeight, 2, nameX + this.levelNameWidth + 6, 135, 20);
                TextScreen.drawText(0, this.levelScoreText, 42, 100, 20, graphics);
                TextScreen.drawText(0, this.levelName, nameX, 137, 20, graphics);
                if (!GameResources.isLevelUnlocked(this.selectedIndex)) {
                    // cover the thumbnail of a locked level
                    GameResources.setClip(graphics, 51, 64, 30, 28);
                    // Clipped to the 30 by 28 thumbnail box, so tiles that run past it do not
                    // spill; the clip is then reset to the full screen.
                    for (x = 0; x < 30; x += this.backgroundTile.getWidth()) {
                        int tileHeight = this.backgroundTile.getHeight();
                        for (y = 0; y < 28; y += tileHeight) {
                            graphics.drawImage(this.backgroundTile, 51 + x, 64 + y, 20);
                        }
                    }
                    GameResources.setClip(graphics, 0, 0, 132, 176);
                    if (this.blinkVisible) {
                        graphics.drawImage(this.lockedIcon, 77, 126 - this.lockedIcon.getHeight() / 2, 20);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds entry 1 from the current setting, so it must run after every change of the sound
     * flag.
     */
    private void updateSoundLabel() {
        if (GameResources.isSoundEnabled()) {
            this.itemLabels[1] = new StringBuffer().append(GameResources.texts[GameResources.TEXT_SOUND]).append(": ").append(GameResources.texts[GameResources.TEXT_ON]).toString();
            return;
        }
        this.itemLabels[1] = new StringBuffer().append(GameResources.texts[GameResources.TEXT_SOUND]).append(": ").append(GameResources.texts[GameResources.TEXT_OFF]).toString();
    }

    /**
     * Action codes: 1 exit, 2 activate the selection, 3 and 4 sound off and on followed by
     * changeState(0, 1, -1), 5 main menu, 6 exit prompt, 7 quit prompt with the selection reset, 8
     * pause menu. The checks are separate ifs, but each code matches just one of them.
     */
    private void executeCommand(int command) {
        if (command == 1) {
            MIDletController.getInstance().exit();
        }
        if (command == 6) {
            MIDletController.getInstance().canvas.showMenu(3);
        }
        if (command == 7) {
            this.selectedIndex = 0;
            MIDletController.getInstance().canvas.showMenu(4);
        }
        if (command == 2) {
            this.activateSelected();
        }
        if (command == 5) {
            MIDletController.getInstance().canvas.showMenu(1);
        }
        if (command == 8) {
            MIDletController.getInstance().canvas.showMenu(2);
        }
        if (command == 4) {
            GameResources.setSoundEnabled(true);
            this.updateSoundLabel();
            MIDletController.getInstance().canvas.changeState(0, 1, -1);
        }
        if (command == 3) {
            GameResources.setSoundEnabled(false);
            this.updateSoundLabel();
            MIDletController.getInstance().canvas.changeState(0, 1, -1);
        }
    }

    /**
     * Dispatches on the item id, not the position, so the same id behaves the same in every menu
     * that lists it. Id 15 does nothing, and ids outside the cases fall to default.
     */
    private void activateSelected() {
        switch (this.items[this.selectedIndex]) {
            case 0: {
                MIDletController.getInstance().canvas.showMenu(5);
                return;
            }
            case 1: {
                // The player is stopped before the flag is cleared; turning sound on starts
                // nothing here.
                boolean enable = !GameResources.isSoundEnabled();
                if (!enable) {
                    MIDletController.getSoundPlayer().stop();
                }
                GameResources.setSoundEnabled(enable);
                this.updateSoundLabel();
                return;
            }
            case 3: {
                MIDletController.getInstance().canvas.showMenu(6);
                return;
            }
            case 4: {
                MIDletController.getInstance().canvas.changeState(1, 3, -1);
                return;
            }
            case 5: {
                MIDletController.getInstance().canvas.changeState(1, 6, -1);
                return;
            }
            case 6: {
                MIDletController.getInstance().canvas.changeState(1, 5, -1);
                return;
            }
            case 7: {
                MIDletController.getInstance().canvas.changeState(0, 4, -1);
                return;
            }
            case 8: {
                MIDletController.getInstance().canvas.changeState(0, 5, -1);
                return;
            }
            case 9: {
                MIDletController.getInstance().canvas.changeState(0, 6, -1);
                return;
            }
            case 10: {
                MIDletController.getInstance().canvas.changeState(0, 7, -1);
                return;
            }
            case 11: {
                MIDletController.getInstance().canvas.enterState(1, 4, -1, false, true);
                return;
            }
            case 12: {
                MIDletController.getInstance().canvas.changeState(1, 2, -1);
                return;
            }
            case 13: {
                MIDletController.getInstance().canvas.enterState(0, 3, -1, true, true);
                return;
            }
            case 14: {
                MIDletController.getInstance().canvas.changeState(1, 2, -1);
                return;
            }
            case 15: {
                return;
            }
            case 16: {
                // Capped at the last level: from 11 it stays 11 and that level starts again.
                this.chosenLevel = Math.min(this.chosenLevel + 1, 11);
                MIDletController.getInstance().canvas.enterState(1, 0, this.chosenLevel, true, true);
                return;
            }
            case 17: {
                MIDletController.getInstance().canvas.enterState(0, 9, -1, true, true);
                return;
            }
            case 18: {
                MIDletController.getInstance().canvas.enterState(0, 3, -1, true, true);
                return;
            }
            case 2:
            case 19: {
                // Ids 2 and 19 set mode 0 and pass 17 to the next state; id 20 passes 19 and
                // leaves the mode unchanged.
                GameData.setMode(0);
                // without a stored player name the name entry comes first
                if ("".equals(GameResources.getPlayerName())) {
                    MIDletController.getInstance().canvas.enterState(0, 10, 17, true, false);
                    return;
                }
                MIDletController.getInstance().canvas.enterState(0, 12, 17, true, false);
                return;
            }
            case 20: {
                if ("".equals(GameResources.getPlayerName())) {
                    MIDletController.getInstance().canvas.enterState(0, 10, 19, true, false);
                    return;
                }
                MIDletController.getInstance().canvas.enterState(0, 12, 19, true, false);
                break;
            }
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 31: 
            case 32: 
            case 33: {
                // Clearing blinking before the lock test means a started level leaves no blink
                // behind; a locked level only starts the blink and stays in the menu.
                this.blinking = false;
                this.chosenLevel = this.selectedIndex;
                if (GameResources.isLevelUnlocked(this.chosenLevel)) {
                    MIDletController.getInstance().canvas.enterState(1, 0, this.chosenLevel, true, true);
                    return;
                }
                // a locked level makes the lock icon blink
                this.blinking = true;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks levels 11 down to 0 and returns false at the first one whose best score equals its
     * goal; true only when no level matches.
     */
    private boolean areAllLevelsComplete() {
        for (int level = 11; level >= 0; --level) {
            if (GameResources.getBestScore(level) == GameResources.getGoal(level)) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Drives the game's front-end screens through one screen object whose integer mode picks what is
 * loaded, updated and drawn: a start logo, a sliding intro, a splash prompt, menus, scrolling text
 * pages, a player name and code entry form, a submission wait and a high-score table. enterMode
 * loads each mode's images, animations and wrapped text while the active flag is set, and update
 * and render return at once until it is cleared. update then reads the key bits once per frame and
 * either scrolls, edits the form or asks the canvas to change state, while render paints whatever
 * the current mode needs. The timed modes chain on their own: the start logo leads to menu mode 8,
 * the intro to the splash, and the splash to mode 3 on any key. The name and code buffers and the
 * last command are static, so the entry can be read and entryAccepted can route onward without an
 * instance.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * One instance serves every front-end mode; the mode and active fields are not declared here and
 * come from the superclass chain, as do the font, wrapping and text drawing helpers.
 */
public final class MainScreen extends TextScreen {

    /**
     * X positions of the intro title and subtitle; enterMode 1 starts them left of the screen at
     * -78 and -37, and updateIntro moves both 3 pixels per frame.
     */
    private int titleX, subtitleX;
    private Image titleImage;
    private Image subtitleImage;
    private Image bannerImage;
    private Image bannerTextImage;
    /**
     * Flipped on every intro frame, so the subtitle and the banner text appear on alternate
     * frames.
     */
    private boolean blinkOn;
    /**
     * False while the title slides in; once titleX reaches 0, render switches to the second
     * animation and the banner.
     */
    private boolean showBanner;

    /**
     * Shared by modes 0, 1 and 2 and reset only when it reaches its modulo, never by enterMode, so
     * a count left by one mode carries into the next.
     */
    private int frameCount;

    private Image startImage;

    /**
     * Toggled every 5 frames in mode 2 to blink the splash prompt.
     */
    private boolean blinkText = false;

    /**
     * The command argument of the latest enterMode. It chooses the status text of mode 16, the
     * state mode 15 and entryAccepted return to, and it is passed on whenever the form and info
     * pages switch between each other.
     */
    private static int lastCommand;
    public String titleText;
    private String[] lines;
    /**
     * Number of wrapped lines shown at once: 8 for the message pages 4 to 7 and 11 for the
     * full-screen pages. Scrolling and the scrollbar both measure against it.
     */
    private int visibleLines;
    /**
     * Index of the first line shown; every enterMode resets it to 0.
     */
    private int scrollIndex;
    private BvgImage splashAnim;
    private BvgImage introAnim1;
    private BvgImage introAnim2;
    private BvgImage arenaBackground;
    /**
     * Cell count of the name buffer, and also the width to which loadHighScores left-pads the
     * second name column with zeros.
     */
    public static int nameMaxLength = 7;
    private static int codeMaxLength = 6;
    /**
     * Values of activeField. 0 and 1 are the two text fields and 2 to 4 are the option bars, which
     * exist only in mode 12; Down and Up step through them in this order.
     */
    private static int FIELD_NAME = 0;
    private static int FIELD_CODE = 1;
    private static int OPTION_INFO = 2;
    private static int OPTION_RULES = 3;
    private static int OPTION_NEW_PLAYER = 4;
    private static StringBuffer nameBuffer;
    private static StringBuffer codeBuffer;
    /**
     * Which form row owns the keys; in mode 13 it only ever holds FIELD_NAME or FIELD_CODE.
     */
    private int activeField;
    /**
     * Cell the next key writes to. During multi-tap it stays on the pending letter until the
     * letter is committed.
     */
    private int cursorPos;
    /**
     * Time of the last multi-tap press, or 0 when no letter is pending. paintHighScores reuses it
     * as the start of its name-swap cycle.
     */
    private long lastKeyTime;
    /**
     * Digit index of the last letter key; pressing a different key commits the pending letter
     * first.
     */
    private int lastKey;
    /**
     * Indexed by digit key. Each string lists the characters that repeated presses cycle through,
     * ending with the digit itself.
     */
    private static String[] keyLetters = new String[]{"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    /**
     * Per entry, row 0 holds the third value of each record group and row 1 the fourth,
     * left-padded with zeros; the table alternates between them.
     */
    private static String[][] scoreNames = null;
    private static int[] scoreValues = null;
    private static byte[] scoreFlags = null;

    /**
     * Font 0 draws titles and the submit message and font 1 all other text, so both are loaded
     * once here.
     */
    public MainScreen() {
        loadFont(0, false);
        loadFont(1, false);
    }

    /**
     * Sets active before loading and clears it at the end, so no frame updates or paints a mode
     * whose fields are only half set. Each case prepares only what its mode draws; mode 14 has no
     * case and keeps whatever the previous mode left.
     */
    public final void enterMode(int mode, int command) {
        active = true;
        this.mode = mode;
        scrollIndex = 0;
        lastCommand = command;
        switch (this.mode) {
            case 0:
                startImage = GameResources.loadImage(2);
                break;
            case 1:
                // The intro images are read while a.dat is open, so openData and closeData must
                // bracket every loadImage here.
                GameResources.openData("a.dat");
                introAnim1 = new BvgImage("intro_01.bvg", 1);
                introAnim2 = new BvgImage("intro_02.bvg", 1);
                titleImage = GameResources.loadImage(35);
                subtitleImage = GameResources.loadImage(36);
                bannerImage = GameResources.loadImage(38);
                bannerTextImage = GameResources.loadImage(37);
                GameResources.closeData();
                // Moving 3 pixels per frame, the title reaches 0 after exactly 26 frames, leaving
                // the subtitle at 41.
                titleX = -78;
                subtitleX = -37;
                showBanner = false;
                MIDletController.getSoundPlayer().playSfx(0);
                break;
            case 2:
                splashAnim = new BvgImage("splash.bvg", 1);
                break;
            case 3:
                GameResources.openData("a.dat");
                // start runs while a.dat is open. Afterwards the intro and splash animations are
                // disposed and the intro images dropped, because only modes 0 to 2 draw them.
                start();
                GameResources.closeData();
                if (introAnim1 != null) {
                    introAnim1.dispose();
                    introAnim1 = null;
                }
                if (introAnim2 != null) {
                    introAnim2.dispose();
                    introAnim2 = null;
                }
                if (splashAnim != null) {
                    splashAnim.dispose();
                    splashAnim = null;
                }
                titleImage = null;
                subtitleImage = null;
                bannerImage = null;
                bannerTextImage = null;
                startImage = null;
                GameResources.unloadAll();
                break;
            case 4:
                titleText = GameResources.texts[GameResources.TEXT_MESSAGE1_TITLE];
                setMessage(GameResources.getMessage1()[0]);
                // The message pages show 8 lines between y 57 and the foot of the 102-pixel
                // scrollbar.
                visibleLines = 8;
                break;
            case 5:
                titleText = GameResources.texts[GameResources.TEXT_MESSAGE2_TITLE];
                setMessage(GameResources.getMessage2()[0]);
                visibleLines = 8;
                break;
            case 6:
                titleText = GameResources.texts[GameResources.TEXT_MESSAGE3_TITLE];
                setMessage(GameResources.getMessage3()[0]);
                visibleLines = 8;
                break;
            case 7:
                titleText = GameResources.texts[GameResources.TEXT_MESSAGE_LINES_TITLE];
                setMessageLines(GameResources.getMessageLines());
                visibleLines = 8;
                break;
            case 8:
                // loadBackground belongs to the superclass and differs from the arena animation
                // used by the later pages.
                loadBackground();
                MIDletController.getInstance().canvas.showMenu(0);
                break;
            case 9:
                // If the canvas reports the menu as released, the data is reloaded through start
                // with a.dat open; otherwise menu 5 is shown directly.
                if (MIDletController.getInstance().canvas.menuReleased) {
                    GameResources.openData("a.dat");
                    start();
                    GameResources.closeData();
                } else {
                    MIDletController.getInstance().canvas.showMenu(5);
                }
                break;
            case 10:
                // Every page from mode 10 onwards draws the arena animation, which
                // ensureBackground creates only when none is loaded.
                ensureBackground();
                titleText = GameResources.texts[80];
                setMessage(GameResources.texts[83]);
                visibleLines = 11;
                break;
            case 11:
                ensureBackground();

                titleText = GameResources.texts[GameResources.TEXT_MESSAGE_LINES_TITLE];
                setMessage(GameResources.texts[83]);
                visibleLines = 11;
                break;
            case 12:
                ensureBackground();
                titleText = GameResources.texts[80];
                // Name and code buffers are static, so getEnteredName and getEnteredCode can
                // read them without an instance. Both return "" before any entry screen has run.
                nameBuffer = new StringBuffer(GameResources.getPlayerName());
                codeBuffer = new StringBuffer("");
                // Checked before padding: an empty stored name focuses the name field, otherwise
                // the code field is focused so a known player only has to type the code.
                if ("".equals(nameBuffer.toString())) {
                    activeField = FIELD_NAME;
                } else {
                    activeField = FIELD_CODE;
                }
                nameBuffer.setLength(nameMaxLength);
                codeBuffer.setLength(codeMaxLength);
                cursorPos = 0;
                break;
            case 13:
                ensureBackground();
                titleText = GameResources.texts[GameResources.TEXT_NAME_ENTRY_TITLE];
                // A new player starts with both fields blank and the name field focused.
                nameBuffer = new StringBuffer("");
                codeBuffer = new StringBuffer("");
                nameBuffer.setLength(nameMaxLength);
                codeBuffer.setLength(codeMaxLength);
                activeField = FIELD_NAME;
                cursorPos = 0;
                break;
            case 15:
                ensureBackground();
                titleText = GameResources.texts[75];
                setMessage(GameResources.texts[84]);
                visibleLines = 11;
                break;
            case 16:
                ensureBackground();
                titleText = GameResources.texts[GameResources.TEXT_STATUS_TITLE];
                visibleLines = 11;
                // loadMessage reads lastCommand, which is already set at the top of this method.
                loadMessage();
                break;
            case 17:
                ensureBackground();
                titleText = GameResources.texts[GameResources.TEXT_HIGH_SCORES_TITLE];
                loadHighScores();
                break;
            case 18:
                ensureBackground();
                titleText = GameResources.texts[81];
                setMessage(GameResources.texts[85]);
                visibleLines = 11;
                break;
            case 19:
                ensureBackground();
                titleText = GameResources.texts[75];
                setMessage(GameResources.texts[86]);
                visibleLines = 11;
        }

        // Cleared for every mode, including those whose menus are shown from run.
        active = false;
    }

    /**
     * Creates the arena animation once; it stays loaded across modes until unload disposes it.
     */
    private void ensureBackground() {
        if (arenaBackground == null) {
            arenaBackground = new BvgImage("arena_bg.bvg", 1);
        }
    }

    /**
     * Disposes the arena animation so the next page that needs one gets a fresh instance, then
     * releases the superclass background, the canvas menu and every loaded resource.
     */
    public final void unload(int nextScreen) {
        titleText = null;
        lines = null;
        if (arenaBackground != null) {
            arenaBackground.dispose();
            arenaBackground = null;
        }
        TextScreen.releaseBackground();
        MIDletController.getInstance().canvas.releaseMenu();
        GameResources.unloadAll();
    }

    /**
     * Any key skips the intro at once; otherwise the title slides in, and once it stops the banner
     * shows for 15 more frames before the canvas is sent to splash mode 2.
     */
    public final void updateIntro(int keyState) {
        boolean flag = false;
        if (keyState != 0) {
            flag = true;
        } else {
            introAnim1.advance();
            introAnim2.advance();
            blinkOn = !blinkOn;
            if (titleX < 0) {
                titleX += 3;
                subtitleX += 3;
                // The clamp keeps the title at 0 even if its start were not a multiple of 3.
                if (titleX >= 0) {
                    titleX = 0;
                }
            } else {
                showBanner = true;
                // frameCount only counts after the slide ends, so the banner always gets its full
                // 15 frames.
                frameCount++;
                if (frameCount % 15 == 0) {
                    flag = true;
                    frameCount = 0;
                }
            }
        }
        if (flag) {
            MIDletController.getInstance().canvas.changeState(0, 2, -1);
        }
    }

    /**
     * Does nothing while enterMode is still loading. Otherwise it reads the keys once and hands
     * them to the current mode's handler; modes without a branch ignore input.
     */
    public final void update() {
        if (active) {
            return;
        }
        // The result is a bit set, and each mode tests only the bits it uses.
        int keyState = MIDletController.getInstance().canvas.readKeys(false);
        if (mode == 1) {
            updateIntro(keyState);
            return;
        }
        if (mode == 2) {
            frameCount++;
            // The prompt blinks every 5 frames, and any key moves on to mode 3.
            if (frameCount % 5 == 0) {
                blinkText = !blinkText;
                frameCount = 0;
            }
            if (keyState != 0) {
                MIDletController.getInstance().canvas.enterState(0, 3, -1, false, true);
                return;
            }
        } else if (mode == 0) {
            frameCount++;
            // The start logo stays for 15 frames before mode 8 is entered.
            if (frameCount % 15 == 0) {
                MIDletController.getInstance().canvas.changeState(0, 8, -1);
                frameCount = 0;
                return;
            }
        } else {
            if (mode == 4 || mode == 5 || mode == 6 || mode == 7) {
                handleArenaKeys(keyState);
                return;
            }
            if (mode == 12 || mode == 13) {
                handleNameInput(keyState);
                return;
            }
            if (mode == 16) {
                // goBack does not return, so the same key state is still tested for scrolling.
                if ((keyState & 0x1000) != 0) {
                    MIDletController.getInstance().canvas.goBack();
                }
                if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                    scrollDown();
                    return;
                }
                if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                    scrollUp();
                    return;
                }
            } else if (mode == 15) {
                // Mode 15 returns to the mode named by lastCommand, the same target entryAccepted
                // uses for a known player.
                if ((keyState & 0x4000) != 0) {
                    MIDletController.getInstance().canvas.changeState(0, lastCommand, -1);
                }
                if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                    scrollDown();
                    return;
                }
                if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                    scrollUp();
                    return;
                }
            } else if (mode == 19) {
                if ((keyState & 0x4000) != 0) {
                    MIDletController.getInstance().canvas.enterState(0, 3, -1, true, true);
                }
                if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                    scrollDown();
                    return;
                }
                if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                    scrollUp();
                    return;
                }
            } else {
                if (mode == 10 || mode == 18 || mode == 11) {
                    handleInfoKeys(keyState);
                    return;
                }
                // The high-score table has no scrolling; it only returns to mode 3.
                if (mode == 17 && (keyState & 0x1000) != 0) {
                    MIDletController.getInstance().canvas.enterState(0, 3, -1, true, true);
                }
            }
        }
    }

    /**
     * Paints only once enterMode has finished. Each branch draws the background first, then the
     * title, body, scrollbar and softkeys for its mode.
     */
    public final void render(Graphics graphics) {
        if (active) {
            return;
        }
        if (mode == 1) {
            clearScreen(graphics, 0);
            if (!showBanner) {
                introAnim1.draw(graphics);
                // drawImage anchor 20 is TOP|LEFT, so titleX is the image's left edge as it slides
                // in from the left.
                graphics.drawImage(titleImage, titleX, 39, 20);
                if (blinkOn) {
                    graphics.drawImage(subtitleImage, subtitleX, 51, 20);
                }
            } else {
                introAnim2.draw(graphics);
                // The right half of the banner image is drawn twice side by side: first with
                // transform 2 at x 33, then with transform 0 at 33 plus half the image width.
                GameResources.drawRegion(graphics, bannerImage, bannerImage.getWidth() / 2, 0, bannerImage.getWidth() / 2, bannerImage.getHeight(), 2, 33, 115, 20);
                GameResources.drawRegion(graphics, bannerImage, bannerImage.getWidth() / 2, 0, bannerImage.getWidth() / 2, bannerImage.getHeight(), 0, 33 + bannerImage.getWidth() / 2, 115, 20);
                if (blinkOn) {
                    graphics.drawImage(bannerTextImage, 33, 125, 20);
                    // The banner text is drawn plainly at x 33 and again with transform 2 at x 82.
                    GameResources.drawRegion(graphics, bannerTextImage, 0, 0, bannerTextImage.getWidth(), bannerTextImage.getHeight(), 2, 82, 125, 20);
                }
            }
        } else {
            if (mode == 2) {
                splashAnim.draw(graphics);
                if (blinkText) {
                    drawText(1, GameResources.texts[GameResources.TEXT_SPLASH_PROMPT], 66, 160, 17, graphics);
                }
                return;
            }
            if (mode == 0) {
                clearScreen(graphics, 16777215);
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on (66, 88) over a white
                // fill.
                graphics.drawImage(startImage, 66, 88, 3);
                return;
            }
            if (mode == 4 || mode == 5 || mode == 6 || mode == 7) {
                // The message pages use the superclass background, while the pages below use the
                // arena animation.
                drawBackground(graphics);
                paintLabel(graphics, 42);
                paintMenuLines(graphics, 57);
                paintScrollbar(graphics, 54, 4, 102);
                paintBackSoftkey(graphics);
                return;
            }
            if (mode == 10) {
                paintBackground(graphics);
                paintLabel(graphics, 7);
                paintMenuLines(graphics, 24);
                paintScrollbar(graphics, 19, 4, 137);
                GameResources.drawLeftSoftkey(graphics, GameResources.texts[GameResources.TEXT_HEADER]);
                return;
            }
            if (mode == 12 || mode == 13) {
                paintBackground(graphics);
                paintLabel(graphics, 7);
                paintNameEntry(graphics);
                GameResources.drawLeftSoftkey(graphics, GameResources.texts[GameResources.TEXT_HEADER]);
                GameResources.drawRightSoftkey(graphics, GameResources.texts[GameResources.TEXT_FOOTER]);
                return;
            }
            // enterMode prepares nothing for mode 14. It draws the arena background still loaded
            // by mode 12 or 13.
            if (mode == 14) {
                // Shows only the submit text while the save started by handleNameInput completes.
                paintBackground(graphics);
                paintCenteredText(graphics);
                return;
            }
            if (mode == 16) {
                paintBackground(graphics);
                paintLabel(graphics, 7);
                paintMenuLines(graphics, 24);
                paintScrollbar(graphics, 19, 4, 137);
                paintBackSoftkey(graphics);
                return;
            }
            if (mode == 15 || mode == 19 || mode == 18 || mode == 11) {
                paintBackground(graphics);
                paintLabel(graphics, 7);
                paintMenuLines(graphics, 24);
                paintScrollbar(graphics, 19, 4, 137);
                GameResources.drawLeftSoftkey(graphics, GameResources.texts[GameResources.TEXT_HEADER]);
                return;
            }
            if (mode == 17) {
                paintBackground(graphics);
                paintHighScores(graphics);
                GameResources.drawRightSoftkey(graphics, GameResources.texts[GameResources.TEXT_FOOTER]);
            }
        }
    }

    private void paintBackSoftkey(Graphics graphics) {
        GameResources.drawRightSoftkey(graphics, GameResources.texts[GameResources.TEXT_FOOTER]);
    }

    /**
     * The title is centred on x 66 in font 0 and skipped when no title is set.
     */
    private void paintLabel(Graphics graphics, int y) {
        if (titleText != null) {
            drawText(0, titleText, 66, y, 17, graphics);
        }
    }

    /**
     * Draws visibleLines lines from scrollIndex onwards, starting at x 4 and the given y.
     */
    private void paintMenuLines(Graphics graphics, int startY) {
        drawLines(1, lines, 4, startY, scrollIndex, visibleLines, 20, graphics);
    }

    private void paintBackground(Graphics graphics) {
        arenaBackground.draw(graphics);
    }

    /**
     * Fills a full-width bar, black when highlighted and in the base colour otherwise, and centres
     * the text at x 66 on the bar's vertical middle.
     */
    private void paintHighlightBar(String text, int x, int y, int width, int height, boolean highlighted, Graphics graphics) {
        int baseColor = 8919570;
        int highlightColor = 0;
        int color = baseColor;
        if (highlighted) {
            color = highlightColor;
        }
        graphics.setColor(color);
        graphics.fillRect(0, y, width, height);
        drawText(1, text, 66, y + height / 2, 3, graphics);
    }

    /**
     * The else-if chain applies at most one action per frame. Bit 0x4000 returns to entry form
     * mode 12 and passes lastCommand on.
     */
    private void handleInfoKeys(int keyCode) {
        if ((keyCode & 0x4000) != 0) {
            MIDletController.getInstance().canvas.changeState(0, 12, lastCommand);
        } else if ((keyCode & GameCanvas.DOWN_PRESSED) != 0) {
            scrollDown();
        } else if ((keyCode & GameCanvas.UP_PRESSED) != 0) {
            scrollUp();
        }
    }

    /**
     * The two fields sit at y 42 and 75. In mode 12 three option bars, each 12 pixels high, follow
     * at 93, 105 and 117, so they touch.
     */
    private void paintNameEntry(Graphics graphics) {
        int namePanelY = 42;
        int codePanelY = 75;

        int optionY1 = 93;
        int optionY2 = 105;
        int optionY3 = 117;

        paintField(GameResources.texts[GameResources.TEXT_NAME_LABEL], nameBuffer.toString().trim(), namePanelY, FIELD_NAME, activeField == FIELD_NAME, nameMaxLength, graphics);
        paintField(GameResources.texts[GameResources.TEXT_CODE_LABEL], codeBuffer.toString().trim(), codePanelY, FIELD_CODE, activeField == FIELD_CODE, codeMaxLength, graphics);

        if (mode == 12) {
            paintHighlightBar(GameResources.texts[77], 0, optionY1, 132, 12, activeField == OPTION_INFO, graphics);
            paintHighlightBar(GameResources.texts[76], 0, optionY2, 132, 12, activeField == OPTION_RULES, graphics);
            paintHighlightBar(GameResources.texts[78], 0, optionY3, 132, 12, activeField == OPTION_NEW_PLAYER, graphics);
        }
    }

    /**
     * Draws the label just above the box and the trimmed value centred inside it. The active field
     * gets a light frame, a black inner box and a white one-pixel underline as its cursor.
     */
    private void paintField(String label, String value, int y, int fieldIndex, boolean active, int maxLength, Graphics graphics) {
        int labelX = 0;
        int centerX = 66;
        int baseColor = 8919570;
        int borderColor = 0;
        int activeColor = 16777113;

        drawText(1, label, centerX, y - 1, 33, graphics);

        int textX = centerX - getTextWidth(1, value) / 2;
        if (!active) {
            graphics.setColor(baseColor);
            // The box is 67 by 12 and starts 33 pixels left of the centre line at 66.
            graphics.fillRect(labelX + centerX - 33, y, 67, 12);
        } else {
            graphics.setColor(activeColor);
            // The active frame is one pixel larger on every side than the box drawn inside it.
            graphics.fillRect(labelX + centerX - 34, y - 1, 67 + 2, 14);
            graphics.setColor(borderColor);
            graphics.fillRect(labelX + centerX - 33, y, 67, 12);
            int spaceWidth = 0;
            // The underline goes after the text when the value is empty, or shorter than the
            // cursor position and not full. Otherwise it goes under the last character. For
            // example, "AB" with the cursor at 2 underlines the free cell after B; with a pending
            // B at cursor 1 it underlines B; a full seven-letter name underlines its last letter.
            if (value.length() != maxLength && (value.length() == 0 || value.length() <= cursorPos)) {
                spaceWidth = getTextWidth(1, value);
            } else {
                spaceWidth = getTextWidth(1, value) - getCharWidth(1, value.charAt(value.length() - 1));
            }
            graphics.setColor(16777215);
            // The underline is one pixel high, as wide as an 'N', and sits one line height below
            // the box top.
            graphics.fillRect(textX + spaceWidth, y + getLineHeight(1), getCharWidth(1, 'N'), 1);
        }
        drawText(1, value, textX, y + 6 - 1, 6, graphics);
    }

    private void paintCenteredText(Graphics graphics) {
        drawText(0, GameResources.texts[GameResources.TEXT_SUBMIT_MESSAGE], 66, 88, 3, graphics);
    }

    /**
     * Picks the status text by lastCommand. -6 prefixes the first record, -7 and -5 share text 82,
     * and any other value gets text 74; all are wrapped to 120 pixels.
     */
    private void loadMessage() {
        if (lastCommand == -6) {
            lines = wrapText(1, new StringBuffer().append(GameResources.texts[GameResources.TEXT_STATUS_PREFIX]).append(GameData.getInstance().records.elementAt(0)).toString(), 120);
            return;
        }
        // -5 is what handleNameInput passes when a field is left empty.
        if (lastCommand == -7 || lastCommand == -5) {
            lines = wrapText(1, GameResources.texts[82], 120);
            return;
        }
        lines = wrapText(1, GameResources.texts[74], 120);
    }

    /**
     * Bit 0x4000 acts on the focused row, 0x1000 leaves the form, and the remaining bits type,
     * delete or move focus. Afterwards a pending multi-tap letter older than one second is
     * committed.
     */
    private void handleNameInput(int keyCode) {
        if ((keyCode & 0x4000) != 0) {
            if (activeField == OPTION_INFO) {
                MIDletController.getInstance().canvas.changeState(0, 11, lastCommand);
            } else if (activeField == OPTION_RULES) {
                MIDletController.getInstance().canvas.changeState(0, 18, lastCommand);
            } else {
                if (activeField == OPTION_NEW_PLAYER) {
                    MIDletController.getInstance().canvas.changeState(0, 13, lastCommand);
                } else if ("".equals(nameBuffer.toString().trim()) || "".equals(codeBuffer.toString().trim())) {
                    MIDletController.getInstance().canvas.changeState(0, 16, -5);
                } else {
                    // The mode is read before the switch to mode 14, so mode 12 (a known player)
                    // passes true and mode 13 (a new player) passes false.
                    boolean existing = mode == 12;
                    MIDletController.getInstance().canvas.changeState(0, 14, lastCommand);
                    GameData.getInstance().saveEntry(existing);
                }
            }
        } else if ((keyCode & 0x1000) != 0) {
            // From a known player's form 0x1000 returns to mode 3; from the new-player form it
            // goes back to mode 12.
            if (mode == 12) {
                MIDletController.getInstance().canvas.enterState(0, 3, -1, true, true);
            } else if (mode == 13) {
                MIDletController.getInstance().canvas.changeState(0, 12, lastCommand);
            } else {
                MIDletController.getInstance().canvas.goBack();
            }
        } else {
            int input;
            // Bit 0x8000 is the digit 0 key, since keyToIndex maps higher bits only to 1 to 9.
            if ((keyCode & 0x8000) != 0) {
                if (activeField == FIELD_NAME) {
                    typeLetter(0);
                } else if (activeField == FIELD_CODE) {
                    codeBuffer.setCharAt(cursorPos, '0');
                    if (cursorPos < codeMaxLength - 1) {
                        cursorPos++;
                    }
                }
            } else if (keyCode >= 65536 && keyCode <= 16777216) {
                input = keyToIndex(keyCode);
                if (activeField == FIELD_NAME) {
                    typeLetter(input);
                } else if (activeField == FIELD_CODE) {
                    // Code digits are written straight to their cell. The cursor advances up to
                    // the last cell, so once the code is full further digits overwrite that cell.
                    codeBuffer.setCharAt(cursorPos, String.valueOf(input).charAt(0));
                    if (cursorPos < codeMaxLength - 1) {
                        cursorPos++;
                    }
                }
            } else if ((keyCode & GameCanvas.LEFT_PRESSED) != 0) {
                if (activeField == FIELD_NAME) {
                    // Without a pending letter, Left moves back one cell and blanks it. Within a
                    // second of a press it blanks the pending letter in place. Either way it
                    // cancels the pending commit.
                    if (System.currentTimeMillis() - lastKeyTime > 1000L) {
                        if (cursorPos > 0) {
                            cursorPos--;
                        }
                    }
                    nameBuffer.setCharAt(cursorPos, ' ');
                    lastKeyTime = 0L;
                } else if (activeField == FIELD_CODE) {
                    // In the code field the cursor moves back only when its cell already holds a
                    // space, then that cell is blanked.
                    if (cursorPos > 0 && codeBuffer.charAt(cursorPos) == ' ') {
                        cursorPos--;
                    }
                    codeBuffer.setCharAt(cursorPos, ' ');
                }
            } else if ((keyCode & GameCanvas.DOWN_PRESSED) != 0) {
                // Changing rows cancels a pending commit, and the cursor is re-placed from the
                // trimmed text below.
                lastKeyTime = 0L;
                activeField++;
                // The new-player form cycles between its two fields only; mode 12 cycles through
                // all five rows.
                if (mode == 13 && activeField > FIELD_CODE) {
                    activeField = FIELD_NAME;
                } else if (activeField > OPTION_NEW_PLAYER) {
                    activeField = FIELD_NAME;
                }

                if (activeField == FIELD_NAME) {
                    // A full name gives 7 here, one past the last cell; typeLetter pulls it back
                    // to 6 before writing.
                    cursorPos = nameBuffer.toString().trim().length();
                } else {
                    // A full code leaves the cursor on its last cell, where digits overwrite.
                    cursorPos = Math.min(codeBuffer.toString().trim().length(), codeMaxLength - 1);
                }
                if (cursorPos < 0) {
                    cursorPos++;
                }
            } else if ((keyCode & GameCanvas.UP_PRESSED) != 0) {
                lastKeyTime = 0L;
                // Moving up from the name field wraps to the last row of the current form.
                activeField--;
                if (activeField < 0) {
                    if (mode == 13) {
                        activeField = FIELD_CODE;
                    } else {
                        activeField = OPTION_NEW_PLAYER;
                    }
                }

                if (activeField == FIELD_NAME) {
                    cursorPos = nameBuffer.toString().trim().length();
                } else {
                    cursorPos = Math.min(codeBuffer.toString().trim().length(), codeMaxLength - 1);
                }
                if (cursorPos < 0) {
                    cursorPos++;
                }
            }
        }

        // a multi-tap letter is committed once no key came for a second
        if (lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L && activeField == FIELD_NAME) {
            // Clamping and then incrementing leaves cursorPos at 7 after a commit on the last
            // cell; typeLetter and Left bring it back to 6 before writing.
            if (cursorPos >= nameMaxLength - 1) {
                cursorPos = nameMaxLength - 1;
            }
            lastKeyTime = 0L;
            cursorPos++;
        }
    }

    /**
     * Multi-tap letter entry. Repeated presses of one key cycle the current cell through that
     * key's characters, and a different key first commits the pending letter by advancing. On key
     * 2 an empty cell becomes A, then B, C, 2 and A again.
     */
    private void typeLetter(int keyIndex) {
        if (lastKey != keyIndex && lastKeyTime != 0L) {
            lastKeyTime = 0L;
            cursorPos++;
        }
        // Writing is clamped to cell 6, so a full name keeps rewriting its last letter.
        if (cursorPos >= nameMaxLength - 1) {
            cursorPos = nameMaxLength - 1;
        }
        // indexOf returns -1 for a padding cell or a letter from another key, so the increment
        // starts that cell at the key's first character.
        int charIndex = keyLetters[keyIndex].indexOf(nameBuffer.charAt(cursorPos));
        charIndex++;
        if (charIndex >= keyLetters[keyIndex].length()) {
            charIndex = 0;
        }
        nameBuffer.setCharAt(cursorPos, keyLetters[keyIndex].charAt(charIndex));
        lastKeyTime = System.currentTimeMillis();
        lastKey = keyIndex;
    }

    // maps the number key bits (from bit 16 upwards) to the digit 0-9
    private static int keyToIndex(int keyCode) {
        // For 131072 (1<<17), shifting by 16 gives 2, by 17 gives 1 and by 18 gives 0, so it
        // returns 2. Bit n therefore yields n-15, from 1 at bit 16 to 9 at bit 24, and when
        // several bits are set the highest one wins.
        int bit = 16;
        while (bit < 26) {
            if (keyCode >> bit == 0) {
                return bit - 16;
            }
            bit++;
        }
        return -1;
    }

    public static final String getEnteredName() {
        return nameBuffer != null ? nameBuffer.toString().trim() : "";
    }

    public static final String getEnteredCode() {
        return codeBuffer != null ? codeBuffer.toString().trim() : "";
    }

    /**
     * Unpacks the records vector, four values per entry: an Integer score, a Byte flag and two
     * Strings, the second left-padded with zeros to nameMaxLength.
     */
    private void loadHighScores() {
        Vector records;
        // Integer division ignores a trailing incomplete group; an empty vector yields zero
        // entries and an empty table.
        int count = (records = GameData.getInstance().records).size() / 4;
        scoreNames = new String[2][count];
        scoreValues = new int[count];
        scoreFlags = new byte[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            scoreValues[i] = ((Integer) records.elementAt(index++)).intValue();
            scoreFlags[i] = ((Byte) records.elementAt(index++)).byteValue();
            scoreNames[0][i] = (String) records.elementAt(index++);
            String name = (String) records.elementAt(index++);
            // A two-character value gains five leading zeros, giving seven characters.
            for (int j = name.length(); j < nameMaxLength; j++) {
                name = new StringBuffer().append("0").append(name).toString();
            }
            scoreNames[1][i] = name;
        }
    }

    /**
     * Draws up to six rows on a tinted panel. Each score is zero-padded to seven digits, and each
     * row's name column swaps from row 0 to row 1 one second after the row above it, all timed
     * from lastKeyTime.
     */
    private void paintHighScores(Graphics graphics) {
        int scoreX = 18;
        int nameX = 73;
        int startY = 43;
        int textYOffset = 0;
        int baseColor = 6164753;
        int maxEntries = Math.min(scoreNames[0].length, 6);

        paintBackground(graphics);
        paintLabel(graphics, 7);

        graphics.setColor(baseColor);
        // The panel grows by one line height plus 7 pixels per row, with 7 pixels added for the
        // bottom margin.
        graphics.fillRect(8, 36, 116, maxEntries * (getLineHeight(1) + 7) + 7);

        for (int i = 0; i < maxEntries; i++) {
            int y = startY + textYOffset;
            String scoreText = null;
            // The score is padded to seven digits: 42 becomes "0000042". Values above 999999 are
            // drawn unpadded.
            if (scoreValues[i] <= 9) {
                scoreText = new StringBuffer().append("000000").append(scoreValues[i]).toString();
            } else if (scoreValues[i] <= 99) {
                scoreText = new StringBuffer().append("00000").append(scoreValues[i]).toString();
            } else if (scoreValues[i] <= 999) {
                scoreText = new StringBuffer().append("0000").append(scoreValues[i]).toString();
            } else if (scoreValues[i] <= 9999) {
                scoreText = new StringBuffer().append("000").append(scoreValues[i]).toString();
            } else if (scoreValues[i] <= 99999) {
                scoreText = new StringBuffer().append("00").append(scoreValues[i]).toString();
            } else if (scoreValues[i] <= 999999) {
                scoreText = new StringBuffer().append("0").append(scoreValues[i]).toString();
            } else {
                scoreText = new StringBuffer().append("").append(scoreValues[i]).toString();
            }
            drawText(1, scoreText, scoreX, y, 20, graphics);
            // Row i shows its row 1 value once i+1 seconds have passed since lastKeyTime. With
            // three entries, rows switch at 1, 2 and 3 seconds.
            if (lastKeyTime + (i + 1) * 1000 < System.currentTimeMillis()) {
                drawText(1, scoreNames[1][i], nameX, y, 20, graphics);
                // The cycle restarts after the entry count plus one seconds, counting every loaded
                // entry even beyond the six drawn, so all rows show row 0 values again.
                if (lastKeyTime + (scoreNames[0].length + 1) * 1000 < System.currentTimeMillis()) {
                    lastKeyTime = System.currentTimeMillis();
                }
            } else {
                drawText(1, scoreNames[0][i], nameX, y, 20, graphics);
            }
            textYOffset += getLineHeight(1) + 7;
        }
    }

    /**
     * Static so it can route without an instance: a new player is sent to mode 15 with lastCommand
     * passed on, and anyone else goes straight to the mode named by lastCommand.
     */
    public static final void entryAccepted(boolean newPlayer) {
        if (newPlayer) {
            MIDletController.getInstance().canvas.changeState(0, 15, lastCommand);
        } else {
            MIDletController.getInstance().canvas.changeState(0, lastCommand, -1);
        }
    }

    public final void pause() {
    }

    public final void resume() {
    }

    /**
     * On the message pages 0x1000 opens menu 6 instead of leaving, and Down and Up scroll.
     */
    private void handleArenaKeys(int keyCode) {
        if ((keyCode & 0x1000) != 0) {
            if (mode == 4 || mode == 5 || mode == 6 || mode == 7) {
                MIDletController.getInstance().canvas.showMenu(6);
            }
        } else if ((keyCode & GameCanvas.DOWN_PRESSED) != 0) {
            scrollDown();
        } else if ((keyCode & GameCanvas.UP_PRESSED) != 0) {
            scrollUp();
        }
    }

    /**
     * Stops once the last line is on screen: with 20 lines and 8 visible, scrollIndex tops out at
     * 12.
     */
    private void scrollDown() {
        if (scrollIndex + 1 <= lines.length - visibleLines) {
            scrollIndex++;
        }
    }

    /**
     * Holds at 0 at the top.
     */
    private void scrollUp() {
        if (scrollIndex >= 1) {
            scrollIndex--;
        } else {
            scrollIndex = 0;
        }
    }

    /**
     * Replaces the page text with the message wrapped to 120 pixels in font 1.
     */
    public final void setMessage(String message) {
        lines = wrapText(1, message, 120);
    }

    /**
     * Wraps each entry on its own and joins the results, so every entry starts on a new line.
     */
    public final void setMessageLines(String[] messageArray) {
        Vector resultLines = new Vector();
        for (int i = 0; i < messageArray.length; i++) {
            String[] wrapped = wrapText(1, messageArray[i], 120);
            for (int j = 0; j < wrapped.length; j++) {
                resultLines.addElement(wrapped[j]);
            }
        }
        lines = new String[resultLines.size()];
        resultLines.copyInto(lines);
    }

    /**
     * Draws only when the text overflows. A track as wide as maxWidth sits against the right edge
     * of the 132-pixel screen, and the slider's height is the track height divided by the number
     * of scroll positions.
     */
    private void paintScrollbar(Graphics graphics, int y, int maxWidth, int maxHeight) {
        if (lines.length - visibleLines > 0) {
            int sliderX = 132 - maxWidth;
            // With 20 lines, 8 visible and a 102-pixel track there are 13 positions, so the slider
            // is 7 pixels high and moves 7 pixels per line.
            int scrollLines = lines.length - visibleLines + 1;
            int sliderWidth = maxHeight / scrollLines;
            int sliderYPos = scrollIndex * sliderWidth;
            // At the last position the slider is pinned to the bottom, 93 pixels down in that
            // example rather than 84.
            if (scrollIndex >= lines.length - visibleLines) {
                sliderYPos = maxHeight - (sliderWidth + 2);
            }
            if (sliderWidth + 2 > maxHeight) {
                sliderWidth = maxHeight - 2;
            }

            graphics.setColor(7935510);
            graphics.fillRect(sliderX, y, maxWidth, maxHeight);

            // The slider is drawn as four one-pixel edges in slightly different shades around a
            // two-pixel-wide fill.
            graphics.setColor(12887718);
            graphics.fillRect(sliderX, y + sliderYPos, 4, 1);
            graphics.setColor(12887719);
            graphics.fillRect(sliderX + 3, y + sliderYPos + 1, 1, sliderWidth);
            graphics.setColor(10503236);
            graphics.fillRect(sliderX, y + sliderYPos + 1, 1, sliderWidth);
            graphics.setColor(10503237);
            graphics.fillRect(sliderX, y + sliderWidth + sliderYPos + 1, 4, 1);

            graphics.setColor(11891571);
            graphics.fillRect(sliderX + 1, y + sliderYPos + 1, 2, sliderWidth);
        }
    }

    /**
     * Loads the background and the canvas menus, shows menu 1 for mode 3 or menu 5 for mode 9,
     * then clears active so update and render resume.
     */
    public final void run() {
        loadBackground();
        MIDletController.getInstance().canvas.loadMenu();
        if (mode == 3) {
            MIDletController.getInstance().canvas.showMenu(1);
        } else if (mode == 9) {
            MIDletController.getInstance().canvas.showMenu(5);
        }
        active = false;
    }
}

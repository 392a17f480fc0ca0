/*
 * Draws the game's canvas interface and queues combat hit effects. It covers a dialog box that
 * reveals up to two lines of marked-up text a little more on each call, lazily loaded image sets,
 * digit strips, tiled panels, sliders, selectors and corner buttons. For dialog, startDialog
 * resets the reveal state, and updateDialog steps through dialogScript once active is cleared and
 * then calls drawWrappedText, which paints the panel, draws text from savedValue and updates
 * keyState and difficulty. Every drawing helper uses the graphics field and the image arrays
 * filled by the load methods, so those must be set first. The combat methods pick a hit point,
 * push effects through addEffect into effectSlots and then call applyDamage and grantExperience.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ArrayUtil;
import unnamed.FightUnit;
import unnamed.KeyInput;
import unnamed.Viewport;

public final class Display extends Canvas implements Runnable {

    /**
     * Reveal state for the dialog text: [0] is the row being revealed (0, 1, or 2 once both rows
     * are done) and [1] is how many pixels of that row are uncovered; startDialog zeroes both and
     * every drawWrappedText call advances them.
     */
    private static int[] keyState = new int[2];
    FightUnit spriteDrawer = new FightUnit();
    /**
     * Character index at which drawWrappedText starts drawing; startDialog resets it to 0, the
     * start of the text.
     */
    private static int savedValue;
    /**
     * Holds drawWrappedText's return value: the index where the text following the drawn two lines
     * begins, or 0 when the rest fits.
     */
    private static int bossTimer;
    /**
     * Page status set by drawWrappedText: 0 while a page that has more text after it is still
     * being revealed, 1 when such a page is fully shown, 2 when the final page is fully shown.
     */
    private static byte difficulty;
    private static String dialogText;
    private static Image bgImage;
    private static Image cursorImage;
    protected static Image boxImage;
    private Image[] uiImages;
    protected static byte panelCounter;
    /**
     * Thirty effect slots of six ints each, laid out as addEffect writes them; once every slot's
     * status is non-zero, further effects are dropped.
     */
    private static int[][] effectSlots = new int[30][6];
    /**
     * Each row is a low/high pair handed to ArrayUtil.randomBetween to choose an effect type; row
     * 1 serves pose 0, and other rows are chosen through comboRules.
     */
    private static byte[][] attackRanges = {{0, 2}, {3, 5}, {6, 6}, {0, 6}};

    private GameData gameState;
    Graphics graphics;
    /**
     * Font.getFont with MIDP's FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL; drawWrappedText
     * measures glyph widths with it for wrapping.
     */
    private Font font = Font.getFont(32, 0, 8);
    private int charWidth;
    int lineHeight;
    int frameTick;
    private byte[] columnIndex = {0, 0, 1, 1, 2, 2};
    private byte[] effectIds = {24, 25, 22, 33, 33, 33};
    boolean confirmed;

    /** Dialog system: true while the current dialog text is being shown. */
    protected static boolean active;

    /** Current dialog index. */
    protected static byte dialogIndex;

    /** Dialog script: [index][0]=image type code, [index][1]=text. */
    protected static String[][] dialogScript;

    /**
     * Advances the script only while active is false, so a new entry starts only after the current
     * one has been marked finished; the entry's type code then picks the layout for the box,
     * cursor and text.
     */
    private void updateDialog() {
        if (dialogScript == null) {
            active = false;
            return;
        }
        // The dialogIndex < length - 1 test stops the index at the last entry, which then keeps
        // being redrawn.
        if (!active && dialogIndex < dialogScript.length - 1) {
            dialogIndex++;
            startDialog(dialogScript[dialogIndex][1]);
            // The type code column must parse as a byte, or Byte.parseByte throws
            // NumberFormatException.
            loadDialogImages(Byte.parseByte(dialogScript[dialogIndex][0]));
        }
        // Codes below 6 use a narrower text area starting at x 75 and 160 wide, with the box at
        // (0,223) and the cursor at (9,226), both anchored top-left.
        if (Byte.parseByte(dialogScript[dialogIndex][0]) < 6) {
            bossTimer = drawWrappedText(dialogText, savedValue, 75, 260, 160, 0x2A00FF, 16711680, 2310230);
            graphics.drawImage(boxImage, 0, 223, 20);
            graphics.drawImage(cursorImage, 9, 226, 20);
            // bgImage is laid over the text area at y 260 only while active stays true.
            if (active) {
                graphics.drawImage(bgImage, 0, 260, 20);
                return;
            } else {
                return;
            }
        }
        label1:
        {
            label0:
            {
                // Codes 64 and 66 jump ahead to the shared block, and 63 reaches it by falling
                // through; all three draw full-width text (x 10, width 220) with the box and
                // cursor.
                if (Byte.parseByte(dialogScript[dialogIndex][0]) == 64 || Byte.parseByte(dialogScript[dialogIndex][0]) == 66) {
                    break label0;
                }
                if (Byte.parseByte(dialogScript[dialogIndex][0]) != 63) {
                    break label1;
                }
            }
            bossTimer = drawWrappedText(dialogText, savedValue, 10, 260, 220, 0x2A00FF, 16711680, 2310230);
            graphics.drawImage(boxImage, 0, 223, 20);
            graphics.drawImage(cursorImage, 9, 226, 20);
            return;
        }
        // Any other code draws only the full-width text, with no box or cursor.
        bossTimer = drawWrappedText(dialogText, savedValue, 10, 260, 220, 0x2A00FF, 16711680, 2310230);
    }

    /**
     * Resetting savedValue, bossTimer, keyState and difficulty here makes the next drawWrappedText
     * start from character 0 with nothing revealed.
     */
    protected static void startDialog(String text) {
        dialogText = text;
        keyState[0] = 0;
        keyState[1] = 0;
        savedValue = 0;
        bossTimer = 0;
        difficulty = 0;
        active = true;
    }

    /**
     * Draws at most two rows from startIndex, each row (lineHeight + 4) pixels below the last from
     * y 260, and returns the index after the last drawn character when the text goes past two
     * rows, else 0. Markers change colour without taking space: '#' normal, '&' mark, '*'
     * highlight; '|' forces a new row.
     */
    private int drawWrappedText(String text, int startIndex, int x, int y, int width, int markColor, int highlightColor, int normalColor) {
        if (!active)
            return 0;
        // The panel is repainted on every call, so text drawn in earlier frames is covered before
        // this frame's glyphs go down.
        drawPanelBackground(250, 240, 70, (byte) 1);
        StringBuffer buffer = new StringBuffer(text);
        int lineX = 0;
        int lineIndex = 0;
        int breakIndex = 0;
        graphics.setColor(normalColor);
        // Scans back from startIndex to the nearest colour marker so that text continuing from a
        // later start keeps its colour; with no marker found (index 0 is never checked), the
        // normal colour set above stays.
        if (startIndex != 0) {
            for (int index = startIndex; index > 0; index--) {
                char ch;
                if ((ch = buffer.charAt(index)) == '#') {
                    graphics.setColor(normalColor);
                    break;
                }
                if (ch == '&') {
                    graphics.setColor(markColor);
                    break;
                }
                if (ch == '*') {
                    graphics.setColor(highlightColor);
                    break;
                }
            }

        }
        for (int index = startIndex; index < buffer.length(); index++) {
            char ch;
            if ((ch = buffer.charAt(index)) == '#') {
                graphics.setColor(normalColor);
            } else if (ch == '&') {
                graphics.setColor(markColor);
            } else if (ch == '*') {
                graphics.setColor(highlightColor);
            } else if (ch == '|') {
                lineX = 0;
                if (++lineIndex >= 2) {
                    breakIndex = index + 1;
                    break;
                }
            } else {
                int savedColor = graphics.getColor();
                label3:
                {
                    label2:
                    {
                        // Row 0 is still being revealed, so glyphs are clipped to the first
                        // keyState[1] pixels of row 0, and anything on row 1 is clipped away
                        // entirely.
                        if (keyState[0] == 0) {
                            graphics.setClip(x, 260, keyState[1], lineHeight + 4);
                        } else {
                            // Row 1 is being revealed: each glyph (shadow one pixel lower, then
                            // the glyph) is drawn twice, once under a full-width clip on the row 0
                            // band and once under a clip of the first keyState[1] pixels of its
                            // own row, so row 0 shows whole while row 1 uncovers gradually.
                            if (keyState[0] != 1) {
                                break label2;
                            }
                            graphics.setColor(7706795);
                            graphics.setClip(x, 261, width, lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4) + 1, 20);
                            graphics.setClip(x, 260 + lineIndex * (lineHeight + 4) + 1, keyState[1], lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4) + 1, 20);
                            graphics.setColor(savedColor);
                            graphics.setClip(x, 260, width, lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4), 20);
                            graphics.setClip(x, 260 + lineIndex * (lineHeight + 4), keyState[1], lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4), 20);
                            break label3;
                        }
                    }
                    // With keyState[0] at 2 or more, nothing restricts the clip, so both rows show
                    // in full; the shadow goes one pixel below the glyph.
                    graphics.setColor(7706795);
                    graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4) + 1, 20);
                    graphics.setColor(savedColor);
                    graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4), 20);
                }
                // Wrapping looks one character ahead: after adding this glyph's width, if the next
                // visible glyph would pass width, the row ends here, before a word runs past the
                // edge.
                if (index < buffer.length() - 1) {
                    lineX += font.charWidth(ch);
                    char nextCh = buffer.charAt(index + 1);
                    int nextWidth = 0;
                    // A marker has no width, so the glyph after it is measured instead; a marker
                    // as the last character is measured itself; a '|' counts as zero because it
                    // breaks the row anyway.
                    if (nextCh == '*' || nextCh == '&' || nextCh == '#') {
                        if (index + 2 >= buffer.length()) {
                            nextWidth = font.charWidth(buffer.charAt(index + 1));
                        } else {
                            nextWidth = font.charWidth(buffer.charAt(index + 2));
                        }
                    } else if (nextCh != '|') {
                        nextWidth = font.charWidth(nextCh);
                    }
                    // For example, with width 160, lineX 150 and a next glyph 12 wide, 162 > 160
                    // starts a new row; on reaching row 2 the next page begins at index + 1.
                    if (lineX + nextWidth > width) {
                        lineX = 0;
                        if (++lineIndex >= 2) {
                            breakIndex = index + 1;
                            break;
                        }
                    }
                }
            }
        }

        // One row when nothing wrapped, otherwise two; this bounds how far the reveal may advance.
        int lineCount = lineIndex < 1 ? 1 : 2;
        // The reveal grows by charWidth per call on the current row; when it reaches width it
        // moves to the next row with 0 pixels, and since that row is then matched in the same
        // loop, it gains charWidth at once. With width 160 and charWidth 8, row 0 is fully shown
        // after 20 calls.
        for (byte row = 0; row < lineCount; row++) {
            if (row == keyState[0]) {
                if (keyState[1] >= width) {
                    keyState[0]++;
                    keyState[1] = 0;
                } else {
                    keyState[1] += charWidth;
                }
            }
        }

        // The status depends on the reveal having passed every drawn row (keyState[0] equal to
        // lineCount, or 2) and on whether text remains; while the last page is still being
        // revealed, difficulty keeps its earlier value.
        if (breakIndex != 0) {
            if (keyState[0] == 2 || lineCount == keyState[0]) {
                difficulty = 1;
            } else {
                difficulty = 0;
            }
        } else {
            if (keyState[0] == 2 || lineCount == keyState[0]) {
                difficulty = 2;
            }
        }
        // Restores the full 240x320 clip that the clipped drawing above changed.
        graphics.setClip(0, 0, 240, 320);
        return breakIndex;
    }

    /**
     * Called by MIDP when the canvas leaves the screen; held keys are cleared so none stay
     * pressed, and confirmed is set unless GameData.state is 34 or 2.
     */
    public final void hideNotify() {
        KeyInput.clear();
        if (GameData.state != 34 && GameData.state != 2) {
            confirmed = true;
        }
    }

    /**
     * Key events are only forwarded to KeyInput; nothing is handled here.
     */
    protected final void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.release(keyCode);
    }


    private Image[] barImages;

    /**
     * Each loader fills its array only while it is null, so repeated calls do not load again.
     */
    protected final void loadLoadingImages() {
        if (barImages == null) {
            barImages = ArrayUtil.loadImages("/interface/load", 2);
        }
    }

    private Image[] iconImages;
    private Image[] arrowImages;
    private Image[] buttonImages;
    protected Image[] cityNameImages;
    private Image[] buttonImages2;

    /**
     * Loads the four interface sets that the drawing helpers index (uiImages, iconImages,
     * arrowImages, buttonImages); these must be loaded before any of those helpers run.
     */
    protected final void loadInterfaceImages() {
        if (uiImages == null) {
            uiImages = ArrayUtil.loadImages("/interface/lay", 37);
        }
        if (iconImages == null) {
            iconImages = ArrayUtil.loadImages("/interface/title", 25);
        }
        if (arrowImages == null) {
            arrowImages = ArrayUtil.loadImages("/interface/botton", 8);
        }
        if (buttonImages == null) {
            buttonImages = ArrayUtil.loadImages("/interface/word", 28);
        }
    }

    private Image[] badgeImages;

    protected final void loadNumberImages() {
        if (badgeImages == null) {
            badgeImages = ArrayUtil.loadImages("/nums", 23);
        }
    }

    /**
     * Draws the decimal digits of value 6 pixels apart, using badgeImages[digit + set * 10], so
     * set 0 uses images 0–9 and set 1 uses 10–19. A negative value fails, because parsing the '-'
     * sign throws NumberFormatException.
     */
    private void drawNumber(byte set, int value, int x, int y, boolean flag) {
        String digits = String.valueOf(value);
        for (byte index = 0; index < digits.length(); index++) {
            graphics.drawImage(badgeImages[Integer.valueOf(String.valueOf(digits.charAt(index))).intValue() + set * 10], x + index * 6, y, 20);
        }

    }

    /**
     * Separator badgeImages[20] goes 2 pixels after the first number and the second number 8
     * pixels after it; for first = 12 (two digits), the separator is at x + 14 and the second
     * number starts at x + 20.
     */
    private void drawNumberPair(int first, int second, int x, int y) {
        String digits = String.valueOf(first);
        drawNumber((byte) 0, first, x, y, true);
        graphics.drawImage(badgeImages[20], x + digits.length() * 6 + 2, y, 20);
        drawNumber((byte) 0, second, x + digits.length() * 6 + 8, y, true);
    }

    /**
     * Separator badgeImages[21] is raised 1 pixel and the second number uses digit set 1, starting
     * 16 pixels after the first; for first = 5, the separator is at x + 8 and the second number at
     * x + 22.
     */
    private void drawNumberRatio(int first, int second, int x, int y) {
        String digits = String.valueOf(first);
        drawNumber((byte) 0, first, x, y, true);
        graphics.drawImage(badgeImages[21], x + digits.length() * 6 + 2, y - 1, 20);
        drawNumber((byte) 1, second, x + digits.length() * 6 + 16, y, true);
    }

    /**
     * Same layout as the right half of drawNumberRatio: separator at x, set 1 digits from x + 14.
     */
    private void drawSmallNumber2(int value, int x, int y) {
        graphics.drawImage(badgeImages[21], x, y - 1, 20);
        drawNumber((byte) 1, value, x + 14, y, true);
    }

    private Image[] labelImages;

    protected final void loadOtherInterfaceImages() {
        if (labelImages == null) {
            labelImages = ArrayUtil.loadImages("/otherInterface", 26);
        }
    }
    protected final void loadCityNameImages() {
        if (cityNameImages == null) {
            cityNameImages = ArrayUtil.loadImages("/cityName", 34);
        }
    }

    /**
     * Clears each entry and then the array before calling ArrayUtil.release, so a later
     * loadCityNameImages loads the set again.
     */
    protected final void releaseCityNameImages() {
        if (cityNameImages != null) {
            for (byte index = 0; index < cityNameImages.length; index++) {
                cityNameImages[index] = null;
            }
            cityNameImages = null;
            ArrayUtil.release();
        }
    }

    protected final void loadSoldierNameImages() {
        if (buttonImages2 == null) {
            buttonImages2 = ArrayUtil.loadImages("/soldierName", 13);
        }
    }

    protected final void releaseSoldierNameImages() {
        if (buttonImages2 != null) {
            for (byte index = 0; index < buttonImages2.length; index++) {
                buttonImages2[index] = null;
            }
            buttonImages2 = null;
            ArrayUtil.release();
        }
    }

    /**
     * Tiles uiImages[0] four times, 68 pixels apart, along the top edge.
     */
    private void drawTopBar() {
        for (byte column = 0; column < 4; column++) {
            graphics.drawImage(uiImages[0], column * 68, 0, 20);
        }
    }

    /**
     * The arguments go to drawTitle as its background and title indices; the body strip is drawn
     * inside a clip over y 62–274, and the full clip is restored before the bottom-right piece.
     */
    private void drawMenuScreen(byte titleIndex, byte subtitleIndex) {
        drawTopBar();
        drawTitle(titleIndex, subtitleIndex);
        graphics.drawImage(uiImages[29], 0, 0, 20);
        graphics.drawImage(uiImages[9], 15, 35, 20);
        graphics.drawImage(uiImages[10], 105, 40, 20);
        graphics.drawImage(uiImages[12], 0, 286, 20);
        graphics.drawImage(uiImages[13], 15, 286, 36);
        Display display = this;
        graphics.setClip(0, 62, 240, 212);
        // 24 tiles at 9-pixel steps cover 216 pixels, enough for the 212-pixel clip band.
        for (byte row = 0; row < 24; row++) {
            display.graphics.drawImage(display.uiImages[17], 25, 62 + row * 9, 20);
        }
        display.graphics.drawImage(display.uiImages[29], 30, 67, 20);
        display.spriteDrawer.drawFrame(display.uiImages[29], 226, 67, 2, 24);
        display.spriteDrawer.drawFrame(display.uiImages[29], 30, 269, 1, 36);
        display.spriteDrawer.drawFrame(display.uiImages[29], 226, 269, 3, 40);
        display.graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[11], 240, 283, 40);
    }

    /**
     * Passing -1 for titleIndex draws only the background; the icon is anchored bottom-left
     * (anchor 36) at (75,37).
     */
    private void drawTitle(byte backgroundIndex, byte titleIndex) {
        graphics.drawImage(uiImages[backgroundIndex], 30, 12, 20);
        if (titleIndex != -1) {
            graphics.drawImage(iconImages[titleIndex], 75, 37, 36);
        }
    }

    /**
     * Fills a full-width band from y to y + height: the upper half with uiImages[14] rows, the
     * lower half with uiImages[16] rows, uiImages[15] along the middle, and uiImages[8] centred on
     * the top and bottom edges. Mode 1 adds uiImages[28] 6 pixels above the band; mode 2
     * increments panelCounter.
     */
    private void drawPanelBackground(int y, int x, int height, byte mode) {
        graphics.setClip(0, y, 240, height);
        // The row count comes from half the height; for height 70 (drawWrappedText's panel), 35 /
        // 12 + 1 = 3 rows at 10-pixel steps in the upper half and 35 / 16 + 1 = 3 rows at 14-pixel
        // steps from the middle.
        for (byte row = 0; row < (height >> 1) / 12 + 1; row++) {
            for (byte column = 0; column < 4; column++) {
                graphics.drawImage(uiImages[14], column * 80, y + row * 10, 20);
            }
        }
        for (byte row = 0; row < (height >> 1) / 16 + 1; row++) {
            for (byte column = 0; column < 4; column++) {
                graphics.drawImage(uiImages[16], column * 80, y + (height >> 1) + row * 14, 20);
            }
        }
        for (byte row = 0; row < 4; row++) {
            graphics.drawImage(uiImages[15], row * 80, (height >> 1) + y, 6);
        }
        graphics.drawImage(uiImages[8], 120, y + 2, 17);
        graphics.drawImage(uiImages[8], 120, y + height - 2, 33);
        graphics.drawImage(uiImages[29], 0, y + 5, 20);
        spriteDrawer.drawFrame(uiImages[29], 240, y + height - 5, 3, 40);
        // The full clip is restored before the mode-1 piece, because that piece lies above the
        // band and would otherwise be clipped.
        graphics.setClip(0, 0, 240, 320);
        if (mode == 1) {
            graphics.drawImage(uiImages[28], 120, y - 6, 17);
            return;
        }
        if (mode == 2) {
            panelCounter++;
        }
    }

    /**
     * Stacks uiImages[18] centred on x every 25 pixels, height / 25 + 1 times, inside a clip over
     * the band, then places corner pieces relative to x.
     */
    private void drawSidePanel(int x, int y, int height) {
        graphics.setClip(0, y, 240, height);
        for (byte row = 0; row < height / 25 + 1; row++) {
            graphics.drawImage(uiImages[18], x, y + row * 25, 17);
        }
        graphics.drawImage(uiImages[29], x - 67, y, 20);
        spriteDrawer.drawFrame(uiImages[29], x + 54, y + height, 3, 40);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws end pieces width / 2 either side of x; the right one is anchored top-right (24), so
     * width is the outer span. Style 0 draws plain ends; other styles draw the alternate ends and
     * optional arrows.
     */
    private void drawSlider(int x, int y, int width, byte style, boolean showArrows) {
        if (style == 0) {
            graphics.drawImage(uiImages[3], x - (width >> 1), y, 20);
            graphics.drawImage(uiImages[4], x + (width >> 1), y, 24);
            return;
        } else {
            graphics.drawImage(uiImages[5], x - (width >> 1), y, 20);
            graphics.drawImage(uiImages[6], x + (width >> 1), y, 24);
            if (showArrows) {
                // (secondTick / 2) % 2 alternates 0 and 1 every two ticks (ticks 0–1 give 0, 2–3
                // give 1), so the arrows move 1 pixel outward and back.
                graphics.drawImage(uiImages[36], x - (width >> 1) - 5 - (gameState.secondTick / 2) % 2, y + 14, 10);
                graphics.drawImage(uiImages[35], x + (width >> 1) + 5 + (gameState.secondTick / 2) % 2, y + 14, 6);
            }
            return;
        }
    }

    /**
     * Like drawSlider but a single centred image; the arrows sit 45 pixels either side of x and
     * move the same way.
     */
    private void drawSelector(int x, int y, byte style, boolean showArrows) {
        if (style == 0) {
            graphics.drawImage(uiImages[2], x, y, 17);
            return;
        } else {
            graphics.drawImage(uiImages[1], x, y, 17);
            if (showArrows) {
                graphics.drawImage(uiImages[36], x - 45 - (gameState.secondTick / 2) % 2, y + 14, 10);
                graphics.drawImage(uiImages[35], x + 45 + (gameState.secondTick / 2) % 2, y + 14, 6);
            }
            return;
        }
    }

    private void drawWordImage(byte wordIndex, int x, int y, int anchor) {
        graphics.drawImage(buttonImages[wordIndex], x, y, anchor);
    }

    /**
     * Buttons 0, 2, 5, 6 and 7 draw uiImages[7] in the bottom-left corner and 1, 3 and 4 in the
     * bottom-right, then centre arrowImages[buttonIndex] inside it; any other index draws nothing.
     */
    private void drawBottomButton(byte buttonIndex) {
        label0:
        {
            switch (buttonIndex) {
                default:
                    break label0;

                case 0: // '\0'
                case 2: // '\002'
                case 6: // '\006'
                    graphics.drawImage(uiImages[7], 0, 320, 36);
                    // Shift binds more loosely than subtraction, so this is (backgroundWidth -
                    // iconWidth) >> 1; with a 60-pixel background and a 40-pixel icon, the icon is
                    // inset 10 pixels.
                    graphics.drawImage(arrowImages[buttonIndex], uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1, 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 36);
                    return;

                case 1: // '\001'
                case 3: // '\003'
                    graphics.drawImage(uiImages[7], 240, 320, 40);
                    graphics.drawImage(arrowImages[buttonIndex], 240 - (uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1), 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 40);
                    return;

                case 4: // '\004'
                    graphics.drawImage(uiImages[7], 240, 320, 40);
                    graphics.drawImage(arrowImages[buttonIndex], 240 - (uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1), 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 40);
                    return;

                case 5: // '\005'
                    graphics.drawImage(uiImages[7], 0, 320, 36);
                    graphics.drawImage(arrowImages[buttonIndex], uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1, 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 36);
                    return;

                case 7: // '\007'
                    graphics.drawImage(uiImages[7], 0, 320, 36);
                    break;
            }
            graphics.drawImage(arrowImages[buttonIndex], uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1, 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 36);
        }
    }

    /**
     * Draws one frame of a sprite sheet through the viewport when the
     * frame is visible there.
     *
     * @param viewport   the viewport to draw into
     * @param frame      the row in {@code frames}
     * @param direction  the draw transform
     * @param x          world x
     * @param offset     x offset, added when {@code mirrored} is set and subtracted otherwise
     * @param y          world y
     * @param mirrored   if false, the transform is flipped (xor 2 below 4, else xor 1)
     * @param images     sprite sheet array indexed by frames[frame][0]
     * @param frames     frame data: [imgIndex,] srcX, srcY, w, h
     */
    public static void drawTileSprite(Viewport viewport, int frame, int direction,
                                      int x, int offset, int y, boolean mirrored, Image[] images, short[][] frames) {
        short imageIndex;
        short srcX;
        short srcY;
        short srcWidth;
        short srcHeight;
        // A five-value row names its image in the first value; any other row is read as four
        // values from image 0.
        if (frames[frame].length == 5) {
            imageIndex = frames[frame][0];
            srcX = frames[frame][1];
            srcY = frames[frame][2];
            srcWidth = frames[frame][3];
            srcHeight = frames[frame][4];
        } else {
            imageIndex = 0;
            srcX = frames[frame][0];
            srcY = frames[frame][1];
            srcWidth = frames[frame][2];
            srcHeight = frames[frame][3];
        }
        // Each visibility test uses the same position and transform as the draw after it, so a
        // sprite is drawn only when its transformed rectangle passes viewport.isVisible.
        if (mirrored) {
            if (viewport.isVisible(x + offset, y, srcWidth, srcHeight, direction)) {
                viewport.container.drawTile(images[imageIndex], srcX, srcY, srcWidth, srcHeight, direction, viewport.toLocalX(x + offset), viewport.toLocalY(y));
                return;
            }
        } else {
            if (direction < 4) {
                if (viewport.isVisible(x - offset, y, srcWidth, srcHeight, direction ^ 2)) {
                    viewport.container.drawTile(images[imageIndex], srcX, srcY, srcWidth, srcHeight, direction ^ 2, viewport.toLocalX(x - offset), viewport.toLocalY(y));
                    return;
                }
                return;
            }
            if (viewport.isVisible(x - offset, y, srcWidth, srcHeight, direction ^ 1)) {
                viewport.container.drawTile(images[imageIndex], srcX, srcY, srcWidth, srcHeight, direction ^ 1, viewport.toLocalX(x - offset), viewport.toLocalY(y));
                return;
            }
        }
    }



    /**
     * Puts an effect into the first free slot (status==0) of the effect slots
     * and initializes it: status=1, type, x, y, direction=(flipped?0:1), slot[5]=-1.
     * Does nothing when every slot is taken.
     *
     * @param type          the effect type
     * @param x             world x position
     * @param y             world y position
     * @param flipped if true, sets direction to 0
     */
    protected static void addEffect(byte type, int x, int y, boolean flipped) {
        // Scans from slot 0, so the lowest free slot is always reused first.
        for (int slot = 0; slot < effectSlots.length; slot++) {
            if (effectSlots[slot][0] == 0) {
                effectSlots[slot][0] = 1;
                effectSlots[slot][1] = type;
                effectSlots[slot][2] = x;
                effectSlots[slot][3] = y;
                effectSlots[slot][4] = flipped ? 0 : 1;
                effectSlots[slot][5] = -1;
                return;
            }
        }
    }

    /**
     * The hit point from computeMedianPair is moved 10 pixels left when defender.facing is true
     * and right otherwise. A random effect and effect 9 are queued there, then applyDamage and
     * grantExperience run with attacker.state.
     */
    protected static void playAttackEffect(Player attacker, Player defender) {
        int[] pos = computeMedianPair(attacker.attackX, attacker.attackY, attacker.attackWidth, attacker.attackHeight, defender.x, defender.y, defender.width, defender.height);
        if (defender.facing) {
            pos[0] -= 10;
        } else {
            pos[0] += 10;
        }
        // Pose 0 draws from attackRanges[1]; any other pose takes its range row from
        // comboRules[pose - 1][worldType], so pose must be at least 1 there.
        if (attacker.pose == 0) {
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[1][0], (int) attackRanges[1][1]), pos[0], pos[1], attacker.facing);
        } else {
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][0], (int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][1]), pos[0], pos[1], attacker.facing);
        }
        addEffect((byte) 9, pos[0], pos[1], attacker.facing);
        applyDamage(attacker.state, attacker, defender);
        grantExperience(attacker.state, attacker, defender);
    }

    /**
     * Same as playAttackEffect, but the hit box comes from the arguments and applyDamage and
     * grantExperience always receive 11.
     */
    protected static void playAttackEffectAt(int x, int y, int width, int height, boolean facing, Player attacker, Player defender) {
        int[] pos = computeMedianPair(x, y, width, height, defender.x, defender.y, defender.width, defender.height);
        if (defender.facing) {
            pos[0] -= 10;
        } else {
            pos[0] += 10;
        }
        if (attacker.pose == 0) {
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[1][0], (int) attackRanges[1][1]), pos[0], pos[1], attacker.facing);
        } else {
            // Only this branch and effect 9 use the facing argument; the pose-0 effect keeps
            // attacker.facing.
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][0], (int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][1]), pos[0], pos[1], facing);
        }
        addEffect((byte) 9, pos[0], pos[1], facing);
        applyDamage((byte) 11, attacker, defender);
        grantExperience((byte) 11, attacker, defender);
    }

    /**
     * Maps attacker.state to a comboRules row and a code for applyDamage and grantExperience, then
     * queues a random effect from that row's range and effect 9 at the offset hit point.
     */
    protected static void playSkillEffect(Player attacker, Player defender) {
        int[] pos = computeMedianPair(attacker.attackX, attacker.attackY, attacker.attackWidth, attacker.attackHeight, defender.x, defender.y, defender.width, defender.height);
        if (defender.facing) {
            pos[0] -= 10;
        } else {
            pos[0] += 10;
        }
        int row = 0;
        // States 24–25 use row 3, 26–27 row 4 and 28–29 row 5, each passing the state itself.
        // State 30 uses row 5 with code 28 in worldType 3, or row 4 with code 26 or 27 (matching
        // previousState) in worldType 5. State 31 in worldType 3 uses row 5 with code 29.
        if (attacker.state != 24 && attacker.state != 25) {
            if (attacker.state != 26 && attacker.state != 27) {
                if (attacker.state != 28 && attacker.state != 29) {
                    if (attacker.state == 30) {
                        if (attacker.worldType == 3) {
                            row = 5;
                            applyDamage((byte) 28, attacker, defender);
                            grantExperience((byte) 28, attacker, defender);
                        } else {
                            if (attacker.worldType == 5 && attacker.previousState == 26) {
                                row = 4;
                                applyDamage((byte) 26, attacker, defender);
                                grantExperience((byte) 26, attacker, defender);
                            } else {
                                if (attacker.worldType == 5 && attacker.previousState == 27) {
                                    row = 4;
                                    applyDamage((byte) 27, attacker, defender);
                                    grantExperience((byte) 27, attacker, defender);
                                }
                            }
                        }
                    } else {
                        if (attacker.state == 31 && attacker.worldType == 3) {
                            row = 5;
                            applyDamage((byte) 29, attacker, defender);
                            grantExperience((byte) 29, attacker, defender);
                        }
                    }
                } else {
                    row = 5;
                    applyDamage(attacker.state, attacker, defender);
                    grantExperience(attacker.state, attacker, defender);
                }
            } else {
                row = 4;
                applyDamage(attacker.state, attacker, defender);
                grantExperience(attacker.state, attacker, defender);
            }
        } else {
            row = 3;
            applyDamage(attacker.state, attacker, defender);
            grantExperience(attacker.state, attacker, defender);
        }
        // When no case matched, row stays 0 and no damage or experience is applied, but effects
        // are still queued from comboRules[0].
        addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[comboRules[row][attacker.worldType]][0], (int) attackRanges[comboRules[row][attacker.worldType]][1]), pos[0], pos[1], attacker.facing);
        addEffect((byte) 9, pos[0], pos[1], attacker.facing);
    }

    /**
     * Each coordinate comes from ArrayUtil.randomBetween on the defender's position and size;
     * damage and experience are applied before effects 6 and 9 are queued at that point.
     */
    private static void playCombatEffects(byte type, Player attacker, Player defender) {
        int x = ArrayUtil.randomBetween(defender.x, defender.width);
        int y = ArrayUtil.randomBetween(defender.y, defender.height);
        applyDamage(type, attacker, defender);
        grantExperience(type, attacker, defender);
        addEffect((byte) 6, x, y, attacker.facing);
        addEffect((byte) 9, x, y, attacker.facing);
    }

}

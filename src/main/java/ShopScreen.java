/**
 * Runs a shop screen that shows appearance items in a grid, previews the highlighted one on the
 * player's look, and lets the player buy it or take off the one already worn. onEnter starts an
 * effect that sets sequence 1. onUpdate then runs one step of a small state machine: step 1 builds
 * the grid, steps 2 and 3 take off a worn item, and steps 4 and 5 buy one, each driven by the
 * result left in super.cursor. Keys move cursor4, and updateSelection then derives tier, cost,
 * description and worn state from it. The working look lives in six byte fields that
 * loadAppearance and saveAppearance copy to and from levelData.appearance.
 */
public final class ShopScreen extends GameCanvas3 {
    public static final String[] tierNames = {"아기냥이", "感情表现", "太阳镜", "背景"};
    public static final String[] itemNames = {"페르시안", "샴", "俄罗斯方块", "아메숏", "高兴", "生气", "无聊", "我爱你", "안습", "润发", "母质", "土包子", "썬구리", "心", "鱼", "宝石", "布丁", "星星", "花朵"};
    public static final String[] levelNames = {"骸骨냥이", "平凡的냥이", "整形的냥이", "不错的냥이", "挺漂亮的냥이", "漂亮的냥이", "真漂亮的냥이", "脸漂亮的냥이", "帅的냥이", "아양이", "骸骨ニャー君", "平凡的ニャー君", "整形的ニャー君", "不错的ニャー君", "挺帅的ニャー君", "帅的ニャー君", "真帅的ニャー君", "脸帅的ニャー君", "美男ニャー君", "老虎"};
    public static final int[] costs = {500, 50, 100, 200};
    public GameCanvas3 owner;
    public int rowCount;
    public int columns;
    public int visibleRows;
    public int offsetY;
    public int cursor4;
    public int tier;
    public int indexOffset;
    public int cost;
    public int topRow;
    public int itemCount;
    public byte type;
    public byte variant;
    public byte eyes;
    public byte mouth;
    public byte hat;
    public byte accessory;
    public String lines[];
    public boolean isWorn;
    public boolean visible;
    public boolean busy;
    public ScrollBar pager;

    /**
     * The screen starts invisible and with busy set, so key presses are ignored until onUpdate or
     * onExit clears busy.
     */
    public ShopScreen(GameCanvas3 gc3) {
        owner = gc3;
        super.active = false;
        loadHudImages();
        visible = false;
        busy = true;
    }

    public final void onEnter() {
        // Step 1 makes onUpdate build the grid once the effect finishes.
        super.sequence = 1;
        showEffectBasic(true, 148);
    }

    /**
     * This only acts after step 1 of onUpdate has set paused, so the first full draw and the
     * release of busy happen once, after the grid exists.
     */
    public final void onExit() {
        if (super.paused) {
            onFocusChanged(super.paused);
            repaintAll();
            super.paused = false;
            busy = false;
        }
    }

    @Override
    public final void onFocusChanged(boolean redrawOwner) {
        if (redrawOwner)
            owner.onFocusChanged(true);
        // Until step 1 sets visible, only the owner is redrawn.
        if (visible) {
            drawFrame();
            // The white backdrop sits at the same origin that drawPreview passes to drawAccessory.
            fillColorRect(GameCanvas3.centerX - 30, offsetY + 41, 61, 31, 0xffffff);
            drawPreview();
            drawItemGrid();
            drawItemName();
            drawDescription();
            drawCost();
            drawSoftKey();
        }
    }

    // Maps the current tier to its appearance slot; tiers 0 and 1 are shifted to slots 4 and 5 in place.
    public final int appearanceSlot() {
        // Because tier is rewritten in place, tierNames[tier] and costs[tier] are out of range
        // after this call until updateSelection runs again; onUpdate calls it first for
        // that reason.
        return tier < 2 ? tier += 4 : tier;
    }

    public final void drawFrame() {
        drawBox(offsetY, 228);
        drawTextInBox(SocialScreen.menuLabels[27], GameCanvas3.centerX, offsetY + 9, 1, 0xffffff, 15);
        fillColorRect(GameCanvas3.centerX - 108, offsetY + 39, 216, 35, 0xb649ab);
        fillColorRect(GameCanvas3.centerX - 108, offsetY + 76, 216, 134, 0xb649ab);
    }

    public final void drawPreview() {
        // Type 1 sprites are 20 wide, so they are centred with an offset of 10; all other types
        // are 17 or 18 wide and use 8.
        int x = GameCanvas3.centerX - (type != 1 ? 8 : 10);
        int width = type != 1 ? variant != 0 ? 17 : 18 : 20;
        // This is the same frame math as drawCharacter; for example, type 0 with variant 2 gives
        // width 17 and frame 1 + 17*2 = 35, and type 1 with variant 0 gives frame 171.
        int frame = (type != 1 ? variant != 0 ? 1 : 0 : 171) + width * variant;
        int item;
        // item is the absolute index. In each category the highlighted item replaces the worn one:
        // 0–3 are eyes, 4–8 mouths, 9–13 hats and 14 onward accessories.
        if ((item = cursor4 + indexOffset) > 13)
            drawAccessory(item - 14, GameCanvas3.centerX - 30, offsetY + 41, 0);
        else if (accessory > 0)
            drawAccessory(accessory - 1, GameCanvas3.centerX - 30, offsetY + 41, 0);
        // When a partner look is set, the partner is drawn at the centre and the player's own
        // sprite shifts left to centerX - 16.
        if (levelData.partnerAppearance[0] > 0) {
            x = GameCanvas3.centerX - 16;
            drawCharacter(GameCanvas3.centerX, offsetY + 45, levelData.partnerAppearance, false);
        }
        drawSprite(resources.sprites[0], x, offsetY + 45, frame, 0, width, 27);
        if (item < 4)
            drawEyes(item, x - 13, offsetY + 56);
        else if (eyes > 0)
            drawEyes(eyes - 1, x - 13, offsetY + 56);
        if (item > 3 && item < 9)
            drawMouth(item - 4, x - 13, offsetY + 42, true);
        else if (mouth > 0)
            drawMouth(mouth - 1, x - 13, offsetY + 42, true);
        // The hat's x offset comes from the four-byte hat record; byte 2 or byte 3 is chosen by
        // type, matching drawCharacter.
        if (item > 8 && item < 14)
            drawHat(item - 9, x + GameCanvas.resourceData[3773 + (item - 9 << 2) + (type != 1 ? 2 : 3)], offsetY + 45 + (type != 1 ? 7 : 8));
        else if (hat > 0)
            drawHat(hat - 1, x + GameCanvas.resourceData[3773 + (hat - 1 << 2) + (type != 1 ? 2 : 3)], offsetY + 45 + (type != 1 ? 7 : 8));
    }

    public final void drawCouple(int x, int y, byte left[], byte right[]) {
        // With no partner (right[0] == 0), only the left look is drawn, centred in the 61-pixel
        // accessory area around x + 30.
        if (right[0] == 0) {
            int soloX = x + 30 - (left[0] == 1 ? 10 : 8);
            if (left[3] > 0)
                drawAccessory(left[3] - 1, x, y, 0);
            drawCharacter(soloX, y + 4, left, true);
            return;
        }
        int leftX = x + 14;
        int rightX = x + 30;
        // If both wear the same accessory, or only the left one wears one, a single full accessory
        // is drawn. Different accessories are split: mode 1 draws the left's left half and mode 2
        // draws the right's right half.
        if (left[3] > 0)
            if (right[3] == 0 || right[3] > 0 && right[3] == left[3])
                drawAccessory(left[3] - 1, x, y, 0);
            else
                drawAccessory(left[3] - 1, x, y, 1);
        if (right[3] > 0)
            if (left[3] == 0)
                drawAccessory(right[3] - 1, x, y, 0);
            else if (right[3] != left[3])
                drawAccessory(right[3] - 1, x, y, 2);
        drawCharacter(leftX, y + 4, left, true);
        drawCharacter(rightX, y + 4, right, false);
    }

    public final void drawCharacter(int x, int y, byte look[], boolean leftSide) {
        // look uses the layout of levelData.appearance: 0 type, 1 variant, 2 hat, 3 accessory, 4
        // eyes, 5 mouth. Part values are index+1, and 0 means none.
        int width = look[0] != 1 ? look[1] != 0 ? 17 : 18 : 20;
        int frame = (look[0] != 1 ? look[1] != 0 ? 1 : 0 : 171) + width * look[1];
        drawSprite(resources.sprites[0], x, y, frame, 0, width, 27);
        if (look[2] > 0)
            drawHat(look[2] - 1, x + GameCanvas.resourceData[3773 + (look[2] - 1 << 2) + (look[0] != 1 ? 2 : 3)], y + (look[0] != 1 ? 7 : 8));
        // leftSide decides which side of the body the eyes and mouth are placed on.
        if (look[4] > 0)
            drawEyes(look[4] - 1, x + (leftSide ? -13 : 18), y + 11);
        if (look[5] > 0)
            drawMouth(look[5] - 1, x + (leftSide ? -13 : 17), y - 3, leftSide);
    }

    public final void drawAccessory(int index, int x, int y, int mode) {
        // Each accessory has a seven-byte record from 3738: left piece frame and width, middle
        // tile frame and width, tile count, and right piece frame and width.
        int base = index * 7;
        if (mode < 2)
            drawSprite(resources.sprites[2], x, y, GameCanvas.resourceData[3738 + base], 0, GameCanvas.resourceData[3739 + base], 31);
        // Mode 0 draws the whole piece: the left cap, the middle tile repeated the record's count
        // of times, then the right cap anchored so it ends at x + 61.
        if (mode == 0)
            for (int tile = 0; tile < GameCanvas.resourceData[3742 + base]; tile++)
                drawSprite(resources.sprites[2], x + GameCanvas.resourceData[base + 3739] + tile * GameCanvas.resourceData[base + 3741], y, GameCanvas.resourceData[base + 3740], 0, GameCanvas.resourceData[base + 3741], 31);
        else if (mode == 1) {
            drawSprite(resources.sprites[2], x + GameCanvas.resourceData[base + 3739], y, GameCanvas.resourceData[base + 3740], 0, GameCanvas.resourceData[base + 3741], 31);
            // Mode 1 fills the left half up to x + 30. For example, a left width of 5 and a tile
            // width of 8 leave 30 - 5 - 8 = 17 pixels taken from the tile frame.
            int rest = 30 - GameCanvas.resourceData[base + 3739] - GameCanvas.resourceData[base + 3741];
            drawSprite(resources.sprites[2], x + GameCanvas.resourceData[base + 3739] + GameCanvas.resourceData[base + 3741], y, GameCanvas.resourceData[base + 3740], 0, rest, 31);
        } else if (mode == 2) {
            drawSprite(resources.sprites[2], x + 61 - GameCanvas.resourceData[base + 3744] - GameCanvas.resourceData[base + 3741], y, GameCanvas.resourceData[base + 3740], 0, GameCanvas.resourceData[base + 3741], 31);
            // Mode 2 mirrors this for the right half: a partial tile starting at x + 30, then one
            // full tile next to the right cap.
            int rest = 31 - GameCanvas.resourceData[base + 3744] - GameCanvas.resourceData[base + 3741];
            drawSprite(resources.sprites[2], x + 30, y, GameCanvas.resourceData[base + 3740] + GameCanvas.resourceData[base + 3741] - rest, 0, rest, 31);
        }
        if (mode != 1)
            drawSprite(resources.sprites[2], x + 61 - GameCanvas.resourceData[base + 3744], y, GameCanvas.resourceData[base + 3743], 0, GameCanvas.resourceData[base + 3744], 31);
    }

    public final void drawHat(int index, int x, int y) {
        int offset;
        // Hat records are four bytes each from 3773: source x, width, and the two type-dependent x
        // offsets used by callers.
        offset = index << 2;
        drawSprite(resources.sprites[1], x, y, GameCanvas.resourceData[3773 + offset], 15, GameCanvas.resourceData[3774 + offset], 31);
    }

    public final void drawEyes(int index, int x, int y) {
        // Eye frames are 13-pixel columns along the top of sheet 1.
        drawSprite(resources.sprites[1], x, y, 13 * index, 0, 13, 15);
    }

    public final void drawMouth(int index, int x, int y, boolean leftSide) {
        // Mouth frames start at x 55 in sheet 1, and leftSide selects source row 0 or 10.
        drawSprite(resources.sprites[1], x, y, 55 + 13 * index, leftSide ? 0 : 10, 13, 10);
    }

    public final void drawItemGrid() {
        // slot counts from zero relative to indexOffset and starts at the first item of the top
        // visible row.
        int slot = columns * topRow;
        int row = topRow;
        for (int line = 0; line < Math.min(rowCount - topRow, visibleRows); line++) {
            // The last row may be partial: with 15 items and 6 columns, row 2 holds 15 - 12 = 3
            // cells.
            int count = Math.min(6, itemCount - (columns * row));
            for (int col = 0; col < count; col++) {
                int item = (slot + indexOffset);
                int cellX = (GameCanvas3.centerX - 104) + col * 33;
                int cellY = (offsetY + 78) + line * 32;
                // Cells are 32x31 and spaced 33 pixels across and 32 pixels down; the cursor cell
                // is white.
                fillColorRect(cellX, cellY, 32, 31, slot != cursor4 ? 0xb5b5ff : 0xffffff);
                // resourceData[278..281] act as category upper bounds for the absolute item index,
                // and the owned mark compares the worn value with the item's offset from the
                // previous bound.
                if (item < GameCanvas.resourceData[278]) {
                    drawEyes(item, cellX + 10, cellY + 9);
                    if (eyes - 1 == item)
                        drawOwnedMark(cellX, cellY);
                } else if (item < GameCanvas.resourceData[279]) {
                    drawMouth(item - 4, cellX + 10, cellY + 10, true);
                    if (mouth - 1 == item - GameCanvas.resourceData[278])
                        drawOwnedMark(cellX, cellY);
                } else if (item < GameCanvas.resourceData[280]) {
                    drawHat(item - 9, cellX + 16 - (GameCanvas.resourceData[3774 + (item - 9 << 2)] >> 1), cellY + 10);
                    if (hat - 1 == item - GameCanvas.resourceData[279])
                        drawOwnedMark(cellX, cellY);
                } else if (item < GameCanvas.resourceData[281]) {
                    drawSprite(resources.sprites[2], cellX + 8, cellY + 7, GameCanvas.resourceData[3738 + (item - 14) * 7] + 1, 0, 17, 18);
                    if (accessory - 1 == item - GameCanvas.resourceData[280])
                        drawOwnedMark(cellX, cellY);
                }
                slot++;
            }

            row++;
        }

        // The scroll bar is drawn last, at the current top row.
        pager.paint(topRow);
    }

    /**
     * Draws a small two-stripe badge in the bottom-right corner of a 32x31 cell.
     */
    public final void drawOwnedMark(int x, int y) {
        bufferGraphics.setColor(0xb649ab);
        bufferGraphics.fillRect(x + 27, y + 25, 4, 5);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.drawLine(x + 28, y + 26, x + 30, y + 26);
        bufferGraphics.drawLine(x + 28, y + 28, x + 30, y + 28);
    }

    public final void drawItemName() {
        fillColorRect(GameCanvas3.centerX - 104, offsetY + 143, 208, 15, 0xdbdbff);
        drawTextInBox((new StringBuffer()).append(tierNames[tier]).append(" - ").append(itemNames[cursor4 + indexOffset]).toString(), GameCanvas3.centerX, offsetY + 143, 1, 0, 15);
    }

    public final void drawDescription() {
        fillColorRect(GameCanvas3.centerX - 104, offsetY + 159, 208, 31, 0xffffff);
        bufferGraphics.setColor(0x9292ab);
        for (int i = 0; i < lines.length; i++) {
            drawTextAnchored(lines[i], GameCanvas3.centerX, (offsetY + 162) + i * 15, 1, 0x9292ab);
        }

    }

    public final void drawCost() {
        drawTextInBox((new StringBuffer()).append("（心 ").append(cost).append("个）").toString(), GameCanvas3.centerX, offsetY + 193, 1, 0xffffff, 15);
    }

    public final void drawSoftKey() {
        // The soft-key label switches between the take-off and use texts according to isWorn.
        drawShadowText((new StringBuffer()).append("OK：").append(isWorn ? "不使用" : "使用").toString(), GameCanvas3.centerX, GameCanvas3.screenHeight - 18, 1, 1, 0xffffff, 4802901);


    }

    public final void onKeyDown(int key) {
        // busy also stays set while onUpdate runs a step, so keys pressed during a prompt step are
        // dropped.
        if (busy)
            return;
        busy = true;
        GameCanvas2.pendingKey = 255;
        handleKey(key);
        busy = false;
    }

    public final void handleKey(int key) {
        // Left (-3 or the digit 4 key) wraps from the first item to the last and jumps topRow to
        // the page that holds the last row.
        if (key == -3 || key == 52) {
            if (cursor4 > 0)
                cursor4--;
            else {
                cursor4 = itemCount - 1;
                topRow = quotient(rowCount - 1, visibleRows) * visibleRows;
            }
            scrollToCursor();
            updateSelection();
        } else if (key == -4 || key == 54) {
            // Right wraps from the last item back to the first page; up and down below do not wrap
            // and leave the cursor in place at an edge.
            if (cursor4 < itemCount - 1) {
                cursor4++;
                scrollToCursor();
            } else {
                topRow = 0;
                cursor4 = 0;
            }
            updateSelection();
        } else if (key == -1 || key == 50) {
            if (cursor4 >= columns)
                cursor4 -= columns;
            scrollToCursor();
            updateSelection();
        } else if (key == -2 || key == 56) {
            if (cursor4 + columns < itemCount)
                cursor4 += columns;
            scrollToCursor();
            updateSelection();
        } else if (key == -5 || key == 53 || key == -6) {
            if (isWorn) {
                super.sequence = 2;
                showPrompt(31, 102, 10, 11, null);
            } else {
                super.sequence = 4;
                showOptionPrompt(30, 42, 10, 11, (new StringBuffer()).append(tierNames[tier]).append(" ").append(itemNames[cursor4 + indexOffset]).toString(), (new StringBuffer()).append(cost).toString());
            }
            return;
        } else if (key == -7) {
            close();
            return;
        }
        // The owner is repainted before this panel so the panel draws over it.
        owner.onFocusChanged(true);
        onFocusChanged(false);
        repaintAll();
    }

    public final void scrollToCursor() {
        // Paging moves one page of visibleRows rows per call, which is enough because one key
        // moves the cursor at most one row. For example, with 6 columns and topRow 0, cursor 12 is
        // at least (0 + 2) * 6, so topRow becomes 2.
        if (cursor4 < topRow * columns)
            topRow = Math.max(0, topRow - visibleRows);
        else if (cursor4 >= (topRow + visibleRows) * columns)
            topRow += visibleRows;
    }

    public final void updateSelection() {
        int item = cursor4 + indexOffset;
        int t;
        // tier counts how many category bounds the item has reached; an item below
        // resourceData[278] is tier 0.
        for (t = 0; t < 4 && item >= GameCanvas.resourceData[278 + t]; t++)
            ;
        tier = t;
        cost = costs[tier];
        lines = null;
        int textId;
        // Tiers 0, 2 and 3 share one description text per tier, while tier 1 uses a text per item.
        textId = tier == 0 ? 81 : tier == 2 ? 87 : tier == 3 ? 88 : cursor4 + indexOffset + 78;

        lines = resources.getMessageLines(textId, true, 180);
        // The worn value is stored as index+1 within its category, so it is turned back into an
        // absolute index using the base at 282 + tier.
        isWorn = (tier == 0 && item == eyes - 1 + GameCanvas.resourceData[282] || tier == 1 && item == mouth - 1 + GameCanvas.resourceData[283] || tier == 2 && item == hat - 1 + GameCanvas.resourceData[284] || tier == 3 && item == accessory - 1 + GameCanvas.resourceData[285]);
    }

    public final void loadAppearance() {
        type = levelData.appearance[0];
        variant = levelData.appearance[1];
        hat = levelData.appearance[2];
        accessory = levelData.appearance[3];
        eyes = levelData.appearance[4];
        mouth = levelData.appearance[5];
    }

    public final void saveAppearance() {
        levelData.appearance[0] = type;
        levelData.appearance[1] = variant;
        levelData.appearance[2] = hat;
        levelData.appearance[3] = accessory;
        levelData.appearance[4] = eyes;
        levelData.appearance[5] = mouth;
    }

    /**
     * This writes levelData directly, not the fields, so the fields keep the earlier look until
     * loadAppearance or saveAppearance runs.
     */
    public final void setSlotValue(int value) {
        levelData.appearance[appearanceSlot()] = (byte) value;
    }

    public final void onUpdate() {
        int step;
        step = super.sequence;
        // sequence is cleared before the switch so each step runs only once.
        super.sequence = 0;
        busy = true;
        updateSelection();
        switch (step) {
            default:
                owner.onFocusChanged(true);
                onFocusChanged(false);
                repaintAll();
                break;

            case 1:
                if (super.cursor == -1 || !ServerSyncTask.resultOk) {
                    // close writes the local look back, so it is read first.
                    loadAppearance();
                    close();
                } else {
                    // When levelData.status is not 1, the first four items (the eyes range in
                    // drawPreview) are skipped. cursor4 stays relative to indexOffset.
                    offsetY = 39;
                    if (levelData.status != 1)
                        indexOffset = 4;
                    else
                        indexOffset = 0;
                    // 19 items in all, or 15 when the first four are skipped.
                    itemCount = 19 - indexOffset;
                    columns = 6;
                    visibleRows = 2;
                    // Full rows beyond the visible page, plus the visible page, plus one for a
                    // partial row. For 15 items this is 0 + 2 + 1 = 3 rows, and for 19 items it is
                    // 1 + 2 + 1 = 4 rows. The formula assumes itemCount is at least 12.
                    rowCount = (itemCount - columns * visibleRows) / columns + visibleRows + ((itemCount - columns * visibleRows) % columns > 0 ? 1 : 0);
                    loadAppearance();
                    updateSelection();
                    pager = new ScrollBar();
                    pager.setRange(rowCount, visibleRows, false);
                    pager.setBounds(GameCanvas3.centerX + 97, offsetY + 78, 7, 63, 0xfe92ff);
                    // paused lets onExit draw the finished screen and release busy.
                    super.paused = true;
                    visible = true;
                }
                break;

            case 2:
                // A cursor of 100 is taken as the yes answer; storing 0 empties the slot before
                // the effect runs step 3.
                if (super.cursor == 100) {
                    setSlotValue(0);
                    startSequence(3);
                } else {
                    owner.onFocusChanged(true);
                    onFocusChanged(false);
                    repaintAll();
                }
                break;

            case 3:
                // On failure, saveAppearance writes the unchanged fields over the emptied slot,
                // which restores the old look. On success, loadAppearance pulls the change into
                // the fields.
                if (super.cursor == -1 || !ServerSyncTask.resultOk) {
                    saveAppearance();
                    close();
                } else {
                    loadAppearance();
                    showMessage(31, 103, 8, null, null);
                }
                break;

            case 4:
                if (super.cursor == 100) {
                    // The heart check runs before any slot is written, so a short balance changes
                    // nothing.
                    if (levelData.hearts < cost) {
                        showMessage(30, 19, 8, (new StringBuffer()).append(cost).toString(), null);
                        break;
                    }
                    // Stores the item's position within its category plus one; for example, an
                    // item two past its category start is stored as 3.
                    setSlotValue(cursor4 + indexOffset - GameCanvas.resourceData[282 + tier] + 1);
                    startSequence(5);
                } else {
                    owner.onFocusChanged(true);
                    onFocusChanged(false);
                    repaintAll();
                }
                break;

            case 5:
                if (super.cursor == -1 || !ServerSyncTask.resultOk) {
                    // As in step 3, failure restores the fields' look, and hearts are only taken
                    // on the success path below.
                    saveAppearance();
                    close();
                } else {
                    loadAppearance();
                    levelData.hearts -= cost;
                    showMessage(30, 104, 8, (new StringBuffer()).append(tierNames[tier]).append(" - ").append(itemNames[cursor4 + indexOffset]).toString(), null);
                }
                break;
        }
        busy = false;
    }

    public final void startSequence(int step) {
        // The step is saved so that onUpdate runs it after the effect.
        super.sequence = step;
        showEffectBasic(false, 150);
    }

    public final void close() {
        // Whatever look the fields hold becomes the stored look.
        saveAppearance();
        pager = null;
        popScreen();
    }
}

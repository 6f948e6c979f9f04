/*
 * Holds a rows-by-cols grid of cell sprites placed at a fixed pitch from an origin, fills it with
 * colours, and manages the board's background image. The constructor fixes the geometry and
 * precomputes each column's x and each row's y. randomizeBoard, loadBoard, loadDemoBoard and
 * layoutCells then fill the cells from one of three sources: a random colour order written into
 * levelData.boards, a saved order, or fixed runs of resourceData. prepareBuffers must run before
 * random cells are made, because createCell maps random picks through shuffleOrder. clearCells and
 * releaseAll drop the grid and its images.
 */
import javax.microedition.lcdui.Image;

public final class PuzzleBoard extends GameCanvas3 {

    public Sprite[][] cells;

    public byte[][] flags;

    public byte[] shuffleOrder;
    public int[] columnX;
    public int[] rowY;
    public int cols;
    public int rows;
    public int levelId, colorCount;
    public int imageId;
    public int originX, originY;

    public int boardWidth, boardHeight;

    public int boardCenterX, boardCenterY;
    public int cursorX, cursorY;

    /**
     * These are static, so each new board overwrites these sizes for every instance.
     */
    public static byte baseSize, cellPitch, margin;

    public Image background;
    public Image highlight;
    public Image bombImage;
    public Image marker;
    public Image[] bonusImages;
    public byte[] colorPool;
    public int loadedImageId = -1;

    public PuzzleBoard(int rowCount, int colCount, int startX, int startY, int cellSize, int cursorOffset) {
        this.cols = colCount;
        this.rows = rowCount;

        this.originX = startX;
        this.originY = startY;
        baseSize = (byte) cellSize;

        cellPitch = (byte) (baseSize + 1);

        // A 4x4 board uses a quarter cell as its margin. Otherwise the shift applies after the
        // subtraction, so baseSize 20 gives pitch 21 and margin (20 - 2) >> 1 = 9.
        if (this.rows == 4 && colCount == 4) {
            margin = (byte) (baseSize >> 2);
        } else {
            margin = (byte) (baseSize - cellPitch / 10 >> 1);
        }

        this.boardWidth = cellPitch * this.cols;
        this.boardHeight = cellPitch * this.rows;

        this.boardCenterX = (this.boardWidth >> 1) + this.originX;
        this.boardCenterY = (this.boardHeight >> 1) + this.originY;

        this.cells = new Sprite[this.rows][this.cols];
        this.flags = new byte[this.rows][this.cols];

        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.cols; x++) {
                this.flags[y][x] = 0;
            }
        }

        this.columnX = new int[this.cols];
        this.rowY = new int[this.rows];
        // Pixel positions are precomputed so cells can be placed by index; origin 10 and pitch 21
        // put column 2 at 52.
        for (int i = 0; i < this.cols; i++) this.columnX[i] = this.originX + i * cellPitch;
        for (int i = 0; i < this.rows; i++) {
            this.rowY[i] = this.originY + i * cellPitch;
        }

        setCursor(cursorOffset);

        this.colorPool = new byte[11];
    }

    public final void setCursor(int cursorOffset) {
        // Puts the cursor just left of and above the centre, then moves it by cursorOffset: 8
        // columns with offset 0 give cursorX 3.
        this.cursorX = (this.cols >> 1) + cursorOffset - 1;
        this.cursorY = (this.rows >> 1) + cursorOffset - 1;
    }

    public final void randomizeBoard(int colorLimit, int slot) {
        prepareBuffers();
        for (int i = 0; i < 11; i++) {
            this.colorPool[i] = (byte) i;
        }
        int idx = 0;
        int remaining = 10;
        // Draws min(10, colorCount) colours from the pool. Each pick copies the last live entry
        // into the chosen slot and shrinks the range, so no colour is picked twice.
        for (int i = 0; i < Math.min(10, this.colorCount); ) {
            idx = resources.nextRandomInRange(0, remaining);

            this.shuffleOrder[i] = this.colorPool[idx];

            this.colorPool[idx] = this.colorPool[remaining - 1];
            i++;
            remaining--;
        }

        // An eleventh colour, when needed, is taken directly from pool slot 10.
        if (this.colorCount > 10) {
            this.shuffleOrder[10] = this.colorPool[10];
        }

        // This pass stores colour indices, not colours. The neighbours it reads are in earlier
        // rows or to the left, so they already hold indices from this same pass.
        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.cols; x++) {

                // colours that would complete a run of three are excluded
                int v = 0;
                int cnt = 0;

                // Besides the vertical and horizontal pairs, the pairs running diagonally up-right
                // and up-left are also checked.
                if (y >= 2) {
                    if (levelData.boards[slot][y - 1][x] == levelData.boards[slot][y - 2][x]) {
                        v |= 1 << levelData.boards[slot][y - 1][x];
                        cnt++;
                    }
                    if (x < this.cols - 2 && levelData.boards[slot][y - 1][x + 1] == levelData.boards[slot][y - 2][x + 2]) {
                        v |= 1 << levelData.boards[slot][y - 1][x + 1];
                        cnt++;
                    }
                }

                if (x >= 2) {
                    if (levelData.boards[slot][y][x - 1] == levelData.boards[slot][y][x - 2]) {
                        v |= 1 << levelData.boards[slot][y][x - 1];
                        cnt++;
                    }
                    if (y >= 2 && levelData.boards[slot][y - 1][x - 1] == levelData.boards[slot][y - 2][x - 2]) {
                        v |= 1 << levelData.boards[slot][y - 1][x - 1];
                        cnt++;
                    }
                }

                // The cnt excluded colours shrink the random range. The loop below maps a pick r
                // to the r-th colour whose bit in v is clear. With only colour 2 excluded and r =
                // 2, c counts 0 and 1, skips 2, counts 3 and stops, giving colour 3.
                levelData.boards[slot][y][x] = (byte) resources.nextRandomInRange(0, colorLimit - cnt);
                if (cnt > 0) {
                    int c = 0;
                    int cntProj = 0;
                    while (cntProj <= levelData.boards[slot][y][x]) {
                        if ((v & 1 << c) >> c == 1) {
                            cntProj--;
                        }
                        cntProj++;
                        c++;
                    }
                    levelData.boards[slot][y][x] = (byte) (c - 1);
                }
            }
        }
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {

                // The second pass turns each index into a colour through the shuffled order, so
                // index meanings differ from board to board.
                levelData.boards[slot][r][c] = this.shuffleOrder[levelData.boards[slot][r][c]];
            }
        }

        refreshCells(slot);
    }

    public final void loadBoard(int slot) {
        prepareBuffers();
        // Restores the colour order saved for this slot, then rebuilds the cells from that slot's
        // stored board.
        for (int i = 0; i < this.colorCount; i++) {
            this.shuffleOrder[i] = levelData.savedColors[slot][i];
        }

        refreshCells(slot);
    }

    public final void refreshCells(int level) {
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                this.cells[r][c] = createCell(r, c, levelData.boards[level][r][c]);
                // Any sprite already in the slot is reused through createCell, and each one is
                // marked finished.
                this.cells[r][c].finished = true;
            }
        }
    }

    public final void prepareBuffers() {
        // shuffleOrder is reallocated only when it is missing or sized for a different colorCount.
        // The background is reloaded only when imageId has changed, using imageId in decimal as
        // the image name.
        boolean flag = false;
        if (this.shuffleOrder == null) {
            flag = true;
        } else if (this.shuffleOrder.length != this.colorCount) {
            flag = true;
        }
        if (flag) {
            this.shuffleOrder = new byte[this.colorCount];
        }
        if (this.background == null || this.loadedImageId != this.imageId) {
            this.background = loadImage(new StringBuffer().append(this.imageId).toString());
            this.loadedImageId = this.imageId;
        }
    }

    public final void loadDemoBoard(int level) {

        // Level 6 leaves the board as it is. Other levels set menu.colorCount and read rows * cols
        // consecutive colour entries from resourceData, starting at a per-level offset.
        if (level == 6) {
            return;
        }
        int tableStart = 0;

        menu.colorCount = 6;

        // The shared background is cached under id 307. If loading throws, the id is not updated,
        // so the next call tries again.
        if (this.background == null || this.loadedImageId != 307) {
            try {
                this.background = loadImage("s7");

                this.loadedImageId = 307;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (level <= 1) {
            tableStart = 1795;
        } else if (level >= 5) {
            tableStart = 1811;
        } else if (level == 2) {
            tableStart = 1763;
        } else if (level == 4) {
            tableStart = 1779;
        } else if (level == 3) {
            tableStart = 1827;
        }
        int idx = tableStart;
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                this.cells[r][c] = createCell(r, c, GameCanvas.resourceData[idx++]);
            }
        }
    }

    public final void layoutCells(int start) {
        // Reads rows * cols consecutive resourceData entries from start, reuses any sprite already
        // in a slot, and clears every cell's flag.
        int alreadyInit = start;
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                if (this.cells[r][c] == null) {
                    this.cells[r][c] = createCell(r, c, GameCanvas.resourceData[alreadyInit++]);
                } else {
                    resetCell(this.cells[r][c], r, c, GameCanvas.resourceData[alreadyInit++]);
                }
                this.flags[r][c] = 0;
            }
        }
    }

    public final void clearCells() {
        // Resetting loadedImageId makes prepareBuffers reload the background on its next call.
        this.background = null;

        this.loadedImageId = -1;

        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                this.cells[r][c] = null;
                this.flags[r][c] = 0;
            }
        }
    }

    public final void releaseAll() {
        clearCells();

        // Once cells, flags and the position arrays are null, refreshCells, layoutCells and
        // createCell throw NullPointerException on this board.
        this.cells = null;
        this.flags = null;

        this.rowY = null;
        this.columnX = null;

        this.loadedImageId = -1;

        if (this.background != null) {
            this.background = null;
        }
        if (this.highlight != null) {
            this.highlight = null;
        }
        if (this.bombImage != null) {
            this.bombImage = null;
        }
        if (this.marker != null) {
            this.marker = null;
        }
    }

    public final Sprite randomCell(int row, int col) {
        return createCell(row, col, -1);
    }

    public final Sprite createCell(int r, int c, int preset) {
        int color;
        // A preset of -1 asks for a random colour. The index comes from nextRandomInRange(0,
        // menu.colorCount) and is mapped through shuffleOrder, so shuffleOrder must already cover
        // that range.
        if (preset == -1) {
            int idx = resources.nextRandomInRange(0, menu.colorCount);
            color = this.shuffleOrder[idx];
        } else {
            color = preset;
        }
        // A slot that already has a sprite is reset in place rather than given a new one.
        if (this.cells[r][c] == null) {
            return new Sprite(this.columnX[c], this.rowY[r], color);
        }
        return resetCell(this.cells[r][c], r, c, color);
    }

    public final Sprite resetCell(Sprite sprite, int r, int c, int color) {
        sprite.setup(this.columnX[c], this.rowY[r], color);
        return sprite;
    }
}

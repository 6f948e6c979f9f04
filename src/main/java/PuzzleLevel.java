import javax.microedition.lcdui.Image;

public final class PuzzleLevel extends PuzzleScreen2
{
   	public String[] hintTexts = {
    	"学习横向组合", "学习竖向组合", "学习斜线组合", "心形方块和钟表",
		"无解与和炸弹", "提示", "心", "消除15个方块"
	};
    public byte[] tileRows;
    public byte[] tileCols;
    public int[] stepCodes;
    public long timer;
    public boolean hintShown;
    public byte targetX;
    public byte targetY;
    public byte state;
    public Image[] images;
    
    public PuzzleLevel(boolean flag)
    {
        super(flag);
        GameCanvas3.levelData.stage = 0;
        gameMode = 7;
        images = new Image[2];
        images[0] = loadImage("b0");
        images[1] = loadImage("309");
        stepCodes = new int[8];
    }

    public final void startRound()
    {
        if(panelImage == null)
            panelImage = loadImage("311");
        releaseEffectImages();
        themeIndex = levelIndex % 5;
        for(int i = 0; i < 8; i++)
        {
            // Each level owns eight consecutive step codes, starting at 3650 + levelIndex * 8. For
            // example, level 2 reads entries 3666 to 3673. A negative code means the step has no
            // dialog, so it is left unshifted.
            stepCodes[i] = GameCanvas.resourceData[3650 + (levelIndex << 3) + i];
            // later levels use dialog ids shifted by 212
            if(stepCodes[i] >= 0)
                stepCodes[i] += levelIndex < 5 || levelIndex == 7 ? 0 : 212;
        }

        // Phase -5 keeps drawIntro showing the level title.
        PuzzleLevelScreen.phase = -5;
        roundActive = false;
        resetRoundState();
        hintMoveEnabled = false;
        targetCount = GameCanvas.resourceData[327 + levelIndex];
        // The stored limit is twice the table value, and the time left starts at half of it. For
        // example, a table value of 30 gives timeLimit 60 and timeRemaining 30.
        timeLimit = GameCanvas.resourceData[60] << 1;
        GameCanvas3.menu.colorCount = 7;
        themeIndex = levelIndex % 5;
        GameCanvas3.menu.imageId = levelIndex;
        timeRemaining = timeLimit >> 1;
        // The board is re-randomized until at least one move exists. If the generator never
        // produces a playable board, this loop never ends.
        do
            GameCanvas3.menu.randomizeBoard(GameCanvas3.menu.colorCount - 2, 0);
        while(noMovesLeft());
        setupTiles();
        tileImages[0] = loadNumberedImage("g", 10 + themeIndex);
        tileImages[1] = loadNumberedImage("h", 10 + themeIndex);
        onRoundStart();
        // Level 3 restores the saved cursor; other levels start the cursor at (1, 1).
        if(levelIndex == 3)
            GameCanvas3.menu.setCursor(savedCursor);
        else
            GameCanvas3.menu.cursorX = GameCanvas3.menu.cursorY = 1;
        GameCanvas3.animFrame = -10;
        state = -1;
        uiImages[3] = loadImage("79");
    }

    public final void setupTiles()
    {
        if(levelIndex >= 7)
            return;
        if(tileRows == null)
        {
            tileRows = new byte[3];
            tileCols = new byte[3];
        }
        // Only levels 0 to 3 place scripted tiles. Levels 4 to 6 allocate the arrays but leave
        // them zero, and levels 7 and up never allocate them. Line 330 reads them only for levels
        // below 3.
        for(int i = 0; i < 3 && levelIndex < 4; i++)
        {
            tileRows[i] = GameCanvas.resourceData[3 * levelIndex + i + 337];
            tileCols[i] = GameCanvas.resourceData[3 * levelIndex + i + 349];
            // colorCount is 7 here, so the scripted tiles take shuffleOrder[5] and the two
            // neighbours at lines 91 and 92 take shuffleOrder[6].
            GameCanvas3.menu.cells[tileRows[i]][tileCols[i]].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 2];
        }

        if(levelIndex < 3)
        {
            targetX = GameCanvas.resourceData[levelIndex + 361];
            targetY = GameCanvas.resourceData[levelIndex + 364];
            // These writes touch the cell left of tile 0 and the cell below it. The data must keep
            // tileCols[0] >= 1 and tileRows[0] + 1 within the board.
            GameCanvas3.menu.cells[tileRows[0]][tileCols[0] - 1].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 1];
            GameCanvas3.menu.cells[tileRows[0] + 1][tileCols[0]].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 1];
        } else
        if(levelIndex == 3)
        {
            GameCanvas3.menu.cells[1][4].frame = 21;
            GameCanvas3.menu.cells[1][4].kind = 21;
            rollBonus(4, 1);
            bonusType = 2;
            refreshBonus();
            for(int j = 0; j < 3; j++)
            {
                highlightRows[j] = 3;
                highlightCols[j] = (byte)(j + 1);
            }

        } else
        if(levelIndex == 4)
        {
            // Level 4 replaces the whole board row by row, consuming rows * cols bytes from index
            // 1843 onward.
            int index = 1843;
            for(int row = 0; row < GameCanvas3.menu.rows; row++)
            {
                for(int col = 0; col < GameCanvas3.menu.cols; col++)
                    GameCanvas3.menu.cells[row][col].frame = GameCanvas.resourceData[index++];

            }

        } else
        if(levelIndex == 6)
        {
            GameCanvas3.menu.cells[1][4].frame = 21;
            GameCanvas3.menu.cells[1][4].kind = 21;
            rollBonus(4, 1);
            bonusType = 100;
            refreshBonus();
            for(int col = 0; col < 3; col++)
                GameCanvas3.menu.cells[2][col + 2].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 2];

        }
    }

    public final boolean triggerEvent(int i)
    {
        // A code of -1 means the step has no dialog or has already been shown. Because line 149
        // writes -1 after showing, each step fires at most once per round.
        if(stepCodes[i] == -1)
            return false;
        // Steps 2 and 6 clear every flagged cell before their dialog opens.
        if(i == 2 || i == 6)
        {
            for(int j = 0; j < GameCanvas3.menu.rows; j++)
            {
                for(int k = 0; k < GameCanvas3.menu.cols; k++)
                    if(GameCanvas3.menu.flags[j][k] >= 1)
                        clearCell(j, k);

            }

        }
        // onSequenceDone subtracts 900, so step i is handled by case i + 1. For example,
        // triggerEvent(3) sets 904, which ends up in case 4.
        sequence = i + 901;
        showDialog(stepCodes[i]);
        stepCodes[i] = -1;
        return true;
    }

    public final void showDialog(int i)
    {
        System.out.println("1==" + i);
        hintShown = true;
        DialogBox dialog = new DialogBox(this, i);
        pushScreen(dialog);
        dialog.faceImage = images[0];
        dialog.boxImage = images[1];
    }

    public final boolean shouldIgnoreKey()
    {
        // Keys other than -6, '*' and '#' are filtered by pendingState. Value 21 swallows them,
        // but in states 5 to 7 it first shows the matching hint; in state 7, '0' opens a dialog
        // instead. Value 22 lets a key through only while keyPressed is set, and value 23 lets
        // through only keyCode 4.
        if(keyCode != -6 && keyCode != '*' && keyCode != '#')
        {
            if(PuzzleLevelScreen.pendingState == 21)
            {
                if(state == 5)
                    showHint(0, 0);
                if(state == 6)
                    showHint(0, 2);
                if(state == 7)
                    if(keyCode == '0')
                    {
                        sequence = 916;
                        showDialog(214);
                    } else
                    {
                        showHint(0, 1);
                    }
                return true;
            }
            if(PuzzleLevelScreen.pendingState == 22 && !keyPressed)
                return true;
            if(PuzzleLevelScreen.pendingState == 23 && keyCode != 4)
                return true;
            if(menuOpen)
            {
                menuCommand = 7;
                return true;
            }
            if(PuzzleLevelScreen.pendingState == 25 && keyCode != 4 && keyCode != -6)
                return true;
        }
        // Key -6 opens the options screen and is not consumed. It falls through to line 249 and
        // returns false.
        if(keyCode == -6 && (state == 0 || state == 1 || state == 5 || state == 6 || state == 7))
        {
            saveState();
            sequence = 913;
            pushScreen(new OptionsScreen(this, 0));
        }
        // '*' is always consumed, except on level 3 in state 5. There it clears the state and
        // returns false so the key passes on.
        if(keyCode == '*')
        {
            if(levelIndex == 3 && state == 5)
            {
                state = -1;
                PuzzleLevelScreen.phase = 0;
                return false;
            }
            if(levelIndex == 4 && state == 6)
            {
                showHint(1, 2);
                return true;
            }
            if(levelIndex == 5 && state == 7)
            {
                showHint(1, 1);
                return true;
            }
            return true;
        }
        // '#' mirrors '*': it passes through only on level 4 in state 6.
        if(keyCode == '#')
        {
            if(levelIndex == 4 && state == 6)
            {
                state = -1;
                PuzzleLevelScreen.phase = 0;
                return false;
            }
            if(levelIndex == 3 && state == 5)
            {
                showHint(1, 0);
                return true;
            }
            if(levelIndex == 5 && state == 7)
            {
                showHint(1, 1);
                return true;
            }
            return true;
        }
        // In state 9, pressing keyCode 4 anywhere but the target cell shows dialog 216 and
        // swallows the key.
        if(keyCode == 4 && state == 9 && (GameCanvas3.menu.cursorX != targetX || GameCanvas3.menu.cursorY != targetY))
        {
            sequence = 917;
            showDialog(216);
            return true;
        } else
        {
            return false;
        }
    }

    public final void showHint(int i, int j)
    {
        saveState();
        String s = null;
        String s1 = null;
        // j picks which key and label the message names, and i picks between the two wordings. Any
        // other j leaves both null.
        if(j == 0)
        {
            s = "*";
            s1 = "\u65F6\u949F";
        } else
        if(j == 1)
        {
            s = "0";
            s1 = "\u63D0\u793A";
        } else
        if(j == 2)
        {
            s = "#";
            s1 = "\u70B8\u5F39";
        }
        if(i == 0)
            showNamedMessage("\u544A\u77E5", " \u6309" + s + "\u952E\u4F7F\u7528" + s1 + "\u3002", 8, null, null);
        else
            showNamedMessage("\u544A\u77E5", "\u4F7F\u7528" + s1 + "\u662F " + "\u6309" + s + "\u952E!", 8, null, null);
    }

    public final void useSlot()
    {
        moveAllowed = false;
        sequence = 912;
        showDialog(43);
    }

    public final void decideNextAction()
    {
        if(triggerEvent(0))
            return;
        // Once step 3 has been shown and step 4 is still pending, the level enters timed state 2.
        // updateState counts down the 3000 ms and then fires step 4.
        if(stepCodes[3] == -1 && stepCodes[4] != -1)
        {
            state = 2;
            PuzzleLevelScreen.canAct = true;
            timer = 3000L;
            PuzzleLevelScreen.pendingState = 21;
            timeRemaining = 10;
            return;
        }
        if(resultCode == 10)
            finishGame();
        else
        if(roundComplete)
            finishRound();
        else
        if(isGoalReached())
            showResult();
        else
        if(GameCanvas.resourceData[levelIndex] > 0 && targetCount == 0)
        {
            if(levelIndex == 4)
                triggerEvent(6);
            else
            {
                advanceStage();
            }
        } else
        if(noMovesLeft())
            reshuffleBoard();
        else
        {
            if(levelIndex == 7)
                pauseClock();
            endTurn();
        }
        // Levels 0 to 2 restore the highlight to the scripted tiles after every branch below. The
        // two early returns above skip this.
        if(levelIndex < 3)
        {
            PuzzleLevelScreen.pendingState = 22;
            for(int i = 0; i < 3; i++)
            {
                highlightRows[i] = tileRows[i];
                highlightCols[i] = tileCols[i];
            }

        }
    }

    public final void finishAction()
    {
        if(bonusType == 2)
            GameCanvas3.levelData.spareBytes[0] = 1;
        else
        if(bonusType == 3)
        {
            GameCanvas3.levelData.rightBytes[0] = 1;
        } else
        {
            if(bonusType == 4)
            {
                GameCanvas3.levelData.leftBytes[0] = 1;
            }
        }
        clearBonus();
        PuzzleLevelScreen.pendingState = 21;
        // Step 3 runs its dialog if it is still pending; otherwise the result is shown at once.
        if(triggerEvent(3))
        {
            return;
        } else
        {
            showResult();
            return;
        }
    }

    public final void onStageAdvance()
    {
        if(isGoalReached())
        {
            if(!triggerEvent(2))
            {
                endLevel();
                return;
            }
        } else
        {
            if(pendingTicks != 0)
            {
                tickCountdown();
                pendingTicks--;
            } else
            {
            if(lastCursorX == GameCanvas3.menu.cursorX && lastCursorY == GameCanvas3.menu.cursorY)
                endTurn();
            else
                commitMove();
            }
            moveAllowed = true;
        }
    }

    public final void applyDelayedAction()
    {
        int i = checkOutcome();
        if(i == 0)
        {
            GameCanvas3.resources.play(7, false);
            for(int j = 0; j < effectFrames.length; j++)
                effectFrames[j] = null;

            effectFrames = null;
            // Outcome 0 uses up one of the left-hand counters for the current phase, and the
            // constructor sets phase to 0.
            GameCanvas3.levelData.leftBytes[GameCanvas3.levelData.stage]--;
            showResult();
        } else
        if(i == 1)
        {
            GameCanvas3.levelData.spareBytes[GameCanvas3.levelData.stage]--;
            if(!triggerEvent(5))
                endTurn();
        }
        // Pushes the next delayed action out of reach until something schedules one again.
        nextEventTime = 0x7fffffffffffffffL;
    }

    public final void updateState()
    {
        if(state == 0)
        {
            if(GameCanvas3.menu.cursorX == targetX && GameCanvas3.menu.cursorY == targetY && triggerEvent(1))
                return;
        } else
        if(state == 1)
        {
            PuzzleLevelScreen.pendingState = 23;
            return;
        }
        if(state == 2)
        {
            timer -= GameCanvas3.game.frameTime;
            if(timer <= 0L)
            {
                timer = 0L;
                PuzzleLevelScreen.canAct = false;
                PuzzleLevelScreen.pendingState = 21;
                triggerEvent(4);
                return;
            }
        } else
        if(state == 3)
        {
            PuzzleLevelScreen.pendingState = 21;
            // States 3, 4 and 8 wait for the countdown animation to pass 16; cases 5, 12 and 14
            // start it at 8. They then move to states 5, 6 and 7, where shouldIgnoreKey offers the
            // hints.
            if(GameCanvas3.animFrame > 16)
            {
                state =5;
                return;
            }
        } else
        if(state == 4)
        {
            PuzzleLevelScreen.pendingState = 21;
            if(GameCanvas3.animFrame > 16)
            {
                moveAllowed = false;
                state = 6;
                return;
            }
        } else
        if(state == 8)
        {
            PuzzleLevelScreen.pendingState = 21;
            if(GameCanvas3.animFrame > 16)
            {
                moveAllowed = false;
                state = 7;
            }
        }
    }

    public final void drawEffects()
    {
        if(GameCanvas3.menu == null)
            return;
        if(state == 0 || state == 9)
        {
            drawTargetMarker(targetX, targetY);
            if(!hintShown)
            {
                // animFrame & 3 alternates the pointer height every two frames. Values 0 and 1
                // raise it by 2 pixels, and values 2 and 3 leave it in place.
                int i = (GameCanvas3.animFrame & 3) >= 2 ? 0 : 1;
                GameCanvas3.drawSprite(images[1], GameCanvas3.menu.columnX[targetX] - 12, (GameCanvas3.menu.rowY[targetY] - 38) - (i == 0 ? 0 : 2), 62, 19, 23, 26);
            }
        } else
        if(state == 1)
        {
            if(!hintShown && PuzzleLevelScreen.phase == 0)
            {
                int j = (GameCanvas3.animFrame & 3) >= 2 ? 0 : 1;
                GameCanvas3.drawSprite(images[1], GameCanvas3.menu.columnX[targetX] - 15, (GameCanvas3.menu.rowY[targetY] - 16) - (j == 0 ? 0 : 2), 32, 0, 29, 30);
                if(j != 0)
                    GameCanvas3.drawSprite(images[1], GameCanvas3.menu.columnX[targetX] - 15, GameCanvas3.menu.rowY[targetY] + 1, 32, 32, 29, 13);
            }
        } else
        if(state == 3)
            drawTimer(9, GameCanvas3.screenHeight - 38);
        else
        if(state == 4)
            drawTimer(130, GameCanvas3.screenHeight - 38);
        else
        if(state == 8)
            drawTimer(67, GameCanvas3.screenHeight - 38);
    }

    public final void drawTimer(int i, int j)
    {
        // The countdown stays hidden while animFrame is below 10.
        if(GameCanvas3.animFrame >= 10)
            drawCountdown(i, j, GameCanvas3.animFrame);
    }

    public final void onExit()
    {
        PuzzleLevelScreen.canAct = state == 2;
        updateAnimations();
        updateBoard();
        updateState();
        onFocusChanged(false);
        repaintAll();
        // A key still held after the first three ticks is queued again so it keeps acting.
        if(!GameCanvas3.game.noKeyHeld && GameCanvas3.game.tick > 3 && keyPressed)
            GameCanvas2.pendingKey = GameCanvas2.lastKey;
    }

    public final void onFocusChanged(boolean flag)
    {
        super.onFocusChanged(flag);
        if(PuzzleLevelScreen.phase != -3 && PuzzleLevelScreen.phase != -1)
            drawEffects();
    }

    public final boolean handleNoMoves()
    {
        GameCanvas3.resources.stopAll();
        nextRound();
        if(PuzzleLevelScreen.phase == 14)
        {
            sequence = 910;
            showDialog(48);
        }
        return true;
    }

    public final void drawIntro()
    {
        if(PuzzleLevelScreen.phase == -5)
        {
            if(!introSoundPlayed)
            {
                GameCanvas3.resources.play(46, false);
                introSoundPlayed = true;
            }
            fillRegion(48, 0, 15, 20);
            GameCanvas3.drawSprite(uiImages[3], GameCanvas3.menu.centerX2 - 37, GameCanvas3.menu.centerY2 - 10, 0, 0, 48, 25);
            blitSimple(uiImages[3], levelIndex + 1, GameCanvas3.menu.centerX2 + 30, GameCanvas3.menu.centerY2 - 7, 1, 0);
            // hintTexts has eight entries, so levelIndex must stay in 0 to 7.
            drawShadowText(hintTexts[levelIndex], GameCanvas3.menu.centerX2, GameCanvas3.menu.centerY2 + 17, 1, 1, 234880768, 11889920);
        }
    }

    public final void onSequenceDone()
    {
        int code = sequence;
        sequence = 0;
        hintShown = false;
        // codes from 901 up belong to this level's dialogs, lower ones go to the parent
        if(code < 900)
        {
            sequence = code;
            super.onSequenceDone();
            return;
        }
        code -= 900;
        switch(code)
        {
        case 1:
            if(levelIndex < 3)
            {
                hintMoveEnabled = true;
                state = 0;
                return;
            }
            if(levelIndex == 5)
            {
                sequence = 914;
                // With no option selected, the level goes straight on as sequence 914 (case 14)
                // without showing dialog 213.
                if(selectedOption == -1)
                {
                    onSequenceDone();
                    return;
                }
                showDialog(213);
                return;
            }
            state = -1;
            return;

        case 2:
            state = 1;
            PuzzleLevelScreen.pendingState = 23;
            pauseClock();
            return;

        case 3:
            // While phase is 4, the parent handles these codes with the 900 offset removed.
            if(PuzzleLevelScreen.phase == 4)
            {
                sequence = 3;
                super.onSequenceDone();
                return;
            }
            state = -1;
            endLevel();
            return;

        case 4:
            if(levelIndex == 6 && selectedOption != -1)
            {
                sequence = 918;
                showDialog(219);
                return;
            }
            decideNextAction();
            return;

        case 5:
            state = 3;
            PuzzleLevelScreen.pendingState = 21;
            PuzzleLevelScreen.phase = 0;
            GameCanvas3.animFrame = 8;
            return;

        case 6:
            if(PuzzleLevelScreen.phase == 4)
            {
                sequence = 6;
                super.onSequenceDone();
                return;
            }
            decideNextAction();
            return;

        case 7:
            // This re-enters as 909 and lands in case 9.
            sequence = 909;
            onSequenceDone();
            return;

        case 9:
            advanceStage();
            return;

        case 10:
            showMenu();
            return;

        case 12:
            GameCanvas3.levelData.leftBytes[0] = 1;
            state = 4;
            PuzzleLevelScreen.pendingState = 21;
            PuzzleLevelScreen.phase = 0;
            GameCanvas3.animFrame = 8;
            return;

        case 13:
            sequence = 2;
            super.onSequenceDone();
            return;

        case 14:
            GameCanvas3.levelData.rightBytes[0] = 1;
            PuzzleLevelScreen.pendingState = 21;
            PuzzleLevelScreen.phase = 0;
            GameCanvas3.animFrame = 8;
            state = 8;
            return;

        case 16:
            noMovesLeft();
            // This re-enters as 917 and lands in case 17.
            sequence = 917;
            onSequenceDone();
            return;

        case 17:
            pauseClock();
            GameCanvas3.levelData.rightBytes[0] = 0;
            state = 9;
            PuzzleLevelScreen.phase = 0;
            PuzzleLevelScreen.pendingState = 20;
            return;

        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            // Cases 18 to 21 chain while an option is selected. Each one shows dialog 202 + code
            // and continues at the next case, so 18 shows 220 and moves on to 19. Case 22, or no
            // selection, restarts the level.
            if(code != 22 && selectedOption != -1)
            {
                sequence = 901 + code;
                showDialog(202 + code);
                return;
            }
            restartLevel();
            return;

        case 8:
        case 11:
        case 15:
        default:
            resumePlay();
            PuzzleLevelScreen.canAct = false;
            return;
        }
    }

    public final void onLateUpdate()
    {
        fillRegion(0, 0, 6, 9);
        int i;
        // shows the larger of the current score and the stored record
        if(score > GameCanvas3.levelData.matrix[1][0])
            i = blitRegionSimple(uiImages[12], score, GameCanvas3.screenWidth - 5, 5, 0, 1, 0, 2, 1);
        else
            i = blitRegionSimple(uiImages[12], GameCanvas3.levelData.matrix[1][0], GameCanvas3.screenWidth - 5, 5, 0, 1, 0, 2, 1);
        // The label is placed left of the number, using the width the number's draw returned.
        GameCanvas3.drawSprite(uiImages[12], (GameCanvas3.screenWidth - 33) - i, 5, 62, 0, 20, 11);
    }

    public final void onTileAction(int i, int j, int k)
    {
        super.onTileAction(i, j, k);
        if(levelIndex == 5)
        {
            // On level 5 the target follows the last picked tile.
            targetX = pickedX;
            targetY = pickedY;
        }
    }

    public final void releaseResources()
    {
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
                images[i] = null;

            images = null;
        }
        stepCodes = null;
        tileCols = null;
        tileRows = null;
        super.releaseResources();
    }
}

/*
 * Runs a scripted tutorial level on top of the regular puzzle screen, one lesson per roundLevel.
 * startRound loads eight dialog ids for the round from resourceData, rerolls a random board and
 * then lets setupTiles overwrite cells with the lesson's fixed layout. triggerEvent shows each
 * step's dialog only once and sets sequence to 900 plus the step number; when the dialog closes,
 * onSequenceDone turns that code into the next value of state. state then drives three things each
 * frame: updateState for timed transitions, drawEffects for pointers and markers, and
 * shouldIgnoreKey for which keys get through. The static PuzzleLevelScreen.pendingState and phase
 * are shared with the parent screen and gate its input and drawing.
 */
import javax.microedition.lcdui.Image;

public final class PuzzleLevel extends PuzzleScreen2
{
   	/**
   	 * Round titles for the start banner, indexed by roundLevel, so roundLevel must stay below 8
   	 * whenever drawStartBanner runs.
   	 */
   	public String[] hintTexts = {
    	"学习横向组合", "学习竖向组合", "学习斜线组合", "心形方块和钟表",
		"无解与和炸弹", "提示", "心", "消除15个方块"
	};
    /**
     * Board rows of the three scripted tiles for rounds 0 to 3, paired index by index with
     * tileCols; decideNextAction copies both into the candidate arrays for rounds 0 to 2.
     */
    public byte[] tileRows;
    public byte[] tileCols;
    /**
     * Eight dialog ids for the current round, one per step. A value of -1 means the step is absent
     * or already shown, which is what makes triggerEvent fire each step at most once.
     */
    public int[] stepCodes;
    /**
     * Countdown in milliseconds used only in state 2; it starts at 3000 and drops by frameDuration
     * each update.
     */
    public long timer;
    /**
     * True while a dialog opened by showDialog is up; it hides the bobbing pointer sprites and is
     * cleared in onSequenceDone.
     */
    public boolean hintShown;
    /**
     * Column (targetX) and row (targetY) of the cell the cursor must reach; both are compared
     * against menu.cursorX and cursorY.
     */
    public byte targetX;
    public byte targetY;
    /**
     * Tutorial state, with -1 meaning no scripted step is active. States 3, 4 and 8 are short
     * waits that lead into the key-prompt states 5, 6 and 7.
     */
    public byte state;
    public Image[] images;
    public boolean moveAllowed, hintMoveEnabled, roundActive;
    
    public PuzzleLevel(boolean flag)
    {
        super(flag);
        // Stage 0 makes the clocks, bombs and hints counters use slot 0, which is the slot the
        // reward code writes to.
        GameCanvas3.levelData.stage = 0;
        maxRounds = 7;
        images = new Image[2];
        images[0] = loadImage("b0");
        images[1] = loadImage("309");
        stepCodes = new int[8];
    }

    public final void startRound()
    {
        // Loaded lazily and kept across rounds.
        if(shadowImage == null)
            shadowImage = loadImage("311");
        releaseBonusImages();
        patternVariant = roundLevel % 5;
        for(int i = 0; i < 8; i++)
        {
            // Each round owns an eight-entry row starting at 3650; for example, round 2 reads
            // entries 3666 to 3673. Negative entries are left unshifted, so -1 stays -1.
            stepCodes[i] = GameCanvas.resourceData[3650 + (roundLevel << 3) + i];
            // later levels use dialog ids shifted by 212
            if(stepCodes[i] >= 0)
                stepCodes[i] += roundLevel < 5 || roundLevel == 7 ? 0 : 212;
        }

        // Phase -5 is the only phase in which drawStartBanner draws.
        PuzzleLevelScreen.phase = -5;
        roundActive = false;
        resetRoundState();
        hintMoveEnabled = false;
        // decideNextAction switches to its time-bonus branch once this counter reaches 0.
        dropCounter = GameCanvas.resourceData[327 + roundLevel];
        timeLimit = GameCanvas.resourceData[60] << 1;
        GameCanvas3.menu.colorCount = 7;
        patternVariant = roundLevel % 5;
        GameCanvas3.menu.imageId = roundLevel;
        // timeLimit is twice the stored value and timeRemaining is the stored value itself; a
        // stored 30 gives a limit of 60 and a remaining time of 30.
        timeRemaining = timeLimit >> 1;
        // Rerolls until the random board has a move. setupTiles runs afterwards, so the scripted
        // cells it writes are not covered by this check.
        do
            GameCanvas3.menu.randomizeBoard(GameCanvas3.menu.colorCount - 2, 0);
        while(hasNoMoves());
        setupTiles();
        // HUD images numbered 10 to 14, one per patternVariant.
        hudImages[0] = loadNumberedImage("g", 10 + patternVariant);
        hudImages[1] = loadNumberedImage("h", 10 + patternVariant);
        onRoundStart();
        // Only round 3 places the cursor from mode; every other round starts at cell (1,1).
        if(roundLevel == 3)
            GameCanvas3.menu.setCursor(mode);
        else
            GameCanvas3.menu.cursorX = GameCanvas3.menu.cursorY = 1;
        GameCanvas3.animFrame = -10;
        state = -1;
        effectImages[3] = loadImage("79");
    }

    public final void setupTiles()
    {
        // Round 7 keeps the random board untouched.
        if(roundLevel >= 7)
            return;
        // Allocated once and reused by later rounds.
        if(tileRows == null)
        {
            tileRows = new byte[3];
            tileCols = new byte[3];
        }
        // Runs only for rounds 0 to 3. For round 1 it reads rows from 340 to 342 and columns from
        // 352 to 354, and gives all three cells the same colour, shuffleOrder[colorCount - 2].
        for(int i = 0; i < 3 && roundLevel < 4; i++)
        {
            tileRows[i] = GameCanvas.resourceData[3 * roundLevel + i + 337];
            tileCols[i] = GameCanvas.resourceData[3 * roundLevel + i + 349];
            GameCanvas3.menu.cells[tileRows[i]][tileCols[i]].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 2];
        }

        if(roundLevel < 3)
        {
            targetX = GameCanvas.resourceData[roundLevel + 361];
            targetY = GameCanvas.resourceData[roundLevel + 364];
            // The cell left of the first tile and the cell below it get the other colour,
            // shuffleOrder[colorCount - 1]. This needs tileCols[0] of at least 1 and tileRows[0] +
            // 1 inside the board.
            GameCanvas3.menu.cells[tileRows[0]][tileCols[0] - 1].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 1];
            GameCanvas3.menu.cells[tileRows[0] + 1][tileCols[0]].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 1];
        } else
        if(roundLevel == 3)
        {
            // Cell row 1, column 4 becomes special piece 21 carrying a bonus. rewardType 2 makes
            // applyBonusReward grant clocks[0].
            GameCanvas3.menu.cells[1][4].frame = 21;
            GameCanvas3.menu.cells[1][4].kind = 21;
            rollBonus(4, 1);
            rewardType = 2;
            loadBonusImages();
            for(int j = 0; j < 3; j++)
            {
                candidateRows[j] = 3;
                candidateCols[j] = (byte)(j + 1);
            }

        } else
        if(roundLevel == 4)
        {
            // Lays out the whole board row by row from a fixed table, reading rows times cols
            // entries starting at 1843.
            int index = 1843;
            for(int row = 0; row < GameCanvas3.menu.rows; row++)
            {
                for(int col = 0; col < GameCanvas3.menu.cols; col++)
                    GameCanvas3.menu.cells[row][col].frame = GameCanvas.resourceData[index++];

            }

        } else
        if(roundLevel == 6)
        {
            GameCanvas3.menu.cells[1][4].frame = 21;
            GameCanvas3.menu.cells[1][4].kind = 21;
            rollBonus(4, 1);
            // rewardType 100 matches none of applyBonusReward's branches, so no item counter is
            // set there.
            rewardType = 100;
            loadBonusImages();
            for(int col = 0; col < 3; col++)
                GameCanvas3.menu.cells[2][col + 2].frame = GameCanvas3.menu.shuffleOrder[GameCanvas3.menu.colorCount - 2];

        }
    }

    public final boolean triggerEvent(int i)
    {
        // Returns false and does nothing for a step that is absent or already used.
        if(stepCodes[i] == -1)
            return false;
        if(i == 2 || i == 6)
        {
            // Before steps 2 and 6 are shown, every cell with a flag of at least 1 is removed.
            for(int j = 0; j < GameCanvas3.menu.rows; j++)
            {
                for(int k = 0; k < GameCanvas3.menu.cols; k++)
                    if(GameCanvas3.menu.flags[j][k] >= 1)
                        removeTile(j, k);

            }

        }
        // onSequenceDone subtracts 900, so step i comes back as case i + 1; for example, step 4
        // gives 905 and is handled as case 5.
        sequence = i + 901;
        showDialog(stepCodes[i]);
        stepCodes[i] = -1;
        return true;
    }

    public final void showDialog(int i)
    {
        System.out.println("1==" + i);
        // Set before the dialog is pushed; the two images are attached to it afterwards.
        hintShown = true;
        DialogBox dialog = new DialogBox(this, i);
        pushScreen(dialog);
        dialog.faceImage = images[0];
        dialog.boxImage = images[1];
    }

    /**
     * Returns true to swallow lastKey and false to pass it to the parent. Key -6 and the keys '*'
     * and '#' skip the pendingState filters below.
     */
    public final boolean shouldIgnoreKey()
    {
        if(lastKey != -6 && lastKey != '*' && lastKey != '#')
        {
            // pendingState 21 swallows every other key. In states 5, 6 and 7 it also shows a
            // message naming the key to press, and in state 7 the key '0' instead opens dialog
            // 214, which returns as case 16.
            if(PuzzleLevelScreen.pendingState == 21)
            {
                if(state == 5)
                    showHint(0, 0);
                if(state == 6)
                    showHint(0, 2);
                if(state == 7)
                    if(lastKey == '0')
                    {
                        sequence = 916;
                        showDialog(214);
                    } else
                    {
                        showHint(0, 1);
                    }
                return true;
            }
            // 22 passes keys only while a move key is held, 23 passes only key 4, and 25 passes
            // only keys 4 and -6; inputLocked blocks everything and starts a 7-frame shake.
            if(PuzzleLevelScreen.pendingState == 22 && !moveKeyDown)
                return true;
            if(PuzzleLevelScreen.pendingState == 23 && lastKey != 4)
                return true;
            if(inputLocked)
            {
                shakeFrames = 7;
                return true;
            }
            if(PuzzleLevelScreen.pendingState == 25 && lastKey != 4 && lastKey != -6)
                return true;
        }
        // Opens the options screen; sequence 913 makes onSequenceDone's case 13 hand code 2 to the
        // parent.
        if(lastKey == -6 && (state == 0 || state == 1 || state == 5 || state == 6 || state == 7))
        {
            saveState();
            sequence = 913;
            pushScreen(new OptionsScreen(this, 0));
        }
        if(lastKey == '*')
        {
            // Returning false here lets '*' reach the parent after the prompt state is cleared.
            // The wrong prompt key only repeats the message.
            if(roundLevel == 3 && state == 5)
            {
                state = -1;
                PuzzleLevelScreen.phase = 0;
                return false;
            }
            if(roundLevel == 4 && state == 6)
            {
                showHint(1, 2);
                return true;
            }
            if(roundLevel == 5 && state == 7)
            {
                showHint(1, 1);
                return true;
            }
            return true;
        }
        // Mirrors the '*' branch: '#' is the accepted key in round 4, state 6.
        if(lastKey == '#')
        {
            if(roundLevel == 4 && state == 6)
            {
                state = -1;
                PuzzleLevelScreen.phase = 0;
                return false;
            }
            if(roundLevel == 3 && state == 5)
            {
                showHint(1, 0);
                return true;
            }
            if(roundLevel == 5 && state == 7)
            {
                showHint(1, 1);
                return true;
            }
            return true;
        }
        // In state 9, pressing key 4 away from the target opens dialog 216. Its sequence 917 leads
        // to case 17, which puts the player back in state 9.
        if(lastKey == 4 && state == 9 && (GameCanvas3.menu.cursorX != targetX || GameCanvas3.menu.cursorY != targetY))
        {
            sequence = 917;
            showDialog(216);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Argument j picks the key symbol and item name (0, 1 and 2 give '*', '0' and '#'), and i
     * picks one of two message wordings. saveState is paired with the restoreState in
     * onSequenceDone's default case.
     */
    public final void showHint(int i, int j)
    {
        saveState();
        String s = null;
        String s1 = null;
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

    public final void handleNoMovesShown()
    {
        moveAllowed = false;
        // Code 912 returns as case 12, which sets bombs[0] and moves to state 4.
        sequence = 912;
        showDialog(43);
    }

    public final void decideNextAction()
    {
        // The step 0 dialog always comes first; later calls skip it because its entry is then -1.
        if(triggerEvent(0))
            return;
        // Once step 3 has been shown but step 4 has not, this arms a 3-second timed state.
        // updateState counts it down and then fires step 4.
        if(stepCodes[3] == -1 && stepCodes[4] != -1)
        {
            state = 2;
            PuzzleLevelScreen.canAct = true;
            timer = 3000L;
            PuzzleLevelScreen.pendingState = 21;
            timeRemaining = 10;
            return;
        }
        if(bonusStep == 10)
            triggerItem();
        else
        if(allDone)
            onTimeFull();
        else
        if(findMatches())
            startClear();
        else
        if(GameCanvas.resourceData[roundLevel] > 0 && dropCounter == 0)
        {
            // Round 4 shows step 6 in place of the time bonus; once step 6 is used, nothing is
            // entered here.
            if(roundLevel == 4)
                triggerEvent(6);
            else
            {
                enterTimeBonus();
            }
        } else
        if(hasNoMoves())
            enterNoMoves();
        else
        {
            if(roundLevel == 7)
                highlightCandidates();
            enterIdle();
        }
        // Runs after whichever branch above was taken. It limits rounds 0 to 2 to move-key input
        // and points the candidates at the scripted tiles.
        if(roundLevel < 3)
        {
            PuzzleLevelScreen.pendingState = 22;
            for(int i = 0; i < 3; i++)
            {
                candidateRows[i] = tileRows[i];
                candidateCols[i] = tileCols[i];
            }

        }
    }

    public final void applyBonusReward()
    {
        // Reward types 2, 3 and 4 set clocks, hints or bombs in slot 0 to 1 rather than adding to
        // it.
        if(rewardType == 2)
            GameCanvas3.levelData.clocks[0] = 1;
        else
        if(rewardType == 3)
        {
            GameCanvas3.levelData.hints[0] = 1;
        } else
        {
            if(rewardType == 4)
            {
                GameCanvas3.levelData.bombs[0] = 1;
            }
        }
        resetBonus();
        PuzzleLevelScreen.pendingState = 21;
        // The first time through, the step 3 dialog replaces startClear; its case 3 then continues
        // the match handling.
        if(triggerEvent(3))
        {
            return;
        } else
        {
            startClear();
            return;
        }
    }

    public final void onMoveFinished()
    {
        if(findMatches())
        {
            // The first match of the round shows step 2 before onMatchFound; case 3 resumes it
            // after the dialog closes.
            if(!triggerEvent(2))
            {
                onMatchFound();
                return;
            }
        } else
        {
            // Replays queued moves while actionCount is non-zero. After that, it goes idle if the
            // selected cell is still under the cursor and cancels the move otherwise.
            if(actionCount != 0)
            {
                enterMoving();
                actionCount--;
            } else
            {
            if(selectedCol == GameCanvas3.menu.cursorX && selectedRow == GameCanvas3.menu.cursorY)
                enterIdle();
            else
                cancelMove();
            }
            moveAllowed = true;
        }
    }

    public final void applyDelayedAction()
    {
        // Slot 0 uses a bomb and clears the board; slot 1 uses a clock and shows step 5 the first
        // time.
        int i = chooseSlot();
        if(i == 0)
        {
            GameCanvas3.resources.triggerEvent(7, false);
            for(int j = 0; j < alertImages.length; j++)
                alertImages[j] = null;

            alertImages = null;
            GameCanvas3.levelData.bombs[GameCanvas3.levelData.stage]--;
            startClear();
        } else
        if(i == 1)
        {
            GameCanvas3.levelData.clocks[GameCanvas3.levelData.stage]--;
            if(!triggerEvent(5))
                enterIdle();
        }
        // Pushes the delay out of reach so this action does not fire again until it is rearmed.
        delayTimerMs = Long.MAX_VALUE;
    }

    public final void updateState()
    {
        if(state == 0)
        {
            // The condition short-circuits, so step 1 is attempted only while the cursor sits on
            // the target.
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
            // With a 50 ms frameDuration, the 3000 ms timer runs out after 60 updates.
            timer -= GameCanvas3.game.frameDuration;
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
            // Cases 5, 12 and 14 of onSequenceDone set animFrame to 8. Each wait state moves to
            // its prompt state once animFrame passes 16.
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
            drawHintMarker(targetX, targetY);
            if(!hintShown)
            {
                // Bobs the pointer: frames where animFrame & 3 is 0 or 1 draw it 2 pixels higher,
                // and frames where it is 2 or 3 draw it at rest.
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
                // The extra lower piece is drawn only in the raised frames.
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
        // Holds the marker back until animFrame reaches 10, a little after the wait states start
        // at 8.
        if(GameCanvas3.animFrame >= 10)
            drawMarkerAt(i, j, GameCanvas3.animFrame);
    }

    public final void onExit()
    {
        // Runs one frame in a fixed order: timers, phase logic, tutorial state, drawing, repaint.
        // canAct is true only during the timed state 2.
        PuzzleLevelScreen.canAct = state == 2;
        updateTimers();
        processPhase();
        updateState();
        onFocusChanged(false);
        repaintAll();
        // If a move key has been held past tick 3 without being released, the last key is queued
        // again as a repeat.
        if(!GameCanvas3.game.keyUp && GameCanvas3.game.tick > 3 && moveKeyDown)
            GameCanvas2.pendingKey = GameCanvas2.lastKey;
    }

    public final void onFocusChanged(boolean flag)
    {
        super.onFocusChanged(flag);
        // The tutorial overlay is skipped during phases -3 and -1.
        if(PuzzleLevelScreen.phase != -3 && PuzzleLevelScreen.phase != -1)
            drawEffects();
    }

    public final boolean onTimeBonusDone()
    {
        GameCanvas3.resources.stopSound();
        nextRound();
        // If nextRound leaves phase at 14, dialog 48 is shown; its code 910 opens the result
        // dialog through case 10.
        if(PuzzleLevelScreen.phase == 14)
        {
            sequence = 910;
            showDialog(48);
        }
        return true;
    }

    public final void drawStartBanner()
    {
        if(PuzzleLevelScreen.phase == -5)
        {
            // The start sound plays once per startSoundPlayed flag, not once per frame.
            if(!startSoundPlayed)
            {
                GameCanvas3.resources.triggerEvent(46, false);
                startSoundPlayed = true;
            }
            fillRegion(48, 0, 15, 20);
            GameCanvas3.drawSprite(effectImages[3], GameCanvas3.menu.boardCenterX - 37, GameCanvas3.menu.boardCenterY - 10, 0, 0, 48, 25);
            // Shows the round number counting from 1.
            blitSimple(effectImages[3], roundLevel + 1, GameCanvas3.menu.boardCenterX + 30, GameCanvas3.menu.boardCenterY - 7, 1, 0);
            drawShadowText(hintTexts[roundLevel], GameCanvas3.menu.boardCenterX, GameCanvas3.menu.boardCenterY + 17, 1, 1, 234880768, 11889920);
        }
    }

    public final void onSequenceDone()
    {
        // sequence is read and cleared first, so a dialog or recursive call made below can set a
        // new one.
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
            if(roundLevel < 3)
            {
                hintMoveEnabled = true;
                state = 0;
                return;
            }
            // Round 5 chains dialog 213 under code 914. If cursor is -1, it calls itself at once,
            // which runs case 14 without a dialog.
            if(roundLevel == 5)
            {
                sequence = 914;
                if(cursor == -1)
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
            highlightCandidates();
            return;

        case 3:
            if(PuzzleLevelScreen.phase == 4)
            {
                sequence = 3;
                super.onSequenceDone();
                return;
            }
            state = -1;
            onMatchFound();
            return;

        case 4:
            if(roundLevel == 6 && cursor != -1)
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
            // Forwards to case 9 through recursion.
            sequence = 909;
            onSequenceDone();
            return;

        case 9:
            enterTimeBonus();
            return;

        case 10:
            openResultDialog();
            return;

        case 12:
            GameCanvas3.levelData.bombs[0] = 1;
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
            GameCanvas3.levelData.hints[0] = 1;
            PuzzleLevelScreen.pendingState = 21;
            PuzzleLevelScreen.phase = 0;
            GameCanvas3.animFrame = 8;
            state = 8;
            return;

        case 16:
            // The result of hasNoMoves is not used here; control continues into case 17.
            hasNoMoves();
            sequence = 917;
            onSequenceDone();
            return;

        case 17:
            highlightCandidates();
            GameCanvas3.levelData.hints[0] = 0;
            state = 9;
            PuzzleLevelScreen.phase = 0;
            PuzzleLevelScreen.pendingState = 20;
            return;

        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            // Steps through a chain of dialogs while cursor is not -1. Case 18 shows dialog 220
            // under code 919, and so on up to case 21, which shows dialog 223 under code 922; case
            // 22, or a cursor of -1, resumes input.
            if(code != 22 && cursor != -1)
            {
                sequence = 901 + code;
                showDialog(202 + code);
                return;
            }
            resumeInput();
            return;

        case 8:
        case 11:
        case 15:
        default:
            // Undoes the saveState made in shouldIgnoreKey or showHint.
            restoreState();
            PuzzleLevelScreen.canAct = false;
            return;
        }
    }

    public final void onLateUpdate()
    {
        fillRegion(0, 0, 6, 9);
        int i;
        // shows the larger of the current score and the stored record
        if(score > GameCanvas3.levelData.highScores[1][0])
            i = blitRegionSimple(effectImages[12], score, GameCanvas3.screenWidth - 5, 5, 0, 1, 0, 2, 1);
        else
            i = blitRegionSimple(effectImages[12], GameCanvas3.levelData.highScores[1][0], GameCanvas3.screenWidth - 5, 5, 0, 1, 0, 2, 1);
        // i is the width of the number just drawn, used to place the label to its left.
        GameCanvas3.drawSprite(effectImages[12], (GameCanvas3.screenWidth - 33) - i, 5, 62, 0, 20, 11);
    }

    public final void storeCandidate(int i, int j, int k)
    {
        super.storeCandidate(i, j, k);
        if(roundLevel == 5)
        {
            // On level 5 the target follows the hint's marker, where the move is made.
            targetX = markerCol;
            targetY = markerRow;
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
        // Released arrays are not rebuilt by startRound or setupTiles (tileRows only when already
        // null), so the level is not meant to be used after this.
        stepCodes = null;
        tileCols = null;
        tileRows = null;
        super.releaseResources();
    }
}

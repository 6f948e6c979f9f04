/**
 * Adds board checks and move handlers to the puzzle level screen, working on the shared grid in
 * GameCanvas3.menu.cells. Every grid check looks at a two-by-two block: the given cell, the
 * neighbours found by clampColumn and clampRow, and the cell where both meet. onSelectKey records
 * the selected cell and enters the moving state. onSpecialStageMove then uses the current stage's
 * option flags to choose between resolving matches, moving again, going idle or cancelling.
 */
public class BaseScreen extends PuzzleLevelScreen
{
	public BaseScreen()
	{
	}

	public BaseScreen(boolean option)
	{
		super(option);
	}

	public final boolean cursorOnBomb()
	{
		return hasObjectAt(GameCanvas3.menu.cursorY, GameCanvas3.menu.cursorX, 20);
	}

	public final boolean cursorOnMarkedTile()
	{
		return hasObjectAt(GameCanvas3.menu.cursorY, GameCanvas3.menu.cursorX, 28);
	}

	public final boolean isRevealed(int row, int col)
	{
		// True only for the four cells where the cursor row or the nextRow(false) row crosses the
		// cursor column or the nextColumn(false) column.
		return ((row == GameCanvas3.menu.cursorY) || (row == nextRow(false))) && ((col == GameCanvas3.menu.cursorX) || (col == nextColumn(false)));
	}

	public final boolean hasObjectAt(int row, int col, int objectType)
	{
		int clampedCol = clampColumn(col, false);
		int clampedRow = clampRow(row, false);
		// The tests are joined by ||, so the first matching cell ends the check and null cells
		// never match; row and col are used as given, so they must already be valid indices.
		return (GameCanvas3.menu.cells[row][col] != null) && (GameCanvas3.menu.cells[row][col].kind == objectType) || ((GameCanvas3.menu.cells[row][clampedCol] != null) && (GameCanvas3.menu.cells[row][clampedCol].kind == objectType)) || ((GameCanvas3.menu.cells[clampedRow][col] != null) && (GameCanvas3.menu.cells[clampedRow][col].kind == objectType)) || ((GameCanvas3.menu.cells[clampedRow][clampedCol] != null) && (GameCanvas3.menu.cells[clampedRow][clampedCol].kind == objectType));
	}

	public final void onSpecialStageMove()
	{
		if (GameCanvas3.levelData.stage > 0 && GameCanvas3.levelData.options[GameCanvas3.levelData.stage - 1][5] == 1)
		{

			if (findMatches())
			{
				onMatchFound();
				return;
			}
			// A pendingMoves of exactly 4 ends the sequence: phase 0 is set with 20, a redraw is
			// flagged, input is allowed again and move state is reset.
			if (4 - pendingMoves == 0)
			{
				PuzzleLevelScreen.setPhase(0, (byte) 20);
				needsRedraw = true;
				PuzzleLevelScreen.canAct = true;
				resetMoveState();
				return;
			}
			enterMoving();
		}
		else
		{
			// When flag 6 is not 1, remaining actions are spent before any match check; otherwise
			// matches are checked first. Each action step re-enters moving and uses up one action.
			if (GameCanvas3.levelData.stage != 0 && GameCanvas3.levelData.options[GameCanvas3.levelData.stage - 1][6] != 1)
			{
				if (actionCount != 0)
				{
					enterMoving();
					actionCount--;
					return;
				}
				if (findMatches())
				{
					onMatchFound();
					return;
				}
				if (selectedCol == GameCanvas3.menu.cursorX && selectedRow == GameCanvas3.menu.cursorY)
				{
					enterIdle();
					return;
				}
				cancelMove();
				return;
			}
			if (findMatches())
			{
				onMatchFound();
				return;
			}
			if (actionCount != 0)
			{
				enterMoving();
				actionCount--;
			}
			else if (selectedCol == GameCanvas3.menu.cursorX && selectedRow == GameCanvas3.menu.cursorY)
			{
				enterIdle();
			}
			else
			{
				cancelMove();
			}
		}
	}

	public final void onSelectKey()
	{
		if (GameCanvas3.levelData.stage > 0 && GameCanvas3.levelData.options[GameCanvas3.levelData.stage - 1][5] == 1)
		{
			if (lastKey == 4)
			{
				// A selectedCol of -1 means nothing is selected, so the cursor cell becomes the
				// selection.
				if (selectedCol == -1)
				{
					selectedCol = GameCanvas3.menu.cursorX;
					selectedRow = GameCanvas3.menu.cursorY;
				}
				enterMoving();
				actionCount--;
			}
		}
		else if (lastKey == 4)
		{
			if (selectedCol == -1)
			{
				selectedCol = GameCanvas3.menu.cursorX;
				selectedRow = GameCanvas3.menu.cursorY;
			}
			if (PuzzleLevelScreen.phase != 5)
			{
				enterMoving();
				actionCount--;
			}
		}
		else if (moveKeyDown && pendingMoves != 0 && PuzzleLevelScreen.phase != 5 && (selectedCol != GameCanvas3.menu.cursorX || selectedRow != GameCanvas3.menu.cursorY))
		{
			cancelMove();
		}
		// This runs on every path, so placing mode always ends after a select key event.
		placingMode = false;
	}

	public final boolean isPlacementValid(int col, int row, int pattern)
	{
		return !hasObjectAt(offsetCell(row, pattern, 5), offsetCell(col, pattern, 4), 20);
	}

	public final void onFallStep(int targetDepth, int fromDepth, int toDepth)
	{
		// The new cell takes the frame of the cell one row below, plus 2 in columns 0 and 3 or
		// plus 1 elsewhere, wrapped into 0..3 because the addition binds before & 0x3. For
		// example, frame 3 in column 0 gives (3 + 2) & 3 = 1.
		if (fromDepth == 0 || fromDepth == 3)
		{
			GameCanvas3.menu.cells[targetDepth][fromDepth] = GameCanvas3.menu.createCell(targetDepth, fromDepth, GameCanvas3.menu.cells[targetDepth + 1][fromDepth].frame + 2 & 0x3);
		}
		else
		{
			GameCanvas3.menu.cells[targetDepth][fromDepth] = GameCanvas3.menu.createCell(targetDepth, fromDepth, GameCanvas3.menu.cells[targetDepth + 1][fromDepth].frame + 1 & 0x3);
		}
	}

	public final void enterMoving()
	{
		super.enterMoving();
		// Stage 0 reads option row 1, since stage - 1 would be -1.
		if (GameCanvas3.levelData.options[GameCanvas3.levelData.stage == 0 ? 1 : GameCanvas3.levelData.stage - 1][5] != 1)
		{
			PuzzleLevelScreen.pendingState = 24;
		}
		if (!super.demoMode)
		{
			GameCanvas3.resources.triggerEvent(16, false);
		}
	}


}

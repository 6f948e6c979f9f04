/*
 * A gift and event menu screen with two views: mode 0 is a two-page picture menu, and modes 3 to 6
 * are vertical option lists. onKeyEvent moves the cursor or page, and on confirm it either opens a
 * screen, dialog or text entry directly, or stores a step number in super.sequence first. Each
 * later onUpdate call reads and clears that step, checks super.cursor (−1 ends the step) and, for
 * network steps, ServerSyncTask.resultOk and NetworkScene.serverData, then sets the next step. The
 * steps share the hearts and tickets in levelData, ServerSyncTask.nickname/playerName, and
 * resources.text from the last text entry. onFocusChanged redraws whichever view the current mode
 * uses.
 */
import javax.microedition.lcdui.Image;

public final class GiftScreen extends GameCanvas3
{
	/**
	 * level is the page index in mode 0, cursor3 the highlighted list row, and pageCount and
	 * optionCount the bounds the arrow keys cycle within. savedCursor keeps the row confirmed
	 * last, which the compact list header draws.
	 */
	public int level, pageCount, optionCount, mode, cursor3, savedCursor, initialCursor;
	public Image[] images;
	public Image cornerIcon;
	public String label;
	/**
	 * pendingItem and requiredAmount come from the server reply in step 31, and quantity is the
	 * amount typed in step 13 or 21 and sent in step 14 or 22.
	 */
	public int requiredAmount, pendingItem, quantity;
	/**
	 * Starting at −1 makes the first loadOptions call load text even for a menu id of 0.
	 */
	public int cachedKey = -1;
	public String[] lines;

	/**
	 * Only stores the arguments; images, cursor and the first dialog are set up in onEnter.
	 */
	public GiftScreen(int mode, int cursor)
	{
		this.mode = mode;
		this.initialCursor = cursor;
	}

	public final void onExit()
	{
		if (super.paused)
		{
			super.paused = false;
			onFocusChanged(false);
			repaintAll();
		}
	}

	/**
	 * setMode clears cursor3 and savedCursor, so the constructor's cursor is restored after it.
	 * onFocusChanged(true) is called only after that, because the compact header reads savedCursor
	 * as a table index.
	 */
	public final void onEnter()
	{
		level = mode - 1;
		level = GameCanvas.initialized ? 1 : 0;
		setMode(mode);
		cornerIcon = loadImage("301");
		loadPanelImages();
		cursor3 = savedCursor = initialCursor;
		if (mode == 3) {
			onFocusChanged(true);
			showInfoDialog(42, 0, 1, "");
		} else if (mode == 5) {
			onFocusChanged(true);
			showInfoDialog(43, 1, 1, "");
		} else if (mode == 6) {
			if (savedCursor == 1) {
				onFocusChanged(true);
				showTitle(ServerSyncTask.token);
			} else if (savedCursor == 2) {
				onFocusChanged(true);
				pushScreen(new SocialScreen(this, 18));
			}
		} else if (mode == 4) {
			onFocusChanged(true);
			pushScreen(new ShopScreen(this));
		}
		GameCanvas3.resources.triggerEvent(40, true);
	}

	/**
	 * Resets cursor, counts and images for the new mode; the level and label fields are kept, so
	 * going back to mode 0 reopens the same page.
	 */
	public final void setMode(int mode)
	{
		this.mode = mode;
		super.paused = true;
		savedCursor = -1;
		releaseImages();
		pageCount = 0;
		optionCount = 0;
		cursor3 = 0;
		if (mode == 0) {
			// pageCount 2 limits level to 0..1, which picks images[5] or images[6] when drawing.
			pageCount = 2;
			// The message index is 18 + 2·level plus the nextRandomMasked(1) result, so page 1
			// starts from index 20.
			label = GameCanvas3.resources.getMessage(18 + (level << 1) + GameCanvas3.resources.nextRandomMasked(1));
			images = new Image[12];
			for (int i = 0; i < images.length; i++)
				if ((i < 7) || (i > 10)) images[i] = loadImage(String.valueOf(39 + i));
			images[11] = loadImage("309");
		}
		if (mode == 3) optionCount = 2;
		else if (mode == 4) optionCount = 5;
		else if (mode == 5) optionCount = 3;
		else if (mode == 6) optionCount = 4;
		// Modes 1 and 2 get no image array and no options. For list modes the first two files
		// follow the mode, so mode 4 loads "32" and "36".
		if (mode >= 3) {
			images = new Image[4];
			images[0] = loadImage(String.valueOf(28 + mode));
			images[1] = loadImage(String.valueOf(32 + mode));
			images[2] = loadImage("30");
			images[3] = loadImage("42");
		}
	}

	/**
	 * Nulls every slot before dropping the array, so the images can be reclaimed when
	 * collectGarbage runs.
	 */
	public final void releaseImages()
	{
		if (images != null) {
			for (int i = 0; i < images.length; i++) images[i] = null;
			images = null;
			collectGarbage();
		}
	}

	/**
	 * 50, 52, 54, 56 and 53 are the MIDP key codes for keypad 2, 4, 6, 8 and 5, and each shares a
	 * case with a negative device key. Up and down move the list cursor; left and right move the
	 * page.
	 */
	public final void onKeyEvent(int key)
	{
		super.paused = true;
		switch (key)
		{
		case -1:
		case 50:
			if (mode > 0) {
				cursor3 = cycleIndex(cursor3, optionCount, false);
				GameCanvas3.resources.triggerEvent(41, false);
			}
			break;
		case -3:
		case 52:
			if (mode == 0) {
				level = cycleIndex(level, pageCount, false);
				label = GameCanvas3.resources.getMessage(18 + (level << 1) + GameCanvas3.resources.nextRandomMasked(1));
				GameCanvas3.resources.triggerEvent(41, false);
			}
			break;
		case -2:
		case 56:
			if (mode > 0) {
				cursor3 = cycleIndex(cursor3, optionCount, true);
				GameCanvas3.resources.triggerEvent(41, false);
			}
			break;
		case -4:
		case 54:
			if (mode == 0) {
				level = cycleIndex(level, pageCount, true);
				label = GameCanvas3.resources.getMessage(18 + (level << 1) + GameCanvas3.resources.nextRandomMasked(1));
				GameCanvas3.resources.triggerEvent(41, false);
			}
			break;
		// Back leaves the screen from mode 0 and otherwise returns from a list to mode 0.
		case -7:
			if (mode == 0) {
		    	GameCanvas3.resources.releaseView();
				replaceScreen(new SummerEventScreen(1));
			}
			else setMode(0);
			GameCanvas3.resources.triggerEvent(40, false);
			break;
		case -5:
		case -6:
		case 53:
			// Saved before branching so that drawList(true) shows the row just chosen while its
			// dialog is open.
			savedCursor = cursor3;
			if (mode == 0)
			{
				if (level > 1) { setMode(level + 1); return; }
				if (level == 0) { replaceScreen(new LevelScreen()); return; }
				// Resumes a stage: lastStage if its bit in savedMask is set, else the lowest set
				// bit among 0 to 5. For example, lastStage 3 with savedMask 0b000100 picks stage
				// 2, the BoardScene. If no bit is set, lastStage is kept.
				if (level == 1) {
					if (GameCanvas.initialized) {
						int level = GameCanvas3.levelData.lastStage;
						if ((GameCanvas3.levelData.savedMask & 1 << level) == 0) {
							for (int i = 0; i < 6; i++) {
								if ((GameCanvas3.levelData.savedMask & 1 << i) != 0) {
									level = i;
									break;
								}
							}
						}
						System.out.println("GOGOGO");
				    	GameCanvas3.loadSettings();
						switch (level)
						{
						case 0: break;
						case 1: replaceScreen(new PuzzleScreen2(false)); break;
						case 2: replaceScreen(new BoardScene(false)); break;
						case 3: replaceScreen(new PuzzleStage(false)); break;
						case 4: replaceScreen(new PuzzleScreen(false)); break;
						case 5: replaceScreen(new GameScreen(false)); break;
						}
					} else {
						showMessage(38, 1, 8, null, null);
					}
					return;
				}
			} else if (mode == 3) {
				if (cursor3 == 0) showCaption(41, null);
				else if (cursor3 == 1) showInfoDialog(42, 0, 1, "");
			} else if (mode == 5) {
				if (cursor3 == 0) {
					showInfoDialog(43, 1, 1, "");
					return;
				}
				if (cursor3 == 1) {
					super.sequence = 1;
					TextEntry.open(this, GameCanvas3.resources.getMessage(22 + 93), "", 6, false);
					return;
				}
				if (cursor3 == 2) {
					// Each full 100 hearts gives one option in the dialog, so 350 hearts offers 3
					// and fewer than 100 shows message 24 instead.
					int growth = GameCanvas3.levelData.hearts / 100;
					if (growth == 0) {
						showMessage(24, 19, 8, "100", null);
						return;
					}
					super.sequence = 29;
					super.dialog = new SocialScreen(this, 3);
					super.dialog.optionCount = growth;
					SocialScreen d = super.dialog;
					super.dialog.defaultItem = 8;
					d.selectedItem = 8;
					super.dialog.menuId = 24;
					super.dialog.codeId = 12;
					super.dialog.name = "魅力是";
					pushScreen(super.dialog);
				} else break;
			} else if (mode == 6) {
				if (cursor3 == 0) {
					super.sequence = 6;
					showEffectBasic(true, 148);
				} else if (cursor3 == 1) {
					showTitle(null);
				} else if (cursor3 == 2) {
					pushScreen(new SocialScreen(this, 18));
				} else if (cursor3 == 3) {
					super.dialog = new SocialScreen(this, 6);
					pushScreen(super.dialog);
				} else break;
			} else if (mode == 4) {
				if (cursor3 == 0) { pushScreen(new ShopScreen(this)); return; }
				if (cursor3 == 1) {
					if (GameCanvas3.levelData.tickets < 1) {
						showMessage(77, 83, 8, "特别免费卷", null);
						return;
					}
					// Step 8 shows the ticket count first; step 16 for hearts has no such message
					// and is run at once through onUpdate.
					super.sequence = 8;
					showMessage(77, 84, 8, GameCanvas3.levelData.tickets+"", null);
				} else if (cursor3 == 2) {
					if (GameCanvas3.levelData.hearts < 1) {
						showMessage(56, 83, 8, "是心", null);
						return;
					}
					super.sequence = 16;
					onUpdate();
				} else if (cursor3 == 3) {
					// Buying is refused at the 99999 cap that step 25 to 28 clamps to.
					if (GameCanvas3.levelData.hearts >= 99999) {
						showMessage(40, 73, 8, null, null);
						return;
					}
					super.sequence = 24;
					super.dialog = new SocialScreen(this, 2);
					super.dialog.optionCount = 3;
					SocialScreen d = super.dialog;
					super.dialog.defaultItem = 8;
					d.selectedItem = 8;
					super.dialog.menuId = 40;
					super.dialog.codeId = 12;
					super.dialog.name = "是心";
					pushScreen(super.dialog);
				} else if (cursor3 == 4) {
					super.sequence = 31;
					showEffectBasic(true, 154);
				} else break;
			} else {
				break;
			}
			return;
		}
	}

	/**
	 * Clearing super.sequence before the switch makes each step run once; a step continues the
	 * flow only by setting a new value before the next callback.
	 */
	public final void onUpdate()
	{
		if (cornerIcon == null) cornerIcon = loadImage("301");
    	int state = super.sequence;
    	super.sequence = 0;
    	// states above 100 are set by step 29 and deduct hearts once the request succeeded
    	if ((state > 100) && (super.cursor != -1) && ServerSyncTask.resultOk)
    	{
    		super.sequence = 30;
    		showMessage(24, 13, 8, "是魅力", null);
    		GameCanvas3.levelData.hearts -= (state - 100) * 100;
    	}
		switch (state)
		{
		// Any state without a case, including 0 and the states above 100, ends here.
		default:
			super.paused = true;
			GameCanvas3.resources.releaseView();
			break;
		case 1:
			if (super.cursor != -1)
			{
				super.sequence = 2;
				showMessage(47, 52, 8, GameCanvas3.resources.text, null);
				break;
			}
			break;
		// The confirmed name is sent by effect 144, and step 3 reads the server's status byte.
		case 2:
			super.sequence = 3;
			ServerSyncTask.nickname = GameCanvas3.resources.text;
			showEffectBasic(true, 144);
			break;
		case 3:
			if ((super.cursor != -1) && ServerSyncTask.resultOk)
			{
				// Status 1 means the nickname was accepted: markReady and then states 4 and 5,
				// which end back on this list mode.
				if (NetworkScene.serverData[0] == 1) {
					markReady();
					super.sequence = 4;
					showMessage(47, 56, 8, ServerSyncTask.nickname, null);
				}
				else if (NetworkScene.serverData[0] == 0) showMessage(47, 74, 8, null, null);
				else if (NetworkScene.serverData[0] == 2) showMessage(47, 70, 8, ServerSyncTask.nickname, null);
				else if (NetworkScene.serverData[0] == 3) showMessage(47, 53, 8, ServerSyncTask.nickname, null);
			}
			break;
		case 4:
			super.sequence = 5;
			showEffectBasic(false, 148);
			break;
		// Rebuilding the current mode clears the compact header after the rename flow ends.
		case 5:
			setMode(mode);
			break;
		case 6:
			if ((super.cursor != -1) && ServerSyncTask.resultOk)
				if (GameCanvas3.levelData.status == 0) showMessage(49, 38, 8, null, null);
				else if (GameCanvas3.levelData.status == 1) showCaption(49, SocketClient.getPhoneNumber());
				else if (GameCanvas3.levelData.status == 2) showMessage(49, 39, 8, new String(ServerSyncTask.incomingReply.oneLiner), null);
			break;
		case 8:
		case 16:
			// Only step 8 waits on a dialog result; step 16 comes straight from onKeyEvent.
			if ((state != 8) || (super.cursor != -1))
			{
				super.sequence = state + 1;
				pushScreen(new MenuDialog(this, state == 8 ? 77 : 56, new StringBuffer("用别名 ").append(state == 8 ? "免费卷" : "心").append("礼物").toString(), new StringBuffer("用号码 ").append(state == 8 ? "免费卷" : "心").append("礼物").toString()));
			}
			break;
		case 9:
		case 17:
			if (super.cursor != -1)
			{
				// Row 0 goes to step 10 or 18, with a 6-character entry; row 1 skips to step 11 or
				// 19, with a 12-character entry and the last flag set.
				if (super.cursor == 0) super.sequence = state + 1; else super.sequence = state + 2;
				// Row 0 gives by alias, row 1 by phone number.
				TextEntry.open(this, GameCanvas3.resources.getMessage(super.cursor == 0 ? 63 + 93 : 48 + 93), "", super.cursor == 0 ? 6 : 12, super.cursor != 0);
			}
			break;
		case 10:
		case 11:
		case 18:
		case 19:
			if (super.cursor != -1)
			{
				super.paused = true;
				// Both names are cleared first so that later steps can tell which one was typed by
				// checking which name is non-empty.
				ServerSyncTask.nickname = ServerSyncTask.playerName = "";
				if ((state == 10) || (state == 18)) ServerSyncTask.playerName = GameCanvas3.resources.text;
				else ServerSyncTask.nickname = GameCanvas3.resources.text;
				// Recurses at once into step 12 or 20, whose cursor check already passes, to open
				// the amount entry without waiting for another callback.
				super.sequence = ((state == 10) || (state == 11)) ? 12 : 20;
				onUpdate();
				break;
			}
			break;
		case 12:
		case 20:
			if (super.cursor != -1)
			{
				super.sequence = (state + 1);
				// The entry is prefilled with the current balance of tickets or hearts.
				TextEntry.open(this, SocialScreen.menuLabels[state == 12 ? 77 : 56], new StringBuffer().append(state == 12 ? GameCanvas3.levelData.tickets : GameCanvas3.levelData.hearts).toString(), 12, true);
			}
			break;
		case 13:
		case 21:
			super.paused = true;
			if (super.cursor != -1)
			{
				quantity = Integer.parseInt(GameCanvas3.resources.text);
				// The amount must lie in 1 up to the current balance. For example, with 50 hearts
				// an entry of 80 sets step 20, so the amount entry opens again after message 17.
				if (((state == 13) && ((quantity < 1) || (quantity > GameCanvas3.levelData.tickets))) || ((state == 21) && ((quantity < 1) || (quantity > GameCanvas3.levelData.hearts)))) {
					super.sequence = state - 1;
					showMessage(state == 13 ? 77 : 56, state == 13 ? 86 : 17, 8, null, null);
					break;
				}
				super.sequence = (state + 1);
				showMessage(state == 13 ? 77 : 56, 87, 8, ServerSyncTask.nickname.equals("") ? ServerSyncTask.playerName : ServerSyncTask.nickname, new StringBuffer(String.valueOf(state == 13 ? "免费卷" : "心")).append(quantity).toString());
			}
			break;
		case 14:
		case 22:
			super.paused = true;
			if (super.cursor != -1)
			{
				super.sequence = (state + 1);
				// The second-to-last argument is 2 for tickets and 1 for hearts; the typed amount
				// is passed with it.
				showEffect(true, 134, state == 14 ? 2 : 1, quantity, 0);
			}
			break;
		case 15:
		case 23:
			if ((super.cursor != -1) && ServerSyncTask.resultOk)
			{
				// Status 0, 1 and 2 deduct the sent amount; status 3 shows a message only.
				if (NetworkScene.serverData[0] < 3)
				{
					if (state == 15) GameCanvas3.levelData.tickets -= quantity;
					else GameCanvas3.levelData.hearts -= quantity;
				}
				if (NetworkScene.serverData[0] == 1) showMessage(state == 15 ? 77 : 56, 50, 8, ServerSyncTask.playerName.equals("") ? ServerSyncTask.nickname : ServerSyncTask.playerName, state == 15 ? "把免费卷" : new StringBuffer("心").append(quantity).append("个").toString());
				else if (NetworkScene.serverData[0] == 2) showMessage(state == 15 ? 77 : 56, 27, 8, ServerSyncTask.playerName.equals("") ? ServerSyncTask.nickname : ServerSyncTask.playerName, null);
				else if (NetworkScene.serverData[0] == 3) showMessage(state == 15 ? 77 : 56, 45, 8, ServerSyncTask.playerName.equals("") ? ServerSyncTask.nickname : ServerSyncTask.playerName, state == 15 ? "把免费卷" : "把心");
			}
			break;
		case 24:
			if (super.cursor != -1)
			{
				// Dialog cursor values are 100 and up here: cursor 101 sets step 36 and prompt id
				// −21.
				super.sequence = (35 + super.cursor - 100);
				showPrompt(40, -22 + (super.cursor - 100), 10, 11, null);
			}
			break;
		case 25:
		case 26:
		case 27:
		case 28:
			// The price index is state − 24, so step 25 adds 500 hearts and step 26 adds 1500,
			// clamped to 99999.
			if ((super.cursor != -1) && ServerSyncTask.resultOk)
			{
				if (NetworkScene.serverData[0] == 0) showMessage(40, 107, 8, null, null);
				else
				{
					showMessage(40, 13, 8, "心是", null);
					GameCanvas3.levelData.hearts = Math.min(99999, GameCanvas3.levelData.hearts + getPrice(state - 24));
				}
			}
			break;
		case 29:
			if (super.cursor != -1)
			{
				// The dialog's row count in step 29 came from hearts / 100, so the deduction in
				// the state above 100 fits within the balance checked then.
				super.sequence = (100 + super.cursor - 99);
				showEffectShort(true, 152, super.cursor - 99);
			}
			break;
		case 30:
			showEffectBasic(false, 100);
			break;
		case 31:
			if ((super.cursor != -1) && ServerSyncTask.resultOk)
			{
				if (NetworkScene.serverData[0] == 0) { showMessage(25, -28, 8, null, null); break; }
				if (NetworkScene.serverData[0] == 2)
				{
					super.sequence = 32;
					// On status 2 the reply carries the item at offset 1 and the price at offset
					// 5; step 32 then asks for confirmation.
					pendingItem = SocketClient.readInt(NetworkScene.serverData, 1);
					requiredAmount = SocketClient.readInt(NetworkScene.serverData, 5);
				}
				// Byte 9 is read unsigned as the length of the message text that starts at offset
				// 10; every non-zero status shows it.
				byte[] tmp = new byte[NetworkScene.serverData[9] & 0xFF];
				System.arraycopy(NetworkScene.serverData, 10, tmp, 0, tmp.length);
				String msg = new String(tmp);
				showNamedMessage(SocialScreen.menuLabels[25], msg, 8, null, null);
			}
			break;
		case 32:
			super.sequence = 33;
			showPrompt(25, -27, 10, 11, new StringBuffer().append(requiredAmount).toString());
			break;
		case 33:
			// Only cursor 100 goes on; any other prompt answer ends the flow.
			if (super.cursor == 100)
			{
				// Hearts are checked here, but they are deducted only when step 34 gets status 1.
				if (GameCanvas3.levelData.hearts < requiredAmount) { showMessage(25, 19, 8, new StringBuffer().append(requiredAmount).toString(), null); break; }
				super.sequence = 34;
				showEffectShort(true, 156, pendingItem);
			}
			break;
		case 34:
			if ((super.cursor != -1) && ServerSyncTask.resultOk)
			{
				if (NetworkScene.serverData[0] == 1) { GameCanvas3.levelData.hearts -= requiredAmount; showMessage(25, -26, 8, null, null); break; }
				if (NetworkScene.serverData[0] == 2) { showMessage(25, -25, 8, null, null); break; }
			}
			break;
		case 35:
		case 36:
		case 37:
			System.out.println(super.cursor);
			// On cursor 100 steps 35 to 37 become steps 25 to 27 and send effect 132 with 10 to
			// 12.
			if (super.cursor == 100)
			{
				super.sequence = (state - 10);
				showEffectShort(true, 132, state - 25);
			}
			break;
		}
	}

	/**
	 * Maps a price index to the hearts added in step 25 to 28; any index outside 0 to 4 adds
	 * nothing.
	 */
	public final int getPrice(int i)
	{
		switch (i)
		{
		case 2: return 1500;
		case 3: return 3500;
		case 4: return 7500;
		case 1: return 500;
		case 0: return 300;
		default: return 0;
		}
	}
	
	/**
	 * reset picks the compact header in drawList, used while a dialog covers the list.
	 */
	public final void onFocusChanged(boolean reset)
	{
		if (mode == 0) {
            drawBackground();
			super.paused = true;
		} else {
			drawList(reset);
		}
	}
	
	public final void drawBackground()
	{
	    for (int x = 0; x < GameCanvas3.screenWidth; x += 10) drawImageAt(images[1], x, GameCanvas3.screenHeight - 286);
	    GameCanvas3.bufferGraphics.setColor(24011);
	    GameCanvas3.bufferGraphics.fillRect(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight - 286);
	    drawImageAt(images[2], 0, GameCanvas3.screenHeight - 235);
	    GameCanvas3.drawSprite(images[0], GameCanvas3.centerX - 99, 3, 38, 0, 199, 35);
	    GameCanvas3.drawSprite(images[0], GameCanvas3.centerX - 117, 32, 20, 29, 18, 6);
	    GameCanvas3.drawSprite(images[0], GameCanvas3.centerX - 117, 38, 0, 0, 38, 23);
	    GameCanvas3.drawSprite(images[0], GameCanvas3.centerX + 100, 32, 237, 29, 18, 6);
	    GameCanvas3.drawSprite(images[0], GameCanvas3.centerX + 80, 38, 237, 0, 38, 23);
	    // animFrame & 3 gives 0 to 3, and 3 is folded to −1, so the offset repeats 0, −1, −2, −1.
	    // The two arrows move in opposite directions.
	    int tmp = -(GameCanvas3.animFrame & 3);
	    if (tmp < -2) tmp = -1;
	    GameCanvas3.drawSprite(images[4], GameCanvas3.centerX - 52 + tmp, GameCanvas3.screenHeight - 61, 0, 0, 11, 16);
	    GameCanvas3.drawSprite(images[4], GameCanvas3.centerX + 41 - tmp, GameCanvas3.screenHeight - 61, 10, 0, 11, 16);
	    GameCanvas3.drawSprite(images[3], GameCanvas3.centerX - 33, GameCanvas3.screenHeight - 63, 0, 18 * level, 67, 18);
	    drawShadowText(label, GameCanvas3.centerX, GameCanvas3.screenHeight - 38, 1, 1, 16777215, 9605802);
	    // Each page has a pair of offsets in resourceData: page 1 reads 2130 and 2131 for the
	    // picture and 2142 and 2143 for the icon above it.
	    int j = (level << 1) + 2128;
	    drawImageAt(images[5 + level], GameCanvas3.centerX + GameCanvas.resourceData[j], GameCanvas3.screenHeight - 133 - GameCanvas.resourceData[(j + 1)]);
	    GameCanvas3.drawSprite(images[11], GameCanvas3.centerX + GameCanvas.resourceData[(j + 12)], GameCanvas3.screenHeight - 168 + GameCanvas.resourceData[(j + 13)] - tmp, 62, 19, 23, 26);
	    GameCanvas3.drawSprite(cornerIcon, 2, GameCanvas3.screenHeight - 15, 0, 0, 29, 13);
	    GameCanvas3.drawSprite(cornerIcon, GameCanvas3.screenWidth - 30, GameCanvas3.screenHeight - 15, 57, 0, 28, 13);
	}
	
	public final void drawList(boolean reset)
	{
		drawFrame(images[0]);
		// Each list mode has two bytes from 2152: mode 5 reads 2156, the start of its rows in the
		// table at 406, and 2157, its row count.
		int base = (mode - 3 << 1) + 2152;
		if (!reset)
		{
			drawTiledRegion(images[0], GameCanvas3.centerX - 104, GameCanvas3.centerY + 43, 208, 52, 52, 0, 52, 52);
			loadOptions(50 + GameCanvas.resourceData[base] + cursor3, 208);
			// The lines are centered in the 52-pixel box: with textHeight 14 and two lines, the
			// first line starts (52 − 36) / 2 = 8 pixels down, plus the font ascent.
			for (int i = 0; i < lines.length; i++) drawShadowText(lines[i], GameCanvas3.centerX, GameCanvas3.centerY + 43 + (52 - (GameCanvas3.textHeight + 4) * lines.length >> 1) + GameCanvas3.fontAscent + i * (GameCanvas3.textHeight + 4), 1, 1, 16777215, 4802901);
		    GameCanvas3.drawSprite(images[3], GameCanvas3.centerX - 33, 11, 0, 18 * (mode - 1), 67, 18);
		    // The >> binds after the subtraction, so 4 rows start at y = 35 + (155 − 101) / 2 =
		    // 62, and each row is 26 pixels lower.
		    for (int i = 0, y = 35 + (155 - (26 * GameCanvas.resourceData[(base + 1)] - 3) >> 1); i < GameCanvas.resourceData[(base + 1)]; i++, y += 26)
		    {
		    	// The table at 406 stores pairs of source x and width per row; modes 4 and 6 take
		    	// their row art 120 pixels further right in the image.
		    	byte b = GameCanvas.resourceData[(406 + (GameCanvas.resourceData[base] << 1) + (i << 1) + 1)];
		    	GameCanvas3.drawSprite(images[1], GameCanvas3.centerX - (b >> 1), y, GameCanvas.resourceData[(406 + (GameCanvas.resourceData[base] << 1) + (i << 1))] + ((mode == 4) || (mode == 6) ? 120 : 0), 0, b, 23);
		    	if (i == cursor3)
		    	{
		    		GameCanvas3.drawSprite(images[2], GameCanvas3.centerX - 60, y + 4, 0, 0, 11, 16);
		    		GameCanvas3.drawSprite(images[2], GameCanvas3.centerX + 49, y + 4, 10, 0, 11, 16);
		    	}
		    }
		}
		else
		{
		    // The compact header draws the title and only the confirmed row, and it needs
		    // savedCursor of 0 or more to index the table.
		    GameCanvas3.drawSprite(images[3], 4, 11, 0, 18 * (mode - 1), 67, 18);
		    GameCanvas3.drawSprite(images[2], 69, 12, 21, 0, 13, 21);
		    GameCanvas3.drawSprite(images[1], 90, 11, GameCanvas.resourceData[(406 + (GameCanvas.resourceData[base] << 1) + (savedCursor << 1))] + ((mode == 4) || (mode == 6) ? 120 : 0), 0, GameCanvas.resourceData[(406 + (GameCanvas.resourceData[base] << 1) + (savedCursor << 1) + 1)], 23);
		}
		drawPanel(GameCanvas3.screenWidth - 4, 18, 0);
	}

	/**
	 * Reloads and wraps the text to the given width only when the menu id changes, so redraws on
	 * the same row reuse the lines.
	 */
	public final void loadOptions(int menuId, int width)
	{
		if ((cachedKey != menuId) || (lines == null))
		{
			lines = GameCanvas3.resources.getMessageLines(menuId, false, width);
			cachedKey = menuId;
		}
	}
}

/*
 * Runs one social screen whose mode is held in screenType: text and choice dialogs, price pickers,
 * a settings page, a profile, a note page, ranking and list pages, and several chains of server
 * requests. The constructor and resetState set defaults. onEnter loads the arrow sprites and calls
 * layout, which sizes the box and, for some modes, starts a request by storing a step in sequence
 * and showing an effect or prompt. onUpdate is a state machine on sequence: each branch reads the
 * outcome from cursor, ServerSyncTask and NetworkScene.serverData, then stores the next step
 * before showing the next dialog. onFocusChanged repaints through draw helpers that each return
 * unless the mode is theirs, onKeyEvent moves cursors and options, and reset drops all state and
 * calls popScreen.
 */
import javax.microedition.lcdui.Image;

public final class SocialScreen extends GameCanvas3
{
    /**
     * Mode number tested by every layout, draw and key branch. It is also switched at run time: a
     * loaded ranking becomes 9, the list from step 20 becomes 12, a loaded note becomes 5 and a
     * shown profile becomes 10.
     */
    public int screenType;
    /**
     * True after setDialog(true, ...). The screen is then a centred framed box painted by
     * drawPanel, with a darker title and buttons 27 px above its bottom instead of 31. False means
     * the fixed full page.
     */
    public boolean selected;
    /**
     * Top edge and height of the current box, set by setDialog; nearly every y coordinate below is
     * top plus a fixed offset.
     */
    public int top;
    public int height;
    /**
     * Frame painted by drawPanel. Only setDialog(true, ...) creates it, and reset drops it.
     */
    public ProgressBar dialog2;
    public String title;
    /**
     * Working copy of levelData.playerFlags on the settings page (mode 6). Bit n holds the choice
     * of settings row n, and it is compared with the stored flags to spot unsaved changes.
     */
    public byte flags;
    /**
     * Rows that fit on screen: 8 by default, lowered to 5, 4 or 3 by some modes. A list scrolls
     * once rowCount exceeds it.
     */
    public int visibleRows;
    /**
     * Index of the first row drawn. The key handlers keep it between 0 and rowCount - visibleRows.
     */
    public int scrollOffset;
    /**
     * Rows in the current list: wrapped text lines, list entries (plus one for the player's own
     * frame on a ranking page), seven score rows, or four settings rows.
     */
    public int rowCount;
    /**
     * Pixel height of the white text box that drawList fills.
     */
    public int listHeight;
    public int itemY;
    /**
     * Raw text that layout wraps when no codeId is set; on a note page it holds the body from the
     * reply.
     */
    public String text;
    /**
     * Top of the text box. drawList centres the box on centerX using listWidth.
     */
    public int listY;
    public int listWidth;
    /**
     * Wrapped lines drawn by drawList, starting at index scrollOffset.
     */
    public String[] lines;
    /**
     * Reply bytes kept from NetworkScene.serverData, or from a notice reply in step 43. The draw
     * and key code reads them at fixed offsets.
     */
    public byte[] data;
    /**
     * Set while a MenuDialog pushed from a profile is open, so onFocusChanged leaves the profile
     * unpainted. Steps 50 and 51 clear it.
     */
    public boolean busy;
    /**
     * Re-entry guard: onKeyDown drops keys while it is true. The constructor leaves it true, so
     * keys are ignored until onExit or a finished onUpdate clears it.
     */
    public boolean updating = false;
    /**
     * First argument of the profile, ranking and note requests; for a note child it is the note
     * id.
     */
    public int partnerId;
    /**
     * Static, so it survives between screens. Step 7 stores the entered name here, step 11 shows
     * it and step 50 sets it from a profile.
     */
    public static String lastName;
    /**
     * Profile reply being viewed, taken from ServerSyncTask.incomingReply or storedReply.
     * drawDetail, openMenu and advance read it, and a note child (mode 16) copies it from its
     * parent.
     */
    public PacketReader partner;
    /**
     * Helper whose drawCouple draws the pair of figures. layout creates it for modes 8, 14 and 15
     * and step 19 creates it for the list; reset drops it.
     */
    public ShopScreen panel;
    /**
     * Message id for layout's text lookup, or -1 for none; see layout for the 93 shift.
     */
    public int codeId;
    public String name;
    /**
     * name and suffix replace the **** and @@@@ placeholders of looked-up messages. On a profile,
     * advance also sets name as the caption of the lower box.
     */
    public String suffix;
    /**
     * Label index for the title, and the value that tells flows apart. 41 draws the player's own
     * profile, 42 and 43 pick ranking layouts, 53 and 54 mark the list and search flows, and -1
     * means none.
     */
    public int menuId;
    /**
     * Focused row. On a ranking page row 0 is the player's frame and row n is entry n - 1; on the
     * settings page it is row 0 to 3.
     */
    public int cursor2;
    /**
     * Start offset in data of each list entry; see step 2 in onUpdate.
     */
    public short[] rowOffsets;
    public ScrollBar scrollBar;
    /**
     * Second argument of the note request: 0 for the first note, 1 when moving forward or after
     * step 41, and 2 when moving back.
     */
    public int partnerKind;
    /**
     * levelData.playerFlags as it was before a save; step 26 restores it if the request fails.
     */
    public byte savedFlags;
    /**
     * Y of the two arrow sprites that flank the focused control, placed anchorWidth apart; -1
     * hides them.
     */
    public int anchorY;
    public int anchorWidth;
    /**
     * Adds 18 px to a text dialog, left-aligns its lines and draws a question above the buttons.
     */
    public boolean useSaved;
    public byte[] pairBytes = new byte[2];
    /**
     * Passed to onFocusChanged after a key. It is true only on the result screen (mode 7), so the
     * parent is repainted first.
     */
    public boolean redrawParent;
    /**
     * selectedItem and defaultItem are the label ids of the left and right buttons. Equal ids draw
     * one button, and that id also selects the fire action; -1 hides the buttons.
     */
    public byte selectedItem;
    /**
     * poundItem and starItem are label ids shown in the bottom corners and passed to openItem; -1
     * hides them.
     */
    public byte poundItem;
    /**
     * Bit n allows option n while advance cycles through the options.
     */
    public int resultMask;
    public byte defaultItem;
    /**
     * Number of options that left and right cycle through. With 0, left and right pick one of the
     * two buttons instead.
     */
    public int optionCount;
    /**
     * Selected option. In two-button mode it holds the label id of the focused button rather than
     * an index.
     */
    public int currentOption;
    public byte starItem;
    /**
     * Arrow sprites loaded by onEnter and dropped by reset.
     */
    public Image arrowImage;
    /**
     * Label table indexed by menuId, button ids, corner ids and option numbers. Many indexes below
     * point into it, so its order can't change without updating them.
     */
    public static String[] menuLabels = {"\u6307\u5bfc\u6559\u7ec3-\u5976\u5634", "\u5f02\u884c\u8005-\u798f",
            "\u9b54\u955c\u516c\u4e3b-\u831c\u831c", "\u72d9\u51fb\u624b-\u732b\u9f99",
            "\u6a2a\u51b2\u76f4\u649e-\u96f7", "\u7ed5\u6307\u7f20-\u7d2b\u6676", "\u9b45\u529b", "\u603b\u70b9",
            "\u786e\u5b9a", "\u51fa\u53bb", "\u662f", "\u5426", "\u50a8\u5b58", "\u590d\u6d3b", "\u5973\u4eba", "\u7537\u4eba",
            "\u786e\u5b9a:\u60c5\u62a5", "\u786e\u5b9a:\u7533\u8bf7\ud478\uc564",
            "\u786e\u5b9a:\u6210\u4e3a\ud478\uce5c", "\u786e\u5b9a:\u9009\u62e9", "\u4f7f\u7528\u4eba\u770b",
            "\u786e\u5b9a:MENU", "\u63a5\u53d7\u7533\u8bf7\ud478\uc564", "\u62d2\u7edd\u7533\u8bf7\ud478\uc564",
            "\u9b45\u529b\u5145\u7535", "\u5fc3\u6d3b\u52a8", "\u5730\u5740\u8584", "\u88c5\u9970\ub0e5",
            "\u68c0\u7d22\u6392\u884c", "\u5c0f\u63d0\u793a", "\u8bf7\u4f7f\u7528", "\u4e0d\u4f7f\u7528",
            "\u522b\u7684\u4f7f\u7528\u8005", "\u770b\u7559\u8a00", "\u5199\u4e00\u53e5\u8bdd",
            "\u9009\u62e9\ud478\uc564", "\u53d6\u6d88", "\u7559\u8a00", "\u901a\u77e5", "\u5c0f\u63d0\u793a",
            "\u5fc3\u5145\u7535", "\u6211\u7684\u8bb0\u5f55", "\u4e16\u754c\u6392\u884c", "\u770b\ud478\uce5c",
            "\u6362\u6211\u7684\u522b\u540d", "\u6362\u604b\u4eba\u7684\u540d", "\u4f7f\u7528\u8005\u60c5\u62a5",
            "\u6210\u4e3a\ud478\uce5c", "\u53d6\u6d88\ud478\uce5c", "\ud478\uc564\u60c5\u62a5",
            "\ud478\uc564\u7ba1\u7406", "\u7533\u8bf7\ud478\uc564", "\u65ad\u7edd\ud478\uc564",
            "\u63a5\u53d7\ud478\uc564\u7533\u8bf7", "\u968f\u673a\u5bf9\u8c61\u60c5\u62a5", "\u9b45\u529b\u7b49\u7ea7",
            "\u5fc3\u793c\u7269", "\u5199\u4e00\u53e5\u8bdd", "\u770b\u7559\u8a00", "\u53d6\u6d88\u7559\u8a00",
            "\u5199\u7559\u8a00", "\u56de\u590d", "\u8fde\u63a5\u4ecb\u7ecd", "\u8fde\u63a5\u5931\u8d25",
            "\u901a\u77e5\u793c\u7269", "\u8bbe\u5b9a\u6211\u7684\u60c5\u62a5", "\u5171\u77e5\u4e8b\u9879",
            "\u901a\u77e5\ud478\uc564", "\u901a\u77e5\u7559\u8a00", "\u901a\u77e5\u7b49\u7ea7",
            "\u88c5\u9970\ub0e5\uc774", "\u8d2d\u4e70", "\u9002\u7528", "\u4eca\u5929\u7684\u4e00\u53e5\u8bdd",
            "\u8bbe\u5b9a\ud478\uc564", "\u9009\u62e9\ud478\uc564", "\u770b\u5199\u7eb8\u6761\u7684\u4eba",
            "\u7279\u522b\u514d\u8d39\u5377", "\u8f93\u5165\u9519\u9519\u8bef", "\u786e\u5b9a:\u51fa\u53bb",
            "\u786e\u8ba4", "\u5426"};

    /**
     * Stores the parent and mode and sets defaults. No layout happens until onEnter.
     */
    public SocialScreen(GameCanvas3 lk, int type)
    {
        parent = lk;
        screenType = type;
        resetState();
        scrollBar = new ScrollBar();
        active = false;
        updating = true;
    }

    /**
     * In the id fields, -1 means "none": no arrows, no buttons, no corner items, no message lookup
     * and no title.
     */
    public final void resetState()
    {
        poundItem = starItem = defaultItem = selectedItem = -1;
        menuId = -1;
        anchorY = anchorWidth = itemY = codeId = -1;
        scrollOffset = 0;
        optionCount = 0;
        cursor2 = 0;
        currentOption = 0;
        visibleRows = 8;
        lines = null;
        text = null;
    }

    /**
     * Runs before the first paint. drawArrows and drawSlots use arrowImage, and reset nulls it, so
     * it is loaded again whenever it is null.
     */
    public final void onEnter()
    {
        if (arrowImage == null)
            arrowImage = loadImage("43");
        // paused true lets onExit repaint once; layout clears it in the modes that hand off to a
        // request.
        paused = true;
        layout();
    }

    /**
     * Builds the text lines, then sizes the box and sets the controls for the current mode. Some
     * modes end by starting a request or a dialog, which onUpdate continues.
     */
    public final void layout()
    {
        if (codeId != -1)
        {
            // The stored id is shifted by 93 before the message lookup. Type 13 subtracts 93 again
            // before showPrompt, and onKeyEvent compares the shifted value (178 is 85 + 93). Each
            // call to layout adds another 93.
            codeId += 93;
            // The name variant replaces **** with name and @@@@ with suffix in the looked-up
            // message before wrapping.
            if (name != null)
            {
                lines = resources.getReplacedMessageLines(codeId, true, 150, "****", name, "@@@@", suffix);
            } else
            {
                lines = resources.getMessageLines(codeId, true, 150);
            }
            rowCount = lines.length;
        } else if (text != null)
        {
            lines = resources.wrapTextLines(text, false, 150);
            rowCount = lines.length;
        }
        // Modes 0 and 1 (the last else) are text dialogs, and 2 and 3 (the middle else) are price
        // pickers. Every other mode is handled by its own branch.
        if (screenType != 0 && screenType != 1)
        {
            if (screenType != 2 && screenType != 3)
            {
                if (screenType == 6)
                {
                    // Settings page: a full page with four rows (three flag rows and a final
                    // two-choice row), two options for that last row, and arrows 171 px apart. It
                    // starts from the stored player flags.
                    setDialog(false, 0);
                    flags = levelData.playerFlags;
                    title = menuLabels[74];
                    currentOption = 0;
                    cursor2 = 0;
                    optionCount = 2;
                    rowCount = 4;
                    setAnchor(171, 0);
                    return;
                }

                if (screenType == 17)
                {
                    // Without a stored token the name must be entered first (step 6). Otherwise
                    // the request of step 44 starts at once; onUpdate is called directly rather
                    // than waiting for a dialog.
                    if (ServerSyncTask.token == null)
                    {
                        sequence = 6;
                    } else
                    {
                        sequence = 44;
                    }

                    onUpdate();
                    paused = false;
                    return;
                }

                if (screenType == 18)
                {
                    open();
                    return;
                }

                if (screenType == 13)
                {
                    sequence = 16;
                    showPrompt(menuId, codeId - 93, 10, 11, name);
                    return;
                }

                if (screenType == 15)
                {
                    // Menu 41 is the player's own profile and needs no request, so advance draws
                    // it right away. Other menus request the profile with effect 108, or 116 in
                    // the search flow 54, and step 4 handles the reply.
                    panel = new ShopScreen(this);
                    if (menuId == 41)
                    {
                        setDialog(false, 0);
                        setAnchor(130, top + 103);
                        advance(true);
                        return;
                    }

                    sequence = 4;
                    if (menuId == 54)
                    {
                        showEffectBasic(false, 116);
                        return;
                    }

                    showEffectBasic(false, 108);
                    return;
                }

                if (screenType == 14)
                {
                    // Ranking entry: initMatch sets the allowed options, then advance starts the
                    // first page request.
                    panel = new ShopScreen(this);
                    initMatch();
                    return;
                }

                if (screenType == 11)
                {
                    // Address list on a full page: options cycle over 16 values starting at the
                    // last one, and button 19 makes fire report 100 + cursor2. advance returns at
                    // once for mode 11.
                    setDialog(false, 0);
                    setAnchor(130, top + 43);
                    menuId = 4;
                    visibleRows = 8;
                    optionCount = 16;
                    currentOption = optionCount - 1;
                    defaultItem = selectedItem = 19;
                    resultMask = 0;
                    advance(true);
                    return;
                }

                if (screenType == 16)
                {
                    // Note child: the partner is read from the parent, which must therefore be a
                    // SocialScreen. Step 28 handles the note fetched with partnerId and
                    // partnerKind.
                    partner = ((SocialScreen)parent).partner;
                    sequence = 28;
                    showEffect(false, 126, partnerId, partnerKind, 0);
                    return;
                }

                if (screenType == 8)
                {
                    panel = new ShopScreen(this);
                    // Level change card. The title gets " DOWN.." when the stored level exceeds
                    // the reply's level, and " UP!" otherwise, equal levels included.
                    setDialog(true, 154);
                    StringBuffer buf = new StringBuffer(String.valueOf(menuLabels[55]));
                    if (levelData.level - ServerSyncTask.incomingReply.level > 0)
                        buf.append(" DOWN..");
                    else
                        buf.append(" UP!");
                    title = buf.toString();
                    defaultItem = selectedItem = 8;
                }
            } else
            {
                // Price picker: a 120 px content area (133 px box). The arrows at top+53 flank the
                // price box that drawPrice paints.
                setDialog(true, 120);
                setAnchor(96, top + 53);
                setListBounds(162, 15, top + 29, top + 30);
                if (menuId != -1)
                    title = menuLabels[menuId];
                return;
            }
        } else
        {
            // Text dialog sizing: at least 3 rows, at most visibleRows, 15 px each plus 12. For
            // example, 10 lines with 8 visible give 132 px and a box of 132 + 56 + 13 = 201.
            listHeight = rowCount < 4 ? 3 : Math.min(rowCount, visibleRows);
            listHeight = listHeight * 15 + 12;
            setDialog(true, 56 + listHeight + (useSaved ? 18 : 0));
            // Short texts are centred in the box. For example, 2 lines in the 57 px box start at
            // top + 28 + 28 - 15 = top + 41. Four or more lines start at top + 34.
            itemY = top + 28 + (listHeight >> 1) - (15 * rowCount >> 1);
            itemY = rowCount < 4 ? itemY : top + 34;
            setListBounds(162, listHeight, top + 28, itemY);
            if (menuId != -1)
                title = menuLabels[menuId];
            // The scroll bar is set up only when the lines overflow; drawScroll applies the same
            // test.
            if (rowCount > visibleRows)
            {
                scrollBar.setBackground(centerX + 76, top + 28, 9, listHeight, 14567853);
                scrollBar.setBounds(centerX + 77, top + 28, 7, listHeight, 16683775);
            }
        }
    }

    /**
     * Framed boxes are centred on centerY; for example, contentHeight 120 gives height 133 and top
     * = centerY - 66. Unframed screens take the fixed page area and create no dialog2, so
     * drawPanel must not run for them.
     */
    public final void setDialog(boolean framed, int contentHeight)
    {
        selected = framed;
        if (selected)
        {
            height = contentHeight + 13;
            top = centerY - (height >> 1);
            dialog2 = new ProgressBar(centerX - 90, top, 180, height, false);
            dialog2.setPhase(2);
            dialog2.setColors(11946325, 16758527, 14380459, 0);
            return;
        } else
        {
            height = 232;
            top = 39;
            return;
        }
    }

    /**
     * Sets where drawArrows places its pair of sprites.
     */
    public final void setAnchor(int width, int y)
    {
        anchorWidth = width;
        anchorY = y;
    }

    /**
     * Sets the text box used by drawList: width and height in pixels, the box top, and the y of
     * the first line.
     */
    public final void setListBounds(int width, int boxHeight, int y, int rowY)
    {
        listWidth = width;
        listHeight = boxHeight;
        listY = y;
        itemY = rowY;
    }

    /**
     * resultMask 508 (binary 111111100) allows options 2 to 8 and 510 allows 1 to 8, so option 0
     * is never requested here. Menus 42 and 43 get shorter ranking lists, and the other menus show
     * arrows at top+103. advance then skips to an allowed option and sends the request.
     */
    public final void initMatch()
    {
        if (menuId == 41)
        {
            resultMask = 508;
        } else
        {
            resultMask = 510;
        }
        currentOption = 0;
        optionCount = 9;
        defaultItem = selectedItem = 16;
        starItem = 27;
        poundItem = 28;
        if (menuId == 42)
            visibleRows = 5;
        else if (menuId == 43)
            visibleRows = 4;
        else
            anchorY = top + 103;
        advance(true);
    }

    /**
     * Turns this screen into the profile view (mode 10) for the chosen reply: source 0 uses the
     * incoming reply, any other value the stored one. In the list and search flows the option
     * starts at 2, which mask 3 does not allow, so advance cycles forward from there. Button 21
     * makes fire open the action menu.
     */
    public final void startChoose(int source)
    {
        screenType = 10;
        setDialog(false, 0);
        setAnchor(115, top + 92);
        currentOption = 0;
        optionCount = 2;
        rowCount = 0;
        currentOption = 0;
        if (menuId == 53 || menuId == 54)
            currentOption = 2;
        defaultItem = selectedItem = 21;
        title = null;
        partner = source == 0 ? ServerSyncTask.incomingReply : ServerSyncTask.storedReply;
        advance(true);
        // advance has already repainted; paused set afterwards makes onExit repaint once more with
        // the parent.
        paused = true;
    }

    /**
     * Pushes a note child (mode 16) whose layout requests the note. lk becomes its parent, and its
     * layout casts that parent to SocialScreen to read the partner.
     */
    public final void openChild(GameCanvas3 lk, int id, int kind)
    {
        dialog = new SocialScreen(lk, 16);
        dialog.partnerId = id;
        dialog.partnerKind = kind;
        pushScreen(dialog);
    }

    /**
     * Starts the list request that step 19 handles, with an empty player name. Mode 18 makes
     * onFocusChanged skip painting while the request is out.
     */
    public final void open()
    {
        screenType = 18;
        sequence = 19;
        ServerSyncTask.playerName = "";
        showEffect(true, 106, 2, 0, 0);
    }

    /**
     * The extra items: 27 (shop) and 28 (search) on a ranking lead to steps 48 and 53; 43 (friends)
     * and 42 (world ranking) on the result dialog ask first, as leaving gives up the revive, and
     * steps 62/63 to 60/61 then report 43 or 42 to the game screen.
     */
    public final void openItem(int item)
    {
        if (item == 27)
        {
            sequence = 48;
            showMessage(27, 46, 8, menuLabels[56], menuLabels[27]);
        } else if (item == 28)
        {
            sequence = 53;
            pushScreen(new MenuDialog(this, 28, "\u7528\u522b\u540d\u68c0\u7d22", "\u7528\u6392\u540d\u68c0\u7d22"));
        } else
        {
            sequence = item == 43 ? 62 : 63;
            showPrompt(item, 113, 10, 11, menuLabels[item]);
        }
    }

    /**
     * The action menu of "确定:MENU" (MenuDialog mode -1): it reports the chosen code in cursor and
     * step 50 runs it. A note page offers the writer and cancelling the note, the list of
     * applications accepting, rejecting and viewing, a profile of one's own the one-liner, the notes
     * and the break-up, an applicant's profile accepting and rejecting, any other profile a note, the
     * notes, applying as lover, cancelling the friendship (not on a random user's profile, whose
     * parent is no ranking for step 39 to refresh) and another user.
     */
    public final void openMenu()
    {
        MenuDialog menu = new MenuDialog(this, -1, null, null);
        if (screenType == 5)
            menu.itemCodes = new byte[]{0, 3};
        else if (screenType == 12)
            menu.itemCodes = new byte[]{7, 8, 11};
        else if (partner.status == 1)
            menu.itemCodes = new byte[]{4, 1, 6};
        else if (menuId == 20)
            menu.itemCodes = new byte[]{7, 8};
        else if (menuId == 54)
            menu.itemCodes = new byte[]{2, 1, 5, 10};
        else
            menu.itemCodes = new byte[]{2, 1, 5, 9, 10};
        menu.itemCount = menu.itemCodes.length;
        // Rows start 13 below the top and are 20 apart, with a 13 px margin under the last one.
        menu.itemHeight = 26 + 20 * menu.itemCount;
        // Centres the menu on y 145; for example, 3 items give height 86 and top 102.
        menu.top = 145 - (menu.itemHeight >> 1);
        sequence = 50;
        pushScreen(menu);
    }

    /**
     * Clears pendingKey to 255 first, then handles the key only when no earlier key or onUpdate
     * step is still running, since both can push screens and call reset.
     */
    public final void onKeyDown(int keyCode)
    {
        GameCanvas2.pendingKey = 255;
        if (!updating)
        {
            updating = true;
            onKeyEvent(keyCode);
            updating = false;
        }
    }

    /**
     * Repaints once, parent first, if the screen is still paused, then clears paused so this
     * happens only once per pause.
     */
    public final void onExit()
    {
        if (paused)
        {
            updating = true;
            onFocusChanged(paused);
            repaintAll();
            updating = false;
            paused = false;
        }
    }

    /**
     * Paints the whole screen. Each draw helper checks screenType and returns unless it applies,
     * so the order of calls below is the paint order: box, title, mode body, text, arrows, scroll
     * bar and buttons.
     */
    public final void onFocusChanged(boolean refreshParent)
    {
        if (refreshParent)
            parent.onFocusChanged(true);
        // Modes 13 and above only host dialogs and requests and paint nothing themselves. A
        // profile under an open menu (busy) is left as it is.
        if (screenType >= 13 || screenType == 10 && busy)
            return;
        else
        {
            if (selected)
                drawPanel();
            else
            {
                // A profile whose reply hasn't arrived has no partner to draw, and a ranking
                // without offsets has no rows.
                if (screenType == 10 && menuId != 41 && partner == null || screenType == 9 && rowOffsets == null)
                    return;
                drawBackground();
            }
            drawTitle();
            drawSettings();
            drawBoard();
            drawPrice();
            drawDetail(refreshParent);
            drawAddress();
            drawMessage();
            drawSlots();
            drawList();
            drawArrows();
            drawScroll();
            drawOptions();
            return;
        }
    }

    /**
     * Draws within a 15 px line box.
     */
    public final void drawText(String label, int x, int y, int anchor, int color)
    {
        drawTextInBox(label, x, y, anchor, color, 15);
    }

    /**
     * Runs one step of the chain. sequence is read and cleared first, so a branch that wants
     * another step sets sequence again before it shows a dialog or calls onUpdate itself. cursor
     * holds the last dialog's result: -1 for cancel, and 100 is the value that prompt branches
     * test before going ahead. ServerSyncTask.resultOk tells whether the request succeeded.
     */
    public final void onUpdate()
    {
        int step = sequence;
        sequence = 0;
        updating = true;
        paused = true;
        switch(step)
        {
        case 1:
            reset();
            break;

        case 2:
        case 20:
        case 56:
        case 57:
        case 58:
            // List replies: 2 is the first page, 56 the previous page, 57 the next page, 58 a
            // search result and 20 the list from step 19.
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                updating = true;
                paused = false;
                ServerSyncTask.playerName = "";
                cursor2 = 0;
                scrollOffset = 0;
                setDialog(false, 0);
                // A first reply byte of 0 means an empty result. The search (58) shows message 109
                // over the open screen; the other steps close this screen first and show message
                // 11.
                if (NetworkScene.serverData[0] == 0)
                {
                    if (step == 58)
                    {
                        showMessage(menuId, 109, 8, null, null);
                    } else
                    {
                        reset();
                        showMessage(menuId, 11, 8, null, null);
                    }
                    updating = false;
                    return;
                }

                data = NetworkScene.serverData;
                // The list from step 19 (mode 12) has no player frame, so it has data[19] rows. A
                // ranking page (mode 9) adds row 0 for the player's frame.
                if (step == 20)
                {
                    screenType = 12;
                    rowCount = data[19];
                } else
                {
                    screenType = 9;
                    setAnchor(130, top + 9);
                    rowCount = data[19] + 1;
                }
                rowOffsets = null;
                rowOffsets = new short[rowCount];
                // Previous page: focus the last entry and scroll to the bottom. Next page: focus
                // the first entry, which is cursor2 1 because row 0 is the frame.
                if (step == 56)
                {
                    cursor2 = rowCount - 1;
                    scrollOffset = Math.max(0, rowCount - visibleRows);
                } else if (step == 57)
                {
                    cursor2 = 1;
                } else if (step == 2 || step == 58)
                {
                    // paused decides whether the repaint below redraws the parent first; only the
                    // first page and a search do.
                    paused = true;
                }
                // each entry of the ranking record is 61 bytes, starting at byte 20
                int offset = 20;

                for(int row = 0; row < rowCount - (step == 20 ? 0 : 1); ++row)
                {
                    // For example, the third entry starts at 20 + 2 * 61 = 142. A ranking page
                    // fills rowCount - 1 offsets and leaves the last slot at 0.
                    rowOffsets[row] = (short)offset;
                    offset += 61;
                }

                if (rowCount > visibleRows)
                {
                    scrollBar.setRange(rowCount, visibleRows, false);
                    if (step == 20)
                        scrollBar.setBounds(centerX + 98, top + 51, 7, 163, 16683775);
                    else
                        scrollBar.setBounds(centerX + 98, top + (menuId == 43 ? 119 : 84), 7, menuId == 43 ? 95 : 130, 16683775);
                }

                onFocusChanged(paused);
                repaintAll();
                paused = false;
                break;
            }

            // A failed or cancelled page change on an open ranking keeps the current page; in
            // every other mode the screen closes.
            if (screenType != 9)
                reset();
            break;

        case 4:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                // When the profile reply has partnerFlag 1 (outside the search flow 54), a
                // MenuDialog offers the two reply texts and step 51 opens the chosen one.
                // Otherwise a first byte of 1 opens the incoming profile, and anything else
                // closes.
                if (menuId != 54 && ServerSyncTask.incomingReply.partnerFlag == 1)
                {
                    sequence = 51;
                    busy = true;
                    pushScreen(new MenuDialog(this, 35, new String(ServerSyncTask.incomingReply.text), new String(ServerSyncTask.storedReply.text)));
                    break;
                }

                if (NetworkScene.serverData[0] == 1)
                {
                    startChoose(0);
                    break;
                }

                reset();
                break;
            }

            reset();
            break;

        case 5:
            // Any answer but cancel replaces this screen with the gift screen.
            if (cursor != -1)
                replaceScreen(new GiftScreen(6, 1));
            break;

        case 6:
            sequence = 7;
            // Asks for a name with message 66, shifted by 93 as in layout; step 7 reads the entry.
            TextEntry.open(this, resources.getMessage(66 + 93), "", 12, true);
            break;

        case 7:
            if (cursor != -1)
            {
                // Empty text ends in the request of step 8. Otherwise the name is kept as token
                // and lastName, and step 44 runs at once.
                if (resources.text.equals(""))
                {
                    sequence = 8;
                    showEffectBasic(false, 116);
                    break;
                }

                ServerSyncTask.token = resources.text;
                lastName = ServerSyncTask.token;
                sequence = 44;
                onUpdate();
                break;
            }

            reset();
            break;

        case 8:
            reset();
            // A caption with the reply's name appears only when the request succeeded with a first
            // byte of 1 or more.
            if (cursor != -1 && ServerSyncTask.resultOk && NetworkScene.serverData[0] >= 1)
                showCaption(54, new String(ServerSyncTask.incomingReply.name));
            break;

        case 9:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                // levelData.status picks the next step: 0 goes straight to step 10, 1 first shows
                // levelData.note (step 14 continues on confirm), and 2 asks first (step 49). Any
                // other value ends here with the screen left open.
                switch(levelData.status)
                {
                    case 0:
                        sequence = 10;
                        onUpdate();
                        updating = false;
                        return;

                    case 1:
                        sequence = 14;
                        showTextDialog(51, 32, levelData.note);
                        updating = false;
                        return;

                    case 2:
                        sequence = 49;
                        showPrompt(51, 69, 10, 11, null);
                        updating = false;
                        return;

                    default:
                        updating = false;
                        return;
                }
            }

            reset();
            break;

        case 10:
            sequence = 11;
            // An earlier token is kept; otherwise the last entered text becomes the token. Then a
            // second entry is requested.
            if (ServerSyncTask.token == null)
                ServerSyncTask.token = resources.text;
            TextEntry.open(this, resources.getMessage(28 + 93), "", 6, false);
            break;

        case 11:
            if (cursor != -1)
            {
                sequence = 12;
                // Shows both names in message 71 for confirmation; step 12 then sends request 118.
                showMessage(51, 71, 8, resources.text, lastName);
                break;
            }

            reset();
            break;

        case 12:
            if (cursor == -1)
            {
                reset();
                break;
            }

            sequence = 13;
            showEffectBasic(true, 118);
            break;

        case 13:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                // Reply codes: 0 shows message 74 and closes, 4 shows message 78 with the nickname
                // and closes, 3 asks again from step 10, and anything else shows message 41 and
                // closes.
                if (NetworkScene.serverData[0] == 0)
                {
                    reset();
                    showMessage(51, 74, 8, null, null);
                    break;
                }

                if (NetworkScene.serverData[0] == 4)
                {
                    reset();
                    showMessage(47, 78, 8, ServerSyncTask.nickname, null);
                    break;
                }

                if (NetworkScene.serverData[0] == 3)
                {
                    sequence = 10;
                    showMessage(47, 89, 8, "\u604b\u4eba\u540d", null);
                    break;
                }

                reset();
                showMessage(51, 41, 8, null, null);
                break;
            }

            reset();
            break;

        case 14:
            if (cursor != -1)
            {
                // Confirming the shown note continues as status 0 does.
                sequence = 10;
                onUpdate();
                break;
            }

            reset();
            break;

        case 16:
            // Prompt from layout mode 13. An empty note leaves nothing to act on, so only message
            // 85 appears. On confirm, the note is sent as the nickname with request 120; otherwise
            // the parent gets -1.
            if (levelData.note.equals(""))
            {
                reset();
                showMessage(38, 85, 8, null, null);
                updating = false;
                return;
            }

            if (cursor == 100)
            {
                sequence = 17;
                ServerSyncTask.nickname = levelData.note;
                showEffectBasic(false, 120);
                break;
            }

            parent.cursor = -1;
            reset();
            break;

        case 17:
            // On success the stored note is cleared and message 33 shown; sequence 1 makes the
            // next step close the screen. A failure reports -1 to the parent.
            sequence = 1;
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                levelData.note = "";
                showMessage(menuId, 33, 8, null, null);
                break;
            }

            parent.cursor = -1;
            reset();
            break;

        case 18:
            if (cursor != -1)
                reset();
            break;

        case 19:
            // List request from open(): a non-zero first byte and a non-zero count at offset 11
            // set up the list (menu 53, 5 rows, action menu on fire), and step 20 builds it at
            // once. Otherwise message 36 is shown.
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                if (NetworkScene.serverData[0] != 0 && SocketClient.readInt(NetworkScene.serverData, 11) != 0)
                {
                    sequence = 20;
                    panel = new ShopScreen(this);
                    currentOption = 0;
                    optionCount = 0;
                    defaultItem = selectedItem = 21;
                    visibleRows = 5;
                    menuId = 53;
                    onUpdate();
                    break;
                }

                reset();
                showMessage(53, 36, 8, null, null);
                break;
            }

            reset();
            break;

        case 22:
            if (cursor != -1)
            {
                // After the note dialog, continue with step 23.
                sequence = 23;
                onUpdate();
            }
            break;

        case 23:
            if (cursor != -1)
            {
                sequence = 24;
                // On the list (mode 12) the name is read at entry offset +1 of the focused row; on
                // a profile the partner's name is used. Request 114 follows.
                if (screenType == 12)
                    ServerSyncTask.nickname = SocketClient.readString(data, rowOffsets[cursor2] + 1, 12);
                else
                    ServerSyncTask.nickname = new String(partner.name);
                showEffectBasic(true, 114);
            }
            break;

        case 24:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                // On the list, step 67 reloads it after the message. On a profile, text and
                // subText are copied first because reset clears partner.
                if (screenType == 12)
                {
                    sequence = 67;
                    markReady();
                    showMessage(22, -24, 8, SocketClient.readString(data, rowOffsets[cursor2] + 25, 12), null);
                    break;
                }

                String partnerText = new String(partner.text);
                String partnerSubText = new String(partner.subText);
                reset();
                reset();
                showMessage(22, 34, 8, partnerText, partnerSubText);
            }
            break;

        case 25:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                sequence = 67;
                String target;
                // Same choice of name as step 23, taken at entry offset +25 on the list. Step 67
                // then reloads the list.
                if (screenType == 12)
                    target = SocketClient.readString(data, rowOffsets[cursor2] + 25, 12);
                else
                    target = new String(partner.text);
                showMessage(23, -23, 8, target, null);
            }
            break;

        case 26:
            // Save result: success shows message 43 and closes through step 1. Failure puts back
            // savedFlags, undoing the change made before the request.
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                sequence = 1;
                showMessage(74, 43, 8, null, null);
                break;
            }

            levelData.playerFlags &= 0;
            levelData.playerFlags |= savedFlags;
            break;

        case 27:
            // Closes only on confirm; otherwise the settings page stays open.
            if (cursor == 100)
                reset();
            break;

        case 28:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                // Note reply for mode 16: a first byte of 0 shows message 91 and closes. Otherwise
                // this screen becomes the note page (5), and the note count at offset 46 also
                // becomes the option count.
                if (NetworkScene.serverData[0] == 0)
                {
                    reset();
                    showMessage(58, 91, 8, null, null);
                    break;
                }

                screenType = 5;
                defaultItem = selectedItem = 21;
                sequence = 29;
                setDialog(false, 0);
                data = NetworkScene.serverData;
                optionCount = SocketClient.readInt(data, 46);
                currentOption = 0;
                // message body: length at byte 50, text from byte 51
                text = new String(data, 51, data[50] & 255);
                // The body wraps to 3 visible rows in a 208 by 59 px box, with a scroll bar when
                // longer.
                lines = resources.wrapReplacedText(text, false, 195, "****", null, "@@@@", null);
                rowCount = lines.length;
                visibleRows = 3;
                setListBounds(208, 59, top + 146, top + 151);
                if (rowCount > visibleRows)
                {
                    scrollBar.setBackground(centerX + 95, top + 146, 9, 59, 11946411);
                    scrollBar.setBounds(centerX + 96, top + 146, 7, 59, 16683775);
                }
                paused = true;
                break;
            }

            reset();
            break;

        case 31:
        case 34:
            // Confirmed text becomes playerName and goes with request 130 (step 32) or 140 (step
            // 35).
            if (cursor == 100)
            {
                ServerSyncTask.playerName = resources.text;
                sequence = step + 1;
                showEffectBasic(false, step == 31 ? 130 : 140);
            }
            break;

        case 32:
        case 35:
            // Success shows message 95 and continues with step 52, or message 94 and continues
            // with step 36. A failure ends the chain with the screen as it is.
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                if (step == 32)
                {
                    sequence = 52;
                    showMessage(60, 95, 8, null, null);
                    break;
                }

                sequence = 36;
                showMessage(34, 94, 8, null, null);
            }
            break;

        case 36:
            // Requests the profile again (108) so step 42 redraws it with the change.
            sequence = 42;
            ServerSyncTask.nickname = new String(partner.name);
            showEffectBasic(false, 108);
            break;

        case 37:
            // Confirmed: request 146 goes out with the profile's name, and step 38 shows message
            // 51 on success.
            if (cursor == 100)
            {
                sequence = 38;
                ServerSyncTask.nickname = new String(partner.name);
                showEffectBasic(false, 146);
            }
            break;

        case 38:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                sequence = 39;
                showMessage(48, 51, 8, null, null);
            }
            break;

        case 39:
            // Closes this screen, then starts request 106 for the parent's option mapped by
            // mapOption. The parent's sequence is set to 2 so that its list step reads the reply;
            // the parent must be a SocialScreen here.
            reset();
            parent.sequence = 2;
            showEffect(true, 106, 1, mapOption(((SocialScreen)parent).currentOption), 1);
            break;

        case 40:
            if (cursor != -1)
            {
                // The name at offset 18 is read before reset drops data.
                String sender = SocketClient.readString(data, 18, 12).trim();
                reset();
                reset();
                showCaption(46, sender);
            }
            break;

        case 41:
            if (cursor != -1 && ServerSyncTask.resultOk)
            {
                // The note id at offset 1 is read before reset; the next note child then opens
                // under the same parent with kind 1.
                int noteId = SocketClient.readInt(data, 1);
                reset();
                openChild(parent, noteId, 1);
            }
            break;

        case 42:
            // Only a first byte of 1 replaces the partner and redraws through advance; otherwise
            // the old view stays.
            if (NetworkScene.serverData[0] == 1)
            {
                partner = ServerSyncTask.incomingReply;
                advance(true);
            }
            break;

        case 43:
            {
                if (resources.state < 900)
                    return;
                // bits above 900 mark pending notifications
                int bits;
                // Bits above 900 in resources.state are queued notices, handled one per pass. Each
                // branch clears its own bit and sets sequence back to 43, so the next pass takes
                // the next bit. For example, 906 handles bit 2 and becomes 904, then bit 4 leaves
                // 900, and then the fall-through resets state to 0. The masks 253, 251, 247 and
                // 239 clear one bit each and also drop anything above bit 7.
                if (((bits = resources.state - 900) & 2) == 2)
                {
                    reset();
                    resources.state = 900 + (bits & 253);
                    sequence = 43;
                    showMessage(66, 58, 8, null, null);
                    break;
                }

                if ((bits & 4) == 4)
                {
                    sequence = 43;
                    // Bit 4 needs a reply of its own. Request 102 is sent and waited for; if the
                    // wait fails, resources.currentSound is marked inactive and the bit stays set
                    // for a later pass.
                    resources.currentSound.sendRequest(102);
                    if (!resources.currentSound.waitReply(102))
                    {
                        resources.currentSound.active = false;
                        updating = false;
                        return;
                    }

                    resources.state = 900 + (bits & 251);
                    // A first reply byte of 0 has nothing to show, so the next bit is handled at
                    // once.
                    if (resources.currentSound.payload[0] == 0)
                    {
                        onUpdate();
                        break;
                    }

                    reset();
                    // Hearts and tickets are capped at 99999 after adding the four-byte amount read at
                    // reply offset 13.
                    if (resources.currentSound.payload[0] == 1)
                        levelData.hearts = Math.min(99999, levelData.hearts + SocketClient.readInt(resources.currentSound.payload, 13));
                    else if (resources.currentSound.payload[0] == 2)
                        levelData.tickets = Math.min(99999, levelData.tickets + SocketClient.readInt(resources.currentSound.payload, 13));

                    // The gift's sender and amount are in this reply, as above.
                    data = resources.currentSound.payload;
                    showMessage(66, 29, -1, SocketClient.readString(data, 1, 12), new StringBuffer().append(SocketClient.readInt(data, 13)).toString());
                    break;
                }

                if ((bits & 8) == 8)
                {
                    reset();
                    sequence = 43;
                    showMessage(66, 62, 8, null, null);
                    resources.state = 900 + (bits & 247);
                    break;
                }

                if ((bits & 16) == 16)
                {
                    reset();
                    resources.state = 900 + (bits & 239);
                    sequence = 66;
                    showMessage(66, 110, 8, null, null);
                    break;
                }

                // All bits done: state goes back to 0, the wait timer restarts, the parent gets
                // 100 and the screen closes.
                resources.state = 0;
                resources.currentSound.timedOut = false;
                resources.currentSound.waitStart = System.currentTimeMillis();
                parent.cursor = 100;
                reset();
                break;
            }

        case 44:
            // Request 148, whose reply step 9 reads.
            sequence = 9;
            showEffectBasic(true, 148);
            break;

        case 45:
            // Only status 1 shows the stored note before step 23.
            if (levelData.status == 1)
            {
                sequence = 22;
                showTextDialog(53, 32, levelData.note);
                break;
            }

            sequence = 23;
            onUpdate();
            break;

        case 46:
            // Confirmed: request 128 goes out with the note id at offset 1, and step 41 opens the
            // next note.
            if (cursor == 100)
            {
                sequence = 41;
                showEffectShort(false, 128, SocketClient.readInt(data, 1));
            }
            break;

        case 48:
            if (cursor != -1)
                replaceScreen(new GiftScreen(4, 0));
            break;

        case 49:
            if (cursor == 100)
            {
                sequence = 10;
                onUpdate();
                break;
            }

            reset();
            break;

        case 50:
            paused = false;
            busy = false;
            // Closing the menu (-1) leaves the profile open and paused so onExit repaints it.
            if (cursor == -1)
            {
                paused = true;
                break;
            }

            if (cursor == 0)
            {
                // Asks about the note's sender, read at offset 30; step 40 follows.
                sequence = 40;
                showPrompt(76, 54, 10, 11, SocketClient.readString(data, 30, 12).trim());
                break;
            }

            if (cursor == 1)
            {
                // Opens the first note child of this profile (id 0, kind 0); sequence 36 then
                // refreshes the profile.
                sequence = 36;
                ServerSyncTask.nickname = new String(partner.name);
                openChild(this, 0, 0);
                break;
            }

            if (cursor == 2)
            {
                // Text entry whose prompt is label 60 followed by the profile's text; step 31
                // sends the entry.
                sequence = 31;
                ServerSyncTask.nickname = new String(partner.name);
                TextEntry.open(this, menuLabels[60] + ":" + new String(partner.text), "", 40, false);
                break;
            }

            if (cursor == 3)
            {
                sequence = 46;
                showPrompt(59, 72, 10, 11, null);
                break;
            }

            if (cursor == 4)
            {
                // Edits the one-liner, prefilled with the current one or with empty text.
                sequence = 34;
                TextEntry.open(this, menuLabels[73], partner.oneLiner == null ? "" : new String(partner.oneLiner), 40, false);
                break;
            }

            if (cursor == 5)
            {
                // Token and lastName come from the profile. In the search flow (54) step 44 sends
                // at once; otherwise a message asks first and step 5 moves to the gift screen.
                ServerSyncTask.token = new String(partner.name);
                lastName = new String(partner.text);
                if (menuId == 54)
                {
                    sequence = 44;
                    onUpdate();
                    updating = false;
                    return;
                }

                sequence = 5;
                showMessage(51, 46, 8, "\ud478\uc564\u8239", "\u7533\u8bf7\ud478\uc564");
                break;
            }

            if (cursor == 6)
            {
                // With an empty levelData.note only message 85 appears. Otherwise the stored
                // reply's text is shown when the incoming reply has status 1, and the incoming
                // reply's text in any other case.
                if (levelData.note.equals(""))
                {
                    reset();
                    reset();
                    showMessage(38, 85, 8, null, null);
                    break;
                }

                sequence = 18;
                showTextDialog(52, 65, new String(ServerSyncTask.incomingReply.status == 1 ? ServerSyncTask.storedReply.text : ServerSyncTask.incomingReply.text));
                break;
            }

            if (cursor == 7)
            {
                // Request 148, then step 45.
                sequence = 45;
                showEffectBasic(false, 148);
                break;
            }

            if (cursor == 8)
            {
                sequence = 25;
                // Same choice of name as step 23; request 136 follows, and step 25 handles the
                // reply.
                if (screenType == 12)
                    ServerSyncTask.nickname = SocketClient.readString(data, rowOffsets[cursor2] + 1, 12);
                else
                    ServerSyncTask.nickname = new String(partner.name);
                showEffectBasic(true, 136);
                break;
            }

            if (cursor == 9)
            {
                // Asks for confirmation with the profile's text; step 37 follows.
                sequence = 37;
                showPrompt(48, 47, 10, 11, new String(partner.text));
                break;
            }

            if (cursor == 10)
            {
                // Reuses step 7 with empty text and a cursor other than -1, which sends it down
                // the request of step 8.
                sequence = 7;
                cursor = 32;
                resources.text = "";
                onUpdate();
                break;
            }

            if (cursor == 11)
            {
                // Shows a caption with the focused entry's name at offset +1. There is no case 21,
                // so the chain ends after the caption.
                sequence = 21;
                showCaption(20, SocketClient.readString(data, rowOffsets[cursor2] + 1, 12).trim());
            }
            break;

        case 51:
            // MenuDialog result: cursor 0 opens the incoming reply and any other value the stored
            // one.
            busy = false;
            if (cursor == -1)
            {
                reset();
                break;
            }

            startChoose(cursor);
            break;

        case 52:
            // A profile reloads itself through step 42. A note page opens the first note child of
            // its parent.
            if (screenType == 10)
            {
                sequence = 42;
                ServerSyncTask.nickname = new String(partner.name);
                showEffectBasic(false, 108);
                break;
            }

            if (screenType == 5)
            {
                ServerSyncTask.nickname = new String(partner.name);
                reset();
                openChild(parent, 0, 0);
            }
            break;

        case 53:
            paused = true;
            if (cursor != -1)
            {
                // cursor 0 leads to step 54 and 1 to step 55. The last TextEntry argument is true
                // only for 1, and its prompt fills **** with the matching word.
                sequence = 54 + cursor;
                TextEntry.open(this, resources.replaceText(resources.getMessage(75 + 93), "****", cursor == 0 ? "\u522b\u540d" : "\u6392\u540d"), "", 12, cursor != 0);
            }
            break;

        case 54:
        case 55:
            if (cursor > -1)
            {
                // Step 54 sends the text as playerName from position 0. Step 55 sends an empty
                // name with the entered number as the start position; Integer.parseInt throws
                // NumberFormatException for text that is not a whole number.
                if (step == 54)
                    ServerSyncTask.playerName = resources.text;
                else
                    ServerSyncTask.playerName = "";
                sequence = 58;
                showEffect(true, 106, partnerId, mapOption(currentOption), step == 54 ? 0 : Integer.parseInt(resources.text));
            }
            break;

        case 60:
        case 61:
            if (cursor != -1)
            {
                // Step 60 tells the parent 43 and step 61 tells it 42.
                parent.cursor = 43 - (step - 60);
                reset();
            }
            break;

        case 62:
        case 63:
            if (cursor == 100)
            {
                // A confirmed prompt moves 62 to 64 and 63 to 65.
                sequence = step + 2;
                onUpdate();
            }
            break;

        case 64:
            sequence = 60;
            showMessage(43, 46, 8, "\ud478\uce5c\u5217\u8f66", "\u770b\ud478\uce5c");
            break;

        case 65:
            sequence = 61;
            showMessage(42, 46, 8, "\u6392\u884c\u94dc\u50cf", "\u79fb\u52a8\u5230\u4e16\u754c\u6392\u884c");
            break;

        case 66:
            // The last notice bit: request 148, with state back at 900, so the next pass of step
            // 43 finds no bits and ends the loop.
            sequence = 43;
            showEffectBasic(false, 148);
            resources.state = 900;
            break;

        case 67:
            // Reloads the list after an accept or reject.
            open();
            break;

        default:
            break;
        }

        updating = false;
    }

    /**
     * Draws the title in a darker colour on framed boxes and in the other colour on full pages.
     */
    public final void drawTitle()
    {
        if (title != null)
        {
            int color = 16777215;
            if (selected)
                color = 7040429;
            drawText(title, centerX, top + 10, 1, color);
        }

    }

    /**
     * Note page (mode 5). The header shows total - page + 1 out of total, so page == total is the
     * first note; for example, total 5 and page 3 give 3/5. The arrows appear only on the sides
     * toward which advance can still move.
     */
    public final void drawSlots()
    {
        if (screenType == 5)
        {
            int boxY = top + 87;
            int page = SocketClient.readInt(data, 42);
            int total = SocketClient.readInt(data, 46);
            fillColorRect(centerX - 108, boxY + 124, 216, 9, 16749311);
            fillColorRect(centerX - 108, boxY, 216, 125, 11946411);
            fillColorRect(centerX - 51, boxY + 4, 102, 16, 16777215);
            StringBuffer header = new StringBuffer("\u770b\u7559\u8a00\uff08");
            header.append(total - page + 1).append("/").append(total).append(")");
            drawText(header.toString(), centerX, boxY + 4, 1, 0);
            fillColorRect(centerX - 104, boxY + 23, 208, 16, 14408703);
            // date digits are stored as ASCII in bytes 5..14
            StringBuffer date = new StringBuffer("20");
            // Subtracting 48 turns an ASCII digit into its value; for example, byte 55 becomes 7.
            date.append(data[5] - 48).append(data[6] - 48).append(".").append(data[7] - 48).append(data[8] - 48).append(".").append(data[9] - 48).append(data[10] - 48).append(" ").append(data[11] - 48).append(data[12] - 48).append(":").append(data[13] - 48).append(data[14] - 48);
            drawTextInBox(date.toString(), centerX, boxY + 23, 1, 0, 16);
            fillColorRect(centerX - 31, boxY + 41, 135, 16, 16777215);
            fillColorRect(centerX - 104, boxY + 41, 75, 16, 14408703);
            drawText("\u53d1\u9001\u4eba", centerX - 69, boxY + 41, 1, 0);
            String sender = String.valueOf(SocketClient.readString(data, 30, 12).trim()) + "\u5148\u751f";
            drawTextInBox(sender, centerX + 34, boxY + 41, 1, 0, 16);
            if (page > 1)
                drawSprite(arrowImage, centerX + 56, boxY + 4, 10, 0, 11, 16);
            if (page < total)
                drawSprite(arrowImage, centerX - 67, boxY + 4, 0, 0, 11, 16);
        }

    }

    /**
     * Draws at most visibleRows lines from scrollOffset. Centred lines move 3 px left while the
     * scroll bar shows, and drawing stops early if lines is shorter than rowCount.
     */
    public final void drawList()
    {
        if (lines != null && lines.length != 0)
        {
            fillColorRect(centerX - (listWidth >> 1), listY, listWidth, listHeight, 16777215);
            boolean centered = true;
            int lineIndex = scrollOffset;

            for(int row = 0; row < Math.min(rowCount - scrollOffset, visibleRows); ++row)
            {
                if (lines.length <= lineIndex)
                    return;

                if (screenType == 10 || screenType == 5 || useSaved)
                    centered = false;
                if (centered)
                    drawText(lines[lineIndex], centerX + (rowCount > visibleRows ? -3 : 0), itemY + row * 15, 1, 7040429);
                else
                    drawText(lines[lineIndex], centerX - (listWidth >> 1) + 4, itemY + row * 15, 0, 7040429);
                ++lineIndex;
            }

        }
    }

    public final void drawOptions()
    {
        // Buttons are drawn only while this screen is game.parent.
        if (game.parent != this)
            return;
        // The two extra items sit in the bottom corners, under the keys '*' and '#' that open them.
        if (starItem >= 0)
            drawShadowText("*" + menuLabels[starItem], 4, screenHeight - 24, 0, 1, 16777215, 4802901);
        if (poundItem >= 0)
            drawShadowText("#" + menuLabels[poundItem], screenWidth - 4, screenHeight - 24, 2, 1, 16777215, 4802901);
        // Buttons sit 27 px above the bottom of a framed box or 31 px above the bottom of a page.
        // Label ids above 15 (other than 80) move to screenHeight - 18 as shadow text.
        int buttonY = top + height - (selected ? 27 : 31);
        if (selectedItem != 80 && selectedItem > 15 && defaultItem > 15)
            buttonY = screenHeight - 18;
        if (selectedItem < 0 || defaultItem < 0)
            return;
        // Equal ids draw a single button. Different ids draw a pair with
        // selectedItem on the left and defaultItem on the right. The highlight follows
        // currentOption, which left and right set to one of the two ids.
        if (selectedItem == defaultItem)
        {
            if (screenType == 7)
            {
                // The result screen has a fixed button bar at y 187.
                fillColorRect(centerX - 105, 187, 210, 20, 6974048);
                fillColorRect(centerX - 30, 189, 61, 16, 16777215);
                drawTextInBox(menuLabels[selectedItem], centerX, 189, 1, 6974048, 16);
            }
            else if (selectedItem > 15 && defaultItem > 15)
                drawShadowText(menuLabels[selectedItem], centerX, buttonY - 6, 1, 1, 16777215, 4802901);
            else
            {
                drawFramedRect(centerX - 30, buttonY, 61, 20);
                drawTextInBox(menuLabels[selectedItem], centerX, buttonY, 1, 16777215, 20);
            }
        } else
        {
            // Distance from the centre to each of the two buttons.
            int spread = selected ? 37 : 55;
            if (screenType == 7)
            {
                fillColorRect(centerX - 105, 187, 210, 20, 6974048);
                fillColorRect(centerX - 31, 189, 61, 16, 16777215);
                drawTextInBox("\u786e\u8ba4", centerX, 189, 1, 6974048, 16);
            } else if (selectedItem == 80)
            {
                // Pair 80 is drawn plain with no highlight; in text dialog 1, keys 1 and 2 choose
                // it (see onKeyEvent).
                drawText(menuLabels[selectedItem], centerX - spread, buttonY - 1, 1, 14567853);
                drawText(menuLabels[defaultItem], centerX + spread, buttonY - 1, 1, 14567853);
            } else
            {
                drawFramedRect(centerX + (currentOption == selectedItem ? -spread : spread) - 31, buttonY - 3, 61, 20);
                if (useSaved)
                    drawText("\u7528\u4e0a\u9762\u7684\u5185\u5bb9\u767b\u5f55\u5417?", centerX, buttonY - 29, 1, 16777215);
                drawText(menuLabels[selectedItem], centerX - spread, buttonY, 1, currentOption == selectedItem ? 16777215 : 14567853);
                drawText(menuLabels[defaultItem], centerX + spread, buttonY, 1, currentOption == defaultItem ? 16777215 : 14567853);
            }
        }
    }

    /**
     * Price pickers. In mode 2 options 0 to 2 map to fixed pairs (500/500, 1500/1000, 3500/2000),
     * and any other option shows 0 and 0. In mode 3 option n shows level n + 1 at 100 each; for
     * example, option 4 gives level 5 for 500.
     */
    public final void drawPrice()
    {
        if (screenType != 2 && screenType != 3)
            return;
        int hearts = 0;
        int price = 0;
        String topLine;
        String bottomLine;
        if (screenType == 2)
        {
            switch(currentOption)
            {
                case 0:
                    hearts = 500;
                    price = 500;
                    break;

                case 1:
                    hearts = 1500;
                    price = 1000;
                    break;

                case 2:
                    hearts = 3500;
                    price = 2000;
                    break;

                default:
                    break;
            }

            StringBuffer heartText = new StringBuffer(String.valueOf(hearts));
            heartText.append(" \u5fc3");
            topLine = heartText.toString();
            StringBuffer priceText = new StringBuffer(String.valueOf(price));
            priceText.append(" \u5143");
            bottomLine = priceText.toString();
        } else
        {
            int charmLevel = currentOption + 1;
            int cost = charmLevel * 100;
            StringBuffer charmText = new StringBuffer("\u9b45\u529b ");
            charmText.append(charmLevel);
            topLine = charmText.toString();
            StringBuffer costText = new StringBuffer(String.valueOf(cost));
            costText.append("\u5fc3");
            bottomLine = costText.toString();
        }

        int topY = top + 45;
        int bottomY = top + 77;
        fillColorRect(centerX - 81, topY, 162, 31, 16777215);
        fillColorRect(centerX - 81, bottomY, 162, 15, 16777215);
        drawTextInBox(topLine, centerX, topY, 1, 7171499, 31);
        drawText(bottomLine, centerX, bottomY, 1, 7171499);
    }

    /**
     * Board body for mode 7 (result), 12 (list) and 9 (ranking page); every other mode returns at
     * once.
     */
    public final void drawBoard()
    {
        if (screenType != 9 && screenType != 12 && screenType != 7)
            return;
        if (screenType == 7)
        {
            // Result: the stage label, the saved score for the stage, and the first three values
            // of computeLevelStats(stage + 1).
            fillColorRect(centerX - 72, 62, 144, 20, 11974315);
            fillColorRect(centerX - 54, 64, 108, 16, 16777215);
            drawTextInBox(menuLabels[levelData.stage], centerX, 64, 1, 0, 16);
            int rowY = 87;

            for(int row = 0; row < 4; ++row)
            {
                fillColorRect(centerX - 105, rowY, 210, 20, 11974315);
                fillColorRect(centerX - 44, rowY + 2, 147, 16, 16777215);
                rowY += 25;
            }

            drawTextInBox("\u73b0\u5728", centerX - 73, 89, 1, 0, 16);
            drawTextInBox(String.valueOf(levelData.savedScore[levelData.stage]), centerX + 95, 89, 2, 0, 16);
            int[] ranks = computeLevelStats(levelData.stage + 1);
            int rankY = 114;

            for(int rank = 0; rank < 3; ++rank)
            {
                StringBuffer rankText = new StringBuffer("\u7b2c");
                rankText.append(rank + 1).append("\u540d");
                drawTextInBox(rankText.toString(), centerX - 73, rankY, 1, 0, 16);
                drawTextInBox(String.valueOf(ranks[rank]), centerX + 95, rankY, 2, 0, 16);
                rankY += 25;
            }
            return;
        }

        // Rows narrow when the scroll bar takes the right edge.
        int rowWidth = rowCount > visibleRows ? 142 : 151;
        byte[] faceA = new byte[8];
        byte[] faceB = new byte[8];
        if (screenType == 12)
        {
            if (rowOffsets == null || data == null)
                return;
            drawText(menuLabels[menuId], centerX, top + 9, 1, 16777215);
            fillColorRect(centerX - 108, top + 27, 216, 19, 11880877);
            StringBuffer totalText = new StringBuffer("\u603b ");
            totalText.append(SocketClient.readInt(data, 11)).append("\u4e2a");
            drawTextInBox(totalText.toString(), centerX, top + 27, 1, 16777215, 19);
            int boxY = top + 49;
            fillColorRect(centerX - 108, boxY, 216, 167, 11946669);
            int entryWidth = rowCount > visibleRows ? 201 : 210;
            int index = scrollOffset;
            int rowY = boxY + 2;

            // Each list row is 33 px tall. It shows the entry's number, the name at +25, and a
            // level line built from the first two bytes of the entry's first 8-byte block.
            for(int row = 0; row < Math.min(rowCount, visibleRows); ++row)
            {
                fillColorRect(centerX - 105, rowY, entryWidth, 31, cursor2 == index ? 14343678 : 9540009);
                fillColorRect(centerX - 85, rowY, 61, 31, 16777215);
                fillColorRect(centerX - 22, rowY + 16, entryWidth - 86, 15, 16777215);
                System.arraycopy(data, rowOffsets[index] + 37, faceA, 0, 8);
                System.arraycopy(data, rowOffsets[index] + 45, faceB, 0, 8);
                panel.drawCouple(centerX - 85, rowY, faceA, faceB);
                drawTextInBox(new StringBuffer().append(index + 1).toString(), centerX - 95, rowY, 1, 0, 31);
                drawText(SocketClient.readString(data, rowOffsets[index] + 25, 12), centerX - 168 + entryWidth, rowY, 1, 0);
                // The level name table holds two sets of ten; a first byte of 2 selects the second
                // set.
                drawText(new StringBuffer(String.valueOf(10 - faceA[1])).append(".").append(ShopScreen.levelNames[(faceA[0] == 2 ? 10 : 0) + faceA[1]]).toString(), centerX - 168 + entryWidth, rowY + 16, 1, 0);
                ++index;
                rowY += 33;
            }
            return;
        }

        if (rowOffsets != null && data != null)
        {
            // Ranking header: the label comes from the board code in data[2], and the values at
            // offsets 3 and 7 fill the player's frame.
            drawText(menuLabels[boardLabel(data[2])], centerX, top + 9, 1, 16777215);
            int frameY;
            int gap;
            int listTop;
            if (menuId == 43)
            {
                frameY = top + 61;
                drawFrame(frameY, cursor2 == 0 ? 14408703 : 9736877);
                fillColorRect(centerX - 105, frameY + 2, 210, 15, cursor2 == 0 ? 14408703 : 9736877);
                // Menu 43 adds a count (offset 11) and a total (offset 15) above the frame, which
                // pushes the frame and list down.
                drawText(new StringBuffer("\u4edf\u6a21 ").append(SocketClient.readInt(data, 11)).append("\u540d").toString(), centerX, top + 29, 0);
                int total = SocketClient.readInt(data, 15);
                if (currentOption == 1)
                {
                    drawText(new StringBuffer("\u603b\u5206  ").append(total).append("P").toString(), centerX, top + 44, 0);
                } else
                {
                    // Splits the total into groups of 10^8 and 10^4, each followed by its unit
                    // character. For example, 123456789 gives 1, 2345 and 6789, and empty leading
                    // groups are left out.
                    int hundredMillions = total / 100000000;
                    int tenThousands = (total - hundredMillions * 100000000) / 10000;
                    String rest = String.valueOf(total - hundredMillions * 100000000 - tenThousands * 10000);
                    String amount = String.valueOf(rest) + "\u4e07";
                    if (tenThousands > 0)
                        amount = String.valueOf(tenThousands) + "\u5104" + amount;
                    if (hundredMillions > 0)
                        amount = String.valueOf(hundredMillions) + "\u5146" + amount;
                    drawText("\u603b\u5206  " + amount, centerX, top + 44, 0);
                }
                panel.drawCouple(centerX - 105, frameY + 18, levelData.appearance, levelData.partnerAppearance);
                gap = 1;
                listTop = frameY + 57;
                fillColorRect(centerX - 108, listTop, 216, 97, 11946669);
            } else
            {
                gap = 2;
                frameY = top + 27;
                drawFrame(frameY, cursor2 == 0 ? 14408703 : 9736877);
                fillColorRect(centerX - 105, frameY + 2, 210, 15, cursor2 == 0 ? 14408703 : 9736877);
                listTop = frameY + 55;
                fillColorRect(centerX - 108, listTop, 216, 134, 11946669);
                panel.drawCouple(centerX - 105, frameY + 18, levelData.appearance, levelData.partnerAppearance);
            }

            // Options 3 and above stay locked until resources.isHiddenUnlocked(option - 3) is
            // true; a locked board shows two lines instead of the player's values.
            if (currentOption >= 3 && !resources.isHiddenUnlocked(currentOption - 3))
            {
                fillColorRect(centerX - 108, frameY, 216, 51, 16749311);
                drawText("\u6253\u5f00\u6e38\u620f\u540e", centerX, frameY + 2, 1, 12076544);
                drawText("\u53ef\u4ee5\u767b\u5f55\u6392\u884c", centerX, frameY + 18, 1, 12076544);
            } else
            {
                drawText(new StringBuffer(String.valueOf(SocketClient.readInt(data, 3))).append("\u7b49").toString(), centerX - 83, frameY + 2, 1, 0);
                if (levelData.status == 1)
                    drawText(levelData.loverName, centerX + 43, frameY + 18, 1, 0);
                else
                    drawText(levelData.playerNick, centerX + 43, frameY + 18, 1, 0);
                drawText(new StringBuffer(String.valueOf(SocketClient.readInt(data, 7))).append(currentOption >= 2 ? "" : "P").toString(), centerX + 43, frameY + 34, 1, 0);
            }

            int index = scrollOffset;

            // Draws up to visibleRows - 1 entries below the frame, since the frame takes one row.
            // Row y is listTop + 31 * row + gap * (row + 1); with gap 2, row 1 is at listTop + 35.
            // An entry's position is at +53 and its value at +57, and "P" is added only for
            // options 0 and 1.
            for(int row = 0; row < Math.min(rowCount - 1, visibleRows - 1); ++row)
            {
                int scoreOffset = rowOffsets[index] + 53;
                int rowY = listTop + 31 * row + gap * (row + 1);
                fillColorRect(centerX - 46, rowY, rowWidth, 31, cursor2 == index + 1 ? 14343678 : 9540009);
                fillColorRect(centerX - 105, rowY, 61, 31, 16777215);
                fillColorRect(centerX - 42, rowY + 16, rowWidth - 6, 15, 16777215);
                drawText(new StringBuffer(String.valueOf(SocketClient.readInt(data, scoreOffset))).append("\u7b49").toString(), centerX - 40, rowY, 0, 0);
                drawText(SocketClient.readString(data, rowOffsets[index] + 25, 12), centerX - 54 + rowWidth, rowY, 2, 0);
                System.arraycopy(data, rowOffsets[index] + 37, faceA, 0, 8);
                System.arraycopy(data, rowOffsets[index] + 45, faceB, 0, 8);
                panel.drawCouple(centerX - 105, rowY, faceA, faceB);
                drawText(new StringBuffer(String.valueOf(SocketClient.readInt(data, scoreOffset + 4))).append(currentOption >= 2 ? "" : "P").toString(), centerX - 54 + rowWidth, rowY + 16, 2, 0);
                ++index;
            }

            return;
        }

        // Without loaded rows, options 3 and above show the board label and a centred notice;
        // lower options draw nothing.
        if (currentOption < 3)
            return;
        drawText(menuLabels[currentOption - 3], centerX, top + 10, 16777215);
        drawText("\u6ca1\u6709\u767b\u5f55\u7684\u6392\u884c\uff01", centerX, centerY, 1, 16777215);
    }

    public final int boardLabel(int code)
    {
        int icon = 0;
        // This maps a board code back to a label index: 11..16 give 0..5, 10 gives 7, 100 gives 6,
        // and any other code gives 0. So boardLabel(mapOption(o)) is o - 3 for o in 3..8.
        if (code > 10 && code < 17)
            icon = code - 11;
        else if (code == 10)
            icon = 7;
        else if (code == 100)
            icon = 6;
        return icon;
    }

    /**
     * Turns an option index into the code sent with request 106: 0 stays 0, 1 becomes 100, 2 to 9
     * become 10 to 17, and any other value passes through unchanged.
     */
    public final int mapOption(int option)
    {
        if (option >= 2 && option <= 9)
            option += 8;
        else if (option == 1)
            option = 100;
        return option;
    }

    public final void drawSettings()
    {
        // Settings rows are 45 px apart from top+42. The arrows follow the focused row and sit
        // lower on the last row, whose buttons have no caption box above them.
        if (screenType == 6)
        {
            for(int row = 0; row < rowCount; ++row)
            {
                int rowY = top + 42 + row * 45;
                if (cursor2 == row)
                {
                    anchorY = rowY + 13;
                    if (cursor2 == rowCount - 1)
                        anchorY = rowY + 22;
                }
                // The test is true when the row's bit is clear, which lights the left choice; for
                // example, flags 5 (binary 101) lights the right choice on rows 0 and 2.
                drawRow(rowY, (flags & 1 << row) >> row == 0, cursor2 == row, row);
            }

        }
    }

    /**
     * A setting row (all but the last) gets a caption and a 41 px box with one side always lit,
     * from its flag bit. The last row lights a side only while focused, from currentOption. A
     * focused row is drawn wider, 196 px instead of 170.
     */
    public final void drawRow(int y, boolean firstChosen, boolean focused, int row)
    {
        String[] captions = new String[]{"\u6211\u7684\u6027\u522b", "\u6587\u5b57", "\u968f\u673a\ud478\uc564"};
        String[] leftLabels = new String[]{"\u5973", "\u6536\u4fe1", "\u5141\u8bb8", "\u50a8\u5b58"};
        String[] rightLabels = new String[]{"\u7537", "\u62d2\u7edd", "\u62d2\u7edd", "\u51fa\u53bb"};
        int leftColor = 0;
        boolean isSetting = row < rowCount - 1;
        int halfWidth = focused ? 98 : 85;
        if (isSetting)
            fillColorRect(centerX - halfWidth, y, halfWidth << 1, 41, 11946411);
        else
            fillColorRect(centerX - halfWidth, y + 17, halfWidth << 1, 22, 11946411);
        if (isSetting)
        {
            fillColorRect(centerX - 72, y + 3, 144, 16, focused ? 16777215 : 14408703);
            drawTextInBox(captions[row], centerX, y + 3, 1, 0, 16);
        }
        int choiceY = isSetting ? y + 22 : y + 20;
        if (isSetting)
            leftColor = firstChosen ? 16758527 : 9605803;
        else if (focused && currentOption == 0)
            leftColor = 16758527;
        if (leftColor != 0)
            fillColorRect(centerX - 72, choiceY, 70, 16, leftColor);
        drawText(leftLabels[row], centerX - 37, choiceY, 1, 0);
        int rightColor = 0;
        if (isSetting)
            rightColor = !firstChosen ? 16758527 : 9605803;
        else if (focused && currentOption == 1)
            rightColor = 16758527;
        if (rightColor != 0)
            fillColorRect(centerX + 2, choiceY, 70, 16, rightColor);
        drawText(rightLabels[row], centerX + 37, choiceY, 1, 0);
    }

    /**
     * Rebuilds flags from bits 0 to rowCount - 2, flipping the bit of the given row; any higher
     * bit is dropped. For example, flags 5 with row 1 gives 7. The last row instead flips
     * currentOption between its two choices.
     */
    public final void toggleFlag(int row)
    {
        int result = 0;
        if (row < rowCount - 1)
        {
            for(int bit = 0; bit < rowCount - 1; ++bit)
            {
                int value = (flags & 1 << bit) >> bit & 1;
                if (row == bit)
                    value ^= 1;
                result |= value << bit;
            }

            flags = (byte) result;
        } else
        {
            currentOption ^= 1;
        }
    }

    /**
     * Player frame: a 51 px box with a 61 by 31 figure slot and two label and value lines at y+18
     * and y+34; color tints the label cells.
     */
    public final void drawFrame(int y, int color)
    {
        fillColorRect(centerX - 108, y, 216, 51, 11946411);
        fillColorRect(centerX - 105, y + 18, 61, 31, 16777215);
        fillColorRect(centerX - 9, y + 18, 114, 15, 16777215);
        fillColorRect(centerX - 9, y + 34, 114, 15, 16777215);
        fillColorRect(centerX - 42, y + 18, 35, 15, color);
        fillColorRect(centerX - 42, y + 34, 35, 15, color);
    }

    /**
     * Profile for mode 10. Menu 41 shows the player's own data from levelData, and any other menu
     * shows the partner reply. The lower box shows the caption in name and, for options other than
     * 0, score rows.
     */
    public final void drawDetail(boolean refresh)
    {
        if (screenType != 10)
            return;
        if (menuId != 41 && partner == null)
            return;
        int frameY = top + 39;
        int boxY;
        if (menuId == 41)
        {
            StringBuffer owner = new StringBuffer(String.valueOf(levelData.playerNick));
            owner.append("\u5148\u751f");
            drawText(owner.toString(), centerX, top + 9, 1, 16777215);
            drawFrame(frameY, 14408703);
            if (levelData.status == 1)
            {
                StringBuffer lover = new StringBuffer("\u604b\u4eba\u540d\uff1a");
                lover.append(levelData.loverName);
                drawText(lover.toString(), centerX, top + 40, 1, 16702207);
            } else
            {
                drawText("\uff08\ud478\uc564\u6ca1\u6709\uff09", centerX, top + 40, 1, 16702207);
            }
            panel.drawCouple(centerX - 105, frameY + 18, levelData.appearance, levelData.partnerAppearance);
            StringBuffer levelText = new StringBuffer(String.valueOf(10 - levelData.level));
            levelText.append(".").append(ShopScreen.levelNames[(levelData.appearance[0] == 2 ? 10 : 0) + levelData.level]);
            drawText(levelText.toString(), centerX - 4, frameY + 18, 0, 0);
            StringBuffer scoreText = new StringBuffer(String.valueOf(levelData.charm));
            scoreText.append("P");
            drawText(scoreText.toString(), centerX - 4, frameY + 34, 0, 0);
            boxY = top + 99;
        } else
        {
            frameY = top + 30;
            drawFrame(frameY, 14408703);
            if (partner.partnerFlag == 1)
            {
                StringBuffer lover = new StringBuffer("\u604b\u4eba\u540d\uff1a");
                lover.append(new String(partner.subText));
                drawText(lover.toString(), centerX, top + 31, 1, 16702207);
                // The code[7] flag decides which of the two byte arrays is passed first to
                // drawCouple and which supplies the level-name set.
                panel.drawCouple(centerX - 105, frameY + 18, partner.code[7] == 1 ? partner.code : partner.extra, partner.code[7] == 1 ? partner.extra : partner.code);
            } else
            {
                panel.drawCouple(centerX - 105, frameY + 18, partner.code, partner.extra);
                drawText("\uff08\u6ca1\u6709\ud478\uc564\uff09", centerX, top + 31, 1, 16702207);
            }
            StringBuffer levelText = new StringBuffer(String.valueOf(10 - partner.level));
            levelText.append(".").append(ShopScreen.levelNames[((partner.code[7] == 1 ? partner.code[0] : partner.extra[0]) == 2 ? 10 : 0) + partner.level]);
            drawText(levelText.toString(), centerX - 4, frameY + 18, 0, 0);
            StringBuffer home = new StringBuffer(String.valueOf(new String(partner.text)));
            home.append("\u7684\u5bb6");
            drawText(home.toString(), centerX, top + 9, 1, 16777215);
            StringBuffer sizeText = new StringBuffer(String.valueOf(partner.charm));
            sizeText.append("P");
            drawText(sizeText.toString(), centerX - 4, frameY + 34, 0, 0);
            boxY = top + 88;
        }

        bufferGraphics.setColor(0);
        drawText("\u7b49\u7ea7", centerX - 11, frameY + 18, 2, 0);
        drawText("\u9b45\u529b", centerX - 11, frameY + 34, 2, 0);
        fillColorRect(centerX - 108, boxY, 216, 111, 11946411);
        fillColorRect(centerX - 51, boxY + 4, 102, 15, 16777215);
        if (name != null)
            drawText(name, centerX, boxY + 4, 1, 0);
        if (menuId != 41)
        {
            StringBuffer notes = new StringBuffer("\u7559\u8a00  ");
            notes.append(partner.notesToday).append("/ ").append(partner.noteCount);
            drawText(notes.toString(), centerX + 105, top + 204, 2, 11862189);
            StringBuffer visits = new StringBuffer("\u8bbf\u95ee ");
            visits.append(partner.visitsToday).append("/ ").append(partner.visitCount);
            drawText(visits.toString(), centerX - 109, top + 204, 0, 11862189);
        }
        // Option 0 is the one-liner, drawn by drawList from the lines that advance set.
        if (currentOption == 0)
            return;
        int[] scores;
        if (menuId == 41)
        {
            // Own profile: option n lists the first three values of computeLevelStats(n - 2); mask
            // 508 allows only options 2 to 8.
            scores = computeLevelStats(currentOption - 2);
            int rowY = boxY + 30;

            for(int rank = 0; rank < 3; ++rank)
            {
                fillColorRect(centerX - 104, rowY, 208, 20, 14408703);
                fillColorRect(centerX - 44, rowY + 2, 144, 16, 16777215);
                StringBuffer rankText = new StringBuffer(String.valueOf(rank + 1));
                rankText.append("\u7b49");
                drawText(rankText.toString(), centerX - 75, rowY + 2, 1, 0);
                StringBuffer pointText = new StringBuffer(String.valueOf(scores[rank]));
                pointText.append("\u5206");
                drawText(pointText.toString(), centerX + 92, rowY + 3, 2, 0);
                rowY += 21;
            }
        } else
        {
            if (partner.status == 1)
            {
                // For a partner with status 1, the scores shown are the player's own. Stage 1..6
                // takes the larger of the stored best and the count, and index 0 is the sum of the
                // six.
                scores = new int[7];
                scores[0] = 0;

                for(int stage = 1; stage < 7; ++stage)
                    scores[stage] = Math.max(levelData.highScores[stage][0], levelData.savedScore[stage - 1]);

                for(int stage = 1; stage < 7; ++stage)
                    scores[0] += scores[stage];
            } else
            {
                scores = partner.slotValues;
            }

            // Seven rows, four visible, scrolling one at a time. Row 0 takes label 7 and row k
            // takes label k - 1.
            int index = scrollOffset;
            int rowY = boxY + 24;

            for(int row = 0; row < Math.min(rowCount - scrollOffset, visibleRows); ++row)
            {
                fillColorRect(centerX - 104, rowY, 201, 20, 14408703);
                fillColorRect(centerX - 44, rowY + 2, 137, 16, 16777215);
                int labelIndex = index == 0 ? 7 : index - 1;
                drawText(menuLabels[labelIndex], centerX - 99, rowY + 2, 0, 0);
                StringBuffer pointText = new StringBuffer(String.valueOf(scores[index]));
                pointText.append(" \u5206");
                drawText(pointText.toString(), centerX + 92, rowY + 3, 2, 0);
                ++index;
                rowY += 21;
            }

        }
    }

    /**
     * Level change card for mode 8. It compares the reply with levelData, which works because
     * reset commits the reply's values to levelData only when the screen closes.
     */
    public final void drawMessage()
    {
        if (screenType != 8)
            return;
        int charmDiff = ServerSyncTask.incomingReply.charm - levelData.charm;
        int levelDiff = ServerSyncTask.incomingReply.level - levelData.level;
        int rowY = top + 29;
        fillColorRect(centerX - 30, rowY, 61, 31, 16777215);
        rowY += 33;
        fillColorRect(centerX - 81, rowY, 162, 15, 16777215);
        drawText(String.valueOf(10 - ServerSyncTask.incomingReply.level) + "." + ShopScreen.levelNames[((ServerSyncTask.incomingReply.code[7] == 1 ? ServerSyncTask.incomingReply.code[0] : ServerSyncTask.incomingReply.extra[0]) == 2 ? 10 : 0) + ServerSyncTask.incomingReply.level], centerX, rowY, 1, 7171499);
        rowY += 16;
        fillColorRect(centerX - 81, rowY, 162, 15, 16777215);
        StringBuffer charmText = new StringBuffer("\u9b45\u529b : ");
        // The sign is "+" only for a positive difference, so an unchanged value shows "-0".
        charmText.append(ServerSyncTask.incomingReply.charm).append("P").append("(").append(charmDiff > 0 ? "+" : "-").append(Math.abs(charmDiff)).append(")");
        drawText(charmText.toString(), centerX, rowY, 1, 7171499);
        rowY += 16;
        fillColorRect(centerX - 81, rowY, 162, 32, 16777215);
        // Shift binds looser than minus, so this centres the text in a 30 px band; for example,
        // textHeight 16 gives rowY + 7.
        int textY = rowY + (30 - textHeight >> 1);
        if (levelDiff != 0)
        {
            StringBuffer itemText = new StringBuffer("\u521d\u671f\u7269\u54c1\u6570 ");
            itemText.append(levelDiff > 0 ? "\u4e0a\u5347\uff01" : "\u51cf\u5c11..");
            drawText(itemText.toString(), centerX, textY, 1, 14380373);
        }
        panel.drawCouple(centerX - 30, top + 29, levelData.appearance, levelData.partnerAppearance);
    }

    /**
     * Address list (mode 11): rows 17 px apart from top+68, with the focused row in white; rows
     * narrow while the scroll bar shows.
     */
    public final void drawAddress()
    {
        if (screenType != 11)
            return;
        int rowWidth = rowCount > visibleRows ? 155 : 162;
        drawText("\u5730\u5740", centerX, top + 9, 1, 16777215);
        fillColorRect(centerX - 85, top + 39, 170, 171, 11946411);
        fillColorRect(centerX - 51, top + 43, 102, 15, 16777215);
        int rowY = top + 68;
        int index = scrollOffset;

        for(int row = 0; row < Math.min(rowCount, visibleRows); ++row)
        {
            fillColorRect(centerX - 81, rowY, rowWidth, 15, index == cursor2 ? 16777215 : 11908607);
            ++index;
            rowY += 17;
        }

    }

    /**
     * anchorWidth is the gap between the two 11 px sprites; for example, 130 puts them at centerX
     * - 76 and centerX + 65.
     */
    public final void drawArrows()
    {
        if (anchorY != -1)
        {
            drawSprite(arrowImage, centerX - (anchorWidth >> 1) - 11, anchorY, 0, 0, 11, 16);
            drawSprite(arrowImage, centerX + (anchorWidth >> 1), anchorY, 10, 0, 11, 16);
        }

    }

    /**
     * The range is set again on every paint because rowCount changes between pages. reset nulls
     * scrollBar, hence the null test.
     */
    public final void drawScroll()
    {
        if (visibleRows < rowCount && scrollBar != null)
        {
            scrollBar.setRange(rowCount, visibleRows, false);
            scrollBar.paint(scrollOffset);
        }

    }

    /**
     * Modes 5 and 7 paint their own panels, so no page box is drawn for them.
     */
    public final void drawBackground()
    {
        if (screenType == 5 || screenType == 7)
            ;
        else
        {
            drawBox(top, height);
        }
    }

    /**
     * Needs the dialog2 that setDialog(true, ...) creates.
     */
    public final void drawPanel()
    {
        dialog2.draw();
        fillColorRect(centerX - 85, top + 5, 170, height - 42, 14567853);
        fillColorRect(centerX - 57, top + 6, 120, 20, 16777215);
    }

    /**
     * Closes the screen. Mode 8 first commits the reply's level and charm to levelData, then every
     * reference is dropped and popScreen runs. Steps that still need data or partner afterwards
     * copy the values into locals before calling this.
     */
    public final void reset()
    {
        if (screenType == 8)
        {
            levelData.level = ServerSyncTask.incomingReply.level;
            levelData.charm = ServerSyncTask.incomingReply.charm;
        }
        paused = false;
        if (lines != null)
        {
            for(int line = 0; line < lines.length; ++line)
                lines[line] = null;

            lines = null;
        }

        rowOffsets = null;
        data = null;
        name = null;
        suffix = null;
        title = null;
        text = null;
        partner = null;
        panel = null;
        scrollBar = null;
        dialog2 = null;
        arrowImage = null;
        popScreen();
    }

    /**
     * Key handling: -1 or '2' (50) moves up, -2 or '8' (56) down, -3 or '4' (52) left, -4 or '6'
     * (54) right; -5, '5' (53) and -6 fire; -7 backs out. Branches that close or hand off return
     * early; every other key ends in a repaint unless paused.
     */
    public final void onKeyEvent(int key)
    {
        redrawParent = false;
        if (screenType == 7)
            redrawParent = true;
        if (key == KEY_STAR && starItem >= 0 || key == KEY_POUND && poundItem >= 0)
        {
            openItem(key == KEY_STAR ? starItem : poundItem);
            return;
        }
        // Paged text with button pair 80: key '1' reports 100, '2' reports 101 and -7 reports -1,
        // while up and down page by visibleRows. Any non-zero parent.cursor closes the screen, so
        // the parent's cursor has to be 0 beforehand for paging to keep it open.
        if (screenType == 1 && selectedItem == 80)
        {
            if (key == 49)
                parent.cursor = 100;
            else if (key == 50)
                parent.cursor = 101;
            else if (key == -7)
                parent.cursor = -1;
            else if (key == -1)
                scrollOffset = Math.max(0, scrollOffset - visibleRows);
            else if (key == -2 && rowCount > visibleRows && scrollOffset < rowCount - visibleRows)
                scrollOffset += visibleRows;
            if (parent.cursor != 0)
            {
                reset();
                return;
            }

            if (!paused)
            {
                onFocusChanged(redrawParent);
                repaintAll();
            }
            return;
        }

        if (key == -3 || key == 52)
        {
            // With options, left cycles backward (the settings page toggles the focused row
            // instead). If advance replaced the screen, nothing more runs. In two-button mode left
            // focuses the left id.
            if (optionCount > 0)
            {
                scrollOffset = 0;
                if (screenType == 6)
                    toggleFlag(cursor2);
                else
                    currentOption = cycleIndex(currentOption, optionCount, false);
                if (advance(false))
                    return;
            } else if (selectedItem >= 0 && defaultItem >= 0)
                currentOption = selectedItem;
        } else if (key == -4 || key == 54)
        {
            // Mirror of left: cycles forward, or focuses the right button's id.
            if (optionCount > 0)
            {
                scrollOffset = 0;
                if (screenType == 6)
                    toggleFlag(cursor2);
                else
                    currentOption = cycleIndex(currentOption, optionCount, true);
                if (advance(true))
                    return;
            } else if (selectedItem >= 0 && defaultItem >= 0)
                currentOption = defaultItem;
        } else if (key == -1 || key == 50)
        {
            // On a ranking page, up from the first entry (cursor2 1) loads the previous ten when
            // the first entry's position at +53 is not 1; for example, a page starting at 11
            // requests from 1.
            if (screenType == 9 && cursor2 == 1 && SocketClient.readInt(data, rowOffsets[0] + 53) != 1)
            {
                // at the top of a ranking page: load the previous page
                ServerSyncTask.playerName = "";
                sequence = 56;
                showEffect(true, 106, partnerId, mapOption(currentOption), SocketClient.readInt(data, rowOffsets[0] + 53) - 10);
            } else if (rowCount > 0)
            {
                // The address list wraps from the top row to the last one.
                if (screenType == 11 && cursor2 == 0)
                {
                    cursor2 = rowCount - 1;
                    scrollOffset = Math.max(0, rowCount - visibleRows);
                } else
                {
                    cursor2 = Math.max(0, cursor2 - 1);
                }
            }

            if (screenType == 9)
            {
                // On a ranking page the list shows entries from scrollOffset and row cursor2 is
                // entry cursor2 - 1, so reaching scrollOffset means the focus left the top. Text
                // pages move by a whole page, except the profile's score rows (mode 10, option 1),
                // which move by one.
                if (cursor2 <= scrollOffset)
                    scrollOffset = Math.max(0, scrollOffset - 1);
            } else if (screenType != 12 && screenType != 11)
            {
                if (screenType == 10 && currentOption == 1)
                {
                    scrollOffset = Math.max(0, scrollOffset - 1);
                } else
                {
                    scrollOffset = Math.max(0, scrollOffset - visibleRows);
                }
            } else if (cursor2 < scrollOffset)
                scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (key == -2 || key == 56)
        {
            if (rowCount > 0)
            {
                // Down from the tenth entry, the last of a full page, requests the next page
                // unless that entry's position at +53 equals the total at offset 11; for example,
                // position 20 of 35 requests from 21.
                if (screenType == 9 && cursor2 == 10 && SocketClient.readInt(data, rowOffsets[cursor2 - 1] + 53) != SocketClient.readInt(data, 11))
                {
                    // at the bottom of a ranking page: load the next page
                    ServerSyncTask.playerName = "";
                    sequence = 57;
                    showEffect(true, 106, partnerId, mapOption(currentOption), SocketClient.readInt(data, rowOffsets[cursor2 - 1] + 53) + 1);
                } else if (screenType == 11 && cursor2 == rowCount - 1)
                {
                    cursor2 = 0;
                    scrollOffset = 0;
                } else
                {
                    cursor2 = Math.min(rowCount - 1, cursor2 + 1);
                }
            }
            // Lists scroll one row once the focus passes the last visible row; text pages and the
            // profile's score rows scroll as on the way up.
            if (rowCount > visibleRows)
            {
                if (screenType != 9 && screenType != 12 && screenType != 11)
                {
                    if (screenType == 10 && currentOption == 1)
                    {
                        if (scrollOffset < rowCount - visibleRows)
                            ++scrollOffset;
                    } else if (scrollOffset < rowCount - visibleRows)
                        scrollOffset += visibleRows;
                } else if (cursor2 >= visibleRows + scrollOffset)
                    scrollOffset = Math.min(rowCount - visibleRows, scrollOffset + 1);
            }
        } else if (key == -5 || key == 53 || key == -6)
        {
            // A single button's id selects the action: 16 opens a caption for the focused ranking
            // row, 19 and 20 report 100 plus the row or option, and 21 opens the action menu.
            if (selectedItem == defaultItem)
                switch(selectedItem)
                {
                    case 16:
                        {
                            String target;
                            // Row 0 is the player's own frame, so it uses the device's number;
                            // entry rows use the name at +1 of entry cursor2 - 1.
                            if (cursor2 == 0)
                                target = SocketClient.getPhoneNumber();
                            else
                                target = SocketClient.readString(data, rowOffsets[cursor2 - 1] + 1, 12);
                            showCaption(46, target);
                            paused = true;
                            return;
                        }

                    case 19:
                        parent.cursor = 100 + cursor2;
                        reset();
                        return;

                    case 20:
                        parent.cursor = 100 + currentOption;
                        reset();
                        return;

                    case 21:
                        openMenu();
                        return;

                    default:
                        break;
                }

            if (screenType != 6)
            {
                // Queued notices (state 900 and above) are shown before the screen reports back.
                if (resources.state >= 900)
                {
                    sequence = 43;
                    onUpdate();
                    return;
                }

                parent.cursor = 100;
                if (screenType == 1)
                    parent.cursor += currentOption == selectedItem ? 0 : 1;
                // The price pickers (2, 3) and the result dialog (7) report 100 plus the option.
                if (screenType == 2 || screenType == 3 || screenType == 7)
                    parent.cursor += currentOption;
                if (codeId == 178)
                    parent.cursor = -1;
                reset();
                return;
            }

            // On the last settings row, the first choice saves: the old flags go to savedFlags,
            // the new ones go in at once, and request 142 follows (step 26). The other choice asks
            // first if anything changed.
            if (cursor2 == 3)
            {
                if (currentOption == 0)
                {
                    savedFlags = levelData.playerFlags;
                    levelData.playerFlags &= 0;
                    levelData.playerFlags |= flags;
                    sequence = 26;
                    showEffectBasic(true, 142);
                    return;
                }

                if (flags != levelData.playerFlags)
                {
                    sequence = 27;
                    showPrompt(74, 14, 10, 11, null);
                    return;
                }

                reset();
                return;
            }

            // Fire on a setting row flips its flag, the same as left or right.
            toggleFlag(cursor2);
        } else if (key == -7)
        {
            // Back is ignored while menuId is 65.
            if (menuId == 65)
                return;
            if (screenType == 6)
            {
                if (flags != levelData.playerFlags)
                {
                    sequence = 27;
                    showPrompt(74, 14, 10, 11, null);
                    return;
                }

                reset();
                return;
            }

            if (screenType == 10)
            {
                // Leaving a profile whose reply has partnerFlag 1 offers the two reply texts again
                // (step 51) instead of closing. Otherwise the parent gets -1 when the screen has
                // no options and 100 when it has.
                if (menuId != 41 && partner != null && partner.partnerFlag == 1)
                {
                    sequence = 51;
                    busy = true;
                    pushScreen(new MenuDialog(this, 35, new String(ServerSyncTask.incomingReply.text), new String(ServerSyncTask.storedReply.text)));
                    return;
                }

                if (optionCount == 0)
                    parent.cursor = -1;
                else
                    parent.cursor = 100;
                reset();
                return;
            }

            if (resources.state >= 900)
            {
                sequence = 43;
                onUpdate();
                return;
            }

            parent.cursor = -1;
            reset();
            return;
        }

        if (!paused)
        {
            onFocusChanged(redrawParent);
            repaintAll();
        }
    }

    /**
     * Applies the content that depends on currentOption and returns true only when the screen was
     * replaced or a request was sent, so the key handler stops.
     */
    public final boolean advance(boolean forward)
    {
        if (screenType == 11)
            return false;
        if (screenType == 15 || screenType == 10)
        {
            // Profile: 9 options, narrowed by resultMask to 2 to 8 for the player's own profile
            // (508) or to 0 and 1 for others (3). The loop keeps cycling until the current
            // option's bit is set.
            optionCount = 9;
            if (menuId == 41)
            {
                resultMask = 508;
            } else
            {
                resultMask = 3;
            }

            // skip options that are not enabled in the mask
            while((resultMask & 1 << currentOption) == 0)
                if (forward)
                    currentOption = cycleIndex(currentOption, optionCount, true);
                else
                    currentOption = cycleIndex(currentOption, optionCount, false);

            if (currentOption == 0)
            {
                // Without a one-liner the text comes from message 137; both forms replace **** and
                // @@@@ with name and suffix before name becomes the caption.
                if (partner.oneLiner == null)
                {
                    lines = resources.getReplacedMessageLines(137, false, 193, "****", name, "@@@@", suffix);
                } else
                {
                    lines = resources.wrapReplacedText(new String(partner.oneLiner), false, 193, "****", name, "@@@@", suffix);
                }
                rowCount = lines.length;
                visibleRows = 5;
                setListBounds(210, 83, top + 111, top + 116);
                name = menuLabels[73];
                if (visibleRows < rowCount)
                {
                    scrollBar.setBackground(centerX + 96, top + 111, 9, 83, 11946411);
                    scrollBar.setBounds(centerX + 97, top + 111, 7, 83, 16683775);
                }
            } else
            {
                lines = null;
                // Options 1 and 2 take labels 6 and 7, and options 3 to 8 take labels 0 to 5.
                if (currentOption <= 2)
                    name = menuLabels[5 + currentOption];
                else
                    name = menuLabels[currentOption - 3];
                if (menuId != 41)
                {
                    // Another user's profile without slotValues has no scores to list, so the
                    // screen closes with message 85.
                    if (partner.slotValues == null)
                    {
                        reset();
                        showMessage(38, 85, 8, null, null);
                        return true;
                    }

                    name = "\u5206\u6570";
                    visibleRows = 4;
                    rowCount = 7;
                    scrollBar.setBounds(centerX + 99, top + 112, 7, 83, 16683775);
                }
            }

            // The loader mode 15 becomes the profile view from here on.
            screenType = 10;
            onFocusChanged(true);
            repaintAll();
            return false;
        }

        if (screenType != 14 && screenType != 9)
        {
            // Note paging: forward moves to a lower page number and back to a higher one, each by
            // closing this page and opening a new child under the same parent.
            if (screenType == 16 || screenType == 5)
            {
                int page = SocketClient.readInt(data, 42);
                int total = SocketClient.readInt(data, 46);
                if (forward)
                {
                    if (page > 1)
                    {
                        int noteId = SocketClient.readInt(data, 1);
                        reset();
                        openChild(parent, noteId, 1);
                        return true;
                    }
                } else if (page < total)
                {
                    int noteId = SocketClient.readInt(data, 1);
                    reset();
                    openChild(parent, noteId, 2);
                    return true;
                }
            }

            return false;
        } else
        {
            // Ranking: skips options not in resultMask, then requests page 1 of that option's
            // board. The first argument of showEffect is true only for mode 14.
            while((resultMask & 1 << currentOption) == 0)
                if (forward)
                    currentOption = cycleIndex(currentOption, optionCount, true);
                else
                    currentOption = cycleIndex(currentOption, optionCount, false);

            paused = false;
            sequence = 2;
            ServerSyncTask.playerName = "";
            showEffect(screenType == 14, 106, partnerId, mapOption(currentOption), 1);
            return true;
        }
    }
}

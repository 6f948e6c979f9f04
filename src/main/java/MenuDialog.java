/**
 * Two-row choice box drawn over a parent GameCanvas3. init stores the two texts and the box size,
 * where mode 35 gets a larger box and a ShopScreen for a player card. onEnter builds the
 * ProgressBar frame and sets paused so that the next onExit redraws the box and clears busy. Key
 * events move selectedIndex or write the answer into parent2.cursor and pop the screen. Mode -1
 * instead draws labels looked up through itemCodes and reports an item code.
 */
public final class MenuDialog extends GameCanvas3
{
    public GameCanvas3 parent2 ;
    /**
     * Read only in mode -1: each row's slot into labelIndexes, and the value reported on confirm.
     */
    public byte[] itemCodes ;
    public String[] itemTexts ;
    public int mode ;
    public int itemCount ;
    public int top ;
    public int width ;
    public int itemHeight ;
    public ShopScreen avatarView ;
    public ProgressBar menuList ;
    /**
     * Starts true, so keys are dropped until the first onExit redraw clears it.
     */
    public boolean busy = true ;
    /**
     * Set when the mode 35 card finds no incoming subText; confirm then reports -1 whatever row is
     * selected.
     */
    public boolean infoShown ;
    public int selectedIndex ;
    /**
     * Maps label slots 0 to 11 to indexes into SocialScreen.menuLabels.
     */
    public static final byte[] labelIndexes = new byte[]{ 76 , 58 , 60 , 59 , 57 , 51 , 52 , 22 , 23 , 48 , 32 , 20 } ;

    public MenuDialog(GameCanvas3 parent , int mode, String caption, String second)
    {   this.parent2 = parent ;
        this.init(mode, caption, second) ;
        super.active = false ;
    }

    public final void init(int mode, String caption, String text2)
    {
        this.mode = mode ;
        this.itemCount = 2 ;
        this.itemTexts = new String[this.itemCount] ;
        this.itemTexts[0] = caption ;
        this.itemTexts[1] = text2 ;
        if(mode == 35) {
            this.width = 180 ;
            this.itemHeight = 122 ;
            this.avatarView = new ShopScreen(this) ;
        } else {
            this.width = 140 ;
            this.itemHeight = 82 ;
        }

        // Centres the box on y 145: the default 82-high box gets top 145 - 41 = 104, and mode 35
        // gets 145 - 61 = 84.
        this.top = 145 - (this.itemHeight >> 1) ;
    }

    public final void onEnter()
    {
        this.menuList = new ProgressBar(
            centerX - (this.width >> 1) ,
            this.top ,
            this.width ,
            this.itemHeight ,
            false) ;

        this.menuList.setPhase(2) ;
        this.menuList.setColors(11486799, 16758527, 14577069 , 0) ;
        // Flags a pending redraw that onExit consumes.
        super.paused = true ;
    }

    public final void onExit()
    {
        if(super.paused)
        {
            this.busy = true ;
            // Passing true makes the parent redraw first, so the box is painted over it.
            onFocusChanged(super.paused) ;
            super.paused = false ;
            this.repaintAll() ;
            this.busy = false ;
        }
    }

    public final void onFocusChanged(boolean isInfo)
    {
        if(isInfo)
        {
            parent2.onFocusChanged(true) ;
        }
        // Any mode other than -1 is also the menuLabels index of the title that drawInfo shows.
        if(this.mode == -1)
        {
            this.drawItems() ;
        }
        else
        {
            this.drawInfo() ;
        }
    }

    public final String labelFor(int labelIndex)
    {
        // Slots above 11 give an empty label, so such codes draw blank rows.
        if(labelIndex > 11)
        {
            return "" ;
        }
        else
        {
            return SocialScreen.menuLabels[labelIndexes[labelIndex]] ;
        }
    }

    public final void drawItems()
    {
        this.menuList.draw() ;
        // Rows start 13 below top and are 20 px apart; the selected row gets a frame and white
        // text.
        int rowY = top + 13 ;
        for(int row = 0 ; row < itemCount ;
            ++row , rowY += 20)
        {
            if(row == selectedIndex)
            {
                drawFramedRect(centerX - 61 , rowY , width - 20 , 20) ;
            }
            drawTextInBox(labelFor(itemCodes[row]) , centerX , rowY , 1 , row == selectedIndex ? 16777215 : 14567853 ,  20) ;
        }
    }

    public final void drawInfo()
    {
        int rowWidth = this.width - 20 ;
        int listTop = 31 ;
        this.menuList.draw() ;
        int temp;
        int row;
        if(this.mode == 35)
        {
            this.drawPlayerCard() ;
            // The player card fills the space above, so rows start 71 below top instead of 31.
            listTop = 71 ;
        }

        // The title backdrop is at least 78 wide, or bytes times charWidth plus 8: a 10-byte label
        // with charWidth 12 gives 128. getBytes uses the platform encoding, so a multibyte
        // character counts more than once.
        temp = Math.max(78, SocialScreen.menuLabels[this.mode].getBytes().length * charWidth + 8) ;
        fillColorRect(
            centerX - (temp >> 1) ,
            this.top + 8 , temp ,  16 , 16777215) ;
        drawTextInBox( SocialScreen.menuLabels[this.mode] ,
            centerX , this.top + 8 , 1 , 11880877 , 16) ;
        row = 0 ;
        // For the default box the two rows sit at top+31 and top+51, so the second ends at top+71,
        // 11 above the bottom.
        temp = this.top + listTop ;
        for(; row < this.itemCount ;
            ++ row , temp += 20)
        {
            if(row == this.selectedIndex)
            {
                drawFramedRect(
                    centerX - (rowWidth >> 1) ,
                    temp ,  rowWidth ,  20) ;
            }
            drawTextInBox(
                this.itemTexts[row] ,
                centerX ,
                temp ,
                1 ,
                row == this.selectedIndex? 16777215:14567853 ,
                20) ;
        }
    }

    public final void drawPlayerCard()
    {
        int y = top + 29;

        // Without an incoming subText only a notice box is drawn, and infoShown makes confirm
        // report -1.
        if(ServerSyncTask.incomingReply.subText == null)
        {
            fillColorRect(
                centerX - 81 ,
                y ,
                162 ,
                31 ,
                16758527) ;
            drawText("\ud478\uc564\u6389\u4e86" , centerX , y + 10 , 7171499) ;
            this.infoShown = true ;
        }
        else
        {
            fillColorRect(
                centerX - 85 ,
                top + 5 ,
                170 ,
                59 , 14370987) ;
            fillColorRect(
                centerX - 81 ,
                y , 61 ,
                31 , 16777215) ;
            // For each side, the reply's code array is passed when its byte 7 is 1, otherwise its
            // extra array.
            this.avatarView.drawCouple(
                centerX - 81 ,
                y ,
                ServerSyncTask.incomingReply.code[7]==1?
                    ServerSyncTask.incomingReply.code:
                    ServerSyncTask.incomingReply.extra,
                ServerSyncTask.storedReply.code[7]==1?
                    ServerSyncTask.storedReply.code:
                    ServerSyncTask.storedReply.extra) ;

            // The marker moves 16 px to the right when row 1 is selected.
            drawArrowIcon(selectedIndex == 0?
                centerX - 62:centerX - 46 ,
                y + 1 ,
                11880877) ;

            fillColorRect(
                centerX - 18 ,
                y ,
                99 , 15 , 16777215) ;

            drawTextInBox(
                new String(
                    ServerSyncTask.incomingReply.subText) ,
                centerX + 33 ,
                y , 1 , 7040429 , 15) ;

            // The second 15-px line shows partnerDays from the same incoming reply.
            y += 16 ;
            fillColorRect(
                centerX - 18 ,
                y , 99 , 15 , 16777215) ;

            drawTextInBox(
                "(プッキー恋人 "+ServerSyncTask.incomingReply.partnerDays +"日)",
                centerX + 33 ,
                y , 1 , 7040429 , 15) ;
        }
    }

    // small downward-pointing triangle
    public final void drawArrowIcon(int x , int y , int color)
    {
        bufferGraphics.setColor(color) ;
        bufferGraphics.drawLine(x , y , x + 7 , y) ;

        // Below the top edge, rows y+1 to y+4 span 8, 6, 4 and 2 px and narrow to the tip.
        for(int i = 0 ; i < 4 ; ++i)
        {
            bufferGraphics.drawLine(x + i ,
                y + i + 1 ,
                x + 7 - i ,
                y + i + 1) ;
        }

    }

    public final void onKeyDown(int keyCode)
    {
        // 255 is written to GameCanvas2.pendingKey on every key, including keys dropped while
        // busy.
        GameCanvas2.pendingKey = 255 ;
        if(!busy)
        {
            onKeyEvent(keyCode) ;
        }
    }

    public final void onKeyEvent(int keyCode)
    {
        // busy stays set after popScreen returns, so a closed box takes no further keys.
        busy = true ;
        switch(keyCode)
        {
           // 53 is the MIDP key code for 5; this key and -6 and -5 confirm.
           case 53 :
           case -6 :
           case -5 : {
                if(infoShown)
                {
                    parent2.cursor = -1 ;
                }
                else
                {
                    if(mode == -1)
                    {
                        // Mode -1 reports the row's item code, and other modes report the row
                        // index 0 or 1.
                        parent2.cursor = itemCodes[selectedIndex] ;
                    }
                    else
                    {
                        parent2.cursor = selectedIndex ;
                    }
                }
                popScreen() ;
                return ;
           }

           case -1 :
           case 50 : {
                selectedIndex = cycleIndex(selectedIndex , itemCount , false) ;
                break ;
           }

           case -2 :
           case 56 : {
                selectedIndex = cycleIndex(selectedIndex , itemCount , true) ;
                break ;
           }

           // -7 cancels and reports -1.
           case -7 :
           {
                parent2.cursor = -1 ;
                popScreen() ;
                return ;
           }
        }

        // false skips the parent redraw. busy clears only after the repaint, so keys during
        // drawing are dropped.
        onFocusChanged(false) ;
        repaintAll() ;
        busy = false ;
    }

    public final void onUpdate()
    {
        // Sets both flags so that the next onExit redraws the box and clears busy again.
        busy = true ;
        super.paused = true ;
    }
}

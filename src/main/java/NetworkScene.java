/**
 * Screen that runs one network request through the ServerSyncTask kept in resources.currentSound.
 * onEnter clears the error code and calls startSession, which may first prompt and then creates or
 * reconfigures the task. onExit is polled: it records an error in resources.state, or on a reply
 * loads payload into serverData and calls processResponse. processResponse handles rewardPending,
 * syncPending and fetchPending in that order to pick a dialog and a sequence stage. onUpdate
 * dispatches on that stage once the dialog closes, reading the answer from cursor. returnToMenu
 * turns parent.cursor into a pop, a retry or a message.
 */
public final class NetworkScene extends GameCanvas3
{
    /**
     * Sent as requestCode; it also decides which follow-up requests processResponse asks for.
     */
    public int code ;
    /**
     * cursor0 to cursor2 go to the task as constructor arguments and as zoneId, pendingX and
     * pendingY on reuse.
     */
    public int cursor0 ;
    public int cursor1 ;
    public int cursor2 ;
    /**
     * When true, the first startSession shows a connect prompt before any task is created.
     */
    public boolean askConnect ;
    /**
     * Set by returnToMenu for a retry; it suppresses the connect prompt and the acknowledged fetch
     * for code 106.
     */
    public boolean returning ;
    /**
     * Static and shared with onUpdate; byte 0 is the reply status tested throughout.
     */
    public static byte[] serverData ;

    public NetworkScene(GameCanvas3 superParent, boolean askConnect, int code, int cursor0)
    {
        super.parent = superParent ;

        this.askConnect = askConnect ;
        this.code = code ;
        this.cursor0 = cursor0 ;
        // -1 in cursor1 makes startSession use the three-argument ServerSyncTask constructor.
        this.cursor2 = -1 ;
        this.cursor1 = -1 ;
        this.returning = false ;
    }
    public NetworkScene(GameCanvas3 superParent, boolean askConnect , int code, int cursorA , int cursorB , int cursorC)
    {
        this(superParent, askConnect , code, cursorA) ;
        this.cursor1 = cursorB ;
        this.cursor2 = cursorC ;
    }

    public final void onEnter()
    {
        resources.stopSound() ;
        // Clears an error code left from before, so onExit does not end this screen at once.
        resources.state = 0 ;
        startSession(true) ;
    }

    //update
    public final void onUpdate()
    {

        // The stage is cleared before dispatch; a case that continues sets it again, and unlisted
        // stages do nothing.
        int stageTemp = this.sequence ;
        this.sequence = 0 ;
        switch(stageTemp)
        {
            case 1: {
                // Stage 1 answers the connect prompt: 100 proceeds with the parent redrawn
                // underneath, and any other answer reports -1 and pops.
                if(cursor == 100)
                {
                    parent.onFocusChanged(true) ;
                    startSession(false) ;
                    return ;
                }
                else
                {
                    parent.cursor = -1 ;
                    popScreen() ;
                    return ;
                }
            }

            case 2:
            {
                parent.cursor = -1 ;
                popScreen() ;
                return ;
            }

            case 3:
            {
                this.sequence = 12 ;
                // Message 22 + 93 = 115 opens a text entry with empty start text; stage 12 handles
                // the result.
                TextEntry.open(this, resources.getMessage(22 + 93), "", 6, false) ;
                return ;
            }

            case 4: // enter nick
            {
                this.sequence = 5 ;
                // A blank entry keeps the current nick.
                if(!resources.text.trim().equals(""))
                {
                    levelData.playerNick = resources.text.trim() ;
                }
                // Starts the chain of prompts answered in stages 5 to 8.
                showPrompt(65 , 23 , 14 , 15 , null) ;
                return ;
            }

            case 5:
            case 6:
            case 7:
            case 8:
            {
                // For example, answer 1 at stage 6 sets stage 4, and replaying case 4 shows the
                // stage-5 prompt again; at stage 5 it reaches case 3 and reopens the text entry.
                // cursor is reset first so the replay starts clean.
                if(cursor == 1)
                {
                    // step back to the previous stage
                    this.sequence = stageTemp - 2 ;
                    cursor = 0 ;
                    onUpdate() ;
                    return ;
                }
                else
                {
                    this.sequence = stageTemp + 1 ;
                }

                switch(stageTemp)
                {
                    case 5:
                    {
                        // Mask 126 clears bit 0 and bits 7 and up, then the answer's low bit fills
                        // bit 0; appearance[0] becomes 1 or 2.
                        levelData.playerFlags &= 126 ;
                        levelData.playerFlags |= (cursor&1) ;
                        levelData.appearance[0] = (byte)((cursor&1) + 1) ;
                        showPrompt(65 , 24 , 10 , 11 , null) ;
                        return ;
                    }

                    case 6:
                    {
                        // Mask 125 does the same for bit 1.
                        levelData.playerFlags &= 125 ;
                        levelData.playerFlags |= ((cursor&1) << 1) ;
                        showPrompt(65 , 25 , 10 , 11 , null) ;
                        return ;
                    }

                    case 7:
                    {
                        // Mask 123 does the same for bit 2.
                        levelData.playerFlags &= 123 ;
                        levelData.playerFlags |= ((cursor&1) << 2) ;
                        showMessage(65 , 26 , 8 , null , null) ;
                        return ;
                    }

                    case 8:
                    {
                        // Mask 63 keeps bits 0 to 5. The session is then rerun with a sync, and
                        // needReload switches to phase 4, which shows loading and leads to stage
                        // 13.
                        levelData.playerFlags &= 63 ;
                        startSession(false) ;
                        resources.currentSound.syncPending = true ;
                        if(resources.currentSound.needReload == true)
                        {
                            ServerSyncTask.phase = 4 ;
                        }
                        return ;
                    }
                }
            }

            // Stage 10 follows the acknowledged-fetch message and asks for another acknowledged
            // fetch.
            case 10:
            {
                startSession(false) ;
                ServerSyncTask syncTask = resources.currentSound ;
                resources.currentSound.waitingAck = true ;
                syncTask.fetchPending = true ;
                return ;
            }

            // Stage 11 asks for a plain fetch, whose reply is parsed as two strings.
            case 11: {
                startSession(false) ;
                resources.currentSound.fetchPending = true ;
                return ;
            }

            case 12: {
                // On -1, parent.cursor 104 makes returnToMenu report -1 and pop.
                if(cursor == -1)
                {    parent.cursor = 104 ;
                    returnToMenu() ;
                }
                else
                {
                    ServerSyncTask.phase = 2 ;
                    startSession(false) ;
                    resources.currentSound.syncPending = true ;
                }
                return ;
            }

            case 13: {

                // Code 100 goes back to the menu with the parent.cursor that onExit set; other
                // codes ask for an acknowledged fetch.
                if(this.code != 100)
                {
                    startSession(false) ;
                    ServerSyncTask syncTask = resources.currentSound ;
                    resources.currentSound.waitingAck = true ;
                    syncTask.fetchPending = true ;
                    return ;
                }
                else
                {  returnToMenu();
                    return ;
                }
            }

            case 14:
            {
                ServerSyncTask.resultOk = false ;
                parent.cursor = -1 ;
                popScreen() ;
                return ;
            }

            case 15:
            {
                // Stage 15 answers the status-2 prompt. Only status 2 with answer 100 goes to the
                // GiftScreen; otherwise stage 11 reruns a plain fetch.
                if( (serverData[0] != 2) || (cursor != 100) )	{
                    sequence = 11;
                    onUpdate();
                    return ;
                }
                returnToMenu() ;
                replaceScreen(new GiftScreen(6 , 2)) ;
                return ;
            }

        }
    }

    public final void drawWaitAnimation()
    {
        if(resources.currentSound == null)
        {
            return ;
        }
        // Animates while not connected, or while the task is neither idle nor has sentOnce set.
        if( !resources.currentSound.connected || (!resources.currentSound.idle && !resources.currentSound.sentOnce) )
        {
            drawAnimation() ;
        }
    }

    public final void onExit()
    {
        if(resources.currentSound != null)
        {
            // Each poll redraws the wait screen before the task flags are checked.
            onFocusChanged(false) ;
            repaintAll() ;

            // Error codes live in resources.state: 3 never started, 2 timed out, 4 cancelled by key; a
            // timeout overrides 3.
            if( !resources.currentSound.active && resources.state == 0 )
            {
                resources.state = 3 ;
            }
            // no reply within 15 seconds
            if( resources.currentSound.connected && resources.currentSound.lastSendTime < System.currentTimeMillis() - 15000 && !resources.currentSound.sentOnce )
            {
                resources.state = 2 ;
            }
            // A success returns here, so resources.state is not acted on in this call.
            if( resources.currentSound.connected && resources.currentSound.sentOnce && ServerSyncTask.resultOk == true )
            {
                // loadServerData returns true, so parent.cursor becomes 100 here.
                boolean flag1 = loadServerData() ;
                // Clearing sentOnce makes each reply handled only once.
                resources.currentSound.sentOnce = false ;
                resources.currentSound.waitStart = System.currentTimeMillis() ;
                parent.cursor = ( flag1?100 :101 ) ;
                processResponse() ;
                return ;
            }
        }


        // An error becomes parent.cursor 100 + state. For example, timeout state 2 gives 102,
        // which returnToMenu retries, and 4 gives 104, which pops with -1.
        if(resources.state != 0)
        {
            parent.cursor = 100 + resources.state ;
            returnToMenu() ;
            resources.state = 0 ;
        }
    }

    public final void onFocusChanged(boolean flag)
    {
        if( flag )
        {
            parent.onFocusChanged(true) ;
        }
        drawWaitAnimation() ;
    }


    public final boolean loadServerData()
    {
        // Keeps a reference to the task's payload array.
        serverData = resources.currentSound.payload;

        return true;
    }
    //send post
    public final void startSession(boolean entering)
    {
        if( resources.currentSound == null )
        {
            // Only the first call from onEnter with askConnect, and not during a retry, prompts;
            // stage 1 then handles the answer.
            if( entering && askConnect && !returning )
            {
                sequence = 1 ;
                showPrompt(62 , 10 , 10 , 11 , null) ;
                return ;
            }
            else
            {
                if( cursor1 == -1 )
                {
                    resources.currentSound = new ServerSyncTask(this , code , cursor0) ;
                }
                else
                {
                    resources.currentSound = new ServerSyncTask(this , code , cursor0 , cursor1 , cursor2) ;
                }
                // rewardPending makes processResponse treat the first reply as the main result.
                resources.currentSound.rewardPending = true ;
                configureSession() ;
                // configureSession cleared idle, so a new task has it set back before start().
                resources.currentSound.idle = true ;
                resources.currentSound.start() ;
                animFrame = 0 ;
                return ;
            }
        }
        // Yields until isBusy() turns false; only then are the task flags reset and the cursors
        // reapplied.
        while(resources.currentSound.isBusy())
        {
            sleepMillis(0l) ;
        }
        resources.currentSound.syncPending = false ;
        ServerSyncTask syncTask = resources.currentSound ;
        resources.currentSound.waitingAck = false ;
        syncTask.fetchPending = false ;
        // A reused task is given the same cursors again before being reconfigured.
        resources.currentSound.zoneId = cursor0 ;
        resources.currentSound.pendingX = cursor1 ;
        resources.currentSound.pendingY = cursor2 ;
        configureSession() ;
    }

    public final void configureSession()
    {
        resources.currentSound.requestCode = code ;
        // resultOk and sentOnce are cleared so onExit cannot take the previous reply as this
        // request's.
        ServerSyncTask.resultOk = false ;
        resources.currentSound.sentOnce = false ;
        resources.currentSound.idle = false ;
        resources.currentSound.sendPending = true ;  //data ready
        // Clearing resources.state drops any earlier error so it cannot end the new request in onExit.
        resources.state = 0 ;
        resources.currentSound.active = true ;
    }

    public final void onKeyEvent(int keyCode)
    {
        // -7 while connected sets state 4, which onExit turns into a -1 report and a pop; while
        // not connected the key is ignored.
        if(keyCode == -7){
            if(resources.currentSound != null)
            {
             if( resources.currentSound.connected == true )
                {
                    resources.state = 4 ;
                }
            }
        }
    }   //connect break


    public final void processResponse()
    {
        if( resources.currentSound.rewardPending )
        {
            resources.currentSound.rewardPending = false ;
            // A status other than 1 shows message 113 + status, for example 116 for status 3;
            // stage 14 then reports -1 and pops.
            if(serverData[0] != 1)
            {
                resources.releaseView() ;
                sequence = 14 ;
                showMessage(65 , 113+serverData[0] , 8 , null , null) ;
                return ;
            }
            // The session is rerun at once to carry the follow-up requests set below.
            startSession(false) ;
            // Codes 132, 138, 300 and 400 skip the sync request.
            // So does 142: the sync's 101 reply would put the stored settings back over the ones
            // it is about to save.
            if(this.code != 132)
            {
                if(this.code != 138)
                {
                    if(code != 300)
                    {
                        if(code != 400 && code != 142)
                        {
                            resources.currentSound.syncPending = true ;
                        }
                    }
                }
            }
            // An acknowledged fetch follows for code 108, or for code 106 with cursor0 below 2
            // unless retrying.
            if(((returning == false) && (this.code == 106 && cursor0 < 2)) || (this.code == 108))
            {
                ServerSyncTask syncTask = resources.currentSound ;
                resources.currentSound.waitingAck = true ;
                syncTask.fetchPending = true ;
            }
            if(this.code == 100)
            {
                // Code 100 clears the sendPending that startSession's configureSession just set.
                resources.currentSound.sendPending = false ;
            }

            returning = false ;
            return ;
        }

        if( resources.currentSound.syncPending )
        {
            // Phase 1 shows message 21, and stage 3 then opens the text entry.
            if(ServerSyncTask.phase == 1)
            {
                sequence = 3 ;
                showMessage(65 , 21 , 8 , null , null) ;
                return ;
            }
            else if( ServerSyncTask.phase != 2
                && ServerSyncTask.phase != 12 )
            {
                // Phases other than 2 and 12 either show loading for phase 4 or rerun the session.
                if( ServerSyncTask.phase == 4 )
                {
                    sequence = 13 ;
                    showLoading() ;
                    ServerSyncTask.phase = 0 ;
                }
                else
                {
                    startSession(false) ;
                }
                return ;
            }

            // Status 3 shows message 89 with an extra string and returns to the text entry through
            // stage 3.
            if(serverData[0] == 3 )
            {
                sequence = 3 ;
                showMessage(65 , 89 , 8 , "别名" , null) ;
                return ;
            }
            // Phase 2 goes on only with status 1; phase 12 goes on with any status except 3.
            if( ServerSyncTask.phase != 12 )
            {
                if(serverData[0] != 1)
                {
                    return ;
                }
            }
            // Case 4 runs straight away and stores the entered nick, and phase 3 is set after its
            // prompt opens.
            sequence = 4 ;
            onUpdate() ;
            ServerSyncTask.phase = 3 ;
            return ;
        }

        if( resources.currentSound.fetchPending )
        {
            if(resources.currentSound.waitingAck)
            {
                sequence = 10 ;
                // Message 29 for status 1, else 93, filled with readString over offsets 1 and 12
                // and readInt at offset 13.
                showMessage(66 , ((serverData[0] == 1)?29:93) , 8 , SocketClient.readString(serverData , 1 , 12) , (new StringBuffer()).append(SocketClient.readInt(serverData , 13)).toString()) ;
                // Status 1 adds to levelData.hearts capped at 99999, so 99990 plus 50 gives 99999;
                // status 2 adds to tickets uncapped.
                if(serverData[0] == 1)
                {    levelData.hearts = Math.min(99999 , levelData.hearts + SocketClient.readInt(serverData , 13)) ;    }
                else if(serverData[0] == 2)
                {
                    levelData.tickets += SocketClient.readInt(serverData , 13) ;       }
                return ;
            }
            else
            {
                sequence = 11 ;
                int tempFirst = 0 ;
                // two length-prefixed strings: title, then text
                byte[] amountBytes = new byte[serverData[1] & 255] ;
                System.arraycopy(serverData , 2 , amountBytes , 0 , amountBytes.length) ;
                tempFirst += 2 + amountBytes.length ;
                String nameString = new String(amountBytes) ;
                amountBytes = new byte[serverData[tempFirst ++] & 255] ;
                System.arraycopy(serverData , tempFirst , amountBytes , 0 , amountBytes.length) ;
                String textString = new String(amountBytes) ;
                // Status 2 becomes a named prompt with a question appended and is answered in
                // stage 15.
                if( this.serverData[0] == 2)
                {
                    sequence = 15 ;
                    showNamedPrompt(nameString ,
                        new StringBuffer(String.valueOf(textString)).append("|\u7528\ud478\uc564\u7684\u8239\u53bb\u7533\u8bf7\ud478\uc564\u5417\uff1f").toString() ,
                        10 , 11 ) ;
                    return ;
                }
                // Statuses 3 and 4 call markReady and append a second line before a plain named
                // message.
                if(this.serverData[0] == 3)
                {
                    markReady() ;
                    textString = new StringBuffer(String.valueOf(textString)).append("||\u8bf7\u5728\ud478\uc564\u8239\u7684\ud478\uc564\u60c5\u62a5\u83dc\u5355\u4e0a\u786e\u8ba4\uff01").toString() ;
                }
                else if(serverData[0] == 4)
                {
                    markReady() ;
                    textString = new StringBuffer(String.valueOf(textString)).append("||\u8bf7\u5728\ud478\uce5c\u5217\u8f66\u7684\ud478\uce5c\u4e0a\u786e\u8ba4\uff01").toString() ;
                }
                showNamedMessage(nameString , textString , 8 , null , null) ;
                return ;
            }
        }

        // Reached when no flag is set: phase 4 shows loading for stage 13, and otherwise the
        // screen returns.
        if( ServerSyncTask.phase == 4 )
        {
            sequence = 13 ;
            showLoading() ;
            ServerSyncTask.phase = 0 ;
            return ;
        }
        returnToMenu() ;
    }

    public final void returnToMenu()
    {
        System.out.println("SC.RET : " + parent.cursor) ;
        resources.unloadImages() ;
        // 100 is success: with a live task it stamps waitStart and pops, leaving 100 for the
        // parent. Without a task it shows message 11, and stage 2 then reports -1.
        if( parent.cursor == 100 )
        {
            if( resources.currentSound == null )
            {
                ServerSyncTask.resultOk = false ;
                resources.releaseView() ;
                sequence = 2 ;
                showMessage(63 , 11 , 8 , null , null) ;
                return ;
            }
            resources.currentSound.waitStart = System.currentTimeMillis() ;
            popScreen() ;
            return ;
        }
        else
        {
            resources.releaseView() ;
            ServerSyncTask.resultOk = false ;
        }
        // 102, a timeout, retries with returning set; startSession creates a task if none exists.
        if( parent.cursor == 102 )
        {
            returning = true ;
            startSession(false) ;
            return ;
        }
        if( parent.cursor == 104 )
        {
            parent.cursor = -1 ;
            popScreen() ;
            return ;
        }
        if( parent.cursor == 109 )
        {
            sequence = 2 ;
            showMessage(63 , 90 , 8 , null , null) ;
            return ;
        }
        // 101, 103 and any other code show message 11, and stage 2 then reports -1 and pops.
        sequence = 2 ;
        showMessage(63 , 11 , 8 , null , null) ;
    }
}

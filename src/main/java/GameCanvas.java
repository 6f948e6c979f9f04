/*
 * Provides shared services for the game: a numbered table of interface and tutorial texts, word
 * wrapping and marker substitution for them, sound playback through a lazily created SoundPlayer,
 * random-number helpers, bit tests on session flags, and persistence in the record store "fk5".
 * The constructor runs in a fixed order: it creates a fresh SessionState, reads resource "fx.d"
 * into resourceData and allocates the image slots, then loadSettings either restores the saved
 * record or calls resetGame when the store is empty. saveSettings and loadSettings must keep the
 * same field order: speedLevel, vibrate, timeLimit, then the session state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas {
    /**
     * Parent canvas from the constructor; used here only to load images by name.
     */
    public GameCanvas3 game;

    /**
     * Created on first need by triggerEvent, resetGame or loadSettings; stopSound tolerates it
     * still being null.
     */
    public SoundPlayer soundPlayer;

    /**
     * Released and cleared by releaseView.
     */
    public ServerSyncTask currentSound;

    public int state;


    /**
     * Set to 60 by resetGame and stored as the third int of the settings record.
     */
    public static int timeLimit;

    public int frameDelay = 60;

    /**
     * Filled by loadResources with as many bytes as the leading unsigned short of "fx.d" declares.
     */
    public static byte[] resourceData;

    public String text = "";

    /**
     * Two slots, allocated at the end of loadResources and filled lazily by loadImages.
     */
    public Image[] images;
    public Image heartIcon;

    public Image banner;

    public Image[] sprites;

    public static boolean paused = false;

    public static boolean initialized;

    /**
     * wrapText measures line widths with this font's charWidth.
     */
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Indexed by getMessage, getMessageLines and getReplacedMessageLines; empty entries still
     * occupy an index so later texts keep their numbers. Some texts hold runs such as **** and
     * @@@@ that getReplacedMessageLines can substitute when they are passed as markers.
     */
    public String[] messages = {
            "光标移动:方向键,2468\n光标操作:确认,5\n时间:＊\n炸弹:＃\n提示:0\n菜单,确认:左软键\n返回,暂停:右软键",

            "可爱的指导教练小奶嘴。会教你如何进行游戏，以及基本的按键操作。",

            "福是缠着一条红围巾的异行者，最喜欢极限运动。他可会独一无二的交叉移动方块。",

            "茜茜从来不将漂亮的脸蛋自魔镜前移开。但偶尔瞥出的高傲眼神，便会让方块自动向四面移去。这难道就是魔法的力量？",

            "猫龙既贪嘴又懒惰，但为人却很温柔，拥有着如此个性的他，却是一名最好的狙击手。他可以用枪击碎方块。但要记住子弹可是有数的哦！",

            "横冲直撞的雷可是个暴走族！成天驾驶着哈雷机车，手里挥舞着铁链，在街头呼啸而过。被它手中铁链索住的方块，可是会整排移动的。",

            "紫晶只要动一动手指便会洋溢出无穷的魅力。被她选中的方块通通变成绕指缠。",

            "嗨呀！嗨呀！想要游戏更有越。异行者，魔镜公主，暴走族，狙击手，绕指缠，多种游戏方式可以任意选择。",

            "在游戏里如果剩余时间不多的话，会自动发出警告！这时你如果拥有神奇的时钟道具，那么按下*键后，你会发现时间会回复很多哦。！\n（假如你拥有时钟的话）",

            "画面上出现‘无解’时，快快使用很强很暴力的炸弹啊！！保你一颗下去，什么土鸡瓦狗通通都强虏灰飞烟灭！\n（炸弹——居家必备）",

            "如果在游戏内，你很难找到可以组合的方块，那么别犹豫按下0键吧。你可是会看到闪闪发光可爱的提示哦！\n（要有提示才可以用哦）",

            "画面上没有能组合的方块了，假如没有炸弹的话，那么游戏就不能再玩了，呜呜呜…好可怜啊。",

            "",
            "看到那颗跳动着的心了吗，快快消去与‘他’相临的方块，好处可是有好多哦。",

            "",
            "排行可以看到本次的得分，和历史上前三名的成绩。",
            "每通过一关会得到十颗心的奖励。随着魅力的提高，时钟，炸弹，提示都会相应增加。",
            "",
            "选择角色开始游戏。",
            "选择角色开始游戏。",
            "继续玩上次存储的游戏。",
            "继续玩上次存储的游戏。",
            "谁才是最强的？",

            "",
            "",

            "",
            "",

            "朋友是越多越高兴！",
            "",
            "",

            "嗯~哼！本大少~奶嘴，要教导你开始游戏了哦。\n那么开始和本少，学习一下如何玩游戏吧。\n首先将那个闪闪发光的框框，用方向键控制移动吧。",

            "好！就是要移动到这儿~\n现在移动光标里面的方块。当3个以上方块横向组合的话就会消失哦。\n不相信我？那你按一下确认键试试看。",
            "赞！\n干得漂亮！",

            "现在要教你竖向组合。先移动框框到目标位置吧。",

            "嗯！还不错太笨，有点随我了~\n现在把方块位置移动下吧！3个以上相同的竖着连在一起的话，也会消失的。按确认键吧。",

            "很不错嘛~\n这么简单你都会啊！",

            "现在是最后一种组合方式！那就是~斜线组合！这可是除了‘福’外任何人都不会的超级华丽宇宙无乱的超绚技能哦！作为异行者的独有技能，很了不起吧！那就把框框移动过去吧。",

            "移动光标太简单对吧？那么，现在按确认键，让3个方块斜线排列吧。",

            "不错哦~\n斜线组合也学会了！已经学会了所有的组合啦~ ",

            "看到画面上特殊方块了吗？把与它相临的方块消去，就可能会得到时钟，提示，炸弹等道具。快按确认键！",

            "好棒！得到了时钟。想知道时钟有什么用？",

            "发生紧急情况！右边的时间槽里已经没有多少时间了！这个时候使用时钟的话，剩余时间便会变长。按*键使用时钟。",

            "赞！就是这样~",

            "怎么一开始就无解… \n如果没有可能再将方块进行组合，就叫做无解。唉！此情此景下，看来本少不出绝招不行了，按#键召唤炸弹大神吧。炸弹一出谁与争锋，这是谁曰的？记不清了~快使用炸弹，哼哼哈嘿！",

            "赞！炸弹就是要这么用才爽~",

            "隐藏角色需要用心来开启，打开过的隐藏角色越多，那么开启下一个角色时，需要心的数量就会增加。\n第一个隐藏角色需要\n500个心\n第二个隐藏角色需要\n1000个心\n第三个角色模型需要\n2000个心\n第四个隐藏角色需要\n4000个心",

            "开启人物吗？（需要心@@@@）开启下个隐藏角色时，需要更多的心要慎重选择哦。",

            "前面学过的横，竖，斜线组合还记得吗？也不要忘了危急的时候使用时钟，炸弹和提示。现在考验你的时候到了。消去15个方块吧。",

            "很好~那么就到此为止了！本少要回去喝奶了！",

            "先看奶嘴的游戏指导的话，游戏会更简单哦。",

            "每个角色都有自己的排名。",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "",

            "时间爆发时效果开或关设定。",
            "计时器效果关或开设定。",
            "设定获得特殊方块时在游戏产生的效果。没有获得特殊方块时无法设定。",
            "这就是迷人的异行者！手动操作:点击移动\n自动操作:自动移动。",
            "[这里到底应该写什么看到的告诉我]",
            "个人隐私！开启才能看到哦！",

            "难度调整可以得到更高的积分。",
            "fookie是你和恋人的好朋友！",

            "欢乐的时候使用吧。",

            "生气的时候使用吧。",

            "无聊的时候使用吧。",

            "恋爱的时候使用吧。",

            "忧愁的时候使用吧。",

            "会更显著。",

            "变得比现在更耀眼更帅气。",

            "每个角色都可以进行设置细节。",

            "想要使用所有的角色来玩游戏？嗯…偷偷的告诉你！被锁上的隐藏角色可以用心来开启，还等什么快快去收集啊！",

            "",

            "游戏中想通过当前关卡进入下一关，就必须消除一定数量的方块，随着关卡级别的升高，难度和奖励可是会同时增加哦！还有，选择不同角色进行游戏时，玩法也不一样哦。",

            "",

            "没有存储过游戏！",

            "已经存储过游戏。继续已保存的游戏？",

            "****见面了！现在可以玩新的游戏了！",

            "回到菜单。",

            "游戏结束。",

            "时间不够的时候按*键的话时间会变长的！（需要时钟）",

            "没有可以组合的方块时按#键使用炸弹的话方块会消失一部分。（需要炸弹）",

            "很难找到组合的时候按0的话会有提示,使用的话会提示可以组合的方块！（需要提示）",

            "复活的话收取100元.复活吗？",

            "连接网络。会产生通话费。要连接吗？",

            "连接伺服器失败。再连接或者是连系问事处。",

            "****需要充电~",

            "****充电已完成~！",

            "不保存变更的设定！退出吗？",

            "输入恋人的电话号码。",

            "将目前的****电话输入。\n（1~@@@@）",

            "心的个数有错误。",

            "给****心@@@@个做礼物。",

            "心不够！\n（需要心****个）\n数量不足的话需要从游戏中去获得哦。",

            "给****送礼物",

            "第一次连接！做一下简单的介绍~！",

            "[请输入别名~",

            "选择性别\n（在？？属性可以变更）",

            "从朋友那要接受和？？关联的SMS？\n（在？？属性可以变更）",

            "要容许？？申请？\n(在？？属性可以变更）",

            "辛苦了！\n做完了所有的介绍！]",

            "[没有****先生使用者。等一会排行时会得到礼物！",

            "请输入新的恋人名",

            "从****先生那得到了心@@@@个礼物。",

            "请输入新的别名。",

            "有？？或者 ？？的话可以见面！]",

            "[已经有？？了。之前的？？要断绝吗？",

            "断绝了？？。",

            "接受****的？？申请。恋人名叫@@@@~",

            "请输入新的恋人。",

            "没有接到的？？申请。]",

            "[储藏了新的****。",

            "还没有？？。",

            "在申请？？中。",

            "开启无限模式！",

            "？？申请完！\n（对方接受的话就成为？？）]",

            "[****要使用吗？\n（心@@@@个）",

            "变更的设定已储藏！",

            "请输入一句话！",

            "****先生不是使用者。",

            "移动****的@@@@~]",

            "[和****先生断绝？？关系吗？",

            "请输入接收人的电话号码。",

            "给****先生\n@@@@礼物。",

            "已经给****先生@@@@礼物了。",

            "断绝？？了\n（魅力减少）]",

            "[和****先生连接为？？！",

            "****先生以成为？？！",

            "移动到****先生的情报里吗？",

            "？？情报有变更~去？？船确认？？情报。",

            "和****先生成为了？？！]",

            "[已经购买****了。",

            "？？情报发生变化了~在？？列车的看？？里面确认吧！",

            "介绍给你****呀？？\n（心需要@@@@个)",

            "给你介绍工程师啊？",

            "****打开了！]",

            "[接收了一个？？申请！去？？船的？？接受申请的地方确认！",

            "请输入接收人的别名。",

            "请再输入一次。",

            "要和****先生断绝？？关系吗？",

            "请输入接收人的电话号码。（空格随机）]",

            "[请输入接收人的别名。（空格随机）",

            "有特别免费卷****个！如果使用特别免费卷的话到游戏结束为止可以想受特别形式。要使用免费卷吗？",

            "已经申请？？中。给别人申请？？的话之前的申请？？的会取消。要继续吗？",

            "****先生是没有的人。等一会登陆排行的话会变成？？！",

            "恋人名：****\n@@@@先生申请 ？？。]",

            "[要取消留言吗？",

            "心已经满了。",

            "不能给自己申请",

            "请输入要检索的****",

            "能错的排行。]",

            "[****的游戏可以用特别的形式玩。",

            "已经和****先生成为 ？？了在 ？？情报确认。",

            "登陆新的一句话。",

            "见到工程师了！可以调节游戏设定！",

            "复活了。时间,炸弹,提示物品各一个充上了。]",

            "[没有登陆的电话号码！",

            "没有拥有的****！",

            "特别免费卷有****个。",

            "断绝了？？。？？",

            "免费卷的个数有错误。]",

            "[给****礼物。\n(@@@@个）",

            "用？？？？ CLEAR获得了10个心~",

            "不能使用的****~",

            "非正常软件！连接已断。",

            "没有留言！]",

            "[留言被取消了。",

            "从****先生那得到了礼物特别免费卷！\n@@@@个礼物。",

            "有新的留言。",

            "留言了！",

            "****先生]",

            "没有****了！消掉心形方块的话可能得到。",

            "第一次优秀！优秀的话可以得到心。",

            "消去心形方块会获得心！心可以用来打开隐藏角色。",

            "不要因为心的数量少而失望.高级关卡中有机会得到更多的心。",

            "消除心形，会随机得到某种道具，或是增加心的数量。",

            "要使用物品的话需要心.要使用物品吗？",

            "不使用物品。",

            "****使用物品。",

            "子弹没剩多少了！子弹没有的话游戏就会结束。",

            "没有优惠卷.如果有特别优惠卷！游戏将进行15种特殊模式。",

            "[超过了？？？度。",

            "过24个小时之后特别免费劵形式会关闭！",

            "没有检索结果。",

            "有新的留言！",

            "要结束？？？？X吗？]",

            "开启****吗？",

            "]去见****的话句不能复活了没关系嘛？]",

            "]要实行？？？？X的话要追加下载。要连接吗？]",

            "[要下载新的版本才能使用。",

            "不适当的使用连接被拒绝.注意。",

            "储存数据被损伤。问吧。]",

            "进行中的一般模式会删除确定吗？",

            "在游戏里，有时会非常难找到可以组合的方块。这个时候‘提示’就会大显身手。",

            "那么，先给你一个提示。按0键试试效果吧。",

            "好样的！‘提示’使用成功~现在消除提示的方块吧。",

            "功夫啊！这么快就学会使用‘提示’了~",

            "怎么样，提示很厉害吧！",

            "现在只剩下心的说明了！还记得刚才说过消去心形会得到时钟,提示,炸弹等道具，另外也可以得到心吗？想不起来了！？",

            "诶~！",

            "对不起~我给不了你心。",

            "那只有在正式游戏中才能得到。",

            "积攒心可以打开其他的隐藏角色,",

            "所以心非常重要哦。",

            "好了~唠叨就到此为止。现在开始最后一关。",

            "为了速度最优化，请重新启动游戏。",

            "发行商\n示例发行\n工作室\n开发商\n示例开发\n工作室\n[示例软件工作室]\n网址：www.game.example\n客服邮箱：\nsupport@game.example\n客服电话：\n000-00000000 "
    };

    // 0 marks an index that triggerEvent ignores
    public static final byte[] validMask = {
            1, 1, 1, 1, 1, 1, 0, 1, 0, 1,
            1, 1, 1, 1, 1, 1, 1, 0, 1, 0,
            0, 1, 0, 0, 0, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 0,
    };


    /**
     * Plays sound number state. Index 9 returns before the mask lookup, and the mask has 53
     * entries, so state must lie in 0..52 or the lookup throws. For example, state 6 has mask 0
     * and plays nothing, while state 7 stops the current sound and then calls play(7, longPress).
     * A player is created here if none exists yet.
     */
    public final void triggerEvent(int state, boolean longPress) {
        if (state == 9) {
            return;
        }
        System.out.println(new StringBuffer("AAAAA:").append(state).toString());
        if (validMask[state] == 0) {
            return;
        }
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        stopSound();
        soundPlayer.play(state, longPress);
    }

    public final void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Vibration happens only when OptionsScreen.vibrate is 1.
     */
    public final void vibrate(int formerLevel, int targetLevel) {
        if (OptionsScreen.vibrate == 1) {
            FkFk5.instance.display.vibrate(targetLevel);
        }
    }


    /**
     * Takes the shared game Random and flips negative draws to their positive counterpart so
     * callers can use % and & directly.
     */
    public final int nextRandom() {
        int next = GameCanvas3.game.random.nextInt();
        if (next < 0) {
            next = -next;
        }
        return next;
    }

    /**
     * Gives a value from i up to but not including next. For example, i=2 and next=5 give
     * nextRandom()%3 in 0..2 plus 2, so 2..4. next must exceed i, because equal values divide by
     * zero.
     */
    public final int nextRandomInRange(int i, int next) {
        return nextRandom() % (next - i) + i;
    }

    /**
     * Because nextRandom is non-negative, a mask of 7 yields 0..7.
     */
    public final int nextRandomMasked(int mask) {
        return nextRandom() & mask;
    }

    /**
     * Tests one bit of levelData.mode; bit 2 checks mask 4. Java keeps only the low five bits of a
     * shift count, so bit 32 tests the same flag as bit 0.
     */
    public final boolean isHiddenUnlocked(int bit) {
        if ((GameCanvas3.levelData.mode & (1 << bit)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same bit test as isHiddenUnlocked, against levelData.savedMask.
     */
    public final boolean hasSavedStage(int bit) {
        if ((GameCanvas3.levelData.savedMask & (1 << bit)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing currentSound after release makes repeated calls do nothing.
     */
    public final void releaseView() {
        if (currentSound != null) {
            currentSound.release();
            currentSound = null;
        }
    }

    /**
     * Keys 11..16 map to 0..5 (13 gives 2), key 10 maps to 6, and every other key falls to 8, so 7
     * is never returned.
     */
    public final int mapKeyToIndex(int key) {
        if (key >= 11 && key < 17) {
            return key - 11;
        }
        if (key == 10) {
            return 6;
        }
        return 8;
    }

    /**
     * Loads only empty slots, so repeated calls do not reload images. It relies on loadResources
     * having allocated the array.
     */
    public final void loadImages() {
        if (this.images[0] == null) {
            this.images[0] = this.game.loadImage("97");
        }
        if (this.images[1] == null) {
            this.images[1] = this.game.loadImage("99");
        }
    }

    /**
     * Drops both references so the images can be collected; a later loadImages call reloads them.
     */
    public final void unloadImages() {
        if (this.images[0] != null) {
            this.images[0] = null;
        }
        if (this.images[1] != null) {
            this.images[1] = null;
        }
    }

    public final String getMessage(int messageIndex) {
        return this.messages[messageIndex];
    }

    /**
     * The wrap flag is not read; the text is always wrapped to maxWidth.
     */
    public final String[] getMessageLines(int type, boolean wrap, int maxWidth) {
        String msg = this.messages[type];
        return this.wrapText(msg, maxWidth);
    }

    /**
     * Splits on '\n' or a backslash and breaks before a non-space character once the measured
     * width plus a 5-pixel allowance reaches maxWidth. Spaces never force a break, so a line can
     * run past maxWidth with trailing spaces. Example with 6-pixel characters and maxWidth 20 for
     * "ABCD": A brings the width to 6, B to 12 and C to 18, then D sees 18+5>=20, closes "ABC" and
     * ends alone, giving ["ABC","D"]. The result always has at least one element.
     */
    public final String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer currentLine = new StringBuffer();
        int currentLineWidth = 0;

        // The last character is never measured because nothing follows it on its line.
        for (int textIndex = 0; textIndex < text.length(); textIndex++) {
            char ch = text.charAt(textIndex);
            if (ch == '\n' || ch == '\\') {
                lines.addElement(currentLine.toString());
                currentLine = new StringBuffer();
                currentLineWidth = 0;
            } else {
                if (currentLineWidth + 5 >= maxWidth && ch != ' ') {
                    lines.addElement(currentLine.toString());
                    currentLine = new StringBuffer();
                    currentLineWidth = 0;
                }

                // The final character closes the current line, also when a wrap just emptied it.
                // A one-character text is left to the fallback below.
                if (textIndex == text.length() - 1) {
                    if (textIndex != 0) {
                        currentLine.append(ch);
                        lines.addElement(currentLine.toString());
                    }
                } else {
                    currentLineWidth += this.font.charWidth(ch);
                    currentLine.append(ch);
                }
            }
        }

        // Covers empty and one-character texts, which the loop leaves without lines; each is
        // returned as a single line.
        if (lines.size() == 0) {
            lines.addElement(text);
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Like getMessageLines, wrap is not consulted.
     */
    public final String[] wrapTextLines(String text, boolean wrap, int maxWidth) {
        return this.wrapText(text, maxWidth);
    }

    /**
     * Replaces non-overlapping occurrences from left to right. Where a character equals the first
     * target character, the following characters are compared against the rest of the target, and
     * only a full count of target.length()-1 matches counts as a hit. Example: "give ****x" with
     * target "****" and replacement "AB" matches at the first '*', appends "AB", skips three
     * characters and continues at 'x', giving "give ABx". A target cut off at the end of the text
     * fails the bounds check and is copied as is. An empty target throws on charAt(0).
     */
    public final String replaceText(String text, String target, String replacement) {
        StringBuffer newStr = new StringBuffer();
        int partialMatch = 0;
        int matchFound = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int k;
            if (ch == target.charAt(0)) {
                for (k = 1; k < target.length(); k++) {
                    if (i + k < text.length() && text.charAt(i + k) == target.charAt(k)) {
                        partialMatch++;
                    }
                }

                // For a one-character target the required count is 0, so every occurrence of that
                // character is replaced.
                if (partialMatch == target.length() - 1) {
                    matchFound = 1;
                }

                if (matchFound != 0) {
                    partialMatch = 0;
                    matchFound = 0;
                    for (k = 0; k < replacement.length(); k++) {
                        newStr.append(replacement.charAt(k));
                    }
                    // Together with the loop's i++, this moves past the whole matched target.
                    i += target.length() - 1;
                } else {
                    // The counter must be cleared on a miss, or a partial count would carry into
                    // the next candidate.
                    partialMatch = 0;
                    newStr.append(ch);
                }
            } else {
                newStr.append(ch);
            }
        }
        return newStr.toString();
    }

    /**
     * Math.abs lets a negative type select the same entry as its positive value. marker1 is
     * substituted before marker2, so any marker2 that replacement1 introduces is replaced as well.
     * A marker is applied only when both it and its replacement are non-null.
     */
    public final String[] getReplacedMessageLines(int messageType, boolean wrap, int maxWidth, String marker1, String replacement1, String marker2, String replacement2) {
        String msg = this.messages[Math.abs(messageType)];
        if (marker1 != null && replacement1 != null) {
            msg = this.replaceText(msg, marker1, replacement1);
        }
        if (marker2 != null && replacement2 != null) {
            msg = this.replaceText(msg, marker2, replacement2);
        }
        return this.wrapText(msg, maxWidth);
    }

    /**
     * Same two-pass substitution as getReplacedMessageLines, applied to caller text instead of a
     * table entry.
     */
    public final String[] wrapReplacedText(String text, boolean wrap, int maxWidth, String marker1, String replacement1, String marker2, String replacement2) {
        if (marker1 != null && replacement1 != null) {
            text = this.replaceText(text, marker1, replacement1);
        }
        if (marker2 != null && replacement2 != null) {
            text = this.replaceText(text, marker2, replacement2);
        }

        return this.wrapText(text, maxWidth);
    }

    public GameCanvas(GameCanvas3 parentCanvas) {
        this.game = parentCanvas;

        // Must come first, because loadSettings reads into levelData and resetGame resets it.
        GameCanvas3.levelData = new SessionState();
        this.loadResources();
        this.loadSettings();

        // These assignments run after loadSettings, so speedLevel and vibrate read from the record
        // are replaced by 3 and 1.
        OptionsScreen.speedLevel = 3;
        OptionsScreen.vibrate = 1;
    }


    /**
     * Runs when no saved record exists. It sets defaults but writes nothing, so the record is
     * created only by saveSettings.
     */
    public final void resetGame() {
        try {
            if (this.soundPlayer == null) {
                this.soundPlayer = new SoundPlayer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        GameCanvas.timeLimit = 60;
        this.startSession();
    }

    public final void loadSettings() {
        try {
            // The true argument creates the store when it is missing. Record 1 is read because RMS
            // gives ID 1 to the first record added to a new store, and saveSettings adds exactly
            // that record.
            RecordStore store = RecordStore.openRecordStore("fk5", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream((new ByteArrayInputStream(store.getRecord(1))));
                // The read order must mirror saveSettings field for field, or every later value is
                // misread.
                OptionsScreen.speedLevel = in.readInt();
                OptionsScreen.vibrate = in.readInt();
                GameCanvas.timeLimit = in.readInt();
                GameCanvas3.levelData.readState(in);
            } else {
                this.resetGame();
            }
            store.closeRecordStore();

            if (this.soundPlayer == null) {
                this.soundPlayer = new SoundPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveSettings()

    {
        try {
            // The whole record is serialized into memory first so that it is written in a single
            // setRecord or addRecord call.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(buffer);
            dout.writeInt(OptionsScreen.speedLevel);
            dout.writeInt(OptionsScreen.vibrate);
            dout.writeInt(GameCanvas.timeLimit);
            GameCanvas3.levelData.writeState(dout);
            byte[] buf = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore("fk5", true);
            // Overwrites record 1 once it exists; otherwise the first addRecord creates it with ID
            // 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buf, 0, buf.length);
            } else {
                store.addRecord(buf, 0, buf.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    public final void loadResources() {
        try {
            // "fx.d" holds an unsigned 16-bit length followed by that many bytes. A missing
            // resource makes the first read fail with a NullPointerException, and a short file
            // makes readFully throw EOFException; both are caught here.
            DataInputStream in = new DataInputStream(this.openResource("fx"));
            int length = in.readUnsignedShort();
            resourceData = new byte[length];
            in.readFully(resourceData);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the image slots exist even when reading "fx.d" fails.
        this.images = new Image[2];
    }

    public final void startSession() {
        GameCanvas3.levelData.reset();
    }

    /**
     * Adds the ".d" suffix and resolves the name relative to this class. getResourceAsStream
     * returns null when the resource is absent.
     */
    public final InputStream openResource(String name) {
        return this.getClass().getResourceAsStream(name + ".d");
    }
}

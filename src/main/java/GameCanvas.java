/*
 * Runs a turn-based tactics game on an isometric 16 by 16 board, as one FullCanvas driven by two
 * fields, state and subState. paint draws the current screen and often moves state or subState on
 * itself, while keyPressed turns keys into changes to the same two fields, so each screen is a
 * chain of subState values visited one repaint at a time. A stage runs from loading and setupStage
 * through the story and stage menu (1600), the player's turn (300, 400, 500, 600), the enemy's
 * turn (1000, 1100, 1200, 1300) and the stage end (1500). Units live in a fixed array of fifteen
 * Stroke objects whose positions are mirrored as marks on the TileBoard map. Shared scratch fields
 * such as selection, choice and moveStep carry values between steps, and scenes are built in an
 * off-screen back buffer that drawBackBuffer copies to the screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Raw key codes are read directly in the handlers: -5 confirms and -7 cancels or steps back. -6
 * opens the pause menu during the player's turn and confirms in the title and pause menus. -1 and
 * -2 turn help pages and, with -10 and -11, move through the story menus. Board and menu movement
 * elsewhere goes through getGameAction.
 */
final class GameCanvas extends FullCanvas {

    /**
     * Display names indexed by a unit's general value. The same index picks its battle sprites
     * (general, +16, +32, +48) and its dialogue portrait (+74). Entries 13 to 15 are the bowmen,
     * foot soldiers and cavalry, and paintEnemyAttack gives general 13 the projectile animation.
     */
    public static final String[] generalNames = new String[]{
        " 甘 宁",
        " 孙 权",
        " 周 瑜",
        " 潘 璋",
        " 黄 祖",
        " 陈 就",
        " 邓 龙",
        " 曹 操",
        " 曹 洪",
        " 夏侯敦",
        " 刘 备",
        " 吕 布",
        " 关 羽",
        " 弓  兵",
        " 步  兵",
        " 骑 兵"
    };

    private SamKukji midlet;
    long startTime;
    boolean bufferPending = true;
    /**
     * The battle animations set this to 50 on moving frames and to 300 on the frame that applies
     * damage or on the one that ends a sequence.
     */
    public int waitTimer = 100;
    /**
     * Saved and restored together with state and subState around the pause menu. Screens set it to
     * true while they are being shown, and most moves into an animation or a new state set it back
     * to false.
     */
    public boolean redrawFlag = false;
    public boolean exitRequested;
    /**
     * Top-level screen code, switched on in paint and keyPressed. Negative values are boot images
     * and 17 to 58 are splash, title and loading. 100 and 200 build a stage, 300 to 600 are the
     * player's turn, 1000 to 1300 the enemy's turn, 1500 the stage end, 1600 the story and stage
     * menu, and 1700 the pause menu.
     */
    public int state;
    public boolean hidden;
    /**
     * Step within the current state. Many paint methods add one to it after each frame, so an
     * animation frame number is subState minus a base such as 240, 610, 710 or 810. A sequence
     * that wants the next screen to begin at 0 stores -1 so that the increment lands on 0.
     */
    private int subState;
    /**
     * Filled when the pause menu opens and read back when play resumes. The help screen also reads
     * it and returns to state 300 only when savedState is 300. The title and game-over paths reset
     * it to 0.
     */
    private int savedState;
    private int savedSubState;
    private boolean savedRedraw;
    /**
     * drawMap draws drawCount - 1 screen rows of rowCount cells each; setupStage sets these to 17
     * and 5.
     */
    private int drawCount;
    private int rowCount;
    /**
     * Fifteen units. Indexes 0 to 3 are the player's generals and the only ones saveGame stores.
     * In flags, bits 0 and 1 are 0 until the unit acts and 1 after. Bits 2 and 3 hold the side: 0
     * for the enemy, non-zero for the player. Bits 8 to 11 hold a class that moveRange checks
     * against 0x100 and attackRange against 0x300.
     */
    private Stroke[] units;
    private Graphics backGraphics;
    private Image backBuffer;
    public Image[] sprites;
    /**
     * Scratch value shared by several screens. It holds the yes or no row in the save and load
     * prompts, the unit under the cursor in move select, the loop index in the enemy's target
     * search, and the amount actually restored in paintHeal.
     */
    private int choice;
    /**
     * The board cell that toScreen places at screen point (57, 50). drawMap draws the cells around
     * it, and moveCursor shifts it by one when the cursor nears an edge.
     */
    private int viewX;
    private int viewY;
    private Graphics paintGraphics;
    int screenHeight;
    int screenWidth;
    private Image selectImage;
    private Image moveImage;
    private Image levelUpImage;
    private Image ringImage;
    private Image cursorImage;
    private Image[] effectImages;
    private Image[] iconImages;
    private Image[] tileImages;
    private Image[] attackImages;
    private Random random;
    /**
     * Results of the last toScreen call, read right after it; the next call overwrites both.
     */
    private int screenX;
    private int screenY;
    /**
     * Most-shared scratch field. It holds menu rows, the results of findDeadUnit and the unit
     * search in paintPlayerTurn, the skill count from drawSkillMenu, the last damage that the
     * battle frames print, and the enemy's step budget set by planEnemyMove. A later step often
     * reads what an earlier one left here, so any new use must not fall between such a pair.
     */
    private int selection;
    /**
     * The highlighted skill row in the skill menu, then the heal amount (50 or 100) handed to
     * paintHeal. paintEnemyTurn also uses it for distances.
     */
    private int moveStep;
    /**
     * Experience gained by a hit; in paintEnemyTurn it also holds the shortest distance found so
     * far.
     */
    private int tempValue;
    /**
     * Board of 16 by 16 cells. Each cell has a mark, read as the index of the unit standing on it
     * or -1, and a flag. drawMap and findPath read the flag: 1 and 2 pick highlight tiles, and 100
     * blocks movement.
     */
    private TileBoard map;
    /**
     * Only its x, y and visible fields are used. They hold the board cursor, and during an enemy
     * move they hold that enemy's destination.
     */
    private Stroke cursorUnit;
    private Image logoImage;
    private Image titleImage;
    private Image victoryImage;
    /**
     * Index of the unit acting now. Most board, battle and result code reads units[currentUnit].
     */
    private int currentUnit;
    private int targetUnit;
    private int packedStart;
    private Image gameOverImage;
    Image bootImage;
    /**
     * Scratch value. drawSkillMenu stores the acting unit's level here, the target screens store
     * the unit under the cursor, and paintEnemyMove stores planEnemyMove's answer.
     */
    private int level;
    /**
     * Counts the repeats of the multi-hit animations. The battle frames set it back to 0 on the
     * third pass, so it starts at 0 for the next attack.
     */
    private int replayCount;
    /**
     * Title menu row; keyPressed wraps it from 0 to menuMax, which is 2.
     */
    private int menuSelection;
    private int menuMax;
    private int helpPage;
    /**
     * Command chosen for the acting unit. For the player, 1 is wait, 2 attack and 3 skill,
     * matching drawCommandMenu. For enemies, 1 is move only, 2 a normal attack, and 4 or 5 a skill
     * attack; paintEnemyAttack maps these to animation kinds.
     */
    private int actionType;
    /**
     * Current stage, 1 to 4 during play. paintStageEnd raises it to 5 after the last win, and
     * paintStory shows that value as the ending.
     */
    private int stage;
    private byte firstActionDone;
    private Image splashImage;
    /**
     * Five pages. drawHelpPage prints entries 0 to 7 of a page, so each page needs at least eight
     * strings.
     */
    private final String[][] helpText;
    /**
     * Pairs of heading and subtitle that drawStageTitle reads at indexes 0, 2, 4, 6 and 8; the
     * last pair is the ending screen.
     */
    private final String[] stageNames;
    /**
     * drawDialog reads these two at a time, so each message is a pair of entries. Entries 0, 2 and
     * 4 are the stage-menu prompts for fight, save and load, and the story lines start at entry 6.
     */
    private final String[] dialogLines;
    /**
     * Three names per group. Unit 2 uses entries 3 to 5, unit 3 uses 6 to 8, and every other unit
     * uses 0 to 2. drawSkillMenu shows only as many rows as the unit has unlocked.
     */
    private final String[] skillNames;
    Image menuIndexImage;
    Image menuFrameImage;
    Sprite menuSprites;
    /**
     * Added to the back buffer's position in drawBackBuffer and passed to graphics.translate
     * before overlays are drawn; the constructor sets both to 0.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Row of the pause menu, 0 to 3, wrapped by keyPressed.
     */
    private int pauseSelection;

    /**
     * Outlines the strip from y 198 downward on the given graphics in a fixed colour. It then
     * draws tile images 5 and 6 onto the back buffer, on each side of x 64 to 114. Those two tiles
     * are loaded in paint's state 21, which must run before any board screen.
     */
    public final void drawBottomBar(Graphics graphics) {
        graphics.setColor(1141230);
        graphics.drawRect(0, 198, midlet.width, midlet.height);
        backGraphics.drawImage(tileImages[5], 64, 198, Graphics.TOP | Graphics.RIGHT);
        backGraphics.drawImage(tileImages[6], 114, 198, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Begins in state -888, whose paint shows the first boot image. The midlet supplies the width
     * and height used by the full-screen boxes. Only the logo and cursor images load here. If
     * either load throws, the catch skips every assignment after it, and state keeps its default
     * of 0.
     */
    public GameCanvas(SamKukji midlet) {
        replayCount = 0;
        firstActionDone = 0;
        splashImage = null;
        helpText = new String[][]{
            {
                "          1.游戏简介:",
                "游戏以三国时代吴国的发展为",
                "主线，配以超级搞笑的人物对",
                "白，在游戏过程中不但使玩家",
                "了解三国的的历史知识，也为",
                "玩家营造了活跃的游戏氛围。",
                "游戏采用斜45％战棋模式，全",
                "新的武将技，丰富的兵种。"
            },
            {
                "         2.按键操作 :",
                "方向键或数字2.4.6.8键:",
                "移动光标",
                "中间确定键:",
                "确定操作/对话",
                "右功能键:取消",
                "左功能键:菜单",
                "# 键:回合菜单 ",
                ""
            },
            {
                "          3.操作步骤:",
                "移动光标选择武将及行进",
                "路线,中间确定键确定,方",
                "向左右键或上键移动光标",
                "选择武将命令,按中间确定",
                "键显示可攻击的范围,选择",
                "待攻击的敌人后,按中间确",
                "定键执行。"
            },
            {
                "          4.游戏说明:",
                "游戏过程中通过战役,武将",
                "可以获得经验,经验达到100",
                "武将可提升一级,还可能学",
                "会新的特殊技能。在每关",
                "出战前选择读取,读取已保",
                "存的关卡;或选择存储,保",
                "存当前关卡。"
            },
            {
                "          5.客服信息:",
                "客服电话：(010)55500000",
                "Email:service@support.example",
                "",
                "",
                "",
                "",
                ""
            }
        };
        stageNames = new String[]{
            "第一关",
            "平定江东",
            "第二关",
            "讨伐黄祖",
            "第三关",
            "赤壁大战",
            "第四关",
            "吴的崛起",
            "游戏通关",
            "吴国百战胜 江东千日兴"
        };
        dialogLines = new String[]{
            "出战吗?",
            "",
            "储存吗?",
            "",
            "读取进度吗?",
            "",
            "伯符新亡，江东各",
            "处贼盛，若要攘外",
            "必先安内.",
            "",
            "我哥死的冤啊",
            "！！！！",
            "这个  这个我知",
            "道，所以要打贼",
            "先啊。",
            "",
            "行，这事听你的。",
            "你去办就是了。",
            "那不成，我一个人",
            "打不过他们。要不",
            "我早去了。",
            "",
            "。。。。。。原来",
            "是找我做坦克啊？",
            "放心吧，我会做个",
            "很称职的奶妈的！",
            "奶奶的，老子江东",
            "混了这么多年还没",
            "谁敢说巢灭俺们的",
            "，兄弟们上！",
            "老板，黄祖那边过",
            "来个二五仔叫什么",
            "甘什么的。",
            "",
            "叫甘宁。",
            "",
            "嗯对是叫甘宁。哟，",
            "小伙子挺机灵的。",
            "叫啥呀？",
            "",
            "叫甘宁。",
            "",
            "嗯，我知道了叫甘",
            "宁。你叫啥？",
            "我叫甘宁。",
            "",
            "你烦不烦啊？我知",
            "道你叫甘宁。哦，",
            "你就是甘宁啊？",
            "",
            "行了行了，黄祖就",
            "那么几个人，还要",
            "造反？你们两个去",
            "就成了。",
            "我是奶妈。",
            "",
            "行，我也去。",
            "",
            "海贼甘宁不得造次",
            "！来呀，将反贼拿",
            "下！",
            "",
            "老板，曹操那斯说",
            "是看上你的大乔（",
            "还有我的小乔）。",
            "往江东杀了过来。",
            "我晕！忍不了了！",
            "周瑜。。。。。",
            "我是负责加血的",
            "。。。。",
            "你咋知道我要说啥",
            "？甘宁、潘璋听令！",
            "是，老大！",
            "",
            "曹操老贼来抢你们",
            "的嫂子来了,你们",
            "答应吗？",
            "",
            "抢我们大家的嫂子",
            "，我们不答应。",
            "嘿嘿孙权你以为俺",
            "只看上了大小乔啊",
            "？我们这班弟兄还",
            "没老婆呢！兄弟们",
            "，为了我们的老婆",
            "上啊！",
            "老大！江东以外美",
            "女很多哦？",
            "真的吗？甘宁。",
            "",
            "嗯，是的老大。",
            "",
            "潘璋你怎么看？",
            "",
            "支持超女笔笔！",
            "",
            "兄弟们，冲啊！",
            ""
        };
        skillNames = new String[]{
            "三连击",
            "狂风斩",
            "青龙斩",
            "小补给",
            "大补给",
            "青龙斩",
            "三连射",
            "弩弓",
            "青龙斩"
        };
        menuSelection = 0;
        menuMax = 2;
        helpPage = 0;
        // Screen size is read once here and used for centring. Many panels use fixed pixel
        // positions instead, such as the 176-pixel-wide info bar.
        screenHeight = getHeight();
        screenWidth = getWidth();
        exitRequested = false;
        random = null;
        this.midlet = midlet;
        try {
            System.gc();
            logoImage = Image.createImage("/logo.png");
            cursorImage = Image.createImage("/p1.png");
            state = -888;
            subState = 0;
            stage = 1;
            offsetY = 0;
            offsetX = 0;
        } catch (IOException e) {
        }
    }

    /**
     * MIDP treats anchor 0 as top-left, so (x, y) is the image's top-left corner.
     */
    public final void drawImageAt(Graphics graphics, int x, int y, Image image) {
        graphics.drawImage(image, x, y, 0);
    }

    /**
     * Copies the whole back buffer to the given graphics at (offsetX, offsetY). Most screens
     * compose into backGraphics first and then call this to show the result.
     */
    private void drawBackBuffer(Graphics graphics) {
        graphics.drawImage(backBuffer, offsetX, offsetY, 0);
    }

    // Converts a map cell (relative to the view origin) to isometric screen coordinates.
    private void toScreen(int cellX, int cellY, int dx, int dy) {
        // Each step in x moves 19 pixels right and 10 down, and each step in y moves 19 left and
        // 10 down, so the view origin lands at (57, 50). For example, the cell one to the right of
        // the origin gives (76, 60) and the cell one below gives (38, 60). The results go to
        // screenX and screenY rather than being returned.
        cellX -= viewX;
        cellY -= viewY;
        screenX = 19 * (cellX + 4) - 19 * (cellY + 1) + dx;
        screenY = 10 * (cellX + 4) + 10 * (cellY + 1) + dy;
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Checks whether the record store exists by opening it without create. Any exception,
     * including the not-found one, counts as no save.
     */
    private boolean saveExists() {
        boolean exists = false;
        try {
            RecordStore.openRecordStore("samkukji2", false).closeRecordStore();
            exists = true;
        } catch (Exception e) {
        }
        return exists;
    }

    private void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A save is 10 bytes: stage, then levelExperience for units 0 to 3, each written high
            // byte first as 16 bits. Stage 2 becomes 00 02, and levelExperience 293 (level 1,
            // experience 37) becomes 01 25.
            out.write(stage >> 8);
            out.write(stage & 0xff);
            out.write(units[0].levelExperience >> 8);
            out.write(units[0].levelExperience & 0xff);
            out.write(units[1].levelExperience >> 8);
            out.write(units[1].levelExperience & 0xff);
            out.write(units[2].levelExperience >> 8);
            out.write(units[2].levelExperience & 0xff);
            out.write(units[3].levelExperience >> 8);
            out.write(units[3].levelExperience & 0xff);
            byte[] record = bytes.toByteArray();
            // An existing store already holds the save as record 1 and is overwritten. A new store
            // gets the save from addRecord, and MIDP gives the first record of a new store ID 1,
            // which is the ID that loadGame reads.
            if (saveExists()) {
                RecordStore store = RecordStore.openRecordStore("samkukji2", false);
                store.setRecord(1, record, 0, record.length);
                store.closeRecordStore();
            } else {
                RecordStore store = RecordStore.openRecordStore("samkukji2", true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        }
    }

    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("samkukji2", false);
            // readShort reads two bytes high first, matching the order saveGame writes, and
            // sign-extends them, so values up to 32767 come back unchanged.
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            stage = in.readShort();
            // The units must already exist. Paint's state 52 creates them, and every path into
            // this method comes after it.
            units[0].levelExperience = in.readShort();
            units[1].levelExperience = in.readShort();
            units[2].levelExperience = in.readShort();
            units[3].levelExperience = in.readShort();
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed load from the stage menu (state 1600), as with no save, goes back to that
            // menu and keeps the game; from the title it starts stage 1 through state 100.
            if (state == 1600) {
                subState = 103;
                return;
            }
            state = 100;
            subState = 0;
            return;
        }
        // Success goes to state 200, whose paint runs setupStage for the loaded stage without
        // resetting the levels just read.
        state = 200;
        subState = 0;
    }

    public final int randomRange(int low, int high) {
        // Random is created on first use. The result is low plus the remainder of a random int,
        // its sign bit cleared, divided by high - low; equal bounds give low. For example, low 3,
        // high 8 and a draw of 12 give 3 + 12 % 5 = 5.
        if (random == null) {
            random = new Random();
        }
        if (high == low) {
            return low;
        }
        int value = random.nextInt() >>> 1;
        // If high is below low, the divisor is negative, but Java's remainder takes the sign of
        // the dividend and stays non-negative. The result then runs from low upward; for example,
        // (5, 3) gives 5 or 6.
        value %= high - low;
        return value + low;
    }

    /**
     * Zero and negative values are negated, so 0 gives 0.
     */
    public final int abs(int value) {
        if (value <= 0) {
            return -value;
        }
        return value;
    }

    /**
     * Draws three layers: a blue interior inset by 2, a red outline inset by 1, and a black
     * outline on the given box.
     */
    private void drawMessageBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0, 192, 255);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * type picks a fixed size. 1 fills 95 by 54 with a 94-wide outline, 2 is 110 by 50, and 100
     * covers the whole screen and adds the confirm and back labels in the bottom corners. Any
     * other value gives 122 by 72.
     */
    private void drawMenuBox(Graphics graphics, int x, int y, int type) {
        if (type == 1) {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 95, 54);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 94, 54);
        } else if (type == 2) {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 110, 50);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 110, 50);
        } else if (type == 100) {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, midlet.width, midlet.height);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, midlet.width, midlet.height);
            graphics.setColor(255, 255, 0);
            graphics.drawString("确定", 0, midlet.height, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("返回", midlet.width, midlet.height, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            graphics.setColor(128, 160, 192);
            graphics.fillRect(x, y, 122, 72);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, 122, 72);
        }
    }

    /**
     * Draws the text in black at the eight neighbouring one-pixel offsets, then in white on top,
     * to give a one-pixel outline. Every call adds 12 to y, so callers pass a y 12 above where the
     * top of the text should be. The font is reset to small monospace on each call.
     */
    public final void drawOutlinedText(Graphics graphics, int x, int y, String s) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y + 12, 0);
        graphics.drawString(s, x - 1, y + 12, 0);
        graphics.drawString(s, x, y + 1 + 12, 0);
        graphics.drawString(s, x, y - 1 + 12, 0);
        graphics.drawString(s, x + 1, y + 1 + 12, 0);
        graphics.drawString(s, x - 1, y - 1 + 12, 0);
        graphics.drawString(s, x + 1, y - 1 + 12, 0);
        graphics.drawString(s, x - 1, y + 1 + 12, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(s, x, y + 12, 0);
    }

    /**
     * Redraws the two-row info panel from y 162 to 197 on the given graphics. A unit of -1 shows
     * the cursor help text instead of a unit. A unit's name is drawn twice, outlined at y 160 and
     * again in green at 172, and its health and energy are printed beside the 血 and 气 labels.
     */
    final void drawUnitInfo(Graphics graphics, int unit) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(128, 129, 192);
        graphics.fillRect(0, 162, 176, 19);
        graphics.setColor(128, 160, 192);
        graphics.fillRect(0, 181, 176, 17);
        graphics.setColor(128, 129, 192);
        if (unit != -1) {
            drawOutlinedText(graphics, 39, 160, generalNames[units[unit].general]);
            graphics.setColor(128, 255, 128);
            graphics.drawString(generalNames[units[unit].general], 39, 172, 0);
            // The high byte of levelExperience is shown as the level and the low byte as
            // experience. For example, 293 shows level 1 and experience 37.
            drawOutlinedText(graphics, 2, 153, "级别 " + (units[unit].levelExperience >> 8));
            drawOutlinedText(graphics, 2, 173, "经验 " + (units[unit].levelExperience & 0xff));
            drawOutlinedText(graphics, 81, 153, "血");
            graphics.setColor(255, 0, 0);
            graphics.drawString("血", 81, 165, 0);
            drawOutlinedText(graphics, 81, 173, "气");
            graphics.setColor(0, 128, 255);
            graphics.drawString("气", 81, 185, 0);
            drawOutlinedText(graphics, 103, 153, units[unit].health + "");
            drawOutlinedText(graphics, 103, 173, units[unit].energy + "");
            repaint();
        } else {
            drawOutlinedText(graphics, 2, 153, "方向键移动光标");
            drawOutlinedText(graphics, 2, 172, "中间确定键确定操作");
            repaint();
        }
    }

    /**
     * Draws the visible part of the board back to front, so nearer units overlap farther ones.
     * Screen row i starts at cell (viewX - 5 + (i + 1) / 2, viewY - 2 + i / 2) and walks rowCount
     * cells by x + 1, y - 1. In toScreen that step moves 38 pixels right at the same height, so
     * each row is horizontal and each new row sits 10 pixels lower. For example, with view (5, 6),
     * row 1 starts at (1, 4) and row 2 at (1, 5).
     */
    private void drawMap(Graphics graphics) {
        clearScreen(graphics);
        for (int i = 1; i < drawCount; i++) {
            int x = viewX - 5 + (i + 1) / 2;
            int y = viewY - 2 + i / 2;
            int l = 0;
            while (l < rowCount) {
                // Cells outside 0 to 15 are skipped, but x and y still advance, so the rest of the
                // row stays aligned.
                if (x >= 0 && y >= 0 && x < 16 && y < 16) {
                    toScreen(x, y, 0, 0);
                    int mark = map.getMark(x, y);
                    int flag = map.getFlag(x, y);
                    // Flag 1, which markAttackRange writes, draws tileImages[3], and flag 2 draws
                    // tileImages[4]. Any other flag draws the terrain: decodeCell prepares the
                    // cell for the stage, then drawCell paints it.
                    if (flag == 1) {
                        graphics.drawImage(tileImages[3], screenX - 18, screenY - 10, 0);
                    } else if (flag == 2) {
                        graphics.drawImage(tileImages[4], screenX - 18, screenY - 10, 0);
                    } else {
                        map.decodeCell(x, y, stage);
                        map.drawCell(screenX, screenY, graphics);
                    }
                    // A marked cell draws its unit from the unit's own x and y, 5 pixels lower.
                    // The top sprite is drawn 15 pixels above the bottom one, and both are
                    // anchored bottom-centre.
                    if (mark != -1) {
                        toScreen(units[mark].x, units[mark].y, 0, 5);
                        if (units[mark].visible) {
                            graphics.drawImage(sprites[units[mark].general], screenX, screenY - 15,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            graphics.drawImage(sprites[units[mark].general + 32], screenX, screenY,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            // The ring appears on units whose low nibble of flags is 5, meaning
                            // side bits 01 with the acted bit set. It is only drawn in the
                            // player-phase states below 1000.
                            if ((units[mark].flags & 0xf) == 5 && state < 1000) {
                                graphics.drawImage(ringImage, screenX - 5, screenY - 15, 0);
                            }
                        }
                    }
                    x++;
                    y--;
                } else {
                    x++;
                    y--;
                }
                l++;
            }
        }

    }

    /**
     * Draws nothing while cursorUnit is hidden, as it is for the whole enemy turn. The selection
     * frame goes around the cell. The marker 38 pixels above it is drawn only when screenY is over
     * 48, which keeps it from being drawn above y 11.
     */
    private void drawCursor(Graphics graphics) {
        if (cursorUnit.visible) {
            toScreen(cursorUnit.x, cursorUnit.y, 0, 0);
            graphics.drawImage(selectImage, screenX - 19, screenY - 4, 0);
            if (screenY > 48) {
                graphics.drawImage(moveImage, screenX - 4, screenY - 38, 0);
            }
        }
    }

    private void drawPromoScreen(Graphics graphics, int page) {
        clearScreen(graphics);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 0);
        graphics.drawString("更多精彩             ", 0, 0, 0);
        graphics.drawString(null, 15, 45, 0);
    }

    /**
     * Clears the given graphics and prints stageNames[index] near the top and stageNames[index +
     * 1] at mid-height, both centred. For example, index 2 shows 第二关 over 讨伐黄祖. The callers pass
     * only even indexes.
     */
    private void drawStageTitle(Graphics graphics, int index) {
        clearScreen(graphics);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 0);
        graphics.drawString(stageNames[index], screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(stageNames[index + 1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(255, 255, 255);
    }

    /**
     * Prints the heading and the eight lines of the page, 15 pixels apart from y 42. page must be
     * 0 to 4, which keyPressed keeps by wrapping.
     */
    private void drawHelpPage(Graphics graphics, int page) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        clearScreen(graphics);
        graphics.setColor(255, 255, 0);
        graphics.drawString("<<  帮  助 >>", 84, 25, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(255, 255, 255);
        graphics.drawString(helpText[page][0], 15, 42, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][1], 15, 57, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][2], 15, 72, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][3], 15, 87, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][4], 15, 102, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][5], 15, 117, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][6], 15, 132, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(helpText[page][7], 15, 147, Graphics.LEFT | Graphics.TOP);
        repaint();
    }

    // Draws a two-line dialog with the speaker's name and portrait (side 1 = left, otherwise right).
    private void drawDialog(Graphics graphics, int general, int line, int side) {
        // The text box fills the bottom 45 pixels, and the name tab sits 18 pixels above it at the
        // left, with light and dark lines for a bevel. Entries line and line + 1 are printed from
        // x 40, and the portrait is sprites[74 + general]. For example, drawDialog(g, 2, 6, 1)
        // shows general 2 on the left with entries 6 and 7.
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(128, 160, 192);
        graphics.fillRect(0, screenHeight - 45, 176, 45);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(46, screenHeight - 46, 176, screenHeight - 46);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(46, screenHeight - 47, 176, screenHeight - 47);
        graphics.setColor(128, 128, 192);
        graphics.fillRect(0, screenHeight - 63, 49, 18);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, screenHeight - 64, 49, screenHeight - 64);
        graphics.drawLine(49, screenHeight - 64, 49, screenHeight - 45);
        graphics.setColor(0);
        graphics.drawLine(0, screenHeight - 65, 50, screenHeight - 65);
        graphics.drawLine(50, screenHeight - 64, 50, screenHeight - 46);
        graphics.setColor(255, 255, 255);
        drawOutlinedText(graphics, 2, (screenHeight - 64 - 4) - 2, generalNames[general]);
        graphics.setColor(128, 255, 128);
        graphics.drawString(generalNames[general], 2, (screenHeight - 52 - 4) - 2, 0);
        if (side == 1) {
            graphics.drawImage(sprites[74 + general], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(sprites[74 + general], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        drawOutlinedText(graphics, 40, screenHeight - 47 - 4, dialogLines[line]);
        drawOutlinedText(graphics, 40, screenHeight - 32 - 4, dialogLines[line + 1]);
        repaint();
    }

    /**
     * Paints state 1600, one subState at a time, while storyKey moves between them. 100 centres
     * the view and jumps to the first dialogue page of the stage. 103 and 105 draw the fight, save
     * and load menu. 120 and 130 draw the yes or no prompts, and 125 and 135 carry out the save or
     * load on the next paint.
     */
    private void paintStory(Graphics graphics) {
        switch (subState) {
            case 0:
                redrawFlag = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            case 100:
                // (stage + 2) * 100 maps stage 1 to 300 and stage 4 to 600. Stage 5, reached after
                // the last win, maps to the ending at 700.
                viewX = 5;
                viewY = 6;
                subState = (stage + 2) * 100;
                return;
            // Puts the cursor on the first item and falls into 105, so every return to the menu
            // starts on fight.
            case 103:
                selection = 0;
                subState = 105;
            case 105:
                drawBackBuffer(graphics);
                drawMenuBox(backGraphics, 34, 36, 1);
                drawOutlinedText(backGraphics, 65, 30, "1.出  战");
                drawOutlinedText(backGraphics, 65, 46, "2.储  存");
                drawOutlinedText(backGraphics, 65, 63, "3.读  取");
                // The cursor's y is 42 plus 16 per item, giving 42, 58 or 74.
                drawImageAt(backGraphics, 45, 12 + selection * 16 + 30, cursorImage);
                drawBackBuffer(graphics);
                return;
            case 120:
            case 130:
                drawBackBuffer(graphics);
                repaint();
                graphics.translate(offsetX, offsetY);
                // dialogLines entry 2 asks whether to save and entry 4 whether to load, spoken by
                // general 0.
                if (subState == 120) {
                    drawDialog(backGraphics, 0, 2, 1);
                } else {
                    drawDialog(backGraphics, 0, 4, 1);
                }
                drawMenuBox(backGraphics, 34, 36, 1);
                drawOutlinedText(backGraphics, 68, 30, "1.  是");
                drawOutlinedText(backGraphics, 68, 46, "2.  否");
                // The yes and no cursor positions are 15 pixels apart, at y 42 and 57.
                drawImageAt(backGraphics, 48, 12 + choice * 15 + 30, cursorImage);
                drawBackBuffer(graphics);
                return;
            case 125:
                // The save happens during this single paint, and the menu returns on the next one.
                saveGame();
                subState = 103;
                return;
            case 135:
                // loadGame sets state itself: 200 on success, or back to the menu at 103 on
                // failure while in this state.
                loadGame();
                return;
            case 300:
                // Shows the stage heading directly on screen and draws the board into the back
                // buffer for the dialogue pages that follow.
                drawStageTitle(graphics, 0);
                drawMap(backGraphics);
                return;
            case 301:
                // Each page from here draws one dialogue over the board held in the back buffer.
                // Pages after the first only copy the buffer before drawing their own box, so they
                // depend on the map drawn on this first page.
                drawMap(backGraphics);
                drawDialog(backGraphics, 2, 6, 1);
                drawBackBuffer(graphics);
                return;
            case 302:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 2, 8, 1);
                return;
            case 303:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 1, 10, 1);
                return;
            case 304:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 2, 12, 1);
                return;
            case 305:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 2, 14, 1);
                return;
            case 306:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 1, 16, 1);
                return;
            case 307:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 2, 18, 1);
                return;
            case 308:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 2, 20, 1);
                return;
            case 309:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 1, 22, 1);
                return;
            case 310:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 2, 24, 1);
                return;
            case 311:
                drawBackBuffer(graphics);
                // General 14 speaks from the right side, with side 0, in the last lines of stage
                // 1.
                drawDialog(backGraphics, 14, 26, 0);
                return;
            case 312:
                drawBackBuffer(graphics);
                drawDialog(backGraphics, 14, 28, 0);
                return;
            case 400:
                drawStageTitle(graphics, 2);
                return;
            case 401:
                drawMap(backGraphics);
                drawDialog(backGraphics, 2, 30, 1);
                drawBackBuffer(graphics);
                return;
            case 402:
                drawDialog(backGraphics, 2, 32, 1);
                drawBackBuffer(graphics);
                return;
            case 403:
                drawDialog(backGraphics, 0, 34, 1);
                drawBackBuffer(graphics);
                return;
            case 404:
                drawDialog(backGraphics, 2, 36, 1);
                drawBackBuffer(graphics);
                return;
            case 405:
                drawDialog(backGraphics, 2, 38, 1);
                drawBackBuffer(graphics);
                return;
            case 406:
                drawDialog(backGraphics, 0, 40, 1);
                drawBackBuffer(graphics);
                return;
            case 407:
                drawDialog(backGraphics, 2, 42, 1);
                drawBackBuffer(graphics);
                return;
            case 408:
                drawDialog(backGraphics, 0, 44, 1);
                drawBackBuffer(graphics);
                return;
            case 409:
                drawDialog(backGraphics, 2, 46, 1);
                drawBackBuffer(graphics);
                return;
            case 410:
                drawDialog(backGraphics, 2, 48, 1);
                drawBackBuffer(graphics);
                return;
            case 411:
                drawDialog(backGraphics, 1, 50, 1);
                drawBackBuffer(graphics);
                return;
            case 412:
                drawDialog(backGraphics, 1, 52, 1);
                drawBackBuffer(graphics);
                return;
            case 413:
                drawDialog(backGraphics, 2, 54, 1);
                drawBackBuffer(graphics);
                return;
            case 414:
                drawDialog(backGraphics, 1, 56, 1);
                drawBackBuffer(graphics);
                return;
            case 415:
                drawDialog(backGraphics, 4, 58, 0);
                drawBackBuffer(graphics);
                return;
            case 416:
                drawDialog(backGraphics, 4, 60, 0);
                drawBackBuffer(graphics);
                return;
            case 500:
                drawStageTitle(graphics, 4);
                return;
            case 501:
                drawMap(backGraphics);
                drawDialog(backGraphics, 2, 62, 1);
                drawBackBuffer(graphics);
                return;
            case 502:
                drawDialog(backGraphics, 2, 64, 1);
                drawBackBuffer(graphics);
                return;
            case 503:
                drawDialog(backGraphics, 1, 66, 1);
                drawBackBuffer(graphics);
                return;
            case 504:
                drawDialog(backGraphics, 2, 68, 1);
                drawBackBuffer(graphics);
                return;
            case 505:
                drawDialog(backGraphics, 1, 70, 1);
                drawBackBuffer(graphics);
                return;
            case 506:
                drawDialog(backGraphics, 0, 72, 1);
                drawBackBuffer(graphics);
                return;
            case 507:
                drawDialog(backGraphics, 1, 74, 1);
                drawBackBuffer(graphics);
                return;
            case 508:
                drawDialog(backGraphics, 1, 76, 1);
                drawBackBuffer(graphics);
                return;
            case 509:
                drawDialog(backGraphics, 0, 78, 1);
                drawBackBuffer(graphics);
                return;
            case 510:
                drawDialog(backGraphics, 7, 80, 0);
                drawBackBuffer(graphics);
                return;
            case 511:
                drawDialog(backGraphics, 7, 82, 0);
                drawBackBuffer(graphics);
                return;
            case 512:
                drawDialog(backGraphics, 7, 84, 0);
                drawBackBuffer(graphics);
                return;
            case 600:
                drawStageTitle(graphics, 6);
                return;
            case 601:
                drawMap(backGraphics);
                drawDialog(backGraphics, 2, 86, 1);
                drawBackBuffer(graphics);
                return;
            case 602:
                drawDialog(backGraphics, 1, 88, 1);
                drawBackBuffer(graphics);
                return;
            case 603:
                drawDialog(backGraphics, 0, 90, 1);
                drawBackBuffer(graphics);
                return;
            case 604:
                drawDialog(backGraphics, 1, 92, 1);
                drawBackBuffer(graphics);
                return;
            case 605:
                drawDialog(backGraphics, 3, 94, 1);
                drawBackBuffer(graphics);
                return;
            case 606:
                drawDialog(backGraphics, 2, 96, 1);
                drawBackBuffer(graphics);
                return;
            case 700:
                // Ending screen after the last stage; in storyKey any key returns from it to the
                // title.
                redrawFlag = true;
                graphics.translate(offsetX, offsetY);
                drawStageTitle(graphics, 8);
                return;
            default:
                return;
        }
        // Only subState 0 to 4 reach this shared tail. It draws the extra page into the back
        // buffer and shows it.
        graphics.translate(offsetX, offsetY);
        drawPromoScreen(backGraphics, subState);
        drawBackBuffer(graphics);
        repaint();
    }

    private void storyKey(int key) {
        // The test is false only for confirm (-5) on a dialogue page that is not a stage's last:
        // 300 to 311, 400 to 415, 500 to 511 or 600 to 605. Those pages simply advance by one. The
        // last pages (312, 416, 512, 606) take the case below that opens the stage menu, and any
        // other key on a dialogue page matches no case and is ignored.
        if ((subState < 300 || subState >= 312) && (subState < 400 || subState >= 416) && (subState < 500 || subState >= 512) && (subState < 600 || subState >= 606) || key != -5) {
            Graphics graphics = paintGraphics;
            switch (subState) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // The extra pages 0 to 4 advance on any key, and after page 4 comes the title
                    // menu in state 51.
                    subState++;
                    repaint();
                    return;
                case 4:
                    state = 51;
                    subState = 0;
                    repaint();
                    return;
                case 105:
                    // Keys -10 and -1 act as up and -2 and -11 as down, wrapping over the three
                    // rows. Keys 1, 2 and 3 pick a row directly, and confirm acts on the current
                    // row.
                    switch (key) {
                        case -10:
                        case -1: {
                            selection--;
                            if (selection < 0) {
                                selection = 2;
                            }
                            repaint();
                            return;
                        }
                        case -2:
                        case -11: {
                            selection++;
                            if (selection > 2) {
                                selection = 0;
                            }
                            repaint();
                            return;
                        }
                        case KEY_NUM1: {
                            selection = 0;
                            repaint();
                            return;
                        }
                        case KEY_NUM2: {
                            selection = 1;
                            repaint();
                            return;
                        }
                        case KEY_NUM3: {
                            selection = 2;
                            repaint();
                            return;
                        }
                        // Fight starts the player's turn in state 300. Save and load open their
                        // yes or no prompt with the answer reset to yes.
                        case -5: {
                            choice = 0;
                            redrawFlag = false;
                            repaint();
                            switch (selection) {
                                default:
                                    break;
                                case 0: {
                                    state = 300;
                                    subState = 0;
                                    return;
                                }
                                case 1: {
                                    redrawFlag = false;
                                    subState = 120;
                                    return;
                                }
                                case 2: {
                                    redrawFlag = false;
                                    subState = 130;
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                case 120:
                case 130: {
                    switch (key) {
                        case -10:
                        case -1:
                        case KEY_NUM1: {
                            choice = 0;
                            repaint();
                            return;
                        }
                        case -2:
                        case -11:
                        case KEY_NUM2: {
                            choice = 1;
                            repaint();
                            return;
                        }
                        case -5: {
                            // Yes adds 5, which turns prompt 120 into the save step 125 and prompt
                            // 130 into the load step 135. No returns to the menu.
                            if (choice == 0) {
                                subState += 5;
                            } else {
                                subState = 103;
                            }
                            repaint();
                            return;
                        }
                    }
                    return;
                }
                case 700: {
                    state = 51;
                    savedState = 0;
                    subState = 0;
                    repaint();
                    return;
                }
                case 312:
                case 416:
                case 512:
                case 606: {
                    // Leaving a stage's last dialogue page opens the stage menu through 103.
                    drawBackBuffer(graphics);
                    subState = 103;
                    repaint();
                    return;
                }
            }
        } else {
            subState++;
            repaint();
        }
    }

    /**
     * New-game values: stage 1, and levelExperience 256 for the four player units, which is level
     * 1 with 0 experience. The units array must already exist, so this only works after loading
     * state 52.
     */
    final void resetProgress() {
        subState = 0;
        units[0].levelExperience = 256;
        units[1].levelExperience = 256;
        units[2].levelExperience = 256;
        units[3].levelExperience = 256;
        stage = 1;
    }

    /**
     * Called from paint in states 100 and 200; it uses the graphics only to set the font. Player
     * levels are not touched here, so a new game relies on resetProgress having run first and a
     * loaded game keeps the levels read from the save.
     */
    final void setupStage(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Units 0 to 3 always play generals 0 to 3. All fifteen units are hidden first, so only
        // those placed for the current stage are drawn and take part.
        for (int i = 0; i < 15; i++) {
            units[i].visible = false;
        }
        units[0].general = 0;
        units[1].general = 1;
        units[2].general = 2;
        units[3].general = 3;
        map.reset();
        rowCount = 5;
        drawCount = 17;
        // Each case places that stage's units. Stage 5, reached after the final win, has no case,
        // so every unit stays hidden and the ending follows.
        switch (stage) {
            case 1: {
                units[1].place(1, 5, 6, 308);
                units[2].place(2, 5, 9, 308);
                units[6].place(6, 13, 9, 7, 512, 32 * 16);
                units[7].place(7, 13, 10, 5, 24 * 32, 16 * 32);
                units[8].place(8, 14, 11, 6, 24 * 32, 16 * 32);
                units[9].place(9, 14, 12, 7, 256, 16 * 32);
                units[11].place(11, 15, 14, 9, 16 * 32, 16 * 32);
                units[12].place(12, 15, 15, 10, 256, 16 * 32);
                break;
            }

            case 2: {
                units[0].place(0, 5, 5, 308);
                units[1].place(1, 7, 7, 308);
                units[2].place(2, 8, 8, 308);
                units[5].place(5, 4, 12, 8, 256, 32 * 32);
                units[6].place(6, 5, 12, 9, 256, 24 * 32);
                units[7].place(7, 6, 12, 7, 256, 24 * 32);
                units[8].place(8, 14, 14, 5, 256, 512);
                units[9].place(9, 14, 14, 6, 256, 512);
                units[10].place(10, 15, 14, 7, 256, 512);
                units[11].place(11, 15, 14, 8, 256, 512);
                units[12].place(12, 15, 14, 9, 256, 512);
                units[13].place(13, 13, 14, 10, 256, 512);
                units[14].place(14, 13, 14, 11, 256, 512);
                break;
            }

            case 3: {
                units[0].place(0, 5, 5, 308);
                units[1].place(1, 7, 7, 308);
                units[2].place(2, 8, 8, 308);
                units[3].place(3, 6, 6, 308);
                units[5].place(5, 7, 9, 5, 288, 48 * 32);
                units[6].place(6, 8, 9, 6, 256, 40 * 32);
                units[7].place(7, 9, 10, 7, 256, 40 * 32);
                units[8].place(8, 14, 10, 8, 256, 32 * 32);
                units[9].place(9, 14, 11, 9, 256, 32 * 32);
                units[10].place(10, 15, 11, 10, 256, 32 * 32);
                units[11].place(11, 15, 12, 11, 256, 32 * 32);
                units[12].place(12, 15, 12, 12, 256, 32 * 32);
                units[13].place(13, 13, 13, 13, 256, 32 * 32);
                units[14].place(14, 13, 13, 14, 256, 32 * 32);
                break;
            }

            case 4: {
                units[0].place(0, 2, 3, 308);
                units[1].place(1, 3, 8, 308);
                units[2].place(2, 4, 7, 308);
                units[3].place(3, 2, 10, 308);
                units[5].place(5, 10, 13, 6, 256, 32 * 64);
                units[6].place(6, 7, 10, 9, 256, 32 * 64);
                units[7].place(7, 11, 10, 10, 24 * 32, 32 * 64);
                units[8].place(8, 9, 10, 8, 24 * 32, 32 * 64);
                units[9].place(9, 12, 13, 7, 24 * 32, 32 * 64);
                units[10].place(10, 14, 13, 10, 512, 32 * 48);
                units[11].place(11, 14, 13, 8, 512, 32 * 48);
                units[12].place(12, 13, 11, 10, 512, 32 * 48);
                units[13].place(13, 13, 9, 9, 512, 32 * 48);
                break;
            }
        }
        // Hands over to the story state; subState 100 picks the stage's first dialogue page.
        state = 1600;
        subState = 100;
        // Placed units start at their maximum health and energy, worked out from general and level.
        for (int i = 0; i < 15; i++) {
            if (units[i].visible) {
                units[i].energy = unitStat(i, 1);
                units[i].health = unitStat(i, 0);
            }
        }

        repaint();
    }

    // Moves the cursor; returns 1 when the view had to scroll.
    final int moveCursor(int key) {
        // x is kept within 1 to 15 and y within 0 to 15. After each move the cursor's screen
        // position is tested against margins. A cursor too close to an edge shifts viewX or viewY
        // by one and returns 1, which tells the caller to redraw the board; otherwise the result
        // is 0. For example, with y on the view's row, moving three cells left of viewX gives
        // screenX 0, which is below 19, so the view scrolls left.
        switch (getGameAction(key)) {
            case LEFT: {
                cursorUnit.x--;
                if (cursorUnit.x < 1) {
                    cursorUnit.x = 1;
                }
                toScreen(cursorUnit.x, cursorUnit.y, 0, 0);
                if (screenX < 19 || screenY < 15) {
                    viewX--;
                    return 1;
                }
                break;
            }
            case RIGHT: {
                cursorUnit.x++;
                if (cursorUnit.x >= 16) {
                    cursorUnit.x = 15;
                }
                toScreen(cursorUnit.x, cursorUnit.y, 0, 0);
                if (screenX > 160 || screenY > 150) {
                    viewX++;
                    return 1;
                }
                break;
            }
            case UP: {
                cursorUnit.y--;
                repaint();
                if (cursorUnit.y < 0) {
                    cursorUnit.y = 0;
                }
                toScreen(cursorUnit.x, cursorUnit.y, 0, 0);
                if (screenX > 187 || screenY < 15) {
                    viewY--;
                    return 1;
                }
                break;
            }
            case DOWN: {
                cursorUnit.y++;
                if (cursorUnit.y >= 16) {
                    cursorUnit.y = 15;
                }
                toScreen(cursorUnit.x, cursorUnit.y, 0, 0);
                if (screenX < 19 || screenY > 150) {
                    viewY++;
                    return 1;
                }
                break;
            }
            default: {
                return 0;
            }
        }
        return 0;
    }

    final void paintPlayerTurn(Graphics graphics) {
        switch (subState) {
            case 0: {
                // Looks for the first of units 0 to 3 that is visible with a low flag nibble of 4,
                // meaning side 1 and not yet acted, and centres the cursor and view on it. If none
                // qualifies, the stage-end state is entered at subState 100, which is the
                // game-over screen.
                for (selection = 0; selection < 4; selection++) {
                    if (units[selection].visible && (units[selection].flags & 0xf) == 4) {
                        cursorUnit.x = units[selection].x;
                        cursorUnit.y = units[selection].y;
                        viewX = cursorUnit.x;
                        viewY = cursorUnit.y;
                        break;
                    }
                }
                if (selection == 4) {
                    state = 1500;
                    subState = 100;
                    return;
                }
                // Clears choice, draws the board, the info panel and the cursor, and hands over to
                // subState 100, which tracks what lies under the cursor.
                choice = 0;
                cursorUnit.visible = true;
                subState = 100;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, selection);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                drawCursor(graphics);
                redrawFlag = true;
                repaint();
                return;
            }
            // End-turn box with a single entry; playerTurnKey handles confirm and cancel on it.
            case 20: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                drawMenuBox(graphics, 34, 36, 1);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawOutlinedText(graphics, 65, 30, "1.回合结束");
                drawImageAt(graphics, 43, 41, cursorImage);
                redrawFlag = true;
                return;
            }
            // playerTurnKey sets 30 after a scroll has redrawn the board; it becomes 50 before the
            // cell under the cursor is checked.
            case 30:
                subState = 50;
            case 50:
            case 100: {
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                // An empty cell gives -1. subState 100 means the cursor is over a unit and 50 means
                // it is over an empty cell.
                currentUnit = map.getMark(cursorUnit.x, cursorUnit.y);
                if (currentUnit != -1) {
                    subState = 100;
                    // Remembers the cell of the unit under the cursor. If the player moves that
                    // unit and then cancels, placeUnit returns it to this cell.
                    packedStart = (cursorUnit.y << 8) | cursorUnit.x;
                    drawUnitInfo(backGraphics, currentUnit);
                    drawBackBuffer(graphics);
                } else if (subState != 50) {
                    subState = 50;
                }
                drawCursor(graphics);
                redrawFlag = true;
                return;
            }
        }
    }

    private void playerTurnKey(Graphics graphics, int key) {
        switch (subState) {
            case 20: {
                repaint();
                switch (key) {
                    // Confirm on the end-turn box hands over to the enemy turn; # or the right
                    // soft key closes the box.
                    case -5: {
                        state = 1000;
                        subState = 0;
                        redrawFlag = false;
                        return;
                    }
                    case KEY_POUND:
                    case -7: {
                        subState = 0;
                        return;
                    }
                }
                return;
            }
            case 50: {
                // Confirm on an empty cell goes back to subState 0, which moves the cursor to the
                // next unit that can still act.
                if (key == -5) {
                    subState = 0;
                } else if (key == KEY_POUND) {
                    subState = 20;
                } else if (key == -6) {
                    if (state <= 100) {
                        return;
                    }
                    savedState = state;
                    savedSubState = subState;
                    savedRedraw = redrawFlag;
                    state = 1700;
                    subState = 0;
                    redrawFlag = true;
                    pauseSelection = 0;
                    repaint();
                    return;
                } else if (moveCursor(key) == 1) {
                    drawMap(backGraphics);
                    drawUnitInfo(backGraphics, -1);
                    drawBottomBar(graphics);
                    subState = 30;
                }
                repaint();
                return;
            }
            case 100: {
                if (key == -5) {
                    // Only a unit that has not acted (bits 0 and 1 clear) and is on a non-zero
                    // side, the player's, can be moved. Confirm on any other unit does nothing.
                    if ((units[currentUnit].flags & 3) == 0 && (units[currentUnit].flags & 12) != 0) {
                        state = 400;
                        subState = 0;
                        redrawFlag = false;
                    }
                    return;
                }
                if (key == KEY_POUND) {
                    subState = 20;
                } else if (key == -6) {
                    if (state <= 100) {
                        return;
                    }
                    savedState = state;
                    savedSubState = subState;
                    savedRedraw = redrawFlag;
                    state = 1700;
                    subState = 0;
                    redrawFlag = true;
                    pauseSelection = 0;
                    repaint();
                    return;
                } else if (moveCursor(key) == 1) {
                    drawMap(backGraphics);
                    drawUnitInfo(backGraphics, -1);
                    drawBottomBar(graphics);
                    subState = 30;
                }
                repaint();
                return;
            }
        }
    }

    // Checks an L-shaped path from the current unit to (x, y).
    // Returns 1 to step along x first, 2 to step along y first, -1 if blocked.
    private int findPath(int x, int y) {
        // Checks both L-shaped routes between the current unit and (x, y). A cell blocks when it
        // holds another unit or has flag 100. The unit's own cell is ignored, but the end cell
        // counts, so an occupied destination is blocked. x must be 1 to 15 and y 0 to 15. For
        // example, from (5, 5) to (8, 7) it checks row 5 from x 5 to 8 and column 8 from y 5 to 7,
        // returning 1 if both are clear. Otherwise it checks column 5 and row 7 and returns 2, and
        // failing that it returns -1.
        int minX = 0;
        if (x >= 1 && y >= 0 && x <= 15 && y <= 15) {
            int maxX;
            int endY;
            int startY;
            int direction;
            // The eight directions sort the two corners into minX to maxX and a pair of y bounds,
            // and every loop runs from the smaller coordinate to the larger. Directions 3 and 6
            // need only one row, and 7 and 8 only one column.
            if (units[currentUnit].x > x) {
                maxX = units[currentUnit].x;
                endY = units[currentUnit].y;
                minX = x;
                startY = y;
                if (units[currentUnit].y > y) {
                    direction = 1;
                } else if (units[currentUnit].y < y) {
                    direction = 2;
                } else {
                    direction = 3;
                }
            } else if (units[currentUnit].x < x) {
                maxX = x;
                endY = y;
                minX = units[currentUnit].x;
                startY = units[currentUnit].y;
                if (units[currentUnit].y > y) {
                    direction = 4;
                } else if (units[currentUnit].y < y) {
                    direction = 5;
                } else {
                    direction = 6;
                }
            } else {
                maxX = x;
                if (units[currentUnit].y > y) {
                    endY = y;
                    startY = units[currentUnit].y;
                    direction = 7;
                } else {
                    if (units[currentUnit].y >= y) {
                        // The unit's own cell returns 1 with nothing checked, so a move to where
                        // the unit already stands counts as reachable.
                        return 1;
                    }
                    startY = y;
                    endY = units[currentUnit].y;
                    direction = 8;
                }
            }
            boolean blocked = false;
            switch (direction) {
                case 1:
                case 5: {
                    for (int cx = minX; cx <= maxX; cx++) {
                        int mark = map.getMark(cx, startY);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                blocked = true;
                            }
                            if (map.getFlag(cx, startY) == 100) {
                                blocked = true;
                            }
                        }
                    }
                    if (!blocked) {
                        for (int cy = startY; cy <= endY; cy++) {
                            int mark = map.getMark(maxX, cy);
                            if (mark != currentUnit) {
                                if (mark != -1) {
                                    blocked = true;
                                }
                                if (map.getFlag(maxX, cy) == 100) {
                                    blocked = true;
                                }
                            }
                        }
                    }
                    // When the first route is clear, the result names the axis to move along first
                    // for that direction. The fallback route goes round the opposite corner and
                    // returns the other axis.
                    if (!blocked) {
                        if (direction == 5) {
                            return 1;
                        } else {
                            return 2;
                        }
                    }
                    for (int cy = startY; cy <= endY; cy++) {
                        int mark = map.getMark(minX, cy);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                return -1;
                            }
                            if (map.getFlag(minX, cy) == 100) {
                                return -1;
                            }
                        }
                    }
                    for (int cx = minX; cx <= maxX; cx++) {
                        int mark = map.getMark(cx, endY);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                return -1;
                            }
                            if (map.getFlag(cx, endY) == 100) {
                                return -1;
                            }
                        }
                    }
                    if (direction == 5) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
                case 2:
                case 4: {
                    for (int cx = minX; cx <= maxX; cx++) {
                        int mark = map.getMark(cx, startY);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                blocked = true;
                            }
                            if (map.getFlag(cx, startY) == 100) {
                                blocked = true;
                            }
                        }
                    }
                    if (!blocked) {
                        for (int cy = endY; cy <= startY; cy++) {
                            int mark = map.getMark(maxX, cy);
                            if (mark != currentUnit) {
                                if (mark != -1) {
                                    blocked = true;
                                }
                                if (map.getFlag(maxX, cy) == 100) {
                                    blocked = true;
                                }
                            }
                        }
                    }
                    if (!blocked) {
                        if (direction == 4) {
                            return 1;
                        } else {
                            return 2;
                        }
                    }
                    for (int cy = endY; cy <= startY; cy++) {
                        int mark = map.getMark(minX, cy);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                return -1;
                            }
                            if (map.getFlag(minX, cy) == 100) {
                                return -1;
                            }
                        }
                    }
                    for (int cx = minX; cx <= maxX; cx++) {
                        int mark = map.getMark(cx, endY);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                return -1;
                            }
                            if (map.getFlag(cx, endY) == 100) {
                                return -1;
                            }
                        }
                    }
                    if (direction == 4) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
                case 3:
                case 6: {
                    for (int cx = minX; cx <= maxX; cx++) {
                        int mark = map.getMark(cx, startY);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                return -1;
                            }
                            if (map.getFlag(cx, startY) == 100) {
                                return -1;
                            }
                        }
                    }
                    // A straight move along a row answers 1, and one along a column answers 2
                    // further down.
                    return 1;
                }
                case 7:
                case 8: {
                    for (int cy = endY; cy <= startY; cy++) {
                        int mark = map.getMark(maxX, cy);
                        if (mark != currentUnit) {
                            if (mark != -1) {
                                return -1;
                            }
                            if (map.getFlag(maxX, cy) == 100) {
                                return -1;
                            }
                        }
                    }
                    return 2;
                }
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Class 0x100 moves 4 cells and every other class 3. planEnemyMove uses this as the enemy's
     * step budget.
     */
    private int moveRange(int unit) {
        if ((units[unit].flags & 0xf00) == 256) {
            return 4;
        }
        return 3;
    }

    /**
     * Visits every cell within Manhattan distance 4 of the current unit, ring by ring, and writes
     * flag 0 wherever findPath finds a route. For each dx, both the cell at +dy and the cell at
     * -dy are tried, and the second is skipped when dy is 0 so no cell is tried twice. For
     * example, distance 1 visits (x - 1, y), (x, y + 1), (x, y - 1) and (x + 1, y).
     */
    private void markMoveRange() {
        int unitX = units[currentUnit].x;
        int unitY = units[currentUnit].y;
        for (int dist = 0; dist <= 4; dist++) {
            for (int dx = -1 * dist; dx <= dist; dx++) {
                int dy = dist - abs(dx);
                int cx = unitX + dx;
                int cy = unitY + dy;
                if (cx >= 0 && cy >= 0 && cx < 16 && cy < 16 && findPath(cx, cy) != -1) {
                    map.setFlag(cx, cy, 0);
                }
                if (dy != 0) {
                    cy = unitY + dy * -1;
                    if (cx >= 0 && cy >= 0 && cx < 16 && cy < 16 && findPath(cx, cy) != -1) {
                        map.setFlag(cx, cy, 0);
                    }
                }
            }
        }

    }

    // Moves the current unit one cell toward the cursor; returns 0 once it has arrived.
    private int stepTowardCursor() {
        // findPath is called again on every step, so the route is re-chosen as the unit moves.
        // Each step clears the old cell's mark and sets the new one, which keeps the map in step
        // with the unit's x and y. A blocked route (-1) moves nothing and returns 1.
        int path = findPath(cursorUnit.x, cursorUnit.y);
        if (path == 1) {
            if (cursorUnit.x > units[currentUnit].x) {
                map.clearMark(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x++;
                map.setMark(units[currentUnit].x, units[currentUnit].y, currentUnit);
            } else if (cursorUnit.x < units[currentUnit].x) {
                map.clearMark(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x--;
                map.setMark(units[currentUnit].x, units[currentUnit].y, currentUnit);
            }
        } else if (path == 2) {
            if (cursorUnit.y > units[currentUnit].y) {
                map.clearMark(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].y++;
                map.setMark(units[currentUnit].x, units[currentUnit].y, currentUnit);
            } else if (cursorUnit.y < units[currentUnit].y) {
                map.clearMark(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].y--;
                map.setMark(units[currentUnit].x, units[currentUnit].y, currentUnit);
            }
        }
        if (units[currentUnit].x == cursorUnit.x && units[currentUnit].y == cursorUnit.y) {
            // Arrival during an enemy move (state 1100) centres the view and starts its attack in
            // 1200, or ends its move in 1300 when actionType is 1.
            if (state == 1100) {
                viewX = units[currentUnit].x;
                viewY = units[currentUnit].y;
                if (actionType == 1) {
                    state = 1300;
                    subState = 0;
                } else {
                    state = 1200;
                    subState = 0;
                }
            }
            return 0;
        }
        return 1;
    }

    // Puts the current unit back on the cell stored in packedStart and switches state.
    private void placeUnit(Graphics graphics, int nextState) {
        // Unpacks the start cell; for example, 1286 gives x 6 and y 5.
        cursorUnit.x = packedStart & 0xff;
        cursorUnit.y = packedStart >> 8;

        // On stage 1, before firstActionDone has been set, a packed cell of (0, 0) is replaced
        // with (6, 6). paint sets firstActionDone the first time state 600 is drawn, so this
        // applies only before the first completed action.
        if (firstActionDone == 0
                && cursorUnit.x == 0
                && cursorUnit.y == 0
                && stage == 1) {
            cursorUnit.x = 6;
            cursorUnit.y = 6;

            firstActionDone = 1;
        }

        // The map mark moves with the unit, so later getMark calls find it on the restored cell,
        // and the view re-centres there.
        map.clearMark(units[currentUnit].x, units[currentUnit].y);
        units[currentUnit].x = cursorUnit.x;
        units[currentUnit].y = cursorUnit.y;
        map.setMark(units[currentUnit].x, units[currentUnit].y, currentUnit);
        viewX = cursorUnit.x;
        viewY = cursorUnit.y;
        subState = 0;
        state = nextState;
    }

    private void paintMoveSelect(Graphics graphics) {
        System.gc();
        switch (subState) {
            default: {
                return;
            }

            case 300: {
                // Confirmed destination: map.clearFlags runs, the unit jumps straight to the
                // cursor cell, and the command menu opens in state 500 with wait (actionType 1)
                // highlighted.
                viewX = cursorUnit.x;
                viewY = cursorUnit.y;
                map.clearFlags();
                map.clearMark(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x = viewX;
                units[currentUnit].y = viewY;
                map.setMark(units[currentUnit].x, units[currentUnit].y, currentUnit);
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                actionType = 1;
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                drawCommandMenu(graphics, actionType);
                state = 500;
                subState = 0;
                repaint();
                return;
            }

            case 0: {
                // Marks the reachable cells once, then falls through 50 into 100, which draws the
                // cursor and the info of any unit under it.
                redrawFlag = true;
                markMoveRange();
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
            }
            case 50: {
                subState = 100;
            }
            case 100: {
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                choice = map.getMark(cursorUnit.x, cursorUnit.y);
                if (choice != -1) {
                    drawUnitInfo(backGraphics, choice);
                    drawBackBuffer(graphics);
                }
                drawCursor(graphics);
            }
        }
    }

    private void moveSelectKey(Graphics graphics, int key) {
        switch (subState) {
            default: {
                return;
            }

            case 100: {
                if (key == -5) {
                    // A destination more than 4 steps away, or one with no route, is ignored. The
                    // move itself is carried out by paint at subState 300.
                    int distance = abs(units[currentUnit].x - cursorUnit.x) + abs(units[currentUnit].y - cursorUnit.y);
                    if (distance > 4) {
                        return;
                    }
                    int path = findPath(cursorUnit.x, cursorUnit.y);
                    if (path == -1) {
                        return;
                    }
                    subState = 300;

                } else if (key == -7) {
                    // Cancel puts the unit back at packedStart and returns to the player's turn in
                    // state 300.
                    placeUnit(graphics, 300);
                    map.clearFlags();

                } else if (moveCursor(key) == 1) {
                    drawMap(backGraphics);
                    drawUnitInfo(backGraphics, -1);
                    drawBottomBar(graphics);
                    subState = 50;
                }
                repaint();
                return;
            }
        }
    }

    // Returns the unit at (x, y) if it lies in a straight line within range of the current unit, else -1.
    private int targetInLine(int x, int y, int range) {
        // Accepts only cells in the unit's own row or column that are 1 to range cells away and
        // hold a unit. The unit's own cell, at distance 0, never qualifies, and sides are not
        // checked here. For example, from (5, 5) with range 2, an occupied (7, 5) qualifies but
        // (6, 6) does not.
        int d1 = abs(units[currentUnit].x - x);
        int d2 = abs(units[currentUnit].y - y);
        int mark = map.getMark(x, y);
        if (d1 == 0 && d2 <= range && d2 != 0 && mark != -1) {
            return mark;
        }
        if (d2 == 0 && d1 <= range && d1 != 0 && mark != -1) {
            return mark;
        }
        return -1;
    }

    private void drawCommandMenu(Graphics graphics, int command) {
        String label = "";
        // The three icons surround a point 10 left of and 30 above the unit's cell: attack 20 to
        // the left, skill 20 to the right and wait 20 above. The chosen command's icon is redrawn
        // with its highlighted image (3, 4 or 5) and its label is printed beneath. Any command
        // other than 1 to 3 prints an empty label.
        toScreen(units[currentUnit].x, units[currentUnit].y, -10, -30);
        drawImageAt(graphics, screenX - 20, screenY, iconImages[0]);
        drawImageAt(graphics, screenX + 20, screenY, iconImages[1]);
        drawImageAt(graphics, screenX, screenY - 20, iconImages[2]);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (command) {
            case 1: {
                drawImageAt(graphics, screenX, screenY - 20, iconImages[5]);
                label = "等待";
                break;
            }
            case 2: {
                drawImageAt(graphics, screenX - 20, screenY, iconImages[3]);
                label = "攻击";
                break;
            }
            case 3: {
                drawImageAt(graphics, screenX + 20, screenY, iconImages[4]);
                label = "技能";
                break;
            }
        }
        drawOutlinedText(graphics, screenX, screenY + 10, label);

        repaint();
    }

    // Marks attack cells: a negative range marks a straight cross, otherwise a diamond ring.
    private void markAttackRange(int range) {
        // A negative range r marks both axes from r - 1 to 1 - r, skipping the unit's cell, so -1
        // marks two cells each way and -2 three. A range of 0 or more marks only the diamond at
        // exactly that distance, and 0 marks the unit's own cell. That is why unit 2's heals
        // combine 0, 1 and 2 to cover everything within 2. Cells off the board are skipped.
        int unitX = units[currentUnit].x;
        int unitY = units[currentUnit].y;
        if (range < 0) {
            for (int d = range - 1; d < range * -1 + 2; d++) {
                if (d != 0) {
                    int cx = d + unitX;
                    int cy = unitY;
                    if (cx >= 0 && cy >= 0 && cx < 16 && cy < 16) {
                        map.setFlag(cx, cy, 1);
                    }
                }
            }

            for (int d = range - 1; d < range * -1 + 2; d++) {
                if (d != 0) {
                    int cx = unitX;
                    int cy = d + unitY;
                    if (cx >= 0 && cy >= 0 && cx < 16 && cy < 16) {
                        map.setFlag(cx, cy, 1);
                    }
                }
            }

            return;
        }
        for (int dx = -1 * range; dx <= range; dx++) {
            int dy = range - abs(dx);
            int cx = unitX + dx;
            int cy = unitY + dy;
            if (cx >= 0 && cy >= 0 && cx < 16 && cy < 16) {
                map.setFlag(cx, cy, 1);
            }
            cy = unitY + dy * -1;
            if (cx >= 0 && cy >= 0 && cx < 16 && cy < 16) {
                map.setFlag(cx, cy, 1);
            }
        }

    }

    /**
     * Paints the battle scene into the 99 by 69 frame at (14, 15): sky, a band of repeated tiles
     * and strips of ground colour. Tile images 0 to 2 must already be loaded.
     */
    private void drawBattleBackground(Graphics graphics, int kind) {
        graphics.setColor(146, 255, 255);
        graphics.fillRect(14, 15, 99, 15);
        graphics.setColor(109, 146, 0);
        graphics.fillRect(14, 75, 99, 10);
        for (int i = 0; i < 10; i++) {
            graphics.drawImage(tileImages[1], 14 + i * 10, 76, 0);
        }

        graphics.drawImage(tileImages[2], 24, 17, 0);
        graphics.drawImage(tileImages[2], 91, 17, 0);
        graphics.drawImage(tileImages[2], 97, 16, 0);
        graphics.setColor(0);
        graphics.drawRect(14, 15, 99, 69);
        graphics.setColor(219, 255, 255);
        graphics.fillRect(15, 30, 98, 10);
        graphics.setColor(109, 255, 255);
        graphics.fillRect(15, 40, 98, 10);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(15, 50, 98, 6);
        graphics.drawImage(tileImages[2], 21, 34, 0);
        graphics.drawImage(tileImages[2], 32, 37, 0);
        graphics.drawImage(tileImages[2], 81, 37, 0);
        graphics.drawImage(tileImages[2], 92, 34, 0);
        graphics.drawImage(tileImages[2], 98, 33, 0);
        for (int i = 0; i < 7; i++) {
            graphics.drawImage(tileImages[0], 15 + i * 14, 46, 0);
        }

        graphics.setColor(109, 109, 85);
        graphics.drawLine(15, 56, 113, 56);
        graphics.setColor(73, 219, 0);
        graphics.fillRect(15, 57, 98, 3);
        graphics.setColor(73, 182, 85);
        graphics.fillRect(15, 60, 98, 5);
        graphics.setColor(73, 146, 85);
        graphics.fillRect(15, 65, 98, 10);
    }

    // Draws one frame of a battle animation and applies its effects on the key frames.
    private void drawBattleFrame(Graphics graphics, int frame, int kind) {
        // The background goes into the back buffer only on frame 0; later frames copy it and draw
        // the units and effects on top. In the player's sequences the acting unit stands on the
        // left and the target at x 76. Kinds 1, 2, 7 and 8, used for enemy attacks, put the target
        // on the left and the attacker on the right.
        if (frame == 0) {
            drawBattleBackground(backGraphics, kind);
        }
        drawBottomBar(graphics);
        drawBackBuffer(graphics);
        graphics.translate(offsetX, offsetY);
        // kind names the sequence. For the player, kinds 0 and 6 are the attack, 3 and 11 the
        // first skill, 4 and 10 the second and 5 the third. For enemies, kinds 1 and 2 are the
        // attack and 7 and 8 the skills. Each sequence applies damage on one frame and later sets
        // state and subState for the screen that follows.
        switch (kind) {
            case 0:
            case 4: {
                if (frame == 0) {
                    waitTimer = 50;
                }
                // Frames 0 to 4 slide the attacker right 6 pixels a frame, frame 5 draws the hit,
                // and frames 6 to 8 slide it back with the hit still shown. Frame 9 applies
                // damage, frames 10 and 11 print it, and frame 12 ends the sequence.
                if (frame < 5) {
                    graphics.drawImage(sprites[units[currentUnit].general], 16 + frame * 6, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 16 + frame * 6, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    return;
                }
                if (frame == 5) {
                    if (kind == 4) {
                        graphics.drawImage(effectImages[6], 78, 43, 0);
                        return;
                    }
                    graphics.drawImage(attackImages[0], 78, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 48, 0);
                    return;
                }
                if (frame < 9) {
                    graphics.drawImage(sprites[units[currentUnit].general], 40 - (frame - 5) * 6, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 40 - (frame - 5) * 6, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    if (kind == 4) {
                        graphics.drawImage(effectImages[6], 78, 43, 0);
                        return;
                    }
                    graphics.drawImage(attackImages[0], 78, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 48, 0);
                    return;
                }
                graphics.drawImage(sprites[units[currentUnit].general], 16, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 16, 58, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 9: {
                        waitTimer = 300;
                        // Damage is based on the attacker's attack minus the target's defense. For
                        // example, a level 1 general 0 unit (attack 165) against a level 1 general
                        // 7 unit (defense 13) gives 152, and randomRange(19, 25) then picks the
                        // hit.
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        if (kind == 4) {
                            // The strike skill doubles a roll from one eighth up to, but not
                            // including, one fifth of the difference, and costs 20 energy. With
                            // the difference of 152, the roll is 19 to 29 and the damage 38 to 58
                            // in steps of 2.
                            selection = randomRange(selection / 8, selection / 5) * 2;
                            units[targetUnit].health -= selection;
                            units[currentUnit].energy -= 20;
                        } else {
                            // randomRange excludes the upper bound, so with 152 the hit is 19 to
                            // 24.
                            selection = randomRange(selection / 8, selection / 6);
                            units[targetUnit].health -= selection;
                        }
                        // Experience per hit is 9 against an equal level and rises by 2 for each
                        // level the target has above the attacker, kept within 1 to 20. For
                        // example, a level 1 attacker against a level 3 target gets (2 + 2) * 2 +
                        // 5 = 13.
                        tempValue = ((units[targetUnit].levelExperience >> 8) - (units[currentUnit].levelExperience >> 8) + 2) * 2 + 5;
                        if (tempValue > 20) {
                            tempValue = 20;
                        }
                        if (tempValue < 1) {
                            tempValue = 1;
                        }
                        units[currentUnit].levelExperience += tempValue;
                        return;
                    }
                    case 12: {
                        // -1 becomes 0 after paintAttack's increment, so paintPlayerResult begins
                        // by checking for a defeated unit.
                        state = 600;
                        subState = -1;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 81, 43, selection + "");
                        return;
                    }
                }
            }

            case 1: {
                if (frame == 0) {
                    waitTimer = 50;
                }
                // Enemy melee. Frames 0 to 5 slide the attacker left 5 pixels a frame, frame 6
                // shows the hit with its alternate sprites and frames 7 to 11 slide it back. Frame
                // 12 applies damage without changing experience or energy, frames 13 and 14 print
                // it and frame 15 ends. paintEnemyAttack adds one before drawing, so the enemy
                // sequences store the next subState directly rather than one less.
                if (frame < 6) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general], 76 - frame * 5, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 76 - frame * 5, 58, 0);
                    return;
                }
                if (frame == 6) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 16], 46, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 46, 58, 0);
                    graphics.drawImage(attackImages[0], 18, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 48, 0);
                    return;
                }
                if (frame < 12) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general], 46 + (frame - 6) * 5, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 46 + (frame - 6) * 5, 58, 0);
                    graphics.drawImage(attackImages[0], 18, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 48, 0);
                    return;
                }
                graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 12: {
                        waitTimer = 300;
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        selection = randomRange(selection / 8, selection / 6);
                        units[targetUnit].health -= selection;
                        return;
                    }
                    case 15: {
                        state = 1300;
                        subState = 0;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 21, 43, selection + "");
                        return;
                    }
                }
            }

            case 2: {
                // Ranged enemy attack. Frame 0 shows both units standing and frames 1 and 2 the
                // shooting pose. Frames 3 to 7 move the projectile left 5 pixels a frame from x
                // 71, and frames 8 to 11 show the hit. Frame 12 applies damage and frame 16 ends.
                if (frame == 0) {
                    graphics.drawImage(sprites[units[targetUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 76, 58, 0);
                    return;
                }
                waitTimer = 50;
                if (frame < 3) {
                    graphics.drawImage(sprites[units[targetUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 16], 76, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 76, 58, 0);
                    return;
                }
                if (frame < 8) {
                    graphics.drawImage(sprites[units[targetUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 16], 76, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 76, 58, 0);
                    graphics.drawImage(effectImages[5], 76 - (frame - 2) * 5, 53, 0);
                    return;
                }
                if (frame < 12) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(attackImages[0], 18, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 48, 0);
                    return;
                }
                graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 12: {
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        selection = randomRange(selection / 8, selection / 6);
                        units[targetUnit].health -= selection;
                        return;
                    }
                    case 16: {
                        state = 1300;
                        subState = 0;
                        waitTimer = 300;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 21, 43, selection + "");
                        return;
                    }
                }
            }

            case 3: {
                // Same motion as kind 0, with a three-part hit image on frames 5 to 8.
                if (frame == 0) {
                    waitTimer = 50;
                }
                if (frame < 5) {
                    graphics.drawImage(sprites[units[currentUnit].general], 16 + frame * 6, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 16 + frame * 6, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    return;
                }
                if (frame == 5) {
                    graphics.drawImage(attackImages[0], 78, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 48, 0);
                    return;
                }
                if (frame < 9) {
                    graphics.drawImage(sprites[units[currentUnit].general], 40 - (frame - 5) * 6, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 40 - (frame - 5) * 6, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(attackImages[0], 78, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 48, 0);
                    return;
                }
                graphics.drawImage(sprites[units[currentUnit].general], 16, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 16, 58, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 9: {
                        if (++replayCount > 2) {
                            replayCount = 0;
                            return;
                        }
                        // The caller's increment turns 610 into 611, which replays the animation
                        // from frame 1. replayCount lets this happen twice. On the third pass the
                        // counter is cleared and the code goes on to frame 10, so the strike is
                        // shown three times but its damage is applied only once.
                        subState = 610;
                        return;
                    }
                    case 10: {
                        waitTimer = 300;
                        // After the replays, damage is applied once: a doubled roll from one
                        // eighth to one fifth, costing 10 energy. Unlike kind 0, the experience
                        // formula has no + 2 here, so an equal level gives 5.
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        selection = randomRange(selection / 8, selection / 5) * 2;
                        units[targetUnit].health -= selection;
                        units[currentUnit].energy -= 10;
                        tempValue = ((units[targetUnit].levelExperience >> 8) - (units[currentUnit].levelExperience >> 8)) * 2 + 5;
                        if (tempValue > 20) {
                            tempValue = 20;
                        }
                        if (tempValue < 1) {
                            tempValue = 1;
                        }
                        units[currentUnit].levelExperience += tempValue;
                        return;
                    }
                    case 13: {
                        state = 600;
                        subState = -1;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 81, 43, selection + "");
                        return;
                    }
                }
            }

            case 5: {
                // Third skill. The attacker stays at x 21 with its alternate lower sprite while
                // effect 0 and then effect 1 play above the target. Frame 6 triples a roll from
                // one seventh to one fifth and costs 30 energy; with a difference of 152 that is
                // 21 to 29, tripled to 63 to 87. Frame 9 ends.
                if (frame == 0) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    waitTimer = 50;
                    return;
                }
                if (frame < 3) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(effectImages[0], 71, 13 + (frame - 3) * 5, 0);
                    return;
                }
                if (frame < 6) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(effectImages[1], 68 + frame % 2 + 5, 16, 0);
                    return;
                }
                graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 6: {
                        waitTimer = 300;
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        selection = randomRange(selection / 7, selection / 5) * 3;
                        units[targetUnit].health -= selection;
                        units[currentUnit].energy -= 30;
                        tempValue = ((units[targetUnit].levelExperience >> 8) - (units[currentUnit].levelExperience >> 8)) * 2 + 5;
                        if (tempValue > 20) {
                            tempValue = 20;
                        }
                        if (tempValue < 1) {
                            tempValue = 1;
                        }
                        units[currentUnit].levelExperience += tempValue;
                        return;
                    }
                    case 9: {
                        state = 600;
                        subState = -1;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 81, 43, selection + "");
                        return;
                    }
                }
            }

            case 6:
            case 10:
            case 11: {
                // General 3's variants. The target shows its alternate sprites while effect 2, or
                // effect 4 for kind 10, travels right 6 pixels a frame over frames 3 to 7. Frames
                // 8 to 11 show the hit, frame 12 replays kind 11, frame 13 applies damage and
                // frame 17 ends.
                if (frame == 0) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    return;
                }
                waitTimer = 50;
                if (frame < 3) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 16], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 48], 76, 58, 0);
                    return;
                }
                if (frame < 8) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 16], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 48], 76, 58, 0);
                    if (kind == 10) {
                        graphics.drawImage(effectImages[4], 16 + frame * 6, 58, 0);
                        return;
                    }
                    graphics.drawImage(effectImages[2], 16 + frame * 6, 58, 0);
                    return;
                }
                if (frame < 12) {
                    graphics.drawImage(sprites[units[currentUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(attackImages[0], 88, 43, 0);
                    graphics.drawImage(attackImages[1], 86, 43, 0);
                    graphics.drawImage(attackImages[1], 88, 48, 0);
                    return;
                }
                graphics.drawImage(sprites[units[currentUnit].general], 16, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 16, 58, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 12: {
                        if (kind == 11) {
                            if (++replayCount > 2) {
                                replayCount = 0;
                                return;
                            }
                            // Only kind 11 replays here, in the same way as kind 3: two replays
                            // from frame 1, then replayCount is cleared and frame 13 applies the
                            // damage once.
                            subState = 610;
                        }
                        return;
                    }
                    case 13: {
                        waitTimer = 300;
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        // Kind 6 rolls like a normal attack. Kinds 10 and 11 double a roll from
                        // one eighth to one fifth, costing 20 and 10 energy.
                        if (kind == 6) {
                            selection = randomRange(selection / 8, selection / 6);
                            units[targetUnit].health -= selection;
                        } else {
                            selection = randomRange(selection / 8, selection / 5) * 2;
                            units[targetUnit].health -= selection;
                            if (kind == 10) {
                                units[currentUnit].energy -= 20;
                            } else {
                                units[currentUnit].energy -= 10;
                            }
                        }
                        tempValue = ((units[targetUnit].levelExperience >> 8) - (units[currentUnit].levelExperience >> 8) + 2) * 2 + 5;
                        if (tempValue > 20) {
                            tempValue = 20;
                        }
                        if (tempValue < 1) {
                            tempValue = 1;
                        }
                        units[currentUnit].levelExperience += tempValue;
                        return;
                    }
                    case 17: {
                        state = 600;
                        subState = -1;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 81, 43, selection + "");
                        return;
                    }
                }
            }

            case 7:
            case 8: {
                // The enemy skills use kind 1's motion and play three times through the replay
                // below. Frame 13 doubles a roll from one eighth to one fifth, costing 10 energy
                // for kind 7 and 20 for kind 8. No experience is added for enemies.
                if (frame == 0) {
                    waitTimer = 50;
                }
                if (frame < 6) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general], 76 - frame * 5, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 76 - frame * 5, 58, 0);
                    return;
                }
                if (frame == 6) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 16], 46, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 46, 58, 0);
                    graphics.drawImage(attackImages[0], 18, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 48, 0);
                    return;
                }
                if (frame < 12) {
                    graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general], 46 + (frame - 6) * 5, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 46 + (frame - 6) * 5, 58, 0);
                    graphics.drawImage(attackImages[0], 18, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 43, 0);
                    graphics.drawImage(attackImages[1], 28, 48, 0);
                    return;
                }
                graphics.drawImage(sprites[units[targetUnit].general], 16, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 16, 58, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 12: {
                        if (++replayCount > 2) {
                            replayCount = 0;
                            return;
                        }
                        // paintEnemyAttack adds one to subState first, so 600 (kind 7) or 700
                        // (kind 8) restarts the sequence there. On the third pass replayCount is
                        // cleared and the code goes on to frame 13.
                        subState = kind == 7 ? 600 : 700;
                        return;
                    }
                    case 13: {
                        waitTimer = 300;
                        if (kind == 7) {
                            selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                            selection = randomRange(selection / 8, selection / 5) * 2;
                            units[targetUnit].health -= selection;
                            units[currentUnit].energy -= 10;
                            return;
                        }
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        selection = randomRange(selection / 8, selection / 5) * 2;
                        units[targetUnit].health -= selection;
                        units[currentUnit].energy -= 20;
                        return;
                    }
                    case 16: {
                        state = 1300;
                        subState = 0;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 21, 43, selection + "");
                        return;
                    }
                }
            }

            case 9: {
                // Same timing as kind 5, with the effects drawn near x 16 instead of 71. Frame 6
                // triples the roll and costs 30 energy, and frame 9 hands over to
                // paintEnemyResult.
                if (frame == 0) {
                    graphics.drawImage(sprites[units[currentUnit].general + 16], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 48], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    return;
                }
                if (frame < 3) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(effectImages[0], 16, 13 + (frame - 3) * 5, 0);
                    return;
                }
                if (frame < 6) {
                    graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                    graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                    graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                    graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                    graphics.drawImage(effectImages[1], 17 + frame % 2 + 5, 16, 0);
                    return;
                }
                graphics.drawImage(sprites[units[currentUnit].general], 21, 43, 0);
                graphics.drawImage(sprites[units[targetUnit].general], 76, 43, 0);
                graphics.drawImage(sprites[units[currentUnit].general + 32], 21, 58, 0);
                graphics.drawImage(sprites[units[targetUnit].general + 32], 76, 58, 0);
                switch (frame) {
                    case 6: {
                        waitTimer = 300;
                        selection = unitStat(currentUnit, 2) - unitStat(targetUnit, 3);
                        selection = randomRange(selection / 7, selection / 5) * 3;
                        units[targetUnit].health -= selection;
                        units[currentUnit].energy -= 30;
                        return;
                    }
                    case 9: {
                        state = 1300;
                        subState = 0;
                        return;
                    }
                    default: {
                        drawOutlinedText(graphics, 81, 43, selection + "");
                        return;
                    }
                }
            }

            default:
                return;
        }
    }

    private int attackRange(int unit) {
        if ((units[unit].flags & 0xf00) == 0x300) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Stores in selection the number of skills offered, 1 to 3, based on level and energy. Three
     * need level 5 or more and at least 30 energy, two need level 3 and 20 energy, and one needs
     * 10 energy; so level 4 with 35 energy gets two. Below 10 energy it draws the message box
     * instead and returns -1. The cost printed beside each row is 10 times its position.
     */
    private int drawSkillMenu(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        level = units[currentUnit].levelExperience >> 8;
        if (level > 4 && units[currentUnit].energy > 29) {
            selection = 3;
        } else if (level > 2 && units[currentUnit].energy > 19) {
            selection = 2;
        } else if (units[currentUnit].energy > 9) {
            selection = 1;
        } else {
            drawMessageBox(graphics, 40, 50, 130, 75);
            drawOutlinedText(graphics, 74, 55, "气不足");
            return -1;
        }
        drawMenuBox(graphics, 34, 36, 2);
        for (int i = 0; i < selection; i++) {
            if (currentUnit == 2) {
                drawOutlinedText(graphics, 55, i * 15 - 2 + 30, skillNames[3 + i]);
            } else if (currentUnit == 3) {
                drawOutlinedText(graphics, 55, i * 15 - 2 + 30, skillNames[6 + i]);
            } else {
                drawOutlinedText(graphics, 55, i * 15 - 2 + 30, skillNames[i]);
            }
            drawOutlinedText(graphics, 103, i * 15 - 2 + 30, "气 " + (i + 1) * 10);
        }
        return 0;
    }

    /**
     * Sends each subState range of state 500 to its painter: below 300 to the attack, below 700 to
     * the skill menu and first skill, below 800 to the heal and second skill, and anything higher
     * to the third skill.
     */
    private void paintCommand(Graphics graphics) {
        System.gc();
        if (subState < 300) {
            paintAttack(graphics);
        } else if (subState < 700) {
            paintSkill(graphics);
        } else if (subState < 800) {
            paintHeal(graphics);
        } else {
            paintUltimate(graphics);
        }
    }

    /**
     * 0 shows the command icons, 200 the target cursor over the attack range, and 240 onward the
     * animation frames, numbered subState - 240.
     */
    private void paintAttack(Graphics graphics) {
        switch (subState) {
            case 0: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                drawCommandMenu(graphics, actionType);
                return;
            }

            case 200: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                level = map.getMark(cursorUnit.x, cursorUnit.y);
                drawUnitInfo(backGraphics, level);
                drawBackBuffer(graphics);
                drawCursor(graphics);
                return;
            }
        }
        if (units[currentUnit].general == 3) {
            // Units of general 3 use animation kinds 6, 10 and 11 in place of 0, 4 and 3.
            drawBattleFrame(graphics, subState - 240, 6);
        } else {
            drawBattleFrame(graphics, subState - 240, 0);
        }
        // This increment after each frame is what advances the animation, and drawBattleFrame's
        // last frame relies on it.
        subState++;
    }

    private void paintSkill(Graphics graphics) {
        switch (subState) {
            case 500: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                // Opening the menu resets the highlighted row. With too little energy, a short
                // countdown from 505 shows the message instead of the menu at 510.
                moveStep = 0;
                selection = 0;
                if (drawSkillMenu(graphics) == -1) {
                    redrawFlag = false;
                    subState = 505;
                } else {
                    subState = 510;
                }
                drawImageAt(graphics, 38, 40, cursorImage);
                return;
            }

            // 505 redraws the message and 506 and 507 only count. The increment below turns 507
            // into 508, which returns to the command icons at 0.
            case 505: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                drawSkillMenu(graphics);
                break;
            }
            case 506:
            case 507: {
                break;
            }

            case 510: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                drawSkillMenu(graphics);
                // The cursor's y is 40 plus 15 per row.
                drawImageAt(graphics, 38, 10 + 15 * moveStep + 30, cursorImage);
                return;
            }

            // Target cursor for the first skill over the marked range.
            case 600: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                level = map.getMark(cursorUnit.x, cursorUnit.y);
                if (level != -1) {
                    drawUnitInfo(backGraphics, level);
                    drawBackBuffer(graphics);
                }
                drawCursor(graphics);
                return;
            }

            default: {
                drawBottomBar(graphics);
                if (units[currentUnit].general == 3) {
                    drawBattleFrame(graphics, subState - 610, 11);
                } else {
                    drawBattleFrame(graphics, subState - 610, 3);
                }
                subState++;
                return;
            }
        }
        subState++;
        if (subState == 508) {
            subState = 0;
        }
    }

    private void paintHeal(Graphics graphics) {
        switch (subState) {
            case 700: {
                // 700 draws the target cursor. Higher values, handled by the default branch, are
                // the second-skill strike, and 760 to 769 are the heal sequence.
                selection = 0;
                choice = 1;
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                level = map.getMark(cursorUnit.x, cursorUnit.y);
                if (level != -1) {
                    drawUnitInfo(backGraphics, level);
                    drawBackBuffer(graphics);
                }
                drawCursor(graphics);
                return;
            }

            case 760:
            case 761:
            case 762:
            case 763: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                // 760 to 763 draw the heal effect above the target; 764 and 765 only wait.
                toScreen(units[targetUnit].x, units[targetUnit].y, -15, -45);
                graphics.drawImage(effectImages[3], screenX, screenY, 0);
                break;
            }
            case 764:
            case 765: {
                break;
            }

            case 766: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                // choice keeps the health before healing, so the number printed is the amount
                // actually restored. For example, 150 of 175 health with a heal of 50 ends at 175
                // and prints 25. The small heal costs 10 energy and the large one 20, and each
                // heal gives the healer 10 experience.
                choice = units[targetUnit].health;
                units[targetUnit].health += moveStep;
                if (units[targetUnit].health > unitStat(targetUnit, 0)) {
                    units[targetUnit].health = unitStat(targetUnit, 0);
                }
                choice = units[targetUnit].health - choice;
                if (moveStep == 50) {
                    units[currentUnit].energy -= 10;
                } else {
                    units[currentUnit].energy -= 20;
                }
                units[currentUnit].levelExperience += 10;
                toScreen(units[targetUnit].x, units[targetUnit].y, -5, -30);
                drawOutlinedText(graphics, screenX, screenY, choice + "");
            }
            // 766 falls into this increment, and 767 and 768 add pauses before 769 passes the
            // action to paintPlayerResult.
            case 767:
            case 768: {
                subState++;
                return;
            }

            case 769: {
                state = 600;
                subState = 0;
                return;
            }

            default: {
                if (units[currentUnit].general == 3) {
                    drawBattleFrame(graphics, subState - 710, 10);
                } else {
                    drawBattleFrame(graphics, subState - 710, 4);
                }
                subState++;
                return;
            }
        }
        subState++;
    }

    private void paintUltimate(Graphics graphics) {
        // 800 draws the target cursor; 810 onward are kind 5's frames, numbered subState - 810.
        switch (subState) {
            case 800: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                level = map.getMark(cursorUnit.x, cursorUnit.y);
                if (level != -1) {
                    drawUnitInfo(backGraphics, level);
                    drawBackBuffer(graphics);
                }
                drawCursor(graphics);
                return;
            }
        }
        drawBattleFrame(graphics, subState - 810, 5);
        subState++;
    }

    private void commandKey(Graphics graphics, int key) {
        switch (subState) {
            case 0: {
                switch (key) {
                    case -5: {
                        // Confirm acts on the highlighted command. Wait goes straight to
                        // paintPlayerResult's subState 200, skipping the check for a defeated
                        // unit. Attack marks range 1 and shows the target cursor, and skill opens
                        // the skill menu.
                        switch (actionType) {
                            case 1: {
                                state = 600;
                                subState = 200;
                                redrawFlag = false;
                                break;
                            }

                            case 2: {
                                subState = 200;
                                markAttackRange(1);
                                drawMap(backGraphics);
                                drawUnitInfo(backGraphics, -1);
                                break;
                            }
                            case 3: {
                                subState = 500;
                                break;
                            }
                        }
                        repaint();
                        return;
                    }

                    // # undoes the move and returns to the player's turn; keyPressed also turns
                    // the right soft key into # here. The game-action switch below still runs on
                    // the same key.
                    case KEY_POUND: {
                        placeUnit(graphics, 300);
                        break;
                    }
                }

                // Up selects wait, left attack and right skill, matching where drawCommandMenu
                // places their icons.
                switch (getGameAction(key)) {
                    case UP: {
                        actionType = 1;
                        break;
                    }

                    case LEFT: {
                        actionType = 2;
                        break;
                    }

                    case RIGHT: {
                        actionType = 3;
                        break;
                    }
                }
                repaint();
                return;
            }

            case 200: {
                switch (key) {
                    // Cancel calls map.clearFlags and returns to the command icons, with the board
                    // redrawn around the unit.
                    case -7: {
                        subState = 0;
                        map.clearFlags();
                        viewX = units[currentUnit].x;
                        viewY = units[currentUnit].y;
                        drawMap(backGraphics);
                        drawUnitInfo(backGraphics, currentUnit);
                        repaint();
                        return;
                    }

                    case -5: {
                        // targetUnit > 3 keeps the player's units 0 to 3 from being attacked.
                        if ((targetUnit = targetInLine(cursorUnit.x, cursorUnit.y, 1)) != -1 && targetUnit > 3) {
                            // 240 is the first frame of the attack animation.
                            subState = 240;
                            map.clearFlags();
                            drawMap(backGraphics);
                            drawUnitInfo(backGraphics, currentUnit);
                            redrawFlag = false;
                        }
                        return;
                    }

                    default: {
                        if (moveCursor(key) == 1) {
                            drawMap(backGraphics);
                            drawUnitInfo(backGraphics, -1);
                            drawBottomBar(graphics);
                        }
                        repaint();
                        return;
                    }
                }
            }

            case 510: {
                repaint();
                switch (getGameAction(key)) {
                    case UP: {
                        // Up and down move between the offered rows and wrap, using the count that
                        // drawSkillMenu left in selection.
                        moveStep--;
                        if (moveStep < 0) {
                            moveStep = selection - 1;
                        }
                        return;
                    }

                    case DOWN: {
                        moveStep++;
                        if (moveStep == selection) {
                            moveStep = 0;
                        }
                        return;
                    }

                    default: {
                        if (key == -5) {
                            switch (moveStep) {
                                case 0: {
                                    // The first skill targets an adjacent enemy. Unit 2's first
                                    // skill is a heal, so its range also covers its own cell and
                                    // the ring at distance 2.
                                    markAttackRange(1);
                                    if (currentUnit == 2) {
                                        markAttackRange(0);
                                        markAttackRange(2);
                                    }
                                    subState = 600;
                                    drawMap(backGraphics);
                                    drawUnitInfo(backGraphics, -1);
                                    return;
                                }

                                case 1: {
                                    // For the second skill, unit 2's larger heal covers everything
                                    // within 2, and other units get a straight line two cells each
                                    // way.
                                    if (currentUnit == 2) {
                                        markAttackRange(0);
                                        markAttackRange(1);
                                        markAttackRange(2);
                                    } else {
                                        markAttackRange(-1);
                                    }
                                    subState = 700;
                                    drawMap(backGraphics);
                                    drawUnitInfo(backGraphics, -1);
                                    return;
                                }

                                case 2: {
                                    // The third skill reaches three cells in a straight line.
                                    markAttackRange(-2);
                                    subState = 800;
                                    drawMap(backGraphics);
                                    drawUnitInfo(backGraphics, -1);
                                    return;
                                }

                                default: {
                                    return;
                                }
                            }
                        }
                        if (key == KEY_POUND) {
                            subState = 0;
                            repaint();
                            return;
                        }
                        return;
                    }
                }
            }

            case 600: {
                switch (key) {
                    case -7: {
                        subState = 0;
                        map.clearFlags();
                        viewX = units[currentUnit].x;
                        viewY = units[currentUnit].y;
                        drawMap(backGraphics);
                        drawUnitInfo(backGraphics, currentUnit);
                        repaint();
                        return;
                    }

                    case -5: {
                        // Unit 2 heals instead of striking. Any of units 0 to 3 within distance 2,
                        // itself included, can be chosen, with a heal of 50.
                        if (currentUnit != 2) {
                            if ((targetUnit = targetInLine(cursorUnit.x, cursorUnit.y, 1)) != -1 && targetUnit > 3) {
                                subState = 610;
                                map.clearFlags();
                                redrawFlag = false;
                                return;
                            }
                        } else {
                            targetUnit = map.getMark(cursorUnit.x, cursorUnit.y);
                            if (targetUnit < 4 && targetUnit > -1
                                    && abs(cursorUnit.x - units[currentUnit].x) + abs(cursorUnit.y - units[currentUnit].y) < 3) {
                                subState = 760;
                                map.clearFlags();
                                moveStep = 50;
                                redrawFlag = false;
                            }
                        }
                        return;
                    }

                    default: {
                        if (moveCursor(key) == 1) {
                            drawMap(backGraphics);
                            drawUnitInfo(backGraphics, -1);
                            drawBottomBar(graphics);
                        }
                        repaint();
                        return;
                    }
                }
            }

            case 700: {
                switch (key) {
                    case -7: {
                        subState = 0;
                        map.clearFlags();
                        viewX = units[currentUnit].x;
                        viewY = units[currentUnit].y;
                        drawMap(backGraphics);
                        drawUnitInfo(backGraphics, currentUnit);
                        repaint();
                        return;
                    }

                    case -5: {
                        if (currentUnit == 2) {
                            targetUnit = map.getMark(cursorUnit.x, cursorUnit.y);
                            if (targetUnit == -1) {
                                return;
                            }
                            if (targetUnit < 4
                                    && abs(cursorUnit.x - units[currentUnit].x) + abs(cursorUnit.y - units[currentUnit].y) < 3) {
                                redrawFlag = false;
                                subState = 760;
                                map.clearFlags();
                                // 100 is the larger heal; paintHeal charges 20 energy for any
                                // amount other than 50.
                                moveStep = 100;
                                return;
                            }
                            return;
                        }
                        // Other units strike a unit up to two cells away in a line. Both -1 and
                        // the player's units 0 to 3 fail the > 3 test.
                        targetUnit = targetInLine(cursorUnit.x, cursorUnit.y, 2);
                        if (targetUnit > 3) {
                            redrawFlag = false;
                            subState = 710;
                            map.clearFlags();
                        }
                        return;
                    }

                    default: {
                        if (moveCursor(key) == 1) {
                            drawMap(backGraphics);
                            drawUnitInfo(backGraphics, -1);
                            drawBottomBar(graphics);
                        }
                        repaint();
                        return;
                    }
                }
            }

            case 800: {
                switch (key) {
                    case -7: {
                        subState = 0;
                        map.clearFlags();
                        viewX = units[currentUnit].x;
                        viewY = units[currentUnit].y;
                        drawMap(backGraphics);
                        drawUnitInfo(backGraphics, currentUnit);
                        repaint();
                        return;
                    }

                    case -5: {
                        // Same test as the second skill, with a reach of three.
                        targetUnit = targetInLine(cursorUnit.x, cursorUnit.y, 3);
                        if (targetUnit > 3) {
                            subState = 810;
                            map.clearFlags();
                            redrawFlag = false;
                        }
                        return;
                    }

                    default: {
                        if (moveCursor(key) == 1) {
                            drawMap(backGraphics);
                            drawUnitInfo(backGraphics, -1);
                            drawBottomBar(graphics);
                        }
                        repaint();
                        return;
                    }
                }
            }

            default: {
            }
        }
    }

    /**
     * Returns the lowest-indexed visible unit with health 0 or less. The result screens blink and
     * remove one such unit at a time and come back here until none remain.
     */
    private int findDeadUnit() {
        for (int i = 0; i < 15; i++) {
            if (units[i].visible && units[i].health <= 0) {
                return i;
            }
        }
        return -1;
    }

    // Returns the first living unit that is not on the given side and has not acted yet.
    private int findReadyUnit(int side) {
        for (int i = 0; i < 15; i++) {
            // The side is bits 2 and 3 of flags, and bits 0 and 1 show whether the unit has acted.
            // The player's results ask with 0 and so find units not on side 0. The enemy turn asks
            // with 1 and finds units not on side 1.
            if (units[i].visible && ((units[i].flags & 12) >> 2) != side && (units[i].flags & 3) == 0) {
                return i;
            }
        }
        return -1;
    }

    private void paintPlayerResult(Graphics graphics) {
        switch (subState) {
            case 0: {
                // Entered at 0 after an attack, skill or heal; a wait enters directly at 200.
                selection = findDeadUnit();
                if (selection == -1) {
                    subState = 200;
                } else {
                    subState = 150;
                }
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 150:
            case 151:
            case 152:
            case 153: {
                graphics.translate(offsetX, offsetY);
                // Visibility alternates, shown on 150 and 152 and hidden on 151 and 153, so the
                // defeated unit blinks.
                units[selection].visible = (subState % 2) == 0;
                subState++;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 154: {
                graphics.translate(offsetX, offsetY);
                units[selection].visible = false;
                map.clearMark(units[selection].x, units[selection].y);
                // A defeat is worth 15 experience at equal levels, plus 5 for each level the
                // defeated unit has above the attacker, capped at 50; a negative result becomes 1.
                // For example, a level 1 attacker defeating a level 3 unit gains 25.
                selection = ((units[selection].levelExperience >> 8) - (units[currentUnit].levelExperience >> 8)) * 5 + 15;
                if (selection > 50) {
                    selection = 50;
                }
                if (selection < 0) {
                    selection = 1;
                }
                units[currentUnit].levelExperience += selection;
                subState++;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 155: {
                // Goes back to 0 to look for another defeated unit.
                subState = 0;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 200: {
                // Experience is the low byte of levelExperience and the level is the high byte. At
                // 100 or more, adding 256 raises the level by one and masking with 0xff00 sets
                // experience to 0. For example, 256 + 104 = 360 becomes 512, which is level 2 with
                // 0 experience. Health and energy are then refilled to the new maximums.
                if ((units[currentUnit].levelExperience & 0xff) >= 100) {
                    subState = 160;
                    units[currentUnit].levelExperience += 256;
                    units[currentUnit].levelExperience &= 0xff00;
                    units[currentUnit].health = unitStat(currentUnit, 0);
                    units[currentUnit].energy = unitStat(currentUnit, 1);
                } else {
                    // With no visible side-0 unit left, the stage is won, and state 1500 from
                    // subState 0 runs the victory screen.
                    for (selection = 0; selection < 15; selection++) {
                        if (units[selection].visible && (units[selection].flags & 12) == 0) {
                            break;
                        }
                    }

                    if (selection == 15) {
                        state = 1500;
                        subState = 0;
                    } else {
                        // Clears the two acted bits and then sets them to 1, which marks this unit
                        // as done for the round.
                        units[currentUnit].flags = units[currentUnit].flags & 0xfffc | 1;
                        // When no player unit is left to act, the next paint reaches 300, which
                        // hands over to the enemy turn. Otherwise the player's turn resumes at
                        // subState 0 with the next unit.
                        if (findReadyUnit(0) == -1) {
                            subState = 300;
                        } else {
                            state = 300;
                            subState = 0;
                            repaint();
                        }
                    }
                }
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 160: {
                // Level-up animation: the image rises one pixel per frame from 160 to 164. Then
                // 200 runs again, finds 0 experience and carries on.
                waitTimer = 50;
            }
            case 161:
            case 162:
            case 163:
            case 164: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                toScreen(units[currentUnit].x, units[currentUnit].y, -10, -30);
                graphics.drawImage(levelUpImage, screenX, screenY - (subState - 160), 0);
                if (subState == 164) {
                    subState = 200;
                    waitTimer = 300;
                } else {
                    subState++;
                }

                return;
            }

            case 300: {
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                state = 1000;
                subState = 0;
            }
        }
    }

    private void paintEnemyTurn(Graphics graphics) {
        switch (subState) {
            case 0:
                // 0 hides the cursor for the whole enemy turn and falls into 3. Later enemies
                // enter 3 directly from paintEnemyResult.
                cursorUnit.visible = false;
                subState = 3;
            case 3:
                // With no enemy left to act, paintEnemyResult's subState 300 clears every unit's
                // acted bits and starts the player's turn.
                if ((currentUnit = findReadyUnit(1)) == -1) {
                    subState = 300;
                    state = 1300;
                    currentUnit = 0;
                    return;
                }
                cursorUnit.x = units[currentUnit].x;
                cursorUnit.y = units[currentUnit].y;
                viewX = cursorUnit.x;
                viewY = cursorUnit.y;
                actionType = 2;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, currentUnit);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                subState = 200;
                break;
            case 200:
                break;
            default:
                return;
        }
        // Pick the nearest player unit as the target.
        targetUnit = -1;
        moveStep = 0;
        tempValue = 1000;
        choice = 0;
        // Only units 0 to 4 that are visible and on a non-zero side are considered. Distance is
        // Manhattan, and only a strictly smaller distance replaces the best, so ties keep the
        // lower index. With no target at all, the game-over screen follows.
        while (choice < 5) {
            if (units[choice].visible && choice != currentUnit && (units[choice].flags & 12) != 0) {
                moveStep = abs(units[choice].x - units[currentUnit].x) + abs(units[choice].y - units[currentUnit].y);
                if (tempValue > moveStep) {
                    tempValue = moveStep;
                    targetUnit = choice;
                }
            }
            choice++;
        }

        if (targetUnit == -1) {
            state = 1500;
            subState = 100;
        } else {
            state = 1100;
            subState = 0;
        }
        drawBottomBar(graphics);
        drawBackBuffer(graphics);
    }

    // Chooses the destination cell for the enemy unit.
    // Returns 3 to only approach, 2 for a ranged position, 1 for an adjacent position, -1 if none.
    private int planEnemyMove(int ranged) {
        // selection is left holding the enemy's step budget from moveRange, which the walking loop
        // in paintEnemyMove counts down.
        int dx = units[targetUnit].x - units[currentUnit].x;
        int dy = units[targetUnit].y - units[currentUnit].y;
        selection = moveRange(currentUnit);
        // Beyond moveRange + 2, the enemy only moves. It aims for the midpoint between itself and
        // the target, or failing that for one of six cells around the midpoint, tried in a fixed
        // order. For example, an enemy at (14, 10) with range 3 and a target at (5, 6) is 13 away,
        // so it aims for (9, 8).
        if (abs(dx) + abs(dy) > selection + 2) {
            actionType = 1;
            int midX = (units[targetUnit].x + units[currentUnit].x) / 2;
            int midY = (units[targetUnit].y + units[currentUnit].y) / 2;
            // findPath checks only that a route is clear, not its length. If none of the seven
            // cells has a route, planning goes on to the attack positions below even when the
            // target is far.
            if (findPath(midX, midY) != -1) {
                cursorUnit.x = midX;
                cursorUnit.y = midY;
                return 3;
            }
            if (findPath(midX, midY + 1) != -1) {
                cursorUnit.x = midX;
                cursorUnit.y = midY + 1;
                return 3;
            }
            if (findPath(midX + 1, midY) != -1) {
                cursorUnit.x = midX + 1;
                cursorUnit.y = midY;
                return 3;
            }
            if (findPath(midX - 1, midY) != -1) {
                cursorUnit.x = midX - 1;
                cursorUnit.y = midY;
                return 3;
            }
            if (findPath(midX, midY - 1) != -1) {
                cursorUnit.x = midX;
                cursorUnit.y = midY - 1;
                return 3;
            }
            if (findPath(midX + 1, midY + 1) != -1) {
                cursorUnit.x = midX + 1;
                cursorUnit.y = midY + 1;
                return 3;
            }
            if (findPath(midX - 1, midY - 1) != -1) {
                cursorUnit.x = midX - 1;
                cursorUnit.y = midY - 1;
                return 3;
            }
        }
        // A skill user first tries the cells two away in a straight line, at x + 2, x - 2, y + 2
        // and y - 2 from the target, and reports 2.
        if (ranged == 1) {
            int cx = units[targetUnit].x + 2;
            int cy = units[targetUnit].y;
            if (findPath(cx, cy) != -1) {
                cursorUnit.x = cx;
                cursorUnit.y = cy;
                return 2;
            }
            cx = units[targetUnit].x - 2;
            cy = units[targetUnit].y;
            if (findPath(cx, cy) != -1) {
                cursorUnit.x = cx;
                cursorUnit.y = cy;
                return 2;
            }
            cx = units[targetUnit].x;
            cy = units[targetUnit].y + 2;
            if (findPath(cx, cy) != -1) {
                cursorUnit.x = cx;
                cursorUnit.y = cy;
                return 2;
            }
            cx = units[targetUnit].x;
            cy = units[targetUnit].y - 2;
            if (findPath(cx, cy) != -1) {
                cursorUnit.x = cx;
                cursorUnit.y = cy;
                return 2;
            }
        }
        // attackRange is 2 for flags class 0x300 and 1 otherwise, so a ranged class stops two
        // cells short in a straight line.
        int range = attackRange(currentUnit);
        int cx = units[targetUnit].x + range;
        int cy = units[targetUnit].y;
        if (findPath(cx, cy) != -1) {
            cursorUnit.x = cx;
            cursorUnit.y = cy;
            return 1;
        }
        cx = units[targetUnit].x - range;
        cy = units[targetUnit].y;
        if (findPath(cx, cy) != -1) {
            cursorUnit.x = cx;
            cursorUnit.y = cy;
            return 1;
        }
        cx = units[targetUnit].x;
        cy = units[targetUnit].y + range;
        if (findPath(cx, cy) != -1) {
            cursorUnit.x = cx;
            cursorUnit.y = cy;
            return 1;
        }
        cx = units[targetUnit].x;
        cy = units[targetUnit].y - range;
        if (findPath(cx, cy) != -1) {
            cursorUnit.x = cx;
            cursorUnit.y = cy;
            return 1;
        }
        return -1;
    }

    private void paintEnemyMove(Graphics graphics) {
        switch (subState) {
            case 0: {
                // Generals 5 to 8 may use skills. At level 3 or more with at least 20 energy,
                // randomRange(0, 12) % 3 != 0 holds for 8 of its 12 values, giving a two-in-three
                // chance of the stronger skill (actionType 5). Otherwise, with at least 10 energy,
                // 6 of 12 values pass % 2 for an even chance of the lighter skill (4), and in any
                // other case a normal attack (2). A plan that can only approach becomes actionType
                // 1.
                if (units[currentUnit].general > 4 && units[currentUnit].general < 9) {
                    if (units[currentUnit].energy > 19 && randomRange(0, 12) % 3 != 0 && ((units[currentUnit].levelExperience >> 8) > 2)) {
                        level = planEnemyMove(1);
                        if (level == -1) {
                            subState = 0;
                            state = 1300;
                            return;
                        }
                        if (level == 3) {
                            subState = 300;
                            actionType = 1;
                            return;
                        }
                        subState = 300;
                        actionType = 5;
                        return;
                    } else if (units[currentUnit].energy > 9 && randomRange(0, 12) % 2 != 0) {
                        level = planEnemyMove(0);
                        if (level == -1) {
                            state = 1300;
                            subState = 0;
                            return;
                        }
                        if (level == 3) {
                            subState = 300;
                            actionType = 1;
                            return;
                        }
                        subState = 300;
                        actionType = 4;
                        return;
                    } else {
                        level = planEnemyMove(0);
                        if (level == -1) {
                            state = 1300;
                            subState = 0;
                            return;
                        }
                        if (level == 3) {
                            subState = 300;
                            actionType = 1;
                            return;
                        }
                        subState = 300;
                        actionType = 2;
                        return;
                    }
                }
                // Every other general plans a normal attack. With no reachable cell, the unit ends
                // its action through paintEnemyResult's subState 200.
                actionType = planEnemyMove(0);
                if (actionType == -1) {
                    subState = 200;
                    state = 1300;
                    return;
                }
                if (actionType == 3) {
                    actionType = 1;
                    subState = 300;
                    return;
                } else {
                    subState = 300;
                    actionType = 2;
                    return;
                }
            }

            case 300: {
                // Walks one cell per loop pass, all within this single paint. stepTowardCursor
                // returns 0 on arrival, having set state 1200 or 1300 itself. Using up the budget
                // in selection first ends the action at state 1300 with no attack. The budget is
                // tested before it is decremented, so a unit can take up to selection + 1 steps; a
                // budget of 3 allows 4.
                while (stepTowardCursor() == 1) {
                    if (selection <= 0) {
                        subState = 0;
                        state = 1300;
                        viewX = units[currentUnit].x;
                        viewY = units[currentUnit].y;
                        drawMap(backGraphics);
                        drawUnitInfo(backGraphics, currentUnit);
                        drawBottomBar(graphics);
                        drawBackBuffer(graphics);
                        return;
                    }
                    selection--;
                }
                viewX = units[currentUnit].x;
                viewY = units[currentUnit].y;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, currentUnit);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }
        }
    }

    private void paintEnemyAttack(Graphics graphics) {
        // The increment comes first, so the first paint sees 1 and routes by actionType: move-only
        // ends at 1300, a normal attack jumps to 200, and the skills jump to 600 or 700. Each
        // later paint adds one before drawing, so subState 201 is frame 0 of the attack, 601 frame
        // 0 of kind 7 and 701 frame 0 of kind 8.
        subState++;
        if (subState < 100) {
            drawBackBuffer(graphics);
            switch (actionType) {
                case 1: {
                    state = 1300;
                    subState = 0;
                    return;
                }

                case 2: {
                    subState = 200;
                    return;
                }

                case 4: {
                    subState = 600;
                    return;
                }

                case 5: {
                    subState = 700;
                    return;
                }
            }
        }
        if (subState < 300) {
            // Units of general 13 use animation kind 2, which draws a projectile. Other units use
            // kind 1.
            if (units[currentUnit].general == 13) {
                drawBattleFrame(graphics, subState - 201, 2);
                return;
            } else {
                drawBattleFrame(graphics, subState - 201, 1);
                return;
            }
        }
        if (subState < 700) {
            drawBattleFrame(graphics, subState - 601, 7);
            return;
        }
        if (subState < 800) {
            drawBattleFrame(graphics, subState - 701, 8);
            return;
        } else {
            drawBattleFrame(graphics, subState - 801, 9);
            return;
        }
    }

    private void paintEnemyResult(Graphics graphics) {
        switch (subState) {
            case 0: {
                // Follows the same steps as paintPlayerResult, but no experience is given for a
                // unit the enemy defeats.
                selection = findDeadUnit();
                if (selection == -1) {
                    subState = 200;
                } else {
                    subState = 150;
                }
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 150:
            case 151:
            case 152:
            case 153: {
                graphics.translate(offsetX, offsetY);
                units[selection].visible = (subState % 2) == 0;
                subState++;
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                return;
            }

            case 154: {
                units[selection].visible = false;
                map.clearMark(units[selection].x, units[selection].y);
                drawMap(backGraphics);
                drawUnitInfo(backGraphics, -1);
                drawBottomBar(graphics);
                drawBackBuffer(graphics);
                subState = 0;
                return;
            }

            case 200: {
                // Marks this enemy as done; the next one is picked at paintEnemyTurn's subState 3.
                units[currentUnit].flags = units[currentUnit].flags & 0xfffc | 1;
                if (findReadyUnit(1) == -1) {
                    subState = 300;
                } else {
                    subState = 3;
                    state = 1000;
                }
                return;
            }

            case 300: {
                // Every visible unit's acted bits are cleared so that both sides can act again in
                // the new round, which starts at state 300.
                for (choice = 0; choice < 15; choice++) {
                    if (units[choice].visible) {
                        units[choice].flags = units[choice].flags & 0xfffc;
                    }
                }

                state = 300;
                subState = 0;
                return;
            }
        }
    }

    private void paintStageEnd(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (subState) {
            // After the four victory passes, state 200 runs setupStage for the raised stage
            // number.
            case 4: {
                state = 200;
                subState = 0;
                return;
            }

            case 200:
            case 100: {
                // 100 and 200 show the game-over screen, and paint sleeps 2 seconds on each call.
                // keyPressed in state 1500 returns to the title from either value.
                graphics.translate(offsetX, offsetY);
                clearScreen(graphics);
                if (gameOverImage == null) {
                    try {
                        gameOverImage = Image.createImage("/jieshu.png");
                    } catch (Exception e) {
                    }
                }

                graphics.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(graphics, 67, (getHeight() - 7) / 2 - 20, "游戏结束");
                drawOutlinedText(graphics, 10, getHeight() - 25 - 20, "请按任意键");
                drawOutlinedText(graphics, 10, getHeight() - 25, "返回菜单重战杀场...");
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    return;
                }
                return;
            }

            case 0: {
                // Victory raises the stage number once, on pass 0. Passes 0 to 3 each draw the
                // screen and sleep 2 seconds inside paint, so the screen lasts about 8 seconds
                // before the next stage loads. The text is drawn only while a stage 1 to 4
                // follows. After stage 4 the number becomes 5, and setupStage leads to the ending.
                stage++;
                redrawFlag = false;
            }
            case 1:
            case 2:
            case 3: {
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                drawMessageBox(graphics, 1, 22, 125, 40);
                if (victoryImage == null) {
                    try {
                        victoryImage = Image.createImage("/shengli.png");
                    } catch (Exception e) {
                    }
                }
                graphics.drawImage(victoryImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The image is released after each draw, so each pass loads it again.
                victoryImage = null;
                if (stage <= 4) {
                    drawOutlinedText(graphics, 35, 25, "我军胜利");
                    drawOutlinedText(graphics, 35, 45, "正在载入关卡,请稍候…");
                }
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
                System.out.println(state);
                subState++;
                break;
            }
        }
    }

    // statType: 0 = max health, 1 = max energy, 2 = attack, 3 = defense.
    private int unitStat(int index, int statType) {
        // Level is levelExperience >> 8. A level 1 unit of general 0 has 175 health, 44 energy, 165
        // attack and 55 defense. A level 1 unit of general 7 has 144 health, 55 energy, 133 attack
        // and 13 defense.
        switch (statType) {
            // Any statType other than 0 to 3 gives 0.
            default: {
                return 0;
            }

            // Each stat is a base plus a fixed step per level; for example, general 4 at level 2
            // has 200 + 2 * 20 = 240 maximum health.
            case 0: {
                switch (units[index].general) {
                    default: {
                        return 100 + (units[index].levelExperience >> 8) * 12;
                    }

                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        return 130 + (units[index].levelExperience >> 8) * 14;
                    }

                    case 1:
                    case 3:
                    case 0: {
                        return 160 + (units[index].levelExperience >> 8) * 15;
                    }

                    case 4: {
                        return 200 + (units[index].levelExperience >> 8) * 20;
                    }
                }
            }

            // Generals not listed below, such as 13 to 15, have a flat 10 maximum energy at every
            // level.
            case 1: {
                switch (units[index].general) {
                    default: {
                        return 10;
                    }

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        return 50 + (units[index].levelExperience >> 8) * 5;
                    }

                    case 0:
                    case 1:
                    case 3: {
                        return 40 + (units[index].levelExperience >> 8) * 4;
                    }

                    case 2: {
                        return 60 + (units[index].levelExperience >> 8) * 6;
                    }
                }
            }

            case 2: {
                switch (units[index].general) {
                    default: {
                        return 120 + (units[index].levelExperience >> 8) * 13;
                    }

                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        return 150 + (units[index].levelExperience >> 8) * 15;
                    }

                    case 4: {
                        return 130 + (units[index].levelExperience >> 8) * 14;
                    }
                }
            }

            case 3: {
                switch (units[index].general) {
                    default: {
                        return 10 + (units[index].levelExperience >> 8) * 3;
                    }

                    case 0:
                    case 1:
                    case 3: {
                        return 50 + (units[index].levelExperience >> 8) * 5;
                    }

                    case 2: {
                        return 40 + (units[index].levelExperience >> 8) * 4;
                    }

                    case 4:
                    case 5: {
                        return 30 + (units[index].levelExperience >> 8) * 3;
                    }
                }
            }
        }
    }

    /**
     * Draws the title image, loading it on first use after state 53 has released it, and the
     * three-row main menu on top.
     */
    private void paintTitle(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/jiemian.png");
            } catch (IOException e) {
            }
        }
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMainMenu(graphics);
    }

    /**
     * The bar's fill is progress + 46 pixels wide inside a 122-pixel outline. The loading steps
     * pass 5 to 75, which gives 51 to 121 pixels.
     */
    private void drawLoading(Graphics graphics, int progress) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setColor(255, 255, 255);
        graphics.drawString("正在读取..", 64, 45, Graphics.HCENTER | Graphics.TOP);

        graphics.drawRect(30, 99, 122, 9);
        graphics.setColor(128, 0, 128);
        graphics.fillRect(31, 100, progress + 46, 8);
    }

    public final void paint(Graphics graphics) {
        // Keeps the latest screen graphics so that the key handlers can draw with it between
        // paints.
        paintGraphics = graphics;
        // Every exception inside the switch is swallowed. A failed image load or an index out of
        // range ends that frame quietly instead of stopping the canvas.
        try {
            switch (state) {
                case -888:
                case -444:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(
                            0,
                            0,
                            getWidth(),
                            getHeight());
                    // -888 shows cmcc.png and -444 shows mbox.png, centred on white; the image is
                    // loaded again on every paint in these states.
                    bootImage = state == -888 ? Image.createImage("/cmcc.png") : Image.createImage("/mbox.png");

                    graphics.drawImage(
                            bootImage,
                            getWidth() / 2,
                            getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 17: {
                    // The first paint in 17 creates the back buffer and its graphics, which almost
                    // every later screen draws into, and draws the splash into it. State 21
                    // follows 2 seconds after that.
                    if (bufferPending) {
                        backBuffer = Image.createImage(getWidth(), getHeight());
                        backGraphics = backBuffer.getGraphics();
                        splashImage = Image.createImage("/qq.png");
                        backGraphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        backGraphics.drawImage(splashImage, getWidth(), getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                        bufferPending = false;
                        startTime = System.currentTimeMillis();
                        System.gc();
                    }
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        state = 21;
                    }
                    return;
                }

                case 20:
                    state++;
                    return;

                case 21:
                    splashImage = null;
                    System.gc();
                    try {
                        // State 21 runs over several paints. subState 1 creates the eight-slot
                        // tile array and loads tiles 5 to 7, and subState 2 moves to the logo.
                        // State 52 fills this same array with tiles 0 to 4, so state 21 must come
                        // first. Setting startTime to 0 makes state 50 draw the logo on its first
                        // paint, and the increment turns the 0 set for state 50 into 1.
                        if (subState == 1) {
                            tileImages = new Image[8];
                            for (int i = 5; i < 8; i++) {
                                tileImages[i] = Image.createImage("/b" + i + ".png");
                            }
                        }
                        if (subState == 2) {
                            state = 50;
                            subState = 0;
                        }
                    } catch (Exception e) {
                    }
                    startTime = 0L;
                    subState++;
                    return;

                case 60:
                    // Help screen: keyPressed turns its pages and leaves it.
                    drawHelpPage(backGraphics, helpPage);
                    drawBackBuffer(graphics);
                    return;

                case 50:
                    if (startTime == 0L) {
                        selection = 0;
                        graphics.drawImage(logoImage, 0, 0, 0);
                        graphics.setColor(255, 255, 255);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE,
                                Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        startTime = System.currentTimeMillis();
                    }
                    return;

                case 51:
                    // Title screen; keyPressed handles its menu.
                    redrawFlag = true;
                    paintTitle(graphics);
                    return;

                case 52:
                    // Loading begins. The title's menu images are dropped, so drawMainMenu loads
                    // them again on the next visit to the title. The fifteen units, the cursor and
                    // the map are created fresh here, so resetProgress, loadGame and setupStage
                    // can only run after this state.
                    logoImage = null;
                    menuSprites = null;
                    menuFrameImage = null;
                    units = new Stroke[15];
                    for (int i = 0; i < 15; i++) {
                        units[i] = new Stroke();
                    }

                    cursorUnit = new Stroke();
                    drawLoading(graphics, 5);
                    try {
                        for (int i = 0; i < 5; i++) {
                            tileImages[i] = Image.createImage("/b" + i + ".png");
                        }
                    } catch (Exception e) {
                    }
                    drawLoading(graphics, 20);
                    map = new TileBoard();

                    state++;
                    return;

                case 53:
                    // Drops the logo and title images before the large sprite load in the next
                    // state.
                    logoImage = null;
                    titleImage = null;
                    System.gc();
                    drawLoading(graphics, 30);
                    state++;
                    return;

                case 54: {
                    try {
                        // Sprite layout for each of the 16 generals: +0 is the top half, +16 the
                        // alternate top, +32 the bottom half, +48 the alternate bottom, and +74
                        // the dialogue portrait.
                        sprites = new Image[91];
                        for (int sx = 0; sx < 16; sx++) {
                            sprites[sx + 0] = Image.createImage("/" + sx + "0.png");
                            sprites[sx + 16] = Image.createImage("/" + sx + "1.png");
                            sprites[sx + 32] = Image.createImage("/" + sx + "2.png");
                            sprites[sx + 48] = Image.createImage("/" + sx + "3.png");
                            sprites[sx + 74] = Image.createImage("/00" + sx + ".png");
                        }
                    } catch (Exception e) {
                    }
                    drawLoading(graphics, 40);
                    state++;
                    return;
                }
                case 55:

                    try {
                        iconImages = new Image[6];
                        for (int i = 0; i < 6; i++) {
                            iconImages[i] = Image.createImage("/i" + i + ".png");
                        }
                    } catch (Exception e) {
                    }
                    state++;
                    drawLoading(graphics, 50);
                    return;

                case 56:

                    try {
                        attackImages = new Image[2];
                        attackImages[0] = Image.createImage("/e0.png");
                        attackImages[1] = Image.createImage("/e1.png");
                    } catch (Exception e) {
                    }
                    state++;
                    drawLoading(graphics, 55);
                    return;

                case 57: {
                    try {
                        effectImages = new Image[7];
                        for (int i = 0; i < 7; i++) {
                            effectImages[i] = Image.createImage("/s" + i + ".png");
                        }
                    } catch (Exception e) {
                    }
                }
                    state++;
                    drawLoading(graphics, 65);
                    return;

                case 58:
                    try {
                        ringImage = Image.createImage("/p0.png");
                        selectImage = Image.createImage("/p2.png");
                        moveImage = Image.createImage("/p3.png");
                        levelUpImage = Image.createImage("/p4.png");
                        System.gc();
                        map.images[0] = Image.createImage("/map0.png");
                        map.images[1] = Image.createImage("/map1.png");
                        map.images[2] = Image.createImage("/map2.png");
                        map.images[3] = Image.createImage("/map3.png");
                    } catch (Exception e) {
                    }
                    // keyPressed sets selection to 0 when starting from the title, which leads to
                    // a new game through state 100. With selection 1, the saved stage and levels
                    // would be read instead.
                    if (selection == 1) {
                        loadGame();
                    } else {
                        state = 100;
                        subState = 0;
                    }
                    drawLoading(graphics, 70);
                    return;

                case 100:
                    // New game: progress is reset, then state 200 breaks out of the switch into
                    // setupStage below.
                    resetProgress();
                    state = 200;
                    break;

                // 200 keeps the current stage and levels, as after a load or a won stage.
                case 200:
                    break;

                case 300:
                    paintPlayerTurn(graphics);
                    return;

                case 400:
                    paintMoveSelect(graphics);
                    return;

                case 500:
                    paintCommand(graphics);
                    return;

                case 600:
                    // The first paint of the player's result marks the first action as done, which
                    // switches off placeUnit's stage 1 substitution.
                    if (firstActionDone == 0) {
                        firstActionDone = 1;
                    }
                    paintPlayerResult(graphics);
                    return;

                case 1000:
                    paintEnemyTurn(graphics);
                    return;

                case 1500:
                    paintStageEnd(graphics);
                    return;

                case 1600:
                    paintStory(graphics);
                    return;

                case 1100:
                    paintEnemyMove(graphics);
                    return;

                case 1200:
                    paintEnemyAttack(graphics);
                    return;

                case 1300:
                    paintEnemyResult(graphics);
                    return;

                case 1700:
                    // Pause menu: four rows about 17 pixels apart, with the cursor at y 50 plus 17
                    // per row.
                    drawMenuBox(graphics, 0, 0, 100);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    drawOutlinedText(graphics, 70, 37, "1.继续游戏");
                    drawOutlinedText(graphics, 70, 55, "2.重新开始");
                    drawOutlinedText(graphics, 70, 72, "3.游戏帮助");
                    drawOutlinedText(graphics, 70, 90, "4.退出游戏");
                    drawImageAt(graphics, 50, 20 + pauseSelection * 17 + 30, cursorImage);
                    return;

                default:
                    return;
            }
            // Only states 100 and 200 break out of the switch and reach this point. The stage is
            // built and the loading bar shown at 75.
            setupStage(graphics);
            drawLoading(graphics, 75);
        } catch (Exception e) {
        }
        return;
    }

    public final void drawMainMenu(Graphics graphics) {
        graphics.clipRect(0, 0, screenWidth, screenHeight);
        if (menuSprites == null) {
            try {
                menuIndexImage = Image.createImage("/menuindex.png");
                menuSprites = Sprite.create(
                        menuIndexImage,
                        0, 0,
                        menuIndexImage.getWidth(),
                        menuIndexImage.getHeight(),
                        96,
                        25);
                menuIndexImage = null;
                menuFrameImage = Image.createImage("/menukuang.png");
            } catch (IOException e) {
            }
        }
        // Each of the three rows is painted with frame i * 2 + 1, or, when it is the selected row,
        // with the frame image behind it and frame i * 2. Rows are 30 pixels apart from y 80, and
        // the selected row sits 3 pixels higher.
        for (int i = 0; i < 3; i++) {
            if (menuSelection != i) {
                menuSprites.paint(graphics, i * 2 + 1, screenWidth / 2 - 10, 80 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(menuFrameImage, 0, 77 + i * 30, Graphics.VCENTER | Graphics.LEFT);
                menuSprites.paint(graphics, i * 2, screenWidth / 2 - 10, 77 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * MIDP calls hideNotify when the canvas leaves the screen and showNotify when it returns; here
     * they only record that in hidden.
     */
    public final void hideNotify() {
        hidden = true;
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void keyPressed(int key) {

        System.out.println("substate:  " + subState);

        // The right soft key acts as '#' in the command menus.
        if (key == -7) {
            // This applies only in the command screen: at subState 0 the right soft key then
            // undoes the move, and at 510 it closes the skill menu.
            if (state == 500) {
                if (subState == 0) {
                    key = KEY_POUND;
                }
            }
        }

        if (key == -7) {
            if (state == 500) {
                if (subState == 510) {
                    key = KEY_POUND;
                }
            }
        }

        try {
            // The handlers draw with the graphics from the most recent paint.
            Graphics graphics = paintGraphics;
            switch (state) {
                case 50:
                    // Any key leaves the logo for the title menu.
                    state++;
                    logoImage = null;
                    System.gc();
                    redrawFlag = true;
                    repaint();
                    return;

                case 51: {
                    // Up and down move through the three title rows and wrap. Only the centre key
                    // or the left soft key (-5 or -6) acts on a row; other keys just repaint.
                    switch (getGameAction(key)) {
                        case UP:
                            menuSelection--;
                            if (menuSelection < 0) {
                                menuSelection = menuMax;
                            }
                            break;

                        case DOWN:
                            menuSelection++;
                            if (menuSelection > menuMax) {
                                menuSelection = 0;
                            }
                            break;
                    }
                    if (key != -5 && key != -6) {
                        repaint();
                        return;
                    }
                    if (menuSelection == 1) {
                        state = 60;
                        repaint();
                        return;
                    }
                    if (menuSelection == 2) {
                        exitRequested = true;
                        redrawFlag = false;
                        return;
                    }

                    // Start: state 52 begins loading with selection 0, which state 58 turns into a
                    // new game.
                    state++;
                    selection = 0;
                    drawLoading(graphics, 5);
                    pauseSelection = 1;

                    if (redrawFlag) {
                        redrawFlag = false;
                    }
                    return;
                }

                case 60:
                    // Only keys -1 and -2 turn pages here. Either soft key leaves help: back to
                    // the player's turn when help was opened from its pause menu, and to the title
                    // otherwise.
                    if (key == -2) {
                        helpPage++;
                        if (helpPage >= 5) {
                            helpPage = 0;
                        }
                    } else if (key == -1) {
                        helpPage--;
                        if (helpPage < 0) {
                            helpPage = 4;
                        }
                    } else if (key == -6 || key == -7) {
                        helpPage = 0;
                        if (savedState == 300) {
                            state = savedState;
                        } else {
                            state = 51;
                        }
                    }
                    repaint();
                    return;

                case 300:
                    playerTurnKey(graphics, key);
                    return;

                case 400:
                    moveSelectKey(graphics, key);
                    return;

                case 500:
                    commandKey(graphics, key);
                    return;

                case 1500:
                    // Any key on the game-over screen returns to the title menu, and the game-over
                    // image is released in every case.
                    if (subState == 100 || subState == 200) {
                        state = 51;
                        savedState = 0;
                        subState = 2;
                    }
                    gameOverImage = null;
                    return;

                case 1600: {
                    storyKey(key);
                    return;
                }

                case 1700: {
                    // The right soft key resumes at once. Confirm on row 0 also resumes, row 1
                    // goes to the title, row 2 opens help and row 3 sets exitRequested.
                    if (key == -7) {
                        state = savedState;
                        subState = savedSubState;
                        redrawFlag = savedRedraw;
                        repaint();
                        return;
                    }
                    switch (getGameAction(key)) {
                        case UP:
                            pauseSelection--;
                            if (pauseSelection < 0) {
                                pauseSelection = 3;
                            }
                            break;

                        case DOWN:
                            pauseSelection++;
                            if (pauseSelection > 3) {
                                pauseSelection = 0;
                            }
                            break;
                    }
                    if (key != -5 && key != -6) {
                        repaint();
                        return;
                    }
                    if (pauseSelection == 0) {
                        state = savedState;
                        subState = savedSubState;
                        redrawFlag = savedRedraw;
                        repaint();
                        return;
                    }
                    if (pauseSelection == 1) {
                        state = 51;
                        savedState = 0;
                        subState = 0;
                        repaint();
                        redrawFlag = false;
                        return;
                    }
                    if (pauseSelection == 2) {
                        state = 60;
                        return;
                    }
                    if (pauseSelection == 3) {
                        exitRequested = true;
                        redrawFlag = false;
                    }
                    return;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}

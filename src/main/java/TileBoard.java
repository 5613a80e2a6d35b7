/*
 * Holds a 16 by 16 board as two 256-byte arrays indexed x + y * 16: marks holds a unit per cell
 * (-1 when empty), and flags holds 1 or 2 from setFlag and 100 for blocking terrain. decodeCell
 * reads a cell's terrain value from a packed table chosen by stage and keeps it in lastCell.
 * drawCell then draws images[lastCell]. reset must run before any mark or flag method, because
 * both arrays stay null until then.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileBoard {
    /**
     * Set by the most recent constructor call; Stroke writes marks through it.
     */
    public static TileBoard instance;
    public Image[] images;
    private byte[] marks;
    private byte[] flags;
    /**
     * Value from the last decodeCell call that hit a stage case, 0 to 3, used as an index into
     * images; starts at 0.
     */
    private int lastCell;

    // Cell patterns, 2 bits per cell, 8 cells per entry on a 16x16 board
    private static final int[] cellPatternsFirst = new int[]{65369, 22527, 22357, 21885, 21845, 25941, 21845, 21845, 22932, 21844, 21844, 21844, 21844, 5461, 21782, 46421, 38231, 62805, 21845, 21925, 21844, 5461, 21844, 5973, 21844, 21589, 22868, 21593, 22357, 21844, 38229, 26965};

    private static final int[] cellPatternsSecond = new int[]{997, 21504, 341, 16384, 341, 1370, 1365, 21847, 21856, 21845, 38208, 1365, 21760, 80, 21760, 0, 20480, 1, 16, 5, 1366, 5, 1364, 5, 5460, 5, 5456, 89, 21760, 341, 21760, 21845};

    private static final int[] cellPatternsThird = new int[]{62805, 1375, 62805, 1365, 62805, 1365, 62824, 1367, 62816, 1365, 38208, 341, 54528, 85, 54528, 21, 53248, 21, 16, 5, 1360, 5, 1364, 22, 5460, 86, 5460, 1365, 54612, 5461, 54612, 5461};

    private static final int[] cellPatternsFourth = new int[]{53501, 20485, 16437, 21505, 16389, 21505, 21, 21504, 21, 23040, 21, 20480, 149, 20480, 661, 20480, 85, 22016, 597, 22144, 85, 21504, 85, 21504, 149, 21504, 49173, 21506, 16405, 20481, 20485, 16389};

    private static final int[] cellPatternsFifth = new int[]{53503, 20480, 16437, 21504, 16389, 21504, 21, 21504, 21, 22528, 165, 26624, 1429, 21761, 38229, 21845, 21926, 38230, 5461, 42324, 85, 21760, 85, 21504, 149, 21504, 49173, 21507, 16405, 20481, 36869, 16385};

    public TileBoard() {
        instance = this;
        this.images = new Image[4];
        this.images[0] = null;
        this.images[1] = null;
        this.images[2] = null;
        this.images[3] = null;
        this.marks = null;
        this.flags = null;
    }

    public final void reset() {
        if (this.marks == null) {
            this.marks = new byte[256];
        }
        if (this.flags == null) {
            this.flags = new byte[256];
        }
        // Unlike clearFlags, reset also clears the blocking flag 100.
        for (int i = 0; i < 256; i++) {
            this.marks[i] = -1;
            this.flags[i] = 0;
        }
    }

    public final void setMark(int x, int y, int unit) {
        // Stored as a byte, so units outside -128..127 wrap.
        this.marks[(x + y * 16)] = ((byte) unit);
    }

    public final void clearMark(int x, int y) {
        this.marks[(x + y * 16)] = -1;
    }

    public final void setFlag(int x, int y, int flag) {
        // Flag 0 stores 1 and any other value stores 2, overwriting a blocking 100 as well.
        if (flag == 0) {
            this.flags[(x + y * 16)] = 1;
        } else {
            this.flags[(x + y * 16)] = 2;
        }
    }

    public final int getFlag(int x, int y) {
        return this.flags[(y * 16 + x)];
    }

    /**
     * Flag 100, the blocking terrain set by decodeCell, survives.
     */
    public final void clearFlags() {
        for (int i = 0; i < 256; i++) {
            if (this.flags[i] != 100) {
                this.flags[i] = 0;
            }
        }
    }

    public final int getMark(int x, int y) {
        // The byte is sign-extended, so an empty cell reads -1.
        return this.marks[(x + y * 16)];
    }

    public final void drawCell(int x, int y, Graphics g) {
        // The cell's bottom-centre lands at (x + 10, y + 20); for example, (0, 0) draws with its
        // bottom-centre at (10, 20).
        x += 10;
        y += 10;

        // The image depends on the last decoded cell, not on x and y, so decodeCell for this cell
        // must run first.
        g.drawImage(this.images[this.lastCell], x, y + 10, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Each int packs 8 cells of 2 bits, first cell in the highest pair: cell (3,1) gives i = 19,
     * entry 2, pos 4, shift 8. Minus binds tighter than the shift, and the shift tighter than &.
     * Stages 6-8 reuse the tables of 1-3; any other stage returns 1 and leaves lastCell and
     * flags untouched. A result above 1 sets flag 100, which blocks moves.
     */
    public final int decodeCell(int x, int y, int stage) {
        int i;
        i = y * 16 + x;
        int index = i / 8;
        // pos runs from 1 to 8, so the shift 16 - 2 * pos goes from 14 down to 0 and reads only
        // the low 16 bits of each entry.
        int pos = i % 8 + 1;

        switch (stage) {
            case 1:
            case 6:
                i = cellPatternsFirst[index] >> 16 - 2 * pos & 3;
                break;
            case 2:
            case 7:
                i = cellPatternsSecond[index] >> 16 - 2 * pos & 3;
                break;
            case 3:
            case 8:
                i = cellPatternsThird[index] >> 16 - 2 * pos & 3;
                break;
            case 4:
                i = cellPatternsFourth[index] >> 16 - 2 * pos & 3;
                break;
            case 5:
                i = cellPatternsFifth[index] >> 16 - 2 * pos & 3;
                break;
            default:
                return 1;
        }
        this.lastCell = i;
        // Values 0 and 1 leave the existing flag in place, so a 1 or 2 from setFlag survives the
        // decode.
        if (i > 1) {
            this.flags[(x + y * 16)] = 100;
        }
        return i;
    }
}

/**
 * Records a unit's position, flags and stats, and writes its mark into the shared TileBoard grid,
 * so TileBoard.instance must exist and have been reset before place is called.
 */
final class Stroke {
    public int energy;
    public int health;
    public int levelExperience;
    public int flags;
    public int x;
    public int y;
    public int general;
    public boolean visible;

    public Stroke() {
    }

    public final void place(int mark, int x, int y, int flags) {
        this.visible = true;
        this.x = x;
        this.y = y;
        this.flags = flags;
        TileBoard.instance.setMark(x, y, mark);
    }

    /**
     * general and levelExperience are only recorded here.
     */
    public final void place(int mark, int general, int x, int y, int flags, int levelExperience) {
        this.general = general;
        this.levelExperience = levelExperience;
        place(mark, x, y, flags);
    }
}

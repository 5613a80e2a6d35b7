final class Stroke {
    public int value;
    public int tag;
    public int brushSize;
    public int layer;
    public int x;
    public int y;
    public int count;
    public boolean dirty;

    public Stroke() {
    }

    /**
     * Needs TileBoard.instance built and reset; the mark goes to that shared board.
     */
    public final void paintCell(int value, int x, int y, int l) {
        this.dirty = true;
        this.x = x;
        this.y = y;
        this.layer = l;
        TileBoard.instance.setMark(x, y, value);
    }

    /**
     * count and brushSize are only recorded here.
     */
    public final void paintRegion(int value, int count, int x, int y, int l, int brushSize) {
        this.count = count;
        this.brushSize = brushSize;
        paintCell(value, x, y, l);
    }
}

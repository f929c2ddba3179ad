package struct;

public final class Rect {

    /**
     * A zone from (x1, y1) to (x2, y2) in tiles; 65535 marks an unused zone.
     */
    public int x1 = 0;
    public int y1 = 0;
    public int x2 = 0;
    public int y2 = 0;

    /**
     * Default constructor.
     */
    public Rect() {
        // no initialization needed
    }
}

package struct;

public final class TileCell {

    /**
     * key 0 marks a free cell; frame 65535 draws no frame.
     */
    public long key = 0;
    public int x = 0;
    public int y = 0;
    public int count = 0;
    public int frame = 0;
    public String label = null;

    /**
     * Default constructor.
     */
    public TileCell() {
        // no initialization needed
    }
}

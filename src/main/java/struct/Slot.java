package struct;

public final class Slot {

    /**
     * A pending move: kind 3011 while the move is unanswered, 0 when the slot is free.
     */
    public int kind = 0;
    public long time = 0;
    public int tileX = 0;
    public int tileY = 0;
    /**
     * A team member: id 0 means the place is empty.
     */
    public int id = 0;
    public String name = null;
    public String title = null;
    public int hp = 0;
    public int hpMax = 0;
    public int mp = 0;
    public int mpMax = 0;
    public short level = 0;
    public int flags = 0;

    /**
     * Default constructor.
     */
    public Slot() {
        // no initialization needed
    }

    /**
     * Resets every field to its default.
     */
    public final void clear() {
        kind = 0;
        time = 0;
        tileX = 0;
        tileY = 0;
        id = 0;
        name = null;
        title = null;
        hp = 0;
        hpMax = 0;
        mp = 0;
        mpMax = 0;
        level = 0;
        flags = 0;
    }
}

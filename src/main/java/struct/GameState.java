package struct;

public final class GameState {

    /**
     * The player's stats. atk, def, mdc and mac each pack a range: minimum in the low byte,
     * maximum in the next.
     */
    public byte level = 0;
    public int hp = 0;
    public int hpMax = 0;
    public int mp = 0;
    public int mpMax = 0;
    public long exp = 0;
    public long expNext = 0;
    public long max = 0;
    public long current = 0;
    public int atk = 0;
    public int def = 0;
    public int mdc = 0;
    public int mac = 0;

    /**
     * Default constructor.
     */
    public GameState() {
        // no initialization needed
    }
}

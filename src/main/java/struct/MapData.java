package struct;

public final class MapData {

    /**
     * The pending request: slot 65535 means none is pending.
     */
    public int slot = 65535;
    public long sentAt = 0;
    public int amount = 0;
    public int source = 0;
    public int opcode = 0;

    /**
     * Default constructor.
     */
    public MapData() {
        // no initialization needed
    }
}

package struct;

public final class Packet {

    public int id = 0;
    public short length = 0;
    /**
     * data starts null, so callers must allocate it before use.
     */
    public byte[] data;

    /**
     * Default constructor.
     */
    public Packet() {
        // no initialization needed
    }
}

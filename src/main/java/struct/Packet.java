package struct;

public final class Packet {

    public int kind = 0;
    public short code = 0;
    /**
     * payload starts null, so callers must allocate it before use.
     */
    public byte[] payload;

    /**
     * Default constructor.
     */
    public Packet() {
        // no initialization needed
    }
}

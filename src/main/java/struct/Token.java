package struct;

public final class Token {

    public long serial = 0;
    public short major = 0;
    public short minor = 0;
    public byte[] digest;

    /**
     * Default constructor. Pre-allocates a digest buffer of 8 bytes.
     */
    public Token() {
        // Every new Token gets its own eight-byte digest, so digest is never null after
        // construction.
        digest = new byte[8];
    }
}

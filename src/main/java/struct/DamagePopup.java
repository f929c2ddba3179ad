package struct;

public final class DamagePopup {

    public long shownAt = 0;
    public int frame = 0;
    /**
     * Decimal digits, least significant first.
     */
    public byte[] digits;
    public int digitCount = 0;
    public short posY = 0;

    /**
     * Default constructor.
     */
    public DamagePopup() {
        digits = new byte[8];
    }
}

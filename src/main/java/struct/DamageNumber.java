package struct;

public final class DamageNumber {

    public long startTime = 0;
    /**
     * Sprite index the number follows; 254 or more means none.
     */
    public int unitIndex = 0;
    public int screenX = 0;
    public int screenY = 0;
    /**
     * Decimal digits, least significant first.
     */
    public byte[] digits;
    public int digitCount = 0;

    /**
     * Default constructor.
     */
    public DamageNumber() {
        digits = new byte[4];
    }
}

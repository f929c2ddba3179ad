package struct;

public final class HeroInfo {

    public byte type = 0;
    public byte level = 0;
    public byte avatar = 0;
    /**
     * status 0 means the entry may be deleted or is empty.
     */
    public int status = 0;
    public String name = null;

    /**
     * Default constructor.
     */
    public HeroInfo() {
        // no initialization needed
    }
}

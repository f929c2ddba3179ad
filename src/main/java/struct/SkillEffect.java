package struct;

public final class SkillEffect {

    /**
     * Effect shape; 255 marks a free slot.
     */
    public int kind = 0;
    public int frame = 0;
    public int variant = 0;
    public long expireAt = 0;
    public int originX = 0;
    public int originY = 0;
    public int targetX = 0;
    public int targetY = 0;

    /**
     * Default constructor.
     */
    public SkillEffect() {
        // no initialization needed
    }
}

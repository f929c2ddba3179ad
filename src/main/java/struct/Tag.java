package struct;

public final class Tag {

    /**
     * Nothing here keeps length equal to the length of text.
     */
    public int length = 0;
    public String text = null;

    /**
     * Default constructor.
     */
    public Tag() {
        // no initialization needed
    }
}

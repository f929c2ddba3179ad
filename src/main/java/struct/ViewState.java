/*
 * Mutable view geometry and metadata; the constructor and reset() share one default-setting path.
 */
package struct;

public final class ViewState {

    public int leftOffset;
    public int topOffset;
    public short width;
    public short height;
    public short depth;
    public short rotation;
    public String title;
    public String author;

    /**
     * Default constructor.
     */
    public ViewState() {
        // Delegating to reset keeps the constructor's defaults identical to those after later
        // resets.
        reset();
    }

    /**
     * Resets the state to default values.
     */
    public final void reset() {
        leftOffset = 0;
        topOffset = 0;
        width = 0;
        height = 0;
        depth = 0;
        rotation = 0;
        // Title and author become null, not empty.
        title = null;
        author = null;
    }
}

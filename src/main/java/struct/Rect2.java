/*
 * Holds a rectangle's top-left corner and size, which UiSprites unpacks for tiled fills and
 * bordered panels.
 */
package struct;

public final class Rect2 {

    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    /**
     * Constructor with position and size.
     */
    public Rect2(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
}

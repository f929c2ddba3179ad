/*
 * Mutable holder of a time span and an integer x/y point, all starting at zero.
 */
package struct;

public final class Position {

    public long startTime = 0;
    public long endTime = 0;
    public long elapsed = 0;
    public int x = 0;
    public int y = 0;

    /**
     * Default constructor.
     */
    public Position() {
        // no initialization needed
    }
}

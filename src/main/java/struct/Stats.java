/*
 * Mutable holder of int counters and long fields, all starting at zero.
 */
package struct;

public final class Stats {

    public int count = 0;
    public int total = 0;
    public int limit = 0;
    public long deadline = 0;
    public long flags = 0;
    public long stateAndMenu = 0;
    public long valueC = 0;

    /**
     * Default constructor.
     */
    public Stats() {
        // no initialization needed
    }
}

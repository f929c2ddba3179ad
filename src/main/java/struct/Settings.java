/*
 * Mutable holder of counters and limits; cursor starts at zero and maxSize at 255.
 */
package struct;

public final class Settings {

    public long total = 0;
    public int maxSize = 255;
    public int cursor;
    public int mark = 0;
    public short step = 0;

    /**
     * Default constructor.
     */
    public Settings() {
        cursor = 0;
    }
}

/*
 * Mutable record with no constructor; count relies on Java's default zero.
 */
package struct;

public final class TimedRecord {

    public long timestamp = 0;
    public int flags = 0;
    public int count;
    public int size = 0;
    public int offset = 0;
    public String label = null;
}

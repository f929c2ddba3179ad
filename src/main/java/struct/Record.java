package struct;

public final class Record {

    public String key = null;
    /**
     * key starts null and expiry zero, and neither is checked here.
     */
    public long expiry = 0;

    /**
     * Default constructor.
     */
    public Record() {
        // no initialization needed
    }
}

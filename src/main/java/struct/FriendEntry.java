package struct;

public final class FriendEntry {

    /**
     * name null marks a free entry; playerId 0 means the id is not known.
     */
    public String name = null;
    public long playerId = 0;

    /**
     * Default constructor.
     */
    public FriendEntry() {
        // no initialization needed
    }
}

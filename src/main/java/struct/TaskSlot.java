package struct;

public final class TaskSlot {

    /**
     * 0 marks an empty slot.
     */
    public long id = 0;
    public String text;

    /**
     * Default constructor.
     */
    public TaskSlot() {
        // no initialization needed
    }
}

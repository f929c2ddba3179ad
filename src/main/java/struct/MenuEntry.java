package struct;

public final class MenuEntry {

    public String name;
    public int price = 0;

    /**
     * Default constructor.
     */
    public MenuEntry() {
        // no initialization needed
    }
}

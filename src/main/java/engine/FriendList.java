package engine;

import struct.FriendEntry;

/**
 * The 32 friend entries, kept in place: a removed entry leaves a gap that the next add fills.
 */
public final class FriendList {

    public FriendEntry[] entries;
    public int selected;

    public FriendList() {
        entries = new FriendEntry[32];
        for (int i = 0; i < 32; i++) {
            entries[i] = new FriendEntry();
        }
        selected = 0;
    }

    /**
     * Puts the name in the first free entry. False for an empty name, a name already listed or a
     * full list.
     */
    public final boolean add(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        int free = -1;
        for (int i = 0; i < 32; i++) {
            if (entries[i].name == null) {
                if (free < 0) free = i;
            } else if (entries[i].name.equals(name)) {
                return false;
            }
        }
        if (free < 0) {
            return false;
        }
        entries[free].name = name;
        entries[free].playerId = 0;
        return true;
    }

    public final void remove(byte index) {
        if (index >= 0 && index < 32) {
            entries[index].name = null;
            entries[index].playerId = 0;
        }
    }
}

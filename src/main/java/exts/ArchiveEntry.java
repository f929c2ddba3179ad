package exts;

// one entry of a ResourceArchive: its name, where its data starts in the file, and its size
public final class ArchiveEntry {

    public String name;
    public int offset;
    public short size;

    public ArchiveEntry(String name, int offset, short size) {
        this.name = name;
        this.offset = offset;
        this.size = size;
    }
}

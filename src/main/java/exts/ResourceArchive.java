/*
 * Indexes a packed resource. load reads a short data offset and a short entry count, then for each
 * entry a UTF name, an int offset and a short size, and keeps them as ArchiveEntry records.
 * getEntryBytes reopens the resource on every call and skips to the entry's bytes, and getImage
 * decodes those bytes. Both return null until load has succeeded.
 */
package exts;

import engine.FunDoMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Packed resource file: a table of named entries followed by their data
public final class ResourceArchive {

    public String path;
    private ArchiveEntry[] entries;
    private boolean loaded;

    public ResourceArchive(String path) {
        this.path = path;
        loaded = false;
    }

    public final boolean load() {
        // Once loaded, later calls return without rereading. A count of 0 or less still returns
        // true but leaves loaded false, so lookups return null.
        if (loaded) {
            return true;
        }
        DataInputStream stream = null;
        boolean ok = false;
        try {
            stream = new DataInputStream(FunDoMIDlet.instance.getClass().getResourceAsStream(path));
            short dataOffset = stream.readShort();
            short count = stream.readShort();
            if (count > 0) {
                entries = new ArchiveEntry[count];
                for (int i = 0; i < count; i++) {
                    String entryPath = stream.readUTF();
                    // Stored offsets are made absolute by adding the data offset and 2; e.g.
                    // stored 10 with data offset 100 gives 112 bytes from the start of the
                    // resource.
                    int offset = stream.readInt() + dataOffset + 2;
                    short size = stream.readShort();
                    entries[i] = new ArchiveEntry(entryPath, offset, size);
                }
                loaded = true;
            }
            ok = true;
        } catch (IOException failed) {
            failed.printStackTrace();
            ok = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ok;
    }

    public final byte[] getEntryBytes(String name) {
        if (!loaded || entries == null) {
            return null;
        }
        int index = -1;
        int count = entries.length;
        // Linear search; with duplicate names the first entry wins.
        for (int i = 0; i < count; i++) {
            if (entries[i].name.equals(name)) {
                index = i;
                break;
            }
        }
        if (index == -1 || entries[index] == null) {
            return null;
        }
        try {
            DataInputStream stream = new DataInputStream(
                    FunDoMIDlet.instance.getClass().getResourceAsStream(path));
            byte[] data = new byte[entries[index].size];
            // skip and read may each stop short of the count asked for, so both go on until it is
            // reached; readFully throws EOFException at the end of the stream.
            int left = entries[index].offset;
            while (left > 0) {
                int skipped = stream.skipBytes(left);
                if (skipped <= 0) {
                    stream.readByte();
                    skipped = 1;
                }
                left -= skipped;
            }
            stream.readFully(data);
            stream.close();
            return data;
        } catch (IOException failed) {
            failed.printStackTrace();
            return null;
        }
    }

    public final Image getImage(String name) {
        Image image = null;
        if (loaded && entries != null) {
            byte[] data;
            if ((data = getEntryBytes(name)) != null) {
                // createImage throws IllegalArgumentException if the bytes are not a decodable
                // image.
                image = Image.createImage(data, 0, data.length);
            }
            System.gc();
        }
        return image;
    }
}

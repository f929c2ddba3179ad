package engine;

import java.io.IOException;
import java.io.InputStream;
import struct.Packet;

public final class DataLoader {

    public Packet data;

    public DataLoader(final short capacity) {
        data = new Packet();
        data.id = 0;
        data.length = 0;
        data.data = new byte[capacity];
    }

    /**
     * A record is a 16-bit type and a 16-bit length, then the payload. A length outside the buffer
     * sets length 0 and reads nothing; errors are ignored.
     */
    public final void load(final InputStream inputstream) {
        if (inputstream == null) {
            return;
        }
        data.id = 0;
        data.length = 0;
        try {
            int chunk = 0;
            data.id = readShort(inputstream);
            data.length = readShort(inputstream);
            if (data.length < 0 || data.length > data.data.length) {
                data.length = 0;
                return;
            }
            int n = 0;
            // Read the payload in blocks of at most 512 bytes
            while (data.length > chunk) {
                n = (data.length - chunk) >= 512 ? 512 : data.length - chunk;
                final int read = inputstream.read(data.data, chunk, n);
                // At end of stream, length keeps the header value even if fewer bytes arrived.
                if (read < 0) {
                    break;
                }
                chunk += read;
            }
        } catch (IOException _ex) {
        } catch (Exception e) {
        }
    }

    public static final short readShort(final InputStream inputstream) throws IOException {
        // Low byte first; at end of stream both reads give -1, so the result is -1.
        return (short) (inputstream.read() | inputstream.read() << 8);
    }
}

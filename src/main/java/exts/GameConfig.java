/*
 * Reads /fundo.cfg into static fields in a fixed order: six UTF strings, then six booleans, of
 * which only the third is kept, as soundEnabled. step counts the fields read; on any failure it is
 * printed, and the later fields keep their previous values.
 */
package exts;

import java.io.DataInputStream;
import java.io.IOException;

// fundo.cfg configuration reader
public final class GameConfig {

    public static String title;
    public static byte platform;
    public static String publisher;
    public static String serverHost;
    public static String serverPort;
    public static String channel;
    public static boolean soundEnabled;

    public static final void load() {
        // The String literal's class serves only to reach getResourceAsStream with an absolute
        // path.
        DataInputStream stream =
                new DataInputStream("/fundo.cfg".getClass().getResourceAsStream("/fundo.cfg"));
        int step = 0;
        try {
            title = stream.readUTF();
            step++;

            // The second string is upper-cased and matched against three device ids, giving
            // platform 1, 2 or 3; anything else gives 0.
            String deviceId = stream.readUTF().toUpperCase();
            if (deviceId.equals("MOTO")) {
                platform = 2;
            } else if (deviceId.equals("SE")) {
                platform = 1;
            } else if (deviceId.equals("MPX")) {
                platform = 3;
            } else {
                platform = 0;
            }
            step++;

            publisher = stream.readUTF();
            step++;
            serverHost = stream.readUTF();
            step++;
            serverPort = stream.readUTF();
            step++;
            channel = stream.readUTF();
            step++;
            stream.readBoolean();
            step++;
            stream.readBoolean();
            step++;
            soundEnabled = stream.readBoolean();
            step++;
            stream.readBoolean();
            step++;
            stream.readBoolean();
            step++;
            stream.readBoolean();
        } catch (Exception failed) {
            System.out.println(step);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}

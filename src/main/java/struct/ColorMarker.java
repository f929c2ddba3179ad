/*
 * Mutable holder of three byte color channels and a name.
 */
package struct;

public final class ColorMarker {

    /**
     * Java bytes are signed, so channel values above 127 read back negative.
     */
    public byte red = 0;
    public byte green = 0;
    public byte blue = 0;
    public String colorName = null;

    /**
     * Default constructor.
     */
    public ColorMarker() {
        // no initialization needed
    }
}

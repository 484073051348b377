/*
 * Reads a packed series of length-prefixed arrays from the resource arrays.bin into static fields,
 * and unload drops them again. load walks the data in a fixed order and keeps only the eighth to
 * eleventh arrays. Any read error goes to ExceptionPrinter, and fields assigned before the error
 * keep their values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ResourceArrays {
    public static short[] specialTiles;
    public static byte[] timeLimits;
    public static byte[] paramCounts;
    public static byte[] groundTypes;
    public static void load(String name) {
        try {
            DataInputStream input =new DataInputStream(new ByteArrayInputStream(ResourceCache.loadResource(name)));
            // == compares references, so only the interned literal arrays.bin matches. A name
            // built at run time with the same characters skips the reads, and unload behaves the
            // same way.
            if (name == "arrays.bin") {
                // the first seven arrays are read and discarded
                readBytes(input);
                readBytes(input);
                readBytes(input);
                readBytes(input);
                readBytes(input);
                readBytes(input);
                readBytes(input);
                specialTiles = readShorts(input);
                timeLimits = readBytes(input);
                paramCounts = readBytes(input);
                groundTypes = readBytes(input);
                readBytes(input);
            }

            input.close();
        } catch (Exception e) {
            ExceptionPrinter.printException(e);
        }
    }

    public static void unload(String name) {
        if (name == "arrays.bin") {
            specialTiles = null;
            timeLimits = null;
            paramCounts = null;
            groundTypes = null;
        }
    }

    private static byte[] readBytes(DataInputStream input) throws Exception {
        // The length is one unsigned byte, so each array holds 0 to 255 entries. At the end of the
        // stream read gives -1, and the negative size throws out to load's handler.
        byte[] data = new byte[input.read()];
        input.readFully(data);
        return data;
    }

    private static short[] readShorts(DataInputStream input) throws Exception {
        short[] data = new short[input.read()];

        for (int i = 0; i < data.length; ++i) {
            // Each element is a big-endian 16-bit value, and the count byte counts shorts, not
            // bytes.
            data[i] = input.readShort();
        }

        return data;
    }
}

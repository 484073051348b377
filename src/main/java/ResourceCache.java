/*
 * Loads resource bytes either from standalone files or from numbered .pak archives, and only one
 * archive is open at a time. Opening a pack reads its table of hash, offset and length entries
 * into shared static arrays and leaves a stream positioned after that table. packPosition tracks
 * the stream's offset, so loadPackedResource can skip forward to later entries and reopens the
 * pack to reach earlier ones. A packed index holds the pack number in its high 16 bits and the
 * entry index in its low 16 bits, where pack 0 means a separate file. loadResource looks up a
 * name's hashCode in the open pack first and then tries packs 1 to 4.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceCache
{
    /**
     * Stream over the open pack; it is only read forward, so packPosition tracks its offset.
     */
    private static DataInputStream packStream;
    /**
     * Parallel tables of the open pack, indexed by entry number; null when no pack is open.
     */
    private static int[] packHashes;
    private static int[] packOffsets;
    private static int[] packLengths;
    private static int packPosition;
    /**
     * -1 when no pack is open.
     */
    private static int currentPack = -1;

    // mask high 16 bits -> pack index
    // mask low 16 bits -> resource index in pack
    public static byte[] loadPackedResource(int packedIndex)
    {
        // -1 is what findPackedIndex returns for a miss, so it yields null.
        if (packedIndex == -1)
        {
            return null;
        }
        // Example: 0x00030007 is entry 7 of 3.pak.
        int resId   = packedIndex & 0xFFFF;
        int packNum = (packedIndex >> 16) & 0xFFFF;
        byte[] data = null;
        try
        {
            if (packNum == 0)
            {
                // Pack 0 means a standalone file named after the entry number, with a 4-byte
                // header dropped.
                data = readResourceStream(resId + ".res", true);
            }
            else
            {
                if (currentPack != packNum)
                {
                    openPack(packNum);
                }
                // An index past the table throws, and the catch below turns that into a null
                // result.
                int offset = packOffsets[resId];
                int length = packLengths[resId];
                // The stream cannot seek backward, so an earlier entry needs the pack reopened and
                // skipped from its start: at position 500, an entry at offset 200 reopens the pack
                // and skips 200 bytes, while one at offset 800 just skips 300.
                if (packPosition > offset)
                {
                    if (packStream != null)
                    {
                        packStream.close();
                        packStream = null;
                        System.gc();
                    }
                    packStream = new DataInputStream(
                                     GameMidlet.instance.getClass()
                                     .getResourceAsStream(
                                         "/" + packNum + ".pak"));
                    packStream.skipBytes(offset);
                }
                else if (packPosition <= offset)
                {
                    packStream.skipBytes(offset - packPosition);
                }
                data = new byte[length];
                packStream.readFully(data);
                // Keeps packPosition equal to the stream's byte offset for the next call.
                packPosition = offset + length;
            }
        }
        catch (Exception e)
        {
        }
        return data;
    }

    public static byte[] loadResource(String name)
    {
        // Names are matched by String.hashCode against the hashes stored in the pack table.
        int packedIndex = findPackedIndex(name.hashCode());
        if (packedIndex == -1)
        {
            // Each pack other than the open one is opened in turn; on a full miss the last pack
            // tried stays open and the result is null.
            for (int packNum = 1; packNum <= 4; packNum++)
            {
                if (packNum != currentPack)
                {
                    openPack(packNum);
                    packedIndex = findPackedIndex(name.hashCode());
                    if (packedIndex != -1)
                    {
                        break;
                    }
                }
            }
        }
        byte[] data;
        if (packedIndex != -1)
        {
            data = loadPackedResource(packedIndex);
        }
        else
        {
            data = null;
        }
        return data;
    }

    public static int findPackedIndex(int hash)
    {
        if (currentPack == -1)
        {
            return -1;
        }
        for (int resId = 0; resId < packHashes.length; resId++)
        {
            if (packHashes[resId] == hash)
            {
                // Example: entry 5 in pack 2 gives 0x20005.
                return currentPack << 16 | resId;
            }
        }
        return -1;
    }

    public static byte[] loadRawResource(String name)
    {
        return readResourceStream(name, false);
    }

    private static byte[] readResourceStream(String name, boolean skipHeader)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = GameMidlet.instance.getClass()
                             .getResourceAsStream("/" + name);
            // Only standalone .res files carry the 4-byte header.
            if (skipHeader)
            {
                in.skip(4L);
            }
            int b = 0;
            // Copies byte by byte to the end. A missing resource gives a null stream, whose
            // NullPointerException is caught and becomes a null result.
            while ((b = in.read()) != -1)
            {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Forgets the open pack, so the next packed load opens its pack afresh.
     */
    public static void reset()
    {
        currentPack = -1;
        packOffsets = null;
        packLengths = null;
        packHashes = null;
        try
        {
            if (packStream != null)
            {
                packStream.close();
                packStream = null;
            }
        }
        catch (Exception e)
        {
        }
        System.gc();
    }

    private static void openPack(int packNum)
    {
        // Only one pack is held at a time, so the previous pack's stream and tables are released
        // first.
        if (currentPack != -1)
        {
            reset();
        }
        currentPack = packNum;
        packStream = new DataInputStream(
                         GameMidlet.instance.getClass()
                         .getResourceAsStream("/" + packNum + ".pak"));
        try
        {
            // Pack header: a 16-bit entry count, then for each entry a 32-bit hash, offset and
            // length.
            int resCount = packStream.readShort();
            packOffsets = new int[resCount];
            packLengths = new int[resCount];
            packHashes = new int[resCount];
            for (int i = 0; i < resCount; i++)
            {
                packHashes[i] = packStream.readInt();
                packOffsets[i] = packStream.readInt();
                packLengths[i] = packStream.readInt();
            }
            // The stream now sits just past the header: 2 bytes of count plus 12 per entry, so 10
            // entries give 122. Entry offsets are therefore counted from the start of the pack.
            packPosition = resCount * 12 + 2;
        }
        catch (Exception e)
        {
        }
    }
}

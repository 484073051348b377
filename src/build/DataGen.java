/*
 * Builds the game's data files in the folder named by the first argument, as raw binary written
 * through DataOutputStream (big-endian numbers, length-prefixed modified UTF-8 strings) and as
 * solid-colour PNGs. main writes the string table and the language index that points to it, four
 * loose images, pack 1 and three empty packs. Pack 1 is collected as {id, bytes} pairs: positional
 * entries use id 0, and named entries use the hash code of their name. The pack's header lists
 * each entry's id, absolute offset and length before any payload. main must set `out` before
 * anything calls write.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (formats in shared/DATA.md) into the folder given as the only
 * argument: strings, packs 1..4 with images, sounds, arrays, level scripts, maps and sprites, and
 * the brand and counter images. Art is plain one-colour placeholders; sounds are empty.
 */
public class DataGen {
    /**
     * Output folder shared by every write call; it stays null until main sets it, so write cannot
     * run before main.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[0] is required; with no argument this line throws ArrayIndexOutOfBoundsException
        // before anything is written.
        out = new File(args[0]);
        // If the folder cannot be made, the first FileOutputStream in write throws instead.
        out.mkdirs();
        writeStrings();
        write("multi.dat", multi());
        write("brand0.png", png(64, 32, 0xE0C040));
        write("brand1.png", png(64, 32, 0x40C0E0));
        write("brand2.png", png(64, 32, 0xE04040));
        write("a.png", png(12, 12, 0xF0A0A0));
        writePack1();
        for (int p = 2; p <= 4; p++) {
            // Two zero bytes are a short entry count of 0 in the same layout that writePack1
            // starts with, so packs 2 to 4 are valid but empty.
            write(p + ".pak", new byte[] {0, 0});
        }
    }

    // ---- strings ----

    static final String[] STRINGS = new String[95];

    static {
        // Pairs of {string id, text}; the id is the slot in STRINGS, and ids 9, 27, 29 to 33 and
        // others are skipped on purpose.
        String[][] s = {
            {"1", "We lost our friends! Please find every animal before the time runs out."},
            {"2", "Main menu"}, {"3", "Continue"}, {"4", "New game"}, {"5", "Levels"},
            {"6", "Sound"}, {"7", "Help"}, {"8", "About"}, {"10", "Exit"}, {"11", "Menu"},
            {"12", "Resume"}, {"13", "Restart"}, {"14", "Sound on?"},
            {"15", "Restart this level?"}, {"16", "Leave for the main menu?"},
            {"17", "Yes"}, {"18", "No"},
            {"19", "Start again from level 1? Your progress will be lost."},
            {"20", "Exit the game?"}, {"21", "Sound: on"}, {"22", "Sound: off"},
            {"23", "Vibration: on"}, {"24", "Vibration: off"},
            {"25", "Version ^\n\nA small adventure.\nCollect every animal on each of nine "
                    + "levels before the time runs out."},
            {"26", "Move: arrows or 2 4 6 8.\nSelect: 5.\nMenu: left soft key.\n"
                    + "Look around: #.\nCollect every animal before the clock runs out."},
            {"28", "Level 1\nLevel 2\nLevel 3\nLevel 4\nLevel 5\nLevel 6\nLevel 7\nLevel 8\n"
                    + "Level 9"},
            {"34", "Too late, the path is gone."},
            {"38", "Please wait"}, {"39", "Press any key"},
            {"48", "Level complete!"}, {"49", "Time is up!"},
            {"50", "Results"}, {"51", "Time"}, {"53", "Retries"}, {"54", "Rank"},
            {"85", "Trial version"}, {"86", "Play trial"}, {"87", "Play trial"},
            {"88", "Get the full game to play all nine levels."}, {"89", "Buy"},
            {"90", "Start the trial from level 1?"},
            {"91", "The trial has three levels. The full game has nine."},
            {"92", "Buy full game"}, {"93", "More games"}, {"94", "Find more games online."},
        };
        // Gaps must hold "" rather than null, because writeUTF throws NullPointerException on null
        // and every slot is written.
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = "";
        }
        for (int i = 0; i < s.length; i++) {
            // Each id must be below 95 or this throws ArrayIndexOutOfBoundsException; a repeated
            // id keeps the later text.
            STRINGS[Integer.parseInt(s[i][0])] = s[i][1];
        }
    }

    static void writeStrings() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Layout: an int count, then one UTF string per slot in id order, so a string's position
        // is its id. Each string must encode to at most 65535 bytes or writeUTF throws.
        d.writeInt(STRINGS.length);
        for (String s : STRINGS) {
            d.writeUTF(s);
        }
        write("lang.dat", b.toByteArray());
    }

    static byte[] multi() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // One language, written as its display name followed by the file name of the table that
        // writeStrings produces.
        d.writeInt(1);
        d.writeUTF("English");
        d.writeUTF("lang.dat");
        return b.toByteArray();
    }

    // ---- pack 1 ----

    static void writePack1() throws IOException {
        // Each entry is {Integer id, byte[] payload}; list order fixes both the header order and
        // the payload order.
        List<Object[]> entries = new ArrayList<>();
        // One 1x1 black PNG reused for several slots; each use is still written as its own copy of
        // the payload.
        byte[] dot = png(1, 1, 0);
        for (int i = 0; i <= 6; i++) {
            entries.add(new Object[] {0, dot});
        }
        entries.add(new Object[] {0, png(14, 7, 0xFFFFFF)}); // 7 down arrow
        entries.add(new Object[] {0, png(14, 7, 0xFFFFFF)}); // 8 up arrow
        entries.add(new Object[] {0, png(8, 8, 0xFFE000)}); // 9 menu cursor
        entries.add(new Object[] {0, png(8, 5, 0xE6E6E6)}); // 10 bubble tail
        entries.add(new Object[] {0, png(30, 10, 0xFFFFFF)}); // 11 soft-key icons
        for (int i = 12; i <= 20; i++) {
            entries.add(new Object[] {0, dot});
        }
        // Slots 21 to 28 have zero-length payloads, so each one's offset equals the offset of the
        // entry after it.
        for (int i = 21; i <= 28; i++) {
            entries.add(new Object[] {0, new byte[0]});
        }
        // Named entries follow the 29 positional ones (slots 0 to 28), so those slots keep their
        // indices.
        addLevels(entries);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(entries.size());
        // The header is 2 bytes for the count plus 12 bytes per entry (id, offset and length as
        // ints). The first payload starts right after it. For example, 29 positional entries plus
        // 35 named ones make 64 entries, so the first offset is 2 + 12 * 64 = 770.
        int offset = 2 + 12 * entries.size();
        for (Object[] e : entries) {
            byte[] data = (byte[]) e[1];
            d.writeInt((Integer) e[0]);
            d.writeInt(offset);
            d.writeInt(data.length);
            offset += data.length;
        }
        // Payloads go out in the same order as the header, which is what makes the running offsets
        // correct.
        for (Object[] e : entries) {
            d.write((byte[]) e[1]);
        }
        write("1.pak", b.toByteArray());
    }

    // ---- levels ----

    /** Parameter count per script opcode 0..18 (arrays.bin paramCounts). */
    static final int[] PARAMS = {1, 5, 7, 1, 7, 1, 3, 7, 0, 0, 0, 6, 0, 2, 0, 0, 0, 0, 3};
    /**
     * Scripts refer to the player by this name hash, the same String.hashCode scheme that named()
     * uses for pack ids.
     */
    static final int PLAYER = "player".hashCode();

    /** Elephant map: stone, tree, swamp; 24 x 20 tiles so the camera scrolls. */
    static final String[] MAP_ELEPHANT = {
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#.............SSSS.....#",
        "#.............SSSS.....#",
        "#.............SSSS.....#",
        "#......................#",
        "#......................#",
        "#......................#",
        "########################",
    };
    /** Tiger map: a gap to leap (id 45) and a one-way column (kind 240). */
    static final String[] MAP_TIGER = {
        "########################",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "#.......=...>..........#",
        "########################",
    };
    /** Sid map: a wall row crossed by a vertical vine (402), a wall column by a horizontal one (401). */
    static final String[] MAP_SID = {
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "###########|############",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............-......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "#...............#......#",
        "########################",
    };

    /**
     * Maps a map character to the tile id written for that cell; '.' and any unlisted character
     * give 0.
     */
    static int tileId(char c) {
        switch (c) {
            case '#': return 1;
            case 'S': return 2;
            case '=': return 45;
            case '>': return 10;
            case '|': return 402;
            case '-': return 401;
            default: return 0;
        }
    }

    /** Kind (sequence duration sum) of each level1 tile index. */
    static int kind(int index) {
        // Used as the duration of tile index i's single sequence step; indexes not listed get 100.
        switch (index) {
            case 0: return 10;
            case 2: return 300;
            case 3: return 320;
            case 10: return 240;
            case 11: return 260;
            case 12: return 270;
            case 13: return 250;
            default: return 100;
        }
    }

    static void addLevels(List<Object[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Seven zero bytes open arrays.bin ahead of the counted lists.
        for (int i = 0; i < 7; i++) {
            d.writeByte(0);
        }
        // Each list below is a count byte followed by its values: these tile ids as shorts, and
        // the limits and PARAMS as bytes.
        int[] special = {43, 42, 45, 37, 72, 40, 400, 401, 402, 403, 404, 405, 406};
        d.writeByte(special.length);
        for (int t : special) {
            d.writeShort(t);
        }
        int[] limits = {2, 2, 2, 3, 3, 3, 4, 4, 0}; // level 8 has no time limit
        d.writeByte(limits.length);
        for (int t : limits) {
            d.writeByte(t);
        }
        // Writing PARAMS here keeps the counts the reader uses for each opcode the same as those
        // cmd pads to.
        d.writeByte(PARAMS.length);
        for (int t : PARAMS) {
            d.writeByte(t);
        }
        // Two trailing zero bytes close the file.
        d.writeByte(0);
        d.writeByte(0);
        named(entries, "arrays.bin", b.toByteArray());

        // Objects are {kind, x, y, sequence}: kind 2 at (156, 44) and kind 1 at (60, 68). The
        // other two maps carry none.
        named(entries, "level0_1.rms", map(MAP_ELEPHANT, new int[][] {{2, 156, 44, 0}, {1, 60, 68, 0}}));
        named(entries, "level1_1.rms", map(MAP_TIGER, new int[0][]));
        named(entries, "level2_1.rms", map(MAP_SID, new int[0][]));
        // One script per level 0 to 8; script(level) reuses the three map characters by level % 3.
        for (int level = 0; level < 9; level++) {
            named(entries, "level" + level + ".script", script(level));
        }

        // tile sets: level1 cells floor, wall, swamp, exit, gap, one-way; Shared a vine
        int[] cellColours = {0x78C850, 0x707070, 0x604020, 0xC8B078, 0x3060E0, 0xF0E040};
        int[][] tileSeqs = new int[80][];
        for (int i = 0; i < tileSeqs.length; i++) {
            // Picks the sheet cell for each tile index. Indexes below 4 use their own cell, 45
            // uses cell 4, 10 to 13 use cell 5, and the rest use cell 1. For example, index 45
            // gives {4, 100} and index 10 gives {5, 240}.
            int frame = i < 4 ? i : i == 45 ? 4 : i >= 10 && i <= 13 ? 5 : 1;
            tileSeqs[i] = new int[] {frame, kind(i)};
        }
        sprite(entries, "level1", cellColours, null, tileSeqs);
        // Seven identical single-step sequences on one green cell, each lasting 600.
        int[][] vineSeqs = new int[7][];
        for (int i = 0; i < 7; i++) {
            vineSeqs[i] = new int[] {0, 600};
        }
        sprite(entries, "Shared", new int[] {0x208020}, null, vineSeqs);

        // Written as four signed bytes after each part; actors given null get no rect.
        int[] box6 = {-3, -3, 6, 6};
        int[] box8 = {-4, -4, 8, 8};
        sprite(entries, "player_elephant", new int[] {0x9090A0}, box6, sequences(8, 100));
        int[][] tiger = sequences(16, 100);
        for (int i = 8; i <= 11; i++) {
            tiger[i][1] = 400; // a leap lasts 8 frames at 3 px
        }
        sprite(entries, "player_tiger", new int[] {0xF08020}, box6, tiger);
        sprite(entries, "player_sid", new int[] {0xA07040}, box6, sequences(18, 100));
        sprite(entries, "help_pig", new int[] {0xF0A0B0}, null, sequences(1, 100));
        sprite(entries, "stone_move", new int[] {0x505050}, box8, sequences(5, 100));
        sprite(entries, "tree2", new int[] {0x206020}, box8, sequences(1, 100));
        sprite(entries, "swamp", new int[] {0x405020}, null, sequences(8, 100));
        int[][] twins = sequences(2, 100);
        // Only the second twins sequence is slowed, to 500.
        twins[1][1] = 500;
        sprite(entries, "twins", new int[] {0xE0E040}, null, twins);
        observe(entries);
    }

    /**
     * Every sequence shows frame 0 for `duration`.
     */
    static int[][] sequences(int count, int duration) {
        int[][] seqs = new int[count][];
        for (int i = 0; i < count; i++) {
            seqs[i] = new int[] {0, duration};
        }
        return seqs;
    }

    /**
     * Layout: two zero bytes, a row count byte and a column count byte, then one short tile id per
     * cell, row by row. After that come an object count short and the objects, and finally bytes 0
     * and 1. The column count comes from rows[0] only, so every row must be that long. Both counts
     * must fit in a byte.
     */
    static byte[] map(String[] rows, int[][] objects) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(rows.length);
        d.writeByte(rows[0].length());
        for (String row : rows) {
            for (int c = 0; c < row.length(); c++) {
                d.writeShort(tileId(row.charAt(c)));
            }
        }
        d.writeShort(objects.length);
        for (int[] o : objects) { // kind, centre x, centre y (px), sequence
            d.writeShort(o[0]);
            d.writeShort(o[1]);
            d.writeShort(o[2]);
            d.writeByte(o[3]);
        }
        d.writeByte(0);
        d.writeByte(1);
        return b.toByteArray();
    }

    static int[] cmd(int op, int... params) {
        // The row always has PARAMS[op] parameter slots. Parameters not given stay 0, for example
        // cmd(11, 1, 3) gives {11, 1, 3, 0, 0, 0, 0}. Passing more parameters than PARAMS[op]
        // makes arraycopy throw.
        int[] row = new int[PARAMS[op] + 1];
        row[0] = op;
        System.arraycopy(params, 0, row, 1, params.length);
        return row;
    }

    /** One script: id, active, repeat, follow-up ids, commands. */
    static void script(DataOutputStream d, int id, boolean active, int[] follow, int[]... cmds)
            throws IOException {
        // Header: id short, active flag, an int -1, false, a zero byte, then the follow-up ids as
        // a count byte plus shorts.
        d.writeShort(id);
        d.writeBoolean(active);
        d.writeInt(-1);
        d.writeBoolean(false);
        d.writeByte(0);
        d.writeByte(follow.length);
        for (int f : follow) {
            d.writeShort(f);
        }
        // Commands follow as a count byte (so at most 255), each an opcode byte plus one int per
        // parameter; the reader relies on PARAMS to know each row's length.
        d.writeByte(cmds.length);
        for (int[] c : cmds) {
            d.writeByte(c[0]);
            for (int i = 1; i < c.length; i++) {
                d.writeInt(c[i]);
            }
        }
    }

    /** Collects target `id` once the player stands in zone `zone`. */
    static void collect(DataOutputStream d, int scriptId, boolean active, int zone, int id)
            throws IOException {
        // Two commands: op 7 naming the zone, then op 2 naming the target id.
        script(d, scriptId, active, new int[0], cmd(7, 1, zone, -1, 0, 0, -1, 0),
                cmd(2, 0, id, 0, 0, 0, 0, 1));
    }

    static byte[] script(int level) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Levels 0, 3 and 6 use character 0, levels 1, 4 and 7 use 1, and levels 2, 5 and 8 use 2.
        int character = level % 3;
        if (level == 6) {
            // the twins speak; then the targets are spawned and zone 3 is removed
            d.writeByte(5);
            // The count byte 5 above must match the five scripts written here: script 0 below,
            // then 1 to 4. Script 0 lists 1, 2 and 3 as follow-ups.
            script(d, 0, true, new int[] {1, 2, 3},
                    cmd(0, 0),
                    cmd(2, 1, PLAYER, 0, 2, 2, 0, 0),
                    cmd(4, 2000, 8, 0, 1, -1, 11, 12),
                    cmd(11, 0, 1, 1, 12, 3, 14),
                    cmd(11, 0, 2, 16, 2, 18, 4),
                    cmd(11, 0, 3, 18, 21, 18, 22),
                    cmd(1, 0, -1, 2000, 1, 0),
                    cmd(18, 2000, 1, 1),
                    cmd(7, 3, 2000, 0, 0, 0, -1, 0),
                    cmd(7, 3, "player_elephant".hashCode(), 0, 0, 0, -1, 0), // wrapped: idle
                    cmd(6, 1, 2000, 0),
                    cmd(1, 0, -1, PLAYER, 1, 0), // waits for the camera at the map's corner
                    cmd(4, 1000, 3, 0, 1, -1, 2, 13),
                    cmd(4, 1001, 3, 0, 1, -1, 17, 3),
                    cmd(11, 1, 3));
            // Scripts 1 and 2 start inactive and collect targets 1000 and 1001 in zones 1 and 2.
            collect(d, 1, false, 1, 1000);
            collect(d, 2, false, 2, 1001);
            script(d, 3, false, new int[0], cmd(3, 1000), cmd(3, 40), cmd(5, 2000));
            script(d, 4, true, new int[0], cmd(7, 1, 3, -1, 0, 0, -1, 0), cmd(6, 34, PLAYER, 0));
        } else {
            // Each row is {player x, player y, target x, target y} in tiles. For example, level 4
            // is character 1, so the player starts at (2, 2) and the target is at (2, 19).
            int[][] place = {{2, 2, 2, 13}, {2, 2, 2, 19}, {7, 11, 2, 11}}; // player, target
            int[] p = place[character];
            d.writeByte(1);
            script(d, 0, true, new int[0],
                    cmd(0, character),
                    cmd(2, 1, PLAYER, 0, p[0], p[1], 0, 0),
                    cmd(4, 1000, 3, 0, 1, -1, p[2], p[3]),
                    cmd(11, 0, 1, p[2] - 1, p[3] - 1, p[2] + 1, p[3] + 1),
                    cmd(7, 1, 1, -1, 0, 0, -1, 0),
                    cmd(2, 0, 1000, 0, 0, 0, 0, 1));
        }
        return b.toByteArray();
    }

    /**
     * A format-1 sprite: one 8x8 cell per colour on a sheet, one sprite frame per cell (one part
     * centred on the actor, with `box` as its rect, or at the corner without), and sequences of
     * one step {frame, duration}.
     */
    static void sprite(List<Object[]> entries, String name, int[] colours, int[] box, int[][] seqs)
            throws IOException {
        // One 8x8 cell per colour, laid side by side, so cell c spans x = 8c to 8c + 7 on an 8n by
        // 8 sheet.
        int n = colours.length;
        BufferedImage img = new BufferedImage(8 * n, 8, BufferedImage.TYPE_INT_RGB);
        for (int c = 0; c < n; c++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    img.setRGB(c * 8 + x, y, colours[c]);
                }
            }
        }
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        ImageIO.write(img, "png", sheet);
        named(entries, name + ".png", sheet.toByteArray());

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header: format 1, false, the cell count as a short, and a zero byte.
        d.writeByte(1);
        d.writeBoolean(false);
        d.writeShort(n);
        d.writeByte(0);
        for (int c = 0; c < n; c++) {
            // Cell rects as {x, y, w, h} bytes.
            d.write(new byte[] {(byte) (c * 8), 0, 8, 8});
        }
        d.writeShort(n);
        for (int c = 0; c < n; c++) {
            // Frame c is drawn from cell c.
            d.write(new byte[] {(byte) c, 0});
        }
        d.writeByte(n);
        // With a box, -4 puts the 8x8 cell's centre on the actor's position; without one, the
        // cell's corner sits at the position.
        int offset = box == null ? 0 : -4;
        for (int c = 0; c < n; c++) {
            d.write(new byte[] {1, (byte) c, (byte) offset, (byte) offset});
            d.writeBoolean(box != null);
            if (box != null) {
                d.write(new byte[] {(byte) box[0], (byte) box[1], (byte) box[2], (byte) box[3]});
            }
        }
        // A zero byte, then the sequence count. Each sequence is one step: a step count of 1, the
        // frame byte and the duration short.
        d.writeByte(0);
        d.writeByte(seqs.length);
        for (int[] s : seqs) {
            d.writeByte(1);
            d.writeByte(s[0]);
            d.writeShort(s[1]);
        }
        named(entries, name + ".sg", b.toByteArray());
    }

    /** Observe mode's four arrows: one image, derived up, right, down, left. */
    static void observe(List<Object[]> entries) throws IOException {
        named(entries, "observe.png", png(8, 8, 0xFFFFFF));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Hand-written bytes in the .sg form that sprite() also writes, sharing the single
        // observe.png cell.
        d.write(new byte[] {1, 0, 0, 1, 0, 0, 0, 8, 8});
        d.write(new byte[] {0, 4, 0, 0, 0, 5, 0, 3, 0, 6});
        d.writeByte(4);
        for (int i = 0; i < 4; i++) {
            d.write(new byte[] {1, (byte) i, 0, 0, 0});
        }
        d.write(new byte[] {0, 1, 1, 0, 0, 100});
        named(entries, "observe.sg", b.toByteArray());
    }

    static void named(List<Object[]> entries, String name, byte[] data) {
        // String.hashCode is fixed by the Java language, so a reader can compute the same id from
        // the file name. Two names with the same hash would get the same id.
        entries.add(new Object[] {name.hashCode(), data});
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the high byte of rgb has no effect and the whole image is
        // one opaque colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file of the same name is replaced.
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }
}

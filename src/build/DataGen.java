/*
 * Turns the readable text sources into the binary resources written to the output directory: a
 * string table, two bitmap fonts, sprite records, generated PNG images and palette bundles, map
 * and scene tables, and ADPCM sounds and MIDI tunes. The steps share static state, so their order
 * matters. fonts fills glyphs, which the sprite step reads for its font metrics records. sprites
 * fills slotFrames, whose packed frame rectangles the image step then paints into each slot's
 * picture. The map, scene and sound files go through indexed, which puts a table of cumulative end
 * offsets before the chunks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Build-time tool: writes every resource of the game from the readable sources in src/data. */
public class DataGen {
    /**
     * Source directory; every input name is resolved against it.
     */
    static Path src;
    /**
     * Output directory; main creates it if missing, and every write lands in it.
     */
    static Path out;
    /**
     * One int[7] per glyph: the row bit masks (bit 7 is the leftmost pixel) and, in entry 6, the
     * widest row length in pixels.
     */
    static List<int[]> glyphs = new ArrayList<>();
    static int[] glyphWidths;
    /**
     * Frames per image slot, each int[5] {x, y, w, h, colour}; several anim.txt lines can add to
     * the same slot's list.
     */
    static Map<Integer, List<int[]>> slotFrames = new LinkedHashMap<>();

    /**
     * args[0] is the source directory and args[1] the output directory.
     */
    public static void main(String[] args) throws Exception {
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        strings();
        fonts();
        sprites();
        images();
        Maps.write();
        Sounds.write();
    }

    /**
     * Decodes the file as UTF-8 and drops blank lines and lines starting with "# " (hash and
     * space), so a line such as "#x" is kept.
     */
    static List<String> lines(String name) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("# ")) {
                list.add(line);
            }
        }
        return list;
    }

    /**
     * Creates the file, or truncates and overwrites an existing one of that name.
     */
    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /** The indexed file: u16 count, count u16 end offsets counted from the end of the index, the chunks. */
    static byte[] indexed(List<byte[]> chunks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Example with chunks of 3 and 5 bytes: count 2, ends 3 and 8, then the 8 chunk bytes.
        // Chunk i runs from end i-1 (0 for the first) to end i, both counted from byte 2 + 2 ×
        // count.
        data.writeShort(chunks.size());
        int end = 0;
        for (byte[] chunk : chunks) {
            end += chunk.length;
            // Ends are unsigned 16-bit, so the whole payload must stay at or below 65535 bytes;
            // past that the method throws instead of writing a wrapped offset.
            if (end > 0xFFFF) {
                throw new IOException("indexed file past 64 KiB");
            }
            data.writeShort(end);
        }
        for (byte[] chunk : chunks) {
            data.write(chunk);
        }
        return bytes.toByteArray();
    }

    static void strings() throws IOException {
        String[] texts = new String[162];
        for (String line : lines("strings.txt")) {
            boolean image = line.startsWith("@");
            // Splits at the first '=', so the text itself may contain '='.
            int eq = line.indexOf('=');
            texts[Integer.parseInt(line.substring(image ? 1 : 0, eq))] = line.substring(eq + 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(texts.length);
        for (String text : texts) {
            // writeUTF puts a u16 byte length before modified UTF-8, so each text is limited to
            // 65535 encoded bytes.
            data.writeUTF(text == null ? "" : text);
        }
        write("string.bin", bytes.toByteArray());
    }

    /** Font file: u8 glyph count, u8 glyph height, then a byte a row (bit 7 leftmost). */
    static void fonts() throws IOException {
        // Read without lines(), so blank and "# " lines are not dropped. The first line is
        // skipped; every other line is one glyph whose first two characters are ignored and whose
        // rest holds space-separated rows.
        List<String> font = Files.readAllLines(src.resolve("font.txt"), StandardCharsets.UTF_8);
        for (String line : font.subList(1, font.size())) {
            String[] rows = line.substring(2).split(" ");
            int[] glyph = new int[7];
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    if (rows[r].charAt(c) == '#') {
                        // '#' at column c sets bit 0x80 >> c, so only the first 8 columns fit;
                        // e.g. row "#.#" gives 0xA0 and width 3.
                        glyph[r] |= 0x80 >> c;
                    }
                    glyph[6] = Math.max(glyph[6], rows[r].length());
                }
            }
            glyphs.add(glyph);
        }
        // Pads the table to 118 glyphs with blank glyphs 2 pixels wide.
        while (glyphs.size() < 118) {
            glyphs.add(glyphs.size(), new int[] {0, 0, 0, 0, 0, 0, 2});
        }
        // Moves glyph 94 to the last place, 117; removing it first shifts glyphs 95-117 down by
        // one.
        glyphs.add(117, glyphs.remove(94));
        // font0 holds all 118 glyphs and font1 the 20 starting at '+' - 33 = 10, both stored at 6
        // rows a glyph.
        write("font0.bin", font(0, 118, 6));
        write("font1.bin", font('+' - 33, 20, 6));
    }

    /**
     * Rows past height are dropped. Count and height take one byte each, so both must stay below
     * 256; font0 comes to 2 + 118 × 6 = 710 bytes.
     */
    static byte[] font(int first, int count, int height) {
        byte[] data = new byte[2 + count * height];
        data[0] = (byte) count;
        data[1] = (byte) height;
        for (int g = 0; g < count; g++) {
            for (int r = 0; r < height; r++) {
                data[2 + g * height + r] = (byte) glyphs.get(first + g)[r];
            }
        }
        return data;
    }

    /**
     * Emits a record shaped like a sprite record so each font takes an entry in anim.bin: slot 0,
     * anchor 0, count frames of {0, 0, glyph width, height}, then zero animations.
     */
    static byte[] fontMetrics(int first, int count, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0);
        bytes.write(0);
        bytes.write(count);
        for (int g = 0; g < count; g++) {
            bytes.writeBytes(new byte[] {0, 0, (byte) glyphs.get(first + g)[6], (byte) height});
        }
        bytes.write(0);
        return bytes.toByteArray();
    }

    /** Sprite record: u8 image slot, u8 anchor, u8 frame count, 4 bytes a frame (x, y, w, h), u8 animation count, each u8 length and frame numbers. */
    static void sprites() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<String> list = lines("anim.txt");
        // Record count as a big-endian u16; ByteArrayOutputStream.write keeps only the low 8 bits
        // of its argument.
        all.write(list.size() >> 8);
        all.write(list.size());
        for (String line : list) {
            // Lines read "name slot anchor colour size... | animations"; head[0] is not used here.
            String[] parts = line.split(" \\| ");
            String[] head = parts[0].split(" ");
            // "font0" and "font1" lines take their record from the glyph table instead of their
            // own fields, font0 with height 8.
            if (head[1].equals("font0")) {
                all.writeBytes(fontMetrics(0, 118, 8));
                continue;
            }
            if (head[1].equals("font1")) {
                all.writeBytes(fontMetrics('+' - 33, 20, 6));
                continue;
            }
            int slot = Integer.parseInt(head[1]);
            // Colour is hex without prefix, e.g. "c08040".
            int color = Integer.parseInt(head[3], 16);
            List<int[]> frames = new ArrayList<>();
            for (int i = 4; i < head.length; i++) {
                // A size is "WxH" or "WxH*N", which splitting on x or * turns into 2 or 3 parts,
                // with N repeating the frame; e.g. "8x12*3" adds three 8×12 frames.
                String[] size = head[i].split("[x*]");
                int count = size.length > 2 ? Integer.parseInt(size[2]) : 1;
                for (int k = 0; k < count; k++) {
                    // The shade depends on the frame's index within this sprite, so neighbouring
                    // frames cycle through four shades.
                    frames.add(new int[] {0, 0, Integer.parseInt(size[0]), Integer.parseInt(size[1]), shade(color, frames.size())});
                }
            }
            // Adds this sprite's frame arrays to the slot's list by reference, so pack below
            // writes x and y straight into the arrays in frames as well.
            slotFrames.computeIfAbsent(slot, s -> new ArrayList<>()).addAll(frames);
            List<byte[]> anims = new ArrayList<>();
            // "char" expands to a fixed set of fifteen animations, ids 0-14. Each token is
            // "id=frames", a comma list where "f*n" repeats frame f n times; e.g. "2=1,3*2"
            // becomes bytes 1, 3, 3.
            for (String anim : parts[1].replace("char", "0=0 1=1 2=2 3=3 4=4,0 5=5,1 6=6,2 7=7,3 8=8,0 9=9,1 10=10,2 11=11,3 12=12,12 13=12,13,13,13 14=13").split(" ")) {
                int eq = anim.indexOf('=');
                int id = Integer.parseInt(anim.substring(0, eq));
                ByteArrayOutputStream seq = new ByteArrayOutputStream();
                for (String f : anim.substring(eq + 1).split(",")) {
                    String[] rep = f.split("\\*");
                    for (int k = rep.length > 1 ? Integer.parseInt(rep[1]) : 1; k > 0; k--) {
                        seq.write(Integer.parseInt(rep[0]));
                    }
                }
                // Ids may come in any order. Gaps are filled with a one-frame animation showing
                // frame 0, and a later token for the same id replaces the earlier one.
                while (anims.size() <= id) {
                    anims.add(new byte[] {0});
                }
                anims.set(id, seq.toByteArray());
            }
            all.write(slot);
            // Anchor t, c or b becomes 0, 1 or 2; any other letter gives -1, stored as 0xFF.
            all.write("tcb".indexOf(head[2]));
            all.write(frames.size());
            // Has to run before the frames are written, because it fills in x and y for every
            // frame of the slot. It lays them out from the slot's start in the same order each
            // time, so frames placed by earlier lines keep their positions.
            pack(slotFrames.get(slot));
            for (int[] f : frames) {
                all.writeBytes(new byte[] {(byte) f[0], (byte) f[1], (byte) f[2], (byte) f[3]});
            }
            // Animation count, each length and each frame number take one byte, so all must stay
            // below 256.
            all.write(anims.size());
            for (byte[] anim : anims) {
                all.write(anim.length);
                all.writeBytes(anim);
            }
        }
        write("anim.bin", all.toByteArray());
    }

    /**
     * Darkens every channel by (k mod 4) × 12, with a floor of 0. For example, shade(0x405060, 1)
     * = 0x344454, and k = 5 gives the same result as k = 1. Any alpha byte is dropped.
     */
    static int shade(int color, int k) {
        int s = (k % 4) * 12;
        return Math.max(0, ((color >> 16) & 255) - s) << 16 | Math.max(0, ((color >> 8) & 255) - s) << 8 | Math.max(0, (color & 255) - s);
    }

    /** Places the new frames of an image slot in rows of at most 128 pixels after the ones already there. */
    static void pack(List<int[]> slot) {
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int[] f : slot) {
            // Starts a new row when the frame would cross x = 128; the next row begins below the
            // tallest frame of the current one. E.g. widths 60, 60, 20 put the third frame at x 0,
            // y = the taller of the first two.
            if (x + f[2] > 128) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            f[0] = x;
            f[1] = y;
            x += f[2];
            rowHeight = Math.max(rowHeight, f[3]);
        }
    }

    /**
     * Pixels are row-major ARGB, and two extra trailing entries hold w and h for rect and png to
     * read back. Colour 0 leaves every pixel 0, which png maps to the transparent palette index.
     */
    static int[] canvas(int w, int h, int color) {
        int[] pixels = new int[w * h + 2];
        pixels[w * h] = w;
        pixels[w * h + 1] = h;
        if (color != 0) {
            rect(pixels, 0, 0, w, h, color);
        }
        return pixels;
    }

    /**
     * Forces alpha to 0xFF, so even black drawn here differs from the unpainted 0 and stays
     * opaque. Nothing is clipped, so the rectangle must lie inside the canvas.
     */
    static void rect(int[] pixels, int x, int y, int w, int h, int color) {
        int width = pixels[pixels.length - 2];
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                pixels[j * width + i] = 0xFF000000 | color;
            }
        }
    }

    /**
     * The picture is at least 8×8 and grows to cover the right and bottom edges of the slot's
     * frames, each a solid block of its shade. The slot must have frames from anim.txt, or get
     * returns null.
     */
    static int[] slotImage(int slot) {
        int w = 8;
        int h = 8;
        for (int[] f : slotFrames.get(slot)) {
            w = Math.max(w, f[0] + f[2]);
            h = Math.max(h, f[1] + f[3]);
        }
        int[] pixels = canvas(w, h, 0);
        for (int[] f : slotFrames.get(slot)) {
            rect(pixels, f[0], f[1], f[2], f[3], f[4]);
        }
        return pixels;
    }

    static void images() throws IOException {
        // Slots 0-2 and 26 become single PNG files.
        String[] names = {"obj.png", "menu.png", "hud.png"};
        for (int slot = 0; slot < 3; slot++) {
            write(names[slot], png(slotImage(slot), 0).get(0));
        }
        write("insignia.png", png(slotImage(26), 0).get(0));
        int[] tones = {0x4a7a3a, 0x8a7a5a, 0x5a5a6a, 0x3a6a3a, 0x6a5a4a};
        for (int t = 0; t < 5; t++) {
            int[] tiles = canvas(64, 16, 0);
            for (int k = 0; k < 16; k++) {
                // Tiles 0-2 use the tone at shade steps 0, 3 and 6, which shade reduces to 0, 36
                // and 24 darker. Tiles 3, 4 and 6 take fixed colours, and the rest share one. Tile
                // k sits at column k mod 8, row k / 8 of the 64×16 sheet.
                int base = k < 3 ? shade(tones[t], k * 3) : k == 3 ? 0x505050 : k == 4 ? 0x2050a0 : k == 6 ? 0x205020 : 0x806040;
                rect(tiles, (k % 8) * 8, (k / 8) * 8, 8, 8, base);
                // A 2×2 mark at offset (2, 2), 36 darker than its tile.
                rect(tiles, (k % 8) * 8 + 2, (k / 8) * 8 + 2, 2, 2, shade(base, 3));
            }
            write("tiles" + t + ".png", png(tiles, 0).get(0));
        }
        int[] publisher = canvas(96, 60, 0);
        rect(publisher, 8, 33, 80, 24, 0x2060c0);
        write("publisher.png", png(publisher, 0).get(0));
        int[] splash = canvas(128, 136, 0x101820);
        rect(splash, 0, 0, 31, 33, 0xc0a030);
        rect(splash, 35, 0, 67, 8, 0xe0e0e0);
        rect(splash, 31, 8, 77, 22, 0x803020);
        rect(splash, 10, 40, 108, 60, 0x203040);
        write("splash.png", png(splash, 0).get(0));
        for (int b = 0; b < 3; b++) {
            // Each of the three maps adds 0x10 to red and green over the one before.
            int[] map = canvas(128, 60, 0x304a30 + b * 0x101000);
            rect(map, 0, 30, 128, 4, 0x6a5a3a);
            write("bmap" + b + ".png", png(map, 0).get(0));
        }
        write("ending.png", png(canvas(100, 50, 0x806020), 0).get(0));
        // Slots 3-6 become b2.bin to b5.bin, with 3, 2, 2 and 2 palette variants.
        int[] bundleSlots = {3, 4, 5, 6};
        int[] variants = {3, 2, 2, 2};
        for (int n = 0; n < 4; n++) {
            List<byte[]> parts = png(slotImage(bundleSlots[n]), variants[n]);
            ByteArrayOutputStream bundle = new ByteArrayOutputStream();
            // Every PLTE chunk comes from the same palette, so all have one length and the first
            // stands for every variant.
            int chunk = parts.get(2).length;
            // Bundle layout: the head, tail and PLTE-chunk lengths as little-endian u16s, then
            // head and tail, two zero bytes, then every PLTE chunk in variant order.
            for (int v : new int[] {parts.get(0).length, parts.get(1).length, chunk}) {
                bundle.write(v);
                bundle.write(v >> 8);
            }
            bundle.writeBytes(parts.get(0));
            bundle.writeBytes(parts.get(1));
            bundle.write(0);
            bundle.write(0);
            for (int v = 2; v < parts.size(); v++) {
                bundle.writeBytes(parts.get(v));
            }
            write("b" + (n + 2) + ".bin", bundle.toByteArray());
        }
    }

    /**
     * An indexed PNG (colour 0 transparent). Without variants: the whole file. With them: the head (signature,
     * IHDR), the tail (tRNS, IDAT, IEND) and one PLTE chunk a variant, each variant's colours turned further.
     */
    static List<byte[]> png(int[] pixels, int variants) throws IOException {
        int w = pixels[pixels.length - 2];
        int h = pixels[pixels.length - 1];
        List<Integer> palette = new ArrayList<>();
        // Index 0 is reserved for pixel value 0, and the single tRNS entry makes only that index
        // transparent. Other values get indexes in order of first appearance. Each index is
        // written as one byte, so a picture may hold at most 256 values, the reserved one
        // included.
        palette.add(0);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter type 0, so the index bytes go in unfiltered.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int i = palette.indexOf(c);
                if (i < 0) {
                    i = palette.size();
                    palette.add(c);
                }
                raw.write(i);
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        // A single deflate call into a buffer 1024 bytes larger than the input; the copy keeps
        // only the byte count deflate reports.
        byte[] buffer = new byte[raw.size() + 1024];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width and height as big-endian u32s with the top two bytes zero, then bit depth 8,
        // colour type 3 (indexed), and zero for compression, filter and interlace.
        head.writeBytes(chunk("IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0}));
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        tail.writeBytes(chunk("tRNS", new byte[] {0}));
        tail.writeBytes(chunk("IDAT", idat));
        tail.writeBytes(chunk("IEND", new byte[0]));
        List<byte[]> result = new ArrayList<>();
        for (int v = 0; v < Math.max(1, variants); v++) {
            byte[] plte = new byte[palette.size() * 3];
            for (int i = 0; i < palette.size(); i++) {
                int c = palette.get(i);
                for (int k = 0; k < 3; k++) {
                    // Variant v rotates the channels by v places: for 0x112233, variant 0 writes
                    // 11 22 33, variant 1 writes 22 33 11 and variant 2 writes 33 11 22. The byte
                    // cast drops alpha.
                    plte[i * 3 + k] = (byte) (c >> (16 - 8 * ((k + v) % 3)));
                }
            }
            result.add(chunk("PLTE", plte));
        }
        // Without variants the three parts are joined into one file. With variants the list is
        // head, tail, then one PLTE chunk per variant.
        if (variants == 0) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.writeBytes(head.toByteArray());
            file.writeBytes(result.get(0));
            file.writeBytes(tail.toByteArray());
            return List.of(file.toByteArray());
        }
        result.add(0, tail.toByteArray());
        result.add(0, head.toByteArray());
        return result;
    }

    /**
     * PNG chunk: big-endian u32 data length, the type, the data, then the CRC-32 over type and
     * data together; the type must be exactly four ASCII characters.
     */
    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int n = data.length;
        bytes.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] body = new byte[4 + n];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, n);
        bytes.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        long c = crc.getValue();
        bytes.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        return bytes.toByteArray();
    }

    static class Maps {
        /**
         * A character's position in CELLS is the cell's tile byte, and KINDS at that position its
         * flags-and-kind byte. A character outside CELLS gives -1 and KINDS[-1] throws, so every
         * map character must be one of these seven.
         */
        static final String CELLS = ".,=#~+%";
        static final int[] KINDS = {0, 0x21, 2, 3, 4, 5, 7};
        /**
         * An op's position in this list is its opcode, matching the switch in GameObject.runScript
         * and its OP_SIZES.
         */
        static final List<String> OPS = List.of("", "msg", "say", "move", "wait", "track", "waitfor", "door", "open", "lightning", "boss", "win", "fail");

        /** /pf.bin: per map u16 tileset ids A and B, u16 width and height in cells, 2 bytes a cell (flags and kind, tile). */
        static void write() throws IOException {
            List<byte[]> maps = new ArrayList<>();
            // data wraps bytes without buffering, so the header shorts it writes and the raw bytes
            // flush adds later land in order.
            DataOutputStream data = null;
            ByteArrayOutputStream bytes = null;
            List<String> rows = new ArrayList<>();
            for (String line : lines("maps.txt")) {
                // A "map" line closes the previous map and starts a new one; each number after
                // "map " goes out as a u16.
                if (line.startsWith("map")) {
                    flush(maps, bytes, rows);
                    bytes = new ByteArrayOutputStream();
                    data = new DataOutputStream(bytes);
                    for (String id : line.substring(4).split(" ")) {
                        data.writeShort(Integer.parseInt(id));
                    }
                    rows = new ArrayList<>();
                } else {
                    rows.add(line);
                }
            }
            // Closes the last map; the first flush, made before any map, returns at once because
            // bytes is still null.
            flush(maps, bytes, rows);
            DataGen.write("pf.bin", indexed(maps));
            // Scenes are written as part of the map step, after pf.bin.
            scenes();
        }

        static void flush(List<byte[]> maps, ByteArrayOutputStream bytes, List<String> rows) {
            if (bytes == null) {
                return;
            }
            // Width comes from the first row only and height from the row count, each written as a
            // u16 with a zero high byte, so both must stay below 256.
            bytes.write(0);
            bytes.write(rows.get(0).length());
            bytes.write(0);
            bytes.write(rows.size());
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    int k = CELLS.indexOf(c);
                    bytes.write(KINDS[k]);
                    bytes.write(k);
                }
            }
            maps.add(bytes.toByteArray());
        }

        /** /scene.bin: chunks 0-9 the scenes (u16 count, 17-byte records), chunk 10 the scripts (u16 count, u16 size and bytes each). */
        static void scenes() throws IOException {
            List<ByteArrayOutputStream> scenes = new ArrayList<>();
            List<ByteArrayOutputStream> scripts = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            ByteArrayOutputStream current = null;
            for (String line : lines("scenes.txt")) {
                String[] w = line.split(" ");
                // "scene" opens a new object list with a zero count; the object lines that follow
                // add their records to it.
                if (w[0].equals("scene")) {
                    scenes.add(current = new ByteArrayOutputStream());
                    counts.add(0);
                } else if (w[0].equals("script")) {
                    scripts.add(current = new ByteArrayOutputStream());
                    // "script" opens a script with a 5-byte header that runScript skips; its last
                    // byte is 9 when the line has more than two words, otherwise 0.
                    current.writeBytes(new byte[] {-1, 0, 0, 0, (byte) (w.length > 2 ? 9 : 0)});
                } else if (Character.isLetter(w[0].charAt(0))) {
                    // Op lines start with a letter. For example, "move 2 100 50" becomes 3, 2, 0,
                    // 100, 0, 50: six bytes, matching OP_SIZES[3].
                    int op = OPS.indexOf(w[0]);
                    current.write(op);
                    // msg, wait, door, open, lightning, win and fail (opcodes 1, 4, 7-9, 11, 12)
                    // get a -1 target byte, which runScript reads as the script's own object. The
                    // other ops take their first argument as the target.
                    boolean own = op == 1 || op == 4 || op >= 7 && op != 10;
                    if (own) {
                        current.write(-1);
                    }
                    for (int i = 1; i < w.length; i++) {
                        int v = Integer.parseInt(w[i]);
                        // For move, the arguments after the target are coordinates written as
                        // big-endian u16s; every other argument takes one byte.
                        if (op == 3 && i > 1) {
                            current.write(v >> 8);
                        }
                        current.write(v);
                    }
                } else {
                    // Object line: "type sprite x y flags key=value..." with keys param, choose,
                    // sub, state and chunk, each defaulting to 0.
                    Map<String, Integer> keys = new LinkedHashMap<>();
                    for (int i = 5; i < w.length; i++) {
                        keys.put(w[i].substring(0, w[i].indexOf('=')), Integer.parseInt(w[i].substring(w[i].indexOf('=') + 1)));
                    }
                    int type = Integer.parseInt(w[0]);
                    int x = Integer.parseInt(w[2]);
                    int y = Integer.parseInt(w[3]);
                    boolean soldier = type < 5;
                    // Record bytes, in the order GameObject.setup reads them: 0 the constant 16, 1
                    // type, 2 param, 3 flags, 4 choose, 5-6 x, 7-8 y, then 9-12 one set of four
                    // values for types below 5 and another for the rest, 13 sprite (-1 for "-"),
                    // 14 sub, 15 state, 16 chunk.
                    current.writeBytes(new byte[] {16, (byte) type, (byte) (int) keys.getOrDefault("param", 0), (byte) Integer.parseInt(w[4]),
                        (byte) (int) keys.getOrDefault("choose", 0), (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y,
                        (byte) (soldier ? -4 : -6), (byte) (soldier ? -9 : -6), (byte) (soldier ? 4 : 6), (byte) (soldier ? 1 : 6),
                        (byte) (w[1].equals("-") ? -1 : Integer.parseInt(w[1])), (byte) (int) keys.getOrDefault("sub", 0),
                        (byte) (int) keys.getOrDefault("state", 0), (byte) (int) keys.getOrDefault("chunk", 0)});
                    counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
                }
            }
            List<byte[]> chunks = new ArrayList<>();
            for (int i = 0; i < scenes.size(); i++) {
                byte[] records = scenes.get(i).toByteArray();
                byte[] chunk = new byte[records.length + 2];
                // Each scene chunk is a big-endian u16 record count followed by its 17-byte
                // records.
                chunk[0] = (byte) (counts.get(i) >> 8);
                chunk[1] = (byte) (int) counts.get(i);
                System.arraycopy(records, 0, chunk, 2, records.length);
                chunks.add(chunk);
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(block);
            // All scripts share one final chunk after the scenes: a u16 count, then each script as
            // a u16 size and its bytes.
            data.writeShort(scripts.size());
            for (ByteArrayOutputStream script : scripts) {
                data.writeShort(script.size());
                data.write(script.toByteArray());
            }
            chunks.add(block.toByteArray());
            DataGen.write("scene.bin", indexed(chunks));
        }
    }

    static class Sounds {
        /**
         * IMA ADPCM step sizes, walked by the index the encoder adjusts and clamps to 0-88.
         */
        static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157,
            173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
            3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        /**
         * Index change per code magnitude: 0-3 move the index down by one, 4-7 up by 2, 4, 6 or 8.
         */
        static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};

        /** /sound.bin: chunks 0-4 IMA ADPCM waves (sounds.txt: "wave" hertz, sweep, blocks, noise), 5-11 MIDI tunes ("tune" and notes). */
        static void write() throws IOException {
            List<byte[]> chunks = new ArrayList<>();
            for (String line : lines("sounds.txt")) {
                String[] w = line.split(" ");
                int[] v = new int[w.length - 1];
                for (int i = 1; i < w.length; i++) {
                    v[i - 1] = Integer.parseInt(w[i]);
                }
                // A "wave" line takes its four numbers as hertz, sweep, blocks and noise; any
                // other line is a tune and passes all its numbers to tune. Chunks keep file order.
                chunks.add(w[0].equals("wave") ? wave(v[0], v[1], v[2], v[3]) : tune(v));
            }
            DataGen.write("sound.bin", indexed(chunks));
        }

        static byte[] wave(int hertz, int sweep, int blocks, int noise) throws IOException {
            // Seeded with the frequency, so the same line always yields the same noise and the
            // same bytes.
            java.util.Random random = new java.util.Random(hertz);
            // 505 samples per block: one kept in the 4-byte block header plus 504 four-bit codes
            // packed into 252 bytes, making every block exactly 256 bytes.
            int count = blocks * 505;
            int[] pcm = new int[count];
            double phase = 0;
            for (int i = 0; i < count; i++) {
                // The frequency slides linearly from hertz to hertz + sweep over the sound, at
                // 8000 samples a second.
                phase += (hertz + sweep * i / (double) count) / 8000.0;
                double tone = Math.sin(2 * Math.PI * phase) * (100 - noise) + (random.nextDouble() * 2 - 1) * noise;
                // noise sets the mix of sine (weight 100 - noise) and random (weight noise).
                // Scaling by 120 puts the peak near 12000, and the last factor fades linearly to
                // silence.
                pcm[i] = (int) (tone * 120 * (count - i) / count);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int index = 0;
            for (int b = 0; b < blocks; b++) {
                // Each block header restarts the predictor at the block's first sample and records
                // the current step index; the index itself carries over from block to block.
                int predicted = pcm[b * 505];
                data.writeBytes(new byte[] {(byte) predicted, (byte) (predicted >> 8), (byte) index, 0});
                int packed = 0;
                for (int i = 1; i < 505; i++) {
                    int step = STEPS[index];
                    int diff = pcm[b * 505 + i] - predicted;
                    int nibble = diff < 0 ? 8 : 0;
                    diff = Math.abs(diff);
                    // Quantises diff against step, step/2 and step/4 while building the delta a
                    // decoder adds back. E.g. index 0 (step 7) and diff 10: bit 4 set (diff 3,
                    // delta 7), bit 2 set (diff 0, delta 10), bit 1 clear; the code is 6, the
                    // predictor rises by 10 and the index by 6.
                    int delta = step >> 3;
                    for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                        if (diff >= step) {
                            nibble |= bit;
                            diff -= step;
                            delta += step;
                        }
                    }
                    // Predicts from the reconstructed value, not the true sample, so encoder and
                    // decoder stay in step; clamped to the 16-bit range.
                    predicted = Math.max(-32768, Math.min(32767, predicted + ((nibble & 8) != 0 ? -delta : delta)));
                    index = Math.max(0, Math.min(88, index + INDEX[nibble & 7]));
                    // Codes go in pairs: the odd-numbered one fills the high nibble and the next
                    // completes the byte in the low nibble.
                    if (i % 2 == 1) {
                        packed = nibble << 4;
                    } else {
                        data.write(packed | nibble);
                    }
                }
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            out.writeBytes("RIFF");
            // RIFF size counts "WAVE" (4), the fmt chunk (8 + 20), the fact chunk (8 + 4) and the
            // data chunk header (8), plus the data.
            out.writeInt(Integer.reverseBytes(4 + 28 + 12 + 8 + data.size()));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(20));
            // Little-endian u16 pairs: format 0x0011 (IMA ADPCM) and 1 channel.
            out.writeInt(Integer.reverseBytes(0x00010011));
            out.writeInt(Integer.reverseBytes(8000));
            // Average bytes a second: 8000 × 256 / 505 ≈ 4055.
            out.writeInt(Integer.reverseBytes(4055));
            // Block align 256 and 4 bits per sample; the next word holds an extra-data size of 2
            // and 505 samples per block.
            out.writeInt(Integer.reverseBytes(0x00040100));
            out.writeInt(Integer.reverseBytes(505 << 16 | 2));
            out.writeBytes("fact");
            out.writeInt(Integer.reverseBytes(4));
            // The total sample count, blocks × 505.
            out.writeInt(Integer.reverseBytes(count));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data.size()));
            out.write(data.toByteArray());
            return file.toByteArray();
        }

        /** A format 0 MIDI file: the first number is the length of a note in ticks (96 a beat), then the notes (0 a rest). */
        static byte[] tune(int[] v) throws IOException {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Delta 0, then a program change on channel 0 to program 80, used for every note.
            track.writeBytes(new byte[] {0, (byte) 0xC0, 80});
            int rest = 0;
            for (int i = 1; i < v.length; i++) {
                // A rest only adds waiting time before the next note, so rests after the last note
                // are dropped, since end-of-track has delta 0.
                if (v[i] == 0) {
                    rest += v[0];
                    continue;
                }
                track.writeBytes(varLength(rest));
                // Note-on at velocity 100 after the waiting time, note-off one note length later.
                // E.g. "tune 48 60 0 62" plays note 60 for 48 ticks, then note 62 from 48 ticks
                // after its release.
                track.writeBytes(new byte[] {(byte) 0x90, (byte) v[i], 100});
                track.writeBytes(varLength(v[0]));
                track.writeBytes(new byte[] {(byte) 0x80, (byte) v[i], 0});
                rest = 0;
            }
            track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            // Format 0 with 1 track and 96 ticks per quarter note.
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(track.size());
            out.write(track.toByteArray());
            return file.toByteArray();
        }

        static byte[] varLength(int value) {
            // MIDI variable-length number of at most two bytes, 7 bits each, with the high bit set
            // on the first; e.g. 192 becomes 0x81 0x40. Values must be below 16384.
            return value < 128 ? new byte[] {(byte) value} : new byte[] {(byte) (0x80 | value >> 7), (byte) (value & 127)};
        }
    }
}

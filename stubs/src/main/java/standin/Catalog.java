// Stand-in for the program's content and sign-in server (which can't be had): the catalog, read
// from a plain data file and turned into the MenuData format that the program's MenuData and
// RuleMatcher read (header, item records, rule lists, string table; little-endian).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Catalog {
    static final int LIST = 6, DETAIL = 7, TEXT = 8, SEPARATOR = 9, ACTION = 16;
    /** Item record: id, rule list, kind, level, title, icon, then the parent id read by the filters. */
    private static final int ITEM_SIZE = 16, PARENT_OFFSET = 12, STRIDE = 4;
    /** Tags set with 'sab2' (flags) and 'sai2' (numbers); every other tag is a string ('sas2'). */
    private static final Set<String> FLAGS = new HashSet<String>(Arrays.asList("exiT", "inpN", "marQ", "plst", "nosk"));
    private static final Set<String> NUMBERS = new HashSet<String>(Arrays.asList("cont", "dura", "pric", "typE", "actn"));

    static final class Item {
        final int id, kind, sub;
        int parent;
        final String title;
        final String icon;
        final Map<String, String> attrs;

        Item(int id, int parent, int kind, int sub, String title, String icon, Map<String, String> attrs) {
            this.id = id;
            this.parent = parent;
            this.kind = kind;
            this.sub = sub;
            this.title = title;
            this.icon = icon;
            this.attrs = attrs;
        }

        Item copy(int newParent) {
            return new Item(id, newParent, kind, sub, title, icon, attrs);
        }

        /** The song id ('cont'), or -1. */
        long song() {
            String c = attrs.get("cont");
            return c == null ? -1 : Long.parseLong(c);
        }

        String attr(String tag) {
            String v = attrs.get(tag);
            return v == null ? "" : v;
        }
    }

    final List<Item> items;

    private Catalog(List<Item> items) {
        this.items = items;
    }

    /** Reads the data file: id|parent|kind|sub|title|tag=value|... ('#' starts a comment line). */
    static Catalog load(File file) throws IOException {
        List<Item> items = new ArrayList<Item>();
        Set<Integer> ids = new HashSet<Integer>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            for (int n = 1; (line = in.readLine()) != null; n++) {
                if (line.trim().length() == 0 || line.trim().startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                try {
                    Map<String, String> attrs = new LinkedHashMap<String, String>();
                    String icon = null;
                    for (int i = 5; i < f.length; i++) {
                        int eq = f[i].indexOf('=');
                        String tag = f[i].substring(0, eq).trim(), value = f[i].substring(eq + 1).replace("\\n", "\n");
                        if (tag.equals("icon"))
                            icon = value.trim();
                        else if (tag.length() != 4)
                            throw new IllegalArgumentException("tag " + tag);
                        else
                            attrs.put(tag, value);
                    }
                    Item item = new Item(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), kind(f[2].trim()),
                            Integer.parseInt(f[3].trim()), f[4], icon, attrs);
                    if (item.attrs.containsKey("cont")) {
                        long song = item.song();
                        if (!attrs.containsKey("dura"))
                            attrs.put("dura", String.valueOf(Services.seconds(song)));
                        if (!attrs.containsKey("mtyp"))
                            attrs.put("mtyp", "audio/x-wav");
                    }
                    if (item.id <= 0 || !ids.add(item.id))
                        throw new IllegalArgumentException("id must be positive and unique: " + item.id);
                    items.add(item);
                } catch (RuntimeException e) {
                    throw new IOException(file + " line " + n + ": " + e, e);
                }
            }
        } finally {
            in.close();
        }
        return new Catalog(items);
    }

    private static int kind(String k) {
        if (k.equals("list"))
            return LIST;
        if (k.equals("detail"))
            return DETAIL;
        if (k.equals("text"))
            return TEXT;
        if (k.equals("separator"))
            return SEPARATOR;
        if (k.equals("action"))
            return ACTION;
        return Integer.parseInt(k);
    }

    /** The first item carrying the song id, or null. */
    Item song(long id) {
        for (Item i : items)
            if (i.song() == id)
                return i;
        return null;
    }

    /** The given items moved to the root, each with its descendants (for a results catalog). */
    List<Item> subtrees(List<Item> roots) {
        List<Item> out = new ArrayList<Item>();
        Set<Integer> taken = new HashSet<Integer>();
        for (Item r : roots) {
            out.add(r.copy(0));
            taken.add(r.id);
        }
        for (boolean grew = true; grew;) {
            grew = false;
            for (Item i : items)
                if (!taken.contains(i.id) && taken.contains(i.parent)) {
                    out.add(i);
                    taken.add(i.id);
                    grew = true;
                }
        }
        return out;
    }

    /**
     * MenuData of the items. Rule list 1 sets 'filT' to the root filter; the filter of parent P is
     * "p4b1 12, psh1 P, eql0" (the item's parent field equals P); an item's own list sets 'filT' to
     * its children's filter and its attributes ('sas2' string index, 'sai2' number, 'sab2' flag).
     */
    static byte[] build(List<Item> items, int catalogId, int revision, int version, String encoding)
            throws UnsupportedEncodingException {
        Strings strings = new Strings(encoding);
        strings.add(new byte[0]);
        int encodingIndex = "ISO-8859-1".equalsIgnoreCase(encoding) ? 0 : strings.add(encoding);

        List<Integer> rules = new ArrayList<Integer>();
        rules.add(0); // list 0: empty (items without rules)
        rules.addAll(Arrays.asList(12, tag("sar2"), tag("filT"), 0)); // list 1
        Map<Integer, Integer> filters = new HashMap<Integer, Integer>();
        Set<Integer> parents = new HashSet<Integer>();
        for (Item i : items)
            parents.add(i.parent);
        for (Integer p : parents) {
            filters.put(p, rules.size());
            rules.addAll(Arrays.asList(20, tag("p4b1"), PARENT_OFFSET, tag("psh1"), p, tag("eql0")));
        }
        rules.set(4, filters.containsKey(0) ? filters.get(0) : 0);

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        Map<String, Integer> icons = new HashMap<String, Integer>();
        for (Item i : items) {
            List<Integer> ops = new ArrayList<Integer>();
            if (filters.containsKey(i.id))
                ops.addAll(Arrays.asList(tag("sar2"), tag("filT"), filters.get(i.id)));
            for (Map.Entry<String, String> a : i.attrs.entrySet()) {
                String t = a.getKey();
                if (FLAGS.contains(t))
                    ops.addAll(Arrays.asList(tag("sab2"), tag(t), a.getValue().trim().equals("0") ? 0 : 1));
                else if (NUMBERS.contains(t))
                    ops.addAll(Arrays.asList(tag("sai2"), tag(t), (int) Long.parseLong(a.getValue().trim())));
                else // catalog texts ('infO') are stored escaped, the program unescapes them
                    ops.addAll(Arrays.asList(tag("sas2"), tag(t),
                            strings.add(t.equals("infO") ? Crypto.escape(a.getValue(), encoding) : a.getValue())));
            }
            int list = 0;
            if (!ops.isEmpty()) {
                list = rules.size();
                rules.add(4 * ops.size());
                rules.addAll(ops);
            }
            int icon = 0;
            if (i.icon != null && i.icon.length() > 0) {
                if (!icons.containsKey(i.icon))
                    icons.put(i.icon, strings.add(png(Integer.parseInt(i.icon, 16))));
                icon = icons.get(i.icon);
            }
            le32(records, i.id);
            le16(records, list);
            records.write(i.kind);
            records.write(i.sub);
            le16(records, strings.add(i.title));
            le16(records, icon);
            le32(records, i.parent);
        }

        int rulesOffset = 88 + records.size();
        int stringsOffset = rulesOffset + 4 * rules.size();
        int total = stringsOffset + strings.out.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream(total);
        out.write('M');
        out.write('l');
        out.write('M');
        out.write('d');
        int[] header = new int[22];
        header[1] = total - 8;
        header[3] = version;
        header[4] = 0x12345678;
        header[5] = 0; // flags: 1-byte characters
        header[6] = revision;
        header[7] = catalogId;
        header[8] = encodingIndex << 16; // u16 at 34
        header[13] = STRIDE;
        header[14] = items.size();
        header[15] = ITEM_SIZE;
        header[16] = rulesOffset;
        header[17] = stringsOffset;
        for (int k = 1; k < 22; k++)
            le32(out, header[k]);
        byte[] r = records.toByteArray();
        out.write(r, 0, r.length);
        for (int w : rules)
            le32(out, w);
        byte[] s = strings.out.toByteArray();
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    /** String slots: u16 length and bytes; a string spans as many STRIDE-byte slots as it needs. */
    private static final class Strings {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<String, Integer> known = new HashMap<String, Integer>();
        final String encoding;

        Strings(String encoding) {
            this.encoding = encoding;
        }

        int add(String s) throws UnsupportedEncodingException {
            Integer i = known.get(s);
            if (i == null)
                known.put(s, i = add(s.getBytes(encoding)));
            return i;
        }

        int add(byte[] b) {
            int index = out.size() / STRIDE;
            if (index > 0xffff)
                throw new IllegalStateException("string table too large");
            le16(out, b.length);
            out.write(b, 0, b.length);
            while (out.size() % STRIDE != 0)
                out.write(0);
            return index;
        }
    }

    static int tag(String t) {
        return (t.charAt(0) << 24) + (t.charAt(1) << 16) + (t.charAt(2) << 8) + t.charAt(3);
    }

    private static void le16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v);
        le16(o, v >> 16);
    }

    /** A 12x12 RGB PNG of one colour with a darker border. */
    static byte[] png(int rgb) {
        int w = 12;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = (x == 0 || y == 0 || x == w - 1 || y == w - 1) ? (rgb >> 1) & 0x7f7f7f : rgb;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        z.finish();
        byte[] buf = new byte[1024];
        int n = z.deflate(buf);
        z.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
        pngChunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
        pngChunk(png, "IDAT", Arrays.copyOf(buf, n));
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] t = Crypto.ascii(type);
        png.write(Crypto.int4(data.length), 0, 4);
        png.write(t, 0, 4);
        png.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.write(Crypto.int4((int) crc.getValue()), 0, 4);
    }
}

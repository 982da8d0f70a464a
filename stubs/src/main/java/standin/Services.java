// Stand-in for the program's content and sign-in server (which can't be had): the service
// commands the program sends in its secure calls, and the reply blocks it reads back.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Services {
    static final int RATE = 8000;
    private static final String WAV = "audio/x-wav";
    private final ContentServer server;

    Services(ContentServer server) {
        this.server = server;
    }

    /** The length of a song in seconds, from its id (20..36). */
    static int seconds(long song) {
        return 20 + (int) Math.floorMod(song, 5L) * 4;
    }

    /** secs seconds of the song from startSec: 8 kHz 8-bit mono PCM WAV, a tone whose pitch depends on the id. */
    static byte[] wav(long song, int startSec, int secs) {
        int n = secs * RATE;
        double hz = 300 + Math.floorMod(song, 9L) * 50;
        ByteArrayOutputStream w = new ByteArrayOutputStream(44 + n);
        w.write(Crypto.ascii("RIFF"), 0, 4);
        Catalog.le32(w, 36 + n);
        w.write(Crypto.ascii("WAVEfmt "), 0, 8);
        Catalog.le32(w, 16);
        Catalog.le32(w, 1 | (1 << 16)); // PCM, mono
        Catalog.le32(w, RATE);
        Catalog.le32(w, RATE); // bytes per second
        Catalog.le32(w, 1 | (8 << 16)); // block align 1, 8 bits
        w.write(Crypto.ascii("data"), 0, 4);
        Catalog.le32(w, n);
        for (long t = (long) startSec * RATE, end = t + n; t < end; t++)
            w.write((int) Math.round(128 + 50 * Math.sin(2 * Math.PI * hz * t / RATE)));
        return w.toByteArray();
    }

    /** The body: a command line, then name=value lines (CRLF); several commands follow each other. */
    static List<ContentServer.Command> parse(String body, String encoding) {
        List<ContentServer.Command> out = new ArrayList<ContentServer.Command>();
        ContentServer.Command c = null;
        for (String line : body.split("\n")) {
            line = line.replace("\r", "");
            if (line.trim().length() == 0)
                continue;
            int eq = line.indexOf('=');
            if (eq < 0)
                out.add(c = new ContentServer.Command(line.trim().toLowerCase(), encoding));
            else if (c != null)
                c.fields.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1));
        }
        return out;
    }

    /** The reply text: blocks of a status line, name=value lines, and size=N followed by N bytes. */
    private static final class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Reply line(String s) {
            byte[] b = Crypto.ascii(s + "\r\n");
            out.write(b, 0, b.length);
            return this;
        }

        Reply field(String name, Object value) {
            return line(name + "=" + value);
        }

        void payload(byte[] b) {
            field("size", b.length);
            out.write(b, 0, b.length);
        }
    }

    byte[] answer(List<ContentServer.Command> commands) throws IOException {
        String enc = server.get("encoding");
        Reply r = new Reply();
        Catalog cat = null;
        boolean status = false;
        for (ContentServer.Command c : commands) {
            server.record(c);
            if (cat == null && !c.name.equals("feedback") && !c.name.equals("midpinfo") && !c.name.equals("catinfo"))
                cat = server.catalog();
            long id = number(c.get("songid"), -1);
            Catalog.Item song = cat == null || id < 0 ? null : cat.song(id);
            String title = song == null ? "" : song.title;
            if (c.name.equals("midpinfo")) {
                status = true;
                if (c.get("version") == null)
                    r.line("errmidpinfo").field("message", esc("No version given.", enc));
                else if (compareVersions(c.get("version"), server.get("program.version")) < 0)
                    r.line("newprogram").field("url", server.get("program.url"));
                else
                    r.line("noprogram");
            } else if (c.name.equals("catinfo")) {
                status = true;
                long serial = number(c.get("serialnumber"), -1);
                if (serial < 0)
                    r.line("errcatinfo").field("message", esc("No serial number given.", enc));
                else
                    r.line(serial != number(server.get("catalog.revision"), 0) ? "newcat" : "nocat");
            } else if (c.name.equals("qcat")) {
                if ("1".equals(c.get("catid")))
                    r.line("cat").field("catid", 1).payload(menuData(cat.items, 1));
                else
                    r.line("error").field("message", esc("No catalog " + c.get("catid") + ".", enc));
            } else if (c.name.equals("qsearch")) {
                search(c, cat, r, enc);
            } else if (c.name.equals("qstream")) {
                stream(c, id, song, r, enc);
            } else if (c.name.equals("qclip")) {
                if (song == null) {
                    r.line("errclip").field("message", esc("Unknown song " + c.get("songid") + ".", enc));
                } else {
                    int full = seconds(id), secs = Math.min(6, clipSeconds(number(c.get("length"), 150000)));
                    r.line("clip").field("duration", secs).field("mediatype", WAV).payload(wav(id, full / 3, secs));
                }
            } else if (c.name.equals("qdownloadurl")) {
                if (song == null)
                    r.line("nodownloadurl").field("message", esc("Unknown song " + c.get("songid") + ".", enc));
                else
                    r.line("downloadurl").field("url", server.downloadBase() + id);
            } else if (c.name.equals("qbuy") || c.name.equals("qomabuy")) {
                if (song == null)
                    r.line("messages").field("usermessage", esc("This song is not for sale.", enc));
                else if (server.isPaid(id))
                    r.line("downloadurl").field("url", server.downloadBase() + id);
                else
                    r.line("messages").field("usermessage", esc("Not paid: " + title + " has not been paid for.", enc));
            } else if (c.name.equals("qpcbuy")) {
                if (song == null)
                    r.line("errpcbuy").field("message", esc("Unknown song " + c.get("songid") + ".", enc));
                else if (server.isPaid(id))
                    r.line("messages").field("usermessage", esc(title + " is in your PC library.", enc));
                else
                    r.line("pcnobuy").field("message", esc("Not paid: " + title + " has not been paid for.", enc));
            } else if (!c.name.equals("feedback")) {
                r.line("error").field("message", esc("Unknown command " + c.name + ".", enc));
            }
        }
        if (status)
            attach(r, enc);
        return r.out.toByteArray();
    }

    /** The blocks the settings ask for, added to replies of midpinfo/catinfo calls. */
    private void attach(Reply r, String enc) {
        if (server.get("messages").length() > 0)
            r.line("messages").field("usermessage", esc(server.get("messages"), enc));
        if (server.get("messages.disabled").length() > 0)
            r.line("messages").field("disabled", esc(server.get("messages.disabled"), enc));
        if (server.get("errcat").length() > 0)
            r.line("errcat").field("message", esc(server.get("errcat"), enc));
        Map<String, String> props = server.properties();
        if (!props.isEmpty()) {
            r.line("properties");
            for (Map.Entry<String, String> p : props.entrySet())
                r.field(p.getKey().toLowerCase(), esc(p.getValue(), enc));
        }
        if ("true".equals(server.get("doreauthenticate")))
            r.line("doreauthenticate");
    }

    private byte[] menuData(List<Catalog.Item> items, int catalogId) throws IOException {
        return Catalog.build(items, catalogId, (int) number(server.get("catalog.revision"), 0),
                (int) number(server.get("catalog.version"), 21), server.get("encoding"));
    }

    /**
     * By keywords (+type: 1 titles, 2 artists, 3 albums, else all): songs whose fields hold every
     * word. By item (tita/titb/titc, filled from contentid's song): other songs sharing the title,
     * album or artist. The results go out as catalog 2: the songs without their More like this
     * (action 20) items, then the keyword search entry (the text item over the action-19 items), as
     * the client implies: it searches again from the results list only through that entry.
     */
    private void search(ContentServer.Command c, Catalog cat, Reply r, String enc) throws IOException {
        List<Catalog.Item> found = new ArrayList<Catalog.Item>();
        Set<Long> seen = new HashSet<Long>();
        String keywords = c.text("keywords");
        long ref = number(c.get("contentid"), -1);
        String[] want = { c.text("tita"), c.text("titb"), c.text("titc") };
        String[] tags = { "tita", "titb", "titc" };
        Catalog.Item refSong = ref < 0 ? null : cat.song(ref);
        for (int k = 0; k < 3; k++)
            if (want[k] == null && refSong != null && refSong.attrs.containsKey(tags[k]))
                want[k] = refSong.attr(tags[k]);
        if (keywords != null ? keywords.trim().length() == 0 : want[0] == null && want[1] == null && want[2] == null) {
            r.line("errsearch").field("message", esc("Nothing to search for.", enc));
            return;
        }
        long type = number(c.get("type"), 0);
        for (Catalog.Item i : cat.items) {
            long s = i.song();
            if (s < 0 || !seen.add(s))
                continue;
            boolean match = false;
            if (keywords != null) {
                String hay = type == 1 ? i.title + " " + i.attr("tita") : type == 2 ? i.attr("titc")
                        : type == 3 ? i.attr("titb") : i.title + " " + i.attr("tita") + " " + i.attr("titb") + " " + i.attr("titc");
                match = true;
                for (String w : keywords.trim().toLowerCase().split("\\s+"))
                    match &= hay.toLowerCase().contains(w);
            } else if (s != ref) {
                for (int k = 0; k < 3; k++)
                    match |= want[k] != null && want[k].length() > 0 && want[k].equalsIgnoreCase(i.attr(tags[k]));
            }
            if (match)
                found.add(i);
        }
        if (found.isEmpty())
            r.line("nosearchresults").field("usermessage", esc("No songs match your search.", enc));
        else {
            Set<Integer> entries = new HashSet<Integer>();
            for (Catalog.Item i : cat.items)
                if (i.kind == Catalog.ACTION && i.sub == 19)
                    entries.add(i.parent);
            for (Catalog.Item i : cat.items)
                if (i.kind == Catalog.TEXT && entries.contains(i.id))
                    found.add(i);
            List<Catalog.Item> results = cat.subtrees(found);
            results.removeIf(i -> i.kind == Catalog.ACTION && i.sub == 20);
            r.line("search").field("catid", 2).payload(menuData(results, 2));
        }
    }

    /**
     * A chunk of about length bytes from mediatime (a seek), else from the cookie's position, else
     * from the start; each chunk a WAV of its own; nextcookie names the next chunk.
     */
    private void stream(ContentServer.Command c, long id, Catalog.Item song, Reply r, String enc) throws IOException {
        long fail = number(server.get("stream.fail"), 0);
        if (fail > 0) { // a chunk that fails: the call gets an HTTP error
            server.set("stream.fail", String.valueOf(fail - 1));
            throw new IOException("chunk failed on purpose (stream.fail)");
        }
        if (id < 0) {
            r.line("errstream").field("message", esc("No song id given.", enc));
            return;
        }
        if (song == null) {
            r.line("nostream").field("message", esc("This song is not available.", enc));
            return;
        }
        int full = seconds(id);
        long start = 0;
        String cookie = c.get("cookie");
        if (c.get("mediatime") != null)
            start = number(c.get("mediatime"), -1);
        else if (cookie != null)
            start = cookie.startsWith("s" + id + "t") ? number(cookie.substring(cookie.indexOf('t') + 1), -1) : -1;
        if (start < 0 || start >= full) {
            r.line("errstream").field("message", esc("No such position in the song.", enc));
            return;
        }
        int secs = (int) Math.min(clipSeconds(number(c.get("length"), 42000)), full - start);
        r.line("stream").field("duration", secs).field("mediatime", start).field("fulltime", full).field("mediatype", WAV);
        if (start + secs < full)
            r.field("nextcookie", "s" + id + "t" + (start + secs));
        r.payload(wav(id, (int) start, secs));
    }

    /** Whole seconds of audio that fit in length bytes with the WAV header (at least 1). */
    private static int clipSeconds(long length) {
        return (int) Math.max(1, Math.min(3600, (length - 44) / RATE));
    }

    static long number(String s, long otherwise) {
        try {
            return s == null ? otherwise : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i], 0) : 0, q = i < y.length ? number(y[i], 0) : 0;
            if (p != q)
                return p < q ? -1 : 1;
        }
        return 0;
    }

    private static String esc(String s, String enc) {
        return Crypto.escape(s, enc);
    }
}

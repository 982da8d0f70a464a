// Stand-in for the program's content and sign-in server (which can't be had): a small working
// replacement, written from what the program sends and reads (see PROTOCOL.md). Listens on
// 127.0.0.1 only; the settings come from a properties file (stubs/server.properties) or from code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
    /** One command of a service call (or a feedback) as received: its name and raw field values. */
    public static final class Command {
        public final String name;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        private final String encoding;

        Command(String name, String encoding) {
            this.name = name;
            this.encoding = encoding;
        }

        /** The field's value as sent, or null. */
        public String get(String field) {
            return fields.get(field);
        }

        /** The field's value unescaped as the program's UrlCodec.unescape does, or null. */
        public String text(String field) {
            return Crypto.unescape(fields.get(field), encoding);
        }

        public String toString() {
            return name + fields;
        }
    }

    /** One SMS that reached the SMS gateway. */
    public static final class Sms {
        public final String to, text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }

        public String toString() {
            return to + ": " + text;
        }
    }

    private static final String[][] DEFAULTS = {
            { "port", "8710" },
            { "program.version", "1.0.0" },
            { "program.url", "http://127.0.0.1:8710/program/melocat.jad" },
            { "catalog.file", "stubs/catalog.txt" },
            { "catalog.revision", "1" },
            { "catalog.version", "21" },
            { "encoding", "ISO-8859-1" },
            { "sms.path", "/sms" },
            { "sms.gateway", "/smsgw" },
            { "sms.refuse", "false" },
            { "notify.path", "/notify" },
            { "premium.path", "/premium" },
            { "download.base", "" },
            { "counter.window", "64" },
            { "messages", "" },
            { "messages.disabled", "" },
            { "errcat", "" },
            { "doreauthenticate", "false" },
            { "stream.fail", "0" } };

    private final Properties settings = new Properties();
    private final Sessions sessions = new Sessions();
    private final Services services = new Services(this);
    private final Set<Long> paid = Collections.synchronizedSet(new HashSet<Long>());
    private final List<Command> commands = Collections.synchronizedList(new ArrayList<Command>());
    private final List<Sms> sms = Collections.synchronizedList(new ArrayList<Sms>());
    private final List<Map<String, String>> notifications = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private HttpServer http;
    private ExecutorService pool;

    public ContentServer(Properties config) {
        for (String[] d : DEFAULTS)
            settings.setProperty(d[0], d[1]);
        for (String name : config.stringPropertyNames())
            settings.setProperty(name, config.getProperty(name));
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties");
        try {
            p.load(in);
        } finally {
            in.close();
        }
        final ContentServer server = new ContentServer(p);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("Content server stand-in on http://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** Starts serving on 127.0.0.1 at the port setting (0: any free port); checks the catalog first. */
    public synchronized void start() throws IOException {
        catalog();
        sessions.keepIn(get("devices.file"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(get("port").trim())), 50);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                respond(ex, 500, "text/plain", Crypto.ascii("server error: " + e));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public synchronized int getPort() {
        return http != null ? http.getAddress().getPort() : Integer.parseInt(get("port").trim());
    }

    /** Changes a setting at run time (null: back to the default). */
    public void set(String name, String value) {
        synchronized (settings) {
            settings.remove(name);
            if (value != null)
                settings.setProperty(name, value);
            else
                for (String[] d : DEFAULTS)
                    if (d[0].equals(name))
                        settings.setProperty(name, d[1]);
        }
    }

    public String get(String name) {
        synchronized (settings) {
            String v = settings.getProperty(name);
            return v == null ? "" : v;
        }
    }

    /** Forgets every device session: the next resync (or service call) gets 01 02 03. */
    public void forgetDevices() throws IOException {
        sessions.forget();
    }

    /** Billing: every song is unpaid until a test calls this. */
    public void setPaid(String songId) {
        paid.add(Long.parseLong(songId.trim()));
    }

    /** Every command of every service call, in arrival order (feedback included). */
    public List<Command> getCommands() {
        synchronized (commands) {
            return new ArrayList<Command>(commands);
        }
    }

    /** The feedback commands (type=navinfo/streamprogress, ...) with their fields. */
    public List<Command> getFeedback() {
        List<Command> out = new ArrayList<Command>();
        for (Command c : getCommands())
            if (c.name.equals("feedback"))
                out.add(c);
        return out;
    }

    /** Every SMS the gateway received (sign-in requests included). */
    public List<Sms> getSms() {
        synchronized (sms) {
            return new ArrayList<Sms>(sms);
        }
    }

    /** The notify form posts, decoded (name -> value). */
    public List<Map<String, String>> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<Map<String, String>>(notifications);
        }
    }

    public void clearRecords() {
        commands.clear();
        sms.clear();
        notifications.clear();
    }

    // for Services

    boolean isPaid(long song) {
        return paid.contains(song);
    }

    void record(Command c) {
        commands.add(c);
    }

    String downloadBase() {
        String b = get("download.base");
        return b.length() > 0 ? b : "http://127.0.0.1:" + getPort() + "/download/";
    }

    /** The properties.NAME settings with a value: the overrides sent in a properties block. */
    Map<String, String> properties() {
        Map<String, String> out = new TreeMap<String, String>();
        synchronized (settings) {
            for (String name : settings.stringPropertyNames())
                if (name.startsWith("properties.") && settings.getProperty(name).length() > 0)
                    out.put(name.substring("properties.".length()), settings.getProperty(name));
        }
        return out;
    }

    /** The catalog file, read afresh (relative paths are also tried from the parent directory). */
    Catalog catalog() throws IOException {
        File f = new File(get("catalog.file"));
        if (!f.isAbsolute() && !f.exists() && new File("..", f.getPath()).exists())
            f = new File("..", f.getPath());
        return Catalog.load(f);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        byte[] body = readAll(ex.getRequestBody());
        String premium = get("premium.path");
        if (post && (path.equals("/gprs") || premium.length() > 0 && path.startsWith(premium))) {
            gprs(ex, body);
        } else if (path.equals(get("sms.path"))) {
            String a = query(ex, "sms", "ISO-8859-1");
            if (sessions.requestA(Crypto.nibbleDecode(a)))
                respond(ex, 200, "text/plain", Crypto.ascii("OK"));
            else
                respond(ex, 400, "text/plain", Crypto.ascii("bad request"));
        } else if (post && path.equals(get("sms.gateway")) && "true".equals(get("sms.refuse"))) {
            respond(ex, 403, "text/plain", Crypto.ascii("not allowed")); // the gateway refuses the SMS
        } else if (post && path.equals(get("sms.gateway"))) {
            String text = new String(body, "UTF-8");
            sms.add(new Sms(query(ex, "to", "UTF-8"), text));
            if (text.startsWith("ACMEAPP ") && !sessions.requestA(Crypto.nibbleDecode(text.substring(8).trim())))
                respond(ex, 400, "text/plain", Crypto.ascii("bad request"));
            else
                respond(ex, 200, "text/plain", Crypto.ascii("OK"));
        } else if (post && path.equals(get("notify.path"))) {
            notifications.add(form(new String(body, "ISO-8859-1"), get("encoding")));
            respond(ex, 200, "text/plain", Crypto.ascii("OK"));
        } else if (path.startsWith("/download/")) {
            long id = Services.number(path.substring("/download/".length()), -1);
            if (id >= 0 && catalog().song(id) != null)
                respond(ex, 200, "audio/x-wav", Services.wav(id, 0, Services.seconds(id)));
            else
                respond(ex, 404, "text/plain", Crypto.ascii("no such song"));
        } else {
            respond(ex, 404, "text/plain", Crypto.ascii("not found"));
        }
    }

    /** /gprs (and the premium path): sign-in request B, resync, or a service call. */
    private void gprs(HttpExchange ex, byte[] q) throws IOException {
        byte[] reply = null;
        if (q.length >= 2 && q[0] == 1 && q[1] == 4) {
            reply = sessions.activate(q);
        } else if (q.length >= 2 && q[0] == 1 && q[1] == 6) {
            reply = sessions.resync(q);
        } else if (q.length >= 2 && q[0] == 1 && q[1] == 1) {
            Sessions.Call call = sessions.open(q, (int) Services.number(get("counter.window"), 64));
            if (call == null) {
                reply = Sessions.UNKNOWN_DEVICE; // not the reply header: the program drops its counter
            } else {
                String enc = get("encoding");
                reply = Sessions.seal(call, services.answer(Services.parse(new String(call.body, "ISO-8859-1"), enc)));
            }
        }
        if (reply == null)
            respond(ex, 403, "text/plain", Crypto.ascii("refused"));
        else
            respond(ex, 200, "application/octet-stream", reply);
    }

    private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String query(HttpExchange ex, String name, String encoding) throws UnsupportedEncodingException {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? null : form(q, encoding).get(name);
    }

    private static Map<String, String> form(String s, String encoding) throws UnsupportedEncodingException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (String pair : s.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, encoding), URLDecoder.decode(value, encoding));
        }
        return out;
    }
}

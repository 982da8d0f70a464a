/*
 * Builds a line-based request body from chained query and feedback calls, then compute() posts it
 * through the session and parses the reply into a chain of HttpResponse objects. Each builder
 * appends to the shared body buffer a command line followed by name=value lines, each ended by
 * CRLF. Before posting, compute() resyncs and saves the session when it is not activated. The
 * stored counter file is deleted before the post and rewritten once a first reply line arrives.
 * loadSession, saveSession and clearSession keep the session in the device files sc_master and
 * sc_counter.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class ServiceRequest extends AsyncTask {

    /**
     * Session that supplies wrapMessage and decryptingStream for each main post; compute() resyncs
     * it when it is not activated and deactivates it when parsing raises AppIOException.
     */
    private final LicenseState session;
    /**
     * Accumulates the request text; builders only append, so calling several of them sends all
     * their commands in one post, and toString reports the same text.
     */
    private final StringBuffer body = new StringBuffer();
    /**
     * When non-null, replaces url as the target of the main post; the resync in refreshSession
     * still goes to url.
     */
    public String endpoint;
    private final String url;
    
    public ServiceRequest(MidpDevice platform, LicenseState session, String url, TransferListener listener) {
        super(platform, listener);
        if (session == null || url == null) {
            throw new NullPointerException();
        }
        this.session = session;
        this.url = url;
    }

    public final String toString() {
        return new StringBuffer().append("task ").append(body).toString();
    }

    public final Object compute() throws IOException, TaskException {
        // An inactive session is resynced first and its new master state written to sc_master
        // before the request is sent.
        if (!session.isActivated()) {
            refreshSession();
            platform.writeFile("sc_master", session.serialize());
        }
        platform.log(new StringBuffer().append("ST call ").append(System.currentTimeMillis()).toString());
        try {
            platform.debug(body.toString());
            // The body is encoded one byte per char, matching readLine, which turns each reply
            // byte back into one char of the same value.
            byte[] req = body.toString().getBytes("ISO-8859-1");
            // sc_counter is removed before posting and rewritten only after the first reply line
            // is read, so a post that fails earlier leaves no counter file and loadSession then
            // passes a null counter.
            platform.deleteFile("sc_counter");
            InputStream response = post(endpoint != null ? endpoint : url, req);
            try {
                // The first reply line is the command of the first response; on an empty stream it
                // is null and parseResponse returns null.
                String str = readLine(response);
                platform.writeFile("sc_counter", session.serializeCount());
                platform.debug(new StringBuffer().append("ST response: ").append(str).toString());
                return parseResponse(this, str, response);
            } catch (AppIOException e) {
                // An AppIOException during parsing deactivates the session before it propagates.
                session.deactivate();
                throw e;
            } finally {
                platform.log("ST call finally");
                if (response != null) {
                    response.close();
                }
            }
        } catch (IOException e) {
            // Failures are logged with a timestamp and rethrown unchanged.
            platform.log(new StringBuffer().append("Post failed. ").append(System.currentTimeMillis()).toString(), e);
            throw e;
        } catch (RuntimeException e) {
            platform.log(new StringBuffer().append("Post failed. ").append(System.currentTimeMillis()).toString(), e);
            throw e;
        }
    }

    /**
     * Posts the session's resync request to url without wrapMessage and lets the session read the
     * reply; the stream is closed even if reading fails.
     */
    private void refreshSession() throws IOException {
        byte[] out = session.buildResyncRequest();
        InputStream in = platform.post(url, out);
        try {
            session.readMessage(in);
        } finally {
            in.close();
        }
    }

    /**
     * Each main post wraps the body via the session and returns the device's reply stream passed
     * through session.decryptingStream, so all reading in compute goes through that stream.
     */
    private InputStream post(String url, byte[] message) throws IOException {
        message = session.wrapMessage(message);
        InputStream in = platform.post(url, message);
        return session.decryptingStream(in);
    }

    /**
     * Parses one response and, recursively, all that follow. firstLine, trimmed and lowercased, is
     * the command; the following non-empty lines are name=value pairs with lowercased names and
     * untrimmed values. The first line without '=' ends this response and becomes the next one's
     * command. For example, lines cat, catid=3, size=5, five raw bytes, then clip give a cat
     * response holding MenuData, linked to a clip response.
     */
    private static HttpResponse parseResponse(AsyncTask task, String firstLine, InputStream in) throws IOException, TaskException {
        if (firstLine == null) {
            return null;
        }
        String cmd = firstLine.trim().toLowerCase();
        Hashtable vars = new Hashtable();
        Object data = null;

        String line;
        while (true) {
            // Cancellation is checked before each line read and again between raw data reads, and
            // surfaces as IOException.
            if (task.cancelled) {
                throw new IOException("task cancelled");
            }
            if ((line = readLine(in)) == null) {
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            
            int eq = line.indexOf('=');
            // A line with no '=' is not a pair: it stops this loop and is passed on as the next
            // response's command.
            if (eq == -1) {
                break;
            }
            String name = line.substring(0, eq).trim().toLowerCase();
            Object value = line.substring(eq + 1);
            // Repeated names collect into a Vector in arrival order: a=1 then a=2 stores
            // Vector[1,2], and a third a=3 appends to that same Vector.
            Object oldValue = vars.get(name);
            if (oldValue != null) {
                Vector values;
                if (oldValue instanceof Vector) {
                    values = (Vector) oldValue;
                } else {
                    values = new Vector();
                    values.addElement(oldValue);
                }
                values.addElement(value);
                value = values;
            }
            vars.put(name, value);
            // A size pair means exactly that many raw bytes follow at once, before any further
            // lines. A negative value is rejected, and a non-numeric one throws
            // NumberFormatException from parseInt.
            if ("size".equals(name)) {
                int size = Integer.parseInt((String) value);
                if (size < 0) {
                    throw new IOException(new StringBuffer().append("invalid size ").append(size).toString());
                }
                long fm = Runtime.getRuntime().freeMemory();
                System.out.println("parseResponse size " + size + " fm: " + fm);
                // Below 200000 bytes of free heap, a garbage collection is requested before the
                // buffer is allocated; an allocation that still fails becomes an IOException
                // naming the size.
                if (fm < 200000) {
                    Runtime.getRuntime().gc();
                    System.out.println("parseResponse gc from " + fm + " to fm: " + Runtime.getRuntime().freeMemory());
                }
                byte[] dst;
                try {
                    dst = new byte[size];
                } catch (OutOfMemoryError e) {
                    throw new IOException(new StringBuffer().append("size too large ").append(size).toString());
                }
                int r;
                // read may return fewer bytes than asked, so reading repeats until size bytes
                // arrive. Each chunk reports the bytes so far and the total to the listener, and
                // an early end of stream raises EOFException carrying the count received.
                for (int c = 0; c < size; ) {
                    if (task.cancelled) {
                        throw new IOException("task cancelled");
                    }
                    r = in.read(dst, c, size - c);
                    if (r == -1) {
                        throw new EOFException(new StringBuffer().append("").append(c).toString());
                    }
                    c += r;
                    task.listener.onProgress(task, c, size);
                }
                // buildResult sees only the pairs read so far, so catid must come before size for
                // cat and search; if several size pairs appear, the last one sets data.
                data = buildResult(task.platform, cmd, vars, dst);
            }
        }
        
        // line is null at end of stream, which ends the chain with a null next response; otherwise
        // it holds the line without '='. Each further response adds one recursion level.
        HttpResponse nextResponse = parseResponse(task, line, in);
        return new HttpResponse(cmd, vars, data, nextResponse);
    }

    /**
     * Reads bytes up to LF, dropping every CR wherever it appears. Returns null only when the
     * stream ends with nothing read; a bare LF yields an empty string, and a final line without LF
     * is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        for (;;) {
            int ch = in.read();
            // don't assume line endings
            switch (ch) {
            case -1:
                if (line.length() == 0) {
                    return null;
                } else {
                    return line.toString();
                }
            case '\n':
                return line.toString();
            case '\r':
                break;
            default:
                line.append((char) ch);
                break;
            }
        }
    }

    /**
     * Turns the raw bytes into a result by command. cat and search yield MenuData built from them,
     * clip, stream and addcontent return the bytes unchanged, and any other command gives null.
     * catid must be among the pairs, or parseInt fails on null.
     */
    private static Object buildResult(MidpDevice platform, String cmd, Hashtable vars, byte[] data) throws IOException, TaskException {
        if ("cat".equals(cmd) || "search".equals(cmd)) {
            int catid = Integer.parseInt((String) vars.get("catid"));
            MenuData menu = new MenuData(data);
            // Only catalog 1 is written to a file, named catalog1, holding the raw bytes.
            if (catid == 1) {
                platform.writeFile(new StringBuffer().append("catalog").append(catid).toString(), data);
            }
            return menu;
        } else if ("clip".equals(cmd)
                || "stream".equals(cmd)
                || "addcontent".equals(cmd)) {
            return data;
        } else {
            return null;
        }
    }
    
    // io stuff
    
    public static LicenseState loadSession(MidpDevice platform) throws IOException {
        // Any failure reading sc_master or loading the state clears both files and yields null; a
        // missing or unreadable sc_counter alone only leaves counter null.
        try {
            byte[] master = platform.readFile("sc_master");
            byte[] counter = null;
            try {
                counter = platform.readFile("sc_counter");
            } catch (Exception ignored) {
            }
            return LicenseState.load(master, counter);
        } catch (Exception ignored) {
            clearSession(platform);
            return null;
        }
    }
    
    public static void saveSession(MidpDevice platform, LicenseState session) throws IOException {
        // Writes both parts under the same file names loadSession reads back.
        platform.writeFile("sc_master", session.serialize());
        platform.writeFile("sc_counter", session.serializeCount());
    }
    
    public static void clearSession(MidpDevice platform) {
        // Deletion failures are only logged at debug level, so callers never see them.
        try {
            platform.deleteFile("sc_master");
            platform.deleteFile("sc_counter");
        } catch (IOException ex) {
            platform.debug("Removing sc: ", ex);
        }
    }
    
    // request building
    
    public final ServiceRequest queryCatalog(int catalogId) {
        // Each builder writes a command line, then its name=value lines, each ended by CRLF, and
        // returns this so calls can chain; for catalog 7 this adds qcat and catid=7.
        body.append("qcat").append("\r\n");
        body.append("catid").append("=").append(catalogId).append("\r\n");
        return this;
    }

    public final ServiceRequest queryCatalogInfo(int serno) {
        body.append("catinfo").append("\r\n");
        body.append("serialnumber").append("=").append(serno).append("\r\n");
        return this;
    }
    
    public final ServiceRequest midpInfo(String versionString, String platform,
                                 String locale, String agent,
                                 int abilities, String carrier,
                                 String clientName, String dataSize, 
                                 String screenSize, String encoding,
                                 String carrierDeviceId,
                                 int listFontHeight, int titleFontHeight) {
        // Optional fields are left out when null, abilities when not positive, and carrier also
        // when empty. memsize, timezone, catalogformat, contenttypes and protocols come from the
        // runtime and device, not the arguments; the platform parameter hides the field, hence
        // this.platform below.
        body.append("midpinfo").append("\r\n");
        body.append("version").append("=").append(versionString).append("\r\n");
        if (platform != null) {
            body.append("platform").append("=").append(platform).append("\r\n");
        }
        if (locale != null) {
            body.append("locale").append("=").append(locale).append("\r\n");
        }
        body.append("agent").append("=").append(agent).append("\r\n");
        if (abilities > 0) {
            body.append("abilities").append("=").append(abilities).append("\r\n");
        }
        if (carrier != null && !"".equals(carrier)) {
            body.append("carrier").append("=").append(carrier).append("\r\n");
        }
        body.append("clientname").append("=").append(clientName).append("\r\n");
        body.append("datasize").append("=").append(dataSize).append("\r\n");
        body.append("memsize").append("=").append(Runtime.getRuntime().totalMemory()).append("\r\n");
        body.append("timezone").append("=").append(TimeZone.getDefault().getID()).append("\r\n");
        body.append("catalogformat").append("=").append(MenuData.getLibraryVersion()).append("\r\n");
        body.append("screensize").append("=").append(screenSize).append("\r\n");
        body.append("fontheights").append("=").append("list:").append(listFontHeight).append(",").append("title:").append(titleFontHeight).append("\r\n");
        body.append("contenttypes").append("=").append(this.platform.getContentTypes()).append("\r\n");
        body.append("protocols").append("=").append(this.platform.getProtocols()).append("\r\n");
        body.append("encoding").append("=").append(encoding).append("\r\n");
        if (carrierDeviceId != null) {
            body.append("carrierdeviceid").append("=").append(carrierDeviceId).append("\r\n");
        }
        return this;
    }
    
    public final ServiceRequest queryClip(long songid) {
        return queryClip2(songid);
    }

    private ServiceRequest queryClip2(long songid) {
        body.append("qclip").append("\r\n");
        body.append("songid").append("=").append(songid).append("\r\n");
        body.append("mediatype").append("=").append("audio/3gpp").append("\r\n");
        // The clip length is sent as 150000.
        body.append("length").append("=").append(150 * 1000).append("\r\n");
        return this;
    }

    public final ServiceRequest queryBuy(long songid) {
        body.append("qbuy").append("\r\n");
        body.append("songid").append("=").append(songid).append("\r\n");
        return this;
    }

    public final ServiceRequest queryOmaBuy(long songid) {
        body.append("qomabuy").append("\r\n");
        body.append("songid").append("=").append(songid).append("\r\n");
        body.append("mediatype").append("=").append("audio/3gpp").append("\r\n");
        return this;
    }

    public final ServiceRequest queryPcBuy(long songid) {
        body.append("qpcbuy").append("\r\n");
        body.append("songid").append("=").append(songid).append("\r\n");
        body.append("mediatype").append("=").append("audio/3gpp").append("\r\n");
        return this;
    }

    /**
     * Adds nothing to the body and returns this unchanged.
     */
    public final ServiceRequest identity() {
        return this;
    }

    public final ServiceRequest querySearch(long searchId, long contentId, String tita, String titb, String titc) {
        body.append("qsearch").append("\r\n");
        body.append("searchid").append("=").append(searchId).append("\r\n");
        // contentid is sent only when positive, and the title values pass through UrlCodec.escape
        // while ids are sent as is.
        if (contentId > 0) {
            body.append("contentid").append("=").append(contentId).append("\r\n");
        }
        if (tita != null) {
            body.append("tita").append("=").append(UrlCodec.escape(tita)).append("\r\n");
        }
        if (titb != null) {
            body.append("titb").append("=").append(UrlCodec.escape(titb)).append("\r\n");
        }
        if (titc != null) {
            body.append("titc").append("=").append(UrlCodec.escape(titc)).append("\r\n");
        }
        return this;
    }

    public final ServiceRequest querySearchKeywords(long searchId, String keywords, int kwtype,
        long contentId, String tita, String titb, String titc) {
        body.append("qsearch").append("\r\n");
        body.append("searchid").append("=").append(searchId).append("\r\n");
        body.append("keywords").append("=").append(UrlCodec.escape(keywords)).append("\r\n");
        body.append("type").append("=").append(kwtype).append("\r\n");
        if (contentId > 0) {
            body.append("contentid").append("=").append(contentId).append("\r\n");
        }
        if (tita != null) {
            body.append("tita").append("=").append(UrlCodec.escape(tita)).append("\r\n");
        }
        if (titb != null) {
            body.append("titb").append("=").append(UrlCodec.escape(titb)).append("\r\n");
        }
        if (titc != null) {
            body.append("titc").append("=").append(UrlCodec.escape(titc)).append("\r\n");
        }
        return this;
    }

    public final ServiceRequest queryDownloadUrl(long songid) {
        body.append("qdownloadurl").append("\r\n");
        body.append("songid").append("=").append(songid).append("\r\n");
        return this;
    }

    public final ServiceRequest queryStreamSimple(long songid, int length, String feedback, String mediaTypes, int retry) {
        // Passes a null cookie, mediatime -1 and zero download and underflow times, so queryStream
        // omits all four fields.
        return queryStream(songid, null, -1, 0, 0, length, feedback, mediaTypes, retry);
    }

    public final ServiceRequest queryStream(long songid, String cookie,
                                    int mediaTimeSec, int downloadTimeSec, int underflowTimeSec,
                                    int size, String feedback, String mediaTypes, int retry) {
        body.append("qstream").append("\r\n");
        body.append("songid").append("=").append(songid).append("\r\n");
        body.append("length").append("=");
        // A non-positive size falls back to 42000.
        if (size > 0) {
            body.append(size);
        } else {
            body.append(42 * 1000);
        }
        body.append("\r\n");
        if (cookie != null) {
            body.append("cookie").append("=").append(cookie).append("\r\n");
        }
        // Unlike the other times, 0 is still sent here; only a negative value drops mediatime.
        if (mediaTimeSec >= 0) {
            body.append("mediatime").append("=").append(mediaTimeSec).append("\r\n");
        }
        if (downloadTimeSec > 0) {
            body.append("downloadtime").append("=").append(downloadTimeSec).append("\r\n");
        }
        if (underflowTimeSec > 0) {
            body.append("underflowtime").append("=").append(underflowTimeSec).append("\r\n");
        }
        if (feedback != null) {
            body.append("uifeedback").append("=").append(feedback).append("\r\n");
        }
        if (mediaTypes != null) {
            body.append("mediatype").append("=").append(mediaTypes).append("\r\n");
        }
        if (retry > 0) {
            body.append("retry").append("=").append(retry).append("\r\n");
        }
        return this;
    }

    public final ServiceRequest feedbackNav(String action, long actionId, long contentId, String path) {
        body.append("feedback").append("\r\n");
        body.append("type").append("=").append("navinfo").append("\r\n");
        body.append("action").append("=").append(action).append("\r\n");
        body.append("actionid").append("=").append(actionId).append("\r\n");
        body.append("contentid").append("=").append(contentId).append("\r\n");
        // Only navpath is escaped; action is appended as given.
        if (path != null) {
            body.append("navpath").append("=").append(UrlCodec.escape(path)).append("\r\n");
        }
        return this;
    }

    public final ServiceRequest feedbackProgress(long contentId, int mediaTimeSec) {
        body.append("feedback").append("\r\n");
        body.append("type").append("=").append("streamprogress").append("\r\n");
        body.append("contentid").append("=").append(contentId).append("\r\n");
        body.append("mediatime").append("=").append(mediaTimeSec).append("\r\n");
        return this;
    }
}

/*
 * Wraps the running MIDlet to give the rest of the client one device interface. It covers a
 * size-limited in-memory log mirrored to the console, application and system properties, platform
 * requests and exit, UI-thread scheduling, HTTP, SMS and record-store file helpers, and a single
 * audio player. Logging is off until setLogging turns it on, and while it is off both log and
 * debug do nothing. The player field holds at most one player, which play replaces and
 * playerUpdate releases when its media ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MidpDevice implements PlayerListener
{
    private final MIDlet midlet;
    private final SecureRandom random;
    /** Whether to log to the internal buffer and the system console. */
    private boolean logging;
    private StringBuffer log;
    private String contentTypes;
    private String protocols;
    private Player player;

    public MidpDevice(MIDlet midlet) {
    	this.random = new SecureRandom();
        this.midlet = midlet;
        log = new StringBuffer();
    }

    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public boolean setLogging(boolean logging) {
        boolean previous = this.logging;
        this.logging = logging;
        return previous;
    }

    public boolean isLogging() {
        return logging;
    }

    public void log(String message, Throwable throwable) {
        // Messages are kept only while logging; each starts on a new line, with the throwable's
        // text and message appended directly after it.
        if (logging) {
            log.append('\n');
            log.append(message);
            if (throwable != null) {
                log.append(throwable.toString());
                log.append(throwable.getMessage());
            }
            debug(message, throwable);
            // Drop the oldest part of the log once it grows too large.
            if (log.length() > 1000) {
                // Trimming happens once per call and removes 200 characters, so a log of 1050
                // drops to 850, while a single message longer than 1000 can leave it above that
                // size.
                log.delete(0, 200);
            }
        }
    }
    
    public void log(String message)
    {
        log(message, null);
    }

    public String getLog()
    {
        return log.toString();
    }
    
    public void debug(String text)
    {
        debug(text, null);
    }

    public void debug(String text, Throwable throwable)
    {
    	if (logging)
    	{
	        if (text != null)
	            System.out.println(text);
	        if (throwable != null)
	            throwable.printStackTrace();
    	}
    }

    public String getAppPropertyOr(String name, String alternate) {
    	String value;
        // Falls back to alternate only when the descriptor or manifest has no such property.
        return (value = midlet.getAppProperty(name)) != null ? value : alternate;
    }

    public String getVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public String getLocale() {
        return System.getProperty("microedition.locale");
    }
    
	public boolean handleRequest(String uri)
	{
        try
        {
			debug("Handle " + uri);
			// Returns the platform's answer to whether the MIDlet must exit before the request can
			// be handled; an unreachable URI gives false.
			return midlet.platformRequest(uri);
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public void exit()
	{
		midlet.notifyDestroyed();
	}

    public Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public void runOnUi(Runnable runnable) {
        // callSerially runs the runnable later on the event thread, after pending repaints, and
        // returns at once.
        getDisplay().callSerially(runnable);
    }

    public InputStream get(String uri) throws IOException {
        debug("GET " + uri);
        return HttpHelper.open(uri, this);
    }

    public InputStream post(String url, byte[] body) throws IOException {
        debug("POST " + url);
        return HttpHelper.openPost(url, body, "application/octet-stream", this);
    }

    public InputStream postForm(String url, byte[] body) throws IOException {
        debug("POST " + url);
        return HttpHelper.openPost(url, body,
                "application/x-www-form-urlencoded", this);
    }

    public void sendText(String number, String text) throws IOException {
        debug("Send " + number + " " + text);
        SmsSender.sendText(number, text);
    }

    public byte[] readFile(String name) throws IOException {
        debug("Read " + name);
        return RecordStoreFiles.read(name);
    }

    public void writeFile(String name, byte[] contents) throws IOException {
        debug("Write " + name + " " + contents.length + " bytes");
        RecordStoreFiles.write(name, contents);
    }

    public void deleteFile(String name) throws IOException {
        debug("Delete " + name);
        RecordStoreFiles.delete(name);
    }
    
    private static String[] listFiles() {
        return RecordStoreFiles.list();
    }

    public boolean hasFile(String name) {
        String[] files = listFiles();
        for (int i = 0; i < files.length; i++) {
            if (name.equals(files[i]))
                return true;
        }
        return false;
    }

    public String getContentTypes()
    {
        // The type list is built once and cached. Colons wrap every entry, as in
        // ":audio/mpeg:audio/x-wav:", so a caller can search for ":type:" without matching part of
        // another name.
        if (contentTypes == null)
        {
        	String[] types = Manager.getSupportedContentTypes(null);
        	StringBuffer s = new StringBuffer();
        	s.append(":");
            for (int i = 0; i < types.length; i++)
            {
        		s.append(types[i]);
        		s.append(":");
            }
            contentTypes = s.toString();
        }
        return contentTypes;
    }
    
    public String getProtocols()
    {
        if (protocols == null)
        {
        	String[] types = Manager.getSupportedProtocols(null);
        	StringBuffer s = new StringBuffer();
            // Each protocol is followed by a comma, including the last one.
            for (int i = 0; i < types.length; i++)
        		s.append(types[i]).append(",");
            protocols = s.toString();
        }
        return protocols;
    }
    
    public void play(InputStream source, int volume) throws Exception {
        // An earlier player is detached before it is closed, so its later events no longer reach
        // playerUpdate.
        if (player != null)
        {
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
        player = Manager.createPlayer(source, "audio/mp3");
        player.addPlayerListener(this);
        player.start();
        // The volume is set only for positive values and only after start, so zero or below keeps
        // the player's default level.
        if (volume > 0) {
            VolumeControl control = (VolumeControl)
                player.getControl("VolumeControl");
            control.setLevel(volume);
        }
    }
    
	public void playerUpdate(Player player, String event, Object data)
	{
		try {
			// Only end of media on the current player releases it; events from a player that has
			// already been replaced are ignored, and failures go to the log.
			if (event.equals(PlayerListener.END_OF_MEDIA) && player == this.player)
			{
	            this.player.removePlayerListener(this);
	            this.player.close();
	            this.player = null;
			}
		} catch (Throwable e) {
			log("MidpDevice.playerUpdate", e);
		}
	}

	public void fillRandom(byte[] bytes) {
        random.fillBytes(bytes);
	}
}

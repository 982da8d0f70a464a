package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.ContentServer;

/**
 * Jobs 7, 8, 17, 18, 19 and 20: browsing (sub-lists, breadcrumb, details with their texts filled
 * in, back, home, next/previous in a playlist, separators, icons), filtering a list by keypad
 * letters, the root list's options, cancelling a progress screen, exit, pause and resume and the
 * stored status flag, and the logging and server address switches (3 pressed five times).
 */
public class BrowseTest {
	private static final int DOWN = Phone.DOWN, FIRE = Phone.FIRE;
	private static final int LEFT_SOFT = Phone.SOFT_LEFT, RIGHT_SOFT = Phone.SOFT_RIGHT;

	private Phone phone;

	@After
	public void tearDown() throws Exception {
		// phone stays null if a test fails before signIn.
		if (phone != null) {
			phone.stop();
		}
	}

	private void signIn() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
	}

	private void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			phone.press(key);
		}
	}

	/** From the root list: Services, then down to the item (the separator is skipped). */
	private void openServicesItem(int downs) throws Exception {
		// Services is the fourth root item.
		press(DOWN, 3);
		phone.press(FIRE);
		phone.waitFor("Visit the Melocat site");
		press(DOWN, downs);
		phone.press(FIRE);
	}

	/** From the root list: Options, then the menu entry (0 Select, 1 Help, 2 About). */
	private String openOption(int entry, String shows) throws Exception {
		phone.press(LEFT_SOFT);
		// Cancel on screen shows that the options menu is open before moving in it.
		phone.waitFor(text("FN_CANCEL"));
		press(DOWN, entry);
		phone.press(LEFT_SOFT);
		return phone.waitFor(shows);
	}

	private static String text(String key) {
		return Messages.getText(key);
	}

	/** Job 7: sub-lists with the breadcrumb and icons, a detail with its texts filled in, back, home. */
	@Test
	public void browsingSubListsDetailsBackAndHome() throws Exception {
		signIn();
		String shown = phone.marks();
		assertTrue(shown, shown.contains("[icon]Top Songs\n") && shown.contains("[icon]About this catalog\n"));
		phone.press(DOWN);
		phone.press(FIRE); // Genres
		phone.waitFor("Electronic");
		phone.press(DOWN);
		phone.press(FIRE); // Folk
		shown = phone.waitFor("Harbour Song");
		assertTrue(shown, shown.contains("Home > Genres > \nFolk\n"));
		assertFalse(shown, phone.marks().contains("[icon]"));
		phone.press(FIRE); // Slow River: {tita}\nby {titc}\nAlbum: {titb}\nLength: {dura%T}\nPrice: {pric%P}
		shown = phone.waitFor("by Nora Vale");
		assertTrue(shown, shown.contains("\nAlbum: Open Fields\nLength: ") && shown.contains("\nPrice: 1.29\n"));
		// The length is shown as minutes and two-digit seconds, e.g. 3:07.
		assertTrue(shown, shown.matches("(?s).*\nLength: [0-9]+:[0-5][0-9]\n.*"));
		// One level deeper, the breadcrumb starts with ".." instead of Home.
		assertTrue(shown, shown.contains(".. > Folk > \nSlow River\n"));
		phone.press(RIGHT_SOFT); // Back
		shown = phone.waitFor("Harbour Song");
		assertTrue(shown, shown.contains("Home > Genres > \nFolk\n"));
		phone.press(FIRE);
		phone.waitFor("by Nora Vale");
		// Holding the right soft key goes home, while a press only goes back.
		phone.hold(RIGHT_SOFT); // Home
		shown = phone.waitFor(text("FN_EXIT"));
		assertTrue(shown, shown.contains("Services") && !shown.contains("Home > "));
		phone.press(DOWN);
		phone.press(DOWN);
		phone.press(DOWN);
		phone.press(FIRE); // Services: a separator before Update catalog
		phone.waitFor("Update catalog");
		assertTrue(phone.marks().contains("Write to the studio\n----\nUpdate catalog\n"));
	}

	/** Job 7: in a playlist (Top Songs) the stream screen's next (6) and previous (4) open the neighbouring song. */
	@Test
	public void nextAndPreviousInAPlaylist() throws Exception {
		signIn();
		phone.press(FIRE); // Top Songs
		phone.press(FIRE); // Morning Rain
		phone.waitFor("by The Lanterns");
		phone.press(FIRE); // Play
		phone.waitFor(text("PLAYING"));
		phone.press('6');
		String shown = phone.waitFor("by Nora Vale"); // Copper Sky
		assertTrue(shown, shown.contains("Top Songs > \nCopper Sky\n"));
		phone.press(FIRE); // Play
		phone.waitFor(text("PLAYING"));
		phone.press('4');
		phone.waitFor("by The Lanterns");
		String paths = "";
		List<ContentServer.Command> feedback = phone.server.getFeedback();
		for (int i = 0; i < feedback.size(); i++) {
			// Only navinfo feedback counts, and each path ends with a space, hence the trailing
			// space expected below.
			paths += "navinfo".equals(feedback.get(i).get("type")) ? feedback.get(i).get("navpath") + " " : "";
		}
		assertEquals("Home/Top_Songs/Morning_Rain Home/Top_Songs/Copper_Sky ", paths);
	}

	/** Songs whose Play action is named by item index (actn): a playlist, and a list that is none. */
	private static final String PLAYLISTS = "100|0|list|0|Top Songs|plst=1\n"
			+ "1001|100|detail|1|Morning Rain|cont=5001|titc=The Lanterns|actn=2\n"
			+ "10011|1001|action|26|Play\n"
			+ "1002|100|detail|1|Copper Sky|cont=5003|titc=Nora Vale|actn=4\n"
			+ "10021|1002|action|26|Play\n"
			+ "200|0|list|0|Genres\n"
			+ "2001|200|detail|1|Slow River|cont=5004|titc=Nora Vale|actn=7\n"
			+ "20011|2001|action|26|Play\n"
			+ "2002|200|detail|1|Harbour Song|cont=5008|titc=Nora Vale|actn=9\n"
			+ "20021|2002|action|26|Play\n"
			+ "300|0|detail|0|About\n";

	/** Signs in with the server serving the given catalog data (in stubs/catalog.txt's format). */
	private void signInWith(String catalogData) throws Exception {
		File file = File.createTempFile("catalog", ".txt");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), catalogData.getBytes("UTF-8"));
		phone = new Phone(null);
		// The server serves this file instead of its default catalog.
		phone.server.set("catalog.file", file.getPath());
		phone.signIn("Top Songs");
	}

	/** The song ids of the streams started (their first chunks), in order. */
	private String songsStarted() {
		String songs = "";
		for (ContentServer.Command c : phone.commands("qstream")) {
			// Later chunks of a stream carry a cookie, so skipping them counts each started song
			// once.
			songs += c.get("cookie") == null ? c.get("songid") + " " : "";
		}
		return songs;
	}

	/** Job 7 rule: when a playlist song names its Play action, next and previous play at once. */
	@Test
	public void nextAndPreviousPlayAtOnceWhenTheSongNamesItsAction() throws Exception {
		signInWith(PLAYLISTS);
		phone.press(FIRE); // Top Songs
		phone.press(FIRE); // Morning Rain
		phone.press(FIRE); // Play
		phone.waitFor(text("PLAYING"));
		phone.press('6');
		String shown = phone.waitFor("Nora Vale");
		assertTrue(shown, shown.contains("\n" + text("PLAYING") + "\n"));
		phone.press('4');
		shown = phone.waitFor("The Lanterns");
		assertTrue(shown, shown.contains("\n" + text("PLAYING") + "\n"));
		// Three streams: the first Play, then one each for 6 and 4 with no Play pressed.
		assertEquals("5001 5003 5001 ", songsStarted());
	}

	/** Job 7 rule: next goes back to the list after a playlist's last song, and in a list that is no playlist. */
	@Test
	public void nextLeavesForTheListAtThePlaylistEndAndOutsideAPlaylist() throws Exception {
		signInWith(PLAYLISTS);
		phone.press(FIRE); // Top Songs
		phone.waitFor("Copper Sky");
		phone.press(DOWN);
		phone.press(FIRE); // Copper Sky, the last
		phone.press(FIRE); // Play
		phone.waitFor("Nora Vale");
		phone.press('6');
		// After the last song, 6 shows the list instead of a song.
		phone.waitFor("Morning Rain\nCopper Sky\n");
		phone.press(RIGHT_SOFT); // Back
		phone.press(DOWN);
		phone.press(FIRE); // Genres
		phone.press(FIRE); // Slow River
		phone.press(FIRE); // Play
		phone.waitFor(text("PLAYING"));
		phone.press('6');
		phone.waitFor("Slow River\nHarbour Song\n");
		// Copper Sky and Slow River each start one stream; 6 starts no other.
		assertEquals("5003 5004 ", songsStarted());
	}

	/** Job 8: keypad keys filter the list, the match shows in the title, Clear takes one key back. */
	@Test
	public void keypadLettersFilterTheList() throws Exception {
		signIn();
		// One press per letter: 4 gives G and 3 gives e.
		phone.type("43"); // G, e
		String shown = phone.waitFor(text("MATCH") + "Ge_");
		assertTrue(shown, shown.contains("\nGenres\n") && !shown.contains("Top Songs") && shown.contains(text("FN_CLEAR")));
		phone.type("99"); // nothing matches "Gew": the second 9 is not taken
		phone.waitFor(text("NO_MATCH"));
		phone.press(RIGHT_SOFT); // Clear
		phone.waitFor(text("MATCH") + "Ge_");
		// FIRE must open the matched Genres, not Top Songs.
		phone.press(FIRE); // the match, not the first item of the whole list
		shown = phone.waitFor("Electronic");
		assertTrue(shown, shown.contains("Home > \nGenres\n"));
		// Back keeps the filter; two more right-key presses clear it, leaving the root with Exit.
		phone.press(RIGHT_SOFT); // Back: still filtered
		phone.waitFor(text("MATCH") + "Ge_");
		phone.press(RIGHT_SOFT);
		phone.press(RIGHT_SOFT);
		shown = phone.waitFor(text("FN_EXIT"));
		assertTrue(shown, shown.contains("Top Songs") && !shown.contains(text("MATCH")));
	}

	/** Job 17: the root list's options: Help, About (version, catalog revision, items, size), Select. */
	@Test
	public void optionsMenuOffersHelpAboutAndSelect() throws Exception {
		signIn();
		String shown = openOption(1, text("HELP_TEXT").substring(0, 16));
		assertTrue(shown, shown.startsWith(text("HELP") + "\n"));
		phone.press(RIGHT_SOFT); // Back
		phone.waitFor(text("FN_EXIT"));
		shown = openOption(2, "Version 1.0.0");
		assertTrue(shown, shown.startsWith(text("ABOUT") + "\n" + text("CLIENT_NAME") + "\n"));
		assertTrue(shown, shown.contains("\nCatalog revision " + phone.server.get("catalog.revision") + "\n"));
		int items = 0;
		// The path is relative to the working directory. Non-blank lines not starting with # count
		// as items.
		List<String> lines = Files.readAllLines(new File("../stubs/catalog.txt").toPath());
		for (int i = 0; i < lines.size(); i++) {
			items += lines.get(i).trim().length() > 0 && !lines.get(i).startsWith("#") ? 1 : 0;
		}
		// Integer division, e.g. 4321 bytes shows as 4 kB.
		int size = RecordStoreFiles.read("catalog1").length / 1000;
		assertTrue(shown, shown.contains("\n" + items + " items, " + size + " kB\n"));
		phone.press(RIGHT_SOFT);
		phone.waitFor(text("FN_EXIT"));
		openOption(0, "Morning Rain"); // Select opens the current item, Top Songs
	}

	/** Job 18: Cancel on a progress screen shows the cancelling screen, then goes back. */
	@Test
	public void cancelOnProgressShowsCancellingThenGoesBack() throws Exception {
		signIn();
		phone.press(FIRE); // Top Songs
		phone.press(DOWN);
		phone.press(FIRE); // Copper Sky
		phone.waitFor("by Nora Vale");
		press(DOWN, 3); // More like this
		MIDletBridge.getMIDletAccess().pauseApp(); // holds the task until resumed
		phone.press(FIRE);
		phone.waitFor(text("WAIT_SEARCHING"));
		phone.press(RIGHT_SOFT); // Cancel
		phone.waitFor(text("CANCELLING"));
		// Resuming lets the held task see the cancel; the detail then returns without search
		// results.
		MIDletBridge.getMIDletAccess().startApp();
		String shown = phone.waitFor("by Nora Vale");
		assertFalse(shown, shown.contains(text("SEARCH_RESULTS")));
	}

	/** Job 18 rule: a cancelled catalog update asks whether to try again; No goes back. */
	@Test
	public void cancelledCatalogUpdateAsksToRetry() throws Exception {
		signIn();
		// Pausing before the item is opened keeps the catalog request from starting before Cancel.
		MIDletBridge.getMIDletAccess().pauseApp();
		openServicesItem(4); // Update catalog
		phone.waitFor(text("WAIT_CAT"));
		phone.press(RIGHT_SOFT); // Cancel
		phone.waitFor(text("CANCELLING"));
		MIDletBridge.getMIDletAccess().startApp();
		phone.waitFor(text("ASK_RETRY_CAT").substring(0, 20));
		phone.press(RIGHT_SOFT); // No
		phone.waitFor("Visit the Melocat site");
	}

	/** Job 19: while paused no task runs; on resume it goes on. */
	@Test
	public void pauseHoldsTasksUntilResume() throws Exception {
		signIn();
		MIDletBridge.getMIDletAccess().pauseApp();
		// Cleared after sign-in so the empty-list check below sees only what the update item
		// sends.
		phone.server.clearRecords();
		openServicesItem(4); // Update catalog
		phone.waitFor(text("WAIT_CAT"));
		// Gives a task that wrongly ran during the pause time to reach the server.
		Thread.sleep(1000);
		assertEquals("[]", phone.server.getCommands().toString());
		MIDletBridge.getMIDletAccess().startApp();
		phone.waitFor("About this catalog");
		assertTrue(phone.server.getCommands().toString(), phone.server.getCommands().toString().contains("qcat{catid=1}"));
	}

	/**
	 * Job 19: Exit asks first (No stays); the status flag, set by a new program version, is stored
	 * on exit and read back at the next start (declining the update check then exits).
	 */
	@Test
	public void exitAsksFirstAndStoresTheStatusFlag() throws Exception {
		signIn();
		String exitPrompt = Messages.getFormatted("EXIT_CYMEZA", new Object[] { text("CLIENT_NAME") });
		phone.press(RIGHT_SOFT); // Exit
		phone.waitFor(exitPrompt);
		phone.press(RIGHT_SOFT); // No
		phone.waitFor(text("FN_OPTIONS"));
		// A newer version on the server makes the check offer a new program.
		phone.server.set("program.version", "2.0.0");
		openServicesItem(5); // Check for updates
		phone.waitFor(text("ASK_NEWPROGRAM").substring(0, 20));
		phone.press(RIGHT_SOFT); // Exit
		phone.waitFor(exitPrompt);
		phone.press(LEFT_SOFT); // Yes
		phone.waitForExit();
		// The status record holds a header int, then the flag as an int.
		DataInputStream status = new DataInputStream(new ByteArrayInputStream(RecordStoreFiles.read("status")));
		assertEquals(0x73747300, status.readInt());
		assertEquals(1, status.readInt());
		// Cleared so the next start offers no new program; the Exit command at the prompt then
		// comes only from the stored flag.
		phone.server.set("program.version", null);
		phone.launch();
		phone.waitFor(checkPrompt("FN_EXIT"));
	}

	/** The update check prompt at a start, with the given right command (Exit when the status flag is set). */
	private static String checkPrompt(String rightCommand) {
		return text("ASK_CHECKUP") + "\n" + text("FN_YES") + "\n" + text(rightCommand) + "\n";
	}

	/** Job 19 rule: a status record with a foreign header counts as set; one cut short is dropped (clear). */
	@Test
	public void damagedStatusRecord() throws Exception {
		signIn();
		phone.close();
		// Four bytes with another header: the flag counts as set, so the prompt offers Exit.
		RecordStoreFiles.write("status", new byte[] { 'x', 'x', 'x', 'x' });
		phone.launch();
		phone.waitFor(checkPrompt("FN_EXIT"));
		phone.close();
		// These bytes are the header read in exitAsksFirstAndStoresTheStatusFlag, with no flag
		// after it. The record is dropped, so the prompt offers No.
		RecordStoreFiles.write("status", new byte[] { 0x73, 0x74, 0x73, 0 });
		phone.launch();
		phone.waitFor(checkPrompt("FN_NO")); // the canvas still shows the last start's prompt until then
	}

	/**
	 * Job 20: 3 pressed five times on a progress screen shows the server address (not at four or
	 * six); on a prompt it switches logging on (About tells more; not at four), six times off.
	 */
	@Test
	public void pressingThreeFiveTimesShowsHostAndSwitchesLogging() throws Exception {
		phone = new Phone(new String[] { "Cymeza-AuthSmsUri: sms://+15550100" }); // sign-in waits 8 s
		String host = "http://127.0.0.1:" + phone.server.getPort();
		phone.waitFor("Accept");
		phone.press(LEFT_SOFT);
		phone.waitFor(text("WAIT_ACTIVATE"));
		// Four presses show nothing; the fifth shows the host, and a sixth hides it again.
		phone.type("3333");
		assertFalse(phone.screen().contains(host));
		phone.type("3");
		phone.waitFor(host);
		phone.type("3");
		assertFalse(phone.screen().contains(host));
		phone.waitFor("Top Songs");
		String about = "Version 1.0.0";
		openOption(2, about);
		// On the About prompt: four presses leave logging off, five switch it on (host and Fonts
		// lines in About), and six switch it off.
		phone.type("3333");
		phone.press(RIGHT_SOFT);
		assertFalse(openOption(2, about).contains(host));
		phone.type("33333");
		phone.press(RIGHT_SOFT);
		String shown = openOption(2, about);
		assertTrue(shown, shown.contains("\n" + host + "\n") && shown.contains("\nFonts "));
		phone.type("333333");
		phone.press(RIGHT_SOFT);
		assertFalse(openOption(2, about).contains(host));
	}
}

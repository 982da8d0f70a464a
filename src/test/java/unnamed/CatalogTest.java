package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

import standin.ContentServer;

/**
 * Jobs 5, 6, 15 and 16: the update check (prompt or not; no updates, new program, new catalog),
 * the catalog download and its read-back, the Services menu's update items, server messages and
 * property overrides; and the catalog checks they rest on.
 */
public class CatalogTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		// phone stays null if a test fails before it is created.
		if (phone != null) {
			phone.stop();
		}
	}

	private String commandNames() {
		StringBuffer s = new StringBuffer();
		for (ContentServer.Command c : phone.server.getCommands()) {
			s.append(c.name).append(' ');
		}
		// trim drops the last space; with no commands the result is "".
		return s.toString().trim();
	}

	/** Signs in (the catalog is downloaded), closes the program and clears the server's records. */
	private void signInAndClose(String[] jad) throws Exception {
		phone = new Phone(jad);
		phone.signIn("Top Songs");
		phone.close();
		// Cleared so the later assertions see only commands from the next start.
		phone.server.clearRecords();
	}

	/** From the root list: Services, then up (wrapping) to the given item. */
	private void openServicesItem(int ups) throws Exception {
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("Visit the Melocat site");
		// Up wraps from the first item: one up reaches Check for updates and two reach Update
		// catalog.
		for (int i = 0; i < ups; i++) {
			phone.press(Phone.UP);
		}
		// Cleared just before FIRE, so commandNames shows only what this item sends.
		phone.server.clearRecords();
		phone.press(Phone.FIRE);
	}

	/** Job 5: at the second start the program asks; Yes checks (catinfo) and reports no updates. */
	@Test
	public void updateCheckPromptAtSecondStart() throws Exception {
		signInAndClose(null);
		phone.launch();
		phone.waitFor(Messages.getText("ASK_CHECKUP"));
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor(Messages.getText("INF_NOPROGRAM"));
		// midpinfo is sent before catinfo.
		assertEquals("midpinfo catinfo", commandNames());
		assertEquals("1", phone.commands("catinfo").get(0).get("serialnumber"));
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("About this catalog");
	}

	/**
	 * Job 5 with Cymeza-SuppressCheckUpdatePrompt: the check runs without asking; a new program is
	 * offered, its URL handed to the phone, and the program exits.
	 */
	@Test
	public void newProgramIsHandedToThePhoneWithoutCheckPrompt() throws Exception {
		signInAndClose(new String[] { "Cymeza-SuppressCheckUpdatePrompt: true" });
		phone.server.set("program.version", "2.0.0");
		phone.launch();
		phone.waitFor("A new version of the application");
		assertEquals("midpinfo catinfo", commandNames());
		phone.press(Phone.SOFT_LEFT);
		phone.waitForExit();
		assertEquals("[" + phone.server.get("program.url") + "]", phone.handed.toString());
	}

	/** Job 5 (new catalog): found while in a sub-list, it is fetched only once back at the root. */
	@Test
	public void newCatalogIsFetchedWhenBackAtTheRoot() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		// A higher revision on the server makes the check find a new catalog.
		phone.server.set("catalog.revision", "2");
		openServicesItem(1); // Check for updates
		phone.waitForCommand("catinfo", null, null);
		phone.waitFor("Visit the Melocat site");
		// Gives time for a wrongly sent qcat to arrive while still in the sub-list.
		Thread.sleep(500);
		assertTrue(commandNames(), phone.commands("qcat").isEmpty());
		phone.press(Phone.SOFT_RIGHT); // Back
		assertEquals("1", phone.waitForCommand("qcat", null, null).get("catid"));
		phone.waitFor("About this catalog");
	}

	/** Job 6: qcat at sign-in, the catalog shown as the root list, read back at the next start. */
	@Test
	public void catalogIsDownloadedAndReadBackAtTheNextStart() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		assertEquals("1", phone.commands("qcat").get(0).get("catid"));
		phone.close();
		phone.server.clearRecords();
		phone.launch();
		phone.waitFor(Messages.getText("ASK_CHECKUP"));
		phone.press(Phone.SOFT_RIGHT); // No: nothing goes to the server
		String shown = phone.waitFor("About this catalog");
		assertTrue(shown, shown.indexOf("Services") >= 0);
		// After No, the stored catalog is shown without any request.
		assertEquals("", commandNames());
	}

	/** Job 6: a catalog the program cannot take is reported. */
	@Test
	public void badCatalogIsReportedAsInvalidFormat() throws Exception {
		phone = new Phone(null);
		// A catalog version the program cannot take; the error names it.
		phone.server.set("catalog.version", "19");
		phone.signIn("Invalid Catalog Format");
		phone.waitFor("version is 19");
	}

	/** Job 15: Update catalog (17) downloads it and returns to the root; Check for updates (18) checks. */
	@Test
	public void servicesMenuUpdatesCatalogAndChecksForUpdates() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		openServicesItem(2); // Update catalog
		assertEquals("1", phone.waitForCommand("qcat", null, null).get("catid"));
		phone.waitFor("About this catalog");
		openServicesItem(1); // Check for updates
		phone.waitFor(Messages.getText("INF_NOPROGRAM"));
		assertEquals("midpinfo catinfo", commandNames());
	}

	/**
	 * Job 16: a server message is shown (OK goes on); a property override is stored and read back
	 * at the next start (the stream chunk size shows in qstream's length).
	 */
	@Test
	public void serverMessageAndStoredPropertyOverride() throws Exception {
		phone = new Phone(null);
		phone.server.set("messages", "Spring is here");
		phone.server.set("properties.Cymeza-StreamChunkSize", "20000");
		phone.signIn("Spring is here");
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("About this catalog");
		phone.close();
		// The server values are removed, so the 20000 seen in qstream can only come from the
		// stored override.
		phone.server.set("messages", null);
		phone.server.set("properties.Cymeza-StreamChunkSize", null);
		phone.server.clearRecords();
		phone.launch();
		phone.waitFor(Messages.getText("ASK_CHECKUP"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("About this catalog");
		phone.press(Phone.FIRE); // Top Songs
		phone.waitFor("Morning Rain");
		phone.press(Phone.FIRE); // Morning Rain
		phone.waitFor("Play");
		phone.press(Phone.FIRE); // Play
		assertEquals("20000", phone.waitForCommand("qstream", null, null).get("length"));
	}

	/** Job 16: errcat is shown with Exit only; declining the exit brings it back. */
	@Test
	public void errcatLeavesOnlyExit() throws Exception {
		phone = new Phone(null);
		phone.server.set("errcat", "Service closed");
		String shown = phone.signIn("Service closed");
		// The errcat screen has no OK, only Exit.
		assertTrue(shown, shown.indexOf(Messages.getText("FN_OK")) < 0);
		String exitPrompt = Messages.getFormatted("EXIT_CYMEZA", new Object[] { Messages.getText("CLIENT_NAME") });
		phone.press(Phone.SOFT_RIGHT); // Exit
		phone.waitFor(exitPrompt);
		phone.press(Phone.SOFT_RIGHT); // No
		phone.waitFor("Service closed");
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor(exitPrompt);
		phone.press(Phone.SOFT_LEFT); // Yes
		phone.waitForExit();
	}

	/** An 88-byte catalog header with no items, rules or strings: a valid one, then with its tag changed. */
	@Test
	public void catalogWithWrongTagIsRejected() throws Exception {
		byte[] data = new byte[88];
		data[0] = 'M';
		data[1] = 'l';
		data[2] = 'M';
		data[3] = 'd';
		// Pairs of byte offset and int value, written little-endian: e.g. 88 at offset 64 becomes
		// bytes 88, 0, 0, 0.
		int[][] words = { { 4, 80 }, { 12, 21 }, { 16, 0x12345678 }, { 64, 88 }, { 68, 88 } };
		for (int i = 0; i < words.length; i++) {
			for (int b = 0; b < 4; b++) {
				data[words[i][0] + b] = (byte) (words[i][1] >> (8 * b));
			}
		}
		assertEquals(0, new MenuData(data).itemCount);
		// One changed tag byte is enough for the header to be rejected.
		data[2] = 'm';
		try {
			new MenuData(data);
			fail("wrong tag taken");
		} catch (TaskException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("tag") >= 0);
		}
	}

	/** A stored catalog with fewer than 3 root items is not taken at the next start: it is fetched again. */
	@Test
	public void storedCatalogWithTwoRootItemsIsFetchedAgain() throws Exception {
		File small = File.createTempFile("catalog", ".txt");
		small.deleteOnExit();
		FileWriter out = new FileWriter(small);
		// Only 100 and 500 are root items; 1001 is a child of 100.
		out.write("100|0|list|0|Top Songs\n1001|100|detail|1|Morning Rain|cont=5001\n500|0|detail|0|About this catalog|infO=Two\n");
		out.close();
		phone = new Phone(null);
		phone.server.set("catalog.file", small.getPath());
		phone.signIn("About this catalog");
		phone.close();
		phone.server.clearRecords();
		phone.launch();
		assertEquals("1", phone.waitForCommand("qcat", null, null).get("catid"));
		phone.waitFor("About this catalog");
	}
}

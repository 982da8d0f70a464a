package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 1 and 2: the first start, the licence terms (Read licence, Exit) and the notify call. */
public class StartTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null) {
			phone.stop();
			wipeRecordStores();
		}
	}

	/**
	 * The host keeps the first phone's record store folder for the whole JVM (its Config reads
	 * user.home once), so a later Phone in the same test class would find this one's stores.
	 */
	static void wipeRecordStores() {
		File[] suites = Config.getConfigPath().listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				if (stores[j].getName().endsWith(".rs")) {
					stores[j].delete();
				}
			}
		}
	}

	/** Job 1: no stored catalog or session; the startup tune (a type the host does not play) fails. */
	@Test
	public void startShowsLicenceTerms() throws Exception {
		phone = new Phone(new String[] { "Cymeza-StartupTune: /startup.mp3" });
		String shown = phone.waitFor("Accept");
		assertTrue(shown, shown.indexOf("Read licence") >= 0);
		assertTrue(shown, shown.indexOf(Messages.getText("EULA_PROMPT").substring(0, 10)) >= 0);
		assertTrue(phone.server.getCommands().isEmpty());
	}

	/** Job 2: Read licence hands Cymeza-License to the phone; Exit asks, No returns, Yes leaves; one notify. */
	@Test
	public void licenceTermsReadAndExit() throws Exception {
		final Vector<String> handed = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				handed.addElement(text);
			}
		});
		phone = new Phone(null);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		phone.waitFor("Accept");
		Thread.sleep(500); // the host lays the canvas out once more after it first shows
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		String license = "http://127.0.0.1:" + phone.server.getPort() + "/license";
		for (int i = 0; i < 50 && handed.toString().indexOf(license) < 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(handed.toString(), handed.toString().indexOf("handle the following URL: " + license) >= 0);
		phone.waitFor("Read licence");

		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Exit Melocat?");
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Read licence");
		Thread.sleep(500); // a second notify call would be on its way now
		List<Map<String, String>> notified = phone.server.getNotifications();
		assertEquals(notified.toString(), 1, notified.size());
		assertEquals("EXECUTED", notified.get(0).get("action"));
		assertEquals("Melocat", notified.get(0).get("clientname"));

		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Exit Melocat?");
		// Phone.press looks the display up again for the release, which fails once the MIDlet has gone.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(Phone.SOFT_LEFT);
		display.keyReleased(Phone.SOFT_LEFT);
		for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			Thread.sleep(100);
		}
		assertNull("the MIDlet is not destroyed", MIDletBridge.getMIDletContext(midlet));
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the first start, the licence terms (Read licence, Exit) and the notify call. */
public class StartTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	/** Job 1: no stored catalog or session; the startup tune (a type the host does not play) fails. */
	@Test
	public void startShowsLicenceTerms() throws Exception {
		// The host does not play mp3; the start must go on without the tune.
		phone = new Phone(new String[] { "Cymeza-StartupTune: /startup.mp3" });
		String shown = phone.waitFor("Accept");
		assertTrue(shown, shown.indexOf("Read licence") >= 0);
		// Only the first 10 characters, since the prompt wraps.
		assertTrue(shown, shown.indexOf(Messages.getText("EULA_PROMPT").substring(0, 10)) >= 0);
		// Nothing goes to the server before the terms are accepted.
		assertTrue(phone.server.getCommands().isEmpty());
	}

	/** Job 2: Read licence hands Cymeza-License to the phone; Exit asks, No returns, Yes leaves; one notify. */
	@Test
	public void licenceTermsReadAndExit() throws Exception {
		phone = new Phone(null);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		phone.waitFor("Accept");
		Thread.sleep(500); // the host lays the canvas out once more after it first shows
		phone.press(Phone.DOWN);
		// Opens Read licence.
		phone.press(Phone.SOFT_LEFT);
		phone.waitForHanded(1);
		// The JAD's Cymeza-License URL with this run's port.
		assertEquals("[http://127.0.0.1:" + phone.server.getPort() + "/license]", phone.handed.toString());
		phone.waitFor("Read licence");

		// Exit; SOFT_RIGHT then answers No.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Exit Melocat?");
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Read licence");
		Thread.sleep(500); // a second notify call would be on its way now
		List<Map<String, String>> notified = phone.server.getNotifications();
		// Only the start sent a notify.
		assertEquals(notified.toString(), 1, notified.size());
		assertEquals("EXECUTED", notified.get(0).get("action"));
		assertEquals("Melocat", notified.get(0).get("clientname"));

		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Exit Melocat?");
		// Yes.
		phone.press(Phone.SOFT_LEFT);
		phone.waitForExit();
	}
}

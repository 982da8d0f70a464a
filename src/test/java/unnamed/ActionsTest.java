package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.ContentServer;

/** Jobs 12, 13, 14: buying, the download link, launch URL, phone call and SMS. */
public class ActionsTest {
	/**
	 * Each test sets this through openMorningRain or openServices before tearDown runs.
	 */
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		phone.stop();
	}

	/** Signs in and opens Morning Rain, the first of Top Songs. */
	private void openMorningRain(String[] jadLines) throws Exception {
		phone = new Phone(jadLines);
		phone.signIn("Top Songs");
		// The first FIRE opens Top Songs and the second opens its first item, Morning Rain; "More
		// like this" confirms the detail screen.
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitFor("More like this");
	}

	/** Signs in and opens Services, the fourth root item. */
	private void openServices() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		for (int i = 0; i < 3; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		phone.waitFor("Tell a friend");
	}

	/** On the song's detail screen: selects its action n (0 Play, 1 Preview, 2 Buy, ...). */
	private void choose(int n) throws Exception {
		// Nine UPs come first so that n counts from the first action, whichever action was
		// selected by an earlier call on the same screen.
		for (int i = 0; i < 9; i++) {
			phone.press(Phone.UP);
		}
		for (int i = 0; i < n; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
	}

	/** The commands of the given name the server received, as "name songid". */
	private List<String> received(String name) {
		List<String> out = new ArrayList<String>();
		for (ContentServer.Command c : phone.commands(name)) {
			// A command without a songid gives "name null" here, which the expected strings would
			// not match.
			out.add(c.name + " " + c.get("songid"));
		}
		return out;
	}

	@Test
	public void buyingIsAnsweredUnpaid() throws Exception {
		openMorningRain(null);
		choose(2); // Buy
		phone.waitFor("Not paid");
		phone.press(Phone.SOFT_LEFT); // OK
		phone.waitFor("More like this");
		choose(3); // Buy to phone (OMA)
		phone.waitFor("Not paid");
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("More like this");
		choose(4); // Buy for my PC: the program says the action failed
		phone.waitFor(Messages.getText("ACTION_FAILED"));
		phone.press(Phone.SOFT_LEFT); // OK: the PC buy left the song for the Top Songs list
		String shown = phone.waitFor("Glass Garden");
		assertTrue(shown, shown.contains("Morning Rain") && shown.contains("Copper Sky") && shown.contains("Night Tram")
				&& !shown.contains("Buy for my PC"));
		phone.press(Phone.SOFT_RIGHT); // Back: home
		shown = phone.waitFor("Services");
		assertTrue(shown, shown.contains(Messages.getText("FN_EXIT")) && !shown.contains("Home > "));
		// Each buy variant must reach the server exactly once, with Morning Rain's id.
		assertEquals("[qbuy 5001]", received("qbuy").toString());
		assertEquals("[qomabuy 5001]", received("qomabuy").toString());
		assertEquals("[qpcbuy 5001]", received("qpcbuy").toString());
	}

	@Test
	public void buyingGoesToThePremiumPath() throws Exception {
		openMorningRain(new String[] { "Cymeza-PremiumPath: $HOST/premium" });
		choose(2);
		phone.waitFor("Not paid");
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("More like this");
		// After this, only the first Buy reached the server; the second one fails to connect.
		phone.server.set("premium.path", "/elsewhere"); // the server stops taking calls at $HOST/premium
		choose(2);
		phone.waitFor(Messages.getText("FAILED_COMMUNICATION"));
		assertEquals(1, received("qbuy").size());
	}

	@Test
	public void theDownloadLinkIsHandedToThePhone() throws Exception {
		openMorningRain(null);
		choose(5); // Download link
		phone.waitForHanded(1);
		assertEquals("http://127.0.0.1:" + phone.server.getPort() + "/download/5001", phone.handed.get(0));
		assertEquals("[qdownloadurl 5001]", received("qdownloadurl").toString());
	}

	@Test
	public void launchUrlAndPhoneCallAreHandedToThePhone() throws Exception {
		openServices();
		phone.press(Phone.FIRE); // Visit the Melocat site
		phone.waitForHanded(1);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE); // Call the help line
		phone.waitForHanded(2);
		assertEquals("[http://melocat.example.com/, tel:+15550100]", phone.handed.toString());
	}

	@Test
	public void smsTakesTheNumberOrTheTextFromTheUser() throws Exception {
		openServices();
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE); // Tell a friend: the number from the user, the text from the item
		phone.waitFor("Your friend's phone number:");
		phone.type("*5551234"); // + from the star key
		phone.press(Phone.FIRE);
		waitForSms(1);
		phone.waitFor("Write to the studio");
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE); // Write to the studio: the text from the user, the number from the item
		phone.waitFor("Your message to the studio:");
		// 666 gives o and 55 gives k.
		phone.type("66655"); // o, k by multi-tap
		phone.press(Phone.FIRE);
		waitForSms(2);
		assertEquals("[+5551234: I listen to music with Melocat. Try it!, +15550123: ok]",
				phone.server.getSms().toString());
	}

	@Test
	public void aBadNumberAndARefusedSmsGetTheirPrompts() throws Exception {
		openServices();
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("Your friend's phone number:");
		phone.type("55*55"); // 55+55: a + inside the number
		phone.press(Phone.FIRE);
		phone.waitFor(Messages.getText("BAD_PHONE_NUMBER"));
		phone.press(Phone.SOFT_RIGHT); // Back to the entry
		phone.waitFor("55+55");
		// "55+55" is five characters, so three Clears leave "55".
		phone.press(Phone.SOFT_RIGHT); // Clear three times: 55
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.SOFT_RIGHT);
		phone.server.set("sms.refuse", "true"); // the gateway refuses the SMS
		phone.press(Phone.FIRE);
		phone.waitFor("The message could not be"); // SMS_NOT_ALLOWED, wrapped
		assertTrue(phone.server.getSms().isEmpty());
	}

	private void waitForSms(int n) throws Exception {
		// Polls every 100 ms for up to 20 s, and on timeout reports what arrived and what the
		// screen shows.
		for (long end = System.currentTimeMillis() + 20000; phone.server.getSms().size() < n; Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("SMS received " + phone.server.getSms() + ", screen:\n" + phone.screen());
			}
		}
	}
}

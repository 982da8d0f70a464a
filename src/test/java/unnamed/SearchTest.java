package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import standin.ContentServer;

/** Job 9: search by keywords (canvas entry or form) and by item; no results, error, a second search. */
public class SearchTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		phone.stop();
	}

	/** Signs in and opens Search, the third root item (its entry asks for words). */
	private void openSearch(String[] jadLines) throws Exception {
		phone = new Phone(jadLines);
		phone.signIn("Top Songs");
		// Two rows down from Top Songs to Search.
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}

	/** The last qsearch the server received, or null. */
	private ContentServer.Command lastSearch() {
		List<ContentServer.Command> all = phone.commands("qsearch");
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** Checks that an artist search for the keywords went out and lists Nora Vale's songs alone; returns it. */
	private ContentServer.Command artistSearchShowsNoraVale(String keywords) throws Exception {
		String shown = phone.waitFor("Search results");
		assertTrue(shown, shown.indexOf("Copper Sky") >= 0 && shown.indexOf("Slow River") >= 0
				&& shown.indexOf("Harbour Song") >= 0);
		assertFalse(shown, shown.indexOf("Morning Rain") >= 0);
		ContentServer.Command search = lastSearch();
		assertEquals(keywords, search.text("keywords"));
		assertEquals("2", search.get("type"));
		return search;
	}

	/** On a song's detail screen: moves down to its last action, More like this, and selects it. */
	private void moreLikeThis() throws Exception {
		// Nine rows down from the first action; any change in the detail screen's actions changes
		// this count.
		for (int i = 0; i < 9; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
	}

	@Test
	public void keywordSearchOnTheCanvasShowsTheResults() throws Exception {
		openSearch(null);
		phone.waitFor("Type a few words");
		phone.type("66");
		phone.press(Phone.RIGHT); // ends the n, so that the same key types the o
		phone.type("6667772"); // n, o, r, a by multi-tap
		phone.waitFor("nora");
		Phone.serially(new Runnable() { // the display is resized: the typed text stays
			public void run() {
				MainCanvas canvas = MainCanvas.getInstance();
				// Same width and height, called on the event thread as the host would call it.
				canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
			}
		});
		phone.waitFor("nora");
		phone.press(Phone.DOWN); // from the field to Find songs
		phone.press(Phone.DOWN); // Find artists
		phone.press(Phone.FIRE);
		assertEquals("302", artistSearchShowsNoraVale("nora").get("searchid"));
	}

	@Test
	public void anEmptyKeywordIsNotSent() throws Exception {
		openSearch(null);
		phone.waitFor("Type a few words");
		phone.press(Phone.FIRE);
		// Time for a request that must not go out; lastSearch() then still finds none.
		Thread.sleep(1000);
		assertNull(lastSearch());
		// The entry stays on screen.
		phone.waitFor("Type a few words");
	}

	@Test
	public void keywordSearchOnTheFormWithKeyboardSupport() throws Exception {
		// With this JAD line, Search opens a Form instead of the canvas entry.
		openSearch(new String[] { "Cymeza-KeyboardSupport: true" });
		Form form = waitForForm();
		chooseButton(form, 2); // Find artists with nothing typed: nothing is sent
		Thread.sleep(1000);
		assertNull(lastSearch());
		((TextField) form.get(0)).setString("nora vale");
		chooseButton(form, 2);
		artistSearchShowsNoraVale("nora vale");
	}

	@Test
	public void noResultsAndTheServerErrorAreShown() throws Exception {
		openSearch(null);
		phone.waitFor("Type a few words");
		phone.type("99"); // x: no song has it
		phone.press(Phone.FIRE);
		phone.waitFor("No songs match your"); // wrapped
		phone.press(Phone.SOFT_LEFT); // OK: back to the entry
		phone.waitFor("Type a few words");
		phone.press(Phone.SOFT_RIGHT); // Clear
		phone.type("0"); // a space: sent, and the server answers errsearch
		phone.press(Phone.FIRE);
		phone.waitFor(Messages.getText("ACTION_FAILED"));
		assertEquals(" ", lastSearch().text("keywords"));
	}

	@Test
	public void moreLikeThisAndASecondSearchReplacingTheFirstResults() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		phone.press(Phone.FIRE); // Top Songs
		phone.press(Phone.FIRE); // Morning Rain
		phone.waitFor("More like this");
		moreLikeThis();
		String shown = phone.waitFor("Search results");
		assertTrue(shown, shown.indexOf("Paper Boats") >= 0); // same album and artist
		ContentServer.Command search = lastSearch();
		assertEquals("5001", search.get("contentid"));
		assertEquals("Morning Rain", search.text("tita"));
		assertEquals("The Lanterns", search.text("titc"));

		phone.press(Phone.DOWN); // the results' own Search entry, after Paper Boats
		phone.press(Phone.FIRE);
		phone.waitFor("Type a few words");
		// Each letter's key differs from the one before it, so no RIGHT is needed, unlike after
		// "66" above.
		phone.type("877726"); // t, r, a, m by multi-tap
		phone.waitFor("tram");
		phone.press(Phone.FIRE); // Find songs
		shown = phone.waitFor("Night Tram");
		assertFalse(shown, shown.indexOf("Paper Boats") >= 0);
		phone.press(Phone.SOFT_RIGHT); // Back: the first results are gone, Morning Rain is shown again
		shown = phone.waitFor("Buy for my PC");
		assertFalse(shown, shown.indexOf("Search results") >= 0);
	}

	/** Waits until the host shows the form (TextEntryForm) instead of the canvas. */
	private static Form waitForForm() throws Exception {
		// Polls the current Displayable every 100 ms for 20 s.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Displayable current = Phone.display().getCurrent();
			if (current instanceof Form) {
				return (Form) current;
			}
		}
		throw new AssertionError("no form shown but " + Phone.display().getCurrent());
	}

	/**
	 * Selects the form's button (item index) as the host does on the select key (Item.select, on
	 * the event thread): this headless host does not move the form's focus with the keys, and
	 * Phone has no form helper.
	 */
	private static void chooseButton(final Form form, final int index) throws Exception {
		// Item.select is not public; reflection reaches it.
		final Method select = Item.class.getDeclaredMethod("select");
		select.setAccessible(true);
		// Carries an exception out of the event thread to the test.
		final Exception[] failure = new Exception[1];
		Phone.serially(new Runnable() {
			public void run() {
				try {
					// An exception from select arrives wrapped in InvocationTargetException.
					select.invoke(form.get(index));
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		// Rethrown here so the test fails on its own thread.
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}

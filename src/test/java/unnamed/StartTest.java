package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 1 and 2: the MIDlet starts in the host and shows the licence terms. */
public class StartTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		phone.stop();
	}

	@Test
	public void startShowsLicenceTerms() throws Exception {
		phone = new Phone(null);
		String shown = phone.waitFor("Accept");
		assertTrue(shown, shown.indexOf("Read licence") >= 0);
		assertTrue(shown, shown.indexOf(Messages.getText("EULA_PROMPT").substring(0, 10)) >= 0);
	}
}

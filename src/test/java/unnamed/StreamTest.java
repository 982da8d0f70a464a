package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import standin.ContentServer;

/**
 * Jobs 10 (streaming, action 26) and 11 (clip preview, action 25) on Top Songs > Morning Rain
 * (song 5001, 24 s), in 3 s chunks; a failed chunk is retried and then offers retry; the server's
 * "no stream" message.
 */
public class StreamTest {
	/** 3 s of 8 kHz 8-bit mono audio and the WAV header: the server cuts the song in 3 s chunks. */
	private static final String[] CHUNKS_OF_3_S = { "Cymeza-StreamChunkSize: 24044" };
	/**
	 * Only a time followed by the song's 0:24 length matches, so a clip's 0:06 screen gives -1.
	 */
	private static final Pattern TIME = Pattern.compile("(\\d+):(\\d\\d) / 0:24");

	private Phone phone;

	@After
	public void tearDown() throws Exception {
		phone.stop();
	}

	/** Signs in and opens the detail screen of Morning Rain (Play is the first action, then Preview). */
	private void openMorningRain() throws Exception {
		phone = new Phone(CHUNKS_OF_3_S);
		phone.signIn("Top Songs");
		phone.press(Phone.FIRE);
		// Waiting for the list before pressing keeps the next press from reaching the screen
		// before it.
		phone.waitFor("Glass Garden");
		phone.press(Phone.FIRE);
		phone.waitFor("Preview");
	}

	/** The position the stream screen shows, in seconds ("m:ss / 0:24"), or -1. */
	private static int position(String screen) {
		Matcher m = TIME.matcher(screen);
		// Takes the first match, so "1:05 / 0:24" gives 1 * 60 + 5 = 65.
		return m.find() ? Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) : -1;
	}

	/** Waits up to 20 s until the stream screen plays at a position of at least seconds. */
	private String waitForPlayingAt(int seconds) throws Exception {
		String shown = "";
		// Polls every 100 ms, and the last screen seen goes into the failure message.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shown = phone.screen();
			// A paused screen also shows a position, so "Playing" is needed as well.
			if (shown.indexOf("Playing") >= 0 && position(shown) >= seconds) {
				return shown;
			}
		}
		throw new AssertionError("not playing at " + seconds + " s or later but:\n" + shown);
	}

	@Test
	public void playStreamsChunksSkipsRestartsAndReportsProgress() throws Exception {
		openMorningRain();
		phone.press(Phone.FIRE); // Play
		String shown = phone.waitFor("Playing");
		assertTrue(shown, shown.indexOf("Morning Rain") >= 0 && shown.indexOf("The Lanterns") >= 0);
		ContentServer.Command first = phone.waitForCommand("qstream", "songid", "5001");
		// 24044 bytes is 8000 frames/s × 1 byte × 3 s = 24000 bytes plus a 44-byte WAV header, the
		// size set in CHUNKS_OF_3_S.
		assertEquals("24044", first.get("length"));

		// the next chunk is asked for by the cookie of the first and plays on from 0:03
		phone.waitForCommand("qstream", "cookie", "s5001t3");
		// A position of 4 s or more can only come from the second chunk, which starts at 0:03.
		waitForPlayingAt(4);

		// 4 between 3 s and 15 s restarts the song: a chunk from 0:00
		phone.press('4');
		phone.waitForCommand("qstream", "mediatime", "0");
		int restarted = position(phone.waitFor("Playing"));
		// Under 3 s means the new chunk is the first one again.
		assertTrue(String.valueOf(restarted), restarted >= 0 && restarted < 3);

		// # and * move the skip target by 15 s, select jumps there
		phone.press('#');
		shown = phone.waitFor(Messages.getText("SKIP_POSITION_PROMPT"));
		int target = position(shown);
		// The target is at least 15 s, so moving it back by 15 with * cannot go below 0:00.
		assertTrue(shown, target >= 15);
		phone.press('*');
		phone.waitFor(Messages.formatTime(target - 15) + " / 0:24");
		phone.press('#');
		phone.waitFor(Messages.formatTime(target) + " / 0:24");
		phone.press(Phone.FIRE);
		ContentServer.Command seek = phone.waitForCommand("qstream", "mediatime", String.valueOf(target));
		assertNull(seek.toString(), seek.get("downloadtime")); // measured again from the seek on
		assertNotNull(phone.waitForCommand("qstream", "cookie", "s5001t6").get("downloadtime"));
		waitForPlayingAt(target);

		// the last chunk has no next cookie: at its end the playlist goes on to the next song, and
		// the position reached is reported
		phone.waitFor("Nora Vale");
		ContentServer.Command progress = phone.waitForCommand("feedback", "type", "streamprogress");
		assertEquals("5001", progress.get("contentid"));
		// 24 is the song's full length, so the report shows that it played to the end.
		assertEquals("24", progress.get("mediatime"));
	}

	@Test
	public void previewFetchesTheClipAndPlaysItOnTheStreamScreen() throws Exception {
		openMorningRain();
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE); // Preview
		// The 0:06 length marks the clip, not the 24 s song.
		String shown = phone.waitFor(" / 0:06");
		assertTrue(shown, shown.indexOf("Playing") >= 0);
		assertEquals("5001", phone.waitForCommand("qclip", "songid", "5001").get("songid"));

		// the clip plays to its end, then the playlist goes on to the next song
		phone.waitFor("Nora Vale");
		assertEquals("6", phone.waitForCommand("feedback", "type", "streamprogress").get("mediatime"));
		// A preview asks only for qclip and never for stream chunks.
		assertTrue(phone.commands("qstream").isEmpty());
	}

	@Test
	public void failedChunkIsRetriedThenOffersRetry() throws Exception {
		openMorningRain();
		// With 5 failures set, the test expects 5 requests (the first and retries 1 to 4) before
		// Retry is offered.
		phone.server.set("stream.fail", "5");
		phone.press(Phone.FIRE); // Play
		String shown = phone.waitFor(Messages.getText("FAILED_COMMUNICATION"));
		assertTrue(shown, shown.indexOf(Messages.getText("FN_RETRY")) >= 0);
		List<ContentServer.Command> asked = phone.commands("qstream");
		assertEquals(asked.toString(), 5, asked.size());
		for (int i = 0; i < 5; i++) {
			// retry is absent on the first request and counts 1, 2, 3, 4 after it.
			assertEquals(i == 0 ? null : String.valueOf(i), asked.get(i).get("retry"));
		}

		// paused before anything plays: the chunk that Retry fetches waits for play
		phone.press('5');
		phone.waitFor("Paused");
		phone.press(Phone.SOFT_LEFT); // Retry
		phone.waitForCommand("qstream", "cookie", "s5001t3");
		// Gives the fetched chunk 1.5 s in which it would start playing if the pause were not
		// kept.
		Thread.sleep(1500);
		shown = phone.screen();
		assertTrue(shown, shown.indexOf("Paused") >= 0 && shown.indexOf("0:00 / 0:24") >= 0);
		phone.press('5');
		waitForPlayingAt(1);

		// a later chunk that fails once is asked for again by the same cookie, and playing goes on
		phone.server.clearRecords();
		phone.server.set("stream.fail", "1");
		ContentServer.Command again = phone.waitForCommand("qstream", "retry", "1");
		// s5001t6 is the chunk after the one at 0:03, so the retry asks for it by the same cookie.
		assertEquals("s5001t6", again.get("cookie"));
		// 7 s lies past 0:06, inside the chunk that was retried.
		waitForPlayingAt(7);

		// Done leaves the stream screen and reports the position reached
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Preview");
		ContentServer.Command progress = phone.waitForCommand("feedback", "type", "streamprogress");
		// The result is at least 7 because playing had reached 7 s before Done.
		assertTrue(progress.toString(), Integer.parseInt(progress.get("mediatime")) >= 7);
	}

	@Test
	public void songTheServerNoLongerHasGetsItsNoStreamMessage() throws Exception {
		openMorningRain();
		// the server's catalog loses song 5001 after the program has stored its own
		File catalog = new File(phone.home, "catalog.txt");
		// The path is read relative to the working directory, which must sit beside the stubs
		// folder.
		String text = new String(Files.readAllBytes(new File("../stubs/catalog.txt").toPath()), "UTF-8");
		// Renaming the id to 5091 removes song 5001 from the server's catalog while the phone
		// still lists it.
		Files.write(catalog.toPath(), text.replace("cont=5001", "cont=5091").getBytes("UTF-8"));
		phone.server.set("catalog.file", catalog.getPath());

		phone.press(Phone.FIRE); // Play
		phone.waitFor("This song is not available.");
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("Preview");
		// A single qstream request shows that the no-stream answer is not retried.
		assertEquals(1, phone.commands("qstream").size());
	}
}

/*
 * Tests MainActivity through the helpers in Start. They check the Speak button with and without a
 * registered recognizer, and the request sent to the recognizer. They check the web search started
 * by a "search" phrase, the error toasts, and the Connect menu opening discovery with request code
 * 1. Voice phrases are checked by reading the bytes written to Robolectric's Bluetooth socket, as
 * run strings from Start.Robot.
 */
package example.voicerecognition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import cotsbots.devicedescovery.BluetoothDiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String MAC = "00:11:22:33:AA:BB";

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private MainActivity main;
	private Start.Robot robot;

	/**
	 * The Robot is created before the result is delivered, so its reader thread is already
	 * draining when the activity connects and writes.
	 */
	private void connect() throws Exception {
		main = Start.launch(true);
		robot = new Start.Robot(MAC);
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("deviceAddress", MAC));
	}

	/**
	 * Request code 1001 is the one the Speak button uses (checked in speakStartsRecognizer), so
	 * this enters the same path as a real recognizer reply.
	 */
	private String drive(String phrase) throws Exception {
		main.onActivityResult(1001, Activity.RESULT_OK, Start.said(phrase));
		return robot.frames();
	}

	@Test
	public void launcherStartsMainActivity() throws Exception {
		MainActivity main = Start.launch(true);
		assertTrue(main.findViewById(R.id.btSpeak).isEnabled());
		assertEquals("Speak", text(main, R.id.btSpeak));
	}

	@Test
	public void withoutRecognizerSpeakIsDisabled() throws Exception {
		MainActivity main = Start.launch(false);
		assertFalse(main.findViewById(R.id.btSpeak).isEnabled());
		assertEquals("Voice recognizer not present", text(main, R.id.btSpeak));
		assertEquals("Voice recognizer not present", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speakStartsRecognizer() throws Exception {
		MainActivity main = Start.launch(true);
		main.findViewById(R.id.btSpeak).performClick();
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals(1001, asked.requestCode);
		assertEquals("example.voicerecognition", asked.intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
	}

	@Test
	public void searchPhraseStartsWebSearch() throws Exception {
		MainActivity main = Start.launch(true);
		main.onActivityResult(1001, Activity.RESULT_OK, Start.said("search robot kits"));
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// The expected query is the text after the word "search", keeping its leading space.
		assertEquals(" robot kits", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void recognizerErrorsShowToasts() throws Exception {
		MainActivity main = Start.launch(true);
		String[] toasts = {"No Match", "Client Error", "Server Error", "Network Error", "Audio Error"};
		// These result codes run from 1 to 5, so index code - 1 picks the matching toast.
		for (int code = RecognizerIntent.RESULT_NO_MATCH; code <= RecognizerIntent.RESULT_AUDIO_ERROR; code++) {
			main.onActivityResult(1001, code, null);
			assertEquals(toasts[code - 1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void connectMenuItemStartsDiscovery() throws Exception {
		IntentForResult started = Start.pickConnect(Start.launch(true));
		assertEquals(BluetoothDiscoveryActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
	}

	@Test
	public void chosenMacConnectsTheRobot() throws Exception {
		connect();
		assertTrue(robot.socket.isConnected());
	}

	@Test
	public void voiceCommandsDriveTheRobot() throws Exception {
		connect();
		// Frames are steering,speed bytes. 0.0 maps to 0 and 1.0 to 255, and neutral 0.5 * 255 =
		// 127.5 rounds to 128.
		assertEquals("0,255 x1", drive("advance left"));
		assertEquals("advance left", text(main, R.id.textView1));
		assertEquals("255,0 x1", drive("right reverse"));
		assertEquals("128,128 x1", drive("advance stop"));
		// With a capital "Left" only the forward part shows: steering stays at 128.
		assertEquals("128,255 x1", drive("Left advance"));
	}

	@Test
	public void timedCommandRepeatsThenStops() throws Exception {
		connect();
		long start = System.currentTimeMillis();
		String frames = drive("reverse time 1");
		assertTrue(System.currentTimeMillis() - start >= 800);
		// The regex needs a count of at least two digits, so ten or more repeats of 128,0 followed
		// by a single stop frame.
		assertTrue(frames, frames.matches("128,0 x\\d\\d+, 128,128 x1"));
	}

	@Test
	public void servoDriveSendsCurrentValues() throws Exception {
		connect();
		drive("left reverse");
		// After "left reverse", moveServoBot sends steering 0 and speed 0 once.
		main.moveServoBot();
		assertEquals("0,0 x1", robot.frames());
	}
}

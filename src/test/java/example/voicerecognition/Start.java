/*
 * Launches the app through its launcher intent and plays a scripted session given by system
 * properties, printing the screen after each step. If a MAC is given, it picks Connect, types the
 * MAC on the discovery screen and hands the result back to MainActivity. For each phrase it
 * presses Speak, answers the request it started, and prints what the robot link received. The
 * static helpers are shared with MainActivityTest.
 */
package example.voicerecognition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host: launches the manifest's launcher activity and plays
 * the user. The speech recognizer's stand-in is an activity registered for ACTION_RECOGNIZE_SPEECH
 * that answers each Speak with the next phrase of -Dsay="a,b"; -Dmac is typed into the discovery
 * screen; the robot's stand-in is Robolectric's Bluetooth socket, read by Robot.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Drains the socket that all RFCOMM links share (its sink holds 1024 bytes) and keeps the frames. */
	static class Robot {
		final BluetoothSocket socket;
		private final PipedInputStream sink;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Robot(String mac) throws IOException {
			// The service UUID is null. Only this socket's shadow sink and isConnected are used.
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(null);
			sink = shadowOf(socket).getOutputStreamSink();
			// Reading continuously keeps the limited pipe from filling, which would block the
			// writer. As a daemon, the thread does not keep the JVM alive.
			Thread drain = new Thread(() -> {
				try {
					// The lock matches the one in frames(), which resets the buffer from the test
					// thread.
					for (int b; (b = sink.read()) >= 0; ) synchronized (received) { received.write(b); }
				} catch (IOException closed) {
					// the link is closed
				}
			});
			drain.setDaemon(true);
			drain.start();
		}

		/** The frames since the last call, as runs: "128,0 x9, 128,128 x1". Waits for the sink to empty. */
		String frames() throws IOException, InterruptedException {
			// seen starts at -1, so there is always at least one 50 ms pause. The loop ends once
			// no bytes are waiting and the count held still across a pause.
			for (int seen = -1; sink.available() > 0 || seen != received.size(); Thread.sleep(50)) seen = received.size();
			byte[] bytes;
			synchronized (received) {
				bytes = received.toByteArray();
				received.reset();
			}
			String runs = "", last = "";
			int count = 0;
			for (int i = 0; i < bytes.length; i += 2) {
				// Masking with 255 turns signed bytes back into 0-255, so (byte) 255, which is -1,
				// prints as 255.
				String frame = (bytes[i] & 255) + "," + (bytes[i + 1] & 255);
				// A run is emitted only when the frame changes. Bytes 128,0,128,0,128,128 give
				// "128,0 x2, 128,128 x1".
				if (!frame.equals(last) && count > 0) runs += last + " x" + count + ", ";
				count = frame.equals(last) ? count + 1 : 1;
				last = frame;
			}
			// No bytes gives an empty string rather than " x0".
			return count == 0 ? "" : runs + last + " x" + count;
		}
	}

	/**
	 * When recognizer is true, a ResolveInfo is registered for ACTION_RECOGNIZE_SPEECH so the
	 * package manager reports a handler. Otherwise none exists, which disables Speak.
	 */
	static MainActivity launch(boolean recognizer) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		if (recognizer) {
			ResolveInfo standIn = new ResolveInfo();
			standIn.activityInfo = new ActivityInfo();
			standIn.activityInfo.packageName = standIn.activityInfo.name = "speech.standin";
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), standIn);
		}
		return (MainActivity) start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	static Activity start(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the returned activity is ready for clicks.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	static IntentForResult pickConnect(MainActivity main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The tests treat the item with id 0 as Connect, since it leads to discovery.
		main.onOptionsItemSelected(menu.findItem(0));
		return shadowOf(main).getNextStartedActivityForResult();
	}

	static Intent said(String phrase) {
		// putStringArrayListExtra needs an ArrayList, which List.of does not give, so the phrase
		// is copied into one.
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(phrase)));
	}

	/**
	 * Counts the toasts already printed, so show prints only those added since the last call.
	 */
	private int toasts;

	@Test
	public void start() throws Exception {
		MainActivity main = launch(true);
		show(main, "launched " + main.getLocalClassName());
		String mac = System.getProperty("mac");
		Robot robot = null;
		if (mac != null) {
			IntentForResult pick = pickConnect(main);
			show(main, "picked Connect, request " + pick.requestCode);
			Activity screen = start(pick.intent);
			EditText field = screen.findViewById(cotsbots.devicedescovery.R.id.editText1);
			field.setText(mac);
			screen.findViewById(cotsbots.devicedescovery.R.id.buttonNewMAC).performClick();
			// The screen finishes only when select accepted the MAC. The Robot is made before
			// delivering the result so it drains from the first write.
			if (screen.isFinishing()) {
				robot = new Robot(mac);
				// receiveResult carries the request code of pick.intent into MainActivity's
				// onActivityResult.
				shadowOf(main).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				System.out.println("discovery returned " + mac + ", link up: " + robot.socket.isConnected());
			} else {
				System.out.println("discovery screen stays, MAC hint: " + field.getHint());
			}
		}
		// With no property the split yields one empty item, and empty items are skipped just
		// below, as are those from ",,".
		for (String phrase : System.getProperty("say", "").split(",")) {
			if (phrase.isEmpty()) continue;
			main.findViewById(R.id.btSpeak).performClick();
			IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
			shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, said(phrase));
			show(main, "pressed Speak (request " + ask.requestCode + "), recognizer said \"" + phrase + "\"");
			if (robot != null) {
				System.out.println("  robot received: " + robot.frames());
				// frames() is read first, so the next print shows only what moveServoBot wrote.
				main.moveServoBot();
				System.out.println("  moveServoBot sent: " + robot.frames());
			}
		}
	}

	private void show(MainActivity main, String step) {
		Button speak = main.findViewById(R.id.btSpeak);
		System.out.println(step + "\n  textView1: \"" + ((TextView) main.findViewById(R.id.textView1)).getText()
				+ "\", Speak: \"" + speak.getText() + "\" " + (speak.isEnabled() ? "enabled" : "disabled"));
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Empties the queue of started activities, such as a web search, so each one is printed
		// once.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
			System.out.println("  started: " + started.getAction() + " " + started.getComponent() + " " + started.getExtras());
		}
	}
}

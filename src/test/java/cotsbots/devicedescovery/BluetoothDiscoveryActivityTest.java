/*
 * Robolectric tests for each way the discovery screen ends: tapping a bonded device, tapping a
 * scanned device, typing an address, and pressing Cancel. Each test opens a fresh screen, drives
 * its views, and reads the finish state and result from the activity's shadow.
 */
package cotsbots.devicedescovery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoveryActivityTest {

	private static final String MAC = "00:11:22:33:AA:BB";

	/**
	 * The tests configure this adapter's shadow before open(), because onCreate reads it.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private Activity screen;

	private void open() {
		screen = Robolectric.setupActivity(BluetoothDiscoveryActivity.class);
	}

	private void tap(int listId, int row) {
		ListView list = screen.findViewById(listId);
		// The row view is built from the adapter and passed in, because the click handler reads
		// its text from that view.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	private void assertMacReturned() {
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(MAC, shadowOf(screen).getResultIntent().getStringExtra("deviceAddress"));
	}

	@Test
	public void tappedPairedDeviceIsReturned() {
		// The bonded set must be in place before open(), since onCreate reads it only once.
		shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(MAC)));
		open();
		tap(R.id.paired_devices, 0);
		assertMacReturned();
	}

	@Test
	public void scanListsFoundDevices() {
		open();
		screen.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		// The finished broadcast goes first, so the placeholder takes row 0 and the found device
		// lands at row 1.
		screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(MAC)));
		// Running the main looper delivers both queued broadcasts before the list is checked.
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.none_found), ((ListView) screen.findViewById(R.id.new_devices)).getItemAtPosition(0));
		tap(R.id.new_devices, 1);
		assertMacReturned();
	}

	@Test
	public void typedMacIsReturnedOnlyWhenValid() {
		open();
		EditText field = screen.findViewById(R.id.editText1);
		// An address that is too short must leave the screen open and swap the field's hint.
		field.setText("00:11:22");
		screen.findViewById(R.id.buttonNewMAC).performClick();
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.macAddressHintError), field.getHint());
		field.setText(MAC);
		screen.findViewById(R.id.buttonNewMAC).performClick();
		assertMacReturned();
	}

	@Test
	public void cancelReturnsCanceled() {
		open();
		screen.findViewById(R.id.button_cancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}

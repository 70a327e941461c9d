/*
 * Shows two lists of Bluetooth devices, bonded ones and ones found by a scan, plus a field for a
 * typed address. Every choice goes through select, which returns the address as the activity
 * result only if it is a valid Bluetooth address. onCreate fills the paired list once and wires
 * the buttons. It then registers a receiver that appends scan results to the second list.
 * onDestroy stops any scan and unregisters that receiver.
 */
package cotsbots.devicedescovery;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/** Lists paired and discovered devices, or takes a typed MAC, and returns it as "deviceAddress". */
public class BluetoothDiscoveryActivity extends Activity {

	private BluetoothAdapter adapter;
	private ArrayAdapter<String> newDevices;
	private EditText macField;

	/**
	 * Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED are registered, so the else branch runs
	 * exactly when a scan ends.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				newDevices.add(row(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
			} else {
				setTitle(R.string.select_device);
				// Tapping this placeholder passes its whole text to select, because it has no
				// newline and lastIndexOf returns -1. select rejects it and shows the error hint.
				if (newDevices.isEmpty()) newDevices.add(getString(R.string.none_found));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Leaving by Cancel, Back or a destroyed activity reports RESULT_CANCELED; only select
		// replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		adapter = BluetoothAdapter.getDefaultAdapter();
		macField = findViewById(R.id.editText1);
		findViewById(R.id.buttonNewMAC).setOnClickListener(v -> select(macField.getText().toString()));
		findViewById(R.id.button_cancel).setOnClickListener(v -> finish());
		findViewById(R.id.button_scan).setOnClickListener(v -> {
			setTitle(R.string.scanning);
			findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
			// Cancelling first restarts a scan that is already running instead of layering a
			// second one.
			adapter.cancelDiscovery();
			adapter.startDiscovery();
		});

		ArrayAdapter<String> paired = list(R.id.paired_devices);
		for (BluetoothDevice device : adapter.getBondedDevices()) paired.add(row(device));
		if (paired.isEmpty()) paired.add(getString(R.string.none_paired));
		// This must be assigned before registerReceiver below, because the receiver writes to it.
		newDevices = list(R.id.new_devices);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
	}

	private ArrayAdapter<String> list(int id) {
		ArrayAdapter<String> devices = new ArrayAdapter<>(this, R.layout.device_name);
		ListView list = findViewById(id);
		list.setAdapter(devices);
		// the address is the last line of a row
		list.setOnItemClickListener((parent, row, position, rowId) -> {
			String text = ((TextView) row).getText().toString();
			// "Robot\n00:11:22:33:AA:BB" gives index 5, so substring(6) is the address.
			select(text.substring(text.lastIndexOf('\n') + 1));
		});
		return devices;
	}

	private static String row(BluetoothDevice device) {
		// A device without a name gives "null" on the first line. The address stays the last line,
		// which the click handler needs.
		return device.getName() + "\n" + device.getAddress();
	}

	private void select(String address) {
		// A short input such as "00:11:22" fails this check, so the screen stays open.
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			setResult(RESULT_OK, new Intent().putExtra("deviceAddress", address));
			finish();
		} else {
			macField.setText("");
			macField.setHint(R.string.macAddressHintError);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}

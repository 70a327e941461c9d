package cotsbots.graduate.robotcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Drives the robot over a Bluetooth serial link. Each command is a frame of two bytes, steering then
 * speed, each 0.0-1.0 scaled to 0-255 (0.5 is neutral: steer 0 left, 1 right; speed 0 reverse, 1 forward).
 */
public class CotsBotsRobotController {

	public enum SteeringType { SERVO }

	/**
	 * Well-known Serial Port Profile UUID.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private OutputStream link;

	/**
	 * If connect() throws, link stays null and every command is dropped.
	 */
	public CotsBotsRobotController(String macAddress) {
		try {
			BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
					.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			link = socket.getOutputStream();
		} catch (IOException e) {
			// no link: the controller stays unconnected
		}
	}

	public boolean isConnected() { return link != null; }

	public void stop() { send(0.5, 0.5); }

	public void driveForward() { send(0.5, 1.0); }

	public void driveBackward() { send(0.5, 0.0); }

	public void turnLeftForward() { send(0.0, 1.0); }

	public void turnLeftBackward() { send(0.0, 0.0); }

	public void turnRightForward() { send(1.0, 1.0); }

	public void turnRightBackward() { send(1.0, 0.0); }

	public void driveVehicle(double steer, double speed, SteeringType type) { send(steer, speed); }

	private void send(double steer, double speed) {
		if (link == null) return;
		try {
			// 0.5 × 255 = 127.5 rounds to 128 (neutral). The cast keeps the low 8 bits, so 1.0
			// sends 255 as byte -1.
			link.write(new byte[] {(byte) Math.round(steer * 255), (byte) Math.round(speed * 255)});
		} catch (IOException e) {
			// After one failed write, isConnected() turns false and later commands do nothing.
			link = null;
		}
	}
}

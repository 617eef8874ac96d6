/*
 * Reports Bluetooth as active only when a default adapter exists and is on or turning on; a
 * missing adapter, off, turning off or any other state gives false, and each outcome is logged.
 */
package de.caltalin.smstalk.libs.util;

import android.bluetooth.BluetoothAdapter;

import de.caltalin.smstalk.libs.SmsTalkSettings;

public class BtUtils {
	public static boolean isBluetoothActive() {
		SmsTalkSettings.logInfo("SMS Talk BTUtils", "Getting BT Adapter");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter(); // BT supported?
		if (btAdapter == null) {
			SmsTalkSettings.logInfo("SMS Talk BTUtils", "BT not supported");
			return false;
		}

		// BT active?
		int btState = btAdapter.getState();
		if(btState == BluetoothAdapter.STATE_OFF || btState == BluetoothAdapter.STATE_TURNING_OFF) {
			SmsTalkSettings.logInfo("SMS Talk BTUtils", "BT State: Not active");
			return false;
		} else if(btState == BluetoothAdapter.STATE_ON || btState == BluetoothAdapter.STATE_TURNING_ON) {
			SmsTalkSettings.logInfo("SMS Talk BTUtils", "BT State: Active");
			return true;
		} else {
			SmsTalkSettings.logInfo("SMS Talk BTUtils", "BT State: Unknown");
			return false;
		}	
	}
}

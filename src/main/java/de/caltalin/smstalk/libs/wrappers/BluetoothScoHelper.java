/*
 * Resolves the headset's virtual-voice-call SCO methods by reflection once, at class load, and
 * wraps them so callers can start and stop SCO audio to a connected headset. The constructor
 * requests a headset profile proxy, which Android delivers later to the given listener. The
 * BluetoothHeadset passed to the other methods comes from that listener, and closeProfile releases
 * it.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;

public class BluetoothScoHelper {

	private static final Class<?> bluetoothDeviceClass = ReflectionHelper
			.loadClass("android.bluetooth.BluetoothDevice");
	private static final Class<?> bluetoothHeadsetClass = ReflectionHelper
			.loadClass("android.bluetooth.BluetoothHeadset");

	/**
	 * Each lookup yields null when the class or method can't be found, so the wrappers below then
	 * return false instead of throwing.
	 */
	private static final Method startScoMethod = ReflectionHelper.findMethod(bluetoothHeadsetClass,
			"startScoUsingVirtualVoiceCall", bluetoothDeviceClass);
	private static final Method stopScoMethod = ReflectionHelper.findMethod(bluetoothHeadsetClass,
			"stopScoUsingVirtualVoiceCall", bluetoothDeviceClass);

	private static final Method isAudioConnectedMethod = ReflectionHelper.findMethod(
			bluetoothHeadsetClass, "isAudioConnected", bluetoothDeviceClass);

	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Throws IllegalStateException when there is no adapter, Bluetooth is off, or the proxy
	 * request is refused. On success the proxy arrives later through
	 * serviceListener.onServiceConnected.
	 */
	public BluetoothScoHelper(final Context context, final BluetoothProfile.ServiceListener serviceListener) {
		if (adapter == null || !adapter.isEnabled()) {
			throw new IllegalStateException("Bluetooth not supported or not enabled");
		}

		if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
			throw new IllegalStateException("Could not get Profile Proxy");
		}
	}

	/**
	 * Returns the first entry of the connected list, or null when no device is connected.
	 */
	public BluetoothDevice getFirstConnectedDevice(final BluetoothHeadset headset) {
		for (final BluetoothDevice device : headset.getConnectedDevices()) {
			return device;
		}
		return null;
	}

	/**
	 * Yields false when the reflected method is missing or the invocation throws, because false is
	 * passed as the default.
	 */
	public boolean startSco(final BluetoothHeadset headset, final BluetoothDevice device) {
		return (Boolean) ReflectionHelper.invokeMethod(headset, false, startScoMethod, device);
	}

	public boolean stopSco(final BluetoothHeadset headset, final BluetoothDevice device) {
		return (Boolean) ReflectionHelper.invokeMethod(headset, false, stopScoMethod, device);
	}

	/**
	 * Any exception from releasing the proxy is printed and swallowed, so this call does not
	 * propagate errors during teardown.
	 */
	public void closeProfile(final BluetoothProfile bluetoothProfile) {
		try {
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothProfile);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
}

package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Asks a device to bond through its class's createBond method.
 */
public class BondHelper {
	/**
	 * True when the device started bonding.
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		return (Boolean) createBond.invoke(device);
	}
}

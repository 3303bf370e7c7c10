package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Locale;

public class Net {

	/**
	 * Get the hardware MAC address of this device
	 */
	public static String getMACAddress(Context context){
		String address = null;
		WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifimanager.getConnectionInfo();
		address = wifiInfo.getMacAddress();
		// Newer platforms hide the real address behind a fixed placeholder.
		if(address != null && address.length()>0 && !"02:00:00:00:00:00".equals(address)){
			return address.toLowerCase(Locale.US);
		}
		// Fall back to looking up known interfaces by name
		String[] names = {"wlan0", "eth0", "dummy0"}; // order matters
		for(String name : names){
			address = getMACAddress(name);
			if(address != null && address.length()>0){
				break;
			}
		}
		if(address != null && address.length()>0){
			return address.toLowerCase(Locale.US);

		}
		return null;
	}

	/**
	 * Get address for a given interface name
	 */
	@SuppressLint("NewApi")
	private static String getMACAddress(String name) {
		name = name.toLowerCase(Locale.US);
		try {

			NetworkInterface networkInterface = NetworkInterface.getByName(name);
			if(networkInterface==null){
				return null;
			}
			byte[] mac = networkInterface.getHardwareAddress();
			return parseMACBytes(mac);

		} catch (Exception ignored) {
			return null;
		}

	}

	/**
	 * Make the bytes human friendly
	 */
	private static String parseMACBytes(byte[] mac){
		if(mac == null){
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// Each byte becomes two uppercase hex digits plus ':', e.g. {0x0A, 0xFF} gives "0A:FF"
		// after the trailing colon is removed.
		for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
		if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
		String ret = buf.toString();
		// An empty hardware address gives null rather than "".
		if(ret.length()<=0){
			ret = null;
		}
		return ret;
	}
}

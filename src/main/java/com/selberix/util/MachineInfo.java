package com.selberix.util;

import java.net.InetAddress;

/**
 * Facts about this client machine and process that are sent to the server at connect.
 */
public class MachineInfo {

	public static String getUserName() {
		return System.getProperty("user.name", "");
	}

	public static String getMachineName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return "";
		}
	}

	/** The program this driver runs in: the command of this process, else "java". */
	public static String getExeName() {
		return ProcessHandle.current().info().command().orElse("java");
	}

	public static String getOSInfo() {
		return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
	}
}

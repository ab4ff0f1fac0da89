/*
 * Holds the constants for reaching the home package's service and builds the message that asks it
 * to show a package. The message has MSG_SHOW_PACKAGE as its what and carries the package name
 * under "pkg".
 */
package com.mirino.utils;

import android.os.Bundle;
import android.os.Message;

// The home app's silent install service
public class S2PHelper {
	public static final String PACKAGE = "com.mirino.gamepophome";
	public static final String START_SILENT_INSTALL_SERVICE = PACKAGE + ".START_SILENT_INSTALL_SERVICE";
	public static final int MSG_SHOW_PACKAGE = 2;

	public static Message getPackageShowMessage(String pkg) {
		// No target handler is set, so the caller must send the message through a Messenger.
		Message msg = Message.obtain(null, MSG_SHOW_PACKAGE);
		Bundle data = new Bundle();
		data.putString("pkg", pkg);
		msg.setData(data);
		return msg;
	}
}

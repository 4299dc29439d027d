/*
 * Stand-in (stubs/): PushService del SDK de Parse. Las versiones servidas ya no tienen subscribe ni
 * setDefaultPushCallback y el servidor de push no existe: guarda los canales y nada más.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		ParseInstallation.getCurrentInstallation().canales.add(channel);
	}
}

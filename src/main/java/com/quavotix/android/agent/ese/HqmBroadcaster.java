/*
 * Wraps check data in a JSON fragment and broadcasts it with fixed extras to receivers holding the
 * HQM notification permission. The feature, type and payload fields are static and shared by every
 * call.
 */
package com.quavotix.android.agent.ese;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;

public class HqmBroadcaster {
	private static String feature = "ESES";
	private static String payload;
	private static String type = "ESES";

	public static void sendHqmBroadcast(Context ctx, int version, String fnvmData, String eData, int requestType) {
		if (eData == null || eData.isEmpty()) {
			Log.e("SKMSAgent", "no data to send");
			return;
		}
		switch (requestType) {
			// Type 1 keeps the feature left by the previous call, which starts as "ESES". Types
			// other than 1, 2 or 3 are logged and dropped.
			case 1:
			default:
				if (requestType != 1) {
					Log.e("SKMSAgent", "Wrong requestType, do nothing");
					return;
				}
				break;
			case 2:
				feature = "ESEA";
				break;
			case 3:
				feature = "ESEM";
		}

		type = feature;
		DebugLog.log("HQM : " + feature + ", " + type);
		if (requestType == 3) {
			// An fnvm value of "AB" with data "CD" gives "FNVM":"AB","FRAM":"CD".
			payload = "\"FNVM\":\"" + fnvmData + "\",\"FRAM\":\"" + eData + "\"";
		} else {
			// Type 1 inserts the data unquoted, so it must itself be JSON, as in "ESES":{...}.
			// Type 2 quotes it, as in "ESEA":"3_OK".
			payload = "\"" + (requestType == 1 ? type + "\":" + eData : type + "\":\"" + eData + "\"");
		}

		// Drops any payload not ending in a quote or a brace, such as an unquoted "0" from type 1.
		if ((!payload.endsWith("\"")) && (!payload.endsWith("}"))) {
			Log.e("SKMSAgent", "wrong JSON format data");
			return;
		}
		Intent intent = new Intent("com.samsung.context.hqmbigdata.intent");
		intent.putExtra("Type", version);
		intent.putExtra("Id", "NFC");
		intent.putExtra("Ver", "0.1");
		intent.putExtra("Feature", feature);
		intent.putExtra("HitType", "sm");
		intent.putExtra("MFG", "sec");
		intent.putExtra("BDataSet", payload);
		intent.putExtra("appID", "com.quavotix.android.agent");
		ctx.sendBroadcast(intent, "com.samsung.permission.HQM_NOTIFICATION_PERMISSION");

		payload = null;
	}
}

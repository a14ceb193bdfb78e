package cn.sharesdk.unity3d;

import android.util.Log;

public class ShareSDKLog {
	private static final String TAG = "ShareSDK";

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}

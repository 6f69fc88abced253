// Stand-in for Unity's player (not Unity itself): it only logs what the game's scripts would
// receive, under the tag "Unity", so runs and tests can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("Unity", gameObject + "." + method + "(" + message + ")");
	}
}

// Stand-in for Unity's native player activity: a plain Activity that loads no native library and,
// as the player does, becomes UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		UnityPlayer.currentActivity = this;
	}
}

/*
 * Native-activity variant of the Unity player. Each activity result goes first to Unity and then
 * to UnityAdapter.onActivityResult, so results reach the client or its stash whichever player
 * activity is running. The separator line in onCreate is logged whatever _verbose holds.
 */
package co.prilanex.android.unityadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

public class CpUnityPlayerNativeActivity extends UnityPlayerNativeActivity 
{
	static final String TAG = "CpUnityPlayerNativeActivity";

	private boolean _verbose = true;

	private void LogD(String TAG, String message)
	{
		if(_verbose)
		{
			Log.d(TAG, message);
		}
	}
	
	@Override
	protected void onCreate(Bundle state) 
	{
		Log.d(TAG, "================================================================");
		super.onCreate(state);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		UnityAdapter.onActivityResult(requestCode, resultCode, data);
	}

	public static void Launch(Activity activity) 
	{
		Intent intent = new Intent(activity, CpUnityPlayerNativeActivity.class);

		activity.startActivity(intent);
	}
}

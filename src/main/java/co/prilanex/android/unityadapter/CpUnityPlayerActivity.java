/*
 * Unity's standard player activity, with one addition. After Unity's own handling, each activity
 * result also goes to the static UnityAdapter.onActivityResult, which forwards it to the client or
 * stashes it until an adapter exists. Launch starts this activity from another activity.
 */
package co.prilanex.android.unityadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class CpUnityPlayerActivity extends UnityPlayerActivity 
{
	static final String TAG = "CpUnityPlayerActivity";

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
		Intent intent = new Intent(activity, CpUnityPlayerActivity.class);

		activity.startActivity(intent);
	}
}

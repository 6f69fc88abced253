/*
 * Picks the player activity by OS level: the native variant on Gingerbread (API 9) and later, the
 * plain one before that. It starts that activity with no transition animation, copying any extras
 * it was launched with. It then finishes, so Back from the player does not return to it.
 */
package co.prilanex.android.unityadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class CpUnityPlayerProxyActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		boolean runsOnGB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

		Intent intent = new Intent(this, runsOnGB ? CpUnityPlayerNativeActivity.class : CpUnityPlayerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// A launch from a notification carries the match to the player activity.
		if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
		startActivity(intent);

		finish();		
	}

	public static void Launch(Activity activity) 
	{
		Intent intent = new Intent(activity, CpUnityPlayerProxyActivity.class);

		activity.startActivity(intent);
	}
}

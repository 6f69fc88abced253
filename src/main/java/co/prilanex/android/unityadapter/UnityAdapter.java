/*
 * Builds the client from the host app's manifest meta-data and then works in two directions. Calls
 * from Unity are forwarded one-for-one to the client, and client events become Unity messages. The
 * client is a static field, so activity results arriving through the static onActivityResult can
 * wait in a static stash before any adapter exists. The constructor replays them in arrival order
 * once the client is built. Game results are handed over in two steps: onGameResult stores them
 * and sends the count, and Unity then pulls each score by index.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import co.prilanex.android.client.Prilanex;
import co.prilanex.android.client.Prilanex.GameInfo;
import co.prilanex.android.client.Prilanex.PlayerScore;
import co.prilanex.android.client.EventsListener;
import co.prilanex.android.client.Extension;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge between the Prilanex client and Unity; events are sent to a named Unity object with the
 * arguments joined into one space-separated string.
 */
public class UnityAdapter implements EventsListener
{
	static final String TAG = "PrilaNexAdapter";

	private static final String META_DATA_GAME_ID = "co.prilanex.GAME_ID";
	private static final String META_DATA_GAME_SECRET = "co.prilanex.SECRET";
	private static final String META_DATA_TEST_MODE = "co.prilanex.TEST_MODE";
	private static final String META_DATA_LOG_ENABLED = "co.prilanex.LOG_ENABLED";
	private static final String META_DATA_NO_CASH = "co.prilanex.NO_CASH";
	private static final String META_DATA_ALTERNATIVE_RESULTS_DELIVERY = "co.prilanex.ALTERNATIVE_RESULTS_DELIVERY";
	private static final String META_DATA_NEXTPEER_GAME_KEY = "co.prilanex.NEXTPEER_GAME_KEY";
	private static final String META_DATA_SCORELOOP_SECRET = "co.prilanex.SCORELOOP_SECRET";
	
	private boolean _verbose = false;

	/**
	 * Because this field is static, the wrapper methods of every instance use the client built by
	 * the most recently constructed adapter.
	 */
	private static Prilanex _client;

	private String _callbackObjName;
	
	private static class StashedActivityResult
	{
		int requestCode;
		int resultCode;
		Intent data;
		
		StashedActivityResult(int requestCode, int resultCode, Intent data)
		{
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
		
	}
	
	/**
	 * Null whenever nothing is waiting. It is created by the first result that arrives without a
	 * client and set back to null after replay.
	 */
	private static List<StashedActivityResult> _stash;
	
	
	/**
	 * Synchronized on the class, the same lock the constructor holds during replay. This keeps a
	 * result from being added to the stash while the stash is being iterated.
	 */
	public static synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(_client == null)
		{
			// If we reach here, it means Unity Adapter was not (yet) created and bound

			if(_stash == null)
			{
				_stash = new ArrayList<StashedActivityResult>();
			}
			
			Log.d(TAG, "Stashing activity result " + requestCode + " -> " + resultCode);
			_stash.add(new StashedActivityResult(requestCode, resultCode, data));
		}
		else
		{
			Log.d(TAG, "Delivering activity result to client " + requestCode + " -> " + resultCode);
			_client.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	public UnityAdapter(String callbackObjName, boolean verbose)
	{
		// Debug logging needs both the caller's flag and the LOG_ENABLED meta-data, which counts
		// as true when absent.
		_verbose = verbose && getBooleanMeta(META_DATA_LOG_ENABLED, "Log Enabled", true);

		String gameId = getStringMeta(META_DATA_GAME_ID, "GameId", "");
		String gameSecret = getStringMeta(META_DATA_GAME_SECRET, "GameSecret", "");
		// When keys are missing, test mode is on, cash play is off and normal result delivery is
		// used. A missing game id or secret becomes an empty string.
		boolean testMode = getBooleanMeta(META_DATA_TEST_MODE, "Test Mode", true);
		boolean noCash = getBooleanMeta(META_DATA_NO_CASH, "No Cash", true);
		boolean alternativeResultsDelivery = getBooleanMeta(META_DATA_ALTERNATIVE_RESULTS_DELIVERY, "Alternative Results Delivery", false);
		
		// Optional Extensions
		
		getStringMeta(META_DATA_NEXTPEER_GAME_KEY, "Nextpeer Game Key", "");
		getStringMeta(META_DATA_SCORELOOP_SECRET, "Scoreloop Secret", "");		
		
		ArrayList<Extension> extensions = new ArrayList<Extension>();
				
		// The meta-data reads above swallow any failure, including a missing current activity, and
		// return their defaults, so the client can be built from defaults alone.
		_client = new Prilanex(UnityPlayer.currentActivity, this, gameId, gameSecret, testMode, _verbose, extensions.toArray(new Extension[extensions.size()]), noCash, alternativeResultsDelivery);

		_callbackObjName = callbackObjName;

		LogD(TAG, "Created and bound to " + callbackObjName);
		
		// Unity's thread replays while the UI thread may stash a result: both hold the class lock.
		synchronized(UnityAdapter.class)
		{
			if(_stash != null)
			{
				// We have some stashed activity results.
				LogD(TAG, "Playing back " + _stash.size() + " items from activity results stash");
			
				for(StashedActivityResult r : _stash)
				{
					_client.onActivityResult(r.requestCode, r.resultCode, r.data);
				}
			
				_stash = null;
			}
			else
			{
				LogD(TAG, "Activity results stash is empty");
			}
		}
	}

	private void LogD(String TAG, String message)
	{
		if(_verbose)
		{
			Log.d(TAG, message);
		}
	}
	
	private boolean getBooleanMeta(String name, String displayName, boolean defaultValue)
	{
		boolean value = defaultValue;

		try
		{
			// ApplicationInfo.metaData is null when the manifest declares no meta-data.
			// containsKey then throws, and the catch returns the default, the same as for a
			// missing key.
			Bundle metaData = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;

			if (metaData.containsKey(name))
			{
				// Bundle.getBoolean returns false, not defaultValue, when the key holds a value of
				// another type.
				value = metaData.getBoolean(name);

				Log.d(TAG, displayName + ": " + value);
			}
		}
		catch (Exception ex)
		{
			LogD(TAG, "Failed to get " + displayName + ":\n" + ex);
		}

		return value;
	}

	private String getStringMeta(String name, String displayName, String defaultValue)
	{
		String value = defaultValue;

		try
		{
			Bundle metaData = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;

			if (metaData.containsKey(name))
			{
				// A purely numeric android:value in the manifest is stored as a number, so
				// getString returns null here instead of the default.
				value = metaData.getString(name);

				// Values may be secrets, so only their presence is logged
				Log.d(TAG, displayName + " found");
			}
		}
		catch (Exception ex)
		{
			LogD(TAG, "Failed to get " + displayName + ":\n" + ex);
		}

		return value;
	}


	public void setUserInfo(String firstName, String lastName, String username, String email, String dateOfBirth, String phoneNumber)
	{
		_client.setUserInfo(firstName, lastName, username, email, dateOfBirth, phoneNumber);
	}
	
	public void findGame()
	{
		_client.findGame();
	}
	
	public void startGame()
	{
		_client.startGame();
	}
	
	public boolean canProlongGame()
	{
		return _client.canProlongGame();
	}

	public void prolongGame()
	{
		_client.prolongGame();
	}
	
	public void forfeitGame()
	{
		_client.forfeitGame();
	}
	
	public void abandonGame()
	{
		_client.abandonGame();
	}
	
	public void forceAbandonGame()
	{
		_client.forceAbandonGame();
	}
	
	public void reportGameFinish(int score)
	{
		_client.reportGameFinish(score);
	}
	
	public void setBackgroundMode(boolean backgroundMode)
	{
		_client.setBackgroundMode(backgroundMode);
	}

	public void playAgain(boolean silent)
	{
		_client.playAgain(silent);
	}
	
	public void deposit()
	{
		_client.deposit();
	}
	
	public void viewLeaderboard()
	{
		_client.viewLeaderboard();
	}
	
	public void sendLog()
	{
		_client.sendLog();
	}
	
	public void onGameCreated(String matchId, String localPlayerName, int expectedOpponentsCount)
	{
		LogD(TAG, "onGameCreated");
		
    	// The player name goes last, so a name with spaces still parses if the receiver splits at
    	// most twice, e.g. "m7 1 Player One".
    	UnityPlayer.UnitySendMessage(_callbackObjName, "onGameCreated", matchId + " " + expectedOpponentsCount + " " + localPlayerName);
	}
	
	public void onGameJoined(String matchId, String opponentName)
	{
		LogD(TAG, "onGameJoined");		
		
    	UnityPlayer.UnitySendMessage(_callbackObjName, "onGameJoined", matchId + " " + opponentName);
	}
	
	public void onGameStarted(String matchId)
	{
		LogD(TAG, "onGameStarted");		
		
    	UnityPlayer.UnitySendMessage(_callbackObjName, "onGameStarted", matchId);
	}

	public void onGameFinished(String matchId)
	{
		LogD(TAG, "onGameFinished");		

		// A null id is reported to Unity as error code 1, rather than sending a finished message
		// with no id.
		if (matchId != null)
		{
			UnityPlayer.UnitySendMessage(_callbackObjName, "onGameFinished", matchId);
		}
		else
		{
			LogD(TAG, "ERROR! matchId is null");
			UnityPlayer.UnitySendMessage(_callbackObjName, "onError", "1");
		}
	}
	
	public void onGameResult(String matchId, GameInfo gameInfo, ArrayList<PlayerScore> playerScores)
	{
		LogD(TAG, "onGameResult");		

    	// Kept so Unity can read it back after the message, which carries only the match id and
    	// the number of scores, e.g. "m7 2" for two players.
    	_gameInfo = gameInfo;
    	_playerScores = playerScores; 

    	UnityPlayer.UnitySendMessage(_callbackObjName, "onGameResult", matchId + " " + playerScores.size());
	}
	
	public void onCanceled()
	{
		LogD(TAG, "onCanceled");		
		
    	UnityPlayer.UnitySendMessage(_callbackObjName, "onCanceled", "0");
	}
	
	public void onError(int errorCode)
	{
		LogD(TAG, "onError: " + errorCode);		
		
    	UnityPlayer.UnitySendMessage(_callbackObjName, "onError", "" + errorCode);
	}
	
	private GameInfo _gameInfo;
	private ArrayList<PlayerScore> _playerScores;
		
	public GameInfo getGameResultsGameInfo()
	{
		return _gameInfo;
	}
	
	/**
	 * Valid indexes run from 0 to one less than the count sent in onGameResult. A call before any
	 * result arrives fails because the list is still null, and an index outside the range throws.
	 */
	public PlayerScore getGameResultsPlayerScore(int playerIndex)
	{
		return _playerScores.get(playerIndex);
	}
}

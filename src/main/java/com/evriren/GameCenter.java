/*
 * Each request first checks isLoggedIn and returns false at once when no player is signed in.
 * Otherwise it starts an asynchronous Games call and returns true before any result exists. When
 * the result arrives, its callback copies the data into plain arrays, a plist string or a flag,
 * then queues the matching AMTRoot call through runInGameThread with the callbackAddress captured
 * at request time. Sign-in and the leaderboard and achievement screens start activities for
 * result. AMTActivity forwards every result to onActivityResult, which turns a sign-in result into
 * a status report and clears mUIVisible when a screen closes.
 */
package com.evriren;

import android.content.Intent;

import com.google.android.gms.games.Achievement;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/**
 * Runs Google Play Games for native code: sign-in, friends, achievements, leaderboards and saved
 * games. Each result goes to the callback address the engine gave, on the game thread. Calls
 * that need a signed-in player return false and send nothing while signed out.
 */
class GameCenter
{
	final static String TAG = "amtGC";

	/**
	 * onActivityResult acts only on these two codes and ignores every other result the activity
	 * forwards here.
	 */
	final static int RC_SIGN_IN = 9001;
	final static int RC_SERVICE_UI = 9002;

	/**
	 * Stays 0 until the engine sets it; each status report sends the value held at the moment of
	 * the change.
	 */
	int mLoggedInStatusCallbackAddress = 0;
	/**
	 * True from the start of a service screen until its activity result comes back.
	 */
	boolean mUIVisible = false;

	public void setLoggedInStatusCallbackAddress(int callbackAddress)
	{
		mLoggedInStatusCallbackAddress = callbackAddress;
	}

	public void login()
	{
		// Sign-in finishes in onActivityResult under RC_SIGN_IN, not here.
		AMTActivity.get().startActivityForResult(Games.getSignInIntent(), RC_SIGN_IN);
	}

	public void logout()
	{
		Games.signOut();
		// Reported at once, since signing out starts no screen and no result will come back.
		onLoggedInStatusChanged();
	}

	public boolean isLoggedIn()
	{
		// Signed in means a current player exists; every guard below depends on this.
		return Games.getCurrentPlayer() != null;
	}

	public boolean isSupported()
	{
		return Games.isSupported(AMTActivity.get());
	}

	public String getPlayerName()
	{
		return isLoggedIn() ? Games.getCurrentPlayer().getDisplayName() : "";
	}

	public String getPlayerId()
	{
		return isLoggedIn() ? Games.getCurrentPlayer().getPlayerId() : "";
	}

	public boolean isUIVisible()
	{
		return mUIVisible;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_SIGN_IN)
		{
			// Status is reported whether sign-in succeeded or was cancelled; the engine receives
			// isLoggedIn's answer, not the result code.
			Player player = Games.onSignInResult(resultCode);
			AMTActivity.log(TAG, "Sign-in finished, player: " + (player != null ? player.getPlayerId() : "none"));
			onLoggedInStatusChanged();
		}
		else if (requestCode == RC_SERVICE_UI)
		{
			mUIVisible = false;
		}
	}

	private void onLoggedInStatusChanged()
	{
		// State is read on the calling thread and captured, so the game thread gets the values as
		// they were at the change, even if they change before it runs.
		final boolean loggedIn = isLoggedIn();
		final boolean supported = isSupported();
		final int callbackAddress = mLoggedInStatusCallbackAddress;
		runInGameThread(new Runnable()
		{
			public void run()
			{
				AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, supported, callbackAddress);
			}
		});
	}

	public boolean requestFriends(final int callbackAddress)
	{
		if (!isLoggedIn())
		{
			return false;
		}
		Games.loadFriends(new Games.ResultCallback<List<Player>>()
		{
			public void onResult(List<Player> friends)
			{
				List<Object> friendsList = new ArrayList<Object>();
				// A null list is treated as empty, so the engine still gets a plist holding an
				// empty array. Two friends give an array of two dictionaries, each with id and
				// name keys.
				for (int i = 0; friends != null && i < friends.size(); ++i)
				{
					Map<String, Object> friend = new HashMap<String, Object>();
					friend.put("id", friends.get(i).getPlayerId());
					friend.put("name", friends.get(i).getDisplayName());
					friendsList.add(friend);
				}
				final String friendsStr = Plist.toPlist(friendsList);
				runInGameThread(new Runnable()
				{
					public void run()
					{
						AMTRoot.onGameCenterGetFriendsComplete(friendsStr, callbackAddress);
					}
				});
			}
		});
		return true;
	}

	public boolean loadAchievements(final int callbackAddress)
	{
		if (!isLoggedIn())
		{
			return false;
		}
		Games.loadAchievements(new Games.ResultCallback<List<Achievement>>()
		{
			public void onResult(List<Achievement> achievements)
			{
				// A null list means failure: success is false and all six arrays have length 0.
				// Otherwise the arrays are parallel, with entry i of each describing the same
				// achievement.
				final boolean success = achievements != null;
				final int count = success ? achievements.size() : 0;
				final String[] ids = new String[count];
				final String[] titles = new String[count];
				final String[] descriptions = new String[count];
				final double[] progress = new double[count];
				final boolean[] hidden = new boolean[count];
				final boolean[] unlocked = new boolean[count];
				for (int i = 0; i < count; ++i)
				{
					Achievement achievement = achievements.get(i);
					ids[i] = achievement.getAchievementId();
					titles[i] = achievement.getName();
					descriptions[i] = achievement.getDescription();
					progress[i] = achievement.getProgress();
					hidden[i] = achievement.isHidden();
					unlocked[i] = achievement.isUnlocked();
				}
				runInGameThread(new Runnable()
				{
					public void run()
					{
						AMTRoot.onGameCenterLoadAchievementsComplete(success, ids, titles, descriptions, progress, hidden, unlocked, callbackAddress);
					}
				});
			}
		});
		return true;
	}

	/** progress is in percent; 100 unlocks the achievement. */
	public boolean updateAchievementProgress(final String achievementId, double progress, final int callbackAddress)
	{
		if (!isLoggedIn())
		{
			return false;
		}
		Games.setAchievementProgress(achievementId, progress, new Games.ResultCallback<Achievement>()
		{
			public void onResult(final Achievement achievement)
			{
				runInGameThread(new Runnable()
				{
					public void run()
					{
						// Success means a non-null achievement, and the id is sent back so the
						// engine can tell which update finished.
						AMTRoot.onGameCenterAchievementUpdated(achievement != null, achievementId, callbackAddress);
					}
				});
			}
		});
		return true;
	}

	public boolean submitScoreToLeaderboard(long score, String leaderboardId)
	{
		if (!isLoggedIn())
		{
			return false;
		}
		// No callback is attached, so true only means the score was handed to Games.
		Games.submitScore(leaderboardId, score);
		return true;
	}

	/** An empty id shows all leaderboards. */
	public boolean showLeaderboardsUI(String leaderboardId)
	{
		// The && stops at a signed-out player, so no screen starts and mUIVisible keeps its value.
		return isLoggedIn() && showServiceUI(Games.getLeaderboardIntent(leaderboardId));
	}

	public boolean showAchievementsUI()
	{
		return isLoggedIn() && showServiceUI(Games.getAchievementsIntent());
	}

	private boolean showServiceUI(Intent intent)
	{
		// Set before the screen starts, so isUIVisible is true at once; only an RC_SERVICE_UI
		// result clears it.
		mUIVisible = true;
		AMTActivity.get().startActivityForResult(intent, RC_SERVICE_UI);
		return true;
	}

	public boolean saveData(byte[] data, String saveName, final int callbackAddress)
	{
		if (!isLoggedIn())
		{
			return false;
		}
		Games.saveSnapshot(saveName, data, new Games.ResultCallback<Boolean>()
		{
			public void onResult(final Boolean success)
			{
				runInGameThread(new Runnable()
				{
					public void run()
					{
						// The empty string fills the second argument, and the success flag is
						// passed on as the callback received it.
						AMTRoot.onGameCenterSaveGameFinished(success, "", callbackAddress);
					}
				});
			}
		});
		return true;
	}

	/** A missing save reaches the engine as null data. */
	public boolean loadData(String saveName, final int callbackAddress)
	{
		if (!isLoggedIn())
		{
			return false;
		}
		Games.loadSnapshot(saveName, new Games.ResultCallback<byte[]>()
		{
			public void onResult(final byte[] data)
			{
				runInGameThread(new Runnable()
				{
					public void run()
					{
						AMTRoot.onGameCenterLoadGameFinished(data, "", callbackAddress);
					}
				});
			}
		});
		return true;
	}

	private static void runInGameThread(Runnable runnable)
	{
		AMTActivity activity = AMTActivity.get();
		// After onDestroy clears the activity, results are dropped instead of queued, so callbacks
		// that arrive late do nothing.
		if (activity != null)
		{
			activity.runInGameThread(runnable);
		}
	}
}

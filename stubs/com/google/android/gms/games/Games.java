/*
 * Stand-in for Google Play Games and its service, held in memory: the player, friends,
 * achievements, leaderboard scores and saved games. Nobody is signed in until a test's own call
 * sets the player and the sign-in screen's activity result comes back. Loads and saves answer
 * after the call returns, on the main looper.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Games
{
    /** Gets the answer of a load or save; a failed one gets null. */
    public interface ResultCallback<T>
    {
        void onResult(T result);
    }

    private static Player msAccountPlayer;
    private static Player msCurrentPlayer;
    private static final List<Player> msFriends = new ArrayList<Player>();
    private static final Map<String, Achievement> msAchievements = new LinkedHashMap<String, Achievement>();
    private static final Map<String, Long> msScores = new HashMap<String, Long>();
    private static final Map<String, byte[]> msSnapshots = new HashMap<String, byte[]>();

    public static boolean isSupported(Context context)
    {
        return true;
    }

    public static Intent getSignInIntent()
    {
        return new Intent("com.google.android.gms.games.SIGN_IN");
    }

    /** Ends the sign-in screen: its OK signs in the account's player, if there is one. */
    public static Player onSignInResult(int resultCode)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            msCurrentPlayer = msAccountPlayer;
        }
        return msCurrentPlayer;
    }

    public static void signOut()
    {
        msCurrentPlayer = null;
    }

    public static Player getCurrentPlayer()
    {
        return msCurrentPlayer;
    }

    public static void loadFriends(ResultCallback<List<Player>> callback)
    {
        post(callback, msCurrentPlayer == null ? null : new ArrayList<Player>(msFriends));
    }

    public static void loadAchievements(ResultCallback<List<Achievement>> callback)
    {
        post(callback, msCurrentPlayer == null ? null : new ArrayList<Achievement>(msAchievements.values()));
    }

    /** Sets an achievement's progress in percent, never lowering it; 100 unlocks it. */
    public static void setAchievementProgress(String id, double percent, ResultCallback<Achievement> callback)
    {
        Achievement achievement = msCurrentPlayer == null ? null : msAchievements.get(id);
        if (achievement != null && percent > achievement.getProgress())
        {
            achievement.mProgress = Math.min(percent, 100.0);
            achievement.mUnlocked = achievement.mProgress >= 100.0;
            achievement.mHidden &= !achievement.mUnlocked;
        }
        post(callback, achievement);
    }

    public static void submitScore(String leaderboardId, long score)
    {
        Long best = msScores.get(leaderboardId);
        // Only a higher score replaces the best here, while Play Games leaderboards can also rank
        // lower scores as better.
        if (msCurrentPlayer != null && (best == null || score > best))
        {
            msScores.put(leaderboardId, score);
        }
    }

    /** The screen of one leaderboard, or of all when the id is empty. */
    public static Intent getLeaderboardIntent(String leaderboardId)
    {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS").putExtra("leaderboardId", leaderboardId);
    }

    public static Intent getAchievementsIntent()
    {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public static void saveSnapshot(String name, byte[] data, ResultCallback<Boolean> callback)
    {
        if (msCurrentPlayer != null)
        {
            msSnapshots.put(name, data.clone());
        }
        post(callback, msCurrentPlayer != null);
    }

    /** Answers null when there is no save of that name. */
    public static void loadSnapshot(String name, ResultCallback<byte[]> callback)
    {
        byte[] data = msCurrentPlayer == null ? null : msSnapshots.get(name);
        post(callback, data == null ? null : data.clone());
    }

    /** A test's call: the player whom the sign-in screen signs in. */
    public static void setAccountPlayer(Player player)
    {
        msAccountPlayer = player;
    }

    public static void addFriend(Player friend)
    {
        msFriends.add(friend);
    }

    public static void addAchievement(String id, String name, String description, boolean hidden)
    {
        msAchievements.put(id, new Achievement(id, name, description, hidden));
    }

    public static Long getScore(String leaderboardId)
    {
        return msScores.get(leaderboardId);
    }

    public static void reset()
    {
        msAccountPlayer = null;
        msCurrentPlayer = null;
        msFriends.clear();
        msAchievements.clear();
        msScores.clear();
        msSnapshots.clear();
    }

    private static <T> void post(final ResultCallback<T> callback, final T result)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.onResult(result);
            }
        });
    }
}

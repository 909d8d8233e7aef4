/*
 * Exercises the engine's Game Center bridge over Play Games. Each test signs in by answering the
 * sign-in screen with an activity result, then drives AMTRoot calls and checks the recorded
 * callbacks whose names begin with "onGameCenter". Setup seeds one account player, one friend and
 * one unlocked achievement before start(), and the ids, names and arrays asserted below come from
 * that seed. Callback ids from 200 upward let each assertion tie a callback to the call that asked
 * for it. The last test checks that each call it makes while signed out returns false and records
 * no Game Center callback.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.evriren.engine.ShadowAMTRoot;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import xmlwise.Plist;

public class GameCenterTest extends EngineTestCase
{
    @Before
    public void open()
    {
        // Player p1 "Ann" is the account and p2 "Bob" is the only friend; the one-entry friend
        // list and the id and name checks depend on these values.
        Games.setAccountPlayer(new Player("p1", "Ann"));
        Games.addFriend(new Player("p2", "Bob"));
        // Seeded with its flag set, which the achievement load later reports as true in arg 5.
        Games.addAchievement("a1", "First", "Win once", true);
        start();
        // 200 is the id carried as the third argument of every login status change in the first
        // test.
        AMTRoot.gameCenterSetStatusChecker(200);
        idle();
    }

    /**
     * Starts sign-in, idles so the sign-in screen is launched, then finishes that screen with the
     * given code, which decides the reported login state.
     */
    void login(int resultCode)
    {
        AMTRoot.gameCenterLogin();
        idle();
        finishStartedScreen(resultCode);
    }

    @Test
    public void loginThroughTheActivityResultAndLogout()
    {
        // A canceled result reports (false, true, 200): the first element follows the signed-in
        // state and 200 is the status checker id.
        login(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(false, true, 200), Arrays.asList(engine("onGameCenterLoggedInStatusChanged").args));
        assertFalse(AMTRoot.gameCenterIsLoggedIn());

        login(Activity.RESULT_OK);
        // The second status change, after RESULT_OK, flips the first element to true, and the
        // seeded player's name and id become readable.
        assertEquals(Arrays.asList(true, true, 200), Arrays.asList(engine("onGameCenterLoggedInStatusChanged", 2).args));
        assertTrue(AMTRoot.gameCenterIsSupported());
        assertEquals("Ann", AMTRoot.gameCenterGetPlayerName());
        assertEquals("p1", AMTRoot.gameCenterGetPlayerId());

        // Logout records a third status change and clears the player id to the empty string.
        AMTRoot.gameCenterLogout();
        assertEquals(Arrays.asList(false, true, 200), Arrays.asList(engine("onGameCenterLoggedInStatusChanged", 3).args));
        assertEquals("", AMTRoot.gameCenterGetPlayerId());
    }

    @Test
    public void friendsAchievementsScoresAndSaves() throws Exception
    {
        login(Activity.RESULT_OK);
        // Id 201 comes back as arg 1; arg 0 is an XML plist string holding a list of dictionaries
        // with "id" and "name" keys.
        assertTrue(AMTRoot.gameCenterGetFriends(201));
        ShadowAMTRoot.Call friends = engine("onGameCenterGetFriendsComplete");
        Map<?, ?> friend = (Map<?, ?>)((List<?>)Plist.objectFromXml((String)friends.arg(0))).get(0);
        assertEquals("p2", friend.get("id"));
        assertEquals("Bob", friend.get("name"));
        assertEquals(201, friends.arg(1));

        // Progress 50 comes back as 50 in the double array at arg 4 and leaves arg 6 false;
        // sending 100 below turns arg 6 true.
        assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("a1", 50, 202));
        assertEquals(Arrays.asList(true, "a1", 202), Arrays.asList(engine("onGameCenterAchievementUpdated").args));
        AMTRoot.gameCenterLoadAchievements(203);
        ShadowAMTRoot.Call loaded = engine("onGameCenterLoadAchievementsComplete");
        assertArrayEquals(new String[]{"a1"}, (String[])loaded.arg(1));
        assertArrayEquals(new String[]{"First"}, (String[])loaded.arg(2));
        assertArrayEquals(new double[]{50}, (double[])loaded.arg(4), 0);
        assertArrayEquals(new boolean[]{true}, (boolean[])loaded.arg(5));
        assertArrayEquals(new boolean[]{false}, (boolean[])loaded.arg(6));
        AMTRoot.gameCenterUpdateAchievementProgress("a1", 100, 204);
        // Waits for the second update callback before loading again, so the load reflects progress
        // 100.
        engine("onGameCenterAchievementUpdated", 2);
        AMTRoot.gameCenterLoadAchievements(205);
        assertArrayEquals(new boolean[]{true}, (boolean[])engine("onGameCenterLoadAchievementsComplete", 2).arg(6));

        assertTrue(AMTRoot.gameCenterSubmitScoreToLeaderboard(1234, "board"));
        // The submitted score is read back from the leaderboard store by board name, as a Long.
        assertEquals(Long.valueOf(1234), Games.getScore("board"));

        byte[] save = {1, 2, 3};
        AMTRoot.gameCenterSaveGame(save, "slot1", 206);
        assertEquals(true, engine("onGameCenterSaveGameFinished").arg(0));
        AMTRoot.gameCenterLoadGame("slot1", 207);
        assertArrayEquals(save, (byte[])engine("onGameCenterLoadGameFinished").arg(0));
        // A slot that was never saved loads as null data, with request id 208 still reported in
        // arg 2.
        AMTRoot.gameCenterLoadGame("slot2", 208);
        ShadowAMTRoot.Call missing = engine("onGameCenterLoadGameFinished", 2);
        assertNull(missing.arg(0));
        assertEquals(208, missing.arg(2));
    }

    @Test
    public void messageBoxesWaitForTheServiceScreen()
    {
        login(Activity.RESULT_OK);
        // An empty board name still opens the leaderboards screen; while it is open the message
        // box closes at once with its id and no dialog is created.
        assertTrue(AMTRoot.gameCenterShowLeaderboardsUI(""));
        AMTRoot.showMessageBox("Title", "Text", 210);
        assertEquals(210, engine("onMessageBoxClosed").arg(0));
        assertNull(ShadowDialog.getLatestDialog());

        // Once the service screen finishes, the next message box is a real dialog, shown after the
        // looper idles.
        finishStartedScreen(Activity.RESULT_OK);
        AMTRoot.showMessageBox("Title", "Text", 211);
        idle();
        assertTrue(((AlertDialog)ShadowDialog.getLatestDialog()).isShowing());
        assertTrue(AMTRoot.gameCenterShowAchievementsUI());
        // The achievements screen is launched for result with the Play Games SHOW_ACHIEVEMENTS
        // action.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void callsWhileSignedOutReturnFalseAndSendNothing()
    {
        // No login happens in this test, so every call below sees the signed-out state.
        assertFalse(AMTRoot.gameCenterGetFriends(220));
        assertFalse(AMTRoot.gameCenterLoadAchievements(221));
        assertFalse(AMTRoot.gameCenterUpdateAchievementProgress("a1", 10, 222));
        assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(1, "board"));
        assertFalse(AMTRoot.gameCenterShowLeaderboardsUI("board"));
        assertFalse(AMTRoot.gameCenterShowAchievementsUI());
        assertFalse(AMTRoot.gameCenterSaveGame(new byte[]{1}, "slot", 223));
        assertFalse(AMTRoot.gameCenterLoadGame("slot", 224));
        // Idling first runs anything posted to the main looper, so a late callback would show up
        // in the loop below.
        idle();
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
        {
            assertFalse(call.name.startsWith("onGameCenter"));
        }
        // Neither a sign-in screen nor a leaderboards or achievements screen was launched.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

/*
 * Drives the Facebook actions the engine requests through AMTRoot and reads each onFacebookResult
 * in order. It covers login with its profile, cancel and errors, logout, an unknown action, a
 * request made while another runs, friend lists by game status, invites and purchase logging.
 * Action codes here are 0 login, 1 logout, 2 friends and 3 invite. The account and two friends are
 * set before start(), one added with true and one with false.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evriren.engine.ShadowAMTRoot;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import xmlwise.Plist;

public class FacebookTest extends EngineTestCase
{
    /**
     * How many results have been read; result() waits for the one after these.
     */
    int results = 0;

    @Before
    public void open() throws Exception
    {
        FacebookSdk.setAccount("u1", "Ann", "ann@example.com", "female");
        FacebookSdk.addFriend("f1", "Bob", true);
        FacebookSdk.addFriend("f2", "Cy", false);
        start();
    }

    /** The next result the engine gets: action, success, callback and the plist it carried. */
    List<Object> result() throws Exception
    {
        ShadowAMTRoot.Call call = engine("onFacebookResult", ++results);
        byte[] data = (byte[])call.arg(3);
        // Argument 3 is a UTF-8 plist, parsed into maps and lists, or null when the action sent no
        // data.
        return Arrays.asList(call.arg(0), call.arg(1), call.arg(2), data == null ? null : Plist.objectFromXml(new String(data, "UTF-8")));
    }

    void login(int resultCode) throws Exception
    {
        AMTRoot.facebookAction(0, "", 100);
        idle();
        // Login opens a screen, so the test must answer it with the given result code.
        finishStartedScreen(resultCode);
    }

    @Test
    public void loginReportsTheProfileAndCancelErrorLogoutAndUnknownFail() throws Exception
    {
        login(Activity.RESULT_OK);
        List<Object> login = result();
        // The first three entries are action, success and callback; 100 is the callback the login
        // was requested with.
        assertEquals(Arrays.asList(0, true, 100), login.subList(0, 3));
        Map<?, ?> profile = (Map<?, ?>)login.get(3);
        assertEquals("u1", profile.get("id"));
        assertEquals("Ann", profile.get("name"));
        assertEquals("ann@example.com", profile.get("email"));
        assertEquals("female", profile.get("sex"));
        assertTrue(((String)profile.get("token")).length() > 0);

        login(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(0, false, 100), result().subList(0, 3));
        // The screen succeeds but the profile request fails, so login reports false along with the
        // error text.
        FacebookSdk.setGraphError("Profile down");
        login(Activity.RESULT_OK);
        List<Object> noProfile = result();
        assertEquals(Arrays.asList(0, false, 100), noProfile.subList(0, 3));
        assertEquals("Profile down", ((Map<?, ?>)noProfile.get(3)).get("error"));
        // With the account cleared, even an OK result gives a failure with an error key.
        FacebookSdk.reset();
        login(Activity.RESULT_OK);
        List<Object> error = result();
        assertEquals(false, error.get(1));
        assertTrue(((Map<?, ?>)error.get(3)).containsKey("error"));

        AMTRoot.facebookAction(1, "", 101);
        // Logout needs no screen and carries no data.
        assertEquals(Arrays.asList(1, true, 101, null), result());
        AMTRoot.facebookAction(7, "", 102);
        // Action 7 has no handler and fails with this message.
        assertEquals("Unknown action!", ((Map<?, ?>)result().get(3)).get("error"));
    }

    @Test
    public void aRequestWhileAnActionRunsIsDropped() throws Exception
    {
        AMTRoot.facebookAction(0, "", 100);
        idle();
        // Requested while the login screen is still open; this logout must be dropped, so 103
        // never appears.
        AMTRoot.facebookAction(1, "", 103);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        assertEquals(100, result().get(2));
        // Once the login has finished, a new logout goes through.
        AMTRoot.facebookAction(1, "", 104);
        assertEquals(104, result().get(2));
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls("onFacebookResult"))
        {
            assertTrue(!call.arg(2).equals(103));
        }
    }

    @Test
    public void friendsByGameStatusInvitesAndPurchaseLogging() throws Exception
    {
        AMTRoot.facebookGetFriends(0, 110);
        // Before login, the friends request fails at once.
        assertEquals(Arrays.asList(2, false), result().subList(0, 2));

        login(Activity.RESULT_OK);
        // Reads the login result so the counter stays in step.
        result();
        // Status 0 lists both friends, 1 only the one added with true, and 2 only the one added
        // with false; the first name of each list is checked.
        String[][] expected = {{"Bob", "Cy"}, {"Bob"}, {"Cy"}};
        for (int status = 0; status < 3; status++)
        {
            AMTRoot.facebookGetFriends(status, 111 + status);
            List<Object> friends = result();
            assertEquals(Arrays.asList(2, true, 111 + status), friends.subList(0, 3));
            List<?> list = (List<?>)friends.get(3);
            assertEquals(expected[status].length, list.size());
            assertEquals(expected[status][0], ((Map<?, ?>)list.get(0)).get("name"));
        }
        FacebookSdk.setGraphError("Graph down");
        AMTRoot.facebookGetFriends(0, 115);
        assertEquals("Graph down", ((Map<?, ?>)result().get(3)).get("error"));

        // Ids are passed comma-separated and come back as a list of recipients.
        AMTRoot.facebookInviteFriendsToGame("Play with me", "f1,f2", 120);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        List<Object> invite = result();
        assertEquals(Arrays.asList(3, true, 120), invite.subList(0, 3));
        assertEquals(Arrays.asList("f1", "f2"), ((Map<?, ?>)invite.get(3)).get("recipients"));
        AMTRoot.facebookInviteFriendsToGame("Play with me", "f1", 121);
        idle();
        finishStartedScreen(Activity.RESULT_CANCELED);
        // A cancelled invite screen reports false.
        assertEquals(Arrays.asList(3, false, 121), result().subList(0, 3));

        AMTRoot.facebookLogPurchase(2.5, "gold");
        idle();
        List<AppEventsLogger.LoggedPurchase> purchases = AppEventsLogger.loggedPurchases();
        AppEventsLogger.LoggedPurchase purchase = purchases.get(purchases.size() - 1);
        // The amount arrives as a BigDecimal of 2.5, in USD, with the item under fb_content_id.
        assertEquals(BigDecimal.valueOf(2.5), purchase.amount);
        assertEquals("USD", purchase.currency.getCurrencyCode());
        assertEquals("gold", purchase.parameters.getString("fb_content_id"));
    }
}

/*
 * Wraps the Facebook SDK for the game: login and logout, friend lists, game-request invites,
 * purchase logging and app activation events. A request starts only while mCanChangeAction is set
 * or mAction is aNum; it then records its action and callback and clears the flag. Each reported
 * outcome goes through onResult, which resets that state, turns the result into a plist and posts
 * it to AMTRoot.onFacebookResult on the game thread. Login and dialog results arrive through
 * onActivityResult, which forwards them to the shared CallbackManager.
 */
package com.evriren;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmlwise.Plist;

class FacebookManager 
{	
	 final static String TAG = "amtFB";
 
	 final static String[] msPermissions = {"public_profile", "email"};
	 /**
	  * Ordinals are the action codes sent to the game; doAction treats 0 as Login and 1 as Logout,
	  * and aNum marks that no request is running.
	  */
	 enum Action
	 {
		 Login,
		 Logout,
		 GetFriends,
		 SendInvite,
		 aNum;
	 }
	 
	 int mCompleteCallbackAddress = 0;
	 Action mAction = Action.aNum;
	 /**
	  * Cleared when a request starts and set again by onResult, the constructor and onAppActivate.
	  */
	 boolean mCanChangeAction = false;
	 AppEventsLogger mLogger = null;
	 /**
	  * Shared by login and the invite dialog; it only sees results passed in through
	  * onActivityResult.
	  */
	 CallbackManager mCallbackManager = null; 

	 public FacebookManager() 
	 {
		 // AMTActivity.get() must return an activity here, since each line dereferences it; the
		 // SDK is initialized before any other SDK call.
		 FacebookSdk.sdkInitialize(AMTActivity.get().getApplicationContext());
		 AppEventsLogger.activateApp(AMTActivity.get().getApplication());
		 mCanChangeAction = true;
		 mLogger = AppEventsLogger.newLogger(AMTActivity.get());
		 mCallbackManager = CallbackManager.Factory.create();
	 }
	 	 
	 public void onAppActivate()
	 {
		 // Setting the flag here lets a new request start even if an earlier one has not yet
		 // reported; the newer request then owns mCompleteCallbackAddress.
		 mCanChangeAction = true;
	 }
	 
	 public void onAppDeactivate()
	 {
	 }

	 public void resume() 
	 {
		 try
		 {
		      // Activation failures are only logged, so lifecycle calls do not throw out of here.
		      AppEventsLogger.activateApp(AMTActivity.get().getApplication());    
		 } 
		 catch (Exception e) 
		 {
			 AMTActivity.log(TAG, "Exception was thrown while AppEventsLogger.activateApp() call: " + e.getLocalizedMessage());
		 }
	 }	 
	 
	 public void pause() 
	 {
		 try
		 {
		     AppEventsLogger.deactivateApp(AMTActivity.get().getApplication());
		 } 
		 catch (Exception e) 
		 {
			 AMTActivity.log(TAG, "Exception was thrown while AppEventsLogger.deactivateApp() call: " + e.getLocalizedMessage());
		 }
	 }	 
	 	 
	 public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	 {
		 final AMTActivity activity = AMTActivity.get();
		 if ( activity != null )
		 {		
			 try
			 {
				 // An exception from a registered callback is reported on the game thread against
				 // whichever action is current at that moment.
				 mCallbackManager.onActivityResult(requestCode, resultCode, data);
			 } 
			 catch (final Exception exc) 
			 {
				 activity.runInGameThread(new Runnable() 
				 {
					 public void run() 
					 {
						 activity.getFacebookManager().onException(mAction.ordinal(), exc);						
					 }
				 }
				 );								 
			}
		 }
	 }
	
	/**
	 * Reports the signed-in user's friends as a plist array of dictionaries with "id" and "name".
	 * friendsGameStatus 0 gives all of them, 1 those who play this game, 2 those who don't.
	 */
	public void getFriends(final int friendsGameStatus, int completeCallbackAddress) 
	{	
		final AMTActivity activity = AMTActivity.get();		
		// A call made while another request is pending is ignored with no report at all.
		if (activity != null && (mCanChangeAction || mAction == Action.aNum))
		{
			mCanChangeAction = false;
			mCompleteCallbackAddress = completeCallbackAddress;
			mAction = Action.GetFriends;
			try
			{
				AccessToken token = AccessToken.getCurrentAccessToken();
				if ( token == null )
				{
					// A missing token is reported as a failed GetFriends with the error Not logged
					// in.
					throw new FacebookException("Not logged in");
				}
				GraphRequest request = GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback()
				{
					public void onCompleted(JSONArray objects, GraphResponse response) 
					{
						try
						{
							if ( response.getError() != null )
							{
								throw new FacebookException(response.getError().getErrorMessage());
							}
							List<Object> friends = new ArrayList<Object>();
							for ( int i = 0; i < objects.length(); ++i )
							{
								JSONObject object = objects.getJSONObject(i);
								boolean installed = object.optBoolean("installed", false);
								// Any status besides 0 and 1 keeps friends whose installed is
								// false, as 2 does, and a missing installed counts as false; with
								// status 1 an entry with installed true passes because true ==
								// true.
								if ( friendsGameStatus == 0 || (friendsGameStatus == 1) == installed )
								{
									Map<String, Object> friend = new HashMap<String, Object>();
									friend.put("id", object.getString("id"));
									friend.put("name", object.getString("name"));
									friends.add(friend);
								}
							}
							onResult(Action.GetFriends.ordinal(), true, friends);
						}
						catch (Exception e)
						{
							onException(Action.GetFriends.ordinal(), e);
						}
					}
				});
				
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,installed");
				request.setParameters(parameters);
				request.executeAsync();
			}
			catch (Exception e)
			{
				onException(Action.GetFriends.ordinal(), e);
			}
		}
	}
	
	/**
	 * Sends a game request with inviteText to the comma-separated friendsIds and reports the
	 * request id and its recipients. A cancel or an error reports failure.
	 */
	public void inviteFriendsToGame(String inviteText, String friendsIds, int completeCallbackAddress) 
	{			
		final AMTActivity activity = AMTActivity.get();		
		if (activity != null && (mCanChangeAction || mAction == Action.aNum))
		{
			mCanChangeAction = false;
			mCompleteCallbackAddress = completeCallbackAddress;
			mAction = Action.SendInvite;
			try
			{
				GameRequestDialog dialog = new GameRequestDialog(activity);
				// The outcome arrives later through mCallbackManager, once onActivityResult passes
				// the dialog result on.
				dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>()
				{
					@Override
					public void onSuccess(GameRequestDialog.Result result) 
					{
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("requestId", result.getRequestId());
						params.put("recipients", new ArrayList<Object>(result.getRequestRecipients()));
						onResult(Action.SendInvite.ordinal(), true, params);
					}
					
					@Override
					public void onCancel() 
					{
						onResult(Action.SendInvite.ordinal(), false, new HashMap<String, Object>());
					}
					
					@Override
					public void onError(FacebookException exception) 
					{
						onException(Action.SendInvite.ordinal(), exception);
					}
				});
				dialog.show(new GameRequestContent.Builder()
						.setMessage(inviteText)
						.setRecipients(Arrays.asList(friendsIds.split(",")))
						.build());
			}
			catch (Exception e)
			{
				onException(Action.SendInvite.ordinal(), e);
			}
		}
	}
	
	/**
	 * Turns any exception into a failure result whose params hold only its message under the key
	 * error.
	 */
	private void onException(int action, Exception exc)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("error", exc.getMessage());  							
		onResult(action, false, params);		
	}
	
	public void doAction( int action, String params, int completeCallbackAddress )
	{	
		final AMTActivity activity = AMTActivity.get();		
		if (activity != null && (mCanChangeAction || mAction == Action.aNum))
		{
			mCanChangeAction = false;
			mCompleteCallbackAddress = completeCallbackAddress;
			if ( action == 0 )
			{// login
				try
				{
				    mAction = Action.Login;	
				    // The callback is registered on the LoginManager singleton before login
				    // starts, so it is in place when the result comes back through
				    // onActivityResult.
				    LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() 
				    {
				        @Override
				        public void onSuccess(final LoginResult loginResult) 
				        {
							final AMTActivity activity = AMTActivity.get();
							
				            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
				            {				            	
				                public void onCompleted(JSONObject object, GraphResponse response) 
				                {
				                	try
				                	{
				                		// A failed profile request, e.g. through a network error or
				                		// an expired token, gives no object.
				                		if ( object == null )
				                		{
				                			throw new FacebookException(response.getError().getErrorMessage());
				                		}
				                		Map<String, Object> params = new HashMap<String, Object>();
				                		// Token and user id come from the login result, not the
				                		// profile response; optional profile fields are added only
				                		// when present and non-null, with gender reported under
				                		// the key sex.
				                		params.put("token", loginResult.getAccessToken().getToken());
				                		params.put("id", loginResult.getAccessToken().getUserId());
				                		
				                		if ( !object.isNull("email") ) params.put("email", object.getString("email")); 
				                    	if ( !object.isNull("name") ) params.put("name", object.getString("name"));
				                    	if ( !object.isNull("gender") ) params.put("sex", object.getString("gender"));
				                		
				                		activity.getFacebookManager().onResult(Action.Login.ordinal(), true, params);				                		
				                	} 
				                	catch (JSONException | FacebookException e) 
				                	{
				                	    e.printStackTrace();
				                	    activity.getFacebookManager().onException(Action.Login.ordinal(), e);
				                	}	
				                	                	
				                	// Hidden after the profile lookup, whether it succeeded or
				                	// failed.
				                	AMTRoot.setWaitDialogVisible(false);
				                }
				            });
				            
				            Bundle parameters = new Bundle();
				            parameters.putString("fields", "id,name,email,gender");
				            
				            request.setParameters(parameters);
				            request.executeAsync();			    
				        }
	
				        @Override
				        public void onCancel() 
				        {
				        		final AMTActivity activity = AMTActivity.get();
				        		Map<String, Object> params = new HashMap<String, Object>();									
					    		activity.getFacebookManager().onResult(Action.Login.ordinal(), false, params);				        		
				        		AMTRoot.setWaitDialogVisible(false);
				        }
	
				        @Override
				        public void onError(FacebookException exception) 
				        {
				        	final AMTActivity activity = AMTActivity.get();
				    		Map<String, Object> params = new HashMap<String, Object>();
				    		params.put("error", exception.getMessage());  
				    		activity.getFacebookManager().onResult(Action.Login.ordinal(), false, params);
				    		
				    		AMTRoot.setWaitDialogVisible(false);
				        }
				    }
				    );					        
				    
				    LoginManager.getInstance().logInWithReadPermissions(AMTActivity.get(), Arrays.asList(msPermissions));
				} 
				catch (Exception e) 
				{
				 	// A failure while starting login is reported with action 0, the Login code.
				 	activity.getFacebookManager().onException(action, e);		   
				}
			} 
			else if ( action == 1 ) // logout
			{
			    mAction = Action.Logout;
			    LoginManager.getInstance().logOut();
			    // Logout reports success at once with no data, so the callback receives a null
			    // buffer of length 0.
			    onResult(action, true, null);
			} 
			else 			
			{
				Map<String, Object> params1 = new HashMap<String, Object>();
				params1.put("error", "Unknown action!");                		
				// Any action code other than 0 or 1 is reported as a failure with an error
				// message, and state is reset like any other result.
				onResult(action, false, params1);  
			}				
		}    		
	}
	
	public void onResult( int action, boolean res, Object params )
	{
		final AMTActivity activity = AMTActivity.get();
		// With no activity nothing is reset or reported, so the pending state stays in place.
		if ( activity != null )
        {                   
			// State is reset before the result is posted so the game callback can start the next
			// request; the captured value keeps this result tied to its own callback.
			final int completeCallbackAddress = mCompleteCallbackAddress;
			mCompleteCallbackAddress = 0;
			mAction = Action.aNum;
			mCanChangeAction = true;
			
			String plistStr = null;
			if ( params != null )
			{
				// Maps and lists become a plist string, so {error: x} becomes a dictionary with
				// one string entry; null params give no data.
				plistStr = Plist.toPlist(params);
			}
			
            // Encoded with the platform default charset, which is UTF-8 on Android.
            final byte[] data = plistStr != null ? plistStr.getBytes() : null;
            activity.runInGameThread(new Runnable() 
            {
                public void run() 
                {
                    // action is the caller's code, so logout and unknown actions report the raw
                    // doAction value.
                    AMTRoot.onFacebookResult(action, res, completeCallbackAddress, data, data != null ? data.length : 0);
                }
            }
            );            		
        }     
	}

	public void logPurchase(double usdAmount, String item) 
	{		
		Bundle params = new Bundle();
		params.putString("fb_content_id", item == null ? "" : item);
		// BigDecimal.valueOf goes through Double.toString, so 0.99 stays exactly 0.99 instead of
		// its long binary expansion; a null item is logged with an empty content id.
		mLogger.logPurchase(BigDecimal.valueOf(usdAmount), Currency.getInstance("USD"), params);
	}	 
}

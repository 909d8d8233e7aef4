/*
 * Hosts the native game: it loads the "amt" library, creates the engine root and fonts, then sets
 * up the main view and the four service managers in onCreate. Lifecycle, focus, back-key and
 * activity-result events go two ways: to the managers on the UI thread, and to AMTRoot on the game
 * thread through runInGameThread, which queues work on the main view. The static msInstance is set
 * in onCreate and cleared in onDestroy, so get() returns null before creation and after
 * destruction. Calls from the game thread that touch views are posted back with runOnUiThread.
 */
package com.evriren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;

import java.io.File;
import java.util.Locale;

/**
 * The game's activity: it holds the GL view that the engine runs on, hands the engine its
 * lifecycle and input, and owns the purchase, ad, Facebook and game-center managers.
 */
public class AMTActivity extends Activity
{
	private static AMTActivity msInstance = null;

	static
	{
		// Runs once when the class is first initialized, before onCreate reaches AMTRoot.
		System.loadLibrary("amt");
	}

	private AMTRoot mRoot;
	private MainView mMainView;
	private ProgressBar mLoadingBar;
	private ProgressDialog mWaitDialog;
	private PurchaseCenter mPurchaseCenter;
	private AdCenter mAdCenter;
	private FacebookManager mFacebookManager;
	private GameCenter mGameCenter;
	/**
	 * Mirrors window focus as set in onWindowFocusChanged; it stays false until the window first
	 * gains focus.
	 */
	private boolean mActive = false;

	public static AMTActivity get()
	{
		return msInstance;
	}

	public static void log(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static boolean isDebug()
	{
		// Returns false while no activity exists; otherwise it reads the debuggable flag from the
		// installed application info.
		return msInstance != null && (msInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so get() already works for any code reached from the constructors and calls
		// that follow.
		msInstance = this;
		mRoot = new AMTRoot(this);
		AMTRoot.initFonts(getAssets());

		setContentView(R.layout.main);
		mMainView = (MainView)findViewById(R.id.mainView);
		mLoadingBar = (ProgressBar)findViewById(R.id.loadingBar);

		mPurchaseCenter = new PurchaseCenter(this);
		mAdCenter = new AdCenter();
		mFacebookManager = new FacebookManager();
		mGameCenter = new GameCenter();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mMainView.onResume();
		mPurchaseCenter.resume();
		mAdCenter.onResume();
		mFacebookManager.resume();
		// The engine is told only after the view and managers have resumed; the call is queued, so
		// it runs on the game thread and not here.
		runInGameThread(new Runnable()
		{
			public void run()
			{
				AMTRoot.onResumeForeground();
			}
		});
	}

	@Override
	protected void onPause()
	{
		// The background call is queued before the view is paused and before super.onPause, the
		// reverse of the order onResume uses.
		runInGameThread(new Runnable()
		{
			public void run()
			{
				AMTRoot.onEnterBackground();
			}
		});
		mAdCenter.onPause();
		mFacebookManager.pause();
		mMainView.onPause();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mActive = hasFocus;
		if (hasFocus)
		{
			mAdCenter.onAppActivate();
			mFacebookManager.onAppActivate();
		}
		else
		{
			mAdCenter.onAppDeactivate();
			mFacebookManager.onAppDeactivate();
		}
		// The runnable captures hasFocus, so the game thread receives the focus value of this call
		// even if focus changes again before it runs.
		runInGameThread(new Runnable()
		{
			public void run()
			{
				if (hasFocus)
				{
					AMTRoot.onActivate();
				}
				else
				{
					AMTRoot.onDeactivate();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to all three managers, and each must pick out its own request codes,
		// as GameCenter does with RC_SIGN_IN and RC_SERVICE_UI.
		mPurchaseCenter.onActivityResult(requestCode, resultCode, data);
		mFacebookManager.onActivityResult(requestCode, resultCode, data);
		mGameCenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is taken over. Because super.onKeyDown is never called for it, the
		// activity's default back handling does not start, and returning true marks the key as
		// handled, so the engine decides what back does.
		if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			return super.onKeyDown(keyCode, event);
		}
		runInGameThread(new Runnable()
		{
			public void run()
			{
				AMTRoot.onBackBtnPressed();
			}
		});
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch on the activity goes to the view's dumpEvent, and its result is returned as
		// whether the event was handled.
		return mMainView.dumpEvent(event);
	}

	@Override
	protected void onDestroy()
	{
		// The engine is shut down before the root and purchase center are released. The wait
		// dialog is dismissed so its window is not left on a dead activity. msInstance is cleared
		// last, after which GameCenter and SendTask drop any result that still arrives.
		AMTRoot.shutdown();
		mRoot.onDestroy();
		mPurchaseCenter.destroy();
		if (mWaitDialog != null)
		{
			mWaitDialog.dismiss();
		}
		msInstance = null;
		super.onDestroy();
	}

	public void runInGameThread(Runnable runnable)
	{
		// Work is queued on the main view rather than run here, so engine calls from UI callbacks
		// run on the view's own thread, in the order they were queued.
		mMainView.queueEvent(runnable);
	}

	public PurchaseCenter getPurchaseCenter()
	{
		return mPurchaseCenter;
	}

	public AdCenter getAdCenter()
	{
		return mAdCenter;
	}

	public FacebookManager getFacebookManager()
	{
		return mFacebookManager;
	}

	public GameCenter getGameCenter()
	{
		return mGameCenter;
	}

	public PurchaseCenter_impl_base getPurchaseObserverImpl()
	{
		// Builds a new Google billing implementation on each call; nothing here keeps it.
		return new PurchaseCenter_impl_google(this);
	}

	public String getAppPublicKey()
	{
		return getString(R.string.app_public_key);
	}

	public String getGCMSenderID()
	{
		return getString(R.string.gcm_sender_id);
	}

	public String getBundleID()
	{
		return getPackageName();
	}

	public boolean useASTC()
	{
		return getResources().getBoolean(R.bool.use_astc);
	}

	public boolean isLandscapeOrientation()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isActive()
	{
		return mActive;
	}

	/** Takes "type.name", e.g. "id.myLayout", and gives that resource's id, or 0. */
	public int getRValue(String name)
	{
		String[] parts = name.split("\\.", 2);
		// The name must contain a dot, since parts[1] is read unchecked. The limit of 2 keeps
		// later dots in the name, so "string.a.b" looks up "a.b" of type "string".
		return getResources().getIdentifier(parts[1], parts[0], getPackageName());
	}

	/** Runs on the game thread when the GL surface is first created. */
	public void gameInit()
	{
		// Both paths lie in the app's private files directory, and the update path is only named
		// here, not created. The argument order is fixed by AMTRoot.init: the test reads the files
		// path at index 0, the package at 3, the release at 4 and the SDK level, as a string, at
		// 7.
		String workPath = getFilesDir().getAbsolutePath();
		String updatePath = new File(getFilesDir(), "update").getAbsolutePath();
		AMTRoot.init(workPath, updatePath, Locale.getDefault().toString(), getBundleID(), Build.VERSION.RELEASE,
				Build.MODEL, Build.DEVICE, String.valueOf(Build.VERSION.SDK_INT), getResources().getDisplayMetrics().xdpi,
				getResources().getBoolean(R.bool.need_power_extension), getResources().getBoolean(R.bool.need_volume_extension));
	}

	/** False keeps the screen on while the game runs; true lets it sleep. */
	public void setSleepModeEnable(boolean enable)
	{
		if (enable)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void setWaitDialogVisible(boolean visible)
	{
		if (visible)
		{
			if (mWaitDialog == null)
			{
				// Created on first show and then kept. It cannot be cancelled, so it stays up
				// until the engine hides it or the activity is destroyed.
				mWaitDialog = new ProgressDialog(this);
				mWaitDialog.setIndeterminate(true);
				mWaitDialog.setCancelable(false);
			}
			mWaitDialog.show();
		}
		else if (mWaitDialog != null)
		{
			mWaitDialog.dismiss();
		}
	}

	/** Called from the game thread. */
	public void onInitialLoadingProgress(final int percent)
	{
		// The game thread may not touch views, so the new value is posted to the UI thread;
		// percent is final so the runnable can capture it.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mLoadingBar.setProgress(percent);
			}
		});
	}

	/** Called from the game thread. */
	public void onInitialLoadingComplete()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mLoadingBar.setVisibility(View.GONE);
			}
		});
	}
}

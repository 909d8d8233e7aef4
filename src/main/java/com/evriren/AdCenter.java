/*
 * Routes rewarded-video requests from native game code across AdColony, Unity Ads and AdMob, each
 * configured in the constructor from a '|'-separated parameter string fetched by service ordinal.
 * The caller passes an ordered list of service ids, and buildServiceStack reverses it so that
 * popping from the top tries them in the caller's order. Only one request is in flight at a time:
 * a nonzero mCompleteCallbackAddress blocks new prepare and show calls until onResult or
 * onServicesUnavailable clears it. SDK listener callbacks report the outcome through onResult,
 * which posts the service id and reward to the game thread via AMTRoot. The class also forwards
 * pause and resume to the SDKs and starts AppsFlyer tracking.
 */
package com.evriren;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Arrays;

class AdCenter implements AdColonyV4VCListener, AdColonyAdListener, AdColonyAdAvailabilityListener,
						  IUnityAdsListener, RewardedVideoAdListener
{
	private final static String TAG = "amt_AD";

	/**
	 * Set in the constructor once a service's parameters are present (for Unity, only if the
	 * device is also supported); every show and availability check is gated on these flags.
	 */
	private static boolean msAdColonyProvided = false;
	private static boolean msUnityProvided = false;
	private static boolean msAdMobProvided = false;

	// Ordinals are used as service ids shared with native code
	private enum AdService
	{
		asAMT,
		asFlurry,
		asSponsorPay,
		asAdColony,
		asVungle,
		asUnity,
		asFyber,
		asAdMob,

		/**
		 * Sentinel that _getAdService returns for ids outside 0..7, so an unknown id matches no
		 * service branch and is skipped.
		 */
		numAdServices,
	};

	// AdColony fields
	private AdColonyVideoAd mAdColonyNoReward = null;
	private AdColonyV4VCAd mAdColony = null;
	private String mAdColonyNoRewardZone = "";
	private String mAdColonyZone = "";

	/**
	 * A nonzero value means a show is pending; prepareAd, showAd and showAdWithoutReward refuse
	 * new work until it is reset to 0.
	 */
	private int mCompleteCallbackAddress;
	/**
	 * Paid to the game only on success; a zero value also marks the no-reward AdColony path in
	 * onAdColonyAdAttemptFinished.
	 */
	private int mReward;
	private int mRewardCallbackAddress;

	// Used to order which service to check first
	private int[] mServicesStack;
	/**
	 * Index of the next service to try, or -1 when none is left; after tryNextService pops a
	 * service, the one being shown sits at mServiceTop + 1.
	 */
	private int mServiceTop;

	// Unity fields
	private boolean mUnityCampaignFetched;
	/**
	 * Set true by onUnityAdsReady and false by onUnityAdsError; both Unity checks require it in
	 * addition to UnityAds.isReady().
	 */
	private boolean mUnityResult;

	// AdMob fields
	private RewardedVideoAd mAd = null;
	private String mUnitId = "";
	private boolean mAdMobResult;


	AdCenter()
	{
		mCompleteCallbackAddress = 0;
		mReward = 0;
		mRewardCallbackAddress = 0;

		mServicesStack = null;
		mServiceTop = -1;

		mUnityCampaignFetched = false;
		mUnityResult = false;

		mAdMobResult = false;

		AMTActivity activity = AMTActivity.get();

		// AdColony
		{
			// The first entry goes to configure as the app id and the rest are zones: the first
			// zone backs rewarded V4VC ads and an optional second one backs showAdWithoutReward,
			// so at least two entries are needed.
			final String[] adColonyParams = getAdServiceParams(AdService.asAdColony);
			if (adColonyParams != null && adColonyParams.length >= 2) {
				msAdColonyProvided = true;

				// Index 1 onward drops the id, e.g. "id|z1|z2" gives zones {z1, z2}.
				final String[] adColonyZones = Arrays.copyOfRange(adColonyParams, 1, adColonyParams.length);
				AdColony.configure(activity, "version:1.0", adColonyParams[0], adColonyZones);
				AdColony.addV4VCListener(this);
				AdColony.addAdAvailabilityListener(this);

				mAdColonyZone = adColonyZones[0];
				mAdColony = new AdColonyV4VCAd(mAdColonyZone);
				if (adColonyZones.length > 1) {
					mAdColonyNoRewardZone = adColonyZones[1];
				}
			}
		}

		// Unity
		{
			// Only the first entry is used, as the id passed to initialize; on an unsupported
			// device msUnityProvided stays false and Unity is always skipped.
			final String[] unityParams = getAdServiceParams(AdService.asUnity);
			if (unityParams != null && unityParams.length >= 1) {
				if (UnityAds.isSupported()) {
					msUnityProvided = true;

					UnityAds.initialize(activity, unityParams[0], this, AMTActivity.isDebug());
					UnityAds.setDebugMode(AMTActivity.isDebug());
				} else {
					AMTActivity.log(TAG, "UnityAds is not supported by this device");
				}
			}
		}

		// AppsFlyer
		{
			final String appsFlyerDevKey = AMTRoot.getAdServiceParams(1000);
			// An empty key leaves AppsFlyer tracking off.
			if (appsFlyerDevKey.length() > 0) {
				AppsFlyerLib.setAppsFlyerKey(appsFlyerDevKey);
				AppsFlyerLib.sendTracking(activity.getApplicationContext());
			}
		}

		// AdMob
		{
			final String[] admobParams = getAdServiceParams(AdService.asAdMob);
			// The first entry initializes MobileAds and the second is the ad unit id; loading
			// starts at once so a video can be ready by the first show.
			if (admobParams != null && admobParams.length >= 2) {
				msAdMobProvided = true;

				MobileAds.initialize(activity, admobParams[0]);

				mUnitId = admobParams[1];

				mAd = MobileAds.getRewardedVideoAdInstance(activity);
				mAd.setRewardedVideoAdListener(this);

				loadAdMobVideo();
			}
		}
	}

	private AdService _getAdService(int val)
	{
		// Ids 0..7 follow the enum ordinals; anything else maps to numAdServices.
		AdService ret = AdService.asAMT;
		switch(val)
		{
			case 0 :
				ret = AdService.asAMT;
				break;
			case 1 :
				ret = AdService.asFlurry;
				break;
			case 2 :
				ret = AdService.asSponsorPay;
				break;
			case 3 :
				ret = AdService.asAdColony;
				break;
			case 4 :
				ret = AdService.asVungle;
				break;
			case 5 :
				ret = AdService.asUnity;
				break;
			case 6 :
				ret = AdService.asFyber;
				break;
			case 7 :
				ret = AdService.asAdMob;
				break;

			default :
				ret = AdService.numAdServices;
				break;
		};

		return ret;
	}

	private String[] getAdServiceParams(AdService service)
	{
		String[] ret = null;
		final String paramsStr = AMTRoot.getAdServiceParams(service.ordinal());
		if (paramsStr.length() > 0) {
			// The pipe is escaped because split takes a regex; an empty parameter string yields
			// null, which callers treat as not configured.
			ret = paramsStr.split("\\|");
		}

		return ret;
	}

	void onAppActivate()
	{}

	void onAppDeactivate()
	{}

	void onResume()
	{
		if (msAdColonyProvided) {
			AMTActivity activity = AMTActivity.get();
			AdColony.resume(activity);
		}
		if (msAdMobProvided && mAd != null) {
			AMTActivity activity = AMTActivity.get();
			if (activity != null) {
				mAd.resume(activity);
			}
		}
	}

	void onPause()
	{
		if (msAdColonyProvided) {
			AdColony.pause();
		}
		if (msAdMobProvided && mAd != null) {
			AMTActivity activity = AMTActivity.get();
			if (activity != null) {
				mAd.pause(activity);
			}
		}
	}

	//----------------------------------------------------------------------------------------

	private void buildServiceStack(int[] services)
	{
		// Reverses the caller's order, so that for services {5, 3} the stack is {3, 5} with
		// mServiceTop 1, and popping tries Unity (5) before AdColony (3).
		mServicesStack = new int[services.length];
		mServiceTop = services.length - 1;

		for (int i = services.length - 1, j = 0; i >= 0; i--, j++) {
			mServicesStack[j] = services[i];
		}
	}

	void prepareAd(int[] services, final int completeCallbackAddress)
	{
		final AMTActivity activity = AMTActivity.get();
		if (activity == null) return;
		if (services == null || services.length == 0) return;
		// While a show is pending, the call returns without invoking the callback.
		if (mCompleteCallbackAddress != 0) return;

		buildServiceStack(services);

		// With a zero callback the stack is only built, and nothing is checked or reported.
		if (completeCallbackAddress != 0) {
			// checkAvailability moves mServiceTop down past services that are not ready, so
			// serviceId is the first ready service in caller order, or -1 if none is ready.
			final boolean result = checkAvailability();

			final int serviceId = mServiceTop >= 0 ? mServicesStack[mServiceTop] : (-1);
			activity.runInGameThread(
				new Runnable() {
					@Override
					public void run() {
						AMTRoot.onAdPrepared(serviceId, result, completeCallbackAddress);
					}
				}
			);
		}
	}

	boolean showAd(int reward, int[] services, final int completeCallbackAddress)
	{
		boolean ret = false;

		if (services == null || services.length == 0) return ret;
		if (mCompleteCallbackAddress != 0) return ret;

		buildServiceStack(services);

		mReward = reward;
		mCompleteCallbackAddress = completeCallbackAddress;

		// True only if some service started showing; when none could, onServicesUnavailable has
		// already reported -1 to the callback and cleared it.
		ret = tryNextService();

		return ret;
	}

	void showAdWithoutReward(final int completeCallbackAddress)
	{
		// The no-reward ad is rebuilt on each call, and only if a second AdColony zone was
		// configured; without one it stays null and the call falls through to
		// onServicesUnavailable.
		if (!mAdColonyNoRewardZone.isEmpty()) {
			mAdColonyNoReward = new AdColonyVideoAd(mAdColonyNoRewardZone)
				.withListener(this);
		}

		// If a show is already pending, nothing happens and the new callback is never called.
		if (mCompleteCallbackAddress == 0) {
			// With top at -1, onResult reads index mServiceTop + 1 = 0 and so reports AdColony's
			// id.
			mServiceTop = (-1);
			mServicesStack = new int[] { AdService.asAdColony.ordinal() };

			mCompleteCallbackAddress = completeCallbackAddress;

			if (mAdColonyNoReward != null && mAdColonyNoReward.isReady()) {
				// A zero reward makes onResult pass 0 even on success and makes
				// onAdColonyAdAttemptFinished skip recreating the V4VC ad.
				mReward = 0;
				mAdColonyNoReward.show();
			} else {
				onServicesUnavailable();
			}
		}
	}

	private boolean tryNextService()
	{
		boolean ret = false;

		// Each recursive call pops one service until one starts showing or the stack is empty; at
		// empty it reports unavailability and returns false.
		if (mServiceTop < 0) {
			onServicesUnavailable();
		} else {
			// The post-decrement leaves mServiceTop one below the service being shown, which
			// onResult adds back.
			final AdService service = _getAdService(mServicesStack[mServiceTop--]);

			if (service == AdService.asAdColony && msAdColonyProvided) {
				if (mAdColony.isReady()) {
					ret = true;
					mAdColony.show();
				}
			} else if (service == AdService.asUnity && msUnityProvided) {
				if (mUnityCampaignFetched && UnityAds.isReady()) {
					AMTActivity activity = AMTActivity.get();
					if (activity != null) {
						ret = true;
						// Cleared before showing so that a value left by an earlier show can't
						// count as success.
						mUnityResult = false;
						UnityAds.show(activity);
					}
				}
			} else if (service == AdService.asAdMob && msAdMobProvided) {
				if (mAd != null && mAd.isLoaded()) {
					ret = true;
					mAdMobResult = false;
					mAd.show();
				}
			}

			if (!ret) {
				ret = tryNextService();
			}
		}

		return ret;
	}

	private boolean checkAvailability()
	{
		boolean ret = true;

		// Unlike tryNextService this peeks without popping and only steps past unavailable
		// services, so on true mServiceTop points at the first ready one.
		if (mServiceTop < 0) {
			ret = false;
		} else {
			final AdService service = _getAdService(mServicesStack[mServiceTop]);

			// Services that are not provided count as unavailable
			boolean serviceAvailable = false;
			if (service == AdService.asAdColony && msAdColonyProvided) {
				serviceAvailable = mAdColony.isReady();
			} else if (service == AdService.asUnity && msUnityProvided) {
				serviceAvailable = mUnityCampaignFetched && UnityAds.isReady();
			} else if (service == AdService.asAdMob && msAdMobProvided) {
				serviceAvailable = mAd != null && mAd.isLoaded();
			}

			if (!serviceAvailable) {
				--mServiceTop;
				ret = checkAvailability();
			}
		}

		return ret;
	}

	private void onResult(boolean success)
	{
		// Captured before the reset because the callback runs later on the game thread.
		final int cb = mCompleteCallbackAddress;
		final int reward = success ? mReward : 0;
		// The bounds check gives -1 for a null stack or an out-of-range index.
		final int serviceId = mServiceTop + 1 >= 0 &&
							  mServicesStack != null &&
							  mServiceTop + 1 < mServicesStack.length ?
							  mServicesStack[mServiceTop + 1] : -1;

		// Releases the pending-show lock even if no activity is present to receive the result.
		mCompleteCallbackAddress = 0;
		mReward = 0;

		AMTActivity act = AMTActivity.get();
		if (act != null) {
			act.runInGameThread(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onAdReward(serviceId, reward, cb);
				}
			});
		}
	}

	private void onServicesUnavailable()
	{
		// The game receives -1 for both service id and reward, meaning no service could show.
		final int cb = mCompleteCallbackAddress;

		mCompleteCallbackAddress = 0;
		mReward = 0;

		AMTActivity act = AMTActivity.get();
		if (act != null) {
			act.runInGameThread(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onAdReward(-1, -1, cb);
				}
			});
		}
	}

	void setRewardCallback(int callbackAddress)
	{
		mRewardCallbackAddress = callbackAddress;
	}

	// AdColonyV4VCListener
	public void onAdColonyAdAttemptFinished(AdColonyAd ad)
	{
		// Recreate the V4VC ad for the next show
		if (mReward != 0) {
			mAdColony = new AdColonyV4VCAd(mAdColonyZone);
		}

		// Success means the ad was shown; onResult pays mReward, which is 0 on the no-reward path.
		final boolean success = ad.shown();
		onResult(success);
	}
	public void onAdColonyAdStarted(AdColonyAd ad)
	{}
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward)
	{
		// Recreate the V4VC ad for the next show
		mAdColony = new AdColonyV4VCAd(mAdColonyZone);

		// Success here follows the V4VC reward's own flag rather than whether the ad was shown.
		final boolean success = reward.success();
		onResult(success);
	}

	// AdColonyAdAvailabilityListener
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id)
	{}

	// IUnityAdsListener
	public void onUnityAdsReady(String placementId)
	{
		mUnityCampaignFetched = true;

		AMTActivity.log(TAG, "UnityAds campaign fetched successfully!");
	}
	public void onUnityAdsStart(String placementId)
	{}
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState result)
	{
		// Only a COMPLETED finish state pays the reward.
		mUnityResult = (result == UnityAds.FinishState.COMPLETED);
		onResult(mUnityResult);
		mUnityResult = false;
	}
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
	{
		// Unity counts as unavailable until onUnityAdsReady fires again.
		mUnityCampaignFetched = false;

		AMTActivity.log(TAG, "UnityAdsError: " + message);
	}

	////////////// AppsFlyer SDK
	String appsFlyerGetUID()
	{
		final String uid = AppsFlyerLib.getAppsFlyerUID(AMTActivity.get());
		// Returns "" rather than null when the SDK has no id.
		return uid != null ? uid : "";
	}

	////////////// AdMob SDK
	private void loadAdMobVideo()
	{
		// Loads start only from the constructor and after each close, and are skipped while a
		// video is already loaded.
		if (mAd != null && !mAd.isLoaded()) {
			mAd.loadAd(mUnitId, new AdRequest.Builder().build());
		}
	}

	@Override
	public void onRewarded(final RewardItem reward) {
		AMTActivity.log(TAG, "onRewarded! currency: " + reward.getType() + "  amount: " +
							 reward.getAmount());

		// Read later by onRewardedVideoAdClosed; if the video is closed before this fires, the
		// flag stays false and no reward is paid.
		mAdMobResult = true;
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		AMTActivity.log(TAG, "onRewardedVideoAdLeftApplication");
	}

	@Override
	public void onRewardedVideoAdClosed() {
		AMTActivity.log(TAG, "onRewardedVideoAdClosed");

		// The result is reported on close rather than on reward, and a fresh load follows so the
		// next show can find a video ready.
		onResult(mAdMobResult);
		mAdMobResult = false;

		loadAdMobVideo();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		AMTActivity.log(TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		AMTActivity.log(TAG, "onRewardedVideoAdLoaded");
	}

	@Override
	public void onRewardedVideoAdOpened() {
		AMTActivity.log(TAG, "onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoStarted() {
		AMTActivity.log(TAG, "onRewardedVideoStarted");
	}

	////////////// End of AdMob SDK
}

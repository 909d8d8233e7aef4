/*
 * Stand-in for the native engine: the game's own C++ library behind AMTRoot's native methods.
 * It is a Robolectric shadow that records every call with its arguments in order, lets a caller
 * wait for a call made on another thread, and returns a value a test set, else the plain
 * default (true for init and the download callbacks, an empty string, false or 0).
 */
package com.evriren.engine;

import android.graphics.Bitmap;

import com.evriren.AMTRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces every native method of AMTRoot under Robolectric, so no engine work happens. Each call
 * is only appended to a shared static list, waiters are woken, and a canned value comes back. That
 * value is looked up first by name plus first argument, then by name alone, then the default. For
 * example, answer("getAdServiceParams:3", "x") makes getAdServiceParams(3) return "x" while
 * getAdServiceParams(4) still returns "". await polls the list in 10 ms waits and returns the
 * count-th matching call, or null once the timeout is used up. reset clears both calls and
 * answers.
 */
@Implements(AMTRoot.class)
public class ShadowAMTRoot
{
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i)
        {
            return args[i];
        }

        @Override
        public String toString()
        {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> msCalls = new ArrayList<Call>();
    private static final Map<String, Object> msAnswers = new HashMap<String, Object>();

    /** Sets what a native method returns, for every call ("getAdServiceParams:3" for one argument). */
    public static synchronized void answer(String key, Object value)
    {
        msAnswers.put(key, value);
    }

    public static synchronized void reset()
    {
        msCalls.clear();
        msAnswers.clear();
    }

    public static synchronized List<Call> calls()
    {
        return new ArrayList<Call>(msCalls);
    }

    public static synchronized List<Call> calls(String name)
    {
        List<Call> result = new ArrayList<Call>();
        for (Call call : msCalls)
        {
            if (call.name.equals(name))
            {
                result.add(call);
            }
        }
        return result;
    }

    /** Waits up to timeoutMs for the count-th call of that name and returns it, or null. */
    public static synchronized Call await(String name, int count, long timeoutMs)
    {
        // Counted in steps of 10 ms: the clock of instrumented code stands still under Robolectric.
        List<Call> found = calls(name);
        for (long waited = 0; found.size() < count && waited < timeoutMs; waited += 10)
        {
            try
            {
                ShadowAMTRoot.class.wait(10);
            }
            catch (InterruptedException e)
            {
                break;
            }
            found = calls(name);
        }
        return found.size() >= count ? found.get(count - 1) : null;
    }

    private static synchronized Object record(String name, Object defaultValue, Object... args)
    {
        msCalls.add(new Call(name, args));
        ShadowAMTRoot.class.notifyAll();
        String key = args.length > 0 ? name + ":" + args[0] : name;
        if (msAnswers.containsKey(key))
        {
            return msAnswers.get(key);
        }
        return msAnswers.containsKey(name) ? msAnswers.get(name) : defaultValue;
    }

    @Implementation
    protected static boolean init(String workPath, String updatePath, String locale, String bundle, String osversion, String model, String hwdevice, String apiLevel, float dpi, boolean needPowerExtension, boolean needVolumeExtension)
    {
        return (Boolean) record("init", true, workPath, updatePath, locale, bundle, osversion, model, hwdevice, apiLevel, dpi, needPowerExtension, needVolumeExtension);
    }

    @Implementation
    protected static void process()
    {
        record("process", null);
    }

    @Implementation
    protected static void shutdown()
    {
        record("shutdown", null);
    }

    @Implementation
    protected static void onSurfaceChanged(int width, int height)
    {
        record("onSurfaceChanged", null, width, height);
    }

    @Implementation
    protected static void onInputEvent(float[] xs, int xCount, float[] ys, int yCount, int event)
    {
        record("onInputEvent", null, xs, xCount, ys, yCount, event);
    }

    @Implementation
    protected static void onTextEntered(String text, int cursorPos, boolean enter)
    {
        record("onTextEntered", null, text, cursorPos, enter);
    }

    @Implementation
    protected static void onResumeForeground()
    {
        record("onResumeForeground", null);
    }

    @Implementation
    protected static void onEnterBackground()
    {
        record("onEnterBackground", null);
    }

    @Implementation
    protected static void onDownloadComplete(String url, int callbackAddress, byte[] data, int dataLen)
    {
        record("onDownloadComplete", null, url, callbackAddress, data, dataLen);
    }

    @Implementation
    protected static boolean onDownloadProgress(String url, int callbackAddress, int currSize, int totalSize)
    {
        return (Boolean) record("onDownloadProgress", true, url, callbackAddress, currSize, totalSize);
    }

    @Implementation
    protected static boolean onDownloadStreaming(String url, int callbackAddress, byte[] data, int dataLen)
    {
        return (Boolean) record("onDownloadStreaming", true, url, callbackAddress, data, dataLen);
    }

    @Implementation
    protected static void onRequestDataSizeComplete(String url, int size, int callbackAddress)
    {
        record("onRequestDataSizeComplete", null, url, size, callbackAddress);
    }

    @Implementation
    protected static void onSendComplete(byte[] data, int dataLen, int callbackAddress)
    {
        record("onSendComplete", null, data, dataLen, callbackAddress);
    }

    @Implementation
    protected static void onRenderTextComplete(Bitmap bitmap, int w, int h)
    {
        record("onRenderTextComplete", null, bitmap, w, h);
    }

    @Implementation
    protected static void onMessageBoxClosed(int callbackAddress)
    {
        record("onMessageBoxClosed", null, callbackAddress);
    }

    @Implementation
    protected static void onReceivePushNotification(String msg)
    {
        record("onReceivePushNotification", null, msg);
    }

    @Implementation
    protected static void onRegisterPushNotification(boolean success, String errorMsg, int callbackAddress)
    {
        record("onRegisterPushNotification", null, success, errorMsg, callbackAddress);
    }

    @Implementation
    protected static void onReceiveLocalNotification(int tag)
    {
        record("onReceiveLocalNotification", null, tag);
    }

    @Implementation
    protected static void onPurchaseRequestProductInfoFinish(String[] states, String[] titles, String[] descriptions, int callbackAddress)
    {
        record("onPurchaseRequestProductInfoFinish", null, states, titles, descriptions, callbackAddress);
    }

    @Implementation
    protected static void onPurchaseFinish(String[] states, int[] errors, String[] products, byte[][] receipts, int callbackAddress)
    {
        record("onPurchaseFinish", null, states, errors, products, receipts, callbackAddress);
    }

    @Implementation
    protected static void onPurchaseConsumed(String state, boolean isOk, String error, int callbackAddress)
    {
        record("onPurchaseConsumed", null, state, isOk, error, callbackAddress);
    }

    @Implementation
    protected static void onBackBtnPressed()
    {
        record("onBackBtnPressed", null);
    }

    @Implementation
    protected static void onActivate()
    {
        record("onActivate", null);
    }

    @Implementation
    protected static void onDeactivate()
    {
        record("onDeactivate", null);
    }

    @Implementation
    protected static void onAdPrepared(int serviceType, boolean isSuccess, int callbackAddress)
    {
        record("onAdPrepared", null, serviceType, isSuccess, callbackAddress);
    }

    @Implementation
    protected static void onAdReward(int service, int rewardPoints, int callbackAddress)
    {
        record("onAdReward", null, service, rewardPoints, callbackAddress);
    }

    @Implementation
    protected static String getVerifyReceiptUrl()
    {
        return (String) record("getVerifyReceiptUrl", "");
    }

    @Implementation
    protected static void onFacebookResult(int action, boolean result, int callbackAddress, byte[] data, int dataLength)
    {
        record("onFacebookResult", null, action, result, callbackAddress, data, dataLength);
    }

    @Implementation
    protected static int multiplayerNeedRunInBg()
    {
        return (Integer) record("multiplayerNeedRunInBg", 0);
    }

    @Implementation
    protected static boolean isAmazonBuild()
    {
        return (Boolean) record("isAmazonBuild", false);
    }

    @Implementation
    protected static String getAdServiceParams(int serviceType)
    {
        return (String) record("getAdServiceParams", "", serviceType);
    }

    @Implementation
    protected static void onGameCenterGetFriendsComplete(String friendsStr, int callbackAddress)
    {
        record("onGameCenterGetFriendsComplete", null, friendsStr, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterLoadAchievementsComplete(boolean success, String[] ids, String[] titles, String[] descriptions, double[] progress, boolean[] hidden, boolean[] unlocked, int callbackAddress)
    {
        record("onGameCenterLoadAchievementsComplete", null, success, ids, titles, descriptions, progress, hidden, unlocked, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterAchievementUpdated(boolean success, String achievementId, int callbackAddress)
    {
        record("onGameCenterAchievementUpdated", null, success, achievementId, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean supported, int callbackAddress)
    {
        record("onGameCenterLoggedInStatusChanged", null, loggedIn, supported, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterSaveGameFinished(boolean success, String conflictDataId, int callbackAddress)
    {
        record("onGameCenterSaveGameFinished", null, success, conflictDataId, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterLoadGameFinished(byte[] data, String conflictDataId, int callbackAddress)
    {
        record("onGameCenterLoadGameFinished", null, data, conflictDataId, callbackAddress);
    }
}

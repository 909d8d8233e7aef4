/*
 * Base class of the engine tests. Before each test, the static state in ShadowAMTRoot and the
 * library classes is reset; start() brings AMTActivity up with focus; engine() waits until a named
 * call has reached ShadowAMTRoot. The activity's calls into the engine are queued on other
 * threads, so tests read results through engine() rather than right after making a call.
 */
package com.evriren;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evriren.billing.util.IabHelper;
import com.evriren.engine.ShadowAMTRoot;
import com.facebook.FacebookSdk;
import com.google.android.gms.games.Games;
import com.jirbo.adcolony.AdColony;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts AMTActivity as Android does, with the engine stand-in recording what reaches it. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase
{
    protected ActivityController<AMTActivity> controller;
    protected AMTActivity activity;

    @Before
    public void resetStandIns()
    {
        // These classes keep state in statics, which would otherwise carry over between tests in
        // the same process.
        ShadowAMTRoot.reset();
        IabHelper.resetStore();
        AdColony.reset();
        FacebookSdk.reset();
        Games.reset();
    }

    protected AMTActivity start()
    {
        // setup() runs create, start, resume and visible, and the focus change adds onActivate,
        // which is where AMTActivityTest's first onActivate comes from.
        controller = Robolectric.buildActivity(AMTActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void stop()
    {
        // A null get() means onDestroy has already run, since it clears the instance, so teardown
        // is skipped.
        if (controller != null && AMTActivity.get() != null)
        {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle()
    {
        // Runs the tasks posted to the main looper, such as runOnUiThread work and AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the engine has received its count-th call of that name. */
    protected static ShadowAMTRoot.Call engine(String name, int count)
    {
        ShadowAMTRoot.Call call = null;
        // Up to 500 rounds, each draining the main looper and then calling await with a limit of
        // 20, because main-thread work can queue further engine calls.
        for (int i = 0; call == null && i < 500; i++)
        {
            idle();
            call = ShadowAMTRoot.await(name, count, 20);
        }
        assertNotNull("engine never got " + name + " #" + count, call);
        return call;
    }

    protected static ShadowAMTRoot.Call engine(String name)
    {
        return engine(name, 1);
    }

    /** Answers the latest activity started for result, as the screen it started would. */
    protected void finishStartedScreen(int resultCode)
    {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull("no screen was started for result", started);
        // receiveResult delivers the result through onActivityResult with the request code the
        // screen was started with.
        shadow.receiveResult(started.intent, resultCode, new Intent());
        idle();
    }
}

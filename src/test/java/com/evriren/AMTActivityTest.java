/*
 * Starts the activity and drives its GL renderer by hand, then walks it through focus, pause,
 * resume, back and exit. Each step is checked against the calls ShadowAMTRoot recorded.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.evriren.engine.ShadowAMTRoot;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AMTActivityTest extends EngineTestCase
{
    /**
     * A proxy whose handler returns null for every call, so the renderer can be handed a GL10
     * without any GL context.
     */
    static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);

    static GLSurfaceView.Renderer renderer(AMTActivity activity)
    {
        MainView view = (MainView)activity.findViewById(R.id.mainView);
        // The renderer is private to the view, so it is read by reflection.
        return ReflectionHelpers.getField(view, "mRenderer");
    }

    @Test
    public void startsAndRunsTheGame()
    {
        start();
        RelativeLayout layout = (RelativeLayout)activity.findViewById(activity.getRValue("id.myLayout"));
        assertTrue(layout.getChildAt(0) instanceof MainView);

        GLSurfaceView.Renderer renderer = renderer(activity);
        renderer.onSurfaceCreated(GL, null);
        // Created twice on purpose: init must still be recorded only once.
        renderer.onSurfaceCreated(GL, null);
        assertEquals(1, ShadowAMTRoot.calls("init").size());
        Object[] init = ShadowAMTRoot.calls("init").get(0).args;
        assertEquals(activity.getFilesDir().getAbsolutePath(), init[0]);
        assertEquals("com.evriren", init[3]);
        assertEquals(Build.VERSION.RELEASE, init[4]);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), init[7]);

        renderer.onSurfaceChanged(GL, 800, 480);
        // The engine gets the surface size ordered for the orientation: 800 by 480 in portrait
        // arrives as [480, 800], and 480 by 800 in landscape as [800, 480].
        assertEquals("onSurfaceChanged[480, 800]", ShadowAMTRoot.calls("onSurfaceChanged").get(0).toString());
        RuntimeEnvironment.setQualifiers("+land");
        renderer.onSurfaceChanged(GL, 480, 800);
        assertEquals("onSurfaceChanged[800, 480]", ShadowAMTRoot.calls("onSurfaceChanged").get(1).toString());
        renderer.onDrawFrame(GL);
        assertEquals(1, ShadowAMTRoot.calls("process").size());

        engine("onActivate");
        controller.pause();
        engine("onEnterBackground");
        controller.resume();
        // This is the second such call, because setup already resumed the activity once.
        engine("onResumeForeground", 2);
        controller.windowFocusChanged(false);
        engine("onDeactivate");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        engine("onBackBtnPressed");

        // exitApp must end with the activity finishing.
        AMTRoot.exitApp();
        assertTrue(activity.isFinishing());
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
        {
            System.out.println("engine <- " + call);
        }
    }
}

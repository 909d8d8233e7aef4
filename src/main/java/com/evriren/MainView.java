/*
 * Sets up an OpenGL ES surface that draws with a MainViewRenderer, and turns touch events into
 * pointer arrays for AMTRoot. The EGL context version comes from the device's ES support and the
 * activity's useASTC flag. dumpEvent keeps mActivePointers as the last known position of each live
 * finger id and builds a per-event snapshot from it. It hands both arrays to AMTRoot.onInputEvent
 * through queueEvent, so the call runs on the render thread. The map is updated before the
 * snapshot and pruned after it.
 */
package com.evriren;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView {
    private MainViewRenderer mRenderer;
    /**
     * Maps pointer id to the last position seen for that finger; an entry lives from its down
     * event until its up or a cancel.
     */
    private SparseArray<PointF> mActivePointers;
    
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays 2 unless the device reports ES 3.0 or later and useASTC returns true.
        int eglVersionToUse = 2;

        AMTActivity game = AMTActivity.get();
        final ActivityManager activityManager =
                (ActivityManager)game.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 means ES 3.0 and
        // a 0x20000 device fails the test.
        final boolean supportsEs3 = configurationInfo.reqGlEsVersion >= 0x30000;
        if (game != null) {
            if (game.useASTC() && supportsEs3) 
                eglVersionToUse = 3;
        }

        setEGLContextClientVersion(2);
        setEGLContextFactory(new ContextFactory(eglVersionToUse));

        setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        mRenderer = new MainViewRenderer();
        // The EGL calls above must come before this one, because GLSurfaceView rejects them once a
        // renderer is set.
        setRenderer(mRenderer);

        mActivePointers = new SparseArray<PointF>();
    }

    /**
     * Returns true for every event. Down gives event type 0, move gives 1, and up or cancel gives
     * 2. Any other action leaves eventType at -1 and queues nothing.
     */
    public boolean dumpEvent(MotionEvent event) {
        int action = event.getActionMasked();
        
        // x/y pairs for up to four pointers, -1 where unused
        final float[] changedPointers = {-1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F};
        // Both arrays are new on each call, so the queued Runnable keeps its own copy even if
        // later events arrive before the render thread runs it.
        final float[] currentPointers = {-1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F};
        // The arrays hold eight floats, so fingerId*2+1 stays in range only while this limit is at
        // most four; larger ids are left out of the arrays.
        final int touches = EventInfo.MAX_NUM_POINTERS;
        
        int eventType = -1;
        int id = -1;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN: {
            eventType = 0;
            int index = event.getActionIndex();
            int fingerId = event.getPointerId(index);
            
            // Example: a second finger with id 1 going down at (120, 300) fills slots 2 and 3,
            // giving {-1,-1,120,300,-1,-1,-1,-1}.
            if (fingerId < touches) {
            	changedPointers[(fingerId * 2) + 0] = event.getX(index);
            	changedPointers[(fingerId * 2) + 1] = event.getY(index);
            }
            
        	PointF tempPointerInfo = new PointF();
        	tempPointerInfo.x = event.getX(index);
        	tempPointerInfo.y = event.getY(index);
        	// Stored even for ids at or beyond the limit; the snapshot loop never reads those
        	// entries.
        	mActivePointers.put(fingerId, tempPointerInfo);
        	break;
        }
        // A move event carries every pointer, so each tracked finger's slot is filled, not just
        // the one that moved.
        case MotionEvent.ACTION_MOVE: {
            eventType = 1;
            final int pointCount = event.getPointerCount();
            for (int actionIndex = 0; actionIndex < pointCount; actionIndex++) {
            	int fingerId = event.getPointerId(actionIndex);
            	if (fingerId < touches) {
                    PointF tempPointerInfo = mActivePointers.get(fingerId);
                    // An id with no prior down is not added to the map here; it only reaches
                    // changedPointers.
                    if (tempPointerInfo != null) {
                        tempPointerInfo.x = event.getX(actionIndex);
                        tempPointerInfo.y = event.getY(actionIndex);
                    }
                    
                    changedPointers[(fingerId * 2) + 0] = event.getX(actionIndex);
                    changedPointers[(fingerId * 2) + 1] = event.getY(actionIndex);
            	}
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL: {
            eventType = 2;
            int index = event.getActionIndex();
            int fingerId = event.getPointerId(index);
            
            if (fingerId < touches) {
            	changedPointers[(fingerId * 2) + 0] = event.getX(index);
            	changedPointers[(fingerId * 2) + 1] = event.getY(index);
            }

            // Kept so the finger is dropped only after the snapshot below.
            id = fingerId;
            PointF tempPointerInfo = mActivePointers.get(fingerId);
            if (tempPointerInfo != null) {
                tempPointerInfo.x = event.getX(index);
                tempPointerInfo.y = event.getY(index);
            }
            break;
        }
        }

        if (eventType >= 0) 
        {
        	// Looks up by pointer id i, not by position in the map, so slot i always holds finger
        	// i's last position; the loop covers all four slots, since ids need not be 0..n-1.
        	for (int i = 0; i < touches; i++) {
        		PointF tempPointerInfo = mActivePointers.get(i);
                if (tempPointerInfo != null) {
                	currentPointers[(i * 2) + 0] = tempPointerInfo.x;
                	currentPointers[(i * 2) + 1] = tempPointerInfo.y;
                }
        	}
        	
            // Copied into a final local so the anonymous Runnable can capture it.
            final int eventTypeF = eventType;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onInputEvent(changedPointers, touches, currentPointers, touches, eventTypeF);
                }});
        }
        
        // Removal comes after the snapshot above, so the lifted finger's final position still
        // appears in currentPointers of its own release event.
        if (id >= 0)
        	mActivePointers.remove(id);
        // A cancel ends the whole gesture, so no finger stays tracked.
        if (action == MotionEvent.ACTION_CANCEL)
        	mActivePointers.clear();

        return true;
    }
}

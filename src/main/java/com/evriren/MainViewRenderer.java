/*
 * Passes GLSurfaceView render callbacks to the native game. The first surface creation runs
 * gameInit once. Size changes are passed on with width and height ordered to match the activity's
 * orientation, and each frame calls AMTRoot.process.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainViewRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Set after gameInit so that a later onSurfaceCreated, such as after the GL context is
	 * recreated, does not initialise the game again.
	 */
	private boolean mGameInited = false;
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (!this.mGameInited)
		{
		    AMTActivity.get().gameInit();
		    this.mGameInited = true;
		}
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		if (gl != null)
		{
	        AMTActivity amtActivity = AMTActivity.get();
	        if (amtActivity != null)
	        {
		        // For example, in landscape a 720x1280 callback is passed on as 1280, 720.
		        if (amtActivity.isLandscapeOrientation())
		        {
			        if(w > h)
			        	AMTRoot.onSurfaceChanged(w, h);
			        else
			        	AMTRoot.onSurfaceChanged(h, w);
		        }
		        else
		        {
			        if(h > w)
			        	AMTRoot.onSurfaceChanged(w, h);
			        else
			        	AMTRoot.onSurfaceChanged(h, w);
		        }	        	
	        }
	        else
	        {
	        	AMTRoot.onSurfaceChanged(w, h);
	        }
        }
	}
	
	public void onDrawFrame(GL10 gl)
	{
    	if(gl != null)
    	{
    		AMTRoot.process();
    	}
	}
}

package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Supplies the EGL contexts for a GLSurfaceView, plus a spare context sharing its objects so that
 * another thread can bind one through createSharedContext.
 */
class ContextFactory implements GLSurfaceView.EGLContextFactory 
{    
	 /**
	  * EGL attribute key selecting the client API version; EGL10 has no constant for it.
	  */
	 private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;   

    // Create shared context for threads. It's often will be main context too.
	private static EGL10 msEGL = null;
	private static EGLContext msMainContext = null;
	private static EGLContext msPersistentSharedContext = null;	
	private static EGLContext msThreadSharedContext = null;
	private static EGLConfig msCurrentConfig = null;
	private static EGLSurface msCurrentSurface = null;
	
    /**
     * Attribute list for every context created here. Index 1 holds the GL version and is set by
     * the constructor, so all contexts get the same version.
     */
    private static int[] msContextAttribList = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
   
	private static String TAG = "ContextFactory";	

	ContextFactory( int glVersion ) 
	{
		// Writes to a static array, so the last factory built sets the version for all contexts
		// made afterwards.
		msContextAttribList[1] = glVersion;
	}

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) 
    {     	
        // Only the main context is created with no share context; the others share its objects.
        msMainContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, msContextAttribList); 
        if ( msMainContext == EGL10.EGL_NO_CONTEXT ) 
        {
        	AMTActivity.log(TAG, "can not create gl context"); 
        }
        
        // create another context sharing the first one
        msPersistentSharedContext = egl.eglCreateContext(display, eglConfig, msMainContext, msContextAttribList);         
        if ( msPersistentSharedContext == EGL10.EGL_NO_CONTEXT ) 
        {
        	// Null rather than EGL_NO_CONTEXT marks "none" for the null test in
        	// createSharedContext.
        	msPersistentSharedContext = null;
        }
                
    	// These are saved so the static helpers can create more contexts later without
    	// GLSurfaceView arguments.
    	msEGL = egl;
    	msCurrentConfig = eglConfig;
    	
        return msMainContext;         
    } 
    
    /**
     * Clears every static slot that refers to this context, so later shared-context creation never
     * uses a destroyed one. Destroying the main context also destroys the contexts that share it,
     * so the next ones share the main context that replaces it.
     */
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
    {
    	if (msMainContext == context)
    	{
    		msMainContext = null;
    		if (msPersistentSharedContext != null)
    		{
    			egl.eglDestroyContext(display, msPersistentSharedContext);
    			msPersistentSharedContext = null;
    		}
    		if (msThreadSharedContext != null)
    		{
    			egl.eglDestroyContext(display, msThreadSharedContext);
    			msThreadSharedContext = null;
    		}
    	}
    	
    	if (msPersistentSharedContext == context)
    	{
    		msPersistentSharedContext = null;
    	}
    	
    	if (msThreadSharedContext == context)
    	{
    		msThreadSharedContext = null;
    	}
    	    	    	
        egl.eglDestroyContext(display, context);                  
    } 
    
    /**
     * Makes a context that shares the main context current on the calling thread, bound to a 1x1
     * pbuffer. Returns false if createContext has not run yet or if EGL fails.
     */
    static boolean createSharedContext()
    {
    	boolean res = false;
    	
    	// if some initialization fails - exit
    	if ( msEGL == null || msMainContext == null || msCurrentConfig == null )
    	{
    		AMTActivity.log(TAG, "Fail to create shared context, because params are invalid!");
    		return res;
    	}
    	
    	// The display is taken again from EGL_DEFAULT_DISPLAY because the one passed to
    	// createContext is not stored.
    	EGLDisplay eglDisplay = msEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    	
    	// create offscreen surface for shared context, if imposible - exit
		if (msCurrentSurface == null)
		{
		    int surfaceAttribList[] = new int[] 
	    	{
	   	    	EGL10.EGL_WIDTH, 1, 
	   	    	EGL10.EGL_HEIGHT, 1, 
	   	    	EGL10.EGL_NONE, 
	     	};
			EGLSurface surf = msEGL.eglCreatePbufferSurface(eglDisplay, msCurrentConfig, surfaceAttribList);
			if (surf == EGL10.EGL_NO_SURFACE)
			{
				AMTActivity.log(TAG, "Fail to create surface for shared context! EGL error is " + msEGL.eglGetError());
				return res;
			}
			msCurrentSurface = surf;
		}
		
    	EGLContext sharedContext;		
    	// The thread context is created once per main context and then reused. Only a context created
    	// here is cached; the persistent fallback is never stored in msThreadSharedContext.
    	if (msThreadSharedContext == null)
    	{
    		// try to create shared context, if fail - try to use persistent
    		sharedContext = msEGL.eglCreateContext(eglDisplay, msCurrentConfig, msMainContext, msContextAttribList);
    		if ( sharedContext == EGL10.EGL_NO_CONTEXT ) 
    		{
            	AMTActivity.log(TAG, "Fail to create shared context for thread, error is " + msEGL.eglGetError() + ". Try to use persistent shared context."); 
            	
            	if (msPersistentSharedContext == null)
            	{
            		AMTActivity.log(TAG, "Fail to use persistent shared context, it's null.");
            		
            		// Nothing can be bound, so the pbuffer is freed and the next call starts over.
            		msEGL.eglDestroySurface(eglDisplay, msCurrentSurface);
                    msCurrentSurface = null;
                    return res;
            	}            		
            	else
            	{
            		sharedContext = msPersistentSharedContext;
    			}        	
    		} 
    		else 
    		{
    			msThreadSharedContext = sharedContext;
    		}    	        

    	} else 
    	{
			sharedContext = msThreadSharedContext;
		}

		res = msEGL.eglMakeCurrent(eglDisplay, msCurrentSurface, msCurrentSurface, sharedContext);
		if (!res)
		{
			AMTActivity.log(TAG, "Fail to make shared context current, error is " + msEGL.eglGetError());
			
			// The cached thread context is kept here; only the surface is rebuilt on the next
			// call.
			msEGL.eglDestroySurface(eglDisplay, msCurrentSurface);
            msCurrentSurface = null;
		}

    	return res;
    }
    
    /**
     * Unbinds whatever context is current on the calling thread but destroys nothing, so the same
     * shared context can be bound again later.
     */
    static boolean releaseSharedContext()
    {
    	boolean res = false;
    	
    	if ( msEGL == null )
    	{
    		return res;
    	}
    	
    	res = true;
    	EGLDisplay eglDisplay = msEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    	res &= msEGL.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    	
    	return res;
    }
};

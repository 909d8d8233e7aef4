/*
 * Stand-in for the Facebook callback manager: it hands an activity result to the handler that
 * registered its request code (see FacebookSdk).
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager
{
    public interface ResultHandler
    {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

    public void registerHandler(int requestCode, ResultHandler handler)
    {
        mHandlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ResultHandler handler = mHandlers.get(requestCode);
        if (handler != null)
        {
            handler.onActivityResult(resultCode, data);
        }
        return handler != null;
    }
}

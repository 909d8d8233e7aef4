/*
 * An on-screen EditText that the game creates for text entry, reporting the result to native code
 * through a listener handle. The constructor sets density-adjusted text size, input type,
 * alignment, length limit and font, and registers the field as msCurrentTextField. Done, Next,
 * Enter or the Back key lead to finishEditing. finishEditing posts the text to the game thread
 * when the listener is nonzero, hides the keyboard and removes the view from its parent.
 * removeForced closes the current field without reporting anything, by zeroing its listener first.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

class MyTextField extends EditText 
{
	/**
	 * The most recently constructed field; it is cleared only by finishEditing on that same field.
	 */
	static MyTextField msCurrentTextField;
	
	/**
	 * Native listener handle; zero means no onTextEntered callback is made.
	 */
	int mNativeListener;
	
    public MyTextField(Context context, Typeface font, int fontSize, int maxLen, String defStr, int textColor, 
    		int nativeListener, int keyboardType, boolean alignCenter, boolean constranedBySize, boolean capitalize)
    {        
        super(context);
        msCurrentTextField = this;
        
        this.setText(defStr);
        mNativeListener = nativeListener;
        
        // For the listed density buckets the multiplier is DENSITY_DEFAULT divided by densityDpi.
        // setTextSize takes sp, which Android scales by density, so this roughly cancels that
        // scaling. For example, on xhigh (320) the multiplier is 160/320 = 0.5, so fontSize 40
        // becomes 20sp, about 40px. Other densities keep 1.
        float multiplier = 1;
        
        DisplayMetrics metrics = new DisplayMetrics();        
        AMTActivity.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        switch(metrics.densityDpi)
        {
	        case DisplayMetrics.DENSITY_LOW:
	        	multiplier = (float)DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_LOW;
	        	break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	multiplier = (float)DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_MEDIUM;
	        	break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	multiplier = (float)DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_HIGH;
	        	break;
	        case DisplayMetrics.DENSITY_XHIGH:
	        	multiplier = (float)DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_XHIGH;	                	
	        	break;
	        case DisplayMetrics.DENSITY_XXHIGH:
	        	multiplier = (float)DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_XXHIGH;	                	
	        	break;
	        case DisplayMetrics.DENSITY_XXXHIGH:
	        	multiplier = (float)DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_XXXHIGH;	                	
	        	break;
        }
		
        this.setTextColor(textColor);
        this.setTextSize(fontSize * multiplier);		

		// 0 is text, 1 number, 2 email, 3 password and 4 URI; any other value leaves EditText's
		// default input type.
		if (keyboardType == 0)
			this.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else if (keyboardType == 1)
			this.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else if (keyboardType == 2)
			this.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else if (keyboardType == 3)
			this.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else if (keyboardType == 4)
			this.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		if (alignCenter)
		    this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Applied after the input type and ORed into it, so the class chosen above is kept.
		if (capitalize)
            this.setInputType(getInputType() | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		
        // maxLen of 0 or less means no limit; setFilters replaces any filters already set.
        if(maxLen > 0)
        {
	        InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLen);
            this.setFilters(FilterArray);        	
        }
        
        if (font != null)
        {
        	this.setTypeface(font);
        }
        
        this.setFocusable(true);       
        this.setBackgroundColor(Color.TRANSPARENT);
        
        setOnEditorActionListener(new OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
            	boolean needClose = false;
            	
                // Returns true, consuming the action, only when the field closes; other actions
                // get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                {
                	needClose = true;
                	finishEditing(true);
                }
                
                return needClose;
            }
        });
    }
    
    /**
     * The text is read before the view is removed and captured as final for the runnable. Requires
     * the field to still have a parent, since the cast and removeView run unconditionally.
     */
    public void finishEditing(boolean returnPressed)
    {
    	final String text = getText().toString();
	    if (mNativeListener != 0)
	    {	
			AMTActivity.get().runInGameThread(new Runnable() 
	    	{
	            public void run() 
	            {
	    			AMTRoot.onTextEntered(text, mNativeListener, returnPressed); 
	    		}
	    	});	
	    }
	    
	    InputMethodManager inputManager = ( InputMethodManager ) AMTActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Relies on the window having a focused view to obtain the token.
	    inputManager.hideSoftInputFromWindow( AMTActivity.get().getWindow().getCurrentFocus ( ).getWindowToken ( ), InputMethodManager.HIDE_NOT_ALWAYS);
	    
	    // Dropping the listener stops further editor actions from calling finishEditing again.
	    this.setFocusable(false);
	    this.setOnEditorActionListener(null);
	    this.setVisibility(View.INVISIBLE);
		((ViewGroup)this.getParent()).removeView(this);
		// A newer field that is still open stays current.
		if (msCurrentTextField == this)
			msCurrentTextField = null;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) 
    {
    	boolean result = false;
    	
        // Back on key-up closes the field without a return press, and false is still returned.
        // Other keys go to dispatchKeyEvent and its result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) 
        {
        	finishEditing(false);
        }
        else result = super.dispatchKeyEvent(event);    	
        
        return result;
    }
    
    /**
     * Zeroing the listener before finishEditing suppresses the onTextEntered callback; returns
     * whether a field was open.
     */
    public static boolean removeForced()
    {
    	boolean result = false;
    	
		if (msCurrentTextField != null)
		{
			msCurrentTextField.mNativeListener = 0;	
			msCurrentTextField.finishEditing(false);
			result = true;
		}
		
		return result;
    }
}

/*
 * Sends a HEAD request off the UI thread to learn a URL's content length, then passes the url, the
 * length and a callback address to native code on the game thread. The length is 0 when the
 * request throws.
 */
package com.evriren;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

class RequestDataSizeTask extends AsyncTask<Void, Void, Void>
{
	private int    mExpectedLength;
	private String mURL;
	private int    mCompleteCallbackAddress;
	
	public RequestDataSizeTask(String url, int completeCallbackAddres)
	{
		super();
	  	mURL  = url;
	  	mCompleteCallbackAddress = completeCallbackAddres;
	}
	
	@Override
	protected Void doInBackground(Void... urls)
    {
        try
        {
       		URL url = new URL(mURL);
			HttpURLConnection conection = (HttpURLConnection)url.openConnection(); 
			conection.setRequestMethod("HEAD");
			conection.setConnectTimeout(5000);
			// getContentLength gives -1 when the server sends no usable length header.
			mExpectedLength = conection.getContentLength();
			conection.disconnect();
        }
        catch(Exception e)
        {
        	AMTActivity.log("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + mURL);
        }
	
		return null;
    }
	
	/**
	 * Runs on the UI thread after doInBackground; nothing is reported when no activity exists.
	 */
	protected void onPostExecute(Void result)
	{
        AMTActivity act = AMTActivity.get();
        if (act != null)
        {
        	act.runInGameThread(new Runnable() 
        	{
                public void run() 
                {
        			AMTRoot.onRequestDataSizeComplete(mURL, mExpectedLength, mCompleteCallbackAddress);
        		}
        	});			
        }
	}
}

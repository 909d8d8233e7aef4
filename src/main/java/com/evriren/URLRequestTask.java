package com.evriren;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Requests urls[0] in the background and drops the response, so the request reaches the server
 * without leaving the app.
 */
class URLRequestTask extends AsyncTask<String, Void, Void>
{
	@Override
	protected Void doInBackground(String... urls)
	{
		try
		{
			// Only urls[0] is requested; any further arguments are ignored.
			URLConnection c = new URL(urls[0]).openConnection();
			c.setConnectTimeout(7000);
			InputStream in = c.getInputStream();
			byte[] buf = new byte[4096];
			// The body is read to the end so the request completes. Its bytes are discarded.
			while (in.read(buf) >= 0)
			{
			}
			in.close();
		}
		catch (Exception e)
		{
			AMTActivity.log("download", "URLRequestTask exception '" + e.toString() + "' for url: " + urls[0]);
		}

		return null;
	}
}

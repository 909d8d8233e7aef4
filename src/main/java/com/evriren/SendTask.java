/*
 * doInBackground does the blocking request on a worker thread and stores its outcome in mResponse
 * and mResponseSize. onPostExecute then runs on the main thread and only queues the native
 * callback, so AMTRoot.onSendComplete runs on the game thread after the fields are set.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs mData to mURL as the request body and reports the whole response to the native callback
 * on the game thread. A failure reports no data and length 0.
 */
class SendTask extends AsyncTask<Void, Void, Void>
{
	private String mURL;
	private byte[] mData;
	private int mCompleteCallbackAddress;
	private byte[] mResponse;
	private int mResponseSize;

	public SendTask(String url, byte[] data, int completeCallbackAddress)
	{
		mURL = url;
		mData = data;
		mCompleteCallbackAddress = completeCallbackAddress;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL(mURL).openConnection();
			// Only connecting is limited, to 7 seconds; reading the response has no timeout set
			// here.
			c.setConnectTimeout(7000);
			c.setRequestMethod("POST");
			c.setDoInput(true);
			c.setDoOutput(true);

			OutputStream os = c.getOutputStream();
			os.write(mData);
			os.close();

			InputStream in = c.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buf = new byte[32768];
			int readCount;
			// Reads until the stream reports its end with -1; each read may return fewer bytes
			// than the 32 KB buffer holds.
			while ((readCount = in.read(buf)) >= 0)
			{
				response.write(buf, 0, readCount);
			}
			in.close();

			mResponse = response.toByteArray();
			mResponseSize = mResponse.length;
		}
		catch (Exception e)
		{
			AMTActivity.log("download", "SendTask exception '" + e.toString() + "' for url: " + mURL);
			mResponse = null;
			mResponseSize = 0;
		}

		return null;
	}

	protected void onPostExecute(Void result)
	{
		AMTActivity act = AMTActivity.get();
		// Skipped once the activity is destroyed, and then the engine never hears of this request.
		if (act != null)
		{
			act.runInGameThread(new Runnable()
			{
				public void run()
				{
					AMTRoot.onSendComplete(mResponse, mResponseSize, mCompleteCallbackAddress);
				}
			});
		}
	}
}

/*
 * Downloads one URL on a background thread and hands the outcome to game-thread callbacks through
 * AMTRoot, where a zero callback value turns that callback off. Pipe-separated parameters become
 * either a POST body or request headers; the body is then either collected whole in mData or
 * forwarded block by block to the stream callback. A stream or progress callback that returns
 * false cancels the task, which then reports completion with no data.
 */
package com.evriren;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class DownloadTask extends AsyncTask<Void, Integer, Void> 
{       
	private int mCompleteCallbackAddress;
	private int mProgressCallbackAddress;
	private int mStreamCallbackAddress;
	private String mParams;
	private String mURL;
	private byte[] mData;
	private int mDataSize;
    
    public DownloadTask(String url, int completeCallbackAddres, int progressCallback, int streamCallback, String params ) 
    {   	
    	mURL = url;
    	mCompleteCallbackAddress = completeCallbackAddres;
    	mProgressCallbackAddress = progressCallback;
    	mStreamCallbackAddress = streamCallback;
    	mParams = params;
    }

    @Override
    protected Void doInBackground(Void... urls) 
    {        
    	InputStream in = null;
    	try 
    	{
            URL url = new URL(mURL);
            URLConnection c = url.openConnection();
            // Seven seconds, in milliseconds, applies to establishing the connection only; no read
            // timeout is set here.
            c.setConnectTimeout(7000);
            
            if ( mParams != null && mParams.length() > 0 )
            {                       
            	// The -1 limit keeps trailing empty strings, so "a|" yields key a with an empty
            	// value. Values are taken two at a time and a lone trailing key is dropped:
            	// "a|1|b" gives three values and one pair.
            	String[] values = mParams.split("\\|", -1);
            	// The substring may appear anywhere; "user|bob|METHOD|POST" posts the body
            	// user=bob, since the METHOD pair is skipped below.
            	if ( mParams.contains("METHOD|POST") ) 
            	{
            		HttpURLConnection httpc = (HttpURLConnection)c;
            		httpc.setRequestMethod("POST");
            		httpc.setDoInput(true);
            		httpc.setDoOutput(true);
            		
                	Uri.Builder builder = new Uri.Builder();           	
                	int valsCount = values.length / 2;
                	for ( int i = 0; i < valsCount; ++i )
                	{                   		
                		String key = values[i * 2 + 0];
                		String value = values[i * 2 + 1]; 
                		
                		if (key.equals("METHOD"))
                		{
                			continue;
                		}
                		
                		builder = builder.appendQueryParameter(key, value);                             		
                	}
                	            		            		
            		String query = builder.build().getEncodedQuery();
            		            		
        		    OutputStream os = httpc.getOutputStream();
        		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        		    writer.write(query);
        		    writer.flush();
        		    writer.close();
        		    os.close();           		
            	}
            	else
            	{
                	// Without METHOD|POST every pair, including any METHOD pair, becomes a request
                	// header.
                	int valsCount = values.length / 2;
                	for ( int i = 0; i < valsCount; ++i )
                	{                   		
                		String key = values[i * 2 + 0];
                		String value = values[i * 2 + 1];                   		
                		c.addRequestProperty(key, value);
                	}
            	}            	
            }
            
           c.connect();
           
           // getContentLength returns -1 when the server sends no length, which switches the loop
           // below to open-ended reading.
           int lenghtOfFile = c.getContentLength();
           in = new BufferedInputStream(c.getInputStream());
           int readBlockSize = 32768;
           // With a known length and no stream callback the buffer holds the whole body at once;
           // otherwise it starts at one 32768-byte block, reused per streamed block or grown
           // later.
           int bufSize = mStreamCallbackAddress == 0 && lenghtOfFile >= 0 ? lenghtOfFile : readBlockSize;
           
           mData = new byte[bufSize];
           mDataSize = 0;
           
           int readPos = 0;
           while (readPos < lenghtOfFile || lenghtOfFile < 0)
           {
        	   // Checked once per block, so a cancel from the callbacks stops reading at the next
        	   // block and drops the collected data.
        	   if (isCancelled())
        	   {
        		   mData = null;
        		   mDataSize = 0;
        		   break;
        	   }
        	   
        	   int sizeToRead = 0;
        	   if (lenghtOfFile < 0)
        	   {
        		   sizeToRead = Math.min(readBlockSize, bufSize - mDataSize);
        	   }
        	   else
        	   {
        		   sizeToRead = Math.min(readBlockSize, lenghtOfFile - readPos);
        	   }
        	   
        	   // Reads land at mDataSize, which stays 0 in streaming mode, so each block
        	   // overwrites the one before.
        	   int readCount = in.read(mData, mDataSize, sizeToRead);
        	   if (readCount < 0)
        	   {
        		   break;
        	   }
        	   else
        	   {
        		   readPos += readCount;
        		        		   
        		   if ( mStreamCallbackAddress != 0 )
        		   {
        			    onDataStream( mData, readCount );
        		   }
        		   else
        		   {
	        		   mDataSize += readCount;
	        		   
	        		   // growing data byte array if size is unknown
	           		   if ( lenghtOfFile < 0  && mDataSize == bufSize )
	           		   {
	           			    // The buffer doubles until it passes 8 MiB, then grows by 8 MiB per
	           			    // step: 32768 becomes 65536, and 16777216 becomes 25165824.
	           			    int addingSize = Math.min(bufSize, 8388608);
	        				bufSize += addingSize;
	        				byte[] tmp = new byte[bufSize];
	        				System.arraycopy(mData, 0, tmp, 0, mData.length);
	        				mData = tmp;
	        		   }
        		   }   	
        		   
                   // publishing percentage of download
        		   if ( mProgressCallbackAddress != 0 && lenghtOfFile > 0  )
        		   {
		        	   // The product is taken in long because readPos * 100 leaves int range past
		        	   // about 21 MB; 50,000,000 of 200,000,000 bytes gives 25. The raw byte count
		        	   // is the second value.
		        	   publishProgress((int) ((long) readPos * 100 / lenghtOfFile), readPos);                			   
        		   }

        	   }        	   
           }           	         
           
           if ( mStreamCallbackAddress != 0 )
           {
        	   mData = null;
        	   // In streaming mode the completion callback gets no buffer, only the total bytes
        	   // streamed.
        	   mDataSize = readPos;
           }
    	} catch (Exception e) 
    	{
    		// The task still finishes normally, so onPostExecute reports whatever mData and
    		// mDataSize held at the failure, null and 0 if it came before allocation.
    		AMTActivity.log("download", "DownloadTask exception '" + e.toString() + "' for url: " + mURL);
    	} finally
    	{
    		// Closed here, so a failed read releases the stream too.
    		if (in != null)
    		{
    			try { in.close(); } catch (IOException e) {}
    		}
    	}
    	
        return null;
    }
    
    void onDataStream(byte[] data, int dataSize)
    {    	
		// A copy is needed because the background thread reuses data for the next read before the
		// game thread runs this block.
		final byte[] finalData = new byte[dataSize];
		System.arraycopy(data, 0, finalData, 0, dataSize);
		
    	AMTActivity act = AMTActivity.get();
    	if ( act != null )
    	{
    		act.runInGameThread(new Runnable() 
    		{
    			public void run() 
    			{
    				// A false return stops the download: cancel is requested from the UI thread
    				// and the read loop sees it at its next check.
    				boolean res = AMTRoot.onDownloadStreaming(mURL, mStreamCallbackAddress, finalData, dataSize);    				
    				if ( !res )
    				{
    			    	AMTActivity act1 = AMTActivity.get();
    			    	if ( act1 != null )
    			    	{
    			    		act1.runOnUiThread(new Runnable() 
    			    		{
    			    			public void run() 
    			    			{
    			    				DownloadTask.this.cancel(true);	
    			    			}
    			    		}
    				        );
    			    	}    					
    				}    				
    			}
    		}
	        );            		
    	}
    }

    protected void onProgressUpdate(Integer... progress) 
    {
        // publishProgress values arrive here on the UI thread: index 0 is the percentage, index 1
        // the bytes read so far.
        final int progressValue = progress[0];
        final int totalDownloaded = progress[1];
                
    	AMTActivity act = AMTActivity.get();
    	if ( act != null )
    	{
    		act.runInGameThread(new Runnable() 
    		{
    			public void run() 
    			{
    				boolean res = AMTRoot.onDownloadProgress(mURL, mProgressCallbackAddress, progressValue, totalDownloaded);   
    				if ( !res )
    				{
    			    	AMTActivity act1 = AMTActivity.get();
    			    	if ( act1 != null )
    			    	{
    			    		act1.runOnUiThread(new Runnable() 
    			    		{
    			    			public void run() 
    			    			{
    			    				DownloadTask.this.cancel(true);	
    			    			}
    			    		}
    				        );
    			    	}    					
    				}
    			}
    		}
	        );            		
    	}
    }

    protected void onPostExecute(Void result) 
    {
    	AMTActivity act = AMTActivity.get();
    	if ( act != null )
    	{
    		act.runInGameThread(new Runnable() 
    		{
    			public void run() 
    			{
    				// mDataSize, not mData.length, counts the valid bytes, since a known-length
    				// body may end early.
    				AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, mData, mDataSize);            				
    			}
    		}
	        );            		
    	}                
    }
    
    /**
     * AsyncTask runs this instead of onPostExecute after a cancel, so the completion callback
     * still fires, with no data.
     */
    protected void onCancelled()
    {
    	AMTActivity act = AMTActivity.get();
    	if ( act != null )
    	{
    		act.runInGameThread(new Runnable() 
    		{
    			public void run() 
    			{
    				AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, null, 0);            				
    			}
    		}
	        );            		
    	}    	    	
    }
}

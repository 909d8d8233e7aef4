/*
 * Fetches an image from a URL on a background thread, decodes it into a Bitmap and, back on the UI
 * thread, shows it in the ImageView given to the constructor.
 */
package com.evriren;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
{
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) 
    {
        this.bmImage = bmImage;
    }

    protected Bitmap doInBackground(String... urls) 
    {
        // Only the first URL is used; any further arguments are ignored.
        String urldisplay = urls[0];
        Bitmap image = null;
        try 
        {
            InputStream in = new URL(urldisplay).openStream();
            // A decode failure returns null and leaves the view unchanged.
            image = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) 
        {
            // Any exception, such as a malformed URL or a failed read, is logged and leaves the
            // result null.
            if (e.getMessage()!=null)
            {
            	AMTActivity.log("Error", e.getMessage());
            }
            
            e.printStackTrace();
        }
        return image;
    }

    protected void onPostExecute(Bitmap result) 
    {
    	if ( result != null )
    	{
    		bmImage.setImageBitmap(result);
    	}
    }
}

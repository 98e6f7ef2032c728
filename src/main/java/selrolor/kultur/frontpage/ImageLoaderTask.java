/*
 * Scales a drawable resource to a given width off the UI thread, then hands the bitmap to a
 * listener on the UI thread. doInBackground builds a BitmapScaler, and onPostExecute calls the
 * listener only when a bitmap was produced.
 */
package selrolor.kultur.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap>
    {
    
    public interface ImageLoadListener
        {
            public void bitmapLoaded(Bitmap theBitmap);
        }
    
    Context context;
    int width;
    int imgRes;
    ImageLoadListener loadListener;
    
    
    public ImageLoaderTask(Context context, int imgRes, final int width, ImageLoadListener loadListener)
        {
            this.context = context;
            this.imgRes = imgRes;
            this.width = width;
            this.loadListener = loadListener;
        }
    
    
    @Override
    protected Bitmap doInBackground(Void... params)
        {
        Bitmap scaled = null;
        // Any exception or out-of-memory error leaves the result null, so a failed load never
        // reaches the listener.
        try
            {
            BitmapScaler scaler = new BitmapScaler(context.getResources(), imgRes, width);
            scaled = scaler.getScaled();
            }
        catch (Exception | OutOfMemoryError e)
                {
                    /*
                     * scaling failed; no bitmap is delivered to the listener
                     */
                }
            return scaled;
        }
    
    
    @Override
    protected void onPostExecute(Bitmap result)
        {
            if (result != null)
                {
                    loadListener.bitmapLoaded(result);
                }
        }
    }

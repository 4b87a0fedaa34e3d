/*
 * Holds the bitmaps that the screens pass along through the application object: the chosen image,
 * its crop and the erased result.
 */
package velmeria.photography.backgrounderaser;

import android.app.Application;
import android.graphics.Bitmap;

public class BackgroundEraser extends Application {

    //Global Instance
    public Bitmap originalBitmap = null; /* 0 Image */
    public Bitmap croppedBitmap =  null; /* 1 Crop Image */
    public Bitmap editedBitmap = null; /* 2 Extraction Image */
    public Bitmap resultBitmap = null;
}

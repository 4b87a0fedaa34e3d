/*
 * Static helpers that save a bitmap as a PNG in the folder named by a string resource and check
 * whether a network connection is up before ads load.
 */
package velmeria.photography.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import velmeria.photography.backgrounderaser.R;

public class ImageUtils {



    /**
     * Creates the folder if needed; if it cannot be made, the write in saveBitmap fails with
     * FileNotFoundException and returns null.
     */
    public static File getSaveDirectory(Context context) {
        File dir = new File(context.getResources().getString(R.string.app_file_path));
       dir.mkdirs();
        return dir;

    }

    /**
     * The name carries a random number from 0 to 9999, counted up past names already taken, so no
     * save overwrites an earlier one. On failure the error is logged and null is returned.
     */
    public static String saveBitmap(Bitmap bitmapImage, Context context) {
        File dir = getSaveDirectory(context);
        Random random = new Random();
        int num = random.nextInt(10000);
        String fileName = context.getString(R.string.app_name) + "_" + num + ".png";
        File pictureFile = new File(dir, fileName);
        // For example, if the random number is 42 and that name exists, 43 is tried next, and so
        // on; the number can climb past 9999.
        while (pictureFile.exists()) {
            fileName = context.getString(R.string.app_name) + "_" + ++num + ".png";
            pictureFile = new File(dir, fileName);
        }
        String filePath = pictureFile.getAbsolutePath();
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            // A false result from compress becomes an IOException, so it takes the same null
            // return; the toast shows only after a successful write.
            if (!bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new IOException("PNG not written: " + filePath);
            fos.flush();
            Toast.makeText(context, "Save Image successfully", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
            return null;
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
            return null;
        }
        return filePath;
    }

    /**
     * Returns false when there is no active network, and true only when it is both available and
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo() != null
                && manager.getActiveNetworkInfo().isAvailable()
                && manager.getActiveNetworkInfo().isConnected();
    }
}

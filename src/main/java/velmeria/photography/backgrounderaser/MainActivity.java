/*
 * Starts the flow: a click launches the system picker for any image type, and the chosen content
 * is decoded through the content resolver. The result goes into the application object, which
 * CropActivity reads, so the bitmap is shared through the Application rather than the Intent.
 */
package velmeria.photography.backgrounderaser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.IOException;
import java.io.InputStream;

/**
 * Launcher screen: its one button opens the gallery, and the picked photo is decoded into
 * originalBitmap for CropActivity.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as the platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_open_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing result or a result for another request changes nothing and
        // starts no screen.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null)
            return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ((BackgroundEraser) getApplication()).originalBitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // When the stream cannot be opened or read, CropActivity is not started.
            Log.e("MainActivity", e.getMessage(), e);
            return;
        }
        startActivity(new Intent(this, CropActivity.class));
    }
}

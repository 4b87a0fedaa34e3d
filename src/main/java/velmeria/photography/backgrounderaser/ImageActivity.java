/*
 * Reads the application-wide resultBitmap once in onCreate and shows it in img_result without a
 * title bar; requestWindowFeature has to run before setContentView.
 */
package velmeria.photography.backgrounderaser;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows the composed picture that EffectsActivity's Done stored in resultBitmap.
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image);
        ((ImageView) findViewById(R.id.img_result))
                .setImageBitmap(((BackgroundEraser) getApplication()).resultBitmap);
    }
}

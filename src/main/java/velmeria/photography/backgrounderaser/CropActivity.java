/*
 * Shows the application's original bitmap in a crop view and lets the user switch crop shape or
 * ratio and rotate the image. On Done it stores the cropped result in the application object and
 * then starts the editing screen, whose onCreate reads it. Banner and full-screen ads are
 * requested only when a network connection is reported.
 */
package velmeria.photography.backgrounderaser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import velmeria.photography.util.ImageUtils;

public class CropActivity extends Activity implements View.OnClickListener{

    /**
     * Replaced by a new ad object on each loadInterstitialAd call.
     */
    private InterstitialAd interstitialAd;

    CropImageView cropView;

    /**
     * The ad is shown from its load callback, so it appears only once loading has finished; if
     * loading fails, nothing is shown.
     */
    public void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_screen_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Done copies the crop out of the view into the application object before the editing
            // screen starts, then requests an ad only when online.
            case R.id.buttonDone:
                ((BackgroundEraser)getApplication()).croppedBitmap = cropView.getCroppedBitmap();

                Intent intent = new Intent(CropActivity.this, EditingActivity.class);
                startActivity(intent);

                if (ImageUtils.isNetworkAvailable(getApplicationContext()))
                    loadInterstitialAd();
                break;

            case R.id.buttonFitImage:
                cropView.setCropMode(CropImageView.CropMode.RATIO_FIT_IMAGE);
                break;
            case R.id.button1_1:
                cropView.setCropMode(CropImageView.CropMode.RATIO_1_1);
                break;
            case R.id.button3_4:
                cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                break;
            case R.id.button4_3:
                cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                break;
            case R.id.button9_16:
                cropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                break;
            case R.id.button16_9:
                cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                break;
            case R.id.buttonCustom:
                // Custom uses a fixed 7 to 5 ratio, not one chosen by the user.
                cropView.setCustomRatio(7, 5);
                break;
            case R.id.buttonFree:
                cropView.setCropMode(CropImageView.CropMode.RATIO_FREE);
                break;
            case R.id.buttonRotateImage:
                // Each press turns the image a further 90 degrees.
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                break;
            case R.id.buttonCircle:
                cropView.setCropMode(CropImageView.CropMode.CIRCLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);

        // The banner is made visible and loaded only when a network is reported; otherwise its
        // visibility from the layout stays as it is.
        if (ImageUtils.isNetworkAvailable(getApplicationContext())) {
            AdView mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }



        cropView = findViewById(R.id.cropImageView);
        // The crop view starts in free mode on the image the previous screen stored.
        cropView.setImageBitmap(((BackgroundEraser)getApplication()).originalBitmap);
        cropView.setCropMode(CropImageView.CropMode.RATIO_FREE);

        // All eleven buttons route to onClick, which tells them apart by view id.
        findViewById(R.id.buttonDone).setOnClickListener(this);
        findViewById(R.id.buttonFitImage).setOnClickListener(this);
        findViewById(R.id.button1_1).setOnClickListener(this);
        findViewById(R.id.button3_4).setOnClickListener(this);
        findViewById(R.id.button4_3).setOnClickListener(this);
        findViewById(R.id.button9_16).setOnClickListener(this);
        findViewById(R.id.button16_9).setOnClickListener(this);
        findViewById(R.id.buttonFree).setOnClickListener(this);
        findViewById(R.id.buttonRotateImage).setOnClickListener(this);
        findViewById(R.id.buttonCustom).setOnClickListener(this);
        findViewById(R.id.buttonCircle).setOnClickListener(this);
    }
}

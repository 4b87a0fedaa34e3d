/*
 * Robolectric tests of the start screen, found as a phone's launcher finds it. launch resolves and
 * starts the launcher activity. openGallery clicks its button and checks the pick intent, leaving
 * that intent queued. Each test then delivers a result for it and checks the application's
 * originalBitmap and which activity was started next.
 */
package velmeria.photography.backgrounderaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest names as the launcher's, as a phone's launcher does. */
    static Activity launch() throws ClassNotFoundException {
        BackgroundEraser app = (BackgroundEraser) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        // Loading the class by the name the manifest gives keeps the test from naming the start
        // activity itself.
        Class<? extends Activity> start = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, launcher).setup().get();
    }

    /** Clicks the start screen's button and checks that it opens the gallery. */
    static ShadowActivity openGallery(Activity activity) {
        activity.findViewById(R.id.btn_open_photo).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // peek leaves the intent queued, so the tests can still take it with
        // getNextStartedActivityForResult to deliver a result.
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        return shadow;
    }

    @Test
    public void pickedPhotoReachesCropScreen() throws Exception {
        Activity activity = launch();
        ShadowActivity shadow = openGallery(activity);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver hands these PNG bytes to whoever opens the uri, so the decoded
        // picture must be 40 x 30.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));

        Bitmap original = ((BackgroundEraser) activity.getApplication()).originalBitmap;
        assertEquals(40, original.getWidth());
        assertEquals(30, original.getHeight());
        assertEquals(CropActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledPickStartsNothing() throws Exception {
        Activity activity = launch();
        ShadowActivity shadow = openGallery(activity);

        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Robolectric builds a fresh application for each test, so null shows that nothing was
        // decoded.
        assertNull(((BackgroundEraser) activity.getApplication()).originalBitmap);
        // Taking the pick for a result does not remove it from the started-activities queue, so it
        // comes first; the null after it shows that nothing else was started.
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
    }
}

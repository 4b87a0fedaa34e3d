/*
 * Takes the edited bitmap from the application object and lets the user apply a whole-image
 * effect, a light overlay, brightness, contrast, saturation, tint and hue adjustments, and a
 * background for the layout behind the image. Preview state lives in fields: filteredBitmap holds
 * the last effect result, and the level fields and enabled flags hold slider values.
 * refreshPreview rebuilds the shown bitmap from these fields each time it runs. Effects run on a
 * worker thread that posts the progress dialog and the refresh back to the UI thread. Touch
 * gestures on the preview drag, pinch-scale and rotate it through a Matrix, and the done button
 * captures the composed layout, stores and saves it, and opens the next screen.
 */
package velmeria.photography.backgrounderaser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import velmeria.photography.filters.ImageFilters;
import velmeria.photography.util.DrawableIds;
import velmeria.photography.util.ImageUtils;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as the click listener for the tool buttons and the touch listener for the preview image;
 * onCreate registers both.
 */
public class EffectsActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	ImageView previewView;
	ProgressDialog progressDialog;
	/**
	 * originalImage is the bitmap received at start. baseImage is the source handed to every
	 * effect and is only ever set to originalImage, so a new effect replaces the last one instead
	 * of stacking on it.
	 */
	Bitmap originalImage, baseImage;
	/**
	 * Holds one thumbnail per effect index, filled by buildThumbnails in the same order as the
	 * branches of applyEffectAsync, because a thumbnail's list position becomes the effect index
	 * on click.
	 */
	private ArrayList<Bitmap> thumbnails = null;
	Bitmap thumbnail, pickedBackground, baseBitmap;
	/**
	 * Holds the result of the last chosen effect; refreshPreview reads it only while
	 * useFilteredSource is true.
	 */
	Bitmap filteredBitmap = null;
	ImageFilters imageFilters;
	/**
	 * Shared options for every light overlay decode in refreshPreview; onCreate sets inPurgeable
	 * on them.
	 */
	BitmapFactory.Options decodeOptions;
	LinearLayout effectsContainer, lightContainer, bgOptionContainer,
			patternContainer;
	RelativeLayout finalLayout;
	/**
	 * overlayIndex indexes DrawableIds.lightIds, and selectedColor is the colour the picker opens
	 * with and is replaced on OK. tintLevel starts at 55 but has no effect until tintEnabled is
	 * set.
	 */
	int brightnessLevel = 0, tintLevel = 55, overlayIndex, selectedColor;
	/**
	 * contrastLevel is stored as slider progress / 2 and saturationLevel as progress / 4; hueLevel
	 * is the raw progress.
	 */
	float scale = 0, contrastLevel = 0, saturationLevel = 0,
			hueLevel = 0;
	/**
	 * useFilteredSource switches refreshPreview from originalImage to filteredBitmap. The other
	 * flags each turn on one processing step. Once set, none of them is cleared in this class.
	 */
	boolean useFilteredSource = false, overlayEnabled = false,
			saturationEnabled = false, tintEnabled = false, hueEnabled = false;
	SeekBar brightnessBar, contrastBar, saturationBar, tintBar, hueBar;
	private InterstitialAd interstitialAd;

	/**
	 * Returns the straight-line distance between pointers 0 and 1, so the event must carry two
	 * pointers; for example (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Holds the transform currently applied to the preview. savedMatrix is a snapshot taken when a
	 * gesture starts, and each move rebuilds from that snapshot so offsets and scales do not pile
	 * up from event to event.
	 */
	private Matrix imageMatrix = new Matrix();

	private Matrix savedMatrix = new Matrix();

	/**
	 * 0 means no gesture, 1 a one-finger drag, 2 a two-finger pinch.
	 */
	private int touchMode = 0;

	/**
	 * startPoint is where the drag began. midPoint is the pinch centre that scaling is anchored
	 * to.
	 */
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Holds the finger spacing when the second pointer went down; the pinch scale is the current
	 * spacing divided by it.
	 */
	private float oldSpacing = 1f;
	/**
	 * Both are angles in degrees from getRotationAngle; the rotation applied on a move is newAngle
	 * minus oldAngle.
	 */
	private float oldAngle = 0f;
	private float newAngle = 0f;
	/**
	 * Stores X0, X1, Y0 and Y1 of the two pointers at second-finger down. Only its null check is
	 * read, to mark that a two-finger gesture is in progress.
	 */
	private float[] lastTouchPoints = null;

	/**
	 * Builds a colour matrix that multiplies each of R, G and B by contrast + 1 and offsets the
	 * result so mid-grey 127.5 stays put. Alpha passes through unchanged, and a contrast of 0
	 * gives the identity.
	 */
	private Bitmap applyContrast(final Bitmap src, float contrast) {
		Bitmap bmContrast = Bitmap.createBitmap(src.getWidth(),
				src.getHeight(), Bitmap.Config.ARGB_8888);
		float scale = contrast + 1f;
		// Example: contrast 0.5 gives scale 1.5 and translate (-0.75 + 0.5) * 255 = -63.75. A
		// channel of 200 becomes 236.25, and 127.5 maps back to 127.5.
		float translate = (-.5f * scale + .5f) * 255f;
		ColorMatrix cm = new ColorMatrix(new float[] { scale, 0, 0, 0,
				translate, 0, scale, 0, 0, translate, 0, 0, scale, 0,
				translate, 0, 0, 0, 1, 0 });
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		Canvas canvas = new Canvas(bmContrast);
		canvas.drawBitmap(src, 0, 0, paint);
		return bmContrast;
	}

	/**
	 * Writes the midpoint of pointers 0 and 1 into the given point rather than allocating one;
	 * (0,0) and (100,50) give (50,25).
	 */
	private void setMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Returns the angle, in degrees, of the vector from pointer 1 to pointer 0, in the -180 to 180
	 * range of atan2; dx 0 and dy 10 give 90.
	 */
	private float getRotationAngle(MotionEvent event) {
		double deltaX = event.getX(0) - event.getX(1);
		double deltaY = event.getY(0) - event.getY(1);
		double radians = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Draws src through ColorMatrix.setSaturation onto a new ARGB_8888 bitmap.
	 */
	private Bitmap applySaturation(Bitmap src, float level) {
		Bitmap destination = Bitmap.createBitmap(src.getWidth(),
				src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(destination);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// A level of 0 gives greyscale, 1 leaves colours unchanged, and values above 1 strengthen
		// them. With the slider's progress / 4, progress 4 is neutral and progress 8 doubles
		// saturation.
		cm.setSaturation(level);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		canvas.drawBitmap(src, 0, 0, paint);
		return destination;

	}

	/**
	 * Rebuilds the pattern strip with one inflated item per entry of DrawableIds.patternIds.
	 * Clicking an item tiles the full pattern across finalLayout.
	 */
	private void populatePatterns() {
		patternContainer.removeAllViewsInLayout();
		for (int i = 0; i < DrawableIds.patternIds.length; i++) {

			View v = getLayoutInflater().inflate(
					R.layout.scroll_layout_items, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index comes from the view tag set below, because the loop variable
					// changes and cannot be captured by the listener.
					int index = Integer.parseInt(v.getTag().toString());
					Bitmap background = BitmapFactory.decodeResource(
							getResources(), DrawableIds.patternIds[index]);
					BitmapDrawable draw = new BitmapDrawable(getResources(),
							background);

					// REPEAT on both axes tiles the pattern at its native size instead of
					// stretching one copy over the layout.
					draw.setTileModeXY(Shader.TileMode.REPEAT,
							Shader.TileMode.REPEAT);
					// setBackground exists only from API 16, so older devices take the deprecated
					// setBackgroundDrawable path.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						finalLayout.setBackgroundDrawable(draw);
					} else {
						finalLayout.setBackground(draw);
					}
				}
			});

			((ImageView) v.findViewById(R.id.img_layout))
					.setImageResource(DrawableIds.patternIds[i]);
			v.setTag(i);
			patternContainer.addView(v);
		}
	}

	/**
	 * Rebuilds the background option strip; an item's position in DrawableIds.bgOptionIds is the
	 * option number handed to applyBackgroundOption.
	 */
	private void populateBgOptions() {
		bgOptionContainer.removeAllViewsInLayout();
		for (int i = 0; i < DrawableIds.bgOptionIds.length; i++) {
			View v = getLayoutInflater().inflate(
					R.layout.scroll_layout_items, null);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The pattern strip is hidden just before the option runs. Option 2's toggle
					// therefore always finds it gone and shows it, while every other option leaves
					// it hidden.
					int index = Integer.parseInt(v.getTag().toString());
					findViewById(R.id.scroll_bg_pattern)
							.setVisibility(View.GONE);
					applyBackgroundOption(index);
				}
			});
			((ImageView) v.findViewById(R.id.img_layout))
					.setImageResource(DrawableIds.bgOptionIds[i]);
			v.setTag(i);
			bgOptionContainer.addView(v);
		}
	}

	/**
	 * Iterates the thumbnails list, so it must run after buildThumbnails has filled it; onCreate
	 * keeps that order.
	 */
	private void populateThumbnails() {
		effectsContainer.removeAllViewsInLayout();
		for (int i = 0; i < thumbnails.size(); i++) {

			View v = getLayoutInflater().inflate(
					R.layout.scroll_layout_items, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag().toString());

					// Switches the preview to filteredBitmap before the effect finishes. The
					// worker thread then overwrites filteredBitmap and refreshes.
					useFilteredSource = true;
					applyEffectAsync(index, baseImage);
				}
			});
			((ImageView) v.findViewById(R.id.img_layout))
					.setImageBitmap(thumbnails.get(i));
			v.setTag(i);
			effectsContainer.addView(v);
		}
	}

	/**
	 * Rebuilds the light strip. A click selects a single overlay by index, so picking another
	 * light replaces the previous one rather than adding to it.
	 */
	private void populateLightOptions() {
		lightContainer.removeAllViewsInLayout();
		// The loop runs over lightIds but shows lightThumbnailIds[i]. The click later draws
		// lightIds at the same index, so lightThumbnailIds must be at least as long as lightIds.
		for (int i = 0; i < DrawableIds.lightIds.length; i++) {
			View v = getLayoutInflater().inflate(
					R.layout.scroll_layout_items, null);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int index = Integer.parseInt(v.getTag().toString());
					// The overlay is drawn from DrawableIds.lightIds at this index in
					// refreshPreview, which runs at once.
					overlayIndex = index;
					overlayEnabled = true;
					refreshPreview();
				}
			});
			((ImageView) v.findViewById(R.id.img_layout))
					.setImageResource(DrawableIds.lightThumbnailIds[i]);
			v.setTag(i);
			lightContainer.addView(v);
		}
	}

	/**
	 * Creates an ARGB_8888 bitmap the size of bmp1, draws bmp1, then draws bmp2 stretched to the
	 * same size on top. Transparent parts of bmp2 let bmp1 show through.
	 */
	public Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
				bmp1.getHeight(), Bitmap.Config.ARGB_8888);

		// The false flag scales without filtering. Example: a 400x400 light over an 800x600 image
		// is stretched to 800x600, changing its aspect ratio.
		Bitmap bmTemp = Bitmap.createScaledBitmap(bmp2,
				bmOverlay.getWidth(), bmOverlay.getHeight(), false);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmTemp, new Matrix(), null);
		return bmOverlay;
	}

	public String getRealPathFromUri(Uri contentUri, Activity context) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, which is why it is not closed
		// here.
		@SuppressWarnings("deprecation")
		Cursor cursor = context.managedQuery(contentUri, proj, null, null,
				null);
		int columnIndex = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		// Returns the DATA column of the first row only, or null when there is no such column.
		if (columnIndex < 0)
			return null;
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}

	/**
	 * Always starts from the untouched source (originalImage, or filteredBitmap after an effect).
	 * Brightness and contrast are applied on every call, then saturation, tint and hue in that
	 * fixed order when enabled, and the light overlay last. Moving a slider therefore replaces its
	 * earlier value instead of compounding it.
	 */
	public void refreshPreview() {
		Bitmap bmp = null;
		if (useFilteredSource) {
			bmp = filteredBitmap;
		} else {
			bmp = originalImage;
		}
		// Runs even at default levels; at contrast 0 applyContrast's matrix is the identity, so
		// that step only copies.
		Bitmap bmpTemp = imageFilters.adjustBrightness(bmp, brightnessLevel);
		bmpTemp = applyContrast(bmpTemp, contrastLevel);
		if (saturationEnabled) {
			bmpTemp = applySaturation(bmpTemp, saturationLevel);
		}
		if (tintEnabled) {
			bmpTemp = imageFilters.applyTint(bmpTemp, tintLevel);
		}
		if (hueEnabled) {
			bmpTemp = imageFilters.applyHue(bmpTemp, hueLevel);

		}
		if (overlayEnabled) {

			// The overlay is decoded afresh on each refresh, and overlayIndex must be a valid
			// index into lightIds.
			Bitmap second = BitmapFactory.decodeResource(getResources(),
					DrawableIds.lightIds[overlayIndex], decodeOptions);
			bmpTemp = overlayBitmap(bmpTemp, second);

		}
		previewView.setImageBitmap(bmpTemp);
	}

	/**
	 * Handles only request code 1, which comes from background option 1; any other request, or a
	 * cancelled pick, leaves the background as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Request code 1 is the one applyBackgroundOption passes when it launches the image
			// picker.
			if (requestCode == 1) {

				// The image file path is read from the media store, and the full file is decoded
				// as the layout background. An address with no file path is read as a stream.
				String path = getRealPathFromUri(data.getData(), this);
				if (path != null) {
					pickedBackground = BitmapFactory.decodeFile(path,
							new BitmapFactory.Options());
				} else {
					// Try-with-resources closes the stream. On IOException the method returns
					// early and the current background stays.
					try (InputStream in = getContentResolver().openInputStream(data.getData())) {
						pickedBackground = BitmapFactory.decodeStream(in);
					} catch (IOException e) {
						return;
					}
				}
				// The picked image becomes the layout background at full size behind the edited
				// image.
				BitmapDrawable draw = new BitmapDrawable(getResources(),
						pickedBackground);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					finalLayout.setBackgroundDrawable(draw);
				} else {
					finalLayout.setBackground(draw);
				}
			}
		}
	}

	/**
	 * The option number is the position of the tapped item in bgOptionIds, so reordering that
	 * array changes what each tap does.
	 */
	protected void applyBackgroundOption(int option) {
		switch (option) {
		// Clears any image or pattern drawable and leaves the layout transparent.
		case 0:
			finalLayout.setBackground(null);
			finalLayout.setBackgroundColor(Color.TRANSPARENT);
			break;

		// Opens an image chooser. The result arrives in onActivityResult with request code 1.
		case 1:
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(
					Intent.createChooser(intent, "Select File"), 1);
			break;
		// Toggles the pattern strip; populatePatterns filled it during onCreate.
		case 2:
			if (findViewById(R.id.scroll_bg_pattern).getVisibility() == View.GONE) {
				findViewById(R.id.scroll_bg_pattern).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			}
			break;
		// false opens the picker without an alpha control. The chosen colour is kept in
		// selectedColor and set as the layout background.
		case 3:
			openColorPicker(false);
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			// Options 4 to 20 map to backgroundIds[0] to backgroundIds[16], so backgroundIds needs
			// at least 17 entries. The option number is the position in bgOptionIds, so both arrays
			// must keep the same order.
			finalLayout.setBackgroundResource(DrawableIds.backgroundIds[option - 4]);
		default:
			break;
		}

	}

	/**
	 * Starts a new thread for each tap. The thread posts the progress dialog to the UI thread,
	 * computes filteredBitmap from source by effect index, and then posts refreshPreview and
	 * dismissal of the dialog.
	 */
	@SuppressWarnings("deprecation")
	public void applyEffectAsync(final int effect, final Bitmap source) {
		new Thread() {
			@Override
			public void run() {

				// Dialog creation must happen on the UI thread, so it is posted while the filter
				// work continues on this thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = ProgressDialog.show(
								EffectsActivity.this, "Progress",
								"Please wait...", true);
					}
				});

				// Each branch uses the same filter and arguments as the thumbnail at the same
				// position in buildThumbnails. Effect 0 resets to originalImage and ignores
				// source, and an index above 25 leaves filteredBitmap unchanged.
				if (effect == 0) {
					filteredBitmap = originalImage;
				} else if (effect == 1) {
					filteredBitmap = imageFilters.applyVintage(source);
				} else if (effect == 2) {
					filteredBitmap = imageFilters.applyToneShift(source, 10, 1.5, 0.6,
							0.12);
				} else if (effect == 3) {
					filteredBitmap = imageFilters.applyToneShift(source, 10, 0.88,
							2.45, 1.43);
				} else if (effect == 4) {
					filteredBitmap = imageFilters.applyToneShift(source, 10, 1.2, 0.87,
							2.1);
				} else if (effect == 5) {
					filteredBitmap = imageFilters.applyGrayLevel(source, 70.0);
				} else if (effect == 6) {
					filteredBitmap = imageFilters.adjustBrightness(source, 80);
				} else if (effect == 7) {
					filteredBitmap = imageFilters.scaleChannels(source, 1.8, 1.8,
							1.8);
				} else if (effect == 8) {
					filteredBitmap = imageFilters.applyColorBalance(source);
				} else if (effect == 9) {
					filteredBitmap = imageFilters.applyIntensity(source, 10);
				} else if (effect == 10) {
					filteredBitmap = imageFilters.applyColorWash(source, Color.CYAN);
				} else if (effect == 11) {
					filteredBitmap = imageFilters.applyColorWash(source, Color.YELLOW);
				} else if (effect == 12) {
					filteredBitmap = imageFilters.applyColorWash(source, Color.GREEN);
				} else if (effect == 13) {
					filteredBitmap = imageFilters.applyTint(source, 100);
				} else if (effect == 14) {
					filteredBitmap = imageFilters.applyColorOverlay(source);
				} else if (effect == 15) {
					filteredBitmap = imageFilters.applyGradient(source);
				} else if (effect == 16) {
					filteredBitmap = imageFilters.applyShade(source);
				} else if (effect == 17) {
					filteredBitmap = imageFilters.scaleChannels(source, 2.0, 1.8,
							3.0);
				} else if (effect == 18) {
					filteredBitmap = imageFilters.scaleChannels(source, 2.0, 2.5,
							1.8);
				} else if (effect == 19) {
					filteredBitmap = imageFilters.scaleChannels(source, 3.0, 2.0,
							1.8);
				} else if (effect == 20) {
					filteredBitmap = imageFilters.scaleChannels(source, 2.8, 3.0,
							3.0);
				} else if (effect == 21) {
					filteredBitmap = imageFilters.applyGreen(source);
				} else if (effect == 22) {
					filteredBitmap = imageFilters.applyPink(source);
				} else if(effect == 23) {
					filteredBitmap = imageFilters.applyGray(source);
				}else if(effect == 24) {
					filteredBitmap=imageFilters.applyGreenTint(source);
				}else if(effect == 25)
				{
					filteredBitmap = imageFilters.applyFade(source);
				}

				// The refresh and the dismissal touch views, so they are posted back to the UI
				// thread after filteredBitmap has been written.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshPreview();
						progressDialog.dismiss();
					}
				});

			}
		}.start();
	}

	/**
	 * Opens the colour dialog at selectedColor. Cancel changes nothing, and OK stores the colour
	 * and paints the layout background with it.
	 */
	void openColorPicker(boolean supportsAlpha) {
		final AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(
				this, selectedColor, supportsAlpha,
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onCancel(
							AmbilWarnaDialog dialog) {
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog,
							int color) {
						selectedColor = color;
						finalLayout.setBackgroundColor(color);

					}

				});
		ambilWarnaDialog.show();
	}

	/**
	 * Builds 26 preview bitmaps, indices 0 to 25: the plain scaled image followed by each effect
	 * applied to it. The order is a contract with applyEffectAsync and populateThumbnails.
	 */
	public void buildThumbnails() {
		thumbnails = new ArrayList<Bitmap>();
		// The true flag scales with bilinear filtering. The image is squeezed to 100x100 whatever
		// its aspect, so each filter runs on a small bitmap.
		thumbnail = Bitmap.createScaledBitmap(originalImage, 100, 100, true);
		thumbnails.add(thumbnail);
		thumbnails.add(imageFilters.applyVintage(thumbnail));
		thumbnails.add(imageFilters.applyToneShift(thumbnail, 10, 1.5, 0.6, 0.12));
		thumbnails.add(imageFilters
				.applyToneShift(thumbnail, 10, 0.88, 2.45, 1.43));
		thumbnails
				.add(imageFilters.applyToneShift(thumbnail, 10, 1.2, 0.87, 2.1));
		thumbnails.add(imageFilters.applyGrayLevel(thumbnail, 70.0));
		thumbnails.add(imageFilters.adjustBrightness(thumbnail, 80));
		thumbnails.add(imageFilters.scaleChannels(thumbnail, 1.8, 1.8, 1.8));
		thumbnails.add(imageFilters.applyColorBalance(thumbnail));
		thumbnails.add(imageFilters.applyIntensity(thumbnail, 10));
		thumbnails.add(imageFilters.applyColorWash(thumbnail, Color.CYAN));
		thumbnails.add(imageFilters.applyColorWash(thumbnail, Color.YELLOW));
		thumbnails.add(imageFilters.applyColorWash(thumbnail, Color.GREEN));
		thumbnails.add(imageFilters.applyTint(thumbnail, 100));
		thumbnails.add(imageFilters.applyColorOverlay(thumbnail));
		thumbnails.add(imageFilters.applyGradient(thumbnail));
		thumbnails.add(imageFilters.applyShade(thumbnail));
		thumbnails.add(imageFilters.scaleChannels(thumbnail, 2.0, 1.8, 3.0));
		thumbnails.add(imageFilters.scaleChannels(thumbnail, 2.0, 2.5, 1.8));
		thumbnails.add(imageFilters.scaleChannels(thumbnail, 3.0, 2.0, 1.8));
		thumbnails.add(imageFilters.scaleChannels(thumbnail, 2.8, 3.0, 3.0));
		thumbnails.add(imageFilters.applyGreen(thumbnail));
		thumbnails.add(imageFilters.applyPink(thumbnail));
		thumbnails.add(imageFilters.applyGray(thumbnail));
		thumbnails.add(imageFilters.applyGreenTint(thumbnail));
		thumbnails.add(imageFilters.applyFade(thumbnail));

		
	}

	/**
	 * Renders finalLayout, with its background and the transformed preview, into its drawing
	 * cache. A bitmap is made from the cache before destroyDrawingCache releases it.
	 */
	public Bitmap captureFinalImage() {
		finalLayout.buildDrawingCache();
		Bitmap snapshot = Bitmap.createBitmap(finalLayout.getDrawingCache());
		finalLayout.destroyDrawingCache();
		return snapshot;
	}

	/**
	 * Each tool button shows its own panel and hides the rest, so at most one adjustment or effect
	 * panel is visible at a time.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The nine findViewById calls of each case differ only in which panel gets VISIBLE; a new
		// panel id has to be added to every case.
		case R.id.fx_effects:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);
			break;
		case R.id.fx_light:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.VISIBLE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);
			break;
		case R.id.fx_brightness:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.VISIBLE);
			break;
		case R.id.fx_contrast:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);
			break;
		case R.id.fx_saturation:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);
			break;
		case R.id.fx_tint:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);
			break;
		case R.id.fx_hue:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			findViewById(R.id.ll_hue).setVisibility(View.VISIBLE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);
			break;
		// Opening the background options leaves the pattern strip as it is. Closing them hides the
		// pattern strip too.
		case R.id.btn_background:
			findViewById(R.id.ll_hue).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
			findViewById(R.id.scroll_fx_effect).setVisibility(View.GONE);
			findViewById(R.id.ll_saturation).setVisibility(View.GONE);
			findViewById(R.id.ll_tint).setVisibility(View.GONE);
			findViewById(R.id.ll_contrast).setVisibility(View.GONE);
			findViewById(R.id.ll_brightness).setVisibility(View.GONE);

			// Toggles on the GONE state only; an INVISIBLE options strip would be treated as
			// showing and be hidden.
			if (findViewById(R.id.scroll_bg_options).getVisibility() == View.GONE) {
				findViewById(R.id.scroll_bg_options)
						.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
				findViewById(R.id.scroll_bg_pattern)
						.setVisibility(View.GONE);
			}
			break;
		// The strips are hidden first, then the layout is captured, kept on the application
		// object, saved through ImageUtils, and ImageActivity is started.
		case R.id.fx_done:
			findViewById(R.id.scroll_bg_pattern).setVisibility(View.GONE);
			findViewById(R.id.scroll_bg_options).setVisibility(View.GONE);
			((BackgroundEraser) getApplication()).resultBitmap = captureFinalImage();
			ImageUtils.saveBitmap(captureFinalImage(), this);
			startActivity(new Intent(this, ImageActivity.class));
			// An interstitial is requested only when ImageUtils reports the network is available.
			if(ImageUtils.isNetworkAvailable(getApplicationContext())) {
				showInterstitialAd();
				}
			break;

		}
	}

	/**
	 * The order of steps matters: the source bitmap must be read before buildThumbnails, the
	 * containers must be found before the populate calls, and thumbnails must be built before
	 * populateThumbnails.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_effect);

		previewView = findViewById(R.id.img_fx_applied);
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPurgeable = true;
		// Reads the bitmap left on the application object by the earlier screen; every later step
		// uses it.
		originalImage = ((BackgroundEraser) getApplication()).editedBitmap;
		// All four bitmap fields start as the same image, so before any effect is chosen both
		// preview sources show the original.
		baseImage = originalImage;
		filteredBitmap = originalImage;
		baseBitmap = originalImage;
		previewView.setImageBitmap(originalImage);
		previewView.setOnTouchListener(this);
		imageFilters = new ImageFilters();
		progressDialog = new ProgressDialog(this);

		effectsContainer = findViewById(R.id.ll_fx_effect);
		lightContainer = findViewById(R.id.ll_fx_light);
		bgOptionContainer = findViewById(R.id.ll_bg_option);
		patternContainer = findViewById(R.id.ll_bg_pattern);
		finalLayout = findViewById(R.id.rl_final);

		findViewById(R.id.fx_saturation).setOnClickListener(this);
		findViewById(R.id.fx_tint).setOnClickListener(this);
		findViewById(R.id.fx_contrast).setOnClickListener(this);
		findViewById(R.id.fx_effects).setOnClickListener(this);
		findViewById(R.id.fx_light).setOnClickListener(this);
		findViewById(R.id.fx_brightness).setOnClickListener(this);
		findViewById(R.id.fx_hue).setOnClickListener(this);
		findViewById(R.id.fx_done).setOnClickListener(this);
		findViewById(R.id.btn_background).setOnClickListener(this);

		// The screen opens with the background option strip showing.
		findViewById(R.id.scroll_bg_options).setVisibility(View.VISIBLE);

		brightnessBar = findViewById(R.id.seekbar_brightness);
		contrastBar = findViewById(R.id.seekbar_contrast);
		saturationBar = findViewById(R.id.seekbar_saturation);
		tintBar = findViewById(R.id.seekbar_tint);
		hueBar = findViewById(R.id.seekbar_hue);

		buildThumbnails();

		populateThumbnails();

		populateLightOptions();

		// onProgressChanged only records the level, and the refresh runs once when the finger
		// lifts. The full-size pipeline in refreshPreview therefore runs once per drag rather than
		// at each step.
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				brightnessLevel = progress;
			}
		});

		contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: progress 2 gives a contrast level of 1, so applyContrast doubles
				// distance from mid-grey.
				contrastLevel = progress / 2f;
			}
		});

		// Saturation stays off until the first release of this slider, and from then on it is
		// applied on every refresh.
		saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The first release turns saturation on; until then refreshPreview skips it.
				saturationEnabled = true;
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: progress 0 gives 0, greyscale, and progress 8 gives 2.0.
				saturationLevel = progress / 4f;

			}
		});
		// Until the first release, the starting tintLevel of 55 is never applied.
		tintBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tintEnabled = true;
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tintLevel = progress;

			}
		});
		// Hue follows the same pattern: the raw progress is stored, and the hue step is enabled on
		// the first release.
		hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				hueEnabled = true;
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				hueLevel = progress;

			}
		});

		populateBgOptions();
		populatePatterns();

	}

	/**
	 * Runs a small gesture state machine on the preview. A first finger saves the matrix and
	 * starts a drag, and a second finger at least 10 px away starts a pinch about the fingers'
	 * midpoint. Moves rebuild the matrix from the saved snapshot, and any finger lifting ends the
	 * gesture.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float scale;
		ImageView v = (ImageView) view;
		// Masking the action strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
		// whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			// The drag offset is measured from startPoint, so savedMatrix must be captured at this
			// same moment.
			touchMode = 1;
			lastTouchPoints = null;
			break;

		// Lifting either of two fingers ends the gesture; the remaining finger does not drag again
		// until a new first touch.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			lastTouchPoints = null;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldSpacing = spacing(event);
			// Fingers closer than 10 px do not start a pinch, keeping the divisor of the scale
			// ratio away from tiny values.
			if (oldSpacing > 10f) {
				savedMatrix.set(imageMatrix);
				setMidPoint(midPoint, event);
				touchMode = 2;
			}

			// The two positions and oldAngle are recorded even when the pinch threshold is not
			// met.
			lastTouchPoints = new float[4];
			lastTouchPoints[0] = event.getX(0);
			lastTouchPoints[1] = event.getX(1);
			lastTouchPoints[2] = event.getY(0);
			lastTouchPoints[3] = event.getY(1);
			oldAngle = getRotationAngle(event);

			break;

		case MotionEvent.ACTION_UP:
			touchMode = 0;
			lastTouchPoints = null;
			break;

		case MotionEvent.ACTION_MOVE:
			// A drag resets to the snapshot and translates by the total offset since the finger
			// went down, rather than by the step since the last event.
			if (touchMode == 1) {
				imageMatrix.set(savedMatrix);
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				imageMatrix.postTranslate(dx, dy);
			} else if (touchMode == 2) {
				// Spacing must again exceed 10 px; otherwise the matrix is left as it was for this
				// event.
				float newSpacing = spacing(event);
				if (newSpacing > 10f) {
					imageMatrix.set(savedMatrix);
					// Example: fingers that started 100 px apart and are now 150 px apart give
					// 1.5, scaled about the starting midpoint.
					scale = newSpacing / oldSpacing;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
				// Rotation is the angle change since second-finger down, for example 30 to 45
				// degrees gives 15. It pivots on the view's centre, not on the fingers' midpoint.
				if (lastTouchPoints != null && event.getPointerCount() == 2) {
					newAngle = getRotationAngle(event);
					float r = newAngle - oldAngle;
					float[] values = new float[9];
					imageMatrix.getValues(values);
					imageMatrix.postRotate(r, v.getWidth() / 2,
							v.getHeight() / 2);
				}
			}
			break;
		}
		// The matrix is pushed to the view on every event. Returning true consumes the event, so
		// later MOVE and UP events for the gesture keep arriving here.
		v.setImageMatrix(imageMatrix);
		return true;
	}
	/**
	 * Creates a new interstitial on each call, with the ad unit id read from string resources, and
	 * loads it.
	 */
	public void showInterstitialAd() {
		interstitialAd = new InterstitialAd(EffectsActivity.this);
		interstitialAd.setAdUnitId(getResources().getString(
				R.string.full_screen_id));
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		interstitialAd.loadAd(adRequest);
		// The ad is shown from the listener only once loading succeeds; if loading fails, nothing
		// is shown.
		interstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				super.onAdLoaded();
				interstitialAd.show();

			}
		});
	}
}

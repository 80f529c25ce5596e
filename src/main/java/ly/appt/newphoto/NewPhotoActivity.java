/*
 * Runs the photo flow: it gets a picture from the device camera app, an in-app camera screen or a
 * gallery pick, turns it into an upright square bitmap and hands it to the next screens through
 * shared state. onCreate chooses the entry path from saved state, intent extras and
 * ALAppController flags, and from Android M up it asks for camera and storage permissions before
 * capturing. onActivityResult receives the picture, decodes, rotates and crops it, stores it with
 * setCurrentBitmap and then swaps in EyesAndMouthFragment. The bitmap, face vectors and pending
 * capture path survive recreation through onSaveInstanceState, and back presses go through the
 * effects fragment's model before the back stack.
 */
package ly.appt.newphoto;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.artstudio.livemonstercamera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ly.appt.ALAppController;
import ly.appt.ApptlyApplication;
import ly.appt.IAB.IABSupport;
import ly.appt.SoundEffects;
import ly.appt.datamanager.DataManager;
import ly.appt.effectpicker.EffectView;
import ly.appt.helper.ByteImageToSquareBitmapConverter;
import ly.appt.home.BaseActivity;
import ly.appt.home.MainActivity;
import ly.appt.model.Effect;
import ly.appt.model.FaceVectors;

/**
 * Every screen is placed in android.R.id.content, so each replace swaps the whole visible screen.
 * Fragments read and write the shared bitmap, face vectors and gender flag through the getters and
 * setters near the end.
 */
public class NewPhotoActivity extends BaseActivity {
	private static final String TAG = NewPhotoActivity.class.getSimpleName();

	/**
	 * Only the presence of these extras is tested, never their values. load_image opens
	 * EffectsFragment directly, share_image sets its share-menu flag, and show_store makes the
	 * first focus gain scroll to the store.
	 */
	public static final String EXTRA_KEY_IMAGE = "load_image";
	public static final String EXTRA_KEY_STORE = "show_store";
	public static final String EXTRA_KEY_SHARE = "share_image";

	/**
	 * Request code that routes gallery and chooser results to the SELECT_IMAGE branch of
	 * onActivityResult.
	 */
	private static final int SELECT_IMAGE = 2;

	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to askCameraPermission.
	 */
	public static final int APPTLY_PERMISSIONS_REQUEST = 99;

	/**
	 * This is static, so it is shared by every instance, and the end of each onCreate sets it back
	 * to false.
	 */
	public static boolean shouldGoHome = false;

	static final int REQUEST_TAKE_PHOTO = 1;
	/**
	 * Set by createImageFile before the camera app starts, and read when the capture result
	 * arrives. After processing, that file is deleted and this field is set to null.
	 */
	String mCurrentPhotoPath;

	private EffectView mEffectView;
	public EffectsFragment mEffectsFragment;

	private Bitmap mBitmap;
	private FaceVectors mFaceVectors;
	private boolean mIsMale;

	private Effect mEffect;

	ProgressBar progressBar;

	/**
	 * Makes the store-scroll or effect-selection step run only on the first focus gain that has an
	 * effects fragment.
	 */
	boolean didJustLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		IABSupport.getInstance().initialize();

		// Android needs window features to be requested before any content is added, so this call
		// comes before every fragment transaction below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Log.w("msg", " new Photo activti on create");
		// On recreation no new capture or pick is started, because the framework restores the
		// fragments itself.
		if (savedInstanceState != null) {
			Log.w("msg", "log 1");
			if (savedInstanceState.containsKey("bitmap")) {
				mBitmap = savedInstanceState.getParcelable("bitmap");
			}
			if (savedInstanceState.containsKey("coordinates")) {
				mFaceVectors = (FaceVectors) savedInstanceState.getSerializable("coordinates");
			}
			// The restored screens stay, and a capture that the camera app still works on comes
			// back to this path.
			mCurrentPhotoPath = savedInstanceState.getString("photo_path");
			// The fragment field is not saved, so it is linked again to the effects screen if that
			// is the one restored.
			Fragment shown = getFragmentManager().findFragmentById(android.R.id.content);
			if (shown instanceof EffectsFragment) {
				mEffectsFragment = (EffectsFragment) shown;
			}
		
		} else if (getIntent().hasExtra(EXTRA_KEY_IMAGE)) {
			Log.w("msg", "log 2");
			mEffectsFragment = new EffectsFragment();
			if (getIntent().hasExtra(EXTRA_KEY_SHARE)) {
				mEffectsFragment.shouldLaunchShareMenu = true;
			}
			getFragmentManager()
				.beginTransaction()
					.replace(android.R.id.content, mEffectsFragment)
				.commit();
		} else if (ALAppController.shouldLaunchDeviceCamera()) {
			Log.w("msg", "log 3");
			if (ALAppController.shouldLaunchPhotoGallery) {
				Log.w("msg", "log 4");
				galleryClicked();
			} else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
				Log.w("msg", "log 5");
				dispatchTakePictureIntent();
			} else {
				if (shouldAskCameraPermission()) {
					Log.w("msg", "log 6");
					askCameraPermission();
				} else {
					Log.w("msg", "log 7");
					dispatchTakePictureIntent();
				}
			}
		} else if (ALAppController.shouldLaunchPhotoGallery) {
			Log.w("msg", "log 8");
			galleryClicked();
		} else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			Log.w("msg", "log 9");
			launchCamera();
		} else {
			if (shouldAskCameraPermission()) {
				Log.w("msg", "log 10");
				askCameraPermission();
			} else {
				Log.w("msg", "log 11");
				launchCamera();
			}
		}
		Log.w("msg", "log 12");

		shouldGoHome = false;
	}

	/**
	 * The replace adds no back-stack entry, so a back press on the camera screen falls to the
	 * later branches of onBackPressed.
	 */
	void launchCamera() {
		Log.w("msg", "launchCamera");
		// Both branches open CameraFragment, the in-app camera screen (from M up, when the
		// controller allows it, as well as otherwise).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ALAppController.shouldNotUseCamera2()) {
			getFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new CameraFragment())
				.commit();
		}else{
			getFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new CameraFragment())
				.commit();
		}
	}


	@TargetApi(Build.VERSION_CODES.M)
	boolean shouldAskCameraPermission() {
		// Returns true when either permission is missing, so that a single request asks for both.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	@TargetApi(Build.VERSION_CODES.M)
	void askCameraPermission() {
		String[] permissions = {
			Manifest.permission.CAMERA,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		// The answer arrives later, in onRequestPermissionsResult, with this request code.
		ActivityCompat.requestPermissions(this, permissions, APPTLY_PERMISSIONS_REQUEST);
	}

	// used for request permission
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case APPTLY_PERMISSIONS_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// The user-data directories are created only once storage access has been
					// granted.
					DataManager.mkdirsForUserData();
					// permission was granted, yay!
					if (ALAppController.shouldLaunchDeviceCamera()) {
						dispatchTakePictureIntent();
					} else {
						launchCamera();
					}
				}
				return;
			}
		}
	}

	public void galleryClicked() {
		// launch gallery pick intent
		try {
			// ACTION_PICK is tried first. If no app handles it, a chooser over GET_CONTENT that
			// lists the gallery intent first is used instead, and both report under SELECT_IMAGE.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, SELECT_IMAGE);
		} catch (ActivityNotFoundException e) {
			// construct an intent for the content picker apps
			Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
			chooserIntent.setType("image/*");

			// construct an intent for the gallery pick intent
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			galleryIntent.setType("image/*");
			chooserIntent = Intent.createChooser(chooserIntent, ApptlyApplication.context().getString(R.string.select_source));
			Parcelable[] list = new Intent[]{galleryIntent};
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list);
			startActivityForResult(chooserIntent, SELECT_IMAGE);
		}
	}

	private void dispatchTakePictureIntent() {
		// If no camera app resolves the intent, the method returns without any message.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				Uri photoURI = null;
				try {
					// The authority has to match the FileProvider declared for this package, which
					// is the package name followed by ".fileprovider".
					photoURI = FileProvider.getUriForFile(this, ApptlyApplication.context().getPackageName() + ".fileprovider", photoFile);
					Context context = ApptlyApplication.context();
					// Read and write access to the URI is granted to every app that could handle
					// the capture intent, because whichever one is picked writes the photo through
					// this URI.
					List<ResolveInfo> resInfoList=context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					// With EXTRA_OUTPUT set, the camera app writes the full image to the file, so
					// onActivityResult reads it from mCurrentPhotoPath rather than from the
					// returned intent.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
				} catch (Exception e) {
					e.printStackTrace();
				}


			}
		}
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
			imageFileName,  /* prefix */
			".jpg",         /* suffix */
			storageDir      /* directory */
		);

		// Recorded before the capture is launched, so the result handler and the saved state both
		// know which file to read.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Decodes the captured file at reduced size, applies its EXIF rotation, deletes the file, and
	 * sends a square bitmap on to the next screen.
	 */
	private void sendToEyesAndMouthView() {
		// Target size for decoding
		int targetW = 1024;
		int targetH = 1024;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		// Decode the image file into a downsampled Bitmap
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;

		try {
			Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

			// The EXIF orientation is read from the file path, so it has to happen before the
			// temporary file is deleted on the next line.
			bitmap = rotateImageIfRequired(bitmap, mCurrentPhotoPath);
			//Cleanup tmp file
			new File(mCurrentPhotoPath).delete();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (bitmap != null && bytes != null) {
				// The bitmap is re-encoded as PNG, which ignores the quality value. A rotation of
				// 0 is passed because the EXIF rotation has already been applied.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
				byte[] newBytes = bytes.toByteArray();
				addNextFragment(ByteImageToSquareBitmapConverter.scaleCropAndRotateBytes(0f, newBytes));
			} else {
				showMessage("Failed to process image");
			}
		} catch (IOException e) {
			e.printStackTrace();
			showMessage("Failed to get image.");
		}
	}

	/**
	 * The bitmap is stored first so that EyesAndMouthFragment can fetch it with getCurrentBitmap.
	 */
	private void addNextFragment(Bitmap bitmap) {
		setCurrentBitmap(bitmap);
		// Posting the transaction defers it until the current callback, such as onActivityResult,
		// has returned.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
					getFragmentManager()
						.beginTransaction()
						.replace(android.R.id.content, new EyesAndMouthFragment())
						.commit();
			}
		});
	}

	/**
	 * Only the three plain rotations are handled. Normal, undefined and mirrored orientations
	 * return the bitmap unchanged.
	 */
	private static Bitmap rotateImageIfRequired(Bitmap img, String selectedImage) throws IOException {
		ExifInterface ei = new ExifInterface(selectedImage);
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				img = rotateImage(img, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				img = rotateImage(img, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				img = rotateImage(img, 270);
				break;
			default:
				break;
		}
		return img;
	}

	private static Bitmap rotateImage(Bitmap img, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A 90 or 270 degree turn swaps the sides, for example 4000x3000 becomes 3000x4000.
		// Filtering smooths the resampled pixels.
		img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
		return img;
	}

	public void setEffectsFragment(EffectsFragment fragment) {
		mEffectsFragment = fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Below API 14 a single blank item is added as an always-shown action. From API 14 up the
		// menu stays empty.
		if (Build.VERSION.SDK_INT < 14) {
			MenuItem item = menu.add("");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recycled bitmap cannot be parcelled, so it is left out, and onCreate then finds no
		// "bitmap" key.
		if ((mBitmap != null) && !mBitmap.isRecycled()) {
			outState.putParcelable("bitmap", mBitmap);
		}
		if (mFaceVectors != null) {
			outState.putSerializable("coordinates", mFaceVectors);
		}
		// Written even when null, so a restore without a pending capture reads null back.
		outState.putString("photo_path", mCurrentPhotoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == RESULT_OK) {
				// The path is null when the capture file could not be created. Clearing it after
				// use keeps a repeated result from reading a deleted file.
				if (mCurrentPhotoPath != null) {
					sendToEyesAndMouthView();
					mCurrentPhotoPath = null;
				}
			} else {
				// A cancelled or failed capture ends the activity with RESULT_CANCELED and tells
				// MainActivity not to scroll to the top.
				MainActivity.shouldScrollToTop = false;
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
			}
		} else if(requestCode == SELECT_IMAGE) {
			// Image picked from the gallery: scale, crop and rotate
			if (resultCode == RESULT_OK) {
				try {
					ALAppController.isImageCaptured = false;
					InputStream i = getContentResolver().openInputStream(data.getData());
					byte[] imgBytes = ByteImageToSquareBitmapConverter.readBytesFromInputStream(i);
					// Gallery images are cropped first and then rotated using the MediaStore
					// orientation column, not EXIF.
					Bitmap b = ByteImageToSquareBitmapConverter.scaleAndCropBytes(imgBytes);
					int orientation = getOrientation(this, data.getData());
					// -1 means the orientation is unknown
					if (orientation != -1) {
						b = rotateBitmap(b, orientation);
					}
					addNextFragment(b);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Could not find file at URI: " + data.getData(), e);
					showMessage("Failed to get image.");
					setResult(Activity.RESULT_CANCELED, new Intent());
					finish();
				}
			} else if (ALAppController.shouldLaunchPhotoGallery) {
				MainActivity.shouldScrollToTop = false;
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
			}
		} else if (requestCode == 10001) {
			// Results for this code go to the billing helper, and super is called again only when
			// the helper does not handle them.
			if (IABSupport.getInstance() != null && !IABSupport.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Returns the stored orientation in degrees when the query yields exactly one row. A null
	 * cursor, no rows or several rows give -1, and the finally block closes the cursor on both
	 * returns.
	 */
	private static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
			new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					return cursor.getInt(0);
				} else {
					return -1;
				}
			} finally {
				cursor.close();
			}
		} else {
			return -1;
		}
	}

	/**
	 * On OutOfMemoryError the original bitmap is returned unrotated. Any other exception returns
	 * null.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle)   {
		try{
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		catch(OutOfMemoryError f){
			return source;
		}
		catch(Exception e){
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		// While the effects model is busy, back presses are ignored. If the edit controls are
		// visible, back cancels the edit and leaves edit mode instead of navigating.
		if (mEffectsFragment != null) {
			if (mEffectsFragment.getModel().isProcessing) {
				Log.d(TAG, "processing...");
				return;
			}
			if (findViewById(R.id.edit_control_view) != null) {
				if (findViewById(R.id.edit_control_view).getVisibility() == View.VISIBLE) {
					mEffectsFragment.getModel().getEngine().getGl2jniLib().cancelEditResult();
					mEffectsFragment.getModel().exitEditMode();
					return;
				}
			}
		}
		FragmentManager mFragmentManager = this.getFragmentManager();
		int nBackStack = mFragmentManager.getBackStackEntryCount();

		// The back stack is popped only when it has entries and the effects fragment is not
		// showing a new face. A save_image_fragment left on top after the pop is removed as well.
		if(mFragmentManager.getBackStackEntryCount() > 0 && mEffectsFragment != null && (!mEffectsFragment.isNewFace() || nBackStack < 1)) {
			mFragmentManager.popBackStack();
			this.overridePendingTransition(R.anim.fadein,  R.anim.fadeout);
			Fragment currentFrag = mFragmentManager.findFragmentById(android.R.id.content);
			if (currentFrag != null && currentFrag.getTag() != null && currentFrag.getTag().equals("save_image_fragment")) {
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				transaction.remove(currentFrag);
				transaction.commit();
			}

			if (mEffectsFragment != null && mEffectsFragment.getModel() != null) {
				// Popping ends any product interstitial the model had marked as showing.
				mEffectsFragment.getModel().isShowingProductInterstitial = false;
			}
		} else if (mEffectsFragment != null){
			// The model is marked as processing, so further back presses return early at the check
			// above while the flag stays set.
			mEffectsFragment.getModel().isProcessing = true;
			mEffectsFragment.goBack();
		} else {
			// Without an effects screen, back leaves the activity with RESULT_CANCELED and no
			// interstitial.
			ALAppController.shouldShowInterstitial = false;
			MainActivity.shouldScrollToTop = false;
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mEffectsFragment != null) {
			// The animation is stopped before super.onPause, while the effects engine is still
			// reachable.
			mEffectsFragment.getModel().getEngine().getGl2jniLib().stopBiteAnimation();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop any playing sound.
		SoundEffects.stopSound();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mEffectsFragment != null) {
			if(didJustLoad && hasFocus) {
				didJustLoad = false;
				// Runs once, on the first focus gain after load. It scrolls to the store when
				// show_store was passed, and otherwise selects an effect.
				if (getIntent().hasExtra(EXTRA_KEY_STORE)) {
					mEffectsFragment.getModel().scrollToStore();
				} else {
					mEffectsFragment.getModel().setSelectedEffect();
				}
			}
		}
	}

	public void setCurrentFaceVectors (FaceVectors faceVectors) {
		mFaceVectors = faceVectors;
	}

	public FaceVectors getCurrentFaceVectors () {
		return mFaceVectors;
	}

	public void setCurrentBitmap(Bitmap currentBitmap) {
		mBitmap = currentBitmap;
	}

	public Bitmap getCurrentBitmap() {
		return mBitmap;
	}

	public void setIsMale(boolean isMale) {
		mIsMale = isMale;
	}

	public boolean isMale() {
		return mIsMale;
	}

	public void createProgressBar() {
		// Must be called once the layout holding this view exists. Until then the field is null
		// and the show and hide calls do nothing.
		progressBar = (ProgressBar) findViewById(R.id.progressbarLoadFace);
	}

	public void showProgressBar() {
		if(progressBar != null) {
			// The colour filter is applied again on every show, tinting the spinner drawable.
			progressBar.getIndeterminateDrawable().setColorFilter(
				Color.parseColor("#e20002"),
				PorterDuff.Mode.SRC_IN);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressBar() {
		if(progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public void showMoreApps() {
		// isAmazonApp chooses which store URI is opened. On Amazon builds a missing store app is
		// silently ignored, while other builds fall back to the web listing.
		if (ApptlyApplication.isAmazonApp()) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("amzn://apps/android?s=ly.appt")));
			} catch (ActivityNotFoundException anfe) {
			}
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://dev?id=YOUR_DEVELOPER_ID")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
			}
		}
	}

	public int getEffectViewWidth() {
		// Returns 0 when the effects fragment or its placeholder is missing. A view that has not
		// been laid out also reports a width of 0.
		return (mEffectsFragment != null && mEffectsFragment.mPlaceHolder != null) ? mEffectsFragment.mPlaceHolder.getWidth() : 0;
	}

	public int getEffectViewHeight() {
		return (mEffectsFragment != null && mEffectsFragment.mPlaceHolder != null) ? mEffectsFragment.mPlaceHolder.getHeight() : 0;
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

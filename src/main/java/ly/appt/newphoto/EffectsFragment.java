/*
 * Hosts the photo-effect screen: it builds a rendering Model for either a stored entry named by
 * the activity's "load_image" extra or the activity's current bitmap, hands it to the GLView, and
 * fills the effect strip so taps change the model's effect. onCreateView must run first because it
 * sets mModel, mEffects and mSelectedEffect, which onViewCreated, onActivityCreated and every
 * click handler then read. Going back either finishes at once or saves on a background thread and
 * finishes through the shared Handler. Sharing goes from the popup menu, through an optional
 * snapshot or video export polled on worker threads, to launchShareMenu. launchShareMenu fills
 * shareIntent, imgUri and appInfo, which the list's click listener and startShareIntent read
 * later.
 */
package ly.appt.newphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artstudio.livemonstercamera.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ly.appt.ALAppController;
import ly.appt.ApptlyApplication;
import ly.appt.GLView;
import ly.appt.IAB.IABSupport;
import ly.appt.IAB.IABSupportCallback;
import ly.appt.blazar.AppModelFactory;
import ly.appt.blazar.Model;
import ly.appt.datamanager.DataManager;
import ly.appt.datamanager.StorageHelper;
import ly.appt.effectpicker.EffectView;
import ly.appt.effectpicker.EffectsHorizontalScrollView;
import ly.appt.model.AppEffectFactory;
import ly.appt.model.Effect;

/**
 * Serves as click listener both for the share popup's items and for the four effect strips. Most
 * model work goes through mModel, which stays null when setup in onCreateView throws early.
 */
public class EffectsFragment extends LargeViewFragment implements
		PopupMenu.OnMenuItemClickListener,
		EffectsHorizontalScrollView.OnEffectClickListener {

	private static final String TAG = EffectsFragment.class.getSimpleName();
	/**
	 * Replaced with a fresh instance by loadAd, both at view creation and each time a shown ad
	 * closes, so each shown ad is followed by a new load.
	 */
	private InterstitialAd iad;

	// Effect horizontal scroll view
	EffectsHorizontalScrollView mEffectsHorizontalScrollView;
	/**
	 * This strip and the next two only get this fragment as click listener in onActivityCreated.
	 * Effects are added here only to mEffectsHorizontalScrollView.
	 */
	EffectsHorizontalScrollView mDetailHorizontalScrollView;
	EffectsHorizontalScrollView mMixHorizontalScrollView;
	EffectsHorizontalScrollView mVideoHorizontalScrollView;
	// Tutorial overlay
	ImageView mTapTutorialImageView;

	/**
	 * Receives the model through initRenderer in onCreateView. Its size is what getGLViewWidth and
	 * getGLViewHeight report.
	 */
	GLView mGlView;

	/**
	 * Passed to scaleBlazarView in onActivityCreated, after the GL view itself was scaled during
	 * view creation.
	 */
	public View mPlaceHolder;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the fragment. Worker threads below use it to run dialog, save-finish and flag work back on
	 * that thread.
	 */
	Handler handler = new Handler();
	// For In-App Billing
	private boolean isShowingIAP = false;
	/**
	 * Non-null only when the activity was started with a "load_image" extra. It decides which
	 * model loader is used, where saves go, and whether going back with no change can finish
	 * without saving.
	 */
	private String mPathFromIntent = null;
	/**
	 * Stays null if setup threw before AppEffectFactory.getEffects() ran; onActivityCreated checks
	 * this before filling the strips.
	 */
	private Effect[] mEffects;
	private Effect mSelectedEffect;
	/**
	 * Set true by startShareIntent and the "use as profile" dialog items, and reset when the share
	 * dialog is confirmed or cancelled.
	 */
	public boolean mShared = false;
	private Model mModel;
	/**
	 * Copied into the model only on the "load_image" path of onCreateView, so it must be set
	 * before that runs.
	 */
	public boolean shouldLaunchShareMenu = false;
	boolean shouldShowMessengerDialog = false;

	/**
	 * Same view as shareButtonView. This typed reference is used for icon changes and as the popup
	 * anchor.
	 */
	ImageButton shareButton;
	ImageButton editApplyButton;

	private View shareButtonView;
	private View editApplyButtonView;

	AlertDialog shareDialog;
	/**
	 * Rebuilt by each launchShareMenu call and launched by startShareIntent. The list click sets
	 * its target package before launching.
	 */
	Intent shareIntent;
	String shareSubject;
	String shareBody;
	Uri imgUri;
	/**
	 * After filtering in launchShareMenu, holds exactly the entries shown in the share list, in
	 * row order, so a row position indexes it directly.
	 */
	List<ResolveInfo> appInfo;

	/**
	 * Requests a new interstitial for the ad unit id stored in string resources. onEffectClick
	 * shows it only once isLoaded() reports true, so tapping an effect before loading ends does
	 * not show an ad.
	 */
	public void loadAd() {
		iad = new InterstitialAd(getActivity());
		iad.setAdUnitId(getString(R.string.full));
		AdRequest adRequest = new AdRequest.Builder().build();
		iad.loadAd(adRequest);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout and starts the crash-report session and ad load before any model work.
	 * All model setup sits inside one try block, so a failure only logs, shows a toast and still
	 * returns the view. A half-built state then remains, with mEffects and/or mModel null, and
	 * later callbacks check for it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_effects, container,
				false);
        // Start session

		Mint.initAndStartSession(inflater.getContext(),getString(R.string.bugsence_id));
		loadAd();
		mGlView = (GLView) rootView.findViewById(R.id.glTestView);

		mPlaceHolder = rootView.findViewById(R.id.preview);

		shareButtonView = rootView.findViewById(R.id.shareButton);
		shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
		shareButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareButtonClick();
			}
		});

		editApplyButtonView = rootView.findViewById(R.id.edit_apply_button);
		editApplyButton = (ImageButton) rootView
				.findViewById(R.id.edit_apply_button);
		editApplyButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editApplyButtonClick();
			}
		});

		mEffectsHorizontalScrollView = (EffectsHorizontalScrollView) rootView
				.findViewById(R.id.effects_scroll_view);
		mDetailHorizontalScrollView = (EffectsHorizontalScrollView) rootView
				.findViewById(R.id.detail_scroll_view);
		mMixHorizontalScrollView = (EffectsHorizontalScrollView) rootView
				.findViewById(R.id.mix_scroll_view);
		mVideoHorizontalScrollView = (EffectsHorizontalScrollView) rootView
				.findViewById(R.id.video_scroll_view);
		mTapTutorialImageView = (ImageView) rootView
				.findViewById(R.id.tapTutorialImage);

		scaleBlazarView(mGlView);

		// Resolves the effect class to preselect, then either loads the stored model or creates a
		// new one, and only then starts the renderer. initRenderer must come last because it needs
		// mModel.
		try {
			Class effectClass = null;

			// Load currently loaded image
			if (getActivity().getIntent().getExtras() != null
					&& getActivity().getIntent().getExtras()
							.containsKey("load_image")) {
				// Editing path: copy the stored entry into the working folder, then rebuild the
				// model from that folder, so the model reads the copy and not the original.
				mPathFromIntent = getActivity().getIntent().getExtras()
						.getString("load_image");
				// Load image into working folder
				DataManager.loadWorkingImage(mPathFromIntent);
				// Resume data model from working folder
				mModel = AppModelFactory.load(getActivity(),
						DataManager.getWorkingImagePath());
				// A stored model with no effect leaves effectClass null, so nothing is
				// preselected.
				if (mModel.getEffect() != null)
					effectClass = mModel.getEffect().getClass();
				shareButton.setImageResource(R.drawable.android_share_icon);
				// Sharing new image flow
				mModel.shouldLaunchShareMenu = shouldLaunchShareMenu;

			} else {
				// The default effect is a fully qualified class name held in resources. An empty
				// value means no preselection, and an unknown name throws ClassNotFoundException,
				// which is caught below.
				String classname = getResources().getString(
						R.string.default_effect);
				if (!classname.equals("")) {
					effectClass = Class.forName(classname);
				}
				shareButton
						.setImageResource(R.drawable.monsterfy_check_mark_3x);
			}

			// The list is matched by exact runtime class, and the first match wins. With
			// effectClass null or no match, mSelectedEffect stays null.
			mEffects = AppEffectFactory.getEffects();
			mSelectedEffect = null;
			if (effectClass != null) {
				for (Effect effect : mEffects) {
					if (effect.getClass().equals(effectClass)) {
						mSelectedEffect = effect;
						break;
					}
				}
			}
			if (mSelectedEffect == null) {
			}

			// Without a path from the intent, initialize a new model.
			if (mPathFromIntent == null) {
				// New-photo path: requires the host activity to be a NewPhotoActivity and builds
				// the model from its current bitmap, face vectors and gender flag, plus the effect
				// found above, which may be null.
				NewPhotoActivity photoActivity = (NewPhotoActivity) getActivity();
				mModel = AppModelFactory.create(getActivity(),
						DataManager.getWorkingImagePath(),
						photoActivity.getCurrentBitmap(),
						photoActivity.getCurrentFaceVectors(), mSelectedEffect,
                        photoActivity.isMale());
			}

			mGlView.initRenderer(mModel);
		} catch (Exception ex) {
			/*
			 * Blazar fallback error message
			 */
			Log.e(TAG, "Could not initialize Blazar rendering", ex);
			// Reached for any exception in setup, including a failed class lookup, a failed cast
			// or a failed model load.
			Toast.makeText(getActivity(),
					"An error occurred setting up the animation effect",
					Toast.LENGTH_LONG).show();
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// mModel is null when setup in onCreateView threw before assigning it.
		if (mModel != null) {
			mModel.onViewCreated();
		}

		// Since the activity is now created we can create
		// activity specific things
		NewPhotoActivity activity = (NewPhotoActivity) getActivity();
		// The progress bar is created here, outside the try block, so this runs even when model
		// setup failed.
		activity.createProgressBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * Back goes through goBack, share only shows a notice and returns false so the event is not
	 * consumed, and delete opens ConfirmDialog. Other ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean didConsume = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			didConsume = goBack();
			break;
		case R.id.action_share:
			Toast.makeText(getActivity(), R.string.notice_taking_snapshot,
					Toast.LENGTH_LONG).show();
			didConsume = false;
			break;
		case R.id.action_delete:
			DialogFragment fragment = new ConfirmDialog();
			fragment.show(getFragmentManager(), "confirm_delete_dialog");
			break;
		default:
			didConsume = super.onOptionsItemSelected(item);
			break;
		}

		return didConsume;
	}

	public boolean isNewFace() {
		return true;
	}

	/**
	 * Returns true only when it handled back on the spot: leaving edit mode, or finishing an
	 * unchanged stored entry. When a save is scheduled it returns false, and the activity is
	 * finished later by buttonSaveClick.
	 */
	boolean goBack() {
		boolean didConsume = false;

		Activity activity = getActivity();
		if (activity == null)
			return didConsume;

		// First check if we are in edit mode
		if (activity.findViewById(R.id.edit_control_view) != null
				&& activity.findViewById(R.id.edit_control_view)
						.getVisibility() == View.VISIBLE) {
			// The engine's pending edit is cancelled before the model leaves edit mode, so the
			// edit is not kept on exit.
			mModel.getEngine().getGl2jniLib().cancelEditResult();
			mModel.exitEditMode();
			didConsume = true;
		} else {
			boolean shouldSave = false;

			if (mModel.didChangeEffect())
				shouldSave = true;

			mModel.prepareToGoBackToScrollView();

			// A new photo is always saved on back. A stored entry is saved only when
			// didChangeEffect() reported a change before prepareToGoBackToScrollView ran.
			if (mPathFromIntent == null || shouldSave) {
				// Blocks touches on the whole window while the save is pending. The activity then
				// finishes, so the flag is not cleared on this path.
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				// After a 50 ms pause the worker asks the model to refresh the thumbnail. If it
				// did, the save waits 1500 ms behind the progress bar; otherwise it is posted with
				// no delay. Either way buttonSaveClick runs from the handler.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}

						int delay = 0;
						if (mModel.updateThumbnailIfNeeded()) {
							delay = 1500;
							mModel.showProgressBar();
						}

						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								buttonSaveClick();
							}
						}, delay);
					}
				}.start();
			} else {
				// Stored entry with no effect change: nothing to save, so finish with RESULT_OK
				// and a fade transition.
				activity.setResult(Activity.RESULT_OK, new Intent());
				activity.finish();
				activity.overridePendingTransition(R.anim.fadein,
						R.anim.fadeout);
				didConsume = true;
			}
		}

		return didConsume;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		scaleBlazarView(mPlaceHolder);

		// mEffects is null only when setup threw before the effects were loaded. In that case no
		// lists are filled or wired. mModel is null as well when setup threw after them.
		if (mEffects != null) {
			mEffectsHorizontalScrollView.addEffects(mEffects);

			mEffectsHorizontalScrollView.setOnEffectClickListener(this);
			mDetailHorizontalScrollView.setOnEffectClickListener(this);
			mMixHorizontalScrollView.setOnEffectClickListener(this);
			mVideoHorizontalScrollView.setOnEffectClickListener(this);

			// With an empty effect list nothing is preselected. With entries, mSelectedEffect may
			// still be null when no class matched.
			if (mEffects.length > 0) {
				mEffectsHorizontalScrollView.setSelectedEffect(mSelectedEffect);
			}

			// The model then syncs the strip and its own selection with what was just added.
			if (mModel != null) {
				mModel.updateEffectsHorizontalScrollView();
				mModel.setSelectedEffect();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false for the "More" entry, which only opens a store page, and true once the effect
	 * has been set on the model.
	 */
	@Override
	public boolean onEffectClick(final Effect effect, EffectView effectView) {
		Log.w("msg", "clik");
		// The close listener is set on the ad being shown. Closing it starts a fresh load into
		// iad, so the next tap can show a new ad.
		if (iad.isLoaded()) {
			iad.show();
			iad.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					loadAd();
				}

			});
		}

		IABSupport.getInstance();

		mSelectedEffect = effect;

		// Appending an empty string turns a null title into the text "null" rather than throwing
		// on equals below.
		String currentEffectId = mSelectedEffect.getTitle() + "";
		// "More" opens the store page and does not become the effect.
		if(currentEffectId.equals("More")){
			Log.w("msg", currentEffectId);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			startActivity(browserIntent);
			return false;
		}
		Log.w("msg", currentEffectId);
		// Setting the effect on the model drives the render. Calling onResume right after runs
		// mModel.resetSnapshot(), so a snapshot taken before the change is dropped.
		mModel.setEffect(effect);
		onResume();

		return true;
	}

	/**
	 * isShowingIAP lets through one purchase request per window. The finally block schedules its
	 * reset 500 ms after purchaseEffect returns or throws, whatever the purchase result. Success
	 * and restore both unlock the effect on the model; an error does nothing.
	 */
	public void purchaseEffect(final Effect effect) {
		if (!isShowingIAP) {
			isShowingIAP = true;
			try {
				IABSupport.getInstance().purchaseEffect(getActivity(), effect,
						new IABSupportCallback() {
							@Override
							public void success() {
								Toast.makeText(getActivity(),
										"Thank you!", Toast.LENGTH_LONG)
										.show();

								mModel.unlockEffect(effect);
							}

							@Override
							public void restore() {
								Toast.makeText(getActivity(),
										"You've already purchased this product.",
										Toast.LENGTH_LONG).show();

								mModel.unlockEffect(effect);
							}

							@Override
							public void error() {
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				enableShowingIAP();
			}
		}
	}

	/**
	 * Sleeps 500 ms on a new thread, then posts the flag reset to the handler so the write runs on
	 * the handler's thread. Example: a second purchase tap 300 ms after the first returns is
	 * ignored, while one at 600 ms goes through.
	 */
	void enableShowingIAP() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					handler.post(new Runnable() {
						@Override
						public void run() {
							isShowingIAP = false;
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * When the model reports enough editing, the new feature points are written to the model
	 * before the engine applies the edit, and the model leaves edit mode on a later frame.
	 * Otherwise the edit is dropped, and the window touch block is cleared.
	 */
	public void editApplyButtonClick() {
		if (mModel.didEditEnough()) {
			// Black overlay
			mModel.showProgressBar();
			// Apply changes to data model
			mModel.saveFeaturePoints();
			// Apply edits and run image processing algorithms
			// synchronously
			mModel.getEngine().getGl2jniLib().applyEditResult();

			// Save the features points to the working folder if coming from
			// external image
			if (mPathFromIntent != null) {
				// Stored entries also get the feature points written back to the working folder.
				// didEdit marks the model as changed.
				DataManager.saveWorkingFeaturePoints(new File(mPathFromIntent));
				// We need to notify that an edit has occurred
				mModel.didEdit = true;
			}

			// The next call to onDrawFrame will exit edit mode
			mModel.shouldExitEditMode = true;
			// The progress bar shown at the start of this branch is hidden right after the
			// synchronous apply.
			mModel.hideProgressBar();
		} else {
			mModel.exitEditMode();
			mModel.getEngine().getGl2jniLib().cancelEditResult();
			// Removes FLAG_NOT_TOUCHABLE, which goBack sets on its save path.
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	/**
	 * Writes the working image on a new thread, to the stored entry's folder when there is one or
	 * to a new entry otherwise. It then finishes the activity from the handler. The null check
	 * covers a fragment that was detached while the file work ran.
	 */
	public void buttonSaveClick() {

		new Thread() {
			@Override
			public void run() {

				// save changes to current entry
				if (mPathFromIntent != null)
					DataManager.saveWorkingImage(new File(mPathFromIntent));
				else
					DataManager.saveWorkingImage();

				// Just finish the activity
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							getActivity().setResult(Activity.RESULT_OK, new Intent());
							getActivity().finish();
							getActivity().overridePendingTransition(
									R.anim.fadein, R.anim.fadeout);
						}
					}
				});

			}
		}.start();

	}

	public void shareButtonClick() {
		showShareMenu();
	}

	/**
	 * The new thread only posts to the handler, so the popup is built and shown on the handler's
	 * thread on a later loop pass. This fragment gets the item clicks through onMenuItemClick.
	 */
	void showShareMenu() {
		new Thread() {
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						PopupMenu popup = new PopupMenu(getActivity(),
								shareButton);
						popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
							@Override
							public void onDismiss(PopupMenu menu) {
							}
						});
						popup.setOnMenuItemClickListener(EffectsFragment.this);
						popup.getMenuInflater().inflate(R.menu.actions,
								popup.getMenu());
						// Force the popup menu to show icons
						try {
							// Reads the popup's private "mPopup" field by reflection and calls
							// setForceShowIcon(true) on it. Any failure there only prints a stack
							// trace, and the menu still shows, without forced icons.
							Field mPopup = Class.forName(
									popup.getClass().getName())
									.getDeclaredField("mPopup");
							mPopup.setAccessible(true);
							Object menuPopupHelper = mPopup.get(popup);
							Class<?> classPopupHelper = Class
									.forName(menuPopupHelper.getClass()
											.getName());
							Method setForceIcons = classPopupHelper
									.getMethod("setForceShowIcon",
											boolean.class);
							setForceIcons.invoke(menuPopupHelper, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						popup.show();
					}
				});
			}
		}.start();
	}

	/**
	 * False when there is no active network, where getActiveNetworkInfo returns null, or when the
	 * active one is not connected.
	 */
	boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * A plain notice: the OK button only dismisses the dialog.
	 */
	void showOfflineAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.offline_title)
				.setMessage(R.string.offline_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Opens a GET with a 15 s connect and 10 s read timeout and returns the first characters of
	 * the body through readIt. The status code is only logged. HttpURLConnection's getInputStream
	 * throws IOException for error statuses, which goes to the caller. The stream is closed in
	 * finally on every path.
	 */
	private String downloadUrl(String myurl) throws IOException {
		InputStream is = null;
		// Only read the first 500 characters of the retrieved
		// web page content.
		int len = 500;

		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			int response = conn.getResponseCode();
			Log.d(TAG, "The response is: " + response);
			is = conn.getInputStream();

			// Convert the InputStream into a string
			String contentAsString = readIt(is, len);
			return contentAsString;

			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	// Reads an InputStream and converts it to a String.
	public String readIt(InputStream stream, int len) throws IOException,
			UnsupportedEncodingException {
		Reader reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];
		// A single read call fills at most len chars. The string is built from the whole buffer,
		// so its length is always len.
		reader.read(buffer);
		return new String(buffer);
	}

	// Downloads the start of a web page off the main UI thread and logs
	// the result.
	private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			// urls[0] is the url.
			try {
				// Any IOException, including a malformed URL, becomes a fixed message, so
				// onPostExecute always gets a string to log.
				return downloadUrl(urls[0]);
			} catch (IOException e) {
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		// onPostExecute logs the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			Log.e(TAG, result);
		}
	}

	void loginToFacebook(String category, String action) {
	}

	/**
	 * Offers two choices. Index 0 marks the image as shared, flags the interstitial, logs "FB
	 * Profile" and calls the profile-picture deep link with imgUri. Index 1 logs and launches
	 * shareIntent as set up by launchShareMenu. Cancel only closes the dialog.
	 */
	void handleShareToFacebook(final String category, final String action) {
		final Resources res = ApptlyApplication.context().getResources();

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setTitle("");
		builder.setItems(
				new CharSequence[] {
						res.getString(R.string.use_as_profile_photo),
						res.getString(R.string.share_to_facebook) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							mShared = true;
							ALAppController.shouldShowInterstitial = true;
							ALAppController.logEvent(category, "FB Profile",
									action, -1);
							deepLinkIntoFacebookProfilePictureFlow(
									getActivity(), imgUri);
							break;
						case 1:
							ALAppController.logEvent(category, "Facebook",
									action, -1);
							startShareIntent();
							break;
						default:
							break;
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create().show();
	}

	/**
	 * Same two-choice flow as handleShareToFacebook, but index 0 calls the profile-video deep
	 * link.
	 */
	void handleShareToFacebookVideo(final String category, final String action) {
		final Resources res = ApptlyApplication.context().getResources();

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setTitle("");
		builder.setItems(
				new CharSequence[] {
						res.getString(R.string.use_as_profile_video),
						res.getString(R.string.share_to_facebook) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							mShared = true;
							ALAppController.shouldShowInterstitial = true;
							ALAppController.logEvent(category, "FB Profile",
									action, -1);
							deepLinkIntoFacebookProfileVideoFlow(getActivity(),
									imgUri);
							break;
						case 1:
							ALAppController.logEvent(category, "Facebook",
									action, -1);
							startShareIntent();
							break;
						default:
							break;
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create().show();
	}

	public void deepLinkIntoFacebookProfilePictureFlow(Context context,
			Uri uri) {
	}

	public void deepLinkIntoFacebookProfileVideoFlow(Context context, Uri uri) {
	}

	public boolean canDeepLinkIntoFacebookProfilePictureFlow(Context context) {
		return false;
	}

	public boolean canDeepLinkIntoFacebookProfileVideoFlow(Context context) {
		return false;
	}

	/**
	 * Maps the chosen app to a short analytics label by its display name or task affinity, and the
	 * first matching rule wins. Example: an app labelled "Email" gives "mail", and an app matching
	 * no rule gives "more". Both arguments must be non-null, since equals is called on them.
	 */
	void logShareEvent(String appName, String appActivityName, String category,
			String action) {
		String label = "";
		if (appName.equals("Messages")
				|| appActivityName.equals("android.task.mms")) {
			label = "message";
		} else if (appName.equals("Instagram")
				|| appActivityName.equals("com.instagram.android.ShareHandlerActivity")) {
			label = "instagram";
		} else if (appName.equals("Twitter")
				|| appActivityName.equals("com.twitter.android")) {
			label = "twitter";
		} else if (appName.equals("Gmail") || appName.equals("Email")
				|| appActivityName.equals("com.android.email")) {
			label = "mail";
		} else if (appName.equals("WhatsApp")
				|| appActivityName.equals("com.whatsapp")) {
			label = "whats_app";
		} else if (appName.equals("LINE")
				|| appActivityName.equals("jp.naver.line.android")) {
			label = "line";
		} else if (appName.equals("Messenger")
				|| appActivityName.equals("com.facebook.orca")) {
			label = "facebook_messenger";
		} else if (appName.equals("Facebook")
				|| appActivityName.equals("com.facebook.katana")) {
			label = "facebook";
		} else {
			label = "more";
		}

		ALAppController.logEvent(category, label, action, -1);

	}

	/**
	 * Chooses the exported file name, the MIME type, the share dialog title and the logged action
	 * in launchShareMenu.
	 */
	enum ShareMode {
		PHOTO, VIDEO, GIF
	};

	/**
	 * Builds imgUri from the export folder and the model's current file name for the mode. It
	 * then, on the UI thread, builds the SEND intent and fills a dialog listing every app that can
	 * take it. A row tap sets the target package, logs the choice and launches the share.
	 */
	public void launchShareMenu(ShareMode shareMode) {

		final Activity activity = getActivity();
		if (activity == null)
			return;

		final String videoExtension;
		final String videoMimeType;

		// default sits with PHOTO, so any unlisted mode shares the JPEG. It also lets the compiler
		// see both final values assigned on every path.
		switch (shareMode) {
		default:
		case PHOTO:
			videoExtension = mModel.currentJpegName;
			videoMimeType = "image/*";
			break;
		case VIDEO:
			videoExtension = mModel.currentVideoName;
			videoMimeType = "video/*";
			break;
		case GIF:
			// Swaps every "mp4" in the video name for "gif". Example: "clip.mp4" becomes
			// "clip.gif".
			videoExtension = mModel.currentVideoName.replace("mp4", "gif");
			videoMimeType = "image/gif";
			break;
		}
		imgUri = Uri.parse("file://" + DataManager.getExportPath() + "/"
				+ videoExtension);

		final Resources res = ApptlyApplication.context().getResources();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// This action string is the same value as Intent.ACTION_SEND.
				shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType(videoMimeType);

				shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);

				final String link = "https://play.google.com/store/apps/details?id=com.example.livecamera";

				shareBody = res.getString(R.string.share_text) + "\n\n" + link;
				shareSubject = ALAppController.getAppName();
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

				/*
				 * Getting the list of installed appInfo which can receive our
				 * intent
				 */

				final PackageManager packageManager = activity
						.getPackageManager();
				// Flag 0 lists every activity that resolves the intent. The result is then
				// filtered below and replaces appInfo.
				appInfo = packageManager.queryIntentActivities(shareIntent, 0);

				// The appList variable is the list containing the CustomData
				// objects
				// where each object will be image + label(text) values.
				List<CustomData> appList = new ArrayList<CustomData>();
				List<ResolveInfo> shownInfo = new ArrayList<ResolveInfo>();
				ResolveInfo fbResolveInfo = null;
				CustomData fbData = null;
				// Only entries whose icon is a BitmapDrawable go into appList, and appInfo keeps just
				// those, in the same order, so a row's position finds its app.
				for (ResolveInfo ri : appInfo) {
					CustomData sd = new CustomData();
					sd.setTextData((String) ri
							.loadLabel(packageManager));
					Drawable drawable = ri.loadIcon(packageManager);
					if (drawable != null
							&& drawable instanceof BitmapDrawable) {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						sd.setImageData(bitmap);
						// An entry with exactly this label is held aside rather than listed. Only
						// the last such entry is kept.
						if(ri.loadLabel(packageManager).equals("Facebook")){
							fbResolveInfo = ri;
							fbData = sd;
						}else{
							appList.add(sd);
							shownInfo.add(ri);
						}
					}
				}
				appInfo = shownInfo;
				// Move Facebook to the top of the list
				if(fbResolveInfo != null && fbData != null){
					// Inserting at index 0 in both lists keeps rows and entries aligned. Example:
					// with three other apps, row 0 is the held entry and row 3 is the app that was
					// at position 2.
					appInfo.remove(fbResolveInfo);
					appInfo.add(0,fbResolveInfo);
					appList.add(0,fbData);
				}

				// No app with a bitmap icon leaves the list empty, so a toast is shown instead of
				// a dialog.
				if (appList.size() > 0) {
					ListView lv = new ListView(activity);
					// The resource id 0 is never inflated, because CustomAdapter.getView inflates
					// its own row layout.
					lv.setAdapter(new CustomAdapter(activity, 0, appList));
					lv.setScrollingCacheEnabled(false);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Depends on appInfo and appList having the same order, which the
							// filtering above keeps.
							ResolveInfo ri = appInfo.get(position);

							// Each launchShareMenu call builds a new shareIntent, so the package
							// chosen here applies only to this dialog.
							shareIntent.setPackage(ri.activityInfo.packageName);

							final String appName = (String) ri
									.loadLabel(packageManager);
							// Logging and the special cases below need both the label and the task
							// affinity. With either missing, only the "Your Horde" check can still
							// match.
							final String taskAffinity = ri.activityInfo.taskAffinity;

							String category = "Share Platform";
							String action = "";
							switch (shareMode) {
							case PHOTO:
								action = "Photo";
								break;
							case VIDEO:
								action = "Video";
								break;
							case GIF:
								action = "GIF";
								break;
							}


							if (appName != null && taskAffinity != null) {
								logShareEvent(appName, taskAffinity, category,
										action);

								if (shareMode == ShareMode.PHOTO
										|| shareMode == ShareMode.VIDEO) {
									if (appName.equals("Facebook")) {
										if (canDeepLinkIntoFacebookProfilePictureFlow(getActivity())) {
											if (shareMode == ShareMode.PHOTO)
												handleShareToFacebook(category, action);
											else
												handleShareToFacebookVideo(category, action);
										}
									}
								}
							} else if (appName != null
									&& appName.equals("Your Horde")) {
                                // Puts the store link on the clipboard and tells the user it was
                                // copied. The share intent still launches right after.
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("Link to your Horde", link);
								clipboard.setPrimaryClip(clip);

								showCopiedLinkAlert();
							}

							// Runs after every branch above, so every tapped row launches
							// shareIntent, targeted at that row's package.
							startShareIntent();
						}
					});

					int title = 0;
					switch (shareMode) {
					case PHOTO:
						title = R.string.action_share_image;
						break;
					case VIDEO:
						title = R.string.action_share_video;
						break;
					case GIF:
						title = R.string.action_share_gif;
						break;
					}
					// Done and cancel both clear mShared. The dialog's only content is the app
					// list.
					shareDialog = new AlertDialog.Builder(activity).setTitle(
							title).setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mShared)
										mShared = false;
								}
							}).setView(lv).create();
					shareDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mShared)
										mShared = false;
								}
							});
					shareDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
								}
							});
					shareDialog.show();
				} else {
					Toast.makeText(getActivity(),
							"An error occurred setting up the share sheet",
							Toast.LENGTH_LONG).show();
				}

			}
		});

	}

	/**
	 * Launches the intent last built by launchShareMenu. It also marks the content as shared and
	 * flags an interstitial for the app controller.
	 */
	void startShareIntent() {
		mShared = true;
		ALAppController.shouldShowInterstitial = true;
		startActivity(shareIntent);
	}

	public void showCopiedLinkAlert() {
		Resources res = ApptlyApplication.context().getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(res.getString(R.string.link_copied_title));
		builder.setMessage(res.getString(R.string.link_copied_message));
		builder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create().show();
	}

	/**
	 * Share opens the sheet directly. Save waits for a snapshot, saves it to the gallery and then
	 * opens the sheet. Video and GIF start an export and open the sheet once it ends. Other ids
	 * return false so they are not consumed.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		boolean didConsume = true;

		switch (menuItem.getItemId()) {
		case R.id.action_share:
			launchShareMenu(ShareMode.PHOTO);
			break;
		case R.id.action_save:
			// The snapshot is taken asynchronously. The worker polls every 50 ms until the model
			// reports it, then saves and opens the share menu, which moves itself onto the UI
			// thread.
			mModel.takeSnapshotForShare();

			new Thread() {
				public void run() {
					while (!mModel.hasTakenSnapshot()) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}

					saveImage();
					launchShareMenu(ShareMode.PHOTO);
				}
			}.start();

			break;
		case R.id.action_share_video:
			// isExportingGif and currentVideoAction must be set before saveVideo so the export
			// uses them.
			mModel.isExportingGif = false;
			mModel.currentVideoAction = mModel.getRandomVideoAction();
			saveVideo();
			// Waits one second before the first check, then checks isSavingVideo every second.
			// Example: an export that ends 3.5 s after the tap is seen at the 4 s check, and the
			// sheet opens about 4 s in.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
						while (mModel.isSavingVideo) {
							Thread.sleep(1000);
						}
					} catch (Exception e) {
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							launchShareMenu(ShareMode.VIDEO);
						}
					});
				}
			}.start();

			break;
		case R.id.action_share_gif:
			try {
				// GIF export follows the same steps as video, with isExportingGif set true and the
				// sheet opened in GIF mode. Any exception while starting the export is swallowed,
				// so no sheet appears.
				mModel.isExportingGif = true;
				mModel.currentVideoAction = mModel.getRandomVideoAction();
				saveVideo();
				new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
							while (mModel.isSavingVideo) {
								Thread.sleep(1000);
							}
						} catch (Exception e) {
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								launchShareMenu(ShareMode.GIF);
							}
						});
					}
				}.start();

			} catch (Exception e) {
			}
			break;
		default:
			didConsume = false;
			break;
		}

		return didConsume;
	}

	/**
	 * One share row: an icon, a label, and an optional description and count. launchShareMenu sets
	 * only the icon and label, so the description and count stay null.
	 */
	public class CustomData {
		private Bitmap imageData_;
		private String textData_;
		private String descriptionTextData_;
		private String numOfHordeData_;

		public void setImageData(Bitmap image) {
			this.imageData_ = image;
		}

		public Bitmap getImageData() {
			return imageData_;
		}

		public void setTextData(String data) {
			this.textData_ = data;
		}

		public String getTextData() {
			return textData_;
		}

		public void setDescriptionTextData(String data) {
			this.descriptionTextData_ = data;
		}

		public String getDescriptionTextData() {
			return descriptionTextData_;
		}

		public void setNumOfHordeData(String data) {
			this.numOfHordeData_ = data;
		}

		public String getNumOfHordeTextData() {
			return numOfHordeData_;
		}
	}

	/**
	 * Fills rows of the image_list_view layout from CustomData items and reuses recycled row
	 * views.
	 */
	public class CustomAdapter extends ArrayAdapter<CustomData> {
		private LayoutInflater layoutInflater_;

		public CustomAdapter(Context context, int textViewResourceId,
				List<CustomData> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomData customData = getItem(position);
			// Inflates only when there is no recycled view to reuse. Every field set below is set
			// again on both branches, except the icon, which is set only when non-null.
			if (null == convertView) {
				convertView = layoutInflater_.inflate(
						R.layout.image_list_view, null, false);
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.image);
			Bitmap image = customData.getImageData();

			if (image != null) {
				imageView.setImageBitmap(image);
			}

			TextView textView = (TextView) convertView
					.findViewById(R.id.text);
			textView.setText(customData.getTextData());

			String myHordeDescription = customData.getDescriptionTextData();
			TextView myHordeDescriptionTextView = (TextView) convertView
					.findViewById(R.id.description);
			TextView myNumOfHorde = (TextView) convertView
					.findViewById(R.id.numOfHorde);
			// With a description, the label and description split the row's weight 0.5 to 0.5.
			// Without one, the label takes weight 1 and the description 0, and the description and
			// count texts are cleared.
			if (myHordeDescription != null && myHordeDescription.length() > 0) {
				myHordeDescriptionTextView.setText(myHordeDescription);
				myNumOfHorde.setText(customData.getNumOfHordeTextData());
				TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.5f);
				textView.setLayoutParams(layoutParams);
				myHordeDescriptionTextView.setLayoutParams(layoutParams);
			} else {
				myHordeDescriptionTextView.setText("");
				myNumOfHorde.setText("");
				TableLayout.LayoutParams layoutParams1 = new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);

				TableLayout.LayoutParams layoutParams2 = new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0f);
				textView.setLayoutParams(layoutParams1);
				myHordeDescriptionTextView.setLayoutParams(layoutParams2);
			}
			return convertView;
		}
	}

	void saveImage() {
		mModel.saveImageToGallery();
	}

	void saveVideo() {
		mModel.saveVideo();
	}

	/**
	 * Also called directly by onEffectClick. In both cases it resets the model's snapshot when a
	 * model exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mModel != null)
			mModel.resetSnapshot();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * On confirm, deletes the folder named by the activity's "load_image" extra, checked only for
	 * extras being present, then finishes with RESULT_OK. Cancel only closes the dialog.
	 */
	public static class ConfirmDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.delete_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.delete_message);
			builder.setPositiveButton(R.string.action_delete,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Delete the folder that was being operated on
							if (getActivity().getIntent().getExtras() != null) {

								StorageHelper.deleteRecursive(new File(getActivity()
										.getIntent().getExtras()
										.get("load_image").toString()));
							}

							 // Finish the activity
							if (getActivity() != null) {
								getActivity().setResult(Activity.RESULT_OK,
										new Intent());
								getActivity().finish();
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			return builder.create();

		}
	}

	public Model getModel() {
		return mModel;
	}

	/**
	 * Like any View, this reports 0 until the GL view has been laid out.
	 */
	public int getGLViewWidth() {
		return mGlView.getWidth();
	}

	public int getGLViewHeight() {
		return mGlView.getHeight();
	}
}

/*
 * Shows the home screen's photo list and a three-button launcher panel, and opens NewPhotoActivity
 * for camera capture, gallery pick or editing an existing image. onCreateView inflates one view,
 * kept in a static field, and wires its buttons; onActivityCreated and onResume call
 * reloadListView, whose LoadPhotoListTask reads image directories off the main thread and fills or
 * swaps the PhotoListAdapter. Launch choices reach NewPhotoActivity through static flags on
 * ALAppController and MainActivity, set just before each startActivity. Item and camera taps first
 * slide mainLayoutParent back to x 0 when it is shifted left, and only otherwise act.
 */
package ly.appt.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.artstudio.livemonstercamera.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.splunk.mint.Mint;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ly.appt.ALAppController;
import ly.appt.datamanager.DataManager;
import ly.appt.newphoto.NewPhotoActivity;

public class PhotoListFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {

	public static final String TAG = PhotoListFragment.class.getSimpleName();

	/**
	 * Static, so the view from an earlier instance is still held when a new instance calls
	 * onCreateView; it is detached from its old container there before being replaced.
	 */
	private static View rootView;
	/** Request code used when opening an existing image */
	static final int EDIT_IMAGE_REQUEST = 1;

	/**
	 * Static and set only when inflation succeeds; the null checks in onActivityCreated, onResume
	 * and onPostExecute guard the case where it never was.
	 */
	public static ListView mListView;
	ImageButton cameraButton;

	private AdView mAdView;

	/**
	 * Static like mListView, and reassigned on every onCreateView, so they always point at the
	 * latest inflated layout.
	 */
	public static LinearLayout newMainLayout;
	public static ImageButton btn_camera, btn_gallary, btn_creation;

	PhotoListAdapter mAdapter;
	/**
	 * Bound to the thread that constructs the fragment; only used to post the delayed scroll after
	 * a list load.
	 */
	Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.w("msg", "P onCreateView");
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		// Only InflateException is caught; on failure the old rootView value, possibly null, is
		// returned and none of the views below are wired.
		try {
			rootView = inflater.inflate(R.layout.fragment_photo_list, container,
					false);
			// A crash-reporting session is started each time the view is created, keyed by a
			// string resource.
			Mint.initAndStartSession(inflater.getContext(), inflater.getContext().getString(R.string.bugsence_id));
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			final AdRequest adRequest = new AdRequest.Builder()
					.build();
			mAdView.loadAd(adRequest);

			// The ad view is made visible only once an ad has loaded, so a failed load leaves the
			// layout's own visibility.
			mAdView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					mAdView.setVisibility(View.VISIBLE);
				}
			});


			mListView = (ListView) rootView.findViewById(R.id.listview_photos);

			cameraButton = (ImageButton) rootView.findViewById(R.id.btn_camera);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCameraClicked();
				}
			});


			btn_camera = (ImageButton) rootView.findViewById(R.id.camera);
			btn_gallary = (ImageButton) rootView.findViewById(R.id.gallary);
			btn_creation = (ImageButton) rootView.findViewById(R.id.creation);
			newMainLayout = (LinearLayout) rootView.findViewById(R.id.newMainLayout);
			// Gallery mode: these flags tell NewPhotoActivity to pick from the gallery, and
			// shouldScrollToTop makes the next list load scroll near the top.
			btn_gallary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ALAppController.shouldLaunchPhotoGallery = true;
					ALAppController.isImageCaptured = false;
					MainActivity.shouldScrollToTop = true;
					startActivity(new Intent(getActivity(),
							NewPhotoActivity.class));
				}
			});

			btn_camera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ALAppController.shouldLaunchPhotoGallery = false;
					ALAppController.isImageCaptured = true;
					MainActivity.shouldScrollToTop = true;
					startActivity(new Intent(getActivity(),
							NewPhotoActivity.class));
				}
			});

			// Swaps the launcher panel for the photo list and records that the list is now shown.
			btn_creation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.isPhotoListShown = true;
					mListView.setVisibility(View.VISIBLE);
					newMainLayout.setVisibility(View.INVISIBLE);
				}
			});

			// The launcher panel is shown on every creation; the list stays hidden until the
			// creation button is pressed.
			newMainLayout.setVisibility(View.VISIBLE);
		}  catch (InflateException e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.w("msg", "P onActivityCreated");
		if (mListView != null) {
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			reloadListView();
		}
		// The cast means this fragment must be hosted by MainActivity, which also supplies
		// mainLayoutParent.
		final MainActivity ma = (MainActivity) getActivity();
		final View mainView = ma.findViewById(R.id.mainLayoutParent);
		// Consumes every touch on the main layout (returns true) and slides it back to x 0
		// whenever it is shifted right.
		mainView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if(mainView.getX() > 0) {
					mainView.animate().translationX(0);
				}
				return true;
			}
		});
		ma.updateBannerAd();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		mAdapter.handleLongClick(view, i);
		Log.w("msg", "P onItemLongClick");
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		if(getActivity() != null) {
			View mainView = getActivity().findViewById(R.id.mainLayoutParent);
			if (mainView.getX() < 0) {
				mainView.animate().translationX(0);
			} else {
				Intent intent = new Intent(getActivity(), NewPhotoActivity.class);
				// The item's toString is passed as the image to load, and EDIT_IMAGE_REQUEST lets
				// onActivityResult mark the image list changed on success.
				intent.putExtra("load_image", mAdapter.getItem(position).toString());
				startActivityForResult(intent, EDIT_IMAGE_REQUEST);
				getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("msg", "P onActivityResult");
		// edit done, mark the image list as changed
		if(requestCode == EDIT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
			((MainActivity) getActivity()).imagesChanged();
		} else if(requestCode == MainActivity.REQUEST_NO_PHOTOS &&
				resultCode != Activity.RESULT_OK) {
			getActivity().finish();
			return;
		}
		// With at most one image directory, NewPhotoActivity is started again under
		// REQUEST_NO_PHOTOS.
		if(DataManager.getAllImageDirs() == null || DataManager.getAllImageDirs().length <= 1) {
			MainActivity.shouldScrollToTop = true;
			((MainActivity) getActivity()).captureRelaunched = true;
			startActivityForResult(new Intent(getActivity(), NewPhotoActivity.class),
					MainActivity.REQUEST_NO_PHOTOS);
		}
		getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mListView != null) {
			reloadListView();
		}
	}

	public void onCameraClicked() {
		if(getActivity() != null) {
			View mainView = getActivity().findViewById(R.id.mainLayoutParent);
			if (mainView.getX() < 0) {
				mainView.animate().translationX(0);
			} else {
				showCameraGalleryMenu();
			}
		}
	}

	void showCameraGalleryMenu() {
		Log.w("msg", "P showCameraGalleryMenu");
		// Anchored to cameraButton, so the menu opens beside it.
		PopupMenu popup = new PopupMenu(getActivity(), cameraButton);
		popup.setOnMenuItemClickListener(this);
		popup.getMenuInflater().inflate(R.menu.actions_camera_gallery, popup.getMenu());

		// force the popup menu to show icons
		try {
			// Reaches the popup's internal helper by reflection to turn on icons; any failure is
			// printed and the menu is still shown, just without icons.
			Field mPopup = Class.forName(popup.getClass().getName()).getDeclaredField("mPopup");
			mPopup.setAccessible(true);
			Object menuPopupHelper = mPopup.get(popup);
			Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
			Method setForceIcons = classPopupHelper.getMethod(
					"setForceShowIcon", boolean.class);
			setForceIcons.invoke(menuPopupHelper, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Camera and gallery items set the same flags as the panel buttons; an unknown item
		// returns false and nothing is started.
		switch (item.getItemId()) {
		case R.id.action_camera:
			ALAppController.shouldLaunchPhotoGallery = false;
			ALAppController.isImageCaptured = true;
			break;
		case R.id.action_photo:
			ALAppController.shouldLaunchPhotoGallery = true;
			ALAppController.isImageCaptured = false;
			break;
		default:
			return false;
		}
		MainActivity.shouldScrollToTop = true;
		startActivity(new Intent(getActivity(), NewPhotoActivity.class));
		return true;
	}

	public void reloadListView() {
		Log.w("msg", "P reloadListView");
		// Runs on the shared thread pool instead of the default serial executor, so it does not
		// queue behind other AsyncTasks.
		new LoadPhotoListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadPhotoListTask extends AsyncTask<Void, Void, File[]> {

		@Override
		protected File[] doInBackground(Void... v) {
			// When the fragment is not attached, null is returned and onPostExecute leaves the
			// adapter's data as it is.
			return isAdded() ? DataManager.getAllImageDirs() : null;
		}

		@Override
		protected void onPostExecute(File[] files) {
			Log.w("msg", "P onPostExecute");
			// Runs on the main thread, possibly after the fragment was detached, so it stops when
			// there is no list or no attachment.
			if (mListView == null || !isAdded()) {
				return;
			}
			Log.w("msg", "P onPostExecute 1");
			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				Log.w("msg", "P onPostExecute2");
				// The adapter is created once and reused for every later load.
				if (mAdapter == null) {
					Log.w("msg", "P onPostExecute3");
					mAdapter = new PhotoListAdapter(mainActivity);
					mListView.setAdapter(mAdapter);
				}
				if (files != null) {
					// Data is swapped only when the count differs or MainActivity reports changes;
					// with 5 rows, 5 directories and no change reported, the adapter is kept as
					// is.
					if (mAdapter.getCount() != files.length ||
							mainActivity.haveImagesChanged()) {
						Log.w("msg", "P onPostExecute4");
						mAdapter.swapData(files);
						mainActivity.photoListUpdated();
					}
				}
				if(MainActivity.shouldScrollToTop) {
					// Cleared before posting, so each request gives one scroll; after 1000 ms the
					// list scrolls to position 1 with a top offset of 0.
					MainActivity.shouldScrollToTop = false;
					Log.w("msg", "P onPostExecute5");
					handler.postDelayed(new Runnable() {
						@Override
						public void run()
						{

							mListView.smoothScrollToPositionFromTop(1,0);
						}
					}, 1000);
				}
			}
		}
	}

}

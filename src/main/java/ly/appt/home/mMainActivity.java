/*
 * Runs the home screen: a start panel with camera, gallery and creations buttons over a list of
 * saved image directories that loads off the UI thread. Camera and gallery choices set static
 * flags on ALAppController and MainActivity, then start NewPhotoActivity. Tapping a list row opens
 * that item for editing instead. The creations button and Back switch between the panel and the
 * list, and Back from the panel opens ExitActivity, whose result codes decide what happens next.
 * onCreate and onResume both start a list load, so a fresh start runs two load tasks.
 */
package ly.appt.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.support.exitpage.ExitActivity;
import com.artstudio.livemonstercamera.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ly.appt.ALAppController;
import ly.appt.datamanager.DataManager;
import ly.appt.newphoto.NewPhotoActivity;

public class mMainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		PopupMenu.OnMenuItemClickListener {

	public static final String TAG = mMainActivity.class.getSimpleName();
	/**
	 * Request code used when a list row is opened for editing; onActivityResult tests for it.
	 */
	static final int EDIT_IMAGE_REQUEST = 1;
	ImageButton cameraButton;
	PhotoListAdapter mAdapter;
	public ListView mListView;
	private AdView mAdView;
	/**
	 * Created during construction on the main thread, so delayed runnables posted here run on the
	 * UI thread.
	 */
	Handler handler = new Handler();
	public ImageButton btn_camera;
	public ImageButton btn_gallary;
	public ImageButton btn_creation;
	public LinearLayout newMainLayout;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_photo_list);

		// The ad view is made visible only from onAdLoaded, so a failed load leaves the visibility
		// set by the layout.
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(View.VISIBLE);
			}
		});
		mListView = (ListView) findViewById(R.id.listview_photos);
		cameraButton = (ImageButton) findViewById(R.id.btn_camera);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCameraClicked();
			}
		});
		btn_camera = (ImageButton) findViewById(R.id.camera);
		btn_gallary = (ImageButton) findViewById(R.id.gallary);
		btn_creation = (ImageButton) findViewById(R.id.creation);
		newMainLayout = (LinearLayout)findViewById(R.id.newMainLayout);
		btn_gallary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gallery sets shouldLaunchPhotoGallery true and isImageCaptured false, and camera
				// sets the reverse; onMenuItemClick sets the same two pairs.
				ALAppController.shouldLaunchPhotoGallery = true;
				ALAppController.isImageCaptured = false;
				// Read and cleared by LoadPhotoListTask on the next reload, which onResume starts
				// on return.
				MainActivity.shouldScrollToTop = true;
				startActivity(new Intent(mMainActivity.this, NewPhotoActivity.class));
			}
		});

		btn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ALAppController.shouldLaunchPhotoGallery = false;
				ALAppController.isImageCaptured = true;
				MainActivity.shouldScrollToTop = true;
				startActivity(new Intent(mMainActivity.this, NewPhotoActivity.class));
			}
		});
		btn_creation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the list over the panel; onBackPressed reverses this.
				MainActivity.isPhotoListShown = true;
				mListView.setVisibility(View.VISIBLE);
				newMainLayout.setVisibility(View.INVISIBLE);
			}
		});
		newMainLayout.setVisibility(View.VISIBLE);
		if (mListView != null) {
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			reloadListView();
		}
		final View mainView = findViewById(R.id.mainLayoutParent);
		// Returning true consumes every touch on the parent; it slides back to zero only when
		// shifted right (x > 0).
		mainView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mainView.getX()>0){
					mainView.animate().translationX(0);
				}
				return true;
			}
		});

	}
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		mAdapter.handleLongClick(view, i);
		Log.w("msg", "P onItemLongClick");
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		final View mainView = findViewById(R.id.mainLayoutParent);
		// A negative x means the layout is shifted left; the tap only slides it back and opens
		// nothing.
		if(mainView.getX() < 0) {
			mainView.animate().translationX(0);
		} else {
			Intent intent = new Intent(this, NewPhotoActivity.class);
			// The row is identified to NewPhotoActivity by the adapter item's toString value.
			intent.putExtra("load_image", mAdapter.getItem(i).toString());
			startActivityForResult(intent, EDIT_IMAGE_REQUEST);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
	}
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("msg", "P onActivityResult");
		// Results from ExitActivity: 29999 finishes this activity and 39999 opens the store
		// listing; any other code does neither here.
		if(requestCode == 19999) {
			if(resultCode == 29999) {
				finish();
			} else if(resultCode == 39999) {
				// The market: scheme needs an app that handles it; with none,
				// ActivityNotFoundException falls back to the web URL.
				try {
					Uri marketUri = Uri.parse("market://details?id=" + this.getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(marketIntent);
				} catch (ActivityNotFoundException exception) {
					Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(marketIntent);
				}
			}
		}

		// By operator precedence this reads (EDIT && OK) || not REQUEST_NO_PHOTOS || OK, so the
		// else branch runs only for REQUEST_NO_PHOTOS with a result other than RESULT_OK; e.g.
		// EDIT_IMAGE_REQUEST with RESULT_CANCELED still enters the first branch.
		if (requestCode == EDIT_IMAGE_REQUEST && resultCode == RESULT_OK ||
				requestCode != MainActivity.REQUEST_NO_PHOTOS || resultCode == RESULT_OK) {
			// After a photo or an edit that succeeded, with no image directories, or only one,
			// NewPhotoActivity is opened under REQUEST_NO_PHOTOS. Its result also comes back
			// through this method.
			if (resultCode == RESULT_OK && (DataManager.getAllImageDirs() == null || DataManager.getAllImageDirs().length <= 1)) {
				MainActivity.shouldScrollToTop = true;
				startActivityForResult(new Intent(this, NewPhotoActivity.class), MainActivity.REQUEST_NO_PHOTOS);
			}
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		} else {
			finish();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (mListView != null)
			reloadListView();
	}

	public void onCameraClicked() {
		final View mainView = findViewById(R.id.mainLayoutParent);
		if(mainView.getX() < 0) {
			mainView.animate().translationX(0);
		} else {
			showCameraGalleryMenu();
		}
	}

	void showCameraGalleryMenu() {
		Log.w("msg", "P showCameraGalleryMenu");
		PopupMenu popup = new PopupMenu(this, cameraButton);
		popup.setOnMenuItemClickListener(mMainActivity.this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.actions_camera_gallery, popup.getMenu());
		// Force the popup menu to show item icons via its hidden helper
		try {
			// If the field or method is absent, the exception is caught and the menu is shown
			// without forced icons.
			Field field = popup.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			Object menuPopupHelper = field.get(popup);
			Class<?> classPopupHelper = Class.forName(menuPopupHelper
					.getClass().getName());
			Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
					boolean.class);
			setForceIcons.invoke(menuPopupHelper, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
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
				// Unknown item ids leave the click unhandled and start nothing.
				return false;
		}
		MainActivity.shouldScrollToTop = true;
		startActivity(new Intent(mMainActivity.this, NewPhotoActivity.class));
		return true;
	}

	public void reloadListView() {
		Log.w("msg", "P reloadListView");
		// THREAD_POOL_EXECUTOR lets the load run beside other AsyncTasks instead of waiting on the
		// default serial executor.
		new LoadPhotoListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadPhotoListTask extends AsyncTask<Void, Void, File[]> {

		@Override
		protected void onPreExecute() {

		}
		@Override
		protected File[] doInBackground(Void... voids) {
			// Runs on a worker thread; a null result is tolerated in onPostExecute.
			return DataManager.getAllImageDirs();
		}

		@Override
		protected void onPostExecute(File[] photos) {
			Log.w("msg", "P onPostExecute");
			if (mListView != null) {
				Log.w("msg", "P onPostExecute 1");
				if (mMainActivity.this != null) {
					Log.w("msg", "P onPostExecute2");
					// The adapter is made once, on the first result, and reused for every later
					// reload.
					if (mAdapter == null) {
						Log.w("msg", "P onPostExecute3");
						mAdapter = new PhotoListAdapter(mMainActivity.this);
						mListView.setAdapter(mAdapter);
					}
					// Data is swapped on every reload, so a directory deleted and another made
					// since the last one show as they are.
					if (photos != null) {
						// A null result keeps whatever data the adapter already holds.
						Log.w("msg", "P onPostExecute4");
						mAdapter.swapData(photos);
					}
					if(MainActivity.shouldScrollToTop) {
						// Cleared before posting, so one request yields one scroll even if several
						// loads finish.
						MainActivity.shouldScrollToTop = false;
						Log.w("msg", "P onPostExecute5");
						// After 1000 ms the list scrolls so the row at position 1 (the second row)
						// sits at the top with zero offset.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.smoothScrollToPositionFromTop(1, 0);
							}
						}, 1000);

					}
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Back first hides a visible list and shows newMainLayout. Only otherwise does it open
		// ExitActivity with request code 19999.
		if (mListView.getVisibility() == View.VISIBLE) {
			// GONE here, while the creations button uses INVISIBLE on the panel; either way the
			// visibility check below decides the next Back.
			mListView.setVisibility(View.GONE);
			newMainLayout.setVisibility(View.VISIBLE);
		} else {
			Intent i = new Intent(this, ExitActivity.class);
			startActivityForResult(i, 19999);
		}
	}
}

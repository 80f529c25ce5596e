/*
 * Backs a list whose row 0 is a five-star rating cell and whose other rows each show the
 * "fats.png" image inside one directory from mFiles. swapData replaces the array and refreshes the
 * list, and getView inflates a fresh row on each call. Tapping a photo row's three-dot button, or
 * calling handleLongClick, records the row in currentPosition and opens a popup menu;
 * onMenuItemClick and the delete dialog later read that shared index to share, edit or delete that
 * directory. Star taps redraw the stars, open a feedback or review dialog on MainActivity, log
 * events once per app version and save the rating in default SharedPreferences.
 */
package ly.appt.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.artstudio.livemonstercamera.R;
import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ly.appt.ALAppController;
import ly.appt.ApptlyApplication;
import ly.appt.datamanager.DataManager;
import ly.appt.datamanager.StorageHelper;
import ly.appt.newphoto.NewPhotoActivity;

public class PhotoListAdapter extends BaseAdapter implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Inflater and context come from the constructor; mContext is cast to MainActivity in most
	 * methods, so the adapter must be built with that activity.
	 */
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Each entry is treated as a directory: its "fats.png" is displayed and the whole entry is
	 * deleted recursively. Starts empty and never holds null, because swapData replaces null with
	 * an empty array.
	 */
	private File[] mFiles = new File[0];

	/**
	 * Created and stored as the row's tag for each photo row built in getView.
	 */
	static class ViewHolder {
		ImageView imageView;

		public ViewHolder(View view) {
			imageView = (ImageView) view.findViewById(R.id.imageview_row_photo);
		}
	}

	public PhotoListAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		// Counts every array entry, but row 0 always renders the rating cell, so mFiles[0] is
		// never drawn as a photo.
		return mFiles.length;
	}

	@Override
	public File getItem(int i) {
		return mFiles[i];
	}

	@Override
	public long getItemId(int i) {
		// Uses the row position as its id.
		return i;
	}

	@Override
	public boolean isEnabled(int position) {

		if (position == 0) {
			MainActivity mainActivity = (MainActivity)mContext;
			if( mainActivity == null )
				return true;
			View mainView = mainActivity.findViewById(R.id.mainLayoutParent);
			if( mainView == null )
				return true;
			Display disp = mainActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			disp.getSize(size);

			// The rating row is only enabled while the main view is slid aside
			if (mainView.getX() >= (int) (-size.x + 30 * mainActivity.getResources().getDisplayMetrics().density) + 5)
				return false;
			else
				return true;
		}
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		if (position == 0) {

			//Rating row
			view = mLayoutInflater.inflate(R.layout.row_rate, null, false);

			// Starts the crash-reporting session with the id from resources; this runs each time
			// row 0 is built.
			Mint.initAndStartSession(mLayoutInflater.getContext(),
					mLayoutInflater.getContext().getString(R.string.bugsence_id));

			final View ratingCell = view;

			// Consumes every touch on the cell, returning true, so only the star buttons' own
			// clicks get through.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					MainActivity mainActivity = (MainActivity)mContext;
					View mainView = mainActivity.findViewById(R.id.mainLayoutParent);
					// animate the main view back if it is slid aside
					if (mainView.getX() < 0)
						mainView.animate().translationX(0);
					return true;
				}
			});

			Button star1Button = (Button) view.findViewById(R.id.star1Button);
			Button star2Button = (Button) view.findViewById(R.id.star2Button);
			Button star3Button = (Button) view.findViewById(R.id.star3Button);
			Button star4Button = (Button) view.findViewById(R.id.star4Button);
			Button star5Button = (Button) view.findViewById(R.id.star5Button);

			star1Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStarOnClick(ratingCell, 1);
				}
			});
			star2Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStarOnClick(ratingCell, 2);
				}
			});
			star3Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStarOnClick(ratingCell, 3);
				}
			});
			star4Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStarOnClick(ratingCell, 4);
				}
			});
			star5Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStarOnClick(ratingCell, 5);
				}
			});
			TextView whatDoYouThinkOfTextView = (TextView) view.findViewById(R.id.whatDoYouThinkTextView);

			whatDoYouThinkOfTextView.setText(String.format(mContext.getResources().getString(R.string.whatdoyouthinkof_text), ALAppController.getAppName()));

            // A stored value of 0, the default, means no rating was saved yet, and all stars stay
            // hollow.
            int starRating = PreferenceManager.getDefaultSharedPreferences(ApptlyApplication.context()).getInt(ALAppController.STAR_RATING_PREFERENCE, 0); // Preferences for saving star rating 


            if (starRating > 0) {
                    setStar(view, starRating);
            }

		} else {
			Log.w("msg", "mFiles " + mFiles[position]);
			view = mLayoutInflater.inflate(R.layout.row_photo, null, false);

			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);

			final ImageButton threeDotButton = (ImageButton) view.findViewById(R.id.threeDotButton);
			if (threeDotButton != null) {
				// The position is kept on the button so handleThreeDotOnClick can read it back as
				// an Integer.
				threeDotButton.setTag(position);
				threeDotButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.e("PhotoListAdapter", "clicked: " + position);
						handleThreeDotOnClick(threeDotButton);
					}
				});

				Context appContext = mContext.getApplicationContext();
				WindowManager winMan = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				winMan.getDefaultDisplay().getMetrics(metrics);
				// Decode size is 1.3 times the screen width, e.g. 1080 px gives a 1404x1404
				// center-cropped bitmap.
				int maxSquare = (int) (metrics.widthPixels*1.3);
				Picasso.with(appContext)
				.load(new File(mFiles[position], "fats.png"))
				.centerCrop()
				.resize(maxSquare, maxSquare)
				.into(holder.imageView);
			}
		}

		return view;
	}

	/**
	 * Same menu as handleThreeDotOnClick, but the index comes from the caller and the popup
	 * anchors on the three-dot button found inside the given row view.
	 */
	void handleLongClick(View v, int position) {
		MainActivity parent = (MainActivity) mContext;
		
		// onMenuItemClick and the delete dialog act on whatever index is stored here when they
		// run.
		currentPosition = position;
		ImageButton threeDotButton = (ImageButton) v.findViewById(R.id.threeDotButton);
		PopupMenu popup = new PopupMenu(parent, threeDotButton);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			// Called when the menu is dismissed
			public void onDismiss(PopupMenu menu) {

			}
		});
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.actions_threedots, popup.getMenu());

		// Force icons to show
		try {
			// Reaches into PopupMenu's private "mPopup" helper by reflection; if any lookup or
			// call fails, the stack trace is printed and the menu still opens, just without icons.
			Field field = Class.forName(popup.getClass().getName()).getDeclaredField("mPopup");
			field.setAccessible(true);
			Object menuPopupHelper = field.get(popup);
			Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
			Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
			setForceIcons.invoke(menuPopupHelper, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.show();
	}

	void handleThreeDotOnClick(ImageButton threeDotButton) {
		MainActivity parent = (MainActivity) mContext;

		// Throws if the tag is missing or not an Integer; getView always sets it to the row
		// position.
		currentPosition = (Integer) threeDotButton.getTag();
		PopupMenu popup = new PopupMenu(parent, threeDotButton);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			// Called when the menu is dismissed
			public void onDismiss(PopupMenu menu) {

			}
		});
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.actions_threedots, popup.getMenu());

		// Force icons to show
		try {
			Field field = Class.forName(popup.getClass().getName()).getDeclaredField("mPopup");
			field.setAccessible(true);
			Object menuPopupHelper = field.get(popup);
			Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
			Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
			setForceIcons.invoke(menuPopupHelper, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.show();
	}

	/**
	 * Clears all five buttons to hollow first, then fills from the left. Up to 3 fills exactly
	 * "rating" stars; above 3 fills four and the fifth only when rating is 5, so 4 gives four
	 * filled and 0 leaves all hollow.
	 */
	void setStar(View ratingCell, int rating) {
		Button star1Button = (Button) ratingCell.findViewById(R.id.star1Button);
		Button star2Button = (Button) ratingCell.findViewById(R.id.star2Button);
		Button star3Button = (Button) ratingCell.findViewById(R.id.star3Button);
		Button star4Button = (Button) ratingCell.findViewById(R.id.star4Button);
		Button star5Button = (Button) ratingCell.findViewById(R.id.star5Button);

		String starFill = "★";
		String starNoFill = "☆";

		star1Button.setText(starNoFill);
		star2Button.setText(starNoFill);
		star3Button.setText(starNoFill);
		star4Button.setText(starNoFill);
		star5Button.setText(starNoFill);
		if (rating <= 3) {

			if (rating >= 1) {
				star1Button.setText(starFill);
			}
			if (rating >= 2) {
				star2Button.setText(starFill);
			}
			if (rating >= 3) {
				star3Button.setText(starFill);
			}
		} else {
			star1Button.setText(starFill);
			star2Button.setText(starFill);
			star3Button.setText(starFill);
			star4Button.setText(starFill);
			if (rating == 5) {
				star5Button.setText(starFill);
			}
		}
	}

	/**
	 * The stars are redrawn before any dialog or storage work, so the tap shows at once.
	 */
	void handleStarOnClick(View ratingCell, int rating) {

		setStar(ratingCell, rating);

		MainActivity mainActivity = (MainActivity) mContext;

		// Ratings of 1 to 3 open the feedback dialog and 4 or 5 open the review dialog; both set
		// the same feedback label.
		if (rating <= 3) {
			ALAppController.feedbackLabel = "Post-Rating";
			mainActivity.showAskingFeedbackDialog();
		} else {
			ALAppController.feedbackLabel = "Post-Rating";
			mainActivity.showAskingReviewDialog();
		}

        // Send Data
        String didRateKey = "DidRate";
        // If the package lookup fails, the key stays "DidRate" and the version "0.0", which still
        // feed the key check and contentId below.
        String appVersion = "0.0";
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            appVersion = pInfo.versionName;
            String appName = ALAppController.getAppName().replace(" ", "");
            // Example: app name "My App" at version 1.2 gives key "DidRateMyApp1.2", so the events
            // are sent once per app version.
            didRateKey = didRateKey + appName + appVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApptlyApplication.context());
        boolean bUpdated = prefs.getBoolean(didRateKey, false);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (!bUpdated) {
            // Only ratings outside 1 to 5 keep "0 Star".
            String ratingString = "0 Star";
            switch (rating) {
                case 1:
                    ratingString = "1 Star";
                    break;
                case 2:
                    ratingString = "2 Star";
                    break;
                case 3:
                    ratingString = "3 Star";
                    break;
                case 4:
                    ratingString = "4 Star";
                    break;
                case 5:
                    ratingString = "5 Star";
                    break;
            }

            ALAppController.logEvent("In-app Rating", ratingString, "", rating);

            String contentId = ALAppController.getAppName().toLowerCase() + "_v" + appVersion;

            Bundle params = new Bundle();
            params.putString("rating", String.valueOf(rating));
            params.putString("content_name", contentId);
            params.putString("content_type", "app_star_rating");
            params.putString("channel_name", "mainview_banner");

            ALAppController.logEvent(mainActivity, "rate_content", params);
            // The flag is committed here so later taps on this version skip both log events.
            prefsEditor.putBoolean(didRateKey, true);
            prefsEditor.commit();
		}
        // Runs on every tap, even once the flag is set, so the last star tapped is what getView
        // redraws.
        prefsEditor.putInt(ALAppController.STAR_RATING_PREFERENCE, rating);
        prefsEditor.commit();
	}

	/**
	 * Holds -1 until a menu has been opened; onMenuItemClick does nothing while it is negative.
	 */
	int currentPosition = -1;
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean returnCode = false;
		if (currentPosition >= 0) {
			MainActivity parent = (MainActivity) mContext;
			Intent intent = new Intent(parent, NewPhotoActivity.class);
			switch (item.getItemId()) {
			case R.id.action_share:
				{
					// Share and edit both send the directory path as "load_image"; share also adds
					// an empty "share_image" extra, and both wait for EDIT_IMAGE_REQUEST.
					intent.putExtra("load_image", getItem(currentPosition).toString());
					intent.putExtra("share_image", "");
					parent.startActivityForResult(intent, PhotoListFragment.EDIT_IMAGE_REQUEST);
					parent.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					returnCode = true;
				}
				break;
			case R.id.action_edit:
				{
					intent.putExtra("load_image", getItem(currentPosition).toString());
					parent.startActivityForResult(intent, PhotoListFragment.EDIT_IMAGE_REQUEST);
					parent.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					returnCode = true;
				}
				break;

			case R.id.action_delete: {
				// DELETE
				showDeleteDialog();
				returnCode = true;
			}
				break;
			}
		}
			// Stays false for unknown item ids or when no row was selected.
			return returnCode;
	}

	/**
	 * Show dialog to delete the files of the selected item.
	 */
	public void showDeleteDialog() {
		final MainActivity mainActivity = (MainActivity) mContext;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(R.string.delete_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.delete_message);

		builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The index is read when the user confirms, not when the dialog was built, so it
				// must still point at the chosen row.
				File file = new File(getItem(currentPosition).toString());
				StorageHelper.deleteRecursive(file);
				// Created inside a dialog callback, which runs on the UI thread, so both posted
				// tasks run there after this click handler returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						mainActivity.updatePhotoList();
					}
				});
				// With at most one image directory left, a new photo is started after 500 ms with
				// REQUEST_NO_PHOTOS.
				if ( DataManager.getAllImageDirs() == null|| DataManager.getAllImageDirs().length <= 1 ) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mainActivity, NewPhotoActivity.class);
							mainActivity.startActivityForResult(intent, MainActivity.REQUEST_NO_PHOTOS);
						}
					}, 500);
				}
				
			}
		});

		// Cancel has no action; the dialog just closes.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Returns the adapter's own array, not a copy.
	 */
	public File[] getData() {
		return mFiles;
	}

	public void swapData(File[] data) {
		// A null argument becomes an empty array, so getCount returns 0 instead of throwing;
		// notifyDataSetChanged then rebuilds the rows.
		mFiles = (data == null ? new File[0] : data);
		notifyDataSetChanged();
	}

}

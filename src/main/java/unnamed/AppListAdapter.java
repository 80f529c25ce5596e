/*
 * Feeds a vertical list of app rows, one per AppInfo. Each row shows name, size and rating in a
 * regular font asset and an icon loaded by Picasso. A tap logs an Answers content-view event
 * naming the app, then opens its store page through a market: URI, falling back to the https store
 * page.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.support.exitpage.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Used by list sections of ExitPageAdapter, which build a new instance on every bind.
 */
public class AppListAdapter extends BaseAdapter {
    /**
     * The constructor writes the static inflater, so every instance uses the inflater of whichever
     * context built the latest adapter.
     */
    public AppListAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumWeb-Regular.ttf");
    }

    /**
     * Row count follows apps directly; an empty list shows no rows.
     */
    public int getCount() {
        return apps.size();
    }

    /**
     * Returns the index, not the AppInfo, so any caller of getItem receives an Integer.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Static, so shared across instances and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppListItemHolder holder = new AppListItemHolder();
        View rowView;

        // Each call inflates a fresh row and ignores convertView. The null parent leaves the row's
        // root layout parameters unresolved against the list.
        rowView = inflater.inflate(R.layout.lib_exit_item_list, null);
        holder.nameView = (TextView) rowView.findViewById(R.id.app_name);
        holder.ratingView= (TextView) rowView.findViewById(R.id.app_rating);
        holder.sizeView= (TextView) rowView.findViewById(R.id.app_size);
        holder.iconView = (ImageView) rowView.findViewById(R.id.app_icon);

        TextView nameView=((TextView) rowView.findViewById(R.id.app_name));
        nameView.setTypeface(typeface);
        // The download label is styled but receives no text here.
        TextView downloadView=((TextView) rowView.findViewById(R.id.app_download));
        downloadView.setTypeface(typeface);
        TextView ratingView=((TextView) rowView.findViewById(R.id.app_rating));
        ratingView.setTypeface(typeface);
        TextView sizeView=((TextView) rowView.findViewById(R.id.app_size));
        sizeView.setTypeface(typeface);

        holder.nameView.setText(apps.get(position).getName());
        holder.sizeView.setText(apps.get(position).getSize());
        holder.ratingView.setText(apps.get(position).getRating());

        // The bundled default icon shows until the download completes.
        Picasso.with(context)
                .load(apps.get(position).getIconUrl())
                .placeholder(R.drawable.lib_exit_app_default_icon)
                .into(holder.iconView);

        // position is captured here; the AppInfo is read from apps only when the row is tapped.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("ExitActivity Click "+apps.get(position).getName())
                        .putContentType("ExitActivity Click "+apps.get(position).getName())
                        .putContentId("ExitActivity Click "+apps.get(position).getName()));

                // When no app handles the market: scheme, startActivity throws
                // ActivityNotFoundException and the https page opens. Package name com.example.app
                // gives details?id=com.example.app in both URIs.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(position).getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apps.get(position).getPackageName())));
                }
            }
        });
        return rowView;
    }

    /**
     * Populated in getView but not stored on the row, so it is rebuilt on every call.
     */
    public class AppListItemHolder {
        TextView nameView;
        TextView ratingView;
        TextView sizeView;
        ImageView iconView;
    }

    Context context;
    ArrayList<AppInfo> apps;
    Typeface typeface;
}

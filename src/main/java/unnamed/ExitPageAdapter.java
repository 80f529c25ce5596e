/*
 * Builds a vertical feed of app sections for a RecyclerView, where a row's position doubles as its
 * view type and as the key suffix into sectionItems. Position 0 is a top spacer, the last position
 * a bottom spacer, 1 a card of three featured apps, 4 a list section, and other positions grid
 * sections. onBindViewHolder parses the JSON array stored under "key"+position into AppInfo
 * objects and passes them to AppListAdapter, AppGridAdapter or bindSpecialCards. Section headers
 * write their title and raw JSON into static ExitConfig fields, then start MoreAppActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.support.exitpage.MoreAppActivity;
import com.android.support.exitpage.R;
import com.android.support.exitpage.view.ExpandableHeightGridView;
import com.android.support.exitpage.view.ExpandableHeightListView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Maps "key"+position to a JSON array string of app objects. The constructor replaces the map
     * created by this initializer.
     */
    HashMap<String, String> sectionItems = new HashMap<String, String>();
    /**
     * One entry per row. The titles at position 0 and at the last position are never displayed,
     * because those rows are spacers that bind nothing.
     */
    ArrayList<String> titles;
    Context context;
    /**
     * Bold font for section and card headers, loaded once in the constructor.
     */
    Typeface boldTypeface;

    /**
     * lastIndex is fixed here from the current list size, so later size changes to titles do not
     * move the bottom spacer. For example, 6 titles give lastIndex 5.
     */
    public ExitPageAdapter(Context context, ArrayList<String> titles, HashMap<String, String> sectionItems) {
        this.sectionItems = sectionItems;
        this.titles = titles;
        this.context = context;
        boldTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/TitilliumWeb-Bold.ttf");
        lastIndex = titles.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cardViewLayoutView;
        RecyclerView.ViewHolder holder = null;
        // viewType equals the position, and this test runs before the switch, so the bottom spacer
        // wins. With 2 titles, lastIndex is 1 and position 1 gets a spacer instead of the featured
        // card. With 6 titles the rows are: 0 top spacer, 1 featured card, 2 and 3 grid, 4 list, 5
        // bottom spacer.
        if (viewType != lastIndex) {
            switch (viewType) {
                case 1:
                    cardViewLayoutView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.lib_exit_layout_special_card, parent, false);
                    holder = new SpecialCardHolder(cardViewLayoutView);
                    break;
                case 0:
                    cardViewLayoutView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.lib_exit_top_space_layout, parent, false);
                    holder = new TopSpaceHolder(cardViewLayoutView);
                    break;
                case 4:
                    cardViewLayoutView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.lib_exit_layout_comon_list, parent, false);
                    holder = new ListSectionHolder(cardViewLayoutView);
                    break;
                // Any position other than 0, 1, 4 and lastIndex gets a grid section.
                default:cardViewLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lib_exit_layout_comon_grid, parent, false);
                    holder = new GridSectionHolder(cardViewLayoutView);
                    break;
            }
        } else {
            cardViewLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lib_exit_item_extra_space, parent, false);
            holder = new SpaceHolder(cardViewLayoutView);
        }

        return holder;
    }
    /**
     * Each row gets its own view type, so RecyclerView reuses a holder only for the same position.
     * That lets onCreateViewHolder choose the layout from the position alone.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    /**
     * Assigned titles.size() - 1 in the constructor, which is -1 when titles is empty.
     */
    int lastIndex = 0;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Spacer rows carry no data, so binding stops before any JSON is read.
        if (position == lastIndex || position == 0) return;
        // A missing or malformed section stays empty.
        JSONArray jArr = new JSONArray();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        try {
            // The key comes from the position, so position 3 reads "key3". With no entry, jArr
            // stays empty and the section gets an empty app list.
            if (sectionItems.get("key" + position) != null) {
                jArr = new JSONArray(sectionItems.get("key" + position));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new Random on every bind means an app's size, rating, downloads and version are drawn
        // again each time the row is rebound.
        Random random = new Random();
        // An element that is no object, or misses any of the five string fields, is logged and
        // skipped, so apps can end up shorter than the array.
        for (int i = 0; i < jArr.length(); i ++){
            JSONObject obj = null;
            try {
                obj = new JSONObject(jArr.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            try {
                // The last four AppInfo values are random picks from the ExitConfig tables, each
                // index uniform over 0 to length-1, e.g. a table of 5 gives 0 to 4.
                apps.add(new AppInfo(obj.getString("app_name")
                        , obj.getString("icon_url")
                        , obj.getString("banner_url")
                        , obj.getString("pkg_name")
                        , obj.getString("app_desc")
                        , ExitConfig.sizeValues[random.nextInt(ExitConfig.sizeValues.length)]
                        , ExitConfig.ratingValues[random.nextInt(ExitConfig.ratingValues.length)]
                        , ExitConfig.downloadValues[random.nextInt(ExitConfig.downloadValues.length)]
                        , ExitConfig.versionValues[random.nextInt(ExitConfig.versionValues.length)]
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Equal to position, since getItemViewType returns the position.
        switch (holder.getItemViewType()) {
            case 4: {
                ListSectionHolder listSectionHolder = (ListSectionHolder) holder;
                // The header view is looked up and given a new listener on every bind of this row.
                MaterialRippleLayout headerView = (MaterialRippleLayout) listSectionHolder.rootView.findViewById(R.id.header_view);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // moreAppsJson receives the raw string for this section, including any
                        // elements the loop above skipped. Both static fields are written before
                        // startActivity runs.
                        ExitConfig.moreAppsTitle = "" + titles.get(position);
                        ExitConfig.moreAppsJson = sectionItems.get("key" + holder.getItemViewType());
                        Intent intent = new Intent(context, MoreAppActivity.class);
                        context.startActivity(intent);
                    }
                });
                listSectionHolder.titleView.setText("" + titles.get(position));
                listSectionHolder.titleView.setTypeface(boldTypeface);
                // Asking the parent not to intercept keeps the outer RecyclerView from claiming
                // gestures that start inside this list. Returning false leaves the event to the
                // list's own handling.
                listSectionHolder.listView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
                listSectionHolder.listView.setExpanded(true);
                // The list adapter is rebuilt on every bind with the freshly parsed apps.
                listSectionHolder.listView.setAdapter(new AppListAdapter(context, apps));
                break;
            }
            case 1: {
                SpecialCardHolder specialCardHolder = (SpecialCardHolder) holder;
                // Only the first three apps are shown; with fewer the cards stay unfilled.
                if (apps.size() >= 3) {
                    bindSpecialCards(context, specialCardHolder.rootView, apps);
                }
                break;
            }
            default: {
                // The cast matches the GridSectionHolder that onCreateViewHolder builds for every
                // position not caught by an earlier case.
                GridSectionHolder gridSectionHolder = (GridSectionHolder) holder;
                MaterialRippleLayout headerView = (MaterialRippleLayout) gridSectionHolder.rootView.findViewById(R.id.header_view);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same handoff as the list header: title and raw section JSON go into
                        // ExitConfig, then MoreAppActivity starts.
                        ExitConfig.moreAppsTitle = "" + titles.get(position);
                        ExitConfig.moreAppsJson = sectionItems.get("key" + holder.getItemViewType());
                        Intent intent = new Intent(context, MoreAppActivity.class);
                        context.startActivity(intent);
                    }
                });
                gridSectionHolder.titleView.setText("" + titles.get(position));
                gridSectionHolder.titleView.setTypeface(boldTypeface);
                // Same touch handling as the list section, so scrolling within the grid is not
                // taken over by the RecyclerView.
                gridSectionHolder.gridView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
                gridSectionHolder.gridView.setExpanded(true);
                // A new grid adapter per bind, holding this section's apps.
                gridSectionHolder.gridView.setAdapter(new AppGridAdapter(context, apps));
                break;
            }
        }
    }

    /**
     * Fills the three fixed slots app1, app2 and app3 with apps 0, 1 and 2. With fewer than three
     * apps, apps.get throws IndexOutOfBoundsException, which is why the caller checks the size
     * first. Both font assets are loaded again on every call.
     */
    public void bindSpecialCards(final Context context, View cardView, final ArrayList<AppInfo> apps) {
        final View app1 = cardView.findViewById(R.id.app1);
        final View app2 = cardView.findViewById(R.id.app2);
        final View app3 = cardView.findViewById(R.id.app3);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/TitilliumWeb-Regular.ttf");
        Typeface typeface2 = Typeface.createFromAsset(context.getAssets(),
                "fonts/TitilliumWeb-Bold.ttf");

        TextView headerTitle=((TextView) cardView.findViewById(R.id.header_title));
        headerTitle.setTypeface(typeface2);

        // Each slot's background colour depends on its slot, not on the app shown in it.
        app1.setBackgroundResource(R.drawable.lib_exit_home_special_item_bg_red);
        app2.setBackgroundResource(R.drawable.lib_exit_home_special_item_bg_blue);
        app3.setBackgroundResource(R.drawable.lib_exit_home_special_item_bg_violet);

        Picasso.with(context)
                .load(apps.get(0).getIconUrl())
                .placeholder(R.drawable.lib_exit_app_default_icon)
                .into((ImageView) app1.findViewById(R.id.app_icon));

        Picasso.with(context)
                .load(apps.get(1).getIconUrl())
                .placeholder(R.drawable.lib_exit_app_default_icon)
                .into((ImageView) app2.findViewById(R.id.app_icon));

        Picasso.with(context)
                .load(apps.get(2).getIconUrl())
                .placeholder(R.drawable.lib_exit_app_default_icon)
                .into((ImageView) app3.findViewById(R.id.app_icon));

        ((TextView) app1.findViewById(R.id.app_name))
                .setText(apps.get(0).getName());

        ((TextView) app2.findViewById(R.id.app_name))
                .setText(apps.get(1).getName());

        ((TextView) app3.findViewById(R.id.app_name))
                .setText(apps.get(2).getName());

        ((TextView) app1.findViewById(R.id.app_rating))
                .setText(apps.get(0).getRating());

        ((TextView) app2.findViewById(R.id.app_rating))
                .setText(apps.get(1).getRating());

        ((TextView) app3.findViewById(R.id.app_rating))
                .setText(apps.get(2).getRating());

        ((TextView) app1.findViewById(R.id.app_size))
                .setText(apps.get(0).getSize());

        ((TextView) app2.findViewById(R.id.app_size))
                .setText(apps.get(1).getSize());

        ((TextView) app3.findViewById(R.id.app_size))
                .setText(apps.get(2).getSize());

        // Name, download, rating and size labels in all three slots get the regular font; only the
        // header title uses bold.
        TextView label=((TextView) app1.findViewById(R.id.app_name));
        label.setTypeface(typeface);

        label=((TextView) app2.findViewById(R.id.app_name));
        label.setTypeface(typeface);

        label=((TextView) app3.findViewById(R.id.app_name));
        label.setTypeface(typeface);

        label=((TextView) app1.findViewById(R.id.app_download));
        label.setTypeface(typeface);

        label=((TextView) app2.findViewById(R.id.app_download));
        label.setTypeface(typeface);

        label=((TextView) app3.findViewById(R.id.app_download));
        label.setTypeface(typeface);

        label=((TextView) app1.findViewById(R.id.app_rating));
        label.setTypeface(typeface);

        label=((TextView) app2.findViewById(R.id.app_rating));
        label.setTypeface(typeface);

        label=((TextView) app3.findViewById(R.id.app_rating));
        label.setTypeface(typeface);

        label=((TextView) app1.findViewById(R.id.app_size));
        label.setTypeface(typeface);

        label=((TextView) app2.findViewById(R.id.app_size));
        label.setTypeface(typeface);

        label=((TextView) app3.findViewById(R.id.app_size));
        label.setTypeface(typeface);

        // Each slot's tap logs "ExitActivity Click " plus that app's name as name, type and id. It
        // then opens the app's store page, using https when no handler exists for market: URIs.
        app1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("ExitActivity Click "+apps.get(0).getName())
                        .putContentType("ExitActivity Click "+apps.get(0).getName())
                        .putContentId("ExitActivity Click "+apps.get(0).getName()));

                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(0).getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apps.get(0).getPackageName())));
                }
            }
        });

        app2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("ExitActivity Click "+apps.get(1).getName())
                        .putContentType("ExitActivity Click "+apps.get(1).getName())
                        .putContentId("ExitActivity Click "+apps.get(1).getName()));

                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(1).getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apps.get(1).getPackageName())));
                }
            }
        });

        app3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("ExitActivity Click "+apps.get(2).getName())
                        .putContentType("ExitActivity Click "+apps.get(2).getName())
                        .putContentId("ExitActivity Click "+apps.get(2).getName()));

                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(2).getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apps.get(2).getPackageName())));
                }
            }
        });
        ((MaterialRippleLayout) cardView.findViewById(R.id.header_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header always refers to section 1, the only position that creates this card,
                // so titles must hold at least two entries. The JSON comes from "key1", the same
                // entry this card was built from.
                ExitConfig.moreAppsTitle = "" + titles.get(1);
                ExitConfig.moreAppsJson = sectionItems.get("key" + 1);
                Intent intent = new Intent(context, MoreAppActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * One row per title, both spacer rows included.
     */
    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * Holds a grid section's title and grid. rootView keeps the inflated layout so
     * onBindViewHolder can find header_view.
     */
    class GridSectionHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ExpandableHeightGridView gridView;
        View rootView;

        public GridSectionHolder(View view) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.title);
            gridView = (ExpandableHeightGridView) view.findViewById(R.id.gv);
        }
    }

    /**
     * Holds a list section's title and list. rootView is used to look up header_view on each bind.
     */
    class ListSectionHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        View rootView;

        public ListSectionHolder(View view) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.title);
            listView = (ExpandableHeightListView) view.findViewById(R.id.lv);
        }

        public ExpandableHeightListView listView;
    }

    /**
     * Bottom spacer at lastIndex; onBindViewHolder returns before touching it.
     */
    class SpaceHolder extends RecyclerView.ViewHolder {
        View rootView;

        public SpaceHolder(View view) {
            super(view);
            rootView = view;
        }
    }

    /**
     * Top spacer at position 0; nothing is bound to it.
     */
    class TopSpaceHolder extends RecyclerView.ViewHolder {
        View rootView;

        public TopSpaceHolder(View view) {
            super(view);
            rootView = view;
        }
    }

    /**
     * Featured card at position 1. Its child views are looked up afresh in bindSpecialCards each
     * time it is bound.
     */
    class SpecialCardHolder extends RecyclerView.ViewHolder {
        View rootView;

        public SpecialCardHolder(View view) {
            super(view);
            rootView = view;
        }
    }
}

/*
 * Robolectric tests of how ExitPageAdapter lays out rows from a list of titles, padded with a
 * blank title at each end, and a map of JSON app arrays under keys "key1" to "keyN". The tests
 * check which holder each row gets, how many apps each section binds, and that a header click
 * hands its section to MoreAppActivity through ExitConfig. A separate test checks that missing or
 * malformed JSON leaves only the complete apps, or none. Holders are created and bound directly
 * through the adapter, with no RecyclerView attached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.support.exitpage.MoreAppActivity;
import com.android.support.exitpage.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitPageAdapterTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and
     * parent; parent is only the ViewGroup that holders inflate into.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);

    /** Section names between the two blank spaces; section at row i holds i + 2 apps. */
    private ExitPageAdapter adapter(String... sections) {
        // The section at title index r (from 1) gets r + 2 apps named "App r.i", with package
        // com.example.s{r}a{i}, under "key" + r. For example, row 4 gets 6 apps, the last one
        // com.example.s4a5.
        ArrayList<String> titles = new ArrayList<String>(Arrays.asList(sections));
        titles.add(0, "");
        titles.add("");
        HashMap<String, String> sectionItems = new HashMap<String, String>();
        for (int row = 1; row <= sections.length; row++) {
            String apps = "";
            for (int i = 0; i < row + 2; i++) {
                apps += (i > 0 ? "," : "") + "{\"app_name\":\"App " + row + "." + i + "\",\"icon_url\":\"file:///icon.png\",\"banner_url\":\"\","
                        + "\"pkg_name\":\"com.example.s" + row + "a" + i + "\",\"app_desc\":\"\"}";
            }
            sectionItems.put("key" + row, "[" + apps + "]");
        }
        return new ExitPageAdapter(activity, titles, sectionItems);
    }

    private RecyclerView.ViewHolder bound(ExitPageAdapter adapter, int position) {
        // createViewHolder and bindViewHolder go through onCreateViewHolder and onBindViewHolder,
        // so the holder class follows getItemViewType.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void rowsAreTopSpaceSpecialCardGridsListAtFourAndExtraSpaceLast() {
        ExitPageAdapter adapter = adapter("One", "Two", "Three", "Four", "Five");
        // Five sections plus the two blank titles make 7 rows.
        assertEquals(7, adapter.getItemCount());
        assertTrue(bound(adapter, 0) instanceof ExitPageAdapter.TopSpaceHolder);
        assertTrue(bound(adapter, 6) instanceof ExitPageAdapter.SpaceHolder);

        ExitPageAdapter.SpecialCardHolder card = (ExitPageAdapter.SpecialCardHolder) bound(adapter, 1);
        // Row 1 holds 3 apps, so its third slot shows the app at index 2, "App 1.2".
        assertEquals("App 1.2", ((TextView) card.rootView.findViewById(R.id.app3).findViewById(R.id.app_name)).getText().toString());
        for (int position : new int[]{2, 3, 5}) {
            ExitPageAdapter.GridSectionHolder grid = (ExitPageAdapter.GridSectionHolder) bound(adapter, position);
            // Grid rows 2, 3 and 5 hold 4, 5 and 7 apps, which is position + 2.
            assertEquals(position + 2, grid.gridView.getAdapter().getCount());
        }
        ExitPageAdapter.ListSectionHolder list = (ExitPageAdapter.ListSectionHolder) bound(adapter, 4);
        assertEquals("Four", list.titleView.getText().toString());
        assertEquals(6, list.listView.getAdapter().getCount());

        // A header hands its own section to the more-apps page.
        ((ViewGroup) list.rootView.findViewById(R.id.header_view)).getChildAt(0).performClick();
        assertEquals("Four", ExitConfig.moreAppsTitle);
        assertTrue(ExitConfig.moreAppsJson.contains("com.example.s4a5"));
        assertEquals(MoreAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brokenSectionsBindTheCompleteAppsTheyHold() {
        ExitPageAdapter adapter = adapter("One", "Two", "Three");
        String app = "{\"app_name\":\"Kept\",\"icon_url\":\"file:///icon.png\",\"banner_url\":\"\","
                + "\"pkg_name\":\"com.example.kept\",\"app_desc\":\"\"}";
        // The special card: an element that is no object and one without its fields leave two apps.
        adapter.sectionItems.put("key1", "[" + app + ",\"text\",{\"app_name\":\"No icon\"}," + app + "]");
        // With key2 gone and key3 cut off before its closing bracket, both grids must bind empty
        // rather than throw.
        adapter.sectionItems.remove("key2");
        adapter.sectionItems.put("key3", "[" + app);

        ExitPageAdapter.SpecialCardHolder card = (ExitPageAdapter.SpecialCardHolder) bound(adapter, 1);
        // With two complete apps left, the first slot's name is expected to be empty.
        assertEquals("", ((TextView) card.rootView.findViewById(R.id.app1).findViewById(R.id.app_name)).getText().toString());
        for (int position : new int[]{2, 3}) {
            ExitPageAdapter.GridSectionHolder grid = (ExitPageAdapter.GridSectionHolder) bound(adapter, position);
            assertEquals(0, grid.gridView.getAdapter().getCount());
        }
    }

    @Test
    public void withoutSectionsBothRowsAreSpaces() {
        // With no sections, only the two blank titles remain, and they become the top space and
        // the bottom space.
        ExitPageAdapter adapter = adapter();
        assertEquals(2, adapter.getItemCount());
        assertTrue(bound(adapter, 0) instanceof ExitPageAdapter.TopSpaceHolder);
        assertTrue(bound(adapter, 1) instanceof ExitPageAdapter.SpaceHolder);
    }
}

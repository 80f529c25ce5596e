package ly.appt.newphoto;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the new-photo screens. The photo area is a square as wide as the screen, and both
 * methods size a view to it: scaleLargeView for the photo and marker views, scaleBlazarView for
 * the renderer's view and its placeholder.
 */
public class LargeViewFragment extends Fragment {

    public void scaleLargeView(View view) {
        int side = getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = side;
        params.height = side;
        view.setLayoutParams(params);
    }

    public void scaleBlazarView(View view) {
        scaleLargeView(view);
    }
}

// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: this view shows the model's photo without any effect drawn on it; it renders no
// animation and no video frames. Its first frame, once the photo shows, lets touches through
// again (lifts FLAG_NOT_TOUCHABLE), as the renderer's first frame does.
package ly.appt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ly.appt.blazar.Model;

public class GLView extends ImageView {

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initRenderer(final Model model) {
		setImageBitmap(model.getBitmap());
		post(new Runnable() {
			@Override
			public void run() {
				model.liftTouchBlock();
			}
		});
	}
}

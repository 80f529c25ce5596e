// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: this view shows the model's photo without any effect drawn on it; it renders no
// animation and no video frames.
package ly.appt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ly.appt.blazar.Model;

public class GLView extends ImageView {

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initRenderer(Model model) {
		setImageBitmap(model.getBitmap());
	}
}

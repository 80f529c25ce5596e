package ly.appt.effectpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.artstudio.livemonstercamera.R;

import ly.appt.model.Effect;

/**
 * One effect in an effects list: a placeholder tile with the effect's title. The tile's
 * background follows the view's selected state, so the selected effect stands out.
 */
public class EffectView extends TextView {

	private Effect mEffect;

	public EffectView(Context context, Effect effect) {
		super(context);
		mEffect = effect;
		setText(effect.getTitle());
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundResource(R.drawable.effect_placeholder);
	}

	public Effect getEffect() {
		return mEffect;
	}
}

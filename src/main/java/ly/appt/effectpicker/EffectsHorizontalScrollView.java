package ly.appt.effectpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import ly.appt.model.Effect;

/**
 * A horizontal row of EffectViews. A tap asks the listener, and the tapped effect becomes the
 * selected one only when the listener returns true.
 */
public class EffectsHorizontalScrollView extends HorizontalScrollView {

	public interface OnEffectClickListener {
		boolean onEffectClick(Effect effect, EffectView effectView);
	}

	private LinearLayout mEffectsLayout;
	private OnEffectClickListener mOnEffectClickListener;

	public EffectsHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEffectsLayout = new LinearLayout(context);
		addView(mEffectsLayout);
	}

	public void addEffects(Effect[] effects) {
		int side = (int) (80 * getResources().getDisplayMetrics().density);
		int margin = side / 16;
		for (Effect effect : effects) {
			final EffectView effectView = new EffectView(getContext(), effect);
			effectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnEffectClickListener.onEffectClick(effectView.getEffect(), effectView)) {
						setSelectedEffect(effectView.getEffect());
					}
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
			params.setMargins(margin, margin, margin, margin);
			mEffectsLayout.addView(effectView, params);
		}
	}

	/**
	 * Selects the view of this very effect object and unselects the others; null selects none.
	 */
	public void setSelectedEffect(Effect effect) {
		for (int i = 0; i < mEffectsLayout.getChildCount(); i++) {
			EffectView effectView = (EffectView) mEffectsLayout.getChildAt(i);
			effectView.setSelected(effectView.getEffect() == effect);
		}
	}

	public void setOnEffectClickListener(OnEffectClickListener listener) {
		mOnEffectClickListener = listener;
	}
}

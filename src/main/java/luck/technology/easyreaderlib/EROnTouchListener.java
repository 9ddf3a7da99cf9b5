/*
 * Turns a two-finger pinch into a text scale and reports it through the resize hook, which does
 * nothing here and is meant to be overridden. The pinch is measured against the distance and scale
 * captured at its first move.
 */
package luck.technology.easyreaderlib;

import android.view.MotionEvent;
import android.view.View;

class EROnTouchListener implements View.OnTouchListener {
	public boolean onTouch(View view, MotionEvent event) {
		int nFingers = event.getPointerCount();
		int action = event.getAction();
		if (nFingers == 2) {
			if (action == MotionEvent.ACTION_DOWN) {
				tap = true;
				return true;
			} else if (action == MotionEvent.ACTION_MOVE) {
				consumed = true;
				float distance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
				if (initialDistance > 0 && distance > 0) {
					distance /= initialDistance;
					// Scale is the start scale times the distance ratio, clamped to between 0.4
					// and 5. For example, a start of 1.0 with the fingers going from 200 to 300
					// pixels apart gives 1.5.
					textScale = initialTextScale * distance;
					if (textScale < 0.4f)
						textScale = 0.4f;
					if (textScale > 5f)
						textScale = 5f;

					resize(textScale, event.getX(0), event.getY(0), tap);
					tap = false;
				} else {
					// On the first move of a pinch, when no distance has been recorded yet, it
					// stores the distance and scale as the baseline.
					initialDistance = distance;
					initialTextScale = textScale;
				}
				return true;
			}
		}
		// A new single touch clears the baseline, so the next pinch measures from its own start.
		if (action == MotionEvent.ACTION_DOWN) {
			initialDistance = 0;
			tap = true;
		}else if (consumed && action == MotionEvent.ACTION_UP) {
			consumed = false;
			return true;
		}
		return false;
	}

	void setTextScale(float textScale) {
		this.textScale = textScale;
	}

	public void resize(float textScale, float x, float y, boolean tap) {
	}

	private float initialDistance;
	private float initialTextScale;
	private float textScale = 1;
	private boolean consumed = false;
	private boolean tap = false;

}

/*
 * Turns a two-finger pinch into a text scale clamped between 0.4 and 5 and passes each new scale
 * to resize, which has an empty body here. The first two-finger move records a baseline distance
 * and scale, later moves scale from it, and a single-finger down clears the baseline. The public
 * sizing and tap flags let callers see whether a pinch is under way.
 */
package luck.technology.easyreader;

import android.view.MotionEvent;
import android.view.View;

public class EROnTouchListener implements View.OnTouchListener {
    private float initialDistance;
    private float initialTextScale;
    private float textScale = 1f;
    private boolean consumed = false;
    public boolean sizing = false;
    public boolean tap = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int nFingers = event.getPointerCount();
        int action = event.getAction();

        if (nFingers == 2) {

            if (action == MotionEvent.ACTION_DOWN) {
                tap = true;
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                consumed = true;
                sizing = true;
                // Distance between the two fingers; for points 30 and 70 apart horizontally, it is
                // 40.
                double squaredDistance = (Math.pow((event.getX(0) - event.getX(1)), 2) + Math.pow((event.getY(0) - event.getY(1)), 2));
                float distance = (float) Math.sqrt(squaredDistance);
                if (initialDistance > 0 && distance > 0) {
                    // Example: with a baseline of 200 px at scale 1.0 and fingers now 300 px
                    // apart, the scale is 1.5; at 50 px it would be 0.25, which is clamped to 0.4.
                    textScale = initialTextScale * (distance / initialDistance);
                    if (textScale < 0.4f) {
                        textScale = 0.4f;
                    }
                    if (textScale > 5f) {
                        textScale = 5f;
                    }
                    resize(textScale, event.getX(0), event.getY(0), tap);
                    // tap is passed as true only on the first resize after a down, then cleared
                    // for the rest of the gesture.
                    tap = false;
                } else {
                    // remember the initial finger distance and scale
                    initialDistance = distance;
                    initialTextScale = textScale;
                }
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            sizing = false;
            // Resetting initialDistance makes the next pinch move record a fresh baseline instead of scaling
            // from the old gesture.
            initialDistance = 0;
            tap = true;
        } else if (consumed && action == MotionEvent.ACTION_UP) {
            consumed = false;
            return true;
        }
        return false;
    }

    /**
     * Lets the owner sync the current scale, which becomes the base when the next pinch records
     * its baseline.
     */
    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    /**
     * Empty here; it receives the new scale, the first finger's position and the tap flag for an
     * overriding class to apply.
     */
    public void resize(float textScale, float x, float y, boolean tap) {
    }
}

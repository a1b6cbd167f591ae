/*
 * Classifies a drag on a view as a left, right, up or down swipe and stores the latest result for
 * swipeDetected and getAction to read. ACTION_DOWN records the start point and clears the result;
 * each ACTION_MOVE measures from that point and may overwrite it. Horizontal movement is checked
 * first, so it wins over vertical.
 */
package co.vallemex.tiniroom.listener;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    public static enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    private static final String logTag = "SwipeDetector";
    /**
     * Pixels that one axis must strictly exceed to count as a swipe.
     */
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            Log.e(logTag, "ACTION_DOWN");
            downX = event.getX();
            downY = event.getY();
            mSwipeDetected = Action.None;
            return false; // allow other events like Click to be processed
        }
        case MotionEvent.ACTION_MOVE: {
            upX = event.getX();
            upY = event.getY();

            // These are start minus current, so a negative deltaX means the finger moved right:
            // down at x=50 and a move to x=200 give -150, which is past 100, so LR.
            float deltaX = downX - upX;
            float deltaY = downY - upY;

            // horizontal swipe detection
            if (Math.abs(deltaX) > MIN_DISTANCE) {
                // left or right
                if (deltaX < 0) {
                    Log.e(logTag, "Swipe Left to Right");
                    mSwipeDetected = Action.LR;
                    return true;
                }
                if (deltaX > 0) {
                    Log.e(logTag, "Swipe Right to Left");
                    mSwipeDetected = Action.RL;
                    return true;
                }
            } else

            // vertical swipe detection
            if (Math.abs(deltaY) > MIN_DISTANCE) {
                // top or down
                if (deltaY < 0) {
                    Log.e(logTag, "Swipe Top to Bottom");
                    mSwipeDetected = Action.TB;
                    // Vertical swipes return false so the move is not consumed, unlike horizontal
                    // ones.
                    return false;
                }
                if (deltaY > 0) {
                    Log.e(logTag, "Swipe Bottom to Top");
                    mSwipeDetected = Action.BT;
                    return false;
                }
            }
            // A move within the threshold on both axes is consumed and keeps the earlier result.
            return true;
        }
        }
        return false;
    }

}

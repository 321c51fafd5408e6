/*
 * Keeps one gesture's state in fields from ACTION_DOWN to ACTION_UP. The down event resets the
 * flags, and a second finger turns the gesture into a pinch with a starting distance. Moves then
 * report scale steps or mark the single finger as moved, and the up event decides whether the
 * gesture was a tap. Pinch mode lasts until the next ACTION_DOWN, so a gesture that ever had two
 * fingers never clicks.
 */
package com.torrelin.baselib.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handler of the preview: a two-finger pinch reports the change of the finger distance in
 * percent (positive when the fingers move apart), a short tap without moving reports a click.
 */
public class MagicTouchListener implements View.OnTouchListener {

    private OnEventListener listener;
    /**
     * Finger distance at the last reported step; 0 means there is no baseline, so the next move
     * takes its distance as the new one.
     */
    private float lastDistance = 0;
    private float downX, downY;
    private long downTime;
    private boolean isMultiTouch = false;
    private boolean isMoved = false;

    public MagicTouchListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                isMultiTouch = false;
                isMoved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger leaves the baseline of the
                // first two as it is.
                if (event.getPointerCount() == 2) {
                    isMultiTouch = true;
                    lastDistance = distance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMultiTouch && event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    // Example: with a baseline of 200 px and fingers now 203 px apart, 3 * 100 /
                    // 200 = 1.5 is cut to 1, which is reported, and 203 becomes the baseline; at
                    // 201 px the result is 0 and nothing changes.
                    if (lastDistance > 0) {
                        // The percent is taken against the distance of the last report, so small
                        // moves add up until they reach one percent.
                        int percent = (int) ((distance - lastDistance) * 100 / lastDistance);
                        if (percent != 0) {
                            lastDistance = distance;
                            if (listener != null) {
                                listener.onTouchScale(percent);
                            }
                        }
                    } else {
                        lastDistance = distance;
                    }
                } else if (!isMultiTouch) {
                    // The slop is in pixels for this screen; going past it on either axis from the
                    // down point cancels the click.
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                        isMoved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the pinch.
                lastDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                // A tap needs one finger throughout, no move past the slop, and a release before
                // the long-press timeout.
                if (!isMultiTouch && !isMoved
                        && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    if (listener != null) {
                        listener.onSingleClicked();
                    }
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public interface OnEventListener {
        void onTouchScale(int scalePercent);

        void onSingleClicked();
    }
}

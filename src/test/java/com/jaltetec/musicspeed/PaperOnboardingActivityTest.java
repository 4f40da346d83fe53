/*
 * Starts the onboarding activity and checks that the first page shown is the speed page. It then
 * swipes left across the root view with hand-built touch events, expecting the activity to keep
 * running through the last page and to finish on the swipe past it.
 */
package com.jaltetec.musicspeed;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaperOnboardingActivityTest {

    @Test
    public void showsTheFirstPageAndClosesWhenSwipedOutPastTheLast() {
        PaperOnboardingActivity activity = Robolectric.buildActivity(PaperOnboardingActivity.class).setup().get();
        // The text container's first child is the page on screen, and that page's first child is
        // its title.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.onboardingContentTextContainer)).getChildAt(0);
        TextView title = (TextView) page.getChildAt(0);
        assertEquals(activity.getString(R.string.onboarding_speed_title), title.getText().toString());

        View root = activity.findViewById(R.id.onboardingRootView);
        // Three swipes move through pages two to four and leave the activity running; the fourth,
        // past the last page, must finish it.
        for (int next = 1; next < 4; next++) {
            swipeLeft(root);
            assertFalse(activity.isFinishing());
        }
        swipeLeft(root);
        assertTrue(activity.isFinishing());
    }

    /**
     * Drags from x 600 to x 100 at y 500 over 100 ms, a 500 px move to the left, then idles for 2
     * s so the engine's page animation and any callback complete.
     */
    private static void swipeLeft(View view) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 600, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, 350, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}

package pl.prinodex.cpgo.GUI.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * FragmentNavigator names back stack entries by getFragmentId and hands back presses and touches
 * to the shown section; each section answers under the hook name it was written with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseFragmentTest {

    /** As PacketsFragment: page id as getPageType, touches as handleTouch, back as onBackPressed. */
    public static class PacketsLikeSection extends BaseFragment {
        /**
         * Records that dispatchTouchEvent reached handleTouch.
         */
        boolean touched;

        @Override
        public int getPageType() {
            // The page id the navigator must read through getFragmentId.
            return 8;
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            touched = true;
            return true;
        }

        @Override
        public boolean onBackPressed() {
            // true means the section consumed the back press.
            return true;
        }
    }

    /** As RecentVodsFragment: page id as getRequestCode, analytics name as getAnalyticsName. */
    public static class RecentLikeSection extends BaseFragment {
        @Override
        public int getRequestCode() {
            // This section gives its page id under getRequestCode instead of getPageType.
            return 1000;
        }

        @Override
        public String getAnalyticsName() {
            return "cpgo/recent";
        }
    }

    @Test
    public void theNavigatorSeesEachSectionsOwnPageIdBackAndTouchHandling() {
        PacketsLikeSection packets = new PacketsLikeSection();
        RecentLikeSection recent = new RecentLikeSection();
        // Arguments: down time 0, event time 0, ACTION_DOWN at (1, 1), meta state 0.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);

        assertEquals(8, packets.getFragmentId());
        assertEquals(1000, recent.getFragmentId());
        assertTrue(packets.handleBackPressed());
        // RecentLikeSection has no back hook, so the press is not consumed.
        assertFalse(recent.handleBackPressed());
        assertTrue(packets.dispatchTouchEvent(touch));
        assertTrue(packets.touched);
        // Without a touch hook, the touch is not handled.
        assertFalse(recent.dispatchTouchEvent(touch));
        // The analytics path comes from getAnalyticsName.
        assertEquals("cpgo/recent", recent.getAnalyticsPath());
    }
}

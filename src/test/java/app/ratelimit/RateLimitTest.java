/*
 * Checks the two singleton limiters against the real clock. ThrottleManager.checkLimit counts hits
 * per tag against a limit and returns a status code. LogThrottle.allowLog stops a busy tag partway
 * through a second. Each test sleeps just over a second to show the count starting again.
 */
package app.ratelimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Event upload's rate limits: they count the hits of the last second per tag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateLimitTest {

    @Test
    public void throttleBlocksWithinTheWindowAndFreesAfterIt() {
        ThrottleManager throttle = ThrottleManager.getInstance();
        // An empty tag returns -1, an allowed hit returns 1 and a blocked one -2. With limit 3,
        // the third "upload" hit inside the window is blocked, while "other" is counted on its
        // own.
        assertEquals(-1, throttle.checkLimit("", 3));
        assertEquals(1, throttle.checkLimit("upload", 3));
        assertEquals(1, throttle.checkLimit("upload", 3));
        assertEquals(-2, throttle.checkLimit("upload", 3));
        assertEquals(1, throttle.checkLimit("other", 3));
        SystemClock.sleep(1001);
        assertEquals(1, throttle.checkLimit("upload", 3));
    }

    @Test
    public void logsPauseAtTheThreeHundredthLineOfASecond() {
        LogThrottle throttle = LogThrottle.getInstance();
        // 298 calls for the same tag pass and the next is refused. A null tag is not held back,
        // and after a second the busy tag passes again.
        for (int i = 0; i < 298; i++) {
            assertTrue(throttle.allowLog("busy"));
        }
        assertFalse(throttle.allowLog("busy"));
        assertTrue(throttle.allowLog(null));
        SystemClock.sleep(1001);
        assertTrue(throttle.allowLog("busy"));
    }
}

package cn.sharesdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 18: one background thread, in order, with delay, thread name and errors. */
@RunWith(RobolectricTestRunner.class)
public class ShareSDKThreadPoolTest {
    private final List<String> ran = new CopyOnWriteArrayList<>();

    private ShareSDKThreadPool.SafeRunnable task(String name, RuntimeException toThrow) {
        return new ShareSDKThreadPool.SafeRunnable() {
            @Override
            public String threadName() {
                return "pool-" + name;
            }

            @Override
            public void safeRun() {
                ran.add(name + "@" + Thread.currentThread().getName());
                if (toThrow != null) throw toThrow;
            }

            @Override
            public void error(Throwable e) {
                ran.add(name + " error " + e.getMessage());
            }
        };
    }

    @Test
    public void runsInOrderOnOneThreadAndSurvivesAThrow() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ShareSDKThreadPool.singleExecute(task("a", null));
        ShareSDKThreadPool.singleExecute(task("late", null), 300);
        ShareSDKThreadPool.singleExecute(task("b", new IllegalStateException("boom")));
        ShareSDKThreadPool.singleExecute(task("c", null));
        ShareSDKThreadPool.singleExecute(new ShareSDKThreadPool.SafeRunnable() {
            @Override
            public void safeRun() {
                done.countDown();
            }
        }, 400);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertEquals(List.of("a@pool-a", "b@pool-b", "b error boom", "c@pool-c", "late@pool-late"), ran);
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ShareSDK").get(0);
        assertEquals("boom", logged.throwable.getMessage());
    }
}

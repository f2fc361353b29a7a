package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsflashExceptionHandlerTest {

    /** Stands in for the process's end: System.exit throws instead. */
    private static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void aCrashWhileNoScreenShowsIsReportedAndEndsTheProcessQuietly() {
        List<Throwable> handedOn = new ArrayList<>();
        NewsflashExceptionHandler handler = new NewsflashExceptionHandler(ApplicationContext.get(RuntimeEnvironment.getApplication()),
                (thread, e) -> handedOn.add(e));
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new OutOfMemoryError("bitmap"));
            fail("the process goes on");
        } catch (ExitException exit) {
            assertEquals(0, exit.status);
        } finally {
            System.setSecurityManager(previous);
        }

        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            reported |= item.type == Log.WARN && String.valueOf(item.throwable).contains("OutOfMemoryError: bitmap");
        }
        assertTrue(reported);
        assertTrue(handedOn.isEmpty());
    }
}

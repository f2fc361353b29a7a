package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportTest {

    @Test
    public void reportedExceptionsAndSdkCrashesAreKept() throws Exception {
        SdkTestSupport.newProcess();
        Application context = RuntimeEnvironment.getApplication();
        WReporting.sendZentaniaCrash(context, new IllegalStateException("reported"));
        RuntimeException crash = new RuntimeException("crashed");
        Throwable[] forwarded = new Throwable[1];
        new CrashHandler(context, (thread, throwable) -> forwarded[0] = throwable, true, null)
                .uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, forwarded[0]);
        List<String> reports = Files.readAllLines(new File(context.getFilesDir(), ReportManager.REPORTS_FILE).toPath());
        assertEquals(2, reports.size());
        String[] nonFatal = reports.get(0).split(" ");
        assertEquals("nonfatal", nonFatal[0]);
        assertTrue(new String(Base64.decode(nonFatal[2], 0), StandardCharsets.UTF_8).contains("IllegalStateException: reported"));
        assertTrue(reports.get(1).startsWith("crash true "));
        String[] stored = new File(context.getFilesDir(), ExceptionStore.EXCEPTIONS_DIR).list();
        Arrays.sort(stored);
        assertEquals(2, stored.length);
        assertTrue(stored[0].startsWith("error") && stored[1].startsWith("fatal"));
    }
}

/*
 * Checks that FbnLogger, once initialized with an activity, writes info and error lines both to
 * fbnlogger.txt in the app's external files directory and to logcat under the caller's tag. The
 * file holds exactly Init's own line and the two logged lines, each stamped and separated by
 * semicolons.
 */
package com.galreto.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.galreto.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * Pattern for the yyyy-MM-dd HH:mm:ss stamp that begins each file line; the fields after it
     * are separated by a semicolon and two spaces.
     */
    private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Test
    public void infoAndErrorLinesGoToTheFileAndLogcat() throws Exception {
        Timber.uprootAll(); // a new process has no trees planted
        Activity activity = Robolectric.setupActivity(Game.MainActivity.class);

        FbnLogger.Init(activity, "project");
        FbnLogger.i("Shop", "opened");
        FbnLogger.e("Shop", "failed");
        // A debug line through Timber is not written to the file, which is why three lines are
        // expected, not four.
        Timber.d("debug line");

        List<String> lines = Files.readAllLines(new File(activity.getExternalFilesDir(null), "fbnlogger.txt").toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(DATE + ";  info;  FbnLogger;  Log is inited - userID = unknown_user;"));
        assertTrue(lines.get(1), lines.get(1).matches(DATE + ";  info;  Shop;  opened;"));
        assertTrue(lines.get(2), lines.get(2).matches(DATE + ";  error;  Shop;  failed;"));
        // Logcat gets the same lines under the given tag, info first and then error, with the
        // message unchanged.
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("Shop");
        assertEquals(Log.INFO, logcat.get(0).type);
        assertEquals(Log.ERROR, logcat.get(1).type);
        assertEquals("failed", logcat.get(1).msg);
    }
}

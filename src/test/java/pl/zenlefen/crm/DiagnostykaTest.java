/*
 * Checks the crash and console reporting of MainActivity. An uncaught exception in any thread and
 * the page's console messages are written to files in the app's files directory, and the next
 * start shows them in a dialog before deleting the crash file. A second test feeds exit records
 * through ActivityManager: a low-memory exit produces one report listing earlier exits too, a
 * user-requested exit alone produces none, and an exit already reported is not shown again.
 * report() returns the dialog text, or null when no dialog is showing.
 */
package pl.zenlefen.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class DiagnostykaTest extends AppTest {

    private String report() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        // The dialog's view is a ScrollView whose first child is the report's TextView.
        ScrollView sv = (ScrollView) shadowOf(dialog).getView();
        return ((TextView) sv.getChildAt(0)).getText().toString();
    }

    @Test
    public void crashAndConsoleAreReportedOnNextStart() throws Exception {
        start(launcherIntent());
        assertNull(report());
        File files = activity.getFilesDir();

        // The thread dies from an uncaught exception; the crash file checked below must exist
        // afterwards.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        t.join();
        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        for (int i = 1; i <= 61; i++) {
            chrome.onConsoleMessage(new ConsoleMessage("line " + i, "https://localhost/js/app.js", i, ConsoleMessage.MessageLevel.ERROR));
        }
        List<String> console = Files.readAllLines(new File(files, "zenlefen_konsola_ostatnia.txt").toPath(), StandardCharsets.UTF_8);
        assertEquals(60, console.size());
        assertTrue(console.get(0), console.get(0).endsWith("] ERROR: line 2  @app.js:2"));
        assertTrue(new File(files, "zenlefen_awaria_ostatnia.txt").exists());

        controller.pause().stop().destroy();
        // The activity restarts in the same process: the crash header, the thread name, the
        // exception and the last console line must appear together in the report.
        start(launcherIntent());
        String report = report();
        assertTrue(report, report.contains("=== ZAPISANA AWARIA ===") && report.contains("WYJĄTEK W WĄTKU \"worker\"")
            && report.contains("IllegalStateException: boom") && report.contains("line 61  @app.js:61"));
        // The crash file is deleted once shown, so the report appears only once.
        assertFalse(new File(files, "zenlefen_awaria_ostatnia.txt").exists());
    }

    @Test
    public void crashExitReasonShowsReportOnceAndCleanExitShowsNone() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowActivityManager am = shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setTimestamp(System.currentTimeMillis() - 2000).build());
        start(launcherIntent());
        assertNull(report());
        controller.pause().stop().destroy();

        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(System.currentTimeMillis() - 1000).build());
        start(launcherIntent());
        String report = report();
        // The low-memory exit triggers the report, and the earlier user-requested exit is listed
        // in it too.
        assertTrue(report, report.contains("LOW_MEMORY (system zabił z braku pamięci)") && report.contains("USER_REQUESTED"));
        // Clears the shown dialog so report() cannot find it again on the next start.
        ShadowAlertDialog.reset();
        controller.pause().stop().destroy();

        start(launcherIntent());
        // The same exit records are still there, but that exit was already reported.
        assertNull(report());
    }
}

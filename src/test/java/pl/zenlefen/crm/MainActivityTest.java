/*
 * Starts MainActivity as the launcher would, checks that the four plugins are registered with the
 * bridge, and simulates the WebView renderer being killed. The renderer loss must be written to
 * the crash file with its didCrash flag.
 */
package pl.zenlefen.crm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsAsLauncherWithBridgeAndPlugins() throws Exception {
        start(launcherIntent());
        WebView webView = activity.getBridge().getWebView();
        for (String plugin : new String[]{"CalendarWidgetSync", "ContactsSync", "CallOverlay", "AppSettings"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // didCrash false is a renderer killed by the system, not one that crashed; the file text
        // must include the flag.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 1; }
        });
        String crash = new String(Files.readAllBytes(new File(activity.getFilesDir(), "zenlefen_awaria_ostatnia.txt").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(crash, crash.contains("SILNIK STRON (WebView) ZOSTAŁ ZABITY. didCrash=false"));
        // Prints the loaded URL for the test log only; nothing asserts it.
        System.out.println("MainActivity started with the Capacitor bridge; its WebView loaded " + webView.getUrl());
    }
}

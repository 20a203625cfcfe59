package pl.zenlefen.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsAsLauncherWithBridgeAndPlugins() {
        start(launcherIntent());
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(webView);
        for (String plugin : new String[]{"CalendarWidgetSync", "ContactsSync", "CallOverlay", "AppSettings"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertTrue(shadowOf(webView).getWebChromeClient() != null);
        System.out.println("MainActivity started: " + activity.getBridge().getServerUrl() + " loaded in " + webView.getUrl());
    }
}

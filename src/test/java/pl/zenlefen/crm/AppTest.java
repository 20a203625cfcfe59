/*
 * Base class for Robolectric tests that start MainActivity through a launcher intent and drive its
 * Capacitor plugins through the same JavaScript interface the page uses. start() prepares a
 * WebView package, a contacts provider stub and the activity; call() posts one plugin message, and
 * answer() waits for the bridge thread and the main looper before parsing the last JavaScript sent
 * back. A shadow replaces ServiceWorkerController, so the bridge can hand over its client without
 * a real backend. call() and answer() need start() to have run first.
 */
package pl.zenlefen.crm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import pl.zenlefen.crm.stubs.ContactsProviderStub;

/** Starts MainActivity as the launcher does and calls its plugins as the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {

    /** Robolectric has no service-worker backend; Capacitor only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a new do-nothing controller on each call; the settings getter gives null.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Set by start(); subclasses use it to pause, stop and destroy before starting again.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected void start(Intent intent) {
        // Gives the bridge a WebView package name and version to read during setup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Registers the stub under the contacts authority, so contact queries and inserts made by
        // plugins reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Sends one plugin call through the "androidBridge" interface and returns the page's answer. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        // The callback id is always "1", and options are pasted in unquoted, so they must already
        // be JSON object text such as "{}".
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /** Waits for the bridge's thread and the main looper, then reads the last fromNative call. */
    protected JSONObject answer() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind the plugin call on the bridge's thread, so the countdown
        // means the call has run; after 10 seconds the wait gives up silently.
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Replies are delivered to the WebView on the main thread, so it must be drained before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')'; for example, f({"success":true})
        // yields {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}

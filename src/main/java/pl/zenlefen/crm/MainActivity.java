package pl.zenlefen.crm;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  // Intent z onCreate/onNewIntent, odbierany jednorazowo przez consumePendingWidgetIntent().
  private static Intent pendingWidgetIntent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Rejestrator instalowany przed super.onCreate i bridge, zeby wylapac
    // rowniez awarie przy ich tworzeniu.
    Diagnostyka.zainstalujRejestrator(getApplicationContext());
    // Plugins must be registered before super.onCreate, which builds the bridge and loads them.
    registerPlugin(CalendarWidgetSyncPlugin.class);
    registerPlugin(ContactsSyncPlugin.class);
    registerPlugin(CallOverlayPlugin.class);
    registerPlugin(AppSettingsPlugin.class);
    // super.onCreate passes getIntent() to onNewIntent, so what is pending is kept first.
    Intent pending = pendingWidgetIntent;
    super.onCreate(savedInstanceState);
    // Static, so it outlives this activity instance until it is consumed. A recreated activity
    // (e.g. after rotation) gets its old intent back, so it keeps what was pending instead.
    pendingWidgetIntent = savedInstanceState == null ? getIntent() : pending;
    // Called after super.onCreate, because the bridge and WebView exist only from then on.
    podlaczDiagnostyke();
    Diagnostyka.pokazJesliBylaAwaria(this);
  }

  // Podpina do WebView zapis zabicia silnika stron (onRenderProcessGone)
  // oraz zapis wierszy konsoli JS (z plikiem i linią źródła).
  private void podlaczDiagnostyke() {
    try {
      // Without a bridge or WebView, neither the console nor renderer loss is logged in this run.
      if (getBridge() == null || getBridge().getWebView() == null) return;
      getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          try {
            Diagnostyka.zapiszAwarie(MainActivity.this,
                "SILNIK STRON (WebView) ZOSTAŁ ZABITY. didCrash=" + detail.didCrash()
              + " (false = zabity przez system, np. brak pamięci), priorytet="
              + detail.rendererPriorityAtExit());
          } catch (Throwable ignored) {}
          // The note is written first, and super then decides how the loss is handled.
          return super.onRenderProcessGone(view, detail);
        }
      });
      getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
          try {
            Diagnostyka.zapiszKonsole(MainActivity.this,
                String.valueOf(m.messageLevel()), m.message(), m.sourceId(), m.lineNumber());
          } catch (Throwable ignored) {}
          return super.onConsoleMessage(m);
        }
      });
    } catch (Throwable e) {
      Diagnostyka.zapiszAwarie(getApplicationContext(),
          "Nie udało się podłączyć diagnostyki: " + e);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    pendingWidgetIntent = intent;
  }

  /**
   * Hands the intent out once. Later calls get null until onCreate or onNewIntent stores a new
   * one.
   */
  static Intent consumePendingWidgetIntent() {
    Intent i = pendingWidgetIntent;
    pendingWidgetIntent = null;
    return i;
  }
}

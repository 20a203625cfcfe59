/*
 * Keeps evidence of failures across process restarts. An uncaught-exception hook appends stack
 * traces to a crash file, and WebView console lines go into a 60-line in-memory ring that is
 * mirrored to a console file. At startup, pokazJesliBylaAwaria combines the crash file, recent
 * system exit records (API 30+) and the console tail into a scrollable dialog. A stored timestamp
 * marks what was last shown, so an exit record does not trigger the dialog again, and the crash
 * file is deleted once it has been reported. Errors inside the methods are caught and dropped.
 */
package pl.zenlefen.crm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rejestrator diagnostyczny: zapisuje do plików nieobsłużone wyjątki i ostatnie wiersze
 * konsoli JS, a przy starcie pokazuje w okienku raport, jeśli od ostatniego razu
 * wystąpiła awaria (zapisany wyjątek albo awaryjny powód zakończenia procesu, API 30+).
 */
public final class Diagnostyka {

  /**
   * Opened in append mode, so several crashes pile up until one report shows them all.
   */
  private static final String PLIK_AWARII = "zenlefen_awaria_ostatnia.txt";
  /**
   * Rewritten whole on every console line. The file from a crashed run is replaced by the first
   * line logged in the new process, so it must be read before then.
   */
  private static final String PLIK_KONSOLI = "zenlefen_konsola_ostatnia.txt";
  private static final String PREF = "zenlefen_diagnostyka";
  private static final String PREF_OSTATNIE_MS = "ostatnio_pokazane_ms";
  private static final int MAX_WIERSZY_KONSOLI = 60;
  /**
   * Static and shared by all callers, so access is guarded by synchronizing on the deque itself.
   * It starts empty in each new process.
   */
  private static final ArrayDeque<String> konsola = new ArrayDeque<>();

  private Diagnostyka() {}

  private static String teraz() {
    // A new formatter is created on each call because SimpleDateFormat is not thread-safe, and
    // this runs on several threads. The output is 19 characters long.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
  }

  private static String urzadzenie() {
    return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
        + Build.MANUFACTURER + " " + Build.MODEL;
  }

  // Zachowuje dotychczasowy handler, tylko dopisuje zapis do pliku.
  public static void zainstalujRejestrator(Context ctx) {
    // Saved before replacing it, so the default crash handling still runs after the file write.
    final Thread.UncaughtExceptionHandler poprzedni = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
      try {
        // Writes first, because the previous handler usually ends the process.
        zapiszAwarie(ctx, "WYJĄTEK W WĄTKU \"" + thread.getName() + "\":\n" + stos(ex));
      } catch (Throwable ignored) {}
      if (poprzedni != null) poprzedni.uncaughtException(thread, ex);
    });
  }

  public static void zapiszAwarie(Context ctx, String tresc) {
    try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), PLIK_AWARII), true)) {
      // Each entry gets a timestamp and device header and is followed by a blank line as a
      // separator.
      out.write(("[" + teraz() + "] " + urzadzenie() + "\n" + tresc + "\n\n").getBytes("UTF-8"));
    } catch (Throwable ignored) {}
  }

  // Wywoływane przy każdym wierszu konsoli JS z WebView;
  // ring-bufor ostatnich wierszy zachowywany na dysku.
  public static void zapiszKonsole(Context ctx, String poziom, String wiadomosc, String zrodlo, int linia) {
    try {
      synchronized (konsola) {
        // A null message becomes empty. Longer messages are cut to 400 characters plus an
        // ellipsis.
        String w = wiadomosc == null ? "" : wiadomosc;
        if (w.length() > 400) w = w.substring(0, 400) + "…";
        konsola.addLast("[" + teraz().substring(11) + "] " + poziom + ": " + w
            + (zrodlo != null && zrodlo.length() > 0 ? "  @" + zrodlo.substring(zrodlo.lastIndexOf('/') + 1) + ":" + linia : ""));
        while (konsola.size() > MAX_WIERSZY_KONSOLI) konsola.removeFirst();
        StringBuilder sb = new StringBuilder();
        for (String s : konsola) sb.append(s).append('\n');
        // Written inside the lock, so two threads cannot interleave partial files.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), PLIK_KONSOLI), false)) {
          out.write(sb.toString().getBytes("UTF-8"));
        }
      }
    } catch (Throwable ignored) {}
  }

  private static String stos(Throwable ex) {
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    String s = sw.toString();
    // Caps a trace at 7000 characters so one deep stack cannot fill the report.
    if (s.length() > 7000) s = s.substring(0, 7000) + "\n…(ucięte)";
    return s;
  }

  /**
   * Returns an empty string when the file is missing or unreadable. It does a single read of at
   * most 200,000 bytes and keeps the last maxZnakow characters, which are the newest entries. A
   * 10,000-character file with a limit of 9000 keeps characters 1000 to 9999.
   */
  private static String czytaj(File plik, int maxZnakow) {
    if (plik == null || !plik.exists()) return "";
    try (InputStream in = new FileInputStream(plik)) {
      byte[] buf = new byte[(int) Math.min(plik.length(), 200_000)];
      int n = in.read(buf);
      String s = new String(buf, 0, Math.max(n, 0), "UTF-8");
      return s.length() > maxZnakow ? s.substring(s.length() - maxZnakow) : s;
    } catch (Throwable t) { return ""; }
  }

  private static String nazwaPowodu(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF (aplikacja sama się zamknęła)";
      case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED (proces zabity sygnałem)";
      case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY (system zabił z braku pamięci)";
      case ApplicationExitInfo.REASON_CRASH: return "CRASH (wyjątek w kodzie Javy)";
      case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE (awaria kodu natywnego)";
      case ApplicationExitInfo.REASON_ANR: return "ANR (aplikacja przestała odpowiadać)";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE (nie udał się start)";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE (zbyt duże zużycie zasobów)";
      case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
      case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
      case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
      case ApplicationExitInfo.REASON_OTHER: return "OTHER";
      case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
      case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
      case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
      // Unlisted reasons are shown as their raw code.
      default: return "kod " + reason;
    }
  }

  /** Wywoływane w MainActivity.onCreate: pokazuje okienko, JEŚLI coś się wydarzyło od ostatniego razu. */
  public static void pokazJesliBylaAwaria(Activity a) {
    try {
      Context ctx = a.getApplicationContext();
      SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      // A default of 0 means that on first use every exit record in the time window counts as new.
      long ostatnioPokazane = prefs.getLong(PREF_OSTATNIE_MS, 0);

      StringBuilder raport = new StringBuilder();
      boolean cosZnaleziono = false;

      // 1) Zapisany lokalnie wyjątek z poprzedniego uruchomienia (jeśli Java zdążyła zawołać handler).
      File plikAwarii = new File(ctx.getFilesDir(), PLIK_AWARII);
      String awariaJava = czytaj(plikAwarii, 9000);
      if (awariaJava.length() > 0) {
        raport.append("=== ZAPISANA AWARIA ===\n").append(awariaJava).append('\n');
        cosZnaleziono = true;
      }

      // 2) Powody ostatnich zakończeń procesu (API 30+): LOW_MEMORY, CRASH, ANR, itd.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // pid 0 asks for all processes of the package, and the result is limited to the 5 newest
        // records.
        List<ApplicationExitInfo> lista = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5);
        StringBuilder sekcja = new StringBuilder();
        // Bierzemy wszystkie wpisy z ostatnich 2 godzin; okienko pokazujemy tylko,
        // gdy któryś z nich jest nowy (po czasie ostatniego pokazania) i awaryjny.
        long okno = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;
        long najnowszy = ostatnioPokazane;
        for (ApplicationExitInfo e : lista) {
          // Records older than two hours are neither listed nor able to trigger the dialog.
          if (e.getTimestamp() < okno) continue;
          boolean nowe = e.getTimestamp() > ostatnioPokazane;
          sekcja.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(e.getTimestamp()))).append("  ")
              .append(nazwaPowodu(e.getReason()))
              .append("\n   opis: ").append(e.getDescription())
              .append("\n   status=").append(e.getStatus()).append(" pamięć(RSS)=")
              .append(e.getRss() / 1024).append(" MB")
              .append(" proces=").append(e.getProcessName())
              .append('\n');
          // Only new records with a crash-like reason set the flag and get the system trace, read
          // in one call of up to 3500 bytes.
          if (nowe && powodAwaryjny(e.getReason())) {
            // Dla nowej awarii dołączamy początek systemowego śladu procesu.
            try (InputStream ins = e.getTraceInputStream()) {
              if (ins != null) {
                byte[] b = new byte[3500]; int n = ins.read(b);
                if (n > 0) sekcja.append("   ślad systemowy:\n").append(new String(b, 0, n, "UTF-8")).append('\n');
              }
            } catch (Throwable ignored) {}
            cosZnaleziono = true;
          }
          if (e.getTimestamp() > najnowszy) najnowszy = e.getTimestamp();
        }
        if (sekcja.length() > 0) raport.append("=== POWODY ZAKOŃCZENIA PROCESU (Android) ===\n").append(sekcja).append('\n');
        // Held in memory only. It is saved below, and only if the dialog is going to be shown.
        ostatnioPokazane = najnowszy;
      }

      // When nothing is found, the timestamp is not advanced and the crash file is kept.
      if (!cosZnaleziono) return;

      // 3) Ostatnie wiersze konsoli JS (co apka robiła tuż przed awarią).
      String tlKonsoli = czytaj(new File(ctx.getFilesDir(), PLIK_KONSOLI), 6000);
      if (tlKonsoli.length() > 0) raport.append("=== OSTATNIE WIERSZE KONSOLI JS PRZED AWARIĄ ===\n").append(tlKonsoli).append('\n');

      String okienko = "Wersja apki: diagnostyczna 2.30/2.31 (3.67.1)\n" + urzadzenie() + "\n\n" + raport;

      // Stores the later of the newest record time and now, so nothing up to this moment counts as
      // new next time. This is saved before the dialog appears.
      prefs.edit().putLong(PREF_OSTATNIE_MS, Math.max(ostatnioPokazane, System.currentTimeMillis())).apply();
      if (plikAwarii.exists()) plikAwarii.delete();

      // Posting defers building the dialog to the UI thread's queue, after onCreate has finished
      // its current work.
      a.getWindow().getDecorView().post(() -> {
        try {
          TextView tv = new TextView(a);
          tv.setText(okienko);
          tv.setTextIsSelectable(true);
          tv.setTypeface(Typeface.MONOSPACE);
          tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 10);
          // Converts 12 dp to pixels; at a density of 2.0 this gives 24 px.
          int p = (int) (12 * a.getResources().getDisplayMetrics().density);
          tv.setPadding(p, p, p, p);
          ScrollView sv = new ScrollView(a);
          sv.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          new AlertDialog.Builder(a)
              .setTitle("ZENLEFEN: wykryto awarię (zrób zrzut ekranu)")
              .setView(sv)
              .setPositiveButton("Zamknij", null)
              .show();
        } catch (Throwable ignored) {}
      });
    } catch (Throwable ignored) {}
  }

  /**
   * Reasons such as EXIT_SELF, USER_REQUESTED or PACKAGE_UPDATED are still listed in the report
   * but never trigger the dialog on their own.
   */
  private static boolean powodAwaryjny(int r) {
    return r == ApplicationExitInfo.REASON_CRASH || r == ApplicationExitInfo.REASON_CRASH_NATIVE
        || r == ApplicationExitInfo.REASON_ANR || r == ApplicationExitInfo.REASON_LOW_MEMORY
        || r == ApplicationExitInfo.REASON_SIGNALED || r == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
        || r == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE || r == ApplicationExitInfo.REASON_OTHER
        || r == ApplicationExitInfo.REASON_FREEZER;
  }
}

/*
 * Shows a card at the top of the screen, over other apps, with a matched caller's name, status,
 * next meeting and last note. The card goes away on a card tap, on the close button, or after 25
 * seconds. All state is static: at most one attached view plus the context it was added with. View
 * work and these fields are touched only on the main thread. Tapping the card opens MainActivity
 * with an "open_lead" action.
 */
package pl.zenlefen.crm;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Renders and manages the floating "who's calling" overlay. Public calls are
 * posted to the main thread.
 */
public class CallOverlayController {

    private static final long AUTO_DISMISS_MS = 25000L;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared runnable lets removeCallbacks cancel the pending auto-hide before
     * rescheduling or hiding.
     */
    private static final Runnable dismissRunnable = new Runnable() {
        @Override public void run() {
            hideInternal();
        }
    };

    /**
     * Both fields are non-null only while an overlay is attached, and hideInternal clears them
     * together.
     */
    private static View overlayView;
    private static Context overlayContext;

    public static void show(final Context appContext, final CallerLookup.Match match) {
        handler.post(new Runnable() {
            @Override public void run() {
                // The application context is used so the overlay does not hold on to the calling
                // service's context.
                showInternal(appContext.getApplicationContext(), match);
            }
        });
    }

    public static void hide() {
        handler.post(new Runnable() {
            @Override public void run() {
                hideInternal();
            }
        });
    }

    private static void showInternal(final Context ctx, CallerLookup.Match match) {
        // Without the draw-over-apps permission nothing is shown and no error is raised.
        if (!Settings.canDrawOverlays(ctx)) return;
        // Any earlier overlay is removed first, so a second call replaces it instead of stacking a
        // new one.
        hideInternal();

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View root = inflater.inflate(R.layout.overlay_caller, null);

        TextView nameTv = root.findViewById(R.id.overlay_name);
        TextView statusTv = root.findViewById(R.id.overlay_status);
        TextView meetingTv = root.findViewById(R.id.overlay_meeting);
        TextView noteTv = root.findViewById(R.id.overlay_note);

        nameTv.setText(match.name);
        // Each optional line is hidden when its value is null or empty.
        if (match.status != null && !match.status.isEmpty()) {
            statusTv.setText(match.status);
            statusTv.setVisibility(View.VISIBLE);
        } else {
            statusTv.setVisibility(View.GONE);
        }
        if (match.nextMeeting != null && !match.nextMeeting.isEmpty()) {
            meetingTv.setText("📅 " + match.nextMeeting);
            meetingTv.setVisibility(View.VISIBLE);
        } else {
            meetingTv.setVisibility(View.GONE);
        }
        if (match.lastNote != null && !match.lastNote.isEmpty()) {
            noteTv.setText("📝 " + match.lastNote);
            noteTv.setVisibility(View.VISIBLE);
        } else {
            noteTv.setVisibility(View.GONE);
        }

        // TYPE_APPLICATION_OVERLAY is required from API 26; older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

        // Full width and content height. Not focusable and not touch-modal, so touches outside the
        // card and key input still reach the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP;
        // The card sits 48dp below the top edge.
        params.y = dpToPx(ctx, 48);

        final String leadId = match.leadId;
        View cardView = root.findViewById(R.id.overlay_card);
        if (cardView != null) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The lead is opened first and the overlay is removed afterwards.
                    openLead(v.getContext().getApplicationContext(), leadId);
                    hideInternal();
                }
            });
        }

        View closeView = root.findViewById(R.id.overlay_close);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hideInternal();
                }
            });
        }

        try {
            wm.addView(root, params);
            // The fields are set only after addView succeeds, so a failed add leaves nothing for
            // hideInternal to remove.
            overlayView = root;
            overlayContext = ctx;
            // Resetting the timer gives each new overlay a full 25 seconds.
            handler.removeCallbacks(dismissRunnable);
            handler.postDelayed(dismissRunnable, AUTO_DISMISS_MS);
        } catch (Exception ignored) {
            // Overlay could not be added; ignore silently.
        }
    }

    /**
     * When no overlay is attached, this only cancels the timer and clears the fields.
     */
    private static void hideInternal() {
        handler.removeCallbacks(dismissRunnable);
        if (overlayView != null && overlayContext != null) {
            try {
                WindowManager wm = (WindowManager) overlayContext.getSystemService(Context.WINDOW_SERVICE);
                // Errors from removeView, such as a view already detached, are swallowed, and the
                // fields are cleared either way.
                if (wm != null) wm.removeView(overlayView);
            } catch (Exception ignored) {}
        }
        overlayView = null;
        overlayContext = null;
    }

    private static void openLead(Context ctx, String leadId) {
        try {
            Intent i = new Intent(ctx, MainActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.putExtra(CalendarWidgetProvider.EXTRA_WIDGET_ACTION, "open_lead");
            // The id is added whenever it is non-null, and Match defaults leadId to "", so an
            // empty id can still be sent.
            if (leadId != null) i.putExtra("widgetLeadId", leadId);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    private static int dpToPx(Context ctx, int dp) {
        // Rounds dp times screen density; 48dp at density 2.75 gives 132 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}

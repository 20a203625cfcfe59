/*
 * Capacitor plugin that reports and requests the two grants the caller overlay needs: drawing over
 * other apps, and the call-screening role from API 29. Every method ends by resolving the same
 * {overlay, role, supported} object. The request methods only launch the system screen and resolve
 * at once, so their result shows the state before the user answers; a later checkStatus call shows
 * the outcome.
 */
package pl.zenlefen.crm;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CallOverlay")
public class CallOverlayPlugin extends Plugin {

    private static final int REQ_ROLE = 7711;

    @PluginMethod
    public void checkStatus(PluginCall call) {
        resolveStatus(call);
    }

    @PluginMethod
    public void requestOverlay(PluginCall call) {
        // The settings screen opens only while the permission is missing, and
        // FLAG_ACTIVITY_NEW_TASK lets it start from the plugin's context.
        if (!canDrawOverlays()) {
            try {
                Intent i = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        resolveStatus(call);
    }

    @PluginMethod
    public void requestRole(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
                // The dialog is launched only when the device offers the role and the app does not
                // hold it yet.
                if (rm != null
                    && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                    && !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                    Intent intent = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                    Activity activity = getActivity();
                    // With no activity attached no dialog appears, but the status is still
                    // resolved.
                    if (activity != null) {
                        activity.startActivityForResult(intent, REQ_ROLE);
                    }
                }
            } catch (Exception ignored) {}
        }
        resolveStatus(call);
    }

    private void resolveStatus(PluginCall call) {
        JSObject out = new JSObject();
        out.put("overlay", canDrawOverlays());
        out.put("role", hasScreeningRole());
        // supported is true from API 29, the level at which RoleManager and the call-screening
        // role exist.
        out.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        call.resolve(out);
    }

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(getContext());
    }

    private boolean hasScreeningRole() {
        // Below API 29 RoleManager is unavailable, so the role is reported as not held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
            return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        } catch (Exception e) {
            return false;
        }
    }
}

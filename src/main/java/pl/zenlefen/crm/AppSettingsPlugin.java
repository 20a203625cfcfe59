package pl.zenlefen.crm;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Tiny native plugin exposing:
 *
 * 1. openAppSettings — opens the OS-level "App info" page for this app.
 * 2. hasCameraPermission / requestCameraPermission — wraps the framework's
 *    {@link android.Manifest.permission#CAMERA} flow behind a Capacitor-style
 *    permission alias.
 */
@CapacitorPlugin(
    name = "AppSettings",
    permissions = {
        @Permission(alias = AppSettingsPlugin.CAMERA_ALIAS, strings = { Manifest.permission.CAMERA })
    }
)
public class AppSettingsPlugin extends Plugin {

    // Must match the @Permission alias above. Both getPermissionState and
    // requestPermissionForAlias look the permission up by this name.
    static final String CAMERA_ALIAS = "camera";

    // -------------------------------------------------------------- open app settings
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        JSObject res = new JSObject();
        try {
            Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
            // NEW_TASK makes the settings page open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            res.put("opened", true);
        } catch (Exception e) {
            // A failed launch, such as no activity handling the intent, resolves with
            // opened:false. The call is never rejected.
            res.put("opened", false);
        }
        call.resolve(res);
    }

    // -------------------------------------------------------------- camera permission
    @PluginMethod
    public void hasCameraPermission(PluginCall call) {
        // All three camera methods resolve with the same { value: boolean } shape.
        JSObject res = new JSObject();
        res.put("value", isCameraGranted());
        call.resolve(res);
    }

    @PluginMethod
    public void requestCameraPermission(PluginCall call) {
        // Already granted → resolve immediately. Otherwise launch the OS dialog
        // via Capacitor's permission helper and resolve in the callback below.
        if (isCameraGranted()) {
            JSObject res = new JSObject();
            res.put("value", true);
            call.resolve(res);
            return;
        }
        // The callback name must match the @PermissionCallback method name below, because
        // Capacitor finds it by that string.
        requestPermissionForAlias(CAMERA_ALIAS, call, "cameraPermissionCallback");
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        JSObject res = new JSObject();
        // Reports the state after the dialog. A denial resolves value:false and never rejects.
        res.put("value", isCameraGranted());
        call.resolve(res);
    }

    private boolean isCameraGranted() {
        return getPermissionState(CAMERA_ALIAS) == PermissionState.GRANTED;
    }
}

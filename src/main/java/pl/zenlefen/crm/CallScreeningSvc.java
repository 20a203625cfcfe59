package pl.zenlefen.crm;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * Resolves the incoming caller's number against the CRM-provided JSON and
 * displays a floating overlay. The call is never rejected or screened out.
 */
public class CallScreeningSvc extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details details) {
        CallResponse response = new CallResponse.Builder()
            .setDisallowCall(false)
            .setRejectCall(false)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build();
        // Responding first allows the call with every flag false, so ringing, logging and
        // notification never wait on the lookup.
        respondToCall(details, response);

        // Call direction is only known on API 29+; there only incoming calls are handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && details.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;

        Uri handle = details.getHandle();
        // For a tel: handle the scheme-specific part is the number. Hidden or empty numbers stop
        // here.
        String raw = handle != null ? handle.getSchemeSpecificPart() : null;
        if (raw == null || raw.isEmpty()) return;

        CallerLookup.Match match = CallerLookup.find(getApplicationContext(), raw);
        if (match != null) {
            CallOverlayController.show(getApplicationContext(), match);
        }
    }
}

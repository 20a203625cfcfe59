/*
 * Checks that CallScreeningSvc lets every incoming call through and shows an overlay card only for
 * numbers found in the stored "crm_caller_data" map. ring() builds the call details telecom would
 * pass, asserts the response neither blocks, rejects nor hides the call, and returns the windows
 * added afterwards. The tests cover differently formatted handles for one number, the card's click
 * and close actions, its timeout, and cases that show nothing.
 */
package pl.zenlefen.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallScreeningSvcTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh service.
     */
    private final CallScreeningSvc svc = Robolectric.setupService(CallScreeningSvc.class);

    @Before
    public void callerData() {
        // commit() writes synchronously, so the service sees the data on its first call; the key
        // is the bare nine-digit number.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("crm_caller_data",
            "{\"601234567\":{\"name\":\"Jan Kowalski\",\"status\":\"Gorący\",\"nextMeeting\":\"17.12 10:00\",\"leadId\":\"L7\"}}").commit();
        // Overlay permission on by default; the last case switches it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Rings the service as telecom does and returns the overlay windows shown afterwards. */
    private List<View> ring(String handle) {
        // A null handle stands for a hidden number.
        Call.Details details = CallDetailsBuilder.newBuilder().setHandle(handle == null ? null : Uri.parse(handle))
            .setCallDirection(Call.Details.DIRECTION_INCOMING).build();
        svc.onScreenCall(details);
        CallResponse response = shadowOf(svc).getLastRespondToCallInput().get().getCallResponse();
        assertFalse(response.getDisallowCall() || response.getRejectCall() || response.getSkipCallLog());
        return windows();
    }

    private List<View> windows() {
        // Window additions and removals are posted to the main looper, so it is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void knownCallerShowsCardThatOpensLeadClosesAndTimesOut() {
        // "+48 601-234-567", "601234567" and "601 234 567" below must all match the key
        // "601234567".
        List<View> windows = ring("tel:+48 601-234-567");
        assertEquals(1, windows.size());
        View card = windows.get(0);
        assertEquals("Jan Kowalski", ((TextView) card.findViewById(R.id.overlay_name)).getText().toString());
        assertEquals("Gorący", ((TextView) card.findViewById(R.id.overlay_status)).getText().toString());
        assertEquals("📅 17.12 10:00", ((TextView) card.findViewById(R.id.overlay_meeting)).getText().toString());
        // The caller entry has no note, so that line is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.overlay_note).getVisibility());

        card.findViewById(R.id.overlay_card).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the card opens MainActivity with the lead action and id, and the card closes.
        assertEquals("open_lead L7", open.getStringExtra("widgetAction") + " " + open.getStringExtra("widgetLeadId"));
        assertTrue(windows().isEmpty());

        ring("tel:601234567").get(0).findViewById(R.id.overlay_close).performClick();
        assertTrue(windows().isEmpty());

        assertEquals(1, ring("601 234 567").size());
        // The card stays at 24 seconds and is gone by 25 seconds after the ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals(1, windows().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void unknownHiddenOrShortNumberShowsNothing() {
        assertTrue(ring("tel:+48 700 000 000").isEmpty());
        assertTrue(ring(null).isEmpty());
        // Four digits do not match, even though they end the stored number.
        assertTrue(ring("tel:4567").isEmpty());
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(ring("tel:601234567").isEmpty());
    }
}

/*
 * Tests ReminderBackgroundNotificationService, whose request and notification flow the
 * questionnaire service reuses. start() builds an intent for booking 42 with a text for each
 * stage, optionally sets booking_confirm, and calls onStartCommand directly so its return value
 * can be checked. The backend is expected to store true for a confirm and false when the flag is
 * missing, and to store nothing for a refused token, which shows the error texts instead.
 */
package nl.quanolor.flexapp;

import static nl.quanolor.flexapp.TestHost.notification;
import static nl.quanolor.flexapp.TestHost.text;
import static nl.quanolor.flexapp.TestHost.title;
import static nl.quanolor.flexapp.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import backend.BackendStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderBackgroundNotificationServiceTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn("secret", 0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * The return value of the last onStartCommand call, kept for the sticky check.
     */
    private int startMode;

    /**
     * A Boolean rather than a boolean, so null can leave the booking_confirm extra out altogether.
     */
    private ReminderBackgroundNotificationService start(String token, Boolean confirm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReminderBackgroundNotificationService.class)
                .putExtra("request_url", backend.url("/bookings/42"))
                .putExtra("token", token)
                .putExtra("txt_loading", "Sending")
                .putExtra("txt_complete", "Done")
                .putExtra("txt_complete_body", "Booking updated")
                .putExtra("txt_error", "Failed")
                .putExtra("txt_error_body", "Try again");
        if (confirm != null) {
            intent.putExtra("booking_confirm", confirm);
        }
        ReminderBackgroundNotificationService service =
                Robolectric.buildService(ReminderBackgroundNotificationService.class, intent).create().get();
        // Called directly instead of through the controller, so that the start mode can be
        // captured.
        startMode = service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void confirmPostsShowsCompleteAndClearsAfterTwoSeconds() throws Exception {
        ReminderBackgroundNotificationService service = start("secret", true);
        assertEquals("Sending", title(notification(1)));
        // A sticky restart after the process is killed would bring a null intent.
        assertEquals(Service.START_NOT_STICKY, startMode);

        waitUntil(() -> "Done".equals(title(notification(1))));
        assertEquals("Booking updated", text(notification(1)));
        // The confirm stores true for booking 42; missingConfirmDeletes expects false when the
        // flag is absent.
        assertEquals(Boolean.TRUE, backend.bookings.get("42"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void missingConfirmDeletes() throws Exception {
        start("secret", null);
        waitUntil(() -> backend.bookings.containsKey("42"));
        assertEquals(Boolean.FALSE, backend.bookings.get("42"));
    }

    @Test
    public void refusedRequestShowsErrorAndClears() throws Exception {
        start("wrong", true);
        waitUntil(() -> "Failed".equals(title(notification(1))));
        assertEquals("Try again", text(notification(1)));
        assertTrue(backend.bookings.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The error notification is also cleared after two seconds.
        assertNull(notification(1));
    }
}

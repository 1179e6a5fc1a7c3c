/*
 * End-to-end tests of QuestionnaireBackgroundNotificationService. answerAction() runs a
 * questionnaire message through the notification service test's helpers, with request_url pointed
 * at the backend, and takes the saved intent of one answer action. The answer service therefore
 * starts with exactly what a tapped action carries. Each test then checks what the backend stored
 * and what notification 1 shows.
 */
package nl.quanolor.flexapp;

import static nl.quanolor.flexapp.TestHost.notification;
import static nl.quanolor.flexapp.TestHost.text;
import static nl.quanolor.flexapp.TestHost.title;
import static nl.quanolor.flexapp.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import backend.BackendStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireBackgroundNotificationServiceTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn("secret", 0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The intent behind the question notification's answer action at index. */
    private Intent answerAction(String token, int index) {
        // Background is needed, because in the foreground the message goes to the JS side and no
        // actions are posted.
        BluetoothBackgroundNotificationServiceTest.setInForeground(false);
        Bundle data = BluetoothBackgroundNotificationServiceTest.questionnaire(BluetoothBackgroundNotificationServiceTest.ANSWERS);
        data.putString("request_url", backend.url("/answers"));
        data.putString("token", token);
        BluetoothBackgroundNotificationServiceTest.receive(data);
        shadowOf(Looper.getMainLooper()).idle();
        // Actions are sorted by pk: index 0 is answer 3, index 1 is 5, and index 2 is the custom
        // answer 12.
        Notification.Action action = notification(1).actions[index];
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    private QuestionnaireBackgroundNotificationService start(Intent intent) {
        return Robolectric.buildService(QuestionnaireBackgroundNotificationService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void answerIsPostedThenThanksShowsAndIsClearedTwoSecondsLater() throws Exception {
        QuestionnaireBackgroundNotificationService service = start(answerAction("secret", 0));
        // The progress notification takes the question's place under ID 1 right after the start.
        assertEquals("Sending", title(notification(1)));

        waitUntil(() -> "Thanks".equals(title(notification(1))));
        assertEquals("Answer saved", text(notification(1)));
        JSONObject answer = backend.answers.get(0);
        assertEquals(7, answer.getInt("question_id"));
        assertEquals(3, answer.getInt("answer_id"));
        assertFalse(answer.has("custom_text"));

        // Two seconds of looper time run the delayed removal of the thanks notification and the
        // service's stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void typedReplySendsCustomText() throws Exception {
        Intent intent = answerAction("secret", 2);
        Bundle reply = new Bundle();
        reply.putCharSequence("custom_text", "After lunch");
        // Attaches the typed reply the way an inline answer does, under the custom_text key the
        // service reads.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("custom_text").build()}, intent, reply);
        start(intent);

        waitUntil(() -> !backend.answers.isEmpty());
        assertEquals(12, backend.answers.get(0).getInt("answer_id"));
        assertEquals("After lunch", backend.answers.get(0).getString("custom_text"));
    }

    @Test
    public void refusedAnswerShowsTheError() throws Exception {
        // The backend refuses this token, so the error texts from the message are shown and
        // nothing is stored.
        start(answerAction("wrong", 1));
        waitUntil(() -> "Failed".equals(title(notification(1))));
        assertEquals("Try again", text(notification(1)));
        assertTrue(backend.answers.isEmpty());
    }

    @Test
    public void closeNotificationClearsWithoutARequest() throws Exception {
        answerAction("secret", 0);
        // Even with a URL and token present, a close intent must not post; the sleep and idle
        // below give such a request time to appear.
        QuestionnaireBackgroundNotificationService service = start(
                new Intent().putExtra("close_notification", true)
                        .putExtra("request_url", backend.url("/answers")).putExtra("token", "secret"));
        assertNull(notification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.answers.isEmpty());
    }
}

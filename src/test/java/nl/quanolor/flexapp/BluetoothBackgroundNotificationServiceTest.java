/*
 * Robolectric tests of how incoming push data becomes notifications or JS events. receive() hands
 * a Bundle to a freshly created BluetoothBackgroundNotificationService, and setInForeground() sets
 * the process importance that ActivityManager reports. Each test then idles the main looper before
 * reading notification 1, the posted list or the log.
 * QuestionnaireBackgroundNotificationServiceTest reuses the static helpers to get real answer
 * intents.
 */
package nl.quanolor.flexapp;

import static nl.quanolor.flexapp.TestHost.notification;
import static nl.quanolor.flexapp.TestHost.text;
import static nl.quanolor.flexapp.TestHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.dieam.reactnativepushnotification.modules.RNPushNotificationJsDelivery;
import com.facebook.react.ReactApplication;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBackgroundNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Every field is a string, as in push data; the tests expect question_id to arrive as the int
     * 7 in each answer intent. The loading, complete and error texts are carried on for the answer
     * service to show.
     */
    static Bundle questionnaire(String answers) {
        Bundle data = new Bundle();
        data.putString("tag", "QUESTIONNAIRE");
        data.putString("msg_title", "Question");
        // This holds a backslash followed by n, not a newline; the first test expects it shown as
        // a real line break.
        data.putString("msg_body", "How was it?\\nPick one");
        data.putString("question_id", "7");
        data.putString("answers", answers);
        // Loopback port 1; tests that need a reply overwrite request_url with the backend's URL.
        data.putString("request_url", "http://127.0.0.1:1/answers");
        data.putString("token", "secret");
        data.putString("txt_loading", "Sending");
        data.putString("txt_complete", "Thanks");
        data.putString("txt_complete_body", "Answer saved");
        data.putString("txt_error", "Failed");
        data.putString("txt_error_body", "Try again");
        return data;
    }

    /**
     * Out of pk order and with the custom answer first, so the sorting by pk (3, 5, 12) and the
     * custom answer's place at the end can both be checked.
     */
    static final String ANSWERS = "[{\"pk\": 12, \"is_custom\": true, \"value\": \"Other\"},"
            + " {\"pk\": 3, \"is_custom\": false, \"value\": \"Good\"},"
            + " {\"pk\": 5, \"is_custom\": false, \"value\": \"Bad\"}]";

    /** The messaging host's part: it hands the data message to the service. */
    static void receive(Bundle data) {
        // A new service per message, built through Robolectric so onCreate runs before
        // onMessageReceived.
        BluetoothBackgroundNotificationService service =
                Robolectric.buildService(BluetoothBackgroundNotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Makes this process the only running one, with foreground or cached importance; the
     * foreground and background paths are told apart by this alone.
     */
    static void setInForeground(boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private int icon(String name) {
        // getIdentifier returns 0 for an unknown name, so a missing letter icon would still
        // compare equal to a resource ID of 0.
        return app.getResources().getIdentifier(name, "mipmap", "nl.flexapp.flexapp_zoetermeer");
    }

    @Test
    public void backgroundQuestionnaireShowsOneActionPerAnswerByPk() {
        setInForeground(false);
        Bundle data = questionnaire(ANSWERS);
        // A time-to-live of 60 seconds is expected to become a 60,000 ms notification timeout, and
        // channel_id must reach every answer intent.
        data.putString("google.ttl", "60");
        data.putString("channel_id", "bookings");
        receive(data);
        // Runs the work posted to the main looper, so the notification is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notification(1);
        assertEquals("Question", title(notification));
        assertEquals("How was it?\nPick one", text(notification));
        assertEquals(60_000, notification.getTimeoutAfter());
        assertEquals(3, notification.actions.length);
        // After sorting by pk: 3 Good, 5 Bad, 12 Other. Letter icons follow the position, not the
        // pk.
        String[] labels = {"Good", "Bad", "Other"};
        int[] answerIds = {3, 5, 12};
        String[] letters = {"letter_a", "letter_b", "letter_c"};
        for (int i = 0; i < 3; i++) {
            Notification.Action action = notification.actions[i];
            assertEquals(labels[i], action.title.toString());
            assertEquals(icon(letters[i]), action.getIcon().getResId());
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            assertEquals(QuestionnaireBackgroundNotificationService.class.getName(), intent.getComponent().getClassName());
            assertEquals(answerIds[i], intent.getIntExtra("answer_id", 0));
            assertEquals(7, intent.getIntExtra("question_id", 0));
            assertEquals("secret", intent.getStringExtra("token"));
            assertEquals("bookings", intent.getStringExtra("channel_id"));
        }
        // Only the custom answer, now at index 2, carries a RemoteInput; its custom_text key is
        // the one QuestionnaireBackgroundNotificationService reads back.
        assertNull(notification.actions[0].getRemoteInputs());
        assertEquals("custom_text", notification.actions[2].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void answersAfterTheFourthGetNoLetterIcon() {
        setInForeground(false);
        StringBuilder answers = new StringBuilder("[");
        // Five plain answers, pk 1 to 5: the first four get letter icons a to d, and the fifth
        // action is expected to have no icon.
        for (int pk = 1; pk <= 5; pk++) {
            answers.append(pk > 1 ? "," : "").append("{\"pk\": ").append(pk).append(", \"is_custom\": false, \"value\": \"A").append(pk).append("\"}");
        }
        receive(questionnaire(answers.append("]").toString()));
        shadowOf(Looper.getMainLooper()).idle();

        Notification.Action[] actions = notification(1).actions;
        assertEquals(5, actions.length);
        assertEquals(icon("letter_d"), actions[3].getIcon().getResId());
        assertEquals("A5", actions[4].title.toString());
        assertNull(actions[4].getIcon());
    }

    @Test
    public void answersThatAreNotJsonStillGiveTheNotificationWithoutActions() {
        setInForeground(false);
        Bundle data = questionnaire("not json");
        // With answers that do not parse, this tag still posts notification 1, but with no actions
        // at all.
        data.putString("tag", "NOTIFICATION_REQUEST");
        receive(data);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Question", title(notification(1)));
        assertNull(notification(1).actions);
    }

    @Test
    public void autoKickedStopsTheCheckinServiceThenNotifies() {
        setInForeground(false);
        Bundle data = new Bundle();
        // AUTO-KICKED is expected to stop BluetoothBackgroundService first and then notify with
        // the message's title and body.
        data.putString("tag", "AUTO-KICKED");
        data.putString("msg_title", "Checked out");
        data.putString("msg_body", "Someone else took your desk");
        receive(data);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ComponentName(app, BluetoothBackgroundService.class),
                shadowOf(app).getNextStoppedService().getComponent());
        assertEquals("Checked out", title(notification(1)));
        assertEquals("Someone else took your desk", text(notification(1)));
    }

    @Test
    public void otherTagsAndNoTagTakeThePlainPath() {
        setInForeground(false);
        // An unknown tag and a missing tag both take the plain path; a non-numeric question_id
        // must not break it, and the result has no timeout (0) and no actions.
        for (String tag : new String[] {"NEWS", null}) {
            Bundle data = new Bundle();
            if (tag != null) {
                data.putString("tag", tag);
            }
            data.putString("msg_title", "Title " + tag);
            data.putString("msg_body", "Body");
            data.putString("question_id", "not a number");
            receive(data);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Title " + tag, title(notification(1)));
            assertEquals("Body", text(notification(1)));
            assertEquals(0, notification(1).getTimeoutAfter());
            assertNull(notification(1).actions);
        }
    }

    @Test
    public void foregroundMessageGoesToTheJsSideOnANewReactContext() {
        // The log is cleared so only this message's deliveries are inspected.
        ShadowLog.clear();
        setInForeground(true);
        Bundle data = questionnaire(ANSWERS);
        // contentAvailable is expected to add a remoteFetch event after
        // remoteNotificationReceived.
        data.putString("contentAvailable", "true");
        receive(data);
        shadowOf(Looper.getMainLooper()).idle();

        // With no React context yet, the service is expected to start creating one to deliver to.
        assertTrue(((ReactApplication) app).getReactNativeHost().getReactInstanceManager().hasStartedCreatingInitialContext());
        StringBuilder delivered = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RNPushNotificationJsDelivery.TAG)) {
            delivered.append(item.msg).append('\n');
        }
        assertTrue(delivered.toString(), delivered.toString().startsWith("remoteNotificationReceived {"));
        assertTrue(delivered.toString(), delivered.toString().contains("\nremoteFetch {"));
        assertTrue(delivered.toString(), delivered.toString().contains("\"title\":\"Question\""));
        // The payload must carry an id as a quoted integer, which may be negative.
        assertTrue(delivered.toString(), delivered.toString().matches("(?s).*\"id\":\"-?\\d+\".*"));
        // In the foreground nothing goes to the notification manager.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void appThatLeftTheForegroundGetsItInTheNotificationCentreToo() {
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
        setInForeground(true);
        Bundle data = new Bundle();
        data.putString("msg_title", "Hello");
        data.putString("msg_body", "World");
        receive(data);
        // Foreground when the message arrives, background by the time the posted work runs. The
        // message is then expected in the notification centre exactly once, and not as
        // notification 1.
        setInForeground(false);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hello", title(posted.get(0)));
        assertEquals("World", text(posted.get(0)));
        assertNull(notification(1));
    }
}

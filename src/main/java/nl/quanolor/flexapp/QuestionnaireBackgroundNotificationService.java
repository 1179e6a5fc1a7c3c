package nl.quanolor.flexapp;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started from an answer action of a questionnaire notification: posts the chosen answer (and a
 * typed reply, if any) with the reminder's request and notification flow, which replaces the
 * question's notification (the same ID 1).
 */
public class QuestionnaireBackgroundNotificationService extends ReminderBackgroundNotificationService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Questionnaire answer > RECEIVED");

        // Below API 24 a custom answer can't take text, so its action only closes the question.
        if (intent.getBooleanExtra("close_notification", false)) {
            cancelNotification();
            stopSelf();
            return START_NOT_STICKY;
        }

        showNotificationProgressBar(intent.getStringExtra("txt_loading"));

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("question_id", intent.getIntExtra("question_id", 0));
            jsonBody.put("answer_id", intent.getIntExtra("answer_id", 0));
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null && remoteInput.getCharSequence("custom_text") != null) {
                jsonBody.put("custom_text", remoteInput.getCharSequence("custom_text").toString());
            }
        } catch (JSONException e) {
            Log.i(TAG, "Error: " + e);
        }

        sendRequest(intent, Request.Method.POST, jsonBody);
        return START_NOT_STICKY;
    }
}

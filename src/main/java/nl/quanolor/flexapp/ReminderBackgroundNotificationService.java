/*
 * Handles one action from a reminder notification in the background. Each start command reads the
 * intent's extras, shows an in-progress notification, and sends an authenticated JSON request
 * whose HTTP method depends on the booking_confirm flag. The Volley callbacks replace that
 * notification with a success or error message under the same id, then cancel it 2 seconds later
 * and stop the service. mContext is set in onCreate, and cancelNotification and the show methods
 * need it there.
 */
package nl.quanolor.flexapp;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReminderBackgroundNotificationService extends Service {

    final String TAG = "ReminderBackground";
    /**
     * All three notifications share this id, so each notify replaces the one before it and
     * cancelNotification removes whichever is showing.
     */
    static final int NOTIFICATION_ID = 1;
    NotificationManager notificationManager;
    /**
     * Stays null until onCreate, yet cancelNotification and every show method dereference it.
     */
    private Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        onReceive(intent);

        // Not sticky: a restart after the process is killed would bring no intent to answer.
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "flexapp_service";
        String channelName = "FlexApp Service";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);

        NotificationManager service = getSystemService(NotificationManager.class);
        service.createNotificationChannel(chan);
        return channelId;
    }

    private void onReceive(Intent intent) {

        Log.d(TAG, "NotificationReceiver > RECEIVED");

        RemoteInput.getResultsFromIntent(intent);
        // Stays empty, so both POST and DELETE send a body of {}.
        JSONObject jsonBody = new JSONObject();

        // Build a loading notification to show while the request runs
        showNotificationProgressBar(intent.getStringExtra("txt_loading"));

        // A missing extra counts as false: booking_confirm true sends POST, while false or absent
        // sends DELETE.
        boolean bookingConfirm = intent.getBooleanExtra("booking_confirm", false);

        sendRequest(intent, !bookingConfirm?Request.Method.DELETE:Request.Method.POST, jsonBody);
    }

    /**
     * Sends jsonBody to the intent's request_url with its token, then shows the intent's complete
     * or error texts and clears them 2 seconds later.
     */
    void sendRequest(Intent intent, int method, JSONObject jsonBody) {
        // Both values come straight from the intent. A missing token yields the header "JWT null"
        // in getHeaders.
        String requestUrl = intent.getStringExtra("request_url");
        String token = intent.getStringExtra("token");

        // Each start command creates its own request queue, stopped once its request is answered.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        Log.i(TAG, "Preparing request ");
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(method, requestUrl, jsonBody ,
            response -> {
                // The queue belongs to this single request, so it is stopped as soon as the answer
                // arrives rather than kept for reuse.
                queue.stop();
                showThankYou(intent.getStringExtra("txt_complete"), intent.getStringExtra("txt_complete_body"));
                // The Handler binds to the thread running this callback, which is Volley's
                // main-thread delivery. The 2000 ms delay keeps the success message visible before
                // it is removed and the service ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelNotification();
                        stopSelf();
                    }
                }, 2000);
            },
                error -> {
                // The error path mirrors the success path: stop the queue, show a message under
                // the same id, then clear it after 2000 ms.
                queue.stop();
                Log.i(TAG, "Error: " + error);
                showErrorNetwork(intent.getStringExtra("txt_error"), intent.getStringExtra("txt_error_body"));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelNotification();
                        stopSelf();
                    }
                }, 2000);
            }
        ){

        // Builds fresh headers for each call, carrying the token under the JWT scheme alongside a
        // JSON content type.
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String>  params = new HashMap<String, String>();
            params.put("Content-Type", "application/json; charset=UTF-8");
            params.put("Authorization", "JWT " + token);
            return params;
        }

        @Override
        public String getBodyContentType() {
            // Matches the Content-Type header so the body and header declare the same JSON
            // encoding.
            return "application/json; charset=utf-8";
        }
    };

        queue.add(jsonObjectRequest);
    }

    /**
     * Uses mContext rather than this, so it depends on onCreate having run.
     */
    final void cancelNotification() {
        // Fetch the NotificationManager
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Dismiss the notification
        notificationManager.cancel(NOTIFICATION_ID);
    }


    void showNotificationProgressBar(String contentText) {
        // Build the notification with an indeterminate progress bar
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before Android O channels don't exist, so the empty id is passed and goes unused there.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        // The icon is looked up by name in a fixed package rather than through a resource
        // constant. The progress bar is indeterminate, so its 0 and 100 values don't show.
        notificationManager.notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(getBaseContext(), channelId)
                        .setSmallIcon(this.mContext.getResources().getIdentifier("small_icon", "mipmap", "nl.flexapp.flexapp_zoetermeer"))
                        .setProgress(0, 100, true)
                        .setContentTitle(contentText)
                        .build());
    }

    /**
     * Shows the intent's completion title and body in place of the progress notification.
     */
    private void showThankYou(String strTitle, String strBody) {
        // Build a thank you notification
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        notificationManager.notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(getBaseContext(), channelId)
                        .setSmallIcon(this.mContext.getResources().getIdentifier("small_icon", "mipmap", "nl.flexapp.flexapp_zoetermeer"))
                        .setContentTitle(strTitle)
                        .setContentText(strBody)
                        .build());
    }

    /**
     * Shows the intent's error title and body in place of the progress notification.
     */
    private void showErrorNetwork(String strTitle, String strBody) {
        // Build an error notification
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        notificationManager.notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(getBaseContext(), channelId)
                        .setSmallIcon(this.mContext.getResources().getIdentifier("small_icon", "mipmap", "nl.flexapp.flexapp_zoetermeer"))
                        .setContentTitle(strTitle)
                        .setContentText(strBody)
                        .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service only runs through start commands.
        return null;
    }
}

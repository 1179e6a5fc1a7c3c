/*
 * Receives Firebase Cloud Messaging pushes, moves their data map into a nested "data" bundle next
 * to title, body, timing and priority fields, and chooses how to present each one. When the app is
 * not in the foreground, questionnaire and notification-request pushes become a notification with
 * one action per answer, and each action starts QuestionnaireBackgroundNotificationService.
 * Auto-kick pushes stop BluetoothBackgroundService and then get a plain notification, and any
 * other push gets a plain notification. In the foreground the bundle goes to React Native's
 * push-notification JS delivery, which waits for a React context if none exists yet. The
 * foreground check runs once per message, and the answer map is parsed only in the background case
 * that later reads it.
 */
package nl.quanolor.flexapp;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.dieam.reactnativepushnotification.modules.RNPushNotificationHelper;
import com.dieam.reactnativepushnotification.modules.RNPushNotificationJsDelivery;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification helpers below use mContext, which is set in onCreate, so they rely on onCreate
 * having run before onMessageReceived.
 */
public class BluetoothBackgroundNotificationService extends FirebaseMessagingService {

  private final String TAG = "BluetoothBackground";
  private Context mContext = null;

  /**
   * One answer option from the answers JSON array, keyed by the answer's pk: value is the button
   * label, and is_custom selects a free-text inline reply instead of a fixed choice.
   */
  private class QuestionText {
    boolean is_custom;
    String value;
  }

  public BluetoothBackgroundNotificationService() {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Stored for the helpers, which reach resources and start or stop services through it.
    mContext = this;
  }

  @Override
  public void onDestroy() {
    // service stopped
    super.onDestroy();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.v("TGG", "onMessageReceived!");

    String from = remoteMessage.getFrom();
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    // Evaluated once here and captured by the posted Runnable, so the answer parsing and the later
    // dispatch both act on the same result even if the app changes state in between.
    boolean applicationInForeground = isApplicationInForeground();

    Bundle bundle = new Bundle();
    // The values come from a String map, so each entry is stored in the bundle as a string.
    for(Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
      Object data = entry.getValue();

      if (data instanceof Integer) {
        bundle.putInt(entry.getKey(), ((Integer) data).intValue());
      } else {
        bundle.putString(entry.getKey(), (String) data);
      }
    }

    // The display fields are read from msg_title and msg_body before the loop below strips the
    // data keys from the top level.
    bundle.putString("title", bundle.getString("msg_title"));
    bundle.putString("body", bundle.getString("msg_body"));
    // sent is the server send time in milliseconds, and ttl is the time to live in seconds, as
    // reported by RemoteMessage.
    bundle.putLong("sent", remoteMessage.getSentTime());
    bundle.putLong("ttl", remoteMessage.getTtl());
    bundle.putInt("priority", remoteMessage.getPriority());
    Bundle dataBundle = new Bundle();
    // Moves every data entry into dataBundle and removes it from bundle, so the top level keeps
    // only the fields added above whose names don't match a data key.
    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
      dataBundle.putString(entry.getKey(), entry.getValue());
      bundle.remove(entry.getKey());
    }

    // The answers map is built only for background questionnaire or notification-request pushes.
    // That is the same condition under which showNotificationRequest reads it, so that read always
    // finds the map.
    if ((dataBundle.containsKey("tag") && dataBundle.getString("tag").equals("QUESTIONNAIRE")) || (dataBundle.containsKey("tag") && dataBundle.getString("tag").equals("NOTIFICATION_REQUEST"))) {
      if (!applicationInForeground) {
        // questionnaire..

        HashMap<Integer, QuestionText> questionTexts = new HashMap<>();
        String answersString = dataBundle.getString("answers");
        try {
          // Example: [{"pk":7,"is_custom":false,"value":"Yes"}] gives the map entry 7 -> (false,
          // "Yes"). A parse failure ends the loop and keeps the entries read before it, and the
          // map is stored even when it is empty.
          JSONArray answers = new JSONArray(answersString);
          for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            QuestionText questionText = new QuestionText();
            questionText.is_custom = answer.getBoolean("is_custom");
            questionText.value = answer.getString("value");
            questionTexts.put(answer.getInt("pk"), questionText);
          }
        } catch (Exception e) {
        }
        dataBundle.putSerializable("answers", questionTexts);
        dataBundle.putString("answers_json", answersString);

      }
    }
    bundle.putParcelable("data", dataBundle);
    Log.v("TGG", "onMessageReceived: " + bundle);

    // Dispatch runs on the main looper, where the React instance manager is accessed and its
    // listener is registered.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (!applicationInForeground && dataBundle.containsKey("tag") && (dataBundle.getString("tag").equals("QUESTIONNAIRE") || dataBundle.getString("tag").equals("NOTIFICATION_REQUEST"))) {
          showNotificationRequest(bundle, dataBundle);

        } else if (!applicationInForeground && dataBundle.containsKey("tag") && dataBundle.getString("tag").equals("AUTO-KICKED")) {
          Intent startCheckinService = new Intent(mContext, BluetoothBackgroundService.class);
          startCheckinService.putExtra("reveived", true);
          // stopService matches by component, so the extra on this intent does not change which
          // service is stopped.
          mContext.stopService(startCheckinService);

          showNotification(bundle);
        } else if (!applicationInForeground) {
          showNotification(bundle);
        } else {
          // app is in foreground
          ReactInstanceManager reactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
          ReactContext context = reactInstanceManager.getCurrentReactContext();
          if (context != null) {
            handleRemotePushNotification((ReactApplicationContext) context, bundle, true);
          } else {
            // We don't have an existing react context
            // so we need to create it and wait for it
            // to initialise.
            reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
              @Override
              public void onReactContextInitialized(ReactContext context) {
                // The listener removes itself first, so delivery happens once, for the first
                // context that finishes initializing.
                reactInstanceManager.removeReactInstanceEventListener(this);
                handleRemotePushNotification((ReactApplicationContext) context, bundle, true);
              }
            });

            // Create react context if it hasn't already been created.
            if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
              reactInstanceManager.createReactContextInBackground();
            }
          }
        }
      }
    });
  }

  /**
   * Returns null when the text is not valid JSON, instead of throwing.
   */
  private JSONObject getPushData(String data) {
    try {
      return new JSONObject(data);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Builds one action per answer. letters has four entries; an answer after the fourth gets no
   * letter icon.
   */
  void showNotificationRequest(Bundle data, Bundle dataBundle) {
    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    String channelId = "";
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      channelId = createNotificationChannel();
    }

    int smallIcon = mContext.getResources().getIdentifier("small_icon", "mipmap", "nl.flexapp.flexapp_zoetermeer");
    int bigLargeIcon = mContext.getResources().getIdentifier("ic_launcher_round", "mipmap", "nl.flexapp.flexapp_zoetermeer");
    BitmapFactory.decodeResource(this.getResources(), bigLargeIcon);

    HashMap<Integer, QuestionText> questionTexts = (HashMap<Integer, QuestionText>) dataBundle.getSerializable("answers");
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getBaseContext(), channelId);
    String[] letters = new String[]{"a", "b", "c", "d"};

    // Keys are sorted in ascending order, so actions follow the answer pk. For example, pks 12, 5
    // and 9 give actions for 5, 9 and 12, and the letter icons follow that order.
    Object[] pairs = questionTexts.keySet().toArray();
    Arrays.sort(pairs);

    // question_id arrives as a string in the data map; a missing or non-numeric value makes
    // parseInt throw NumberFormatException.
    int questionID = Integer.parseInt(dataBundle.getString("question_id"));

    // When the notification times out it should be dismissed automatically
    long ttl = data.getLong("ttl");
    // ttl is in seconds and setTimeoutAfter takes milliseconds, so a ttl of 3600 dismisses the
    // notification after 3,600,000 ms; a ttl of 0 sets no timeout.
    if (ttl != 0) {
      notification = notification.setTimeoutAfter(ttl * 1000);
    }

    for(int idx = 0; idx < pairs.length; idx++) {

      // getIdentifier returns 0 when no mipmap with that name exists, so a missing letter image
      // also leaves the action without an icon.
      int smallLetterIcon = idx < letters.length ? mContext.getResources().getIdentifier("letter_" + letters[idx], "mipmap", "nl.flexapp.flexapp_zoetermeer") : 0;
      int answerID = (Integer) pairs[idx];
      QuestionText answerText = questionTexts.get(answerID);

      // Each action's intent carries the ids, request URL, token and status texts from the push,
      // so the questionnaire service gets them from the intent alone.
      Intent notificationService = new Intent(mContext, QuestionnaireBackgroundNotificationService.class);
      notificationService.putExtra("answer_id", answerID);
      notificationService.putExtra("channel_id", dataBundle.getString("channel_id"));
      notificationService.putExtra("question_id", questionID);
      notificationService.putExtra("request_url", dataBundle.getString("request_url"));
      notificationService.putExtra("token", dataBundle.getString("token"));
      notificationService.putExtra("txt_complete", dataBundle.getString("txt_complete"));
      notificationService.putExtra("txt_complete_body", dataBundle.getString("txt_complete_body"));
      notificationService.putExtra("txt_error", dataBundle.getString("txt_error"));
      notificationService.putExtra("txt_error_body", dataBundle.getString("txt_error_body"));
      notificationService.putExtra("txt_loading", dataBundle.getString("txt_loading"));

      if (!answerText.is_custom) {
        // Request code idx + 1 gives each answer its own PendingIntent. Intents to the same
        // service that differ only in extras would otherwise count as one, and FLAG_UPDATE_CURRENT
        // would overwrite every action's extras with the last answer's.
        PendingIntent servicePendingIntent = PendingIntent.getService(mContext, idx + 1, notificationService, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.addAction(smallLetterIcon, answerText.value, servicePendingIntent);
      } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

        PendingIntent servicePendingIntent = PendingIntent.getService(mContext, idx + 1, notificationService, PendingIntent.FLAG_UPDATE_CURRENT);
        // Inline text reply needs API 24, and the typed text comes back with the intent under the
        // key custom_text.
        RemoteInput remoteInput = new RemoteInput.Builder("custom_text")
                .setLabel(answerText.value)
                .build();
        notification.addAction(new NotificationCompat.Action.Builder(smallLetterIcon, answerText.value, servicePendingIntent)
                .addRemoteInput(remoteInput)
                .build());
      } else {
        // Below API 24 a custom answer cannot take typed text, so its button starts the service
        // with only close_notification set and no answer data.
        Intent notificationClose = new Intent(mContext, QuestionnaireBackgroundNotificationService.class);
        notificationClose.putExtra("close_notification", true);

        PendingIntent servicePendingIntent = PendingIntent.getService(mContext, idx + 1, notificationClose, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.addAction(smallLetterIcon, answerText.value, servicePendingIntent);
      }
    }

    // Turns each literal backslash followed by n in the push text into a real line break. The same
    // message fills both the collapsed text and the expanded BigTextStyle.
    String message = SpannableString.valueOf(data.getString("body").replace("\\n", "\n")).toString();

    // Both builders post under id 1, so a new push replaces whichever notification this service
    // showed before.
    notificationManager.notify(1,
      notification
        .setSmallIcon(smallIcon)
        .setContentTitle(data.getString("title"))
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .build()
    );
  }

  /**
   * Plain variant: shown at low priority, dismissed when tapped, and without actions or expanded
   * text.
   */
  void showNotification(Bundle data) {
    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    String channelId = "";
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      channelId = createNotificationChannel();
    }

    NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getBaseContext(), channelId);
    int smallIcon = mContext.getResources().getIdentifier("small_icon", "mipmap", "nl.flexapp.flexapp_zoetermeer");
    int bigLargeIcon = mContext.getResources().getIdentifier("ic_launcher_round", "mipmap", "nl.flexapp.flexapp_zoetermeer");
    BitmapFactory.decodeResource(this.getResources(), bigLargeIcon);

    // When the notification times out it should be dismissed automatically
    long ttl = data.getLong("ttl");
    if (ttl != 0) {
      notification = notification.setTimeoutAfter(ttl * 1000);
    }

    notificationManager.notify(1,
      notification
        .setSmallIcon(smallIcon)
        .setOngoing(false)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentTitle(data.getString("title"))
        .setContentText(data.getString("body"))
        .build()
    );
  }

  private String createNotificationChannel() {
    // callers only use this on API 26+
    final String id = "flexapp_service";
    CharSequence name = "FlexApp Service";
    int importance = NotificationManager.IMPORTANCE_HIGH;
    // Registering an id that already exists is allowed on every call; Android keeps the existing
    // channel's importance as the user left it.
    NotificationChannel channel = new NotificationChannel(id, name, importance);
    // Register the channel with the system
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
    return id;
  }

  /**
   * Called only from the foreground branch of onMessageReceived, and both calls pass true for
   * handleNow.
   */
  private void handleRemotePushNotification(ReactApplicationContext context, Bundle bundle, boolean handleNow) {

    // If notification ID is not provided by the user for push notification, generate one at random
    if (bundle.getString("id") == null) {
      Random randomNumberGenerator = new Random(System.currentTimeMillis());
      // The generated id is a random int as a string, so it may be negative.
      bundle.putString("id", String.valueOf(randomNumberGenerator.nextInt()));
    }

    // Checked again because the app may have left the foreground after onMessageReceived routed
    // the push here.
    boolean isForeground = isApplicationInForeground();

    if (handleNow) {
      RNPushNotificationJsDelivery jsDelivery = new RNPushNotificationJsDelivery(context);
      bundle.putBoolean("foreground", isForeground);
      bundle.putBoolean("userInteraction", false);
      // Emits the bundle to JavaScript with the foreground and userInteraction flags set just
      // above, marking it as received rather than opened by the user.
      jsDelivery.notifyNotification(bundle);

      // Triggers a remote fetch only when contentAvailable equals "true", ignoring case. Like
      // every data key, it was moved into the nested "data" bundle.
      if (bundle.getBundle("data").getString("contentAvailable", "false").equalsIgnoreCase("true")) {
        jsDelivery.notifyRemoteFetch(bundle);
      }
    }

    Log.v("TGG", "sendNotification: " + bundle);

    // Reached only when the recheck finds the app in the background; the library helper then also
    // posts the push to the notification tray.
    if (!isForeground) {
      Application applicationContext = (Application) context.getApplicationContext();
      RNPushNotificationHelper pushNotificationHelper = new RNPushNotificationHelper(applicationContext);
      pushNotificationHelper.sendToNotificationCentre(bundle);
    }
  }

  /**
   * Returns true only when a running process named after the app's package has foreground
   * importance and lists at least one package; a null process list counts as background.
   */
  private boolean isApplicationInForeground() {
    ActivityManager am = (ActivityManager) this.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
    if (runningAppProcesses != null) {
      for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
        if (processInfo.processName.equals(this.getApplication().getPackageName())) {
          if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            if (processInfo.pkgList.length > 0)
              return true;

          }
        }
      }
    }
    return false;
  }
}

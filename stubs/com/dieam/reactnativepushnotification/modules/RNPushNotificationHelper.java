// Stand-in for react-native-push-notification's RNPushNotificationHelper, whose source compiles only
// against the real React Native: posts a local notification from a bundle.
package com.dieam.reactnativepushnotification.modules;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class RNPushNotificationHelper {
  private static final String CHANNEL_ID = "rn-push-notification-channel";
  private final Application mContext;

  public RNPushNotificationHelper(Application context) {
    mContext = context;
  }

  public void sendToNotificationCentre(Bundle bundle) {
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
    }
    // Without "message" this stub shows "body", whereas the library's helper posts nothing when
    // "message" is missing.
    String message = bundle.getString("message", bundle.getString("body"));
    notificationManager.notify(Integer.parseInt(bundle.getString("id")),
        new NotificationCompat.Builder(mContext, CHANNEL_ID)
            .setSmallIcon(mContext.getApplicationInfo().icon)
            .setContentTitle(bundle.getString("title"))
            .setContentText(message)
            .setAutoCancel(true)
            .build());
  }
}

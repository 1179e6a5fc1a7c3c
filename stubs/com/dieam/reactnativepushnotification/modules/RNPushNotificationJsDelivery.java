// Stand-in for react-native-push-notification's RNPushNotificationJsDelivery, whose source compiles
// only against the real React Native: it hands each event and its bundle, as JSON, to the JS side,
// which here is a log line under the tag "RNPushNotificationJs".
package com.dieam.reactnativepushnotification.modules;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RNPushNotificationJsDelivery {
  public static final String TAG = "RNPushNotificationJs";

  /** No JS runs on the React context here, so the events go to the log instead. */
  public RNPushNotificationJsDelivery(ReactContext reactContext) {
  }

  public void notifyNotification(Bundle bundle) {
    sendEvent("remoteNotificationReceived", bundle);
  }

  public void notifyRemoteFetch(Bundle bundle) {
    sendEvent("remoteFetch", bundle);
  }

  private void sendEvent(String eventName, Bundle bundle) {
    Log.i(TAG, eventName + " " + convertJSON(bundle));
  }

  static JSONObject convertJSON(Bundle bundle) {
    JSONObject json = new JSONObject();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      try {
        json.put(key, value instanceof Bundle ? convertJSON((Bundle) value) : JSONObject.wrap(value));
      } catch (JSONException e) {
        Log.w(TAG, "convertJSON: " + key, e);
      }
    }
    return json;
  }
}

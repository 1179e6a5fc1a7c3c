// Stand-in for React Native's com.facebook.react.ReactNativeHost: holds the application's one
// ReactInstanceManager, made on the first call.
package com.facebook.react;

import android.app.Application;

public class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  public ReactNativeHost(Application application) {
    mApplication = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication);
    }
    return mReactInstanceManager;
  }
}

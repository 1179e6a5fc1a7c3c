// Stand-in for React Native's com.facebook.react.ReactInstanceManager: no JS engine runs here; it
// makes the React context and tells the listeners that wait for it.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Context mApplicationContext;
  private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
  private ReactContext mCurrentReactContext;
  private boolean mHasStartedCreatingInitialContext = false;

  ReactInstanceManager(Context applicationContext) {
    mApplicationContext = applicationContext;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.remove(listener);
  }

  public boolean hasStartedCreatingInitialContext() {
    return mHasStartedCreatingInitialContext;
  }

  /**
   * React Native builds the context on a background thread; this stub builds it on the caller's
   * thread and calls every listener before returning.
   */
  public void createReactContextInBackground() {
    mHasStartedCreatingInitialContext = true;
    mCurrentReactContext = new ReactApplicationContext(mApplicationContext);
    for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
      listener.onReactContextInitialized(mCurrentReactContext);
    }
  }
}

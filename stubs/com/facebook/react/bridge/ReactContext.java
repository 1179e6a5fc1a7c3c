// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the context that the JS side
// runs in; here a plain wrapper of the application context.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
  public ReactContext(Context base) {
    super(base);
  }
}

// Stand-in for React Native's com.facebook.react.ReactApplication: React Native's bridge is native
// code and cannot run on the JVM, so this holds only what the app calls.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}

package nl.quanolor.flexapp;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity; the JS side draws its screens.
 */
public class MainActivity extends ReactActivity {
}

/*
 * Starts the app once under Robolectric and prints what came up: the application class and its
 * label, the launched activity's component and whether it is finishing, and whether a React
 * context exists.
 */
package nl.quanolor.flexapp;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (kept out of the test run):
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // get() returns it.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Application: " + app.getClass().getName()
                + ", label \"" + app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + "\"");
        System.out.println("Running activity: " + activity.getComponentName().flattenToShortString()
                + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        // The cast works only if the application under test implements ReactApplication; otherwise
        // this line throws ClassCastException.
        System.out.println("React context started: "
                + (((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null));
    }
}

/*
 * Robolectric tests of the check-in foreground service, driven through a ServiceController. setUp
 * gives the device BLE, an enabled adapter and location. Each test starts the service with an
 * ACTION_START_SERVICE intent and feeds beacons through the ranging notifiers the service
 * registered on the BeaconManager. The service's state is read from the text of its last
 * foreground notification. Check-ins go to a backend created per test, and results that arrive on
 * other threads are awaited with waitUntil.
 */
package nl.quanolor.flexapp;

import static nl.quanolor.flexapp.TestHost.text;
import static nl.quanolor.flexapp.TestHost.title;
import static nl.quanolor.flexapp.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import backend.BackendStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBackgroundServiceTest {

    /**
     * Shared by the active check-in in intent() and by every beacon from beacon(), so only the
     * minor tells beacons apart.
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    /**
     * Set by start() or by a test. tearDown destroys it, so tests that destroy it themselves set
     * it to null to avoid a second destroy.
     */
    private ServiceController<BluetoothBackgroundService> controller;

    @Before
    public void setUp() throws Exception {
        // The backend accepts only the token given here; the intents carry that same token.
        backend = new BackendStandIn("secret", 0);
        // The host's part: a device with BLE, Bluetooth on and location on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocation(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        backend.stop();
    }

    /**
     * GPS and network are switched together, so location reads as wholly on or wholly off.
     */
    private void setLocation(boolean enabled) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    /**
     * The active check-in is desk 9 on minor 2, and selected_type is desk. The txt_ extras are the
     * texts the foreground notification switches between. A null action is used to make the
     * service tear down.
     */
    private Intent intent(String action, String checkinUrl, String autoCheckinType) {
        return new Intent(app, BluetoothBackgroundService.class)
                .putExtra("action", action)
                .putExtra("token", "secret")
                .putExtra("checkin_url", checkinUrl)
                .putExtra("active_checkins", "[{\"id\": 9, \"type\": \"desk\", \"beacon\": {\"uuid\": \"" + UUID
                        + "\", \"major\": 1, \"minor\": 2}}]")
                .putExtra("selected_type", "desk")
                .putExtra("auto_checkin_type", autoCheckinType)
                .putExtra("show_notification", true)
                .putExtra("txt_connecting_beacon", "Connecting")
                .putExtra("txt_connected_beacon", "Connected")
                .putExtra("txt_bluetooth_turned_off", "Bluetooth off")
                .putExtra("txt_location_turned_off", "Location off")
                .putExtra("txt_unable_to_connect_network", "No network");
    }

    /**
     * Creates the service and runs one start command with start id 1; later commands in a test
     * reuse controller.
     */
    private BluetoothBackgroundService start(String checkinUrl, String autoCheckinType) {
        controller = Robolectric.buildService(BluetoothBackgroundService.class,
                intent("ACTION_START_SERVICE", checkinUrl, autoCheckinType)).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Text of the most recent foreground notification, which is how each test reads Connecting,
     * Connected or an error.
     */
    private String shown() {
        return text(shadowOf(controller.get()).getLastForegroundNotification());
    }

    /**
     * Major 1 with the given minor; minor 2 is the active check-in's beacon.
     */
    private static Beacon beacon(int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor)).setRssi(rssi).build();
    }

    /** The host's part: the scanner hands ranged beacons to the registered notifiers. */
    private static void range(Beacon... beacons) {
        // Calls every registered notifier directly with the region that covers all beacons, which
        // is where scan results would otherwise come from.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("", null, null, null));
        }
    }

    @Test
    public void startShowsConnectingAndRangesAllBeacons() {
        start(backend.url("/checkin"), "manual");
        assertEquals("Connecting", shown());
        assertEquals("FlexApp", title(shadowOf(controller.get()).getLastForegroundNotification()));
        assertTrue(BluetoothBackgroundService.isServiceRunning);
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // A single region with all identifiers null, meaning every beacon, and exactly one
        // notifier.
        assertEquals(new Region("", null, null, null), beaconManager.getRangedRegions().iterator().next());
        assertEquals(1, beaconManager.getRangingNotifiers().size());
    }

    @Test
    public void rangingStartsWhenTheBoundScannerConnectsAfterTheStart() throws Exception {
        // The host's part: a scanner that is a bound service (as before Android 8), here a
        // Messenger that records what it is sent, and that connects only after the start command.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // With scheduled scan jobs off, the manager works through the bound BeaconService.
        beaconManager.setEnableScheduledScanJobs(false);
        List<Integer> received = new ArrayList<>();
        Messenger scanner = new Messenger(new Handler(Looper.getMainLooper(), message -> received.add(message.what)));
        ComponentName scannerName = new ComponentName(app, BeaconService.class);
        // Stops Robolectric from completing the binding itself; the test delivers
        // onServiceConnected by hand after the start.
        shadowOf(app).declareComponentUnbindable(scannerName);
        try {
            start(backend.url("/checkin"), "manual");
            // The connection arrives only after the start command, so ranging must begin on
            // connection; the Messenger records MSG_START_RANGING if it does.
            shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(scannerName, scanner.getBinder());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(received.contains(BeaconService.MSG_START_RANGING));
        } finally {
            controller.destroy();
            controller = null;
            // Restored in finally because getInstanceForApplication hands out a shared manager
            // whose settings would otherwise carry over.
            beaconManager.setEnableScheduledScanJobs(true);
            // The library listed the region also for the start that failed before the connection.
            beaconManager.stopRangingBeaconsInRegion(new Region("", null, null, null));
        }
    }

    @Test
    public void onASimulatorBeaconsAreSimulatedAndBluetoothStateIsIgnored() {
        // An emulator-style fingerprint with Bluetooth off. The service is expected to install
        // TimedBeaconSimulator and show Connecting, not Bluetooth off. Straight after the start
        // only the first simulated beacon has appeared.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        try {
            start(backend.url("/checkin"), "manual");
            assertEquals("Connecting", shown());
            assertTrue(BeaconManager.getBeaconSimulator() instanceof TimedBeaconSimulator);
            assertEquals(1, BeaconManager.getBeaconSimulator().getBeacons().size());
        } finally {
            // The simulator is static on BeaconManager, so it is cleared for the tests that
            // follow.
            BeaconManager.setBeaconSimulator(null);
        }
    }

    @Test
    public void matchingBeaconIsCheckedInAndOthersAreNotPosted() throws Exception {
        // No auto_checkin_type: only the active check-in's beacon is posted.
        start(backend.url("/checkin"), null);
        // The first ranging sees only minor 5, which no check-in lists. The second adds minor 2 at
        // a weaker -70, and only minor 2 may be posted.
        range(beacon(5, -40));
        range(beacon(5, -40), beacon(2, -70));
        waitUntil(() -> "Connected".equals(shown()));
        // Leaves time for any further post to reach the backend, so a post for minor 5 would have
        // replaced the desk check-in before it is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject checkin = backend.checkins.get("desk");
        assertEquals(1, checkin.getInt("id"));
        assertEquals(UUID, checkin.getJSONObject("beacon").getString("uuid"));
        assertEquals(2, checkin.getJSONObject("beacon").getInt("minor"));
    }

    @Test
    public void nearestChecksInAtTheStrongestBeaconThatNoCheckinLists() throws Exception {
        // nearest picks minor 5 at -45 over minor 6 at -80; neither is the active check-in's minor
        // 2.
        start(backend.url("/checkin"), "nearest");
        range(beacon(6, -80), beacon(5, -45));
        waitUntil(() -> "Connected".equals(shown()));
        assertEquals(5, backend.checkins.get("desk").getJSONObject("beacon").getInt("minor"));
    }

    @Test
    public void badRequestStopsTheService() throws Exception {
        // Check-ins posted to the answers path are refused, which is expected to stop the service
        // while the text stays Connecting.
        BluetoothBackgroundService service = start(backend.url("/answers"), "manual");
        range(beacon(2, -60));
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Connecting", shown());
    }

    @Test
    public void sixthFailureWithoutReplyShowsUnableToConnect() throws Exception {
        String url = backend.url("/checkin");
        // The backend is stopped before the start, so every post fails without a reply.
        backend.stop();
        start(url, "manual");
        // Five failures keep Connecting; only the sixth is expected to switch to the network text.
        for (int tries = 1; tries <= 6; tries++) {
            range(beacon(2, -60));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (tries < 6) {
                assertEquals("Connecting", shown());
            }
        }
        waitUntil(() -> "No network".equals(shown()));
    }

    @Test
    public void startWithoutTheStartActionTearsDown() {
        BluetoothBackgroundService service = start(backend.url("/checkin"), "manual");
        // A second start command, with start id 2, on the running service but without an action.
        controller.withIntent(intent(null, backend.url("/checkin"), "manual")).startCommand(0, 2);

        assertFalse(BluetoothBackgroundService.isServiceRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        assertTrue(beaconManager.getRangingNotifiers().isEmpty());

        controller.destroy();
        controller = null;
        // Once destroyed, the service must have unregistered its Bluetooth state receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void bluetoothAndLocationStateChangeTheText() {
        // Created but not started, so the first broadcast arrives before any start command.
        controller = Robolectric.buildService(BluetoothBackgroundService.class,
                intent("ACTION_START_SERVICE", backend.url("/checkin"), "manual")).create();
        // Bluetooth comes on before the first start, when no beacon time is set yet.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        controller.startCommand(0, 1);
        assertEquals("Connecting", shown());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth off", shown());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The freshness window starts with the service, so Bluetooth back on counts as connected.
        assertEquals("Connected", shown());

        setLocation(false);
        // A new start command sent while location is off is expected to show Location off.
        controller.withIntent(intent("ACTION_START_SERVICE", backend.url("/checkin"), "manual")).startCommand(0, 2);
        assertEquals("Location off", shown());
    }

    @Test
    public void minuteCheckShowsConnectingAfterSixteenMinutesWithoutBeacon() throws Exception {
        start(backend.url("/checkin"), "manual");
        range(beacon(2, -60));
        waitUntil(() -> "Connected".equals(shown()));

        // One minute of looper time runs the periodic check; with a fresh beacon the text stays
        // Connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Connected", shown());
        // Moves the last beacon time 17 minutes back, beyond the 16 minutes in the test name, so
        // the next one-minute check is expected to fall back to Connecting.
        controller.get().mLastCheckedBeacon = new Date(System.currentTimeMillis() - 17 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Connecting", shown());
    }
}

/*
 * Runs as a foreground service that ranges Bluetooth beacons through the AltBeacon library and
 * posts matching beacons to a check-in URL with Volley. onStartCommand reads the token, URL,
 * display texts and active check-ins from the intent extras, then either starts ranging with the
 * ACTION_START_SERVICE action or tears everything down. Ranging results pass through the
 * RangeNotifier built in onBeaconServiceConnect, which sorts beacons by signal, matches them
 * against mActiveCheckins and sends them as JSON; the responses drive the notification text and a
 * failure counter. A Handler job that runs once a minute and two state receivers keep the
 * notification text current. The static isServiceRunning flag and region link startForeground, the
 * bind callback and the teardown paths.
 */
package nl.quanolor.flexapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BeaconConsumer lets beaconManager.bind(this) in onCreate call
 * onBeaconServiceConnect back once the scanning service is ready.
 */
public class BluetoothBackgroundService extends Service implements BeaconConsumer {
    /**
     * Static, so it is shared across instances; startForeground uses it to ignore repeated start
     * commands, and onBeaconServiceConnect uses it to decide whether ranging must begin.
     */
    public static boolean isServiceRunning = false;
    public static String TAG = "BluetoothBackgroundService";
    private String mSelectedType;
    private String mToken;
    private String mCheckingUrl;
    private RangeNotifier mRangeNotifier;
    private RequestQueue mQueue;
    /**
     * Overwritten on each start intent from the "show_notification" extra; when false,
     * startForeground creates no minute timer and the receivers leave the notification alone.
     */
    private boolean mShowNotification = true;
    /**
     * The value "nearest" makes every ranged beacon count as a match, whatever the active
     * check-ins hold.
     */
    private String mAutoCheckinType = null;
    /**
     * Rebuilt from the "active_checkins" JSON on every non-null start intent; if parsing fails
     * partway, it keeps the entries parsed before the failure.
     */
    private ArrayList<ActiveCheckin> mActiveCheckins;
    private static BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private String mTextConnectingBeacon;
    private String mTextConnectedBeacon;
    private String mTextBluetoothTurnedOff;
    private String mTextLocationTurnedOff;
    private String mTextUnableToConnectNetwork;
    /**
     * Time of the last non-empty ranging callback, or of the last start; hadFreshConnectedBeacon
     * and processJobDelayed compare it against a 16-minute window.
     */
    Date mLastCheckedBeacon;
    NotificationManager notificationManager;
    /**
     * Counts error responses that carry no network response and resets to 0 on success; above 5
     * the network-failure text is shown, and while non-zero the minute job does not switch back to
     * the connecting text.
     */
    private int mDisconnectedBeaconTries = 0;
    /**
     * When true, a timer run returns early without rescheduling; the shown code only sets it
     * false, in startForeground and on a successful response.
     */
    private boolean mDisconnectedBeaconKick = false;
    private boolean mBluetoothEnabled = true;
    private boolean mLocationEnabled = true;
    /**
     * Set in onCreate; when true, showNotification ignores a disabled Bluetooth adapter and
     * configureBatterySaverMode installs a simulated beacon source.
     */
    private boolean isRunningSimulator = false;
    private Context mContext = null;
    /**
     * Assigned in startForeground with every identifier null, so it matches any beacon;
     * startRanging and stopRanging both use it.
     */
    Region region;
    Handler handler;
    /**
     * Created only in startForeground when notifications are shown; handler runs it on the thread
     * that created handler in onCreate.
     */
    Runnable runDelayedJob;


    /**
     * Returns false both when the device has no Bluetooth adapter and when the adapter is off.
     */
    private boolean checkBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * True if either the GPS or the network provider is enabled; it is false when the
     * LocationManager cannot be obtained.
     */
    private boolean checkLocationServices() {
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (lm != null) {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (!gps_enabled && !network_enabled) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Registered on the application context in onCreate; it turns each adapter state change into
     * mBluetoothEnabled and refreshes the notification.
     */
    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                boolean enabled;
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        enabled = true;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        enabled = false;
                        break;
                    // Transitional states such as turning on or off, and a missing extra that
                    // defaults to ERROR, all count as disabled until STATE_ON arrives.
                    default:
                        enabled = false;
                        break;
                }
                mBluetoothEnabled = enabled;
                if(mShowNotification) {
                    if (mBluetoothEnabled) {
                        // With a beacon last seen 5 minutes ago this shows the connected text; at
                        // 20 minutes it shows the connecting text.
                        showNotification((hadFreshConnectedBeacon()) ? mTextConnectedBeacon : mTextConnectingBeacon);
                    }
                    else {
                        // Passing null lets showNotification(String) put the Bluetooth-off or
                        // location-off text in its place.
                        showNotification(null);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Starting at false means any broadcast with a different action marks location as
            // disabled.
            boolean enabled = false;
            final String action = intent.getAction();
            // Registered only up to API level M, as the condition in onCreate shows; onDestroy
            // unregisters it under the same condition.
            if (action != null && action.matches("android.location.PROVIDERS_CHANGED")) {
                if(checkLocationServices()) {
                    enabled = true;
                }
            }
            mLocationEnabled = enabled;
            if(mShowNotification) {
                if (mLocationEnabled) {
                    showNotification((hadFreshConnectedBeacon()) ? mTextConnectedBeacon : mTextConnectingBeacon);
                }
                else {
                    showNotification(null);
                }
            }
        }
    };
    boolean determineIfisRunningSimulator() {
      // A heuristic over Build fields, where any single match marks the device as an emulator.
      return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.BOARD == "QC_Reference_Phone"
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.HOST.startsWith("Build")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || "google_sdk" == Build.PRODUCT;
    }

    /**
     * Precedence runs location-off text, then Bluetooth-off text, then the given title. For
     * example, with both turned off the location text wins, because its check runs last.
     */
    void showNotification(String title) {
        String textTitle = title;
        if (!mBluetoothEnabled && !isRunningSimulator) {
            textTitle = mTextBluetoothTurnedOff;
        }
        if(!mLocationEnabled) {
            textTitle = mTextLocationTurnedOff;
        }
        // Passing false always takes the startForeground branch, which keeps the service in the
        // foreground.
        showNotification(textTitle,false);
    }
    /**
     * Builds a low-priority notification with the app label as its title and the given text as its
     * body. The flag only chooses between posting and startForeground; both use id 1, so each call
     * replaces the previous notification. setDefaults(0) requests no default sound, vibration or
     * lights.
     */
    void showNotification(String title, boolean sound) {

        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a plain string rather than a resource, so
        // nonLocalizedLabel is used.
        String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : mContext.getString(stringId);

        Log.d(TAG,"ShowNotification with title: "+title);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = "";
        // Notification channels exist only from Android O; below that, the empty id is ignored by
        // the compat builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = createNotificationChannel();
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // getIdentifier returns 0 when no such resource exists in the named package.
        int smallIcon = getApplicationContext().getResources().getIdentifier("small_icon", "mipmap", "nl.flexapp.flexapp_zoetermeer");

        Log.d(TAG,"ShowNotification with small icon: "+smallIcon);

        int bigLargeIcon = getApplicationContext().getResources().getIdentifier("ic_launcher_round", "mipmap", "nl.flexapp.flexapp_zoetermeer");

        BitmapFactory.decodeResource(this.getResources(), bigLargeIcon);

        Notification note=new NotificationCompat.Builder(this.getBaseContext(),id)
                .setSmallIcon(smallIcon)
                .setDefaults(0)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(appName)
                .setContentText(title)
                .setContentIntent(contentIntent)
                .build();
        // FLAG_NO_CLEAR keeps the notification through a clear-all, while setAutoCancel still
        // removes it when tapped.
        note.flags |= Notification.FLAG_NO_CLEAR;

        if(sound) {
            notificationManager.notify(1, note);
        } else {
            this.startForeground(1, note);
        }
    }
    /**
     * The order matters here. The simulator check must come before configureBatterySaverMode,
     * which reads it. All manager settings are applied before bind, which leads to
     * onBeaconServiceConnect.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        handler = new Handler();
        // Configure BeaconManager
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.setBackgroundMode(true);
        isRunningSimulator = determineIfisRunningSimulator();
        configureBatterySaverMode();
        beaconManager.bind(this);
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        this.getApplicationContext().registerReceiver(mBtReceiver, intentFilter);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            IntentFilter locationIntentFilter = new IntentFilter();
            locationIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            this.getApplicationContext().registerReceiver(mLocationReceiver, locationIntentFilter);
        }

    }

    // Check if we had a connected beacon in the past 16 minutes
    private boolean hadFreshConnectedBeacon() {
        // No start has set the reference time yet, so no beacon counts as fresh.
        if(mLastCheckedBeacon == null) {
            return false;
        }
        Date currentDate = new Date();
        long diff = currentDate.getTime() - mLastCheckedBeacon.getTime();
        int minutes = 16;
        // The limit is 16*60*1000 = 960000 ms. For example, 17 minutes gives 1020000, which is
        // more than the limit, so the result is false; exactly 16 minutes still counts as fresh.
        if(diff > minutes*60*1000) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Unlike Service.startForeground(int, Notification), this overload takes no arguments; after
     * the first call it does nothing until a teardown clears isServiceRunning.
     */
    private void startForeground() {
        if(isServiceRunning) return;
        // The region must exist before startRanging, and also before a later stopRanging.
        region = new Region("", null, null, null);
        isServiceRunning = true;
        // If the scanner is not bound yet, this call can fail; onBeaconServiceConnect starts
        // ranging again once isServiceRunning is true.
        startRanging();
        // Resetting the time to now makes a fresh start count as connected for the next 16
        // minutes.
        mLastCheckedBeacon = new Date();
        mDisconnectedBeaconKick = false;
        mBluetoothEnabled = checkBluetooth();
        mLocationEnabled = checkLocationServices();
        if(mShowNotification) {
            runDelayedJob = new Runnable() {
                public void run() {
                processJobDelayed(false);
                }
            };
            // With firstTime set to true, the staleness check is skipped and only the first run is
            // scheduled, 60 s ahead.
            processJobDelayed(true);

        }
    }
    // Checks every minute if a beacon has been found
    void processJobDelayed(boolean firstTime) {
        // Removing the pending run first means a repeat call, such as the one in onResponse,
        // restarts the 60 s countdown instead of adding a second timer.
        handler.removeCallbacks(runDelayedJob);
        if(!firstTime) {
            if(mDisconnectedBeaconKick) {
                // Returning before postDelayed ends the timer chain until processJobDelayed(true)
                // is called again.
                return;
            }
            // Beacon has not been reconnected in the past 16 minutes, show connecting again.
            Date currentDate = new Date();
            // mLastCheckedBeacon is non-null here, because startForeground sets it before the
            // first run is scheduled.
            long diff = currentDate.getTime() - mLastCheckedBeacon.getTime();
            int minutes = 16;
            // The connecting text is shown only while no failures are counted, so the
            // network-failure text from the error listener stays up. For example, with the last
            // beacon seen 20 minutes ago and 0 tries, the text switches back to connecting.
            if ((mDisconnectedBeaconTries == 0) && (diff > minutes * 60 * 1000)) {
                showNotification(mTextConnectingBeacon);
            }
        }
        handler.postDelayed(runDelayedJob,60*1000);
    }
    /**
     * Called for every notification on Android O and later; re-creating an existing channel id
     * keeps the importance and sound settings it was first created with.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "flexapp_service";
        String channelName = "FlexApp Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW);
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);
        notificationChannel.setSound(null,null);

        service.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Each non-null intent replaces all configuration fields with its extras, so an absent extra
     * resets its field to null, or to true for show_notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        String action = "";
        if(intent != null) {
            mBluetoothEnabled = checkBluetooth();
            mLocationEnabled = checkLocationServices();
            mToken = intent.getStringExtra("token");
            mActiveCheckins = new ArrayList<ActiveCheckin>();
            try{
                String activeCheckinsString = intent.getStringExtra("active_checkins");
                Log.d(TAG,"active_checkins: "+activeCheckinsString);
                JSONArray activeCheckins = new JSONArray(activeCheckinsString);
                Log.d(TAG, "activeCheckins.length: "+activeCheckins.length());
                for (int i = 0; i < activeCheckins.length(); ++i) {
                    JSONObject activeCheckin = activeCheckins.getJSONObject(i);
                    JSONObject beacon = activeCheckin.getJSONObject("beacon");
                    // Each item needs beacon.uuid, beacon.major, beacon.minor, type and id; the
                    // first missing key throws and ends the loop.
                    mActiveCheckins.add(new ActiveCheckin(beacon.getString("uuid"),beacon.getInt("major"),beacon.getInt("minor"),activeCheckin.getString("type"),activeCheckin.getInt("id")));
                }
            }
            catch(JSONException ex) {
                Log.d(TAG,"onStartCommand > JSONException");
                ex.printStackTrace();
            }



            mCheckingUrl = intent.getStringExtra("checkin_url");
            mShowNotification = intent.getBooleanExtra("show_notification",true);
            mAutoCheckinType = intent.getStringExtra("auto_checkin_type");
            mTextConnectingBeacon = intent.getStringExtra("txt_connecting_beacon");
            mTextConnectedBeacon = intent.getStringExtra("txt_connected_beacon");
            mTextBluetoothTurnedOff = intent.getStringExtra("txt_bluetooth_turned_off");
            mTextLocationTurnedOff = intent.getStringExtra("txt_location_turned_off");
            mTextUnableToConnectNetwork = intent.getStringExtra("txt_unable_to_connect_network");
            mSelectedType = intent.getStringExtra("selected_type");
            action = intent.getStringExtra("action");

            // Only whether a token is present is logged, not the token itself.
            Log.d(TAG,"mToken set: "+(mToken != null));
            Log.d(TAG,"mCheckingUrl: "+mCheckingUrl);
            Log.d(TAG,"mShowNotification: "+mShowNotification);
            Log.d(TAG,"mTextConnectingBeacon: "+mTextConnectingBeacon);
            Log.d(TAG,"mTextConnectedBeacon: "+mTextConnectedBeacon);
            Log.d(TAG,"mTextBluetoothTurnedOff: "+mTextBluetoothTurnedOff);
            Log.d(TAG,"mTextLocationTurnedOff: "+mTextLocationTurnedOff);
            if(mShowNotification) {
                // This runs before the action check, so it also fires on a stop intent, whose
                // branch below then removes it through stopForeground(true).
                showNotification(mTextConnectingBeacon);
            }
        }
        // Any start without ACTION_START_SERVICE tears the service down. This includes a sticky
        // restart, which delivers a null intent, and an intent with no action extra.
        if(intent != null && "ACTION_START_SERVICE".equals(action)) {
            Log.d(TAG,"startForeground");
            startForeground();
        } else {
            Log.d(TAG,"stopForeground");
            // Teardown order: drop the foreground notification, ask the system to stop, stop
            // ranging, cancel the minute job, detach the notifier, then clear the static flag so a
            // later start can run again.
            stopForeground(true);
            stopSelf();
            stopRanging();
            handler.removeCallbacks(runDelayedJob);
            if(mRangeNotifier != null) {
                beaconManager.removeRangeNotifier(mRangeNotifier);
                mRangeNotifier = null;
            }
            isServiceRunning = false;
        }
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above treats as a stop.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients control the service only through start intents.
        return null;
    }

    /**
     * Mirrors the stop branch of onStartCommand, then also stops the Volley queue, unregisters
     * both receivers and unbinds the beacon manager.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        // Cancel the persistent notifications.
        isServiceRunning = false;
        stopForeground(true);
        stopSelf();
        stopRanging();
        handler.removeCallbacks(runDelayedJob);
        if(mRangeNotifier != null) {
            beaconManager.removeRangeNotifier(mRangeNotifier);
            mRangeNotifier = null;
        }
        if(mQueue != null) {
            mQueue.stop();
        }
        this.getApplicationContext().unregisterReceiver(mBtReceiver);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            this.getApplicationContext().unregisterReceiver(mLocationReceiver);
        }
        super.onDestroy();
        // Unbind to the service.
        beaconManager.unbind(this);
    }


    /**
     * Background scans last 10 s with 15 minutes between them, and background mode is set in
     * onCreate. A cycle of 10 s plus 15 min comes to 15 min 10 s, which is within the 16-minute
     * freshness window.
     */
    private void configureBatterySaverMode() {
         // Disables the Android L (API 21+) scanning APIs in the library, so it falls back to the
         // older scanner.
         beaconManager.setAndroidLScanningDisabled(true);
        backgroundPowerSaver = new BackgroundPowerSaver(this.getApplicationContext());
        beaconManager.setBackgroundScanPeriod(1000 * 10);
        beaconManager.setBackgroundBetweenScanPeriod(15 * 60 * 1000);

        if(isRunningSimulator) {
            // The simulated beacons are created right away, so ranging on an emulator produces
            // results without hardware.
            beaconManager.setBeaconSimulator(new TimedBeaconSimulator());
            ((TimedBeaconSimulator) beaconManager.getBeaconSimulator() ).createTimedSimulatedBeacons();
        }
    }

    /**
     * Called by the library after bind; it creates the request queue and the ranging callback, so
     * no check-in can be sent before this runs.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG,"onBeaconServiceConnect");
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mRangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
             Log.i(TAG,"Beacon size:"+beacons.size());
                // Empty results are ignored and do not refresh mLastCheckedBeacon.
                if (beacons.size() > 0) {

                    // Any non-empty scan refreshes the freshness time, even when no beacon matches
                    // an active check-in.
                    mLastCheckedBeacon = new Date();
                    JSONArray jsonBeacons = new JSONArray();
                    JSONObject requestBody = new JSONObject();
                    try {
                        Iterator<Beacon> i = beacons.iterator();
                        ArrayList<Beacon> sortedBeacons = new ArrayList<Beacon>();
                        while (i.hasNext())
                        {
                            sortedBeacons.add(i.next());
                        }
                        // Sorted strongest first, so the JSON array lists beacons in that order;
                        // for example, -60 comes before -75.
                        Collections.sort(sortedBeacons, new SortByRSSI());


                        Iterator<Beacon> it = sortedBeacons.iterator();
                        Log.i(TAG,"sortedBeacons COUNT: "+sortedBeacons.size());

                        while (it.hasNext()) {
                            Beacon b = it.next();
                            Log.i(TAG,"B UUID: "+b.getId1().toString());
                            Log.i(TAG,"B MAJOR: "+b.getId2().toString());
                            Log.i(TAG,"B MINOR: "+b.getId3().toString());
                           Log.i(TAG,"mActiveCheckins COUNT: "+mActiveCheckins.size());
                            for (ActiveCheckin a: mActiveCheckins) {
                                Log.i(TAG,"A UUID: "+a.uuid);
                                Log.i(TAG,"A MAJOR: "+a.major);
                                Log.i(TAG,"A MINOR: "+a.minor);
                                // With "nearest" every ranged beacon matches. The loop still runs
                                // over the active check-ins, so an empty list posts nothing; each
                                // beacon is added once, at its first match.
                                if((b.getId1().toString().equals(a.uuid) && b.getId2().toInt()==a.major && b.getId3().toInt()==a.minor) || "nearest".equals(mAutoCheckinType)) {
                                JSONObject beaconObject = new JSONObject();
                                beaconObject.put("uuid", b.getId1().toString());
                                // Major and minor are sent as strings, while rssi is sent as a
                                // number; rssi holds a single reading and rssi_med repeats it.
                                beaconObject.put("major", b.getId2().toString());
                                beaconObject.put("minor", b.getId3().toString());
                                JSONArray rssiArray = new JSONArray();
                                    rssiArray.put(b.getRssi());
                                    beaconObject.put("rssi",rssiArray);
                                beaconObject.put("rssi_med", b.getRssi());
                                    jsonBeacons.put(beaconObject);
                                    break;
                                }
                            }
                            }


                        // Without a match, no request is made and the notification is left
                        // unchanged.
                        if(jsonBeacons.length() == 0) {
                            Log.i(TAG,"jsonBeacons.length:"+jsonBeacons.length());
                            Log.i(TAG,"ignoring...");
                            return;
                        }
                        requestBody.put("beacons",jsonBeacons);
                        // If mSelectedType is null, org.json's put removes the key, so the body
                        // simply omits it.
                        requestBody.put("selected_type",mSelectedType);
                    } catch(JSONException ex) {
                        Log.i(TAG,"ERROR - JSONEXCEPTION");
                        ex.printStackTrace();
                    }
                    Log.i(TAG,"mCheckingUrl:"+mCheckingUrl);
                    Log.i(TAG,"requestBody:"+(requestBody));
                    // The success listener receives a JSONArray; a POST is queued for every scan
                    // with a match, with no de-duplication between scans.
                    BeaconJsonRequest jsonObjectRequest = new BeaconJsonRequest(Request.Method.POST, mCheckingUrl, requestBody, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.i(TAG,"Response: " + response);
                            if(mShowNotification) {
                                showNotification(mTextConnectedBeacon);
                            }
                            // A success clears the stop flag, restarts the minute countdown and
                            // resets the failure counter.
                            mDisconnectedBeaconKick = false;
                            processJobDelayed(true);
                            mDisconnectedBeaconTries = 0;
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            NetworkResponse response = error.networkResponse;
                            // A 400 stops the service, which leads to onDestroy. Other statuses
                            // that carry a response leave the counter unchanged; only errors with
                            // no network response are counted.
                            if (response != null && response.statusCode == 400) {
                                stopSelf();
                            } else if (response == null){
                                mDisconnectedBeaconTries = mDisconnectedBeaconTries + 1;
                            }
                            // For example, the sixth counted failure makes tries 6, which is more
                            // than 5, so the network text appears; each later failure shows it
                            // again.
                            if(mDisconnectedBeaconTries > 5) {
                                showNotification(mTextUnableToConnectNetwork);
                            }
                            Log.i(TAG,"error response: ");

                        }
                    }) {

                        /** Passing some request headers* */
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json; charset=UTF-8");
                            // The token from the start intent is sent with a "JWT " prefix.
                            headers.put("Authorization", "JWT " + mToken);
                            return headers;
                        }
                        @Override
                        public String getBodyContentType()
                        {
                            // Matches the Content-Type header set above.
                            return "application/json; charset=utf-8";
                        }
                    };
                    mQueue.add(jsonObjectRequest);
                }
            }

        };
        // Registered once per connection; the stop branch and onDestroy remove it and set the
        // field to null.
        beaconManager.addRangeNotifier(mRangeNotifier);
        // Where the scanner is a bound service, a start command before this connection could not
        // start ranging.
        if(isServiceRunning) {
            startRanging();
        }
    }

    /**
     * Uses the region from startForeground, the same one startRanging uses.
     */
    public void stopRanging() {
        Log.d(TAG,"stopRanging");
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A RemoteException is only logged; isServiceRunning stays true even if ranging did not start,
     * and onBeaconServiceConnect starts it once the scanner is connected.
     */
    public void startRanging() {
        Log.d(TAG,"startRanging");
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * RSSI values are negative dBm, so -55 sorts before -80; equal values return 0, and
     * Collections.sort, being stable, keeps their scan order.
     */
    class SortByRSSI implements Comparator<Beacon> {
        // Sorts beacons by descending signal strength

        public int compare(Beacon a, Beacon b)
        {
            int rssiA = a.getRssi();
            int rssiB = b.getRssi();
            if(rssiA == rssiB) {
                return 0;
            }
            else if(rssiA>rssiB) {
                return -1;
            }
            else {
                return 1;
            }
        }
    }

}

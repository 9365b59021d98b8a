/*
 * Drives the add-device flow end to end through the app's real activities. Each test starts from a
 * freshly signed-in main screen, opens the add-device activity through SetupFilterActivity, and
 * walks the QR scanner and the Step1 to Step4 fragments. Robolectric shadows play the phone's
 * hardware: the camera through the barcode processor (scanQr), Wi-Fi scan results and the
 * connected SSID (network, connectTo, pickSsid, joinWifiFromPanel), and DNS-SD discovery and
 * resolution (advertise). The fields main and setup tie the helpers together, so addDevice must
 * run before finishFlow in the same test. Checks read toasts, the nav host's current fragment,
 * EventBus CallbackEvents and the main screen's device grids.
 */
package com.seltedor.opro9home.ui.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adding a device from the main screen against the cloud and device stand-ins, with Robolectric
 * playing the phone's camera, Wi-Fi and DNS-SD.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingJobsTest {
    /**
     * The outlet's name, MAC and PIN reappear in the QR text, the DNS-SD reply and the Step 4
     * check, so they must stay consistent with each other; the PINs have 8 digits, and the QR test
     * shows a 4-digit one being refused.
     */
    private static final String OUTLET = "Cvi-Outlet4a1b27";
    private static final String OUTLET_MAC = "02c0de4a1b27";
    private static final String OUTLET_PIN = "20481736";
    private static final String LIGHT = "Cvi-Lightbulb4a1c58";
    private static final String LIGHT_PIN = "57302914";
    private static final String HOME_WIFI = "HomeNet";

    /**
     * main is set by setUp; setup is the SetupFilterActivity that addDevice opens and that
     * finishFlow later hands a result to.
     */
    private MainActivity main;
    private Activity setup;

    @Before
    public void setUp() throws Exception {
        // devices() starts the device server and sets its system properties once per JVM, so it
        // survives freshInstall, which clears the app's static singletons and the harness's
        // activity stack left by an earlier test.
        AppHarness.devices();
        AppHarness.freshInstall();
        // Camera for the QR scanner and location for Wi-Fi scan results and SSID reads, granted
        // before sign-in opens any screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Mixed bands on purpose: the QR test expects the home list to leave out "Office" at 5180
        // MHz and the device list to show only the "cvi-" network.
        shadowOf(wifi).setScanResults(Arrays.asList(network(HOME_WIFI, 2437), network("cvi-Outlet4a1b27", 2412),
                network("Office", 5180), network("Cafe", 2462)));
        // The phone starts joined to the home network; the search test reads this SSID back from
        // Step 3's field.
        connectTo(HOME_WIFI);
        main = AppHarness.signedIn("Ivy", "secret-123");
    }

    /**
     * Builds a scan entry with a WPA2 capability string, so every listed network looks secured.
     */
    private static ScanResult network(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    /**
     * Replaces the shadow's connection info; called again later to play the user switching
     * networks in the system Wi-Fi panel.
     */
    private static void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * The nav host's primary navigation fragment is the destination on screen; tests compare its
     * class to tell which step is showing.
     */
    private static Fragment current(FragmentActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * The 300 ms settle lets the click's main-looper work and short background work finish before
     * the next check.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHarness.settle(300);
    }

    /**
     * No settle here: the text is only read when a following tap acts on it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The detector's processor receives a QR code in two frames in a row, on a detector thread as
     * on a phone; an exception there fails the test, as it would crash the app.
     */
    private static void scanQr(Fragment scanner, String text) throws Exception {
        // The fragment's private detector is read by reflection, then Detector's own fields are
        // searched by type for the processor the fragment installed; when several match, the last
        // one found is used.
        Field detectorField = ScanQRCodeFragment.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Object detector = detectorField.get(scanner);
        Detector.Processor<Barcode> processor = null;
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        // Only rawValue is set, so the text is all the fragment has to parse.
        Barcode barcode = new Barcode();
        barcode.rawValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        Detector.Processor<Barcode> target = processor;
        // Delivers the same code twice, as consecutive camera frames would; the QR tests then
        // expect a single move to Step 1 or a single error toast.
        Thread frames = new Thread(() -> {
            target.receiveDetections(new Detector.Detections<>(items, null, true));
            target.receiveDetections(new Detector.Detections<>(items, null, true));
        });
        // A one-element array lets the handler, running on the frames thread, hand its exception
        // back to this thread.
        Throwable[] crash = new Throwable[1];
        frames.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        frames.start();
        // waitUntil keeps running the main looper while the thread works, so anything the
        // processor posts to the main thread runs instead of waiting.
        AppHarness.waitUntil(() -> !frames.isAlive(), 10000);
        AppHarness.settle(300);
        if (crash[0] != null) {
            throw new AssertionError("detector thread", crash[0]);
        }
    }

    /** Records, for each destination the add-device screen moves to, whether it moved on the main thread. */
    private static void watchNavigation(FragmentActivity add, List<Boolean> onMain) {
        // The flag is computed on the thread that fires the listener; the recreation test fails if
        // any navigation happened off the main thread.
        Navigation.findNavController(add, R.id.nav_host_fragment).addOnDestinationChangedListener(
                (controller, destination, arguments) -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
    }

    /** Picks an SSID on the scan screen that the Step 1 field opens. */
    private static List<String> pickSsid(FragmentActivity add, int field, String ssid) {
        // Tapping the field opens the scan screen; the broadcast then makes it read the scan
        // results set in setUp.
        tap(add, field);
        add.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHarness.settle(300);
        ListView list = add.findViewById(R.id.list_view_ssid);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((String) list.getAdapter().getItem(i));
        }
        // The SSID must be in the shown list: indexOf would give -1 and getView would not get a
        // valid position.
        int position = shown.indexOf(ssid);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHarness.settle(300);
        return shown;
    }

    /** The phone's DNS-SD finds and resolves a device stand-in on this machine. */
    private static void advertise(Activity activity, String name, String mac, String model) throws Exception {
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
        // Discovery listeners only exist after Scan has been tapped, so the wait doubles as a
        // check that discovery started.
        AppHarness.waitUntil(() -> !nsd.getDiscoveryListeners("_cviot._tcp").isEmpty(), 5000);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_cviot._tcp");
        // Only the first discovery listener hears the service, with just name and type, as a real
        // discovery callback would give.
        nsd.getDiscoveryListeners("_cviot._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        // The resolved address points at the device server on loopback, with its TXT attributes
        // set as key/value pairs.
        resolved.setPort(AppHarness.devices().port());
        resolved.setAttribute("Reference", "st=1");
        resolved.setAttribute("MAC_ADDR", mac);
        resolved.setAttribute("Model", model);
        // Resolve listeners are looked up by the found service, so only those the app registered
        // while handling onServiceFound, before this loop runs, receive the resolution.
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    /** Scans the LAN on Step 3 and binds the found device with the PIN, waiting for the toast or Step 4. */
    private static void scanAndBind(FragmentActivity add, String pin) {
        // Callers do the waiting; this only fills the PIN and taps the grid's first cell, the
        // single device advertised.
        type(add, R.id.etPinCode, pin);
        GridView grid = add.findViewById(R.id.gridViewDevice);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    /** OK on the Wi-Fi dialog opens the system Wi-Fi panel, where the user joins the network. */
    private static void joinWifiFromPanel(FragmentActivity add, String ssid) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK button starts the system Wi-Fi panel for a result; the SSID changes before the
        // result comes back, so the app sees the new network when it handles it.
        AppHarness.settle(300);
        connectTo(ssid);
        // The result is delivered with the exact intent the activity started for result, which is
        // how the shadow matches it to its request code.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHarness.settle(300);
    }

    /** "+" on the main toolbar, then the given entry of SetupFilterActivity. */
    private FragmentActivity addDevice(int entry) {
        // "+" starts SetupFilterActivity with a plain start, while the entry there starts the
        // add-device activity for a result.
        tap(main, R.id.rightImageView);
        setup = AppHarness.open(AppHarness.nextStarted());
        tap(setup, entry);
        FragmentActivity add = (FragmentActivity) AppHarness.open(shadowOf(setup).getNextStartedActivityForResult().intent);
        AppHarness.settle(500);
        return add;
    }

    private void finishFlow(FragmentActivity add) {
        // Finish must end the add-device activity with RESULT_OK; each result is then passed down
        // by hand, and SetupFilterActivity must finish once it receives its own.
        tap(add, R.id.btn_finish);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(setup.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Pops the finished activities off the harness stack and resumes main, as Android would
        // after they close.
        AppHarness.returnTo(main);
    }

    private List<String> gridNames(int gridId) {
        List<String> names = new ArrayList<>();
        GridView grid = main.findViewById(gridId);
        // Returns an empty list while the grid or its adapter is missing, so callers can poll it
        // with waitUntil.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.grid_device_view_text_device_name)).getText().toString());
        }
        return names;
    }

    /**
     * Registered on the default EventBus only around the step under test, so it records just that
     * step's callbacks.
     */
    public static class EventLog {
        public final List<CallbackEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(CallbackEvent event) {
            events.add(event);
        }
    }

    @Test
    public void qrPathSendsTheHomeWifiAndBindsTheDeviceIntoTheTargetRoom() throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_room);
        AppHarness.settle(500);
        // Opens the room editor and adds "Den"; the wait for two entries covers the cloud round
        // trip.
        tap(main, R.id.leftImageView);
        tap(main, R.id.rightImageView);
        type(main, R.id.edit_text_room_add_or_edit, "Den");
        tap(main, R.id.btn_room_add_or_edit);
        ListView rooms = main.findViewById(R.id.homeListView);
        AppHarness.waitUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 2, 10000);
        // Picks the second entry, after the one the list already held, as the room the new device
        // will go into.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        AppHarness.settle(500);

        FragmentActivity add = addDevice(R.id.linearFactory);
        AppHarness.png(add, "add-scan");
        scanQr(current(add), "cvi-Outlet-" + OUTLET_MAC + "-" + OUTLET_PIN);
        assertTrue(current(add) instanceof Step1_Fragment);
        // The PIN field is filled from the QR code's last segment.
        assertEquals(OUTLET_PIN, ((EditText) add.findViewById(R.id.edit_text_pin_code)).getText().toString());
        AppHarness.png(add, "add-step1");

        assertEquals(Arrays.asList(HOME_WIFI, "cvi-Outlet4a1b27", "Cafe"), pickSsid(add, R.id.edit_text_home_wifi, HOME_WIFI));
        assertEquals(Arrays.asList("cvi-Outlet4a1b27"), pickSsid(add, R.id.edit_text_device_ssid, "cvi-Outlet4a1b27"));
        assertEquals("cvi-Outlet4a1b27", ((EditText) add.findViewById(R.id.edit_text_device_ssid)).getText().toString());
        // The first Next has no Wi-Fi password and gets the empty-field toast; the second has a
        // 4-digit PIN and gets the length toast.
        tap(add, R.id.btn_next1);
        assertEquals(add.getString(R.string.text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.edit_text_wifi_password, "home-pass");
        type(add, R.id.edit_text_pin_code, "2048");
        tap(add, R.id.btn_next1);
        assertEquals(add.getString(R.string.text_pincode_length), ShadowToast.getTextOfLatestToast());
        type(add, R.id.edit_text_pin_code, OUTLET_PIN);
        tap(add, R.id.btn_next1);
        assertTrue(current(add) instanceof Step2_Fragment);
        AppHarness.png(add, "add-step2");

        EventLog log = new EventLog();
        EventBus.getDefault().register(log);
        tap(add, R.id.btn_next2);
        // Joining the device's own network makes the app send the home Wi-Fi to the device; the
        // first event must name that call and mention the device's MAC.
        joinWifiFromPanel(add, "cvi-Outlet4a1b27");
        AppHarness.waitUntil(() -> !log.events.isEmpty(), 10000);
        CallbackEvent wifiSent = log.events.get(0);
        assertEquals("Device_deviceEnterNetWork", wifiSent.getTitle());
        assertTrue(wifiSent.getResult(), wifiSent.getResult().contains(OUTLET_MAC));
        // Rejoining the home network moves the flow to Step 3.
        joinWifiFromPanel(add, HOME_WIFI);
        assertTrue(current(add) instanceof Step3_Fragment);
        EventBus.getDefault().unregister(log);
        AppHarness.png(add, "add-step3-start");

        tap(add, R.id.btnS3Scan);
        advertise(add, OUTLET, OUTLET_MAC, "FHH107");
        GridView found = add.findViewById(R.id.gridViewDevice);
        // First the grid must list the one advertised device, then the bind panel must become
        // visible.
        AppHarness.waitUntil(() -> found.getAdapter().getCount() == 1, 5000);
        AppHarness.waitUntil(() -> add.findViewById(R.id.linearS3).getVisibility() == View.VISIBLE, 10000);
        AppHarness.png(add, "add-step3");
        scanAndBind(add, OUTLET_PIN);
        AppHarness.waitUntil(() -> current(add) instanceof Step4_Fragment, 15000);
        // Step 4 shows a name that differs from the advertised one only in its prefix.
        assertEquals("Opro9-Outlet4a1b27", ((TextView) add.findViewById(R.id.text_view_device_name)).getText().toString());
        AppHarness.png(add, "add-step4");

        finishFlow(add);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_room);
        AppHarness.waitUntil(() -> gridNames(R.id.room_gridView).size() == 1, 20000);
        AppHarness.png(main, "room-with-device");
    }

    @Test
    public void aQrCodeInAnotherFormatShowsItsError() throws Exception {
        FragmentActivity add = addDevice(R.id.linearFactory);

        // A URL fails the format check; a code of the right shape with another prefix fails the
        // brand check; either way the scanner stays on screen.
        scanQr(current(add), "https://example.com/not-a-device");
        assertEquals(add.getString(R.string.invalid_qrcode), ShadowToast.getTextOfLatestToast());
        scanQr(current(add), "acme-Outlet-" + OUTLET_MAC + "-" + OUTLET_PIN);
        assertEquals(add.getString(R.string.invalid_brand), ShadowToast.getTextOfLatestToast());
        assertTrue(current(add) instanceof ScanQRCodeFragment);
    }

    @Test
    public void searchPathRefusesAWrongPinAndBindsIntoTheHome() throws Exception {
        // The search entry skips the QR code and Steps 1 and 2, and Step 3 shows the connected
        // SSID.
        FragmentActivity add = addDevice(R.id.linearSearch);
        assertTrue(current(add) instanceof Step3_Fragment);
        assertEquals(HOME_WIFI, ((EditText) add.findViewById(R.id.etNowWifi)).getText().toString());

        tap(add, R.id.btnS3Scan);
        advertise(add, LIGHT, "02c0de4a1c58", "FHH108");
        AppHarness.waitUntil(() -> add.findViewById(R.id.linearS3).getVisibility() == View.VISIBLE, 10000);
        scanAndBind(add, "11111111");
        // A wrong PIN must bring the PIN-error toast and leave the flow on Step 3, where the right
        // PIN can be retried without scanning again.
        AppHarness.waitUntil(() -> add.getString(R.string.text_pincode_error).equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertTrue(current(add) instanceof Step3_Fragment);

        scanAndBind(add, LIGHT_PIN);
        AppHarness.waitUntil(() -> current(add) instanceof Step4_Fragment, 15000);
        finishFlow(add);
        // With no room picked, the device is expected in the home grid.
        AppHarness.waitUntil(() -> gridNames(R.id.home_gridView).size() == 1, 20000);
        AppHarness.png(main, "home-with-device");
    }

    @Test
    public void qrPathHoldsWhenTheScreenIsRecreatedInTheWifiPanel() throws Exception {
        FragmentActivity add = addDevice(R.id.linearFactory);
        // Synchronized because the listener may fire off the main thread, which is exactly what
        // this test checks for.
        List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());
        watchNavigation(add, onMain);
        scanQr(current(add), "cvi-Outlet-" + OUTLET_MAC + "-" + OUTLET_PIN);
        assertTrue(current(add) instanceof Step1_Fragment);
        pickSsid(add, R.id.edit_text_home_wifi, HOME_WIFI);
        type(add, R.id.edit_text_wifi_password, "home-pass");
        tap(add, R.id.btn_next1);
        tap(add, R.id.btn_next2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle(300);
        // The panel intent is captured before recreation, so the result can be delivered to the
        // new activity afterwards.
        Intent panel = shadowOf(add).getNextStartedActivityForResult().intent;

        FragmentActivity again = (FragmentActivity) AppHarness.recreate();
        // The recreated activity has a new nav controller, so it needs its own listener; both
        // write into the same list.
        watchNavigation(again, onMain);
        assertTrue(current(again) instanceof Step2_Fragment);
        EventLog log = new EventLog();
        EventBus.getDefault().register(log);
        connectTo("cvi-Outlet4a1b27");
        shadowOf(again).receiveResult(panel, Activity.RESULT_OK, null);
        AppHarness.waitUntil(() -> !log.events.isEmpty(), 10000);
        EventBus.getDefault().unregister(log);
        // The send-Wi-Fi call must still succeed even though its result reaches an activity
        // recreated after the panel opened.
        assertEquals("onDone", log.events.get(0).getStatus());
        assertTrue(log.events.get(0).getResult(), log.events.get(0).getResult().contains(OUTLET_MAC));

        joinWifiFromPanel(again, HOME_WIFI);
        tap(again, R.id.btnS3Scan);
        advertise(again, OUTLET, OUTLET_MAC, "FHH107");
        AppHarness.waitUntil(() -> again.findViewById(R.id.linearS3).getVisibility() == View.VISIBLE, 10000);
        scanAndBind(again, OUTLET_PIN);
        AppHarness.waitUntil(() -> current(again) instanceof Step4_Fragment, 15000);
        // Passing the list as the message shows which navigations ran off the main thread if this
        // fails.
        assertTrue(onMain.toString(), !onMain.contains(false));
    }
}

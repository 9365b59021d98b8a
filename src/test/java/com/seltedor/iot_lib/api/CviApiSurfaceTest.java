/*
 * Exercises CviAPI calls end to end under Robolectric. Each test starts from a fresh install with
 * devices prepared in setUp, signs in a new account where needed, and blocks on an Answer for each
 * callback. Helpers build action JSON and fetch homes and zones. The tests cover zones, home
 * sharing between two accounts, room and product detail, device lookup through network service
 * discovery, broker refresh and device status, token refresh and forced logout, a scan outliving
 * other requests, and the SDK's test screen driven through view tags.
 */
package com.seltedor.iot_lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.seltedor.iot_lib.UnitTestActivity;
import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.AppHarness.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's public calls that no app screen makes, through CviAPI against the stand-ins, and the
 * SDK's own test screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CviApiSurfaceTest {
    /**
     * Every account made here shares this password, so logIn needs only an email.
     */
    private static final String PASSWORD = "secret-123";
    private Context context;
    private CviAPI api;

    @Before
    public void setUp() throws Exception {
        AppHarness.devices();
        AppHarness.freshInstall();
        context = RuntimeEnvironment.getApplication();
        api = new CviAPI(context);
    }

    /**
     * Creates an account with a fresh email and the shared password, then logs in as it. It
     * returns the email so a test can log back in after switching users.
     */
    private String signIn(String name) throws Exception {
        String email = AppHarness.newEmail();
        AppHarness.account(email, PASSWORD, name);
        logIn(email);
        return email;
    }

    /**
     * Fails the test unless the call is accepted and the reply has status 0.
     */
    private void logIn(String email) {
        Answer login = new Answer();
        assertTrue(api._1_memberLogin(email, PASSWORD, login));
        assertEquals(0, login.await().done.get("status").getAsInt());
    }

    /**
     * Lists the signed-in user's homes with a ten-second timeout and returns the entry at index.
     * After a share is accepted, the shared home sits at index 1.
     */
    private JsonObject home(int index) {
        Answer homes = new Answer();
        assertTrue(api._3_getHomeList(10000, homes));
        return homes.await().done.getAsJsonArray("data").get(index).getAsJsonObject();
    }

    /**
     * Builds {"action": action} and then reads pairs as key, value, key, value. For example,
     * action("edit", "zone_id", "z1") gives {"action":"edit","zone_id":"z1"}. Every value is added
     * as a JSON string, including numbers such as permission. An odd number of pair arguments
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static JsonObject action(String action, String... pairs) {
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        for (int i = 0; i < pairs.length; i += 2) {
            json.addProperty(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /**
     * Returns the "data" array of the home's zone list, waiting up to ten seconds.
     */
    private JsonArray zones(String homeId) {
        Answer list = new Answer();
        assertTrue(api._3_getZoneList(homeId, 10000, list));
        return list.await().done.getAsJsonArray("data");
    }

    /**
     * Sends one zone action, asserts that the call was accepted and returns the done payload.
     */
    private JsonObject zoneCall(JsonObject json) {
        Answer answer = new Answer();
        assertTrue(api._3_setZone(json, 10000, answer));
        return answer.await().done;
    }

    @Test
    public void zonesAreListedCreatedEditedGivenRoomsAndDeleted() throws Exception {
        signIn("Lee");
        JsonObject home = home(0);
        String homeId = home.get("home_id").getAsString();
        String roomId = home.getAsJsonArray("room_ids").get(0).getAsJsonObject().get("room_id").getAsString();
        // For an empty home id, the call returns false straight away, so its Answer is never
        // awaited.
        assertFalse(api._3_getZoneList("", 10000, new Answer()));

        // The zone_id returned by create is the id that every later zone call in this test uses.
        String zoneId = zoneCall(action("create", "home_id", homeId, "display_name", "Ground floor")).get("zone_id").getAsString();
        assertEquals("Ground floor", zones(homeId).get(0).getAsJsonObject().get("display_name").getAsString());
        zoneCall(action("edit", "zone_id", zoneId, "display_name", "Downstairs"));
        zoneCall(action("add_room", "zone_id", zoneId, "target_room_id", roomId));
        JsonObject zone = zones(homeId).get(0).getAsJsonObject();
        assertEquals("Downstairs", zone.get("display_name").getAsString());
        assertEquals(roomId, zone.getAsJsonArray("room_ids").get(0).getAsString());

        // delete_room empties the zone's room list but keeps the zone; only delete removes the
        // zone itself.
        zoneCall(action("delete_room", "zone_id", zoneId, "target_room_id", roomId));
        assertEquals(0, zones(homeId).get(0).getAsJsonObject().getAsJsonArray("room_ids").size());
        zoneCall(action("delete", "home_id", homeId, "zone_id", zoneId));
        assertEquals(0, zones(homeId).size());
    }

    @Test
    public void aHomeIsSharedAcceptedGuardedRejectedAndLeft() throws Exception {
        // This account is created but stays logged out until the owner has invited it.
        String sharerEmail = AppHarness.newEmail();
        AppHarness.account(sharerEmail, PASSWORD, "Sam");
        signIn("Ana");
        // Binding a device into the owner's home gives the sharer a device to try renaming later.
        String deviceId = AppHarness.bind("Cvi-Outlet4a1b27", "20481736");
        String homeId = home(0).get("home_id").getAsString();
        String roomId = home(0).getAsJsonArray("room_ids").get(0).getAsJsonObject().get("room_id").getAsString();

        Answer unknown = new Answer();
        // An invite to an email with no account still ends in a done answer, but that answer
        // carries an "error" field.
        api._1_setOwnerHomeGroup(action("invite", "home_id", homeId, "email", AppHarness.newEmail(), "permission", "1"), unknown);
        assertTrue(unknown.await().done.has("error"));
        Answer invite = new Answer();
        api._1_setOwnerHomeGroup(action("invite", "home_id", homeId, "email", sharerEmail, "permission", "1"), invite);
        assertFalse(invite.await().done.has("error"));
        Answer edit = new Answer();
        // The share is lowered to permission 0 before the sharer accepts it. The room and device
        // edits further down then expect ERR_SERVER_ACCESS_DENY.
        api._1_setOwnerHomeGroup(action("edit", "home_id", homeId, "email", sharerEmail, "permission", "0"), edit);
        assertFalse(edit.await().done.has("error"));
        Answer owners = new Answer();
        assertTrue(api._1_getOwnerHomeGroup(homeId, owners));
        JsonObject share = owners.await().done.getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(sharerEmail, share.get("email").getAsString());
        assertEquals(0, share.get("permission").getAsInt());

        // logout ends the owner's session so that the same api object can log in as the sharer.
        api.logout();
        logIn(sharerEmail);
        Answer offered = new Answer();
        api._1_getSharedHomeGroup(offered);
        String groupId = offered.await().done.getAsJsonArray("data").get(0).getAsJsonObject().get("group_id").getAsString();
        Answer accept = new Answer();
        // Accepts the first offered group by its group_id.
        assertTrue(api._1_setSharedHomeGroup(action("accept", "group_id", groupId), accept));
        assertFalse(accept.await().done.has("error"));
        // The accepted home is listed after the sharer's own home, at index 1.
        assertEquals(homeId, home(1).get("home_id").getAsString());

        Answer guarded = new Answer();
        api._3_setRoom(action("edit", "home_id", homeId, "room_id", roomId, "display_name", "Mine", "room_type", "1"), 10000, guarded);
        assertEquals(CviError.ERR_SERVER_ACCESS_DENY, guarded.await().error);
        Answer renamed = new Answer();
        api._3_setDevice(action("edit", "device_id", deviceId, "display_name", "Mine"), 10000, renamed);
        assertEquals(CviError.ERR_SERVER_ACCESS_DENY, renamed.await().error);

        Answer leave = new Answer();
        // When the sharer sends cancel, the sharer leaves the home, and afterwards only one home
        // is listed.
        api._1_setSharedHomeGroup(action("cancel", "group_id", groupId), leave);
        assertFalse(leave.await().done.has("error"));
        Answer homes = new Answer();
        api._3_getHomeList(10000, homes);
        assertEquals(1, homes.await().done.getAsJsonArray("data").size());
    }

    /**
     * Invites the email with permission "1" and fails if the reply carries an error.
     */
    private void invite(String homeId, String email) {
        Answer invite = new Answer();
        api._1_setOwnerHomeGroup(action("invite", "home_id", homeId, "email", email, "permission", "1"), invite);
        assertFalse(invite.await().done.has("error"));
    }

    @Test
    public void anOfferedShareCanBeRejectedWithAReasonAndCancelledByItsOwner() throws Exception {
        String sharerEmail = AppHarness.newEmail();
        AppHarness.account(sharerEmail, PASSWORD, "Tia");
        String ownerEmail = signIn("Ugo");
        String homeId = home(0).get("home_id").getAsString();
        invite(homeId, sharerEmail);

        api.logout();
        logIn(sharerEmail);
        Answer offered = new Answer();
        api._1_getSharedHomeGroup(offered);
        String groupId = offered.await().done.getAsJsonArray("data").get(0).getAsJsonObject().get("group_id").getAsString();
        Answer reject = new Answer();
        // reject takes an optional reason alongside the group_id.
        api._1_setSharedHomeGroup(action("reject", "group_id", groupId, "reason", "not now"), reject);
        assertFalse(reject.await().done.has("error"));

        api.logout();
        logIn(ownerEmail);
        // The owner invites again after the rejection. A cancel carrying only home_id then
        // withdraws the pending offer, which leaves the owner's share list empty.
        invite(homeId, sharerEmail);
        Answer cancel = new Answer();
        api._1_setOwnerHomeGroup(action("cancel", "home_id", homeId), cancel);
        assertFalse(cancel.await().done.has("error"));
        Answer owners = new Answer();
        api._1_getOwnerHomeGroup(homeId, owners);
        assertEquals(0, owners.await().done.getAsJsonArray("data").size());
    }

    @Test
    public void roomAndProductDetailsComeFromTheCloud() throws Exception {
        signIn("Vic");
        JsonObject room = home(0).getAsJsonArray("room_ids").get(0).getAsJsonObject();
        Answer detail = new Answer();
        // The detail's first data entry must carry the same display_name that the home list gave
        // for that room.
        assertTrue(api._3_getRoomDetail(room.get("room_id").getAsString(), 10000, detail));
        assertEquals(room.get("display_name").getAsString(),
                detail.await().done.getAsJsonArray("data").get(0).getAsJsonObject().get("display_name").getAsString());

        String deviceId = AppHarness.bind("Cvi-Outlet4a1b27", "20481736");
        // An empty device id is refused at once, and the call returns false.
        assertFalse(api._3_getProductDetail("", 10000, new Answer()));
        Answer product = new Answer();
        assertTrue(api._3_getProductDetail(deviceId, 10000, product));
        JsonObject data = product.await().done.getAsJsonObject("data");
        // These product fields are the values reported for the bound outlet.
        assertEquals("109915fb-29a4-4713-8ae0-b544a17a8b1b", data.get("product_model_id").getAsString());
        assertEquals("OT2301000127", data.get("serial").getAsString());
    }

    /**
     * Waits up to five seconds for the SDK to start discovering "_cviot._tcp" services, then
     * reports one found service to the first discovery listener. It then gives every resolve
     * listener for that service a resolved record on 127.0.0.1. The record carries MAC_ADDR, and
     * also Reference when reference is non-null.
     */
    private void advertise(String mac, String reference) throws Exception {
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        AppHarness.waitUntil(() -> nsd.getDiscoveryListeners("_cviot._tcp") != null
                && !nsd.getDiscoveryListeners("_cviot._tcp").isEmpty(), 5000);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Cvi-Outlet4a1b27");
        found.setServiceType("_cviot._tcp");
        nsd.getDiscoveryListeners("_cviot._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Cvi-Outlet4a1b27");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        if (reference != null) {
            resolved.setAttribute("Reference", reference);
        }
        resolved.setAttribute("MAC_ADDR", mac);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    @Test
    public void checkHomeDeviceTimesOutOrFindsTheDeviceByItsMac() throws Exception {
        Answer missing = new Answer();
        // The advertised MAC differs from the one requested here, so the three-second wait ends in
        // ERR_TIMEOUT_TASK and no done payload is set.
        assertTrue(api._2_checkHomeDevice("02c0de4a1c58", "Cvi-Lightbulb4a1c58", 3000, missing));
        advertise("02c0de4a1b27", "st=2");
        assertEquals(CviError.ERR_TIMEOUT_TASK, missing.await().error);
        assertNull(missing.done);

        Answer joined = new Answer();
        assertTrue(api._2_checkHomeDevice("02c0de4a1b27", "Cvi-Outlet4a1b27", 5000, joined));
        advertise("02c0de4a1b27", "st=2");
        assertEquals(0, joined.await().done.get("status").getAsInt());
        // With Reference "st=2" the done answer reports stage "binding". The third check below
        // advertises no Reference and gets "unbind".
        assertEquals("binding", joined.done.get("stage").getAsString());

        AppHarness.settle(5000);
        Answer unreferenced = new Answer();
        assertTrue(api._2_checkHomeDevice("02c0de4a1b27", "Cvi-Outlet4a1b27", 3000, unreferenced));
        advertise("02c0de4a1b27", null);
        assertEquals("unbind", unreferenced.await().done.get("stage").getAsString());

        AppHarness.settle(3000);
        Answer late = new Answer();
        // The timeout is 17 seconds. Idling the main looper for 16 seconds before advertising
        // shows that a device found late, but inside the timeout, still succeeds with no error.
        assertTrue(api._2_checkHomeDevice("02c0de4a1b27", "Cvi-Outlet4a1b27", 17000, late));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        advertise("02c0de4a1b27", "st=2");
        assertEquals(0, late.await().done.get("status").getAsInt());
        assertNull(late.error);
    }

    @Test
    public void brokerStateAndDeviceStatusFollowTheBrokerRefresh() throws Exception {
        signIn("Wes");
        BindingDevice device = new BindingDevice();
        device.setDeviceID(AppHarness.bind("Cvi-Outlet4a1b27", "20481736"));
        device.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");
        // Before any broker refresh, the broker reports not connected and a status request returns
        // false.
        assertFalse(api._3_isBrokerConnected());
        assertFalse(api._3_requestDeviceStatus(device));

        List<BindingDevice> devices = new ArrayList<>();
        devices.add(device);
        Answer refresh = new Answer();
        // Refreshing with the bound device in the list connects the broker, and the done message
        // is "success".
        assertTrue(api._3_reflashHomeBroker(devices, refresh));
        assertEquals("success", refresh.await().done.get("message").getAsString());
        assertTrue(api._3_isBrokerConnected());

        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, because the system recycles the original once handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        };
        // The receiver is registered before the status request, so the broadcast that answers it
        // can't be missed.
        context.registerReceiver(new DeviceStatusReceiver(handler), new IntentFilter(DeviceStatusReceiver.GET_STATUS_ACTION));
        assertTrue(api._3_requestDeviceStatus(device));
        AppHarness.waitUntil(() -> !messages.isEmpty(), 10000);
        // The status arrives with what set to -1, a device_id that is the device id with its
        // dashes removed, and a JSON "data" string that shows the device online.
        assertEquals(-1, messages.get(0).what);
        assertEquals(device.getDeviceID().replace("-", ""), messages.get(0).getData().getString("device_id"));
        assertTrue(messages.get(0).getData().getString("data").contains("\"online\":true"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceWithinTheRefreshWindow() throws Exception {
        signIn("Xia");
        String firstToken = app.cvi.task.CacheStore.getExistingInstance().getAccessToken();
        // Shortens the token lifetime to one second, so each 1.5-second sleep lets the current
        // access token expire.
        AppHarness.cloud().setAccessTokenLifetimeMillis(1000);
        try {
            Thread.sleep(1500);
            Answer refreshed = new Answer();
            assertTrue(api._1_memberInfo(refreshed));
            // The first call after expiry refreshes the token and succeeds, and a different access
            // token is now cached.
            assertEquals("Xia", refreshed.await().done.get("display_name").getAsString());
            assertFalse(firstToken.equals(app.cvi.task.CacheStore.getExistingInstance().getAccessToken()));

            Thread.sleep(1500);
            Answer expired = new Answer();
            // After the second expiry there is no second refresh, and the call ends with the
            // message "Forced logout".
            assertTrue(api._1_memberInfo(expired));
            assertEquals("Forced logout", expired.await().message);
        } finally {
            // Restores a one-hour lifetime so that later tests don't run with tokens expiring
            // after one second.
            AppHarness.cloud().setAccessTokenLifetimeMillis(3600000);
        }
    }

    @Test
    public void aForgotPasswordTheCloudTurnsDownIsNoConnectTimeout() throws Exception {
        String email = AppHarness.newEmail();
        AppHarness.account(email, PASSWORD, "Yan");
        // This app token makes the cloud turn the request down. The expected error is
        // ERR_SERVER_NOT_FIND, not a connection timeout.
        System.setProperty("cviot.app_token", "retired-app-token");
        try {
            Answer reset = new Answer();
            assertTrue(api._1_forgotPassword(email, reset));
            assertEquals(CviError.ERR_SERVER_NOT_FIND, reset.await().error);
        } finally {
            // Clears the override so that later tests use the default app token.
            System.clearProperty("cviot.app_token");
        }
    }

    @Test
    public void aSessionRefreshedElsewhereIsBroadcastAsForcedOut() throws Exception {
        signIn("Zoe");
        // Refreshes the session directly through the REST client with the cached refresh token, so
        // api.refreshToken() then runs against a session refreshed elsewhere. The test passes once
        // a FORCED_OUT_ACTION broadcast appears within ten seconds.
        CviLogic.getRestApi(api).refreshToken(app.cvi.task.CacheStore.getExistingInstance().getRefreshToken());
        assertTrue(api.refreshToken());
        AppHarness.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> DeviceStatusReceiver.FORCED_OUT_ACTION.equals(intent.getAction())), 10000);
    }

    @Test
    public void aScanInFlightOutlivesTheRequestsFinishedBeforeIt() throws Exception {
        signIn("Abe");
        // Four home listings finish before the scan starts, and one more runs while it is in
        // flight. None of them may end the scan early; the scan finishes with its own timeout
        // message after three seconds.
        for (int i = 0; i < 4; i++) {
            home(0);
        }
        Answer scan = new Answer();
        assertTrue(api._2_homeScanDevice(3000, scan));
        home(0);
        assertEquals("Home scan timeout.", scan.await().done.get("message").getAsString());
    }

    @Test
    public void testScreenRunsItsCallsAndLogsTheAnswers() throws Exception {
        Answer register = new Answer();
        // Creates the account that the test screen signs in with before the screen opens; the
        // result is awaited but not checked.
        api._1_memberRegister("Alex", "alex.chen@northwind.example", "YOUR_PASSWORD", "Taiwan", register);
        register.await();
        UnitTestActivity screen = (UnitTestActivity) AppHarness.start(
                new Intent().setClassName(context, UnitTestActivity.class.getName()));
        // The button container is the first child of the ScrollView two levels above the button
        // tagged "登入". The log TextView is the first child of the content root's first child.
        ViewGroup buttons = (ViewGroup) ((ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)
                .findViewWithTag("登入").getParent().getParent()).getChildAt(0);
        TextView log = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

        buttons.findViewWithTag("登入").performClick();
        // Each click waits up to 15 seconds for its line to appear in the log before the next
        // click.
        AppHarness.waitUntil(() -> log.getText().toString().contains("一般登入[onDone]"), 15000);
        buttons.findViewWithTag("家清單").performClick();
        AppHarness.waitUntil(() -> log.getText().toString().contains("All Home[onDone]>>{\"data\""), 15000);
        buttons.findViewWithTag("[家]-房間清單").performClick();
        AppHarness.waitUntil(() -> log.getText().toString().contains("Home/Room清單[onDone]"), 15000);
        // Devices are prepared again before the bind button. The expected log line is a failed
        // binding with "Pin Code Error".
        AppHarness.devices();
        buttons.findViewWithTag("[裝置]綁定").performClick();
        AppHarness.waitUntil(() -> log.getText().toString().contains("綁定裝置[onDone]>>{\"status\":-1,\"message\":\"failed\",\"error_description\":\"Pin Code Error\"}"), 20000);
        // Saves a screenshot of the screen under the name "unit-test-screen".
        AppHarness.png(screen, "unit-test-screen");
        buttons.findViewWithTag("登出").performClick();
        // Waits 300 ms after the logout click, then checks that the shared api no longer reports a
        // session.
        AppHarness.settle(300);
        assertFalse(api.isLogin());
    }
}

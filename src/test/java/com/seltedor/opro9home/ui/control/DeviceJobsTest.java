/*
 * Drives the device jobs end to end through MainActivity: bound devices are shown on the Home grid
 * with their live status, and their device pages, rename, room move, removal and firmware update
 * are exercised through the views. The helpers read the grid by building each adapter view afresh,
 * so every position is read and not only the laid-out rows. A cell name is mapped to its adapter
 * position, and that position is then clicked or long-pressed to open the page. Each test starts
 * with startWith, which binds devices, relaunches the app and waits until every device reads
 * online. Only after that do the helpers below have a grid to read.
 */
package com.seltedor.opro9home.ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.SavedData;
import com.seltedor.opro9home.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices live, after a sign-in with bound devices: their status over the MQTT broker, the device
 * page's controls, rename, move, remove and a firmware update, against the cloud and device
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * MAC address given to AppHarness.devices().setOnline to take the outlet offline and back
     * online.
     */
    private static final String OUTLET_MAC = "02c0de4a1b27";
    /**
     * MAC address whose online flag the light tests switch off and on.
     */
    private static final String LIGHT_MAC = "02c0de4a1c58";
    /**
     * Activity from the latest launch; it is reassigned by startWith, and every view lookup below
     * goes through it.
     */
    private MainActivity main;

    /**
     * The sign-in is done here, but devices are bound per test in startWith.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.devices();
        AppHarness.freshInstall();
        AppHarness.signedIn("Kai", "secret-123");
    }

    /** Binds the devices, starts the app again and waits until the grid shows them online. */
    private void startWith(String... namesAndPins) throws Exception {
        // Arguments come in name and PIN pairs; for example, four arguments bind two devices with
        // i at 0 and 2. An odd count reads past the end at namesAndPins[i + 1] and throws.
        for (int i = 0; i < namesAndPins.length; i += 2) {
            AppHarness.bind(namesAndPins[i], namesAndPins[i + 1]);
        }
        main = (MainActivity) AppHarness.launch();
        // Waits until there is one status per pair and none reads offline, so the grid is fully
        // synced before any cell is used.
        AppHarness.waitUntil(() -> statuses().size() == namesAndPins.length / 2 && !statuses().contains(text(R.string.text_offline)), 20000);
        AppHarness.settle(2000);
    }

    private String text(int id) {
        return main.getString(id);
    }

    private GridView grid() {
        return main.findViewById(R.id.home_gridView);
    }

    /**
     * Yields an empty list while the grid or its adapter is still missing, so the wait in
     * startWith can poll before the Home tab is built.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        GridView grid = grid();
        // Views come from the adapter with no recycled view, so positions outside the visible area
        // are read too.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            statuses.add(((TextView) cell.findViewById(R.id.grid_device_view_text_device_status)).getText().toString());
        }
        return statuses;
    }

    /**
     * Gives back the first position whose name matches exactly; an absent name fails the test with
     * that name instead of returning a position.
     */
    private int cell(String name) {
        GridView grid = grid();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.grid_device_view_text_device_name)).getText().toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not in the grid");
    }

    /**
     * Valid because statuses and cell both walk the same adapter positions in order.
     */
    private String status(String name) {
        return statuses().get(cell(name));
    }

    private void tapCell(String name) {
        int position = cell(name);
        // Passes the position as the row id, which is what an item click on the Home grid supplies
        // here.
        grid().performItemClick(grid().getAdapter().getView(position, null, grid()), position, position);
        AppHarness.settle(300);
    }

    /** Opens the device page with a long press, as on the Home tab, and waits for its state. */
    private DeviceFragment openPage(String name) {
        int position = cell(name);
        // Calls the grid's long-click listener directly instead of sending touches;
        // MainScreenJobsTest covers the real touch path.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getAdapter().getView(position, null, grid()), position, position);
        // Checking the shown name as well as the fragment type keeps a page still open for another
        // device from satisfying the wait.
        AppHarness.waitUntil(() -> current() instanceof DeviceFragment
                && name.equals(((TextView) main.findViewById(R.id.result_device_name)).getText().toString()), 10000);
        // Gives the page time to fill in the state reported for the device before the caller
        // asserts on it.
        AppHarness.settle(1500);
        return (DeviceFragment) current();
    }

    private Fragment current() {
        // The page on top is the NavHost child manager's primary navigation fragment, not a
        // fragment of the activity's own manager.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private CompoundButton toggle(int id) {
        CompoundButton button = main.findViewById(id);
        // The button is pressed only while the click runs, so code that reads isPressed during the
        // change sees it as a touch, and the state is cleared afterwards.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        return button;
    }

    private void slide(DeviceFragment page, int id, int progress) {
        SeekBar bar = main.findViewById(id);
        bar.setProgress(progress);
        // setProgress raises no stop-tracking event, so the page's listener is called by hand, as
        // it would be when a finger lifts.
        page.onStopTrackingTouch(bar);
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void back() {
        // The header's left image works as the back action from the device page.
        main.findViewById(R.id.leftImageView).performClick();
        AppHarness.settle(500);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle(300);
    }

    private void waitForToast(int id) {
        // Compares against the text of the latest toast only, so an earlier toast with the same
        // text also satisfies it.
        AppHarness.waitUntil(() -> text(id).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void gridFollowsOnlineStatusTogglesOnTapAndRemovesAnOfflineDevice() throws Exception {
        startWith("Cvi-Outlet4a1b27", "20481736", "Cvi-Lightbulb4a1c58", "57302914");
        AppHarness.png(main, "devices-online");

        // Tapping an online cell toggles the device, so the Outlet status is expected to turn to
        // On.
        tapCell("Outlet");
        AppHarness.waitUntil(() -> text(R.string.text_on).equals(status("Outlet")), 10000);
        openPage("Outlet");
        assertTrue(((CompoundButton) main.findViewById(R.id.outlet_powerSwitch)).isChecked());
        back();

        // Going offline on the device side must reach the grid without any action in the app.
        AppHarness.devices().setOnline(LIGHT_MAC, false);
        AppHarness.waitUntil(() -> text(R.string.text_offline).equals(status("Light")), 10000);
        AppHarness.png(main, "device-offline");
        // Tapping a cell that reads offline brings up a removal dialog instead of toggling.
        tapCell("Light");
        confirm();
        waitForToast(R.string.text_remove_device_success);
        // After removal only the outlet remains, so the grid drops from two statuses to one.
        AppHarness.waitUntil(() -> statuses().size() == 1, 10000);
        // Puts the light back online, as it was at the start.
        AppHarness.devices().setOnline(LIGHT_MAC, true);
    }

    @Test
    public void lightPanelSendsPowerAndBrightnessAndShowsWhatTheDeviceReports() throws Exception {
        startWith("Cvi-Lightbulb4a1c58", "57302914", "Cvi-Outlet4a1b27", "20481736");
        DeviceFragment page = openPage("Light");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_lightbulb).getVisibility());
        // A freshly bound light starts switched off.
        assertFalse(((CompoundButton) main.findViewById(R.id.light_powerSwitch)).isChecked());

        toggle(R.id.light_powerSwitch);
        slide(page, R.id.seek_bar_brightness, 40);
        AppHarness.settle(1500);
        back();
        // Reopening reads the page again, so the asserted switch and 40 percent come from what the
        // device reported and not from the controls just used.
        openPage("Light");
        assertTrue(((CompoundButton) main.findViewById(R.id.light_powerSwitch)).isChecked());
        assertEquals("40" + text(R.string.symbol_percent), shown(R.id.result_brightness));
        AppHarness.png(main, "light-panel");

        // Taking the other device offline must leave the light's controls enabled.
        AppHarness.devices().setOnline(OUTLET_MAC, false);
        AppHarness.settle(1500);
        assertTrue(main.findViewById(R.id.light_powerSwitch).isEnabled());
        AppHarness.devices().setOnline(OUTLET_MAC, true);

        AppHarness.devices().setOnline(LIGHT_MAC, false);
        // Only the light going offline disables its own switch.
        AppHarness.waitUntil(() -> !main.findViewById(R.id.light_powerSwitch).isEnabled(), 10000);
        AppHarness.devices().setOnline(LIGHT_MAC, true);
        // Both the switch and the brightness bar must come back once the light is online again.
        AppHarness.waitUntil(() -> main.findViewById(R.id.light_powerSwitch).isEnabled()
                && main.findViewById(R.id.seek_bar_brightness).isEnabled(), 10000);
    }

    @Test
    public void airPurifierPanelSendsItsModes() throws Exception {
        startWith("Cvi-AirPurifier4a2d93", "83615027");
        DeviceFragment page = openPage("Air Purifier");
        // The page shows the layout for the device kind, here the air purifier panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_air_purifier).getVisibility());

        toggle(R.id.activeSwitch);
        toggle(R.id.whitelight_powerSwitch);
        main.findViewById(R.id.btn_auto).performClick();
        // Rotation speed is set to progress 2, which the reopened page must show as the medium fan
        // speed text.
        slide(page, R.id.seek_bar_rotation_speed, 2);
        AppHarness.settle(1500);
        back();
        openPage("Air Purifier");
        assertTrue(((CompoundButton) main.findViewById(R.id.activeSwitch)).isChecked());
        assertTrue(((CompoundButton) main.findViewById(R.id.whitelight_powerSwitch)).isChecked());
        // The white light was switched on without any slide, yet the page must show 100 percent
        // for it.
        assertEquals("100" + text(R.string.symbol_percent), shown(R.id.result_white_light_brightnes));
        assertEquals(text(R.string.text_fan_medium_speed), shown(R.id.result_rotation_speed));
        AppHarness.png(main, "air-purifier-panel");
    }

    @Test
    public void controlBoxPanelsSwitchOnAndShowTheirReadings() throws Exception {
        startWith("Cvi-Switch4a3e15", "46172093", "Cvi-LightControlBox4a3f26", "39258406");
        openPage("Switch");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_control_switch).getVisibility());
        // Before it is switched on, the Switch reports a voltage that renders as 0.0.
        assertEquals("0.0", shown(R.id.control_switch_result_voltage));
        toggle(R.id.control_switch_powerSwitch);
        AppHarness.settle(1500);
        back();
        // Back on the grid, switching the Switch on must show On for it while the other box,
        // untouched, still shows Off.
        AppHarness.waitUntil(() -> text(R.string.text_on).equals(status("Switch")), 10000);
        assertEquals(text(R.string.text_off), status("Light Control Box"));

        DeviceFragment page = openPage("Light Control Box");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_control_lightbulb).getVisibility());
        // The light box starts at 0 percent, before its switch is used and its bar set to 60.
        assertEquals("0" + text(R.string.symbol_percent), shown(R.id.control_lightbulb_result_brightness));
        toggle(R.id.control_lightbulb_powerSwitch);
        slide(page, R.id.control_lightbulb_seekbar, 60);
        AppHarness.settle(1500);
        back();
        openPage("Light Control Box");
        assertTrue(((CompoundButton) main.findViewById(R.id.control_lightbulb_powerSwitch)).isChecked());
        assertEquals("60" + text(R.string.symbol_percent), shown(R.id.control_lightbulb_result_brightness));
        AppHarness.png(main, "light-control-box-panel");
    }

    @Test
    public void devicePageRenamesMovesAndRemovesTheDevice() throws Exception {
        startWith("Cvi-Outlet4a1b27", "20481736");
        // Adds a second room straight through the API, so the room picker later lists two entries.
        API.Room_addNewRoom(SavedData.getPhoneDefaultHome().getHomeId(), "Den");
        AppHarness.settle(1000);
        openPage("Outlet");

        main.findViewById(R.id.layout_device_rename).performClick();
        AppHarness.settle(300);
        ((EditText) main.findViewById(R.id.edit_text_device_edit)).setText(" ");
        main.findViewById(R.id.btn_device_edit).performClick();
        assertEquals(text(R.string.text_enter_device_name), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.edit_text_device_edit)).setText("Desk outlet");
        main.findViewById(R.id.btn_device_edit).performClick();
        waitForToast(R.string.text_rename_device_success);
        AppHarness.waitUntil(() -> "Desk outlet".equals(shown(R.id.result_device_name)), 10000);

        main.findViewById(R.id.layout_owned_room).performClick();
        AppHarness.settle(300);
        ListView rooms = main.findViewById(R.id.list_view_change_room);
        // Waits for both rooms, the default one and Den, before choosing position 1.
        AppHarness.waitUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 2, 10000);
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        // Choosing a row must not change how many rooms are listed.
        assertEquals(2, rooms.getCount());
        main.findViewById(R.id.btn_save_change_room).performClick();
        waitForToast(R.string.text_move_device_success);
        AppHarness.waitUntil(() -> "Den".equals(shown(R.id.owned_room)), 10000);

        main.findViewById(R.id.btn_remove_the_device).performClick();
        confirm();
        waitForToast(R.string.text_remove_device_success);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        AppHarness.waitUntil(() -> main.findViewById(R.id.text_home_no_device).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void firmwareUpdateRunsToItsEndAndShowsTheNewVersion() throws Exception {
        startWith("Cvi-Outlet4a1b27", "20481736");
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        AppHarness.settle(300);
        main.findViewById(R.id.text_view_firmware_update).performClick();
        AppHarness.settle(300);
        ListView list = main.findViewById(R.id.list_device_firmware_update);
        // One bound device gives exactly one row in the update list.
        AppHarness.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The start button is enabled only once the device's version has loaded, so the version
        // assertion waits on it.
        AppHarness.waitUntil(() -> main.findViewById(R.id.btn_device_start_update).isEnabled(), 10000);
        assertEquals("1.0.3", shown(R.id.result_update_device_version));

        main.findViewById(R.id.btn_device_start_update).performClick();
        confirm();
        // The progress dialog is the latest dialog once the update is confirmed; its text shows
        // while the update runs.
        AppHarness.waitUntil(() -> text(R.string.tip_updating_firmware).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressText)).getText().toString()), 10000);
        AppHarness.png(main, "firmware-updating");
        waitForToast(R.string.tip_update_firmware_success);

        back();
        // Selecting the row again reloads the version, which must then read 1.0.4.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHarness.waitUntil(() -> "1.0.4".equals(shown(R.id.result_update_device_version)), 10000);
    }
}

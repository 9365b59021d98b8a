/*
 * Exercises MainActivity after a sign-in against AppHarness.cloud: the start-up sync and Home tab,
 * adding, switching, renaming and deleting homes and rooms, and a bound device's sync and page.
 * Navigation is checked through the NavController's current destination and the header title. Both
 * the home list and the room list are read from the homeListView view by polling until an expected
 * name appears. Each add, rename or delete is confirmed by waiting for its success toast before
 * moving on. setUp signs in before every test, so each starts on the Home tab with one home named
 * My Home.
 */
package com.seltedor.opro9home.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.SavedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's jobs after a sign-in, against the cloud stand-in: the start-up sync and the
 * Home tab, the homes, the Room tab and the rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Activity from the sign-in in setUp; aFailedDeviceListStillEndsTheStartUpSync replaces it
     * with a relaunch.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.cloud();
        AppHarness.freshInstall();
        main = AppHarness.signedIn("Gus", "secret-123");
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    private int destination() {
        // Gives the NavController's current destination id, which the tests compare with the menu
        // and navigation ids.
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        AppHarness.settle(300);
    }

    /** Waits for a list on screen to show the given name, and returns the names shown. */
    private List<String> listShows(String name) {
        // The list is rebuilt on every poll, so a stale read from an earlier round never counts.
        List<String> names = new ArrayList<>();
        AppHarness.waitUntil(() -> {
            names.clear();
            // Both the home list and the room list are looked up by this id.
            ListView list = main.findViewById(R.id.homeListView);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                names.add(((TextView) row.findViewById(R.id.displayName)).getText().toString());
            }
            // A null name ends the wait on the first poll, giving a plain read of the current
            // rows.
            return name == null || names.contains(name);
        }, 10000);
        return names;
    }

    private int row(String name) {
        // Each call waits for the name again, so rows are found after the list has reloaded.
        return listShows(name).indexOf(name);
    }

    private void clickRow(String name) {
        ListView list = main.findViewById(R.id.homeListView);
        int position = row(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHarness.settle(300);
    }

    private void editRow(String name) {
        ListView list = main.findViewById(R.id.homeListView);
        // The edit icon is clicked on a freshly built row view for that position, not on the
        // laid-out row.
        list.getAdapter().getView(row(name), null, list).findViewById(R.id.editImageView).performClick();
        AppHarness.settle(300);
    }

    private void save(int field, int button, String name, int toast) {
        ((EditText) main.findViewById(field)).setText(name);
        tap(button);
        // The add or rename counts as done only when its success toast appears.
        AppHarness.waitUntil(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private void confirmDelete(int toast) {
        // The delete button opens a confirmation, and only its positive button deletes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void startUpSyncShowsTheDefaultHomeOnTheHomeTab() throws Exception {
        assertEquals(R.id.navigation_home, destination());
        assertEquals("My Home", title());
        // A new account has no devices, so the Home tab shows its no-device text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_home_no_device).getVisibility());
        assertEquals("My Home", SavedData.getPhoneDefaultHome().getHomeDisplayName());
        AppHarness.png(main, "home-tab");
    }

    @Test
    public void homesAreListedCreatedSwitchedRenamedAndDeleted() throws Exception {
        tap(R.id.leftImageView);
        assertEquals(R.id.navigation_home_list, destination());
        // Before any change the home list holds just My Home.
        assertEquals(1, listShows("My Home").size());

        tap(R.id.rightImageView);
        assertEquals(R.id.navigation_home_edit, destination());
        save(R.id.edit_text_home_add_or_edit, R.id.btn_home_add_or_edit, "Cabin", R.string.text_add_home_success);
        // Saving a new home returns to the list.
        assertEquals(R.id.navigation_home_list, destination());
        listShows("Cabin");
        AppHarness.png(main, "home-list");

        // Clicking a row makes that home the default one and goes back to the Home tab.
        clickRow("Cabin");
        assertEquals(R.id.navigation_home, destination());
        AppHarness.waitUntil(() -> title().equals("Cabin"), 10000);
        assertEquals("Cabin", SavedData.getPhoneDefaultHome().getHomeDisplayName());

        tap(R.id.leftImageView);
        editRow("Cabin");
        // The Cabin editor offers delete, while the My Home editor below hides it, even though
        // Cabin is now the default home.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_home_delete).getVisibility());
        save(R.id.edit_text_home_add_or_edit, R.id.btn_home_add_or_edit, "Lake cabin", R.string.text_rename_home_success);
        // Renaming Cabin leaves My Home listed beside Lake cabin.
        assertTrue(listShows("Lake cabin").contains("My Home"));

        editRow("My Home");
        assertEquals(View.GONE, main.findViewById(R.id.btn_home_delete).getVisibility());
        // Back leaves the My Home editor without saving.
        main.onBackPressed();
        AppHarness.settle(300);

        editRow("Lake cabin");
        tap(R.id.btn_home_delete);
        confirmDelete(R.string.text_delete_home_success);
        AppHarness.waitUntil(() -> !listShows(null).contains("Lake cabin"), 10000);
    }

    @Test
    public void homeNameMustNotBeBlank() {
        tap(R.id.leftImageView);
        tap(R.id.rightImageView);
        ((EditText) main.findViewById(R.id.edit_text_home_add_or_edit)).setText("  ");
        tap(R.id.btn_home_add_or_edit);
        assertEquals(main.getString(R.string.text_enter_home_name), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.navigation_home_edit, destination());
    }

    @Test
    public void roomsAreShownListedCreatedSwitchedRenamedAndDeleted() throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_room);
        AppHarness.settle(500);
        assertEquals(R.id.navigation_room, destination());
        // The Room tab title must match the default room stored after the start-up sync.
        String defaultRoom = SavedData.getPhoneDefaultRoom().getRoomDisplayName();
        AppHarness.waitUntil(() -> title().equals(defaultRoom), 10000);
        AppHarness.png(main, "room-tab");

        tap(R.id.leftImageView);
        assertEquals(R.id.navigation_room_list, destination());
        listShows(defaultRoom);
        tap(R.id.rightImageView);
        save(R.id.edit_text_room_add_or_edit, R.id.btn_room_add_or_edit, "Study", R.string.text_add_room_success);
        listShows("Study");
        AppHarness.png(main, "room-list");

        editRow("Study");
        save(R.id.edit_text_room_add_or_edit, R.id.btn_room_add_or_edit, "Library", R.string.text_rename_room_success);
        // Clicking the renamed room opens it on the Room tab under the new name.
        clickRow("Library");
        assertEquals(R.id.navigation_room, destination());
        AppHarness.waitUntil(() -> title().equals("Library"), 10000);

        tap(R.id.leftImageView);
        editRow("Library");
        tap(R.id.btn_room_delete);
        confirmDelete(R.string.text_delete_room_success);
        AppHarness.waitUntil(() -> !listShows(null).contains("Library"), 10000);
        // Deleting Library still leaves the default room listed.
        assertFalse(listShows(defaultRoom).isEmpty());

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        AppHarness.waitUntil(() -> main.findViewById(R.id.text_home_no_device).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void aBoundDeviceIsSyncedOnEveryResumeAndALongPressOnlyOpensItsPage() throws Exception {
        // The device is bound after the main screen is up, so only a resume can bring it in.
        AppHarness.bind("Cvi-Outlet4a1b27", "20481736");
        for (int resume = 0; resume < 2; resume++) {
            // Clearing toasts makes sure the awaited sync toast comes from this round, not the one
            // before.
            ShadowToast.reset();
            tap(R.id.rightImageView);
            // Opening the activity started by the right icon and then returning to main makes main
            // resume.
            AppHarness.open(AppHarness.nextStarted());
            AppHarness.returnTo(main);
            AppHarness.waitUntil(() -> main.getString(R.string.tip_synchronous_subscription_completed)
                    .equals(ShadowToast.getTextOfLatestToast()), 20000);
        }

        GridView grid = main.findViewById(R.id.home_gridView);
        // Waits for one laid-out cell whose status is no longer the unknown text, so its on or off
        // reading is real.
        AppHarness.waitUntil(() -> grid.getChildCount() == 1 && !main.getString(R.string.text_unknow).equals(((TextView)
                grid.getChildAt(0).findViewById(R.id.grid_device_view_text_device_status)).getText().toString()), 10000);
        boolean on = main.getString(R.string.text_on).equals(((TextView)
                grid.getChildAt(0).findViewById(R.id.grid_device_view_text_device_status)).getText().toString());
        // Real touches need a laid-out child, so its bounds give the point at the cell's centre.
        View cell = grid.getChildAt(0);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the tap and long-press timeouts, plus 100 ms, lets the long press fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.waitUntil(() -> destination() == R.id.navigation_device, 10000);
        AppHarness.settle(1500);
        // The switch must match the status read before the press, so the long press opened the
        // page without toggling the device.
        assertEquals(on, ((CompoundButton) main.findViewById(R.id.outlet_powerSwitch)).isChecked());
    }

    @Test
    public void aFailedDeviceListStillEndsTheStartUpSync() throws Exception {
        // failNext is given the device list request and AppHarness.home("Cabin"), and the launch
        // below must still reach the no-device text.
        AppHarness.cloud().failNext("POST /app/user/device/", AppHarness.home("Cabin"));
        main = (MainActivity) AppHarness.launch();
        AppHarness.waitUntil(() -> main.findViewById(R.id.text_home_no_device).getVisibility() == View.VISIBLE, 10000);
    }
}

/*
 * Scans nearby Wi-Fi networks and lets the user pick one, in a mode given by the "mode" argument:
 * 2.4 GHz home networks, or device access points whose SSID contains "cvi-". onCreateView asks for
 * location permission through the library helper, registers a receiver for scan results, turns
 * Wi-Fi on if needed and starts the first scan with the rescan button disabled. Each results
 * broadcast rebuilds the list and re-enables the button. Picking an item stores the SSID in the
 * shared AddDeviceViewModel as the home or device SSID and returns to the previous screen.
 */
package com.seltedor.opro9home.ui.binding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.seltedor.iot_lib.wifi.WifiScanPermissionsManager;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;

import java.util.List;

public class SsidScanFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private AddDeviceViewModel viewModel;
    private NavController navController;

    private String mode;
    private Button scanButton;
    private TextView modeTitle;
    private ListView listView;
    private WifiManager wifiManager;
    private List<ScanResult> scanResults;
    private SsidAdapter adapter;

    @Override
    public String logTag() {
        return SsidScanFragment.class.getSimpleName();
    }

    /**
     * The button stays disabled from the start of a scan until the receiver has shown its results,
     * so one scan runs at a time from this screen.
     */
    private void setRescanEnabled(boolean enabled) {
        if (enabled) {
            scanButton.setEnabled(true);
        } else {
            scanButton.setEnabled(false);
        }
    }

    private void scanWifi() {

        // Both scanResults and adapter are null until the first broadcast, when the receiver sets
        // them together, so one check covers both.
        if (scanResults != null) {
            scanResults.clear();
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        // The list fills only when the results broadcast arrives; the return value of startScan is
        // not checked.
        wifiManager.startScan();
        Toast.makeText(getActivity(), R.string.text_scaning, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_scan_ssid) {
            scanWifi();
            setRescanEnabled(false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        WifiScanPermissionsManager wifiScanPermissionsManager = new WifiScanPermissionsManager(getActivity());
        wifiScanPermissionsManager.requestLocationAndPermissionsIfNeeded();

        View root = inflater.inflate(R.layout.fragment_binding_scan_ssid, container, false);
        modeTitle = root.findViewById(R.id.ssid_mode_title);
        listView = root.findViewById(R.id.list_view_ssid);
        scanButton = root.findViewById(R.id.btn_scan_ssid);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mode = getArguments().getString("mode");
        }

        // A null mode makes this String switch throw NullPointerException; a value other than the
        // two cases leaves the layout's title.
        switch (mode) {
            case "get_device_ssid":
                modeTitle.setText(R.string.text_unbinding_list);
                break;
            case "get_wifi_ssid":
                modeTitle.setText(R.string.text_wifi);
                break;
        }

        viewModel = ViewModelProviders.of(getActivity()).get(AddDeviceViewModel.class);
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered on the application context, so it must be unregistered on that same context,
        // which onDestroy does.
        getActivity().getApplicationContext().registerReceiver(this.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        setRescanEnabled(false);
        scanWifi();
        listView.setOnItemClickListener(this);
        scanButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getApplicationContext().unregisterReceiver(this.scanReceiver);
    }

    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new adapter is built for every broadcast; resource -1 is never inflated because
            // getView below supplies its own row layout.
            scanResults = wifiManager.getScanResults();
            adapter = new SsidAdapter(getActivity(), -1);
            switch (mode) {
                case "get_wifi_ssid":
                    // only 2.4 GHz networks
                    for (ScanResult scanResult : scanResults) {

                        // Below 2500 MHz keeps the 2.4 GHz band, e.g. 2437 MHz is listed and 5180
                        // MHz is dropped.
                        if (scanResult.frequency < 2500) {
                            adapter.add(scanResult.SSID);
                        }
                    }
                    break;
                case "get_device_ssid":
                    for (ScanResult scanResult : scanResults) {

                        // Case-insensitive, so an SSID such as "CVI-APDDEEFF" at 2412 MHz is
                        // listed.
                        if (scanResult.SSID.toLowerCase().contains("cvi-") && scanResult.frequency < 2500) {
                            adapter.add(scanResult.SSID);
                        }
                    }
                    break;
            }
            listView.setAdapter(adapter);
            setRescanEnabled(true);
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter last set by the receiver, which matches the rows on
        // screen.
        String ssid = adapter.getItem(position);
        switch (mode) {
            case "get_wifi_ssid":
                viewModel.setHomeSSID(ssid);
                break;
            case "get_device_ssid":
                viewModel.setDeviceSSID(ssid);
                break;
        }
        // Returns to the screen that opened this list, which then reads the chosen SSID from the
        // view model.
        navController.popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public class SsidAdapter extends ArrayAdapter<String> {
        public LayoutInflater inflater;

        public SsidAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its text and background are reset below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_ssid, null);
            }

            String ssid = getItem(position);
            RelativeLayout relativeLayout = convertView.findViewById(R.id.root_layout_list_ssid);
            TextView displayName = convertView.findViewById(R.id.list_ssid_display_name);
            displayName.setText(ssid);
            // Rows alternate colour: even positions white, odd positions the warning background.
            if (position % 2 == 0) {
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
            } else {
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_warning_bg));
            }

            return convertView;
        }
    }

}

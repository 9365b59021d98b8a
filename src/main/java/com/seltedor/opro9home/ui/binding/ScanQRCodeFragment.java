/*
 * Reads a QR or Data Matrix code with the back camera, splits it into brand, type, MAC and PIN,
 * stores them in the shared AddDeviceViewModel and opens step 1 of the binding flow. onCreateView
 * sets up navigation and the activity-scoped view model. onResume asks for camera permission or,
 * once it is granted, builds the detector and camera source. surfaceCreated starts the camera on
 * the preview surface, and the detector's processor handles results off the UI thread.
 * onDestroyView releases the camera so the next view builds a new one, and when the camera can't
 * start or permission is refused for good, the screen falls back to step 1.
 */
package com.seltedor.opro9home.ui.binding;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class ScanQRCodeFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback {
    private AddDeviceViewModel viewModel;
    private NavController navController;
    private Toast toast;
    /**
     * Shared by every permission request made here, so onRequestPermissionsResult can recognise
     * the answer whichever path asked.
     */
    private final int cameraPermissionRequestCode = 999;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private SurfaceView surfaceView;
    private Button button;
    private Context context;
    private FragmentActivity activity;

    @Override
    public String logTag() {
        return ScanQRCodeFragment.class.getSimpleName();
    }

    /**
     * Needs onCreateView to have run first, since it uses surfaceView, context and activity;
     * onResume calls it only while cameraSource is null.
     */
    private void initialCameraProcess() {

        barcodeDetector = new BarcodeDetector.Builder(getActivity())
                .setBarcodeFormats(Barcode.DATA_MATRIX | Barcode.QR_CODE)
                .build();
        if (!barcodeDetector.isOperational()) {
            Toast.makeText(getActivity(), "Could not set up the detector!", Toast.LENGTH_SHORT).show();
        }
        // The callback is added before cameraSource is assigned below, but both happen within this
        // one UI-thread call, so the later surfaceCreated sees a built source.
        surfaceView.getHolder().addCallback(this);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first detected code in a frame is used; an empty frame does nothing.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    String rawValue = barcodes.valueAt(0).rawValue;
                    // Guarding on exactly four parts keeps the index reads below within bounds.
                    if (hasFourParts(rawValue)) {
                        // expected format: brand-type-mac-pin
                        String[] splitData = rawValue.split("-");
                        // The brand is matched case-insensitively, but its original casing is what
                        // gets stored and used in the SSID.
                        if (splitData[0].toLowerCase().equals("cvi")) {
                            viewModel.setBrandName(splitData[0]);
                            viewModel.setDeviceType(splitData[1]);
                            viewModel.setMacAddress(splitData[2]);
                            viewModel.setPinCode(splitData[3]);

                            // Device SSID is brand-type followed by the last six MAC characters,
                            // e.g. "CVI-AP-AABBCCDDEEFF-1234" gives suffix start 6 and SSID
                            // "CVI-APDDEEFF"; a MAC shorter than six characters is used whole.
                            int macSuffixStart = 0;
                            if (splitData[2].length() >= 6) {
                                macSuffixStart = splitData[2].length() - 6;
                            }
                            String deviceSsid = String.format("%s-%s%s", splitData[0], splitData[1], splitData[2].substring(macSuffixStart));
                            viewModel.setDeviceSSID(deviceSsid);

                            // The detector calls back on its own thread and keeps firing on later
                            // frames, so step 1 opens on the UI thread, once, from this screen.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (navController.getCurrentDestination().getId() == R.id.navigation_auto_scan) {
                                        navController.navigate(R.id.action_navigation_auto_scan_to_step1_Fragment);
                                    }
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Kept in a field so the detector thread below can cancel the
                                    // toast it asked the UI thread to show.
                                    toast = Toast.makeText(getContext(), R.string.invalid_brand, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                            // Blocks the detector's thread for two seconds, so the same rejected
                            // code is not reported again on every following frame.
                            SystemClock.sleep(2000);
                            if (toast != null) {
                                toast.cancel();
                            }
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                toast = Toast.makeText(getActivity(), R.string.invalid_qrcode, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });

                        SystemClock.sleep(2000);
                        if (toast != null) {
                            toast.cancel();
                        }
                    }
                }
            }
        });
        // Screen height and width are passed to the preview size in that order, e.g. a 1080×2340
        // portrait screen requests 2340×1080.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedFps(35f)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true).build();
    }

    /**
     * True only for exactly four dash-separated parts; String.split drops trailing empty parts, so
     * "a-b-c-" counts 3, while "a--c-d" counts 4 with an empty second part.
     */
    private boolean hasFourParts(String rawValue) {
        if (rawValue.split("-").length == 4) {
            return true;
        }
        return false;
    }

    public static ScanQRCodeFragment newInstance() {
        return new ScanQRCodeFragment();
    }

    @Override
    public void onClick(View view) {
        // Lets the user skip scanning and enter the device details by hand.
        if (view.getId() == R.id.btn_binding_by_step) {
            navController.navigate(R.id.action_navigation_auto_scan_to_step1_Fragment);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Found through the activity's nav host because this fragment's own view doesn't exist
        // yet.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_binding_auto_scan, container, false);
        surfaceView = root.findViewById(R.id.surfaceView);
        activity = getActivity();
        context = getContext();
        button = root.findViewById(R.id.btn_binding_by_step);
        // Scoped to the activity so the later binding steps read the values written by the
        // detector.
        viewModel = new ViewModelProvider(activity).get(AddDeviceViewModel.class);
        viewModel.getLoadingState().setValue(new LoadingState(false));
        button.setOnClickListener(this);

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] is the camera, since CAMERA comes first in every request made here; a
        // cancelled request has no results.
        if (requestCode == cameraPermissionRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
//                初始化
                navController.popBackStack();
                navController.navigate(R.id.navigation_auto_scan);

            } else {
                // No rationale after a refusal means the user chose not to be asked again, so
                // binding goes on by hand; otherwise the screen stays.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    navController.navigate(R.id.action_navigation_auto_scan_to_step1_Fragment);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int hasCameraPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // Above API 28 fine location is asked for too; all requests share the one request code
            // and list CAMERA first.
            if (Build.VERSION.SDK_INT > 28) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, cameraPermissionRequestCode);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION}, cameraPermissionRequestCode);
            }
        } else {
            // The detector and camera source are built once per view and released with it.
            if (cameraSource == null) {
                initialCameraProcess();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cameraSource != null) {
            surfaceView.getHolder().removeCallback(this);
            // Also releases the barcode detector.
            cameraSource.release();
            // Cleared so the next view's onResume builds a new detector and camera source.
            cameraSource = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int hasCameraPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        // Asks again and leaves the camera stopped; the permission result re-creates this screen
        // on success.
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
            return;
        } else {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
                // Without a camera the code is entered by hand, as when camera permission is denied.
                navController.navigate(R.id.action_navigation_auto_scan_to_step1_Fragment);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; the source stays built so a re-created surface can start it
        // again.
        cameraSource.stop();
    }
}

/*
 * Hosts the add-device flow: a navigation host whose fragments form the steps, a toolbar, and a
 * loading overlay driven by AddDeviceViewModel. onCreate builds the view model through its
 * factory, passes in the target room from the launching intent and observes the loading state. It
 * may then jump straight to step 1 or step 3 according to intent extras. Activity results go to
 * every fragment in the activity's own fragment manager, while permission results go only to the
 * first child of the primary navigation fragment.
 */
package com.seltedor.opro9home.ui.binding;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.R;

import java.util.List;

public class AddDeviceActivity extends BaseActivity {
    private RelativeLayout loadingLayout;
    private TextView progressText;
    private ImageView leftImageView;

    private NavController navController;

    private AddDeviceViewModel viewModel;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList){
            fragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate, so the activity is locked to portrait
        // from its first layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        colorStatusBar(this);
        setContentView(R.layout.activity_add_device);

        // This must follow setContentView, because the navigation host with this id comes from
        // that layout.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(getString(R.string.text_add_device));

        loadingLayout = findViewById(R.id.loading_layout);
        progressText = findViewById(R.id.progressText);

        leftImageView = findViewById(R.id.leftImageView);
        leftImageView.setVisibility(View.VISIBLE);
        findViewById(R.id.rightImageView).setVisibility(View.INVISIBLE);

        // sharedApi is inherited from BaseActivity and handed to the repositories the factory
        // builds. ViewModelProvider reuses an existing view model for this activity, so the
        // factory only runs when none is stored yet.
        AddDeviceViewModelFactory viewModelFactory = new AddDeviceViewModelFactory(this, sharedApi);
        viewModel = new ViewModelProvider(this, viewModelFactory).get(AddDeviceViewModel.class);

        // The value is null when the launching intent has no target_room_id extra.
        viewModel.setTargetRoomId(getIntent().getStringExtra("target_room_id"));

        // This observer is tied to this activity's lifecycle, so it is removed when the activity
        // is destroyed. visible must be non-null, because unboxing it here would throw.
        viewModel.getLoadingState().observe(this, new Observer<LoadingState>() {
            @Override
            public void onChanged(LoadingState loadingState) {
                progressText.setText(loadingState.getMessage());
                if (loadingState.getVisible()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                else {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });

        // The two extra checks run independently, so an intent carrying both navigates to step 1
        // and then to step 3.
        if (getIntent().getBooleanExtra("no camera",false)) {
            navController.navigate(R.id.step1_Fragment);
            loadingLayout.setVisibility(View.INVISIBLE);
        }

        if (getIntent().getIntExtra("fragment",0) == 3) {
            Bundle bundle = new Bundle();
            bundle.putInt("jump",1);
            loadingLayout.setVisibility(View.INVISIBLE);
            // Step 3 receives jump = 1 through its arguments bundle.
            navController.navigate(R.id.step3_Fragment,bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This relies on the navigation host being the primary navigation fragment and having at
        // least one child; get(0) throws on an empty list.
        Fragment navHostFragment = getSupportFragmentManager().getPrimaryNavigationFragment();
        List<Fragment> childFragments = navHostFragment.getChildFragmentManager().getFragments();
        Fragment fragment = childFragments.get(0);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void toolbarClickLeft(View view) {
        // popBackStack returns false when there is nothing left to pop, so the toolbar back button
        // closes the activity only from the first destination.
        if (!navController.popBackStack()) {
            finish();
        }
    }

    @Override
    public void toolbarClickRight(View view) {

    }

    @Override
    public String logTag() {
        return AddDeviceActivity.class.getSimpleName();
    }
}

/*
 * Empty view model that adds nothing to ViewModel.
 */
package com.seltedor.opro9home.ui.control;

import androidx.lifecycle.ViewModel;

public class EditDeviceViewModel extends ViewModel {
}

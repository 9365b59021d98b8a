/*
 * Adds a settable PIN code to a BonjourDevice; the PIN stays null until setPinCode is called.
 */
package com.seltedor.opro9home.data.model;

import com.seltedor.iot_lib.api.BonjourDevice;

public class UnboundDevice extends BonjourDevice {
    private String pinCode;

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}

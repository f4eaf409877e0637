// Stand-in for usb-serial-for-android (ProbeTable): maps vendor/product ids to a driver class.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeTable {
    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put(List.of(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return mProducts.get(List.of(device.getVendorId(), device.getProductId()));
    }
}

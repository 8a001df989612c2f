/*
 * Follows one Bluetooth discovery for the print dialog's scan button. When discovery starts, the
 * button is disabled and the progress view is shown. Each found device whose address is not yet
 * listed is appended to the shared device and name lists, the picker is rebuilt and the connect
 * button is enabled. When the scan finishes, progress is hidden, the button is re-enabled and the
 * receiver unregisters itself, so each one lasts one scan.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {

    final BluetoothScanClickListener listener;
    /**
     * Set only when this receiver sees a discovery start; the finish branch checks it.
     */
    boolean started;

    BluetoothDiscoveryReceiver(BluetoothScanClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    started = true;
                    listener.button.setEnabled(false);
                    listener.printListener.activity.progressView.setVisibility(View.VISIBLE);
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices are de-duplicated by address. devices and deviceNames are appended
                    // together so that the same index refers to the same device in both.
                    if (device != null && !listener.printListener.activity.containsDevice(listener.printListener.devices, device.getAddress())) {
                        listener.printListener.activity.connectButton.setEnabled(true);
                        listener.printListener.devices.add(device);
                        // A device without a name is listed under its address.
                        listener.printListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                        // A new adapter is built over the whole name list after each addition.
                        listener.printListener.spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, listener.printListener.deviceNames));
                        if (!listener.printListener.deviceNames.isEmpty()) {
                            // The dropdown height is capped at half the anchor height; for
                            // example, an anchor of 401 px gives 200.5, and the int cast makes it
                            // 200.
                            listener.printListener.spinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) listener.printListener.anchorView.getHeight() / 2.0))
                                    .setScale(2, RoundingMode.HALF_UP).doubleValue());
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // The end of a scan cancelled before this one started is not this scan's end.
                    if (!started) break;
                    listener.printListener.activity.progressView.setVisibility(View.GONE);
                    listener.button.setEnabled(true);
                    listener.printListener.activity.unregisterReceiver(this);
            }
        }
    }
}

/*
 * Starts a fresh Bluetooth scan on each click of the print dialog's scan button. It registers a
 * new BluetoothDiscoveryReceiver for the found, started and finished actions, then restarts
 * discovery on the activity's adapter.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class BluetoothScanClickListener implements View.OnClickListener {

    final PrintDialogShowListener printListener;
    final Button button;

    BluetoothScanClickListener(PrintDialogShowListener printListener, Button button) {
        this.printListener = printListener;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        BroadcastReceiver receiver = new BluetoothDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before any running scan is cancelled, so it also gets that
        // scan's finished event; its started flag makes it ignore that event.
        printListener.activity.registerReceiver(receiver, filter);
        if (printListener.activity.bluetoothHelper.getAdapter().isDiscovering()) {
            printListener.activity.bluetoothHelper.getAdapter().cancelDiscovery();
        }
        // The receiver unregisters itself when this discovery finishes.
        printListener.activity.bluetoothHelper.getAdapter().startDiscovery();
    }
}

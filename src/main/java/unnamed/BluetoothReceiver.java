package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps in preferences whether a Bluetooth device is connected now and whether one has ever
 * connected (a known device). A connection is the "next ride" that ends such a mute.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    public BluetoothReceiver(Context context, boolean fromBootService) {
        // After a boot nothing is connected until the next ACL_CONNECTED.
        if (fromBootService) {
            PrefsStore.put(context, "bluetooth_connected", false);
        }
    }

    public static boolean isConnected(Context context) {
        return PrefsStore.get(context, "bluetooth_connected", false);
    }

    public static boolean isDeviceRegistered(Context context) {
        return PrefsStore.get(context, "bluetooth_device_registered", false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            PrefsStore.put(context, "bluetooth_connected", true);
            PrefsStore.put(context, "bluetooth_device_registered", true);
            OutgoingNotifDisableTimer.checkBluetoothMode();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            PrefsStore.put(context, "bluetooth_connected", false);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            PrefsStore.put(context, "bluetooth_connected", false);
        }
    }
}

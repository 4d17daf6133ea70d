/*
 * Static pass-throughs that forward a broadcast receiver registration to a context wrapper, and a
 * device lookup by address to a Bluetooth adapter.
 */
package android.unity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.IntentFilter;

public class SafeApi {

    public static void registerReceiver(ContextWrapper ctx, BroadcastReceiver receiver, IntentFilter intentFilter) {
        ctx.registerReceiver(receiver, intentFilter);
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        return adapter.getRemoteDevice(address);
    }

}

/*
 * Adapts the platform's GATT callback class to a plain interface. The four overridden events go
 * unchanged to one Callback instance, so code that implements the interface receives connection,
 * discovery, read and notification events without subclassing.
 */
package android.unity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

public class SafeBluetoothGattCallback extends BluetoothGattCallback {
    /**
     * Starts null, and no override checks it, so setCallback must run before the GATT connection
     * can deliver events.
     */
    protected Callback mCallback = null;
    public interface Callback {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status);
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }
    /**
     * Later events go to the newest callback passed here.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mCallback.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mCallback.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mCallback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mCallback.onServicesDiscovered(gatt, status);
    }

}

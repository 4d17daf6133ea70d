/*
 * Drives the Safe helpers the way the game would, under Robolectric, and records each event as a
 * string in mOut. It registers a broadcast receiver, connects a simulated GATT device and feeds it
 * events, pumps USB data through a reader thread, and runs a repeating loop on a HandlerThread.
 * GATT and USB events reach it through the two Callback interfaces it implements. USB chunks pass
 * through mChunks, so the test thread decides when they enter mOut. run() chains every step and
 * prints the log.
 */
package android.unity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part: creates the classes and implements their Callbacks as the game does.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample implements SafeBluetoothGattCallback.Callback, SafeUsbHandler.Callback {
    protected final Application mContext = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter mAdapter = mContext.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Events in arrival order. SafeClassesTest compares this list with its expected lists.
     */
    protected final ArrayList<String> mOut = new ArrayList<>();
    /**
     * Filled by onStreamRead on the reader thread and drained by readUsb. The blocking queue hands
     * chunks across threads and lets readUsb wait with a timeout.
     */
    protected final LinkedBlockingQueue<String> mChunks = new LinkedBlockingQueue<>();

    /** Sends A, B and A again to a receiver of A, and A once more after it is unregistered. */
    void receive() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mOut.add("broadcast " + intent.getAction());
            }
        };
        SafeApi.registerReceiver(mContext, receiver, new IntentFilter("A"));
        mContext.sendBroadcast(new Intent("A"));
        mContext.sendBroadcast(new Intent("B"));
        mContext.sendBroadcast(new Intent("A"));
        // Robolectric delivers broadcasts on the main looper, so nothing reaches onReceive until
        // it is idled. Idling before unregistering lets both A broadcasts in.
        ShadowLooper.idleMainLooper();
        mContext.unregisterReceiver(receiver);
        mContext.sendBroadcast(new Intent("A"));
        // Flushes the last A, so the log shows it was not delivered.
        ShadowLooper.idleMainLooper();
    }

    void connectGatt(BluetoothDevice device) {
        SafeBluetoothGattCallback gattCallback = new SafeBluetoothGattCallback();
        gattCallback.setCallback(this);
        BluetoothGatt gatt = device.connectGatt(mContext, false, gattCallback);
        // Expected to reach onConnectionStateChange as status 0 and state 2.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Expected to report the single service added above, giving services 1 0.
        gatt.discoverServices();
        characteristic.setValue("42");
        // The test expects this read to report 42, the value set just before, with status 0.
        gatt.readCharacteristic(characteristic);
        // No shadow sends a notification: deliver it as the Bluetooth stack does.
        characteristic.setValue("43");
        // Calls the registered SafeBluetoothGattCallback directly, which is expected to reach
        // onCharacteristicChanged with 43.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The bytes are decoded with the platform charset, which returns the ASCII digits set
        // above unchanged.
        mOut.add("changed " + new String(characteristic.getValue()));
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mOut.add("read " + new String(characteristic.getValue()) + " " + status);
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mOut.add("state " + status + " " + newState);
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mOut.add("services " + gatt.getServices().size() + " " + status);
    }

    void readUsb() throws InterruptedException {
        UsbDeviceConnection connection = new UsbDeviceConnection(null);
        UsbRequest request = new UsbRequest();
        request.initialize(connection, null);
        // usb is the Runnable the thread runs. The test expects four-byte chunks here, splitting
        // pingpong into ping and pong.
        SafeUsbHandler usb = new SafeUsbHandler(connection, request, 4);
        usb.setCallback(this);
        Thread thread = new Thread(usb);
        thread.start();
        shadowOf(connection).writeIncomingData("pingpong".getBytes());
        // Each poll waits up to five seconds. On timeout it returns null, so the log reads usb
        // null and the comparison fails.
        mOut.add("usb " + mChunks.poll(5, SECONDS));
        mOut.add("usb " + mChunks.poll(5, SECONDS));
        usb.stop();
        // Wakes the read that waits for the next chunk, so the loop sees stop().
        request.close();
        // The wait is bounded, so a thread that never ends logs usb reading instead of hanging the
        // test.
        thread.join(5000);
        mOut.add(thread.isAlive() ? "usb reading" : "usb stopped");
    }

    public void onStreamRead(ByteBuffer data) {
        // Only the bytes up to position() were filled, so decoding stops there and not at the end
        // of the array.
        mChunks.add(new String(data.array(), 0, data.position()));
    }

    void runLoop() throws InterruptedException {
        HandlerThread thread = new HandlerThread("loop");
        thread.start();
        SafeLoopHandler loop = new SafeLoopHandler(thread.getLooper());
        // Needing three passes shows that the loop calls the posted Runnable repeatedly and not
        // just once.
        CountDownLatch passes = new CountDownLatch(3);
        loop.post(passes::countDown);
        mOut.add(passes.await(5, SECONDS) ? "loop ran" : "loop stuck");
        // Posting again replaces what the running loop calls, and queues a run() that stop() drops.
        CountDownLatch replaced = new CountDownLatch(1);
        loop.post(replaced::countDown);
        mOut.add(replaced.await(5, SECONDS) ? "loop replaced" : "loop kept");
        // stop() comes after the replacement has run, so the queued run() it drops is the one from
        // the second post.
        loop.stop();
        // Posts a probe to the same thread. The probe can run only once the loop no longer
        // occupies the looper.
        mOut.add(isFree(thread) ? "looper free" : "looper busy");
    }

    /**
     * Returns false if the probe has not run within five seconds.
     */
    static boolean isFree(HandlerThread thread) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        thread.getThreadHandler().post(ran::countDown);
        return ran.await(5, SECONDS);
    }

    /**
     * Runs every step in one sequence for running by hand. The events of all steps, plus the
     * device address, pile up in the one mOut.
     */
    @Test
    public void run() throws Exception {
        receive();
        BluetoothDevice device = SafeApi.getRemoteDevice(mAdapter, "00:11:22:33:AA:BB");
        mOut.add("device " + device.getAddress());
        connectGatt(device);
        readUsb();
        runLoop();
        mOut.forEach(System.out::println);
    }
}

/*
 * Checks each helper through UnityExample, which plays the game's side, by comparing the strings
 * its callbacks append to mOut with the expected order. JUnit builds a new test instance, and so a
 * new UnityExample, for every test method, so each list starts empty.
 */
package android.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeClassesTest {
    private final UnityExample mUnity = new UnityExample();

    @Test
    public void receiverGetsMatchingBroadcastsUntilUnregistered() {
        mUnity.receive();
        // A arrives twice before the receiver is unregistered, B does not match the filter, and
        // the last A is sent after unregisterReceiver.
        assertEquals(asList("broadcast A", "broadcast A"), mUnity.mOut);
    }

    @Test
    public void remoteDeviceIsTheAdaptersDeviceForTheAddress() {
        assertEquals("00:11:22:33:AA:BB", SafeApi.getRemoteDevice(mUnity.mAdapter, "00:11:22:33:AA:BB").getAddress());
        assertEquals("66:77:88:99:CC:DD", SafeApi.getRemoteDevice(mUnity.mAdapter, "66:77:88:99:CC:DD").getAddress());
        // An address with only three parts is expected to throw instead of returning a device.
        assertThrows(IllegalArgumentException.class, () -> SafeApi.getRemoteDevice(mUnity.mAdapter, "00:11:22"));
    }

    @Test
    public void gattEventsReachTheCallback() {
        mUnity.connectGatt(SafeApi.getRemoteDevice(mUnity.mAdapter, "00:11:22:33:AA:BB"));
        // 0 and 2 are GATT_SUCCESS and STATE_CONNECTED, then one discovered service with status 0,
        // and the read and the notification carry 42 and 43.
        assertEquals(asList("state 0 2", "services 1 0", "read 42 0", "changed 43"), mUnity.mOut);
    }

    @Test
    public void usbChunksReachTheCallbackInOrderUntilStopped() throws Exception {
        mUnity.readUsb();
        // The eight bytes of pingpong are expected back as two four-byte chunks, and then the
        // reader thread ends.
        assertEquals(asList("usb ping", "usb pong", "usb stopped"), mUnity.mOut);
    }

    @Test
    public void loopRunsUntilStoppedThenFreesTheLooper() throws Exception {
        mUnity.runLoop();
        assertEquals(asList("loop ran", "loop replaced", "looper free"), mUnity.mOut);
    }
}

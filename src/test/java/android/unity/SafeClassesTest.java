package android.unity;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeClassesTest {
    private final UnityExample mUnity = new UnityExample();

    @Test
    public void receiverGetsMatchingBroadcastsUntilUnregistered() {
        mUnity.receive();
        assertEquals(asList("broadcast A", "broadcast A"), mUnity.mOut);
    }

    @Test
    public void remoteDeviceIsTheAdaptersDeviceForTheAddress() {
        assertEquals("00:11:22:33:AA:BB", SafeApi.getRemoteDevice(mUnity.mAdapter, "00:11:22:33:AA:BB").getAddress());
        assertEquals("66:77:88:99:CC:DD", SafeApi.getRemoteDevice(mUnity.mAdapter, "66:77:88:99:CC:DD").getAddress());
        assertThrows(IllegalArgumentException.class, () -> SafeApi.getRemoteDevice(mUnity.mAdapter, "00:11:22"));
    }

    @Test
    public void gattEventsReachTheCallback() {
        mUnity.connectGatt(SafeApi.getRemoteDevice(mUnity.mAdapter, "00:11:22:33:AA:BB"));
        assertEquals(asList("state 0 2", "services 1 0", "read 42 0", "changed 43"), mUnity.mOut);
    }

    @Test
    public void usbChunksReachTheCallbackInOrderUntilStopped() throws Exception {
        mUnity.readUsb();
        assertEquals(asList("usb ping", "usb pong", "usb stopped"), mUnity.mOut);
    }

    @Test
    public void loopRunsUntilStoppedThenFreesTheLooper() throws Exception {
        mUnity.runLoop();
        assertEquals(asList("loop ran", "looper free"), mUnity.mOut);
    }

    @Test
    public void postingAgainReplacesWhatTheLoopRuns() throws Exception {
        HandlerThread thread = new HandlerThread("loop");
        thread.start();
        SafeLoopHandler loop = new SafeLoopHandler(thread.getLooper());
        CountDownLatch first = new CountDownLatch(1);
        loop.post(first::countDown);
        assertTrue(first.await(5, SECONDS));
        // The running loop takes this on its next pass and ends, as does the run() queued here.
        loop.post(loop::stop);
        assertTrue(UnityExample.isFree(thread));
    }
}

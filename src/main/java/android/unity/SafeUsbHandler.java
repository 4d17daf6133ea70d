/*
 * Reads a USB stream in a loop. Each pass queues mRequest into a reused buffer and blocks until
 * the connection reports a completed request. When that request is mRequest, the buffer goes to
 * the callback. stop() bumps the mThreadId generation, which ends the loop after its current pass.
 */
package android.unity;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

public class SafeUsbHandler implements Runnable {
    private final static String TAG = null;

    public interface Callback {
        public void onStreamRead(ByteBuffer data);
    }

    protected Callback mCallback;

    protected int mSize;
    protected ByteBuffer mBuffer;
    protected UsbRequest mRequest;
    protected UsbDeviceConnection mConnection;
    protected volatile int mThreadId;


    public SafeUsbHandler(UsbDeviceConnection connection, UsbRequest request, int size){
        mThreadId = -1;

        mConnection = connection;
        mRequest = request;
        mSize = size;
        mBuffer = ByteBuffer.allocate(mSize);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void run() {
        // Reads until stop() or a later run() changes mThreadId.
        final int tId = ++mThreadId;
        while (tId == mThreadId) {
            if (mRequest.queue(mBuffer, mSize)) {
                // requestWait returns whichever queued request completed, so only a match means
                // mBuffer holds fresh data.
                if (mConnection.requestWait() == mRequest) {
                    if (mCallback != null) {
                        mCallback.onStreamRead(mBuffer);
                    }
                } else {
                    Log.d(TAG, "mConnection.requestWait() returned for a different request (likely a send operation)");
                }
            } else {
                Log.e(TAG, "failed to queue USB request");
            }
            // Resets position and limit for the next queue. The callback must copy any data it
            // keeps, because the same buffer is refilled.
            mBuffer.clear();
        }
    }

    public void stop() {
        ++mThreadId;
    }
}

// Stand-in for an open FTDI D2XX device: a serial line whose far end (the meter behind the
// optical probe) is played by a FarEnd. What the app writes goes to the far end; what the far end
// sends waits in the receive queue until read.
package serial.ftdi.driver;

import java.util.ArrayDeque;
import java.util.Arrays;

public class FtdiDevice {

    /** The far end of the line: gets each written frame and may answer through send. */
    public interface FarEnd {
        void onFrame(byte[] frame, FtdiDevice device);
    }

    final String description;
    private final FarEnd farEnd;
    private final ArrayDeque<Byte> receiveQueue = new ArrayDeque<>();
    private boolean open;
    private boolean receiving = true;

    FtdiDevice(String description, FarEnd farEnd) {
        this.description = description;
        this.farEnd = farEnd;
    }

    synchronized void open() {
        open = true;
    }

    /** The far end sends bytes: they are queued while the device takes them in. */
    public synchronized void send(byte[] bytes) {
        if (!open || !receiving) return;
        for (byte b : bytes) receiveQueue.add(b);
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public boolean setLatencyTimer(byte latency) {
        return open;
    }

    public int write(byte[] data, int length) {
        if (!isOpen()) return -1;
        byte[] frame = Arrays.copyOf(data, length);
        if (farEnd != null) farEnd.onFrame(frame, this);
        return length;
    }

    public boolean setBitMode(byte mask, byte mode) {
        return open;
    }

    public boolean setBaudRate(int baudRate) {
        return open;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    /** Bit 1 empties the receive queue; the transmit side holds nothing. */
    public synchronized boolean purge(byte flags) {
        if ((flags & 1) != 0) receiveQueue.clear();
        return open;
    }

    public synchronized void restartInTask() {
        receiving = true;
    }

    public synchronized void stopInTask() {
        receiving = false;
    }

    public synchronized int getQueueStatus() {
        return receiveQueue.size();
    }

    public synchronized int read(byte[] data, int length) {
        int n = Math.min(Math.min(length, data.length), receiveQueue.size());
        for (int i = 0; i < n; i++) data[i] = receiveQueue.poll();
        return n;
    }

    public synchronized void close() {
        open = false;
        receiveQueue.clear();
    }
}

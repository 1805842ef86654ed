// Stand-in for FTDI's D2XX USB driver manager (not served by any registry; no USB probe here).
// Devices exist only once attach() plugs one in; the far end of each is played by the caller.
package serial.ftdi.driver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FtdiDriverManager {

    public static class DriverException extends Exception {
        public DriverException(String message) {
            super(message);
        }
    }

    public static class DeviceInfo {
        public String description;
    }

    private static FtdiDriverManager instance;
    private static final List<FtdiDevice> devices = new ArrayList<>();

    public static synchronized FtdiDriverManager getInstance(Context context) throws DriverException {
        if (context == null) {
            throw new DriverException("no context");
        }
        if (instance == null) {
            instance = new FtdiDriverManager();
        }
        return instance;
    }

    /** Plugs in a device named description whose far end answers each written frame. */
    public static synchronized FtdiDevice attach(String description, FtdiDevice.FarEnd farEnd) {
        FtdiDevice device = new FtdiDevice(description, farEnd);
        devices.add(device);
        return device;
    }

    /** Unplugs every device. */
    public static synchronized void detach() {
        for (FtdiDevice device : devices) {
            device.close();
        }
        devices.clear();
    }

    public synchronized int countDevices(Context context) {
        return devices.size();
    }

    public synchronized FtdiDevice openByIndex(Context context, int index) {
        if (index < 0 || index >= devices.size()) {
            return null;
        }
        FtdiDevice device = devices.get(index);
        device.open();
        return device;
    }

    public synchronized int getDeviceInfoList(int count, DeviceInfo[] list) {
        int n = Math.min(Math.min(count, list.length), devices.size());
        for (int i = 0; i < n; i++) {
            list[i] = new DeviceInfo();
            list[i].description = devices.get(i).description;
        }
        return n;
    }
}

/*
 * Drives a USB serial probe through the FTDI driver, using only the first attached device. The
 * constructor opens that device and starts a background thread that polls the device's receive
 * queue and appends bytes to a shared 512-byte buffer, locking on the device object. configure
 * must run before isNotReady reports the probe as usable; it sets the line parameters and picks
 * the polling delay from the device description. Callers write with send, check isDataReady and
 * take the reply with readData, which empties the buffer; close stops the thread and releases the
 * device.
 */
package barcelona.develop.android.CalidadSuministro.device;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import serial.ftdi.driver.FtdiDevice;
import serial.ftdi.driver.FtdiDriverManager;

import java.util.Arrays;
import java.util.Objects;

public class FtdiProbe implements SupplyProbe {

	/**
	 * Static, so the driver, the open device and the context are shared by every instance; a new
	 * instance replaces them.
	 */
	public static FtdiDriverManager driver;
	public static FtdiDevice ftDevice = null;
	public FtdiReadThread readThread;
	static Context context;
    /**
     * Reply bytes appended by the read thread at index receivedCount; readData and the start of
     * the read thread zero them.
     */
    byte[] buffer;
	/**
	 * Device descriptions that get the short 20 ms polling delay.
	 */
	public static String bscDeviceName = "BSC11X1 - Optical  Probe";
	public static String kmkDeviceName = "KMK1X6 - Optical  Probe";
	public static String ft232DeviceName = "FT232R USB UART";
    /**
     * -1 until the driver is queried; close resets it to -1 so that the next openStreams queries
     * again.
     */
    public int deviceCount;
    public int receivedCount = 0;
    public int pendingCount = 0;
    public boolean reading = false;
    /**
     * Set only by configure, and cleared whenever openStreams opens the device.
     */
    public boolean configured = false;
    public boolean dataReady;
	private String lastName;
	/**
	 * Milliseconds the thread sleeps before each poll and between reads; it stays 0 until
	 * configure calls updateReadDelay.
	 */
	private int readDelay;

	
	public FtdiProbe(Context ct, FtdiDriverManager driver) {
        context = ct;
        FtdiProbe.driver = driver;
        deviceCount = -1;
        buffer = new byte[512];
        openStreams();
    }

	private void updateReadDelay() {
		// Compares the first device's description with the three known names: a match gives 20 ms,
		// and anything else, including "null", gives 100 ms.
		String deviceName = getDeviceName();
		if((!Objects.equals(deviceName, bscDeviceName)) &&
				(!Objects.equals(deviceName, ft232DeviceName)) &&
				(!Objects.equals(deviceName, kmkDeviceName))) {
			readDelay = 100;
		} else {
			readDelay = 20;
		}
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#openStreams()
	 */
	@Override
	public int openStreams() {
        // Returns the stored count once a device has been found, so repeat calls do nothing.
        // Otherwise it opens device 0 and, if that device is open, starts the read thread once.
        // The count is returned even when opening fails, so a positive result does not mean the
        // device is open.
        if(deviceCount > 0) { return deviceCount; }
        deviceCount = driver.countDevices(context);
        if(deviceCount > 0) {
            ftDevice = driver.openByIndex(context, 0);
            if(ftDevice == null) {
                Toast.makeText(context, "ftDev == null", Toast.LENGTH_SHORT).show();
                return deviceCount;
            }
            configured = false;
            try {
                if(true == ftDevice.isOpen()) {
                    if(reading==false) {
                        reading = true;
                        readThread = new FtdiReadThread();
                        readThread.start();
                    }
                }
                else {
                    Toast.makeText(context, "Need to get permission!", Toast.LENGTH_SHORT).show();
                }
            } catch (NullPointerException ignored) { }
        } else {
            Log.e("j2xx", "DevCount <= 0");
        }
        return deviceCount;
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#send(byte[])
	 */
	@Override
	public int send(byte[] message) {
		// Returns 0 when no device is open or ftDevice is null; otherwise it sets the latency
		// timer to 16 before each write and returns what write reports.
		try {
			if(!ftDevice.isOpen()) {
				Log.e("j2xx", "setEnviarMensage: device not open");
				return 0;
			}
		} catch (NullPointerException ignored) { return 0; }
		ftDevice.setLatencyTimer((byte) 16);
		return ftDevice.write(message, message.length);
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#configure(int, byte, byte, byte, byte)
	 */
	@Override
	public void configure(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
		try {
			if (!ftDevice.isOpen()) {
				Log.e("j2xx", "setConfig: device not open");
				return;
			}
		}catch (NullPointerException ignored) { return; }
       	// Does nothing if no device is open. Otherwise it resets the bit mode, sets the baud rate
       	// as given and normalises the byte arguments; for example configure(9600, 7, 1, 1, 1)
       	// sends 7 data bits, stop code 0, parity 1 and flow setting 256.
       	ftDevice.setBitMode((byte) 0, (byte) 0);
       	ftDevice.setBaudRate(baudRate);

		// Any value other than 7 becomes 8.
		switch (dataBit) {
		case 7:
			dataBit = 7;
			break;
		case 8:
		default:
			dataBit = 8;
			break;
		}

		// 0 selects one stop bit, 2 selects two
		switch(stopBit) {
		case 2:
			stopBit = 2;
			break;
		case 1:
		default:
			stopBit = 0;
			break;
		}

		// 0 none, 1 odd, 2 even
		switch(parity) {
		case 0:
			parity = 0;
			break;
		case 1:
			parity = 1;
			break;
		case 2:
		default:
			parity = 2;
			break;
		}
		ftDevice.setDataCharacteristics(dataBit, stopBit, parity);


		// 0 none, 256 RTS/CTS, 512 DTR/DSR, 1024 XON/XOFF
		short flowCtrlSetting;
		switch (flowControl) {
		case 0:
		default:
			flowCtrlSetting = 0;
			break;
		case 1:
			flowCtrlSetting = 256;
			break;
		case 2:
			flowCtrlSetting = 512;
			break;
		case 3:
			flowCtrlSetting = 1024;
			break;
		}
		ftDevice.setFlowControl(flowCtrlSetting, (byte) 0x0b, (byte) 0x0d);
       	// Setting configured and the delay last means isNotReady turns false only after every
       	// setting has been sent.
       	configured = true;
		updateReadDelay();
	}		
	
	
	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#setListening(boolean)
	 */
	@Override
	public void setListening(boolean isActive) {
		// Starting purges the device and restarts the driver's input task; stopping halts that
		// task. Neither branch touches the read thread or the reply buffer.
		try {
			if (isActive) {
				ftDevice.purge((byte) 2);
				ftDevice.restartInTask();
			} else {
				ftDevice.stopInTask();
			}
		} catch (NullPointerException ignored) { }
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#isNotReady()
	 */
	@Override
	public boolean isNotReady() {
		// True until a device object exists, configure has run and a device has been counted.
		return (null == ftDevice) || !configured || (deviceCount <= 0);
	}
	
	
	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#getDeviceName()
	 */
	@Override
	public String getDeviceName()	{
		// Queries the driver's info list on every call and returns the first entry's description,
		// or the text "null" when no device is counted or the entry has no description.
		if(deviceCount > 0) {
			FtdiDriverManager.DeviceInfo[] devInfoList = 
					new FtdiDriverManager.DeviceInfo[deviceCount];
			driver.getDeviceInfoList(deviceCount, devInfoList);
			if (devInfoList[0].description ==null ) lastName = "null"; else
				lastName = ""+ devInfoList[0].description;
		}
		else {
			lastName = "null";
		}
		return lastName;
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#readData()
	 */
	@Override
	public byte[] readData() {
		// Taken under the read thread's lock, so no copy lands between the copy and the reset.
		synchronized (ftDevice) {
			// All 512 bytes are returned, zeros after the reply included; resetting the count
			// makes the thread refill from index 0.
			byte rsp[] = Arrays.copyOf(buffer, buffer.length);
			clearBuffer();
			dataReady = false;
			receivedCount = 0;
			return rsp;
		}
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#close()
	 */
	@Override
	public void close() {
		// Clears the count and the loop flag, waits 50 ms for the thread to leave its loop, then
		// closes the device under the same lock so that a read in progress finishes first.
		deviceCount = -1;
		reading = false;

		try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
		if(ftDevice!=null) {
			synchronized (ftDevice) {
				try {
					if (true == ftDevice.isOpen()) {
						ftDevice.close();
					}
				}catch (NullPointerException ignored) { }
			}
		}
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#isDataReady()
	 */
	@Override
	public boolean isDataReady() {
		return dataReady;
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#stopReceiving()
	 */
	@Override
	public void stopReceiving() {
		reading = false;
	}

	/**
	 * Runs until reading is cleared, sleeping readDelay between polls; each poll drains the driver
	 * queue while holding the device lock.
	 */
	private class FtdiReadThread extends Thread {
		FtdiReadThread() {
			this.setPriority(MIN_PRIORITY);
		}

		public void run() {
			byte[] readBuffer = new byte[512];
            clearBuffer();
            while(true == reading) {
				try {Thread.sleep(readDelay);} catch (InterruptedException ignored) { }
				synchronized (ftDevice) {
					pendingCount = ftDevice.getQueueStatus();
					// receivedCount is not reset when the thread starts, so new bytes append after
					// earlier ones until readData resets it. Example: with 100 bytes held and 450
					// queued, 450 are read, 412 are copied, the count reaches 512 and dataReady is
					// set.
					while(pendingCount > 0 && receivedCount < 512) {
						if (pendingCount > 512) pendingCount = 512;
						ftDevice.read(readBuffer, pendingCount);
						int i = 0;
						while (i < pendingCount && receivedCount < 512) {
							buffer[receivedCount] = readBuffer[i];
							++i;
							++receivedCount;
						}
						try {Thread.sleep(readDelay);} catch (InterruptedException ignored) { }
						pendingCount = ftDevice.getQueueStatus();
						if (pendingCount == 0) {
							dataReady = true; // No more bytes left on device queue
						}
						if (receivedCount >= 512) {
							dataReady = true; // Received maximum byte count
						}
					}
				}
			}
		}
	}

    public void clearBuffer() {
        Arrays.fill(buffer, (byte) 0);
    }

}

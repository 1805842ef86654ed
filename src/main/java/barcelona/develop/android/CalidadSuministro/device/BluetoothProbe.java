/*
 * Talks to a paired Bluetooth serial probe over an RFCOMM socket, choosing the device by its name
 * prefix. The constructor waits for the adapter, scans bonded devices to create a socket, and then
 * connects it; openStreams or isNotReady then fetch the socket streams. Every command goes through
 * sendCommand, which starts a background reader, writes, waits and stops the reader, leaving the
 * reply in receiveBuffer with responseReady set. Callers take the reply with sendAndRead, or with
 * readData, which also clears the buffer. The static deviceName selects which of two command
 * formats configure, getSettings and getBatteryVoltage use.
 */
package barcelona.develop.android.CalidadSuministro.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class BluetoothProbe implements  SupplyProbe {
	
	/**
	 * Reader started by setListening(true) and joined by setListening(false); a new thread is
	 * created for each command.
	 */
	public BluetoothReadThread readThread;
	private OutputStream outStream;
	private InputStream inStream;
	/**
	 * Reply area of 512 bytes, filled from index 0 by the reader; readData and each new reader run
	 * zero it.
	 */
	public byte[] receiveBuffer;
	/**
	 * Static, so it is shared by all instances; each constructor resets it to null before
	 * discovery.
	 */
	public static String deviceName;
	public BluetoothAdapter adapter;
	public BluetoothSocket socket;
	private BluetoothDevice device;
	/**
	 * True once discovery has created a socket for a matching device, not once that socket is
	 * connected.
	 */
	public boolean connected;
	/**
	 * True after socket.connect succeeds in reconnect, or after isNotReady finds both streams
	 * present; openStreams only fetches streams while this is true.
	 */
	public boolean streamsReady;
	/**
	 * Stop flag polled by the reader thread every 50 ms; clearing it ends the reader loop.
	 */
	public volatile boolean reading = false;
	/**
	 * Set by the reader when a read leaves no bytes pending or when the buffer fills.
	 */
	public boolean responseReady;
	/**
	 * Next write index into receiveBuffer; reset to 0 at each reader start and by readData.
	 */
	public int receivedCount = 0;
	public int pendingCount = 0;
	public byte[] lastSent;

	/**
	 * Order matters: discovery must create the socket and set connected before reconnect can
	 * connect it. If the adapter never turns on, discovery returns early and reconnect does
	 * nothing.
	 */
	public BluetoothProbe() {
        receiveBuffer = new byte[512];
		deviceName = null;
		socket = null;
		device = null;
		connected = false;
		streamsReady = false;
		adapter = BluetoothAdapter.getDefaultAdapter();
		discoverDevices();
		reconnect();
	}

	/**
	 * Polls six times, 300 ms apart, so it gives up after about 1.8 s. Interruptions
	 * are ignored.
	 */
	private boolean waitForAdapter() {
		// Returns true as soon as the adapter reports enabled, and false after the last poll.
		int polls = 0;
		do {
			if(adapter.isEnabled()) {
				return true;
			}
			else {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {  /* Nothing */ }
				++polls;
			}
		} while(polls <= 5);
		return false;
	}
	
	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#openStreams()
	 */
	@Override
	public int openStreams()	{
		OutputStream tmpOut = null;
		InputStream tmpIn = null;
		// Returns 1 when both streams are present and 0 otherwise. Streams are fetched again only
		// while streamsReady is true; if fetching throws, 0 is returned. When streamsReady is
		// false, streams fetched earlier still count and 1 is returned.
		int cont = 1;
		if(streamsReady) {
			try {
				tmpOut = socket.getOutputStream();
				tmpIn = socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				cont = 0;
			}
			outStream = tmpOut;
			inStream = tmpIn;
		}
		if((outStream!=null) && (inStream!=null)) {
			return cont;
		}
		else {
			return 0;
		}
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#send(byte[])
	 */
	@Override
	public int send(byte[] message) {
		// Returns 0 when the socket is not connected, 1 after the write and flush, and -1 if
		// writing throws; lastSent keeps the message even when the write fails.
		if (!socket.isConnected()) {
			Log.e("bluetooth", "setEnviarMensage: device not open");
			return 0;
		}
		lastSent = message;
		try {
			outStream.write(message);
			outStream.flush();
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#configure(int, byte, byte, byte, byte)
	 */
	@Override
	public void configure(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
		if (outStream == null) {
			Log.e("bluetooth", "setConfig: device not open");
			return;
		}
		byte buf[] = null;
		// The device name picks the frame format; any other name sends nothing.
		switch(deviceName) {
			case "TesPro":
				// Temporary array used only to hold the parity byte at index 14 until the full
				// frame is built.
				buf = new byte[22];
				switch (parity){
					case 0:
						buf[14] = 78; //none
						break;
					case 1:
						buf[14] = 79; //odd
						break;
					case 2:
						buf[14] = 69; //even
						break;
					default:
						buf[14] = 69;
						break;
				}

				// Each frame holds fixed bytes with the baud digits in the middle and the parity
				// byte copied from buf[14]. For the five-digit rates 19200 and 38400 the parity
				// byte moves to index 15. dataBit, stopBit and flowControl are used by neither
				// device branch.
				switch (baudRate){
					case 1200:
						buf = new byte[] {66, 97, 117, 100, 84, 114, 97, 110, 44, 49, 50, 48, 48, 44, buf[14], 44, 56, 44, 48, 13, 10, 0};
						break;
					case 4800:
						buf = new byte[] {66, 97, 117, 100, 84, 114, 97, 110, 44, 52, 56, 48, 48, 44, buf[14], 44, 56, 44, 48, 13, 10, 0};
						break;
					case 9600:
						buf = new byte[] {66, 97, 117, 100, 84, 114, 97, 110, 44, 57, 54, 48, 48, 44, buf[14], 44, 56, 44, 48, 13, 10, 0};
						break;
					case 19200:
						buf = new byte[] {66, 97, 117, 100, 84, 114, 97, 110, 44, 49, 57, 50, 48, 48, 44, buf[14], 44, 56, 44, 48, 13, 10, 0};
						break;
					case 38400:
						buf = new byte[] {66, 97, 117, 100, 84, 114, 97, 110, 44, 51, 56, 52, 48, 48, 44, buf[14], 44, 56, 44, 48, 13, 10, 0};
						break;
					default: //9600
						buf = new byte[] {66, 97, 117, 100, 84, 114, 97, 110, 44, 57, 54, 48, 48, 44, buf[14], 44, 56, 44, 48, 13, 10, 0};
						break;
				}

				sendCommand(buf);
				break;
			case "REDZ KMK119":
				// Uses the 12-byte frame from buildCommand and sends it twice, reusing the same
				// array: first index 10 holds the baud code, then it is overwritten with the
				// parity code. Example: 4800 baud with parity 1 sends 52 and then 67.
				buf = buildCommand((byte)0xFF);

				switch (baudRate) {
					case 300:
						buf[10] = 48;
						break;
					case 1200:
						buf[10] = 50;
						break;
					case 4800:
						buf[10] = 52;
						break;
					case 9600:
						buf[10] = 53;
						break;
					case 19200:
						buf[10] = 54;
						break;
					// Unknown rates fall back to the code used for 9600.
					default:
						buf[10] = 53;
						break;
				}

				sendCommand(buf);

				switch (parity) {
					case 0:
						buf[10] = 65; //None
						break;
					case 1:
						buf[10] = 67; //Odd
						break;
					case 2:
						buf[10] = 66; //Even
						break;
					default:
						buf[10] = 66; //Even
						break;
				}

				sendCommand(buf);
				break;
		}
	}

	/**
	 * Returns a new 12-byte frame on each call, with the given command byte at index 10 between
	 * fixed header and trailer bytes; callers patch index 10 directly.
	 */
	public byte[] buildCommand(byte command) {
		byte[] buf = new byte[]{-2, -2, 66, 76, 85, 69, 48, 56, 78, 49, command, -1};
		return buf;
	}

	/**
	 * Runs one request and reply cycle: starts a fresh reader, which clears receiveBuffer, and
	 * waits 50 ms so it is polling before the write. It sends, gives the device 300 ms to answer
	 * only if the send succeeded, then stops and joins the reader.
	 */
	public void sendCommand(byte buf[]) {
		setListening(true);
		try { Thread.sleep(50); } catch (InterruptedException ignored) { } //Wait
		if (send(buf) > 0) {
			try { Thread.sleep(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } //Wait
		}
		setListening(false);
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#setListening(boolean)
	 */
	@Override
	public void setListening(boolean isActive) {
		// Only one reader runs at a time. Stopping clears the flag, waits 50 ms and joins the
		// thread.
		if(isActive) {
			if(reading==false) {
				reading = true;
		    	readThread = new BluetoothReadThread();
		    	readThread.start();
			}
		}
		else {
			reading = false;
			SystemClock.sleep(50);
			try { if (readThread != null) readThread.join(); } catch (InterruptedException ignored) { }
		}
	}

	/**
	 * Polls the input stream every 50 ms while reading is true. Each burst copies bytes into
	 * receiveBuffer, pausing 100 ms between reads so a reply split over several packets gathers in
	 * one buffer.
	 */
	public class BluetoothReadThread extends Thread {
		BluetoothReadThread() {
			this.setPriority(MIN_PRIORITY);
		}
		private final static int READ_BUFFER_SIZE = 512;
		
		public void run() {
			// Each run starts from an empty buffer and a cleared flag, so only the reply to the
			// current command is kept.
			responseReady = false;
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			clearBuffer();
			receivedCount = 0;
			
			while(true == reading) {
				SystemClock.sleep(50);
				try {
					pendingCount = inStream.available();
					while (pendingCount > 0 && receivedCount < receiveBuffer.length) {
						if (pendingCount > READ_BUFFER_SIZE) {
							pendingCount = READ_BUFFER_SIZE;
						}
						int read = inStream.read(buffer);
						// Bytes beyond 512 in total are dropped. Example: with 400 bytes held and
						// a read returning 200, 112 are copied, the count reaches 512,
						// responseReady is set and the inner loop ends.
						for (int i = 0; i < read && receivedCount < receiveBuffer.length; i++) {
							receiveBuffer[receivedCount] = buffer[i];
							receivedCount++;
						}
						SystemClock.sleep(100);
						pendingCount = inStream.available();
						// A reply counts as complete only when available() reports 0 after the 100
						// ms pause.
						if ((pendingCount == 0)) {
							responseReady = true;
						}
						if (receivedCount >= receiveBuffer.length) {
							responseReady = true;
						}
					}
				} catch (IOException e) {
					// Read errors are printed, and polling continues while reading stays true.
					e.printStackTrace();
				}
			}
			reading = false;
		}
	}
	
	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#isNotReady()
	 */
	@Override
	public boolean isNotReady() {
		// Returns true only when streams are missing and openStreams cannot get them; when both
		// exist, it marks the probe connected with its streams ready.
		if((outStream==null) || (inStream==null)) {
			if(0==openStreams()) {
				return true;
			}
		}
		else {
			connected = true;
			streamsReady = true;
		}
		return false;
	}
	
	
	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#getDeviceName()
	 */
	@Override
	public String getDeviceName()	{
		return deviceName;
	}

	/**
	 * After sendCommand has stopped the reader, waits 300 ms more, then decodes the whole 512-byte
	 * buffer as UTF-8, trailing zeros included, or returns a fixed text when no reply was flagged.
	 * The buffer is not cleared here; the next reader run clears it.
	 */
	public String sendAndRead(byte[] buf) {
		String mensaje;
		sendCommand(buf);
		try { Thread.sleep(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } //Wait
		if (responseReady) {
			try {
				mensaje = new String(receiveBuffer, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mensaje = " ";
			}
		} else {
			mensaje = "Sin respuesta";
		}
		return mensaje;
	}
	
	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#readData()
	 */
	@Override
	public byte[] readData() {
		// Returns a copy of all 512 bytes and then resets the buffer, flag and count, so a second
		// call returns zeros until new data arrives.
		byte rsp[] = Arrays.copyOf(receiveBuffer, receiveBuffer.length);
		clearBuffer();
		responseReady = false;
		receivedCount = 0;
		return rsp;
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#close()
	 */
	@Override
	public void close() {
		// Streams and socket close in that order; if any close throws, the flags are left
		// unchanged. The adapter is disabled in every case, even without a socket.
		if(socket!=null) {
			try {
				if (inStream != null) inStream.close();
				if (outStream != null) outStream.close();
				socket.close();
				reading = false;
				connected = false;
			} catch (Exception e) { }
		}
		adapter.disable();
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#isDataReady()
	 */
	@Override
	public boolean isDataReady()	{
		return responseReady;
	}

	/* (non-Javadoc)
	 * @see barcelona.develop.android.CalidadSuministro.device.SupplyProbe#stopReceiving()
	 */
	@Override
	public void stopReceiving() {
		// Only signals the reader; unlike setListening(false), it does not wait for the reader to
		// end.
		reading = false;
	}

	public void reconnect() {
		// Connects only a socket that discovery created and that is not yet connected; a failed
		// connect is swallowed and streamsReady stays false, so this can be called again.
		if(connected && !streamsReady) {
			if (this.socket != null) {
				boolean fallo = true;
				try {
					socket.connect();
					fallo = false;
				} catch (IOException e) { }
				if ((this.socket != null) && !fallo) { streamsReady = true; }
			}
		}
	}

	public String getDeviceType() {
		// Maps the platform device type constant to a label; the unknown label ends with a space.
		switch (device.getType()) {
		case BluetoothDevice.DEVICE_TYPE_CLASSIC:
    		return "DEVICE_TYPE_CLASSIC";
		case BluetoothDevice.DEVICE_TYPE_LE:
			return "DEVICE_TYPE_LE";
		case BluetoothDevice.DEVICE_TYPE_DUAL:
			return "DEVICE_TYPE_DUAL";
		default:
			return "DEVICE_TYPE_UNKNOWN ";
		}
	}

	public String getSettings() {
		byte[] buf = null;
		// String.valueOf turns a null deviceName into the text "null", which falls to the default
		// case instead of throwing. TesPro has no settings query; REDZ sends command 0xA0 and
		// returns the reply text.
		switch(String.valueOf(deviceName)) {
			case "TesPro":
				return "No configurado";
			case "REDZ KMK119":
				buf = buildCommand((byte)0xA0);
				return sendAndRead(buf);
			default:
				return "No disponible";
		}
	}

	public String getAddress() {
		return device.getAddress();
	}

	public String getBluetoothName() {
		return device.getName();
	}

	public String getServiceUuid() {
		
		// Takes the first service UUID the device reports, the same one discovery used to create
		// the socket.
		return device.getUuids()[0].getUuid().toString();
	}

	public String getBatteryVoltage() {
		byte[] buf = null;
		// Each device sends its own request, a fixed byte frame for TesPro and command 0xA1 for
		// REDZ, through sendAndRead.
		switch(String.valueOf(deviceName)) {
			case "TesPro":
				buf = new byte[] {71, 101, 116, 66, 97, 116, 116, 101, 114, 121, 86, 111,
						108, 116, 13, 10};
				return sendAndRead(buf);
			case "REDZ KMK119":
				buf = buildCommand((byte)0xA1);
				return sendAndRead(buf);
			default:
				return "No disponible";
		}
	}

	public void clearBuffer() {
		Arrays.fill(receiveBuffer, (byte) 0);
	}

	/**
	 * Returns without scanning when the adapter stays off or a device was already chosen. Each
	 * bonded device is checked against two name prefixes, and a match creates an RFCOMM socket on
	 * its first service UUID.
	 */
	public void discoverDevices() {
		List<String> mylist = new ArrayList<>();
		if (!waitForAdapter()) {
			return;
		}
		if(!connected)	{
			//Busca los dispositivos vinculados
			Set<BluetoothDevice> pairedDevices;
			pairedDevices = adapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice bt : pairedDevices) {
					try {
						//Recupera el nombre, la direccion y el identificador del servicio
						mylist.add(bt.getName() + "\n" + bt.getAddress()+"\n"+ bt.getUuids()[0].getUuid());
						//Si el nombre del dispositivo es 'TesPro' o 'REDZ KMK119', lo conecta
						switch (bt.getName().substring(0, Math.min(11, bt.getName().length()))) {
							case "REDZ KMK119":
								deviceName = bt.getName().substring(0, 11);
								BluetoothSocket tmp = bt.createRfcommSocketToServiceRecord(bt.getUuids()[0].getUuid());
								if (tmp != null) {
									socket = tmp;
									connected = true;
									device = bt;
								}
								break;
						}

						// Taken only if no device was chosen yet. Names shorter than 6 characters
						// throw here, and the catch skips the rest of that device; devices with a
						// null name or no UUIDs are skipped the same way, at the list entry.
						switch (bt.getName().substring(0, 6)) {
							case "TesPro":
								if (!connected) {
									deviceName = bt.getName().substring(0, 6);
									BluetoothSocket tmp = bt.createRfcommSocketToServiceRecord(bt.getUuids()[0].getUuid());
									if (tmp != null) {
										socket = tmp;
										connected = true;
										device = bt;
									}
								}
								break;
						}
					} catch (NullPointerException | StringIndexOutOfBoundsException
							| ArrayIndexOutOfBoundsException | IOException e) { /*Nothing*/ }
				}
			}
		}
	}
}

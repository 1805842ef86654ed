/*
 * Common contract for the Bluetooth and FTDI probe transports: open, configure, exchange bytes,
 * poll for replies, close.
 */
package barcelona.develop.android.CalidadSuministro.device;

public interface SupplyProbe {

	int openStreams();

	int send(byte[] message);

	void configure(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl);

	void setListening(boolean isActive);

	boolean isNotReady();

	String getDeviceName();

	byte[] readData();

	void close();

	boolean isDataReady();

	void stopReceiving();

}

/*
 * Runs one meter reading session on a background thread. It talks to the meter over a SupplyProbe
 * link, using request and poll frames that MeterFrameCodec builds and validates. run creates the
 * report files and performs the handshake. It then calls the identification, load curve, closures,
 * instant value and incident readers in that order, as their flags allow, and finishes with
 * closeSession. Every exchange goes through sendAndReceive, which retries and returns the reply
 * kept in lastResponse; each step reads fixed byte positions of that reply to choose what to write
 * or whether to stop. Progress, readings and failures reach the UI only as Handler messages.
 */
package barcelona.develop.android.CalidadSuministro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

import barcelona.develop.android.CalidadSuministro.device.SupplyProbe;
import barcelona.develop.android.CalidadSuministro.util.ByteNibbles;
import barcelona.develop.android.CalidadSuministro.util.ReportWriter;

public class QualityReadThread extends Thread {

	/**
	 * Text of the latest summary frame from the load curve or closures poll, posted as message 1
	 * after each poll. It is cleared before each poll, so a poll that gets an end frame posts a
	 * single space.
	 */
	String lastText;
	/**
	 * Payload of the most recent handler message. It is a String for status lines under messages 0
	 * and 1, and the value returned by the MeterFrameCodec readers for messages 60 to 71.
	 */
	Object lastValue;
	Message lastMessage;
	/**
	 * run creates both files only when hasSettings is false, and logFile also needs debugMode.
	 * Otherwise they stay null, so the writers in this class are mostly guarded by hasSettings.
	 */
	File logFile;
	File outputFile;
	Handler handler;
	/**
	 * Builds and validates every frame of the session. It also holds the request parameters
	 * (address, channel, password, time range and customer id) that run logs and
	 * readIdentification writes.
	 */
	MeterFrameCodec session;
	SupplyProbe serialLink;
	/**
	 * Number of 30 ms polls that sendAndReceive waits for a reply on each try. Most readers set
	 * their own value before their first exchange.
	 */
	int responseTimeout;
	/**
	 * Latest reply, assigned and returned by sendAndReceive. It starts as a 512-byte zero-filled
	 * array, and readers index bytes 1, 7, 9 and 13 of it.
	 */
	byte[] lastResponse;
	byte[] lastRequest;
	/**
	 * Start time of the run in the pattern yyyy_MM_dd@HH_mm, used as the prefix of every file name
	 * this run creates.
	 */
	String runStamp;
	Context context;

	/**
	 * Only stores the collaborators and resets the shared state; no meter traffic happens until
	 * the thread is started and run executes.
	 */
	QualityReadThread(Handler h, MeterFrameCodec meterl, SupplyProbe sl, Context c) {
		handler = h;
		session = meterl;
		// aborted is the shared static flag read all through this class. Clearing it here
		// lets a new thread run its steps after an earlier session stopped. Once any step sets it
		// true, every later guarded exchange is skipped, and run reports message 31 instead of 30.
		session.aborted = false;
		serialLink = sl;
		lastResponse = new byte[512];
		lastRequest = null;
		context = c;
	}

	/**
	 * Obtain configuration and incidents measured by the meter
	 */
	private void runQualityChecks(byte[] commandBuffer) {
		// Reads the quality parameters first. The two lists of closed incidents are read only when
		// those parameters were present. Every later step also checks aborted, so a failure inside
		// one of them leaves the remaining steps without meter traffic.
		boolean parametersMissing;

		// Each debug block in this class tests both flags, because in settings mode run never
		// creates logFile.
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   Valores calidad de Suministro");
			}
		}

		// readQualityParameters returns true when the first parameter read gave no usable data,
		// and the closure reads are then skipped.
		parametersMissing = readQualityParameters(commandBuffer);

		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				if (parametersMissing) {
					ReportWriter.appendText(logFile, "\n" + timestamp() + "***   NO procedemos con Incidencias de calidad de Suministro");
				} else {
					ReportWriter.appendText(logFile, "\n" + timestamp() + "***   Incidencias de calidad de Suministro");
				}
			}
		}
		if (!parametersMissing) {
			runVoltageIncidentClosures(commandBuffer);
			runSupplyFailureClosures(commandBuffer);
		}
	}

	/**
	 * Measure point incidents
	 */
	private void runMeasurePointIncidents(byte[] commandBuffer) {
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   Incidencias del punto de medida");
			}
		}
		// The tick status is posted before any exchange, so it appears even when the meter later
		// reports no incidents or the request is refused.
		if (MeterFrameCodec.hasSettings == false) {
			lastValue = "\u2713 Incidencias";
			lastMessage = handler.obtainMessage(0, lastValue);
			handler.sendMessage(lastMessage);
		}

		if (!MeterFrameCodec.aborted) {
			// A nonzero byte 1 in the reply to the request stops the session. The reader posts no
			// message of its own in that case, and run later reports message 31.
			commandBuffer[0] = 0x66;
			lastRequest = session.buildRequest(commandBuffer, true);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted = true;
			}
		}

		if (!MeterFrameCodec.aborted) {
			// The 0x5B frame fetches the meter's answer to the request. Byte 7 of that answer is
			// its type and byte 9 its cause, as tested below.
			commandBuffer[0] = 0x5B;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			// Any reply type other than 0x66 means no incidents. It sets aborted and sends
			// message 25, so no later exchange with the meter runs in this session.
			if (lastResponse[7] != 0x66) {
				ReportWriter.writeToBoth(outputFile, logFile,
						"No existen Incidencias del punto de medida en el intervalo indicado");
				MeterFrameCodec.aborted = true;
				lastMessage = handler.obtainMessage(25);
				handler.sendMessage(lastMessage);
			} else {
				MeterFrameCodec.writeSectionHeader(lastResponse[7], outputFile, logFile);
			}
		}

		if (!MeterFrameCodec.aborted) {
			boolean isEventsAvailable;
			// Only cause 0x07 leads to polling. Causes 0x0E and 0x0D write their own notice, and
			// any other cause writes the no-data line. Each branch writes the section title first,
			// so the title appears whatever the outcome, and none of these branches sets aborted.
			switch (lastResponse[9]) {
				case 0x07:
					isEventsAvailable = true;
					ReportWriter.writeToBoth(outputFile, logFile,
							"Arranques y tensiones bajo limites" + "\n"
							+ "SPA;SPQ;SPI;FECHA;HORA:MIN:SEG");
					break;
				case 0x0E:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile,
							"Arranques y tensiones bajo limites" + "\n"
							+ "Tipo de ASDU solicitado no disponible");
					break;
				case 0x0D:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile,
							"Arranques y tensiones bajo limites" + "\n"
							+ "Registro de datos solicitado no disponible");
					break;
				default:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile,
							"Arranques y tensiones bajo limites" + "\n" + "No hay datos en el intervalo marcado");
					break;
			}

			if (isEventsAvailable == true) {
				boolean isRequestingPollResponses = true;
				boolean isUsingRequest = true;
				// The first poll sends 0x7B, then 0x5B and 0x7B alternate frame by frame. Type
				// 0x01 carries daily records and 0x66 ends the list. Any other type sets
				// aborted, which stops this loop and every read after it in the session.
				do {
					// alternate between the two poll commands
					if (isUsingRequest) {
						commandBuffer[0] = 0x7B;
						isUsingRequest = false;
					} else {
						commandBuffer[0] = 0x5B;
						isUsingRequest = true;
					}

					lastRequest = session.buildFrame(commandBuffer);
					lastResponse = sendAndReceive(lastRequest);
					switch (lastResponse[7]) {
						case 0x01:
							MeterFrameCodec.writeDailyRecords(lastResponse, outputFile, logFile);
							break;
						case 0x66:
							isRequestingPollResponses = false;
							break;
						default:
							MeterFrameCodec.aborted = true;
							break;
					}
				} while (isRequestingPollResponses && !MeterFrameCodec.aborted);
			}
		}
	}

	/**
	 * Closed incidents of voltage outside limits
	 */
	private void runVoltageIncidentClosures(byte[] commandBuffer) {
		// Follows the same request, answer and poll pattern as the measure point incidents. Here
		// the request is 0xA8, the accepted answer has type 0xA7, and event frames of type 0xA8
		// are written by writeEvents.
		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] 	= (byte) 0xA8;
			lastRequest 		= session.buildRequest(commandBuffer, true);
			lastResponse 		= sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) { 
				MeterFrameCodec.aborted = true; 
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] 	= 0x5B;
			lastRequest 		= session.buildFrame(commandBuffer);
			lastResponse 		= sendAndReceive(lastRequest);
			// A wrong answer type aborts with message 25 and writes no text to the files.
			if (lastResponse[7] != (byte) 0xA7) {
				MeterFrameCodec.aborted 	= true;
				lastMessage 				= handler.obtainMessage(25);
				handler.sendMessage(lastMessage);
			} else {
				ReportWriter.writeToBoth(outputFile, logFile, "");
				MeterFrameCodec.writeSectionHeader(lastResponse[7], outputFile, logFile);
				ReportWriter.writeToBoth(outputFile, logFile, "\n" + "Incidencias cerradas de tension fuera limites");
			}
		}

		if (!MeterFrameCodec.aborted) {
			boolean isEventsAvailable;
			// Causes 0x0E and 0x10 share one notice. An unlisted cause writes nothing and skips
			// polling while leaving aborted clear, so the supply failure reader still runs.
			switch (lastResponse[9]) {
				case 0x07:
					isEventsAvailable = true;
					break;
				case 0x0E: case 0x10:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile, "El comando no esta definido en el equipo");
					break;
				case 0x0D:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile, "El equipo no tiene datos en el intervalo solicitado");
					break;
				case 0x11:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile, "Tension fuera limite no esta definido en el equipo");
					break;
				default:
					isEventsAvailable = false;
					break;
			}

			if (isEventsAvailable == true) {
				boolean isRequestingPollResponses = true;
				boolean isUsingRequest = true;
				do {
					if (isUsingRequest) {
						commandBuffer[0]  = 0x7B;
						isUsingRequest = false;
					} else {
						commandBuffer[0] = 0x5B;
						isUsingRequest = true;
					}

					lastRequest = session.buildFrame(commandBuffer);
					lastResponse = sendAndReceive(lastRequest);
					lastText = "";

					// End frames carry type 0xA7, the same type as the accepted answer to the
					// request.
					switch (lastResponse[7]) {
						case (byte) 0xA7: /* end */
							isRequestingPollResponses = false;
							break;
						case (byte) 0xA8:
							MeterFrameCodec.writeEvents(lastResponse, outputFile, logFile);
							break;
						default:
							MeterFrameCodec.aborted = true;
							break;
					}
				} while (isRequestingPollResponses && (!MeterFrameCodec.aborted));
			}
		}
	}

	/**
	 * Closed incidents of supply failure
	 */
	private void runSupplyFailureClosures(byte[] commandBuffer) {
		// Repeats the sequence of runVoltageIncidentClosures with request 0xA9. Unlike there, no
		// blank line or section header is written before the title line.
		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = (byte) 0xA9;
			lastRequest = session.buildRequest(commandBuffer, true);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted = true;
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x5B;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[7] != (byte) 0xA7) {
				MeterFrameCodec.aborted = true;
				lastMessage = handler.obtainMessage(25);
				handler.sendMessage(lastMessage);
			} else {
				ReportWriter.writeToBoth(outputFile, logFile, "\n" + "Incidencias cerradas de falta de tension");
			}
		}

		if (!MeterFrameCodec.aborted) {
			boolean isEventsAvailable;

			// Cause handling is the same as in runVoltageIncidentClosures: only 0x07 polls, and an
			// unlisted cause writes nothing.
			switch (lastResponse[9]) {
				case 0x07:
					isEventsAvailable = true;
					break;
				case 0x0E: case 0x10:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile, "El comando no esta definido en el equipo");
					break;
				case 0x0D:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile, "El equipo no tiene datos en el intervalo solicitado");
					break;
				case 0x11:
					isEventsAvailable = false;
					ReportWriter.writeToBoth(outputFile, logFile, "Tension fuera limite no esta definido en el equipo");
					break;
				default:
					isEventsAvailable = false;
					break;
			}

			if (isEventsAvailable == true) {
				boolean isRequestingPollResponses = true;
				boolean isUsingRequest = true;
				do {
					if (isUsingRequest) {
						commandBuffer[0] = 0x7B;
						isUsingRequest = false;
					} else {
						commandBuffer[0] = 0x5B;
						isUsingRequest = true;
					}

					lastRequest = session.buildFrame(commandBuffer);
					lastResponse = sendAndReceive(lastRequest);

					switch (lastResponse[7]) {
						case (byte) 0xA7:
							isRequestingPollResponses = false;
							break;
						case (byte) 0xA8:
							MeterFrameCodec.writeEvents(lastResponse, outputFile, logFile);
							break;
						default:
							MeterFrameCodec.aborted = true;
							break;
					}
				} while (isRequestingPollResponses && (!MeterFrameCodec.aborted));
			}
		}
	}

	/**
	 * Reads the quality parameter settings: 0xA4 first, then 0xA5, 0xA6, 0xA7, 0xAA and 0xAB. Each
	 * request is followed by a 0x5B frame whose answer must have type 0xA5 and cause 0x05. Returns
	 * true only when the 0xA4 answer fails that test, and in that case the later requests are
	 * skipped. A rejected 0xA4 request returns false but leaves aborted set.
	 */
	private boolean readQualityParameters(byte[] commandBuffer) {
		boolean parametersMissing = false;
		/* Lectura de la programacion de parametros de calidad de servicio */
		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] 	= (byte) 0xA4;
			lastRequest 		= session.buildRequest(commandBuffer, true);
			lastResponse 		= sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted 	= true;
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] 	= 0x5B;
			lastRequest 		= session.buildFrame(commandBuffer);
			lastResponse 		= sendAndReceive(lastRequest);
			// Worked case: an answer of type 0xA5 with cause 0x0E writes the annex notice, posts
			// the X status and returns true without aborting, so the closure reads are skipped but
			// closeSession still runs. The order of the tests matters: cause 0x0E is checked
			// before byte 1 equal to 0x09. Only a cause other than 0x0D, with byte 1 not 0x09,
			// reaches the abort with message 26.
			if ((lastResponse[7] != (byte) 0xA5) || (lastResponse[9] != 0x05)) {
				parametersMissing 				= true;
				if (lastResponse[9] == 0x0E) {
					ReportWriter.writeToBoth(outputFile, logFile, "\n" + "* Lectura de la programacion de parametros de calidad de servicio");
					ReportWriter.writeToBoth(outputFile, logFile, "Tipo de ASDU solicitado no disponible" + "\n" + "Anexo 3 no integrado en el contador" + "\n");
				} else if (lastResponse[1] == 0x09) {
					ReportWriter.writeToBoth(outputFile, logFile, "\n" + "* Lectura de la programacion de parametros de calidad de servicio");
					ReportWriter.writeToBoth(outputFile, logFile, "NACK. Datos solicitados no disponibles." + "\n");
				} else if (lastResponse[9] != 0x0D) {
					MeterFrameCodec.aborted 	= true;
					lastMessage        = handler.obtainMessage(26);
					handler.sendMessage(lastMessage);
				} else {
					ReportWriter.writeToBoth(outputFile, logFile, "\n" + "* Lectura de la programacion de parametros de calidad de servicio");
					ReportWriter.writeToBoth(outputFile, logFile, "Registro de datos solicitados no disonible" + "\n");
				}
				// The X status is posted on every missing case, including the one that has just
				// aborted.
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = "X " + context.getResources().getString(R.string.calidad);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}

			} else {
				// The section header here is taken from byte 13 of the answer, not from byte 7 as
				// in most other readers. The empty append goes to outputFile only.
				ReportWriter.appendText(outputFile, "");
				MeterFrameCodec.writeSectionHeader(lastResponse[13], outputFile, logFile);
				MeterFrameCodec.writeQualityParameter(lastResponse, outputFile, logFile);
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = "\u2713 " + context.getResources().getString(R.string.calidad);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}
			}
		}

		// The remaining five settings use the same two-step exchange, and each answer goes to
		// writeQualityParameter with no header of its own. Unlike 0xA4, any answer other than type
		// 0xA5 with cause 0x05 aborts with message 25 and stops the rest.
		if (!parametersMissing) {
			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= (byte) 0xA5;
				lastRequest 		= session.buildRequest(commandBuffer, true);
				lastResponse 		= sendAndReceive(lastRequest);
				if (lastResponse[1] != 0) {
					MeterFrameCodec.aborted 		= true;
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= 0x5B;
				lastRequest 		= session.buildFrame(commandBuffer);
				lastResponse 		= sendAndReceive(lastRequest);
				if ((lastResponse[7]	!= (byte) 0xA5) || (lastResponse[9] != 0x05)) {
					MeterFrameCodec.aborted 	= true;
					lastMessage        = handler.obtainMessage(25);
					handler.sendMessage(lastMessage);
				} else {
					MeterFrameCodec.writeQualityParameter(lastResponse, outputFile, logFile);
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= (byte) 0xA6;
				lastRequest 		= session.buildRequest(commandBuffer, true);
				lastResponse 		= sendAndReceive(lastRequest);
				if (lastResponse[1] != 0) {
					MeterFrameCodec.aborted 	= true;
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= 0x5B;
				lastRequest 		= session.buildFrame(commandBuffer);
				lastResponse 		= sendAndReceive(lastRequest);
				if ((lastResponse[7] != (byte) 0xA5) || (lastResponse[9] != 0x05)) {
					MeterFrameCodec.aborted 	= true;
					lastMessage        = handler.obtainMessage(25);
					handler.sendMessage(lastMessage);
				} else {
					MeterFrameCodec.writeQualityParameter(lastResponse, outputFile, logFile);
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= (byte) 0xA7;
				lastRequest 		= session.buildRequest(commandBuffer, true);
				lastResponse 		= sendAndReceive(lastRequest);
				if (lastResponse[1] != 0) {
					MeterFrameCodec.aborted 	= true;
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= 0x5B;
				lastRequest 		= session.buildFrame(commandBuffer);
				lastResponse 		= sendAndReceive(lastRequest);
				if ((lastResponse[7] 	!= (byte) 0xA5) || (lastResponse[9] != 0x05)) {
					MeterFrameCodec.aborted 	= true;
					lastMessage        = handler.obtainMessage(25);
					handler.sendMessage(lastMessage);
				} else {
					MeterFrameCodec.writeQualityParameter(lastResponse, outputFile, logFile);
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= (byte) 0xAA;
				lastRequest 		= session.buildRequest(commandBuffer, true);
				lastResponse 		= sendAndReceive(lastRequest);
				if (lastResponse[1] != 0) { MeterFrameCodec.aborted 	= true; }
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= 0x5B;
				lastRequest 		= session.buildFrame(commandBuffer);
				lastResponse 		= sendAndReceive(lastRequest);
				if ((lastResponse[7] 	!= (byte) 0xA5) || (lastResponse[9] != 0x05)) {
					MeterFrameCodec.aborted 	= true;
					lastMessage        = handler.obtainMessage(25);
					handler.sendMessage(lastMessage);
				} else {
					MeterFrameCodec.writeQualityParameter(lastResponse, outputFile, logFile);
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= (byte) 0xAB;
				lastRequest 		= session.buildRequest(commandBuffer, true);
				lastResponse 		= sendAndReceive(lastRequest);
				if (lastResponse[1] != 0) { MeterFrameCodec.aborted 	= true; }
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] 	= 0x5B;
				lastRequest 		= session.buildFrame(commandBuffer);
				lastResponse 		= sendAndReceive(lastRequest);
				if ((lastResponse[7] 	!= (byte) 0xA5) || (lastResponse[9] !=  0x05)) {
					MeterFrameCodec.aborted 	= true;
					lastMessage        = handler.obtainMessage(25);
					handler.sendMessage(lastMessage);
				} else {
					MeterFrameCodec.writeQualityParameter(lastResponse, outputFile, logFile);
				}
			}
		}
		return parametersMissing;
	}

	/**
	 * Clock time with millisecond precision, placed at the start of debug section lines. A new
	 * formatter is created on each call.
	 */
	String timestamp() {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
	}

	/**
	 * Sends the frame and waits for a reply that isValidFrame accepts, with up to five sends in
	 * all. Worked timing with responseTimeout 20: each wait pass sleeps 30 ms and the loop stops
	 * once the counter reaches 21, so one try waits at most about 630 ms. Five tries take about
	 * 3.2 s, plus the 30 ms start delay. The probe listens from before the first send until just
	 * before the return, on every path.
	 */
	public byte[] sendAndReceive(byte[] message) {

		boolean isReceived = false;
		boolean isSent;
		int attempts = 0;
		int timeout;

		serialLink.setListening(true);
		try {
			Thread.sleep(30);
		}	// Tweak this to adjust when the loop begins.
		catch (InterruptedException e) { }
		do {
			// A send that reports zero or fewer bytes ends the retry loop at once. The previous
			// contents of lastResponse are then returned.
			int wrote = serialLink.send(message);
			if (wrote <= 0) {
				isSent = false;

			} else {
				if (MeterFrameCodec.debugMode) {
					if (!MeterFrameCodec.hasSettings) {
						ReportWriter.appendText(logFile, " enviado :" + ByteNibbles.toHexString(message));
					}
				}
				timeout = 0;
				do {
					try {
						Thread.sleep(30);
					}  // Tweak this to adjust how often the loop checks for a read.
					// Waiting too long between loops will cause this method to
					// take longer than necessary to return.
					catch (InterruptedException ie) {
						// Restore interrupt status.
						Thread.currentThread().interrupt();
					}
					timeout++;

				} while ((timeout <= responseTimeout) && (!serialLink.isDataReady()));
				// Read the response
				lastResponse = serialLink.readData();

				if (MeterFrameCodec.debugMode) {
					if (!MeterFrameCodec.hasSettings) {
						ReportWriter.appendText(logFile, timeout + " recibido :" + ByteNibbles.toHexString(lastResponse));
					}
				}

				// Frame validity is the only test made here; callers still check byte 1, 7 or 9 of
				// the result themselves.
				isReceived = session.isValidFrame(lastResponse);
				isSent = true;
			}
		} while ((++attempts < 5) && (isSent) && (!isReceived));

		// A failed send also leaves isReceived false; only the first block below runs for it, so
		// the handler gets message 23 once.
		if (!isSent) {
			serialLink.stopReceiving();
			Message failure = handler.obtainMessage(23);
			handler.sendMessage(failure);
		}

		// This method never sets aborted. Each caller decides from the returned bytes whether to
		// stop.
		if (isSent && !isReceived) {
			serialLink.stopReceiving();
			Message failure = handler.obtainMessage(23);
			handler.sendMessage(failure);
		}

		serialLink.setListening(false);
		return lastResponse;
	}

	/**
	 * Sends 0xBB with false as the second buildRequest argument, then a 0x7B frame. Each step is
	 * skipped once aborted is set.
	 */
	public void closeSession() {
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   " + "Proceso cierre");
			}
		}

		// Sets a 20-poll timeout whatever the previous reader left. The whole close is skipped
		// once the session has aborted.
		responseTimeout = 20;
		byte[] commandBuffer = new byte[1];

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = (byte) 0xBB;
			// The reply to 0xBB is not checked; the 0x7B frame below carries the result of the
			// close.
			lastRequest = session.buildRequest(commandBuffer, false);
			lastResponse = sendAndReceive(lastRequest);
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x7B;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			if ((lastResponse[7] == (byte) 0xBB) && (lastResponse[9] == 0x07)) {
				MeterFrameCodec.aborted = false;
			}
		}
	}

	/**
	 * reads load curve (curva de carga)
	 */
	public void readLoadCurve() {
		// Sets no responseTimeout of its own, so it uses the value left by the step before it. In
		// run that is 20, set by readIdentification.
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   " + "Curva de carga");
			}
		}
		boolean isAsduWriteSectionHeader = false;
		boolean isSequenceWriteSectionHeader = false;
		boolean isLoadCurveReady = true;

		byte[] commandBuffer = new byte[1];

		// Up to three request forms are tried in order, each only when the previous one was not
		// answered with cause 0x07: 0x70 when quarterHourCurve is set, then 0x7A, then 0x7B.
		// Without quarterHourCurve the sequence starts at 0x7A.
		if ((!MeterFrameCodec.aborted) && (MeterFrameCodec.quarterHourCurve)) {
			commandBuffer[0] = 0x70;
			lastRequest = session.buildRequest(commandBuffer, true);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted = true;
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] = 0x5B;
				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);
				// An accepted quarter-hour request is recognised by answer type 0x7B with cause
				// 0x07. In both branches here the header is written from byte 9, while the 0x7A
				// and 0x7B forms write it from byte 7.
				if ((lastResponse[7] == 0x7B) && (lastResponse[9] == 0x07)) {
					MeterFrameCodec.writeSectionHeader(lastResponse[9], outputFile, logFile);

					if (!MeterFrameCodec.hasSettings) {
						lastValue = context.getResources().getString(R.string.show_curva_carga_15m);
						lastMessage = handler.obtainMessage(0, lastValue);
						handler.sendMessage(lastMessage);
					}
				} else {
					// Any other answer falls through to the 0x7A form, after its section header
					// has been written.
					isAsduWriteSectionHeader = true;
					MeterFrameCodec.writeSectionHeader(lastResponse[9], outputFile, logFile);
				}
			}
		} else {
			isAsduWriteSectionHeader = true;
		}

		if ((!MeterFrameCodec.aborted) && (isAsduWriteSectionHeader)) {
			commandBuffer[0] = 0x7A;
			lastRequest = session.buildRequest(commandBuffer, true);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted = true;
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] = 0x5B;
				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);
				if ((lastResponse[7] == 0x7A) && (lastResponse[9] == 0x07)) {
					MeterFrameCodec.writeSectionHeader(lastResponse[7], outputFile, logFile);

					if (!MeterFrameCodec.hasSettings) {
						lastValue = context.getResources().getString(R.string.show_curva_carga);
						lastMessage = handler.obtainMessage(0, lastValue);
						handler.sendMessage(lastMessage);
					}
				} else {
					// A refused 0x7A answer falls through to the 0x7B form without writing
					// anything.
					isSequenceWriteSectionHeader = true;
				}
			}
		}

		if ((!MeterFrameCodec.aborted) && (isSequenceWriteSectionHeader)) {
			commandBuffer[0] = 0x7B;
			lastRequest = session.buildRequest(commandBuffer, true);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted = true;
			}
			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] = 0x5B;
				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);
				if ((lastResponse[7] == 0x7B) && (lastResponse[9] == 0x07)) {
					MeterFrameCodec.writeSectionHeader(lastResponse[7], outputFile, logFile);

					if (!MeterFrameCodec.hasSettings) {
						lastValue = context.getResources().getString(R.string.show_curva_carga);
						lastMessage = handler.obtainMessage(0, lastValue);
						handler.sendMessage(lastMessage);
					}
				} else {
					// Cause 0x12 writes the no-data text and skips polling without aborting, so
					// later readers still run. Any other refusal aborts the session.
					isLoadCurveReady = false;
					if (lastResponse[9] == 0x12) {
						ReportWriter.writeToBoth(logFile, outputFile, context.getResources().
								getString(R.string.no_data));
					} else {
						MeterFrameCodec.aborted = true;
					}
				}
			}
		}

		// isLoadCurveReady starts true, so polling follows whichever request form was accepted. It
		// is cleared only when the final 0x7B request is refused, and no polling follows an abort.
		if (isLoadCurveReady && !MeterFrameCodec.aborted) {
			boolean isRequestingPollResponses = true;
			boolean isUsingRequest = true;

			do {

				if (isUsingRequest) {
					commandBuffer[0] = 0x7B;
					isUsingRequest = false;
				} else {
					commandBuffer[0] = 0x5B;
					isUsingRequest = true;
				}
				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);
				lastText = "";

				switch (lastResponse[7]) {

					case 0x08:
					case 0x0B:
						// writeSummaryHeader must return at least six characters; a shorter text
						// makes substring throw StringIndexOutOfBoundsException.
						lastText = MeterFrameCodec.writeSummaryHeader(lastResponse, outputFile, logFile);
						// drop the trailing six characters
						lastText = lastText.substring(0, lastText.length() - 6);
						break;
					case 0x7A:
					case 0x7B:
						isRequestingPollResponses = false;
						break;
					default:
						MeterFrameCodec.aborted = true;
						break;
				}
				// Message 1 is posted after every poll. This includes the end frame and an
				// aborting frame, which both post a single space because lastText was cleared
				// before the switch.
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = " " + lastText;
					lastMessage = handler.obtainMessage(1, lastValue);
					handler.sendMessage(lastMessage);
				}
			} while (isRequestingPollResponses && (!MeterFrameCodec.aborted));
		}
	}

	/**
	 * Read closures (cierres)
	 */
	public void readClosures() {
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   " + "Cierres");
			}
		}
		// The 25-poll timeout set here stays in effect for any later reader that sets none.
		responseTimeout = 25;
		boolean isSectionFound = false;
		byte[] commandBuffer = new byte[1];
		// Worked numbers: as Java bytes, 0x86, 0x87 and 0x88 are -122, -121 and -120. After 0x88
		// is refused the value becomes -119, which fails the <= (byte) 0x88 test, so at most three
		// request forms are tried.
		byte[] closureRequest = {(byte) 0x86};

		// try each closure command until one of them is accepted
		do {
			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] = closureRequest[0];
				lastRequest = session.buildRequest(commandBuffer, true);
				lastResponse = sendAndReceive(lastRequest);
				// A refused request aborts the whole session rather than moving on to the next
				// form.
				if (lastResponse[1] != 0) {
					MeterFrameCodec.aborted = true;
				}
			}

			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] = 0x5B;
				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);
				// Only cause 7 counts as accepted; the answer type is not checked at this point.
				if (lastResponse[9] == 7) {
					isSectionFound = true;
				} else { // no section has been found
					closureRequest[0]++;
				}
			}
		} while ((!isSectionFound) && (!MeterFrameCodec.aborted) && (closureRequest[0] <= (byte) 0x88));

		// Runs on every exit from the loop and writes a header from the last answer's type,
		// whether or not a form was accepted.
		MeterFrameCodec.writeSectionHeader(lastResponse[7], outputFile, logFile);

		if (isSectionFound) {
			if (!MeterFrameCodec.hasSettings) {
				lastValue = context.getResources().getString(R.string.show_cierres);
				lastMessage = handler.obtainMessage(0, lastValue);
				handler.sendMessage(lastMessage);
			}
			boolean isRequestingPollResponses = true;
			boolean isUsingRequest = true;

			do {
				lastText = "";
				if (isUsingRequest) {
					commandBuffer[0] = 0x7B;
					isUsingRequest = false;
				} else {
					commandBuffer[0] = 0x5B;
					isUsingRequest = true;
				}

				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);

				// Type 0x86 ends the list. Type 0x88 frames are tariff summaries written by
				// writeTariffSummary, whose returned text loses its last six characters and so
				// must be at least that long.
				switch (lastResponse[7]) {
					case (byte) 0x86:
						isRequestingPollResponses = false;
						break;
					case (byte) 0x88:
						lastText = MeterFrameCodec.writeTariffSummary(lastResponse, outputFile, logFile);
						// drop the trailing six characters
						lastText = lastText.substring(0, lastText.length() - 6);
						break;
					default:
						MeterFrameCodec.aborted = true;
						break;
				}
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = " " + lastText;
					lastMessage = handler.obtainMessage(1, lastValue);
					handler.sendMessage(lastMessage);
				}
			} while (isRequestingPollResponses && (!MeterFrameCodec.aborted));
			// Returning here limits the no-data notice below to the case where no form was
			// accepted or the session aborted.
			return;
		}

		if (MeterFrameCodec.hasSettings == false) {
			ReportWriter.writeToBoth(logFile, outputFile, context.getResources().
					getString(R.string.no_data));
		}

		if (MeterFrameCodec.hasSettings == false) {
			lastValue = "X " + context.getResources().getString(R.string.hide_cierres);
			lastMessage = handler.obtainMessage(0, lastValue);
			handler.sendMessage(lastMessage);
		}
	}

	/**
	 * Obtain measure point incidents and supply quality data
	 */
	public void readIncidentSummary() {
		// One one-byte buffer is shared by both readers, and its single byte is overwritten before
		// every frame. runQualityChecks is called even after the measure point reader aborted, but
		// its exchanges are then skipped.
		byte[] commandBuffer = new byte[1];
		responseTimeout = 30;
		runMeasurePointIncidents(commandBuffer);
		this.runQualityChecks(commandBuffer);
	}

	/**
	 * Obtain information from meter device
	 */
	public void readIdentification() {
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   " + "Identificaci\u00f3n");
			}
		}

		boolean manufacturerCodeRefused;

		// The banner depends on the MainMenuFragment flags; when neither flag is set, no banner is
		// written.
		if (MainMenuFragment.premiumCalidad) {
			ReportWriter.writeToBoth(logFile, outputFile, "Calidad de Suministro - SmartMeter Historics" + "\n" + "Protocolo IEC 870-5-102" + "\n");
		} else {
			if (MainMenuFragment.demo2Days) {
				ReportWriter.writeToBoth(logFile, outputFile, "Calidad de Suministro - SmartMeter Historics - MODO DEMO" + "\n" + "Protocolo IEC 870-5-102" + "\n");
			}
		}

		ReportWriter.writeToBoth(outputFile, logFile,
				"Informacion obtenida a partir de la descarga de datos registrados en la memoria del contador \n" +
				"Los datos mostrados a continuacion se obtienen a partir de la aplicacion del :" + "\n" +
				"PROTOCOLO DE COMUNICACIONES ENTRE REGISTRADORES Y CONCENTRADORES DE MEDIDAS O TERMINALES PORTATILES LECTURA \n" +
				"Red Electrica de Espana, REGLAMENTO DE PUNTOS DE MEDIDA  revision 10.04.02 y sus anexos 2 y 3\n");

		// startTime and endTime are written as they are, by string concatenation, so a null value
		// appears as the text null.
		ReportWriter.writeToBoth(outputFile, logFile, "Intervalo medido entre " + session.startTime + " y " + session.endTime + "\n");

		if (session.customerId != null) {
			ReportWriter.writeToBoth(outputFile, logFile, "Celda identificacion de cliente :" + ";" + session.customerId);
		}

		responseTimeout = 20;
		// A refused 0x64 request sets only this local flag, not aborted. The run continues and the
		// files record the code as unavailable.
		manufacturerCodeRefused = false;
		byte[] commandBuffer = new byte[1];

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x64;
			// Like the 0xBB close request, 0x64 is built with false as the second buildRequest
			// argument, unlike the data requests.
			lastRequest = session.buildRequest(commandBuffer, false);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				manufacturerCodeRefused = true;
			}
		}

		if (!manufacturerCodeRefused) {
			if (!MeterFrameCodec.aborted) {
				commandBuffer[0] = 0x7B;
				lastRequest = session.buildFrame(commandBuffer);
				lastResponse = sendAndReceive(lastRequest);
				// Answer type 0x47 carries the serial number and 0x64 means unavailable. Any other
				// type aborts without a message of its own.
				switch (lastResponse[7]) {
					case 0x47:
						MeterFrameCodec.writeSerialNumber(lastResponse, outputFile, logFile);
						if (MeterFrameCodec.hasSettings == false) {
							lastValue = "\u2713 " + context.getResources().getString(R.string.cups);
							lastMessage = handler.obtainMessage(0, lastValue);
							handler.sendMessage(lastMessage);
						}
						break;
					case 0x64:
						ReportWriter.writeToBoth(outputFile, logFile, "\n" + "Codigo Fabricante; informacion no disonible");
						if (MeterFrameCodec.hasSettings == false) {
							lastValue = "X " + context.getResources().getString(R.string.cups);
							lastMessage = handler.obtainMessage(0, lastValue);
							handler.sendMessage(lastMessage);
						}
						break;
					default:
						MeterFrameCodec.aborted = true;
						break;
				}
			}

		} else {
			ReportWriter.writeToBoth(outputFile, logFile, "\n" + "Codigo Fabricante; informacion no disonible");
		}
	}

	/**
	 * Establish a connection between meter and probe
	 */
	public void performHandshake() {

		// Four steps run in order, each needing the one before: a 0x49 frame, a 0x40 frame, a
		// second 0x49 frame, then request 0xB7 and its 0x5B answer. Failures of the first two
		// steps and of that answer post messages 20, 21 and 22 with an error status. A failure of
		// the second 0x49 frame or of the 0xB7 request aborts without any message.
		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   " + "Inicializacion");
			}
		}

		byte[] commandBuffer = new byte[1];

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x49;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			// The link counts as up only when byte 1 of the reply is 0x0B; the 0x40 step below
			// needs 0 instead.
			if (lastResponse[1] != 0x0B) {
				lastMessage = handler.obtainMessage(20);
				handler.sendMessage(lastMessage);
				MeterFrameCodec.aborted = true;
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = context.getResources().getString(R.string.error_de);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}

			} else {
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = "\u2713 " + context.getResources().getString(R.string.Enlace);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x40;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				lastMessage = handler.obtainMessage(21);
				handler.sendMessage(lastMessage);
				MeterFrameCodec.aborted = true;
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = context.getResources().getString(R.string.error_pm);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}
			} else {
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = "\u2713 " + context.getResources().getString(R.string.Punto);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x49;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0x0B) {
				MeterFrameCodec.aborted = true;
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = (byte) 0xB7;
			lastRequest = session.buildRequest(commandBuffer, true);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[1] != 0) {
				MeterFrameCodec.aborted = true;
			}
		}

		if (!MeterFrameCodec.aborted) {
			commandBuffer[0] = 0x5B;
			lastRequest = session.buildFrame(commandBuffer);
			lastResponse = sendAndReceive(lastRequest);
			if (lastResponse[9] != 0x07) {
				// NACK. Check password
				lastMessage = handler.obtainMessage(22);
				handler.sendMessage(lastMessage);
				MeterFrameCodec.aborted = true;
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = "X " + context.getResources().getString(R.string.error_pass);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}
			} else {
				if (MeterFrameCodec.hasSettings == false) {
					lastValue = "\u2713 " + context.getResources().getString(R.string.Pass);
					lastMessage = handler.obtainMessage(0, lastValue);
					handler.sendMessage(lastMessage);
				}
			}
		}
	}

	/**
	 * read instant values
	 */
	public void readInstantValues() {
		// Runs once in most cases. In settings mode with continuousInstant set, it repeats both
		// exchanges until aborted is set.
		boolean isRequestingPollResponses;
		byte[] commandBuffer = new byte[1];

		if (MeterFrameCodec.debugMode) {
			if (!MeterFrameCodec.hasSettings) {
				ReportWriter.appendText(logFile, "\n" + timestamp() + "***   " + "Valores instantaneos");
			}
		}

		responseTimeout = 25;
		do {
			// The body runs when instantMode or hasSettings is set and the session has not
			// aborted. When neither flag is set, the loop makes one empty pass and exits.
			if (((MeterFrameCodec.instantMode) && (!MeterFrameCodec.aborted)) || ((MeterFrameCodec.hasSettings) && (!MeterFrameCodec.aborted))) {
				if (!MeterFrameCodec.aborted) {
					commandBuffer[0] = (byte) 0xC1;
					lastRequest = session.buildRequest(commandBuffer, true);
					lastResponse = sendAndReceive(lastRequest);
					if (lastResponse[1] != 0) {
						MeterFrameCodec.aborted = true;
						if (MeterFrameCodec.hasSettings == false) {
							lastValue = "X " + context.getResources().getString(R.string.hide_instantaneos);
							lastMessage = handler.obtainMessage(0, lastValue);
							handler.sendMessage(lastMessage);
						}
					} else {
						if (MeterFrameCodec.hasSettings == false) {
							lastValue = context.getResources().getString(R.string.show_instantaneos);
							lastMessage = handler.obtainMessage(0, lastValue);
							handler.sendMessage(lastMessage);
						}
					}
				}

				if (!MeterFrameCodec.aborted) {
					commandBuffer[0] = 0x5B;
					lastRequest = session.buildFrame(commandBuffer);
					lastResponse = sendAndReceive(lastRequest);
					// Outside settings mode the answer is written to the files. In settings mode
					// six readings are posted instead, as messages 60, 61, 62, 69, 70 and 71 from
					// offsets 14, 17, 20, 28, 36 and 44.
					if ((lastResponse[7]	!= (byte) 0xA3) || (lastResponse[9] != 0x05))
					{
						MeterFrameCodec.aborted = true;
						lastMessage = handler.obtainMessage(25);
						handler.sendMessage(lastMessage);
					} else
					{
						if (MeterFrameCodec.hasSettings == false) {
							MeterFrameCodec.writeSectionHeader(lastResponse[13], outputFile, logFile);
							MeterFrameCodec.writeMeasurements(lastResponse, outputFile, logFile);
						} else {
							lastValue = MeterFrameCodec.read24BitInt(lastResponse, 14);
							lastMessage = handler.obtainMessage(60, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.read24BitInt(lastResponse, 17);
							lastMessage = handler.obtainMessage(61, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.readUInt10(lastResponse, 20);
							lastMessage = handler.obtainMessage(62, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.readUInt10(lastResponse, 28);
							lastMessage = handler.obtainMessage(69, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.readUInt10(lastResponse, 36);
							lastMessage = handler.obtainMessage(70, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.readUInt10(lastResponse, 44);
							lastMessage = handler.obtainMessage(71, lastValue);
							handler.sendMessage(lastMessage);
						}
					}
				}

				if (!MeterFrameCodec.aborted) {
					commandBuffer[0] = (byte) 0xC2;
					lastRequest = session.buildRequest(commandBuffer, true);
					lastResponse = sendAndReceive(lastRequest);
					// A refused 0xC2 request aborts without a message, unlike the refused 0xC1
					// request above, which posts the X status.
					if (lastResponse[1] != 0) {
						MeterFrameCodec.aborted = true;
					}
				}

				if (!MeterFrameCodec.aborted) {
					commandBuffer[0] = 0x5B;
					lastRequest = session.buildFrame(commandBuffer);
					lastResponse = sendAndReceive(lastRequest);

					// In settings mode the 0xC2 answer posts messages 63 to 68. read24BitInt is
					// used at offsets 14, 21 and 28, and read30BitInt at 17, 24 and 31.
					if ((lastResponse[7] == (byte) 0xA3) && (lastResponse[9] == 0x05))
					{
						if (MeterFrameCodec.hasSettings == false) {
							MeterFrameCodec.writeSectionHeader(lastResponse[13], outputFile, logFile);
							MeterFrameCodec.writeMeasurements(lastResponse, outputFile, logFile);
						} else {
							lastValue = MeterFrameCodec.read24BitInt(lastResponse, 14);
							lastMessage = handler.obtainMessage(63, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.read30BitInt(lastResponse, 17);
							lastMessage = handler.obtainMessage(64, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.read24BitInt(lastResponse, 21);
							lastMessage = handler.obtainMessage(65, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.read30BitInt(lastResponse, 24);
							lastMessage = handler.obtainMessage(66, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.read24BitInt(lastResponse, 28);
							lastMessage = handler.obtainMessage(67, lastValue);
							handler.sendMessage(lastMessage);

							lastValue = MeterFrameCodec.read30BitInt(lastResponse, 31);
							lastMessage = handler.obtainMessage(68, lastValue);
							handler.sendMessage(lastMessage);
						}
					} else {     // datos no definidos
						MeterFrameCodec.aborted = true;
						lastMessage = handler.obtainMessage(25);
						handler.sendMessage(lastMessage);
					}
				}
			}

			// Worked case: with continuousInstant and hasSettings both true and no abort, the loop
			// runs again. Every other combination stops after this pass.
			if (!MeterFrameCodec.continuousInstant)
			{
				isRequestingPollResponses = false;
			} else {
				if (!MeterFrameCodec.hasSettings) {
					isRequestingPollResponses = false;

				} else {
					if (MeterFrameCodec.aborted) {
						isRequestingPollResponses = false;
					} else {
						isRequestingPollResponses = true;
					}
				}
			}
		} while (isRequestingPollResponses);
	}

	/**
	 * This runs in the background and handles fetching and processing data
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// This 20-poll timeout covers performHandshake, which sets none itself.
		responseTimeout = 20;

		// If aborted is set when run starts, no file is created, no step runs and only message 31
		// is sent.
		if (!MeterFrameCodec.aborted) {
			if (!MeterFrameCodec.hasSettings) {
				SimpleDateFormat timestamp = new SimpleDateFormat("yyyy_MM_dd@HH_mm");
				Date now = new Date();
				runStamp = timestamp.format(now);
				logFile = null;
				outputFile = null;
				// The file name is runStamp in the pattern yyyy_MM_dd@HH_mm, with an underscore
				// and session.customerId appended when that is present. A failed create aborts
				// with message 45 before any meter traffic.
				outputFile = session.customerId != null ? ReportWriter.createReportFile(context, runStamp + "_" + session.customerId) : ReportWriter.createReportFile(context, runStamp);
				if (outputFile == null) {
					MeterFrameCodec.aborted = true;
					lastMessage = handler.obtainMessage(45);
					handler.sendMessage(lastMessage);
				}

				if (MeterFrameCodec.debugMode) {
					// The debug log is a separate report file named runStamp plus temp. Failing to
					// create it aborts the session without a message.
					logFile = ReportWriter.createReportFile(context, runStamp + "temp");
					if (logFile == null) {
						MeterFrameCodec.aborted = true;
					}
				}
				if (MeterFrameCodec.debugMode) {
					SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					ReportWriter.appendText(logFile, "Info adicional" + "\n" +
							fecha.format(now) + "\n" +
							"Sonda conectada " + serialLink.getDeviceName() + "\n" +
							"Datos solicitados " + "\n" +
							" de " + session.deviceAddress +
							" pm " + session.channelId + " c " + session.password +
							"\n" +
							" inicio " + session.startTime +
							" fin " + session.endTime);
				}
			}

			// Each later read is gated by its own flag and by aborted. closeSession is always
			// called but skips its exchanges once the session has aborted.
			performHandshake();
			if ((!MeterFrameCodec.aborted) && (!MeterFrameCodec.hasSettings)) {
				readIdentification();
			}

			if ((MeterFrameCodec.loadCurveEnabled) && (!MeterFrameCodec.aborted) && (!MeterFrameCodec.hasSettings)) {
				readLoadCurve();
			}

			if ((MeterFrameCodec.closuresEnabled) && (!MeterFrameCodec.aborted) && (!MeterFrameCodec.hasSettings)) {
				readClosures();
			}

			// Apart from the handshake and closeSession, the instant value reader is the only step
			// that runs in settings mode.
			if (((MeterFrameCodec.instantMode) && (!MeterFrameCodec.aborted)) || ((MeterFrameCodec.hasSettings) && (!MeterFrameCodec.aborted))) {
				readInstantValues();
			}

			if ((MeterFrameCodec.eventsEnabled) && (!MeterFrameCodec.aborted) && (!MeterFrameCodec.hasSettings)) {
				readIncidentSummary();
			}

			closeSession();
		}

		// Message 31 or 30 is sent in both modes; the tick status is posted only outside settings
		// mode.
		if (MeterFrameCodec.aborted) {
			lastMessage = handler.obtainMessage(31);
		} else {
			if (MeterFrameCodec.hasSettings == false) {
				lastValue = "\u2713 Final satisfactorio";
				lastMessage = handler.obtainMessage(0, lastValue);
				handler.sendMessage(lastMessage);
			}
			lastMessage = handler.obtainMessage(30);
		}
		handler.sendMessage(lastMessage);
		// The finishing work below runs after the final message whenever hasSettings is false,
		// including for sessions that aborted.
		if (MeterFrameCodec.hasSettings == false) {
			if (MeterFrameCodec.debugMode) {
				String modeText;
				String closuresText;
				String curveText;
				String instantText;
				curveText = "";

				if (MainMenuFragment.premiumCalidad) {
					modeText = "funcion completa";
				} else {
					modeText = "limitacion a 2";
				}

				if (MeterFrameCodec.closuresEnabled) {
					closuresText = "pedimos cierres si, ";
				} else {
					closuresText = "pedimos cierres no, ";
				}
				if (MeterFrameCodec.loadCurveEnabled) {
					curveText = "curva si, ";
					if (MeterFrameCodec.quarterHourCurve) {
						curveText += "15m si, ";
					} else {
						curveText += "15m no, ";
					}
				} else {
					curveText = "curva no, ";
				}
				if (MeterFrameCodec.instantMode) {
					instantText = "instantaneos si";
				} else {
					instantText = "instantaneos no";
				}

				SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date now = new Date();
				ReportWriter.appendText(logFile, "\ninfo adicional" + "\n" + fecha.format(now) + "\n" +
						serialLink.getDeviceName() + "\n" +
						modeText + "\n" + closuresText + curveText + instantText + "\n" + "1.46");
			}

			MeterFrameCodec.writeSectionHeader((byte) 0xAA, outputFile, logFile);

			if (MeterFrameCodec.debugMode) {
				try {
					// The debug log goes to ByteNibbles.archiveFiles in Cipher.ENCRYPT_MODE
					// together with a new file named runStamp plus debug. The plain log is then
					// deleted whether or not archiving threw IOException.
					File protoFile = ReportWriter.createReportFile(context, runStamp + "debug");
					ByteNibbles.archiveFiles(Cipher.ENCRYPT_MODE, "SMHistorics dfil", logFile, protoFile);

				} catch (IOException e) {
					e.printStackTrace();
				}
				//noinspection ResultOfMethodCallIgnored
				if (logFile != null) logFile.delete();
			}

			// The notification uses the static ReportWriter.reportFile field rather than the local
			// outputFile.
			IecFragment.showFileNotification(context, ReportWriter.reportFile);
		}
	}
}

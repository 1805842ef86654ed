package barcelona.develop.android.CalidadSuministro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import barcelona.develop.android.CalidadSuministro.device.BluetoothProbe;
import barcelona.develop.android.CalidadSuministro.device.FtdiProbe;
import barcelona.develop.android.CalidadSuministro.device.SupplyProbe;

import org.joda.time.LocalDateTime;

import serial.ftdi.driver.FtdiDriverManager;

/**
 * Screen for downloading meter data over a USB or Bluetooth probe. Download state lives in static
 * MeterProtocol flags (running, aborted, debugMode), so it outlasts this fragment and is shared by
 * every instance.
 */
public class DlmsFragment extends Fragment {
    //declaramos las bases del protocol
    MeterProtocol protocol;
    //guardamos el contexto del layout para poder usarlo fuera de dLMS fragment
    static Context appContext;
    /**
     * The three fields below feed the protocol through their TextWatchers: serverEdit to setCodeA,
     * clientEdit to setCodeB, passwordEdit to setMeterId.
     */
    EditText serverEdit;
    EditText clientEdit;
    EditText passwordEdit;
    EditText daysEdit;
    /**
     * Number of days to download, kept as text. The download press turns an empty value into "2"
     * before parsing it.
     */
    String daysValue = "2";
    /**
     * When true, the next updateConnectionState tries to set up Bluetooth once and then clears it.
     * It is set in onCreate and again on each Bluetooth download attempt.
     */
    private boolean setupPending;
    EditText identificationEdit;
    EditText endDateEdit;
    Calendar endDate;
    Spinner distributorSpinner;
    Spinner baudRateSpinner;
    Spinner paritySpinner;
    /**
     * The serial settings below are passed unchanged to configure() on whichever probe starts the
     * download.
     */
    int baudRate;
    byte stopBits;
    byte dataBits;
    /**
     * 0 none, 1 odd, 2 even, as mapped by ParityListener.
     */
    byte parity;
    byte flowControl;
    //posicion de los botones
    Button downloadButton;
    Button stopButton;
    LinearLayout infoLayout;
    LinearLayout progressLayout;
    //posicion de la barra de progreso y su texto al empezar
    ProgressBar progressBar;
    TextView progressText;
    //texto acumulado de los mensajes de progreso
    StringBuilder logBuilder;
    //drivers para la sonda USB y Bluetooth
    FtdiDriverManager driverManager;
    /**
     * At most one USB link and one Bluetooth link. Whoever sets one to null after use must close
     * it first, as resetConnections and onStop do.
     */
    SupplyProbe probeLink;
    BluetoothProbe bluetoothLink;

    @Override
    public void onDestroyView() {
        // Clears the static first-launch flag kept by MainMenuFragment.
        super.onDestroyView();
        MainMenuFragment.firstLaunch = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        //salvo las bases del protocolo
        MeterProtocol.saveSettings(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        //leo las bases del protocolo
        MeterProtocol.loadSettings(getContext());
        if (MeterProtocol.running) {
            showDownloadingState();
        } else {
            updateConnectionState();
        }
        // A launch through the MAIN action always re-checks the probes, even after the progress
        // panel has been shown.
        if (Intent.ACTION_MAIN.equals(getActivity().getIntent().getAction())) {
            updateConnectionState();
        }
    }

    @Override
    public void onStart() {
        // Must be paired with onStop: unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered. It uses the static appContext, so onCreateView must already have
        // set it.
        super.onStart();
        //escucha la conexion y desconexion de USB y el estado del bluetooth
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.setPriority(500);
        appContext.getApplicationContext().registerReceiver(usbBluetoothReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        //detiene y cierra puertos
        MeterProtocol.running = false;
        if (probeLink != null) {
            probeLink.close();
            probeLink = null;
        }
        if (bluetoothLink != null) {
            bluetoothLink.close();
            bluetoothLink = null;
        }
        MeterProtocol.saveSettings(getContext());
        //cierra broadcast receiver oyente en segundo plano
        if (usbBluetoothReceiver != null) {
            appContext.getApplicationContext().unregisterReceiver(usbBluetoothReceiver);
        }
    }

    public class DistributorListener implements AdapterView.OnItemSelectedListener {
        /**
         * The fixed values are set after disableInput on purpose. Clearing each field fires its
         * TextWatcher, which pushes an empty string into the protocol, and the values set last are
         * the ones kept. Iberdrola and Estabanell get the same values. Any other item name leaves
         * the fields and protocol unchanged.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            String selectedDistr = new String(parent.getItemAtPosition(pos).toString());
            //si selecciono "iberdrola"
            if (selectedDistr.compareTo("Iberdrola") == 0) {
                //deshabilito la entrada manual
                disableInput(serverEdit);
                //los rellena con el valor por defecto
                disableInput(clientEdit);
                //y escribo el password
                disableInput(passwordEdit);
                //A, B, y numero de serie
                protocol.setCodeA("16");
                protocol.setCodeB("2");
                protocol.setMeterId("7");
            }
            //si selecciono "Estabanell"
            if (selectedDistr.compareTo("Estabanell") == 0) {
                //deshabilito la entrada manual
                disableInput(serverEdit);
                //los rellena con el valor por defecto
                disableInput(clientEdit);
                //y escribo el password
                disableInput(passwordEdit);
                //A, B, y numero de serie
                protocol.setCodeA("16");
                protocol.setCodeB("2");
                protocol.setMeterId("7");
            }
            //si selecciono "Otras"
            if (selectedDistr.compareTo("Otras") == 0) {
                //habilito la funcion manual para completar el servidor
                enableInput(serverEdit);
                //el cliente
                enableInput(clientEdit);
                //y el password
                enableInput(passwordEdit);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //si no selecciona nada escribo los valores de Iberdrola
            // A, B, y numero de serie
            protocol.setCodeA("16");
            protocol.setCodeB("2");
            protocol.setMeterId("7");
        }
    }

    public class ParityListener implements AdapterView.OnItemSelectedListener {
        /**
         * The labels compared here must match the parity string array exactly. A label that
         * matches none leaves parity as it was.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            String selectedParity = new String(parent.getItemAtPosition(pos).toString());
            //si selecciono none
            if (selectedParity.compareTo("ninguna (none)") == 0) {
                parity = 0;
            }
            //si selecciono odd
            if (selectedParity.compareTo("impar (odd)") == 0) {
                parity = 1;
            }
            //si selecciono even
            if (selectedParity.compareTo("par (even)") == 0) {
                parity = 2;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    public class BaudRateListener implements AdapterView.OnItemSelectedListener {
        /**
         * Every baud_rate array entry must be a plain integer; anything else makes parseInt throw
         * on selection.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            //lee la velocidad seleccionada
            String selectedBaudRate = parent.getItemAtPosition(pos).toString();
            baudRate = Integer.parseInt(selectedBaudRate);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    private BroadcastReceiver usbBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A detach during a download first restores the button (which also clears running),
            // then closes both USB and Bluetooth links.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (MeterProtocol.running) {
                    //cambia el estado del boton (en segundo plano)
                    updateDownloadButton();
                    //pausa
                    SystemClock.sleep(300);
                }
                resetConnections();
            }
            // Each attach builds a new FtdiProbe and clears the protocol's aborted flag before the
            // button is refreshed.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && driverManager != null) {
                //si esta conectado cambio imagen de boton
                if (probeLink != null) probeLink.close();
                probeLink = new FtdiProbe(appContext, driverManager);
                MeterProtocol.aborted = false;
                updateConnectionState();
            }
            //si se trata del cambio de estado en el chip bluetooth
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                //obtiene el identificador del estado del adaptador
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                //si el adaptador esta encendido
                if (state == BluetoothAdapter.STATE_ON) {
                    //si no existe el enlace bluetooth
                    if (bluetoothLink == null) {
                        //crea uno nuevo para los puertos bluetooth
                        bluetoothLink = new BluetoothProbe();
                    }
                    //cambia el estado del boton de descarga
                    updateConnectionState();
                }
            }
        }
    };

    /**
     * Emptying the text fires the field's TextWatcher with an empty string.
     */
    private void disableInput(EditText et) {
        et.setEnabled(false);
        et.setText("");
        et.setHint(getString(R.string.defecto));
    }

    private void enableInput(EditText et) {
        et.setEnabled(true);
        et.setHint(getString(R.string.indicar));
    }

    //controlador de eventos al pulsar el calendario
    final DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    //establezco la fecha leida en el calendario
                    endDate.set(Calendar.YEAR, year);
                    endDate.set(Calendar.MONTH, monthOfYear);
                    endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    //establezco la fecha leida en el formato apropiado
                    showDate(endDate, endDateEdit);
                }
            };

    /**
     * Every entry starts on a new line after a trailing space. For example "a" then "b" gives "
     * \na \nb".
     */
    private void appendLine(StringBuilder log, String logText) {
        log.append(" ");
        log.append("\n");
        //añadir la cadena de texto entregada
        log.append(logText);
    }

    /**
     * Calendar months are zero-based but the pattern prints them one-based. MONTH 2 with
     * DAY_OF_MONTH 5 shows as "05/03/" followed by the two-digit year.
     */
    private void showDate(Calendar userDate, EditText et) {
        //establece la fecha en un formato dado
        //de acuerdo con la localizacion U.S.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
        //transforma en texto la fecha leida
        String date = dateFormat.format(userDate.getTime());
        //muestro la fecha en la edittext
        et.setText(date);
    }

    private void showDownloadingState() {
        downloadButton.setEnabled(false);
        showProgressPanel();
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(R.string.descargando);
        stopButton.setEnabled(true);
    }

    /**
     * Also clears MeterProtocol.running and saves settings, so calling it ends the download state.
     * In debug mode the USB device name, when present, overwrites the Bluetooth one.
     */
    private void updateDownloadButton() {
        //mostrar información de descarga general (oculto descarga running)
        showInfoPanel();
        //deja el botón activado para poder pulsarlo
        downloadButton.setEnabled(true);
        MeterProtocol.running = false;
        //salva parámetros en memoria
        MeterProtocol.saveSettings(getContext());
        //si no esta el modo debug
        if (!MeterProtocol.debugMode) {
            if (MainMenuFragment.demo2Days && !MainMenuFragment.premiumCalidad) {
                downloadButton.setText(getString(R.string.Demo));
            } else {
                downloadButton.setText(getString(R.string.Download));
            }
        }
        if (MeterProtocol.debugMode) {
            //si está activa la comunicación bluetooth, indicar su nombre en el botón de descarga
            if (bluetoothLink != null) {
                //actualiza el texto en el botón de descarga
                downloadButton.setText(getString(R.string.Download) + "\n" +
                        bluetoothLink.getDeviceName());
            }
            if (probeLink == null) {
                return;
            }
            //actualiza el texto en el botón de descarga
            downloadButton.setText(getString(R.string.Download) + "\n" +
                    probeLink.getDeviceName());
        }
    }

    /**
     * Disables the button. Only updateConnectionState or a download-state change enables it again.
     */
    private void showNoProbeState() {
        //mostrar información de conexión general
        showInfoPanel();
        //desactiva el botón
        downloadButton.setEnabled(false);
        //con el texto conexión
        downloadButton.setText(getString(R.string.NoSonda));
    }

    private void showProgressPanel() {
        infoLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        stopButton.setText(R.string.Stop);
    }

    private void showInfoPanel() {
        infoLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Closes and drops both links. It is the common end for the handler's error and finish codes,
     * for a detach, and for a failed start.
     */
    private void resetConnections() {
        //si hay conexión usb la cierra
        if (probeLink != null) {
            probeLink.close();
            probeLink = null;
        }
        //si hay conexión bluetooth la cierra
        if (bluetoothLink != null) {
            bluetoothLink.close();
            bluetoothLink = null;
        }
        //detiene y quita la barra de progreso
        progressBar.setVisibility(View.INVISIBLE);
        MeterProtocol.running = false;
        stopButton.setText(R.string.hecho);
    }

    /**
     * Creates the link if needed, then shows one of three outcomes: not paired (toast), streams
     * ready (silent), paired but not connected (toast).
     */
    private void showBluetoothStatus() {
        if (bluetoothLink == null) {
            bluetoothLink = new BluetoothProbe();
        }
        if (!bluetoothLink.connected) {
            Toast.makeText(getContext(), getString(R.string.No_Enlazada), Toast.LENGTH_SHORT).show();
            return;
        }
        if (bluetoothLink.streamsReady) {
            return;
        }
        Toast.makeText(getContext(), getString(R.string.No_Conectada), Toast.LENGTH_SHORT).show();
    }

    //comprueba las sondas disponibles y actualiza el boton de descarga
    private void updateConnectionState() {
        //si la version es demo con funcion de 2 dias cambia el boton descarga-demo
        if (MainMenuFragment.demo2Days && !MainMenuFragment.premiumCalidad) {
            downloadButton.setText(getString(R.string.Demo));
            downloadButton.setEnabled(true);
        }
        //si no hay premium ni demo desactivo el boton
        if (!MainMenuFragment.premiumCalidad && !MainMenuFragment.demo2Days) {
            downloadButton.setText(getString(R.string.Solo_Pro));
            downloadButton.setEnabled(false);
        }
        //si es premium o demo
        if (MainMenuFragment.premiumCalidad || MainMenuFragment.demo2Days) {
            //si hay una conexion usb abro los puertos
            if (driverManager != null && driverManager.countDevices(appContext) > 0 && probeLink == null) {
                // A USB probe is created only when driverManager.countDevices returns a positive value and no
                // probe exists yet.
                probeLink = new FtdiProbe(appContext, driverManager);
                MeterProtocol.aborted = false;
            }
            //cambia el estado del boton de descarga bluetooth si encuentra un dispositivo vinculado
            if (MainMenuFragment.bluetoothSearchEnabled && probeLink == null && setupPending) {
                setupPending = false;
                //cambia el bluetooth link
                if (bluetoothLink == null) {
                    bluetoothLink = new BluetoothProbe();
                }
                //si la conexión bluetooth existe pero aun no funciona
                if (!bluetoothLink.streamsReady) {
                    //no esta disponible el servicio bluetooth
                    if (bluetoothLink.adapter == null) {
                        Toast.makeText(getContext(), R.string.BT_no_soportado, Toast.LENGTH_SHORT).show();
                    } else if (!bluetoothLink.adapter.isEnabled()) {
                        //si el servicio bluetooth esta desactivado
                        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1234 must match the check in the result handler onActivityResult(int, int,
                        // Intent).
                        startActivityForResult(enableBluetooth, 1234);
                    } else {
                        //si el servicio bluetooth esta activado
                        bluetoothLink.discoverDevices();
                        bluetoothLink.reconnect();
                        showBluetoothStatus();
                    }
                }
            }
            //si no está descargando
            if (!MeterProtocol.running) {
                //no hay enlazada la conexión
                boolean isConnected = false;
                //si existe puerto usb y ha abrido los streams
                if (probeLink != null && probeLink.openStreams() > 0) {
                    //y se conecta la sonda
                    isConnected = true;
                }
                //si hay puerto bluetooth y ha abierto los streams
                if (bluetoothLink != null && bluetoothLink.streamsReady) {
                    //y se conecta la sonda
                    isConnected = true;
                }
                //actualiza el texto del boton de salida
                if (isConnected) {
                    updateDownloadButton();
                } else {
                    showNoProbeState();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //con el adaptador bluetooth
        if (requestCode == 1234) {
            //si fue bien configurado
            if (resultCode == Activity.RESULT_OK) {
                //si la conexión no esta activa
                if (bluetoothLink == null) {
                    //creo la nueva conexión
                    bluetoothLink = new BluetoothProbe();
                }
                if (!bluetoothLink.streamsReady) {
                    //descubro los dispositivos y reconecto
                    bluetoothLink.discoverDevices();
                    bluetoothLink.reconnect();
                }
                //muestro estado de la conexión bluetooth
                showBluetoothStatus();
            } else {
                //si no pudo comprobar la conexión por algún motivo
                Toast.makeText(getContext(), "Revise la conexión Bluetooth", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //mensajes del hilo de descarga
    final Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread creating the fragment, so
        // messages from the download thread are handled there and can touch views. Codes: 0
        // appends text to the log; 1 shows the log plus a transient text that is not stored; 30
        // and 31 reset quietly; 45 reports a file error; 10, 20, 22 and any other code show an
        // error toast and reset. Case labels after default still match their own values.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //anade un mensaje en pantalla con el texto recibido
                    appendLine(logBuilder, (String) msg.obj);
                    //y lo muestra
                    progressText.setText(logBuilder);
                    break;
                case 10:
                    devolvioError("No envia");
                    break;
                case 20:
                    devolvioError("Error en la contraseña");
                    break;
                case 22:
                    devolvioError("Formato de respuestas erroneas");
                    break;
                default:
                    devolvioError("Aviso genérico");
                    break;
                case 45:
                    Toast toast = Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_SHORT);
                    toast.show();
                    resetConnections();
                    break;
                case 1:
                    //actualiza el mensaje de estado en memoria
                    progressText.setText(logBuilder + " " + (String) msg.obj);
                    break;
                case 30:
                case 31:
                    resetConnections();
                    break;
            }
        }

        void devolvioError(String msj) {
            //muestra mensaje de error en toast
            Toast toast = Toast.makeText(getContext(), msj, Toast.LENGTH_SHORT);
            toast.show();
            resetConnections();

        }
    };

    //notificacion para enviar el fichero por correo
    public static void showMailNotification(Context context, File file) {
        // NotificationChannel exists only from API 26, hence the version check. Creating a channel
        // again with the same id does not duplicate it.
        String channelId = "my_channel_id_01";
        String title = context.getString(R.string.NotificationTitle);
        String message = context.getString(R.string.NotificationText);
        NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //si vale mas de android oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //ajustar notificaciones segun sea v.android
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel nChannel = new NotificationChannel(channelId, "My Notifications", importance);
            nChannel.setDescription("Channel description");
            nChannel.enableLights(true);
            nChannel.setLightColor(Color.RED);
            // Vibration: 0 ms delay, 1000 ms on, 500 ms off, 1000 ms on.
            nChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            nChannel.enableVibration(true);
            nmgr.createNotificationChannel(nChannel);
        }
        //apariencia barra notificacion
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.envelop)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        Uri fileUrl = Uri.fromFile(file);
        String phrase = "Sent mail";
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_header))
                .putExtra(Intent.EXTRA_STREAM, fileUrl);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the newest file.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                Intent.createChooser(intent, phrase), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        //mostrar al usuario
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0: each new notification replaces the previous one.
        notificationManager.notify(0, builder.build());
    }

    public DlmsFragment() {
        // One MeterProtocol per fragment instance; every listener writes into it.
        protocol = new MeterProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        // With no container, nothing is inflated and no field is initialised.
        if (container == null) {
            return null;
        }
        super.onCreate(savedInstanceState);
        View view;
        //inflo el layout del fragment
        view = inflater.inflate(R.layout.fragment_dlms, container, false);
        // Must be set before updateConnectionState and the adapters below, which all use
        // appContext.
        appContext = getContext().getApplicationContext();
        //crea el gestor de drivers de la sonda USB
        try {
            // If this throws, the stack trace is printed and driverManager keeps its previous value.
            driverManager = FtdiDriverManager.getInstance(container.getContext());
        } catch (FtdiDriverManager.DriverException e) {
            e.printStackTrace();
        }
        //mantiene la pantalla encendida
        view.setKeepScreenOn(true);
        infoLayout = (LinearLayout) view.findViewById(R.id.informacion);
        progressLayout = (LinearLayout) view.findViewById(R.id.proceso);
        //barra de progreso
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        //texto del proceso
        progressText = (TextView) view.findViewById(R.id.texto_en_progress);
        //registro de mensajes vacio
        logBuilder = new StringBuilder("");
        //recupera el boton de parar
        stopButton = (Button) view.findViewById(R.id.parar_descarga);
        //recupera el botón de descargar
        downloadButton = (Button) view.findViewById(R.id.descarga);
        //sin sonda enlace
        showNoProbeState();
        //compruebo si existe sonda o dispositivo bluetooth enlazado
        updateConnectionState();
        //contiene la identificacion del contador
        identificationEdit = (EditText) view.findViewById(R.id.identificacion);
        //si en cualquier momento cambia de texto
        identificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //se actualizan los datos en el protocolo
                protocol.customerId = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //contiene la distribuidora
        distributorSpinner = (Spinner) view.findViewById(R.id.distribuidora);
        ArrayAdapter<CharSequence> distrAdapter =
                ArrayAdapter.createFromResource(appContext, R.array.distribuidora,
                        R.layout.my_spinner_textview);
        distrAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        distributorSpinner.setAdapter(distrAdapter);
        distributorSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
        distributorSpinner.setOnItemSelectedListener(new DistributorListener());
        //recoge el cliente
        clientEdit = (EditText) view.findViewById(R.id.client);
        //si el cliente cambia en cualquier momento
        clientEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //se actualiza en el protocolo
                protocol.setCodeB(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //recoge el servidor
        serverEdit = (EditText) view.findViewById(R.id.server);
        //si el servidor cambia en cualquier momento
        serverEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //actualizo en el protocolo
                protocol.setCodeA(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //el editor de texto de contrasena
        passwordEdit = (EditText) view.findViewById(R.id.contrasena);
        //si se cambia
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //se actualiza en el protocolo
                protocol.setMeterId(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //recupero la fecha actual
        endDate = Calendar.getInstance();
        endDateEdit = (EditText) view.findViewById(R.id.fecha_fin);
        //entrada con texto de solo lectura
        endDateEdit.setInputType(InputType.TYPE_NULL);
        //muestra la fecha en el textedit
        showDate(endDate, endDateEdit);
        //habilita o deshabilita
        if (!MainMenuFragment.premiumCalidad) {
            //entrada de fecha
            endDateEdit.setEnabled(false);
        } else {
            //entrada de fecha
            endDateEdit.setEnabled(true);
        }
        //si toca pulsas sobre el EditText fecha
        endDateEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //crea el dialogo fecha
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                        dateSetListener,//controlador de eventos para el usuario
                        endDate.get(Calendar.YEAR),//recuperar el año de fecha
                        endDate.get(Calendar.MONTH),//recuperar el mes de fecha
                        endDate.get(Calendar.DAY_OF_MONTH));//recuperar el dia de fecha
                //limito la fecha max. del selector
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                //muestra el dialogo selector de la fecha
                datePickerDialog.show();
            }
        });
        //este es el numero de dias a descargar
        daysEdit = (EditText) view.findViewById(R.id.dias_descargar);
        //lo leo del campo daysValue establecido por defecto al iniciar el app
        daysEdit.setText(daysValue);
        //si no es la version premium
        if (!MainMenuFragment.premiumCalidad) {
            daysEdit.setEnabled(false);
        } else {
            //si es premium
            daysEdit.setEnabled(true);
        }
        daysEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //guardo el nuevo valor del numero de dias a descargar
                daysValue = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //creamos una velocidad para los puertos
        baudRateSpinner = (Spinner) view.findViewById(R.id.baudRateValue);
        ArrayAdapter<CharSequence> baudRateAdapter =
                ArrayAdapter.createFromResource(appContext, R.array.baud_rate,
                        R.layout.my_spinner_textview);
        baudRateAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        baudRateSpinner.setAdapter(baudRateAdapter);
        baudRateSpinner.setGravity(Gravity.CENTER_VERTICAL);
        // baudRate holds 9600 until the listener fires and replaces it with the value of the
        // selected item.
        baudRateSpinner.setSelection(2);
        baudRate = 9600;
        baudRateSpinner.setOnItemSelectedListener(new BaudRateListener());
        //fijamos los bits y el control de flujo por defecto
        stopBits = 1;
        dataBits = 8;
        flowControl = 0;
        //y aplicamos este spinner a las opciones de paridad
        paritySpinner = (Spinner) view.findViewById(R.id.parityValue);
        ArrayAdapter<CharSequence> parityAdapter =
                ArrayAdapter.createFromResource(appContext, R.array.parity,
                        R.layout.my_spinner_textview);
        parityAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        paritySpinner.setAdapter(parityAdapter);
        //se alinea al centro
        paritySpinner.setGravity(Gravity.CENTER);
        //la paridad por defecto es ninguna
        parity = 0;
        //si cambia la paridad deseada
        paritySpinner.setOnItemSelectedListener(new ParityListener());
        //si se toca sobre el boton de iniciar
        downloadButton.setOnClickListener(new OnClickListener() {
            // Pressing does nothing new while a download is running, but the progress panel is
            // shown anyway. An end date the current-date checks accept ends the range at the
            // current hour with minute 0. Any other date ends it at 23:59. The months passed are
            // one-based, so MONTH 2 becomes 3. A daysValue that is not a whole number, or empty,
            // counts as 2.
            public void onClick(View v) {
                showDownloadingState();
                boolean errorParam = false;
                //si no esta descargando
                if (!MeterProtocol.running) {
                    //marca que esta descargando
                    MeterProtocol.running = true;
                    //si no se especifico el numero de dias, o no es un numero entero
                    if (!daysValue.matches("[0-9]{1,9}")) {
                        //pongo por defecto 2 dias
                        daysValue = "2";
                    }
                    //tomo la fecha actual del sistema
                    Calendar currentDate = Calendar.getInstance();
                    //si la fecha "hasta" no es anterior a la actual
                    if (endDate.get(Calendar.YEAR) >= currentDate.get(Calendar.YEAR) &&
                            endDate.get(Calendar.DAY_OF_YEAR) >= currentDate.get(Calendar.DAY_OF_YEAR)) {
                        //fecha secundaria con los años, meses, dias, hora actual y minutos 0
                        protocol.secondaryReading = new LocalDateTime(endDate.get(Calendar.YEAR),
                                endDate.get(Calendar.MONTH) + 1,
                                endDate.get(Calendar.DAY_OF_MONTH),
                                currentDate.get(Calendar.HOUR_OF_DAY),
                                0);
                    } else {
                        //fecha secundaria con los años, meses, dias, horas 23 y minutos 59
                        protocol.secondaryReading = new LocalDateTime(endDate.get(Calendar.YEAR),
                                endDate.get(Calendar.MONTH) + 1,
                                endDate.get(Calendar.DAY_OF_MONTH),
                                23, 59);
                    }
                    //el tiempo inicial es el indicado menos el numero de dias a descargar
                    protocol.primaryReading =
                            protocol.secondaryReading.plusDays(-Integer.parseInt(daysValue)).withHourOfDay(0).withMinuteOfHour(0);
                    // days holds the same day count used for primaryReading; with the default
                    // it is 2.
                    protocol.days = Integer.parseInt(daysValue);
                    //si existen los puertos usb
                    if (probeLink != null) {
                        //si los streams se abren
                        if (probeLink.openStreams() > 0) {
                            //configuro el puerto
                            probeLink.configure(baudRate, dataBits, stopBits, parity, flowControl);
                            //si accede a protocolo y no esta inicializado (no ready)
                            if (probeLink.isNotReady()) {
                                //no hay inicializacion todavía y por lo tanto hay error
                                errorParam = true;
                            } else {
                                //lanzo el hilo de descarga
                                final Thread t = new DlmsDownloadThread(messageHandler, protocol, probeLink, getContext());
                                t.start();
                            }
                        } else {
                            errorParam = true;
                        }
                    } else if (bluetoothLink == null) {
                        //no bluetooth es null, no hay inicializacion todavía y por lo tanto hay error
                        errorParam = true;
                        Toast.makeText(getContext(),
                                "Probe not configured yet...", Toast.LENGTH_SHORT).show();
                    } else {
                        // Setting this lets the next connection check retry Bluetooth setup.
                        setupPending = true;
                        if (bluetoothLink.openStreams() > 0) {
                            bluetoothLink.configure(baudRate, dataBits, stopBits, parity, flowControl);
                            if (bluetoothLink.isNotReady()) {
                                //no hay inicializacion todavía y por lo tanto hay error
                                errorParam = true;
                            } else {
                                //lanzo el hilo de descarga
                                final Thread t = new DlmsDownloadThread(messageHandler, protocol, bluetoothLink, getContext());
                                t.start();
                            }
                        } else {
                            errorParam = true;
                        }
                    }
                    // Any start error ends with resetConnections, which clears running again so
                    // the button can be pressed once more.
                    if (errorParam) {
                        Toast.makeText(getContext(),
                                "Probe not configured yet...", Toast.LENGTH_SHORT).show();
                        resetConnections();
                    }
                }
            }
        });
        //si se stopparon el hilo y la descarga
        stopButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //si esta descargando lo para
                if (MeterProtocol.running) {
                    MeterProtocol.running = false;
                    //marco que ha parado
                    MeterProtocol.aborted = true;
                    downloadButton.setText(R.string.hecho);
                    progressText.setText(R.string.procesando);
                } else {
                    //si no esta descargando actualizo los paneles y el boton
                    showInfoPanel();
                    updateDownloadButton();
                    updateConnectionState();
                }
                //borro el logBuilder
                logBuilder.setLength(0);
            }
        });
        return view;
    }

    //reconoce la opcion de menu seleccionada
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment someFragment;
        FragmentTransaction transaction;
        //segun el id seleccionado de submenu haga una funcion diferente
        switch (item.getItemId()) {
            //muestra u oculta los instantaneos
            case R.id.menu_item_instantaneos:
                // Each toggle flips a static flag and rebuilds the menu, so onCreateOptionsMenu(Menu, MenuInflater)
                // refreshes the titles from the new values.
                MeterProtocol.instantMode = !MeterProtocol.instantMode;
                getActivity().invalidateOptionsMenu();
                return true;
            //quiere acceder a los eventos
            case R.id.menu_item_eventos:
                //si activo los eventos
                MeterProtocol.eventsEnabled = !MeterProtocol.eventsEnabled;
                getActivity().invalidateOptionsMenu();
                return true;
            //quiere leer las especificaciones tecnicas
            case R.id.menu_item_about_page:
                someFragment = new AboutFragment();
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, someFragment);
                transaction.addToBackStack((String) null);
                transaction.commit();
                return true;
            case R.id.menu_item_faq_page:
                String url = getString(R.string.url_manual);
                Intent com = new Intent(Intent.ACTION_VIEW);
                com.setData(Uri.parse(url));
                startActivity(com);
                return true;
            case R.id.menu_item_debug:
                //si activo el modo debug o lo desactivo
                MeterProtocol.debugMode = !MeterProtocol.debugMode;
                getActivity().invalidateOptionsMenu();
                return true;
            //quiere comprar la version premium
            case R.id.menu_item_puchace:
                someFragment = new PurchaseFragment();
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, someFragment);
                transaction.addToBackStack((String) null);
                transaction.commit();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //creo y señalo el menu de instantaneos y eventos dentro del objeto menu con su texto
        inflater.inflate(R.menu.fragment_menu_dlms, menu);
        MenuItem showInstantaneos = menu.findItem(R.id.menu_item_instantaneos);
        // Each title is picked from the current flag, so it must be re-read after every toggle.
        showInstantaneos.setTitle(MeterProtocol.instantMode ? R.string.show_instantaneos : R.string.hide_instantaneos);
        MenuItem showEventos = menu.findItem(R.id.menu_item_eventos);
        showEventos.setTitle(MeterProtocol.eventsEnabled ? R.string.show_eventos : R.string.hide_eventos);
        MenuItem showModoDepuracion = menu.findItem(R.id.menu_item_debug);
        showModoDepuracion.setTitle(MeterProtocol.debugMode ? R.string.show_modo_debug : R.string.hide_modo_debug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        //recupero las especificaciones anteriores salvadas
        MeterProtocol.loadSettings(getContext());
        // Allows one Bluetooth setup attempt on the first connection check.
        setupPending = true;
        //creamos la opcion del menu en el app
        setHasOptionsMenu(true);
    }
}

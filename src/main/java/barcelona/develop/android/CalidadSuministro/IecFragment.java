/*
 * Runs a screen that collects meter connection details and a date range, then starts a background
 * reading session over a USB serial probe or a Bluetooth probe. Text watchers, spinners and the
 * date picker write straight into the instance's MeterFrameCodec settings and serial fields, and
 * the download button turns these into start and end times before it opens the chosen probe and
 * starts a QualityReadThread. The session reports back through messageHandler, whose message codes
 * drive the log text and stopDownload. Static MeterFrameCodec flags (running, aborted,
 * instantMode, eventsEnabled, debugMode) are shared with other code, and refreshState decides
 * which probe exists and what the download button shows.
 */
package barcelona.develop.android.CalidadSuministro;

import android.annotation.SuppressLint;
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

import barcelona.develop.android.CalidadSuministro.device.BluetoothProbe;
import barcelona.develop.android.CalidadSuministro.device.FtdiProbe;
import barcelona.develop.android.CalidadSuministro.device.SupplyProbe;

import org.joda.time.LocalDateTime;

import serial.ftdi.driver.FtdiDriverManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class IecFragment extends Fragment {
   public IecFragment() {
      //Fragment public constructor
   }

   /**
    * Fragment application context for use by the views
    */
   static Context appContext;

   /**
    * The FTDI driver manager used to find USB probes
    */
   FtdiDriverManager driverManager;
   /**
    * Set by refreshState, onActivityResult, checkBluetooth, the Bluetooth state receiver and the
    * USB receiver; stopDownload and onStop close it and set it to null, so each later use creates
    * a fresh probe.
    */
   BluetoothProbe bluetoothLink;
   /**
    * Created by refreshState or on a USB attach intent. When both probes exist, the download
    * button uses this one first.
    */
   SupplyProbe usbLink;

   EditText identifierInput;
   EditText measurePointInput;
   EditText linkAddressInput;
   EditText passwordInput;
   EditText endDateInput;
   EditText daysInput;

   /**
    * Running log shown in progressText; messageHandler appends to it and the stop button empties
    * it.
    */
   StringBuilder logBuilder;
   TextView progressText;
   LinearLayout infoLayout;
   LinearLayout processLayout;
   ProgressBar progressBar;
   Spinner paritySpinner;
   Spinner baudRateSpinner;
   Button downloadButton;
   Button stopButton;

   /**
    * Fragment configuration values
    */
   MeterFrameCodec settings = new MeterFrameCodec(); // La estructura de los datos en una clase propia
   /**
    * Holds the chosen end day. Only its year, month and day are read; the hour and minute of the
    * session come from the download button handler.
    */
   Calendar endDate;
   /**
    * Kept as raw text from daysInput and checked only when a download starts.
    */
   String daysToDownload = "365";
   /**
    * Serial settings handed to the probe's configure call. baudRate and parityMode follow the
    * spinners, while stopBits, dataBits and flowControl are fixed in onCreateView.
    */
   int baudRate;
   byte stopBits;
   byte dataBits;
   byte parityMode;
   byte flowControl;
   /**
    * One-shot gate for the Bluetooth search in refreshState, which clears it. It is set again in
    * onCreate and whenever a download falls back to Bluetooth.
    */
   private boolean bluetoothPending;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      StrictMode.VmPolicy.Builder thisBuilder = new StrictMode.VmPolicy.Builder();
      StrictMode.setVmPolicy(thisBuilder.build());
      // Settings are loaded before the views exist, so the fields prefilled in onCreateView show
      // the stored values.
      MeterFrameCodec.loadSettings(getContext());
      // Allows refreshState to run its Bluetooth search once after the fragment is created.
      bluetoothPending = true;//activa la búsqueda Bluetooth
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View result = null;
      // With no container the method returns null, and none of the fields below are set.
      if (container != null) {
         super.onCreate(savedInstanceState);
         result = inflater.inflate(R.layout.fragment_iec, container, false);
         // Stored statically because the listeners, receiver and refreshState use this context
         // rather than calling getContext again.
         appContext = getContext();
         try {
            // If the driver manager cannot be obtained, driverManager stays null. refreshState
            // then counts zero USB devices, and the attach receiver skips creating a USB probe.
            driverManager=FtdiDriverManager.getInstance(container.getContext());
         } catch (FtdiDriverManager.DriverException ex) {
            ex.printStackTrace();
         }

         result.setKeepScreenOn(true);
         /* Todo lo relacionado con la Interfaz gráfica */
         infoLayout = (LinearLayout) result.findViewById(R.id.informacion);
         processLayout = (LinearLayout) result.findViewById(R.id.proceso);
         progressBar = (ProgressBar) result.findViewById(R.id.progressbar);
         progressText = (TextView) result.findViewById(R.id.texto_en_progress);
         logBuilder = new StringBuilder("");
         View releaseArea = result.findViewById(R.id.identificar);
         stopButton = (Button) result.findViewById(R.id.parar_descarga);
         downloadButton = (Button) result.findViewById(R.id.descarga);
         releaseArea.setVisibility(View.VISIBLE);

         // The button first shows the no-probe state, and refreshState then replaces it if a
         // licence flag or a probe allows it.
         showNoProbe();
         refreshState();

         //Configure the EditText for the meter identification string
         identifierInput = (EditText) result.findViewById(R.id.identificacion);
         // The identifier field is not prefilled. Each change goes straight to
         // settings.customerId.
         identifierInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               settings.customerId = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
         });

         /*Configure the EditText for the data-link address*/
            linkAddressInput = (EditText) result.findViewById(R.id.direccion_enlace);
            // Each watcher below writes every keystroke back into settings, so the values saved
            // later hold whatever is in the field.
            linkAddressInput.setText(settings.deviceAddress);
                linkAddressInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        settings.deviceAddress = s.toString();
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

            /*Configure the EditText for the measuring point*/
                measurePointInput = (EditText) result.findViewById(R.id.punto_medida);
                measurePointInput.setText(settings.channelId);
                    measurePointInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            settings.channelId = s.toString();
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

            /*Configure the EditText for the meter password*/
                passwordInput = (EditText) result.findViewById(R.id.contrasena);
                passwordInput.setText(settings.password);
                        passwordInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                settings.password = s.toString();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

            /*Configure the EditText for the final date*/
                endDate = Calendar.getInstance();
                endDateInput = (EditText) result.findViewById(R.id.fecha_fin);
                // TYPE_NULL keeps the soft keyboard away, so the date only changes through the
                // picker.
                endDateInput.setInputType(InputType.TYPE_NULL);
                // The end date starts as today and is shown in the field's
                // day/month/two-digit-year form.
                showDate(endDate, endDateInput);
                         // Without premiumCalidad the end date field is disabled, so downloads
                         // always end today.
                         if (MainMenuFragment.premiumCalidad) {//version completa
                             endDateInput.setEnabled(true);
                         } else {
                             endDateInput.setEnabled(false);
                         }
                endDateInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(appContext, dateSetListener,
                                endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH),
                                endDate.get(Calendar.DAY_OF_MONTH));
                        // Caps the picker at the current moment, so no future end day can be
                        // chosen.
                        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                        datePickerDialog.show();
                    }
                });

            /*Configure the EditText for increase delta time*/
            daysInput = (EditText) result.findViewById(R.id.dias_descargar);
            if (MainMenuFragment.premiumCalidad) {//es la version completa
                daysInput.setEnabled(true);
            } else {
                daysInput.setEnabled(false);
            }
            daysInput.setText(daysToDownload);
            daysInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    daysToDownload = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            //Configure the Spinner for the baudrate and parity selections the default values are 9600 and no parity
                baudRateSpinner = (Spinner) result.findViewById(R.id.baudRateValue);
                    // The spinner entries come from the baud_rate array, and BaudRateListener
                    // parses the chosen entry's text as the rate.
                    ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(appContext,
                            R.array.baud_rate, R.layout.my_spinner_textview);
                adapter1.setDropDownViewResource(R.layout.my_spinner_textview);
                baudRateSpinner.setAdapter(adapter1);
                baudRateSpinner.setGravity(Gravity.CENTER_VERTICAL);
                baudRateSpinner.setSelection(2);
                    // These seed values stand until a spinner listener reports a selection. Stop
                    // bits, data bits and flow control have no control and keep these values.
                    baudRate = 9600;
                stopBits = 1;
                dataBits = 8;
                flowControl = 0;
                paritySpinner = (Spinner) result.findViewById(R.id.parityValue);
                    ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(appContext,
                            R.array.parity, R.layout.my_spinner_textview);
                adapter2.setDropDownViewResource(R.layout.my_spinner_textview);
                paritySpinner.setAdapter(adapter2);
                paritySpinner.setGravity(Gravity.CENTER);
                // 0 stands for the "ninguna (none)" entry that ParityListener maps.
                parityMode = 0;
                // The listeners are attached after the seed values are set, so a selection
                // reported later overwrites them.
                baudRateSpinner.setOnItemSelectedListener(new BaudRateListener());
                paritySpinner.setOnItemSelectedListener(new ParityListener());
            /*Configure the buttons for the download and interrupt the process*/
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress view is shown before the running check. A press while a
                        // session is already running only shows the progress view again and starts
                        // nothing new.
                        startDownload();
                        Boolean thisError = false;
                        // running is set here, before any probe is opened. Every failure path
                        // below reaches stopDownload, which clears it again.
                        if (!MeterFrameCodec.running) {
                            MeterFrameCodec.running = true;
                            // An empty days field, or one that is no whole number, falls back to 2,
                            // not to the initial field value of 365.
                            if (!daysToDownload.matches("[0-9]{1,9}")) {
                                daysToDownload ="2";
                            }
                            final Calendar cal = Calendar.getInstance();
                            // When both the end date's year and its day of year are at least
                            // today's, the end is the chosen day at the current hour with minute
                            // 0. Otherwise it is 23:59 of that day. For example, an end of today
                            // at 14:37 gives 14:00, and any earlier day gives 23:59.
                            if ((endDate.get(Calendar.YEAR)>=cal.get(Calendar.YEAR))
                            &&(endDate.get(Calendar.DAY_OF_YEAR)>=cal.get(Calendar.DAY_OF_YEAR))){

                                  settings.endTime= new LocalDateTime(endDate.get(Calendar.YEAR),endDate.get(Calendar.MONTH)+1,
                                          endDate.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),0);
                            } else {
                                settings.endTime= new LocalDateTime(endDate.get(Calendar.YEAR),endDate.get(Calendar.MONTH)+1,
                                        endDate.get(Calendar.DAY_OF_MONTH),23,59);
                            }
                            // The start is the end minus the requested days, moved to 00:00. With
                            // days = 2 and an end of today 14:00, the start is 00:00 two days ago.
                            settings.startTime=settings.endTime.plusDays(-(Integer.parseInt(daysToDownload))).withHourOfDay(0).withMinuteOfHour(0);
                            // A USB probe takes precedence. Bluetooth is tried only when no USB
                            // probe exists.
                            if (usbLink!=null) {//el driver de FTDI está conectado
                                // Only a positive stream count leads to configuration and a read
                                // thread. Otherwise nothing starts and thisError is set.
                                if (usbLink.openStreams() > 0){
                                    usbLink.configure(baudRate, dataBits, stopBits, parityMode, flowControl);
                                    if (usbLink.isNotReady()) {
                                        thisError = true;
                                    } else {
                                        QualityReadThread iecSession = new QualityReadThread(messageHandler,
                                                settings, usbLink, getContext());
                                        iecSession.start();// se inicia la hebra de baja Calidad
                                    }
                                } else {
                                    thisError = true;
                                }
                            } else if (bluetoothLink==null) {
                                thisError = true;
                                Toast.makeText(getContext(), "Probe not configured yet...", Toast.LENGTH_SHORT).show();
                            } else {
                                // Re-arms the one-shot Bluetooth search so the next refreshState
                                // can search again.
                                bluetoothPending = true;
                                if (bluetoothLink.openStreams() > 0){
                                    bluetoothLink.configure(baudRate, dataBits, stopBits, parityMode, flowControl);
                                   if (bluetoothLink.isNotReady()) {
                                        thisError = true;
                                    } else {
                                        QualityReadThread iecSession = new QualityReadThread(messageHandler,
                                                settings, bluetoothLink, getContext());
                                        iecSession.start();// se inicia la hebra de baja Calidad
                                    }
                                } else {
                                    thisError = true;
                                }
                            }
                            // Any failure shows the toast and closes both probes through
                            // stopDownload. When bluetoothLink is null, this toast appears a
                            // second time after the one already shown.
                            if (thisError) {
                                Toast.makeText(getContext(), "Probe not configured yet...", Toast.LENGTH_SHORT).show();
                                stopDownload();
                            }
                        }
                    }
                });
            stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                     // While running, stopping only lowers the shared running flag and raises
                     // aborted; the probe links stay open here. A second press, when not
                     // running, returns to the info layout.
                     if (MeterFrameCodec.running) {
                         MeterFrameCodec.running = false;
                         MeterFrameCodec.aborted = true;
                         downloadButton.setText(R.string.hecho);
                         progressText.setText(R.string.procesando);// esperar
                     } else {
                         hideProgress();
                         updateDownloadButton();
                         refreshState();
                     }
                     // Runs in both branches, so the log text starts empty for the next session.
                     logBuilder.setLength(0);
                    }
             });
      }

        return result;
    }//endof onCreateView

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The three logging items flip static MeterFrameCodec flags and invalidate the menu so
      // onCreateOptionsMenu re-titles them. The purchase and about items replace the fragment
      // container and add the change to the back stack.
      switch (item.getItemId()) {
         case R.id.menu_item_puchace: {//enciende el cuadro de compras
            PurchaseFragment purchases = new  PurchaseFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, purchases);
            transaction.addToBackStack((String) null);
            transaction.commit();
             return true;
         }
          case R.id.menu_item_instantaneos: {
              MeterFrameCodec.instantMode = !MeterFrameCodec.instantMode;
              getActivity().invalidateOptionsMenu();
              return true;
          }
          case R.id.menu_item_eventos: {
              MeterFrameCodec.eventsEnabled = !MeterFrameCodec.eventsEnabled;
              getActivity().invalidateOptionsMenu();
              return true;
          }
          case R.id.menu_item_debug: {
              MeterFrameCodec.debugMode = !MeterFrameCodec.debugMode;
              getActivity().invalidateOptionsMenu();
              return true;
          }
         case R.id.menu_item_about_page: {
              AboutFragment mayor = new AboutFragment() ;
              FragmentTransaction transaction = getFragmentManager().beginTransaction();
              transaction.replace(R.id.fragment_container, mayor);
              transaction.addToBackStack((String) null);
              transaction.commit();
             return true;
         }
         case R.id.menu_item_faq_page: {//manual
            String url = getString(R.string.url_manual);
            Intent faqAccess=new Intent(Intent.ACTION_VIEW);
            faqAccess.setData(Uri.parse(url));
            startActivity(faqAccess);
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Add menu items here
      inflater.inflate(R.menu.fragment_menu_iec, menu);
       MenuItem log_instantaneos = menu.findItem(R.id.menu_item_instantaneos);
       MenuItem log_eventos =      menu.findItem(R.id.menu_item_eventos);
       MenuItem log_debug =        menu.findItem(R.id.menu_item_debug);
       // Titles follow the flags only with premiumCalidad or demo2Days. Otherwise the items keep
       // the titles from the menu resource.
       if (MainMenuFragment.premiumCalidad || MainMenuFragment.demo2Days) {
         log_instantaneos.setTitle(MeterFrameCodec.instantMode ? R.string.show_instantaneos : R.string.hide_instantaneos);
         log_eventos.setTitle(MeterFrameCodec.eventsEnabled ? R.string.show_eventos : R.string.hide_eventos);
         log_debug.setTitle(MeterFrameCodec.debugMode ? R.string.show_modo_debug : R.string.hide_modo_debug);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 1234 matches the Bluetooth enable request in refreshState. A refusal under 1234 shows the
      // Bluetooth hint. Any other request code does nothing.
      switch (requestCode) {
         // On consent, the Bluetooth probe is created if needed. It searches and reconnects when
         // its streams are not ready, and checkBluetooth then toasts the link state.
         case 1234: if (resultCode == Activity.RESULT_OK) {
            if (bluetoothLink==null) {
                bluetoothLink=new BluetoothProbe();
            }
            if (!bluetoothLink.streamsReady) {
                bluetoothLink.discoverDevices();
                bluetoothLink.reconnect();
            }
             checkBluetooth();
         } else {
             Toast.makeText(getContext(), "Revise la conexión Bluetooth", Toast.LENGTH_SHORT).show();
         }
             break;
      }
   }

   /**
    * Registered in onStart and unregistered in onStop. Its onReceive runs on the main thread, so
    * it touches the views directly.
    */
   private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        //Handles intents from USB system service (device attached/detached) and Bluetooth state changes
        @Override
        public void onReceive(Context context, Intent intent) {
            String thisAction = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(thisAction)) {
                // If a session is running, the button is restored and the main thread sleeps 300
                // ms before both probes are closed. A detach with no session still closes both
                // probes.
                if (MeterFrameCodec.running) { //está ocupado
                    updateDownloadButton();
                    SystemClock.sleep(300);
                }
                stopDownload();
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(thisAction) && (driverManager != null)) {
                // A new USB probe replaces any earlier one, which is closed first, and clears
                // aborted.
                if (usbLink != null) usbLink.close();
                usbLink = new FtdiProbe(appContext, driverManager);
                MeterFrameCodec.aborted=false;
                refreshState();
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(thisAction)) {
                // Only the ON state acts: it ensures a Bluetooth probe exists and reruns
                // refreshState. Because the probe is already non-null, refreshState then skips
                // creating it.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (bluetoothLink==null) {
                        bluetoothLink=new BluetoothProbe();
                    }
                    refreshState();
                }
            }
        }
    };

    /*
    Este es el manejador unificado de mensajes de la HMI (interfaz de usuario)
     */
   @SuppressLint("HandlerLeak")
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Code 0 appends a line to the log, and code 1 shows a transient line after the log
            // without storing it. Codes 20 to 26, 30 and 31 only call stopDownload. Code 45 toasts
            // a file error, and any code without a case toasts a generic warning; both then call
            // stopDownload.
            switch (message.what) {
                //Handle log sender, appending MSG.OBJ (message String) to the log display
                case 0: {
                    appendLine(logBuilder, (String) message.obj);
                    progressText.setText(logBuilder);
                    break;
                }
                case 1:
                    // The text is not added to logBuilder, so the next code 0 or code 1 message
                    // replaces it.
                    progressText.setText(logBuilder + " " + (String) message.obj);// esperar
                    break;
                case 31:{
                    stopDownload();
                    break;
                }
                //Warnings end the download without a message
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26: {
                    stopDownload();

                    break;
                }
                case 30:
                   stopDownload();
                   break;
                // The toast uses the fragment's context. stopDownload follows in every ending
                // case, so the probes are closed whatever the cause.
                case 45: {
                    Toast toast = Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_SHORT);
                    toast.show();
                    stopDownload();
                    break;
                }
                case 50: {
                    int index = (int) message.obj;
                    break;
                }
                // Unknown codes also end the session, so any new message code must get its own
                // case unless it should stop the download.
                default: {
                   Toast toast = Toast.makeText(getContext(), "Aviso genérico", Toast.LENGTH_SHORT);
                   toast.show();
                   stopDownload();
                }
            }
        }
    };
   /* Date picker for the final date selection*/
   final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int day) {
         // The month comes from the picker zero-based, which matches Calendar. The +1 is applied
         // only when building LocalDateTime.
         endDate.set(Calendar.YEAR, year);
         endDate.set(Calendar.MONTH, month);
         endDate.set(Calendar.DAY_OF_MONTH, day);
         showDate(endDate, endDateInput);
      }
   };
    /**
     * Inner class, not static, because it writes the fragment's baudRate field.
     */
    public class BaudRateListener implements AdapterView.OnItemSelectedListener {
      //onItemSelected listener saving the selected value for IEC port configuration
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
         // The item text must be a plain integer. Any other text in the baud_rate array throws
         // NumberFormatException here.
         baudRate = Integer.parseInt(parent.getItemAtPosition(pos).toString());
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   }
   /**
    * Maps the visible parity label to the byte handed to configure: none gives 0, odd gives 1 and
    * even gives 2.
    */
   public class ParityListener implements AdapterView.OnItemSelectedListener {
      // The onItemSelected listener saving the selected value for IEC port configuration
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
         String optionString = new String(parent.getItemAtPosition(pos).toString());
         // The labels are matched exactly. A label that matches none of the three leaves
         // parityMode at its previous value.
         if (optionString.compareTo("ninguna (none)") == 0) {
            parityMode = 0;
         }
         if (optionString.compareTo("impar (odd)") == 0) {
            parityMode = 1;
         }
         if (optionString.compareTo("par (even)") == 0) {
            parityMode = 2;
         }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   }
   /**
    * Posts one notification that, when tapped, opens a share chooser carrying the given file as a
    * stream with a subject line. Static, so callers need only a context and the file.
    */
   public static void showFileNotification(Context context, File file)
   {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification channels exist from Android O on. Creating a channel with an id that already
      // exists does not duplicate it, so the channel setup can run on every call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         int importance = NotificationManager.IMPORTANCE_HIGH;
         NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_01", "My Notifications", importance);
         // Configure the notification channel.
         notificationChannel.setDescription("Channel description");
         notificationChannel.enableLights(true);
         notificationChannel.setLightColor(Color.RED);
         notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
         notificationChannel.enableVibration(true);
         notificationManager.createNotificationChannel(notificationChannel);
      }

      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "my_channel_id_01");

      notificationBuilder = notificationBuilder
              .setSmallIcon(R.drawable.envelop)
              .setContentTitle(context.getString(R.string.NotificationTitle))
              .setContentText((CharSequence) context.getString(R.string.NotificationText))
              .setAutoCancel(true)
              .setPriority(NotificationCompat.PRIORITY_HIGH);

      Intent getContentIntent = new Intent(Intent.ACTION_SEND)
              .setType("text/plain")
              .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_header))
              .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

      // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of the same
      // PendingIntent, so the newest file is the one shared.
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, Intent.createChooser(getContentIntent, "Sent mail"), PendingIntent.FLAG_UPDATE_CURRENT);

      notificationBuilder.setContentIntent(contentIntent);

      NotificationManager notificationManager2 = (NotificationManager)context
              .getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification id 0 is fixed, so each call replaces the previous notification instead of
      // adding another.
      notificationManager2.notify(0, notificationBuilder.build());
   }
   //HMI auxiliary methods
   /*
   Formatea un mensaje antes de añadirlo al log
    */
   private void appendLine(StringBuilder parentBuilder, String newLine) {
      // Every entry is preceded by a space and a newline, so the log begins with an empty first
      // line.
      parentBuilder.append(" ");
      parentBuilder.append("\n");
      parentBuilder.append(newLine);
   }
   private void showDate(Calendar cal, EditText edtDate) {
      // Locale.US keeps the digits in ASCII whatever the device locale.
      String myFormat = "dd/MM/yy";
      SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

      edtDate.setText(sdf.format(cal.getTime()));
   }
   /**
    * Switches to the progress layout and enables the stop button. It changes no flags.
    */
   private void startDownload() {
      downloadButton.setEnabled(false);
      showProgress();
      progressBar.setVisibility(View.VISIBLE);
       progressText.setText(R.string.descargando);
      stopButton.setEnabled(true);
   }
   /**
    * Returns to the idle layout, clears running and saves the settings. It is used when a probe is
    * present and when the stop button is pressed after a session.
    */
   private void updateDownloadButton() {
      hideProgress();
      downloadButton.setEnabled(true);
      MeterFrameCodec.running = false;
      MeterFrameCodec.saveSettings(getContext());
      if (!MeterFrameCodec.debugMode) {
         if (MainMenuFragment.demo2Days && !MainMenuFragment.premiumCalidad) {
            downloadButton.setText(getString(R.string.Demo));//e el modo BETA se pone aquí directo si quieres
         } else {
            downloadButton.setText(getString(R.string.Download));
         }
      } else {
          // In debug mode the label gets the probe name on a second line. With both probes
          // present, the USB name overwrites the Bluetooth one, and with neither the label is left
          // unchanged.
          if (bluetoothLink!=null) {
              downloadButton.setText(getString(R.string.Download) + "\n" + bluetoothLink.getDeviceName());
          }
          if (usbLink==null) {
              return;
          }
          downloadButton.setText(getString(R.string.Download) + "\n" + usbLink.getDeviceName());
      }
   }
   /**
    * Disables the button and shows the no-probe text until refreshState finds a probe.
    */
   private void showNoProbe() {
      hideProgress();
      downloadButton.setEnabled(false);
      downloadButton.setText(getString(R.string.NoSonda));
   }
   private void showProgress() {
      infoLayout.setVisibility(View.GONE);
      processLayout.setVisibility(View.VISIBLE);
      stopButton.setText(R.string.Stop);
   }
   private void hideProgress() {
      infoLayout.setVisibility(View.VISIBLE);
      processLayout.setVisibility(View.GONE);
   }
   /**
    * Closes and drops both probes, clears running and hides the progress bar. It leaves the
    * progress layout visible, so the stop button's second press is what returns to the info
    * layout.
    */
   private void stopDownload() {
      if (usbLink!=null) {
          usbLink.close();
          usbLink=null;
      }
      if (bluetoothLink!=null) {
          bluetoothLink.close();
          bluetoothLink=null;
      }
      progressBar.setVisibility(View.INVISIBLE);
      MeterFrameCodec.running = false;
      stopButton.setText(R.string.hecho);
   }
   /**
    * Creates the probe if needed and toasts one of two warnings: not linked when connected is
    * false, or not connected when linked but the streams are not ready.
    */
   private void checkBluetooth() {
      if (bluetoothLink==null) {
          bluetoothLink=new BluetoothProbe();
      }
      if (!bluetoothLink.connected) {
          Toast.makeText(getContext(), getString(R.string.No_Enlazada), Toast.LENGTH_SHORT).show();
      } else {
          if (!bluetoothLink.streamsReady) {
              Toast.makeText(getContext(), getString(R.string.No_Conectada), Toast.LENGTH_SHORT).show();
          }
      }
   }
   /**
    * First sets the button text from the licence flags, then, only for premiumCalidad or
    * demo2Days, looks for probes and, when no session is running, decides between the ready and
    * no-probe states.
    */
   private void refreshState() {
       if (MainMenuFragment.demo2Days && !MainMenuFragment.premiumCalidad) {
           downloadButton.setText(getString(R.string.Demo));//e el modo BETA se pone aquí directo si quieres
           downloadButton.setEnabled(true);
       }
       if (!MainMenuFragment.premiumCalidad && !MainMenuFragment.demo2Days) {
           downloadButton.setText(getString(R.string.Solo_Pro));//e el modo BETA se pone aquí directo si quieres
           downloadButton.setEnabled(false);
       }
       boolean meterPresent = false;
       if (MainMenuFragment.premiumCalidad||MainMenuFragment.demo2Days) {
           // A positive device count creates a USB probe only when none exists yet, and clears
           // aborted for the new probe.
           int deviceReadCount = (driverManager == null) ? 0 : driverManager.countDevices(appContext);
           if ((deviceReadCount > 0) && (usbLink == null)) {
            usbLink = new FtdiProbe(appContext, driverManager);
               MeterFrameCodec.aborted=false;
           }
           // Bluetooth is searched only when the search option is on, no USB probe exists and the
           // one-shot gate is still set.
           if (MainMenuFragment.bluetoothSearchEnabled && (usbLink==null) && bluetoothPending) {
               bluetoothPending = false;//trigger it
               if (bluetoothLink==null) {
                   bluetoothLink=new BluetoothProbe();
               }
               if (!bluetoothLink.streamsReady) {
                   if (bluetoothLink.adapter==null) {
                       Toast.makeText(getContext(), R.string.BT_no_soportado, Toast.LENGTH_SHORT).show();
                   } else if (!bluetoothLink.adapter.isEnabled()) {
                       Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                       // Request code 1234 is the one onActivityResult handles; the user's answer
                       // arrives there.
                       startActivityForResult(enableBtIntent,1234);
                   } else {
                       bluetoothLink.discoverDevices();
                       bluetoothLink.reconnect();
                       checkBluetooth();
                   }
               }
           }
           if (!MeterFrameCodec.running) {
                // && binds tighter than ||, so this reads as (USB probe present and opens streams)
                // or (Bluetooth probe present with ready streams). Checking the USB probe opens
                // its streams as a side effect.
                meterPresent =(usbLink!=null) && usbLink.openStreams()>0
                                    || (bluetoothLink!=null) && bluetoothLink.streamsReady;
               if (meterPresent) {
                updateDownloadButton();
             } else {
                showNoProbe();
             }
          }
       }
   }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static firstLaunch flag each time this view is destroyed.
        MainMenuFragment.firstLaunch = false;
    }
   @Override
   public void onPause() {
      super.onPause();
      // Saves the values typed so far, which the watchers have already copied into the settings.
      MeterFrameCodec.saveSettings(getContext());
   }
    @Override
    public void onResume() {
        super.onResume();
        // When a session is still running, only the progress view is restored. Otherwise
        // refreshState runs, and it runs once more when the activity was started by a MAIN intent.
        MeterFrameCodec.loadSettings(getContext());
        if (MeterFrameCodec.running) {
            startDownload();
        }
        else {
            refreshState();//Incluye Bluetooth
        }
        if (Intent.ACTION_MAIN.equals(getActivity().getIntent().getAction())) {//arranca la app MAIN
            refreshState();
        }
    }
   @Override
   public void onStart() {
      super.onStart();
      // registrar el servicio periferico
      IntentFilter filter = new IntentFilter();
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      filter.setPriority(500);
      // Uses the application context stored in onCreateView, so onCreateView must have run with a
      // container before onStart. The 500 priority affects only ordered broadcasts.
      appContext.getApplicationContext().registerReceiver(usbReceiver, filter);
   }
   @Override
   public void onStop() {
      super.onStop();
      // Stopping clears running and closes both probes, so a session does not outlive the visible
      // fragment, and saves the settings before unregistering the receiver that onStart
      // registered.
      MeterFrameCodec.running=false;
      if (usbLink!=null) {
          usbLink.close();
          usbLink=null;
      }
      if (bluetoothLink!=null) {
          bluetoothLink.close();
          bluetoothLink=null;
      }
      MeterFrameCodec.saveSettings(getContext());
      if (usbReceiver != null) {
         appContext.getApplicationContext().unregisterReceiver(usbReceiver);
      }
   }
}

/*
 * Runs the main screen, where the user identifies a vehicle by unit number, license plate or RA
 * number, picks a template and optionally a driver, then starts a photo case or opens its photo
 * history. Taking photos sends the identifier and template id to the case-show service on a
 * background task, and the "msg" code in the reply decides which case data is written to the
 * "myPref" preferences and whether PictureSet, Checkin or an add-vehicle dialog follows. With RA
 * numbers enabled, the buttons first ask MainViewModel for cars by RA, and its LiveData observers
 * fill the unit box and then continue into doStart or doViewPhotos. That hand-off depends on the
 * view model flags takingPhotos, vehicleIdentification and isRaScan being set before the
 * asynchronous result arrives. While the activity is resumed, local broadcasts from
 * SyncCaseService show or hide the retry button for cases that have not been uploaded yet.
 */
package org.hr.verc;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hr.damageid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.hr.model.AddCarResponse;
import org.hr.model.CompanySettings;
import org.hr.verc.car.Car;
import org.hr.verc.car.CarDialog;
import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.driver.Driver;
import org.hr.verc.driver.DriverAutoFillAdapter;
import org.hr.verc.location.LocationDialog;
import org.hr.verc.location.LocationLab;
import org.hr.verc.photohistory.PhotoHistoryActivity;
import org.hr.verc.pictureset.PictureSet;
import org.hr.verc.rectangledemo.RectangleManager;
import org.hr.verc.template.Template;
import org.hr.verc.template.TemplateSpinnerAdapter;
import org.hr.verc.unsyncedcases.SyncCaseService;
import org.hr.verc.unsyncedcases.SyncCaseWorker;
import org.hr.verc.unsyncedcases.SyncStatusData;
import org.hr.webapi.WebApi;
import org.hr.webapi.WebApiManager;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Views are looked up once in onCreate and kept in fields, because the anonymous listeners,
 * LiveData observers and inner AsyncTasks below all reach them through the enclosing instance.
 */
public class Maine extends AppCompatActivity {
    /**
     * Length of the haptic pulse in milliseconds, used by doStart and doViewPhotos to acknowledge
     * a button press.
     */
    private final int vibrateMSeconds = 40;
    /**
     * Handle to the "myPref" file that carries case data between this screen and the capture
     * activities; doStart and both tasks reassign it to the same file.
     */
    private SharedPreferences preferences;
    private EditText unit_id_textbox, license_plate_textbox;
    /**
     * Filled in doStart just before the request task is started, and read by PostJsonToService for
     * the Authorization header; it holds "-1" when no key is stored.
     */
    private String accessKey = null;
    private MainViewModel mainViewModel;
    /**
     * Default preference file holding user settings read here: "location_key" in the take-photos
     * listener and "num_keyboard" in onResume.
     */
    private SharedPreferences settingsPreferences;
    private Vibrator vibrator;
    /**
     * Only set for the duration of the case-taken check in PostJsonToService.onPostExecute and
     * cleared again in its finally block.
     */
    private EntriesDBAdapter dbHelper = null;
    private Button retryButton;
    private TextView retryText;
    /**
     * Read once in onCreate; decides both which input fields are visible and whether the photo
     * buttons go through the RA lookup first.
     */
    private boolean usesRaNumber;
    TextView orTextView;
    LinearLayout raNumberWrapper;
    RelativeLayout vinOrUnitWrapper;
    FrameLayout templateSpinnerWrapper;
    Spinner templateSpinner;
    Button takePhotosButton;
    Button viewPhotosButton;
    EditText raNumberEditText;
    ImageButton raScanButton;
    FrameLayout driverAutoCompleteTextViewWrapper;
    AutoCompleteTextView driverAutoCompleteTextView;
    private ImageView settingsIcon;

    private TemplateSpinnerAdapter templateSpinnerAdapter;
    /**
     * Registered in onResume and unregistered in onPause, so sync updates only change the retry
     * controls while this screen is in the foreground; any other action is ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status data is taken from the intent before the action is checked; only the error
            // and success branches use its message.
            SyncStatusData syncStatusData = SyncCaseService.getSyncStatusData(intent);
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "action_upload_error":
                    Toast.makeText(context, syncStatusData.message, Toast.LENGTH_LONG).show();
                    retryButton.setVisibility(VISIBLE);
                    retryText.setVisibility(VISIBLE);
                    break;
                // One upload finished but more cases remain, so the retry controls stay visible
                // and no toast is shown.
                case "action_upload_success_check_for_more":
                    retryButton.setVisibility(VISIBLE);
                    retryText.setVisibility(VISIBLE);
                    break;
                case "action_upload_success":
                    Toast.makeText(context, syncStatusData.message, Toast.LENGTH_LONG).show();
                    retryButton.setVisibility(GONE);
                    retryText.setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    };

    // triggers QR code scanning
    public void doScan(View view) {
        // false routes the scanned text into the unit number box instead of the RA field.
        scanNumber(false);
    }

    /**
     * The target field is kept in the view model because the scan result comes back later through
     * onActivityResult, after the scanner activity closes; the prompt asks the user for more light
     * and orientation is left free.
     */
    private void scanNumber(boolean ra) {
        mainViewModel.isRaScan = ra;
        IntentIntegrator integrator = new IntentIntegrator(Maine.this);
        integrator.setOrientationLocked(false);
        integrator.addExtra("PROMPT_MESSAGE", this.getString(R.string.more_light));
        integrator.initiateScan();
    }

    // fetches data from QR scanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from the scanner, so
        // those are passed over here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String result = scanResult.getContents();
            // Contents are null when the scan is cancelled, in which case neither field is
            // changed.
            if (result != null) {
                if (mainViewModel.isRaScan) {
                    raNumberEditText.setText(result);
                } else {
                    // writes fetched data into corresponding field
                    unit_id_textbox.setText(result);
                }
                Log.d("code", result);
            }
        }
    }

    public void openSettings(View v) {
        startActivity(new Intent(this, AppSettings.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sets main preferences
        preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // deletes the 1.4.9 directory
        deleteDirectory(new File(getFilesDir().getAbsolutePath() + "/damageid/1.4.9"));
        // resets angle model as well as pictures dimensions
        RectangleManager.reset();
        // Stored picture dimensions are restored into RectangleManager after reset; both fall back
        // to 1 when the keys were never written.
        RectangleManager.ORIGINAL_WIDTH = preferences.getInt("original_picture_width", 1);
        RectangleManager.ORIGINAL_HEIGHT = preferences.getInt("original_picture_height", 1);
        // updates window and view
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maine);

        raNumberWrapper = findViewById(R.id.raNumberWrapper);
        raNumberEditText = findViewById(R.id.raNumberEditText);
        // The hint disappears while the field has focus and returns when focus leaves; the unit,
        // plate and driver fields follow the same pattern.
        raNumberEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                raNumberEditText.setHint("");
            } else {
                raNumberEditText.setHint(R.string.ra_number);
            }
        });
        raScanButton = findViewById(R.id.raScanButton);
        vinOrUnitWrapper = findViewById(R.id.vinOrUnitWrapper);
        orTextView = findViewById(R.id.orTextView);
        // initiates vibrator system service
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // initiates ViewModel
        mainViewModel = new ViewModelProvider(this, new MainViewModel.Factory(
                RepositoryLab.get(this).getTemplateRepository(),
                RepositoryLab.get(this).getCarRepository(),
                RepositoryLab.get(this).getCompanySettingsRepository(),
                RepositoryLab.get(this).getDriverRepository(),
                (((ApplicationContext) getApplicationContext()).executor)
        )).get(MainViewModel.class);

        // Read before the layout branches below, which hide or show the RA inputs based on this
        // value.
        usesRaNumber = CompanySettingsPreferences.getInstance(this).getUsesRaNumber();

        // Each creation of this activity advances the local case counter by one, e.g. a stored
        // "41" becomes "42", or the "0" default becomes "1", and resets the photo counters to "6".
        // A non-numeric stored value throws, and the catch only logs, so none of the three keys is
        // written.
        try {
            String currentCaseNumber = preferences.getString("caseNumber", "0");
            currentCaseNumber = String.valueOf(Integer.valueOf(currentCaseNumber) + 1);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("caseNumber", currentCaseNumber);
            editor.putString("currentPhotoId", "6");
            editor.putString("morePictures", "6");
            editor.commit();
        } catch (Exception e) {
            AppLogService.AppLogCreation("Exception while setting new local caseNumber Maine-onCreate", Log.getStackTraceString(e), null, getApplicationContext(), null, null);
        }

        // initiates views
        templateSpinnerWrapper = findViewById(R.id.templateSpinnerWrapper);
        templateSpinner = findViewById(R.id.templateSpinner);

        retryButton = findViewById(R.id.retryButton);
        retryText = findViewById(R.id.retryText);

        takePhotosButton = findViewById(R.id.takePhotosButton);
        viewPhotosButton = findViewById(R.id.viewPhotosButton);

        license_plate_textbox = findViewById(R.id.license_plate_textbox);

        unit_id_textbox = findViewById(R.id.unit_id_textbox);
        // Focusing the unit box clears the license plate, and focusing the plate clears the unit
        // box, so normally only one identifier is filled when doStart builds its query.
        unit_id_textbox.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    unit_id_textbox.setHint("");
                    license_plate_textbox.setText("");
                } else
                    unit_id_textbox.setHint(R.string.unit_number);
            }
        });
        license_plate_textbox.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    license_plate_textbox.setHint("");
                    unit_id_textbox.setText("");
                } else
                    license_plate_textbox.setHint(R.string.license_plate);
            }
        });

        // disables keep-alive for HttpURLConnections
        System.setProperty("http.keepAlive", "false");

        // In RA mode only the RA field is shown; the vehicleIdentifiedLiveData observer can later
        // reveal the unit and plate inputs if the RA lookup finds no vehicle.
        if (usesRaNumber) {
            raNumberWrapper.setVisibility(VISIBLE);
            vinOrUnitWrapper.setVisibility(GONE);
            orTextView.setVisibility(GONE);
            license_plate_textbox.setVisibility(GONE);
        } else {
            raNumberWrapper.setVisibility(GONE);
            vinOrUnitWrapper.setVisibility(VISIBLE);
            orTextView.setVisibility(VISIBLE);
            license_plate_textbox.setVisibility(VISIBLE);
        }

        // Used by the take-photos listener and onResume, which both read it after onCreate has
        // run.
        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // displays application version
        try {
            // Shows the version name and code joined by "r", e.g. name "2.3" and code 57 give the
            // version label followed by "2.3r57"; any exception is swallowed and the view keeps
            // its layout text.
            TextView versionView = findViewById(R.id.versionNumber);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int versionNum = pInfo.versionCode;
            versionView.setText(getResources().getString(R.string.version) + " " + version + "r" + String.valueOf(versionNum));
        } catch (Exception e) {
        }

        // sets onClick listeners
        raScanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scanNumber(true);
            }
        });
        // When sync needs WiFi, the press only explains that with a toast. Otherwise the retry
        // controls are hidden, all work tagged "SyncCaseWorker" is cancelled, and a fresh sync run
        // is enqueued.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isWiFiRequiredForSync(view.getContext())) {
                    Toast.makeText(view.getContext(), R.string.settings_require_wifi, Toast.LENGTH_LONG).show();
                } else {
                    view.setVisibility(GONE);
                    retryText.setVisibility(GONE);
                    WorkManager workManager = WorkManager.getInstance(Maine.this);
                    workManager.cancelAllWorkByTag("SyncCaseWorker");
                    SyncCaseWorker.enqueueWork(Maine.this, null);
                }
            }
        });
        // Sets takingPhotos first, because the RA observers read it to choose doStart over
        // doViewPhotos. Location is only checked when "location_key" is on: a disabled location
        // service opens LocationDialog and stops the flow, an enabled one with coarse permission
        // refreshes the position, and an enabled one without permission carries on without a
        // refresh.
        takePhotosButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mainViewModel.takingPhotos = true;
                boolean isLocationEnabled = LocationLab.getInstance(view.getContext()).isLocationEnabled();
                boolean isRequiredByCompany = settingsPreferences.getBoolean("location_key", false);
                boolean granted =
                        ActivityCompat.checkSelfPermission(Maine.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (isRequiredByCompany) {
                    if (!isLocationEnabled) {
                        LocationDialog dialog = LocationDialog.newInstance();
                        dialog.show(Maine.this.getSupportFragmentManager(), "LocationDialog");
                        return;
                    } else if (granted) {
                        LocationLab.getInstance(view.getContext()).updateLocation();
                    }
                }

                // The RA lookup runs only while the view model has not yet switched to manual
                // vehicle identification after a failed lookup.
                if (usesRaNumber && !mainViewModel.vehicleIdentification) {
                    doStartWithRaNumber(true);
                } else {
                    doStart(view);
                }
            }
        });
        // Clears takingPhotos so an RA lookup started from here ends in doViewPhotos rather than
        // doStart.
        viewPhotosButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mainViewModel.takingPhotos = false;
                if (usesRaNumber && !mainViewModel.vehicleIdentification) {
                    doStartWithRaNumber(false);
                } else {
                    doViewPhotos();
                }
            }
        });

        // The adapter starts with an empty list and is filled by the templates observer further
        // down.
        templateSpinnerAdapter = new TemplateSpinnerAdapter(this, new ArrayList<>());
        // The chosen template and its position go to the view model, which is where
        // getTemplateMenuPosition reads the position back from when the list is delivered again.
        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Template template = templateSpinnerAdapter.getItem(position);
                mainViewModel.saveTemplate(template, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        templateSpinner.setAdapter(templateSpinnerAdapter);

        // A null list leaves the buttons as they are. Otherwise take photos is enabled only when
        // at least one template exists, a single template is saved directly with the spinner
        // hidden, and several templates show the spinner. The saved position is reapplied only if
        // it is in range, e.g. a saved position 3 with two templates is skipped.
        mainViewModel.templatesLiveData.observe(this, new Observer<List<Template>>() {
            @Override
            public void onChanged(@Nullable List<Template> templates) {
                if (templates == null) {
                    return;
                }
                // Buttons are enabled for any non-null list; taking photos needs a template.
                retryButton.setEnabled(true);
                takePhotosButton.setEnabled(!templates.isEmpty());
                viewPhotosButton.setEnabled(true);
                templateSpinnerAdapter.setData(templates);
                int size = templates.size();
                // With no templates there is nothing to select, so the method stops here with take
                // photos already disabled.
                if (size == 0) {
                    return;
                } else if (size == 1) {
                    templateSpinnerWrapper.setVisibility(View.GONE);
                    mainViewModel.saveTemplate(templates.get(0), 0);
                } else {
                    templateSpinnerWrapper.setVisibility(VISIBLE);
                }

                int selectedTemplatePos = mainViewModel.getTemplateMenuPosition();
                if (selectedTemplatePos < size) {
                    templateSpinner.setSelection(selectedTemplatePos);
                }
            }
        });
        // Starts the template load; the result arrives through templatesLiveData above.
        mainViewModel.getTemplates();

        // Handles the result of getCarsByRa. Null means the lookup failed. Otherwise the typed RA
        // number is stored in "myPref", then zero cars or more than one car each open a CarDialog
        // with its own message, while exactly one car fills the unit box and continues the flow
        // chosen by takingPhotos.
        mainViewModel.carsLiveData.observe(this, new Observer<List<Car>>() {
            @Override
            public void onChanged(@Nullable List<Car> cars) {
                if (cars == null) {
                    Toast.makeText(Maine.this, "There was an error.", Toast.LENGTH_SHORT).show();
                    return;
                }

                preferences.edit()
                        .putString("raNumber", raNumberEditText.getText().toString())
                        .apply();

                if (cars.isEmpty()) {
                    CarDialog dialog = CarDialog.newInstance(R.string.car_ra_not_in_db);
                    dialog.show(Maine.this.getSupportFragmentManager(), "CarDialog");
                } else if (cars.size() == 1) {
                    unit_id_textbox.setText(cars.get(0).unitNumber);

                    if (mainViewModel.takingPhotos) {
                        // takePhotosButton is passed only to satisfy the View parameter; doStart
                        // does not read it.
                        doStart(takePhotosButton);
                    } else {
                        doViewPhotos();
                    }
                } else {
                    CarDialog dialog = CarDialog.newInstance(R.string.car_ra_more_then_one);
                    dialog.show(Maine.this.getSupportFragmentManager(), "CarDialog");
                }
            }
        });

        // A null car switches the screen to manual identification: vehicleIdentification becomes
        // true, so later button presses skip the RA lookup, and the unit and plate inputs are
        // shown. A found car fills the unit box and continues like the single-car case above.
        mainViewModel.vehicleIdentifiedLiveData.observe(this, new Observer<Car>() {
            @Override
            public void onChanged(@Nullable Car car) {
                if (car == null) {
                    mainViewModel.vehicleIdentification = true;
                    vinOrUnitWrapper.setVisibility(VISIBLE);
                    orTextView.setVisibility(VISIBLE);
                    license_plate_textbox.setVisibility(VISIBLE);
                } else {
                    unit_id_textbox.setText(car.unitNumber);

                    if (mainViewModel.takingPhotos) {
                        doStart(takePhotosButton);
                    } else {
                        doViewPhotos();
                    }
                }
            }
        });

        setupDrivers();
        // Asks for notification permission after the whole screen is set up.
        requestNotificationPermission();
    }

    /**
     * The driver field stays hidden when the view model reports that drivers are not used.
     * Otherwise it is shown once a non-null driver list arrives, and that list feeds the
     * auto-complete adapter.
     */
    private void setupDrivers() {
        driverAutoCompleteTextViewWrapper = findViewById(R.id.driverAutoCompleteTextViewWrapper);
        driverAutoCompleteTextView = findViewById(R.id.driverAutoCompleteTextView);

        if (!mainViewModel.isUsesDrivers()) {
            driverAutoCompleteTextViewWrapper.setVisibility(GONE);
            return;
        }

        DriverAutoFillAdapter driverAutoFillAdapter = new DriverAutoFillAdapter(this);
        driverAutoCompleteTextView.setAdapter(driverAutoFillAdapter);
        driverAutoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    driverAutoCompleteTextView.setHint("");
                    // Opening the drop-down on focus lets the user pick a driver without typing
                    // first.
                    driverAutoCompleteTextView.showDropDown();
                } else
                    driverAutoCompleteTextView.setHint(R.string.company_driver_name);
            }
        });

        mainViewModel.driverListStateLiveData.observe(this, new Observer<List<Driver>>() {
            @Override
            public void onChanged(@Nullable List<Driver> driverList) {
                if (driverList == null) {
                    return;
                }
                driverAutoCompleteTextViewWrapper.setVisibility(VISIBLE);
                driverAutoFillAdapter.setData(driverList);
            }
        });

        // Starts the driver list load; results reach the observer registered just above.
        mainViewModel.getDriversListState();
    }


    /**
     * "Try again" only closes the dialog. "Add vehicle" is offered only when isAvailable is true,
     * and it sends the trimmed unit number and plate, with blanks turned into null. If both are
     * blank, the dialog closes without a request.
     */
    private void createAddCarDialog(boolean isAvailable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.vehicle_not_found);

        builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (isAvailable) {
            builder.setPositiveButton(R.string.add_vehicle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String unitNumber = unit_id_textbox.getText().toString().trim();
                    if (unitNumber.isEmpty()) {
                        unitNumber = null;
                    }

                    String licenseNumber = license_plate_textbox.getText().toString().trim();
                    if (licenseNumber.isEmpty()) {
                        licenseNumber = null;
                    }

                    if (unitNumber != null || licenseNumber != null) {
                        new AddCarPostJsonToService().execute(unitNumber, licenseNumber);
                    }
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Hides the retry controls when getCases(true) returns an empty list. Otherwise it waits on
     * the WorkManager query for "SyncCaseWorker" work and shows the controls only if no matching
     * work is RUNNING or ENQUEUED. A failed query leaves workInfos null, so the controls are
     * shown.
     */
    private void showOrHideRetryButton() {
        EntriesDBAdapter entriesDBAdapter = EntriesDBAdapter.getInstance();
        if (entriesDBAdapter.getCases(true).isEmpty()) {
            retryButton.setVisibility(GONE);
            retryText.setVisibility(GONE);
        } else {
            boolean isBusy = false;

            ListenableFuture<List<WorkInfo>> future = WorkManager.getInstance(Maine.this).getWorkInfosByTag("SyncCaseWorker");
            List<WorkInfo> workInfos = null;
            try {
                workInfos = future.get();
            } catch (ExecutionException | InterruptedException e) {
                // do nothing
            }
            if (workInfos != null && !workInfos.isEmpty()) {
                for (WorkInfo workInfo : workInfos) {
                    if (workInfo.getState() == WorkInfo.State.RUNNING || workInfo.getState() == WorkInfo.State.ENQUEUED) {
                        isBusy = true;
                        break;
                    }
                }
            }

            // While a sync is busy the controls keep their current visibility; the broadcast
            // receiver updates them when that run reports back.
            if (!isBusy) {
                retryButton.setVisibility(VISIBLE);
                retryText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Debug button is shown when developer preference is set.
     */
    private void showOrHideDebugButton() {
        // Reads a separate "devPrefs" file; the local preferences variable shadows the "myPref"
        // field inside this method.
        final View debugButton = findViewById(R.id.devButton);
        SharedPreferences preferences = this.getSharedPreferences("devPrefs", Context.MODE_PRIVATE);
        if (preferences.getBoolean("developerMode", false)) {
            debugButton.setVisibility(View.VISIBLE);
        } else {
            debugButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister call in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, SyncCaseService.getIntentFilter());

        showOrHideRetryButton();

        showOrHideDebugButton();

        // Applied on every resume, so a change made in AppSettings takes effect on return. A
        // missing "num_keyboard" key gives the numeric keyboard; a present key decides between
        // numeric and text input.
        if (settingsPreferences.contains("num_keyboard")) {
            boolean isNumber = settingsPreferences.getBoolean("num_keyboard", true);
            if (isNumber) {
                unit_id_textbox.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                unit_id_textbox.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else {
            unit_id_textbox.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    // starts debug activity
    public void doDebug(View view) {
        startActivity(new Intent(this, Debug.class));
    }

    /**
     * Should be called only by taking photos flow.
     */
    public void doStart(View view) {
        // The trimmed driver text is stored through the view model before the request, whatever
        // happens to the request afterwards.
        mainViewModel.saveSelectedDriverName(driverAutoCompleteTextView.getText().toString().trim());

        // The button is disabled and relabelled so it cannot be pressed again while the request is
        // pending; the early exits below and onPostExecute restore its label and enable it.
        takePhotosButton.setEnabled(false);
        takePhotosButton.setText(R.string.starting);
        vibrator.vibrate(vibrateMSeconds);
        // closes keyboard
        hideKeyboard();

        // checking if at least one field is filled out
        String unitNumber = unit_id_textbox.getText().toString();
        String licensePlate = license_plate_textbox.getText().toString();
        // -1 means neither field is filled, 0 means unit number and 1 means license plate. The
        // unit number wins if both are filled, and these values are not trimmed, so text made only
        // of spaces counts as filled.
        int searchMode = -1;
        if (!unitNumber.isEmpty()) {
            searchMode = 0;
        } else if (!licensePlate.isEmpty()) {
            searchMode = 1;
        }

        // builds up post parameters
        StringBuilder post = new StringBuilder();
        // Example: unit "A 12" with template 7 gives "?unitNumber=A%2012&templateId=7", since
        // Uri.encode escapes the space.
        if (searchMode == 0) {
            post.append("?unitNumber=");
            post.append(Uri.encode(unitNumber));
        } else if (searchMode == 1) {
            post.append("?licensePlate=");
            post.append(Uri.encode(licensePlate));
        }

        if (searchMode == -1) {
            takePhotosButton.setEnabled(true);
            takePhotosButton.setText(R.string.take_photos);
            Toast.makeText(this, R.string.enter_unit_or_license, Toast.LENGTH_LONG).show();
        } else {
            // The template id comes from the spinner's selected item, cast to Template.
            int templateId = ((Template) templateSpinner.getSelectedItem()).id;
            post.append("&templateId=").append(String.valueOf(templateId));

            // Every parameter travels in the query string; the POST request itself writes no body.
            String postUrl = "https://app.service.example/api/case/show" + post;
            try {
                // The access key is read again from "myPref" right before the request, so a key
                // saved since onCreate is picked up.
                preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                accessKey = preferences.getString("accessKey", "-1");
            } catch (Exception e) {
                e.printStackTrace();
                AppLogService.AppLogCreation("Exception in Maine-doStart", Log.getStackTraceString(e), null, getApplicationContext(), null, null);
            }
            // checking network status
            if (!isNetworkAvailable()) {
                // Connectivity is checked before the task starts, so an offline press only logs,
                // shows a toast and restores the button.
                AppLogService.AppLogCreation("Did not found network Maine-doStart", null, null, getApplicationContext(), null, null);
                Toast.makeText(Maine.this,
                        R.string.check_your_internet_connection,
                        Toast.LENGTH_LONG).show();
                takePhotosButton.setEnabled(true);
                takePhotosButton.setText(R.string.take_photos);
            } else {
                // The task runs the request off the main thread and hands its JSONObject or null
                // to onPostExecute on the main thread.
                new PostJsonToService().execute(postUrl);
            }
        }
    }

    /**
     * A blank RA number stops with a toast; otherwise the view model's lookup answers through
     * carsLiveData or vehicleIdentifiedLiveData, whose observers read mainViewModel.takingPhotos.
     */
    private void doStartWithRaNumber(boolean takingPhotos) {
        String raNumber = raNumberEditText.getText().toString().trim();
        if (raNumber.isEmpty()) {
            Toast.makeText(Maine.this,
                    R.string.enter_ra_number,
                    Toast.LENGTH_LONG).show();
        } else {
            mainViewModel.getCarsByRa(raNumber, takingPhotos);
        }
    }

    /**
     * Both values are trimmed, and a blank one is passed on as null, e.g. an empty unit and plate
     * "XY1" open PhotoHistoryActivity with null and "XY1". If both are blank, only a toast is
     * shown.
     */
    private void doViewPhotos() {
        vibrator.vibrate(vibrateMSeconds);
        String unitNumber = unit_id_textbox.getText().toString().trim();
        String licensePlate = license_plate_textbox.getText().toString().trim();
        if (unitNumber.isEmpty() && licensePlate.isEmpty()) {
            Toast.makeText(Maine.this, R.string.enter_unit_or_license, Toast.LENGTH_LONG).show();
        } else {
            if (unitNumber.isEmpty()) {
                unitNumber = null;
            }
            if (licensePlate.isEmpty()) {
                licensePlate = null;
            }
            PhotoHistoryActivity.start(this, unitNumber, licensePlate);
        }
    }

    /**
     * The launcher is registered as a field initializer because the activity result API requires
     * registration before the activity is started; the callback ignores the user's answer.
     */
    private final ActivityResultLauncher<String> requestNotificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    /**
     * The prompt is launched only when the permission check reports it as denied.
     */
    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    // starts old cases activity
    public void doOldCases(View view) {
        OldCasesActivity.start(this);
    }

    // checks if there is internet
    private boolean isNetworkAvailable() {
        // No active network gives null and therefore false; a network that is still connecting
        // counts as available.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // closes keyboard
    public void hideKeyboard() {
        // Any view attached to the window supplies a usable token; the unit box is used here.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(unit_id_textbox.getWindowToken(), 0);
    }

    /**
     * doInBackground yields one of four outcomes: the server's JSON, the error-stream JSON tagged
     * with ERROR_CODE_KEY, a local offline object with "status" "6", or null for any other
     * failure.
     */
    class PostJsonToService extends AsyncTask<String, Void, JSONObject> {
        /**
         * Key added to error-stream JSON so onPostExecute can switch on the HTTP status.
         */
        private static final String ERROR_CODE_KEY = "error_response_code";
        private Exception exception;

        @Override
        protected org.json.JSONObject doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            InputStream is = null;
            try {
                //Setting url connection parameters
                urlConnection = (HttpURLConnection) (new URL(params[0])).openConnection();
                // Connect and read each time out after 30 seconds, which ends in the catch block
                // below.
                urlConnection.setReadTimeout(30000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                // Sends the access key in the Authorization header and asks for the connection to
                // close, matching the keep-alive property set in onCreate.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                urlConnection.setRequestProperty("Authorization", "DID " + accessKey);
                urlConnection.setRequestProperty("Connection", "Close");
                urlConnection.connect();

                // If there is an error it reads from the error stream
                if (urlConnection.getResponseCode() == 400 || urlConnection.getResponseCode() == 401 || urlConnection.getResponseCode() == 403 || urlConnection.getResponseCode() == 404) {
                    is = urlConnection.getErrorStream();

                    // For 400, 401, 403 and 404 the error body is read line by line, joined
                    // without line breaks and parsed as one JSON object; a body that is not JSON
                    // jumps to the catch block.
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());

                    // clears stored credentials
                    preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    // clear() empties the whole "myPref" file, not only the credentials, so the
                    // next onCreate starts the case counter again from the "0" default and stores
                    // "1".
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.remove("username");
                    editor.remove("fullName");
                    editor.remove("accessKey");
                    editor.commit();

                    // Sets error code in map to present in onPostExecute switch statement
                    jsonObject.put(ERROR_CODE_KEY, urlConnection.getResponseCode());

                    return jsonObject;
                } else {
                    // If there is no error then it reads from the InputStream that was generated
                    is = urlConnection.getInputStream();

                    // Every other status code is read from the normal input stream; for codes of
                    // 400 and above HttpURLConnection throws IOException here, which ends in the
                    // catch block.
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    // The whole body must be a single JSON object; an array or an HTML page throws
                    // JSONException and ends in the catch block.
                    return new JSONObject(stringBuilder.toString());

                }
            } catch (Exception e) {
                // After logging, a failure while the device is offline becomes
                // {"status":"6","message":<string resource id>} with the id stored as an int; with
                // a network present the method falls through to return null.
                exception = e;
                e.printStackTrace();
                AppLogService.AppLogCreation("Exception during connecting to case show Maine-doInBackground", Log.getStackTraceString(e), null, getApplicationContext(), null, null);
                try {
                    if (!isNetworkAvailable()) {
                        JSONObject jObj = new JSONObject();
                        jObj.put("status", "6");
                        jObj.put("message", R.string.check_your_internet_connection);
                        return jObj;
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            } finally {
                // Runs after the return value has been built in any branch, closing the stream and
                // dropping the connection.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogService.AppLogCreation("Exception during closing the connection to the server Maine-doInBackground", Log.getStackTraceString(e), null, getApplicationContext(), null, null);
                }
            }
            // Null reaches onPostExecute, which then skips all response handling and only restores
            // the take-photos button.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jo) {
            try {
                // skips response handling when there is no response
                if (jo != null) {
                    // error responses send the user to login
                    switch (jo.optInt(ERROR_CODE_KEY)) {
                        // optInt returns 0 when ERROR_CODE_KEY is absent, so normal responses pass
                        // the switch untouched. 400 falls through into the same handling as 401,
                        // 403 and 404: a toast with the server "message", then Login, since
                        // credentials were already cleared in the background.
                        case 400:

                        case 401:
                        case 403:
                        case 404:
                            Toast.makeText(Maine.this, jo.getString("message"), Toast.LENGTH_LONG).show();
                            takePhotosButton.setEnabled(true);
                            takePhotosButton.setText(R.string.take_photos);
                            startActivity(new Intent(Maine.this, Login.class));
                            return;

                    }
                    // The status object of a request lost with the network has no "msg", only a message.
                    if (jo.has("status") && !jo.has("msg")) {
                        // The offline object holds a string resource id under "message", hence
                        // getInt and the resource overload of makeText.
                        Toast.makeText(Maine.this, jo.getInt("message"), Toast.LENGTH_LONG).show();
                        takePhotosButton.setEnabled(true);
                        takePhotosButton.setText(R.string.take_photos);
                        return;
                    }
                    // A reply without "msg" throws here and ends in the JSONException handler at
                    // the bottom.
                    String msg = jo.getString("msg").trim();
                    preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // thumbnailUrl will be returned as Json "null" when missing
                    String thumbnailUrl = jo.optString("thumbnailUrl", "");
                    // A missing or JSON-null thumbnail is stored as null, and a relative path gets
                    // the service base prefixed. These edits are only written when the "4" or "3"
                    // branch commits the editor.
                    if(thumbnailUrl.isEmpty() || thumbnailUrl.equals("null")) {
                        editor.putString("thumbnailUrl", null);
                    } else {
                        editor.putString("thumbnailUrl", "https://app.service.example/" + thumbnailUrl);
                    }

                    // parses company settings when present
                    CompanySettings companySettings = null;
                    try {
                        // Company settings are saved when the reply contains them; if they are
                        // missing or invalid, the failure is logged and companySettings stays
                        // null.
                        final String remoteCompanySettings = jo.getJSONObject("companySettings").toString();
                        companySettings = new CompanySettings();
                        companySettings.save(remoteCompanySettings);
                    } catch (Exception e) {
                        Log.v("CASEAPP", "Skipping company app_settings. " + e.toString());
                    }

                    // For an existing case, the case fields are stored and the local database is
                    // asked whether this case was already taken. If photosAfter is at least 1,
                    // status is at least 4, or the case was taken, a new case starts in
                    // PictureSet; otherwise Checkin opens with the before and after counts.
                    // Example: photosAfter "0", status "2", not taken leads to Checkin; status
                    // "15" leads to PictureSet with an archived toast.
                    if (msg.equals("4")) { // recognized: make pictures for existing case
                        try {
                            // stores case data
                            editor.putString("unitNumber", jo.getString("unitNumber"));
                            editor.putString("licensePlate", jo.getString("licensePlate"));
                            editor.putString("model", jo.getString("model"));
                            editor.putString("isNewCase", "0");
                            editor.putString("caseNumber", jo.getString("caseNumber"));
                            editor.putString("carId", jo.getString("carId"));
                            editor.putString("photos", jo.getJSONArray("photos").toString());
                            editor.commit();
                        } catch (Exception e) {
                            AppLogService.AppLogCreation("Exception while putting to preferences msg = 4 Maine-onPostExecute", Log.getStackTraceString(e), jo.getString("carId"), getApplicationContext(), null, null);
                        }

                        // boolean variable, and is needed to see whether case was already taken and is ready to be uploaded
                        boolean exists = false;
                        try {
                            dbHelper = EntriesDBAdapter.getInstance();
                            // Uses the caseNumber just committed above, or "-1" if none is stored.
                            exists = dbHelper.checkIfCaseTaken(preferences.getString("caseNumber", "-1"), "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLogService.AppLogCreation("Exception when checking database if case was taken but not uploaded when=4 Maine-onPostExecute", Log.getStackTraceString(e), jo.getString("carId"), getApplicationContext(), null, null);
                        } finally {
                            // The field is cleared in finally so it keeps no reference after the
                            // check.
                            dbHelper = null;
                        }

                        if (1 <= Integer.parseInt(jo.getString("photosAfter")) || Integer.parseInt(jo.getString("status")) >= 4 || exists) {
                            if (Integer.parseInt(jo.getString("status")) == 15) {
                                Toast.makeText(Maine.this, "Previous case for this unit is archived", Toast.LENGTH_LONG).show();
                            }

                            editor.putString("beforeAfter", "0");
                            editor.putString("isNewCase", "1");
                            editor.putString("jsonExistingDamages", jo.getJSONArray("existingDamage").toString());
                            editor.commit();
                            startActivity(new Intent(Maine.this, PictureSet.class));
                        } else {
                            editor.putString("photosBefore", jo.getString("photosBefore"));
                            editor.putString("photosAfter", jo.getString("photosAfter"));
                            editor.putString("jsonExistingDamages", jo.getJSONArray("existingDamage").toString());
                            editor.commit();
                            startActivity(new Intent(Maine.this, Checkin.class));
                        }

                    } else if (msg.equals("3")) { // unrecognized: make pictures for new case

                        // For an unrecognised vehicle, the case is stored as new with
                        // "beforeAfter" "0" and the reply's existing damage, then PictureSet
                        // opens; if a field is missing, only a log entry is made.
                        try {
                            // stores case data
                            editor.putString("unitNumber", jo.getString("unitNumber"));
                            editor.putString("licensePlate", jo.getString("licensePlate"));
                            editor.putString("model", jo.getString("model"));
                            editor.putString("isNewCase", "1");
                            editor.putString("carId", jo.getString("carId"));
                            editor.putString("beforeAfter", "0");
                            editor.putString("jsonExistingDamages", jo.getJSONArray("existingDamage").toString());
                            editor.commit();
                            Intent intent = new Intent(Maine.this, PictureSet.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            AppLogService.AppLogCreation("Exception while putting to preferences msg = 3 Maine-onPostExecute", Log.getStackTraceString(e), jo.getString("carId"), getApplicationContext(), null, null);
                        }
                    } else if (msg.equals("2")) { // Mysql exception
                        Toast.makeText(Maine.this, R.string.please_contact_admin, Toast.LENGTH_LONG).show();
                        AppLogService.AppLogCreation("Message returned from serves = 2, MySql exception Maine-onPostExecute", null, null, getApplicationContext(), null, null);
                    } else if (msg.equals("5")) { // Add car
                        // When the reply carries no company settings, adding a car stays allowed.
                        boolean canAddCar = true;

                        if (companySettings != null) {
                            canAddCar = companySettings.addCar;
                        }

                        createAddCarDialog(canAddCar);
                    } else if (msg.equals("6")) { // Case is archived
                        Toast.makeText(Maine.this, R.string.that_car_archived, Toast.LENGTH_LONG).show();
                    } else if (msg.equals("0")) { // License_plate or unit_id wasn't provided
                        Toast.makeText(Maine.this, R.string.unit_license_not_provided, Toast.LENGTH_LONG).show();
                    } else {
                        AppLogService.AppLogCreation("Message wasn't received Maine-onPostExecute", null, null, getApplicationContext(), null, null);
                        Toast.makeText(Maine.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                        // An empty object gets a second log entry that names the empty response.
                        if (jo.length() == 0) {
                            AppLogService.AppLogCreation("Response is empty or something went wrong while getting response Maine-onPostExecute", null, null, getApplicationContext(), null, null);
                        }
                    }
                }
                // Reached after any handled reply, including a null result, to restore the button;
                // the Login and offline branches restore it themselves before returning.
                takePhotosButton.setEnabled(true);
                takePhotosButton.setText(R.string.take_photos);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLogService.AppLogCreation("Exception in Maine-onPostExecute", Log.getStackTraceString(e), null, getApplicationContext(), null, null);
            }
        }
    }

    /**
     * Runs the add-vehicle call synchronously on the background thread and reports a single
     * AddCarResponse, in which exactly one of message, throwable or successResponse is set by the
     * code paths below.
     */
    class AddCarPostJsonToService extends AsyncTask<String, Void, AddCarResponse> {

        @Override
        protected AddCarResponse doInBackground(String... params) {
            AddCarResponse response = new AddCarResponse();

            String unitNumber = params[0];
            String licensePlate = params[1];

            WebApi webApi = WebApiManager.getInstance().getWebApi(Maine.this);
            try {
                //request
                Response<AddCarResponse.Success> httpResponse;
                // The unit number is preferred; createAddCarDialog only starts this task when at
                // least one of the two values is non-null.
                if (unitNumber != null) {
                    httpResponse = webApi.addCarByUnitNumber(unitNumber).execute();
                } else {
                    httpResponse = webApi.addCarByLicensePlate(licensePlate).execute();
                }

                //error code
                if (!httpResponse.isSuccessful()) {
                    // The HTTP status is appended to the message, e.g. a 500 reply gives
                    // "Error!500".
                    response.message = "Error!" + httpResponse.code();
                    return response;
                }

                //response
                AddCarResponse.Success success = httpResponse.body();
                if (success == null) {
                    response.message = "Error!";
                    return response;
                }
                response.successResponse = success;
            } catch (IOException e) {
                // Only IOException is captured; onPostExecute tells network failures apart from
                // other ones by their type.
                response.throwable = e;
            }

            return response;
        }

        @Override
        protected void onPostExecute(AddCarResponse addCarResponse) {
            // The three outcomes are checked in order: an HTTP or empty-body message first, then a
            // thrown exception, then the success body.
            if (!addCarResponse.message.isEmpty()) {
                Toast.makeText(Maine.this, addCarResponse.message, Toast.LENGTH_SHORT).show();
                return;
            }

            if (addCarResponse.throwable != null) {
                Throwable throwable = addCarResponse.throwable;
                String message;
                // Connection, timeout and unknown-host failures get the connectivity message; any
                // other exception gets a generic "Error!".
                if (throwable instanceof ConnectException ||
                        throwable instanceof SocketTimeoutException ||
                        throwable instanceof UnknownHostException) {
                    message = getResources().getString(R.string.check_your_internet_connection);
                } else {
                    message = "Error!";
                }
                Toast.makeText(Maine.this, message, Toast.LENGTH_SHORT).show();
                return;
            }

            AddCarResponse.Success response = addCarResponse.successResponse;
            String message;
            // Code 1 means the car was added. Its data is stored as a new case,
            // "jsonExistingDamages" is removed because a new car has no recorded damage, and
            // PictureSet opens. The thumbnail URL is stored as received here, without the base
            // prefix that PostJsonToService adds.
            if (response.code == 1) {
                PreferenceLab.get(Maine.this).getMyPreferences().edit()
                        .putString("unitNumber", response.unitNumber)
                        .putString("licensePlate", response.licensePlate)
                        .putString("model", response.model)
                        .putString("isNewCase", "1")
                        .putString("thumbnailUrl", response.thumbnailUrl)
                        .putString("carId", response.carId + "")
                        .putString("beforeAfter", "0")
                        .remove("jsonExistingDamages")
                        .apply();
                Intent intent = new Intent(Maine.this, PictureSet.class);
                startActivity(intent);
            } else {
                message = response.msg;
                // Code 4 replaces the server message with a limit message built from two strings
                // around extraInfo, e.g. extraInfo 10 puts "10" between them.
                if (response.code == 4) {
                    message = getResources().getString(R.string.your_limit_of) + response.extraInfo + getResources().getString(R.string.vehicles_has_been_reached);
                }

                Toast.makeText(Maine.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets other screens open this activity from any Context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, Maine.class);
        context.startActivity(intent);
    }

    /**
     * Deletes depth-first, so each directory is emptied before its own delete, since File.delete
     * only removes empty directories. A path that does not exist skips the loop, and the final
     * delete then has nothing to remove; the results of delete are ignored.
     */
    public void deleteDirectory(File path_name) {
        if (path_name.exists()) {
            File[] files = path_name.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        path_name.delete();
    }
}

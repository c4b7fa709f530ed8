/*
 * Shows the previously taken photos of the current case as swipeable pages with a dot indicator,
 * built from SideBySideManager models. Swiping past the last page opens a dialog that either sends
 * the user on to take photos or closes the case through CaseCreator. When there are no earlier
 * photos it shows a notice and goes straight to the camera. Case data such as carId and
 * currentPhotoId is read from and written to the "myPref" preferences that other screens share. A
 * static context field holds the application context for toasts.
 */
package org.hr.verc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hr.damageid.R;

import java.util.List;

import org.hr.model.PhotoPositions;
import org.hr.verc.pictureset.PictureSet;

public class PictureFlipper extends AppCompatActivity {
    private ViewPager viewPager;
    private PictureFlipperPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private int currentPhotoId;
    /**
     * Counts consecutive scroll callbacks at rest on the last page; any scroll elsewhere resets it
     * to 0.
     */
    private int counterPageScroll;
    /**
     * Set once the finish dialog opens so further scroll events cannot open it again; cancelling
     * the dialog clears it.
     */
    private boolean isLastPageSwiped;
    private SharedPreferences preferences;
    private Vibrator vibrator;
    private View mLayout;
    /**
     * Length in milliseconds of the short buzz given by goBackToMaine.
     */
    private int vibrateMSeconds = 50;
    /**
     * Decides where the finish dialog's positive button goes: false opens the camera, true opens
     * PictureSet. It is read from the launching intent's extras.
     */
    private boolean usedBackButton = false;
    SideBySideManager sideBySideManager;
    /**
     * Static, and it holds the application context rather than this activity. Toasts use it.
     */
    public static Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.picture_flipper);
        this.mLayout = this.findViewById(R.id.pictureFlipper);
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        this.preferences = getSharedPreferences("myPref", MODE_PRIVATE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = getApplicationContext();
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Read only when the intent carries extras; otherwise the false default is kept.
            usedBackButton = (Boolean) extra.get("usedBackButton");
        }

        this.viewPager = this.findViewById(R.id.pager);
        sideBySideManager = new SideBySideManager(new ContextImp(this));
        // Passing false to getSideBySideModels yields the pages shown here; the same list size
        // decides the last page and the empty-case path below.
        final List sideBySideModels = sideBySideManager.getSideBySideModels(false);
        pagerAdapter = new PictureFlipperPagerAdapter(sideBySideModels);

        // Starts on the first page, which setPageTitle(0) and fixDots match.
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A second scroll event on the last page means the user swiped past the end.
                if (position == sideBySideModels.size() - 1 && positionOffset == 0 && !isLastPageSwiped) {
                    // The first rest event on the last page only counts; the next one means the
                    // user kept swiping past the end. With 3 models that is position 2 and offset
                    // 0 seen twice in a row.
                    if (counterPageScroll != 0) {
                        isLastPageSwiped = true;
                        createFinishDialog();
                    }
                    counterPageScroll++;
                } else {
                    counterPageScroll = 0;
                }
            }
        });

        setPageTitle(0);

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setIcon(R.drawable.ic_radio_button_checked_white_12dp);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setIcon(R.drawable.ic_radio_button_unchecked_white_12dp);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        this.tabLayout = this.findViewById(R.id.tabLayout);
        this.tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        // setupWithViewPager builds one tab per page; the selection listener was added first so it
        // is already in place for later page changes.
        this.tabLayout.setupWithViewPager(this.viewPager);

        // Gives every tab its checked or unchecked dot for the current page, since the selection
        // listener only changes dots when the selection changes.
        fixDots();
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPageTitle(position);
            }
        });
        // With no earlier photos there is nothing to flip through, so a toast is shown and a
        // short-lived thread moves straight to the camera.
        if (sideBySideModels.size() == 0) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1);
                        doSendToCamera();
                    }
                    catch (Exception e) {}
                }
            };

            Toast.makeText(context, R.string.no_previous_photos, Toast.LENGTH_LONG).show();
            thread.start();
        }
    }

    /**
     * Only the finish dialog's close button calls this, with 0 as the cleaned value; it uses the
     * repository's template id and a null second argument to create the case.
     */
    private void doFinishWork(int cleanedValue) {
        try {
            if (Utils.isNetworkAvailable(this)) {
                // The template id comes from the template repository; if it throws, the catch
                // below decides what to log.
                int templateId = RepositoryLab
                        .get(this)
                        .getTemplateRepository()
                        .getTemplate()
                        .id;
                CaseCreator caseCreator = new CaseCreator(this);
                caseCreator.createCase(cleanedValue, null, templateId);
            } else {
                Toast.makeText(this, getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // If the network dropped, the user is told and a log entry is written; any other error
            // is only logged. Both use carId from the preferences, or "0" when it is not set.
            if (!Utils.isNetworkAvailable(this)) {
                Toast.makeText(this, getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                AppLogService.AppLogCreation("Exception while checking network avaliability PictureFlipper-doFinishWork", Log.getStackTraceString(e), preferences.getString("carId", "0"), context, null, null);
                return;
            }

            AppLogService.AppLogCreation("Exception while calling create case PictureFlipper-doFinishWork", Log.getStackTraceString(e), preferences.getString("carId", "0"), context, null, null);
        }
    }

    private void doSendToCamera() {
        // Always points the camera at page 0's photo position.
        PhotoPositions pos = PhotoPositions.getForPage(0);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("currentPhotoId", Integer.toString(pos.photoId));
        // commit writes synchronously, so currentPhotoId is stored before ECamera starts and reads
        // it.
        editor.commit();

        Intent camIntent = new Intent(this, ECamera.class);
        startActivity(camIntent);
    }

    private void createFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.finish_dialog_title);

        builder.setCancelable(true);

        builder.setPositiveButton(R.string.take_return_pictures,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After the choice this activity finishes, so back does not return to the
                        // flipper.
                        if (!usedBackButton)
                            doSendToCamera();
                        else
                            startActivity(new Intent(PictureFlipper.this, PictureSet.class));
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.close_case,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doFinishWork(0);
                    }
                });

        AlertDialog dialog = builder.create();
        // Cancelling by back or an outside touch clears the flag, so swiping past the end again
        // reopens the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLastPageSwiped = false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Focus is put on the positive button when the dialog appears, so a key press
                // selects it by default.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setFocusable(true);
                button.setFocusableInTouchMode(true);
                button.requestFocus();
            }
        });
        dialog.show();
    }

    private void createStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_message).
                setTitle(R.string.dialog_title);

        builder.setNegativeButton(R.string.skip_and_take_photos,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doSendToCamera();
                    }
                });
        builder.setPositiveButton(R.string.review_photos,
                new DialogInterface.OnClickListener() {
                    // An empty handler: the button only closes the dialog and leaves the user on
                    // the photo pages.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setFocusable(true);
                button.setFocusableInTouchMode(true);
                button.requestFocus();
            }
        });
        dialog.show();
    }

    private void setPageTitle(int pageNumber) {
    }

    private void fixDots() {
        // Tabs that getTabAt returns as null are skipped.
        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            if (tab != null) {
                if (i == this.viewPager.getCurrentItem()) {
                    tab.setIcon(R.drawable.ic_radio_button_checked_white_12dp);
                } else {
                    tab.setIcon(R.drawable.ic_radio_button_unchecked_white_12dp);
                }
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it buzzes for vibrateMSeconds and then
     * closes the screen.
     */
    public void goBackToMaine(View v) {
        this.vibrator.vibrate(this.vibrateMSeconds);
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

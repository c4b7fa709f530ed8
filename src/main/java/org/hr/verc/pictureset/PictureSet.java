/*
 * Shows the photo grid for one vehicle's going-out ("0") or return ("1") set, using values stored
 * in the "myPref" shared preferences, and then finishes the case. onCreate builds the tiles from
 * the database photos that have no case yet, laid over the current template's positions. Tapping a
 * tile stores currentPhotoId and opens the camera or the review screen, finishing this activity.
 * The add tile appends extra Other tiles. Done checks the required positions, may ask for a
 * signature, then calls doFinishWork. Static state shared across instances: shouldScrollDown here
 * and PictureSetAdapter.NEXT_OTHER_PHOTO_POSITION, which getDataForGrid resets, addOtherItem sets
 * and pictureSetItemClick reads.
 */
package org.hr.verc.pictureset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SparseArrayCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hr.damageid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hr.libs.OnSingleClickListener;
import org.hr.model.CompanySettings;
import org.hr.model.PhotoDataSet;
import org.hr.model.PhotoPositions;
import org.hr.verc.AppLogService;
import org.hr.verc.CaseCreator;
import org.hr.verc.ECamera;
import org.hr.verc.EntriesDBAdapter;
import org.hr.verc.Maine;
import org.hr.verc.PictureReview;
import org.hr.verc.RepositoryLab;
import org.hr.verc.Utils;
import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.icongenerator.IconGenerator;
import org.hr.verc.photohistory.PhotoHistoryActivity;
import org.hr.verc.signature.ReturnSignatureUploadTask;
import org.hr.verc.signature.SignatureDialog;
import org.hr.verc.template.TemplatePosition;
import org.hr.verc.template.TemplateRepository;

/**
 * Implements SignatureDialog.Callback so the signature dialog shown from doneButtonClick reports
 * back through onSignatureAcknowledged.
 */
public class PictureSet extends AppCompatActivity
        implements SignatureDialog.Callback {

    /* Numerical constants */
    private static final int vibrateMSeconds = 50;
    /**
     * Unit numbers longer than this show only their last six characters in the header.
     */
    static final int MAX_UNIT_NUM_CHARS = 6;

    /* Misc */
    private Vibrator vb;
    private SharedPreferences preferences;
    private TemplateRepository templateRepository;
    private PictureSetAdapter adapter;

    /* Layout */
    TextView title;
    TextView unit;
    SimpleDraweeView carPicture;
    Button doneButton;
    TextView reviewAgain;
    NestedScrollView scrollView;
    /**
     * Static, so the value set by addOtherItem outlives finish() and is read by the next
     * instance's onCreate, which clears it after one scroll to the bottom.
     */
    private static boolean shouldScrollDown;
    private static int isShowingDialog;
    RecyclerView recyclerView;

    /* Pictureset attributes */
    private AlertDialog cancelDialog;
    private String beforeAfter;
    private String thumbnailUrl;
    private String unitNumber;
    private String raNumber;
    private boolean usesRaNumber;
    /**
     * Static pixel size for generated Other icons, recomputed in each onCreate from 96dp.
     */
    private static int ICON_BITMAP_SIZE;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_set);
        
        vb = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        title = findViewById(R.id.title);
        unit = findViewById(R.id.unit);
        carPicture = findViewById(R.id.car_picture);
        doneButton = findViewById(R.id.done);
        reviewAgain = findViewById(R.id.review_again);
        scrollView = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.recyclerView);
        // Chooses whether the header shows "RA#" plus the RA number or the unit number.
        usesRaNumber = CompanySettingsPreferences.getInstance(getApplicationContext()).getUsesRaNumber();

        /* Retrieve data from preferences */
        preferences = getSharedPreferences("myPref", MODE_PRIVATE);
        beforeAfter = preferences.getString("beforeAfter", "0");
        thumbnailUrl = preferences.getString("thumbnailUrl", null);
        raNumber = preferences.getString("raNumber", "");

        templateRepository = RepositoryLab.get(this).getTemplateRepository();

        /* Check if we are doing a going out or a returning pictureset */
        carPicture.setImageURI(thumbnailUrl);

        // Any beforeAfter value other than "0" or "1" leaves the title and the review-again link
        // as the layout defines them.
        if (beforeAfter.equals("0")) {
            title.setText(R.string.going_out);
            reviewAgain.setVisibility(View.GONE);
        } else if (beforeAfter.equals("1")) {
            title.setText(R.string.return_);
            reviewAgain.setVisibility(View.VISIBLE);//returning
        }

        if(usesRaNumber) {
            unit.setText("RA#" + raNumber);
        }
        else {
            // The unit number is read only in this branch, so in RA mode unitNumber stays null,
            // and that null is what goBackToPictureFlipper passes on.
            unitNumber = preferences.getString("unitNumber", "0");

            /* Trim too long unit number strings */
            if(!unitNumber.equals("0") && unitNumber.length() > MAX_UNIT_NUM_CHARS) {
                // Keeps the tail of the string, e.g. "1234567890" (10 chars) gives substring(4),
                // which is "567890"; the value "0" is shown as is.
                unit.setText(unitNumber.substring(unitNumber.length() - MAX_UNIT_NUM_CHARS));
            } else {
                unit.setText(unitNumber);
            }
        }

        // For example, at density 2.0 this is 96 * 2.0 + 0.5 truncated, giving 192 px.
        ICON_BITMAP_SIZE = getPxFromDp(96);
        // Tiles with a photo position go to pictureSetItemClick; the tile without one is the add
        // tile and appends another Other tile.
        adapter = new PictureSetAdapter(new PictureSetAdapter.Listener() {
            @Override
            public void onPictureSetClicked(PictureSetItem pictureSetItem, String title) {
                if (pictureSetItem.photoPositions != null) {
                    pictureSetItemClick(pictureSetItem, title);
                } else {
                    addOtherItem();
                }
            }
        });

        // Initial layout setup
        setUpLayout(getResources().getConfiguration());

        // Fix for unscrollable recyclerview
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // Loading the grid also resets NEXT_OTHER_PHOTO_POSITION to null inside getDataForGrid.
        adapter.setData(getDataForGrid());

        // If we added another field, scroll to the bottom after the layout refreshed, otherwise scroll to the top
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (shouldScrollDown) {
                    scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    shouldScrollDown = false;
                } else {
                    scrollView.scrollTo(0, 0);
                }
            }
        });

        /* Done button */
        doneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                doneButtonClick(view);
            }
        });
    }

    /**
     * Appends one Other tile just before the add tile. It is capped by the last Other position,
     * and it marks the scroll flag so a later instance opens at the bottom.
     */
    private void addOtherItem() {
        shouldScrollDown = true;

        // The id of the tile just before the add tile, raised to at least DASHBOARD's id by
        // getLastPhotoId.
        final int lastPhotoId = adapter.getLastPhotoId(templateRepository.getTemplate().isLegacy);

        // Check if we can add another picture
        if(lastPhotoId == PhotoPositions.getLastOther().photoId) {
            Toast.makeText(this, "You cannot take more then " + PhotoPositions.MAX_OTHER_PHOTOS + " extra pictures!", Toast.LENGTH_LONG).show();
            return;
        }

        // The new tile takes the position whose id is one above the last, e.g. a last id of N
        // gives the position with id N+1.
        final PhotoPositions nextPosition = PhotoPositions.getForPhotoId(lastPhotoId + 1);

        // Only the first Other added since the grid was loaded sets this, and later additions keep
        // it. pictureSetItemClick then stores any empty Other tile under this id.
        if(PictureSetAdapter.NEXT_OTHER_PHOTO_POSITION == null) {
            PictureSetAdapter.NEXT_OTHER_PHOTO_POSITION = nextPosition;
        }
            // The number is the item count minus the template's position count. For example, 11
            // items against 10 positions give "Other 1".
            String title = "Other " + (adapter.getItemCount() - templateRepository.getTemplate().positions.size());
            // No title resource, no resource image and no taken bitmap. The generated icon is
            // used, and the thumbUrl is empty rather than null because bind calls isEmpty on it.
            PictureSetItem item = new PictureSetItem(0, title, 0, IconGenerator.generate(title, ICON_BITMAP_SIZE, nextPosition.photoId, title), null, nextPosition, "");
            adapter.addItem(item);
            // Posted so the scroll runs after the inserted tile is laid out and the grid's new
            // height is known.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, recyclerView.getHeight());
                }
            });
    }

    /**
     * Runs in place of recreation for the changes the activity handles itself. It re-finds the
     * views and reapplies columns and picture visibility without reloading data.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        recyclerView = findViewById(R.id.recyclerView);
        carPicture = findViewById(R.id.car_picture);
        setUpLayout(newConfig);
    }

    /*
        On Back pressed method
     */
    @Override
    public void onBackPressed(){
        // Vibrates briefly, then leaves through the default back handling.
        vb.vibrate(vibrateMSeconds);
        super.onBackPressed();
    }

    /**
     *
     * @param signature the signature given by the customer
     */
    @Override
    public void onSignatureAcknowledged(final String signature) {
        // A new case ("1") passes the signature straight to case creation. Any other value uploads
        // it against the stored caseNumber first, and then finishes with a null signature once the
        // task's onPostExecute runs.
        final String isNewCase = preferences.getString("isNewCase", "-1");

        if (isNewCase.equals("1")) { // New case
            doFinishWork(0, signature);
        } else {
            final String caseNumber = preferences.getString("caseNumber", "0");
            new ReturnSignatureUploadTask(PictureSet.this, caseNumber, signature) {
                @Override
                protected void onPostExecute(Void v) {
                    doFinishWork(0, null);
                }
            }.execute();
        }
    }

    /**
     * Casts the grid's layout manager to GridLayoutManager, so the layout must supply one.
     * Portrait uses 2 columns with the car picture; landscape uses 4 columns and hides it. Other
     * orientations change nothing.
     */
    private void setUpLayout(Configuration inputConfiguration) {
        // Check what orientation activity is in
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (inputConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            carPicture.setVisibility(View.VISIBLE);
            layoutManager.setSpanCount(2);
        } else if (inputConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            carPicture.setVisibility(View.GONE);
            layoutManager.setSpanCount(4);
        }
    }

    /**
     * Builds the tile list for the current template from the photos saved for this car and set,
     * keyed by photo id, and hands both to PictureSetItemFactory.
     */
    private List<PictureSetItem> getDataForGrid() {
        /*------------------------ Template  & parts ---------------------------*/
        PictureSetAdapter.NEXT_OTHER_PHOTO_POSITION = null;
        SparseArrayCompat<TemplatePosition> templatePositions = templateRepository.getTemplate().positions;
        final String carId = preferences.getString("carId", "0");
        final String beforeAfter = preferences.getString("beforeAfter", "0");
        final int templateId = templateRepository.getTemplate().id;
        boolean isLegacy = templateRepository.getTemplate().isLegacy;

        /*---------------------- Photos list from db ---------------------------*/
        List<PhotoDataSet> photosList = new ArrayList<>();
        // A non-numeric carId or beforeAfter, or a database error, is only printed, and the grid
        // is built from an empty photo list.
        try {
            photosList = EntriesDBAdapter.getInstance().getPhotosWithoutCase(
                    Integer.parseInt(carId),
                    Integer.parseInt(beforeAfter),
                    templateId
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Photos are keyed by their numeric photoId; if two share an id, the later one in the list
        // replaces the earlier.
        final Map<Integer, PhotoDataSet> photosMap = new HashMap<>(photosList.size());

        for (PhotoDataSet photo : photosList) {
            photosMap.put(Integer.parseInt(photo.photoId), photo);
        }


        return PictureSetItemFactory.get(this).from(photosMap, templatePositions, templateId, isLegacy);
    }

    /**
     * Records which photo id the next screen works on, then leaves for the camera or the review
     * screen.
     */
    private void pictureSetItemClick(PictureSetItem pictureSetItem, String title) {
        if (pictureSetItem == null || pictureSetItem.photoPositions == null) {
            return;
        }

        // Vibrates only after the guard, so ignored taps give no feedback.
        vb.vibrate(vibrateMSeconds);

        // Correctly update the photo with the correct photo positions ids on the right index
        int photoId = pictureSetItem.photoPositions.photoId;

        // While NEXT_OTHER_PHOTO_POSITION is set, any tile at or past the first Other position
        // that has no photo yet is stored under that position's id instead of its own.
        if(pictureSetItem.photoPositions.ordinal() >= PhotoPositions.getFirstOther().ordinal() && PictureSetAdapter.NEXT_OTHER_PHOTO_POSITION != null && pictureSetItem.thumbBitmap == null) {
            photoId = PictureSetAdapter.NEXT_OTHER_PHOTO_POSITION.photoId;
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next activity can read currentPhotoId right away.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentPhotoId", "" + photoId);//save current Photo Id
        editor.apply();

        openCameraOrPictureReview(pictureSetItem, title);
    }

    /**
     * A tile with a taken bitmap opens PictureReview; otherwise the camera starts for that
     * position's id and title. The id is -1 when there is no position, though pictureSetItemClick
     * already filters that out.
     */
    private void openCameraOrPictureReview(PictureSetItem pictureSetItem, String title) {
        if (pictureSetItem.thumbBitmap != null) {
            Intent intent = new Intent(this, PictureReview.class);
            intent.putExtra("ecam", false); //use to indicate whether it comes from camera activity or pictureSet
            startActivity(intent);
        } else {
            ECamera.start(this, (pictureSetItem.photoPositions != null ? pictureSetItem.photoPositions.photoId : -1), title);
        }
        // This activity always finishes here, so showing the grid again takes a new instance whose
        // onCreate reloads it from the database.
        finish();
    }

    /*
        Go Back To Check-in
     */
    public void goBackToCheckin(View view){
        // Behaves like the back key, vibration included.
        onBackPressed();
    }

    //go back to flipper method when review again is pressed
    public void goBackToPictureFlipper(View view){
        // In RA mode unitNumber was never assigned, so null is passed.
        PhotoHistoryActivity.start(this, unitNumber, null);
    }

    /*
        Done button clicked
     */
    public void doneButtonClick(View view) {
        vb.vibrate(vibrateMSeconds);

        // Check if any pictures are missing
        String requiredPhotos = requiredPhotosMissing();
        // Any missing required position stops here with a dialog that lists the labels; the
        // signature and the case creation are not reached.
        if(!requiredPhotos.isEmpty()) {
            RequiredPhotosDialog.newInstance(requiredPhotos).show(getSupportFragmentManager(), null);
            return;
        }

        CompanySettings companySettings = new CompanySettings();
        // Objects.equals treats a missing or other value as an existing case.
        final boolean isNewCase = Objects.equals(preferences.getString("isNewCase", "-1"), "1");
        // New cases follow the signature setting and existing cases follow the return-signature
        // setting. If the matching one is off, the case is created without a signature.
        if ((isNewCase && companySettings.requiresSignature()) ||
                (!isNewCase && companySettings.requiresReturnSignature())) {
            SignatureDialog.newInstance().show(getSupportFragmentManager(), "SignatureDialog");
        } else {
            doFinishWork(0, null);
        }
    }

    /**
     * Returns one " - label" line plus a blank line for each required template position whose tile
     * has no taken bitmap. For example, Front and Rear missing give " - Front\n\n - Rear\n\n", and
     * an empty string means nothing is missing.
     */
    private String requiredPhotosMissing() {
        StringBuilder builder = new StringBuilder();

        List<PictureSetItem> photos = adapter.getItems();
        SparseArrayCompat<TemplatePosition> positions = templateRepository.getTemplate().positions;

        for(PictureSetItem photo : photos) {
            // The add tile has no position and is skipped.
            if(photo.photoPositions == null) {
                continue;
            }

            TemplatePosition position = positions.get(photo.photoPositions.photoId);

            // Tiles whose id is not a template position, such as Other tiles, are never required.
            if(position != null) {
                if(photo.thumbBitmap == null && position.required) {
                    builder.append(" - ").append(position.label).append("\n\n");
                }
            }
        }

        return builder.toString();
    }

    /*
        Create Cancel dialog method
     */
    private void createCancelDialog(){
		/*
		 * Ask the user if they want to quit
		 */
        cancelDialog = new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage(R.string.are_you_sure_no_photos_will_be_saved)
                .setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // User chose to stay, keep the photos
                        vb.vibrate(vibrateMSeconds);

                    }
                })
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						/*
						 * User confirmed, delete the photos and go back to the main screen
						 */
                        vb.vibrate(vibrateMSeconds);
                        // The case number and set value pick the folder damageid/1.5/<case>/<set>
                        // under the app's files directory.
                        String caseNumber = preferences.getString("caseNumber", "0");
                        String beforeAfter = preferences.getString("beforeAfter", "0");

                       try{
                            /*---------------- Delete photos from db ------------------------------*/
                           EntriesDBAdapter dbAdapter = null;
                            // Starts empty, so if the database delete throws, the file loop below
                            // does nothing.
                            Integer[] photoIds = new Integer[0];
                            try{
                                dbAdapter = EntriesDBAdapter.getInstance();
                                photoIds = dbAdapter.deleteAllPhotos(caseNumber,beforeAfter);
                            }catch(Exception e){

                                //Publish an AppLog to the database
                                String moduleSource = "Exception while trying to delete all photos PictureSet-createCancelDialog";
                                String stack_trace = Log.getStackTraceString(e);
                                AppLogService.AppLogCreation(moduleSource,  stack_trace, preferences.getString("carId", "0"), PictureSet.this, null, null);
                            }
                                /*---------- Delete photos from device Galery -----------------------*/

                            //delete folder(photos from the device memory) and its files
                        for(int i = 0; i < photoIds.length; i++) {
                            // For example, case "42", set "0" and id 7 give
                            // files/damageid/1.5/42/0/7.jpg.
                            File image = new File(getFilesDir(), "damageid/1.5/" + caseNumber + "/" + beforeAfter + "/" + photoIds[i] + ".jpg");
                            if (image.exists()) {
                                image.delete();
                            }
                        }

						File dir = new File (getFilesDir(),"damageid/1.5/" + caseNumber + "/" + beforeAfter);

						if(dir.exists()){

							// The set folder is removed only once it holds no files.
							if(dir.listFiles().length == 0){
								dir.delete();//delete directory only if there are no photos inside it(the case folder)
							}
						}

							/*
							 * check if going out photos folder is the only folder inside the car case folder
							 */
                        if(beforeAfter.equals("0"))
                        {
                            dir = new File (getFilesDir(),"damageid/1.5/" + caseNumber);

                            if(dir.exists()){

                                if(dir.listFiles().length == 0){
                                    dir.delete();//delete case folder
                                }
                            }

                        }
                        else if(beforeAfter.equals("1"))
                        {
							/*
							 * In this case, after deleting the photos,
							 * check if the database still contains only photos for return, without any going out photo data
							 * In this case we do not have any photo data anymore, and if the device has the case folder is has no photos, so case folder should be deleted
							 */

                            boolean goingOutPhotos = false;

                            try{
                                // The result stays false if the check throws, and then the case
                                // folder is left in place.
                                goingOutPhotos = dbAdapter.checkIfCaseUploaded(caseNumber, "0");
                            }catch(Exception e){

                                //Publish an AppLog to the database
                                String moduleSource = "Exception while checking the database if case was uploaded PictureSet-createCancelDialog";
                                String stack_trace = Log.getStackTraceString(e);
                                AppLogService.AppLogCreation(moduleSource,  stack_trace, preferences.getString("carId", "0"), PictureSet.this, null, null);
                            }



                            if(goingOutPhotos)
                            {
                                dir = new File (getFilesDir(),"damageid/1.5/" + caseNumber);

                                if(dir.exists()){

                                    if(dir.listFiles().length == 0){
                                        dir.delete();//delete case folder
                                    }
                                }
                            }

                        }

                        } catch (Exception e) {
                            e.printStackTrace();

                            //Publish an AppLog to the database
                            String moduleSource = "Exception while deleting photos PictureSet-createCancelDialog";
                            String stack_trace = Log.getStackTraceString(e);
                            AppLogService.AppLogCreation(moduleSource,  stack_trace, preferences.getString("carId", "0"), PictureSet.this, null, null);

                        }


                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing Maine instance forward and
                        // closes the activities above it in the task.
                        Intent intent = new Intent(PictureSet.this, Maine.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }

                })
                .create();

        cancelDialog.show();
    }

    /*
        Customer acknowledgement dialog method
     */
    private void createInsuranceDialog(){
        vb.vibrate(vibrateMSeconds);
        final String beforeAfter = preferences.getString("beforeAfter","0");

        final Dialog dialog = new Dialog(PictureSet.this);
        dialog.setContentView(R.layout.insurance);
        dialog.setTitle(R.string.customer_acknowledgement);

        if (beforeAfter.equals("0")) {
            dialog.show();
            final Button positiveButton = dialog.findViewById(R.id.positive);
            final Button negativeButton = dialog.findViewById(R.id.negative);

            //positive button does acknowledge = 1
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vb.vibrate(vibrateMSeconds);
                    dialog.dismiss();
                    //create a case with acknowledge 1
                    doFinishWork(1, null);

                }
            });

            //negative button dismisses the dialog and creates a case with acknowledge 0
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vb.vibrate(vibrateMSeconds);
                    dialog.dismiss();
                    doFinishWork(0, null);

                }
            });
        } else {
            doFinishWork(0, null);//case created
        }
    }

    /*
    Creates the case when a network connection is available

    @param acknowledge  Case acknowldegement form, selected from insurance dialog
     */

    private void doFinishWork(final int acknowledge, final String sig){
        try {
            if(Utils.isNetworkAvailable(PictureSet.this)) {
                CaseCreator caseCreator = new CaseCreator(PictureSet.this);
                caseCreator.createCase(acknowledge, sig,
                        /* Get template ID */
                        templateRepository.getTemplate().id
                );
            } else {
                //No network available, showing toast asking to check internet connection
               Toast.makeText(PictureSet.this, getResources().getString(R.string.check_your_internet_connection),
                          Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            //Check if connection is the issue
            if(!Utils.isNetworkAvailable(PictureSet.this)) {

                //No network available, showing toast asking to check internet connection
                Toast.makeText(PictureSet.this, getResources().getString(R.string.check_your_internet_connection),
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();

                //Publish an AppLog to the database
                String moduleSource = "Exception while checking network avaliability PictureSet-doFinishWork";
                String stack_trace = Log.getStackTraceString(e);
                AppLogService.AppLogCreation(moduleSource,  stack_trace, preferences.getString("carId", "0"), PictureSet.this, null, null);

            }
            else{
                //Either the internet opperations or database read/write so throwing an error
                //Publish an AppLog to the database
                String moduleSource = "Exception while calling create case PictureSet-doFinishWork";
                String stack_trace = Log.getStackTraceString(e);
                AppLogService.AppLogCreation(moduleSource,  stack_trace, preferences.getString("carId", "0"), PictureSet.this, null, null);
            }
        }
    }

    /*
        Returns the pixel value for a DP value
     */
    public int getPxFromDp(int dp) {
        // Converts dp to pixels and rounds to the nearest pixel via +0.5 before truncating, e.g.
        // 33dp at density 1.5 gives 49.5 + 0.5, which is 50.
        return (int) (dp * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}

/*
 * Shows a unit's photo history: a wheel picks one capture sequence, and a tabbed pager shows that
 * sequence's photos, one tab per template position. onCreate resolves the unit and plate, asks the
 * view model for histories, and fills the wheel when sequencesLiveData delivers them. Each time
 * the wheel settles on a new item, the activity hands that sequence's histories to the view model,
 * refreshes the case label, recomputes template positions, builds or resizes the pager, and
 * rebuilds the tab icons. Case number, direction and templates are shared through the view model;
 * the wheel and tab choices live in lastWheelPosition and lastTabPosition.
 */
package org.hr.verc.photohistory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hr.damageid.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hr.model.PhotoPositions;
import org.hr.verc.ApplicationContext;
import org.hr.verc.PreferenceLab;
import org.hr.verc.RepositoryLab;
import org.hr.verc.icongenerator.IconGenerator;
import org.hr.verc.photohistory.wheelview.OnWheelChangedListener;
import org.hr.verc.photohistory.wheelview.OnWheelClickedListener;
import org.hr.verc.photohistory.wheelview.OnWheelScrollListener;
import org.hr.verc.photohistory.wheelview.WheelView;
import org.hr.verc.rectangledemo.DamageTypes;
import org.hr.verc.rectangledemo.RectangleManager;
import org.hr.verc.template.TemplatePosition;

/**
 * The activity is its own tab listener, but it is registered only inside setupTabs, so tab
 * callbacks start after the first sequence is shown.
 */
public class PhotoHistoryActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    ProgressBar progressBar;
    ViewPager viewPager;
    private PhotoHistoryPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    View otherUi;
    WheelView sequenceWheelView;
    private SequenceWheelAdapter wheelAdapter;
    TextView unitLicenceTextView;
    TextView caseNumberTextView;
    ImageView closeImageView;
    /**
     * The colour restored on a tab's custom view when the tab loses selection.
     */
    int tabBackgroundColor;
    private Vibrator vibrator;

    private String unitNumber;
    private String licensePlate;

    private PhotoHistoryViewModel viewModel;

    /**
     * The same list object is cleared and refilled for each sequence and then handed to the view
     * model, so both always see the current sequence.
     */
    private List<PhotoHistory> currentPhotoHistories;
    /**
     * Starts at -1 so that the first settle is always processed, even on item 0.
     */
    private int lastWheelPosition = -1;
    /**
     * Tab index to reselect after the tabs are rebuilt. It starts at 0 and is updated by both page
     * swipes and tab selection.
     */
    private int lastTabPosition;

    /**
     * The extra keys must match the ones read in onCreate. The plate is passed through unchanged
     * and has no fallback if it is null.
     */
    public static void start(Context context, String unit, String licensePlate) {
        Intent intent = new Intent(context, PhotoHistoryActivity.class);
        intent.putExtra("unit_number_extra", unit);
        intent.putExtra("license_plate_extra", licensePlate);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_history);

        progressBar = findViewById(R.id.progressBar);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        otherUi = findViewById(R.id.otherUiLayout);
        unitLicenceTextView = findViewById(R.id.unitLicenceTextView);
        caseNumberTextView = findViewById(R.id.caseNumberTextView);
        closeImageView = findViewById(R.id.closeImageView);
        sequenceWheelView = findViewById(R.id.sequenceWheelView);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        unitNumber = getIntent().getStringExtra("unit_number_extra");
        // A missing or empty unit extra falls back to the "unitNumber" preference, or "" if that
        // is not set either.
        if (unitNumber == null || unitNumber.isEmpty()) {
            SharedPreferences myPrefs = PreferenceLab.get(this).getMyPreferences();
            unitNumber = myPrefs.getString("unitNumber", "");
        }
        licensePlate = getIntent().getStringExtra("license_plate_extra");

        // Stores the damage types on the shared RectangleManager singleton before any history page
        // is shown.
        RectangleManager.getInstance().damageTypes = DamageTypes.get(this);

        currentPhotoHistories = new ArrayList<>();
        tabBackgroundColor = ContextCompat.getColor(this, R.color.darker_gray);

        // The factory supplies the photo-history and template repositories plus the application's
        // executor. Because the provider is scoped to this activity, the same view model survives
        // configuration changes.
        viewModel = new ViewModelProvider(this,
                new PhotoHistoryViewModel.Factory(RepositoryLab.get(this).getPhotoHistoryRepository(), RepositoryLab.get(this).getTemplateRepository(), ((ApplicationContext) getApplicationContext()).executor))
                .get(PhotoHistoryViewModel.class);
        viewModel.sequencesLiveData.observe(this, new Observer<Map<Integer, List<PhotoHistory>>>() {
            @Override
            public void onChanged(Map<Integer, List<PhotoHistory>> sequences) {
                progressBar.setVisibility(View.GONE);

                // Both a null map (load error) and an empty map (no sequences) show a toast and
                // leave the screen. The progress bar is hidden in every case.
                if (sequences == null) {
                    Toast.makeText(PhotoHistoryActivity.this, "There was an error!", Toast.LENGTH_LONG).show();
                    PhotoHistoryActivity.this.onBackPressed();
                } else if (sequences.isEmpty()) {
                    Toast.makeText(PhotoHistoryActivity.this, "No photos to view here!", Toast.LENGTH_LONG).show();
                    PhotoHistoryActivity.this.onBackPressed();
                } else {
                    // update UI
                    otherUi.setVisibility(View.VISIBLE);
                    unitLicenceTextView.setText(unitNumber + " / " + licensePlate);

                    // beforeAfter true selects the return wording, and false selects going-out.
                    // Either way, the view model's case number fills the format string.
                    if (viewModel.beforeAfter) {
                        String string = String.format(getString(R.string.return_case), viewModel.caseNumber);
                        caseNumberTextView.setText(string);
                    } else {
                        String string = String.format(getString(R.string.goingout_case), viewModel.caseNumber);
                        caseNumberTextView.setText(string);
                    }

                    // update data in sequence wheel
                    wheelAdapter.setData(sequences);
                    // Resets the wheel to the first sequence after new data arrives.
                    // lastWheelPosition still decides whether the next settle reloads the pager.
                    sequenceWheelView.setCurrentItem(0); // reset wheel view
                    sequenceWheelView.scroll(0, 0);
                }
            }
        });

        wheelAdapter = new SequenceWheelAdapter();
        sequenceWheelView.setViewAdapter(wheelAdapter);
        sequenceWheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // don't update data and UI if new and old positions are the same
                if (lastWheelPosition == wheel.getCurrentItem()) {
                    return;
                }
                lastWheelPosition = wheel.getCurrentItem();

                // fetch new data and update the current tab view
                currentPhotoHistories.clear();
                currentPhotoHistories.addAll(wheelAdapter.getPhotoHistoriesFromPosition(sequenceWheelView.getCurrentItem()));
                viewModel.currentPhotoHistories = currentPhotoHistories; // update view model's current list of photo histories

                // update caseNumber and beforeAfter
                for (PhotoHistory photoHistory : currentPhotoHistories) {
                    if (photoHistory.caseNumber != 0) {
                        viewModel.caseNumber = photoHistory.caseNumber;
                        viewModel.beforeAfter = !photoHistory.isBefore;

                        if (viewModel.beforeAfter) {
                            String string = String.format(getString(R.string.return_case), viewModel.caseNumber);
                            caseNumberTextView.setText(string);
                        } else {
                            String string = String.format(getString(R.string.goingout_case), viewModel.caseNumber);
                            caseNumberTextView.setText(string);
                        }
                        break;
                    }
                }

                // The pager is built once, on the first settle; templatePositionsWithOthers is
                // filled for every sequence because its size sets the page count.
                viewModel.savePlusOtherPositionsTemplates(); // take template positions and digest positions
                // The size must be read after savePlusOtherPositionsTemplates, because that call
                // fills templatePositionsWithOthers.
                int size = viewModel.templatePositionsWithOthers.size();
                if (pagerAdapter == null) {
                    // do initial setup
                    pagerAdapter = new PhotoHistoryPagerAdapter(getSupportFragmentManager(), size);

                    viewPager.setAdapter(pagerAdapter);

                    // update tab layout
                    tabLayout.setupWithViewPager(viewPager);

                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Keeps lastTabPosition in step with swipes, so the rebuilt tabs
                            // reselect the page the user was on.
                            lastTabPosition = position;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                } else {
                    // Later sequences reuse the adapter with their own page count.
                    pagerAdapter.adapterSize = size;
                    pagerAdapter.notifyDataSetChanged();
                }

                // Rebuilds the tab icons only after the adapter change, so the custom views land
                // on the final set of tabs.
                setupTabs();
            }
        });
        sequenceWheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // A short 25 ms pulse for each item step the wheel passes.
                vibrator.vibrate(25);
            }
        });
        sequenceWheelView.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Scrolls by the distance from the current item. For example, current 2 and
                // clicked 5 give scroll(3, 0), while clicking the current item does nothing.
                int diff = itemIndex - sequenceWheelView.getCurrentItem();
                if (diff == 0) {
                    return;
                }
                sequenceWheelView.scroll(diff, 0);
            }
        });

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoHistoryActivity.this.onBackPressed();
            }
        });

        viewModel.fullscreenLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean fullscreen) {
                // A null value is ignored. Fullscreen hides the header, wheel and close controls,
                // and leaving fullscreen shows them again.
                if (fullscreen == null) {
                    return;
                }

                if (fullscreen) {
                    otherUi.setVisibility(View.GONE);
                } else {
                    otherUi.setVisibility(View.VISIBLE);
                }
            }
        });

        // get histories
        progressBar.setVisibility(View.VISIBLE);
        // The load runs asynchronously, and the sequencesLiveData observer hides the progress bar
        // when it finishes.
        viewModel.getPhotoHistories(unitNumber, licensePlate);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View view = tab.getCustomView();

        if (view != null) {
            view.setBackgroundColor(Color.GREEN);
        }

        // Refreshes the case label from the view model on every selection, because the wheel may
        // have changed the case since the tab was last shown.
        if (viewModel.beforeAfter) {
            String string = String.format(getString(R.string.return_case), viewModel.caseNumber);
            caseNumberTextView.setText(string);
        } else {
            String string = String.format(getString(R.string.goingout_case), viewModel.caseNumber);
            caseNumberTextView.setText(string);
        }

        // Recording the index lets the next setupTabs restore this selection.
        lastTabPosition = tab.getPosition();

        vibrator.vibrate(10);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View view = tab.getCustomView();
        if (view != null) {
            // Only tabs with a custom view are recoloured. All tabs get one in setupTabs.
            view.setBackgroundColor(tabBackgroundColor);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void setupTabs() {
        // The listener is detached while the custom views are rebuilt, and reattached just before
        // the saved tab is reselected.
        tabLayout.removeOnTabSelectedListener(this);

        int templateId = viewModel.template.id;
        boolean isLegacy = viewModel.template.isLegacy;
        SparseArrayCompat<TemplatePosition> templatePositions = viewModel.templatePositionsWithOthers;
        // fallback icon of the tab being built
        @DrawableRes int defaultIcon = 0;

        // Tab index equals a template position's order value, which links each tab to its
        // position.
        for (int orderPosition = 0; orderPosition < tabLayout.getTabCount(); orderPosition++) {
            TabLayout.Tab tab = tabLayout.getTabAt(orderPosition);

            if (tab == null) {
                continue;
            }

            Bitmap missingIcon = null;
            String iconUrl;
            TemplatePosition templatePosition = null;
            // Each tab gets a new custom view, because the pager may have recreated the tabs.
            tab.setCustomView(R.layout.view_tab_icon);

            View view = tab.getCustomView();

            if (view != null) {
                // Highlights the tab about to be reselected. If it is already selected, selectTab
                // only triggers onTabReselected, which does nothing.
                if (orderPosition == lastTabPosition) {
                    view.setBackgroundColor(Color.GREEN);
                }

                // Linear search for the position whose order equals this tab index; if none
                // matches, the tab stays without an icon, like its blank page.
                for (int j = 0; j < templatePositions.size(); j++) {
                    if (templatePositions.valueAt(j).order == orderPosition) {
                        templatePosition = templatePositions.valueAt(j);
                        break;
                    }
                }

                if (templatePosition != null) {
                    // Position ids with no PhotoPositions entry leave the tab blank, with no icon
                    // and no damage marker.
                    PhotoPositions photoPositions = PhotoPositions.getForPhotoId(templatePosition.position);
                    if (photoPositions == null) {
                        // unknown position, nothing to show
                    } else {
                        // first check if mark is custom
                        boolean isCustom = isLegacy ? templatePosition.isCustom : true;
                        // Legacy templates use the position's own custom flag, while newer
                        // templates treat every position as custom.
                        iconUrl = templatePosition.iconUrl;

                        // generate icon if mark is custom and no icon provided
                        if ((isCustom) && iconUrl.isEmpty()) {
                            // For a custom position without an icon URL, a 52-pixel letter badge
                            // is drawn from its label.
                            missingIcon =
                                    IconGenerator.generate(templatePosition.label, 52, templatePosition.position, templatePosition.label);
                        }

                        // set fallback icon
                        defaultIcon = 0;
                        // defaultIcon is reset before this switch so that a previous tab's
                        // fallback does not carry over. Only templates 7 and 5 have drawables, and
                        // only for these positions; every other case stays 0.
                        switch (photoPositions) {
                            case DRIVER_FRONT:
                                if (templateId == 7) {
                                    defaultIcon = R.drawable.thumb_driver_front;
                                } else if (templateId == 5) {
                                    defaultIcon = R.drawable.thumb_driver_front_five;
                                }

                                break;
                            case FRONT:
                                if (templateId == 7) {
                                    defaultIcon = R.drawable.thumb_driver_frontal;
                                }
                                break;
                            case DRIVER_REAR:
                                if (templateId == 7) {
                                    defaultIcon = R.drawable.thumb_driver_rear;
                                } else if (templateId == 5) {
                                    defaultIcon = R.drawable.thumb_driver_rear_five;
                                }
                                break;
                            case REAR:
                                if (templateId == 7) {
                                    defaultIcon = R.drawable.thumb_rear;
                                }
                                break;
                            case PASS_FRONT:
                                if (templateId == 7) {
                                    defaultIcon = R.drawable.thumb_pass_front;
                                } else if (templateId == 5) {
                                    defaultIcon = R.drawable.thumb_pass_front_five;
                                }
                                break;
                            case PASS_REAR:
                                if (templateId == 7) {
                                    defaultIcon = R.drawable.thumb_pass_rear;
                                } else if (templateId == 5) {
                                    defaultIcon = R.drawable.thumb_pass_rear_five;
                                }
                                break;
                            case DASHBOARD:
                                if (templateId == 7 ||
                                        templateId == 5) {
                                    defaultIcon = R.drawable.thumb_dashboard;
                                }
                                break;
                            default:
                                defaultIcon = 0;
                                break;
                        }

                        // Icon precedence is the generated badge first, then the URL image, then
                        // the bundled drawable. If none applies, the tab stays empty.
                        if (missingIcon != null) {
                            ImageView imageView = tab.getCustomView().findViewById(R.id.tabIconImageView);
                            imageView.setImageBitmap(missingIcon);
                        } else if (!iconUrl.isEmpty()) {
                            ImageView imageView = tab.getCustomView().findViewById(R.id.tabIconImageView);
                            // The fallback drawable serves as both placeholder and error image
                            // while the URL loads.
                            loadThumbUrl(iconUrl, defaultIcon, imageView);
                        } else if (defaultIcon > 0) {
                            ImageView imageView = tab.getCustomView().findViewById(R.id.tabIconImageView);
                            imageView.setImageResource(defaultIcon);
                        }

                        // The damage marker follows the history shown at this tab index.
                        if (viewModel.getPhotoHistory(orderPosition).hasDamage) {
                            view.findViewById(R.id.damageBackgroundView).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.damageBackgroundView).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        tabLayout.addOnTabSelectedListener(this);
        // Reselecting lastTabPosition keeps the user on the same page after a rebuild. It also
        // fires onTabSelected when the tab was not already selected.
        tabLayout.selectTab(tabLayout.getTabAt(lastTabPosition));
    }

    private void loadThumbUrl(String url, @DrawableRes int placeholder, ImageView imageView) {
        RequestCreator requestCreator = Picasso.with(imageView.getContext())
                .load(url);

        // A zero id means there is no fallback drawable, so neither a placeholder nor an error
        // image is set.
        if (placeholder != 0) {
            requestCreator.placeholder(placeholder)
                    .error(placeholder);
        }

        requestCreator.into(imageView);
    }
}

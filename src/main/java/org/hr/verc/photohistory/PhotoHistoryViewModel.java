/*
 * Loads photo histories on an executor and publishes them through sequencesLiveData as a map keyed
 * by sequence. It also keeps the state the photo pages share: the template, the chosen sequence's
 * histories, the positions merged from both, and a fullscreen flag. The template is set only
 * inside the background fetch, so savePlusOtherPositionsTemplates needs that fetch to have
 * finished and currentPhotoHistories to be set. getPhotoHistory in turn needs the merged positions
 * that method builds.
 */
package org.hr.verc.photohistory;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.hr.model.PhotoPositions;
import org.hr.verc.template.Template;
import org.hr.verc.template.TemplatePosition;
import org.hr.verc.template.TemplateRepository;

public class PhotoHistoryViewModel extends ViewModel {
    private final PhotoHistoryRepository photoHistoryRepository;
    private final TemplateRepository templateRepository;
    public Template template;
    private final Executor executor;

    String lastUnitNumber;

    public boolean beforeAfter = false;

    private final MutableLiveData<Map<Integer, List<PhotoHistory>>> _sequencesLiveData = new MutableLiveData<>();
    /**
     * Exposed with the LiveData type, so readers get no setter.
     */
    LiveData<Map<Integer, List<PhotoHistory>>> sequencesLiveData = _sequencesLiveData;

    public List<PhotoHistory> currentPhotoHistories;
    public SparseArrayCompat<TemplatePosition> templatePositionsWithOthers;
    public int caseNumber;

    public MutableLiveData<Boolean> fullscreenLiveData = new MutableLiveData<>();

    public PhotoHistoryViewModel(
            PhotoHistoryRepository photoHistoryRepository,
            TemplateRepository templateRepository,
            Executor executor
    ) {
        this.photoHistoryRepository = photoHistoryRepository;
        this.templateRepository = templateRepository;
        this.executor = executor;
    }

    public void getPhotoHistories(String unitNumber, String licensePlate) {
        // A repeat call for the same non-null unit is ignored; a null unit number always
        // refetches.
        if (unitNumber != null && unitNumber.equals(lastUnitNumber)) {
            return;
        }
        // Recorded before the fetch finishes, so a failed fetch that posts null is not retried for
        // the same unit.
        lastUnitNumber = unitNumber;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                template = templateRepository.getTemplate();
                // postValue is used because this runs on the executor thread; the posted map is
                // null when the request failed.
                _sequencesLiveData.postValue(
                        photoHistoryRepository.getPhotoHistories(licensePlate, unitNumber, template.id)
                );
            }
        });
    }

    public void savePlusOtherPositionsTemplates() {
        templatePositionsWithOthers = new SparseArrayCompat<>();

        int templateSize = template.positions.size();
        for (int i = 0; i < templateSize; i++) {
            TemplatePosition position = template.positions.valueAt(i);
            templatePositionsWithOthers.put(position.position, position);
        }

        // Each history whose photo id has no template position gets a generated entry named from
        // PhotoPositions. Its second argument is the map size before insertion, so with a 10-entry
        // template the added entries get 10, 11 and so on. Duplicate photo ids add only one entry,
        // because the second lookup finds the first.
        for (PhotoHistory photoHistory : currentPhotoHistories) {
            TemplatePosition position = templatePositionsWithOthers.get(photoHistory.photoId);
            if (position == null) {
                PhotoPositions photoPosition = PhotoPositions.getForPhotoId(photoHistory.photoId);
                position = new TemplatePosition(
                        photoHistory.photoId,
                        templatePositionsWithOthers.size(),
                        photoPosition.shortName,
                        false,
                        "",
                        "",
                        "",
                        true
                );
                templatePositionsWithOthers.put(photoHistory.photoId, position);
            }
        }
    }

    /**
     * Maps a pager index to the entry whose order equals it, then to the history with that photo
     * id. No entry with that order, or no history with that id, returns a blank PhotoHistory.
     */
    public PhotoHistory getPhotoHistory(int position) {
        TemplatePosition templatePosition = null;
        // The first entry whose order equals the pager index wins.
        for (int i = 0; i < templatePositionsWithOthers.size(); i++) {
            if (templatePositionsWithOthers.valueAt(i).order == position) {
                templatePosition = templatePositionsWithOthers.valueAt(i);
                break;
            }
        }
        if (templatePosition == null) {
            return new PhotoHistory();
        }
        for (PhotoHistory photoHistory : currentPhotoHistories) {
            if (photoHistory.photoId == templatePosition.position) {
                return photoHistory;
            }
        }
        return new PhotoHistory();
    }

    public void toggleFullscreen(boolean fullscreen) {
        // setValue must be called on the main thread, and the tap and touch listeners that call
        // this run there.
        fullscreenLiveData.setValue(fullscreen);
    }

    public boolean isFullscreen() {
        Boolean fullscreen = fullscreenLiveData.getValue();
        // No value exists until the first toggle, and that state counts as not fullscreen.
        if (fullscreen == null) {
            return false;
        }
        return fullscreenLiveData.getValue();
    }

    public static class Factory implements ViewModelProvider.Factory {
        private final PhotoHistoryRepository photoHistoryRepository;
        private final TemplateRepository templateRepository;
        private final Executor executor;

        public Factory(
                PhotoHistoryRepository photoHistoryRepository,
                TemplateRepository templateRepository,
                Executor executor
        ) {
            this.photoHistoryRepository = photoHistoryRepository;
            this.templateRepository = templateRepository;
            this.executor = executor;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T
        create(@NonNull Class<T> modelClass) {
            // Accepts only classes that this view model can be assigned to, so the unchecked cast
            // below is valid after this check.
            if (!modelClass.isAssignableFrom(PhotoHistoryViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            }
            return (T) new PhotoHistoryViewModel(photoHistoryRepository, templateRepository, executor);
        }
    }
}

/*
 * Holds screen state for templates, cars found by RA number, the identified vehicle and drivers,
 * exposed as read-only LiveData over private mutable fields. Repository reads run on the injected
 * Executor and are published with postValue, so observers receive them on the main thread.
 * Templates and drivers load only once per ViewModel, while car searches run again on every call.
 * Factory supplies the constructor arguments that the default provider can't.
 */
package org.hr.verc;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;
import java.util.concurrent.Executor;

import org.hr.verc.car.Car;
import org.hr.verc.car.CarRepository;
import org.hr.verc.companysettings.CompanySettingsRepository;
import org.hr.verc.driver.Driver;
import org.hr.verc.driver.DriverRepository;
import org.hr.verc.template.Template;
import org.hr.verc.template.TemplateRepository;

public class MainViewModel extends ViewModel {

    private final MutableLiveData<List<Template>> _templatesLiveData = new MutableLiveData<>();
    public final LiveData<List<Template>> templatesLiveData = _templatesLiveData;

    private final TemplateRepository templateRepository;
    private final CarRepository carRepository;
    private final CompanySettingsRepository companySettingsRepository;
    private final DriverRepository driverRepository;
    private final Executor executor;

    /**
     * Plain flags shared with the screens that use this ViewModel; they are not observable.
     */
    boolean takingPhotos = true;
    public boolean isRaScan;
    boolean vehicleIdentification = false;

    private final MutableLiveData<List<Car>> _carsLiveData = new MutableLiveData<>();
    public final LiveData<List<Car>> carsLiveData = _carsLiveData;

    private final MutableLiveData<Car> _vehicleIdentifiedLiveData = new MutableLiveData<>();
    public final LiveData<Car> vehicleIdentifiedLiveData = _vehicleIdentifiedLiveData;

    private final MutableLiveData<List<Driver>> _driverListStateLiveData = new MutableLiveData<>();
    public final LiveData<List<Driver>> driverListStateLiveData = _driverListStateLiveData;

    public MainViewModel(TemplateRepository templateRepository,
                         CarRepository carRepository,
                         CompanySettingsRepository companySettingsRepository,
                         DriverRepository driverRepository,
                         Executor executor) {
        this.templateRepository = templateRepository;
        this.carRepository = carRepository;
        this.companySettingsRepository = companySettingsRepository;
        this.driverRepository = driverRepository;
        this.executor = executor;
    }

    /**
     * Once a value has been posted, later calls return at once, so templates are fetched at most
     * once per ViewModel, apart from calls that arrive before the first post finishes.
     */
    public void getTemplates() {
        if (_templatesLiveData.getValue() != null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                _templatesLiveData.postValue(templateRepository.getTemplates());
            }
        });
    }

    /**
     * Order: a saved position from the repository, then 0 when templates aren't loaded or there is
     * only one, then the first default template. For example, [A, B(default), C] with nothing
     * saved gives 1, and if no template is default the result is -1.
     */
    public int getTemplateMenuPosition() {
        int index = templateRepository.getTemplateMenuPosition();
        if (index != -1) {
            // A saved menu position was found. Returning.
            return index;
        }

        List<Template> templates = templatesLiveData.getValue();
        if (templates == null || templates.size() == 1) {
            return 0;
        }

        for (int i = 0; i < templates.size(); i++) {
            Template templ = templates.get(i);

            if (templ.isDefault) {
                return i;
            }
        }

        return index;
    }

    public void saveTemplate(Template template, int templateMenuPosition) {
        templateRepository.saveTemplate(template, templateMenuPosition);
    }

    /**
     * Each call posts a new list, which replaces the previous search result for observers.
     */
    public void getCarsByRa(final String raNumber, final boolean ignoreCompleted) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                _carsLiveData.postValue(carRepository.getCarsByRa(raNumber, ignoreCompleted));
            }
        });
    }

    public void onVehicleIdentified(Car car) {
        // setValue must be called on the main thread, unlike the postValue calls used by the
        // background loads.
        _vehicleIdentifiedLiveData.setValue(car);
    }

    /**
     * Loads drivers once per ViewModel, using the same guard as getTemplates.
     */
    public void getDriversListState() {
        if (_driverListStateLiveData.getValue() != null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                _driverListStateLiveData.postValue(driverRepository.getDrivers());
            }
        });
    }

    public boolean isUsesDrivers() {
        return companySettingsRepository.isUsesDrivers();
    }

    public void saveSelectedDriverName(String driverName) {
        driverRepository.saveSelectedDriverName(driverName);
    }

    /**
     * Needed because MainViewModel has no no-argument constructor; the provider calls create with
     * the requested class.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final TemplateRepository templateRepository;
        private final CarRepository carRepository;
        private final CompanySettingsRepository companySettingsRepository;
        private final DriverRepository driverRepository;
        private final Executor executor;

        public Factory(TemplateRepository templateRepository, CarRepository carRepository, CompanySettingsRepository companySettingsRepository, DriverRepository driverRepository, Executor executor) {
            this.templateRepository = templateRepository;
            this.carRepository = carRepository;
            this.companySettingsRepository = companySettingsRepository;
            this.driverRepository = driverRepository;
            this.executor = executor;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Only MainViewModel or a supertype of it is accepted; any other class throws.
            if (modelClass.isAssignableFrom(MainViewModel.class)) {
                return (T) new MainViewModel(templateRepository, carRepository, companySettingsRepository, driverRepository, executor);
            }

            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}

/*
 * Retrofit declarations of the account, car, driver, template, history, damage and case calls.
 * WebApiManager.getWebApi builds the implementation with Moshi conversion and an interceptor that
 * sets the Authorization and X-Requested-With headers, so no method here takes an auth parameter.
 * @Query values are appended to the URL, and @Body values are sent as JSON.
 */
package org.hr.webapi;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import org.hr.model.AddCarResponse;
import org.hr.model.Case;
import org.hr.model.CaseRecords;
import org.hr.model.LoginRequest;
import org.hr.model.LoginResponse;
import org.hr.verc.car.CarModel;
import org.hr.verc.companysettings.CompanySettingsModel;
import org.hr.verc.photohistory.PhotoHistoryModel;
import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;
import org.hr.verc.template.TemplateModel;
import org.hr.verc.unsyncedcases.passport.PassportResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The company's web service. WebApiManager adds the "DID" access key header to every call.
 */
public interface WebApi {

    @POST("api/user/login")
    Call<LoginResponse.Success> login(@Body LoginRequest loginRequest);

    /**
     * Returns the raw ResponseBody so the caller decides by status alone and parses the error body
     * itself, as RegistrationActivity does.
     */
    @POST("api/user/register")
    Call<ResponseBody> register(@Body Map<String, String> registration);

    /**
     * Same endpoint as addCarByLicensePlate; the two differ only in which query parameter is sent.
     */
    @POST("api/car/add")
    Call<AddCarResponse.Success> addCarByUnitNumber(@Query("unitNumber") String unitNumber);

    @POST("api/car/add")
    Call<AddCarResponse.Success> addCarByLicensePlate(@Query("licensePlate") String licensePlate);

    @GET("api/car/ra")
    Call<List<CarModel>> getCarsByRa(@Query("raNumber") String raNumber);

    /**
     * Same path as getCarsByRa with an extra ignore query value.
     */
    @GET("api/car/ra")
    Call<List<CarModel>> getCarsByRaWithIgnore(@Query("raNumber") String raNumber, @Query("ignore") int ignore);

    @GET("api/driver/list")
    Call<List<String>> getDrivers();

    @GET("api/company/settings")
    Call<CompanySettingsModel> getCompanySettings();

    @GET("api/template/list")
    Call<List<TemplateModel>> getTemplates();

    @GET("api/case/records")
    Call<CaseRecords> caseRecords();

    @GET("api/case/unit")
    Call<Case> getCaseByUnitNumber(@Query("unitNumber") String unitNumber);

    /**
     * Retrofit leaves out a query parameter whose value is null, so licensePlate or unitNumber may
     * be passed as null to send only the other.
     */
    @GET("api/photo/history")
    Call<List<PhotoHistoryModel>> getPhotoHistories(@Query("licensePlate") String licensePlate,
                                                    @Query("unitNumber") String unitNumber,
                                                    @Query("templateId") int templateId);

    @GET("api/damage/list")
    Call<List<ExistingDamage>> getDamages(@Query("unitNumber") String unitNumber, @Query("templateId") int templateId);

    /**
     * caseNumber is an int query value here, while uploadReturnSignature and SyncWebApi take it as
     * a String path segment.
     */
    @GET("api/case/passport")
    Call<PassportResponse> getPassport(@Query("caseNumber") int caseNumber, @Query("type") String type);

    /**
     * The body is the one-entry map built by ReturnSignatureUploadTask.
     */
    @POST("api/case/{caseNumber}/returnSignature")
    Call<ResponseBody> uploadReturnSignature(@Path("caseNumber") String caseNumber, @Body Map<String, String> signature);
}

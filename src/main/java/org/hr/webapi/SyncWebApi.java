/*
 * Retrofit declarations of the case-sync endpoints. Unlike WebApi, each method takes the
 * Authorization value as a parameter, because the client built by getSyncWebApi only adds
 * X-Requested-With. Four of the five calls address a case by its number in the path.
 */
package org.hr.webapi;

import java.util.List;

import okhttp3.ResponseBody;
import org.hr.verc.unsyncedcases.SyncBody;
import org.hr.verc.unsyncedcases.UploadResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The upload calls of the web service. Each call carries its own "DID" access key header, the one
 * stored with the case.
 */
public interface SyncWebApi {

    @PUT("api/case/{caseNumber}/driver")
    Call<ResponseBody> updateDriverStatus(@Header("Authorization") String auth, @Path("caseNumber") String caseNumber,
                                          @Body SyncBody.UpdateDriverStatus body);

    @PUT("api/case/{caseNumber}/insurance")
    Call<ResponseBody> insure(@Header("Authorization") String auth, @Path("caseNumber") String caseNumber,
                              @Body SyncBody.Insurance body);

    /**
     * The only call here whose answer Moshi parses into a type (UploadResponse); the others return
     * the raw ResponseBody.
     */
    @POST("api/case/{caseNumber}/photos")
    Call<UploadResponse> uploadPhotos(@Header("Authorization") String auth, @Path("caseNumber") String caseNumber,
                                      @Body SyncBody.Upload body);

    /**
     * The one call without a case number; it sends the photo records as a JSON array.
     */
    @POST("api/mobileLog/upload")
    Call<ResponseBody> trackMobileUploadActivity(@Header("Authorization") String auth, @Body List<SyncBody.Photo> photos);

    @PUT("api/case/{caseNumber}/status")
    Call<ResponseBody> updateStatus(@Header("Authorization") String auth, @Path("caseNumber") String caseNumber,
                                    @Body SyncBody.UpdateStatus body);
}

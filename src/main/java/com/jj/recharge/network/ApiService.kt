/*
 * Declares the server calls for Retrofit, which ApiClient turns into an implementation bound to
 * the stored service URL. Every call is a form-encoded POST whose @Field names become the form
 * keys. Each call returns an RxJava Observable that emits the parsed answer. Default arguments
 * read from Prefs are evaluated at each call, so callers that omit them send the current user id,
 * token and device id.
 */
package com.jj.recharge.network

import com.google.gson.JsonElement
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.Domain
import com.jj.recharge.models.Login
import com.jj.recharge.utils.Prefs
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/** The app's API: form posts to the service URL (and one to the BBPS URL), answered in JSON. */
interface ApiService {

    /**
     * Relative path, resolved against the service URL plus the slash ApiClient appends. A stored
     * URL ending in Service.asmx therefore posts to Service.asmx/CheckDomain.
     */
    @FormUrlEncoded
    @POST("CheckDomain")
    fun checkDomain(@Field("Domain") domain: String): Observable<Domain>

    /**
     * Answers with raw JSON instead of a model, so the caller decides how to read it. Without a
     * role, the Role field goes out as an empty string.
     */
    @FormUrlEncoded
    @POST("GetConfiguration")
    fun getConfiguration(
        @Field("DeviceId") deviceId: String = Prefs.getDeviceId(),
        @Field("Role") role: String = ""
    ): Observable<JsonElement>

    /**
     * Answers in the BaseResponse envelope, whose IsAppOut flag AppUtils.handleAppOut acts on.
     */
    @FormUrlEncoded
    @POST("CheckLogin")
    fun checkLogin(@Field("UserName") userName: String, @Field("Token") token: String): Observable<BaseResponse>

    /**
     * Step is sent as a number. The value passed as deviceOrOtp goes out under the DeviceId key.
     */
    @FormUrlEncoded
    @POST("Login")
    fun login(
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("Role") role: String,
        @Field("DeviceId") deviceOrOtp: String,
        @Field("Step") step: Int,
        @Field("Token") token: String
    ): Observable<Login>

    /**
     * Needs no arguments. When nothing is stored, Prefs returns empty strings, so unsigned calls
     * send empty UserId and Token fields.
     */
    @FormUrlEncoded
    @POST("GetOperators")
    fun getOperators(
        @Field("UserId") userId: String = Prefs.getUserId(),
        @Field("Token") token: String = Prefs.getToken()
    ): Observable<BaseResponse>

    /**
     * The value passed as businessName is sent as Operator. Amount is a String, so the caller's
     * text is posted unchanged.
     */
    @FormUrlEncoded
    @POST("Recharge")
    fun recharge(
        @Field("Number") number: String,
        @Field("Amount") amount: String,
        @Field("Operator") businessName: String,
        @Field("OpCode") opcode: String,
        @Field("Type") type: String,
        @Field("UserId") userId: String = Prefs.getUserId(),
        @Field("Token") token: String = Prefs.getToken(),
        @Field("DeviceId") deviceId: String = Prefs.getDeviceId()
    ): Observable<BaseResponse>

    /**
     * Takes no Prefs defaults; the caller supplies every field, the app version included.
     */
    @FormUrlEncoded
    @POST("GetPlans")
    fun getPlans(
        @Field("Operator") operator: String,
        @Field("Zone") zone: String,
        @Field("Type") type: String,
        @Field("Number") number: String,
        @Field("Token") token: String,
        @Field("UserId") userId: String,
        @Field("DeviceId") deviceId: String,
        @Field("AppVersion") appVersion: String
    ): Observable<BaseResponse>

    /**
     * Like getPlans, but the pack type replaces zone, type and number.
     */
    @FormUrlEncoded
    @POST("GetDTHPlans")
    fun getDthPlans(
        @Field("Operator") operator: String,
        @Field("PackType") packType: String,
        @Field("UserId") userId: String,
        @Field("Token") token: String,
        @Field("DeviceId") deviceId: String,
        @Field("AppVersion") appVersion: String
    ): Observable<BaseResponse>

    /**
     * The language code travels as the Language field; status and number are the filters chosen by
     * the caller.
     */
    @FormUrlEncoded
    @POST("RechargeHistory")
    fun rechargeHistory(
        @Field("Status") status: String,
        @Field("Number") number: String,
        @Field("Token") token: String,
        @Field("UserId") userId: String,
        @Field("DeviceId") deviceId: String,
        @Field("Language") languageCode: String
    ): Observable<BaseResponse>

    /**
     * The Int order id is form-encoded as its decimal text.
     */
    @FormUrlEncoded
    @POST("Complain")
    fun complainRecharge(
        @Field("OrderId") orderId: Int,
        @Field("Token") token: String,
        @Field("UserId") userId: String,
        @Field("DeviceId") deviceId: String,
        @Field("Language") languageCode: String
    ): Observable<BaseResponse>

    /**
     * The parameter userType is sent under the Role key, next to the date range.
     */
    @FormUrlEncoded
    @POST("GetLedger")
    fun getLedger(
        @Field("FromDate") fromDate: String,
        @Field("ToDate") toDate: String,
        @Field("UserId") userId: String,
        @Field("Role") userType: String,
        @Field("UserName") userName: String,
        @Field("Token") token: String
    ): Observable<BaseResponse>

    /**
     * Sends the user name and password along with the token and device id.
     */
    @FormUrlEncoded
    @POST("GetCommission")
    fun getCommissions(
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("DeviceId") deviceId: String,
        @Field("Token") token: String
    ): Observable<BaseResponse>

    /**
     * Bank is the only filter; the rest identify the user and device.
     */
    @FormUrlEncoded
    @POST("BankDetails")
    fun bankDetails(
        @Field("Bank") bank: String,
        @Field("UserId") userId: String,
        @Field("Token") token: String,
        @Field("DeviceId") deviceId: String,
        @Field("AppVersion") appVersion: String
    ): Observable<BaseResponse>

    /**
     * Every field is text, so amount and deposit date are posted exactly as the caller formats
     * them.
     */
    @FormUrlEncoded
    @POST("RequestFund")
    fun requestFund(
        @Field("Bank") bank: String,
        @Field("RequestTo") requestTo: String,
        @Field("PaymentMode") paymentMode: String,
        @Field("BankName") bankName: String,
        @Field("BankBranch") bankBranch: String,
        @Field("AccountNo") accountNo: String,
        @Field("Amount") amount: String,
        @Field("DepositDate") depositDate: String,
        @Field("RefNo") refNo: String,
        @Field("Remark") remark: String,
        @Field("UserId") userId: String,
        @Field("Token") token: String,
        @Field("DeviceId") deviceId: String,
        @Field("AppVersion") appVersion: String
    ): Observable<BaseResponse>

    /**
     * Identifies the user by both id and name.
     */
    @FormUrlEncoded
    @POST("FundReport")
    fun getFundReport(
        @Field("UserId") userId: String,
        @Field("UserName") userName: String,
        @Field("Token") token: String,
        @Field("DeviceId") deviceId: String
    ): Observable<BaseResponse>

    /** Served under the BBPS URL. */
    @FormUrlEncoded
    @POST
    fun getBbpsReports(
        @Field("Status") status: String,
        @Field("Number") number: String,
        @Field("UserId") userId: String,
        @Field("Token") token: String,
        @Field("DeviceId") deviceId: String,
        @Field("AppVersion") appVersion: String,
        @Url url: String = Prefs.getBbpsUrl() + "/GetBBPSReport"
    ): Observable<BaseResponse>
}

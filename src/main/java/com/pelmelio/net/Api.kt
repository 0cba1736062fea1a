/*
 * Declares the panel's endpoints as a Retrofit interface. Each suspend function maps to one
 * relative path and returns the raw ApiResponse envelope, which presenters decode with dataAs. The
 * paths have no leading slash, so they resolve beneath the base URL's own path. GET parameters go
 * as query strings, and POST bodies are the request classes, serialised under their field names.
 */
package com.pelmelio.net

import com.pelmelio.mvp.request.ChangePwdRequest
import com.pelmelio.mvp.request.LoginRequest
import com.pelmelio.mvp.request.RegisterRequest
import com.pelmelio.mvp.request.ResetPwdRequest
import com.pelmelio.mvp.request.SendEmailVerifyRequest
import com.pelmelio.mvp.request.TicketAddRequest
import com.pelmelio.mvp.request.TicketCloseRequest
import com.pelmelio.mvp.request.TicketReplyRequest
import com.pelmelio.mvp.request.TransferRequest
import com.pelmelio.mvp.request.UserUpdateRequest
import com.pelmelio.mvp.request.WithdrawRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The panel's API, under /api/v1/. */
interface Api {
    @GET("guest/comm/config") suspend fun config(): ApiResponse
    @POST("passport/auth/login") suspend fun login(@Body body: LoginRequest): ApiResponse
    @POST("passport/auth/register") suspend fun register(@Body body: RegisterRequest): ApiResponse
    @POST("passport/comm/sendEmailVerify") suspend fun sendEmailVerify(@Body body: SendEmailVerifyRequest): ApiResponse
    @POST("passport/auth/forget") suspend fun forget(@Body body: ResetPwdRequest): ApiResponse
    /**
     * BootPresenter calls this and reads only is_login.
     */
    @GET("user/checkLogin") suspend fun checkLogin(): ApiResponse
    @GET("user/info") suspend fun userInfo(): ApiResponse
    @GET("user/comm/config") suspend fun userConfig(): ApiResponse
    @GET("user/notice/fetch") suspend fun notices(): ApiResponse
    @GET("user/order/fetch") suspend fun orders(): ApiResponse
    /**
     * tradeNo becomes the trade_no query parameter.
     */
    @GET("user/order/detail") suspend fun orderDetail(@Query("trade_no") tradeNo: String): ApiResponse
    @GET("user/ticket/fetch") suspend fun tickets(): ApiResponse
    /**
     * Same path as tickets; with the id query, presenters decode the answer as one TicketMsgBean
     * instead of a list.
     */
    @GET("user/ticket/fetch") suspend fun ticket(@Query("id") id: Int): ApiResponse
    @POST("user/ticket/save") suspend fun ticketSave(@Body body: TicketAddRequest): ApiResponse
    @POST("user/ticket/reply") suspend fun ticketReply(@Body body: TicketReplyRequest): ApiResponse
    @POST("user/ticket/close") suspend fun ticketClose(@Body body: TicketCloseRequest): ApiResponse
    @GET("user/stat/getTrafficLog") suspend fun trafficLog(): ApiResponse
    @GET("user/invite/fetch") suspend fun invite(): ApiResponse
    @GET("user/invite/details") suspend fun inviteDetails(): ApiResponse
    /**
     * The body carries transfer_amount in cents.
     */
    @POST("user/transfer") suspend fun transfer(@Body body: TransferRequest): ApiResponse
    @POST("user/ticket/withdraw") suspend fun withdraw(@Body body: WithdrawRequest): ApiResponse
    @POST("user/changePassword") suspend fun changePassword(@Body body: ChangePwdRequest): ApiResponse
    /**
     * Flags left null in UserUpdateRequest are not sent.
     */
    @POST("user/update") suspend fun userUpdate(@Body body: UserUpdateRequest): ApiResponse
    /**
     * Only the android fields of the answer are read, through VersionBean.
     */
    @GET("client/app/getVersion") suspend fun version(): ApiResponse
}

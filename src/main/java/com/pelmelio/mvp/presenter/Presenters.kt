/*
 * Binds each screen's requests to its contract. Every method passes BasePresenter.request a call
 * on the panel API, decodes the answer's data with dataAs into the expected bean, and routes the
 * result to the view's success callback and any failure to its error callback. The view is held as
 * a nullable mView, so callbacks that arrive after detach are dropped. Some methods build the
 * request body from plain values, and some hand back the dialog, email or switch they were given.
 */
package com.pelmelio.mvp.presenter

import android.widget.CompoundButton
import com.pelmelio.app.ENV
import com.pelmelio.base.BasePresenter
import com.pelmelio.mvp.contract.BootContract
import com.pelmelio.mvp.contract.ForgetContract
import com.pelmelio.mvp.contract.InviteContract
import com.pelmelio.mvp.contract.LoginContract
import com.pelmelio.mvp.contract.MainContract
import com.pelmelio.mvp.contract.OrderDetailContract
import com.pelmelio.mvp.contract.OrderListContract
import com.pelmelio.mvp.contract.RegisterContract
import com.pelmelio.mvp.contract.ReleaseRecordContract
import com.pelmelio.mvp.contract.SettingContract
import com.pelmelio.mvp.contract.TicketAddContract
import com.pelmelio.mvp.contract.TicketContract
import com.pelmelio.mvp.contract.TicketMsgContract
import com.pelmelio.mvp.contract.TrafficLogContract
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
import com.pelmelio.mvp.response.CheckLoginBean
import com.pelmelio.mvp.response.CommissionBean
import com.pelmelio.mvp.response.ConfigBean
import com.pelmelio.mvp.response.InviteBean
import com.pelmelio.mvp.response.LoginBean
import com.pelmelio.mvp.response.NoticeBean
import com.pelmelio.mvp.response.OrderBean
import com.pelmelio.mvp.response.TicketBean
import com.pelmelio.mvp.response.TicketMsgBean
import com.pelmelio.mvp.response.TrafficLogBean
import com.pelmelio.mvp.response.UserConfigBean
import com.pelmelio.mvp.response.UserInfoBean
import com.pelmelio.mvp.response.VersionBean
import com.pelmelio.net.Http
import com.pelmelio.net.dataAs
import com.pelmelio.ui.mine.ChangePwdDialog
import com.pelmelio.ui.mine.TransferDialog
import com.pelmelio.ui.mine.WithdrawDialog

/**
 * checkLogin goes through api at the saved base URL, which ConfigHelper reads from the saved
 * control data, so that data must be saved before checkLogin is called.
 */
class BootPresenter(view: BootContract.View) : BasePresenter<BootContract.View>(view) {
    /** Fetches the control YAML from its address (ENV.APP.CONTROL_URL). */
    fun controlData() = request({ Http.text(ENV.APP.CONTROL_URL) }, { mView?.onControlDataError(it) }) {
        // The presenter saves nothing; the text reaches the view exactly as fetched.
        mView?.onControlData(it)
    }

    /**
     * Only is_login from the answer reaches the view.
     */
    fun checkLogin() = request({ api.checkLogin().dataAs<CheckLoginBean>() }, { mView?.onCheckLoginError(it) }) {
        mView?.onCheckLogin(it.is_login)
    }
}

class LoginPresenter(view: LoginContract.View) : BasePresenter<LoginContract.View>(view) {
    fun login(body: LoginRequest) = request({ api.login(body).dataAs<LoginBean>() }, { mView?.onLoginError(it) }) {
        // The email comes from the request body, because LoginBean carries none; a null email
        // becomes an empty string.
        mView?.onLogin(it, body.email ?: "")
    }

    /** A failure leaves the screen as it is. */
    fun config() = request({ api.config().dataAs<ConfigBean>() }, {}) { mView?.onConfig(it) }
}

/**
 * Sends the same verification-email request as RegisterPresenter.send; each reports to its own
 * screen.
 */
class ForgetPresenter(view: ForgetContract.View) : BasePresenter<ForgetContract.View>(view) {
    fun send(body: SendEmailVerifyRequest) =
        request({ api.sendEmailVerify(body).dataAs<Boolean>() }, { mView?.onSendError(it) }) { mView?.onSend(it) }

    /**
     * The reset goes to the panel's forget endpoint, with the email, the new password and the
     * emailed code.
     */
    fun resetPwd(body: ResetPwdRequest) =
        request({ api.forget(body).dataAs<Boolean>() }, { mView?.onResetPwdError(it) }) { mView?.onResetPwd(it) }
}

class RegisterPresenter(view: RegisterContract.View) : BasePresenter<RegisterContract.View>(view) {
    fun send(body: SendEmailVerifyRequest) =
        request({ api.sendEmailVerify(body).dataAs<Boolean>() }, { mView?.onSendError(it) }) { mView?.onSend(it) }

    fun register(body: RegisterRequest) =
        request({ api.register(body).dataAs<LoginBean>() }, { mView?.onRegisterError(it) }) {
            // Like login, the email handed back is the one from the request body.
            mView?.onRegister(it, body.email ?: "")
        }
}

/**
 * The three requests are independent and can end in any order; all their failures go to the one
 * onError.
 */
class MainPresenter(view: MainContract.View) : BasePresenter<MainContract.View>(view) {
    fun userInfo() = request({ api.userInfo().dataAs<UserInfoBean>() }, { mView?.onError(it) }) { mView?.onUserInfo(it) }

    fun userConfig() =
        request({ api.userConfig().dataAs<UserConfigBean>() }, { mView?.onError(it) }) { mView?.onUserConfig(it) }

    fun notices() = request({ api.notices().dataAs<List<NoticeBean>>() }, { mView?.onError(it) }) { mView?.onNotices(it) }
}

class SettingPresenter(view: SettingContract.View) : BasePresenter<SettingContract.View>(view) {
    /**
     * Nothing is compared here; the view gets the panel's android_version and download URL as they
     * are.
     */
    fun version() = request({ api.version().dataAs<VersionBean>() }, { mView?.onVersionError(it) }) { mView?.onVersion(it) }

    /**
     * Builds the body from the two passwords; only the success callback gets the dialog back.
     */
    fun changePwd(old: String, new: String, dialog: ChangePwdDialog) =
        request({ api.changePassword(ChangePwdRequest(old, new)).dataAs<Boolean>() }, { mView?.onChangePwdError(it) }) {
            mView?.onChangePwd(it, dialog)
        }

    /** isChecked is the switch's state before the change: the failure callbacks put it back. */
    fun userUpdate(body: UserUpdateRequest, cb: CompoundButton?, isChecked: Boolean) =
        request({ api.userUpdate(body).dataAs<Boolean>() }, { mView?.onUserUpdateError(it, cb, isChecked) }) {
            // Both outcomes carry cb and isChecked, so a false answer can restore the switch as
            // well as a failure can.
            mView?.onUserUpdate(it, cb, isChecked)
        }
}

class TicketPresenter(view: TicketContract.View) : BasePresenter<TicketContract.View>(view) {
    /**
     * Fetches every ticket; ticketMsg calls the same endpoint with an id to get a single ticket.
     */
    fun ticketList() =
        request({ api.tickets().dataAs<List<TicketBean>>() }, { mView?.onTicketListError(it) }) { mView?.onTicketList(it) }

    /**
     * Wraps the id in a TicketCloseRequest, the body the close endpoint takes.
     */
    fun ticketClose(id: Int) = request({ api.ticketClose(TicketCloseRequest(id)).dataAs<Boolean>() },
        { mView?.onTicketCloseError(it) }) { mView?.onTicketClose(it) }
}

class TicketAddPresenter(view: TicketAddContract.View) : BasePresenter<TicketAddContract.View>(view) {
    fun ticketAdd(body: TicketAddRequest) =
        request({ api.ticketSave(body).dataAs<Boolean>() }, { mView?.onTicketAddError(it) }) { mView?.onTicketAdd(it) }
}

class TicketMsgPresenter(view: TicketMsgContract.View) : BasePresenter<TicketMsgContract.View>(view) {
    /**
     * The ticket that ticketMsg asks for; it stays 0 until setId is called, so setId must come
     * first.
     */
    private var mId = 0

    fun setId(id: Int) {
        mId = id
    }

    fun ticketMsg() =
        request({ api.ticket(mId).dataAs<TicketMsgBean>() }, { mView?.onTicketMsgError(it) }) { mView?.onTicketMsg(it) }

    fun ticketReply(body: TicketReplyRequest) =
        request({ api.ticketReply(body).dataAs<Boolean>() }, { mView?.onTicketReplyError(it) }) { mView?.onTicketReply(it) }
}

class TrafficLogPresenter(view: TrafficLogContract.View) : BasePresenter<TrafficLogContract.View>(view) {
    fun trafficLogList() = request({ api.trafficLog().dataAs<List<TrafficLogBean>>() },
        { mView?.onTrafficLogListError(it) }) { mView?.onTrafficLogList(it) }
}

class OrderListPresenter(view: OrderListContract.View) : BasePresenter<OrderListContract.View>(view) {
    fun orderList() =
        request({ api.orders().dataAs<List<OrderBean>>() }, { mView?.onOrderListError(it) }) { mView?.onOrderList(it) }
}

class OrderDetailPresenter(view: OrderDetailContract.View) : BasePresenter<OrderDetailContract.View>(view) {
    /**
     * tradeNo is sent as the trade_no query parameter.
     */
    fun orderDetail(tradeNo: String) = request({ api.orderDetail(tradeNo).dataAs<OrderBean>() },
        { mView?.onOrderDetailError(it) }) { mView?.onOrderDetail(it) }
}

class ReleaseRecordPresenter(view: ReleaseRecordContract.View) : BasePresenter<ReleaseRecordContract.View>(view) {
    /**
     * Commission records come from the invite details endpoint.
     */
    fun commission() = request({ api.inviteDetails().dataAs<List<CommissionBean>>() },
        { mView?.onCommissionError(it) }) { mView?.onCommission(it) }
}

class InvitePresenter(view: InviteContract.View) : BasePresenter<InviteContract.View>(view) {
    /**
     * Five requests share one onError. The transfer amount goes unchanged into transfer_amount, in
     * cents, so 1050 moves 10.50. Only transfer and withdraw hand their dialog back, and only with
     * an answer.
     */
    fun invite() = request({ api.invite().dataAs<InviteBean>() }, { mView?.onError(it) }) { mView?.onInvite(it) }

    fun userInfo() = request({ api.userInfo().dataAs<UserInfoBean>() }, { mView?.onError(it) }) { mView?.onUserInfo(it) }

    fun userConfig() =
        request({ api.userConfig().dataAs<UserConfigBean>() }, { mView?.onError(it) }) { mView?.onUserConfig(it) }

    /** amount is in cents. */
    fun transfer(amount: Int, dialog: TransferDialog) =
        request({ api.transfer(TransferRequest(amount)).dataAs<Boolean>() }, { mView?.onError(it) }) {
            mView?.onTransfer(it, dialog)
        }

    fun withdraw(method: String, account: String, dialog: WithdrawDialog) =
        request({ api.withdraw(WithdrawRequest(method, account)).dataAs<Boolean>() }, { mView?.onError(it) }) {
            mView?.onWithdraw(it, dialog)
        }
}

/*
 * Declares, for each screen, the callbacks a presenter calls on its view once a request ends:
 * success callbacks take the decoded answer, error callbacks take a RespException. Some callbacks
 * also carry back values the presenter was given, such as an email, a dialog, or a switch and its
 * prior state, so the view can act on what started the request.
 */
package com.pelmelio.mvp.contract

import android.widget.CompoundButton
import com.pelmelio.mvp.response.ConfigBean
import com.pelmelio.mvp.response.CommissionBean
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
import com.pelmelio.net.ApiException.RespException
import com.pelmelio.ui.mine.ChangePwdDialog
import com.pelmelio.ui.mine.TransferDialog
import com.pelmelio.ui.mine.WithdrawDialog

// Each screen's callbacks: a request's answer goes to onX, its failure to onXError.

interface BootContract {
    interface View {
        /**
         * yml is the control YAML text as fetched; it is neither parsed nor saved yet.
         */
        fun onControlData(yml: String?)
        fun onControlDataError(e: RespException)
        /**
         * isLogin is the panel's is_login answer.
         */
        fun onCheckLogin(isLogin: Boolean)
        fun onCheckLoginError(e: RespException)
    }
}

interface LoginContract {
    interface View {
        /**
         * email comes from the login request, not from the answer; it is empty when the request
         * had none.
         */
        fun onLogin(bean: LoginBean, email: String)
        fun onLoginError(e: RespException)
        /**
         * Has no error callback: the presenter drops a failed config request.
         */
        fun onConfig(bean: ConfigBean)
    }
}

interface ForgetContract {
    interface View {
        /**
         * success is the panel's Boolean answer; a false answer still arrives here, not at the
         * error callback.
         */
        fun onSend(success: Boolean)
        fun onSendError(e: RespException)
        fun onResetPwd(success: Boolean)
        fun onResetPwdError(e: RespException)
    }
}

interface RegisterContract {
    interface View {
        fun onSend(success: Boolean)
        fun onSendError(e: RespException)
        /**
         * Gets a LoginBean, as a login does, together with the email from the request.
         */
        fun onRegister(bean: LoginBean, email: String)
        fun onRegisterError(e: RespException)
    }
}

interface MainContract {
    interface View {
        fun onUserInfo(bean: UserInfoBean)
        fun onUserConfig(bean: UserConfigBean)
        fun onNotices(list: List<NoticeBean>)
        /**
         * Shared by all three requests, so the view can't tell which one failed.
         */
        fun onError(e: RespException)
    }
}

interface SettingContract {
    interface View {
        fun onVersion(bean: VersionBean)
        fun onVersionError(e: RespException)
        /**
         * The dialog the change was made from is handed back only with an answer, not on failure.
         */
        fun onChangePwd(success: Boolean, dialog: ChangePwdDialog)
        fun onChangePwdError(e: RespException)
        /**
         * cb and isChecked come back exactly as passed, so the view can restore the switch after a
         * false answer as well as after a failure.
         */
        fun onUserUpdate(success: Boolean, cb: CompoundButton?, isChecked: Boolean)
        fun onUserUpdateError(e: RespException, cb: CompoundButton?, isChecked: Boolean)
    }
}

interface TicketContract {
    interface View {
        fun onTicketList(list: List<TicketBean>)
        fun onTicketListError(e: RespException)
        /**
         * The view gets only the Boolean answer, not which ticket was closed.
         */
        fun onTicketClose(success: Boolean)
        fun onTicketCloseError(e: RespException)
    }
}

interface TicketAddContract {
    interface View {
        fun onTicketAdd(success: Boolean)
        fun onTicketAddError(e: RespException)
    }
}

interface TicketMsgContract {
    interface View {
        /**
         * The whole ticket, including its list of messages.
         */
        fun onTicketMsg(bean: TicketMsgBean)
        fun onTicketMsgError(e: RespException)
        /**
         * The view gets only the Boolean answer; it would need another ticketMsg call to show the
         * new reply.
         */
        fun onTicketReply(success: Boolean)
        fun onTicketReplyError(e: RespException)
    }
}

interface TrafficLogContract {
    interface View {
        fun onTrafficLogList(list: List<TrafficLogBean>)
        fun onTrafficLogListError(e: RespException)
    }
}

interface OrderListContract {
    interface View {
        fun onOrderList(list: List<OrderBean>)
        fun onOrderListError(e: RespException)
    }
}

interface OrderDetailContract {
    interface View {
        fun onOrderDetail(bean: OrderBean)
        fun onOrderDetailError(e: RespException)
    }
}

interface ReleaseRecordContract {
    interface View {
        /**
         * The list comes from the invite details request.
         */
        fun onCommission(list: List<CommissionBean>)
        fun onCommissionError(e: RespException)
    }
}

interface InviteContract {
    interface View {
        fun onInvite(bean: InviteBean)
        fun onUserInfo(bean: UserInfoBean)
        fun onUserConfig(bean: UserConfigBean)
        /**
         * As with onWithdraw, the dialog comes back only on success, since failures all go to
         * onError.
         */
        fun onTransfer(success: Boolean, dialog: TransferDialog)
        fun onWithdraw(success: Boolean, dialog: WithdrawDialog)
        /**
         * Shared by all five requests of the invite screen.
         */
        fun onError(e: RespException)
    }
}

/*
 * Request bodies posted to the panel, with fields named as the panel reads them. Screens fill in
 * the mutable ones before the presenter sends them; the rest are built by presenters from plain
 * values.
 */
package com.pelmelio.mvp.request

// The bodies the panel takes, under its own field names.

class LoginRequest {
    var email: String? = null
    var password: String? = null
}

class RegisterRequest {
    var email: String? = null
    var password: String? = null
    var email_code: String? = null
}

class SendEmailVerifyRequest {
    var email: String? = null
}

class ResetPwdRequest {
    var email: String? = null
    var password: String? = null
    var email_code: String? = null
}

class TicketAddRequest {
    var subject: String? = null
    var message: String? = null
}

class TicketReplyRequest {
    /**
     * Defaults to 0, so the caller must set the ticket's id before replying.
     */
    var id: Int = 0
    var message: String? = null
}

class TicketCloseRequest(val id: Int)

/** The amount is in cents. */
class TransferRequest(val transfer_amount: Int)

class WithdrawRequest(val withdraw_method: String, val withdraw_account: String)

class ChangePwdRequest(val old_password: String, val new_password: String)

/** A flag left null is not sent, and the panel keeps it. */
class UserUpdateRequest {
    /**
     * Ints rather than Booleans, the same type as remind_expire and remind_traffic in
     * UserInfoBean.
     */
    var remind_expire: Int? = null
    var remind_traffic: Int? = null
}

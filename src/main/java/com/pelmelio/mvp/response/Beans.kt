/*
 * Holds the decoded answers: ControlBean comes from the boot YAML, the rest from the data of the
 * panel's API answers. Nearly every field is nullable, so screens must allow for values the panel
 * leaves out; the only non-null ones are id, is_login and is_me.
 */
package com.pelmelio.mvp.response

// The panel's answers, under its own field names; times are in seconds, amounts in cents.

/** The control YAML fetched at boot. */
class ControlBean(
    val license: String?,
    val baseUrl: String?,
    val crispId: String?,
    val versionUpdateJump: Boolean?,
    val versionUpdateForce: Boolean?,
    val agreements: Agreements?
) {
    class Agreements(
        val show: Boolean?,
        val title: String?,
        val content: String?,
        val serviceLink: String?,
        val privacyLink: String?
    )
}

/**
 * Answered by the guest config endpoint; ConfigHelper.saveAppUrl takes a String? like app_url.
 */
class ConfigBean(val app_description: String?, val app_url: String?)

class LoginBean(val token: String?, val auth_data: String?, val is_admin: Int?)

class CheckLoginBean(val is_login: Boolean)

/**
 * balance and commission_balance are in cents, so toPriceShow turns 1234 into "12.34".
 */
class UserInfoBean(
    val email: String?,
    val balance: Int?,
    val commission_balance: Int?,
    val remind_expire: Int?,
    val remind_traffic: Int?
)

class UserConfigBean(
    val currency: String?,
    val currency_symbol: String?,
    val withdraw_methods: List<String>?,
    val telegram_discuss_link: String?
)

class NoticeBean(val title: String?, val content: String?, val created_at: Long?)

/**
 * total_amount is in cents; status and the plan arrive as the panel sends them.
 */
class OrderBean(
    val trade_no: String?,
    val total_amount: Int?,
    val status: Int?,
    val created_at: Long?,
    val plan: Plan?
) {
    class Plan(val name: String?)
}

/**
 * id is what ticketClose and setId take.
 */
class TicketBean(val id: Int, val subject: String?, val status: Int?, val reply_status: Int?, val created_at: Long?)

class TicketMsgBean(val subject: String?, val status: Int?, val message: List<MessageBean>?) {
    class MessageBean(val is_me: Boolean, val message: String?, val created_at: Long?)
}

class TrafficLogBean(val record_at: Long?, val u: Long?, val d: Long?)

class InviteBean(val codes: List<CodesBean>?) {
    class CodesBean(val code: String?, val created_at: Long?)
}

class CommissionBean(val get_amount: Int?, val created_at: Long?)

/**
 * android_version is the string compareVersion takes to decide whether the panel's version is
 * newer than the installed one.
 */
class VersionBean(val android_version: String?, val android_download_url: String?)

// Stand-in for the subscription panel's server and the control file's host: a small HTTP server
// on 127.0.0.1 whose state is loaded from a seed JSON and kept in memory. Every answer is computed
// from that state. Start: PanelServer.main(port, seed.json); tests start it in-process.
package com.pelmelio.panel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class User(val id: Int, val email: String, var password: String, var balance: Int, var commission_balance: Int,
           var remind_expire: Int, var remind_traffic: Int)
class Message(val user_id: Int, val message: String, val created_at: Long)
class Ticket(val id: Int, val user_id: Int, val subject: String, var status: Int, var reply_status: Int,
             val created_at: Long, val messages: MutableList<Message>)
class Order(val user_id: Int, val trade_no: String, val plan_id: Int, val total_amount: Int, val status: Int, val created_at: Long)
class Plan(val id: Int, val name: String)
class Notice(val title: String, val content: String, val created_at: Long)
class Traffic(val user_id: Int, val record_at: Long, val u: Long, val d: Long)
class Commission(val user_id: Int, val get_amount: Int, val created_at: Long)
class Code(val user_id: Int, val code: String, val created_at: Long)

class State(
    val license: String, var versionUpdateJump: Boolean, var versionUpdateForce: Boolean, val agreements: Map<String, Any?>,
    val app_description: String, val app_url: String, val currency: String, val currency_symbol: String,
    val withdraw_methods: List<String>, val telegram_discuss_link: String, var android_version: String,
    val android_download_url: String, val users: MutableList<User>, val plans: List<Plan>, val orders: List<Order>,
    val notices: List<Notice>, val tickets: MutableList<Ticket>, val traffic: List<Traffic>,
    val commissions: List<Commission>, val codes: List<Code>
)

/** A refusal: HTTP status, the panel's message, and the fields' errors. */
class Refusal(val status: Int, message: String, val errors: Map<String, List<String>>? = null) : Exception(message)

class PanelServer(seed: File) {
    private val gson = Gson()
    val state: State = gson.fromJson(seed.readText(), State::class.java)
    private val sessions = mutableMapOf<String, Int>()
    /** The verification codes "mailed" by sendEmailVerify, by address (also printed to the log). */
    val mailedCodes = mutableMapOf<String, String>()
    private val server = HttpServer.create()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): PanelServer {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The control file that the app fetches at boot; its baseUrl points at this server. */
    fun controlYaml(): String = Yaml().dump(
        linkedMapOf(
            "license" to state.license, "baseUrl" to url, "crispId" to "",
            "versionUpdateJump" to state.versionUpdateJump, "versionUpdateForce" to state.versionUpdateForce,
            "agreements" to state.agreements
        )
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery?.split("&")?.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: mapOf()
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
        val (status, answer) = try {
            if (path == "/control.yaml") 200 to controlYaml()
            else 200 to gson.toJson(mapOf("data" to route(exchange.requestMethod, path.removePrefix("/api/v1/"), query, body,
                sessions[exchange.requestHeaders.getFirst("Authorization")])))
        } catch (e: Refusal) {
            e.status to gson.toJson(mapOf("message" to e.message, "errors" to e.errors))
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (path.endsWith(".yaml")) "text/yaml" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun JsonObject.int(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asInt

    private fun now() = System.currentTimeMillis() / 1000

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal(422, "邮箱格式不正确", mapOf("email" to listOf("邮箱格式不正确")))
    }

    private fun checkPassword(password: String, field: String = "password") {
        if (password.length < 8) throw Refusal(422, "密码必须大于8个字符", mapOf(field to listOf("密码必须大于8个字符")))
    }

    private fun checkCode(email: String, code: String) {
        if (code.isEmpty() || mailedCodes[email] != code) throw Refusal(400, "邮箱验证码有误")
        mailedCodes.remove(email)
    }

    private fun login(user: User): Map<String, Any> {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions["Bearer $token"] = user.id
        return mapOf("token" to token, "auth_data" to "Bearer $token", "is_admin" to 0)
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JsonObject, userId: Int?): Any? {
        when ("$method $path") {
            "GET guest/comm/config" -> return mapOf("app_description" to state.app_description, "app_url" to state.app_url)
            "GET client/app/getVersion" ->
                return mapOf("android_version" to state.android_version, "android_download_url" to state.android_download_url)
            "GET user/checkLogin" -> return mapOf("is_login" to (userId != null))
            "POST passport/comm/sendEmailVerify" -> {
                val email = body.str("email")
                checkEmail(email)
                val code = (100000..999999).random().toString()
                mailedCodes[email] = code
                println("[panel] mail to $email: verification code $code")
                return true
            }
            "POST passport/auth/login" -> {
                val email = body.str("email")
                checkEmail(email)
                if (body.str("password").isEmpty()) throw Refusal(422, "密码不能为空", mapOf("password" to listOf("密码不能为空")))
                val user = state.users.find { it.email == email && it.password == body.str("password") }
                    ?: throw Refusal(400, "邮箱或密码错误")
                return login(user)
            }
            "POST passport/auth/register" -> {
                val email = body.str("email")
                checkEmail(email)
                if (state.users.any { it.email == email }) throw Refusal(422, "邮箱已在系统中存在", mapOf("email" to listOf("邮箱已在系统中存在")))
                checkPassword(body.str("password"))
                checkCode(email, body.str("email_code"))
                val user = User((state.users.maxOfOrNull { it.id } ?: 0) + 1, email, body.str("password"), 0, 0, 1, 1)
                state.users.add(user)
                return login(user)
            }
            "POST passport/auth/forget" -> {
                val email = body.str("email")
                checkEmail(email)
                checkPassword(body.str("password"))
                val user = state.users.find { it.email == email } ?: throw Refusal(400, "该邮箱不存在系统中")
                checkCode(email, body.str("email_code"))
                user.password = body.str("password")
                return true
            }
        }
        val user = state.users.find { it.id == userId } ?: throw Refusal(403, "未登录或登陆已过期")
        when ("$method $path") {
            "GET user/info" -> return mapOf(
                "email" to user.email, "balance" to user.balance, "commission_balance" to user.commission_balance,
                "remind_expire" to user.remind_expire, "remind_traffic" to user.remind_traffic
            )
            "GET user/comm/config" -> return mapOf(
                "currency" to state.currency, "currency_symbol" to state.currency_symbol,
                "withdraw_methods" to state.withdraw_methods, "telegram_discuss_link" to state.telegram_discuss_link
            )
            "GET user/notice/fetch" -> return state.notices.sortedByDescending { it.created_at }
            "GET user/order/fetch" -> return state.orders.filter { it.user_id == user.id }.sortedByDescending { it.created_at }.map(::order)
            "GET user/order/detail" ->
                return order(state.orders.find { it.user_id == user.id && it.trade_no == query["trade_no"] } ?: throw Refusal(400, "订单不存在"))
            "GET user/ticket/fetch" -> {
                val id = query["id"] ?: return state.tickets.filter { it.user_id == user.id }.sortedByDescending { it.created_at }
                    .map { mapOf("id" to it.id, "subject" to it.subject, "status" to it.status, "reply_status" to it.reply_status, "created_at" to it.created_at) }
                val ticket = ticket(user, id.toIntOrNull())
                return mapOf("subject" to ticket.subject, "status" to ticket.status, "message" to ticket.messages.map {
                    mapOf("is_me" to (it.user_id == user.id), "message" to it.message, "created_at" to it.created_at)
                })
            }
            "POST user/ticket/save" -> {
                if (body.str("subject").isBlank() || body.str("message").isBlank()) throw Refusal(422, "主题和内容不能为空")
                openTicket(user, body.str("subject"), body.str("message"))
                return true
            }
            "POST user/ticket/reply" -> {
                val ticket = ticket(user, body.int("id"))
                if (ticket.status != 0) throw Refusal(400, "工单已关闭")
                if (body.str("message").isBlank()) throw Refusal(422, "消息不能为空")
                ticket.messages.add(Message(user.id, body.str("message"), now()))
                ticket.reply_status = 1
                return true
            }
            "POST user/ticket/close" -> {
                ticket(user, body.int("id")).status = 1
                return true
            }
            "GET user/stat/getTrafficLog" -> return state.traffic.filter { it.user_id == user.id }.sortedByDescending { it.record_at }
            "GET user/invite/fetch" -> return mapOf(
                "codes" to state.codes.filter { it.user_id == user.id },
                "stat" to listOf(0, state.commissions.filter { it.user_id == user.id }.sumOf { it.get_amount }, user.commission_balance)
            )
            "GET user/invite/details" -> return state.commissions.filter { it.user_id == user.id }.sortedByDescending { it.created_at }
            "POST user/transfer" -> {
                val amount = body.int("transfer_amount") ?: 0
                if (amount <= 0) throw Refusal(422, "划转金额不正确")
                if (amount > user.commission_balance) throw Refusal(400, "推广佣金余额不足")
                user.commission_balance -= amount
                user.balance += amount
                return true
            }
            "POST user/ticket/withdraw" -> {
                val way = body.str("withdraw_method")
                if (way !in state.withdraw_methods) throw Refusal(400, "不支持的提现方式")
                if (body.str("withdraw_account").isBlank()) throw Refusal(422, "提现账号不能为空")
                openTicket(user, "[提现申请] 本工单由系统发出", "提现方式：$way\n提现账号：${body.str("withdraw_account")}")
                return true
            }
            "POST user/changePassword" -> {
                if (body.str("old_password") != user.password) throw Refusal(400, "旧密码有误", mapOf("old_password" to listOf("旧密码有误")))
                checkPassword(body.str("new_password"), "new_password")
                user.password = body.str("new_password")
                return true
            }
            "POST user/update" -> {
                val flags = listOf("remind_expire", "remind_traffic").associateWith { body.int(it) }
                if (flags.values.any { it != null && it !in 0..1 }) throw Refusal(422, "参数错误")
                flags["remind_expire"]?.let { user.remind_expire = it }
                flags["remind_traffic"]?.let { user.remind_traffic = it }
                return true
            }
        }
        throw Refusal(404, "接口不存在")
    }

    private fun order(order: Order) = mapOf(
        "trade_no" to order.trade_no, "total_amount" to order.total_amount, "status" to order.status,
        "created_at" to order.created_at, "plan" to mapOf("name" to state.plans.find { it.id == order.plan_id }?.name)
    )

    private fun ticket(user: User, id: Int?) = state.tickets.find { it.id == id && it.user_id == user.id } ?: throw Refusal(400, "工单不存在")

    private fun openTicket(user: User, subject: String, message: String) {
        val id = (state.tickets.maxOfOrNull { it.id } ?: 0) + 1
        state.tickets.add(Ticket(id, user.id, subject, 0, 1, now(), mutableListOf(Message(user.id, message, now()))))
    }

    companion object {
        /** args: port (0 picks a free one) and the seed file. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PanelServer(File(args.getOrElse(1) { "stubs/panel/seed.json" })).start(args.getOrElse(0) { "0" }.toInt())
            println("[panel] serving ${server.url} (control file: ${server.url}/control.yaml)")
        }
    }
}

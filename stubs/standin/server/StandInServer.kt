// Stands in for the app's HTTP server (Constant.baseUrl, a host that does not exist here): every endpoint
// of the app's Retrofit interfaces, answered from in-memory state seeded from seed.json beside this file,
// on the JDK's com.sun.net.httpserver on loopback. Back-office functions for tests are plain methods here.
package standin.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors

class Goods(val id: String, val categoryId: String, val name: String, val price: BigDecimal, val totalStage: Int,
            val specs: String, val image: String, val images: List<String>, val detail: String)

class Address(val id: String, var name: String, var mobile: String, var province: String, var city: String,
              var district: String, var address: String, var isDefault: Boolean)

class Message(val id: Int, val title: String, val content: String, val time: Long, var read: Boolean = false)

class Income(val amount: BigDecimal, val kind: String, val time: Long)

class Withdrawal(val money: BigDecimal, val received: BigDecimal, val type: String, val time: Long, var status: String = "0")

class Stage(val num: Int, val start: Long, var end: Long, val amount: BigDecimal) {
    var overdue: BigDecimal = BigDecimal.ZERO
    var paid: BigDecimal = BigDecimal.ZERO
    var status = "0" // 0 unpaid, 1 overdue, 2 overdue then paid, 3 paid
    var wasOverdue = false
    val totalPay get() = amount + overdue
    val unpaid get() = totalPay - paid
}

class Repayment(val id: Int, val order: Order, val stageNum: String, val amount: BigDecimal)

class Payment(val fundsNum: String, val order: Order, val type: String, val amount: BigDecimal, val advance: Boolean, var paid: Boolean = false)

class Order(val id: String, val num: String, val user: User, val goods: List<Goods>, val address: Address,
            val remark: String, val created: Long, val dateStage: Int, val overdueRate: String) {
    var status = "0"
    var agentId: Int? = null
    var deliverAt: Long? = null
    var receivedAt: Long? = null
    var expressNum: String? = null
    val total: BigDecimal = goods.map { it.price }.total()
    val totalStage: Int = goods.maxOf { it.totalStage }
    val perStage: BigDecimal = total.divide(BigDecimal(totalStage), 2, java.math.RoundingMode.HALF_UP)
    val stages = mutableListOf<Stage>()
    val paidStages get() = stages.count { it.status == "2" || it.status == "3" }
}

class User(val id: Int, var mobile: String?, val created: Long) {
    var token: String? = null
    var password: String? = null
    var nickname = "用户" + (mobile?.takeLast(4) ?: id.toString())
    var avatar: String? = null
    var openid: String? = null
    var firstLoginSetPass = true
    var firstInvite: String? = null
    var pid: Int? = null
    val agents = mutableListOf<Int>()            // my agents (superiors), ids of agent users
    val cart = mutableListOf<String>()           // goods ids
    val likes = linkedSetOf<String>()            // goods ids
    val addresses = mutableListOf<Address>()
    val messages = mutableListOf<Message>()
    // real-name and credit data
    var realName: String? = null
    var idcardNum: String? = null
    var bankCard: String? = null
    var authStatus = 0                           // 0 none, 1 bank auth passed, 2 face verified
    val certifyIds = mutableSetOf<String>()
    var creditInfo = 0
    var homeAddress = ""
    var workplace = ""
    val images = mutableMapOf<String, List<String>>()
    var importantContacts = listOf<Map<String, String>>()
    var phoneBook = listOf<Map<String, String>>()
    // agent
    var agentStatus = "4"                        // 1 agent, 2 checking, 3 refused, 4 not applied
    var agentRemark: String? = null
    var applyCode: String? = null
    var inviteCode: String? = null
    var level = "0"
    var parentAgent: Int? = null
    var balance: BigDecimal = BigDecimal.ZERO
    val incomes = mutableListOf<Income>()
    val withdrawals = mutableListOf<Withdrawal>()
    var alipayName: String? = null
    var alipayAccount: String? = null
    var bankName: String? = null
    var bankSub: String? = null
    var bankNum: String? = null
    var bankHolder: String? = null
}

class SmsCode(val scene: String, val code: String, val ticket: String, val time: Long)

class StandInServer private constructor(private val http: HttpServer) {

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    internal val seed: JsonObject = JsonParser.parseReader(
        StandInServer::class.java.getResourceAsStream("/standin/server/seed.json")!!.reader(Charsets.UTF_8)).asJsonObject
    internal val settings: JsonObject = seed.getAsJsonObject("settings")
    internal val goods: List<Goods> = seed.getAsJsonArray("goods").map { it.asJsonObject }.map { g ->
        Goods(g["id"].asString, g["category_id"].asString, g["name"].asString, dec(g["price"].asString), g["total_stage"].asInt,
            g["specs"].asString, g["image"].asString, g["images"].asJsonArray.map { it.asString }, g["detail"].asString)
    }
    internal val users = mutableListOf<User>()
    internal val orders = mutableListOf<Order>()
    internal val repayments = mutableListOf<Repayment>()
    internal val payments = mutableListOf<Payment>()
    internal val uploads = mutableMapOf<String, ByteArray>()
    internal val sms = mutableMapOf<String, MutableList<SmsCode>>()
    internal var version: Map<String, String?> = seed.getAsJsonObject("version").entrySet().associate { it.key to it.value.asString }
    /** What the identity service answers for a face check's result (a test may set false). */
    var facePasses = true
    private var seq = 1000
    internal fun nextId() = ++seq

    private val table = routes()

    init {
        seed.getAsJsonArray("agents").map { it.asJsonObject }.forEach { a ->
            newUser(a["mobile"].asString).apply {
                nickname = a["nickname"].asString
                password = a["password"].asString
                firstLoginSetPass = false
                firstInvite = a["invite_code"].asString
                agentStatus = "1"
                inviteCode = a["invite_code"].asString
                level = a["level"].asString
            }
        }
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Throwable) {
                e.printStackTrace()
                runCatching { ex.send(500, ByteArray(0), "text/plain") }
            } finally {
                ex.close()
            }
        }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        http.start()
    }

    private fun handle(ex: com.sun.net.httpserver.HttpExchange) {
        val path = ex.requestURI.rawPath
        if (ex.requestMethod == "GET") staticFile(path)?.let { (bytes, type) -> return ex.send(200, bytes, type) }
        val route = table["${ex.requestMethod} $path"] ?: return ex.send(404, "no route $path".toByteArray(), "text/plain")
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val params = parseQuery(ex.requestURI.rawQuery).toMutableMap()
        var files = emptyList<Part>()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> params.putAll(parseQuery(String(body, Charsets.UTF_8)))
            type.startsWith("multipart/") -> parseMultipart(body, type).let { params.putAll(it.first); files = it.second }
            type.startsWith("application/json") && body.isNotEmpty() ->
                JsonParser.parseString(String(body, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                    ?.forEach { (k, v) -> params[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        }
        val call = Call(this, params, files, ex.requestHeaders.getFirst("token"))
        synchronized(this) {
            try {
                val data = route(call)
                ex.sendJson(200, "操作成功", data)
            } catch (e: Biz) {
                ex.sendJson(e.code, e.message ?: "", null)
            }
        }
    }

    /** Seed images (/img/x), uploads (/files/x), web pages (/web/x), contracts (/contract/ID.pdf). */
    private fun staticFile(path: String): Pair<ByteArray, String>? = synchronized(this) {
        when {
            path.startsWith("/img/") -> StandInServer::class.java.getResourceAsStream("/standin/server/" + path.removePrefix("/img/"))
                ?.use { it.readBytes() }?.let { it to "image/png" }
            path.startsWith("/files/") -> uploads[path.removePrefix("/files/")]?.let { it to imageType(it) }
            path.startsWith("/web/") -> seed.getAsJsonObject("pages")[path.removePrefix("/web/")]?.asString
                ?.let { "<html><head><meta charset=\"utf-8\"></head><body>$it</body></html>".toByteArray() to "text/html; charset=utf-8" }
            path.startsWith("/contract/") -> orders.find { "/contract/${it.id}.pdf" == path }?.let { o ->
                pdf(listOf("Instalment sale contract", "Order: ${o.num}", "Total: ${o.total.s2()}", "Stages: ${o.totalStage} x ${o.perStage.s2()}",
                    "Every ${o.dateStage} days")) to "application/pdf"
            }
            else -> null
        }
    }

    fun stop() = http.stop(0)

    /** Absolute URL for a path this server serves. */
    internal fun url(p: String?): String? = p?.let { if (it.startsWith("http")) it else baseUrl + it }

    internal fun userOf(token: String?): User? = if (token.isNullOrBlank()) null else users.find { it.token == token }
    internal fun byMobile(mobile: String?) = users.find { it.mobile != null && it.mobile == mobile }
    internal fun byId(id: Int?) = users.find { it.id == id }
    internal fun agentByCode(code: String?) = users.find { it.agentStatus == "1" && it.inviteCode != null && it.inviteCode.equals(code?.trim(), true) }

    internal fun newUser(mobile: String?): User = User(nextId(), mobile, System.currentTimeMillis()).also {
        it.avatar = settings["default_avatar"].asString
        users.add(it)
        message(it, "欢迎加入", "欢迎使用珠宝分期商城，祝您购物愉快。")
    }

    internal fun message(u: User, title: String, content: String) {
        u.messages.add(0, Message(nextId(), title, content, System.currentTimeMillis()))
    }

    internal fun login(u: User): User = u.apply { token = UUID.randomUUID().toString().replace("-", "") }

    // SMS codes: one per mobile and scene; the code is printed since no SMS goes out.
    internal fun issueCode(mobile: String, scene: String): SmsCode {
        val c = SmsCode(scene.trim(), (100000..999999).random().toString(), UUID.randomUUID().toString(), System.currentTimeMillis())
        sms.getOrPut(mobile) { mutableListOf() }.apply { removeAll { it.scene == c.scene }; add(c) }
        println("[standin] SMS code for $mobile (${c.scene}): ${c.code}")
        return c
    }

    internal fun checkCode(mobile: String, scene: String, code: String?, ticket: String?, spend: Boolean = true) {
        val list = sms[mobile].orEmpty()
        val c = list.find { it.scene == scene } ?: fail("请先获取验证码")
        if (System.currentTimeMillis() - c.time > 10 * 60 * 1000) fail("验证码已过期")
        if (c.code != code?.trim() || c.ticket != ticket) fail("验证码错误")
        if (spend) sms[mobile]?.remove(c)
    }

    // Order state derived on read: an unconfirmed order closes once its close time has passed.
    internal fun closeTime(o: Order) = o.created + settings["close_hours"].asLong * 3600 * 1000
    internal fun refresh(o: Order): Order = o.apply { if (status == "0" && System.currentTimeMillis() > closeTime(this)) status = "6" }

    internal fun settle(p: Payment) {
        val o = p.order
        if (p.advance) {
            val open = o.stages.filter { it.unpaid.signum() > 0 }
            open.forEach { it.paid = it.totalPay; it.status = if (it.wasOverdue) "2" else "3" }
            if (open.isNotEmpty()) repayments.add(Repayment(nextId(), o, "${open.first().num}-${open.last().num}", p.amount))
            o.status = "11"
        } else {
            var left = p.amount
            for (s in o.stages) {
                if (left.signum() <= 0) break
                if (s.unpaid.signum() <= 0) continue
                val pay = left.min(s.unpaid)
                s.paid += pay
                left -= pay
                if (s.unpaid.signum() == 0) s.status = if (s.wasOverdue) "2" else "3"
                repayments.add(Repayment(nextId(), o, s.num.toString(), pay))
            }
            o.status = when {
                o.stages.all { it.unpaid.signum() == 0 } -> "12"
                o.stages.any { it.status == "1" } -> "8"
                else -> "7"
            }
        }
        p.paid = true
        message(o.user, "还款成功", "订单${o.num}还款${p.amount.s2()}元已到账。")
    }

    // ---- back office (for tests; the app never calls these) ----

    /** The last SMS code issued to [mobile], any scene. */
    fun lastCode(mobile: String): String? = synchronized(this) { sms[mobile]?.maxByOrNull { it.time }?.code }

    fun user(mobile: String): User? = synchronized(this) { byMobile(mobile) }

    fun ordersOf(mobile: String): List<Order> = synchronized(this) { orders.filter { it.user.mobile == mobile }.map { refresh(it) } }

    fun order(id: String): Order? = synchronized(this) { orders.find { it.id == id }?.let { refresh(it) } }

    /** Audit passed: under audit -> to ship. */
    fun approveOrder(id: String) = synchronized(this) {
        val o = order(id)!!
        check(o.status == "1") { "order $id is not under audit" }
        o.status = "4"
        message(o.user, "订单审核通过", "订单${o.num}已审核通过，等待发货。")
    }

    /** Audit refused: under audit -> audit failed. */
    fun refuseOrder(id: String) = synchronized(this) {
        val o = order(id)!!
        check(o.status == "1") { "order $id is not under audit" }
        o.status = "3"
        message(o.user, "订单审核未通过", "订单${o.num}审核未通过。")
    }

    /** Shipped: to ship -> to receive. */
    fun shipOrder(id: String, expressNum: String = "SF" + (1000000000L..9999999999L).random()) = synchronized(this) {
        val o = order(id)!!
        check(o.status == "4") { "order $id is not waiting for shipment" }
        o.status = "5"
        o.deliverAt = System.currentTimeMillis()
        o.expressNum = expressNum
        message(o.user, "订单已发货", "订单${o.num}已发货，快递单号$expressNum。")
    }

    /** Makes stage [stageNum] of an order in repayment due today. */
    fun markStageDue(id: String, stageNum: Int) = synchronized(this) {
        val s = order(id)!!.stages.first { it.num == stageNum }
        s.end = System.currentTimeMillis()
    }

    /** Marks stage [stageNum] overdue by [days] days: the late fee is amount x overdue rate % x days. */
    fun markStageOverdue(id: String, stageNum: Int, days: Int = 1) = synchronized(this) {
        val o = order(id)!!
        val s = o.stages.first { it.num == stageNum }
        check(s.unpaid.signum() > 0) { "stage $stageNum is paid" }
        s.end = System.currentTimeMillis() - days * DAY
        s.overdue = (s.amount * dec(o.overdueRate) * BigDecimal(days)).divide(BigDecimal(100)).r2()
        s.status = "1"
        s.wasOverdue = true
        o.status = "8"
        message(o.user, "账单逾期提醒", "订单${o.num}第${stageNum}期已逾期，请尽快还款。")
    }

    /** Pending payments (Alipay/WeChat ones stay pending; offline ones wait for [confirmOfflinePayment]). */
    fun pendingPayments(): List<Payment> = synchronized(this) { payments.filter { !it.paid } }

    /** The back office has received an offline payment: it is applied to the order's stages. */
    fun confirmOfflinePayment(fundsNum: String) = synchronized(this) {
        val p = payments.first { it.fundsNum == fundsNum }
        check(p.type == "3" && !p.paid) { "payment $fundsNum is not a pending offline payment" }
        settle(p)
    }

    /** Agent application approved: the user becomes an agent with an invite code of their own. */
    fun approveAgent(mobile: String) = synchronized(this) {
        val u = byMobile(mobile)!!
        check(u.agentStatus == "2") { "$mobile has no pending application" }
        u.agentStatus = "1"
        u.level = "1"
        u.parentAgent = agentByCode(u.applyCode)?.id
        var code: String
        do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (users.any { it.inviteCode == code })
        u.inviteCode = code
        message(u, "代理申请通过", "恭喜您成为代理，您的邀请码是$code。")
    }

    fun refuseAgent(mobile: String, remark: String) = synchronized(this) {
        val u = byMobile(mobile)!!
        check(u.agentStatus == "2") { "$mobile has no pending application" }
        u.agentStatus = "3"
        u.agentRemark = remark
        message(u, "代理申请未通过", remark)
    }

    /** Credits income to an agent's balance; [kind] is push, personal, level or team. */
    fun creditIncome(mobile: String, amount: String, kind: String = "push") = synchronized(this) {
        val u = byMobile(mobile)!!
        u.balance += dec(amount)
        u.incomes.add(Income(dec(amount), kind, System.currentTimeMillis()))
    }

    fun setVersion(versionCode: Int, name: String, content: String = "", enforce: Boolean = false) = synchronized(this) {
        version = version + mapOf("version_code" to versionCode.toString(), "new_version" to name, "content" to content, "enforce" to if (enforce) "1" else "0")
    }

    /** Ends the session of [mobile]: its token answers the token-invalid code from now on. */
    fun invalidateToken(mobile: String) = synchronized(this) { byMobile(mobile)?.token = null }

    // Region names for address codes, from the app's region.json when it can be read.
    internal val regions: Map<String, String> by lazy {
        val file = File(System.getProperty("standin.region", "src/main/assets/region.json"))
        val map = mutableMapOf<String, String>()
        runCatching {
            JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject }.forEach { p ->
                map["p" + p["provinceId"].asString] = p["provinceName"].asString
                p.getAsJsonArray("citys")?.map { it.asJsonObject }?.forEach { c ->
                    map["c" + c["cityId"].asString] = c["cityName"].asString
                    c.getAsJsonArray("areas")?.map { it.asJsonObject }?.forEach { a -> map["a" + a["id"].asString] = a["areaName"].asString }
                }
            }
        }
        map
    }

    companion object {
        fun start(port: Int = 0): StandInServer =
            StandInServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println(server.baseUrl)
        }
    }
}

// Stands in for the app's HTTP server (Constant.baseUrl): the routing table, "VERB /path" -> handler, one
// entry per endpoint of the app's Retrofit interfaces (BaseApi and jewelry/apis), and the JSON shapes of
// `data` that the app's entities read (money and most numbers as strings; the Int, Double and Boolean
// fields of MineData, NewsData, Withdraw, BillOrderInfo/BillStageInfo and Goods as JSON numbers/booleans).
package standin.server

import com.google.gson.JsonParser
import java.math.BigDecimal

typealias Handler = (Call) -> Any?

private val OK = emptyMap<String, Any>()

private fun h(f: Handler) = f

internal fun StandInServer.routes(): Map<String, Handler> = mapOf(
    // ---- common ----
    "GET /api/common/getConfigValue" to h { c ->
        val key = when (c["type"]) { "1" -> "privacy"; "2" -> "invite_hint"; else -> fail("配置不存在") }
        mapOf("value" to seed.getAsJsonObject("texts")[key].asString)
    },
    "GET /api/common/getUserAgreement" to h { _ -> mapOf("res" to seed.getAsJsonObject("texts")["agreement"].asString) },
    "GET /api/common/creditSaleAgreement" to h { _ -> "$baseUrl/web/credit_sale" },
    "GET /api/common/contactUs" to h { _ -> seed.getAsJsonArray("contact_us").map { mapOf("name" to it.asJsonObject["name"].asString, "number" to it.asJsonObject["number"].asString) } },
    "GET /version/getVersion" to h { _ -> version + mapOf("id" to "1", "download_url" to url(version["download_url"])) },
    "POST /api/common/upload" to h { c ->
        c.user
        val files = c.files.filter { it.bytes.isNotEmpty() }.ifEmpty { fail("请选择图片") }
        mapOf("url" to files.map { f ->
            val name = "${nextId()}." + (f.filename?.substringAfterLast('.', "")?.takeIf { it.length in 1..4 } ?: "img")
            uploads[name] = f.bytes
            "/files/$name"
        })
    },
    "POST /aliyun/sms/sendSmsCode" to h { c ->
        val mobile = c.req("mobile", "请输入手机号")
        if (!mobile.matches(Regex("1\\d{10}"))) fail("手机号格式不正确")
        val scene = c.req("scene").trim()
        if (scene !in setOf("login_confirmation", "change_password_verification", "information_change_verification", "bank_auth")) fail("短信场景不存在")
        val code = issueCode(mobile, scene)
        mapOf("requestId" to code.ticket.take(8), "callId" to code.ticket.takeLast(8), "ticket" to code.ticket)
    },

    // ---- login and account ----
    "POST /api/user/login" to h { c ->
        val mobile = c.req("mobile", "请输入手机号")
        val u = when (c["login_type"]) {
            "1" -> byMobile(mobile)?.also {
                if (it.password == null) fail("该账号未设置密码，请使用验证码登录")
                if (it.password != c["password"]) fail("账号或密码错误")
            } ?: fail("该手机号未注册")
            "2" -> {
                checkCode(mobile, "login_confirmation", c["code"], c["ticket"])
                byMobile(mobile) ?: newUser(mobile)
            }
            "4" -> fail("一键登录校验失败，请使用其他方式登录")
            else -> fail("不支持的登录方式")
        }
        userInfo(login(u))
    },
    "GET /wechat/appLogin" to h { c ->
        val openid = "wx_" + c.req("code", "微信授权失败")
        val u = users.find { it.openid == openid } ?: newUser(null).apply { this.openid = openid; nickname = "微信用户$id" }
        userInfo(login(u))
    },
    "POST /api/user/forgetPasswd" to h { c ->
        val mobile = c.req("mobile", "请输入手机号")
        val password = c.req("password", "请输入密码")
        val u = byMobile(mobile) ?: fail("该手机号未注册")
        checkCode(mobile, "change_password_verification", c["code"], c["ticket"])
        u.password = password
        u.firstLoginSetPass = false
        null
    },
    "POST /api/user/setPasswd" to h { c ->
        c.user.password = c.req("password", "请输入密码")
        c.user.firstLoginSetPass = false
        null
    },
    "POST /api/user/bindMobile" to h { c ->
        val u = c.user
        val mobile = c.req("mobile", "请输入手机号")
        // changing a bound mobile also takes the code sent to the current one; both are spent together
        val old = u.mobile?.also { checkCode(it, "information_change_verification", c["old_code"], c["old_ticket"], spend = false) }
        checkCode(mobile, "information_change_verification", c["code"], c["ticket"])
        old?.let { sms[it]?.removeAll { s -> s.scene == "information_change_verification" } }
        if (byMobile(mobile).let { it != null && it != u }) fail("该手机号已被其他账号绑定")
        u.mobile = mobile
        null
    },
    "POST /api/user/loginInvite" to h { c ->
        val u = c.user
        val agent = agentByCode(c.req("invite_code", "请输入邀请码")) ?: fail("邀请码不存在")
        if (agent == u) fail("不能填写自己的邀请码")
        u.firstInvite = agent.inviteCode
        u.pid = agent.id
        if (agent.id !in u.agents) u.agents.add(agent.id)
        null
    },
    "GET /wechat/bindWechat" to h { c ->
        val openid = "wx_" + c.req("code", "微信授权失败")
        if (users.any { it.openid == openid && it != c.user }) fail("该微信已绑定其他账号")
        c.user.openid = openid
        null
    },
    "GET /api/user/getMyInfo" to h { c -> mineData(c.user) },
    "POST /api/user/editMyInfo" to h { c ->
        c.user.nickname = c.req("nickname", "请输入昵称")
        c["avatar"]?.takeIf { it.isNotBlank() }?.let { c.user.avatar = it }
        null
    },

    // ---- home, categories, goods ----
    "GET /api/index/indexImages" to h { _ ->
        seed.getAsJsonArray("banners").map { b ->
            b.asJsonObject.entrySet().associate { (k, v) -> k to if (k == "image" || k == "jump_url") url(v.asString) else v.asString }
        }
    },
    "GET /api/goods/index" to h { c -> c.page(goods).map { goodsJson(it, c.userOrNull) } },
    "GET /api/goods/search" to h { c ->
        val word = c["search_content"].orEmpty().trim()
        c.page(goods.filter { it.name.contains(word, true) }).map { goodsJson(it, c.userOrNull) }
    },
    "GET /api/goods/getCategoryList" to h { _ ->
        seed.getAsJsonArray("categories").map { s ->
            mapOf("name" to s.asJsonObject["name"].asString, "slave" to s.asJsonObject.getAsJsonArray("slave").map { it.asJsonObject }.map {
                mapOf("id" to it["id"].asString, "name" to it["name"].asString, "image" to url(it["image"].asString))
            })
        }
    },
    "GET /api/goods/listsByCategory" to h { c ->
        val id = c.req("category_id", "请选择分类")
        c.page(goods.filter { it.categoryId == id }).map { goodsJson(it, c.userOrNull) }
    },
    "GET /api/goods/detail" to h { c -> goodsJson(goodsOf(c.req("id")), c.userOrNull) },
    "GET /api/goods/likeOrUnlike" to h { c ->
        val g = goodsOf(c.req("id"))
        if (!c.user.likes.remove(g.id)) c.user.likes.add(g.id)
        mapOf("is_like" to (g.id in c.user.likes))
    },
    "GET /api/goods/likeList" to h { c -> c.user.likes.reversed().map { goodsJson(goodsOf(it), c.user) } },
    "POST /api/goods/multiUnlike" to h { c ->
        c.user.likes.removeAll(c.req("ids", "请选择商品").split(',').map { it.trim() }.toSet())
        null
    },
    "GET /api/goods/addShoppingCart" to h { c ->
        val g = goodsOf(c.req("id"))
        if (g.id in c.user.cart) fail("该商品已在购物车中")
        c.user.cart.add(g.id)
        mapOf("shopping_cart" to c.user.cart.size)
    },
    "GET /api/goods/getShoppingCartList" to h { c -> c.page(c.user.cart.reversed()).map { goodsJson(goodsOf(it), c.user) } },
    "GET /api/goods/delShoppingCart" to h { c ->
        c.user.cart.removeAll(c.req("ids", "请选择商品").split(',').map { it.trim() }.toSet())
        mapOf("shopping_cart" to c.user.cart.size)
    },

    // ---- addresses ----
    "GET /api/user/getAddressList" to h { c -> c.user.addresses.map { addressJson(it) } },
    "GET /api/user/getUserAddress" to h { c ->
        val id = c["id"]
        (if (id.isNullOrBlank()) c.user.addresses.find { it.isDefault } else addressOf(c.user, id))?.let { addressJson(it) }
    },
    "POST /api/user/addAddress" to h { c ->
        val u = c.user
        val a = Address(nextId().toString(), "", "", "", "", "", "", false)
        fillAddress(a, c)
        u.addresses.add(a)
        if (a.isDefault || u.addresses.size == 1) makeDefault(u, a)
        addressJson(a)
    },
    "POST /api/user/editAddress" to h { c ->
        val a = addressOf(c.user, c.req("id"))
        fillAddress(a, c)
        if (a.isDefault) makeDefault(c.user, a)
        addressJson(a)
    },
    "POST /api/user/delAddress" to h { c ->
        val a = addressOf(c.user, c.req("id"))
        c.user.addresses.remove(a)
        if (a.isDefault) c.user.addresses.firstOrNull()?.let { makeDefault(c.user, it) }
        OK
    },
    "POST /api/user/setDefaultAddress" to h { c ->
        makeDefault(c.user, addressOf(c.user, c.req("id")))
        userInfo(c.user)
    },

    // ---- messages ----
    "GET /api/user/getMySysMsg" to h { c -> c.user.messages.map { newsJson(it) } },
    "GET /api/user/readSysMsg" to h { c ->
        val m = c.user.messages.find { it.id.toString() == c["sysmsg_id"] } ?: fail("消息不存在")
        m.read = true
        newsJson(m)
    },

    // ---- credit data and contacts ----
    "POST /api/user/uploadContacts" to h { c ->
        c.user.phoneBook = JsonParser.parseString(c.req("contacts")).asJsonArray.map { it.asJsonObject }.map {
            mapOf("name" to (it["name"]?.asString ?: ""), "mobile" to (it["mobile"]?.asString ?: ""))
        }
        null
    },
    "GET /api/user/getContacts" to h { c -> c.page(c.user.phoneBook) },
    "POST /api/user/updateImportantContacts" to h { c ->
        c.user.importantContacts = JsonParser.parseString(c.req("important_contacts", "请填写联系人")).asJsonArray.mapIndexed { i, e ->
            val o = e.asJsonObject
            fun f(k: String) = o[k]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            if (f("name").isBlank()) fail("请输入联系人姓名")
            if (f("mobile").isBlank()) fail("请输入联系人电话")
            mapOf("id" to f("id").ifBlank { nextId().toString() }, "relationship" to f("relationship"), "sort" to f("sort").ifBlank { "${i + 1}" },
                "name" to f("name"), "mobile" to f("mobile"))
        }
        null
    },
    "POST /api/user/updateCreditInformation" to h { c ->
        val u = c.user
        c["address"]?.let { u.homeAddress = it }
        c["workplace"]?.let { u.workplace = it }
        IMAGE_KEYS.forEach { k -> c[k]?.let { u.images[k] = list(it) } }
        u.creditInfo = if (u.importantContacts.size >= 2) 1 else 0
        null
    },

    // ---- real-name authentication ----
    "POST /contract/bankAuth" to h { c ->
        val name = c.req("real_name", "请输入姓名")
        val id = c.req("card", "请输入身份证号").uppercase()
        val bank = c.req("bank", "请输入银行卡号")
        val phone = c.req("phone", "请输入手机号")
        if (!validId(id)) fail("身份证号码有误")
        if (!bank.matches(Regex("\\d{12,19}"))) fail("银行卡号有误")
        checkCode(phone, "bank_auth", c["code"], c["ticket"])
        c.user.apply { realName = name; idcardNum = id; bankCard = bank; if (authStatus < 1) authStatus = 1 }
        mapOf("real_name" to name)
    },
    "POST /aliyun/cloudAuth/describeVerifyToken" to h { c ->
        if (c.user.authStatus < 1) fail("请先完成银行卡认证")
        c.req("meta_info", "设备信息缺失")
        val id = "CID" + nextId() + System.nanoTime().toString(16)
        c.user.certifyIds.add(id)
        mapOf("CertifyId" to id)
    },
    "POST /aliyun/cloudAuth/describeVerifyResult" to h { c ->
        if (!c.user.certifyIds.remove(c.req("certify_id"))) fail("认证信息不存在")
        if (!facePasses) fail("人脸认证未通过")
        c.user.authStatus = 2
        mapOf("passed" to "T")
    },

    // ---- orders ----
    "POST /api/orders/submit" to h { c ->
        val u = c.user
        val a = addressOf(u, c.req("address_id", "请选择收货地址"))
        val ids = c.req("goods_ids", "请选择商品").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val id = nextId().toString()
        val o = Order(id, "JW" + fmt(System.currentTimeMillis(), "yyyyMMddHHmmss") + id, u, ids.map { goodsOf(it) },
            Address(a.id, a.name, a.mobile, a.province, a.city, a.district, a.address, a.isDefault), c["remark"].orEmpty(),
            System.currentTimeMillis(), settings["date_stage"].asInt, settings["overdue_rate"].asString)
        orders.add(o)
        u.cart.removeAll(ids.toSet())
        orderDetail(o)
    },
    "GET /api/orders/getMyOrderList" to h { c ->
        val statuses = c["status"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        c.page(orders.filter { it.user == c.user }.map { refresh(it) }.filter { statuses.isEmpty() || it.status in statuses }.reversed())
            .map { orderJson(it) }
    },
    "GET /api/orders/getOrderDetail" to h { c -> orderDetail(orderOf(c)) },
    "GET /api/user/getMyAgent" to h { c -> c.user.agents.mapNotNull { byId(it) }.map { mapOf("id" to it.id.toString(), "username" to it.nickname) } },
    "POST /api/orders/confirmOrder" to h { c ->
        val o = orderOf(c)
        if (o.status != "0") fail("订单状态已变更")
        if (c.user.authStatus != 2) fail("请先完成实名认证", 7005)
        if (c.user.creditInfo != 1) fail("请先完善征信资料", 7006)
        val agent = c["user1_id"]?.toIntOrNull()?.takeIf { it in c.user.agents } ?: fail("请选择代理")
        o.agentId = agent
        o.status = "1"
        message(o.user, "订单提交审核", "订单${o.num}已提交，请等待审核。")
        null
    },
    "POST /api/orders/cancelOrder" to h { c ->
        val o = orderOf(c)
        if (o.status != "0" && o.status != "1") fail("当前订单不可取消")
        o.status = "2"
        null
    },
    "POST /api/orders/confirmGetGoods" to h { c ->
        val o = orderOf(c)
        if (o.status != "5") fail("当前订单不可确认收货")
        val now = System.currentTimeMillis()
        o.receivedAt = now
        o.status = "7"
        for (i in 1..o.totalStage) {
            val start = now + (i - 1) * o.dateStage * DAY
            val amount = if (i < o.totalStage) o.perStage else o.total - o.perStage * BigDecimal(o.totalStage - 1)
            o.stages.add(Stage(i, start, start + o.dateStage * DAY, amount))
        }
        message(o.user, "已确认收货", "订单${o.num}已进入分期还款，共${o.totalStage}期。")
        null
    },

    // ---- bills and payment ----
    "GET /api/orders/getMyBills" to h { c ->
        val id = c["orders_id"]
        statistics(if (id.isNullOrBlank()) orders.filter { it.user == c.user && it.stages.isNotEmpty() } else listOf(orderOf(c)))
    },
    "POST /api/orders/getOrdersStageDetail" to h { c ->
        val o = orderOf(c)
        mapOf("order_info" to detailMap(o) + mapOf("user_id" to o.user.id.toString(), "contract" to "$baseUrl/contract/${o.id}.pdf"),
            "stage" to o.stages.map { s ->
                mapOf("id" to "${o.id}-${s.num}", "orders_id" to o.id, "stage_num" to s.num.toString(), "start_time" to fmt(s.start, "yyyy-MM-dd"),
                    "end_time" to fmt(s.end, "yyyy-MM-dd"), "overdue" to s.overdue.s2(), "amount" to s.amount.s2(), "status" to s.status,
                    "total_pay_amount" to s.totalPay.s2(), "paid_amount" to s.paid.s2(), "unpaid_amount" to s.unpaid.s2())
            },
            "statistics" to statistics(listOf(o)))
    },
    "GET /api/orders/repaymentLog" to h { c ->
        val id = c["orders_id"]
        c.page(repayments.filter { it.order.user == c.user && (id.isNullOrBlank() || it.order.id == id) }.reversed()).map {
            mapOf("id" to it.id.toString(), "orders_id" to it.order.id, "order_num" to it.order.num, "stage_num" to it.stageNum,
                "amount" to it.amount.s2(), "status" to "1")
        }
    },
    "GET /api/orders/overdueLog" to h { c ->
        val id = c["orders_id"]
        c.page(orders.filter { it.user == c.user && (id.isNullOrBlank() || it.id == id) }.reversed()
            .flatMap { o -> o.stages.filter { it.wasOverdue }.map { o to it } }).map { (o, s) ->
            mapOf("id" to "${o.id}-${s.num}", "orders_id" to o.id, "order_num" to o.num, "stage_num" to s.num.toString(),
                "status" to if (s.status == "1") "1" else "2", "total_pay_amount" to s.totalPay.s2(), "paid_amount" to s.paid.s2(),
                "unpaid_amount" to s.unpaid.s2())
        }
    },
    "POST /api/orders/getPayInfo" to h { c ->
        val o = payable(orderOf(c))
        val open = o.stages.filter { it.unpaid.signum() > 0 }
        mapOf("orders_id" to o.id, "order_num" to o.num, "pay_type" to listOf("1", "2", "3"),
            "order" to mapOf("unpaid_amount" to open.map { it.unpaid }.total().s2().toDouble(), "advanceRate" to settings["advance_rate"].asDouble,
                "stage_num" to if (open.size == 1) "${open.first().num}" else "${open.first().num}-${open.last().num}"),
            "stage" to mapOf("unpaid_amount" to open.first().unpaid.s2().toDouble(), "stage_num" to open.first().num.toString()))
    },
    "POST /api/orders/pay" to h { c ->
        val o = payable(orderOf(c))
        val type = c.req("pay_type", "请选择支付方式").takeIf { it in setOf("1", "2", "3") } ?: fail("不支持的支付方式")
        val amount = dec(c["amount"]).takeIf { it.signum() > 0 } ?: fail("请输入正确的还款金额")
        val unpaid = o.stages.map { it.unpaid }.total()
        val advance = c["is_advance"] == "1"
        if (advance) {
            val due = (unpaid * (BigDecimal.ONE - BigDecimal(settings["advance_rate"].asString))).r2()
            if ((amount - due).abs() > BigDecimal("0.01")) fail("提前结清金额应为${due.s2()}")
        } else if (amount > unpaid) fail("还款金额不能超过未还金额${unpaid.s2()}")
        val p = Payment("P" + fmt(System.currentTimeMillis(), "yyyyMMdd") + nextId(), o, type, amount.r2(), advance)
        payments.add(p)
        // Both the Alipay order string and the WeChat pay request carry a fixed sign value. Those
        // SDKs reject a request whose signature does not verify, so neither can start a real
        // payment.
        val data: Any = when (type) {
            "1" -> "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=${p.fundsNum}&total_amount=${p.amount.s2()}&subject=${o.num}&sign=standin"
            "2" -> gson.toJson(mapOf("appid" to settings["wx_app_id"].asString, "partnerid" to "1900000109", "prepayid" to "wx${p.fundsNum}",
                "timestamp" to (System.currentTimeMillis() / 1000).toString(), "noncestr" to p.fundsNum.reversed(), "package" to "Sign=WXPay", "sign" to "standin"))
            else -> seed.getAsJsonObject("offline_pay").let { mapOf("name" to it["name"].asString, "id" to it["id"].asString, "qr_code" to url(it["qr_code"].asString)) }
        }
        mapOf("pay_type" to type, "funds_num" to p.fundsNum, "orders_id" to o.id, "order_num" to o.num, "data" to data)
    },

    // ---- agents ----
    "GET /api/user/getAgentStatus" to h { c -> mapOf("status" to c.user.agentStatus, "remark" to c.user.agentRemark) },
    "POST /api/user/toBeAgent" to h { c ->
        val u = c.user
        if (u.agentStatus == "1") fail("您已经是代理")
        if (u.agentStatus == "2") fail("申请正在审核中")
        val agent = agentByCode(c.req("invite_code", "请输入代理码")) ?: fail("代理码不存在")
        if (agent == u) fail("不能填写自己的代理码")
        u.applyCode = agent.inviteCode
        u.agentStatus = "2"
        u.agentRemark = null
        OK
    },
    "GET /api/user/getMySuperior" to h { c -> c.user.agents.mapNotNull { byId(it) }.map { mapOf("id" to it.id.toString(), "username" to it.nickname, "rank_str" to it.inviteCode) } },
    "POST /api/user/addMyAgent" to h { c ->
        val u = c.user
        val agent = agentByCode(c.req("invite_code", "请输入邀请码")) ?: fail("邀请码不存在")
        if (agent == u) fail("不能添加自己")
        if (agent.id in u.agents) fail("该代理已添加")
        if (u.agents.size >= settings["max_agents"].asInt) fail("最多添加${settings["max_agents"].asInt}个代理")
        u.agents.add(agent.id)
        mapOf("id" to agent.id.toString(), "username" to agent.nickname, "rank_str" to agent.inviteCode)
    },
    "GET /api/user/monthTotalSalesStatistics" to h { c ->
        val now = System.currentTimeMillis()
        val last = java.util.Calendar.getInstance().apply { add(java.util.Calendar.MONTH, -1) }.timeInMillis
        mapOf("this_month_performance" to (performance(c.user, month(now)) + teamPerformance(c.user, month(now))).s2(),
            "this_month_income" to income(c.user, month(now)).s2(),
            "on_month_performance" to (performance(c.user, month(last)) + teamPerformance(c.user, month(last))).s2(),
            "on_month_income" to income(c.user, month(last)).s2())
    },
    "GET /api/user/totalSalesStatistics" to h { c ->
        val year = c["search_year"]?.toIntOrNull() ?: fmt(System.currentTimeMillis(), "yyyy")!!.toInt()
        val thisYear = fmt(System.currentTimeMillis(), "yyyy")!!.toInt()
        val months = if (year < thisYear) 12 else if (year == thisYear) fmt(System.currentTimeMillis(), "M")!!.toInt() else 0
        (months downTo 1).map { m ->
            val key = "%04d-%02d".format(year, m)
            mapOf("date" to key, "personal_money" to performance(c.user, key).s2(), "team_money" to teamPerformance(c.user, key).s2(),
                "income" to income(c.user, key).s2(), "push_income" to income(c.user, key, "push").s2(),
                "personal_income" to income(c.user, key, "personal").s2(), "level_income" to income(c.user, key, "level").s2(),
                "team_income" to income(c.user, key, "team").s2())
        }
    },
    "GET /api/user/getSubUserOrders" to h { c ->
        val key = "%04d-%02d".format(c["years"]?.toIntOrNull() ?: 0, c["month"]?.toIntOrNull() ?: 0)
        c.page(agentOrders(c.user, key).reversed()).map { o ->
            mapOf("id" to o.id, "user_id" to o.user.id.toString(), "username" to o.user.nickname, "avatar" to url(o.user.avatar),
                "mobile" to o.user.mobile, "push_income" to (o.total * BigDecimal(settings["push_rate"].asString)).s2(),
                "stage_start" to fmt(o.receivedAt, "yyyy-MM-dd"), "paid_stage" to o.paidStages.toString(), "total_stage" to o.totalStage.toString(),
                "status" to o.status)
        }
    },
    "GET /api/user/mySubAgent" to h { c ->
        users.filter { it.parentAgent == c.user.id && it.agentStatus == "1" }.map {
            mapOf("id" to it.id.toString(), "level" to it.level, "nickname" to it.nickname, "avatar" to url(it.avatar), "mobile" to it.mobile,
                "level_text" to levelText(it), "this_month_performance" to performance(it, month(System.currentTimeMillis())).s2())
        }
    },

    // ---- withdrawals ----
    "GET /api/orders/withdrawalPreview" to h { c ->
        val u = c.user
        mapOf("money" to u.balance.s2(), "withdrawalRate" to settings["withdrawal_rate"].asDouble, "withdrawalMin" to settings["withdrawal_min"].asDouble,
            "withdrawalMax" to settings["withdrawal_max"].asDouble, "isBindWechat" to !u.openid.isNullOrBlank(), "isBindBank" to !u.bankNum.isNullOrBlank(),
            "isBindAliPay" to !u.alipayAccount.isNullOrBlank(), "withdrawal_type" to listOf("1", "2", "3"))
    },
    "POST /api/orders/bindAliPayAccount" to h { c ->
        c.user.alipayName = c.req("alipay_name", "请输入支付宝姓名")
        c.user.alipayAccount = c.req("alipay_account", "请输入支付宝账号")
        OK
    },
    "POST /api/orders/bindBankCard" to h { c ->
        c.user.apply {
            bankHolder = c.req("withdrawal_name", "请输入持卡人姓名")
            bankNum = c.req("withdrawal_bank_num", "请输入银行卡号")
            bankName = c.req("withdrawal_bank_name", "请输入开户银行")
            bankSub = c.req("withdrawal_bank_sub", "请输入开户支行")
        }
        OK
    },
    "POST /api/orders/withdrawal" to h { c ->
        val u = c.user
        val money = dec(c["money"]).takeIf { it.signum() > 0 } ?: fail("请输入提现金额")
        when (c.req("withdrawal_type", "请选择提现方式")) {
            "1" -> if (u.alipayAccount.isNullOrBlank()) fail("请先绑定支付宝")
            "2" -> if (u.openid.isNullOrBlank()) fail("请先绑定微信")
            "3" -> if (u.bankNum.isNullOrBlank()) fail("请先绑定银行卡")
            else -> fail("不支持的提现方式")
        }
        if (money < BigDecimal(settings["withdrawal_min"].asString)) fail("提现单笔下限金额为${settings["withdrawal_min"].asDouble}")
        if (money > BigDecimal(settings["withdrawal_max"].asString)) fail("提现单笔上限金额为${settings["withdrawal_max"].asDouble}")
        if (money > u.balance) fail("余额不足，可提现${u.balance.s2()}元")
        u.balance -= money
        val received = (money * (BigDecimal(100) - BigDecimal(settings["withdrawal_rate"].asString))).divide(BigDecimal(100)).r2()
        u.withdrawals.add(Withdrawal(money, received, c["withdrawal_type"]!!, System.currentTimeMillis()))
        message(u, "提现申请已提交", "提现${money.s2()}元，预计到账${received.s2()}元。")
        OK
    },
    "GET /api/orders/withdrawalList" to h { c ->
        c.page(c.user.withdrawals.reversed()).map {
            mapOf("money" to it.money.s2(), "received_money" to it.received.s2(), "type" to it.type, "create_time" to fmt(it.time), "status" to it.status)
        }
    },
)

private val IMAGE_KEYS = listOf("idcard_images", "house_certificate_images", "driving_license_images", "house_fund_images",
    "bank_statement_images", "carte_vital_images", "live_license_images", "others_images")

/** A list field: a JSON array or a comma-separated list. */
private fun list(v: String): List<String> =
    if (v.trim().startsWith("[")) JsonParser.parseString(v).asJsonArray.map { it.asString }.filter { it.isNotBlank() }
    else v.split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** 18-digit resident ID with its check digit. */
private fun validId(id: String): Boolean {
    if (!id.matches(Regex("\\d{17}[\\dX]"))) return false
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return "10X98765432"[(0 until 17).sumOf { (id[it] - '0') * w[it] } % 11] == id[17]
}

private fun StandInServer.goodsOf(id: String) = goods.find { it.id == id } ?: fail("商品不存在")
private fun StandInServer.addressOf(u: User, id: String) = u.addresses.find { it.id == id } ?: fail("地址不存在")
private fun StandInServer.orderOf(c: Call) = orders.find { it.id == c["orders_id"] && it.user == c.user }?.let { refresh(it) } ?: fail("订单不存在")
private fun payable(o: Order) = o.takeIf { (it.status == "7" || it.status == "8") && it.stages.any { s -> s.unpaid.signum() > 0 } } ?: fail("当前订单无需还款")

private fun fillAddress(a: Address, c: Call) {
    a.name = c.req("name", "请输入收货人姓名")
    a.mobile = c.req("mobile", "请输入收货人手机号")
    a.province = c["province"].orEmpty()
    a.city = c["city"].orEmpty()
    a.district = c["district"].orEmpty()
    a.address = c.req("address", "请输入详细地址")
    a.isDefault = c["is_default"] == "1"
}

private fun makeDefault(u: User, a: Address) = u.addresses.forEach { it.isDefault = it == a }

private fun StandInServer.levelText(u: User) = settings.getAsJsonObject("level_texts")[u.level]?.asString.orEmpty()

// Agent figures: orders confirmed with the agent that entered repayment in a month (yyyy-MM).
private fun StandInServer.agentOrders(agent: User, key: String) = orders.filter { it.agentId == agent.id && it.receivedAt?.let { t -> month(t) } == key }
private fun StandInServer.performance(agent: User, key: String) = agentOrders(agent, key).map { it.total }.total()
private fun StandInServer.teamPerformance(agent: User, key: String) =
    users.filter { it.parentAgent == agent.id }.map { performance(it, key) }.total()
private fun income(u: User, key: String, kind: String? = null) =
    u.incomes.filter { month(it.time) == key && (kind == null || it.kind == kind) }.map { it.amount }.total()

private fun StandInServer.statistics(list: List<Order>): Map<String, Any?> {
    val stages = list.flatMap { it.stages }
    val total = list.map { o -> if (o.stages.isEmpty()) o.total else o.stages.map { it.totalPay }.total() }.total()
    val paid = stages.map { it.paid }.total()
    return mapOf("total_pay_amount" to total.s2(), "paid_amount" to paid.s2(), "unpaid_amount" to (total - paid).s2(),
        "paid_stage" to list.sumOf { it.paidStages }.toString(),
        "next_pay_time" to fmt(stages.filter { it.unpaid.signum() > 0 }.minOfOrNull { it.end }, "yyyy-MM-dd").orEmpty())
}

private fun StandInServer.goodsJson(g: Goods, u: User?) = mapOf(
    "id" to g.id, "name" to g.name, "price" to g.price.s2(), "total_stage" to g.totalStage.toString(),
    "amount_stage" to g.price.divide(BigDecimal(g.totalStage), 2, java.math.RoundingMode.HALF_UP).s2(), "image" to url(g.image),
    "images" to g.images.map { url(it) }, "specs" to g.specs, "detail" to g.detail,
    "is_like" to (u != null && g.id in u.likes), "shopping_cart" to (u?.cart?.size ?: 0))

private fun StandInServer.addressJson(a: Address) = mapOf(
    "id" to a.id, "name" to a.name, "mobile" to a.mobile, "province" to a.province, "province_text" to (regions["p" + a.province] ?: a.province),
    "city" to a.city, "city_text" to (regions["c" + a.city] ?: a.city), "district" to a.district,
    "district_text" to (regions["a" + a.district] ?: a.district), "address" to a.address, "is_default" to if (a.isDefault) "1" else "0")

private fun newsJson(m: Message) = mapOf("id" to m.id, "title" to m.title, "content" to m.content, "create_time" to fmt(m.time),
    "is_read" to if (m.read) 1 else 0, "is_jump" to 0)

private fun StandInServer.orderGoods(o: Order) = o.goods.map {
    mapOf("goods_id" to it.id, "name" to it.name, "specs" to it.specs, "price" to it.price.s2(), "image" to url(it.image))
}

private fun StandInServer.orderJson(o: Order) = mapOf(
    "id" to o.id, "order_num" to o.num, "total_amount" to o.total.s2(), "total_stage" to o.totalStage.toString(),
    "date_stage" to o.dateStage.toString(), "amount_stage" to o.perStage.s2(), "status" to o.status,
    "paid_stage" to o.paidStages.toString(), "goods_list" to orderGoods(o))

private fun StandInServer.detailMap(o: Order): Map<String, Any?> = addressJson(o.address).minus(listOf("id", "is_default")) + mapOf(
    "id" to o.id, "order_num" to o.num, "total_amount" to o.total.s2(), "total_stage" to o.totalStage.toString(),
    "date_stage" to o.dateStage.toString(), "amount_stage" to o.perStage.s2(), "overdue_rate" to o.overdueRate,
    "express_type" to o.expressNum?.let { "顺丰快递" }, "express_num" to o.expressNum, "remark" to o.remark, "status" to o.status,
    "create_time" to fmt(o.created), "deliver_time" to fmt(o.deliverAt), "received_time" to fmt(o.receivedAt))

private fun StandInServer.orderDetail(o: Order) = detailMap(o) + mapOf(
    "orders_id" to o.id, "user1_id" to o.agentId?.toString(), "close_time" to closeTime(o) / 1000,
    "delivery_time" to o.deliverAt?.let { (it + settings["auto_receive_days"].asLong * DAY) / 1000 }, "goods_list" to orderGoods(o))

private fun StandInServer.userInfo(u: User): Map<String, Any?> = mapOf(
    "id" to u.id.toString(), "username" to u.mobile, "nickname" to u.nickname, "mobile" to u.mobile, "avatar" to url(u.avatar),
    "idcard_num" to u.idcardNum, "address" to u.homeAddress, "workplace" to u.workplace, "gender" to "0", "pid" to u.pid?.toString(),
    "level" to u.level, "first_login_invite" to u.firstInvite, "invite_str" to u.inviteCode, "rank_str" to u.inviteCode, "token" to u.token,
    "status" to "1", "credit_information" to u.creditInfo.toString(), "authentication_status" to u.authStatus.toString(),
    "identity_status" to (if (u.authStatus == 2) "1" else "0"), "is_withdrawal" to withdrawable(u).toString(),
    "is_need_set_pass" to if (u.password == null) "1" else "0",
    "is_first_login_set_pass" to if (u.firstLoginSetPass && u.password == null) "1" else "0", "openid" to u.openid
) + IMAGE_KEYS.associateWith { u.images[it].orEmpty() }

private fun withdrawable(u: User) = if (!u.alipayAccount.isNullOrBlank() || !u.bankNum.isNullOrBlank() || !u.openid.isNullOrBlank()) 1 else 0

private fun StandInServer.mineData(u: User): Map<String, Any?> = mapOf(
    "id" to u.id, "username" to u.mobile, "nickname" to u.nickname, "mobile" to u.mobile, "avatar" to url(u.avatar),
    "address" to u.homeAddress, "workplace" to u.workplace, "idcard_num" to u.idcardNum, "gender" to 0, "status" to 1,
    "create_time" to (u.created / 1000).toInt(), "authentication_status" to u.authStatus, "credit_information" to u.creditInfo,
    "identity_status" to if (u.authStatus == 2) 1 else 0, "is_withdrawal" to withdrawable(u), "level" to (u.level.toIntOrNull() ?: 0),
    "level_text" to levelText(u), "first_login_invite" to u.firstInvite, "invite_str" to u.inviteCode, "rank_str" to u.inviteCode,
    "remark" to u.agentRemark, "money" to u.balance.s2(), "openid" to u.openid, "token" to u.token, "uupid" to u.pid?.toString(),
    "meiya_id" to u.id.toString(), "withdrawal_name" to u.bankHolder, "withdrawal_bank_name" to u.bankName,
    "withdrawal_bank_sub" to u.bankSub, "withdrawal_bank_num" to u.bankNum, "important_contacts" to u.importantContacts,
    "countUnread" to u.messages.count { !it.read }.toString()
) + IMAGE_KEYS.associateWith { u.images[it].orEmpty() }

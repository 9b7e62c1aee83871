/*
 * Stand-in for the rest of the app backend, written for this project: file upload and serving,
 * the app version check (against the version the stand-in was started with), settings sync
 * (stored per user, with a syncVersion), and the membership and payment services as a billing
 * stand-in that always answers unpaid: orders stay PENDING, the payment URL is stub://pay/<id>,
 * and no request makes a membership active.
 */
package stubs.server

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** Dotted versions compared number by number: 1.10.0 > 1.9.3. */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
    val y = b.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
    return (0 until maxOf(x.size, y.size)).map { (x.getOrNull(it) ?: 0).compareTo(y.getOrNull(it) ?: 0) }.firstOrNull { it != 0 } ?: 0
}

/** The part named "file" of a multipart body: file name, content type and bytes. */
private fun Call.uploadedFile(): Triple<String, String, ByteArray> {
    val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(";")?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: throw badRequest("需要 multipart/form-data 上传")
    for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
        val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val head = part.substring(0, headEnd)
        if (!head.contains("name=\"file\"")) continue
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
        val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
        return Triple(name, type, part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
    throw badRequest("缺少 file 部分")
}

private fun Store.membershipJson(uid: String): Map<String, Any?> {
    val m = memberships[uid]
    if (m == null) {
        val pending = orders.values.any { it.userId == uid && it.status == "PENDING" }
        return linkedMapOf(
            "id" to null, "planName" to "免费版", "memberType" to 0, "startTime" to null, "expireTime" to null,
            "status" to if (pending) "pending" else "free", "autoRenew" to false, "remainingDays" to 0, "isExpired" to false,
            "statusText" to if (pending) "订单待支付" else "免费用户",
        )
    }
    val expire = LocalDateTime.parse(m.expireTime)
    val active = expire.isAfter(LocalDateTime.now())
    return linkedMapOf(
        "id" to m.planId, "planName" to m.planName, "memberType" to m.memberType, "startTime" to m.startTime, "expireTime" to m.expireTime,
        "status" to if (active) "active" else "expired", "autoRenew" to m.autoRenew,
        "remainingDays" to ChronoUnit.DAYS.between(LocalDateTime.now(), expire).coerceAtLeast(0), "isExpired" to !active,
        "statusText" to if (active) "会员有效" else "会员已过期",
    )
}

fun Router.miscRoutes() {
    on("POST", "files/upload") { c ->
        val (name, type, bytes) = c.uploadedFile()
        if (bytes.isEmpty()) throw badRequest("文件是空的")
        val ext = name.substringAfterLast(".", "").lowercase().filter(Char::isLetterOrDigit).take(5)
            .ifEmpty { type.substringAfter("/", "bin").substringBefore(";").filter(Char::isLetterOrDigit) }
        val stored = "${c.store.newId()}.$ext"
        c.store.files[stored] = StoredFile(type, bytes)
        val host = c.header("Host") ?: c.server.baseUrl.removePrefix("http://").substringBefore("/")
        mapOf("fileUrl" to "http://$host/api/files/$stored")
    }

    // Served without a token: image loaders and browsers fetch the URL as it is.
    on("GET", "files/{name}", public = true) { c ->
        val f = c.store.files[c.p("name")] ?: throw notFound("文件不存在")
        c.ex.responseHeaders.set("Content-Type", f.contentType)
        c.ex.sendResponseHeaders(200, f.bytes.size.toLong())
        c.ex.responseBody.write(f.bytes)
        Written
    }

    // Public: the splash screen checks before anyone has logged in.
    on("POST", "version/check", public = true) { c ->
        val current = c.json.s("currentVersion").orEmpty()
        val latest = c.store.config.appVersion
        val need = compareVersions(latest, current) > 0
        // The release's package, when one is stored as files/itemfinder-<version>.apk.
        val apk = "itemfinder-$latest.apk".takeIf { need && it in c.store.files }
        val host = c.header("Host") ?: c.server.baseUrl.removePrefix("http://").substringBefore("/")
        linkedMapOf(
            "needUpdate" to need, "updateType" to c.store.config.updateType.takeIf { need }, "latestVersion" to latest,
            "versionName" to latest, "description" to if (need) "新版本 $latest 可用（当前 $current）" else "已是最新版本",
            "downloadUrl" to apk?.let { "http://$host/api/files/$it" }, "fileSize" to apk?.let { c.store.files[it]!!.bytes.size },
            "changelog" to null,
        )
    }

    // client_priority: the client's values overwrite; server_priority: stored values win, missing keys fill in.
    on("POST", "sync/sync") { c ->
        val started = System.currentTimeMillis()
        val client = c.json.obj("clientData", "data")?.entrySet()?.associate { it.key to it.value }.orEmpty()
        val clientWins = c.json.s("syncStrategy", "conflictPolicy") == "client_priority"
        val state = c.store.settings.getOrPut(c.uid) { SyncState() }
        val resolutions = LinkedHashMap<String, String>()
        var uploaded = 0
        for ((key, value) in client) {
            val old = state.data[key]
            if (old == value) continue
            if (old != null) resolutions[key] = if (clientWins) "client" else "server"
            if (old == null || clientWins) {
                state.data[key] = value
                uploaded++
            }
        }
        if (uploaded > 0) state.version++
        linkedMapOf(
            "data" to state.data, "syncVersion" to state.version.toString(), "syncTime" to now(), "conflictResolutions" to resolutions,
            "stats" to linkedMapOf(
                "uploadedItems" to uploaded, "downloadedItems" to state.data.count { client[it.key] != it.value },
                "conflictedItems" to resolutions.size, "syncDurationMs" to System.currentTimeMillis() - started,
            ),
        )
    }

    on("GET", "membership/plans") { c ->
        c.store.plans.mapIndexed { i, p ->
            linkedMapOf(
                "id" to p.id, "planName" to p.planName, "planType" to p.planType, "price" to p.price, "originalPrice" to p.originalPrice,
                "validDays" to p.validDays, "dailyUsageLimit" to p.dailyUsageLimit, "description" to "${p.validDays} 天，每天 ${p.dailyUsageLimit} 次智能识别",
                "privileges" to p.privileges, "enabled" to true, "sortOrder" to i, "isRecommended" to (p.planType == "YEARLY"),
                "discountText" to "省 ${(p.originalPrice - p.price).toInt()} 元",
            )
        }
    }

    on("GET", "membership/current") { c -> c.store.membershipJson(c.uid) }
    on("GET", "membership/check-premium") { c -> c.store.activeMembership(c.uid) != null }

    // The order id comes back as a plain string; the order stays PENDING.
    on("POST", "membership/purchase") { c ->
        val plan = c.store.plans.firstOrNull { it.id == c.json.s("planId") } ?: throw notFound("套餐不存在")
        val order = MembershipOrder(c.store.newId(), c.uid, plan.id, c.json.b("autoRenew") ?: false)
        c.store.orders[order.id] = order
        order.id
    }

    // Unpaid by design: a stub:// URL that the app shows as "payment not available".
    on("POST", "payment/create") { c ->
        val productType = c.json.s("productType") ?: "MEMBERSHIP"
        val productId = c.json.s("productId").orEmpty()
        val order = c.store.orders[productId]?.takeIf { it.userId == c.uid }
        if (productType == "MEMBERSHIP" && order == null) throw notFound("会员订单不存在")
        val amount = order?.let { o -> c.store.plans.first { it.id == o.planId }.price } ?: c.json.d("amount") ?: 0.0
        val id = c.store.newId()
        val payment = linkedMapOf(
            "orderId" to id, "userId" to c.uid, "productType" to productType, "productId" to productId, "amount" to amount,
            "currency" to (c.json.s("currency") ?: "CNY"), "paymentMethod" to c.json.s("paymentMethod"), "status" to "PENDING",
            "paymentUrl" to "stub://pay/$id", "expiresAt" to fmt(LocalDateTime.now().plusMinutes(30)),
            "description" to (c.json.s("description") ?: "会员订单 $productId"), "thirdPartyOrderId" to null, "paidAt" to null,
            "callbackData" to null, "refundAmount" to null, "refundedAt" to null,
        )
        c.store.payments[id] = payment
        payment
    }
}

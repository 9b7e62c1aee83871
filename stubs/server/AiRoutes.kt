/*
 * Stand-in for the app backend's AI endpoints, written for this project (the model behind them
 * can't be had): every answer is computed from the request and the stored data. ai/intent runs
 * the rule parser; ai/chat and ai/items/chat answer from the question and the user's items;
 * ai/help matches the question against the app's features and files the rest as feature
 * requests; ai/vision/items names the items of a picture by its dominant colours; ai/usage/today
 * counts the day's AI calls against the daily limit (code 6004 past it).
 */
package stubs.server

import java.awt.Color
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

/** Past the day's limit an AI call gets HTTP 429 with code 6004; the app then uses its own rules. */
fun Store.checkQuota(uid: String) {
    if (usageToday(uid).size >= dailyLimit(uid)) throw ApiError(429, 6004, "今日智能次数已用完，明天再试")
}

fun Store.logUsage(uid: String, type: String, input: String, output: String, requestId: String = UUID.randomUUID().toString()) {
    usage += UsageRecord(
        newId(), uid, requestId, "stub-rules", type, input, output, input.length, output.length,
        input.length + output.length, 0.0, 1, 1, null,
    )
}

/** The parser with this user's stored location paths and item categories. */
fun Store.parser(uid: String) = IntentParser(
    scopeNodes(LOC, null, uid).map(::pathOf),
    { name -> findByName(uid, name)?.category?.takeIf { it.isNotBlank() } },
    { chatAnswer(uid, it) },
)

fun Store.describe(item: Item): String {
    val where = item.location?.takeIf { it.isNotBlank() }?.let { "在「$it」" } ?: "还没记录位置"
    val count = item.quantity?.let { "，共 $it${item.unit ?: "个"}" }.orEmpty()
    val state = when (item.status) {
        2 -> "，已借给${item.borrowedTo ?: "别人"}"; 3 -> "，已标记丢失"; 4 -> "，已损坏"; 5 -> "，已用完"; 6 -> "，已归档"; else -> ""
    }
    return "「${item.name}」$where$count$state"
}

/** A rule answer from the question and the user's items, or null when no rule applies. */
fun Store.chatAnswer(uid: String, question: String): String? {
    val q = question.lowercase()
    val items = visibleItems(uid)
    val hit = items.filter { q.contains(it.name.lowercase()) }.maxByOrNull { it.name.length }
    return when {
        hit != null -> describe(hit)
        Regex("你好|您好|嗨|早上好|晚上好|^hi\\b|^hello").containsMatchIn(q) ->
            "你好！你现在记录了 ${items.size} 件物品。说「钥匙放在玄关」来记录，问「钥匙在哪」来查找。"
        Regex("谢谢|多谢|thank").containsMatchIn(q) -> "不客气，随时叫我。"
        Regex("几点|什么时间|几号|日期|what time|what day").containsMatchIn(q) -> "现在是 ${now()}。"
        Regex("你是谁|你能做什么|能干什么|怎么用|what can you do").containsMatchIn(q) ->
            "我帮你记住东西放在哪：可以记录、查找、移动、借出和删除物品，也能回答你有哪些东西。"
        else -> null
    }
}

private val HELP = listOf(
    listOf("记录", "记下", "添加", "放在", "record") to "按住首页的话筒说「钥匙放在玄关」，也可以一次说几样：「护照和身份证放卧室抽屉」。记录后 5 秒内可以撤销。",
    listOf("在哪", "查找", "找", "搜索", "find") to "说「钥匙在哪」就能查到位置；物品列表页也能搜索和按分类、位置筛选。",
    listOf("删除", "删掉", "撤销", "撤回") to "说「删除旧充电器」，或在物品列表里删除；5 秒内可以撤销。",
    listOf("分组", "共享", "家人", "邀请", "group") to "在 设置 → 分组 新建分组，把邀请码发给家人；组里的物品、位置和分类大家共用。",
    listOf("位置", "房间", "整理", "合并") to "在 位置管理 里可以新建、改名、移动、合并和删除位置；「整理建议」会找出重名或放错层级的位置。",
    listOf("分类", "类别") to "编辑物品时可以选分类，也可以新建自己的分类；系统分类不能修改。",
    listOf("提醒", "定时", "日程") to "提醒会按设定的时间通知你盘点物品或检查保质期，可以随时启用或停用。",
    listOf("借", "归还", "丢", "坏", "用完") to "说「充电器借给小王」「充电器还回来了」「钥匙丢了」，物品状态会跟着更新。",
    listOf("拍照", "照片", "图片", "相机") to "点首页的相机按钮拍照，识别出的物品可以一次记录到同一个位置。",
    listOf("模式", "快速", "细心", "自动") to "设置里的处理模式：自动（推荐）、快速、细心。细心模式每句都仔细处理，能一次做好几件事。",
    listOf("登录", "退出", "账号", "昵称") to "用本机号码一键登录；在设置里可以修改昵称或退出登录。",
)

private val COLOURS = listOf(15f to "红", 45f to "橙", 70f to "黄", 170f to "绿", 200f to "青", 260f to "蓝", 300f to "紫", 345f to "粉", 360f to "红")

/** The picture's main colours with their share of the sampled pixels (at least 15 % each). */
private fun dominantColours(bytes: ByteArray): List<Pair<String, Double>>? {
    val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
    val counts = HashMap<String, Int>()
    val step = maxOf(1, maxOf(img.width, img.height) / 100)
    val hsb = FloatArray(3)
    for (x in 0 until img.width step step) for (y in 0 until img.height step step) {
        val c = Color(img.getRGB(x, y))
        Color.RGBtoHSB(c.red, c.green, c.blue, hsb)
        val hue = hsb[0] * 360
        val name = when {
            hsb[2] < 0.2f -> "黑"
            hsb[1] < 0.15f -> if (hsb[2] > 0.85f) "白" else "灰"
            hue in 15f..45f && hsb[2] < 0.6f -> "棕"
            else -> COLOURS.first { hue < it.first }.second
        }
        counts.merge(name, 1, Int::plus)
    }
    val total = counts.values.sum().toDouble()
    return counts.entries.map { it.key to it.value / total }.filter { it.second >= 0.15 }.sortedByDescending { it.second }.take(3)
}

fun Router.aiRoutes() {
    on("POST", "ai/intent") { c ->
        val text = c.q("text")?.trim().orEmpty().ifEmpty { throw badRequest("text 不能为空") }
        c.store.checkQuota(c.uid)
        val requestId = UUID.randomUUID().toString()
        val parsed = c.store.parser(c.uid).parse(text)
        c.store.logUsage(c.uid, "intent", text, parsed.type, requestId)
        parsed.json(text, requestId)
    }

    // The call site sends intent/itemNames/location/status; the DTO says intentType/extractedItems/...
    on("POST", "ai/intent/offline") { c ->
        val o = c.json
        c.store.offlineReports += linkedMapOf(
            "userId" to c.uid, "requestId" to o.s("requestId"), "sessionId" to o.s("sessionId"), "rawText" to o.s("rawText"),
            "intentType" to o.s("intentType", "intent"), "extractedItems" to o.strings("extractedItems", "itemNames"),
            "extractedLocation" to o.s("extractedLocation", "location"), "executedAction" to o.s("executedAction", "status"),
            "createdItemIds" to o.strings("createdItemIds"), "createTime" to now(),
        )
        true
    }

    on("POST", "conversations/{requestId}/feedback") { c ->
        c.store.feedback += linkedMapOf("userId" to c.uid, "requestId" to c.p("requestId"), "signal" to c.json.s("signal"), "createTime" to now())
        true
    }

    on("POST", "ai/chat") { c ->
        val question = c.json.s("question")?.trim().orEmpty().ifEmpty { throw badRequest("问题不能为空") }
        c.store.checkQuota(c.uid)
        val answer = c.store.chatAnswer(c.uid, question)
        val text = answer ?: "这个问题我还答不上来。你可以问「护照在哪」，或者说「护照放在卧室抽屉」来记录。"
        c.store.logUsage(c.uid, "chat", question, text)
        linkedMapOf("answer" to text, "degraded" to (answer == null))
    }

    on("POST", "ai/items/chat") { c ->
        val question = c.json.s("question")?.trim().orEmpty().ifEmpty { throw badRequest("问题不能为空") }
        c.store.checkQuota(c.uid)
        val store = c.store
        val q = question.lowercase()
        val items = store.visibleItems(c.uid)
        val named = items.filter { q.contains(it.name.lowercase()) }
        val places = store.scopeNodes(LOC, null, c.uid).filter { q.contains(it.name.lowercase()) }.sortedByDescending { it.name.length }
        val phrase = q.replace(Regex("我|家里|一共|总共|还|有没有|有多少|多少|几个|几件|几|是否有|有|吗|呢|东西|物品|哪些|什么|how many|do i have|is there|are there|any|things|items|[?？。]"), "").trim()
        val list = when {
            named.isNotEmpty() -> named
            places.isNotEmpty() -> items.filter { it.location?.split("/")?.contains(places[0].name) == true }
            phrase.isNotEmpty() -> items.filter { it.name.lowercase().contains(phrase) || phrase.contains(it.name.lowercase()) }
            else -> items
        }
        val shown = list.take(10)
        val answer = when {
            named.isEmpty() && places.isNotEmpty() ->
                if (list.isEmpty()) "「${places[0].name}」里还没有记录物品。" else "「${places[0].name}」里有：${shown.joinToString("、") { it.name }}${if (list.size > 10) " 等 ${list.size} 件" else ""}。"
            named.isEmpty() && phrase.isNotEmpty() && list.isEmpty() -> "没有找到「$phrase」的记录。"
            list === items -> "你一共记录了 ${items.size} 件物品" + items.groupingBy { it.category ?: "未分类" }.eachCount().entries
                .sortedByDescending { it.value }.take(3).joinToString("，", "：") { "${it.key} ${it.value} 件" }.takeIf { items.isNotEmpty() }.orEmpty() + "。"
            else -> shown.joinToString("；") { store.describe(it) } + "。"
        }
        store.logUsage(c.uid, "items_chat", question, answer)
        linkedMapOf("answer" to answer, "degraded" to false, "itemCount" to items.size, "truncated" to (list.size > shown.size))
    }

    on("POST", "ai/help") { c ->
        val question = c.json.s("question")?.trim().orEmpty().ifEmpty { throw badRequest("问题不能为空") }
        c.store.checkQuota(c.uid)
        val q = question.lowercase()
        val hits = HELP.filter { (words, _) -> words.any { q.contains(it) } }.map { it.second }
        val limits = Regex("会员|付费|购买|次数|额度|收费").containsMatchIn(q)
        val result = when {
            limits -> linkedMapOf("answer" to "今天已用 ${c.store.usageToday(c.uid).size}/${c.store.dailyLimit(c.uid)} 次智能识别。会员每天 ${c.store.plans[0].dailyUsageLimit} 次；支付暂未开通。", "inScope" to true, "featureRequestId" to null)
            hits.isNotEmpty() -> linkedMapOf("answer" to hits.take(2).joinToString("\n"), "inScope" to true, "featureRequestId" to null)
            else -> {
                val id = c.store.newId()
                c.store.featureRequests += linkedMapOf("id" to id, "userId" to c.uid, "question" to question, "createTime" to now())
                linkedMapOf("answer" to "这个功能现在还没有，已经记下你的需求（编号 $id），谢谢反馈！", "inScope" to false, "featureRequestId" to id)
            }
        }
        c.store.logUsage(c.uid, "help", question, result["answer"] as String)
        result
    }

    on("GET", "ai/help/history") { c ->
        val mine = c.store.usage.filter { it.userId == c.uid && it.requestType == "help" }.reversed()
        paged(mine, c.qInt("page", 1), c.qInt("size", 20), 1)
    }

    on("GET", "ai/usage/today") { c ->
        val today = c.store.usageToday(c.uid)
        linkedMapOf("count" to today.size, "cost" to today.sumOf { it.cost }, "limit" to c.store.dailyLimit(c.uid))
    }

    on("POST", "ai/vision/items") { c ->
        c.store.checkQuota(c.uid)
        val bytes = runCatching { Base64.getMimeDecoder().decode(c.json.s("imageBase64").orEmpty()) }.getOrNull()
        val colours = bytes?.takeIf { it.isNotEmpty() }?.let(::dominantColours)
        val guess = c.json.s("hintLocation")?.takeIf { it.isNotBlank() }?.let { c.store.parser(c.uid).place(it) }
        val items = colours.orEmpty().map { (name, share) ->
            linkedMapOf("name" to "${name}色物品", "category" to null, "confidence" to if (share >= 0.5) "high" else if (share >= 0.25) "medium" else "low", "categoryId" to null)
        }
        c.store.logUsage(c.uid, "vision", "image ${bytes?.size ?: 0} bytes", items.joinToString("、") { it["name"].toString() })
        linkedMapOf(
            "items" to items, "imageLocationGuess" to guess, "empty" to items.isEmpty(),
            "reason" to when { colours == null -> "图片无法解析"; items.isEmpty() -> "画面里没有看出明显的物品"; else -> null },
            "degraded" to (colours == null),
        )
    }
}

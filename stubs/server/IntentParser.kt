/*
 * Stand-in for the language model behind the app backend's ai/intent and agent runs, written for
 * this project (no served package gives that model): a small deterministic rule parser for
 * Chinese and English sentences. It yields the intent result the app reads (IntentResultResponse:
 * type, itemName(s), location, category, targetStatus, borrowedTo, quantityDelta, quantity,
 * entries), places the location phrase on the user's stored location paths and takes the category
 * from a same-named stored item or a small keyword table.
 */
package stubs.server

class Entry(val itemNames: List<String>, val location: String, val category: String?)

class Parsed(
    val type: String,
    val itemNames: List<String> = emptyList(),
    val location: String? = null,
    val category: String? = null,
    val targetStatus: Int? = null,
    val borrowedTo: String? = null,
    val quantityDelta: Int? = null,
    val quantity: Int? = null,
    val entries: List<Entry> = emptyList(),
    val answer: String? = null,
) {
    /** The IntentResultResponse JSON; entries only when the sentence names several places. */
    fun json(text: String, requestId: String): Map<String, Any?> = linkedMapOf(
        "type" to type, "itemName" to itemNames.firstOrNull(), "itemNames" to itemNames, "location" to location,
        "category" to category, "queryText" to text, "answer" to answer, "requestId" to requestId,
        "targetStatus" to targetStatus, "borrowedTo" to borrowedTo, "quantityDelta" to quantityDelta, "quantity" to quantity,
        "entries" to entries.takeIf { it.size >= 2 }?.map { linkedMapOf("itemNames" to it.itemNames, "location" to it.location, "category" to it.category) },
    )
}

private const val CLS = "(?:个|件|只|支|瓶|包|盒|条|双|本|张|把|台|袋|块|副|套|罐|片|颗|粒|卷|枚|根)"
private const val CL = "$CLS?"
/** A count: digits, English words, or Chinese numerals that a measure word follows ("两把", not "一次性"). */
private const val NUM = "(\\d+|[一二两三四五六七八九十]+(?=$CLS)|(?:one|two|three|four|five|six|seven|eight|nine|ten)(?= ))"

private val QUERY = listOf(
    Regex("^(?:请问|帮我|帮忙)?(?:找一下|找找|看看)?(.+?)(?:放在|放到|放|在|搁)?(?:哪里|哪儿|哪|什么地方)(?:了|呢|啊|呀|去了)?$", RegexOption.IGNORE_CASE),
    Regex("^(?:哪里|哪儿|哪)有(.+)$", RegexOption.IGNORE_CASE),
    Regex("^(?:我)?(?:找不到|找不着|在找|找)(.+?)(?:了)?$", RegexOption.IGNORE_CASE),
    Regex("^(?:where (?:is|are|was|were) |where's |where did i (?:put|leave) |i can't find |find |look for |looking for )(.+)$", RegexOption.IGNORE_CASE),
)
private val CATEGORY = listOf(
    Regex("^(?:查看|查询|列出|看看|显示)?(?:一下)?(?:我的)?所有(?:的)?(.+?)(?:类)?(?:物品|东西)?$", RegexOption.IGNORE_CASE),
    Regex("^(?:list|show)(?: me)? all(?: (?:my|the))? (.+)$", RegexOption.IGNORE_CASE),
)
private val DELETE = listOf(
    Regex("^(?:请)?(?:帮我)?(?:删除|删掉|移除|扔了|扔掉)(.+)$", RegexOption.IGNORE_CASE),
    Regex("^(?:请)?(?:帮我)?(?:把)?(.+?)(?:删除|删掉|删了|移除|扔了|扔掉|丢掉)(?:了|吧)?$", RegexOption.IGNORE_CASE),
    Regex("^(?:please )?(?:delete|remove|throw away|throw out|get rid of) (.+)$", RegexOption.IGNORE_CASE),
)
/** State changes: regex → (status, sign of the quantity change); group 1 is the item. */
private val STATE = listOf(
    Regex("^(?:我)?(?:把)?(.+?)借给(?:了)?(.+?)(?:了)?$", RegexOption.IGNORE_CASE) to 2,
    Regex("^(?:i )?lent (.+?) to (.+)$", RegexOption.IGNORE_CASE) to 2,
    Regex("^(.+?)(?:还回来了|还回来|还我了|归还了|拿回来了|找回来了)$", RegexOption.IGNORE_CASE) to 1,
    Regex("^(?:i )?got (.+?) back$", RegexOption.IGNORE_CASE) to 1,
    Regex("^(.+?)(?:丢了|弄丢了|不见了)$", RegexOption.IGNORE_CASE) to 3,
    Regex("^(?:我)?(?:弄)?丢了(.+)$", RegexOption.IGNORE_CASE) to 3,
    Regex("^(?:i )?lost (.+)$", RegexOption.IGNORE_CASE) to 3,
    Regex("^(.+?)(?:坏了|摔坏了|弄坏了|损坏了|碎了)$", RegexOption.IGNORE_CASE) to 4,
    Regex("^(.+?) (?:is|are) broken$", RegexOption.IGNORE_CASE) to 4,
    Regex("^(.+?)(?:用完了|用光了|吃完了|喝完了)$", RegexOption.IGNORE_CASE) to 5,
    Regex("^(?:i )?ran out of (.+)$", RegexOption.IGNORE_CASE) to 5,
    Regex("^(?:把)?(.+?)归档(?:了)?$", RegexOption.IGNORE_CASE) to 6,
    Regex("^(?:归档|archive )(.+)$", RegexOption.IGNORE_CASE) to 6,
)
private val RESTOCK = listOf(Regex("^(?:我)?(?:又|再)买了$NUM$CL(.+)$", RegexOption.IGNORE_CASE), Regex("^(?:i )?bought $NUM more (.+)$", RegexOption.IGNORE_CASE))
private val USED = listOf(Regex("^(?:我)?用(?:掉|了)了?$NUM$CL(.+)$", RegexOption.IGNORE_CASE), Regex("^(?:i )?used $NUM (.+)$", RegexOption.IGNORE_CASE))
private val MOVE = listOf(
    Regex("^(?:我)?(?:把)?(.+?)(?:移到|搬到|移动到|挪到|转移到|换到)(?:了)?(.+)$", RegexOption.IGNORE_CASE),
    Regex("^(.+?)现在(?:放)?在(.+)$", RegexOption.IGNORE_CASE),
    Regex("^(?:i )?(?:move|moved) (.+?) to (.+)$", RegexOption.IGNORE_CASE),
    Regex("^(.+?) (?:is|are) now (?:in|on|at|under|inside) (.+)$", RegexOption.IGNORE_CASE),
)
private val RECORD_VERB = Regex("^(?:请)?(?:帮我|帮忙)?(?:记一下|记下来|记下|记住|记录一下|记录|记着|登记一下|登记)[:：,，]?|^(?:please )?(?:remember|note|record)(?: that)? ", RegexOption.IGNORE_CASE)
private val RECORD = listOf(
    Regex("^(?:我)?(?:把)?(.+?)(?:放在了|放在|放到了|放到|放进了|放进|放回了|放回|存放在|存在|收在|搁在|挂在|藏在|放|在)(.+)$", RegexOption.IGNORE_CASE),
    Regex("^(?:i )?(?:put|placed|left|stored|keep|kept) (.+?) (?:in|on|under|inside|into|at|behind) (.+)$", RegexOption.IGNORE_CASE),
    Regex("^(.+?) (?:is|are) (?:in|on|at|under|inside|behind) (.+)$", RegexOption.IGNORE_CASE),
)
private val CONSULT = Regex("几个|几件|几|多少|有没有|还有|是否有|有什么|有哪些|how many|how much|do i have|is there|are there|what's in|what is in", RegexOption.IGNORE_CASE)
private val DETERMINER = Regex("^(?:把|我的|我那|那个|这个|那些|这些|the |my |a |an |some |your )+", RegexOption.IGNORE_CASE)
private val SPLIT_NAMES = Regex("\\s*(?:、|，|,|和|跟|与|及|以及|/| and )\\s*", RegexOption.IGNORE_CASE)
private val QUANTITY = Regex("^$NUM\\s*$CL(.+)$", RegexOption.IGNORE_CASE)
private val NUMBER_WORDS = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten")
private const val CN_DIGITS = "零一二三四五六七八九"

/** Arabic, English words up to ten, and Chinese numerals up to 九十九 (两 = 2). */
fun number(s: String): Int? {
    s.toIntOrNull()?.let { return it }
    NUMBER_WORDS.indexOf(s.lowercase()).takeIf { it >= 0 }?.let { return it }
    val t = s.replace('两', '二')
    if (t.isEmpty() || t.any { it != '十' && it !in CN_DIGITS }) return null
    val ten = t.indexOf('十')
    if (ten < 0) return if (t.length == 1) CN_DIGITS.indexOf(t[0]) else null
    val tens = if (ten == 0) 1 else CN_DIGITS.indexOf(t[0]).takeIf { ten == 1 } ?: return null
    val ones = when (t.length - ten) { 1 -> 0; 2 -> CN_DIGITS.indexOf(t[ten + 1]); else -> return null }
    return tens * 10 + ones
}

private val CATEGORY_WORDS = listOf(
    "证件" to listOf("护照", "身份证", "驾照", "驾驶证", "户口本", "学生证", "工作证", "社保卡", "银行卡", "信用卡", "passport", "id card", "license"),
    "电子设备" to listOf("充电器", "数据线", "耳机", "手机", "电脑", "平板", "相机", "充电宝", "遥控器", "u盘", "charger", "cable", "phone", "laptop", "headphone", "earphone", "camera", "remote"),
    "药品" to listOf("药", "创可贴", "medicine", "pill", "bandage"),
    "书籍" to listOf("书", "杂志", "字典", "book", "magazine"),
    "文具" to listOf("笔", "本子", "胶水", "剪刀", "pen", "notebook", "scissors"),
    "衣物" to listOf("衣服", "外套", "裤子", "袜子", "帽子", "围巾", "手套", "shirt", "jacket", "coat", "sock", "hat", "scarf", "glove"),
    "鞋类" to listOf("鞋", "靴", "shoe", "boot"),
    "工具" to listOf("螺丝刀", "锤子", "扳手", "钳子", "胶带", "手电筒", "screwdriver", "hammer", "wrench", "tape", "flashlight"),
    "日用品" to listOf("纸巾", "毛巾", "牙刷", "电池", "雨伞", "tissue", "towel", "toothbrush", "batter", "umbrella"),
    "其他" to listOf("钥匙", "key"),
)

/**
 * [locationPaths] are the user's stored location paths ("卧室/抽屉"); [storedCategory] gives the
 * category of a stored item of that name; [chat] answers a sentence no rule takes, or null.
 */
class IntentParser(
    private val locationPaths: List<String>,
    private val storedCategory: (String) -> String?,
    private val chat: (String) -> String? = { null },
) {
    fun parse(raw: String): Parsed {
        val question = raw.trim().endsWith("?") || raw.trim().endsWith("？") || raw.trim().endsWith("吗")
        val text = raw.trim().trimEnd('。', '.', '!', '?', '！', '？', '~', '～', ' ')
        val verb = RECORD_VERB.find(text)
        val t = verb?.let { text.substring(it.range.last + 1).trim() } ?: text
        QUERY.firstMatch(t)?.let { m -> names(m[1]).takeIf { it.isNotEmpty() }?.let { return Parsed("QUERY_LOCATION", it) } }
        CATEGORY.firstMatch(t)?.let { m -> m[1].trim().takeIf { it.isNotEmpty() }?.let { return Parsed("QUERY_CATEGORY", category = it) } }
        DELETE.firstMatch(t)?.let { m -> names(m[1]).takeIf { it.isNotEmpty() }?.let { return Parsed("DELETE_ITEM", it) } }
        for ((re, status) in STATE) {
            val m = re.find(t)?.groupValues ?: continue
            val n = names(m[1]).takeIf { it.isNotEmpty() } ?: continue
            return Parsed("UPDATE_ITEM_STATE", n, targetStatus = status, borrowedTo = m.getOrNull(2)?.let(::clean)?.takeIf { status == 2 })
        }
        for ((list, sign) in listOf(RESTOCK to 1, USED to -1)) {
            val m = list.firstMatch(t) ?: continue
            val count = number(m[1]) ?: continue
            val n = names(m[2]).takeIf { it.isNotEmpty() } ?: continue
            return Parsed("UPDATE_ITEM_STATE", n, targetStatus = if (sign > 0) 1 else null, quantityDelta = sign * count)
        }
        if (!question) {
            MOVE.firstMatch(t)?.let { m ->
                val n = names(m[1])
                if (n.isNotEmpty() && clean(m[2]).isNotEmpty()) return Parsed("UPDATE_LOCATION", n, place(m[2]))
            }
            record(t, verb != null)?.let { return it }
        }
        if (CONSULT.containsMatchIn(t)) return Parsed("CONSULT_ITEMS")
        return Parsed("UNKNOWN", answer = chat(raw.trim()))
    }

    /** Several clauses split on ；; (or on ， when each carries its own place) become entries. */
    private fun record(t: String, verb: Boolean): Parsed? {
        val clauses = t.split(Regex("[；;]", RegexOption.IGNORE_CASE)).map { it.trim() }.filter { it.isNotEmpty() }.flatMap { clause ->
            val parts = clause.split(Regex("[，,]", RegexOption.IGNORE_CASE)).map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size > 1 && parts.all { RECORD.firstMatch(it) != null }) parts else listOf(clause)
        }
        val entries = clauses.mapNotNull { clause ->
            val m = RECORD.firstMatch(clause)
            when {
                m != null && clean(m[2]).isNotEmpty() -> names(m[1]).takeIf { it.isNotEmpty() }?.let { Entry(it, place(m[2]), categoryOf(it[0])) }
                verb -> names(clause).takeIf { it.isNotEmpty() }?.let { Entry(it, "", categoryOf(it[0])) }
                else -> null
            }
        }
        if (entries.isEmpty() || entries.size < clauses.size) return null
        val all = entries.flatMap { it.itemNames }.distinct()
        val single = clauses.singleOrNull()?.let { RECORD.firstMatch(it)?.get(1) ?: it }
        val quantity = single?.let { QUANTITY.find(clean(it))?.groupValues?.get(1)?.let(::number) }?.takeIf { all.size == 1 && it > 0 }
        return Parsed(
            "RECORD_LOCATION", all, entries[0].location, entries[0].category,
            quantity = quantity, entries = entries.takeIf { e -> e.map { it.location }.distinct().size > 1 }.orEmpty(),
        )
    }

    private fun List<Regex>.firstMatch(t: String): List<String>? = firstNotNullOfOrNull { it.find(t)?.groupValues }

    private fun clean(s: String): String =
        s.trim().replace(DETERMINER, "").trim().trimEnd('了', '呢', '吧', '啊', '呀').trim()

    /** Item names: split on 、，和 / and, determiners and counts dropped ("两把钥匙" → 钥匙). */
    private fun names(s: String): List<String> = clean(s).split(SPLIT_NAMES).map { part ->
        val c = clean(part)
        QUANTITY.find(c)?.groupValues?.takeIf { number(it[1]) != null && it[2].isNotBlank() }?.get(2)?.let(::clean) ?: c
    }.filter { it.isNotEmpty() }.distinct()

    fun categoryOf(name: String): String? = storedCategory(name)
        ?: CATEGORY_WORDS.firstOrNull { (_, words) -> words.any { name.contains(it, ignoreCase = true) } }?.first

    private fun compact(s: String) = s.lowercase().replace(Regex("[\\s的/]", RegexOption.IGNORE_CASE), "")

    /**
     * The phrase as a stored path when it is one, names one node, or spells a path's names in order
     * ("卧室抽屉" → 卧室/抽屉); a Chinese phrase that starts with a stored path hangs the rest under it.
     */
    fun place(phrase: String): String {
        var p = clean(phrase).removePrefix("了").trim()
        p = p.replace(Regex("^(?:the|my) ", RegexOption.IGNORE_CASE), "")
        val stripped = p.replace(Regex("(?:里面|里边|里头|里|中|上面|上)$", RegexOption.IGNORE_CASE), "")
        if (stripped.length >= 2) p = stripped
        if (p.isEmpty()) return ""
        val key = compact(p)
        locationPaths.firstOrNull { compact(it) == key }?.let { return it }
        locationPaths.filter { compact(it.substringAfterLast("/")) == key }.minByOrNull { it.length }?.let { return it }
        if (' ' !in p) {
            locationPaths.filter { compact(it).length >= 2 && key.startsWith(compact(it)) && key != compact(it) }
                .maxByOrNull { compact(it).length }?.let { return it + "/" + key.removePrefix(compact(it)) }
        }
        return p
    }
}

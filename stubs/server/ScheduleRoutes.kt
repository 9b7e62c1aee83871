/*
 * Stand-in for the app backend's schedule service, written for this project: list (0-based
 * pages), create, read, patch, delete, enable and disable a user's reminder schedules. Each
 * answer carries nextExecutionAt (ISO local date-time), computed from the schedule's 6- or 7-field
 * Quartz-style cron expression (sec min hour day-of-month month day-of-week [year]).
 */
package stubs.server

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

class Schedule(
    val id: String,
    val userId: String,
    var title: String,
    var description: String?,
    var taskType: String,
    var cronExpression: String,
    var enabled: Boolean,
    var itemIds: List<String>,
    var notificationSettings: JsonObject?,
    val createTime: LocalDateTime = LocalDateTime.now(),
    var updateTime: LocalDateTime = createTime,
    var lastExecutedAt: LocalDateTime? = null,
)

private val TASK_TYPES = setOf("INVENTORY_CHECK", "MAINTENANCE", "EXPIRY_WARNING", "CLEANUP", "CUSTOM")
private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
private val DAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

/** The values one cron field allows, or null for * and ?. Names count from [low] (JAN = 1, SUN = 1). */
private fun cronField(text: String, low: Int, high: Int, names: List<String> = emptyList()): Set<Int>? {
    if (text == "*" || text == "?") return null
    fun value(s: String): Int {
        val i = names.indexOf(s.uppercase())
        // Quartz's L, W and # forms (such as 6L, 15W or 2#1) are not accepted here and answer 400,
        // whereas Quartz accepts them.
        val v = if (i >= 0) i + low else s.toIntOrNull() ?: throw badRequest("cron 表达式不支持「$s」")
        if (v !in low..high) throw badRequest("cron 取值「$s」越界")
        return v
    }
    return text.split(",").flatMap { part ->
        val step = part.substringAfter("/", "1").toIntOrNull()?.takeIf { it > 0 } ?: throw badRequest("cron 步长不合法")
        val range = part.substringBefore("/")
        val (from, to) = when {
            range == "*" -> low to high
            "-" in range -> value(range.substringBefore("-")) to value(range.substringAfter("-"))
            "/" in part -> value(range) to high
            else -> value(range) to value(range)
        }
        (from..to step step).toList()
    }.toSet()
}

/** The first time after [after] that the cron expression fires, within five years; bad text gives 400. */
fun nextFire(cron: String, after: LocalDateTime = LocalDateTime.now()): LocalDateTime? {
    val f = cron.trim().split(Regex("\\s+"))
    if (f.size !in 6..7) throw badRequest("cron 表达式需要 6 个字段")
    val sec = cronField(f[0], 0, 59) ?: (0..59).toSet()
    val min = cronField(f[1], 0, 59) ?: (0..59).toSet()
    val hour = cronField(f[2], 0, 23) ?: (0..23).toSet()
    val dom = cronField(f[3], 1, 31)
    val month = cronField(f[4], 1, 12, MONTHS)
    val dow = cronField(f[5], 1, 7, DAYS)
    val year = f.getOrNull(6)?.let { cronField(it, 1970, 2199) }
    val start = after.truncatedTo(ChronoUnit.SECONDS)
    var day = start.toLocalDate()
    repeat(366 * 5) {
        val quartzDow = day.dayOfWeek.value % 7 + 1
        // When both day-of-month and day-of-week give values, a day counts if either one matches.
        // Quartz instead rejects such an expression and requires ? in one of the two fields.
        val dayOk = when {
            dom == null && dow == null -> true
            dom == null -> quartzDow in dow!!
            dow == null -> day.dayOfMonth in dom
            else -> day.dayOfMonth in dom || quartzDow in dow
        }
        if (dayOk && (month == null || day.monthValue in month) && (year == null || day.year in year)) {
            for (h in hour.sorted()) for (m in min.sorted()) for (s in sec.sorted()) {
                val t = day.atTime(h, m, s)
                if (t.isAfter(start)) return t
            }
        }
        day = day.plusDays(1)
    }
    return null
}

private fun Schedule.json(): Map<String, Any?> = linkedMapOf(
    "id" to id, "title" to title, "description" to description, "taskType" to taskType,
    "cronExpression" to cronExpression, "enabled" to enabled, "userId" to userId,
    "taskStatus" to if (enabled) "ACTIVE" else "PAUSED", "itemIds" to itemIds, "notificationSettings" to notificationSettings,
    "createTime" to fmt(createTime), "updateTime" to fmt(updateTime), "createdAt" to iso(createTime), "updatedAt" to iso(updateTime),
    "lastExecutedAt" to lastExecutedAt?.let(::iso), "nextExecutionAt" to if (enabled) nextFire(cronExpression)?.let(::iso) else null,
)

private fun Call.schedule(): Schedule =
    store.schedules[p("id")]?.takeIf { it.userId == uid } ?: throw notFound("提醒不存在")

private fun taskType(t: String): String = t.uppercase().also { if (it !in TASK_TYPES) throw badRequest("未知的任务类型「$t」") }

private fun Call.patch(s: Schedule): Map<String, Any?> {
    val o = json
    o.s("title")?.trim()?.let { if (it.isEmpty()) throw badRequest("标题不能为空") else s.title = it }
    o.s("description")?.let { s.description = it }
    o.s("taskType")?.let { s.taskType = taskType(it) }
    o.s("cronExpression")?.let { nextFire(it); s.cronExpression = it.trim() }
    o.b("enabled")?.let { s.enabled = it }
    o.strings("itemIds")?.let { s.itemIds = it }
    o.obj("notificationSettings")?.let { s.notificationSettings = it }
    s.updateTime = LocalDateTime.now()
    return s.json()
}

fun Router.scheduleRoutes() {
    on("GET", "schedules") { c ->
        val mine = c.store.schedules.values.filter { it.userId == c.uid }.sortedBy { it.createTime }
        paged(mine.map { it.json() }, c.qInt("page", 0), c.qInt("size", 20), 0)
    }

    on("POST", "schedules") { c ->
        val title = c.json.s("title")?.trim().orEmpty()
        val cron = c.json.s("cronExpression")?.trim().orEmpty()
        if (title.isEmpty()) throw badRequest("标题不能为空")
        nextFire(cron)
        val s = Schedule(c.store.newId(), c.uid, title, null, taskType(c.json.s("taskType") ?: "CUSTOM"), cron, true, emptyList(), null)
        c.store.schedules[s.id] = s
        c.patch(s)
    }

    on("GET", "schedules/{id}") { c -> c.schedule().json() }
    on("PUT", "schedules/{id}") { c -> c.patch(c.schedule()) }

    on("DELETE", "schedules/{id}") { c ->
        c.store.schedules.remove(c.schedule().id)
        null
    }

    on("POST", "schedules/{id}/enable") { c -> c.schedule().apply { enabled = true; updateTime = LocalDateTime.now() }.json() }
    on("POST", "schedules/{id}/disable") { c -> c.schedule().apply { enabled = false; updateTime = LocalDateTime.now() }.json() }
}

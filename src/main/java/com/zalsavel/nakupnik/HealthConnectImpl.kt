/*
 * Reads Health Connect data for one local day, or an inclusive run of days, and turns it into
 * Capacitor JSObjects. readDay and readRange parse their ISO date strings through parse, which
 * turns null or malformed input into BadDate, and hand each day to day. day runs one aggregate
 * query for the daily totals, then pages through exercise sessions, with one further aggregate per
 * session for its calories. The only stored state is the lazily built permission set, which
 * hasPermissions and permissionIntent share.
 */
package com.zalsavel.nakupnik

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.time.DateTimeException
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/**
 * Health Connect reads. Only aggregated values and coarse exercise summaries are returned as
 * JSObjects; raw records never leave this file.
 *
 * Read types: activeCaloriesBurned, totalCaloriesBurned, steps, exerciseSession; reads go one day
 * at a time, with a range spanning at most 62 days.
 */
internal object HealthConnectImpl {
    /**
     * Compared with the day difference between from and to, not the day count, so two dates 62
     * days apart pass and produce 63 entries.
     */
    private const val MAX_RANGE_DAYS = 62L
    /**
     * Also used as the page size, so one full page already reaches the cap.
     */
    private const val MAX_RECORDS = 100 // exercise sessions per day

    /**
     * hasPermissions uses containsAll, so a partial grant of these four reads counts as not
     * granted.
     */
    val PERMISSIONS: Set<String> by lazy {
        setOf(
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        )
    }

    /** `available` | `needs-update` | `not-installed` | `unsupported` (unavailable on API 34+). */
    fun status(context: Context): String = when (HealthConnectClient.getSdkStatus(context)) {
        // Any SDK status other than these two goes to the else branch, where the platform version
        // alone picks the label.
        HealthConnectClient.SDK_AVAILABLE -> "available"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "needs-update"
        else ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) "unsupported" else "not-installed"
    }

    /**
     * readRange calls this once and reuses the client for every day in the loop.
     */
    fun client(context: Context): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    suspend fun hasPermissions(context: Context): Boolean =
        client(context).permissionController.getGrantedPermissions().containsAll(PERMISSIONS)

    /** Intent for the permission contract. */
    fun permissionIntent(context: Context): Intent =
        PermissionController.createRequestPermissionResultContract().createIntent(context, PERMISSIONS)

    /**
     * Carries no message, so a null date, an unparsable date and a rejected range all look the
     * same to callers.
     */
    class BadDate : Exception()

    private fun parse(s: String?): LocalDate =
        try {
            // Expects ISO yyyy-MM-dd. A null throws BadDate inside the try, and it passes the
            // catch because BadDate is not a DateTimeException.
            LocalDate.parse(s ?: throw BadDate())
        } catch (e: DateTimeException) {
            throw BadDate()
        }

    suspend fun readDay(context: Context, date: String?): JSObject =
        day(client(context), parse(date))

    suspend fun readRange(context: Context, from: String?, to: String?): JSObject {
        val start = parse(from)
        val end = parse(to)
        // This value is negative when end precedes start, which is why the next line also checks
        // isBefore.
        val spanDays = Duration.between(start.atStartOfDay(), end.atStartOfDay()).toDays()
        if (end.isBefore(start) || spanDays > MAX_RANGE_DAYS) throw BadDate()

        val client = client(context)
        val days = JSArray()
        var d = start
        // Inclusive of both ends, so equal from and to yields exactly one day.
        while (!d.isAfter(end)) {
            days.put(day(client, d))
            d = d.plusDays(1)
        }
        return JSObject().put("days", days)
    }

    private suspend fun day(c: HealthConnectClient, date: LocalDate): JSObject {
        // Local date-times with no zone. The totals filter below uses them directly, while the
        // session filter converts them to instants.
        val dayStart = date.atStartOfDay()
        val dayEnd = date.plusDays(1).atStartOfDay()

        // Daily totals for the local day.
        val agg = c.aggregate(
            AggregateRequest(
                setOf(
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                    StepsRecord.COUNT_TOTAL,
                ),
                TimeRangeFilter.between(dayStart, dayEnd),
            ),
        )
        val obj = JSObject().put("date", date.toString())
        // Math.round gives a Long. A metric that is absent from the result omits its key instead
        // of writing 0.
        agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { obj.put("activeKcal", Math.round(it.inKilocalories)) }
        agg[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let { obj.put("totalKcal", Math.round(it.inKilocalories)) }
        agg[StepsRecord.COUNT_TOTAL]?.let { obj.put("steps", it) }

        // Workouts: min + per-session activeKcal; routes/HR samples are never read.
        val zone = ZoneId.systemDefault()
        // Uses the device zone, so on a daylight-saving change day the window spans 23 or 25
        // hours.
        val timeFilter = TimeRangeFilter.between(dayStart.atZone(zone).toInstant(), dayEnd.atZone(zone).toInstant())
        val workouts = JSArray()
        var taken = 0
        var pageToken: String? = null
        do {
            val resp = c.readRecords(
                ReadRecordsRequest(ExerciseSessionRecord::class, timeFilter, pageSize = MAX_RECORDS, pageToken = pageToken),
            )
            for (s in resp.records) {
                if (taken++ >= MAX_RECORDS) break
                val w = JSObject()
                    .put("type", exerciseType(s.exerciseType))
                    .put("minutes", Math.max(0L, Duration.between(s.startTime, s.endTime).toMinutes()))
                // Attach this session's kcal, best-effort: a missing/failed aggregate just omits it.
                try {
                    // One extra query per kept session, up to 100 per day. Any exception here
                    // drops only the kcal key.
                    val kcalAgg = c.aggregate(
                        AggregateRequest(
                            setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                            TimeRangeFilter.between(s.startTime, s.endTime),
                        ),
                    )
                    kcalAgg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { v -> w.put("kcal", Math.round(v.inKilocalories)) }
                } catch (e: Exception) {
                }
                workouts.put(w)
            }
            // Paging ends on an empty page, on reaching the cap, or when the response has no next
            // token.
            pageToken = if (resp.records.isEmpty() || taken >= MAX_RECORDS) null else resp.pageToken
        } while (pageToken != null)
        // Always present, possibly as an empty array.
        obj.put("exercises", workouts)
        return obj
    }

    // Maps Health Connect exercise types onto a coarse set of categories.
    private fun exerciseType(t: Int): String = when (t) {
        // Several Health Connect types collapse into one label. Any type not listed here becomes
        // other.
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING, ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength"
        else -> "other"
    }
}

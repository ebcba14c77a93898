/*
 * Seeds the Health Connect stub with steps, calorie and exercise records around one local day and
 * grants the read permissions. It then checks the HealthConnect plugin's readDay and readRange
 * replies: the JSON of a day, the cap on sessions, the error codes and the longest range.
 */
package com.zalsavel.nakupnik

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class HealthConnectImplTest : BridgeTest() {
    private val day = LocalDate.parse("2026-03-10")

    /** An instant of [day] plus the given days, local time. */
    private fun at(time: String, days: Long = 0) = day.plusDays(days).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant()

    /**
     * The zone offset at the day's start, stamped on every record, including those on later days.
     */
    private val offset = ZoneId.systemDefault().rules.getOffset(day.atStartOfDay())

    private fun insert(records: List<Record>) = runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(records) }

    private fun session(type: Int, start: Instant, end: Instant) =
        ExerciseSessionRecord(start, offset, end, offset, Metadata.manualEntry(), type, exerciseRoute = null)

    @Before
    fun data() {
        // The 5000 steps start half an hour after midnight, so they belong to the next local day,
        // not this one.
        insert(
            listOf(
                StepsRecord(at("08:00"), offset, at("09:00"), offset, 1200, Metadata.manualEntry()),
                StepsRecord(at("18:00"), offset, at("18:30"), offset, 800, Metadata.manualEntry()),
                StepsRecord(at("00:30", 1), offset, at("01:00", 1), offset, 5000, Metadata.manualEntry()),
                ActiveCaloriesBurnedRecord(at("07:00"), offset, at("07:31"), offset, Energy.kilocalories(250.4), Metadata.manualEntry()),
                TotalCaloriesBurnedRecord(at("00:00"), offset, at("23:59"), offset, Energy.kilocalories(2100.6), Metadata.manualEntry()),
                session(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, at("07:00"), at("07:31:59")),
                session(ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON, at("12:00"), at("12:00:59")),
            ),
        )
    }

    private fun read(options: String) = resolve("HealthConnect", "readDay", options)

    @Test
    fun readDayGivesTheLocalDayTotalsAndItsExercises() {
        grant(HealthConnectImpl.PERMISSIONS)
        // Steps are 1200 + 800 = 2000. Kcal are rounded, 250.4 to 250 and 2100.6 to 2101, and
        // minutes drop the seconds, 31:59 to 31 and 0:59 to 0. Running gets the active kcal that
        // start inside it, while badminton shows as other and, having none, has no kcal key.
        assertEquals(
            """{"date":"2026-03-10","activeKcal":250,"totalKcal":2101,"steps":2000,"exercises":[""" +
                """{"type":"running","minutes":31,"kcal":250},{"type":"other","minutes":0}]}""",
            read("""{"date":"2026-03-10"}""").toString(),
        )
    }

    @Test
    fun readDayKeepsAtMost100Sessions() {
        grant(HealthConnectImpl.PERMISSIONS)
        // Adds 101 one-minute yoga sessions two days on, one each minute from 10:00; the reply
        // keeps 100 of them.
        insert((0L until 101L).map { session(ExerciseSessionRecord.EXERCISE_TYPE_YOGA, at("10:00", 2).plusSeconds(60 * it), at("10:01", 2).plusSeconds(60 * it)) })
        assertEquals(100, read("""{"date":"2026-03-12"}""").getJSONArray("exercises").length())
    }

    @Test
    fun readDayRejectsABadDateAndMissingPermissions() {
        // With nothing granted, even a valid date gives HC_NO_PERMISSION; once granted, a missing
        // date or one not in year-month-day form gives HC_BAD_DATE.
        assertEquals("HC_NO_PERMISSION", reject("HealthConnect", "readDay", """{"date":"2026-03-10"}"""))
        grant(HealthConnectImpl.PERMISSIONS)
        assertEquals("HC_BAD_DATE", reject("HealthConnect", "readDay"))
        assertEquals("HC_BAD_DATE", reject("HealthConnect", "readDay", """{"date":"10.3.2026"}"""))
    }

    @Test
    fun readRangeGivesEveryDayOfAtMost62() {
        grant(HealthConnectImpl.PERMISSIONS)
        val days = resolve("HealthConnect", "readRange", """{"from":"2026-03-10","to":"2026-03-12"}""").getJSONArray("days")
        assertEquals(3, days.length())
        // Index 1 is the next day, with the 5000 steps that started after midnight.
        assertEquals(5000, days.getJSONObject(1).getInt("steps"))
        // A day with no data leaves the metrics out.
        assertEquals("""{"date":"2026-03-12","exercises":[]}""", days.getJSONObject(2).toString())
        // From and to are 62 days apart (31 + 28 + 3) and both ends count, so 63 days come back
        // with to last; a to one day later, or a to before from, is rejected.
        val longest = resolve("HealthConnect", "readRange", """{"from":"2026-01-01","to":"2026-03-04"}""").getJSONArray("days")
        assertEquals(63, longest.length())
        assertEquals("2026-03-04", longest.getJSONObject(62).getString("date"))
        assertEquals("HC_BAD_DATE", reject("HealthConnect", "readRange", """{"from":"2026-01-01","to":"2026-03-05"}"""))
        assertEquals("HC_BAD_DATE", reject("HealthConnect", "readRange", """{"from":"2026-03-12","to":"2026-03-10"}"""))
    }
}

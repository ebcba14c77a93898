/*
 * Stand-in for the device's Health Connect service, which Robolectric doesn't have. Compiled for the
 * tests and the start only, and applied to every Robolectric run (robolectric.properties `shadows=`).
 * It registers a HealthConnectManager without a binder and answers what connect-client calls for this
 * app: insertRecords keeps the records, readRecords pages through them, aggregate sums steps and kcal.
 * A read of a type whose read permission isn't granted fails with ERROR_SECURITY, as on a device.
 * A record belongs to a time range when it starts in it. Its data lives for one test (one Application).
 */
package stubs

import android.app.SystemServiceRegistry
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.os.OutcomeReceiver
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(HealthServicesInitializer::class, minSdk = 34)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic
        @Implementation
        fun registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService(
                Context.HEALTHCONNECT_SERVICE,
                HealthConnectManager::class.java,
                SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { context ->
                    ReflectionHelpers.callConstructor(
                        HealthConnectManager::class.java,
                        ClassParameter.from(Context::class.java, context),
                        ClassParameter.from(IHealthConnectService::class.java, null),
                    )
                },
            )
        }
    }
}

@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        // This stub stores records with no write-permission check, whereas the platform's
        // insertRecords fails when the app lacks write permission for a record type.
        records.forEach { it.metadata.id = UUID.randomUUID().toString() }
        store().addAll(records)
        executor.execute { receiver.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) = answer(executor, receiver, listOf(request.recordType)) {
        // Only filter-based requests work in this stub: a ReadRecordsRequestUsingIds, which the
        // platform reads by id, fails on this cast.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val found = inRange(request.recordType, filters.timeRangeFilter!!).sortedBy { it.startTime }
        val from = maxOf(0L, filters.pageToken).toInt()
        val page = found.drop(from).take(filters.pageSize)
        val next = from + page.size
        @Suppress("UNCHECKED_CAST")
        ReadRecordsResponse(page as List<T>, if (next < found.size) next.toLong() else -1L)
    }

    /**
     * An aggregation type outside SUMS throws NoSuchElementException in this stub, while the
     * platform aggregates many more types.
     */
    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) = answer(executor, receiver, request.aggregationTypes.map { SUMS.getValue(it).first }) {
        val results = HashMap<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            val (recordType, sum) = SUMS.getValue(type)
            val found = inRange(recordType, request.timeRangeFilter)
            // A metric with no data is left out of the response.
            if (found.isNotEmpty()) {
                results[type.aggregationTypeIdentifier] =
                    AggregateResult(sum(found)).setDataOrigins(listOf(RuntimeEnvironment.getApplication().packageName))
            }
        }
        AggregateRecordsResponse<T>(results)
    }

    private fun <R> answer(
        executor: Executor,
        receiver: OutcomeReceiver<R, HealthConnectException>,
        types: List<Class<out Record>>,
        result: () -> R,
    ) {
        val denied = types.firstOrNull { !granted(READ.getValue(it)) }
        if (denied == null) {
            val value = result()
            executor.execute { receiver.onResult(value) }
        } else {
            val error = HealthConnectException(HealthConnectException.ERROR_SECURITY, "${READ[denied]} not granted")
            executor.execute { receiver.onError(error) }
        }
    }

    private fun granted(permission: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        val i = info.requestedPermissions?.indexOf(permission) ?: -1
        return i >= 0 && info.requestedPermissionsFlags!![i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
    }

    private fun inRange(type: Class<out Record>, filter: TimeRangeFilter): List<IntervalRecord> =
        store().filter { type.isInstance(it) }.map { it as IntervalRecord }.filter {
            when (filter) {
                is TimeInstantRangeFilter -> it.startTime >= filter.startTime && it.startTime < filter.endTime
                is LocalTimeRangeFilter -> LocalDateTime.ofInstant(it.startTime, it.startZoneOffset).let { start ->
                    start >= filter.startTime && start < filter.endTime
                }
                else -> false
            }
        }

    companion object {
        private val READ: Map<Class<out Record>, String> = mapOf(
            StepsRecord::class.java to HealthPermissions.READ_STEPS,
            ActiveCaloriesBurnedRecord::class.java to HealthPermissions.READ_ACTIVE_CALORIES_BURNED,
            TotalCaloriesBurnedRecord::class.java to HealthPermissions.READ_TOTAL_CALORIES_BURNED,
            ExerciseSessionRecord::class.java to HealthPermissions.READ_EXERCISE,
        )

        private val SUMS: Map<Any, Pair<Class<out Record>, (List<IntervalRecord>) -> Any>> = mapOf(
            StepsRecord.STEPS_COUNT_TOTAL to Pair(StepsRecord::class.java) { rs -> rs.sumOf { (it as StepsRecord).count } },
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to Pair(ActiveCaloriesBurnedRecord::class.java) { rs ->
                Energy.fromCalories(rs.sumOf { (it as ActiveCaloriesBurnedRecord).energy.inCalories })
            },
            TotalCaloriesBurnedRecord.ENERGY_TOTAL to Pair(TotalCaloriesBurnedRecord::class.java) { rs ->
                Energy.fromCalories(rs.sumOf { (it as TotalCaloriesBurnedRecord).energy.inCalories })
            },
        )

        private var owner: Context? = null
        private val records = mutableListOf<Record>()

        /** The records of the running test's Application; a new Application starts empty. */
        private fun store(): MutableList<Record> {
            val app = RuntimeEnvironment.getApplication()
            if (owner !== app) {
                owner = app
                records.clear()
            }
            return records
        }
    }
}

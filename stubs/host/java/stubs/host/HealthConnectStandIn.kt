/*
 * Stand-in for the phone's Health Connect service (host run and tests only). Robolectric has no
 * "healthconnect" service, so this shadow hands the library's own HealthConnectClient.getSdkStatus
 * and getOrCreate the served FakeHealthConnectClient; the app's code runs unchanged on the records
 * a run inserts. Grants go through the fake's permission controller; aggregates, reads by id and the
 * change cursor are served from the inserted records.
 */
package stubs.host

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.changes.UpsertionChange
import java.util.concurrent.ConcurrentHashMap
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

object HealthConnectStandIn {
    @Volatile var sdkStatus = HealthConnectClient.SDK_AVAILABLE
    lateinit var permissions: FakePermissionController
    lateinit var client: FakeHealthConnectClient
    /** Every stored record in insert order (sessions as Health Connect keeps them, with their ids). */
    private val changes = CopyOnWriteArrayList<Record>()
    private val tokens = ConcurrentHashMap<String, Pair<Set<KClass<out Record>>, Int>>()
    private val expired = ConcurrentHashMap.newKeySet<String>()

    init { reset() }

    /** A phone with Health Connect installed, no grants and no records. */
    fun reset() {
        sdkStatus = HealthConnectClient.SDK_AVAILABLE
        permissions = FakePermissionController(false)
        client = FakeHealthConnectClient(permissionController = permissions)
        // the fake's own change tokens lose or repeat changes after the first pass: a token here is a place in
        // the list of stored changes, and each pass moves it to the end
        client.overrides.getChangesToken = MutableStub { request: ChangesTokenRequest -> token(request.recordTypes, changes.size) }
        client.overrides.getChanges = MutableStub { token: String ->
            val (types, from) = tokens[token] ?: throw IllegalArgumentException("unknown changes token")
            val end = changes.size
            if (token in expired) ChangesResponse(emptyList(), token, false, true)
            else ChangesResponse(changes.subList(from, end).filter { it::class in types }.map { UpsertionChange(it) }, token(types, end), false, false)
        }
        client.overrides.aggregate = MutableStub { request: AggregateRequest -> aggregate(request) }
        // the fake looks ids up under its own package only; records here come from other apps on the phone
        client.overrides.readRecord = MutableStub { id: String -> ReadRecordResponse(readById(id)) }
        changes.clear()
        tokens.clear()
        expired.clear()
    }

    /** Health Connect forgets a change token, as it does after about 30 days. */
    fun expire(token: String) {
        expired += token
    }

    private fun token(types: Set<KClass<out Record>>, at: Int): String = "changes-${tokens.size}".also { tokens[it] = types to at }

    /** Stores records as apps on the phone would; returns their new ids. */
    fun insert(vararg inserted: Record): List<String> = runBlocking {
        client.insertRecords(inserted.toList()).recordIdsList.also { ids ->
            ids.forEachIndexed { i, id ->
                changes += if (inserted[i] is ExerciseSessionRecord || inserted[i] is SleepSessionRecord) readById(id) else inserted[i]
            }
        }
    }

    private fun readById(id: String): Record = runBlocking {
        listOf<KClass<out Record>>(ExerciseSessionRecord::class, SleepSessionRecord::class).firstNotNullOfOrNull { type ->
            client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.after(Instant.EPOCH))).records.firstOrNull { it.metadata.id == id }
        } ?: throw IllegalArgumentException("no record $id")
    }

    private fun aggregate(request: AggregateRequest): AggregationResult {
        val range = AggregateRequests.range(request)
        val inRange = changes.filter { AggregateRequests.within(it, range) }
        val bpm = inRange.filterIsInstance<HeartRateRecord>().flatMap { r -> r.samples.map { it.beatsPerMinute } }
        val values = HashMap<AggregateMetric<Any>, Any>()
        fun put(metric: AggregateMetric<*>, value: Any?) {
            @Suppress("UNCHECKED_CAST")
            if (value != null && metric in AggregateRequests.metrics(request)) values[metric as AggregateMetric<Any>] = value
        }
        val active = inRange.filterIsInstance<ActiveCaloriesBurnedRecord>()
        val total = inRange.filterIsInstance<TotalCaloriesBurnedRecord>()
        val distance = inRange.filterIsInstance<DistanceRecord>()
        put(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, active.takeIf { it.isNotEmpty() }?.let { l -> Energy.kilocalories(l.sumOf { it.energy.inKilocalories }) })
        put(TotalCaloriesBurnedRecord.ENERGY_TOTAL, total.takeIf { it.isNotEmpty() }?.let { l -> Energy.kilocalories(l.sumOf { it.energy.inKilocalories }) })
        put(DistanceRecord.DISTANCE_TOTAL, distance.takeIf { it.isNotEmpty() }?.let { l -> Length.meters(l.sumOf { it.distance.inMeters }) })
        put(HeartRateRecord.BPM_AVG, bpm.takeIf { it.isNotEmpty() }?.average()?.toLong())
        put(HeartRateRecord.BPM_MAX, bpm.maxOrNull())
        return androidx.health.connect.client.testing.AggregationResult(emptySet(), values)
    }
}

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStandIn.sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        if (HealthConnectStandIn.sdkStatus != HealthConnectClient.SDK_AVAILABLE) throw IllegalStateException("Service not available")
        return HealthConnectStandIn.client
    }
}

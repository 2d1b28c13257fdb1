/*
 * Pulls exercise and sleep sessions from Health Connect and posts them as JSON to a backend ingest
 * endpoint. It reads incrementally through a stored change cursor, and falls back to a 30-day
 * backfill when the cursor is missing, expired or the synced type set has changed. syncHealthData
 * drives the whole pass: it checks the device token and permissions, collects records keyed by id,
 * converts them with buildExerciseJson and sleepSessionToJson, uploads them in batches and then
 * saves the cursor and timestamps in SessionStore's shared preferences. A companion-level Mutex
 * serializes syncs across all instances. uploadRoute separately thins a GPS route and posts it.
 */
package app.health.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import core.Availability
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

class HealthSyncManager(ctx: Context) {

    /**
     * Only the application context is kept, so an Activity passed as ctx is not retained by this
     * manager.
     */
    val app = ctx.applicationContext
    private val store = SessionStore(app)
    /**
     * Created lazily, so no Health Connect client exists until a method first touches it.
     */
    val client by lazy { HealthConnectClient.getOrCreate(app) }

    /**
     * The lock lives in the companion and is held for the whole pass, so concurrent calls, even
     * from separate instances, run one after another instead of both reading and then overwriting
     * the same cursor.
     */
    suspend fun syncHealthData(): SyncSummary = syncMutex.withLock {
        val token = store.token ?: throw MissingDeviceTokenException()
        if (!Availability.healthConnect(app)) throw HealthConnectPermissionException()

        val granted = client.permissionController.getGrantedPermissions()
        // Only exercise and sleep permissions decide what is synced; heart rate, calories and
        // distance are read later per exercise, inside buildExerciseJson.
        val kinds = buildSet<KClass<out Record>> {
            if (exerciseSessionPermission in granted) add(ExerciseSessionRecord::class)
            if (sleepSessionPermission in granted) add(SleepSessionRecord::class)
        }
        if (kinds.isEmpty()) throw HealthConnectPermissionException()

        // Reset the change cursor when the synced type set changes, so the
        // history gets backfilled.
        val types = kinds.joinToString(",") { it.simpleName.toString() } + ";r1"
        val typesChanged = store.prefs.getString("changesTypes", null) != types
        // Clearing the cursor makes the read below return null, which routes this pass into the
        // backfill branch.
        if (typesChanged) store.prefs.edit().putString("changes", null).apply()

        // Keyed by metadata id: a record upserted several times keeps only its latest version, in
        // the position of its first insertion.
        val exercises = LinkedHashMap<String, ExerciseSessionRecord>()
        val sleepSessions = LinkedHashMap<String, SleepSessionRecord>()
        var changesToken: String? = store.prefs.getString("changes", null)
        // Set only on the backfill path and sent with every batch of this pass.
        var first = false

        // Read changes
        if (changesToken != null) {
            var expired = false
            // Follows nextChangesToken page by page while hasMore is true; deletions and record
            // types other than the two sessions are ignored.
            while (true) {
                val page = client.getChanges(changesToken!!)
                // Records gathered from earlier pages stay in the maps and are merged with the
                // backfill that follows.
                if (page.changesTokenExpired) {
                    expired = true
                    break
                }
                for (change in page.changes) {
                    if (change !is UpsertionChange) continue
                    val record = change.record

                    if (record is ExerciseSessionRecord) {
                        exercises[record.metadata.id] = record
                    } else if (record is SleepSessionRecord) {
                        sleepSessions[record.metadata.id] = record
                    }
                }
                changesToken = page.nextChangesToken
                if (!page.hasMore) break
            }
            if (expired) changesToken = null
        }

        // No usable cursor: take a new one and backfill the last 30 days
        if (changesToken == null) {
            // The new token is taken before the backfill read, so records written during that read
            // still surface on the next incremental pass.
            changesToken = client.getChangesToken(ChangesTokenRequest(kinds.toSet()))
            val range = TimeRangeFilter.between(Instant.now().minus(Duration.ofDays(30L)), Instant.now())
            first = true
            if (ExerciseSessionRecord::class in kinds) {
                for (record in readRecordsPaged(ExerciseSessionRecord::class, range)) {
                    exercises[record.metadata.id] = record
                }
            }
            if (SleepSessionRecord::class in kinds) {
                for (record in readRecordsPaged(SleepSessionRecord::class, range)) {
                    sleepSessions[record.metadata.id] = record
                }
            }
        }

        // hasChanges is false when both maps are empty; nothing is posted then, but the cursor is
        // still saved below.
        val hasChanges = !(exercises.isEmpty() && sleepSessions.isEmpty())
        var activities = 0
        var sleep = 0
        if (hasChanges) {
            val activityJson = exercises.values.map { buildExerciseJson(it, granted) }
            val sleepJson = sleepSessions.values.map { sleepSessionToJson(it) }

            // Activities go in batches of 15, sleep sessions in batches of 40
            val batches = activityJson.chunked(15).map { it to emptyList<JSONObject>() } +
                sleepJson.chunked(40).map { emptyList<JSONObject>() to it }

            for ((batchActivities, batchSleep) in batches) {
                // If this call throws, the saves below are skipped and the next sync starts again
                // from the previous cursor; batches already posted in this pass are then sent
                // again.
                val result = BackendClient.request(
                    token,
                    "POST",
                    "/api/fitness/health/ingest",
                    JSONObject()
                        .put("activities", JSONArray(batchActivities))
                        .put("sleep", JSONArray(batchSleep))
                        .put("first", first)
                )
                // optInt yields 0 when the response lacks the key, so the counts only add what the
                // backend reports.
                activities += result.optInt("activities")
                sleep += result.optInt("sleep")
            }
            // lastSent moves only when something was posted, while lastSync below moves on every
            // completed pass.
            store.prefs.edit().putLong("lastSent", System.currentTimeMillis()).apply()
        }

        // The cursor and its type signature are stored together and only after every batch
        // succeeded, so they always describe the same type set.
        store.prefs.edit().putString("changes", changesToken).apply()
        store.prefs.edit().putString("changesTypes", types).apply()
        store.prefs.edit().putBoolean("backfill", true).apply()
        store.prefs.edit().putLong("lastSync", System.currentTimeMillis()).apply()
        store.lastError = null

        SyncSummary(activities, sleep, hasChanges)
    }

    /** Reads the exercise session with the given id and returns its route result. */
    suspend fun readExerciseById(id: String): ExerciseRouteResult =
        client.readRecord(ExerciseSessionRecord::class, id).record.exerciseRouteResult

    /**
     * Uploads the GPS route of a workout, thinned to one point per 4 seconds
     * and capped at 4000 points. Returns the backend's "points" count.
     */
    fun uploadRoute(hcId: String, route: ExerciseRoute): Int {
        val token = store.token ?: throw MissingDeviceTokenException()
        // simple time-thinning: walk points, keep one per 4 seconds
        val points = ArrayList<Pair<Double, Double>>()
        // The MIN_VALUE sentinel makes the first valid point always kept.
        var lastTime = Long.MIN_VALUE
        // Out-of-range coordinates are dropped and the rest sorted by time before thinning.
        // Example: points at 0, 1.5, 3, 4.2, 7 and 8.5 s keep 0, 4.2 and 8.5, because the gap is
        // measured from the last kept point.
        for ((t, latitude, longitude) in route.route
            .map { Triple(it.time.toEpochMilli(), it.latitude, it.longitude) }
            .filter { it.second in -90.0..90.0 && it.third in -180.0..180.0 }
            .sortedBy { it.first }) {
            if (lastTime == Long.MIN_VALUE || t - lastTime >= 4_000L) {
                points.add(latitude to longitude)
                lastTime = t
            }
        }
        // cap at 4000 points by keeping every n-th point and the last one; n leaves room for the last
        val capped = if (points.size > 4000) points.filterIndexed { i, _ -> i % ((points.size + 3997) / 3999) == 0 || i == points.size - 1 }
        else points

        // Each point is sent as a two-element [latitude, longitude] array.
        val body = JSONObject().put("hcId", hcId).put(
            "points",
            JSONArray(capped.map { JSONArray().put(it.first).put(it.second) })
        )
        return BackendClient.request(token, "POST", "/api/fitness/health/route", body)
            .optInt("points")
    }

    /**
     * Builds one activity object for the session's own time window, querying aggregates and
     * heart-rate samples only for the data types whose read permission is in grantedPermissions.
     */
    suspend fun buildExerciseJson(e: ExerciseSessionRecord, grantedPermissions: Set<String>): JSONObject {
        val range = TimeRangeFilter.between(e.startTime, e.endTime)

        val hasActiveCalories =
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class) in grantedPermissions
        val hasTotalCalories =
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class) in grantedPermissions
        val hasHeartRate =
            HealthPermission.getReadPermission(HeartRateRecord::class) in grantedPermissions

        val desiredMetrics = buildSet<AggregateMetric<*>> {
            if (hasActiveCalories) {
                add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            }

            if (hasTotalCalories) {
                add(TotalCaloriesBurnedRecord.ENERGY_TOTAL)
            }

            if (HealthPermission.getReadPermission(DistanceRecord::class) in grantedPermissions) {
                add(DistanceRecord.DISTANCE_TOTAL)
            }

            if (hasHeartRate) {
                add(HeartRateRecord.BPM_AVG)
                add(HeartRateRecord.BPM_MAX)
            }
        }

        // No aggregate call is made when no metric is readable; any aggregate failure becomes
        // null, so the activity is still sent, just without calories, distance, avg or max.
        val aggregate = desiredMetrics
            .takeIf { it.isNotEmpty() }
            ?.let {
                runCatching { client.aggregate(AggregateRequest(it, range)) }.getOrNull()
            }

        val activeCalories =
            if (hasActiveCalories) aggregate?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                ?.inKilocalories else null

        val totalCalories =
            if (hasTotalCalories) aggregate?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)
                ?.inKilocalories else null

        // Active calories win and total calories are the fallback. Example: active null, total
        // 512.4 gives kcal 512.
        val kilocalories = activeCalories ?: totalCalories

        val distanceMetres =
            aggregate?.get(DistanceRecord.DISTANCE_TOTAL)
                ?.inMeters

        val json = JSONObject()
            .put("hcId", e.metadata.id)
            .put("type", exerciseTypeNames[e.exerciseType] ?: "OTHER_WORKOUT")
            .put("startUtc", e.startTime.toString())
            .put("endUtc", e.endTime.toString())

        // A blank title is omitted; otherwise only its first 80 characters are sent.
        e.title?.takeIf { it.isNotBlank() }
            ?.let { json.put("title", it.take(80)) }

        // Zero or negative values are left out rather than sent as 0.
        if (kilocalories != null && kilocalories > 0.0) {
            json.put("kcal", Math.round(kilocalories))
        }

        if (distanceMetres != null && distanceMetres > 0.0) {
            json.put("distanceM", Math.round(distanceMetres))
        }

        // HR samples: keep the first sample per 5-second bucket inside the
        // workout window, dropping values below 25 or above 250 bpm.
        if (hasHeartRate) {
            val startMs = e.startTime.toEpochMilli()
            // A failed heart-rate read yields no samples, but the "hr" object is still sent with
            // whatever avg and max the aggregate gave.
            val samples = runCatching { readRecordsPaged(HeartRateRecord::class, range) }
                .getOrDefault(emptyList())
                .flatMap { record -> record.samples.map { it.time.toEpochMilli() to it.beatsPerMinute } }
            val endMs = e.endTime.toEpochMilli()
            val kept = ArrayList<Pair<Int, Int>>()
            var lastBucket = -1L
            // Samples are sorted first, so within each bucket the earliest one is kept; comparing
            // against the last kept bucket alone is enough because buckets only increase.
            for ((ms, bpm) in samples.sortedBy { it.first }) {
                if (ms < startMs || ms > endMs) continue
                if (bpm < 25 || bpm > 250) continue
                // Example: a session starting at 10:00:00 with samples at 10:00:07.9, 10:00:09 and
                // 10:00:10 gives offsets 7, 9 and 10 s in buckets 1, 1 and 2. The sample at 9 s is
                // dropped.
                val offsetSec = (ms - startMs) / 1000
                val bucket = offsetSec / 5
                if (bucket == lastBucket) continue
                kept.add(offsetSec.toInt() to bpm.toInt())
                lastBucket = bucket
            }
            val hr = JSONObject()
                .put("samples", JSONArray(kept.map { JSONArray().put(it.first).put(it.second) }))
            aggregate?.get(HeartRateRecord.BPM_AVG)?.let { hr.put("avg", it) }
            aggregate?.get(HeartRateRecord.BPM_MAX)?.let { hr.put("max", it) }
            json.put("hr", hr)
        }

        return json
    }

    /**
     * Follows pageToken until it is null or empty and holds every record of the range in memory at
     * once.
     */
    suspend fun <T : Record> readRecordsPaged(
        type: KClass<T>,
        range: TimeRangeFilter
    ): ArrayList<T> {
        val records = ArrayList<T>()
        var pageToken: String? = null
        do {
            val page = client.readRecords(ReadRecordsRequest(type, range, pageToken = pageToken))
            records += page.records
            pageToken = page.pageToken
        } while (!pageToken.isNullOrEmpty())
        return records
    }

    companion object {
        /**
         * Part of the permissions set below but never checked by syncHealthData.
         */
        private const val backgroundReadPermission = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
        private val syncMutex     = Mutex()

        val EXERCISE get() = exerciseSessionPermission
        val SLEEP get() = sleepSessionPermission
        const val BACKGROUND = backgroundReadPermission
        val REQUIRED get() = permissions

        /**
         * Every permission string this class reads with, including background reading.
         */
        val permissions = setOf(
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class)
        ) + backgroundReadPermission

        /**
         * Each stage carries ISO-8601 start and end times and the record's integer stage value
         * under "t".
         */
        private fun sleepSessionToJson(
            s: SleepSessionRecord
        ): JSONObject {

            val json = JSONObject()
                .put("hcId", s.metadata.id)
                .put("startUtc", s.startTime.toString())
                .put("endUtc", s.endTime.toString())

            val stages = s.stages.map {
                JSONObject()
                    .put("s", it.startTime.toString())
                    .put("e", it.endTime.toString())
                    .put("t", it.stage)
            }

            json.put("stages", JSONArray(stages))

            return json
        }

        private val exerciseSessionPermission =
            HealthPermission.getReadPermission(ExerciseSessionRecord::class)

        private val sleepSessionPermission =
            HealthPermission.getReadPermission(SleepSessionRecord::class)

        /**
         * Maps Health Connect exercise-type constants to the names sent as "type"; any type not
         * listed here falls back to "OTHER_WORKOUT" in buildExerciseJson.
         */
        private val exerciseTypeNames = mapOf(
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "STRENGTH_TRAINING",
            ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING to "WEIGHTLIFTING",
            ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS to "CALISTHENICS",
            ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING to "HIGH_INTENSITY_INTERVAL_TRAINING",
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "RUNNING",
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL to "RUNNING_TREADMILL",
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "WALKING",
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING to "HIKING",
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "BIKING",
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY to "BIKING_STATIONARY",
            ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL to "ELLIPTICAL",
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE to "ROWING_MACHINE",
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING to "ROWING",
            ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING to "STAIR_CLIMBING",
            ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE to "STAIR_CLIMBING_MACHINE",
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "SWIMMING_POOL",
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER to "SWIMMING_OPEN_WATER",
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA to "YOGA",
            ExerciseSessionRecord.EXERCISE_TYPE_PILATES to "PILATES",
            ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING to "STRETCHING",
            ExerciseSessionRecord.EXERCISE_TYPE_BOXING to "BOXING",
            ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS to "MARTIAL_ARTS",
            ExerciseSessionRecord.EXERCISE_TYPE_DANCING to "DANCING",
            ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS to "EXERCISE_CLASS",
            ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP to "BOOT_CAMP"
        )
    }
}

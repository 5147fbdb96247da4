// Stands in for the platform side of Health Connect, which Robolectric's Android lacks: the
// "healthconnect" system service (android.health.connect.aidl.IHealthConnectService, the service
// behind the framework's HealthConnectManager) and the user's grant of the health permissions.
// The app's code and the real connect-client library run unchanged on top of it. Records live in
// memory: insertRecords stores them under fresh ids, readRecords returns those of the asked type
// within the asked time range, oldest first, in one page. Nothing else of the service is served.
// install() registers it with Robolectric's ServiceManager (reached by reflection, since the app is
// not built against Robolectric) and grants the given permissions through the package manager.
package stubs

import android.content.AttributionSource
import android.content.Context
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.os.IInterface
import android.os.Process
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object HealthConnectStub {
    /** Every record stored, in the platform's internal form. */
    val records = CopyOnWriteArrayList<RecordInternal<*>>()

    private object Service : IHealthConnectService.Default() {
        override fun insertRecords(source: AttributionSource, parcel: RecordsParcel, callback: IInsertRecordsResponseCallback) {
            val added = parcel.records.onEach { it.setUuid(UUID.randomUUID()) }
            records += added
            callback.onResult(InsertRecordsResponseParcel(added.map { it.uuid.toString() }))
        }

        override fun readRecords(source: AttributionSource, request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
            val found = records
                .filter { it.recordType == request.recordType && it.time() >= request.startTime }
                .filter { request.endTime < 0 || it.time() < request.endTime }
                .sortedBy { it.time() }
            // A page token of -1 says there is no further page.
            callback.onResult(ReadRecordsResponseParcel(RecordsParcel(found), -1))
        }

        private fun RecordInternal<*>.time(): Long = when (this) {
            is InstantRecordInternal<*> -> timeInMillis
            is IntervalRecordInternal<*> -> startTimeInMillis
            else -> 0L
        }
    }

    /** Serves Health Connect from memory, empty, with [granted] health permissions held by the app. */
    fun install(context: Context, granted: Collection<String>) {
        records.clear()
        Class.forName("org.robolectric.shadows.ShadowServiceManager")
            .getMethod("addBinderService", String::class.java, Class::class.java, IInterface::class.java)
            .invoke(null, Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java, Service)
        granted.forEach { context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle()) }
    }
}

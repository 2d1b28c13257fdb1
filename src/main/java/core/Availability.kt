/*
 * Whether the services a plugin call needs are on this device.
 */
package core

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight

object Availability {
    /** Health Connect is installed, up to date and usable. */
    fun healthConnect(context: Context): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** Google Play services are present, as Firebase needs them. */
    fun googleOnDevice(context: Context): Boolean =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}

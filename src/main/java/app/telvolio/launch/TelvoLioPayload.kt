package app.telvolio.launch

import android.os.Parcelable
import com.brinetia.telvolio.TelvoLioColors
import kotlinx.android.parcel.Parcelize

/**
 * Read from the "telvolioPayload" intent extra by TelvoLioBaseActivity.
 */
@Parcelize
data class TelvoLioPayload(
    var developerKey: String,
    var hostUserId: String,
    var colors: TelvoLioColors,
    var lastKnownBalance: Int?
) : Parcelable

/*
 * Keeps three LiveData for the screens: telemetry, preflight inputs and the latest detection. Each
 * start call registers a listener for every key in its group under that group's owner token. Any
 * change then re-reads every key the group uses and posts a whole new snapshot with postValue, so
 * callbacks may come from any thread. Telemetry fills unknown values with defaults, while
 * preflight keeps them null. The phone link state is shared by both snapshots and reposts both.
 * Each stop call cancels one group; onCleared cancels both.
 */
package com.ralriro.drone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralriro.drone.model.DetectionEvent
import com.ralriro.drone.model.TelemetryState
import com.ralriro.drone.preflight.DeviceStatusClass
import com.ralriro.drone.preflight.HealthLevel
import com.ralriro.drone.preflight.HealthWarning
import com.ralriro.drone.preflight.PaletteState
import com.ralriro.drone.preflight.PreflightInputs
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.PerceptionKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.ThermalPalette
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType

/**
 * Aircraft state for the flight, HMS and home screens: listens to the aircraft's keys and posts
 * a fresh [TelemetryState] and [PreflightInputs] whenever one of them changes.
 */
class FlightViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Starts from a default TelemetryState, so observers get a value before any key is heard.
     */
    private val _telemetry = MutableLiveData(TelemetryState())
    val telemetry: LiveData<TelemetryState> = _telemetry

    /**
     * Null until postDetection is first called.
     */
    private val _latestDetection = MutableLiveData<DetectionEvent?>(null)
    val latestDetection: LiveData<DetectionEvent?> = _latestDetection

    private val _preflight = MutableLiveData(PreflightInputs())
    val preflight: LiveData<PreflightInputs> = _preflight

    /**
     * Fetched again on each use rather than held.
     */
    private val km get() = KeyManager.getInstance()

    /** Owners the KeyManager listeners are registered under, so each group cancels on its own. */
    private val telemetryOwner = Any()
    private val preflightOwner = Any()

    /**
     * Null until updatePhoneConnected first reports. Written from the caller's thread and read by
     * the post functions from key callbacks. Telemetry turns null into false; preflight passes it
     * through.
     */
    @Volatile private var phoneConnected: Boolean? = null

    private val location = FlightControllerKey.KeyAircraftLocation
    private val connection = FlightControllerKey.KeyConnection

    /**
     * Every key postTelemetry reads is in this list, so a change to any of them reposts the whole
     * telemetry snapshot.
     */
    private val telemetryKeys = listOf(
        connection, location, FlightControllerKey.KeyAltitude, FlightControllerKey.KeyHorizontalSpeed,
        FlightControllerKey.KeyCompassHeading, BatteryKey.KeyChargeRemainingInPercent,
        FlightControllerKey.KeyGPSSatelliteCount, FlightControllerKey.KeyFlightModeString,
        FlightControllerKey.KeyIsSimulatorStarted, FlightControllerKey.KeyWindSpeed,
        FlightControllerKey.KeyWindWarning, FlightControllerKey.KeyHomeLocation,
        FlightControllerKey.KeyIsAutoLanding, FlightControllerKey.KeyDeviceStatus,
        FlightControllerKey.KeyHealthInfos,
    )

    /**
     * Every key postPreflight reads is listed here, so any of them changing rebuilds
     * PreflightInputs.
     */
    private val preflightKeys = listOf(
        connection, FlightControllerKey.KeyDeviceStatus, FlightControllerKey.KeyHealthInfos,
        FlightControllerKey.KeyCompassHasError, FlightControllerKey.KeyIMUPreheating,
        FlightControllerKey.KeyESCHasError, FlightControllerKey.KeyNoPropellerInstalled,
        FlightControllerKey.KeyIsFlying, FlightControllerKey.KeyVisionPositioningEnabled,
        FlightControllerKey.KeyRtkSupported, FlightControllerKey.KeyFirmwareVersion,
        FlightControllerKey.KeyGPSSatelliteCount, FlightControllerKey.KeyHomeLocation,
        BatteryKey.KeyChargeRemainingInPercent, BatteryKey.KeyBatteryTemperature,
        FlightControllerKey.KeyRemainingFlightTime, FlightControllerKey.KeyWindSpeed,
        FlightControllerKey.KeyWindWarning, CameraKey.KeySDCardInserted, CameraKey.KeySDCardRemainSpaceMb,
        FlightControllerKey.KeyHeightLimit, FlightControllerKey.KeyGoHomeHeight,
        PerceptionKey.KeyObstacleAvoidanceType, CameraKey.KeyThermalPalette,
    )

    /**
     * Current value of the key through KeyManager; callers treat null as not known.
     */
    private fun <T> value(info: DJIKeyInfo<T>): T? = km.getValue(KeyTools.createKey(info))

    /**
     * Calling it again is harmless, because listenAll first drops the group's earlier listeners.
     */
    fun startTelemetryUpdates() = listenAll(telemetryKeys, telemetryOwner, ::postTelemetry)

    fun stopTelemetryUpdates() = km.cancelListen(telemetryOwner)

    fun startPreflightUpdates() = listenAll(preflightKeys, preflightOwner, ::postPreflight)

    fun stopPreflightUpdates() = km.cancelListen(preflightOwner)

    /** (Re)listens to [keys] under [owner], posting on every change and once now. */
    private fun listenAll(keys: List<DJIKeyInfo<*>>, owner: Any, post: () -> Unit) {
        // Cancelling first keeps a repeated start from stacking duplicate listeners.
        km.cancelListen(owner)
        // The changed value is ignored; post re-reads every key, so each snapshot is whole and
        // current.
        keys.forEach { km.listen(KeyTools.createKey(it), owner) { _, _ -> post() } }
        // One post now gives observers the present state without waiting for a change.
        post()
    }

    fun postDetection(event: DetectionEvent) = _latestDetection.postValue(event)

    /**
     * Both snapshots carry the phone link, so both are reposted.
     */
    fun updatePhoneConnected(connected: Boolean) {
        phoneConnected = connected
        postTelemetry()
        postPreflight()
    }

    /**
     * Unknown numbers become 0, wind speed and level become -1 so they differ from calm, and the
     * flight mode becomes "—".
     */
    private fun postTelemetry() {
        val loc = value(location)
        val status = value(FlightControllerKey.KeyDeviceStatus)
        _telemetry.postValue(
            TelemetryState(
                lat = loc?.latitude ?: 0.0,
                lon = loc?.longitude ?: 0.0,
                altitudeM = value(FlightControllerKey.KeyAltitude) ?: 0.0,
                speedMs = value(FlightControllerKey.KeyHorizontalSpeed) ?: 0.0,
                headingDeg = value(FlightControllerKey.KeyCompassHeading)?.toFloat() ?: 0f,
                batteryPct = value(BatteryKey.KeyChargeRemainingInPercent) ?: 0,
                gpsSatCount = value(FlightControllerKey.KeyGPSSatelliteCount) ?: 0,
                flightMode = value(FlightControllerKey.KeyFlightModeString) ?: "—",
                isAircraftConnected = value(connection) == true,
                isSimulatorActive = value(FlightControllerKey.KeyIsSimulatorStarted) == true,
                isPhoneConnected = phoneConnected == true,
                windSpeedMs = value(FlightControllerKey.KeyWindSpeed) ?: -1.0,
                windLevel = value(FlightControllerKey.KeyWindWarning) ?: -1,
                isHomePointSet = value(FlightControllerKey.KeyHomeLocation) != null,
                isEmergencyLanding = value(FlightControllerKey.KeyIsAutoLanding) == true,
                deviceStatusClass = statusClass(status?.level),
                deviceStatusLabel = status?.description ?: "",
                healthWarnings = healthWarnings() ?: emptyList(),
            )
        )
    }

    /**
     * Unlike telemetry, unknown values stay null here, so "not reported" differs from false or
     * zero.
     */
    private fun postPreflight() {
        val connected = value(connection)
        val status = value(FlightControllerKey.KeyDeviceStatus)
        val warnings = healthWarnings()
        _preflight.postValue(
            PreflightInputs(
                aircraftConnected = connected,
                deviceStatusClass = status?.let { statusClass(it.level) },
                deviceStatusLabel = status?.description,
                healthWarnings = warnings ?: emptyList(),
                healthWarningsRead = warnings != null,
                compassHasError = value(FlightControllerKey.KeyCompassHasError),
                imuWarmingUp = value(FlightControllerKey.KeyIMUPreheating),
                escHasError = value(FlightControllerKey.KeyESCHasError),
                noPropellerInstalled = value(FlightControllerKey.KeyNoPropellerInstalled),
                isFlying = value(FlightControllerKey.KeyIsFlying),
                visionPositioningOk = value(FlightControllerKey.KeyVisionPositioningEnabled),
                rtkSupported = value(FlightControllerKey.KeyRtkSupported),
                firmwareVersion = value(FlightControllerKey.KeyFirmwareVersion),
                gpsSatCount = value(FlightControllerKey.KeyGPSSatelliteCount),
                // A connected aircraft without a home location has none recorded.
                homePointSet = if (connected == true) value(FlightControllerKey.KeyHomeLocation) != null else null,
                batteryPct = value(BatteryKey.KeyChargeRemainingInPercent),
                batteryTemperatureC = value(BatteryKey.KeyBatteryTemperature),
                remainingFlightSec = value(FlightControllerKey.KeyRemainingFlightTime),
                windSpeedMs = value(FlightControllerKey.KeyWindSpeed),
                windLevel = value(FlightControllerKey.KeyWindWarning),
                phoneConnected = phoneConnected,
                paletteState = value(CameraKey.KeyThermalPalette)
                    ?.let { if (it == ThermalPalette.WHITE_HOT) PaletteState.WHITE_HOT else PaletteState.OTHER },
                sdCardInserted = value(CameraKey.KeySDCardInserted),
                sdCardRemainMb = value(CameraKey.KeySDCardRemainSpaceMb),
                maxAltitudeM = value(FlightControllerKey.KeyHeightLimit)?.toDouble(),
                rthAltitudeM = value(FlightControllerKey.KeyGoHomeHeight)?.toDouble(),
                obstacleAvoidanceOn = value(PerceptionKey.KeyObstacleAvoidanceType)?.let { it != ObstacleAvoidanceType.CLOSE },
                // The sensors have settled once the connected aircraft reports its IMU warmed up.
                sensorsSettled = connected == true && value(FlightControllerKey.KeyIMUPreheating) == false,
            )
        )
    }

    /** Device status levels: 0 normal, 1 warning, 2 not ready to fly. */
    private fun statusClass(level: Int?): DeviceStatusClass = when (level) {
        // A null level, from a missing status, and any number other than 0, 1 or 2 give UNKNOWN.
        0 -> DeviceStatusClass.NORMAL
        1 -> DeviceStatusClass.WARNING
        2 -> DeviceStatusClass.BLOCKING
        else -> DeviceStatusClass.UNKNOWN
    }

    /** Null until the aircraft has reported its health list. */
    private fun healthWarnings(): List<HealthWarning>? = value(FlightControllerKey.KeyHealthInfos)?.map {
        // The level is clamped to the entries' range, so a level below 0 maps to the first entry
        // and one past the end maps to the last, with no index error.
        HealthWarning(it.code, it.title, it.description, HealthLevel.entries[it.level.coerceIn(0, HealthLevel.entries.size - 1)])
    }

    /**
     * Uses the aircraft's location at the moment of the call.
     */
    fun setHomeToAircraft(cb: (Boolean, String?) -> Unit) = setHome(value(location), cb)

    /**
     * Uses the remote controller's reported location at the moment of the call.
     */
    fun setHomeToController(cb: (Boolean, String?) -> Unit) = setHome(value(RemoteControllerKey.KeyRcLocation), cb)

    private fun setHome(point: LocationCoordinate2D?, cb: (Boolean, String?) -> Unit) {
        // With no known point, the callback gets failure at once and nothing is sent.
        if (point == null) return cb(false, "location unknown")
        km.setValue(KeyTools.createKey(FlightControllerKey.KeyHomeLocation), point, resultOf(cb))
    }

    /**
     * The callback reports whether the camera accepted the change.
     */
    fun setThermalPaletteWhiteHot(cb: (Boolean, String?) -> Unit) =
        km.setValue(KeyTools.createKey(CameraKey.KeyThermalPalette), ThermalPalette.WHITE_HOT, resultOf(cb))

    /**
     * Turns the SDK result into (success, message): (true, null) on success, and (false, the
     * error's description) on failure.
     */
    private fun resultOf(cb: (Boolean, String?) -> Unit) = object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() = cb(true, null)
        override fun onFailure(error: IDJIError) = cb(false, error.description())
    }

    /**
     * Stops both listener groups when the view model is cleared.
     */
    override fun onCleared() {
        stopTelemetryUpdates()
        stopPreflightUpdates()
    }
}

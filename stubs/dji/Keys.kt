// Stand-in for the DJI Mobile SDK v5 key holders (the real SDK needs an aircraft and native code).
// Only the keys the app reads, writes or performs; values live in the stand-in KeyManager.
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.camera.ThermalPalette
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.flightcontroller.DeviceStatusMsg
import dji.sdk.keyvalue.value.flightcontroller.HealthInfo
import dji.sdk.keyvalue.value.remotecontroller.RcCustomButtonHardwareStatus
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType

/**
 * Holds only a name, where the SDK's key info also carries its component and value conversion.
 */
data class DJIKeyInfo<T>(val name: String)

data class DJIKey<T>(val info: DJIKeyInfo<T>, val index: ComponentIndexType)

object KeyTools {
    @JvmStatic
    fun <T> createKey(info: DJIKeyInfo<T>, index: ComponentIndexType = ComponentIndexType.LEFT_OR_MAIN): DJIKey<T> =
        DJIKey(info, index)
}

object FlightControllerKey {
    val KeyConnection = DJIKeyInfo<Boolean>("Connection")
    val KeyAircraftLocation = DJIKeyInfo<LocationCoordinate2D>("AircraftLocation")
    val KeyAltitude = DJIKeyInfo<Double>("Altitude")
    val KeyHorizontalSpeed = DJIKeyInfo<Double>("HorizontalSpeed")
    val KeyCompassHeading = DJIKeyInfo<Double>("CompassHeading")
    val KeyGPSSatelliteCount = DJIKeyInfo<Int>("GPSSatelliteCount")
    val KeyFlightModeString = DJIKeyInfo<String>("FlightModeString")
    val KeyIsFlying = DJIKeyInfo<Boolean>("IsFlying")
    val KeyIsSimulatorStarted = DJIKeyInfo<Boolean>("IsSimulatorStarted")
    val KeyIsAutoLanding = DJIKeyInfo<Boolean>("IsAutoLanding")
    val KeyWindSpeed = DJIKeyInfo<Double>("WindSpeed")
    val KeyWindWarning = DJIKeyInfo<Int>("WindWarning")
    val KeyHomeLocation = DJIKeyInfo<LocationCoordinate2D>("HomeLocation")
    val KeyGoHomeHeight = DJIKeyInfo<Int>("GoHomeHeight")
    val KeyHeightLimit = DJIKeyInfo<Int>("HeightLimit")
    val KeyRemainingFlightTime = DJIKeyInfo<Int>("RemainingFlightTime")
    val KeyCompassHasError = DJIKeyInfo<Boolean>("CompassHasError")
    val KeyIMUPreheating = DJIKeyInfo<Boolean>("IMUPreheating")
    val KeyESCHasError = DJIKeyInfo<Boolean>("ESCHasError")
    val KeyNoPropellerInstalled = DJIKeyInfo<Boolean>("NoPropellerInstalled")
    val KeyVisionPositioningEnabled = DJIKeyInfo<Boolean>("VisionPositioningEnabled")
    val KeyRtkSupported = DJIKeyInfo<Boolean>("RtkSupported")
    val KeyFirmwareVersion = DJIKeyInfo<String>("FirmwareVersion")
    val KeyDeviceStatus = DJIKeyInfo<DeviceStatusMsg>("DeviceStatus")
    val KeyHealthInfos = DJIKeyInfo<List<HealthInfo>>("HealthInfos")
    /**
     * These three are performed as actions yet typed as plain key infos, while the SDK gives
     * action keys their own type.
     */
    val KeyStartGoHome = DJIKeyInfo<EmptyMsg>("StartGoHome")
    val KeyStartAutoLanding = DJIKeyInfo<EmptyMsg>("StartAutoLanding")
    val KeyStopAutoLanding = DJIKeyInfo<EmptyMsg>("StopAutoLanding")
}

object BatteryKey {
    val KeyChargeRemainingInPercent = DJIKeyInfo<Int>("ChargeRemainingInPercent")
    val KeyBatteryTemperature = DJIKeyInfo<Double>("BatteryTemperature")
}

object CameraKey {
    val KeyCameraVideoStreamSource = DJIKeyInfo<CameraVideoStreamSourceType>("CameraVideoStreamSource")
    val KeyThermalPalette = DJIKeyInfo<ThermalPalette>("ThermalPalette")
    val KeySDCardInserted = DJIKeyInfo<Boolean>("SDCardInserted")
    val KeySDCardRemainSpaceMb = DJIKeyInfo<Int>("SDCardRemainSpaceMb")
}

object RemoteControllerKey {
    val KeyRcLocation = DJIKeyInfo<LocationCoordinate2D>("RcLocation")
    val KeyRcHardwareState = DJIKeyInfo<RcCustomButtonHardwareStatus>("RcHardwareState")
    val KeyRcButtonEventPro = DJIKeyInfo<Int>("RcButtonEventPro")
    val KeyCustomButton1Down = DJIKeyInfo<Boolean>("CustomButton1Down")
    val KeyCustomButton2Down = DJIKeyInfo<Boolean>("CustomButton2Down")
    val KeyCustomButton3Down = DJIKeyInfo<Boolean>("CustomButton3Down")
    val KeyRCCustomButton4Down = DJIKeyInfo<Boolean>("RCCustomButton4Down")
}

object PerceptionKey {
    val KeyObstacleAvoidanceType = DJIKeyInfo<ObstacleAvoidanceType>("ObstacleAvoidanceType")
}

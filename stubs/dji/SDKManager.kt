// Stand-in for the DJI Mobile SDK v5 SDKManager. It checks no API key. Its aircraft starts
// disconnected and is connected or disconnected by connectAircraft / disconnectAircraft.
package dji.v5.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.error.StandInError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.aircraft.simulator.SimulatorManager
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.interfaces.SDKManagerCallback

class SDKManager private constructor() {

    private var callback: SDKManagerCallback? = null
    private var registered = false

    @Volatile
    var aircraftConnected = false
        private set

    /** When set, registration fails with this text, as a refused app key would. */
    @Volatile
    var registrationError: String? = null

    fun init(context: Context, callback: SDKManagerCallback) {
        this.callback = callback
        main(0) { callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 0) }
        main(STEP_MS) { callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100) }
    }

    fun registerApp() = main(STEP_MS) {
        val cb = callback ?: return@main
        val error = registrationError
        if (error != null) {
            cb.onRegisterFailure(StandInError("REGISTRATION_FAILED", error))
        } else {
            registered = true
            cb.onRegisterSuccess()
            if (aircraftConnected) cb.onProductConnect(PRODUCT_ID)
        }
    }

    fun connectAircraft() {
        aircraftConnected = true
        KeyManager.getInstance().put(KeyTools.createKey(FlightControllerKey.KeyConnection), true)
        main(0) { if (registered) callback?.onProductConnect(PRODUCT_ID) }
    }

    fun disconnectAircraft() {
        aircraftConnected = false
        KeyManager.getInstance().put(KeyTools.createKey(FlightControllerKey.KeyConnection), false)
        main(0) { if (registered) callback?.onProductDisconnect(PRODUCT_ID) }
    }

    /** Tears the SDK down: callbacks, stored values and the aircraft link are gone. */
    fun destroy() {
        callback = null
        registered = false
        aircraftConnected = false
        registrationError = null
        KeyManager.getInstance().clear()
        SimulatorManager.getInstance().reset()
        WaypointMissionManager.getInstance().reset()
    }

    /** Reports on the main thread after [delayMs], as the SDK's own start-up and the aircraft take a while. */
    internal fun main(delayMs: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
    }

    companion object {
        const val PRODUCT_ID = 1
        const val STEP_MS = 800L
        private val instance = SDKManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

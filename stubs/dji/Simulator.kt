// Stand-in for the DJI Mobile SDK v5 simulator: needs a connected aircraft; enabling it places
// the aircraft at the seed location with the given satellites.
package dji.v5.manager.aircraft.simulator

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.StandInError
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import java.util.concurrent.CopyOnWriteArrayList

class InitializationSettings private constructor(val location: LocationCoordinate2D, val satelliteCount: Int) {
    companion object {
        @JvmStatic
        fun createInstance(location: LocationCoordinate2D, satelliteCount: Int) = InitializationSettings(location, satelliteCount)
    }
}

/**
 * Carries only isFlying, unlike the SDK's SimulatorState, which also reports location and
 * attitude.
 */
data class SimulatorState(val isFlying: Boolean)

fun interface SimulatorStatusListener {
    fun onUpdate(state: SimulatorState)
}

class SimulatorManager private constructor() {

    private val listeners = CopyOnWriteArrayList<SimulatorStatusListener>()
    private val km get() = KeyManager.getInstance()
    private val started = KeyTools.createKey(FlightControllerKey.KeyIsSimulatorStarted)

    fun isSimulatorEnabled(): Boolean = km.getValue(started) == true

    fun enableSimulator(settings: InitializationSettings, callback: CommonCallbacks.CompletionCallback) {
        if (!SDKManager.getInstance().aircraftConnected) {
            return callback.onFailure(StandInError("NOT_CONNECTED", "Aircraft not connected"))
        }
        km.put(started, true)
        km.put(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation), settings.location)
        km.put(KeyTools.createKey(FlightControllerKey.KeyGPSSatelliteCount), settings.satelliteCount)
        callback.onSuccess()
        // Listeners hear one state, once, on enabling. The SDK's simulator keeps reporting state
        // while it runs.
        val state = SimulatorState(km.getValue(KeyTools.createKey(FlightControllerKey.KeyIsFlying)) == true)
        listeners.forEach { it.onUpdate(state) }
    }

    fun disableSimulator(callback: CommonCallbacks.CompletionCallback) {
        km.put(started, false)
        callback.onSuccess()
    }

    fun addSimulatorStateListener(listener: SimulatorStatusListener) {
        listeners += listener
    }

    fun removeSimulatorStateListener(listener: SimulatorStatusListener) {
        listeners -= listener
    }

    internal fun reset() = listeners.clear()

    companion object {
        private val instance = SimulatorManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

// Stand-in for the DJI Mobile SDK v5 perception manager: stores the obstacle-avoidance mode.
package dji.v5.manager.aircraft.perception

import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.PerceptionKey
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType

class PerceptionManager private constructor() {

    /**
     * Only stores the mode in KeyManager; the SDK sends it to the aircraft.
     */
    fun setObstacleAvoidanceType(type: ObstacleAvoidanceType, callback: CommonCallbacks.CompletionCallback) =
        KeyManager.getInstance().setValue(KeyTools.createKey(PerceptionKey.KeyObstacleAvoidanceType), type, callback)

    companion object {
        private val instance = PerceptionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

// Stand-in for the DJI Mobile SDK v5 obstacle-avoidance modes.
package dji.v5.manager.aircraft.perception.data

enum class ObstacleAvoidanceType { CLOSE, BRAKE }

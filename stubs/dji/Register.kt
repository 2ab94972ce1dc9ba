// Stand-in for the DJI Mobile SDK v5 init events.
package dji.v5.common.register

enum class DJISDKInitEvent { START_TO_INITIALIZE, INITIALIZE_COMPLETE }

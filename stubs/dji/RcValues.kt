// Stand-in for the DJI Mobile SDK v5 remote-controller value types.
package dji.sdk.keyvalue.value.remotecontroller

data class RcCustomButtonHardwareStatus(
    val isC1Click: Boolean? = false,
    val isC2Click: Boolean? = false,
    val isC3Click: Boolean? = false,
    val isC4Click: Boolean? = false,
    val fiveDimensionPressStatus: Int? = 0,
)

// Stand-in for the DJI Mobile SDK v5 camera value types.
package dji.sdk.keyvalue.value.camera

enum class CameraVideoStreamSourceType { WIDE_CAMERA, ZOOM_CAMERA, INFRARED_CAMERA }

enum class ThermalPalette { WHITE_HOT, BLACK_HOT }

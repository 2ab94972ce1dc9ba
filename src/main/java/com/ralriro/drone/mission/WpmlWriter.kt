/*
 * Packs a waypoint survey route into a zip archive holding two XML documents. `writeKmz` writes
 * `buildTemplateKml` first and then `buildWaylinesWpml`, each as its own entry. Both builders
 * share the `missionConfig` block, the `coord` formatting and the `NS` namespace binding. The
 * waylines document adds heading and turn settings to each placemark. Its turn damping comes from
 * `turnDampingDist`, which reads `RectangleMissionPlanner.stripSpacingMeters`, and only its first
 * placemark gets the gimbal action. The builders are pure string functions that read the clock
 * only for timestamps, so they can be called without `writeKmz`.
 */
package com.ralriro.drone.mission

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes a WPMZ package (wpmz/template.kml + wpmz/waylines.wpml, wpmz namespace 1.0.2)
 * packed into a .kmz (zip).
 *
 *  * `<wpml:droneInfo>` carries droneEnumValue + droneSubEnumValue inside missionConfig
 *  * `<wpml:waypointTurnDampingDist>` derived from lawnmower spacing
 *  * the first waylines placemark carries a gimbal pitch action
 */
object WpmlWriter {

    /** Default drone enum value written into droneInfo. */
    const val DEFAULT_DRONE_ENUM = 99

    /** Default drone sub-enum value written into droneInfo. */
    const val DEFAULT_DRONE_SUB_ENUM = 1

    /**
     * Both root elements bind the wpml prefix to this URI, so changing it changes the namespace of
     * every wpml element in both documents.
     */
    private const val NS = "http://www.dji.com/wpmz/1.0.2"

    /**
     * FileOutputStream replaces any existing file at outFile, and the two entries are always
     * written in the same order.
     */
    @Throws(IOException::class)
    fun writeKmz(
        config: MissionConfig,
        waypoints: List<GeoPoint>,
        outFile: File,
        droneEnumValue: Int = DEFAULT_DRONE_ENUM,
        droneSubEnumValue: Int = DEFAULT_DRONE_SUB_ENUM,
    ): File {
        // parentFile is null for a bare file name, so the safe call skips directory creation in
        // that case.
        outFile.parentFile?.mkdirs()
        // use closes the ZipOutputStream even when a write throws; closing writes the zip
        // directory and closes the buffered and file streams beneath it.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile))).use { zip ->
            zip.putNextEntry(ZipEntry("wpmz/template.kml"))
            // The whole document is built in memory as a String and then encoded as UTF-8, which
            // matches the encoding named in its XML declaration.
            zip.write(
                buildTemplateKml(config, waypoints, droneEnumValue, droneSubEnumValue)
                    .toByteArray(Charsets.UTF_8)
            )
            // Each entry must be closed before the next putNextEntry so its data ends in the right
            // place.
            zip.closeEntry()

            zip.putNextEntry(ZipEntry("wpmz/waylines.wpml"))
            zip.write(
                buildWaylinesWpml(config, waypoints, droneEnumValue, droneSubEnumValue)
                    .toByteArray(Charsets.UTF_8)
            )
            zip.closeEntry()
        }
        // Returns the same File it was given, so callers can chain on it.
        return outFile
    }

    fun buildTemplateKml(
        config: MissionConfig,
        waypoints: List<GeoPoint>,
        droneEnum: Int,
        droneSub: Int,
    ): String {
        // One timestamp in epoch milliseconds feeds both createTime and updateTime, so the two are
        // always equal.
        val now = System.currentTimeMillis()
        return buildString {
            appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            appendLine("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:wpml=\"$NS\">")
            appendLine("  <Document>")
            appendLine("    <wpml:author>Northwind</wpml:author>")
            appendLine("    <wpml:createTime>$now</wpml:createTime>")
            appendLine("    <wpml:updateTime>$now</wpml:updateTime>")
            // missionConfig returns text with no trailing newline, so the appendLine after it ends
            // that line.
            append(missionConfig(config, droneEnum, droneSub))
            appendLine()
            appendLine("    <Folder>")
            appendLine("      <wpml:templateType>waypoint</wpml:templateType>")
            appendLine("      <wpml:templateId>0</wpml:templateId>")
            appendLine("      <wpml:waylineCoordinateSysParam>")
            appendLine("        <wpml:coordinateMode>WGS84</wpml:coordinateMode>")
            appendLine("        <wpml:heightMode>relativeToStartPoint</wpml:heightMode>")
            appendLine("      </wpml:waylineCoordinateSysParam>")
            appendLine("      <wpml:autoFlightSpeed>${config.speedMs}</wpml:autoFlightSpeed>")
            appendLine("      <wpml:globalHeight>${config.routeAltitudeM}</wpml:globalHeight>")
            // Each block ends with append and the next one starts with appendLine, so lines are
            // separated without a blank line before the closing tags.
            append("      <wpml:gimbalPitchMode>usePointSetting</wpml:gimbalPitchMode>")
            // index is the 0-based position in the list, so the planner's serpentine order is the
            // flight order. An empty list writes a Folder with no placemarks.
            for ((i, wp) in waypoints.withIndex()) {
                appendLine()
                appendLine("        <Placemark>")
                // Coordinates hold only longitude and latitude; height comes from executeHeight,
                // taken relative to the start point.
                appendLine("          <Point><coordinates>${coord(wp)}</coordinates></Point>")
                appendLine("          <wpml:index>$i</wpml:index>")
                appendLine("          <wpml:executeHeight>${config.routeAltitudeM}</wpml:executeHeight>")
                appendLine("          <wpml:waypointSpeed>${config.speedMs}</wpml:waypointSpeed>")
                append("        </Placemark>")
            }
            appendLine()
            appendLine("    </Folder>")
            appendLine("  </Document>")
            append("</kml>")
        }
    }

    fun buildWaylinesWpml(
        config: MissionConfig,
        waypoints: List<GeoPoint>,
        droneEnum: Int,
        droneSub: Int,
    ): String {
        // Formatted once with Locale.US and one decimal, so the separator is always a dot: a 10 m
        // spacing gives 4.5 and "4.5". Double values in the string templates use toString, which
        // does not depend on locale.
        val dampingDist = "%.1f".format(Locale.US, turnDampingDist(config))
        return buildString {
            appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            appendLine("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:wpml=\"$NS\">")
            appendLine("  <Document>")
            append(missionConfig(config, droneEnum, droneSub))
            appendLine()
            appendLine("    <Folder>")
            appendLine("      <wpml:templateId>0</wpml:templateId>")
            appendLine("      <wpml:executeHeightMode>relativeToStartPoint</wpml:executeHeightMode>")
            appendLine("      <wpml:waylineId>0</wpml:waylineId>")
            append("      <wpml:autoFlightSpeed>${config.speedMs}</wpml:autoFlightSpeed>")
            for ((i, wp) in waypoints.withIndex()) {
                // Only index 0 gets the gimbal action group; every other placemark appends an
                // empty string.
                val gimbal = if (i == 0) gimbalAction(config.gimbalPitchDeg) else ""
                appendLine()
                appendLine("        <Placemark>")
                appendLine("          <Point><coordinates>${coord(wp)}</coordinates></Point>")
                appendLine("          <wpml:index>$i</wpml:index>")
                appendLine("          <wpml:executeHeight>${config.routeAltitudeM}</wpml:executeHeight>")
                appendLine("          <wpml:waypointSpeed>${config.speedMs}</wpml:waypointSpeed>")
                appendLine("          <wpml:waypointHeadingParam>")
                appendLine("            <wpml:waypointHeadingMode>followWayline</wpml:waypointHeadingMode>")
                appendLine("            <wpml:waypointHeadingAngle>0</wpml:waypointHeadingAngle>")
                // With followWayline heading, the angle and the point of interest are written as
                // fixed zeros.
                appendLine("            <wpml:waypointPoiPoint>0.000000,0.000000,0.000000</wpml:waypointPoiPoint>")
                appendLine("          </wpml:waypointHeadingParam>")
                appendLine("          <wpml:waypointTurnParam>")
                appendLine("            <wpml:waypointTurnMode>toPointAndPassWithContinuityCurvature</wpml:waypointTurnMode>")
                appendLine("            <wpml:waypointTurnDampingDist>$dampingDist</wpml:waypointTurnDampingDist>")
                appendLine("          </wpml:waypointTurnParam>")
                // The gimbal text starts with its own newline, so it lands on a new line after
                // useStraightLine.
                append("          <wpml:useStraightLine>1</wpml:useStraightLine>")
                append(gimbal)
                appendLine()
                append("        </Placemark>")
            }
            appendLine()
            appendLine("    </Folder>")
            appendLine("  </Document>")
            append("</kml>")
        }
    }

    /** Turn damping distance: 0.45 × strip spacing, clamped to 0.5–8 m. */
    fun turnDampingDist(config: MissionConfig): Double =
        (RectangleMissionPlanner.stripSpacingMeters(config) * 0.45).coerceIn(0.5, 8.0)

    /**
     * Writes the same block into both documents, indented four spaces and with no trailing
     * newline.
     */
    private fun missionConfig(config: MissionConfig, droneEnum: Int, droneSub: Int): String =
        buildString {
            appendLine("    <wpml:missionConfig>")
            appendLine("      <wpml:flyToWaylineMode>safely</wpml:flyToWaylineMode>")
            // The finish action text comes from the wpml property of config.onCompletion.
            appendLine("      <wpml:finishAction>${config.onCompletion.wpml}</wpml:finishAction>")
            appendLine("      <wpml:exitOnRCLost>executeLostAction</wpml:exitOnRCLost>")
            appendLine("      <wpml:executeRCLostAction>goBack</wpml:executeRCLostAction>")
            // The takeoff altitude becomes the takeoff security height, and the route speed is
            // reused as the transitional speed.
            appendLine("      <wpml:takeOffSecurityHeight>${config.takeoffAltitudeM}</wpml:takeOffSecurityHeight>")
            appendLine("      <wpml:globalTransitionalSpeed>${config.speedMs}</wpml:globalTransitionalSpeed>")
            appendLine("      <wpml:droneInfo>")
            appendLine("        <wpml:droneEnumValue>$droneEnum</wpml:droneEnumValue>")
            appendLine("        <wpml:droneSubEnumValue>$droneSub</wpml:droneSubEnumValue>")
            append("      </wpml:droneInfo>")
            appendLine()
            append("    </wpml:missionConfig>")
        }

    /**
     * Starts with a newline and ends without one, to fit the placemark layout. The group covers
     * only index 0, fires when that point is reached, and sets the pitch to an absolute angle;
     * roll and yaw stay disabled.
     */
    private fun gimbalAction(pitch: Double): String = buildString {
        appendLine()
        appendLine("          <wpml:actionGroup>")
        appendLine("            <wpml:actionGroupId>0</wpml:actionGroupId>")
        appendLine("            <wpml:actionGroupStartIndex>0</wpml:actionGroupStartIndex>")
        appendLine("            <wpml:actionGroupEndIndex>0</wpml:actionGroupEndIndex>")
        appendLine("            <wpml:actionGroupMode>sequence</wpml:actionGroupMode>")
        appendLine("            <wpml:actionTrigger>")
        appendLine("              <wpml:actionTriggerType>reachPoint</wpml:actionTriggerType>")
        appendLine("            </wpml:actionTrigger>")
        appendLine("            <wpml:action>")
        appendLine("              <wpml:actionId>0</wpml:actionId>")
        appendLine("              <wpml:actionActuatorFunc>gimbalRotate</wpml:actionActuatorFunc>")
        appendLine("              <wpml:actionActuatorFuncParam>")
        appendLine("                <wpml:gimbalRotateMode>absoluteAngle</wpml:gimbalRotateMode>")
        appendLine("                <wpml:gimbalPitchRotateEnable>1</wpml:gimbalPitchRotateEnable>")
        // The pitch is written with Double.toString, so -90.0 appears as "-90.0".
        appendLine("                <wpml:gimbalPitchRotateAngle>$pitch</wpml:gimbalPitchRotateAngle>")
        appendLine("                <wpml:gimbalRollRotateEnable>0</wpml:gimbalRollRotateEnable>")
        appendLine("                <wpml:gimbalRollRotateAngle>0</wpml:gimbalRollRotateAngle>")
        appendLine("                <wpml:gimbalYawRotateEnable>0</wpml:gimbalYawRotateEnable>")
        appendLine("                <wpml:gimbalYawRotateAngle>0</wpml:gimbalYawRotateAngle>")
        appendLine("                <wpml:gimbalRotateTimeEnable>0</wpml:gimbalRotateTimeEnable>")
        appendLine("                <wpml:gimbalRotateTime>0</wpml:gimbalRotateTime>")
        appendLine("                <wpml:payloadPositionIndex>0</wpml:payloadPositionIndex>")
        appendLine("              </wpml:actionActuatorFuncParam>")
        appendLine("            </wpml:action>")
        append("          </wpml:actionGroup>")
    }

    /**
     * Longitude comes before latitude, with eight decimals and a dot separator: lat 47.5, lon 8.25
     * gives "8.25000000,47.50000000".
     */
    private fun coord(p: GeoPoint): String =
        "%.8f,%.8f".format(Locale.US, p.lon, p.lat)
}

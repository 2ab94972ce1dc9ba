#!/usr/bin/env bash
# The start command (README): builds DCA, then runs it in the Robolectric host (AppHost) with this
# terminal as its input. Settings: DCA_AIRCRAFT=connected connects the stand-in aircraft at start;
# DCA_SECONDS=N stops after N seconds (default: run until "quit"); DCA_REGISTRATION=refused makes the
# stand-in SDK refuse the app's registration; DCA_PILOT2=installed installs DJI Pilot 2.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Ddca.arp.table="$PWD/stubs/arp-localhost" \
  -Ddca.aircraft="${DCA_AIRCRAFT:-disconnected}" -Ddca.seconds="${DCA_SECONDS:-}" \
  -Ddca.registration="${DCA_REGISTRATION:-}" -Ddca.pilot2="${DCA_PILOT2:-}" \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" \
  org.junit.runner.JUnitCore com.ralriro.drone.host.AppHost

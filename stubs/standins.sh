#!/usr/bin/env bash
# Starts the stand-ins on their settings' addresses (see README) and keeps them running until
# Ctrl-C: Debian's mosquitto as the MQTT broker (only when no broker holds its port), the cloud REST
# server stand-in (standin.CloudStandIn) and the device hardware stand-in (standin.DeviceStandIn).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=target/classes:$(cat target/classpath.txt)
trap 'kill 0' EXIT
mqtt=${CVIOT_MQTT_URL:-tcp://127.0.0.1:1883}
if (exec 3<>"/dev/tcp/127.0.0.1/${mqtt##*:}") 2>/dev/null; then
    echo "an MQTT broker already holds port ${mqtt##*:}"
else
    mosquitto -p "${mqtt##*:}" &
    sleep 1
fi
java -cp "$cp" standin.CloudStandIn &
sleep 2
java -cp "$cp" standin.DeviceStandIn &
wait

#!/usr/bin/env bash
# Starts the stand-ins on their settings' addresses (see README) and keeps them running until
# Ctrl-C: Debian's mosquitto as the MQTT broker, the cloud REST server stand-in
# (standin.CloudStandIn) and the device hardware stand-in (standin.DeviceStandIn). Run as root with
# iptables at hand, it also points the device address that the SDK's test screen names
# (10.9.3.116) at this machine, and takes that setting back on exit.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=target/classes:$(cat target/classpath.txt)
rule=(OUTPUT -p tcp -d 10.9.3.116 -j REDIRECT)
if [ "$(id -u)" = 0 ] && command -v iptables >/dev/null; then
    iptables -t nat -A "${rule[@]}"
    trap 'iptables -t nat -D "${rule[@]}"; kill 0' EXIT
else
    echo "Not root or no iptables: the test screen's bind button (10.9.3.116) will not reach the device stand-in."
    trap 'kill 0' EXIT
fi
mqtt=${CVIOT_MQTT_URL:-tcp://127.0.0.1:1883}
mosquitto -p "${mqtt##*:}" &
sleep 1
java -cp "$cp" standin.CloudStandIn &
sleep 2
java -cp "$cp" standin.DeviceStandIn &
wait

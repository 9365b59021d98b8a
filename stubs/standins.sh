#!/usr/bin/env bash
# Starts the stand-ins on their settings' addresses (see README) and keeps them running until
# Ctrl-C: the cloud REST server stand-in (standin.CloudStandIn).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=target/classes:$(cat target/classpath.txt)
trap 'kill 0' EXIT
java -cp "$cp" standin.CloudStandIn &
wait

#!/usr/bin/env bash
# Starts the program as its users run it: the stand-in server (stubs/), then the phone
# (MicroEmulator) with the MIDlet in a real window. Without a DISPLAY it starts Xvfb on :99.
set -euo pipefail
cd "$(dirname "$0")"
[ -f midlet/target/melocat.jar ] || mvn -B -q install -DskipTests
[ -f stubs/target/classpath.txt ] || mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=stubs/target/classes:$(cat stubs/target/classpath.txt)
HOST=$(sed -n 's/^Cymeza-Host: *//p' midlet/target/melocat.jad | tr -d '\r')
java -cp "$CP" standin.ContentServer stubs/server.properties &
PIDS=$!
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    PIDS="$PIDS $!"
    export DISPLAY=:99
    sleep 1
fi
trap 'kill $PIDS 2>/dev/null' EXIT
java -Dcymeza.smsGateway="$HOST/smsgw" -cp "$CP" org.microemu.app.Main \
    --appclasspath midlet/target/melocat.jar cymeza.melocat.midp.CymezaMIDlet \
    --propertiesjad midlet/target/melocat.jad

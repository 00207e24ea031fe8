#!/usr/bin/env bash
# The app's start (README): builds, then launches MainActivity under Robolectric, the phone, with
# org.welbera.attendance.Start playing the host for the lines on standard input.
set -eu
cd "$(dirname "$0")/.."
# Maven reads nothing of the lines meant for the app.
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore org.welbera.attendance.Start

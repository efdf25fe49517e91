#!/bin/bash
# Starts the app: builds it, then runs MainActivity under Robolectric against the stand-in server
# of stubs/ (see Launcher); type tap/type/back/quit lines on standard input.
cd "$(dirname "$0")" && mvn -q test-compile </dev/null || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" asia.jigong.id.Launcher

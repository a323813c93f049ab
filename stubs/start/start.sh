#!/usr/bin/env bash
# The app's start: builds if needed, then runs MainActivity under Robolectric with the host
# stand-ins and stubs/site served on loopback; one command a line on standard input (README).
set -e
cd "$(dirname "$0")/../.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -Djava.library.path=target/native -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore app.melvenor.companion.stubs.Start

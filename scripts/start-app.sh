#!/usr/bin/env bash
# Starts the replacement servers (left running: stop them with `bash stubs/server/stop.sh`), then
# launches the app under Robolectric from its launcher activity and prints its first screen.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -cp "target/test-classes:target/classes:target/test-aar-classes:$(cat target/test-classpath.txt)" \
  com.talnofen.vanilla.AppLauncher

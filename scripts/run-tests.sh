#!/usr/bin/env bash
# Builds the app and runs its tests against the replacement servers of stubs/, started and stopped here.
set -uo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh || exit 1
mvn -B test "$@"; status=$?
bash stubs/server/stop.sh
exit $status

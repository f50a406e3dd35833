#!/usr/bin/env bash
# Stand-in for the app's server (not the real one): stops the stub server started by start.sh.
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/server.pid"
if [ ! -f "$PIDFILE" ]; then echo "stub server not running (no server.pid)"; exit 0; fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for ((i = 0; i < 50; i++)); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
  if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID" 2>/dev/null || true; fi
  echo "stub server stopped (pid $PID)"
else
  echo "stub server was not running (stale pid $PID)"
fi
rm -f "$PIDFILE"

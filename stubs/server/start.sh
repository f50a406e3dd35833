#!/usr/bin/env bash
# Stand-in for the app's server (not the real one): builds the stub server if needed, starts it in
# the background from stubs/server (outbox.txt, pushes.txt, media/ land there), writes server.pid
# and waits until ports 80 (HTTP) and 8080 (socket.io) accept connections.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
JAR="$DIR/target/stub-server.jar"
PIDFILE="$DIR/server.pid"
WAIT="${STUB_START_TIMEOUT:-60}"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "stub server already running (pid $(cat "$PIDFILE"))"; exit 0
fi
for p in 80 8080; do
  if port_open "$p"; then echo "start.sh: port $p is already in use by another process" >&2; exit 1; fi
done

if [ ! -f "$JAR" ] || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$JAR" -print -quit)" ]; then
  echo "building stub server..."
  mvn -q -B -Dstyle.color=never -f "$DIR/pom.xml" package || { echo "start.sh: build failed" >&2; exit 1; }
fi

cd "$DIR"
nohup java -jar "$JAR" >>"$DIR/server.log" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$PIDFILE"

for ((i = 0; i < WAIT * 5; i++)); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "start.sh: stub server exited during start-up; last log lines:" >&2
    tail -n 30 "$DIR/server.log" >&2; rm -f "$PIDFILE"; exit 1
  fi
  if port_open 80 && port_open 8080; then echo "stub server up (pid $PID)"; exit 0; fi
  sleep 0.2
done
echo "start.sh: ports 80/8080 not open after ${WAIT}s; stopping pid $PID; last log lines:" >&2
tail -n 30 "$DIR/server.log" >&2
kill "$PID" 2>/dev/null || true; rm -f "$PIDFILE"; exit 1

#!/usr/bin/env bash
# Stops the Dalverix API stand-in started by start.sh (the process named in its pid file only).
set -euo pipefail
run="$(cd "$(dirname "$0")/.." && pwd)/run/dalverix-api"
pidfile="$run/server.pid"
if [ ! -f "$pidfile" ]; then
    echo "Dalverix API stand-in is not running (no pid file)"
    exit 0
fi
pid="$(cat "$pidfile")"
if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q dalverix_api_standin.py; then
    kill "$pid"
    for _ in $(seq 1 50); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.1
    done
    if kill -0 "$pid" 2>/dev/null; then
        kill -9 "$pid"
    fi
    echo "Dalverix API stand-in stopped (pid $pid)"
else
    echo "Dalverix API stand-in was not running (stale pid file)"
fi
rm -f "$pidfile" "$run/server.port"

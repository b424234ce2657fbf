#!/usr/bin/env bash
# Stops the Git/SVN host stand-in started by start.sh. A no-op if it is not running.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$(dirname "$here")/run/vcs-host"
pidfile="$run/httpd.pid"

if ! { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }; then
    echo "vcs-host stand-in not running"
    rm -f "$pidfile"
    exit 0
fi
pid="$(cat "$pidfile")"
apache2 -f "$run/httpd.conf" -k stop
for _ in $(seq 1 100); do
    if ! kill -0 "$pid" 2>/dev/null; then
        rm -f "$pidfile"
        echo "vcs-host stand-in stopped"
        exit 0
    fi
    sleep 0.1
done
echo "vcs-host stand-in (pid $pid) still running after 10s" >&2
exit 1

#!/usr/bin/env bash
# Starts the Dalverix API stand-in (dalverix_api_standin.py) in the background over HTTPS on
# 127.0.0.1, with its data, pid file and log (server.log) under stubs/run/dalverix-api.
# Usage: start.sh [port] [extra locales...]   (port defaults to 18443)
# Starting it while it is already running does nothing.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
stubs="$(dirname "$here")"
port="${1:-18443}"
[ $# -gt 0 ] && shift
run="$stubs/run/dalverix-api"
pidfile="$run/server.pid"
mkdir -p "$run"

if [ -f "$pidfile" ]; then
    pid="$(cat "$pidfile")"
    if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q dalverix_api_standin.py; then
        echo "Dalverix API stand-in already running (pid $pid, port $(cat "$run/server.port" 2>/dev/null || echo '?'))"
        exit 0
    fi
    rm -f "$pidfile"
fi

tls="$(bash "$stubs/tls.sh")"
locale_args=()
for locale in "$@"; do
    locale_args+=(--locale "$locale")
done

nohup python3 -u "$here/dalverix_api_standin.py" --port "$port" --data-dir "$run/data" --tls-dir "$tls" \
    ${locale_args[@]+"${locale_args[@]}"} >>"$run/server.log" 2>&1 < /dev/null &
pid=$!
echo "$pid" > "$pidfile"
echo "$port" > "$run/server.port"

for _ in $(seq 1 100); do
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "Dalverix API stand-in failed to start; end of $run/server.log:" >&2
        tail -n 20 "$run/server.log" >&2
        rm -f "$pidfile"
        exit 1
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "Dalverix API stand-in listening on https://127.0.0.1:$port (pid $pid, log $run/server.log)"
        exit 0
    fi
    sleep 0.1
done
echo "Dalverix API stand-in did not answer on port $port within 10 s (pid $pid)" >&2
exit 1

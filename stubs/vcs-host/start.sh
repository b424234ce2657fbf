#!/usr/bin/env bash
# Starts the Git/SVN host stand-in (apache2 with git-http-backend and mod_dav_svn) on loopback.
# Usage: start.sh [http_port] [https_port]   (defaults 18080 and 18444; run as root)
# Basic-auth user/password from VCS_USER / VCS_PASSWORD (defaults connector / connector-secret).
# Config, logs, htpasswd and repositories live under stubs/run/vcs-host/. A no-op if already running.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
stubs="$(dirname "$here")"
run="$stubs/run/vcs-host"
http_port="${1:-18080}"
https_port="${2:-18444}"
user="${VCS_USER:-connector}"
password="${VCS_PASSWORD:-connector-secret}"
conf="$run/httpd.conf"
pidfile="$run/httpd.pid"

if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
    echo "vcs-host stand-in already running (pid $(cat "$pidfile"), ports $(cat "$run/ports" 2>/dev/null || echo '?'))"
    exit 0
fi
rm -f "$pidfile"

tls_dir="$(bash "$stubs/tls.sh")"

mkdir -p "$run/git" "$run/svn" "$run/htdocs" "$run/home"
chown www-data:www-data "$run/git" "$run/svn" "$run/home"

sed -e "s|@RUN_DIR@|$run|g" -e "s|@TLS_DIR@|$tls_dir|g" \
    -e "s|@HTTP_PORT@|$http_port|g" -e "s|@HTTPS_PORT@|$https_port|g" \
    "$here/httpd.conf.template" > "$conf"

printf '[safe]\n\tdirectory = *\n' > "$run/gitconfig"
chmod 644 "$run/gitconfig"

# Read by the www-data children.
if command -v htpasswd >/dev/null; then
    htpasswd -cb "$run/htpasswd" "$user" "$password" 2>/dev/null
else
    printf '%s:%s\n' "$user" "$(openssl passwd -apr1 "$password")" > "$run/htpasswd"
fi
chown root:www-data "$run/htpasswd"
chmod 640 "$run/htpasswd"

echo "$http_port $https_port" > "$run/ports"

apache2 -t -f "$conf" >/dev/null 2>"$run/configtest.log" || { cat "$run/configtest.log" >&2; exit 1; }
apache2 -f "$conf" -k start

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for _ in $(seq 1 100); do
    if port_open "$http_port" && port_open "$https_port"; then
        echo "vcs-host stand-in running (pid $(cat "$pidfile" 2>/dev/null)): http://127.0.0.1:$http_port https://localhost:$https_port (user $user)"
        exit 0
    fi
    sleep 0.1
done
echo "vcs-host stand-in did not open ports $http_port/$https_port; error log:" >&2
tail -n 30 "$run/error.log" >&2 || true
exit 1

#!/usr/bin/env bash
# Test TLS material for the local stand-ins (Dalverix API stand-in and git/SVN host stand-in):
# one self-signed certificate for localhost/127.0.0.1, a PKCS12 trust store holding it, which
# the connector JVM is started with, and a PKCS12 key store with its key, for the connector's own
# https listener (http.ssl). Made once under stubs/run/tls; prints that folder.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/run/tls"
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    rm -f "$dir/truststore.p12"
    keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
if [ ! -f "$dir/keystore.p12" ]; then
    openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -name connector \
        -out "$dir/keystore.p12" -passout pass:changeit
fi
echo "$dir"

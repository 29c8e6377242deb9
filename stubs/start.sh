#!/usr/bin/env bash
# Starts the local stand-in for the outside services the program talks to (Firebase database,
# storage and sign-in, Google's token service, mail, parcel tracking, maps). It makes, once, the
# TLS key and certificate for the production host names, the Java truststore and the Java hosts
# file that send those names to this machine, then runs server.js in the background and waits
# until it answers. Running it again while the server runs changes nothing.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/.run"
HOSTS="cmcomercial-tienda.firebaseio.com accounts.google.com oauth2.googleapis.com www.googleapis.com
identitytoolkit.googleapis.com securetoken.googleapis.com storage.googleapis.com
firebasestorage.googleapis.com www.gstatic.com cmcomercial-tienda.firebaseapp.com maps.googleapis.com www.google.com
maps.google.com maps.gstatic.com api.aftership.com smtp.gmail.com"
HOSTS="$(echo $HOSTS)"

mkdir -p "$RUN/data"

# One start at a time: a second start.sh waits here, then finds the server running.
exec 9> "$RUN/start.lock"
flock 9

if [ ! -f "$RUN/key.pem" ] || [ ! -f "$RUN/cert.pem" ]; then
    san="DNS:localhost,IP:127.0.0.1"
    for h in $HOSTS; do san="$san,DNS:$h"; done
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
        -keyout "$RUN/key.pem" -out "$RUN/cert.pem" \
        -subj "/CN=cmcomercial stand-in" -addext "subjectAltName=$san" 2>/dev/null
    rm -f "$RUN/truststore.p12"
fi

if [ ! -f "$RUN/truststore.p12" ]; then
    keytool -importcert -noprompt -alias standin -file "$RUN/cert.pem" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass standin >/dev/null 2>&1
fi

# Java then resolves every name through this file: the machine's own name must be in it too.
echo "127.0.0.1 localhost $(hostname) $HOSTS" > "$RUN/hosts"

running() {
    [ -f "$RUN/server.pid" ] || return 1
    local pid
    pid="$(cat "$RUN/server.pid")"
    [ -n "$pid" ] && grep -qs "server.js" "/proc/$pid/cmdline"
}

if ! running; then
    cd "$DIR"
    setsid node "$DIR/server.js" >> "$RUN/server.log" 2>&1 < /dev/null 9>&- &
    echo $! > "$RUN/server.pid"
fi

for _ in $(seq 1 150); do
    if curl -s -o /dev/null --max-time 2 --cacert "$RUN/cert.pem" \
            --resolve cmcomercial-tienda.firebaseio.com:443:127.0.0.1 \
            https://cmcomercial-tienda.firebaseio.com/settings.json; then
        echo "stand-in running (pid $(cat "$RUN/server.pid"), log $RUN/server.log)"
        exit 0
    fi
    if ! running; then
        echo "stand-in failed to start; last lines of $RUN/server.log:" >&2
        tail -n 20 "$RUN/server.log" >&2
        rm -f "$RUN/server.pid"
        exit 1
    fi
    sleep 0.2
done
echo "stand-in does not answer on 127.0.0.1:443; see $RUN/server.log" >&2
exit 1

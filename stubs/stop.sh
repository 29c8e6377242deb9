#!/usr/bin/env bash
# Stops the local stand-in server started by start.sh.
set -euo pipefail

RUN="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/.run"

if [ -f "$RUN/server.pid" ]; then
    pid="$(cat "$RUN/server.pid")"
    if [ -n "$pid" ] && grep -qs "server.js" "/proc/$pid/cmdline"; then
        kill "$pid"
        for _ in $(seq 1 50); do
            [ -d "/proc/$pid" ] || break
            sleep 0.1
        done
    fi
    rm -f "$RUN/server.pid"
fi
echo "stand-in stopped"

#!/usr/bin/env bash
# Stands in for the shop's printers (tickets, sticker sheets and reports): a CUPS print server on
# this machine with one queue, "PDF", which writes every job it receives as a PDF file into
# stubs/.run/data/printer/, and which is made the system's default printer, so that the program's
# printing (Java's printing API) goes to it. Installs Debian's cups and printer-driver-cups-pdf if
# they are missing, starts cupsd if it is not running. Running it again changes nothing.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
OUT="$DIR/.run/data/printer"
QUEUE=PDF

if ! dpkg -s cups printer-driver-cups-pdf >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends \
        cups cups-client cups-bsd printer-driver-cups-pdf >/dev/null
fi

mkdir -p "$OUT"
chmod 777 "$OUT"

# cups-pdf writes into Out; anonymous jobs into AnonDirName. Label 1 adds the job number to each
# file name, so that two jobs with the same title do not overwrite each other.
conf=/etc/cups/cups-pdf.conf
for setting in "Out $OUT" "AnonDirName $OUT" "Label 1"; do
    key="${setting%% *}"
    if grep -q "^#\?\s*$key\s" "$conf"; then
        sed -i "s|^#\?\s*$key\s.*|$setting|" "$conf"
    else
        echo "$setting" >> "$conf"
    fi
done

if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    mkdir -p /run/cups
    cupsd
    for _ in $(seq 1 50); do
        lpstat -r 2>/dev/null | grep -q "is running" && break
        sleep 0.2
    done
fi

if ! lpstat -p "$QUEUE" >/dev/null 2>&1; then
    ppd="$(lpinfo -m 2>/dev/null | awk '/CUPS-PDF/ {print $1; exit}')"
    lpadmin -p "$QUEUE" -E -v cups-pdf:/ -m "$ppd"
fi
cupsenable "$QUEUE"
cupsaccept "$QUEUE"
lpadmin -d "$QUEUE"

echo "printer $QUEUE (default) running; printed jobs land as PDF files in $OUT"

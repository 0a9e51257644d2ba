#!/usr/bin/env bash
# Sends the permission request in a JSON file through the tenant stand-in to the newest broker
# and prints the broker's decrypted reply, credential decrypted.
#   stubs/send.sh FILE [MESSAGE_EXPIRY_SECONDS]
set -euo pipefail
cd "$(dirname "$0")/.."
curl -sS --cacert stubs/run/ca.pem --data-binary @"$1" "https://localhost:8443/send?expiry=${2:-60}"

#!/bin/bash
# Makes the keys for the APNs stand-in (pushy's MockApnsServer) and for Http2APNSPusher, once, under
# /tmp/rainbowchat_apns/: a P-256 PKCS#8 token signing key (+ its public key for the stand-in) and a
# self-signed server certificate + key for 127.0.0.1. Made here only, never committed.
set -euo pipefail
DIR=/tmp/rainbowchat_apns
mkdir -p "$DIR"
cd "$DIR"
if [ ! -s token_key.p8 ] || [ ! -s token_key.pub ]; then
  openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out token_key.p8 2>/dev/null
  openssl pkey -in token_key.p8 -pubout -out token_key.pub
fi
if [ ! -s server.crt ] || [ ! -s server.key ]; then
  openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -days 3650 -subj "/CN=127.0.0.1" \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" -keyout server.key -out server.crt 2>/dev/null
fi
echo "APNs stand-in keys ready in $DIR"

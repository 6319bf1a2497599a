#!/usr/bin/env bash
# Part of the homegrid stand-in: makes its self-signed key for homegrid.example at run time (no key is committed).
# The same PKCS12 file is the server's key store and the app JVM's trust store (password "homegrid").
set -euo pipefail
out=$1
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -alias homegrid -keyalg RSA -keysize 2048 -validity 30 -dname CN=homegrid.example \
    -ext SAN=dns:homegrid.example -storetype PKCS12 -keystore "$out" -storepass homegrid -keypass homegrid 2>/dev/null

#!/usr/bin/env bash
# Makes the key pair of the stand-in for FRAME's web service (stubs/java/stubs/service) and the
# trust store the app's clients use: a self-signed certificate for stream.example and
# downloads.example, in target/frame-tls. Kept while it exists, so a build doesn't replace it.
set -euo pipefail
out=$1/frame-tls
password=frame-stand-in
[ -s "$out/trust.p12" ] && exit 0
rm -rf "$out"
mkdir -p "$out"
keytool -genkeypair -alias frame -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=stream.example -ext SAN=dns:stream.example,dns:downloads.example \
  -keystore "$out/service.p12" -storetype PKCS12 -storepass "$password" 2>/dev/null
keytool -exportcert -alias frame -keystore "$out/service.p12" -storepass "$password" \
  -file "$out/service.cer" 2>/dev/null
keytool -importcert -noprompt -alias frame -file "$out/service.cer" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$password" 2>/dev/null

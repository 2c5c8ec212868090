#!/usr/bin/env bash
# Makes the releases that the stand-in for downloads.example lists (stubs/java/stubs/service/
# Updates.java): minimal APKs of package app.dalnodor.android, linked with aapt2 and signed with
# apksigner, in target/update: the installed app's release, of the app's manifest version, and the
# update, one version above, with release.json naming the update's version (the service adds the
# size and SHA-256 it reads from the file). The signing key is the one the host's installed app is
# taken to be signed with (FrameRun registers its certificate, signer.cer); it is kept while it
# exists. No v4 signature: an update arrives as the APK alone.
# Needs Debian's aapt, android-framework-res and apksigner.
set -euo pipefail
base=$1
out=$2/update
password=frame-stand-in
mkdir -p "$out"
if [ ! -s "$out/signer.p12" ]; then
  keytool -genkeypair -alias frame -keyalg RSA -keysize 2048 -validity 3650 -dname CN=FRAME \
    -keystore "$out/signer.p12" -storetype PKCS12 -storepass "$password" 2>/dev/null
  keytool -exportcert -alias frame -keystore "$out/signer.p12" -storepass "$password" \
    -file "$out/signer.cer" 2>/dev/null
fi
manifest=$base/src/main/AndroidManifest.xml
code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$manifest" | head -1)
name=$(sed -n 's/.*android:versionName="\([0-9.]*\)".*/\1/p' "$manifest" | head -1)
cat > "$out/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.dalnodor.android">
  <application android:hasCode="false" android:label="FRAME"/>
</manifest>
MANIFEST
# $1 version code, $2 version name
release() {
  local apk=$out/FRAME-Android-$2.apk
  [ "$apk" -nt "$out/signer.p12" ] && [ "$apk" -nt "$manifest" ] && return 0
  aapt2 link -o "$out/unsigned.apk" --manifest "$out/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk --version-code "$1" \
    --version-name "$2" --min-sdk-version 24 --target-sdk-version 35
  apksigner sign --ks "$out/signer.p12" --ks-pass "pass:$password" --v4-signing-enabled false \
    --out "$apk" "$out/unsigned.apk"
  rm -f "$out/unsigned.apk"
}
release "$code" "$name"
name=${name%.*}.$((${name##*.} + 1))
release $((code + 1)) "$name"
echo "{\"versionCode\": $((code + 1)), \"versionName\": \"$name\"}" > "$out/release.json"

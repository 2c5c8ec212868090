#!/usr/bin/env bash
# Makes the app update that the stand-in for downloads.example publishes (stubs/java/stubs/service/
# Updates.java): a minimal APK of package app.dalnodor.android, one version above the app's
# manifest, linked with aapt2 and signed with apksigner, in target/update, and release.json naming
# its version (the service adds the size and SHA-256 it reads from the file). The signing key is the
# one the host's installed app is taken to be signed with (FrameRun registers its certificate,
# signer.cer); it is kept while it exists. No v4 signature: an update arrives as the APK alone.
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
name=${name%.*}.$((${name##*.} + 1))
apk=$out/FRAME-Android-$name.apk
[ "$apk" -nt "$out/signer.p12" ] && [ "$apk" -nt "$manifest" ] && exit 0
cat > "$out/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.dalnodor.android">
  <application android:hasCode="false" android:label="FRAME"/>
</manifest>
MANIFEST
aapt2 link -o "$out/unsigned.apk" --manifest "$out/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk --version-code $((code + 1)) \
  --version-name "$name" --min-sdk-version 24 --target-sdk-version 35
apksigner sign --ks "$out/signer.p12" --ks-pass "pass:$password" --v4-signing-enabled false \
  --out "$apk" "$out/unsigned.apk"
rm -f "$out/unsigned.apk"
echo "{\"versionCode\": $((code + 1)), \"versionName\": \"$name\"}" > "$out/release.json"

#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's resources with the AARs' into
# target/resources.ap_, the package Robolectric loads; writes the library packages' R classes.
# Needs Debian's aapt (for aapt and aapt2) and android-framework-res.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
classes=$target/classes
testClasses=$target/test-classes
generated=$target/generated-sources/aapt
mkdir -p "$work" "$classes" "$testClasses"

unpack() { # <aar> <folder> <class output>
  local name
  name=$(basename "$1" .aar)
  rm -rf "$2/$name"
  mkdir -p "$2/$name"
  unzip -qo "$1" -d "$2/$name" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  for jar in "$2/$name"/classes.jar "$2/$name"/libs/*.jar; do
    # An empty classes.jar (android-prefixed keeps its classes in libs/) only warns: exit 1.
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$3" || [ $? -eq 1 ]; }
  done
  return 0
}

# Test-only AARs (androidx.test's) are those that the app's runtime set lacks.
for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$work/main" "$classes"; done
for aar in "$target"/aar-files/test/*.aar; do
  [ -f "$target/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$work/test" "$testClasses"
done

# framework-res is API 29; core declares android:lStar (API 31) and the manifest sets
# android:enableOnBackInvokedCallback (API 33). A framework shim gives them the ids they have in API 35.
shim=$target/lstar-shim
mkdir -p "$shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/><attr name="enableOnBackInvokedCallback" format="boolean"/><public type="attr" name="enableOnBackInvokedCallback" id="0x0101066c"/></resources>' > "$shim/res/values/attrs.xml"
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim.apk" 2>/dev/null

flat=$target/aapt-flat
rm -rf "$flat"
mkdir -p "$flat"
inputs=()
packages=()
for dir in "$work"/main/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    inputs+=(-R "$flat/$name.zip")
  fi
  # Every AAR with resources gets an R class; the committed androidx.recyclerview.R stays.
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$package" != androidx.recyclerview ] && packages+=("$package")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
inputs+=(-R "$flat/app.zip")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$generated"
mkdir -p "$generated"
aapt2 link -o "$target/resources.ap_" --manifest "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$shim.apk" --auto-add-overlay --java "$generated" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${inputs[@]}"
# The committed app.dalnodor.android.R is the one compiled; its ids are pinned in public.xml.
rm -f "$generated/app/dalnodor/android/R.java"

mkdir -p "$testClasses/com/android/tools"
cat > "$testClasses/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_custom_package=app.dalnodor.android
PROPERTIES

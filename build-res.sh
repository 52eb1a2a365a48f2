#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, whose classes go onto the class paths, then links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into the library R classes and
# the resource APK that Robolectric loads (the test assets first, so their config wins).
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt (v1) does not read the short form <id name="x"/>.
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' "$d/res/values/values.xml"
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/test/assets -A src/main/assets -A $cap/assets -I $t/android-14.jar \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/app.apk
# The first commit's R.java is the app's R.
rm $t/generated-sources/r/ir/bravolia/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=ir.bravolia.app
PROPS

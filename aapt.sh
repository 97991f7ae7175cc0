#!/bin/bash
# Run by the pom: unpacks each AAR's classes onto the class path and compiles src/main/res with
# the AARs' resources into target/resources.apk and R classes, which Robolectric then reads.
set -e
cd target
res=() pkgs=
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.apk" \
  "$(dirname "$PWD")/src/main/AndroidManifest.xml" > classes/com/android/tools/test_config.properties

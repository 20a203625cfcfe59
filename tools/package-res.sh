#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar (classes into
# target/classes or target/test-classes, res/ for aapt), then packages the app's resources and
# assets with Debian's aapt into target/aapt/resources.ap_ and writes the libraries' R classes.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
cap=$top/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/aapt"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/aapt/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S "$top/src/main/res" -S "$cap/res")
pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> in values nor a navigation folder.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      rm -rf "$d/res/navigation"
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
cp -r "$top/src/main/assets/." "$t/aapt/assets/"
cp "$cap/assets/native-bridge.js" "$t/aapt/assets/"
aapt package -f --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/aapt/assets" \
  -F "$t/aapt/resources.ap_" -m -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Robolectric reads the resources from the package and the receivers from the manifest.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/aapt/resources.ap_" "$top/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"

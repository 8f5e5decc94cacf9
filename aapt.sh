#!/bin/bash
# Run by mvn (generate-sources) after dependency:copy-dependencies put every AAR in target/aar.
# 1. each AAR's classes.jar -> target/classes (so it is on the compile and test class path)
# 2. app res + every AAR's res -> one resources apk (Debian aapt), R.java for app + library packages
# 3. R classes compiled into target/classes; Robolectric's test_config.properties written
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/r" && mkdir -p "$T/aar-x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  x="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$T/classes"
  if [ -n "$(find "$x/res" -type f 2>/dev/null | head -1)" ]; then
    res+=(-S "$x/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/r" -F "$T/resources.ap_"
javac -nowarn --release 8 -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=dk.seltavik.quicknote
PROPS

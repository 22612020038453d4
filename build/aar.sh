#!/usr/bin/env bash
# Unpacks each AAR that Maven resolved (its classes.jar and libs/*.jar) into the class folders and makes
# R.java for the app and every library with resources, plus the resource package (with the assets of
# the app and its libraries) that Robolectric reads.
set -euo pipefail
t=target; mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
compile=$(tr ':' '\n' < $t/aars-compile.txt); test_only=$(tr ':' '\n' < $t/aars-test.txt)
res_args=(); packages=(); n=0; rm -rf $t/assets; mkdir -p $t/assets
unpack() { # aar, class folder
  n=$((n + 1)); local d=$t/aar/$n-$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$2" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]  # 11: nothing but META-INF inside
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in $compile; do unpack "$a" $t/classes; done
for a in $test_only; do grep -qxF "$a" <<< "$compile" || unpack "$a" $t/test-classes; done
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_ -S src/main/res "${res_args[@]}" -A $t/assets
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=lanrimex.com.cinemax
P

#!/usr/bin/env bash
# Unpacks the androidx AARs that maven-dependency-plugin copied to target/aars, puts their classes
# and R classes into target/classes, and packages the app's resources, the AARs' resources and the
# assets with Debian's aapt into the resource APK that Robolectric reads.
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" "$T/lstar" "$T/manifest"
mkdir -p "$T/aar" "$T/gen" "$T/lstar/res/values" "$T/manifest" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$T/classes"
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="…"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

# core declares android:lStar (API 31), which framework-res.apk (API 29) lacks: a package "android"
# holding only that attribute, at its real id, is given to aapt beside it.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/lstar.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"

# foregroundServiceType is unknown to API 29: aapt gets the manifest without it; Robolectric reads
# the original.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/manifest/AndroidManifest.xml" \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" "${res[@]}" -A stubs/assets -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

# The committed R.java keeps its ids (res/values/public.xml pins them); the AARs' R classes are built.
rm "$T/gen/clinic/vikgram/shell/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Run before Maven (README): Maven puts no AAR on a class path and resolves system-scope jars before any plugin runs,
# so this fetches the pom's AARs (execution "aars"), unpacks each to target/aars/<artifactId>/ (its classes.jar is a
# system-scope dependency), then links the app's resources with theirs through Debian's aapt2: R.java for the app and
# each library package, the resource table Robolectric loads, and its test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mvn -q -B -f "$base/pom.xml" dependency:copy@aars
for f in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$f" .aar)"
  [ "$f" -nt "$d/classes.jar" ] || continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
done
rm -rf "$t/res-compiled" "$t/generated-sources/r"
mkdir -p "$t/res-compiled" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
libs=() pkgs=()
for aar in "$t"/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  aapt2 compile --dir "$aar/res" -o "$t/res-compiled/$name.zip"
  libs+=(-R "$t/res-compiled/$name.zip"); pkgs+=("$pkg")
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res-compiled/app.zip"
mkdir -p "$base/src/main/assets"
IFS=: extra="${pkgs[*]}"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay --extra-packages "$extra" \
  -A "$base/src/main/assets" "${libs[@]}" -R "$t/res-compiled/app.zip" --java "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.torverex.fantamaster
PROPS

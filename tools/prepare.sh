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
# slidingtutorial 1.0.8 is built on the old support library: move its classes and layout onto the AndroidX names.
st="$t/aars/slidingtutorial"
if [ -d "$st" ] && [ ! -f "$st/androidx" ]; then
  printf '%s\n' 'rule android.support.annotation.** androidx.annotation.@1' \
    'rule android.support.v4.app.Fragment* androidx.fragment.app.Fragment@1' \
    'rule android.support.v4.content.ContextCompat* androidx.core.content.ContextCompat@1' \
    'rule android.support.v4.view.ViewPager* androidx.viewpager.widget.ViewPager@1' \
    'rule android.support.v4.view.PagerAdapter* androidx.viewpager.widget.PagerAdapter@1' > "$st/rules.txt"
  java -cp "$(printf '%s:' "$t"/aar-files/{jarjar,asm,asm-commons,asm-tree,asm-analysis}.jar)" org.pantsbuild.jarjar.Main \
    process "$st/rules.txt" "$st/classes.jar" "$st/classes-androidx.jar"
  mv "$st/classes-androidx.jar" "$st/classes.jar"
  sed -i 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' "$st"/res/layout/*.xml
  touch "$st/androidx"
fi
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
# Assets (packed into the resource table, where Robolectric reads them): the app's own, plus the
# databases SQLiteAssetHelper copies on first open, built from SQL text by
# tools/sqldb.py (README); the same season and guide files are what the API stand-in hands out.
rm -rf "$t/assets" "$t/server-files"; mkdir -p "$t/assets" "$t/server-files"
[ ! -d "$base/src/main/assets" ] || cp -r "$base/src/main/assets/." "$t/assets/"
files=$base/stubs/server/files
for y in {2006..2025}; do
  python3 "$base/tools/sqldb.py" "$t/assets/databases/$y" "$files/season_schema.sql" $(ls "$files/$y.sql" 2>/dev/null)
done
python3 "$base/tools/sqldb.py" "$t/assets/databases/teams_2025" "$base/src/main/sql/teams_2025.sql"
cp "$t/assets/databases/2025" "$t/server-files/season.db"
python3 "$base/tools/sqldb.py" "$t/server-files/guida.db" "$files/guida_asta_2025.sql"
aapt2 compile --dir "$base/src/main/res" -o "$t/res-compiled/app.zip"
IFS=: extra="${pkgs[*]}"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay --extra-packages "$extra" \
  "${libs[@]}" -R "$t/res-compiled/app.zip" -A "$t/assets" --java "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.torverex.fantamaster
PROPS

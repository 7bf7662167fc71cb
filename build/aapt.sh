#!/usr/bin/env bash
# Unpacks the AARs of the class path given as $1 into target/aar, links the app's resources with the unpacked AARs' (target/aar/*/res) using Debian's aapt, makes the libraries'
# R classes and writes Robolectric's test_config.properties. Debian's aapt knows Android 10's framework only, so
# library entries that name newer framework attributes (android:lStar and the like) and -v30+ folders are left out.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/res-aar $t/generated-sources/r && mkdir -p $t/aapt $t/res-aar $t/generated-sources/r $t/test-classes/com/android/tools
IFS=: read -ra jars <<< "$1"
for f in "${jars[@]}"; do
  case "$f" in *.aar) d=$t/aar/$(basename "$f" .aar)
    [ -d "$d" ] || { mkdir -p "$d" && unzip -q -o "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true; } ;; esac
done
args=() pkgs=()
for d in $t/aar/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res")" ] || continue
  mkdir -p "$t/res-aar/$n" && cp -r "$d/res/." "$t/res-aar/$n/"
  find "$t/res-aar/$n" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  # aapt2's <id name=".."/> is <item type="id" name=".."/> for aapt.
  find "$t/res-aar/$n" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
  { grep -rlE 'android:lStar' "$t/res-aar/$n" || true; } | while read -r f; do
    case "$f" in */values*) sed -i -E '/android:lStar/d' "$f" ;; *) rm -f "$f" ;; esac
  done
  args+=(-S "$t/res-aar/$n"); pkgs+=("$pkg")
done
# The packaged manifest leaves out attributes Android 10's aapt doesn't know; Robolectric reads the full one.
sed -E 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/aapt/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/plantsync.ap_
# The app's own R.java is kept in src/main/java with the ids res/values/public.xml fixes.
rm -f $t/generated-sources/r/com/beltatro/plantsync/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/plantsync.ap_
android_custom_package=com.beltatro.plantsync
PROPS

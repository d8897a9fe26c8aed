#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AARs' classes on the class path and
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into the apk that
# Robolectric reads, writing R only for the library packages (com.personal.tiempo.R is committed).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/r" "$t/assets"
mkdir -p "$t/aar" "$t/r" "$t/assets" "$t/classes/com/android/tools"
res=() packages=(com.getcapacitor.android)
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes"
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 does not know <id name=".."/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp -r "$cap/assets/." "$t/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$t/assets" -m -J "$t/r" --custom-package tiempo.unused \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/app.apk"
rm -rf "$t/r/tiempo"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_merged_assets=$t/assets
android_custom_package=com.personal.tiempo
PROPS

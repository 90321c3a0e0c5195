#!/bin/bash
# Run by exec-maven-plugin in generate-sources: aapt.sh <basedir> <build-dir> <app-package>
# Makes R and target/resources.ap_ from src/main/AndroidManifest.xml, src/main/res and the AARs' res.
# Needs Debian's aapt + android-framework-res (apt-get install -y aapt android-framework-res).
set -euo pipefail
B=$1; T=$2; PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# unpack the AARs that dependency:copy put in target/aar-files
rm -rf "$T/aars"; mkdir -p "$T/aars"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p "$T/aars/$n"; unzip -q -o "$f" -d "$T/aars/$n"; done
# AAR classes -> target/classes (always on the compile and test class path, no dependency resolution needed)
mkdir -p "$T/classes"
for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" -x "META-INF/MANIFEST.MF" 2>/dev/null || true
done
rm -rf "$T/aar-res" "$T/app-res" "$T/generated-sources/r"
java "$B/build/PrepRes.java" "$T/aars" "$T/aar-res" 29
java "$B/build/PrepRes.java" --app "$B/src/main/res" "$T/app-res/res"
# androidx/cardview/R.java is the project's own file: no second copy is generated
sed -i 's/\(^\|:\)androidx\.cardview\(:\|$\)/\1/; s/::/:/; s/:$//' "$T/aar-res/packages.txt"
S=(); while read -r d; do S+=(-S "$d"); done < "$T/aar-res/res-dirs.txt"
mkdir -p "$T/generated-sources/r"
# warnings "nothing matches overlay file ..., for flavor watch-v20" are harmless
aapt package -f -m -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$T/app-res/res" "${S[@]}" --auto-add-overlay \
  --extra-packages "$(cat "$T/aar-res/packages.txt")" \
  -I "$FW" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; echo "aapt failed" >&2; exit 1; }
grep -v 'nothing matches overlay file' "$T/aapt.log" || true
java "$B/build/RFix.java" "$T/generated-sources/r" "$T/app-res/navigation-names.txt"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOP

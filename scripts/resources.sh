#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# compiles res/ with theirs (and their assets) through Debian's aapt into R.java (app, Yalert and every AAR package) and the
# resource apk that Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/aar-classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=(es.dalvavan.yalert)
for aar in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  # unzip exits non-zero on a classes.jar with nothing to extract
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $t/aar-classes || true; }
  # aapt v1 knows the framework attributes of API 29 only (drop androidx.core's newer android:lStar)
  # and no <id/> tag (lifecycle-runtime): write it as an item
  [ -f "$d/res/values/values.xml" ] && sed -i '/name="android:lStar"/d; s|<id name=|<item type="id" name=|' "$d/res/values/values.xml"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  # the libraries' assets (e.g. libphonenumber's metadata) go into the apk, as on Android
  [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.drareza
PROPS

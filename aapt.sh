#!/usr/bin/env bash
# Unzips each library's classes into the build folder and makes R for the app and each library package,
# then copies the sources that the build compiles into <build>/src.
set -e
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=(com.solleza.common)
for a in $T/aar/*.aar; do d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/aar-classes
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
cp -r $T/aar-classes/. $T/classes/
for a in $T/aar-test/*.aar; do unzip -p $a classes.jar > $T/tmp.jar && unzip -qo $T/tmp.jar -d $T/test-classes; done
cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar $T/android-all.jar && zip -qd $T/android-all.jar "META-INF/*.kotlin_module"
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/app.ap_
android_custom_package=com.solleza.fresh.mall
P
# The build compiles src/main/java with the library replacements in stubs/ (the shop server is test code).
rm -rf $T/src; mkdir -p $T/src; cp -r src/main/java/. $T/src/
for s in stubs/*/; do [ "$s" != stubs/shop-server/ ] && cp -r "$s." $T/src/; done 2>/dev/null || true

#!/usr/bin/env bash
# Called by the pom at generate-sources, after the AARs are copied to target/aar/main and
# target/aar/test: unpacks each AAR, puts its classes on the main or test class path, and has
# Debian's aapt make R (the app's and each library's that has resources) and the resource package
# that Robolectric loads, named by com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res= pkgs=
for scope in main test; do
    [ $scope = main ] && out=$t/classes || out=$t/test-classes
    for a in "$t"/aar/$scope/*.aar; do
        d=${a%.aar}
        rm -rf "$d" && unzip -q -o "$a" -d "$d"
        unzip -q -o "$d/classes.jar" -d "$out"
        if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
            res="$res -S $d/res"
            pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
        fi
    done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calberel.kaplayer
EOF

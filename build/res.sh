#!/bin/bash
# Unpacks the AARs that Maven copied (classes into the class folders, res for aapt), runs Debian's aapt over
# the app's and every AAR's resources to make R and the resource table, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
ress=() pkgs=()
for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/x/$name; out=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt reads neither the <id name=".."/> shorthand nor android:lStar.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        ress+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "com.yc.basis:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.yc.photoclear
PROPS

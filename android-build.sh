#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes on the class path, has Debian's aapt make R for the app and for each library
# with resources, and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for scope in compile test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    for aar in target/aars/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = compile ] && [ -d "$dir/res/values" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.bradelio.android.mobecg
EOF

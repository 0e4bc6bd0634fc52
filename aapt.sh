#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs copied to target/aars onto the class paths, links the
# app's and the AARs' resources and assets with Debian's aapt into the resource APK that Robolectric
# reads, and writes the libraries' R classes (the committed R classes stay the app's).
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD/target
rm -rf "$top/aar-x" "$top/generated-sources/r"
mkdir -p "$top/aar-x" "$top/classes" "$top/test-classes/com/android/tools" "$top/generated-sources/r"
res=()
pkgs=()
for aar in "$top"/aars/main/*.aar "$top"/aars/test/*.aar; do
    dir=$top/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $aar in */test/*) out=$top/test-classes ;; *) out=$top/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
    if [ "$out" = "$top/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$top/generated-sources/r" --extra-packages "$extra" -F "$top/resources.ap_"
rm -f "$top/generated-sources/r/com/example/pixel2/R.java" "$top/generated-sources/r/androidx/recyclerview/R.java"
cat > "$top/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$top/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.pixel2
EOF

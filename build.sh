#!/usr/bin/env bash
# Maven runs this after copying the AARs into target/aar: it unpacks them, puts their classes on the class path,
# compiles the resources with Debian's aapt into the R classes and target/resources.ap_, and tells
# Robolectric where they are.
set -euo pipefail
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aars" "$T/res" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/classes/com/android/tools" "$T/res" "$T/assets" "$T/generated-sources/r"
res=() packages=()
for file in "$T"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aars/$name/
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$T/classes" && jar xf "$jar"); fi
    done
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml))
    if [ -d "$aar"res ]; then
        cp -r "$aar"res "$T/res/$name"
        res+=(-S "$T/res/$name")
    fi
done
# aapt 1 takes no <id name=".."/>, and its framework-res has no android:lStar.
grep -rlE '<id name=|"android:lStar"' "$T/res" | xargs -r sed -i -E \
    -e 's|<id name=("[^"]*") */>|<item type="id" name=\1/>|g' \
    -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g'
cp "$CAP/assets/native-bridge.js" src/main/assets/* "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
    -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
    -J "$T/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=vn.renrinia.kiengom
END

#!/usr/bin/env bash
# The Android build steps that Maven lacks, run in generate-sources after the AARs are copied to
# target/aar: installs the npm packages, puts each AAR's classes on the class path (target/classes)
# and links the resources with Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")"
npm install --no-package-lock --no-audit --no-fund --silent
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt knows no <id name="x"/>, only its long form
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S $capacitor/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A $capacitor/assets \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_

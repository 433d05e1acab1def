#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that maven-dependency-plugin copied,
# puts its classes.jar on the main (or, for test AARs, the test) class path, and runs aapt over
# src/main/res and every AAR's res, making R for the app and each library and the resource table
# that Robolectric loads.
# Arguments: aar dir, classes dir, test classes dir, R source dir, resources.ap_ path, framework-res.apk
set -euo pipefail
aars=$1; classes=$2; test_classes=$3; r_dir=$4; ap=$5; framework=$6
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$test_classes" "$r_dir" "$aars/unpacked"

res_args=()
packages=()
for scope in main test; do
    [ -d "$aars/$scope" ] || continue
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        out="$aars/unpacked/$name"
        if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ]; then
            rm -rf "$out" && mkdir -p "$out"
            unzip -q -o "$aar" -d "$out"
            touch "$out/.done"
        fi
        target=$classes; [ "$scope" = test ] && target=$test_classes
        [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$target"
        if [ "$scope" = main ]; then
            if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
                res_args+=(-S "$out/res")
            fi
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$r_dir" -F "$ap" \
    --extra-packages "$extra"

#!/usr/bin/env bash
# Maven's resource step (pom.xml runs it with the build folder): unpacks the AARs that
# copy-dependencies left in target/aars, puts their classes beside the app's own, and runs
# Debian's aapt on src/main/res and theirs. Out come the libraries' R classes
# (target/generated-sources/r) and the resource APK that Robolectric reads (target/arkisscan.ap_).
set -euo pipefail
cd "$(dirname "$0")"
target=$1
unpacked=$target/aar
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes"

res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # Maven puts no AAR on a class path: its classes join the app's.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] || continue
    # aapt 1 takes an id only as <item type="id" .../>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
# --custom-package names a library, so that aapt writes no second net.nordatro.arkisscan.R beside
# the one in src/main/java.
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/arkisscan.ap_" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

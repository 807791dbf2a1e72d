#!/bin/bash
# Puts the AARs' classes on the class path and builds R and the packed resources with Debian's aapt.
# $1: Maven's target folder, $2: framework-res.apk to build against.
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
classes=$target/classes
gen=$target/generated-sources/r
out=$target/res
mkdir -p "$classes" "$gen" "$out"

# 1. The AARs, copied by maven-dependency-plugin into $target/aar-files: each unpacked into $target/aar/<artifact>,
#    its classes.jar into the class path.
for aar in "$target"/aar-files/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir" classes.jar AndroidManifest.xml 'res/*' 'assets/*' 2>/dev/null || true
        [ -d "$dir/res" ] && python3 build/aar_res.py "$dir/res"
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && unzip -qo "$dir/classes.jar")
    fi
done

# 2. Resources: our tree first, then each AAR's (overlays), R for our packages and theirs.
resdirs=(-S src/main/res)
extra=$(grep -v '^#' build/r-packages.txt | grep . | paste -sd: -)
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && ! grep -qxE "$(basename "$dir")" build/aar-res-skip.txt; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        extra="$extra:$pkg"
    fi
done

stamp=$out/.stamp
newest=$(find src/main/res src/main/assets src/main/*.xml src/main/manifests build -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newest" ] && [ -d "$gen/com" ]; then
    exit 0
fi

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/manifests/gallery/AndroidManifest.xml "${resdirs[@]}" -I "$framework" \
    -J "$gen" --extra-packages "$extra"

# One packed table a program: each with its own manifest, from the same tree.
props=$target/test-classes/com/android/tools
mkdir -p "$props"
for program in src/main/manifests/*/; do
    name=$(basename "$program")
    aapt package -f --auto-add-overlay --no-version-vectors \
        -M "$program/AndroidManifest.xml" "${resdirs[@]}" -A src/main/assets -I "$framework" \
        -F "$out/$name.ap_"
    cat > "$out/$name.properties" <<PROPS
android_merged_manifest=$PWD/$program/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/$name.ap_
PROPS
done
cp "$out/gallery.properties" "$props/test_config.properties"
touch "$stamp"

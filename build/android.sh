#!/usr/bin/env bash
# Android's build steps that Maven has no plugin for, run at generate-sources:
# unpacks the AARs that the dependency plugin copied (classes into the class paths),
# then links the app's and the AARs' resources with Debian's aapt into target/resources.ap_,
# adds the assets to it
# and writes the R classes of the AARs' packages. The committed R classes of
# com.tortaria.reader and androidx.recyclerview stay the ones compiled.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes"

unpack() { # aar, class output
    local dir=$target/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # aapt1 rejects <id name="x"/> in values; the long form means the same.
    if [ -d "$dir/res/values" ]; then
        sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values/*.xml
    fi
}

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done

aapt package -f --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J "$gen" -F "$target/resources.ap_"

# aapt1 refuses non-ASCII file names such as chapters/第1章.md; jar stores them as UTF-8.
(cd "$root/src/main" && jar uf0M "$target/resources.ap_" assets)

rm -f "$gen/com/tortaria/reader/R.java" "$gen/androidx/recyclerview/R.java"

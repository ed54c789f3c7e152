#!/usr/bin/env bash
# Android's build steps, run by Maven at generate-sources: unpacks the AARs that Maven copied to
# target/aars (classes onto the class paths), links the resources with Debian's aapt into
# target/resources.ap_, adds the assets and compiles the R classes of the AARs' packages.
# The committed R classes of com.tortaria.reader and androidx.recyclerview stay the ones used.
set -euo pipefail
target=$1
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$gen" "$target/aar" "$target/classes" "$target/test-classes"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in */monitor-*|*/espresso-*) out=test-classes ;; *) out=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/$out"
    done
    [ $out = classes ] && [ -d "$dir/res" ] || continue
    # aapt1 rejects <id name="x"/> in values; the long form means the same.
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$gen" -F "$target/resources.ap_"
# aapt1 refuses non-ASCII file names such as chapters/第1章.md; jar stores them as UTF-8.
(cd src/main && jar uf0M "$target/resources.ap_" assets)
rm "$gen/com/tortaria/reader/R.java"
javac -nowarn -d "$target/classes" $(find "$gen" -name '*.java')

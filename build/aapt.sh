#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the classes (and kotlin_module files) of the unpacked
# AARs on the class path (target/classes), makes R for the app's and the libraries' resources with
# Debian's aapt, and writes the test config that points Robolectric at the merged resources.
set -euo pipefail
target="$1"
aar="$target/aar"
gen="$target/generated-sources/aapt"
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"
res=()
pkgs=()
for f in "$aar"/*.aar; do
    d="${f%.aar}"
    rm -rf "$d" && unzip -qo "$f" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*.MF' 'META-INF/*.version' -d "$target/classes" 2>/dev/null || true
    if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
        # Debian's aapt (framework API 29) knows neither android:lStar nor the <id> tag: drop the one, write <item type="id"> for the other.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>||g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/app.ap_"
# The app's own R is the hand-written src/main/java/.../R.java, which no code reads; Debian's aapt
# puts attrs in type 1, so it cannot give that file's array id 0x7f010000 to the app's table.
rm -f "$gen/io/github/elvoto/bsbforpiliplus/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=io.github.elvoto.bsbforpiliplus
PROPS

#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes beside the project's, makes R
# and the resource package with aapt, and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")"
root=$(pwd)
t=$root/target
res=()
pkgs=()
for kind in main test; do
    out=$t/classes
    [ $kind = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        d=${aar%.aar}
        mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
        if [ $kind = main ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -0 wav -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=jp.co.solritec.quattro
END

#!/usr/bin/env bash
# The Android side of the Maven build (run by pom.xml in generate-sources):
# unpacks the support AARs (classes for the class paths, res for aapt), links the resources with
# Debian's aapt into R.java and the resources.ap_ that Robolectric reads, writes Robolectric's
# test_config.properties and builds the native "des" library with gcc for this machine.
# Usage: android.sh <project dir> <output dir> <test-classes dir> <JDK home>
set -euo pipefail
base=$1 out=$2 testclasses=$3 jdk=$4
framework=/usr/share/android-framework-res/framework-res.apk
packages=com.ralreno.appdev.appupdate:com.ralreno.appdev.camera:com.ralreno.appdev.common:com.ralreno.appdev.fileoperate:com.ralreno.appdev.osutils
res_args=()

# $1: folder of AARs (repository layout), $2: folder their classes go to; res and packages collected
unpack() {
    mkdir -p "$2"
    while IFS= read -r aar; do
        dir=$out/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
        if [ "$3" = res ]; then
            if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
            packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done < <(find "$1" -name '*.aar' | sort)
}
unpack "$out/aars/main" "$out/classes" res
unpack "$out/aars/test" "$out/test-classes" none
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"

mkdir -p "$out/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -J "$out/r" --extra-packages "$packages" \
    -F "$out/resources.ap_"

mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ralreno.appdev
CONFIG

mkdir -p "$out/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$base/src/main/c/des.c" -o "$out/native/libdes.so"

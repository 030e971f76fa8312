#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build folder>/aar and runs Debian's aapt over the app's and
# their resources: R.java for the app and every library package, and resources.ap_, all in the
# build folder given as the first argument.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=${1:-target}
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
res=(-S src/main/res)
packages=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $scope = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $t/generated-sources/aapt -F $t/resources.ap_

#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the AARs that maven-dependency-plugin copied
# to TARGET/aar, puts their classes on the class paths, runs aapt for R and the resource apk, and
# tells Robolectric where they are. Usage: android-resources.sh TARGET
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")" && pwd)
unpacked="$target/aar/unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

resources=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -qqo "$aar" -d "$dir"
    unzip -qqo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 does not read the <id name="x"/> form that newer AARs use.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

# AARs that only the tests need (androidx.test:monitor, ...).
for aar in "$target"/aar/test/*.aar; do
    if [ ! -e "$target/aar/main/$(basename "$aar")" ]; then
        unzip -qqo -p "$aar" classes.jar > "$target/aar/test-classes.jar"
        unzip -qqo "$target/aar/test-classes.jar" -d "$target/test-classes" -x 'META-INF/*'
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resources[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.drabelia.smsgateway
EOF

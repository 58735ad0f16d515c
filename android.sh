#!/usr/bin/env bash
# Called by the Maven build (pom.xml): does what the Android build does before compiling.
# Unpacks the AARs listed in target/aars.txt, puts their classes in target/classes, compiles the
# manifest and resources with aapt (R.java for the app and each AAR, target/resources.apk), tells
# Robolectric where they are, and makes the stub server's TLS key pair for the tests.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
res=() packages=()
for aar in $(tr ':' '\n' < $T/aars.txt | grep '\.aar$'); do
    dir=$T/aars/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    # Debian's aapt takes <item type="id"> where newer AARs write <id>.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I "$ANDROID_JAR" --custom-package pro.lorvifen.vpn \
    --extra-packages "$extra" -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_merged_assets=$PWD/$T/assets
android_custom_package=pro.lorvifen.vpn
EOF
[ -f $T/stub-tls.p12 ] || keytool -genkeypair -alias stub -keyalg EC -dname CN=vpn-host.example \
    -ext SAN=dns:vpn-host.example -validity 30 -storetype PKCS12 -keystore $T/stub-tls.p12 \
    -storepass changeit -keypass changeit

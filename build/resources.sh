#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the androidx AARs that target/aar holds (their classes into
# the class output, test AARs into the test output), mends what Debian's aapt (aapt1) can't read in
# their resources, and compiles them with src/main/res into target/resources.apk, which Robolectric
# reads, writing R for site.meltavex.webapp and each androidx package into target/generated-sources/r.
# It also makes the update stub's self-signed certificate, which the test JVM trusts from its start.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar/unpacked"
mkdir -p "$out/aar/unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
    dir="$out/aar/unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    classes="$out/classes"
    [[ $aar == */aar/test/* ]] && classes="$out/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    if [ -d "$dir/res" ]; then
        # android:lStar (API 31) is unknown to the API-29 framework: a local attr keeps the
        # styleable field ColorStateListItem_android_lStar; <id name=""/> is aapt2's short form.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.apk"

host=www.learning-portal.example
[ -f "$out/stub-keystore.p12" ] || keytool -genkeypair -keystore "$out/stub-keystore.p12" -storetype PKCS12 \
    -storepass changeit -alias stub -keyalg RSA -validity 365 -dname "CN=$host" -ext "SAN=dns:$host"

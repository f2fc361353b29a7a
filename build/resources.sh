#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies listed in
# target/aar-deps.txt (their classes into target/classes, or target/test-classes for test scope),
# then makes the resource table and the R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=() packages=()
while read -r line; do
  path=$(grep -oE '/[^ ]+\.aar' <<<"$line") || continue
  scope=$(awk -F: '{print $5}' <<<"${line%%/*}")
  name=$(basename "$path" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$path" -d "$dir"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    # aapt v1 doesn't know aapt2's <id name="x"/> form
    if [ -d "$dir/res" ]; then grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' || true; fi
    touch "$dir/.done"
  fi
  if [ "$scope" = test ]; then continue; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
done < "$T/aar-deps.txt"

# A tiny "android" package that declares android:lStar (API 31), which Debian's framework-res lacks.
LSTAR=$T/lstar
if [ ! -f "$LSTAR/lstar.apk" ]; then
  mkdir -p "$LSTAR/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$LSTAR/AndroidManifest.xml"
  cat > "$LSTAR/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$LSTAR/AndroidManifest.xml" -S "$LSTAR/res" -I "$FW" -F "$LSTAR/lstar.apk"
fi

extra=$(printf '%s\n' com.zentania.newsflash com.facebook "${packages[@]}" | sort -u | paste -sd:)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -I "$LSTAR/lstar.apk" \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" --custom-package com.zentania.celebs \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  2>&1 | { grep -vE 'entry index\(1607\) is beyond|entry count inconsistent' || true; }

# Robolectric finds the app's resources through this test resource
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zentania.celebs\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

# The replacement web hosts (stubs/server): target/hosts is the JVM's hosts file, the names of
# stubs/server/hosts at a loopback address of this checkout (so that checkouts testing at once don't
# share ports 80/443), plus this machine's own name, so that InetAddress.getLocalHost() still resolves.
# target/hosts.p12 holds the server's self-signed certificate naming each host; it is also the trust store.
HOSTS=stubs/server/hosts
sum=$(printf %s "$PWD" | cksum | cut -d' ' -f1)
addr=127.$((sum % 250 + 1)).$((sum / 250 % 250 + 1)).1
{ echo "127.0.0.1 localhost $(hostname)"; sed -E "s/^127\.0\.0\.1[[:space:]]/$addr /" "$HOSTS"; } > "$T/hosts"
if [ ! -f "$T/hosts.p12" ] || [ "$HOSTS" -nt "$T/hosts.p12" ]; then
  rm -f "$T/hosts.p12"
  san=$(awk '!/^#/ && NF { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$HOSTS")
  keytool -genkeypair -alias hosts -keyalg RSA -keysize 2048 -validity 3650 -dname CN=hosts-server -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$T/hosts.p12" -storepass changeit -keypass changeit 2>&1 | { grep -vE '^(Generating|\s+for:)' || true; }
fi

#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after it copied the AARs to target/aars:
# puts each AAR's classes where Maven compiles and tests against them, and makes R.java and the
# resources APK that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
  case "$a" in */androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aar/com.android.support.appcompat-v7-28.0.0/res \
  -S $t/aar/com.android.support.coordinatorlayout-28.0.0/res \
  -S $t/aar/com.android.support.support-compat-28.0.0/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_

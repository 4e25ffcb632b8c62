#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, Robolectric's androidx ones into
# target/test-classes) and runs Debian's aapt over the app's res and the libraries' res:
# R.java into target/generated-sources/r and the resource apk target/resources.ap_ that Robolectric loads.
set -e
T="$1"
cd "$(dirname "$0")/.."
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
S=""
for f in $(find "$T/aars" -name '*.aar' | sort); do
  n="$T/aar/$(echo "${f#$T/aars/}" | tr / _)"
  mkdir -p "$n"; unzip -qo "$f" -d "$n"
  case "$f" in */androidx/*) dest="$T/test-classes";; *) dest="$T/classes";; esac
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d "$dest"
  [ -d "$n/res" ] && [ -n "$(ls -A "$n/res")" ] && case "$f" in */androidx/*) ;; *) S="$S -S $n/res";; esac
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S $A \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.mediacompat:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

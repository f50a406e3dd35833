#!/usr/bin/env bash
# Unpacks the copied AARs (classes onto the class path, res to aapt) and runs Debian's aapt once,
# making R for the app and for every library package, and the resources package Robolectric loads.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$build/classes" "$build/test-aar-classes" "$build/aars/unpacked" "$build/generated-sources/r"
resdirs=() packages=()
for kind in main test; do
  out=$build/classes; [ $kind = test ] && out=$build/test-aar-classes
  for aar in "$build/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$build/aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
      done
    fi
    [ $kind = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
r=$build/generated-sources/r/com/talnofen/vanilla/R.java
before=$({ md5sum < "$r"; } 2>/dev/null || true)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" -J "$build/generated-sources/r" -F "$build/resources.ap_"
# javac inlines the ids: when they change, the app's classes are compiled anew.
[ "$before" = "$(md5sum < "$r")" ] || rm -rf "$build/classes/com/talnofen" "$build/kotlin-classes" "$build/test-classes" "$build/maven-status"

#!/usr/bin/env bash
# Unpacks the AAR libraries (classes onto the class paths, res/ into the aapt run) and compiles
# src/main/res with Debian's aapt into R classes and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/gen-r $t/generated-sources/r
res=(-S src/main/res) pkgs=com.book.search.xsp
for aar in $t/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=$t/aar/$(basename "$aar" .aar)
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.apk

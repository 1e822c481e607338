#!/usr/bin/env bash
# Links the app's resources with those of its AAR dependencies and writes R (build step, run by Maven's
# exec plugin at generate-sources). Usage: link-resources.sh <project dir> <build dir> <framework-res.apk>
# Each AAR is unpacked; its classes go into the build's classes folder, its res/ into the aapt run.
set -euo pipefail
base=$1; out=$2; framework=$3
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/aapt/assets"
res_args=(); packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$out/classes" > /dev/null
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$out/generated-sources/r" -F "$out/aapt/resources.ap_" \
  --extra-packages "$extra"
cp "$base/src/main/AndroidManifest.xml" "$out/aapt/AndroidManifest.xml"

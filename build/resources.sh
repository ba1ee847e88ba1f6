#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of every AAR dependency on the
# class paths, gathers their resources, and runs Debian's aapt to make R.java for the app's packages
# and each library's package, and the resource APK that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar/test-classes" "$t/aar/res" "$t/generated-sources/r"

extract() { # aar, classes dir
  local aar=$1 out=$2 name tmp
  name=$(basename "$aar" .aar)
  [ -f "$t/aar/res/$name.stamp" ] && [ "$t/aar/res/$name.stamp" -nt "$aar" ] && return 0
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  rm -rf "$t/aar/res/$name"
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    cp -r "$tmp/res" "$t/aar/res/$name"
    # aapt 1 rejects aapt2-era values: android:lStar (API 31), <id name=".."/>, and a format
    # given again to a framework attribute. Rewrite the library's copies.
    find "$t/aar/res/$name" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
  fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$t/aar/res/$name.package"
  rm -rf "$tmp"
  touch "$t/aar/res/$name.stamp"
}

shopt -s nullglob
declare -A main
for a in "$t"/aar/main/*.aar; do main[$(basename "$a")]=1; extract "$a" "$t/classes"; done
for a in "$t"/aar/test/*.aar; do
  [ -n "${main[$(basename "$a")]:-}" ] || extract "$a" "$t/aar/test-classes"
done

res_args=()
pkgs="app:res:resources:com.norvotix:app.res2"
for a in "$t"/aar/main/*.aar; do
  n=$(basename "$a" .aar)
  [ -d "$t/aar/res/$n" ] && res_args+=(-S "$t/aar/res/$n")
  p=$(cat "$t/aar/res/$n.package")
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$pkgs" -I "$fw" -F "$t/app.ap_"

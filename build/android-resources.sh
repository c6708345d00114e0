#!/usr/bin/env bash
# Unpacks the support library's AARs (their classes go onto the class path, their resources to
# aapt) and makes the R classes and target/resources.ap_ with Debian's aapt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
mkdir -p "$target/classes" "$target/test-libs" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$aars/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  # androidx.test's monitor is Robolectric's: only the tests see it
  classes="$target/classes"
  case "$name" in androidx.test.monitor-*) classes="$target/test-libs" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

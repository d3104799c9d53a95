#!/usr/bin/env bash
# Android's part of the Maven build: unpacks the AARs that Maven copied to target/aar-main and
# target/aar-test, puts their classes on the class paths, and runs Debian's aapt on the app's and
# the libraries' resources to make R.java and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/test-aar-classes $t/generated-sources/r
packages=()
for f in $t/aar-main/*.aar $t/aar-test/*.aar; do
  name=$(basename "$f" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$f" -d "$dir"
    # aapt v1 takes <item type="id"> where these libraries write <id>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    case "$f" in
      */aar-test/*) dest=$t/test-aar-classes ;;
      *) dest=$t/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  fi
  case "$f" in */aar-test/*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # cardview's R ships with the app's sources, with its own ids
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
done
res=(-S src/main/res)
for d in $t/aar/*/res; do
  case "$d" in */aar/monitor-*|*/aar/espresso-*) continue ;; esac
  res+=(-S "$d")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/app.ap_

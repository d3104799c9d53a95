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
new=$t/r-new.$$; mkdir -p $new
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -J $new --extra-packages "$extra" -F $t/app.ap_.$$
mv -f $t/app.ap_.$$ $t/app.ap_
# R.java is replaced only when it changed, so an unchanged build does not recompile everything
if diff -rq $new $t/generated-sources/r >/dev/null 2>&1; then rm -rf $new; else rm -rf $t/generated-sources/r; mv $new $t/generated-sources/r; fi

# The test web stand-in's self-signed certificate (stubs/src/host/.../WebServers.java) for the outside host names
# in src/test/resources/hosts; the test JVM trusts it as its trust store (surefire argLine in pom.xml).
ks=$t/web-stand-in.p12
if [ ! -f $ks ]; then
  keytool -genkeypair -keystore $ks.$$ -storepass changeit -alias web -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=web-stand-in -ext SAN=dns:dl.dropboxusercontent.com,dns:onedrive.live.com,dns:play.google.com,dns:responsivevoice.org,dns:localhost,ip:127.0.0.1
  mv -n $ks.$$ $ks; rm -f $ks.$$
fi

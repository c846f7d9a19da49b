#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their resources
# join the app's in one run of Debian's aapt, which writes R for the app and every AAR package, and target/resources.ap_.
# The AARs only the tests use (target/test-aars) give their classes to target/test-classes.
set -e
cd "$(dirname "$0")"
res=() packages=()
mkdir -p target/classes target/test-classes target/generated-sources/r
for aar in target/test-aars/*.aar; do
  [ -f "target/aars/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > target/test-aar.jar
  unzip -q -o target/test-aar.jar -d target/test-classes -x 'META-INF/*' 2>/dev/null
done
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*' 2>/dev/null
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# the tree's own Manifest.java stands for the one aapt writes for the C2D_MESSAGE permission
rm -f target/generated-sources/r/com/x3/angolotesti/Manifest.java

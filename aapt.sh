#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies has put the AARs in target/aar/.
# Needs: apt-get install -y aapt android-framework-res unzip
# - classes.jar and libs/*.jar of every AAR -> target/classes (so javac and surefire see them)
# - aapt (framework-res = API 29): R.java for the app and for every AAR package -> target/generated-sources/r,
#   compiled resources + binary manifest -> target/resources.ap_ (read by Robolectric via test_config.properties)
set -e
cd "$(dirname "$0")/target"
res=""; pkgs=""
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt (v1) rejects the <id name="x"/> form that AARs built by newer tools use
sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' aar/*/res/values/*.xml
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ \
  --extra-packages "${pkgs#:}"

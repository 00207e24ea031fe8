#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as the Android build would: unpacks each AAR that
# Maven copied (its classes onto the class path, its res for linking), then writes the libraries'
# R classes and target/app.apk, the resource apk that Robolectric reads. The app keeps its own R.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/shim $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/assets $t/shim/res/values
res=(-S src/main/res -S $cap/res)
pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  # Robolectric's own AARs belong to the tests alone.
  case $d in *monitor*|*espresso*) cls=$t/test-classes ;; *) cls=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $cls; done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know AGP's <id name="x"/> form.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# API 29's framework-res lacks android:lStar (API 31), which androidx.core uses: a tiny apk declares it
# at its real id.
echo '<manifest package="android"/>' > $t/shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/shim/res/values/attrs.xml
aapt package -f -x -M $t/shim/AndroidManifest.xml -S $t/shim/res -F $t/shim.apk
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/shim.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.apk

#!/usr/bin/env bash
# Build step run by Maven: unpacks each AAR's classes into target/classes, then compiles the app's
# and the AARs' resources with Debian's aapt into target/app.apk and R classes.
set -e
cd target
rm -rf x gen && mkdir -p x classes gen
for aar in aar/*.aar; do
  d=x/$(basename "$aar" .aar) && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d classes; done
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  [ ! -s "$d/R.txt" ] || packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 knows neither <id/> values nor the API 31 attribute android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)

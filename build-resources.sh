#!/usr/bin/env bash
# Does what Gradle's Android plugin would before javac runs: fetches Capacitor from npm, unpacks
# the AARs that Maven copied to target/aar (their classes into target/classes), and links the
# app's, Capacitor's and the AARs' resources with aapt into target/app.apk, the resource apk that
# Robolectric reads, writing the libraries' R classes to target/gen. The app's R.java is kept by hand.
set -e
cd "$(dirname "$0")"
top=$PWD
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/gen target/aars
mkdir -p target/gen target/classes
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=$top/target/aars/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$top/$a") && (cd target/classes && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then
    find "$d/res" -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/" {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $cap/assets \
  -J target/gen --extra-packages "$pkgs" -F target/app.apk
rm -r target/gen/com/quarorex

#!/usr/bin/env bash
# Does what an Android build does for the app (run by Maven in generate-sources): each AAR's classes go
# into target/classes; Debian's aapt links the app's, Capacitor's and each AAR's res into the R classes
# of the library packages (target/generated-sources/r) and the resource apk target/res.apk; the app's
# assets and Capacitor's are merged into target/assets. The app's own R is the committed R.java.
set -eu
t=target cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt1 reads neither <id name=..> nor android:lStar (API 31)
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -F $t/res.apk
rm -rf $t/assets && mkdir $t/assets && cp -r $cap/assets/. src/main/assets/. $t/assets/

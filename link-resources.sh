#!/bin/bash
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -J target/r -F target/app.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar, puts their classes in target/classes, links their
# res with the app's and Capacitor's into target/res.apk and writes the R classes to target/r.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  unzip -qo $dir/classes.jar -d classes -x 'META-INF/*'
  [ -d $dir/res ] || continue
  res+=(-S $dir/res)
  # aapt rejects the <id name="…"/> form.
  find $dir/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  [ -s $dir/R.txt ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A $cap/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk \
  --custom-package com.getcapacitor.android --extra-packages ${packages#:}

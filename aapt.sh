#!/bin/bash
# usage: aapt.sh <target-dir> <basedir> (called by pom.xml before compile)
set -euo pipefail
T=$1; B=$2
res=(-S "$B/src/main/res"); pkgs=(app.resources app.resources3 app.resources4)
# aapt v1 does not know the AAPT2-only <id name=".."/> tag
find "$T"/aar/*/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# framework-res.apk of API 29 lacks attrs of API 30+: drop resource folders qualified -v30 and higher
find "$T"/aar/*/res -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
# android:lStar (API 31) is unknown to API 29 framework-res: drop it from core's <declare-styleable ColorStateListItem>,
# and alias R.styleable.ColorStateListItem_android_lStar to ColorStateListItem_lStar after aapt (see below)
find "$T"/aar/*/res -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java -exec sed -i -E 's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +

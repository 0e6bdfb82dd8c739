#!/bin/bash
# aapt.sh MANIFEST APP_RES AARS_DIR ANDROID_LIBS_POM GEN_DIR OUT_AP [APP_ASSETS]
# Compiles the app's res/ plus the res/ of every unpacked AAR with aapt (aapt1, Debian) against
# API 29's framework-res.apk: R.java for the app package and for each AAR's package, and a
# resources .ap_ (resources.arsc + compiled XML) that Robolectric loads in binary resource mode.
set -euo pipefail
manifest=$1 appres=$2 aars=$3 libspom=$4 gen=$5 ap=$6 appassets=${7:-}
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
args=(-S "$appres") pkgs=()
[ -n "$appassets" ] && [ -d "$appassets" ] && args+=(-A "$appassets")
# AARs in the order android-libs/pom.xml lists them (breadth first: the nearer library wins a clash)
while read -r g a v; do
  d="$aars/${g//.//}/$a/$v"
  [ -d "$d/assets" ] && args+=(-A "$d/assets")
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done < <(grep -o '<groupId>[^<]*</groupId><artifactId>[^<]*</artifactId><version>[^<]*</version><type>aar' "$libspom" \
         | sed -E 's#<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version>.*#\1 \2 \3#')
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$ap")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${args[@]}" -I "$fw" -J "$gen" -F "$ap" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# unpack-aars.sh dropped android:lStar (API 31, not in API 29's framework-res); androidx.core still reads
# R.styleable.ColorStateListItem_android_lStar: let it read the library's own lStar, which means the same
find "$gen" -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
echo "aapt: ${#pkgs[@]} library packages, R.java in $gen, resources in $ap"

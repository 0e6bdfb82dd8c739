#!/bin/bash
# unpack-aars.sh AAR_DIR OUT_DIR CLASSES_DIR
# For every .aar under AAR_DIR (a Maven repository layout, as copy-dependencies writes it):
# keep its res/, assets/ and AndroidManifest.xml in OUT_DIR/<group path>/<artifact>/<version>/ for aapt,
# and unpack its classes.jar and libs/*.jar into CLASSES_DIR.
set -euo pipefail
src=$1 out=$2 classes=$3
rm -rf "$out"; mkdir -p "$out" "$classes"
n=0
while read -r aar; do
  rel=${aar#"$src"/}; d="$out/${rel%/*}"
  mkdir -p "$d"
  unzip -qq -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$classes"
  done
  n=$((n+1))
done < <(find "$src" -name '*.aar' | sort)
rm -f "$classes/META-INF/MANIFEST.MF"

# Make the AARs' resources digestible for aapt1 (Debian's aapt, API 29 framework-res.apk):
#  - <id name="x"/> (aapt2 syntax) -> <item name="x" type="id"/>
#  - drop framework attributes newer than API 29 (android:lStar, ...) from declare-styleables and styles
#  - a framework attribute named in a declare-styleable takes no format of its own (aapt1: "already defined")
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
known=$(mktemp); trap 'rm -f "$known"' EXIT
aapt dump resources "$fw" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$known"
mapfile -t xmls < <(find "$out" -path '*/res/values*' -name '*.xml')
if [ ${#xmls[@]} -gt 0 ]; then
  sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' "${xmls[@]}"
  for a in $(grep -ohE '<(attr|item) name="android:[A-Za-z0-9_]+"' "${xmls[@]}" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$known"); do
    echo "unpack-aars: dropping android:$a (not in $(basename "$fw"))"
    sed -i -E -e "s#<attr name=\"android:$a\"[^>]*/>##g" -e "s#<item name=\"android:$a\">[^<]*</item>##g" "${xmls[@]}"
  done
fi
# aapt1 wants an id declared before a layout names it (aapt2 does not): declare it where it is named
mapfile -t layouts < <(find "$out" -path '*/res/layout*' -name '*.xml')
[ ${#layouts[@]} -gt 0 ] && sed -i 's#"@id/#"@+id/#g' "${layouts[@]}"
echo "unpack-aars: $n AARs -> $out, classes -> $classes"

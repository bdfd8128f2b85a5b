#!/usr/bin/env bash
# Compiles app + AAR resources with Debian's aapt, generates R.java for the app and for every
# library package that has resources, and writes Robolectric's test_config.properties.
# Usage: aapt.sh <basedir> <target-dir> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; FW=$3
MAIN=$BASE/src/main
AAR=$OUT/aar/main
GEN=$OUT/generated-sources/aapt
RCFG=$OUT/generated-test-resources/robolectric/com/android/tools
APK=$OUT/robolectric/resources.ap_

command -v aapt >/dev/null || { echo "aapt.sh: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "aapt.sh: $FW not found (apt-get install -y android-framework-res)" >&2; exit 1; }

# unzip each AAR copied by maven-dependency-plugin into target/aar/{main,test}/<file-stem>/
unpack() { # $1 = dir of .aar files, $2 = dest root
  rm -rf "$2"; mkdir -p "$2"
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"; mkdir -p "$d"
    if command -v unzip >/dev/null; then unzip -qo "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
  done
}
unpack "$OUT/aar-files/main" "$OUT/aar/main"
unpack "$OUT/aar-files/test" "$OUT/aar/test"

RES_ARGS=(); PKGS=()
# every unpacked AAR that ships at least one resource file
while IFS= read -r -d '' man; do
  d=$(dirname "$man")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)")
  fi
done < <(find "$AAR" -name AndroidManifest.xml -print0 | sort -z)

ASSET_ARGS=()
[ -d "$MAIN/assets" ] && ASSET_ARGS=(-A "$MAIN/assets")

rm -rf "$GEN"; mkdir -p "$GEN" "$RCFG" "$(dirname "$APK")"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" \
  -S "$MAIN/res" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FW" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$APK"

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
cat > "$RCFG/test_config.properties" <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
echo "aapt.sh: ${#PKGS[@]} library resource packages -> $APK"

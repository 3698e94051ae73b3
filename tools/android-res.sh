#!/usr/bin/env bash
# Builds the Android side of the Maven build: unpacks the AARs that Maven copied, makes R for the app's
# packages and the AARs' packages with one aapt run over one res folder, and the resources file Robolectric reads.
# Argument: the build folder (Maven's ${project.build.directory}).
set -euo pipefail
shopt -s nullglob
EXTRA_PACKAGES=com.syronix:com.bradalia   # the manifest package (com.jalmerex.syronix.libraryproject) gets its R too
FW=/usr/share/android-framework-res/framework-res.apk
T=${1:-target}

have() { command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ]; }
if ! have && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
  echo "[android-res] apt-get install aapt android-framework-res unzip"
  { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q \
      aapt android-framework-res unzip; } >"$T/apt.log" 2>&1 || echo "[android-res] apt-get failed: $T/apt.log"
fi
if ! have; then
  echo "ERROR: building Android resources needs aapt, unzip and $FW;" \
       "as root: apt-get update && apt-get install aapt android-framework-res unzip" >&2
  exit 3
fi

for a in "$T"/aar/*/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
# aapt (v1) lacks aapt2's <id name="x"/> shorthand, and framework-res.apk (API 29) lacks
# android:lStar (API 31): declare a local attr with the same R field name.
aar_res=("$T"/aar/main/*/res)
[ ${#aar_res[@]} = 0 ] || find "${aar_res[@]}" -path '*/values*/*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +

res=(-S src/main/res)
pkgs=$EXTRA_PACKAGES
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then   # the AAR's code uses an R class of its own package
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/robolectric" "$T/classes" "$T/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/robolectric/resources.ap_"

# Maven puts no AAR on a class path: unpack their classes.jar (and libs/*.jar)
for j in "$T"/aar/main/*/classes.jar "$T"/aar/main/*/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
for j in "$T"/aar/test/*/classes.jar "$T"/aar/test/*/libs/*.jar; do unzip -qo "$j" -d "$T/test-classes"; done
echo "[android-res] R for app + ${pkgs//:/ }"

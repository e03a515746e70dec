#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
#  1. unzip the AARs that maven-dependency-plugin copied to target/aar-main (runtime) and
#     target/aar-test (test-only) and put their classes.jar (+ libs/*.jar) contents into
#     target/classes resp. target/test-classes, so javac and surefire see them;
#  2. merge AAR res/ folders with src/main/res via aapt2 (compile + link against Debian's
#     framework-res.apk, API 29), generating R.java for the app package, com.dalratix.fx and
#     every library package that has resources, plus target/resources.ap_ for Robolectric;
#  3. write com/android/tools/test_config.properties for Robolectric's binary resources mode.
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(cd "$2" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.norvavik.dalratix
EXTRA_PKGS=com.dalratix.fx
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

X=$T/aar; RES=$T/aar-res; COMP=$T/aapt2; GEN=$T/generated-sources/r
rm -rf "$X" "$RES" "$COMP" "$GEN"; mkdir -p "$X" "$RES" "$COMP" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1 = dir of .aar files, $2 = classes output dir, $3 = dir of .aar files to skip
  local f n j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$n.aar" ] && continue
    mkdir -p "$X/$n"; unzip -qo "$f" -d "$X/$n"
    if [ -f "$X/$n/classes.jar" ]; then unzip -qo "$X/$n/classes.jar" -d "$2"; fi
    for j in "$X/$n"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
    echo "$n" >> "$X/.$(basename "$2")"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar-main" "$T/classes"
# aar-test holds every AAR of the test class path; keep those not already in aar-main
if [ -d "$T/aar-test" ]; then unpack "$T/aar-test" "$T/test-classes" "$T/aar-main"; fi

LINK=()
declare -A LIBR   # library package -> its R.txt files
while read -r n; do
  d=$X/$n
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"
    # framework-res.apk is API 29: drop folders for API 30+ (material's values-v31/color-v31)
    find "$RES/$n" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    # androidx.core >= 1.7 declares android:lStar (API 31) in ColorStateListItem; aliased back below
    for f in $(grep -rl '<attr name="android:lStar"/>' "$RES/$n" || true); do
      sed -i '/<attr name="android:lStar"\/>/d' "$f"
    done
    aapt2 compile --dir "$RES/$n" -o "$COMP/$n.zip"
    LINK+=(-R "$COMP/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    LIBR[$p]="${LIBR[$p]:-} $d/R.txt"
  fi
done < "$X/.classes"

# app resources last: they override the libraries' (--auto-add-overlay adds new ones)
aapt2 compile --dir "$BASE/src/main/res" -o "$COMP/app.zip"
aapt2 link -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" \
  "${LINK[@]}" -R "$COMP/app.zip" --auto-add-overlay -A "$BASE/src/main/assets" \
  --custom-package "$APP_PKG" --extra-packages "$EXTRA_PKGS" \
  --java "$GEN" --output-text-symbols "$T/R.txt" -o "$T/resources.ap_"
# the app keeps its own Manifest.java (the C2D_MESSAGE permission); drop aapt2's copies
find "$GEN" -name Manifest.java -delete

# Library R classes (their classes.jar refer to e.g. androidx.appcompat.R$styleable at run time):
# only the symbols of each library's own R.txt, with the ids of this link.
# androidx.core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar, dropped
# above: alias it to the app-namespace lStar entry (same meaning).
cp "$T/R.txt" "$T/R-lib.txt"
sed -n 's/^int styleable ColorStateListItem_lStar /int styleable ColorStateListItem_android_lStar /p' "$T/R.txt" >> "$T/R-lib.txt"
for p in "${!LIBR[@]}"; do
  mkdir -p "$GEN/${p//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$p" -f "$BASE/src/build/rtxt2java.awk" "$T/R-lib.txt" ${LIBR[$p]} > "$GEN/${p//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
echo "android-res: $(wc -l < "$X/.classes") AARs, R for $APP_PKG:$EXTRA_PKGS + ${#LIBR[@]} library packages"

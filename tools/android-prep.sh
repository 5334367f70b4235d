#!/usr/bin/env bash
# Build-time Android step, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it
#     into target/classes (main scope) or target/test-classes (test scope);
#  2. compiles app res + every AAR's res with Debian's aapt into one resource APK
#     (target/android/resources.ap_) that Robolectric loads (test_config.properties);
#  3. writes the AARs' R classes (aapt --extra-packages) to
#     target/generated-sources/android-r (compiled by javac); the app's own R is
#     committed in src/main/java and only CHECKED against aapt's output here.
# Needs: bash, unzip, aapt, framework-res.apk (apt-get install aapt android-framework-res unzip)
set -euo pipefail
BASE=${1:?basedir}
OUT=${2:?builddir}
APP_PKG=${APP_PKG:-com.galtenex.app}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W="$OUT/android"
GEN="$OUT/generated-sources/android-r"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$W" "$GEN"
mkdir -p "$W/x" "$W/r" "$GEN" "$OUT/classes" "$OUT/test-classes"

# ---- 1. classes ------------------------------------------------------------
extract() { # aar dest-class-dir
  local aar=$1 dest=$2 name d j
  name=$(basename "$aar" .aar)
  d="$W/x/$name"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$dest"
    rm -f "$dest/META-INF/MANIFEST.MF"
    # Kotlin finds top-level functions through META-INF/*.kotlin_module: keep one per AAR
    for m in $(unzip -Z1 "$j" | grep '\.kotlin_module$' || true); do
      mv -f "$dest/$m" "$dest/META-INF/${name}--$(basename "$m")"
    done
  done
}
n=0
for a in "$OUT"/aar/main/*.aar; do [ -f "$a" ] && extract "$a" "$OUT/classes" && n=$((n+1)); done
for a in "$OUT"/aar/test/*.aar; do [ -f "$a" ] && extract "$a" "$OUT/test-classes" && n=$((n+1)); done
echo "android-prep: unpacked $n AARs"

# ---- 2. resources ----------------------------------------------------------
# attrs the framework-res.apk knows (Debian's is API 29): newer android:* attrs
# referenced by AAR values (e.g. android:lStar, API 31) are dropped, else aapt fails.
"$AAPT" dump resources "$FW" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$W/fw-attrs.txt"
RES_ARGS=()
PKGS=()
for d in "$W"/x/*; do
  [ -f "$d/AndroidManifest.xml" ] && [ -f "$d/R.txt" ] || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ] || continue
  vals=$(find "$d/res" -path '*/values*/*.xml')
  if [ -n "$vals" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' $vals
    for x in $(grep -ohE '(attr|item) name="android:[A-Za-z0-9_]+"' $vals | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$W/fw-attrs.txt"); do
      echo "android-prep: $(basename "$d"): dropping android:$x (not in $(basename "$FW"))"
      sed -i -E "/<attr name=\"android:$x\"[^>]*\/>/d; /<item name=\"android:$x\">.*<\/item>/d" $vals
    done
  fi
  RES_ARGS+=(-S "$d/res")
done

# Manifest for the test APK: the app's, plus the <application> children of the
# test-scope AARs (ui-test-manifest's ComponentActivity for createComposeRule(),
# androidx.test:core's activities). Robolectric takes activities from the manifest
# compiled INTO resources.ap_, not from the text android_merged_manifest.
# Main-scope AAR entries (androidx.startup InitializationProvider, profileinstaller
# receiver) are left out on purpose: no initializers run under Robolectric.
{
  for a in "$OUT"/aar/test/*.aar; do
    [ -f "$a" ] || continue
    m="$W/x/$(basename "$a" .aar)/AndroidManifest.xml"
    [ -f "$m" ] || continue
    awk '/<application[^>]*\/>/ {next} /<application/ {inapp=1; if ($0 ~ />/) {started=1}; next}
         inapp && !started { if ($0 ~ />/) started=1; next }
         /<\/application>/ {inapp=0; started=0; next}
         inapp && started {print}' "$m"
  done
} | sed -E 's/[[:space:]]tools:[A-Za-z]+="[^"]*"//g; s/\$\{applicationId\}/'"$APP_PKG"'/g' > "$W/test-entries.xml"
awk -v f="$W/test-entries.xml" '/<\/application>/ { while ((getline l < f) > 0) print l } {print}' \
  "$BASE/src/main/AndroidManifest.xml" > "$W/AndroidManifest.xml"
mkdir -p "$W/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$W/assets/"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# first -S wins: the app's res, then the AARs' (auto-add-overlay lets them add new names)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$W/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" -A "$W/assets" \
  -I "$FW" --extra-packages "$EXTRA" -J "$W/r" -F "$W/resources.ap_"
echo "android-prep: $W/resources.ap_ with R for $APP_PKG + ${#PKGS[@]} AAR packages"

# ---- 3. R classes ------------------------------------------------------------
APP_DIR=${APP_PKG//.//}
(cd "$W/r" && find . -name R.java ! -path "./$APP_DIR/R.java" -exec cp --parents {} "$GEN/" \;)

# check: every id in the committed app R.java equals aapt's (res/values/public.xml fixes them)
ids() { awk '/class [A-Za-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") c=$(i+1); gsub(/[{ ]/,"",c) }
             /int [A-Za-z0-9_]+ *=/ { line=$0; sub(/.*int /,"",line); split(line,p,/ *= */); v=p[2]; sub(/;.*/,"",v); print c "." p[1] " " v }' "$1" |
        while read -r k v; do printf '%s %d\n' "$k" "$v"; done | sort; }
COMMITTED="$BASE/src/main/java/$APP_DIR/R.java"
if [ -f "$COMMITTED" ]; then
  ids "$W/r/$APP_DIR/R.java" > "$W/aapt-ids.txt"
  ids "$COMMITTED" > "$W/committed-ids.txt"
  bad=$(comm -23 "$W/committed-ids.txt" "$W/aapt-ids.txt" || true)
  if [ -n "$bad" ]; then
    echo "android-prep: committed R.java ids differ from aapt (fix res/values/public.xml):" >&2
    echo "$bad" >&2
    exit 1
  fi
  echo "android-prep: committed R.java matches aapt ($(wc -l < "$W/committed-ids.txt") ids)"
fi

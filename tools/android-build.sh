#!/usr/bin/env bash
# Android steps Maven has no plugin for (exec-maven-plugin, generate-sources; the AARs were copied
# to target/aar/{main,test}): 1. AAR classes.jar + libs/*.jar -> target/classes (main) or
# target/test-classes (test only); 2. library res made readable for aapt v1 (API 29);
# 3. aapt: app + library res -> target/resources.ap_, R.java for the app and each library package;
# 4. Robolectric finds the APK and manifest via com/android/tools/test_config.properties.
# usage: android-build.sh BASEDIR
set -euo pipefail
BASE=$(cd "$1" && pwd)
T=$BASE/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
GEN=$T/generated-sources/aapt
TEST_RES=$T/generated-test-resources/aapt
APK=$T/resources.ap_
STAMP=$T/aar/.stamp
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. unzip the AARs (only when their set changed; start from empty class folders then)
list=$( (cd "$T/aar" && ls main/*.aar test/*.aar 2>/dev/null) | sort)
if [ ! -f "$STAMP" ] || [ "$list" != "$(cat "$STAMP")" ]; then
  rm -rf "$T/aar/x" "$T/classes" "$T/test-classes" "$T/maven-status"
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    for f in "$T/aar/$scope"/*.aar; do
      [ -e "$f" ] || continue
      n=$(basename "$f" .aar)
      [ $scope = test ] && [ -e "$T/aar/main/$n.aar" ] && continue
      d=$T/aar/x/$n
      mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    done
  done
  # 2a. aapt2's <id name="x"/> -> <item name="x" type="id"/>; no format on framework attrs in styleables
  find "$T/aar/x" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # 2b. folders for API 30+ cannot link against the API 29 framework: drop them
  find "$T"/aar/x/*/res -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
  # 2c. framework attributes newer than API 29 (android:lStar, ...): drop what names them
  aapt dump resources "$FRAMEWORK" 2>/dev/null |
    sed -nE 's#.*spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+).*#\1#p' | sort -u > "$T/aar/framework-attrs.txt"
  grep -rhoE '(<attr name="android:|<item name="android:| android:)[A-Za-z_][A-Za-z0-9_]*' "$T"/aar/x/*/res 2>/dev/null |
    sed -E 's#.*android:##' | sort -u | comm -23 - "$T/aar/framework-attrs.txt" > "$T/aar/unknown-attrs.txt" || true
  while read -r a; do
    grep -rlE "android:$a\b" "$T"/aar/x/*/res | xargs -r sed -i -E -e "s#<attr name=\"android:$a\"[^>]*/>##g" \
      -e "s#<item name=\"android:$a\">[^<]*</item>##g" -e "s# android:$a=\"[^\"]*\"##g"
  done < "$T/aar/unknown-attrs.txt"
  echo "$list" > "$STAMP"
fi

# 3. aapt; every library with resources (non-empty R.txt) gets an R class in its package
res_args=(-S "$APP_RES")
pkgs=()
for d in "$T"/aar/x/*; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
if [ ! -f "$APK" ] || [ ! -d "$GEN" ] || [ -n "$(find "$APP_RES" "$MANIFEST" "$STAMP" -newer "$APK" | head -1)" ]; then
  rm -rf "$GEN"; mkdir -p "$GEN"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK" \
    "${res_args[@]}" --extra-packages "$extra" -J "$GEN" -F "$APK"
fi

# 4. Robolectric (binary resources mode)
mkdir -p "$TEST_RES/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$APK" "$MANIFEST" \
  "$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$MANIFEST" | head -1)" > "$TEST_RES/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies
# has copied every (transitive) AAR into target/aars.
#   1. explode each AAR, unzip its classes.jar (+ libs/*.jar) into target/classes
#   2. run Debian's aapt (v1) over app res + every AAR's res -> R.java (app + libraries) and resources apk
#   3. write com/android/tools/test_config.properties for Robolectric (binary resources mode)
# usage: android-res.sh <project.basedir> <project.build.directory> <app package>
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3
# com.mob.guard: its R is imported by common/util/ImageUtils.kt
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-com.mob.guard}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

EX=$T/aar-exploded; GEN=$T/generated-sources/r; CLASSES=$T/classes
rm -rf "$EX" "$GEN"; mkdir -p "$EX" "$GEN" "$CLASSES" "$T/test-classes/com/android/tools"

res_args=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$EX/$(basename "$aar" .aar)
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  # keep META-INF/*.kotlin_module: kotlinc needs them to see top-level functions (viewModels, observe, ...)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLASSES"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")          # every library gets its own R class (R.class is not shipped in AARs)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 compatibility (purely syntactic, same meaning):
    #  - <id name="x"/> (aapt2 shorthand)              -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:x"/> in styleables -> <attr name="android:x"/> (aapt1: "already defined")
    #  - forward references "@id/x" in layouts etc.       -> "@+id/x"  (aapt1: "No resource found")
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id( [^>]*)/>#<item type="id"\1/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
done

# R classes are only generated for library packages whose R is referenced by some AAR class
# (androidx: ~15 of ~45 packages). Each aapt v1 R.java holds ALL merged ids (~42k lines), so this keeps
# javac from spending ~20 s on ~100 MB of unused R.java. EXTRA_R_PACKAGES (colon-separated) forces more.
for j in "$EX"/*/classes.jar "$EX"/*/libs/*.jar; do [ -f "$j" ] && unzip -p "$j" '*.class'; done > "$T/aar-classes.bin" || true
extra=""
for p in $(printf '%s\n' "${pkgs[@]}" ${EXTRA_R_PACKAGES:+${EXTRA_R_PACKAGES//:/ }} | sort -u); do
  [ "$p" = "$APP_PKG" ] && continue
  if grep -a -F -q "${p//.//}/R\$" "$T/aar-classes.bin" || [[ ":${EXTRA_R_PACKAGES:-}:" == *":$p:"* ]]; then extra+="${extra:+:}$p"; fi
done
rm -f "$T/aar-classes.bin"
echo "[android-res] $(ls "$T"/aars/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) res dirs, R classes for: $extra"

assets_args=(); [ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

# -S order = overlay priority: app res first, then libraries
"$AAPT" package -f -m --auto-add-overlay "${assets_args[@]}" \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_"

# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys; assets travel inside the apk (-A)
mkdir -p "$T/tmp"   # used as java.io.tmpdir by surefire (Robolectric extracts fonts/icu there)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOF
echo "[android-res] R.java files: $(find "$GEN" -name R.java | wc -l), apk: $(stat -c %s "$T/resources.ap_") bytes"

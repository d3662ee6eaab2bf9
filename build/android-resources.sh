#!/bin/bash
# Unpacks the AARs that Maven copied (classes.jar into the classes folders, res/ for aapt),
# runs Debian's aapt to make R and the resource package, and writes the file through which
# Robolectric finds them. Called by Maven in generate-sources with the build folder.
set -e
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/gen" "$B/aar-res"
RES_ARGS=()
PKGS=()
for aar in "$B"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$B/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 refuses the <id name=".."/> shorthand
    if [ -d "$dir/res/values" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
  fi
  [ -f "$dir/classes.jar" ] && (cd "$B/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$B"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$B/aars/$(basename "$aar")" ] && continue
  tmp="$(mktemp -d)"
  unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && (cd "$B/test-classes" && unzip -q -o "$tmp/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  rm -rf "$tmp"
done
EXTRA="$(IFS=:; echo "${PKGS[*]}")"
ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$B/gen" \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.velrinex.mobiletopographergis
PROPS

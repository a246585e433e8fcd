#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars/main, target/aars/test), puts their classes on the
# class paths (target/classes, target/test-classes), rewrites their resources for Debian's aapt
# (Android 10) and runs one aapt call that makes R for the app and every library package and the
# resource APK (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar"
res_args=() packages=()
unpack() { # $1 aar dir, $2 class output dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
          's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
           s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;
           s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g;
           s#="\@id/#="\@+id/#g'
      fi
    fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    for jar in "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"; done
    if [ "$2" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$extra"

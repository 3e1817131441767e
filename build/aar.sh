#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go
# to target/classes (main) or target/test-classes (test only), their res/ is packaged by Debian's
# aapt with the app's manifest and res/ into target/app.ap_, which Robolectric loads through
# com/android/tools/test_config.properties. The libraries' R classes are compiled from aapt's
# output; the app's own R.java is committed and its ids are pinned by res/values/public.xml.
set -euo pipefail
target=$1; base=$(cd "$target/.." && pwd); target=$base/target
work=$target/aar/unpacked; rm -rf "$work" "$target/r-gen"; mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/r-gen"
res_args=(); main_packages=(); test_packages=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir=$work/$name; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out"; done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows framework resources up to API 29 only, and not AAPT2's <id name=".."/>.
      rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]-*
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ $scope = main ]; then main_packages+=("$package"); else test_packages+=("$package"); fi
    fi
  done
done
packages=$(IFS=:; echo "${main_packages[*]}:${test_packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/r-gen" -F "$target/app.ap_"
rm "$target/r-gen/eu/dordalix/app/R.java"
compile_r() { # out packages...
  local out=$1; shift; local files=()
  for p in "$@"; do files+=("$target/r-gen/${p//.//}/R.java"); done
  [ ${#files[@]} -gt 0 ] && javac -nowarn -encoding UTF-8 --release 8 -d "$out" "${files[@]}"
}
compile_r "$target/classes" "${main_packages[@]}"
compile_r "$target/test-classes" "${test_packages[@]}" || true
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=eu.dordalix.app\n' \
  "$base/src/main/AndroidManifest.xml" "$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

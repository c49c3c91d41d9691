#!/usr/bin/env bash
# Unpacks the AAR dependencies, makes R.java and resources.ap_ with Debian's aapt (v1), and puts
# the AARs' classes on the class path. Called by the pom in generate-sources: $1 = target dir,
# $2 = framework-res.apk.
set -euo pipefail
target=$1
framework=$2
cd "$target/.."
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/aapt"
res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads neither aapt2's <id/> form nor attrs newer than API 29.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d'
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which API 29 lacks.
for r in $(grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/aapt"); do
  sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar=\([^;]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' "$r"
done

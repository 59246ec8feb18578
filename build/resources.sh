#!/bin/bash
# The resource step of the build (run by the pom in generate-sources): puts the classes of each
# AAR on the class path, links src/main/res with the AARs' resources through Debian's aapt into
# R classes, and tells Robolectric where the linked resources are.
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-classes $T/aars-unpacked $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aars-unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 can't read <id name="x"/> in values files, the attribute android:lStar, nor a
      # format given to a framework attribute.
      grep -rl --include='*.xml' -E '<id name=|lStar|<attr format="[^"]*" name="android:' "$dir/res" | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"[[:space:]]*\/>/d; s#[[:space:]]android:lStar="[^"]*"##g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' "$f"
      done
      # nor a dimension given as a fraction,
      grep -rlE '<dimen name="[^"]*">[0-9.]+%</dimen>' "$dir/res" | xargs -r sed -i -E 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
      # nor what names the framework's resources that are newer than its Android 10,
      rm -rf "$dir"/res/*-v3[0-9]
      # nor an id named in a layout before the view that declares it.
      grep -rl '"@id/' "$dir"/res/layout* 2>/dev/null | xargs -r sed -i 's#"@id/#"@+id/#g'
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/aar-classes
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done
cp -r $T/aar-classes/. $T/classes/
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ ${EXTRA:+--extra-packages "$EXTRA"} \
  $([ -d src/main/assets ] && echo -A src/main/assets)
# appcompat reads ColorStateListItem_android_lStar, which the dropped attribute would have given.
for r in $(grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r); do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    sed -i -E 's#^( *)public static (final )?int ColorStateListItem_lStar( *= *[0-9]+;)#&\n\1public static \2int ColorStateListItem_android_lStar\3#' "$r"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.opera.max.global
PROPS

#!/usr/bin/env bash
# Links src/main/res with the AARs' res against Debian's framework-res.apk (aapt2). The ids of the
# committed com/brivetor/tv/R.java and androidx/recyclerview/R.java are pinned with --stable-ids and
# those two stay as they are; aapt2's R classes for tv.overcast.player and the AARs' packages go
# to the staged sources. Writes the test_config.properties that Robolectric reads.
set -euo pipefail
root=$1 aars=$2 t=$3 staged=$4
fw=/usr/share/android-framework-res/framework-res.apk
r=$t/res-link
rm -rf "$r"; mkdir -p "$r/flat" "$r/gen"

# Stable ids from the committed R classes (a style AppTheme_Glass is the resource AppTheme.Glass).
for f in "$root/src/main/java/com/brivetor/tv/R.java" "$root/src/main/java/androidx/recyclerview/R.java"; do
  awk '/static final class/ { t=$5 }
       t!="styleable" && /public static int [A-Za-z0-9_]+ = -?[0-9]+;/ {
         n=$4; v=$6; sub(";","",v); if (t=="style") gsub("_",".",n);
         printf "com.brivetor.tv:%s/%s = 0x%08x\n", t, n, v }' "$f"
done | sort -u > "$r/ids.txt"

overlays=() pkgs=(tv.overcast.player)
for d in "$aars"/*/; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.recyclerview ] && pkgs+=("$p")
  [ -d "$d/res" ] || continue
  src=$d/res
  if grep -rqs 'android:lStar' "$src"; then   # API 31 attr that the API 29 framework-res lacks
    mkdir -p "$r/patched"; cp -r "$src" "$r/patched/$n"; src=$r/patched/$n
    grep -rl 'android:lStar' "$src" | xargs sed -i '/android:lStar/d'
  fi
  aapt2 compile --dir "$src" -o "$r/flat/$n.zip"
  overlays+=(-R "$r/flat/$n.zip")
done
aapt2 compile --dir "$root/src/main/res" -o "$r/flat/app.zip"
overlays+=(-R "$r/flat/app.zip")

aapt2 link --warn-manifest-validation -I "$fw" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  --stable-ids "$r/ids.txt" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A "$root/src/main/assets" --java "$r/gen" -o "$t/resources.ap_" "${overlays[@]}"
rm -f "$r/gen/com/brivetor/tv/R.java" "$r/gen/androidx/recyclerview/R.java"
cp -r "$r/gen/." "$staged/"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.brivetor.tv
PROPS

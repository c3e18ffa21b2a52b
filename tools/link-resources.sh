#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the unpacked AARs' classes into target/classes, then links
# src/main/res with the AARs' resources in one run of Debian's aapt, writing target/app.ap_ (read by
# Robolectric) and the libraries' R classes. The committed com/example/R.java stays the only
# com.example.R; src/main/res/values/public.xml keeps its ids.
set -euo pipefail
target=target
aars=$target/aar
res=$target/aar-res
gen=$target/generated-sources/r
rm -rf "$aars" "$res" "$gen"
mkdir -p "$aars" "$res" "$gen" "$target/classes"
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  mkdir -p "$aars/$name" && (cd "$aars/$name" && jar xf "../../../$file")
done

resargs=()
pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ "$name" = monitor ] && continue   # test-only: surefire puts it on the test class path
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "../../$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  cp -r "$dir/res" "$res/$name"
  # aapt 1 cannot read some newer resource forms: rewrite them on this copy.
  find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  sed -i 's#<dimen name="m3_fab_corner_size">30%</dimen>#<item type="dimen" format="fraction" name="m3_fab_corner_size">30%</item>#' \
    "$res/$name"/values/values.xml 2>/dev/null || true
  rm -rf "$res/$name/values-v31" "$res/$name/color-v31"
  resargs+=(-S "$res/$name")
  pkgs+=("$pkg")
done

extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --custom-package "${pkgs[0]}" --extra-packages "$extra" \
  -F "$target/app.ap_"

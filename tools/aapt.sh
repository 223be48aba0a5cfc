#!/usr/bin/env bash
# Packages res/, assets/ and the manifest with Debian's aapt and writes R for the app and for each
# library that has resources (their R classes are not in the AARs' classes.jar). Debian's aapt is
# older than the libraries: their <id> tags become <item type="id"> and the API 31 attribute
# android:lStar is left out.
set -e
cd "$(dirname "$0")/.."
rm -rf target/aar-res target/generated-sources/r && mkdir -p target/aar-res target/generated-sources/r
args=(); pkgs=()
for dir in target/aar/*/; do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir"); cp -r "$dir/res" "target/aar-res/$name"
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # Packages whose R class the sources already hold are not written again.
  [ -f "src/main/java/${pkg//.//}/R.java" ] || pkgs+=("$pkg")
  args+=(-S "target/aar-res/$name")
done
find target/aar-res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
IFS=: extra="${pkgs[*]}"
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app-resources.ap_ --extra-packages "$extra" \
  2>&1 | grep -v 'nothing matches overlay' || true
[ -f target/app-resources.ap_ ]
# Folder entries, so that listing an asset folder names its subfolders as on a device.
python3 - <<'PY'
import zipfile
z = zipfile.ZipFile('target/app-resources.ap_', 'a')
names = set(z.namelist())
for d in sorted({n[:i + 1] for n in names if n.startswith('assets/') for i, c in enumerate(n) if c == '/'} - names):
    z.writestr(d, b'')
z.close()
PY

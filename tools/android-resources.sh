#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes,
# res/ into target/aar-res), then runs Debian's aapt over the app's and the libraries' resources:
# R.java for every package into target/generated-sources/r, the resource table into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
packages=()
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    rm "$dir/classes.jar"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    python3 - "$dir/res" <<'PY'
import pathlib, re, shutil, sys
# aapt 1 predates API 31's lStar, the <id name> form, <macro> and formats on android: attributes.
# Folders for API 30 and up name attributes that framework-res.apk (API 29) lacks: they go.
for d in pathlib.Path(sys.argv[1]).iterdir():
    if re.search(r"-v3[0-9]", d.name):
        shutil.rmtree(d)
files = list(pathlib.Path(sys.argv[1]).rglob("*.xml"))
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()):
        macros[name] = value.strip()
for f in files:
    s = f.read_text()
    t = re.sub(r'<attr name="android:lStar"\s*/>|\s+android:lStar="[^"]*"|\s*<macro name="[^"]+">[^<]*</macro>', "", s)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
    t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    t = t.replace('="@id/', '="@+id/')  # a forward reference to an id that the file defines later
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    if t != s:
        f.write_text(t)
PY
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
(IFS=:; echo "${packages[*]}") > "$target/aar-res/packages.txt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
  --extra-packages "$(cat "$target/aar-res/packages.txt")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, the attribute dropped above: it takes the
# index of the library's own lStar attribute instead.
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int )(\w+)_lStar( ?= ?)([0-9]+);/&\n\1\3_android_lStar\4\5;/' {} +

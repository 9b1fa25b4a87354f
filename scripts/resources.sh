#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies, compiles the resources
# with Debian's aapt into target/app.ap_, writes R for the app and for every library package, and
# tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/aapt-ids" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/aapt-ids/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  unzip -q -o "$aar" -d "$dir"
  # The library code goes on the compile and test class path.
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=..> nor formats on framework attributes inside styleables.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
      -e 's#(<attr )format="[^"]*" (name="android:[^"]*")#\1\2#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

# aapt v1 rejects forward references to ids: declare every @+id/ up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T"/aars/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$T/aapt-ids/res/values/ids.xml"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -S "$T/aapt-ids/res" \
  -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/app.ap_"

# One R class per library package, with the final ids of the app's R.txt.
python3 - "$T" <<'EOF'
import os, re, sys, glob
T = sys.argv[1]
final = {}
for line in open(os.path.join(T, "R.txt")):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    final[(typ, name)] = (kind, value)
for manifest in glob.glob(os.path.join(T, "aars", "*", "AndroidManifest.xml")):
    d = os.path.dirname(manifest)
    rtxt = os.path.join(d, "R.txt")
    m = re.search(r'package="([^"]+)"', open(manifest).read())
    if not m or not os.path.exists(rtxt) or m.group(1) == "com.aradapps.aravpn":
        continue
    pkg, types = m.group(1), {}
    for line in open(rtxt):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in final:
            types.setdefault(parts[1], []).append(parts[2])
    out = os.path.join(T, "generated-sources", "r", *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("package %s;\npublic final class R {\n" % pkg)
        for typ, names in sorted(types.items()):
            f.write("  public static final class %s {\n" % typ)
            for name in sorted(set(names)):
                kind, value = final[(typ, name)]
                f.write("    public static %s %s = %s;\n" % (kind, name, value))
            f.write("  }\n")
        f.write("}\n")
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.aradapps.aravpn
EOF

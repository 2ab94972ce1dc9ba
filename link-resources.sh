#!/usr/bin/env bash
# Links the app's resources with Debian's aapt2 (run by Maven in generate-sources).
# - unpacks every AndroidX AAR in target/aars, putting its classes into target/classes;
# - pins the app's ids to the numbers in src/main/java/com/ralriro/drone/R.java (that R stays
#   the app's only R; the libraries' R classes are generated into target/generated-sources/r);
# - writes target/app.apk, which Robolectric loads as the binary resources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
W=$T/res-work
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/lib" "$T/classes" "$T/generated-sources/r"

# Attributes newer than the API-29 framework-res, pinned to their API-35 ids.
mkdir -p "$W/shim/res/values"
cat > "$W/shim/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$W/shim/res/values/public.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenBrandingImage" format="reference"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <public type="attr" name="windowSplashScreenBrandingImage" id="0x0101062f"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
EOF
aapt2 compile --dir "$W/shim/res" -o "$W/shim.zip"
aapt2 link -x -o "$W/shim.apk" --manifest "$W/shim/AndroidManifest.xml" "$W/shim.zip"

libs=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$W/lib/$name"
  mkdir -p "$d"
  (cd "$d" && jar xf "$OLDPWD/$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$OLDPWD/$j")
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$W/$name.zip"
    libs+=(-R "$W/$name.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"

# The app's ids, pinned as R.java numbers them (style fields name styles with dots).
python3 - > "$W/stable-ids.txt" <<'EOF'
import re
kind = None
for line in open("src/main/java/com/ralriro/drone/R.java"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (\d+);", line)
    if m and kind:
        name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
        print("com.ralriro.drone:%s/%s = 0x%08x" % (kind, name, int(m.group(2))))
EOF

aapt2 compile --dir src/main/res -o "$W/app.zip"
first=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt2 link -o "$T/app.apk" -I "$FW" -I "$W/shim.apk" \
  --manifest src/main/AndroidManifest.xml "${libs[@]}" -R "$W/app.zip" --auto-add-overlay \
  --stable-ids "$W/stable-ids.txt" --emit-ids "$W/emitted-ids.txt" \
  --java "$T/generated-sources/r" --custom-package "$first" --extra-packages "$extra" --non-final-ids

# A resource that R.java names must link at R.java's number.
python3 - "$W" <<'EOF2'
import sys
w = sys.argv[1]
pinned = dict(l.strip().split(" = ") for l in open(w + "/stable-ids.txt") if l.strip())
moved = [l.strip() for l in open(w + "/emitted-ids.txt")
         if " = " in l and l.split(" = ")[0] in pinned and pinned[l.split(" = ")[0]] != l.split(" = ")[1].strip()]
if moved:
    sys.exit("link-resources: ids moved from R.java: " + ", ".join(moved))
EOF2

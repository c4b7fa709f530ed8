#!/bin/bash
# Called by maven-antrun in generate-sources. $1 = basedir, $2 = target dir.
# Unpacks the AARs, makes their res/ digestible for Debian's aapt (v1, framework API 29), runs aapt
# (com.hr.damageid.R with final ids, library R classes, resources.ap_), writes Robolectric's config,
# and writes the stand-in's hosts file and certificate (used by surefire's JVM only).
set -eu
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
AAR=$T/aar; RES=$T/aar-res; GEN=$T/generated-sources/r
rm -rf "$AAR" "$RES" "$GEN" "$T/test-aar-classes"; mkdir -p "$AAR" "$RES" "$GEN" "$T/classes" "$T/test-aar-classes"
unzip_classes() { # $1 aar-dir, $2 dest
  unzip -qq -o "$1/classes.jar" -d "$2"
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2"; done; true
}
for f in "$T"/test-aar-files/*.aar; do d=$AAR/test-$(basename "$f" .aar); unzip -qq -o "$f" -d "$d"; unzip_classes "$d" "$T/test-aar-classes"; done
SARGS=(); PKGS=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$AAR/$n
  unzip -qq -o "$f" -d "$d"
  unzip_classes "$d" "$T/classes"
  if [ -d "$d/res" ]; then cp -r "$d/res" "$RES/$n"; SARGS+=(-S "$RES/$n"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library R class is needed only if the library's code references <pkg>/R$...
  if unzip -p "$d/classes.jar" | grep -acF "${pkg//.//}/R\$" >/dev/null; then PKGS+=("$pkg"); fi
done
for res in "$RES"/*; do
  # <macro> (aapt2 only): inline @macro/x, then drop the <macro> lines
  macros=$(grep -rh '<macro name=' "$res" --include='*.xml' || true)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" | perl -ne 'print "s|\\\@macro/$1\\b|$2|g;\n" if /<macro name="([^"]+)">([^<]*)<\/macro>/' > "$T/macro.pl"
    grep -rl '@macro/' "$res" | xargs -r perl -pi "$T/macro.pl"
    grep -rl '<macro name=' "$res" | xargs -r perl -ni -e 'print unless /^\s*<macro name=.*<\/macro>\s*$/'
  fi
  # <id name="x"/> -> <item type="id" name="x"/>; no format= on framework attrs in styleables
  grep -rl '<id name=' "$res" | xargs -r perl -pi -e 's|<id name="([^"]+)"\s*/>|<item type="id" name="$1"/>|g'
  grep -rl '<attr format="[^"]*" name="android:' "$res" | xargs -r perl -pi -e 's|<attr format="[^"]*" name="(android:[^"]+)"|<attr name="$1"|g'
  # API 30+ folders name framework resources absent from API 29; @id/ forward references; fractions in <dimen>
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$res" -path '*/layout*/*.xml' -exec perl -pi -e 's|="\@id/|="\@+id/|g' {} +
  grep -rlE '<dimen name="[^"]+">[^<]*%</dimen>' "$res" | xargs -r perl -pi -e 's|<dimen name="([^"]+)">([^<]*%)</dimen>|<item name="$1" type="dimen">$2</item>|g'
  # android:lStar (API 31): keep core's styleable field name with a local attr
  grep -rl '<attr name="android:lStar"/>' "$res" | xargs -r perl -pi -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g'
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
mkdir -p "$T/assets"
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" -S "$BASE/src/main/res" "${SARGS[@]}" -A "$T/assets" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.hr.damageid
P
# the stand-in server's names point at this machine, and its certificate is the clients' trust store
HOSTS="app.vendor.example app.service.example app.claims-portal.example app.claims.example app.inspection.example
 app.damageid.com damagecase.s3.amazonaws.com s3.amazonaws.com damagecase.s3-us-west-1.amazonaws.com s3-us-west-1.amazonaws.com"
mkdir -p "$T/standin"
printf '127.0.0.1 localhost\n%s %s\n' "${STANDIN_IP:-127.0.0.1}" "$(echo $HOSTS)" > "$T/standin/hosts"
if [ ! -f "$T/standin/standin.p12" ]; then
  SAN=$(printf 'dns:%s,' $HOSTS)dns:localhost,ip:127.0.0.1
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore "$T/standin/standin.p12" -storepass standin -keypass standin >/dev/null 2>&1
fi

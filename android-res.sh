#!/usr/bin/env bash
# Android resources and AAR classes for a plain Maven build.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# resolved AAR (any scope, transitive ones too) to $OUT/aar. It
#   0. copies the Kotlin sources, less the leftovers of older versions, to $OUT/kotlin-sources
#   1. unpacks each AAR; its classes.jar and libs/*.jar go into $OUT/classes, which is on
#      the class path of kotlinc, javac and surefire (Maven puts no AAR on a class path)
#   2. links src/main/res and every AAR's res/ with aapt (v1, Debian package "aapt") into
#      R.java for the app (final ids) and $OUT/resources.ap_ (binary resources for Robolectric)
#   3. writes an R class for each library package: the symbols of its R.txt, with the app's ids
#   4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASE="$(cd "$(dirname "$0")" && pwd)"
OUT="${1:-$BASE/target}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
# the framework's resources (API 29), for aapt -I: Debian's package android-framework-res
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt" >&2; exit 1; }
[ -e "$FRAMEWORK" ] || { echo "$FRAMEWORK is missing" >&2; exit 1; }
APP_PACKAGE="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)"

KT="$OUT/kotlin-sources"
LEFTOVERS='ads/managers/ad/(DFPBannerManager|DFPInterstitialManager|VideoBannerAdManager)\.kt|ads/managers/(BannerAdStatusListener|NativeAdStatusListener)\.kt|ads/mediation/applovin/'
rm -rf "$KT" && mkdir -p "$KT"
(cd "$BASE/src/main/java" && find . -name '*.kt' | grep -Ev "$LEFTOVERS" | xargs cp --parents -t "$KT")

X="$OUT/aar-x"                    # unpacked AARs
GEN="$OUT/generated-sources/r"    # R.java files (a source root, added by build-helper)
# kotlinc and javac recompile everything anyway (R.java is new each run): start clean so no
# class of an AAR version that is gone stays behind
rm -rf "$X" "$GEN" "$OUT/classes"
mkdir -p "$X" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

res_args=()
declare -A lib_rtxt               # library package -> its R.txt file(s)
for aar in "$OUT"/aar/*.aar; do
  d="$X/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$OUT/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 predates some syntax of newer AARs (aapt2 takes it); rewrite it:
    #  <id name="x"/>                              -> <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> -> no format on a framework attr
    #  <dimen name="x">30%</dimen>                 -> <item type="dimen" format="fraction" ...>
    #  "@id/x" used before the "@+id/x" defining it (aapt v1 is one-pass) -> "@+id/x"
    find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e '
      s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\b([^>]*\bname="android:[^"]*"[^>]*)>}{my $a=$1; $a=~s/\s+format="[^"]*"//; "<attr$a>"}ge;
      s{<dimen\s+name="([^"]*)">\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    ' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    #  <macro name="x">v</macro> (material >= 1.9)  -> v inlined where @macro/x is used
    if grep -rqs '<macro ' "$d/res"; then
      perl -0777 -ne 'print "$1\t$2\n" while /<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/gs' "$d"/res/values*/*.xml > "$d/macros.tsv"
      MACROS="$d/macros.tsv" find "$d/res" -name '*.xml' -exec perl -0777 -pi -e '
        BEGIN { open my $f, "<", $ENV{MACROS} or die; for (split /\n/, <$f>) { my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
        s{[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n?}{""}gse;
        s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge;
      ' {} +
    fi
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && lib_rtxt[$pkg]+=" $d/R.txt"
  fi
done
# a module descriptor of a library jar would make target/classes look like a module
rm -rf "$OUT/classes/module-info.class" "$OUT/classes/META-INF/versions"
# next run copies the AARs afresh, so an AAR of a version no longer resolved is not linked
rm -rf "$OUT/aar"

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

# the first -S wins where two define the same resource: the app's own res comes first
set -x
aapt package -f -m \
  --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

# Library R classes, as Android's Gradle plugin makes them: the symbols of the library's R.txt
# with the app's final values from $OUT/R.txt. (aapt's --extra-packages would instead copy the
# whole app R, ~40k lines here, into every library package.) Symbols that only older versions
# of a library's dependencies had are skipped.
for pkg in "${!lib_rtxt[@]}"; do
  mkdir -p "$GEN/${pkg//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3 }
    (k in val) && !seen[k]++ { body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) print "  public static final class " t " {\n" body[t] "  }"
      print "}"
    }' "$OUT/R.txt" ${lib_rtxt[$pkg]} > "$GEN/${pkg//.//}/R.java"
done

# read by Robolectric (RobolectricTestRunner / DefaultManifestFactory) from the test class path
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res: $(ls "$X" | wc -l) AARs, ${#lib_rtxt[@]} library R classes, resources: $OUT/resources.ap_"

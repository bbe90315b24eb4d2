#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied every resolved AAR to
#   target/aar/main/<groupId>.<artifactId>-<version>.aar   (compile+runtime scope)
#   target/aar/test/<groupId>.<artifactId>-<version>.aar   (test-only scope)
# It
#   0. unpacks each AAR next to it (dir without .aar),
#   1. puts the AARs' classes.jar (+ libs/*.jar) contents into target/classes resp. target/test-classes,
#   2. makes the AARs' resources linkable by Debian's API-29 aapt (drops android:lStar, API 31),
#   3. runs aapt: target/resources.ap_ (resources.arsc + compiled xml + manifest + assets) and R.java
#      for the AAR packages whose R the AARs' bytecode uses and the own extra packages, with the ids pinned by src/main/res/values/public.xml,
#   4. drops aapt's R.java of the manifest package (the checked-in src/main/java/.../R.java is that R)
#      after checking that every id in the checked-in R whose resource exists equals the id aapt assigned,
#   5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Usage: aapt-resources.sh BASEDIR TARGETDIR [OWN_EXTRA_PACKAGES colon-separated]
set -euo pipefail
base=$1
target=$2
own_extra=${3:-}

framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/aapt
apk=$target/resources.ap_

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# ---- 0. unpack ---------------------------------------------------------------------------------------
find "$target/aar" -name '*.aar' -print0 | while IFS= read -r -d '' a; do
  d=${a%.aar}
  [ -d "$d" ] && [ "$d" -nt "$a" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
done

# ---- 1. AAR classes onto the class paths ------------------------------------------------------------
mkdir -p "$target/classes" "$target/test-classes"
for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  [ -d "$target/aar/$scope" ] || continue
  find "$target/aar/$scope" \( -name classes.jar -o -path '*/libs/*.jar' \) -print0 | sort -z |
    while IFS= read -r -d '' jar; do
      unzip -qo "$jar" -d "$dest"
    done
done

# ---- 2./3. resources --------------------------------------------------------------------------------
# one -S per AAR that has resources; packages for --extra-packages from each AAR's manifest
res_args=(-S "$base/src/main/res")
packages=()
while IFS= read -r -d '' m; do
  dir=$(dirname "$m")
  pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # make aapt2-era AAR resources digestible for Debian's aapt (aapt1, API 29):
    #  - android:lStar (API 31, androidx.core >= 1.7): drop it from color state lists; in <declare-styleable>
    #    turn it into an app attr android_lStar so R.styleable.ColorStateListItem_android_lStar still exists
    #  - <id name="x"/> (aapt2 only)                     -> <item type="id" name="x"/>
    #  - <attr name="android:x" format="..."/> in styleables ("already defined") -> <attr name="android:x"/>
    { grep -rlZE 'android:lStar|<id |<attr [^>]*android:' "$dir/res" || true; } | xargs -0 -r sed -i \
      -e 's/ android:lStar="[^"]*"//g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
    res_args+=(-S "$dir/res")
  fi
done < <(find "$target/aar" -name AndroidManifest.xml -print0 | sort -z)

# R classes are needed only for the AAR packages whose R some AAR's bytecode references (12 of ~50 here:
# each R.java is ~24k lines, so generating all of them costs compile time), plus the own extra packages
referenced=$(find "$target/aar" -name classes.jar -print0 | xargs -0 -r -n1 unzip -p |
  { grep -aoE '[A-Za-z0-9_$/]+/R\$[a-z]+' || true; } | sed 's#/R\$.*##' | tr / . | sort -u)
IFS=: read -r -a own <<< "$own_extra"
extra=$( { comm -12 <(printf '%s\n' "${packages[@]}" | sort -u) <(echo "$referenced"); printf '%s\n' "${own[@]}"; } |
  grep -v '^$' | sort -u | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$manifest" \
  "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$apk"

# ---- 4. the checked-in R of the manifest package wins; its ids must be the ones aapt assigned ---------
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
rel=${app_pkg//.//}/R.java
checked_in=$base/src/main/java/$rel
# prints "type.name decimal-id" for every int field of an R.java (aapt: hex, checked-in: decimal)
r_ids() {
  awk 'function num(s,  n, i) { if (s !~ /^0x/) return s + 0
         n = 0; s = tolower(substr(s, 3))
         for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
         return n }
       /class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i + 1); sub(/\{.*/, "", t) } }
       /static (final )?int [A-Za-z0-9_]+ *=/ {
         line = $0; sub(/.*int /, "", line); gsub(/[ ;]/, "", line); split(line, kv, "=")
         printf "%s.%s %d\n", t, kv[1], num(kv[2]) }' "$1" | sort
}
if [ -f "$checked_in" ]; then
  # only the resources that exist: R.java lists many that no job uses (join on type.name, ids differ)
  bad=$(join <(r_ids "$checked_in") <(r_ids "$gen/$rel") | awk '$2 != $3 { print $1, $2 }')
  if [ -n "$bad" ]; then
    echo "aapt assigned other ids than the checked-in $rel for (type.name checked-in-id):" >&2
    echo "$bad" >&2
    exit 1
  fi
  rm "$gen/$rel"
fi

# ---- 5. Robolectric: merged manifest + binary resources ---------------------------------------------
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
EOF

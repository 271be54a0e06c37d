#!/usr/bin/env bash
# Android resources for the Maven build. Run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aars (main) and target/test-aars (test only).
# Needs Debian packages: aapt android-framework-res unzip.
#  - unpacks each AAR; its classes.jar (+ libs/*.jar) go into target/classes (test AARs: target/test-classes)
#  - aapt v1 compiles app res + every AAR's res into target/aapt/resources.ap_ (+ R.txt); slim library
#    R classes (androidx.appcompat.R, com.google.android.material.R, ...) go to target/generated-sources/aapt
#  - the app's own R (com.selderix.passenger.R) is hand-written: its ids are pinned (generated public.xml)
#    and checked against R.txt
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.selderix.passenger
GEN=$T/generated-sources/aapt
OUT=$T/aapt
rm -rf "$GEN" "$OUT" && mkdir -p "$GEN" "$OUT" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1 = aar, $2 = where its classes go
  local d=${1%.aar}
  rm -rf "$d" && unzip -q "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
  # aapt2-only syntax that aapt v1 rejects: <id name=".."/>, and a format on a reused android: attr
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
  # aapt v1 wants an id declared before use: "@id/x" forward references -> "@+id/x"
  [ -d "$d/res" ] && find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  return 0
}

res=()
pkgs=()   # "package=path/to/R.txt"
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  d=${aar%.aar}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  # an R class is needed only for libraries whose code uses resources (non-empty R.txt)
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)=$d/R.txt")
done
for aar in "$T"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/test-classes"; done

# aapt v1 aborts unless attr is type 0x01 ("First type is not attr!"), but R.java pins anim (or another
# type) at 0x7f01: give that type a free slot PP for aapt, then swap 01<->PP in the apk and the R sources.
cp -r src/main/res "$OUT/res"
# Pin the committed R.java's ids: every R.id name is declared (ids.xml), and public.xml lists each R.java
# entry whose resource exists in res/ (R names keep "_" where a style name has ".").
pub=$OUT/res/values/public.xml
mkdir -p "$OUT/res/values"
awk '/static (final )?class [a-z]+ *[{]/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i+1) }
     /int [A-Za-z0-9_]+ *=/ { l = $0; sub(/.*int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l)
                              split(l, kv, "="); print t, kv[1], kv[2] }' "src/main/java/${APP_PKG//.//}/R.java" |
while read -r t n v; do
  name=$n
  case $t in
    id) echo "    <item type=\"id\" name=\"$n\" />" >> "$OUT/ids.part" ;;
    style) name=${n//_/.}; grep -qs "<style name=\"$name\"" "$OUT"/res/values*/*.xml || continue ;;
    string|color) grep -qs "<$t name=\"$n\"" "$OUT"/res/values*/*.xml || ls "$OUT"/res/$t*/"$n".* >/dev/null 2>&1 || continue ;;
    *) ls "$OUT"/res/$t*/"$n".* >/dev/null 2>&1 || continue ;;
  esac
  printf '    <public type="%s" name="%s" id="0x%08x" />\n' "$t" "$name" "$v" >> "$OUT/public.part"
done
{ echo '<resources>'; cat "$OUT/ids.part"; echo '</resources>'; } > "$OUT/res/values/ids.xml"
{ echo '<resources>'; cat "$OUT/public.part"; echo '</resources>'; } > "$pub"
swap=
if [ -f "$pub" ] && grep -q 'id="0x7f01' "$pub"; then
  used=$(grep -o 'id="0x7f[0-9a-fA-F]\{2\}' "$pub" | cut -c9-10 | tr A-F a-f | sort -u)
  for i in $(seq 2 255); do pp=$(printf %02x "$i"); grep -qx "$pp" <<<"$used" || break; done
  sed -i "s/id=\"0x7f01\([0-9a-fA-F]\{4\}\)\"/id=\"0x7f$pp\1\"/" "$pub"
  swap="01=$pp,$pp=01"
fi

# app res first (highest priority), then the libraries; -I: aapt v1 cannot read android-all 15.
# R.txt (every symbol; it needs -J, whose R.java is left unused) is the source of the slim library R classes.
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S "$OUT/res" "${res[@]}" -I "$FW" \
  -J "$OUT" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
rm -f "$OUT/R.java"
[ -z "$swap" ] || java build/ResRemap.java "$OUT/resources.ap_" "$swap" "$OUT/R.txt"

# Library R classes (androidx.appcompat.R, ...): the symbols each AAR's R.txt lists, ids from the linked table
for pkg in $(printf '%s\n' "${pkgs[@]}" | cut -d= -f1 | sort -u); do
  f=$GEN/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
  printf '%s\n' "${pkgs[@]}" | grep "^$pkg=" | cut -d= -f2- | xargs cat | sort -u | awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); all[$2 " " $3] = v; next }
    ($2 " " $3) in all { if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static " ($1 == "int[]" ? "int[] " : "int ") $3 " = " all[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$OUT/R.txt" - > "$f"
done

# The app's R is committed with fixed ids (res/values/public.xml pins them): check it against the table
r_java=src/main/java/${APP_PKG//.//}/R.java
bad=0
while read -r k v; do
  got=$(awk -v t="${k%.*}" -v n="${k#*.}" '$1 == "int" && $2 == t && $3 == n { print $4 }' "$OUT/R.txt")
  # R.java lists more than res/ holds: only the names the table has are checked
  if [ -n "$got" ] && [ "$((got))" != "$((v))" ]; then
    printf 'aapt.sh: R.%s is %s in %s but aapt gave %s: fix res/values/public.xml\n' "$k" "$v" "$r_java" "${got:-nothing}" >&2
    bad=1
  fi
done < <(awk '/static (final )?class [a-z]+ *[{]/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i+1) }
              /int [A-Za-z0-9_]+ *=/ { l = $0; sub(/.*int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l)
                                       split(l, kv, "="); print t "." kv[1], kv[2] }' "$r_java")
[ $bad = 0 ] || exit 1

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF

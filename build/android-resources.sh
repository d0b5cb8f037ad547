#!/usr/bin/env bash
# Android build steps Maven lacks, run in generate-sources (see pom.xml):
#  1. puts each AAR's classes (classes.jar and libs/*.jar) on the class path by unzipping them into
#     target/classes (test-only AARs into target/test-classes);
#  2. compiles the app's resources with every AAR's resources through Debian's aapt into
#     target/resources.ap_ and generates R (and BuildConfig) for the app and the libraries;
#  3. writes Robolectric's test_config.properties, which points it at the manifest and resources.
# Usage: android-resources.sh <flavor> [<build directory>]
set -euo pipefail
flavor=${1:-production}
base=$(cd "$(dirname "$0")/.." && pwd)
target=${2:-$base/target}
app_package=com.elrilio.android
# The app's packages that read R without importing it, or that import their own R.
app_r_packages="com.elrilio.android.sdk app"
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
work=$target/aars/unpacked
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$work"

# AAR resources need three fixes to compile with aapt v1.
fix_resources() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

unpack() {  # unpack <aar> <classes dir>
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && fix_resources "$dir/res"
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    [ "$(unzip -Z1 "$jar" | grep -c '\.class$')" -gt 0 ] || continue
    unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
    # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module.
    unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  done
}

res_args=()
lib_packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir=$work/$name
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && lib_packages+=("$pkg")
  # The old support libraries (needed by material-dialogs' classes) share their resource names with
  # AndroidX, whose resources stand for both.
  case "$name" in
    com.android.support.*|android.arch.*) continue ;;
  esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"

# R: the app's nested classes are made non-final so that each library's R can extend them.
r_java=$gen/${app_package//.//}/R.java
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$r_java"
for pkg in $app_r_packages; do
  mkdir -p "$gen/${pkg//.//}"
  sed -E "s/^package $app_package;/package $pkg;/" "$r_java" > "$gen/${pkg//.//}/R.java"
done
types=$(sed -n -E 's/.*public static class ([a-z_]+) \{.*/\1/p' "$r_java")
for pkg in $(printf '%s\n' "${lib_packages[@]}" | sort -u); do
  [ "$pkg" = "$app_package" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app_package.R.$t {}"; done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done

cat > "$gen/${app_package//.//}/BuildConfig.java" <<EOF
package $app_package;
public final class BuildConfig {
  public static final String APPLICATION_ID = "$app_package";
  public static final String FLAVOR = "$flavor";
}
EOF

config=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF

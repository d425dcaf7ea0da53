#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the aars onto the classpath, makes R and the resource
# apk with aapt (v1), and builds the engine stand-in's native library libobravan.so with gcc.
set -euo pipefail
target=$1
framework_res=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

# unpack <aar dir> <classes dir> [dir whose aars are skipped]
unpack() {
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        if [ -n "${3:-}" ] && [ -f "$3/$name.aar" ]; then continue; fi
        dir=$unpacked/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            # aapt v1 does not take the short form <id name="x"/>
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            fi
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes" "$target/aars/main"

res_args=(-S "$base/src/main/res")
packages=com.obravan.mzc
for dir in "$unpacked"/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$base/src/main/assets" -I "$framework_res" -J "$target/generated-sources/r" \
    --extra-packages "$packages" -F "$target/resources.ap_"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libobravan.so" "$base/stubs/native/obravan.c"

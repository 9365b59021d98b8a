#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their
# classes in target/classes, lets Debian's aapt compile the app's res/ with theirs into R.java and
# target/resources.ap_, and compiles the native stand-in library with gcc.
set -euo pipefail
base=$1 target=$2 framework=$3 javahome=$4
aars=$target/aar-unpacked
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/native"

# The stand-ins' own resources (stubs/res) get an R in the stand-in's package.
res_args=(-S "$base/stubs/res") packages=(com.kofigyan.stateprogressbar)
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# Some classes.jar entries store no mode; unzip would leave them unreadable to anyone but root.
chmod -R u+rwX "$target/classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libcviot-lib.so" "$base/stubs/native/cviot-lib.c"

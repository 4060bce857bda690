#!/usr/bin/env bash
# Stand-in build of the JNI natives: compiles each stubs/natives/*.c into <out>/<lib>.so.
# The first line of each C file names its library and link flags: "// lib: libName64.so -lfoo".
set -euo pipefail
out="$1"; jdk="$2"
[ -d "$jdk/include" ] || jdk="$(dirname "$jdk")"
mkdir -p "$out"
shopt -s nullglob
for src in "$(dirname "$0")"/*.c; do
  read -r _ _ lib flags < "$src"
  if [ "$out/$lib" -nt "$src" ]; then continue; fi
  gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/$lib" "$src" $flags
done

#!/bin/sh
# Builds the plain stand-ins of the accelerator's JNI libraries (see README) into $1.
set -e
out="$1"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" -Wl,-soname,libtararixcx.so -o "$out/libtararixcx.so" "$(dirname "$0")/xcx.c" "$(dirname "$0")/tokenizer.c"
gcc -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" -o "$out/libtararixpath.so" "$(dirname "$0")/xpath.c" -L"$out" -ltararixcx -Wl,-rpath,'$ORIGIN'

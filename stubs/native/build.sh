#!/bin/sh
# Builds the plain stand-ins of the accelerator's JNI libraries (see README) into $1.
set -e
out="$1"
mkdir -p "$out"
jni="-I$2/include -I$2/include/linux"
here=$(dirname "$0")
gcc -shared -fPIC -O2 $jni -o "$out/libtarariraxj.so" "$here/tokenizer.c" "$here/raxj.c" "$here/rax_fastxpath.c" "$here/paths.c" "$here/rax_xtm.c" "$here/rax_schema.c" -lpthread
gcc -shared -fPIC -O2 $jni -Wl,-soname,libtararixcx.so -o "$out/libtararixcx.so" "$here/tokenizer.c" "$here/xcx.c" -lpthread
gcc -shared -fPIC -O2 $jni -o "$out/libtararixpath.so" "$here/xpath.c" "$here/paths.c" -L"$out" -ltararixcx -Wl,-rpath,'$ORIGIN'

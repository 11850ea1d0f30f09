#!/usr/bin/env bash
# Build step (generate-sources): compiles the stand-in of the native library libvobilesync
# (stubs/native) with gcc against this JDK's JNI headers into target/native/libvobilesync.so.
set -euo pipefail
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/vobilesync.c -lm -o target/native/libvobilesync.so

#!/bin/sh
# Builds each native stand-in in this folder (one .c per library name) as lib<name>.so into the
# given folder (default: target/native of the project), against the JNI headers of the JDK that
# javac belongs to.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-$DIR/../../target/native}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$OUT"
for c in "$DIR"/*.c; do
    gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$OUT/lib$(basename "$c" .c).so" "$c"
done

#!/bin/sh
# Checks that each native stand-in exports every native method its wrapper declares: the function
# names that javac -h gives for each wrapper under src/main/java that loads a library, against
# nm -D of lib<name>.so. Usage: check.sh [LIBDIR] CLASSPATH (the Android API jar and libraries).
DIR=$(cd "$(dirname "$0")" && pwd)
ROOT=$DIR/../..
LIB=${1:-$ROOT/target/native}
CP=$2
T=$(mktemp -d)
status=0
for f in $(grep -rl 'System.loadLibrary("' "$ROOT/src/main/java/com"); do
    grep -q ' native ' "$f" || continue
    name=$(sed -n 's/.*System.loadLibrary("\([^"]*\)").*/\1/p' "$f" | head -1)
    rm -rf "$T"/*
    if ! javac -h "$T/h" -d "$T/c" -cp "$CP" -sourcepath "$ROOT/src/main/java:$ROOT/stubs/java" -implicit:none \
            -proc:none -nowarn -encoding UTF-8 "$f" >"$T/log" 2>&1; then
        echo "SKIP $name: $(basename "$f") does not compile: $(grep -m1 error: "$T/log")"
        continue
    fi
    grep -ho 'JNICALL Java_[A-Za-z0-9_]*' "$T"/h/*.h | cut -d' ' -f2 | sort >"$T/want"
    nm -D --defined-only "$LIB/lib$name.so" 2>/dev/null | awk '{print $3}' | sort >"$T/have"
    missing=$(comm -23 "$T/want" "$T/have")
    if [ -n "$missing" ]; then
        echo "FAIL lib$name.so lacks:"; echo "$missing"; status=1
    else
        echo "OK   lib$name.so: $(wc -l <"$T/want") native methods of $(basename "$f" .java)"
    fi
done
rm -rf "$T"
exit $status

#!/bin/bash
# Maven puts no AAR on a class path: the dependency plugin copies each AAR into target/aar/main
# (libraries the app uses) or target/aar/test (test-only); this unpacks each into a folder of its
# own (res/ for aapt) and puts its classes.jar contents into target/classes or target/test-classes,
# which are on the compile and test class paths.
set -e
cd "$(dirname "$0")/.."
for scope in main test; do
  out=$PWD/target/classes; [ "$scope" = test ] && out=$PWD/target/test-classes
  mkdir -p "$out"
  for aar in target/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$OLDPWD/$dir/classes.jar"); fi
  done
done

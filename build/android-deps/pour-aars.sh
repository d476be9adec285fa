#!/usr/bin/env bash
# Unpacks each AAR under target/aars into target/aar/<name>/ (res/, AndroidManifest.xml) and pours
# its classes.jar and libs/*.jar into target/classes, which this module ships as a plain jar.
set -euo pipefail
t=$1
rm -rf "$t/aar"; mkdir -p "$t/aar" "$t/classes"
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$t/aar/$n"
  (cd "$t/aar/$n" && unzip -qo "$a")
  for j in "$t/aar/$n/classes.jar" "$t/aar/$n"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$t/classes" && unzip -qo "$j" -x "META-INF/*"); fi
  done
done

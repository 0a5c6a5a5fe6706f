#!/usr/bin/env bash
# Development compile check (not part of the build): aapt + kotlinc (no kapt) over src/main/java and
# stubs/src/main/java; all diagnostics go to /tmp/kc/errors-<timestamp>.txt. Runs one at a time.
set -u
cd "$(dirname "$0")/.."
mkdir -p /tmp/kc
exec 9>/tmp/kc/lock
flock 9
out=/tmp/kc/errors-$(date +%H%M%S).txt
mvn -B -pl app \
  dependency:copy-dependencies@copy-aars dependency:copy@copy-kotlin-android-extensions \
  antrun:run@unshade-kotlin-android-extensions exec:exec@android-resources kotlin:compile@compile \
  > /tmp/kc/last-mvn.log 2>&1
grep -E '^\[(ERROR|WARNING)\] (e: )?/|^e: |^\[ERROR\].*(error|ERROR):|aapt|\.xml:[0-9]+: error' /tmp/kc/last-mvn.log \
  | grep -v 'Duplicate source root' | sed 's#/work/main/##' > "$out"
echo "$out  ($(grep -c 'ERROR' "$out") error lines; full maven log: /tmp/kc/last-mvn.log)"

#!/usr/bin/env bash
# Developer check: compiles the whole tree (src/main/java, stubs/, generated R) with javac, ignoring the
# pom's excludes, and prints the errors; with arguments, only the errors in paths matching them.
# Needs one `mvn -q generate-sources` first (AAR classes, R.java, class path in target/cp.txt).
base=$(cd "$(dirname "$0")/.." && pwd); cd "$base"
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null
out=$(mktemp -d); list=$(mktemp)
find src/main/java stubs target/generated-sources/r -name '*.java' ! -name '*.[0-9].java' > "$list"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" @"$list" > "$out.log" 2>&1
if [ $# -gt 0 ]; then
  pat=$(IFS='|'; echo "$*")
  awk -v p="$pat" '/^[^ ].*\.java:[0-9]+: error:/{keep=($0 ~ p)} keep' "$out.log"
else cat "$out.log"; fi
echo "errors in tree: $(grep -c ': error:' "$out.log")"
rm -rf "$out" "$out.log" "$list"

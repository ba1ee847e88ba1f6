#!/usr/bin/env bash
# Developer check: compiles the given classes and everything they reach through the source path
# (src/main/java, stubs, generated R), and prints the errors per file: what still keeps those classes
# out of the build. Usage: bash build/closure.sh src/main/java/com/norvotix/activities/SplashActivity.java ...
base=$(cd "$(dirname "$0")/.." && pwd); cd "$base"
out=$(mktemp -d)
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath "src/main/java:stubs:target/generated-sources/r" "$@" > "$out.log" 2>&1
cat "$out.log"
echo "errors per file:"; grep ': error:' "$out.log" | sed 's/:[0-9]*: error.*//' | sort | uniq -c | sort -rn
echo "errors in closure: $(grep -c ': error:' "$out.log")"
rm -rf "$out" "$out.log"

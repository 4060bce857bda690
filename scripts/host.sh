#!/usr/bin/env bash
# Builds the project and starts the stand-in console host (stubs/java/org/renraren/server/host/ConsoleHost.java):
#   bash scripts/host.sh [--dir FOLDER] [--listener CLASS]... [--security CLASS]... APP_CLASS
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
mvn -B -q -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" org.renraren.server.host.ConsoleHost "$@"

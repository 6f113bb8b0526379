#!/usr/bin/env bash
# Starts the example host after `mvn -B verify`: lays its server folder under example/target (the
# package's files from 002_wia under packages/WiaServiceProfiler) and runs it there with the profiler agent.
set -euo pipefail
cd "$(dirname "$0")"
server=target/server
rm -rf "$server"
mkdir -p "$server/packages/WiaServiceProfiler"
cp -r ../002_wia/manifest.v3 ../002_wia/config "$server/packages/WiaServiceProfiler/"
classpath="$(pwd)/target/classes:$(cat target/classpath.txt)"
agent="$(cd ../001_oblano/target && pwd)/oblano-1.0-SNAPSHOT.jar"
cd "$server"
exec java -javaagent:"$agent" -cp "$classpath" demo.Host

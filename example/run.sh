#!/usr/bin/env bash
# Builds the example's jars into example/target and runs the application with the agent,
# started from META-INF/com.obnefen.instrument.agent, or with "-Xrunagent" as the argument,
# from the command line through target/libagent.so.
set -euo pipefail
cd "$(dirname "$0")"
flags="--patch-module java.base=$(ls ../target/instrument-*.jar) --limit-modules java.base
  --add-exports java.base/java.lang.instrument=ALL-UNNAMED"
rm -rf target && mkdir -p target/agent target/app target/resource/META-INF
javac $flags -d target/agent agent/ExampleAgent.java
javac -XDsuppressNotes -d target/app app/*.java
echo "Premain-Class: ExampleAgent" > target/manifest
jar cfm target/agent.jar target/manifest -C target/agent .
jar cf target/app.jar -C target/app .
echo "agent.jar=from the resource" > target/resource/META-INF/com.obnefen.instrument.agent
jar cf target/agents.jar -C target/resource .
if [ "${1:-}" = -Xrunagent ]; then
  LD_LIBRARY_PATH=../target java $flags "-Xrunagent:target/agent.jar=from the command line" -cp target/app.jar Main
else
  java $flags -cp target/app.jar:target/agents.jar Main
fi

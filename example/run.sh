#!/usr/bin/env bash
# Builds, starts Joram servers 0 and 1 of stubs/a3servers.xml in their own JVMs (each with a JMX
# agent on its own loopback address, port $JMX_PORT), runs the example on standard input with the
# free node names given (default 127.0.0.3_node3), and stops the servers when it ends.
set -euo pipefail
cd "$(dirname "$0")/.."
JMX_PORT=${JMX_PORT:-18999}
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
CP=target/classes:$(cat target/classpath.txt)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait 2>/dev/null' EXIT
for sid in 0 1; do
  host=127.0.0.$((sid + 1))
  rm -rf target/s$sid
  java -cp "$CP" -Dfr.dyade.aaa.agent.A3CONF_FILE=stubs/a3servers.xml -DMXServer=com.scalagent.jmx.JMXServer \
    -Dcom.sun.management.jmxremote.port=$JMX_PORT -Dcom.sun.management.jmxremote.rmi.port=$JMX_PORT \
    -Dcom.sun.management.jmxremote.host=$host -Djava.rmi.server.hostname=$host \
    -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false \
    fr.dyade.aaa.agent.AgentServer $sid target/s$sid > target/server$sid.log 2>&1 &
  pids+=($!)
done
for port in 16020 16021; do
  host=127.0.0.$((port - 16019))
  for i in $(seq 60); do (echo > /dev/tcp/$host/$port) 2>/dev/null && break; sleep 1; done
done
echo "Joram servers 0 and 1 started; JMX port $JMX_PORT" >&2
java -cp "$CP" example.JoramExample "${@:-127.0.0.3_node3}"

#!/usr/bin/env bash
# Runs example/Example.java against the stand-in for the universities' servers (stubs/):
#   example/run.sh UNIVERSITY USERNAME PASSWORD     (data file: ${DATA:-stubs/data.json})
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] && [ -d target/test-classes/standin ] || {
  mvn -B -q -Dstyle.color=never -DskipTests test-compile
  mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile=target/cp.txt
}
cp="target/classes:target/test-classes:$(cat target/cp.txt)"
props=(-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/keystore.p12 -Djavax.net.ssl.trustStorePassword=standin)
java "${props[@]}" -cp "$cp" standin.StandIn "${DATA:-stubs/data.json}" >/dev/null &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done
java "${props[@]}" -cp "$cp" example/Example.java "$@"

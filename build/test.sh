#!/bin/bash
# Builds NetX and runs all tests in the lab (build/lab.sh). Maven first resolves what it needs
# from the registry, since the lab has no route out.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
bash build/lab.sh mvn -B -o test "$@"

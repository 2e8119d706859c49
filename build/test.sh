#!/bin/bash
# Builds NetX and runs all tests in the lab (build/lab.sh). Maven first resolves what it needs
# from the registry, the test phase's plugins and surefire's JUnit 4 provider too, since the lab
# has no route out.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
bash build/lab.sh mvn -B -o test "$@"

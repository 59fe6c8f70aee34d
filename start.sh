#!/usr/bin/env bash
# The start command: starts an activity of the app in Robolectric, its host here, and leaves
# target/start/ACTIVITY.png and the texts on screen, printed.
# Usage: ./start.sh [ACTIVITY] [key=value ...]   (true/false become boolean extras, the rest strings)
# The stand-ins of stubs/ run meanwhile with the options in the file $STUBS (default stubs/start.args).
set -euo pipefail
cd "$(dirname "$0")"
activity=${1:-MainActivity}
[ $# -gt 0 ] && shift
args=(-Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.activity=$activity" "-Dstart.seconds=${START_SECONDS:-4}"
    "-Dstubs.file=${STUBS:-stubs/start.args}")
n=0
for extra in "$@"; do args+=("-Dstart.extra.$n=$extra"); n=$((n + 1)); done
mvn -B -ntp test "${args[@]}" | sed -n '/^== /,/^\[INFO\] Tests run/p' | grep -v '^\[INFO\]'

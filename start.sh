#!/bin/bash
# Starts the app under Robolectric from its launcher; each screen it shows is written to target/start as PNG + texts.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.out="$PWD/target/start" "$@"

#!/usr/bin/env bash
# Starts the panel stand-in (stubs/panel.py), then the real MainActivity (`main`) or HomeActivity
# (`home`) under Robolectric against it; prints what the screen shows and saves target/<Activity>.png.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8765}
python3 stubs/panel.py "$port" &
pid=$!
trap 'kill $pid' EXIT
mvn -B test -Dtest="ScreenRun#${1:-main}" -Dheadend.base_url="http://127.0.0.1:$port"

#!/usr/bin/env bash
# Stand-in for the update server: serves `version` and update/<version>/app.jar (a copy of target/app.jar)
# from a new folder with python3 -m http.server on 127.0.0.1. Usage: stubs/update-server.sh [VERSION] [PORT]
set -e
version=${1:-2}; port=${2:-8000}; dir=$(mktemp -d)
mkdir -p "$dir/update/$version"
printf %s "$version" > "$dir/version"
cp target/app.jar "$dir/update/$version/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"

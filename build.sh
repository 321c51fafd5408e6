#!/usr/bin/env bash
# One command from a clean clone: install the Debian tools the build calls, then run Maven.
#   ./build.sh          -> mvn test (builds, then runs every test)
#   ./build.sh start    -> starts the app on the Robolectric host (src/host), printing each screen
#   ./build.sh ARGS...  -> mvn ARGS...
set -euo pipefail
cd "$(dirname "$0")"

need=()
# aapt v1 (Android 10) and the API 29 framework it links against; unzip for the .aar files; gcc and
# FFmpeg's libraries for the app's JNI library "ffmpeg" (src/main/c); ffmpeg and rtsp-server-perl serve
# the Wi-Fi camera's rtsp stream in the tests
for pkg in aapt android-framework-res unzip gcc libavformat-dev libavcodec-dev libswscale-dev libavutil-dev ffmpeg rtsp-server-perl; do
  dpkg -s "$pkg" >/dev/null 2>&1 || need+=("$pkg")
done
if [ ${#need[@]} -gt 0 ]; then
  sudo=""; [ "$(id -u)" -ne 0 ] && sudo="sudo"
  export DEBIAN_FRONTEND=noninteractive
  $sudo apt-get install -y --no-install-recommends "${need[@]}" \
    || { $sudo apt-get update && $sudo apt-get install -y --no-install-recommends "${need[@]}"; }
fi

if [ $# -eq 0 ]; then set -- test; fi
if [ "$1" = start ]; then
  shift
  exec mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
fi
exec mvn -B "$@"

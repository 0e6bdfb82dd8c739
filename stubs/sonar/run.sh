#!/bin/sh
# Runs the sonar device stand-in (SonarStandIn.java) in a network namespace of its own, behind a veth pair: the app
# binds UDP 2000 on every address of this machine's namespace, so the device can't hold port 2000 beside it.
# Needs root and iproute2.
#   run.sh start   makes the namespace, starts the stand-in in it, prints the value for -Dfishhunter.sonar
#   run.sh stop    ends the stand-in and removes the namespace and the veth pair
# HOST_IP / DEVICE_IP (a link-local /30 on this machine only, default 169.254.77.1 / 169.254.77.2) and SONAR_NS (default fh-sonar) choose the set-up.
set -eu
cd "$(dirname "$0")"
NS=${SONAR_NS:-fh-sonar}
HOST_IP=${HOST_IP:-169.254.77.1}
DEVICE_IP=${DEVICE_IP:-169.254.77.2}
STATE=${TMPDIR:-/tmp}/$NS
SRC=src/main/java/com/velnevel/fishhunter/sonardevice/SonarStandIn.java
CLASS=target/classes/com/velnevel/fishhunter/sonardevice/SonarStandIn.class

stop() {
  [ -f "$STATE.pid" ] && kill "$(cat "$STATE.pid")" 2>/dev/null || true
  rm -f "$STATE.pid"
  ip link del "$NS-h" 2>/dev/null || true
  ip netns del "$NS" 2>/dev/null || true
}

case "${1:-}" in
start)
  [ "$CLASS" -nt "$SRC" ] || javac -d target/classes "$SRC"
  ip netns add "$NS"
  ip link add "$NS-h" type veth peer name "$NS-d" netns "$NS"
  ip addr add "$HOST_IP/30" dev "$NS-h"
  ip link set "$NS-h" up
  ip netns exec "$NS" ip addr add "$DEVICE_IP/30" dev "$NS-d"
  ip netns exec "$NS" ip link set "$NS-d" up
  ip netns exec "$NS" ip link set lo up
  ip netns exec "$NS" java -cp target/classes com.velnevel.fishhunter.sonardevice.SonarStandIn "$DEVICE_IP" 2000 \
    >"$STATE.log" 2>&1 &
  echo $! >"$STATE.pid"
  # up to a minute: a loaded machine starts the JVM slowly; stop waiting if it has ended
  i=0
  while [ $i -lt 120 ] && kill -0 "$(cat "$STATE.pid")" 2>/dev/null; do
    grep -q "sonar stand-in on" "$STATE.log" && break
    sleep 0.5; i=$((i + 1))
  done
  grep -q "sonar stand-in on" "$STATE.log" || { echo "no sonar stand-in after ${i} waits:"; cat "$STATE.log"; stop; exit 1; }
  echo "fishhunter.sonar=$DEVICE_IP"
  ;;
stop)
  stop
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2
  ;;
esac

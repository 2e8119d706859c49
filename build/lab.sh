#!/bin/bash
# Runs a command inside netx-lab (or $NETX_LAB), a private network namespace that gives the JVM a real,
# non-loopback interface with loopback-range addresses: this phone is 127.1.0.1/29 on lan0 (or
# 127.1.0.9/29, alone in its subnet), the hosts 127.1.0.3 and 127.1.0.5 answer, 127.1.0.2, .4 and .6
# do not (route_localnet lets the kernel send from these addresses over lan0, so they time out as on
# a real network). Needs root; nothing outside the namespace is reached. The namespace and what ran
# in it end with the command.
set -e
ns=${NETX_LAB:-netx-lab}
ip netns del $ns 2>/dev/null || true
ip netns add $ns
trap 'ip netns pids $ns | xargs -r kill 2>/dev/null; ip netns del $ns' EXIT
lab() { ip netns exec $ns "$@"; }
lab ip link set lo up
lab sysctl -qw net.ipv4.conf.all.route_localnet=1
lab ip link add lan0 type veth peer name lan1
lab ip addr add 127.1.0.1/29 dev lan0
lab ip addr add 127.1.0.9/29 dev lan0
lab sysctl -qw net.ipv4.conf.lan0.route_localnet=1
lab ip link set lan0 up
lab ip link set lan1 up
lab ip addr add 127.1.0.3/32 dev lo
lab ip addr add 127.1.0.5/32 dev lan1
lab "$@"

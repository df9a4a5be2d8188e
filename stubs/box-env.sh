#!/bin/sh
# The box environment: runs the command it is given inside the network namespace "box" (made
# once, then reused, so that a shell can join it with `ip netns exec box`) and a private mount
# namespace that holds the box's files: tmpfs on /sys/class with the HDMI and eth0 files, tmpfs on
# /sdcard, the box's /proc/cpuinfo (this machine's, with the box's Serial line appended; kept on a
# tmpfs on /run/box) and the stubs/ pm and am first on PATH. Nothing the service sends leaves this
# machine.
# Run as root.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! ip netns list | grep -qw box; then
    ip netns add box
    ip netns exec box sh -e -c '
        ip link set lo up
        ip link set lo multicast on
        ip route add 224.0.0.0/4 dev lo
        ip link add eth0 type veth peer name eth0p
        ip addr add 192.168.0.8/24 dev eth0
        ip link set eth0 up
        ip link set eth0p up'
fi
mkdir -p /sdcard /run/box
exec ip netns exec box unshare -m sh -e -c '
    here=$1
    shift
    mount --make-rprivate /
    mount -t tmpfs box /sys/class
    mkdir -p /sys/class/display/HDMI /sys/class/net/eth0
    echo 1920x1080p60 > /sys/class/display/HDMI/mode
    printf "1920x1080p60\n1280x720p60\n" > /sys/class/display/HDMI/modes
    echo 1 > /sys/class/display/HDMI/connect
    echo up > /sys/class/net/eth0/operstate
    mount -t tmpfs box /sdcard
    mount -t tmpfs box /run/box
    cp /proc/cpuinfo /run/box/cpuinfo
    printf "Serial\t\t: 2a8f0c41d7e93b65\n" >> /run/box/cpuinfo
    mount --bind /run/box/cpuinfo /proc/cpuinfo
    PATH="$here/bin:$PATH" exec "$@"' box-env "$here" "$@"

#!/usr/bin/env bash
# Stand-in for the lab machine and its gateway: Debian's real sshd on 127.0.0.1:2222 with TCP forwarding on,
# and gdb on it. Makes user "lab" with password "lab" if missing. Run as root; needs openssh-server and gdb.
set -e
dir=/tmp/lab-machine
id lab >/dev/null 2>&1 || { useradd -m -s /bin/bash lab && echo lab:lab | chpasswd; }
mkdir -p "$dir" /run/sshd
[ -f "$dir/key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/key"
cat > "$dir/config" <<END
ListenAddress 127.0.0.1
Port 2222
HostKey $dir/key
PidFile $dir/pid
PasswordAuthentication yes
AllowTcpForwarding yes
END
[ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && sleep 1
/usr/sbin/sshd -f "$dir/config"

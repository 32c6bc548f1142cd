#!/usr/bin/env bash
# Network stand-in set-up (tests and runs, not a real service): makes the test host 198.51.100.1
# in network namespace nftstub (veth pair, host side 198.51.100.2), a self-signed certificate for
# every host name the app fetches from, a trust store and a hosts file for the test JVM, and starts
# StandInServer.java there, detached. Needs root. Usage: setup-network.sh <out dir> <data dir>
set -euo pipefail
out=$1
data=$2
here=$(cd "$(dirname "$0")" && pwd)
ns=nftstub
hosts=(xrplcluster.com s1.ripple.com s2.ripple.com ipfs.filebase.io gateway.pinata.cloud nftstorage.link
       w3s.link 4everland.io dweb.link ipfs.io cloudflare-ipfs.com cdn.bithomp.com api.xrpl.to arweave.net)
mkdir -p "$out"

# A stand-in left from an earlier run goes first.
if [ -f "$out/server.pid" ]; then kill "$(cat "$out/server.pid")" 2>/dev/null || true; fi
ip netns del "$ns" 2>/dev/null || true
ip link del nftstub0 2>/dev/null || true

ip netns add "$ns"
ip link add nftstub0 type veth peer name nftstub1
ip link set nftstub1 netns "$ns"
ip addr add 198.51.100.2/24 dev nftstub0
ip link set nftstub0 up
ip netns exec "$ns" ip addr add 198.51.100.1/24 dev nftstub1
ip netns exec "$ns" ip link set nftstub1 up
ip netns exec "$ns" ip link set lo up

rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
san=$(printf 'dns:%s,' "${hosts[@]}")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 -dname CN=nft-stand-in \
    -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null
keytool -exportcert -alias standin -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" 2>/dev/null
keytool -importcert -alias standin -file "$out/server.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null

# cloudflare-ipfs.com points at the host side instead, where nothing answers unless a test listens
# there (a gateway that is down, or one that hangs).
{ echo "127.0.0.1 localhost"; for h in "${hosts[@]}"; do
    if [ "$h" = cloudflare-ipfs.com ]; then echo "198.51.100.2 $h"; else echo "198.51.100.1 $h"; fi
  done; } > "$out/hosts"

setsid nohup ip netns exec "$ns" java "$here/StandInServer.java" "$out/server.p12" "$data" 198.51.100.1 \
    > "$out/server.log" 2>&1 < /dev/null &
echo $! > "$out/server.pid"
for _ in $(seq 1 120); do
    if grep -q listening "$out/server.log" 2>/dev/null; then echo "network stand-in up on 198.51.100.1"; exit 0; fi
    sleep 0.5
done
echo "network stand-in did not start:" >&2
cat "$out/server.log" >&2
exit 1

#!/bin/sh
# Stand-ins (stubs/): makes their TLS key pair (DIR/stubs.p12) and a trust store holding its certificate
# (DIR/trust.p12) for every host name in stubs/hosts and for 127.0.0.1 (the gateway stand-in); again
# only when stubs/hosts or this script changed.
set -e
dir=$1
hosts=$(dirname "$0")/hosts
[ -f "$dir/trust.p12" ] && [ "$dir/trust.p12" -nt "$hosts" ] && [ "$dir/trust.p12" -nt "$0" ] && exit 0
rm -f "$dir/stubs.p12" "$dir/trust.p12" "$dir/stubs.crt"
mkdir -p "$dir"
names=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
names="$names,ip:127.0.0.1"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$names" \
    -keystore "$dir/stubs.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore "$dir/stubs.p12" -storepass changeit -file "$dir/stubs.crt"
keytool -importcert -noprompt -alias stubs -file "$dir/stubs.crt" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit

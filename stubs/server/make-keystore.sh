#!/bin/sh
# Makes DIR/stub-server.p12 (an RSA key pair with a self-signed certificate naming every host in
# the hosts file beside this script) and DIR/truststore.p12 (that certificate only, readable
# without a password) for the stand-in server. Store password: changeit.
set -e
dir=${1:?usage: make-keystore.sh DIR}
hosts="$(dirname "$0")/hosts"
san=$(sed 's/#.*//' "$hosts" | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
mkdir -p "$dir"
rm -f "$dir/stub-server.p12" "$dir/truststore.p12" "$dir/stub-server.crt"
keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
    -ext "SAN=$san" -keystore "$dir/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub-server -rfc -file "$dir/stub-server.crt" -keystore "$dir/stub-server.p12" -storepass changeit
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt \
    -alias stub-server -file "$dir/stub-server.crt" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit

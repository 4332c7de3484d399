#!/usr/bin/env bash
# Stand-in for the gateway server's certificate: a self-signed key for both of the server's host
# names, in a PKCS12 store that also holds the certificate as trusted, so that the same file is
# the stand-in server's key store and the app's trust store. Usage: keystore.sh STORE
set -euo pipefail
store=$1
pass=stubpass
rm -f "$store" "$store.cer"
mkdir -p "$(dirname "$store")"
keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass "$pass" -alias server \
    -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=sms.gateway.example" \
    -ext "SAN=dns:sms.gateway.example,dns:sms-gateway.example" 2>/dev/null
keytool -exportcert -keystore "$store" -storetype PKCS12 -storepass "$pass" -alias server \
    -file "$store.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$store" -storetype PKCS12 -storepass "$pass" \
    -alias trusted -file "$store.cer" 2>/dev/null

#!/usr/bin/env bash
# Makes the input of the examples in org.ixbelor.security.pki.test and of the tests,
# in the folder E:/ceshi of the project root; e: is the same folder.
# A CA (supercer1.cer) issues two 1024-bit RSA keys' certificates:
#   client: cert.cer, key.db (PKCS#1 DER), pubkey.txt / prikey.txt (Base64 PKCS#1), client.p12
#   ukey:   ukeycert.cer (the certificate of the USB key's token) and cer.cer, ukey.p12
# The PKCS#12 files (password 11111111) are of the legacy kind that PKCS12.openPfx reads.
# 5.crl is a current DER CRL of the CA that lists serial 03ed; old.crl lists it too, but
# its next update was in February 2026.
# big.p12 holds a 2048-bit key with public exponent 3 and its self-signed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p E:/ceshi
[ -e e: ] || ln -s E: e:
d=E:/ceshi
w=$(mktemp -d)
trap 'rm -rf "$w"' EXIT

openssl req -x509 -newkey rsa:1024 -nodes -keyout "$w/ca.key" -out "$w/ca.pem" \
	-subj "/C=CN/O=Ixbelor/CN=Ixbelor Root CA" -days 3650 -set_serial 1 2>/dev/null
openssl x509 -in "$w/ca.pem" -outform DER -out "$d/supercer1.cer"

serial=4096
for name in client ukey; do
	serial=$((serial + 1))
	openssl genrsa -out "$w/$name.key" 1024 2>/dev/null
	openssl req -new -key "$w/$name.key" -out "$w/$name.csr" \
		-subj "/C=CN/ST=Beijing/L=Haidian/O=Ixbelor/OU=Security/CN=$name/emailAddress=$name@ixbelor.org"
	openssl x509 -req -in "$w/$name.csr" -CA "$w/ca.pem" -CAkey "$w/ca.key" \
		-set_serial $serial -days 3650 -out "$w/$name.pem" 2>/dev/null
	openssl pkcs12 -export -legacy -in "$w/$name.pem" -inkey "$w/$name.key" \
		-passout pass:11111111 -out "$d/$name.p12"
done

openssl x509 -in "$w/client.pem" -outform DER -out "$d/cert.cer"
openssl rsa -in "$w/client.key" -traditional -outform DER -out "$d/key.db" 2>/dev/null
openssl rsa -in "$w/client.key" -RSAPublicKey_out -outform DER 2>/dev/null | base64 -w 64 > "$d/pubkey.txt"
base64 -w 64 "$d/key.db" > "$d/prikey.txt"
openssl x509 -in "$w/ukey.pem" -outform DER -out "$d/ukeycert.cer"
cp "$d/ukeycert.cer" "$d/cer.cer"

printf 'R\t491231235959Z\t260101000000Z\t03ED\tunknown\t/CN=revoked\n' > "$w/index.txt"
printf '01\n' > "$w/crlnumber"
printf '[ca]\ndefault_ca = crl\n[crl]\ndatabase = %s\ncrlnumber = %s\ndefault_md = sha256\ndefault_crl_days = 30\n' \
	"$w/index.txt" "$w/crlnumber" > "$w/ca.cnf"
openssl ca -config "$w/ca.cnf" -gencrl -keyfile "$w/ca.key" -cert "$w/ca.pem" -out "$w/crl.pem" 2>/dev/null
openssl crl -in "$w/crl.pem" -outform DER -out "$d/5.crl"
openssl ca -config "$w/ca.cnf" -gencrl -keyfile "$w/ca.key" -cert "$w/ca.pem" \
	-crl_lastupdate 20260101000000Z -crl_nextupdate 20260201000000Z -out "$w/old.pem" 2>/dev/null
openssl crl -in "$w/old.pem" -outform DER -out "$d/old.crl"

openssl req -x509 -newkey rsa:2048 -pkeyopt rsa_keygen_pubexp:3 -nodes -keyout "$w/big.key" \
	-out "$w/big.pem" -subj "/C=CN/O=Ixbelor/CN=big" -days 3650 2>/dev/null
openssl pkcs12 -export -legacy -in "$w/big.pem" -inkey "$w/big.key" -passout pass:11111111 -out "$d/big.p12"
echo "made the input in $d"

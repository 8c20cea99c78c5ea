#!/bin/sh
# Stand-in for the product's titan/ConfigTrueSSOEnv.sh (MqttHandler): records the TrueSSO domain in a state file.
# ConfigTrueSSOEnv.sh -d DOMAIN [-r]: sets up (or with -r renews) TrueSSO for DOMAIN with the root CA at
# /etc/vmware/jms/certificate.pem.
STATE=/var/lib/vmware/truesso.state
CA=/etc/vmware/jms/certificate.pem
domain= renew=
while getopts d:r opt; do
   case $opt in
      d) domain=$OPTARG ;;
      r) renew=1 ;;
      *) exit 2 ;;
   esac
done
if [ -z "$domain" ]; then
   echo "Usage: $0 -d DOMAIN [-r]" >&2
   exit 2
fi
if [ ! -s "$CA" ]; then
   echo "No root CA certificate at $CA" >&2
   exit 1
fi
mkdir -p "$(dirname "$STATE")"
action=set-up
if [ -n "$renew" ]; then
   action=renewed
fi
printf 'domain=%s\nca=%s\n%s=%s\n' "$domain" "$CA" "$action" "$(date -u +%Y-%m-%dT%H:%M:%SZ)" > "$STATE"
echo "TrueSSO $action for domain $domain"

#!/bin/sh
# Stand-in for the product's titan/DomainJoin.sh (MqttHandler): records the join in a state file instead of joining a domain.
# Join: DomainJoin.sh -d DOMAIN -h HOST -u USER [-o OU], the password on standard input.
# Verify: DomainJoin.sh -d DOMAIN -v [-h HOST] [-u USER]: succeeds only for the recorded domain.
STATE=/var/lib/vmware/domain-join.state
domain= host= user= ou= verify=
while getopts d:h:u:o:v opt; do
   case $opt in
      d) domain=$OPTARG ;;
      h) host=$OPTARG ;;
      u) user=$OPTARG ;;
      o) ou=$OPTARG ;;
      v) verify=1 ;;
      *) exit 2 ;;
   esac
done
if [ -z "$domain" ]; then
   echo "Usage: $0 -d DOMAIN -h HOST -u USER [-o OU] (password on stdin) | -d DOMAIN -v" >&2
   exit 2
fi
if [ -n "$verify" ]; then
   joined=$(sed -n 's/^domain=//p' "$STATE" 2>/dev/null)
   if [ -n "$joined" ] && [ "$(echo "$joined" | tr A-Z a-z)" = "$(echo "$domain" | tr A-Z a-z)" ]; then
      echo "Joined to domain $joined"
      exit 0
   fi
   echo "Not joined to domain $domain"
   exit 1
fi
if [ -z "$host" ] || [ -z "$user" ]; then
   echo "Join needs -h HOST and -u USER" >&2
   exit 2
fi
IFS= read -r password || true
if [ -z "$password" ]; then
   echo "No password for $user on standard input" >&2
   exit 1
fi
mkdir -p "$(dirname "$STATE")"
printf 'domain=%s\nhost=%s\nuser=%s\nou=%s\n' "$domain" "$host" "$user" "$ou" > "$STATE"
echo "Joined $host to domain $domain as $user"

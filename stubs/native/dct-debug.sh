#!/bin/sh
# Stand-in for the product's bin/dct-debug.sh (DctHandler): copies the agent's logs and settings into the current folder.
n=0
for f in /var/log/vmware/* /etc/vmware/*.cfg /etc/vmware/*.conf /etc/vmware/*.txt; do
   if [ -f "$f" ]; then
      cp -p "$f" . && n=$((n + 1))
   fi
done
echo "Collected $n files into $(pwd)"
[ "$n" -gt 0 ]

# Bootstrap script: prints the broker's name.
echo "reports-broker-$(hostname)"

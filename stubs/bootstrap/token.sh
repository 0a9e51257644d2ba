# Bootstrap script: prints the whole Authorization header value.
echo "TOKEN demo-token"

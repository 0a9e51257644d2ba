# Bootstrap script: prints the resources this broker serves as a JSON array.
echo '[{"name": "reports-db", "type": "postgres", "labels": {"env": ["demo"]}, "parameters": {"port": "5432"}}]'

#!/bin/sh
# Permission script served by the tenant stand-in: prints a credential for the requested user.
echo "secret-for-${DB_USER:-nobody}"

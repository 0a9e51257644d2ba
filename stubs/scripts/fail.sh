#!/bin/sh
# Permission script served by the tenant stand-in: fails, with its reason on standard error.
echo "connecting as ${DB_USER:-nobody}"
echo "access denied for ${DB_USER:-nobody}" >&2
exit 3

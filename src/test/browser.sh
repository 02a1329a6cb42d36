#!/bin/sh
# The browser for the tests (surefire sets BROWSER to this file): writes the address it is asked to open to browser.out.
echo "$1" > browser.out

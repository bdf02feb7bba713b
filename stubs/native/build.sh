#!/bin/sh
# Builds the plain stand-ins of the accelerator's JNI libraries (see README) into $1.
set -e
out="$1"
mkdir -p "$out"

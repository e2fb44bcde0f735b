#!/bin/bash
# Stand-in for the product's update site: builds the stand-in editor into
# site/fbeditor/editor.jar and serves site/ on 127.0.0.1 (port: first argument, default 8000).
set -e
cd "$(dirname "$0")"
classes=$(mktemp -d)
javac -d "$classes" editor/Editor.java
jar --create --file site/fbeditor/editor.jar --main-class Editor -C "$classes" .
exec python3 -m http.server --bind 127.0.0.1 --directory site "${1:-8000}"

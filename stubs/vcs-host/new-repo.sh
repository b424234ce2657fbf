#!/usr/bin/env bash
# Creates a repository in the Git/SVN host stand-in and prints its URLs.
#   new-repo.sh git NAME   bare git repository (HEAD -> main, push allowed) served at /git/NAME.git
#   new-repo.sh svn NAME   SVN repository with trunk/, branches/ and tags/ served at /svn/NAME
# Run as root (the repository is handed to www-data). Does nothing but print the URLs if NAME exists.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$(dirname "$here")/run/vcs-host"
kind="${1:-}"
name="${2:-}"
if [[ ! "$kind" =~ ^(git|svn)$ ]] || [[ ! "$name" =~ ^[A-Za-z0-9][A-Za-z0-9._-]*$ ]]; then
    echo "usage: $0 git|svn NAME   (NAME: letters, digits, . _ -)" >&2
    exit 2
fi
read -r http_port https_port < "$run/ports" 2>/dev/null || { http_port=18080; https_port=18444; }

mkdir -p "$run/$kind"
chown www-data:www-data "$run/$kind"
case "$kind" in
git)
    dir="$run/git/$name.git"
    if [ -e "$dir" ]; then
        echo "exists already: git $name" >&2
    else
        git init --quiet --bare "$dir"
        git -C "$dir" symbolic-ref HEAD refs/heads/main
        git -C "$dir" config http.receivepack true
        chown -R www-data:www-data "$dir"
    fi
    echo "http://127.0.0.1:$http_port/git/$name.git"
    echo "https://localhost:$https_port/git/$name.git"
    ;;
svn)
    dir="$run/svn/$name"
    if [ -e "$dir" ]; then
        echo "exists already: svn $name" >&2
    else
        svnadmin create "$dir"
        svn mkdir --quiet -m "Initial layout" \
            "file://$dir/trunk" "file://$dir/branches" "file://$dir/tags"
        chown -R www-data:www-data "$dir"
    fi
    echo "http://127.0.0.1:$http_port/svn/$name"
    echo "https://localhost:$https_port/svn/$name"
    ;;
esac

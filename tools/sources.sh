#!/bin/bash
# sources.sh OUT_DIR
# The compiler's view of the app's sources: src/main/java without
#  - the processor output kept in the tree (Hilt/Dagger make it again here; a second copy is a duplicate class),
#  - the hand-written partial R.java (aapt makes R),
#  - the files that left-out.txt names (each with its reason; the README shows the list),
# plus the stand-ins for outside code in stubs/<thing>/ (stubs/server and stubs/sonar are programs of their own).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
mkdir -p "$out"
ex=$(mktemp); trap 'rm -f "$ex"' EXIT
{ grep -v '^\s*#' "$root/left-out.txt" || true; } | cut -f1 | sed '/^\s*$/d; s#^#/#' > "$ex"
cat >> "$ex" <<'PAT'
*_Factory.java
*Module_*Factory.java
*_MembersInjector.java
*_HiltModules*.java
Hilt_*.java
*_GeneratedInjector.java
*_HiltComponents*.java
*_ComponentTreeDeps.java
hilt_aggregated_deps/
*_LazyMapKey.java
/com/velnevel/fishhunter/R.java
PAT
src=("$root/src/main/java/")
for d in "$root"/stubs/*/; do
  case "$(basename "$d")" in server|sonar) ;; *) src+=("$d");; esac
done
rsync -a --delete --delete-excluded --exclude-from="$ex" --exclude='*.md' "${src[@]}" "$out/"
echo "sources: $(find "$out" -name '*.java' -o -name '*.kt' | wc -l) files in $out"

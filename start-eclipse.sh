#!/usr/bin/env bash
# Starts an Eclipse IDE workbench with the plug-in bundle that `mvn package` (or `mvn verify`) built,
# and the platform bundles at the versions that platform.target pins, from the local Maven
# repository. Installation and configuration go to target/eclipse, a fresh workspace to
# target/eclipse/workspace. Arguments are handed on to Eclipse.
set -euo pipefail
cd "$(dirname "$0")"
repo=${MAVEN_REPOSITORY:-$HOME/.m2/repository}
plugin=$(ls target/ilog.views.eclipse.jlm-*.jar 2>/dev/null | head -1 || true)
[ -n "$plugin" ] || { echo "No plug-in bundle in target/: build it first (mvn package)." >&2; exit 1; }
case "$(uname -m)" in aarch64|arm64) arch=aarch64 ;; *) arch=x86_64 ;; esac
install=$PWD/target/eclipse
rm -rf "$install/workspace" "$install/wrapped"
mkdir -p "$install/configuration" "$install/wrapped"

# One line a bundle: groupId artifactId version, then the Bundle-SymbolicName that platform.target
# gives the plain jars it wraps.
bundles=$(awk '
  /<location/ { n = 0; bsn = "" }
  /<dependency>/ {
    match($0, /<groupId>[^<]*/); g[n] = substr($0, RSTART + 9, RLENGTH - 9)
    match($0, /<artifactId>[^<]*/); a[n] = substr($0, RSTART + 12, RLENGTH - 12)
    match($0, /<version>[^<]*/); v[n++] = substr($0, RSTART + 9, RLENGTH - 9)
  }
  /^Bundle-SymbolicName:/ { bsn = $2 }
  /<\/location>/ { for (i = 0; i < n; i++) print g[i], a[i], v[i], bsn }' platform.target)

entries="reference\\:file\\:$PWD/$plugin"
while read -r g a v bsn; do
  jar=$repo/${g//.//}/$a/$v/$a-$v.jar
  [ -f "$jar" ] || { echo "Missing $jar: run mvn package first." >&2; exit 1; }
  case "$a" in
    org.eclipse.osgi) framework=$jar; continue ;;
    org.eclipse.equinox.launcher) launcher=$jar; continue ;;
    org.eclipse.swt.gtk.linux.*) [ "$a" = "org.eclipse.swt.gtk.linux.$arch" ] || continue ;;
  esac
  if [ -n "$bsn" ]; then
    # A plain jar gets the headers that platform.target has Tycho generate.
    bsn=${bsn//'${mvnGroupId}'/$g}; bsn=${bsn//'${mvnArtifactId}'/$a}
    IFS=. read -r v1 v2 v3 _ <<< "${v%%-*}"
    version=$((10#${v1:-0})).$((10#${v2:-0})).$((10#${v3:-0}))
    packages=$(jar tf "$jar" | awk -F/ -v OFS=. '/\.class$/ && !/^META-INF/ { NF--; print }' | sort -u \
      | sed "s|\$|;version=\"$version\"|" | paste -sd, -)
    { echo "Bundle-ManifestVersion: 2"
      echo "Bundle-SymbolicName: $bsn"
      echo "Bundle-Version: $version"
      [ -z "$packages" ] || echo "Export-Package: $packages" | fold -w 70 | sed '1!s/^/ /'
      echo "DynamicImport-Package: *"; } > "$install/wrapped/$bsn.mf"
    cp "$jar" "$install/wrapped/$bsn.jar"
    jar ufm "$install/wrapped/$bsn.jar" "$install/wrapped/$bsn.mf" 2>/dev/null
    jar=$install/wrapped/$bsn.jar
  fi
  case "$a" in
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) start=@2\\:start ;;
    org.eclipse.core.runtime) start=@4\\:start ;;
    *) start= ;;
  esac
  entries+=",reference\\:file\\:$jar$start"
done <<< "$bundles"

cat > "$install/configuration/config.ini" <<INI
osgi.framework=file\\:$framework
osgi.bundles=$entries
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
INI
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec java -jar "$launcher" -install "$install" -configuration "$install/configuration" \
  -data "$install/workspace" -application org.eclipse.ui.ide.workbench -clean -consoleLog -nosplash "$@"

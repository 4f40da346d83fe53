#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project folder. Maven puts no AAR on a class path, so this
# unpacks each AAR that the dependency plugin copied to target/aar, puts its classes on the compile
# class path (androidx.test's on the test class path), and runs aapt over the app's and every AAR's
# resources to make R and target/resources.ap_, which Robolectric finds through test_config.properties.
set -euo pipefail
t=target
res=() pkgs=()
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  case ${d##*/} in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.jaltetec.musicspeed
END

#!/bin/bash
# Run by exec-maven-plugin at generate-sources, after dependency:copy-dependencies put every AAR in target/aars.
set -euo pipefail
T=target; S=(); P=()
mkdir -p $T/generated-sources/r $T/aar-classes src/main/assets
for a in $T/aars/*.aar; do
  d=${a%.aar}/; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes; done
  [ -d "$d"res ] || continue
  # aapt v1 rejects <id name=".."/> and a format on android:* attrs inside declare-styleable: rewrite them
  find "$d"res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
  # ... and forward references to ids in layouts
  find "$d"res -not -path '*/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  S+=(-S "$d"res)
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

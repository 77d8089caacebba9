#!/usr/bin/env bash
# Puts the AndroidX AARs that Maven copied into target/android on the class paths (main and test),
# then links the app's resources with theirs: R for the app and each library package that reads R,
# and target/app.apk, the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
res=()
for kind in main test; do
  classes=target/classes
  [ $kind = test ] && classes=target/test-classes
  mkdir -p $classes
  for lib in $out/$kind/*; do
    case $lib in
      *.jar) unzip -qo "$lib" -d $classes ;;
      *.aar)
        dir=$out/unpacked/$(basename "$lib" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$lib" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d $classes
        done
        if [ -d "$dir/res" ]; then
          # aapt 1 reads the framework of API 29: it takes no <id> tags and no android:lStar.
          find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
          res+=(-S "$dir/res")
        fi ;;
    esac
  done
done
gen=target/generated-sources/r
mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/app.apk \
  --extra-packages androidx.core:androidx.activity:androidx.savedstate:androidx.startup:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.customview.poolingcontainer:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.foundation:androidx.compose.material3:androidx.media:androidx.media3.session:androidx.media3.exoplayer

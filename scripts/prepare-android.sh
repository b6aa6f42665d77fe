#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plug-in would: unpacks the AARs that the
# dependency plug-in copied (classes into target/classes, test ones into target/test-classes),
# links the resources with Debian's aapt into R classes and target/resources.ap_, fills in the
# WeChat plug-in's EntryActivity package as its install would, and writes Robolectric's
# test_config.properties. Run by Maven in generate-sources, after `npm ci`.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res_args=()
packages=()
for scope in main test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t/aar/$scope"/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ $scope = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done

rm -rf "$t/assets"
cp -r src/main/assets "$t/assets"
cp node_modules/cordova-android/bin/templates/project/assets/www/cordova.js "$t/assets/www/"

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F "$t/resources.ap_"

wechat=node_modules/cordova-plugin-wechat/src/android
out=$t/generated-sources/wechat
mkdir -p "$out/xu/li/cordova/wechat" "$out/com/dranorix/finance/app/wxapi"
cp "$wechat/Wechat.java" "$wechat/Util.java" "$out/xu/li/cordova/wechat/"
sed 's/__PACKAGE_NAME__/com.dranorix.finance.app.wxapi/' "$wechat/EntryActivity.java" \
  > "$out/com/dranorix/finance/app/wxapi/EntryActivity.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.dranorix.finance.app
PROPERTIES

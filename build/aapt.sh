#!/bin/bash
# Makes R.java and the resource apk from src/main/res and the unpacked AARs, and unpacks AAR classes into target/classes.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf $T/aar-res $T/generated-sources/r && mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=() P=()
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  rm -rf $d && mkdir -p $d && (cd $d && unzip -qo ../$n.aar)
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -x 'META-INF/*' -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo $j -x 'META-INF/*' -d $T/classes; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    cp -r $d/res $T/aar-res/$n
    grep -rl '<id name' $T/aar-res/$n | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    S+=(-S $T/aar-res/$n)
    P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
# the served Volley's NetworkImageView is replaced by stubs/com/android/volley/toolbox/NetworkImageView.java
rm -f $T/classes/com/android/volley/toolbox/NetworkImageView*.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=uk.co.daldazo.myvw
EOP

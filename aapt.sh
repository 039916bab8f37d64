# Unpacks the AARs copied by maven-dependency-plugin, puts their classes in target/classes, and has
# Debian's aapt make R (for the app and each library package) and the compiled resources.
set -e
T=$PWD/target; mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools $T/classes
S=""; PK=""
for f in $T/aar-files/*.aar; do d=$T/aar/$(basename $f .aar); mkdir -p $d; (cd $d && jar xf $f)
  [ -d $d/res ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  # androidx.cardview keeps the R class given in src/main/java.
  [ -d $d/res ] && [ "$p" != androidx.cardview ] && PK="$PK:$p"
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf $d/classes.jar)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages ${PK#:}
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.soldato.whocalled\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

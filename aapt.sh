# Compiles and links src/main/res with Debian's aapt2, then fails unless the ids equal R.java's.
set -e
out=target/res
mkdir -p $out
aapt2 compile --dir src/main/res -o $out/res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --emit-ids $out/ids.txt -o $out/app.apk $out/res.zip
awk '/class/ { t = $5 } /int/ { sub(";", ""); print "asia.jigong.id:" t "/" $5 " = " $7 }' \
  src/main/java/asia/jigong/id/R.java | sort > $out/r.txt
sort $out/ids.txt | diff $out/r.txt - || { echo "linked resource ids differ from R.java" >&2; exit 1; }

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths, rewrites their
# aapt2-made res/ folders into what Debian's aapt v1 reads, and makes the resource apk and every R class in one
# aapt run. The app's own R stays the hand-written src/main/java/.../R.java; the generated one only checks its ids.
set -euo pipefail
pkg=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes
resdirs=() packages=()
for scope in main test; do
    dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
    for aar in $t/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar) dir=$t/aar/$name
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $dest
        done
        [ $scope = main ] || continue
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
        [ -d "$dir/res" ] || continue
        # Qualifier folders above API 29 name attributes that framework-res (API 29) lacks.
        find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' \
            -exec rm -rf {} +
        perl -0pi -e '
            s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
            s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item type="dimen" name="$1">$2</item>}g;
            s{android:lStar}{android_lStar}g;
            s{<attr name="android_lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
            s{<attr\b[^>]*>}{my $t = $&; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge;
        ' $(find "$dir/res" -name '*.xml')
        # material names theme values through <macro>: put each value where @macro/ names it.
        values=$(grep -l '<macro ' $(find "$dir/res" -path '*/values*/*.xml') || true)
        if [ -n "$values" ]; then
            perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]*)">([^<]*)<\/macro>/g' $values > "$dir/macros"
            perl -0pi -e 's{\s*<macro name="[^"]*">[^<]*</macro>}{}g' $values
            MACROS="$dir/macros" perl -0pi -e '
                BEGIN { local $/ = "\n"; open my $f, "<", $ENV{MACROS}; %m = map { chomp; split /\t/ } <$f> }
                1 while s{\@macro/([\w.]+)}{$m{$1}}ge;
            ' $(find "$dir/res" -name '*.xml')
        fi
        # Duplicate attrs inside one declare-styleable.
        find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e 's{(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)}{
            my ($o, $b, $c) = ($1, $2, $3); my %seen;
            $b =~ s{\s*<attr name="([^"]*)"[^>]*?(/>|>.*?</attr>)}{$seen{$1}++ ? "" : $&}gse; "$o$b$c" }gse' {} +
        # aapt v1 needs ids declared before a layout refers to them.
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        resdirs+=(-S "$dir/res")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 26 --target-sdk-version 34 \
    --extra-packages "$extra" -J $t/gen -F $t/resources.ap_
# The hand-written R must give each resource the id aapt gave it.
gen=$t/gen/${pkg//.//}/R.java
grep -o 'public static int [a-zA-Z_0-9]* = 0x[0-9a-f]*' src/main/java/${pkg//.//}/R.java | while read -r _ _ _ n _ v; do
    grep -q "int $n=$v;" "$gen" || { echo "R.java: $n=$v is not the id aapt gave" >&2; exit 1; }
done
rm "$gen"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)

/*
 * Names each cached file by its key's String.hashCode in decimal, which may be negative.
 */
package hashing;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class StringHasher implements FileNameGenerator {
    @Override
    public String generate(String str) {
        return String.valueOf(str.hashCode());
    }
}

package hashing;

import hashing.a_2;

public class StringHasher implements a_2 {
    @Override
    public String a(String str) {
        // A null str throws. The decimal hashCode may be negative.
        return String.valueOf(str.hashCode());
    }
}

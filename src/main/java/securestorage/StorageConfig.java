package securestorage;

import android.content.Context;

/**
 * How SecureStorage works: whether it is on. Built once before use (SessionManager builds it with
 * setEnabled(true) before each access); SecureStorage refuses to work until a config is built.
 */
public class StorageConfig {
    static StorageConfig current;

    final Context context;
    final boolean enabled;

    private StorageConfig(Builder builder) {
        context = builder.context.getApplicationContext();
        enabled = builder.enabled;
    }

    public static class Builder {
        private final Context context;
        private boolean enabled;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Builds the config and makes it the one SecureStorage uses. */
        public StorageConfig build() {
            current = new StorageConfig(this);
            return current;
        }
    }
}

package io.realm;

/**
 * Stand-in for Realm's configuration (in-memory Realm stand-in). The code only uses the default
 * configuration, so it carries nothing: every configuration opens the one in-memory store.
 */
public class RealmConfiguration {

    public static class Builder {

        /**
         * As with Realm itself, Realm.init(Context) must have run first (FNApplication does it).
         */
        public Builder() {
            if (!Realm.initialized)
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}

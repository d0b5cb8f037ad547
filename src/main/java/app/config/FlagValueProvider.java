/*
 * Adapts two untyped fields to three unrelated interfaces, so each method casts source and extra
 * to the types it needs. collectLatestByKey reads a config snapshot and a list of wanted key
 * names. lookupFlag reads a flag reader and a shared phenotype cache. bindArguments treats extra
 * as an argument array, and getStringValue treats source as a string. An instance only works with
 * the methods whose types match what it was built with; any other call throws ClassCastException
 * at the first cast.
 */
package app.config;

import android.content.Context;

import configstore.ConfigEntry;
import configstore.ConfigSnapshot;
import configstore.ConfigSource;

import lazy.LazyValue;

import query.Bindable;
import query.Statement;

import statements.StatementBinder;

import components.ComponentOptions;

import registry.ComponentRegistry;
import registry.ComponentSettings;

import flags.FlagReader;
import flags.FlagSource;
import flags.PhenotypeCache;

import prefs.CommonPrefs;
import prefs.PrefsHolder;
import prefs.PrefsRegistry;

import sdkconfig.SdkConfig;

import factories.ComponentFactory;
import factories.SessionFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// Shared two-value holder; what source and extra hold depends on the constructor and interface in use.
public final class FlagValueProvider implements Bindable, FlagSource, ConfigSource {
    public final Object source;
    public final Object extra;

    public FlagValueProvider(Object obj, Object obj2) {
        this.source = obj;
        this.extra = obj2;
    }

    @Override // configstore.ConfigSource
    public final Object collectLatestByKey() {
        Object obj = this.source;
        Object obj2 = this.extra;
        ConfigSnapshot configSnapshot = (ConfigSnapshot) obj;
        List list = (List) obj2;
        // A null snapshot throws NullPointerException here. A null list is only touched, and only
        // then fails, once the snapshot has at least one entry.
        Objects.requireNonNull(configSnapshot);
        HashMap hashMap = new HashMap();
        for (ConfigEntry configEntry : configSnapshot.entries.values()) {
            String str = configEntry.key.name;
            // Entries whose key name is not in the list are skipped, so an empty list yields an
            // empty map.
            if (list.contains(str)) {
                ConfigEntry configEntry2 = (ConfigEntry) hashMap.get(str);
                // A key not yet in the map counts as version -1, so its first entry with version 0
                // or more is stored. The strict comparison keeps the earlier entry when versions
                // are equal. Example: versions 2, 5 and 3 for one key leave the version 5 entry in
                // the map.
                int i = configEntry2 == null ? -1 : configEntry2.version;
                int i2 = configEntry.version;
                if (i < i2) {
                    hashMap.put(str, configEntry);
                }
            }
        }
        return hashMap;
    }

    @Override // flags.FlagSource
    public final Object lookupFlag() {
        Object obj = this.source;
        PhenotypeCache phenotypeCache = (PhenotypeCache) this.extra;
        FlagReader flagReader = (FlagReader) obj;
        Objects.requireNonNull(phenotypeCache);
        // With the debug flag on, each call loads a fresh map and leaves the cached one untouched;
        // otherwise the cached map is used as it stands.
        Map map = FlagReader.isEnabled("gms:phenotype:phenotype_flag:debug_disable_caching") ? phenotypeCache.load() : phenotypeCache.map;
        if (map == null) {
            // The map is read again under the cache lock, so threads racing on an empty cache load
            // and store it only once.
            synchronized (phenotypeCache.lock) {
                map = phenotypeCache.map;
                if (map == null) {
                    Map load = phenotypeCache.load();
                    phenotypeCache.map = (HashMap) load;
                    map = load;
                }
            }
        }
        // If loading yields null, the cache stays empty and the next call loads again. This call
        // falls back to an empty map, so the lookup returns null.
        if (map == null) {
            map = Collections.emptyMap();
        }
        // Returns null when the reader's key has no entry in the map.
        return (String) map.get(flagReader.key);
    }

    @Override // query.Bindable
    public final void bindArguments(Statement statement) {
        Object[] objArr = (Object[]) this.extra;
        // A null array binds nothing, and an empty array skips the loop.
        if (objArr == null) return;
        int length = objArr.length;
        int i = 0;
        while (i < length) {
            Object obj = objArr[i];
            // Incrementing before binding makes parameter positions 1-based, so objArr[0] is bound
            // at position 1 and objArr[2] at position 3.
            i++;

            // Each value is bound by its runtime type. Float is widened to double, Integer, Short
            // and Byte are widened to long, and Boolean is bound as 1 or 0.
            if (obj == null) {
                ((StatementBinder) statement).bindNull(i);
            } else if (obj instanceof byte[]) {
                ((StatementBinder) statement).bindBlob(i, (byte[]) obj);
            } else if (obj instanceof Float) {
                ((StatementBinder) statement).bindDouble(i, ((Float) obj).floatValue());
            } else if (obj instanceof Double) {
                ((StatementBinder) statement).bindDouble(i, ((Double) obj).doubleValue());
            } else if (obj instanceof Long) {
                ((StatementBinder) statement).bindLong(i, ((Long) obj).longValue());
            } else if (obj instanceof Integer) {
                ((StatementBinder) statement).bindLong(i, ((Integer) obj).intValue());
            } else if (obj instanceof Short) {
                ((StatementBinder) statement).bindLong(i, ((Short) obj).shortValue());
            } else if (obj instanceof Byte) {
                ((StatementBinder) statement).bindLong(i, ((Byte) obj).byteValue());
            } else if (obj instanceof String) {
                ((StatementBinder) statement).bindString(i, (String) obj);
            } else if (obj instanceof Boolean) {
                ((StatementBinder) statement).bindLong(i, ((Boolean) obj).booleanValue() ? 1L : 0L);
            } else {
                // Any other type stops the loop with this exception, which names the 1-based
                // position; the values before it are already bound.
                throw new IllegalArgumentException("Cannot bind " + obj + " at index " + i + " " + "Supported types: null, byte[], float, double, long, int, short, byte, string");
            }
        }
    }

    /**
     * Creates the shared prefs registry on first use under the holder's class lock, so concurrent
     * constructors create it once. It then stores the config together with the registry's "common"
     * entry.
     */
    public FlagValueProvider(SdkConfig config) {
        CommonPrefs instance;
        synchronized (PrefsHolder.class) {
            if (PrefsHolder.instance == null)
                PrefsHolder.instance = new PrefsRegistry();
            instance = (CommonPrefs) PrefsHolder.instance.get("common");
        }

        this.source = config;
        this.extra = instance;
    }

    public FlagValueProvider(Context context) {
        // The registry is initialized with the context before get() is called on it.
        ComponentRegistry.initialize(context);
        ComponentSettings settings = ComponentRegistry.get().createComponent(ComponentOptions.DEFAULT_OPTIONS);

        // Both fields hold a LazyValue that wraps a factory built from the same settings.
        source = new LazyValue<>(new ComponentFactory(settings, 0));
        extra = new LazyValue<>(new SessionFactory(settings, 0));
    }

    @Override // query.Bindable
    public final String getStringValue() {
        // Works only when source holds a String; instances built by the other constructors throw
        // ClassCastException here.
        return (String) this.source;
    }
}

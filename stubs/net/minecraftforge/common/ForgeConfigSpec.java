// Stand-in for Forge's ForgeConfigSpec: typed config values with defaults and ranges, filled from loaded config data.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.minecraftforge.fml.config.IConfigSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private static final Logger LOGGER = LogManager.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public void acceptConfig(UnmodifiableConfig data) {
        for (ConfigValue<?> value : values) {
            value.load(data);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        /** The comment would go into the written config file; this host only reads config files. */
        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(path, defaultValue, raw -> {
                Long l = asLong(raw);
                return l != null && l >= min && l <= max ? l.intValue() : null;
            }));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            checkRange(path, defaultValue, min, max);
            return add(new LongValue(path, defaultValue, raw -> {
                Long l = asLong(raw);
                return l != null && l >= min && l <= max ? l : null;
            }));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(path, defaultValue, raw -> {
                // A double value may also be written as an integer.
                Long l = asLong(raw);
                Double d = raw instanceof Double || raw instanceof Float ? Double.valueOf(((Number) raw).doubleValue())
                        : l != null ? Double.valueOf(l) : null;
                return d != null && d >= min && d <= max ? d : null;
            }));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private static <N extends Comparable<N>> void checkRange(String path, N def, N min, N max) {
            if (min.compareTo(max) > 0 || def.compareTo(min) < 0 || def.compareTo(max) > 0) {
                throw new IllegalArgumentException("Bad range for " + path + ": default " + def + " not in [" + min + ", " + max + "]");
            }
        }

        /** Toml integers may come as Integer or Long. */
        private static Long asLong(Object raw) {
            return raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte
                    ? Long.valueOf(((Number) raw).longValue()) : null;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private volatile T value;

        ConfigValue(String path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
        }

        @Override
        public T get() {
            T v = value;
            return v != null ? v : defaultValue;
        }

        /**
         * Only the value held in memory changes here, and the next acceptConfig replaces it;
         * Forge's set also writes the value into the loaded config.
         */
        public void set(T value) {
            this.value = value;
        }

        private void load(UnmodifiableConfig data) {
            Object raw = data == null ? null : data.get(path);
            T read = raw == null ? null : reader.apply(raw);
            // A wrong-typed or out-of-range entry is only logged and replaced by the default in
            // memory; Forge's config loading corrects such entries in the config data and saves
            // the file.
            if (raw != null && read == null) {
                LOGGER.warn("Incorrect value {} for config entry {}, using the default {}", raw, path, defaultValue);
            }
            value = read != null ? read : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, Function<Object, Integer> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, Function<Object, Long> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, Function<Object, Double> reader) {
            super(path, defaultValue, reader);
        }
    }
}
